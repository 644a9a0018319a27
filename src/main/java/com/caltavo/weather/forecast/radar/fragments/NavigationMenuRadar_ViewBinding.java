/*
 * Binds NavigationMenuRadar's auto-start row and its container by id; the row also gets a
 * debounced listener that calls onViewClicked. Both views must exist and match their types, or
 * construction throws.
 */
package com.caltavo.weather.forecast.radar.fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltavo.weather.forecast.radar.R;

public class NavigationMenuRadar_ViewBinding implements Unbinder {
  private NavigationMenuRadar target;

  private View autoStartManagerView;

  public NavigationMenuRadar_ViewBinding(final NavigationMenuRadar target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.ll_auto_start_manager, "field 'llAutoStartManager' and method 'onViewClicked'");
    target.llAutoStartManager = Utils.castView(view, R.id.ll_auto_start_manager, "field 'llAutoStartManager'", LinearLayout.class);
    autoStartManagerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
    // The container is assigned after the row's listener is set, and only the row is clickable.
    target.rlAutoStartManager = Utils.findRequiredViewAsType(source, R.id.rl_auto_start_manager, "field 'rlAutoStartManager'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    // Copied to a local so the field can be nulled before the target's fields and the listener are
    // cleared; a repeat call throws.
    NavigationMenuRadar target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llAutoStartManager = null;
    target.rlAutoStartManager = null;

    autoStartManagerView.setOnClickListener(null);
    autoStartManagerView = null;
  }
}
