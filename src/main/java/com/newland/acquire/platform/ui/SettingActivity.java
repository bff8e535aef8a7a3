/*
 * Lets the user pick one of three key-loading modes and edit the matching port and key values, all
 * read from and written to ParamsUtils by string keys. onCreate binds the views and calls
 * initView. initView restores the switch states and registers the toggle-group listener that shows
 * the panel for the chosen mode. It then checks the stored mode so that listener runs once. Saving
 * validates only the fields of the checked mode, writes them with the mode number and posts a
 * LogEvent; on a Newland device it then opens LoadKeyDialog, whose success and failure callbacks
 * both log, finish and drop the dialog.
 */
package com.newland.acquire.platform.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.newland.acquire.core.constant.AlgorithmType;
import com.newland.acquire.core.params.ParamsUtils;
import com.newland.acquire.core.utils.NewlandPos;
import com.newland.acquire.platform.R;
import com.newland.acquire.platform.event.LogEvent;
import com.newland.acquire.platform.event.RestartEvent;
import com.ixmeria.util.StringUtils;

import org.greenrobot.eventbus.EventBus;

public class SettingActivity extends AppCompatActivity {

    @BindView(R.id.edt_ipek)
    TextInputEditText edtIpek;
    @BindView(R.id.edt_bdk)
    TextInputEditText edtBdk;
    @BindView(R.id.edt_ksn)
    TextInputEditText edtKsn;
    @BindView(R.id.et_port)
    TextInputEditText etPort;
    @BindView(R.id.et_mainkey)
    EditText etMainkey;
    @BindView(R.id.et_pinkey)
    EditText etPinkey;
    @BindView(R.id.et_mackey)
    EditText etMackey;
    @BindView(R.id.et_trackkey)
    EditText etTrackkey;
    @BindView(R.id.sw_tdk)
    SwitchCompat swTdk;
    @BindView(R.id.sw_sm4)
    SwitchCompat swSm4;
    @BindView(R.id.sw_use_external)
    SwitchCompat swUseExternal;
    @BindView(R.id.mdGroup)
    MaterialButtonToggleGroup mDGroup;
    @BindView(R.id.ll_track)
    LinearLayout llTrackAndSm4;
    @BindView(R.id.lyDes)
    LinearLayout lyDes;
    @BindView(R.id.lyDukptBdk)
    LinearLayout lyDukptBdk;
    @BindView(R.id.lyDupktIpek)
    LinearLayout lyDupktIpek;
    /**
     * Held only while the load dialog is showing, so its callbacks can dismiss it and clear the
     * reference.
     */
    private LoadKeyDialog mLoadKeyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Must run before initView, which reads the bound fields; before binding they are null.
        ButterKnife.bind(this);

        initView();
    }

    private void initView() {

        // key type: 0 = master/session key, 1 = DUKPT BDK, 2 = DUKPT IPEK
        final boolean isMksk = ParamsUtils.getInt("_TYPE") == AlgorithmType.DES;
        // Initial visibility from the stored type; the toggle-group listener overwrites it once a
        // button is checked further down.
        llTrackAndSm4.setVisibility(isMksk ? View.VISIBLE : View.GONE);

        swUseExternal.setChecked(ParamsUtils.getBoolean("INJECT_TO_EXTERNAL_DEVICE", false));
        // Each switch writes its flag the moment it is toggled, independent of the save button.
        swUseExternal.setOnCheckedChangeListener((buttonView, isChecked) ->
                ParamsUtils.setBoolean("INJECT_TO_EXTERNAL_DEVICE", isChecked));

        swTdk.setChecked(ParamsUtils.getBoolean("USE_TDK"));
        swTdk.setOnCheckedChangeListener((buttonView, isCheck) -> ParamsUtils.setBoolean("USE_TDK", isCheck));

        swSm4.setChecked(ParamsUtils.getBoolean("IS_SM4"));
        swSm4.setOnCheckedChangeListener((buttonView, isCheck) -> ParamsUtils.setBoolean("IS_SM4", isCheck));


        // Unlike the read above, this one falls back to DES when no type is stored.
        final int type = ParamsUtils.getInt("_TYPE", AlgorithmType.DES);
        mDGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (isChecked) {
                // Reads the group's current checked button rather than checkedId; each branch
                // shows exactly one of the three panels, keeps the track/SM4 row only for DES, and
                // is skipped when its panel is already visible.
                switch (mDGroup.getCheckedButtonId()) {
                    case R.id.mdBtDes:
                        if (lyDes.getVisibility() != View.VISIBLE) {
                            // runOnUiThread runs the block immediately when called on the UI
                            // thread, where this listener is invoked.
                            runOnUiThread(() -> {
                                lyDes.setVisibility(View.VISIBLE);
                                lyDukptBdk.setVisibility(View.GONE);
                                lyDupktIpek.setVisibility(View.GONE);
                                llTrackAndSm4.setVisibility(View.VISIBLE);
                            });
                        }
                        break;
                    case R.id.mdBtDukptBdk:
                        if (lyDukptBdk.getVisibility() != View.VISIBLE) {
                            runOnUiThread(() -> {
                                lyDes.setVisibility(View.GONE);
                                lyDukptBdk.setVisibility(View.VISIBLE);
                                lyDupktIpek.setVisibility(View.GONE);
                                llTrackAndSm4.setVisibility(View.GONE);
                            });
                        }
                        break;
                    case R.id.mdBtDukptIpek:
                        if (lyDupktIpek.getVisibility() != View.VISIBLE) {
                            runOnUiThread(() -> {
                                lyDes.setVisibility(View.GONE);
                                lyDukptBdk.setVisibility(View.GONE);
                                lyDupktIpek.setVisibility(View.VISIBLE);
                                llTrackAndSm4.setVisibility(View.GONE);
                            });
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // Maps the stored type to a button, defaulting to DES for any other value; for example
        // type DUKPT_IPEK selects mdBtDukptIpek.
        int resId = R.id.mdBtDes;
        if (type == AlgorithmType.DUKPT_BDK) {
            resId = R.id.mdBtDukptBdk;
        } else if (type == AlgorithmType.DUKPT_IPEK) {
            resId = R.id.mdBtDukptIpek;
        }
        // Checking after the listener is registered makes the listener lay out the matching panel;
        // checking first would leave the panels as they were.
        mDGroup.check(resId);


        // Fills every field from storage regardless of mode, so switching modes shows previously
        // saved values.
        synParams(etPort, "PORT");

        synParams(etMainkey, "MAIN_KEY");
        synParams(etPinkey, "PIN_KEY");
        synParams(etMackey, "MAC_KEY");
        synParams(etTrackkey, "TDK_KEY");
        synParams(edtIpek, "IPEK_KEY");
        synParams(edtBdk, "BDK_KEY");
        synParams(edtKsn, "KSN_KEY");
    }

    @OnClick(R.id.btn_save)
    public void onViewClicked() {

        // The port is required in every mode; emptiness is its only check, and an error here stops
        // the save before anything is written.
        if (etPort.getText() == null || StringUtils.isNullOrEmpty(etPort.getText().toString())) {
            etPort.setError(getString(R.string.config_not_allow_empty));
            return;
        }
        switch (mDGroup.getCheckedButtonId()) {
            case R.id.mdBtDes:
                final int mainkeyLen = etMainkey.getText().length();
                // DES keys must be 16 or 32 characters: length 24 fails here, length 32 passes.
                // The first failing field gets the error and nothing is saved.
                if (mainkeyLen == 0 || (mainkeyLen != 16 && mainkeyLen != 32)) {
                    etMainkey.setError(getString(R.string.config_not_key_length_error));
                    return;
                }
                final int pinkeyLen = etPinkey.getText().length();
                if (pinkeyLen == 0 || (pinkeyLen != 16 && pinkeyLen != 32)) {
                    etPinkey.setError(getString(R.string.config_not_key_length_error));
                    return;
                }
                final int mackeyLen = etMackey.getText().length();
                if (mackeyLen == 0 || (mackeyLen != 16 && mackeyLen != 32)) {
                    etMackey.setError(getString(R.string.config_not_key_length_error));
                    return;
                }
                final int trackLen = etTrackkey.getText().length();
                if (trackLen == 0 || (trackLen != 16 && trackLen != 32)) {
                    etTrackkey.setError(getString(R.string.config_not_key_length_error));
                    return;
                }
                // Mode 0 and the four DES fields are written only after all four checks pass.
                ParamsUtils.setString("_TYPE", "0");
                saveParams(etPort, "PORT");
                saveParams(etMainkey, "MAIN_KEY");
                saveParams(etPinkey, "PIN_KEY");
                saveParams(etMackey, "MAC_KEY");
                saveParams(etTrackkey, "TDK_KEY");
                EventBus.getDefault().postSticky(new LogEvent("SP configuration succeed."));
                break;
            case R.id.mdBtDukptBdk:
                final int bdkLen = edtBdk.getText().length();
                // The BDK must be exactly 32 characters and the KSN exactly 20.
                if (bdkLen == 0 || bdkLen != 32) {
                    edtBdk.setError(getString(R.string.config_not_key_length_error));
                    return;
                }
                final int ksnLen = edtKsn.getText().length();
                if (ksnLen == 0 || ksnLen != 20) {
                    edtKsn.setError(getString(R.string.config_not_key_length_error));
                    return;
                }
                saveParams(etPort, "PORT");
                saveParams(edtBdk, "BDK_KEY");
                saveParams(edtKsn, "KSN_KEY");
                // Mode 1 is stored after the port, BDK and KSN; the IPEK and DES fields keep their
                // old stored values.
                ParamsUtils.setString("_TYPE", "1");
                EventBus.getDefault().postSticky(new LogEvent("DBK Sp Configuration succeed."));
                break;
            case R.id.mdBtDukptIpek:
                final int ipekLen = edtIpek.getText().length();
                if (ipekLen == 0 || ipekLen != 32) {
                    edtIpek.setError(getString(R.string.config_not_key_length_error));
                    return;
                }
                saveParams(etPort, "PORT");
                saveParams(edtIpek, "IPEK_KEY");
                // Mode 2 stores only the port and IPEK.
                ParamsUtils.setString("_TYPE", "2");
                EventBus.getDefault().postSticky(new LogEvent("SP configuration succeed."));
                break;
            default:
                // With no button checked, return without finishing or showing a dialog.
                return;
        }


        // Off a Newland device the activity closes right after saving; on one, the keys go through
        // LoadKeyDialog first.
        if (!NewlandPos.isNewland()) {
            finish();
        } else {
            mLoadKeyDialog = new LoadKeyDialog(SettingActivity.this,
                    () -> {
                        EventBus.getDefault().postSticky(new LogEvent("Load KEY SUCCESS."));
                        finish();
                        if (mLoadKeyDialog != null) {
                            mLoadKeyDialog.dismiss();
                            mLoadKeyDialog = null;
                        }
                    }, msg -> {
                        // A null or empty failure message is replaced by a default text so the log
                        // entry is never blank.
                        msg = StringUtils.isNullOrEmpty(msg) ? "Load Key error. " : msg;
                        EventBus.getDefault().postSticky(new LogEvent(msg));
                        finish();
                        if (mLoadKeyDialog != null) {
                            mLoadKeyDialog.dismiss();
                            mLoadKeyDialog = null;
                        }
                    });
            // An outside touch does not close the dialog while keys are loading.
            mLoadKeyDialog.setCanceledOnTouchOutside(false);
            mLoadKeyDialog.show();
        }
    }


    /**
     * Shows the stored string for key in the view.
     */
    private void synParams(TextView view, String key) {
        view.setText(ParamsUtils.getString(key));
    }

    /**
     * Stores the view's current text under key as a string, with no trimming or format check.
     */
    private void saveParams(TextView view, String key) {
        ParamsUtils.setString(key, view.getText().toString());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sticky, so a subscriber that registers later still receives the last RestartEvent; it is
        // posted on every pause, including when the activity finishes after saving.
        EventBus.getDefault().postSticky(new RestartEvent());
    }
}
