/*
 * Sends the device's STARTED broadcast and idles the main looper so the receiver declared in the
 * manifest handles it. Each test then checks the started service, the keys in the internal
 * pinpad's store or the external pinpad's transport, the latest sticky LogEvent, and the
 * ALREADY_LOAD flag. Parameters set through ParamsUtils before the broadcast pick the path: _TYPE,
 * BDK_KEY/KSN_KEY, IS_SM4, INJECT_TO_EXTERNAL_DEVICE, plus the extpinpad.model system property.
 * setUp clears the stored parameters, the pinpad and the started-service queue, so each test
 * begins unloaded.
 */
package com.newland.acquire.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.newland.acquire.core.Terminal;
import com.newland.acquire.core.params.ParamsUtils;
import com.newland.acquire.platform.event.LogEvent;
import com.newland.acquire.platform.service.TransactionService;
import com.newland.sdk.ModuleManage;
import com.newland.sdk.me.module.pin.InternalPinpad;
import com.newland.sdk.mtype.util.InnerUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's start broadcast, delivered to the receiver in the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoDownloadKeyRecriverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The cast exposes get(type, index) and clear(), so tests can read what was injected into each
     * slot and empty the store between broadcasts.
     */
    private final InternalPinpad pinpad = (InternalPinpad) ModuleManage.getInstance().getPinpadModule();

    @Before
    public void setUp() throws Exception {
        // Forgetting stored parameters matters because ALREADY_LOAD left true by an earlier test
        // would make the receiver skip loading, as the second half of the first test shows.
        Terminal.reset();
        pinpad.clear();
        // Without clearing, getNextStartedService could return a start queued before this test's
        // broadcast.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        // Only externalPinpad sets this property; clearing it keeps the external model from
        // reaching later tests.
        System.clearProperty("extpinpad.model");
    }

    private void started() {
        app.sendBroadcast(new Intent("newlandnpt.intent.action.STARTED"));
        // The broadcast is handled on the main looper, so idling it runs the receiver before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the most recently posted sticky LogEvent, so it gives the message of the last load
     * step.
     */
    private static String log() {
        return EventBus.getDefault().getStickyEvent(LogEvent.class).getMessage();
    }

    @Test
    public void startsTheServerAndLoadsTheKeysOnce() {
        // _TYPE "0" takes the master and working-key path; no key values are set, so the store
        // holds the values the receiver uses when none are configured.
        ParamsUtils.setString("_TYPE", "0");
        started();
        ShadowApplication shadow = shadowOf(app);
        Intent service = shadow.getNextStartedService();
        assertEquals(TransactionService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.newland.acquire.platform.action.START", service.getAction());
        // Slot layout with nothing configured: master and PIN at index 1, MAC at 2, track at 3.
        assertEquals("11111111111111111111111111111123", InnerUtils.hexString(pinpad.get("MASTER", 1).value));
        assertEquals("11111111111111111111111111111111", InnerUtils.hexString(pinpad.get("PIN", 1).value));
        assertEquals("22222222222222222222222222222222", InnerUtils.hexString(pinpad.get("MAC", 2).value));
        assertEquals("33333333333333333333333333333333", InnerUtils.hexString(pinpad.get("TRACK", 3).value));
        assertEquals("AUto:DES load success", log());
        assertTrue(ParamsUtils.getBoolean("ALREADY_LOAD"));

        // The second broadcast still starts the service, but ALREADY_LOAD is now true, so the keys
        // are not loaded again and the cleared master slot stays empty.
        pinpad.clear();
        started();
        assertEquals("com.newland.acquire.platform.action.START", shadow.getNextStartedService().getAction());
        assertNull(pinpad.get("MASTER", 1));
    }

    @Test
    public void dukptKeyOfTheBdk() {
        // ANSI X9.24 sample: the IPEK of this BDK and KSN
        ParamsUtils.setString("BDK_KEY", "0123456789ABCDEFFEDCBA9876543210");
        // Only the BDK and KSN are set; slot 1 of the DUKPT store then holds the derived IPEK
        // alongside the KSN unchanged.
        ParamsUtils.setString("KSN_KEY", "FFFF9876543210E00000");
        started();
        assertEquals("6AC292FAA1315B4D858AB3A3D7D5933A", InnerUtils.hexString(pinpad.get("DUKPT", 1).value));
        assertEquals("FFFF9876543210E00000", InnerUtils.hexString(pinpad.get("DUKPT", 1).ksn));
        assertEquals("AUto:BDK load success", log());
    }

    @Test
    public void sm4MasterAndWorkKeys() {
        ParamsUtils.setString("_TYPE", "0");
        // With IS_SM4 on, the PIN, MAC and track slots hold the same values as in the DES case,
        // and the log reports the same DES success message.
        ParamsUtils.setBoolean("IS_SM4", true);
        started();
        assertEquals("11111111111111111111111111111111", InnerUtils.hexString(pinpad.get("PIN", 1).value));
        assertEquals("22222222222222222222222222222222", InnerUtils.hexString(pinpad.get("MAC", 2).value));
        assertEquals("33333333333333333333333333333333", InnerUtils.hexString(pinpad.get("TRACK", 3).value));
        assertEquals("AUto:DES load success", log());
    }

    @Test
    public void externalPinpad() {
        // Injection goes to the external pinpad only when this flag is on and the model property
        // names a driver.
        ParamsUtils.setBoolean("INJECT_TO_EXTERNAL_DEVICE", true);
        System.setProperty("extpinpad.model", "SP_OVERSEAS");
        // the master key goes to the external pinpad too
        ParamsUtils.setString("_TYPE", "0");
        // The external module's transport field holds a key store named keys, read by reflection,
        // where the test sees what reached the external pinpad.
        Object link = ReflectionHelpers.getField(ModuleManage.getInstance().getExtPinpadModule(), "transport");
        started();
        InternalPinpad external = ReflectionHelpers.getField(link, "keys");
        assertEquals("11111111111111111111111111111123", InnerUtils.hexString(external.get("MASTER", 1).value));
        // The master key went to the external store only; the internal slot stays empty.
        assertNull(pinpad.get("MASTER", 1));
        assertEquals("AUto:DES load success", log());
        assertTrue(ParamsUtils.getBoolean("ALREADY_LOAD"));

        ParamsUtils.setString("_TYPE", "2");
        // ALREADY_LOAD is cleared so the next broadcast loads again, this time on the _TYPE "2"
        // path, which logs an IPEK load.
        ParamsUtils.setBoolean("ALREADY_LOAD", false);
        started();
        assertEquals("AUto:IPEK load success", log());
    }
}
