// Stand-in for the device's native command library: error information for the SDK's own error
// codes (those its exceptions carry); other codes are unknown and return -1.
package com.newland.intelligent.jni;

import java.nio.charset.StandardCharsets;

public class JniCmdInterface {
    private static final JniCmdInterface INSTANCE = new JniCmdInterface();
    private static final String[][] ERRORS = {
            {"-101", "Process timeout", "ProcessTimeoutException"},
            {"-102", "Device out of line", "DeviceOutofLineException"},
            {"-103", "Device invoke failure", "DeviceInvokeException"},
            {"-108", "Open transaction failure", "OpenTrasactionException"},
            {"-109", "Transaction needed", "TransactionNeededException"},
    };

    public static JniCmdInterface getInstance() {
        return INSTANCE;
    }

    /** Fills the three buffers with the code, message and detail of errNo; 0 if known, else -1. */
    public int getErrInfo(int errNo, byte[] errCode, byte[] errMsg, byte[] otherMsg) {
        for (String[] error : ERRORS) {
            if (error[0].equals(String.valueOf(errNo))) {
                put(error[0], errCode);
                put(error[1], errMsg);
                put(error[2], otherMsg);
                return 0;
            }
        }
        return -1;
    }

    private static void put(String text, byte[] buffer) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, buffer, 0, Math.min(bytes.length, buffer.length));
    }
}
