/*
 * Attaches ConfirmationFragment's amount TextView and its three receipt-choice click handlers to
 * views found under the source view, and unbind undoes it. Each clickable view is kept in a field
 * so unbind can remove its listener; calling unbind a second time throws IllegalStateException.
 */
package com.brisario.confirmation;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brisario.R;

public class ConfirmationFragment_ViewBinding<T extends ConfirmationFragment> implements Unbinder {
  protected T target;

  private View view2131492996;

  private View view2131492995;

  private View view2131492994;

  @UiThread
  public ConfirmationFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails with the quoted field name if the layout lacks this id or holds
    // another view type there.
    target.mChargeAmountTextView = Utils.findRequiredViewAsType(source, R.id.confirmationChargeAmount, "field 'mChargeAmountTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.confirmationSkipReceiptLayout, "method 'skipReceiptClicked'");
    view2131492996 = view;
    // Debounced listeners filter rapid repeat taps, so a double tap does not open the skip dialog
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.skipReceiptClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.confirmationTextReceiptLayout, "method 'textReceiptClicked'");
    view2131492995 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.textReceiptClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.confirmationEmailReceiptLayout, "method 'emailReceiptClicked'");
    view2131492994 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.emailReceiptClicked();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling the TextView and listeners leaves no path from the views back to the fragment after
    // its view is destroyed.
    target.mChargeAmountTextView = null;

    view2131492996.setOnClickListener(null);
    view2131492996 = null;
    view2131492995.setOnClickListener(null);
    view2131492995 = null;
    view2131492994.setOnClickListener(null);
    view2131492994 = null;

    this.target = null;
  }
}
