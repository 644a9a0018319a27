/*
 * Connects MainActivity to its layout. Each required view is looked up by id in the source view,
 * cast to its field type where a field exists, and given a click listener that calls back into the
 * activity. The three clickable views are also kept here so unbind can detach their listeners and
 * clear the activity's fields.
 */
package com.caltavo.weather.forecast.radar;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View progressLoadingView;

  private View warningAutoStartManagerView;

  private View splashView;

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the id is absent; the quoted text names the field and method for that error
    // message, and castView likewise throws on a wrong type.
    view = Utils.findRequiredView(source, R.id.progress_loading, "field 'mProgressLoading' and method 'fakeClick'");
    target.mProgressLoading = Utils.castView(view, R.id.progress_loading, "field 'mProgressLoading'", FrameLayout.class);
    progressLoadingView = view;
    // Repeated taps in quick succession are dropped before they reach fakeClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.fakeClick();
      }
    });
    target.ivDarkBackground = Utils.findRequiredViewAsType(source, R.id.iv_dark_background, "field 'ivDarkBackground'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.iv_warning_auto_start_manager, "field 'ivWarningAutoStartManager' and method 'showDialogAutoStartManager'");
    target.ivWarningAutoStartManager = Utils.castView(view, R.id.iv_warning_auto_start_manager, "field 'ivWarningAutoStartManager'", AppCompatImageView.class);
    warningAutoStartManagerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showDialogAutoStartManager();
      }
    });
    // The splash view has no field, only a handler, so just the view reference is kept.
    view = Utils.findRequiredView(source, R.id.rl_splash, "method 'fakeClick'");
    splashView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.fakeClick();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws; target is cleared first so that state is detected.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgressLoading = null;
    target.ivDarkBackground = null;
    target.ivWarningAutoStartManager = null;

    progressLoadingView.setOnClickListener(null);
    progressLoadingView = null;
    warningAutoStartManagerView.setOnClickListener(null);
    warningAutoStartManagerView = null;
    splashView.setOnClickListener(null);
    splashView = null;
  }
}
