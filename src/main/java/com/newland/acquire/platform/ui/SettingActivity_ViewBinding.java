/*
 * Connects SettingActivity's annotated fields to views in a given view tree and routes the save
 * button to onViewClicked; ButterKnife.bind(this) in the activity creates an instance using the
 * window's decor view. Each lookup throws an exception naming the field if the id is missing or
 * the view has another type. unbind reverses the work: it nulls every field, detaches the click
 * listener, and can succeed only once.
 */
package com.newland.acquire.platform.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.newland.acquire.platform.R;

public class SettingActivity_ViewBinding implements Unbinder {
  /**
   * Cleared in unbind; null marks the bindings as already released.
   */
  private SettingActivity target;

  /**
   * Kept so unbind can remove the click listener set here.
   */
  private View btnSaveView;

  public SettingActivity_ViewBinding(SettingActivity target) {
    // Searches the whole window, so the content view must be set before this runs.
    this(target, target.getWindow().getDecorView());
  }

  public SettingActivity_ViewBinding(final SettingActivity target, View source) {
    this.target = target;

    target.etPort = Utils.findRequiredViewAsType(source, R.id.et_port, "field 'etPort'", TextInputEditText.class);
    target.etMainkey = Utils.findRequiredViewAsType(source, R.id.et_mainkey, "field 'etMainkey'", EditText.class);
    target.etPinkey = Utils.findRequiredViewAsType(source, R.id.et_pinkey, "field 'etPinkey'", EditText.class);
    target.etMackey = Utils.findRequiredViewAsType(source, R.id.et_mackey, "field 'etMackey'", EditText.class);
    target.etTrackkey = Utils.findRequiredViewAsType(source, R.id.et_trackkey, "field 'etTrackkey'", EditText.class);
    target.swTdk = Utils.findRequiredViewAsType(source, R.id.sw_tdk, "field 'swTdk'", SwitchCompat.class);
    target.swSm4 = Utils.findRequiredViewAsType(source, R.id.sw_sm4, "field 'swSm4'", SwitchCompat.class);
    target.swUseExternal = Utils.findRequiredViewAsType(source, R.id.sw_use_external, "field 'swUseExternal'", SwitchCompat.class);
    target.mDGroup = Utils.findRequiredViewAsType(source, R.id.mdGroup, "field 'mDGroup'", MaterialButtonToggleGroup.class);
    target.llTrackAndSm4 = Utils.findRequiredViewAsType(source, R.id.ll_track, "field 'llTrackAndSm4'", LinearLayout.class);
    target.lyDes = Utils.findRequiredViewAsType(source, R.id.lyDes, "field 'lyDes'", LinearLayout.class);
    target.lyDukptBdk = Utils.findRequiredViewAsType(source, R.id.lyDukptBdk, "field 'lyDukptBdk'", LinearLayout.class);
    target.lyDupktIpek = Utils.findRequiredViewAsType(source, R.id.lyDupktIpek, "field 'lyDupktIpek'", LinearLayout.class);
    target.edtBdk = Utils.findRequiredViewAsType(source, R.id.edt_bdk, "field 'edtBdk'", TextInputEditText.class);
    target.edtKsn = Utils.findRequiredViewAsType(source, R.id.edt_ksn, "field 'edtKsn'", TextInputEditText.class);
    target.edtIpek = Utils.findRequiredViewAsType(source, R.id.edt_ipek, "field 'edtIpek'", TextInputEditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_save, "method 'onViewClicked'");
    btnSaveView = view;
    // The debouncing listener drops repeated clicks in quick succession, so rapid taps do not run
    // the save twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    SettingActivity target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etPort = null;
    target.etMainkey = null;
    target.etPinkey = null;
    target.etMackey = null;
    target.etTrackkey = null;
    target.swTdk = null;
    target.swSm4 = null;
    target.swUseExternal = null;
    target.mDGroup = null;
    target.llTrackAndSm4 = null;
    target.lyDes = null;
    target.lyDukptBdk = null;
    target.lyDupktIpek = null;
    target.edtBdk = null;
    target.edtKsn = null;
    target.edtIpek = null;

    btnSaveView.setOnClickListener(null);
    btnSaveView = null;
  }
}
