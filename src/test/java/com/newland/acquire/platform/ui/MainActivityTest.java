/*
 * Exercises the main screen together with the running transaction server. The PORT parameter is
 * set to a free port before the activity is built, so the shown port and the bound port can be
 * compared. The first test walks through the version and port labels, the battery-optimisation
 * request started during setup, and the service and smart-assistant switches. It also covers the
 * log view fed by sticky LogEvents, the config entry, and the back key. The second test follows
 * the config entry into SettingActivity and expects a saved new port to bring the server back on
 * it once that screen pauses.
 */
package com.newland.acquire.platform.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.newland.acquire.core.params.ParamsUtils;
import com.newland.acquire.platform.OnDevice;
import com.newland.acquire.platform.R;
import com.newland.acquire.platform.event.LogEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends OnDevice {

    /**
     * Reads a TextView's current text by id; every label check goes through this.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreen() throws Exception {
        int port = freePort();
        ParamsUtils.setString("PORT", String.valueOf(port));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("npi_an_2.00.10", text(activity, R.id.tv_version));
        assertEquals("Port：" + port, text(activity, R.id.tv_port));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());

        SwitchCompat service = activity.findViewById(R.id.sw_service);
        // The server comes up asynchronously after setup, so the test waits until both the bound
        // port and the switch reflect it before clicking.
        await(() -> serverPort() == port && service.isChecked());
        service.performClick();
        // The test takes serverPort() reporting -1 as the server being down.
        await(() -> serverPort() == -1);
        service.performClick();
        await(() -> serverPort() == port);

        activity.findViewById(R.id.sw_smart_assistant).performClick();
        assertTrue(ParamsUtils.getBoolean("FORWARD_TO_SMART_ASSISTANT"));
        EventBus.getDefault().postSticky(new LogEvent("a posted line"));
        // Each posted line is appended with a trailing newline, so only the end of the log text is
        // compared.
        assertTrue(text(activity, R.id.tv_log).endsWith("a posted line\n"));

        // With smart-assistant forwarding on, the config entry opens the forward settings and
        // stops the service, which also turns the switch off. The next click on the assistant
        // switch turns forwarding off again, so the following config click opens the plain
        // settings.
        activity.findViewById(R.id.ll_config).performClick();
        assertEquals(SettingForwardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        await(() -> serverPort() == -1 && !service.isChecked());
        activity.findViewById(R.id.sw_smart_assistant).performClick();
        activity.findViewById(R.id.ll_config).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Back is consumed: the task moves to the back and the activity is not finished.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavingTheSettingsRestartsTheServerOnTheNewPort() throws Exception {
        int port = freePort();
        ParamsUtils.setString("PORT", String.valueOf(port));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwitchCompat service = activity.findViewById(R.id.sw_service);
        await(() -> serverPort() == port && service.isChecked());

        activity.findViewById(R.id.ll_config).performClick();
        // The first started activity is the battery-optimisation request from setup; discarding it
        // leaves the settings intent as the next one.
        shadowOf(activity).getNextStartedActivity();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        await(() -> serverPort() == -1 && !service.isChecked());
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, settings).setup();
        int newPort = freePort();
        ((TextInputEditText) controller.get().findViewById(R.id.et_port)).setText(String.valueOf(newPort));
        controller.get().findViewById(R.id.btn_save).performClick();
        // Pausing the settings activity stands for leaving it; the main screen is then expected to
        // restart the server on the saved port and turn the switch back on.
        controller.pause();
        await(() -> serverPort() == newPort && service.isChecked());
        assertEquals("Port：" + newPort, text(activity, R.id.tv_port));
    }
}
