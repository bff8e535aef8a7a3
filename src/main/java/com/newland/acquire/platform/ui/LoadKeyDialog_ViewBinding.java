/*
 * Connects LoadKeyDialog's annotated view fields to views by id, and clears them again on unbind.
 * Each lookup uses ButterKnife's findRequiredViewAsType, which throws naming the field when the id
 * is absent from source, and casts the view to the field's declared type. unbind nulls the same
 * nine fields and works only once per binding.
 */
package com.newland.acquire.platform.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.newland.acquire.platform.R;

public class LoadKeyDialog_ViewBinding implements Unbinder {
    private LoadKeyDialog target;

    public LoadKeyDialog_ViewBinding(LoadKeyDialog target) {
        // Searches the dialog window's decor view, so the dialog's content must already be set
        // when this constructor runs.
        this(target, target.getWindow().getDecorView());
    }

    public LoadKeyDialog_ViewBinding(LoadKeyDialog target, View source) {
        this.target = target;

        // Ids and field names differ in places, such as til_pin for tilPik and et_tik_index for
        // edtTdkIndex, so a rename must change both.
        target.tilMac = Utils.findRequiredViewAsType(source, R.id.til_mac, "field 'tilMac'", TextInputLayout.class);
        target.tilPik = Utils.findRequiredViewAsType(source, R.id.til_pin, "field 'tilPik'", TextInputLayout.class);
        target.tilTik = Utils.findRequiredViewAsType(source, R.id.til_tik, "field 'tilTik'", TextInputLayout.class);
        target.edtMasterIndex = Utils.findRequiredViewAsType(source, R.id.et_master_key_index, "field 'edtMasterIndex'", TextInputEditText.class);
        target.edtPinIndex = Utils.findRequiredViewAsType(source, R.id.et_pin_key_index, "field 'edtPinIndex'", TextInputEditText.class);
        target.edtMacIndex = Utils.findRequiredViewAsType(source, R.id.et_mac_index, "field 'edtMacIndex'", TextInputEditText.class);
        target.edtTdkIndex = Utils.findRequiredViewAsType(source, R.id.et_tik_index, "field 'edtTdkIndex'", TextInputEditText.class);
        target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'btnCancel'", MaterialButton.class);
        target.btnOk = Utils.findRequiredViewAsType(source, R.id.btn_ok, "field 'btnOk'", MaterialButton.class);
    }

    @Override
    public void unbind() {
        LoadKeyDialog target = this.target;
        // The first unbind clears target, so any second call throws instead of clearing again.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.tilMac = null;
        target.tilPik = null;
        target.tilTik = null;
        target.edtMasterIndex = null;
        target.edtPinIndex = null;
        target.edtMacIndex = null;
        target.edtTdkIndex = null;
        target.btnCancel = null;
        target.btnOk = null;
    }
}
