package com.newland.acquire.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.os.Handler;
import android.os.Looper;

import com.newland.acquire.core.Terminal;
import com.newland.acquire.core.params.ParamsUtils;
import com.newland.acquire.platform.event.LogEvent;
import com.newland.acquire.platform.net.SocketServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Base of the platform tests: the process state an earlier test left is forgotten, the Host plays
 * Android, and the log lines posted during the test are kept in order.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OnDevice {
    protected final Host host = new Host();
    protected final List<String> log = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        reset();
        EventBus.getDefault().register(this);
    }

    /**
     * Runs what waits on the main looper (a click's debounce ends there) and lets the services
     * finish the intents they were handed, then forgets the state.
     */
    @After
    public void tearDown() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Service service : host.services.values()) {
            if (service instanceof IntentService) {
                CountDownLatch done = new CountDownLatch(1);
                new Handler((Looper) field(IntentService.class, "mServiceLooper").get(service)).post(done::countDown);
                done.await(10, TimeUnit.SECONDS);
            }
        }
        reset();
    }

    @Subscribe
    public void onLog(LogEvent event) {
        log.add(event.getMessage());
    }

    /**
     * Stops the server and waits for its loop to end, then forgets the singletons and the
     * database.
     */
    private static void reset() throws Exception {
        SocketServer.getInstance().stop();
        ThreadPoolExecutor executor = (ThreadPoolExecutor) field(SocketServer.class, "executor").get(SocketServer.getInstance());
        for (int i = 0; executor.getActiveCount() > 0 && i < 500; i++) {
            Thread.sleep(20);
        }
        field(SocketServer.class, "instance").set(null, null);
        field(Notificater.class, "instance").set(null, null);
        field(EventBus.class, "defaultInstance").set(null, null);
        Terminal.reset();
    }

    protected static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The port the server listens on, or -1. */
    protected static int serverPort() throws Exception {
        ServerSocket socket = (ServerSocket) field(SocketServer.class, "mServerSocket").get(SocketServer.getInstance());
        return socket == null ? -1 : socket.getLocalPort();
    }

    protected static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Has the host run what App.onCreate started, on a free port; returns the port. */
    protected int startServer() throws Exception {
        int port = freePort();
        ParamsUtils.setString("PORT", String.valueOf(port));
        await(() -> serverPort() == port);
        return port;
    }

    /** Turns the host until the condition holds, for ten seconds at most. */
    protected void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            host.turn();
            Thread.sleep(20);
        }
    }

    /**
     * One terminal's exchange on loopback: the frame out (given in parts, a moment apart) and the
     * end of its output, then all the host writes back.
     */
    protected static byte[] exchange(int port, byte[]... frame) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            for (int i = 0; i < frame.length; i++) {
                Thread.sleep(i == 0 ? 0 : 300);
                socket.getOutputStream().write(frame[i]);
            }
            socket.shutdownOutput();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            for (int b; (b = in.read()) >= 0; ) {
                reply.write(b);
            }
            return reply.toByteArray();
        }
    }
}
