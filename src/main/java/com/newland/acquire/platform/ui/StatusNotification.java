/*
 * Shows and removes two icon-only status-bar notifications through the system NotificationManager:
 * one through open/close and one for a working state through doing/doComplete. init must be called
 * first, since every other method uses the manager and context it stores.
 */
package com.newland.acquire.platform.ui;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.newland.acquire.platform.INotificater;
import com.newland.acquire.platform.R;

public class StatusNotification implements INotificater {

    /**
     * Separate ids let the working icon come and go without touching the open notification.
     */
    private static final int ID_WORKING = 2012;
    private static final int ID = 2019;

    private NotificationManager mNotificationManager;
    private Context mContext;

    @Override
    public void init(Context context) {
        this.mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }


    @Override
    public void open() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_notification);
        // Reusing ID means repeated open calls replace the one notification rather than add more.
        mNotificationManager.notify(ID, mBuilder.build());
    }


    @Override
    public void close() {
        // Cancels only the open notification; the working one stays until doComplete.
        mNotificationManager.cancel(ID);
    }

    @Override
    public void doing() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_net_connecting);
        mNotificationManager.notify(ID_WORKING, mBuilder.build());
    }

    @Override
    public void doComplete() {
        mNotificationManager.cancel(ID_WORKING);
    }
}
