/*
 * Lazily created process-wide singleton that forwards every INotificater call to one
 * StatusNotification built in its constructor. init must be called before the other methods so
 * that the delegate has a context.
 */
package com.newland.acquire.platform;

import android.content.Context;

import com.newland.acquire.platform.ui.StatusNotification;

public class Notificater implements INotificater {

    private static Notificater instance;

    private final INotificater notificater;
    private Context mContext;

    private Notificater() {
        notificater = new StatusNotification();
    }

    public static Notificater getInstance() {
        // Double-checked creation: the lock is taken only while no instance exists yet.
        if (instance == null) {
            synchronized (Notificater.class) {
                if (instance == null) instance = new Notificater();
            }
        }
        return instance;
    }

    @Override
    public void init(Context context) {
        // Only the first init call passes through; later calls, even with another context, are
        // ignored. The application context is kept, while the delegate receives the original
        // context.
        if (mContext == null) {
            mContext = context.getApplicationContext();
            notificater.init(context);
        }
    }

    @Override
    public void open() {
        notificater.open();
    }

    @Override
    public void close() {
        notificater.close();
    }

    @Override
    public void doing() {
        notificater.doing();
    }

    @Override
    public void doComplete() {
        notificater.doComplete();
    }
}
