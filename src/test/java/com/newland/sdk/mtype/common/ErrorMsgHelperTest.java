/*
 * Checks that ErrorMsgHelper fills an ErrorMsg from the native command library's error table for a
 * known code. An unknown code still returns an ErrorMsg, but with a null code rather than a null
 * result.
 */
package com.newland.sdk.mtype.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ErrorMsgHelperTest {
    @Test
    public void readsTheErrorTextFromTheNativeLibrary() {
        ErrorMsg timeout = ErrorMsgHelper.getInstance().getErrorMsg(-101);
        assertEquals("-101", timeout.getErrCode());
        assertEquals("Process timeout", timeout.getErrMsg());
        assertEquals("ProcessTimeoutException", timeout.getOtherMsg());
        assertNull(ErrorMsgHelper.getInstance().getErrorMsg(12345).getErrCode());
    }
}
