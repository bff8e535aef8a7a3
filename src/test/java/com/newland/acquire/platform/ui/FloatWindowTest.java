/*
 * Checks the floating overlay through the window manager shadow. After init, open adds exactly one
 * view; doing and doComplete switch its progress bar between visible and invisible; close removes
 * the view. The second test calls open and close on a worker thread and only afterwards drains the
 * main looper, so any add still queued for the main thread runs after the close and must not leave
 * an overlay.
 */
package com.newland.acquire.platform.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import com.newland.acquire.platform.R;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {

    @Test
    public void opensShowsAndHidesItsProgressAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        FloatWindow window = new FloatWindow();
        window.init(app);
        window.open();
        List<View> views = windows.getViews();
        assertEquals(1, views.size());
        View progress = views.get(0).findViewById(R.id.progressBar);
        window.doing();
        assertEquals(View.VISIBLE, progress.getVisibility());
        window.doComplete();
        assertEquals(View.INVISIBLE, progress.getVisibility());
        window.close();
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void closedOffTheMainThreadBeforeItsAddRanLeavesNoOverlay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        FloatWindow window = new FloatWindow();
        window.init(app);
        Thread worker = new Thread(() -> {
            window.open();
            window.close();
        });
        worker.start();
        // Joining before draining the looper guarantees both calls have been made, so whatever
        // they posted to the main thread is still waiting when idle runs.
        worker.join();
        // Runs the work the worker queued on the main looper; the empty view list then shows a
        // queued add did not outlive the close.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows.getViews().isEmpty());
    }
}
