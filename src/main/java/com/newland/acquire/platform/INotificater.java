/*
 * Status-notification contract: init with a context, then open, report progress or completion, and
 * close.
 */
package com.newland.acquire.platform;

import android.content.Context;

public interface INotificater {

    void init(Context context);

    void open();

    void close();

    void doing();

    void doComplete();
}
