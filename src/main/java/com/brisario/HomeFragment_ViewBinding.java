/*
 * Wires HomeFragment's annotated fields and click handlers to views in a given layout, and clears
 * them again on unbind. The constructor looks up each required view, assigning five fields and
 * attaching click listeners that call viewActivityClicked and createNewChargeClicked. The two
 * clickable views are kept so unbind can detach their listeners. unbind nulls every reference and
 * the target, so a second unbind throws.
 */
package com.brisario;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class HomeFragment_ViewBinding<T extends HomeFragment> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can remove the listener set on it.
   */
  private View view2131493008;

  private View view2131493007;

  @UiThread
  public HomeFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with an error naming the quoted field if the view is absent or of
    // the wrong type, so the layout must contain every one of these ids.
    target.mMonthAmountTextView = Utils.findRequiredViewAsType(source, R.id.homeMonthlyAmountTextView, "field 'mMonthAmountTextView'", TextView.class);
    target.mChargesForMonthTextView = Utils.findRequiredViewAsType(source, R.id.homeChargesForMonthTextView, "field 'mChargesForMonthTextView'", TextView.class);
    target.mMonthlyAmountLayout = Utils.findRequiredView(source, R.id.homeMonthlyAmountLayout, "field 'mMonthlyAmountLayout'");
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.homeMonthlyProgressBar, "field 'mProgressBar'", ProgressBar.class);
    target.mWelcomeTextView = Utils.findRequiredViewAsType(source, R.id.homeWelcomeTextView, "field 'mWelcomeTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.homeViewActivityLayout, "method 'viewActivityClicked'");
    view2131493008 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.viewActivityClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.homeCreateNewChargeLayout, "method 'createNewChargeClicked'");
    view2131493007 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.createNewChargeClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mMonthAmountTextView = null;
    target.mChargesForMonthTextView = null;
    target.mMonthlyAmountLayout = null;
    target.mProgressBar = null;
    target.mWelcomeTextView = null;

    // Listeners are removed before the view references are dropped, so the views no longer call
    // back into the fragment.
    view2131493008.setOnClickListener(null);
    view2131493008 = null;
    view2131493007.setOnClickListener(null);
    view2131493007 = null;

    this.target = null;
  }
}
