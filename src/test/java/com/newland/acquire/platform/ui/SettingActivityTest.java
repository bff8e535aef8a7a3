/*
 * Checks the key settings screen: which panels each key-type button shows, and which length and
 * emptiness rules block a save. It also checks what a valid save writes to the stored parameters,
 * and that a save opens the key-loading dialog once the build reports the Newland manufacturer.
 * Each scenario builds a fresh activity, so field values never carry over between them. The _TYPE
 * parameter records the chosen key type; the saves here store 0 for DES, 1 for DUKPT BDK and 2 for
 * DUKPT IPEK.
 */
package com.newland.acquire.platform.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.newland.acquire.core.params.ParamsUtils;
import com.newland.acquire.platform.OnDevice;
import com.newland.acquire.platform.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

public class SettingActivityTest extends OnDevice {
    /**
     * K16 and K32 give 16- and 32-character hex values, the key lengths the valid save uses;
     * appending one character, as the rules table does, makes an accepted length refused.
     */
    private static final String K16 = "0123456789ABCDEF";
    private static final String K32 = K16 + K16;

    private SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Asserts that exactly the listed panels are visible and the other tracked panels are not; ids
     * outside the four are ignored. For example shown(a, R.id.lyDes, R.id.ll_track) expects {true,
     * false, false, true} for lyDes, lyDukptBdk, lyDupktIpek, ll_track.
     */
    private static void shown(SettingActivity activity, int... visible) {
        int[] panels = {R.id.lyDes, R.id.lyDukptBdk, R.id.lyDupktIpek, R.id.ll_track};
        boolean[] expected = new boolean[panels.length];
        for (int id : visible) {
            for (int i = 0; i < panels.length; i++) {
                // OR-ing marks a panel as expected if any argument matches it, so repeated or
                // reordered ids give the same result.
                expected[i] |= panels[i] == id;
            }
        }
        for (int i = 0; i < panels.length; i++) {
            assertEquals(expected[i], activity.findViewById(panels[i]).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void keyTypesShowTheirPanels() {
        SettingActivity activity = open();
        // A freshly opened screen starts on the DUKPT BDK panel alone.
        shown(activity, R.id.lyDukptBdk);
        activity.findViewById(R.id.mdBtDes).performClick();
        // Of the three types, only DES shows the track panel next to its own.
        shown(activity, R.id.lyDes, R.id.ll_track);
        activity.findViewById(R.id.mdBtDukptIpek).performClick();
        shown(activity, R.id.lyDupktIpek);
    }

    /** Each rule: the key type's button, the field, a value it refuses. */
    @Test
    public void eachLengthRuleRefusesTheSaveWithItsError() {
        // Each row sets one field after choosing its key type and expects the save to fail with
        // that error. Example: the PIN key with 17 characters (K16 plus one) is refused with the
        // key length error.
        Object[][] rules = {
                {R.id.mdBtDes, R.id.et_port, "", R.string.config_not_allow_empty},
                {R.id.mdBtDes, R.id.et_mainkey, "", R.string.config_not_key_length_error},
                {R.id.mdBtDes, R.id.et_pinkey, K16 + "0", R.string.config_not_key_length_error},
                {R.id.mdBtDes, R.id.et_mackey, "0", R.string.config_not_key_length_error},
                {R.id.mdBtDes, R.id.et_trackkey, K32 + "0", R.string.config_not_key_length_error},
                {R.id.mdBtDukptBdk, R.id.edt_bdk, K16, R.string.config_not_key_length_error},
                {R.id.mdBtDukptBdk, R.id.edt_ksn, K16, R.string.config_not_key_length_error},
                {R.id.mdBtDukptIpek, R.id.edt_ipek, "", R.string.config_not_key_length_error},
        };
        for (Object[] rule : rules) {
            SettingActivity activity = open();
            activity.findViewById((int) rule[0]).performClick();
            TextView field = activity.findViewById((int) rule[1]);
            field.setText((String) rule[2]);
            activity.findViewById(R.id.btn_save).performClick();
            // getError returns a CharSequence; String.valueOf turns a missing error into "null",
            // so the comparison fails instead of throwing.
            assertEquals(activity.getString((int) rule[3]), String.valueOf(field.getError()));
            assertFalse(activity.isFinishing());
            // A refused save leaves _TYPE at 1 whichever type button was clicked, so the type is
            // written only by a save that passes.
            assertEquals("1", ParamsUtils.getString("_TYPE"));
        }
    }

    @Test
    public void aValidSaveStoresTheValuesAndTheType() {
        SettingActivity activity = open();
        activity.findViewById(R.id.mdBtDes).performClick();
        int[] fields = {R.id.et_port, R.id.et_mainkey, R.id.et_pinkey, R.id.et_mackey, R.id.et_trackkey};
        // Values that pass: a port number, 16-character main and MAC keys, and 32-character PIN
        // and track keys.
        String[] values = {"30100", K16, K32, K16, K32};
        for (int i = 0; i < fields.length; i++) {
            ((TextView) activity.findViewById(fields[i])).setText(values[i]);
        }
        activity.findViewById(R.id.btn_save).performClick();
        assertTrue(activity.isFinishing());
        // Parameter names in the same order as fields and values, so index i pairs each field with
        // its stored key.
        String[] keys = {"PORT", "MAIN_KEY", "PIN_KEY", "MAC_KEY", "TDK_KEY"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(values[i], ParamsUtils.getString(keys[i]));
        }
        assertEquals("0", ParamsUtils.getString("_TYPE"));

        activity = open();
        activity.findViewById(R.id.mdBtDukptBdk).performClick();
        ((TextView) activity.findViewById(R.id.edt_bdk)).setText(K32);
        ((TextView) activity.findViewById(R.id.edt_ksn)).setText("FFFF9876543210E00001");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals(K32, ParamsUtils.getString("BDK_KEY"));
        assertEquals("FFFF9876543210E00001", ParamsUtils.getString("KSN_KEY"));
        assertEquals("1", ParamsUtils.getString("_TYPE"));

        activity = open();
        activity.findViewById(R.id.mdBtDukptIpek).performClick();
        ((TextView) activity.findViewById(R.id.edt_ipek)).setText(K32);
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals(K32, ParamsUtils.getString("IPEK_KEY"));
        assertEquals("2", ParamsUtils.getString("_TYPE"));
    }

    @Test
    public void onANewlandDeviceTheSaveOpensTheKeyLoadingDialog() {
        SettingActivity activity = open();
        activity.findViewById(R.id.btn_save).performClick();
        // Without the Newland manufacturer, the save opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // ShadowBuild changes Build.MANUFACTURER for the rest of this test; a new activity is
        // opened after the change before saving again.
        ShadowBuild.setManufacturer("Newland");
        activity = open();
        activity.findViewById(R.id.btn_save).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadKeyDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
