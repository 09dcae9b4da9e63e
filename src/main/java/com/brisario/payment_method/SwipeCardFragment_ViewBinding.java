/*
 * Binds SwipeCardFragment's view fields and its manual-card button to the inflated layout, and
 * undoes that binding. The constructor looks up each view by id, fails if a required one is
 * missing, and keeps the button so unbind can remove its listener. unbind nulls every field the
 * constructor set and can run only once.
 */
package com.brisario.payment_method;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brisario.R;

public class SwipeCardFragment_ViewBinding<T extends SwipeCardFragment> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can take off the click listener set on it.
   */
  private View view2131493028;

  @UiThread
  public SwipeCardFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mChargePendingLayout = Utils.findRequiredView(source, R.id.chargePendingLayout, "field 'mChargePendingLayout'");
    target.mSwipeCardIcon = Utils.findRequiredViewAsType(source, R.id.swipeCardIcon, "field 'mSwipeCardIcon'", ImageView.class);
    target.mParentLayout = Utils.findRequiredView(source, R.id.swipeCardParentLayout, "field 'mParentLayout'");
    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.swipeCardTopText, "field 'mTitleTextView'", TextView.class);
    target.mStatusTextView = Utils.findRequiredViewAsType(source, R.id.swipeCardStatusTextView, "field 'mStatusTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.swipeCardManualCardBtn, "method 'manualCardClicked'");
    view2131493028 = view;
    // The debouncing listener ignores repeat clicks that come before the first is handled, so a
    // double tap opens the manual screen once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.manualCardClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind fails because target is cleared at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mChargePendingLayout = null;
    target.mSwipeCardIcon = null;
    target.mParentLayout = null;
    target.mTitleTextView = null;
    target.mStatusTextView = null;

    view2131493028.setOnClickListener(null);
    view2131493028 = null;

    this.target = null;
  }
}
