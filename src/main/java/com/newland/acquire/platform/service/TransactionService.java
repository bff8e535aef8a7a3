/*
 * An Android service that runs start, stop and status actions from intents, queued and handled one
 * at a time on its worker thread. Start launches the shared SocketServer with a listener that
 * turns each server event into sticky EventBus log and status events and notification updates.
 * Stop stops the server, and status posts whether it runs. Because start() returns at once, the
 * accept loop keeps running on the server's own thread after the start intent has been handled.
 * onCreate puts the service in the foreground with notification id 10.
 */
package com.newland.acquire.platform.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.newland.acquire.core.listener.CommunicatorListener;
import com.newland.acquire.core.params.ParamsUtils;
import com.newland.acquire.platform.Notificater;
import com.newland.acquire.platform.R;
import com.newland.acquire.platform.event.LogEvent;
import com.newland.acquire.platform.event.StatusEvent;
import com.newland.acquire.platform.net.SocketServer;
import com.ixmeria.util.BytesUtils;
import com.ixmeria.util.LoggerUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class TransactionService extends IntentService {
    /**
     * The three actions routed in onHandleIntent; an intent with any other action is ignored.
     */
    private static final String ACTION_START = "com.newland.acquire.platform.action.START";
    private static final String ACTION_STATUS = "com.newland.acquire.platform.action.STATUS";
    private static final String ACTION_STOP = "com.newland.acquire.platform.action.STOP";

    public TransactionService() {
        // IntentService uses this name for its worker thread.
        super("仿真交易服务");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O, the channel must exist before a notification on it can be shown; it is
        // created with low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("deamon", "deamon", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Without a NotificationManager, onCreate returns without calling startForeground.
            if (notificationManager == null) {
                return;
            }
            notificationManager.createNotificationChannel(notificationChannel);
            Notification notification = new NotificationCompat.Builder(this, "deamon").setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .build();
            startForeground(10, notification);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(10, new Notification());
            startService(new Intent(this, InnnerService.class));
        } else {
            startForeground(10, new Notification());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so Notificater is set up by the time the handlers call
        // open() or doing().
        Notificater.getInstance().init(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Starts this service to perform action status. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionStatus(Context context) {
        Intent intent = new Intent(context, TransactionService.class);
        intent.setAction(ACTION_STATUS);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action start. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionStart(Context context) {
        Intent intent = new Intent(context, TransactionService.class);
        intent.setAction(ACTION_START);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action stop. If
     * the service is already performing a task this action will be queued.
     */
    public static void startActionStop(Context context) {
        Intent intent = new Intent(context, TransactionService.class);
        intent.setAction(ACTION_STOP);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a null action is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case ACTION_STATUS:
                    handleActionStatus();
                    break;
                case ACTION_START:
                    handleActionStart();
                    break;
                case ACTION_STOP:
                    handleActionStop();
                    break;
            }
        }
    }

    /**
     * Handle action status in the provided background thread.
     */
    private void handleActionStatus() {
        LoggerUtils.d("查询服务状态");
        StatusEvent statusEvent = new StatusEvent(SocketServer.getInstance().isRun());
        // Sticky, so a subscriber that registers later still gets the last known status.
        EventBus.getDefault().postSticky(statusEvent);
    }

    /**
     * Handle action start in the provided background thread.
     */
    private void handleActionStart() {
        LoggerUtils.d("启动服务");
        // Falls back to 30000 when PORT is not set.
        final int port = ParamsUtils.getInt("PORT", 30000);
        // When the server already runs, no events are posted and no notification changes.
        if (SocketServer.getInstance().isRun()) {
            return;
        }
        Notificater.getInstance().open();
        EventBus.getDefault().postSticky(new LogEvent(getString(R.string.event_start_service)));
        // Posted before the socket binds; if binding fails, the listener's close() later posts
        // false.
        EventBus.getDefault().postSticky(new StatusEvent(true));
        SocketServer.getInstance().start(port, new CommunicatorListener() {
            @Override
            public void accept(byte[] request) {
                String msg;
                if (request == null) {
                    msg = getString(R.string.event_socket_accept_empty);
                } else {
                    // The frame is logged with its two-byte length prefix included.
                    msg = getString(R.string.event_server_accept_log_prefix) + "：" + BytesUtils.bcdToString(request);
                }
                LoggerUtils.i(msg);
                EventBus.getDefault().postSticky(new LogEvent(msg));
                Notificater.getInstance().doing();
            }

            @Override
            public void send(byte[] data) {
                String msg = getString(R.string.event_send_client_log_prefix) + "：" + BytesUtils.bcdToString(data);
                LoggerUtils.i(msg);
                // The separator marks the end of one exchange in the log.
                msg += "\n======================";
                EventBus.getDefault().postSticky(new LogEvent(msg));
                Notificater.getInstance().doComplete();
            }

            @Override
            public void close() {
                // Called when the worker ends after a stop or a failed bind, and also for a client
                // that arrives just after a stop.
                String msg = getString(R.string.event_stop_service);
                msg += "\n**********************\n";
                EventBus.getDefault().postSticky(new LogEvent(msg));
                EventBus.getDefault().postSticky(new StatusEvent(false));
                Notificater.getInstance().close();
            }

            @Override
            public void exception(Throwable e) {
                e.printStackTrace();
                // getMessage() may be null; concatenation then turns it into the text "null"
                // before the separator.
                String msg = e.getMessage();
                msg += "\n======================";
                EventBus.getDefault().postSticky(new LogEvent(msg));
                // An error ends the exchange in the notification the same way a reply does in
                // send().
                Notificater.getInstance().doComplete();
            }
        });
    }

    /**
     * Handle action stop in the provided background thread.
     */
    private void handleActionStop() {
        LoggerUtils.e("停止服务");
        // Runs on the service's worker thread. The server thread notices the stop through its
        // closed socket.
        SocketServer.getInstance().stop();
    }

    /**
     * Goes to the foreground with id 10, the same id TransactionService uses, and then stops
     * itself at once in onCreate.
     */
    public static class InnnerService extends Service {
        public InnnerService() {
        }

        @Override
        public void onCreate() {
            super.onCreate();
            startForeground(10, new Notification());
            stopSelf();
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
