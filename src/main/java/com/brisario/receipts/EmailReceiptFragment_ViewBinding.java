/*
 * Sets the fragment's email field and hooks the send button to target.sendClicked when
 * constructed. Unbind nulls the field and detaches the listener, and a second unbind throws.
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
 * Binds the email field and the send button to the fragment, and unbind releases them.
 */
public class EmailReceiptFragment_ViewBinding<T extends EmailReceiptFragment> implements Unbinder {
  protected T target;

  private View view2131493038;

  @UiThread
  public EmailReceiptFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Required lookups fail on a missing id or a wrong view type, so the layout must contain both
    // views.
    target.mEmailEditText = Utils.findRequiredViewAsType(source, R.id.emailReceiptEmailEditText, "field 'mEmailEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.emailReceiptSendBtn, "method 'sendClicked'");
    // Kept in a field because unbind must clear this listener after the local variable is gone.
    view2131493038 = view;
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

    target.mEmailEditText = null;

    view2131493038.setOnClickListener(null);
    view2131493038 = null;

    // Nulling target makes any later unbind hit the check above.
    this.target = null;
  }
}
