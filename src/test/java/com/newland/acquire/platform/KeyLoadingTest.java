/*
 * Drives SettingActivity as a user would. open() picks a key panel and the external-pinpad switch,
 * and type() fills fields. save() clicks Save, idles the looper so the key dialog appears, and
 * types slot indexes into it. Clicking OK or Cancel in that dialog loads or skips the keys. Each
 * test then checks the internal or external pinpad store, the latest sticky log message, the
 * ALREADY_LOAD flag, and whether the activity is finishing. setUp clears parameters and the pinpad
 * and sets the manufacturer to Newland; tearDown destroys the modules and clears the external
 * model property.
 */
package com.newland.acquire.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.newland.acquire.core.Terminal;
import com.newland.acquire.core.params.ParamsUtils;
import com.newland.acquire.platform.event.LogEvent;
import com.newland.acquire.platform.ui.SettingActivity;
import com.newland.sdk.ModuleManage;
import com.newland.sdk.me.module.pin.InternalPinpad;
import com.newland.sdk.mtype.util.InnerUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Saving the settings on a Newland device and loading the keys through LoadKeyDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyLoadingTest {
    // ANSI X9.24 sample: the IPEK of this BDK and KSN
    private static final String BDK = "0123456789ABCDEFFEDCBA9876543210";
    private static final String KSN = "FFFF9876543210E00000";
    /**
     * The IPEK the IPEK panel is given, and also the value the BDK panel must store for BDK and
     * KSN.
     */
    private static final String IPEK = "6AC292FAA1315B4D858AB3A3D7D5933A";

    /**
     * Cast so tests can read a slot with get(type, index) and empty the store with clear().
     */
    private final InternalPinpad pinpad = (InternalPinpad) ModuleManage.getInstance().getPinpadModule();
    /**
     * Set by open(); a test that opens the screen twice works on the second activity from then on.
     */
    private SettingActivity settings;

    @Before
    public void setUp() throws Exception {
        Terminal.reset();
        pinpad.clear();
        // Build.MANUFACTURER reads "Newland" for every test, matching the device case this class
        // covers.
        ShadowBuild.setManufacturer("Newland");
    }

    @After
    public void tearDown() {
        // Destroying the modules makes the next test build its external pinpad again;
        // externalPinpad calls it in the middle of the test for the same reason when it switches
        // model.
        ModuleManage.getInstance().destroy();
        System.clearProperty("extpinpad.model");
    }

    /** Opens the settings screen on a key panel, with the external pinpad switch as given. */
    private void open(int panel, boolean external) {
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // check() selects the panel by its button id, which decides which key fields the save
        // uses.
        settings.<MaterialButtonToggleGroup>findViewById(R.id.mdGroup).check(panel);
        settings.<SwitchCompat>findViewById(R.id.sw_use_external).setChecked(external);
    }

    private void type(int id, String text) {
        settings.<TextView>findViewById(id).setText(text);
    }

    /** Saves, then types the master, PIN, MAC and track indexes into the key dialog. */
    private Dialog save(String... indexes) {
        settings.findViewById(R.id.btn_save).performClick();
        // The dialog is shown through the main looper, so idling it is needed before
        // getLatestDialog can return it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Indexes are typed in this order; passing fewer leaves the later fields as the dialog has
        // them, and passing none types nothing.
        int[] ids = {R.id.et_master_key_index, R.id.et_pin_key_index, R.id.et_mac_index, R.id.et_tik_index};
        for (int i = 0; i < indexes.length; i++) {
            dialog.<TextView>findViewById(ids[i]).setText(indexes[i]);
        }
        return dialog;
    }

    private static String log() {
        return EventBus.getDefault().getStickyEvent(LogEvent.class).getMessage();
    }

    /**
     * get() returns null for an empty slot, as the assertNull checks show, so call this only for
     * slots expected to be filled.
     */
    private String key(InternalPinpad store, String type, int index) {
        return InnerUtils.hexString(store.get(type, index).value);
    }

    @Test
    public void masterAndWorkingKeysGoToTheInternalPinpad() {
        open(R.id.mdBtDes, false);
        type(R.id.et_mainkey, "0123456789ABCDEFFEDCBA9876543210");
        type(R.id.et_pinkey, "1111111111111111");
        // Only the master and PIN keys were typed; the MAC and track slots receive the values the
        // screen supplies when those fields are left empty.
        save("3", "4", "5", "6").findViewById(R.id.btn_ok).performClick();
        assertEquals("0123456789ABCDEFFEDCBA9876543210", key(pinpad, "MASTER", 3));
        assertEquals("1111111111111111", key(pinpad, "PIN", 4));
        assertEquals("22222222222222222222222222222222", key(pinpad, "MAC", 5));
        assertEquals("33333333333333333333333333333333", key(pinpad, "TRACK", 6));
        assertEquals("Load KEY SUCCESS.", log());
        assertTrue(ParamsUtils.getBoolean("ALREADY_LOAD"));
        // A successful load finishes the settings screen.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void dukptKeysGoToTheInternalPinpad() {
        open(R.id.mdBtDukptBdk, false);
        type(R.id.edt_bdk, BDK);
        type(R.id.edt_ksn, KSN);
        save("1").findViewById(R.id.btn_ok).performClick();
        assertEquals(IPEK, key(pinpad, "DUKPT", 1));
        // The BDK panel stores the derived IPEK with the typed KSN.
        assertEquals(KSN, InnerUtils.hexString(pinpad.get("DUKPT", 1).ksn));

        open(R.id.mdBtDukptIpek, false);
        type(R.id.edt_ipek, IPEK);
        save("2").findViewById(R.id.btn_ok).performClick();
        assertEquals(IPEK, key(pinpad, "DUKPT", 2));
        // The IPEK panel has no KSN typed, and slot 2 ends up with this KSN.
        assertEquals("42000000000000000000", InnerUtils.hexString(pinpad.get("DUKPT", 2).ksn));
        assertEquals("Load KEY SUCCESS.", log());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void externalPinpad() throws Exception {
        // SP_OVERSEAS takes an IPEK
        System.setProperty("extpinpad.model", "SP_OVERSEAS");
        open(R.id.mdBtDukptIpek, true);
        type(R.id.edt_ipek, IPEK);
        Dialog dialog = save("7");
        // The transport is read after the save and before OK, then its key store is read after the
        // load.
        Object link = ReflectionHelpers.getField(ModuleManage.getInstance().getExtPinpadModule(), "transport");
        dialog.findViewById(R.id.btn_ok).performClick();
        InternalPinpad external = ReflectionHelpers.getField(link, "keys");
        assertEquals(IPEK, key(external, "DUKPT", 7));
        assertEquals("Load KEY SUCCESS.", log());
        // Nothing reaches the internal store when the external switch is on.
        assertNull(pinpad.get("DUKPT", 7));

        // the master key goes to the external pinpad too
        open(R.id.mdBtDes, true);
        // No keys were typed on this panel; the indexes put master and PIN at 1, MAC at 2 and
        // track at 3.
        Dialog des = save("1", "1", "2", "3");
        // Read again after the second save, so the store checked is the one this load writes to.
        link = ReflectionHelpers.getField(ModuleManage.getInstance().getExtPinpadModule(), "transport");
        des.findViewById(R.id.btn_ok).performClick();
        assertEquals("11111111111111111111111111111123", key(ReflectionHelpers.getField(link, "keys"), "MASTER", 1));
        assertNotNull(((InternalPinpad) ReflectionHelpers.getField(link, "keys")).get("TRACK", 3));
        assertEquals("Load KEY SUCCESS.", log());
        assertNull(pinpad.get("MASTER", 1));
        assertTrue(settings.isFinishing());

        // the SP driver throws on an IPEK, and the dialog does not catch it
        ModuleManage.getInstance().destroy();
        System.setProperty("extpinpad.model", "SP");
        // Earlier loads in this test left the flag true; clearing it lets the assertion below show
        // the failed load did not set it.
        ParamsUtils.setBoolean("ALREADY_LOAD", false);
        // The BDK panel also ends in an IPEK load, so the SP driver throws here.
        open(R.id.mdBtDukptBdk, true);
        Dialog sp = save("1");
        // The exception comes straight out of performClick; nothing after the load step runs.
        assertThrows(UnsupportedOperationException.class, () -> sp.findViewById(R.id.btn_ok).performClick());
        assertFalse(ParamsUtils.getBoolean("ALREADY_LOAD"));
        assertFalse(settings.isFinishing());
    }

    @Test
    public void sm4KeysAndAFailedLoad() {
        open(R.id.mdBtDes, false);
        // Turning on SM4 before saving switches the load to SM4 keys.
        settings.<SwitchCompat>findViewById(R.id.sw_sm4).setChecked(true);
        save("1", "1", "2", "3").findViewById(R.id.btn_ok).performClick();
        // The SM4 load leaves the work slots with the same values as the DES case.
        assertEquals("11111111111111111111111111111111", key(pinpad, "PIN", 1));
        assertEquals("22222222222222222222222222222222", key(pinpad, "MAC", 2));
        assertEquals("33333333333333333333333333333333", key(pinpad, "TRACK", 3));
        assertEquals("Load KEY SUCCESS.", log());
        assertTrue(ParamsUtils.getBoolean("ALREADY_LOAD"));

        // an SM4 key has 16 bytes, so a master key of 8 is rejected: the keys are not loaded
        open(R.id.mdBtDes, false);
        type(R.id.et_mainkey, "0123456789ABCDEF");
        save("1", "1", "2", "3").findViewById(R.id.btn_ok).performClick();
        // The 8-byte master key is rejected and the DES error is logged.
        assertEquals("DES load error", log());
        // The flag the first load set is false again after the failed load.
        assertFalse(ParamsUtils.getBoolean("ALREADY_LOAD"));
    }

    @Test
    public void anIndexWithoutANumberIsMarkedAndLoadsNothing() {
        open(R.id.mdBtDes, false);
        // Both the master and PIN index fields are emptied.
        Dialog dialog = save("", "");
        // The first click marks only the master index field.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertNotNull(dialog.<TextView>findViewById(R.id.et_master_key_index).getError());
        dialog.<TextView>findViewById(R.id.et_master_key_index).setText("1");
        // With the master index filled, the next click moves the error mark to the PIN index, so
        // the fields are checked in order.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertNotNull(dialog.<TextView>findViewById(R.id.et_pin_key_index).getError());
        assertNull(pinpad.get("MASTER", 1));
        // The dialog stays open, no key is loaded and the screen does not finish.
        assertTrue(dialog.isShowing());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void cancelLoadsNothing() {
        open(R.id.mdBtDes, false);
        // Cancel with no indexes typed logs the skip message and loads nothing, yet still finishes
        // the screen and leaves ALREADY_LOAD false.
        save().findViewById(R.id.btn_cancel).performClick();
        assertEquals("Cancel,No Need Load Key", log());
        assertNull(pinpad.get("MASTER", 1));
        assertFalse(ParamsUtils.getBoolean("ALREADY_LOAD"));
        assertTrue(settings.isFinishing());
    }
}
