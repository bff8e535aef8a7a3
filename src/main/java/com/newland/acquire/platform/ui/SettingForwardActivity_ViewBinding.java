/*
 * Connects SettingForwardActivity's port field, IP text and Save button to its layout, and sends
 * Save clicks to onViewClicked through a debouncing listener. Every lookup is required, so binding
 * fails when the layout lacks one of the three ids. unbind() takes the listener off the saved
 * button view and nulls the activity's fields, and a second call throws.
 */
package com.newland.acquire.platform.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.newland.acquire.platform.R;

/**
 * Binds SettingForwardActivity's views by id and wires the Save button. unbind() clears every
 * reference it set.
 */
public class SettingForwardActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind(), which is how a repeated unbind() is detected.
   */
  private SettingForwardActivity target;

  /**
   * The raw button view is kept so unbind() can still remove its listener after target.btnSave has
   * been nulled.
   */
  private View btnSaveView;

  public SettingForwardActivity_ViewBinding(SettingForwardActivity target) {
    // Searches from the window's decor view, so the activity's content view must be set before
    // this runs.
    this(target, target.getWindow().getDecorView());
  }

  public SettingForwardActivity_ViewBinding(final SettingForwardActivity target, View source) {
    this.target = target;

    target.etPort = Utils.findRequiredViewAsType(source, R.id.md_tv_port, "field 'etPort'", TextInputEditText.class);
    target.tvip = Utils.findRequiredViewAsType(source, R.id.tv_ip, "field 'tvip'", MaterialTextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_save, "field 'btnSave' and method 'onViewClicked'");
    target.btnSave = Utils.castView(view, R.id.btn_save, "field 'btnSave'", MaterialButton.class);
    btnSaveView = view;
    // DebouncingOnClickListener passes on one click and drops quick repeats, so a double tap does
    // not save twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    SettingForwardActivity target = this.target;
    // The first unbind() nulls target, so reaching this line means the bindings were already
    // cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etPort = null;
    target.tvip = null;
    target.btnSave = null;

    // Removes the listener so the button no longer holds the activity through the anonymous class.
    btnSaveView.setOnClickListener(null);
    btnSaveView = null;
  }
}
