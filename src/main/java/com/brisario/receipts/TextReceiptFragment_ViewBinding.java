/*
 * Connects the text receipt screen to its layout. The constructor finds the phone field and the
 * send button in the inflated view and wires the button to sendClicked. unbind undoes both and
 * drops the target, so a second unbind throws.
 */
package com.brisario.receipts;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brisario.R;

/**
 * Binds the phone number field and the send button to the fragment, and unbind releases them.
 */
public class TextReceiptFragment_ViewBinding<T extends TextReceiptFragment> implements Unbinder {
  protected T target;

  private View view2131493041;

  @UiThread
  public TextReceiptFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Throws when the layout has no view with this id of the right type, and the string names the
    // field in that error.
    target.mPhoneEditText = Utils.findRequiredViewAsType(source, R.id.textReceiptPhoneEditText, "field 'mPhoneEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.textReceiptSendBtn, "method 'sendClicked'");
    view2131493041 = view;
    // Debounced, so a double tap cannot post the receipt twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendClicked();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mPhoneEditText = null;

    // Removing the listener stops the button from holding the fragment after unbinding.
    view2131493041.setOnClickListener(null);
    view2131493041 = null;

    this.target = null;
  }
}
