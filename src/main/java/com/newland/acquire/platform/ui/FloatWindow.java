/*
 * Shows a full-screen, translucent overlay from the layout window_float, with a progress bar that
 * can be shown or hidden while the overlay is open. init must run first, because it stores the
 * context, window manager and layout params that the other methods use. open adds the view once,
 * close removes it, and doing and doComplete toggle the progress bar. The isShow flag changes on
 * the calling thread, but every view operation goes through runOnMain. Calls from a worker thread
 * are therefore queued on the main looper in the order they were made.
 */
package com.newland.acquire.platform.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.newland.acquire.platform.INotificater;
import com.newland.acquire.platform.R;

public class FloatWindow implements INotificater {
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
    private boolean isShow;
    private View mView;
    private Context mContext;

    @Override
    public void init(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mParams = new WindowManager.LayoutParams();
        //总是出现在应用程序窗口之上。
        mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        //设置图片格式，效果为背景透明
        mParams.format = PixelFormat.TRANSLUCENT;
        //设置浮动窗口不可聚焦、不可触摸（实现操作除浮动窗口外的其他可见窗口的操作）
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

        // Width and height both fill the screen, so the overlay covers everything beneath it.
        mParams.width = WindowManager.LayoutParams.MATCH_PARENT;

        mParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        mParams.gravity = Gravity.CENTER; //悬浮窗居中显示
    }

    @Override
    public void open() {
        // A second open while the overlay is shown does nothing, so the view is added only once
        // per open and close cycle.
        if (isShow) {
            return;
        }
        // The flag is set before the add runs, so a close that follows at once still queues a
        // removal after the queued add.
        isShow = true;
        runOnMain(() -> {
            mView = LayoutInflater.from(mContext).inflate(R.layout.window_float, null);
            mWindowManager.addView(mView, mParams);
        });
    }

    @Override
    public void close() {
        if (isShow) {
            // Checked when the removal runs, after an add that open() posted.
            runOnMain(() -> {
                if (mView != null) {
                    mWindowManager.removeView(mView);
                }
            });
        }
        // The flag is cleared even when nothing was shown to remove.
        isShow = false;
    }

    @Override
    public void doing() {
        // The progress bar is looked up by id inside the inflated view on every call.
        if (isShow) {
            if (mView != null) {
                runOnMain(() -> {
                    mView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                });
            }
        }
    }

    @Override
    public void doComplete() {
        if (isShow) {
            runOnMain(() -> {
                mView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            });
        }
    }

    /**
     * Posts to a handler on the main looper when called from another thread. Otherwise the task
     * runs at once, so on the main thread the change is done when the call returns.
     */
    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(runnable);
        } else {
            runnable.run();
        }
    }
}
