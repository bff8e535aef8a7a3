package com.newland.acquire.platform.ui;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.newland.acquire.platform.R;

/**
 * Binds MainActivity's views by id and wires the settings entry. unbind() clears every reference
 * it set.
 */
public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View llConfigView;

  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    target.swService = Utils.findRequiredViewAsType(source, R.id.sw_service, "field 'swService'", SwitchCompat.class);
    target.tvLog = Utils.findRequiredViewAsType(source, R.id.tv_log, "field 'tvLog'", TextView.class);
    target.tvPort = Utils.findRequiredViewAsType(source, R.id.tv_port, "field 'tvPort'", TextView.class);
    target.swSmartAssistant = Utils.findRequiredViewAsType(source, R.id.sw_smart_assistant, "field 'swSmartAssistant'", SwitchCompat.class);
    target.tvVersion = Utils.findRequiredViewAsType(source, R.id.tv_version, "field 'tvVersion'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.ll_config, "method 'onViewClicked'");
    llConfigView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swService = null;
    target.tvLog = null;
    target.tvPort = null;
    target.swSmartAssistant = null;
    target.tvVersion = null;

    llConfigView.setOnClickListener(null);
    llConfigView = null;
  }
}
