/*
 * Drives the transaction service through its start, status and stop actions, and checks what each
 * one leaves behind. That means the sticky StatusEvent on the default EventBus, the lines in the
 * inherited log, the notification with the app's notification icon, and the port the server holds.
 * The second test first occupies the configured port through the PORT parameter, so both the
 * failure path and the recovery on the next start are covered. Status arrives asynchronously as a
 * sticky event, so the tests wait with await before asserting on it after an action.
 */
package com.newland.acquire.platform.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.newland.acquire.core.params.ParamsUtils;
import com.newland.acquire.platform.OnDevice;
import com.newland.acquire.platform.R;
import com.newland.acquire.platform.event.StatusEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

public class TransactionServiceTest extends OnDevice {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startStopAndStatus() throws Exception {
        int port = startServer();
        assertTrue(status().isStatus());
        assertEquals(app.getString(R.string.event_start_service), log.get(0));
        assertTrue(statusShown());

        // Starting a service that is already running must neither log again nor move the server:
        // the log stays at one line and the port matches the first start.
        TransactionService.startActionStart(app);
        // Dropping the sticky event first means the wait below can only end on a fresh event
        // posted for the status action, not on the one left from the start.
        EventBus.getDefault().removeStickyEvent(StatusEvent.class);
        TransactionService.startActionStatus(app);
        await(() -> status() != null);
        assertTrue(status().isStatus());
        assertEquals(1, log.size());
        assertEquals(port, serverPort());

        TransactionService.startActionStop(app);
        await(() -> !status().isStatus());
        assertTrue(log.get(log.size() - 1).startsWith(app.getString(R.string.event_stop_service)));
        assertFalse(statusShown());
        // Binding the same port works only if the stop released the server's socket; a listener
        // still open there would make this throw.
        new ServerSocket(port).close();
    }

    @Test
    public void aPortInUseIsLoggedAndTheStatusTurnsOffUntilTheNextStart() throws Exception {
        int port;
        // Port 0 lets the OS pick a free port; try-with-resources keeps it taken while the service
        // is pointed at it, then frees it when the block ends.
        try (ServerSocket taken = new ServerSocket(0)) {
            port = taken.getLocalPort();
            ParamsUtils.setString("PORT", String.valueOf(port));
            await(() -> status() != null && !status().isStatus());
        }
        // Three log lines are expected, with the bind error text in the second one.
        assertEquals(3, log.size());
        assertTrue(log.get(1).contains("Address already in use"));
        assertFalse(statusShown());

        TransactionService.startActionStart(app);
        // The port was freed when the try block closed, so the new start can bind it and the wait
        // ends once it has.
        await(() -> serverPort() == port);
        assertTrue(status().isStatus());
    }

    private static StatusEvent status() {
        return EventBus.getDefault().getStickyEvent(StatusEvent.class);
    }

    /**
     * Only a notification whose small icon is the app's notification drawable counts, so other
     * notifications do not make the status look shown.
     */
    private boolean statusShown() {
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (notification.getSmallIcon() != null && notification.getSmallIcon().getResId() == R.drawable.ic_notification) {
                return true;
            }
        }
        return false;
    }
}
