/*
 * A single shared TCP server that answers each connection with one reply. It runs an accept loop
 * on a background thread and reads one frame per connection: a two-byte big-endian length, then
 * that many body bytes. Depending on a parameter, it either relays the frame to another host and
 * returns that host's reply, or hands the frame to CupParser and returns the parsed result. Either
 * way it writes the reply and closes the connection. The listener hears about each received frame,
 * reply, error and stop. isStart and mServerSocket are shared between callers and the worker;
 * stop() closes the socket so that the blocked accept() fails and the loop ends.
 */
package com.newland.acquire.platform.net;

import com.newland.acquire.core.CupParser;
import com.newland.acquire.core.exception.NetException;
import com.newland.acquire.core.exception.ParseException;
import com.newland.acquire.core.listener.CommunicatorListener;
import com.newland.acquire.core.params.ParamsUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SocketServer {

    /**
     * Set under the lock by start() and cleared by stop(); the worker tests it at the top of each
     * pass, so a stop ends the loop after the current connection.
     */
    private boolean isStart;
    /**
     * Created lazily by the worker thread. stop() closes it and sets it to null, which the worker
     * checks after a failed accept.
     */
    private ServerSocket mServerSocket;

    private static SocketServer instance;

    /**
     * Each start() runs its accept loop on a pooled thread, and that thread handles connections
     * one after another.
     */
    private final Executor executor = Executors.newCachedThreadPool();

    private SocketServer() {
    }

    /**
     * Lazily creates the one shared server. The second null check inside the lock keeps two racing
     * callers from both creating one.
     */
    public static SocketServer getInstance() {
        if (instance == null) {
            synchronized (SocketServer.class) {
                if (instance == null) {
                    instance = new SocketServer();
                }
            }
        }
        return instance;
    }

    /**
     * Returns at once; the listener is called from the worker thread. A call while already started
     * does nothing.
     */
    public void start(final int port, final CommunicatorListener listener) {
        // The check-and-set under the lock lets only one of several concurrent callers launch a
        // worker.
        synchronized (this) {
            if (isStart) {
                return;
            }
            isStart = true;
        }
        executor.execute(() -> {
            try {
                // An existing server socket is reused; after stop() it is null, so a later start
                // binds port anew.
                if (mServerSocket == null) {
                    mServerSocket = new ServerSocket(port);
                }
            } catch (IOException e) {
                // Clears isStart too, before close() reports the stop, so a later start binds again.
                stop();
                listener.exception(e);
                listener.close();
                return;
            }
            while (isStart) {
                Socket socket;
                try {
                    // 阻塞获取Request请求
                    socket = mServerSocket.accept();
                } catch (IOException e) {
                    listener.exception(e);
                    // A closed or cleared server socket means stop() ran, so the stop is reported
                    // and the worker ends. Other accept errors are reported and the loop waits for
                    // the next client.
                    if (mServerSocket == null || mServerSocket.isClosed()) {
                        listener.close();
                        return;
                    }
                    continue;
                }

                // 接收数据
                if (mServerSocket == null || mServerSocket.isClosed() || !isStart) {
                    listener.close();
                    try {
                        socket.close();
                    } catch (IOException e) {
                        listener.exception(e);
                    }
                    continue;
                }
                // Stays empty if relaying or parsing fails, so the client then gets a zero-length
                // reply before its socket is closed.
                byte[] data = new byte[0];
                // Read for each connection, so a change to this parameter applies from the next
                // client on.
                if (ParamsUtils.getBoolean("FORWARD_TO_SMART_ASSISTANT", false)) {
                    byte[] result = new byte[0];
                    Socket forwardSocket = new Socket();
                    try {
                        // The relay target port comes from the same PORT key TransactionService
                        // reads for the listening port.
                        forwardSocket.connect(new InetSocketAddress(ParamsUtils.getString("FORWARD_TO_IP"), ParamsUtils.getInt("PORT")));
                        // A reply that has not come within a minute fails the relay.
                        forwardSocket.setSoTimeout(60 * 1000);
                        DataInputStream connectedServerIn = new DataInputStream(new BufferedInputStream(forwardSocket.getInputStream()));
                        DataOutputStream connectedServerOut = new DataOutputStream(new BufferedOutputStream(forwardSocket.getOutputStream()));
                        // 读取Terminal的请求数据
                        InputStream clientIn = socket.getInputStream();
                        // The whole frame, however late or in how many parts it arrives.
                        byte[] clientRequest = readFrame(new DataInputStream(clientIn));
                        listener.accept(clientRequest);
                        // 向伪真服务器发送报文数据
                        connectedServerOut.write(clientRequest);
                        connectedServerOut.flush();
                        // 接收伪真服务器送回来的数据
                        result = readFrame(connectedServerIn);
                    } catch (IOException | NetException e) {
                        e.printStackTrace();
                        listener.exception(e);
                    } finally {
                        try {
                            // Only the relay connection is closed here; the client socket stays
                            // open for the reply below.
                            forwardSocket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            listener.exception(e);
                        }
                    }
                    data = result;
                } else {
                    DataInputStream in = null;
                    byte[] request;
                    try {
                        in = new DataInputStream(socket.getInputStream());
                        request = readFrame(in);
                        listener.accept(request);
                    } catch (IOException | NetException e) {
                        // When a frame is unreadable, the error is reported and the loop moves on
                        // without sending a reply.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        listener.exception(e);
                        continue;
                    }
                    // 处理数据
                    CupParser cupParser = new CupParser();
                    try {
                        data = cupParser.handle(request);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        listener.exception(e);
                    }
                }

                // 发送数据
                BufferedOutputStream out = null;
                try {
                    // The listener sees the reply before it is written, so it is told even when
                    // the write then fails.
                    listener.send(data);
                    out = new BufferedOutputStream(socket.getOutputStream());
                    out.write(data);
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    listener.exception(e);
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                        // Closing the client socket in every case marks the end of the reply for
                        // the client.
                        socket.close();
                    } catch (Exception e) {
                        listener.exception(e);
                    }
                }
            }
        });
    }

    /**
     * Clears the field even if close() throws, so the worker's null check treats the server as
     * stopped and the next start() binds a new socket.
     */
    private void closeServerSocket() {
        if (mServerSocket != null && !mServerSocket.isClosed()) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mServerSocket = null;
    }

    /**
     * Shares the lock with start()'s check. The socket is closed first, so a blocked accept()
     * throws and the worker sees the socket closed.
     */
    public synchronized void stop() {
        closeServerSocket();
        isStart = false;
    }

    /**
     * True from a start() call until stop(), including while the socket is still binding. A failed
     * bind calls stop(), so this becomes false again.
     */
    public boolean isRun() {
        return isStart;
    }

    /**
     * Returns the two header bytes followed by the body. For example, a header of 0x01 0x2C gives
     * len = 1*256 + 44 = 300 and a 302-byte result.
     */
    private byte[] readFrame(DataInputStream in) throws NetException {
        byte[] buf = new byte[2];

        int len = 0;

        int readDataSize = 0;
        try {
            // One read must deliver both header bytes. Fewer, or -1 at end of stream, raises
            // NetException.
            readDataSize = in.read(buf);
        } catch (IOException e) {
            e.printStackTrace();
            throw new NetException("Socket read fail! Beacuse: " + e.getMessage());
        }

        if (readDataSize != 2) {
            throw new NetException("The data received is too short! The Length is" + readDataSize);
        }

        // Masking with 0xff keeps bytes above 0x7F positive, so len ranges from 0 to 65535.
        len = (buf[0] & 0xff) * 256 + (buf[1] & 0xff);

        byte[] result = new byte[len + 2];
        System.arraycopy(buf, 0, result, 0, 2);

        byte[] body;
        try {
            // The body may come in several parts: read until len bytes or the end of the stream.
            body = new byte[len];
            readDataSize = 0;
            // Stops once len bytes are in or read() returns -1 at end of stream. With len 0 the
            // loop is skipped and only the header is returned.
            for (int n; readDataSize < len && (n = in.read(body, readDataSize, len - readDataSize)) > 0; ) {
                readDataSize += n;
            }
        } catch (IOException e) {
            throw new NetException("Socket read fail! Beacuse: " + e.getMessage());
        }

        // A stream that ended early leaves readDataSize short of len; for example, 120 of 300
        // bytes fails here.
        if (readDataSize != len) {
            throw new NetException("The data received length is wrong!! The real length is " + readDataSize + ",but excepted length is " + len);
        }

        System.arraycopy(body, 0, result, 2, body.length);
        return result;
    }
}
