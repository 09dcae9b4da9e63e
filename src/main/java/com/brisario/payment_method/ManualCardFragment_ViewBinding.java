/*
 * Connects ManualCardFragment to its layout. The constructor looks up each view by id, assigns it
 * to the matching fragment field and wires the two buttons to swipeCardBtn and chargeBtnClicked.
 * unbind reverses all of this: it clears those fields, detaches the listeners and drops the
 * target, so the views can be released with the layout.
 */
package com.brisario.payment_method;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brisario.R;

public class ManualCardFragment_ViewBinding<T extends ManualCardFragment> implements Unbinder {
  /**
   * Set to null by unbind, which later uses the null to detect a second unbind.
   */
  protected T target;

  /**
   * Keeps the swipe-card button so unbind can remove its click listener.
   */
  private View view2131493017;

  /**
   * Keeps the charge button so unbind can remove its click listener.
   */
  private View view2131493016;

  @UiThread
  public ManualCardFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing from the layout, naming the field in the
    // message, so a layout change breaks binding at once rather than leaving a null field.
    target.mChargePendingLayout = Utils.findRequiredView(source, R.id.chargePendingLayout, "field 'mChargePendingLayout'");
    target.mParentLayout = Utils.findRequiredView(source, R.id.manualCardParentLayout, "field 'mParentLayout'");
    target.mPendingTextView = Utils.findRequiredViewAsType(source, R.id.swipeCardTopText, "field 'mPendingTextView'", TextView.class);
    target.mAboutToChargeTextView = Utils.findRequiredViewAsType(source, R.id.manualCardAboutToCharge, "field 'mAboutToChargeTextView'", TextView.class);
    target.mCardNumberEditText = Utils.findRequiredViewAsType(source, R.id.manualCardNumberEditText, "field 'mCardNumberEditText'", EditText.class);
    target.mZipeCodeEditText = Utils.findRequiredViewAsType(source, R.id.manualZipCodeEditText, "field 'mZipeCodeEditText'", EditText.class);
    target.mCardExpEditText = Utils.findRequiredViewAsType(source, R.id.manualCardExpEditText, "field 'mCardExpEditText'", EditText.class);
    target.mCardCsvEditText = Utils.findRequiredViewAsType(source, R.id.manualCardCSVEditText, "field 'mCardCsvEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.manualCardSwipeCardBtn, "method 'swipeCardBtn'");
    view2131493017 = view;
    // DebouncingOnClickListener ignores repeated clicks that arrive in quick succession, which
    // keeps a double tap from starting two charges or two screen switches.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.swipeCardBtn();
      }
    });
    view = Utils.findRequiredView(source, R.id.manualCardChargeBtn, "method 'chargeBtnClicked'");
    view2131493016 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chargeBtnClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws instead of quietly clearing fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mChargePendingLayout = null;
    target.mParentLayout = null;
    target.mPendingTextView = null;
    target.mAboutToChargeTextView = null;
    target.mCardNumberEditText = null;
    target.mZipeCodeEditText = null;
    target.mCardExpEditText = null;
    target.mCardCsvEditText = null;

    // The listeners are removed as well as the fields, because they still hold the target and
    // would otherwise keep the fragment reachable from the views.
    view2131493017.setOnClickListener(null);
    view2131493017 = null;
    view2131493016.setOnClickListener(null);
    view2131493016 = null;

    this.target = null;
  }
}
