package com.newland.acquire.platform.net;

import static com.newland.acquire.core.Terminal.frame;
import static com.newland.acquire.core.Terminal.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixmeria.util.BytesUtils;
import com.newland.acquire.core.params.ParamsUtils;
import com.newland.acquire.platform.OnDevice;
import com.newland.acquire.platform.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SocketServerTest extends OnDevice {
    private static final String SEP = "\n======================";
    private final Application app = RuntimeEnvironment.getApplication();

    /** A sale signed under the MAC key (_TYPE 0). */
    private static byte[] sale(String trace) throws Exception {
        ParamsUtils.setString("_TYPE", "0");
        return frame("0=0200", "2=6222021234567890123", "3=000000", "4=1000", "11=" + trace, "22=021", "25=00",
                "41=TERM0001", "42=MERCHANT0000001", "49=156", "52=1122334455667788", "64=00");
    }

    /** A frame as three parts: its length, the first bytes after it, the rest. */
    private static byte[][] inParts(byte[] frame) {
        return new byte[][]{Arrays.copyOf(frame, 2), Arrays.copyOfRange(frame, 2, 4), Arrays.copyOfRange(frame, 4, frame.length)};
    }

    /** Forward mode to the other server on this machine at the given port. */
    private static void forwardTo(int port) {
        ParamsUtils.setBoolean("FORWARD_TO_SMART_ASSISTANT", true);
        ParamsUtils.setString("FORWARD_TO_IP", "127.0.0.1");
        // The relay reads the other server's port from PORT.
        ParamsUtils.setString("PORT", String.valueOf(port));
    }

    /**
     * The other server: takes one request of the given length, writes the answer's parts a moment
     * apart (none: closes at once), waits for the relay to close, and gives the request.
     */
    private static Future<byte[]> otherServer(ServerSocket other, int length, byte[]... answer) {
        return Executors.newSingleThreadExecutor().submit(() -> {
            try (Socket socket = other.accept()) {
                byte[] got = new byte[length];
                InputStream in = socket.getInputStream();
                new DataInputStream(in).readFully(got);
                for (byte[] part : answer) {
                    socket.getOutputStream().write(part);
                    Thread.sleep(300);
                }
                while (answer.length > 0 && in.read() >= 0) {
                    // until the relay closes
                }
                return got;
            }
        });
    }

    @Test
    public void servesTerminalsOneAfterAnother() throws Exception {
        int port = startServer();
        byte[] sale = sale("000001");
        byte[] signed = exchange(port, sale);
        assertEquals("00", reply(signed).get(39));
        assertTrue(log.contains(app.getString(R.string.event_server_accept_log_prefix) + "：" + BytesUtils.bcdToString(sale)));
        assertTrue(log.contains(app.getString(R.string.event_send_client_log_prefix) + "：" + BytesUtils.bcdToString(signed) + SEP));

        byte[] shortTpdu = {0, 3, 0x60, 0, 3};
        assertEquals(0, exchange(port, shortTpdu).length);
        assertTrue(log.contains(app.getString(R.string.parser_tpdu_length_error) + SEP));
        assertEquals("00", reply(exchange(port, sale("000002"))).get(39));
        assertEquals("00", reply(exchange(port, inParts(sale("000003")))).get(39));
    }

    /** The terminal ends its output after a frame shorter than its length. */
    @Test
    public void aFrameShorterThanItsLengthIsDroppedUnanswered() throws Exception {
        int port = startServer();
        assertEquals(0, exchange(port, new byte[]{0, 9, 0x60, 0, 3}).length);
        exchange(port, sale("000001"));
        // Logged as an error, then the next terminal: no reply was sent.
        assertTrue(log.get(1).startsWith("The data received length is wrong"));
        assertTrue(log.get(2).startsWith(app.getString(R.string.event_server_accept_log_prefix)));
    }

    @Test
    public void forwardModeRelaysTheRawRequestAndReturnsTheReplyUnchanged() throws Exception {
        int port = startServer();
        byte[] request = sale("000001");
        byte[] answer = {0, 3, 1, 2, 3};
        try (ServerSocket other = new ServerSocket(0)) {
            Future<byte[]> received = otherServer(other, request.length, answer);
            forwardTo(other.getLocalPort());
            assertArrayEquals(answer, exchange(port, request));
            assertArrayEquals(request, received.get());
        }
    }

    @Test
    public void forwardModeWaitsForTheWholeRequestAndTheWholeReply() throws Exception {
        int port = startServer();
        byte[] request = sale("000001");
        byte[] answer = {0, 3, 1, 2, 3};
        try (ServerSocket other = new ServerSocket(0)) {
            Future<byte[]> received = otherServer(other, request.length, inParts(answer));
            forwardTo(other.getLocalPort());
            assertArrayEquals(answer, exchange(port, inParts(request)));
            assertArrayEquals(request, received.get());
        }
    }

    @Test
    public void forwardModeAnswersEmptyWhenTheOtherServerIsDownOrSilent() throws Exception {
        int port = startServer();
        forwardTo(freePort());
        assertEquals(0, exchange(port, sale("000001")).length);
        assertTrue(log.get(1).startsWith("Connection refused"));

        // one that takes the request and closes without a reply
        try (ServerSocket other = new ServerSocket(0)) {
            otherServer(other, sale("000002").length);
            forwardTo(other.getLocalPort());
            assertEquals(0, exchange(port, sale("000002")).length);
        }
    }
}
