/*
 * Fills NewChargeFragment's annotated view fields from the inflated source view and hooks the
 * next-step bar's tap to nextStepClicked. unbind nulls those fields and removes that listener. The
 * fields are written directly, which works because they are package-private and this class is in
 * the same package.
 */
package com.brisario.new_charge;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brisario.R;

public class NewChargeFragment_ViewBinding<T extends NewChargeFragment> implements Unbinder {
  protected T target;

  private View view2131493023;

  @UiThread
  public NewChargeFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Any missing id throws while binding, with the field name in the message, rather than leaving
    // a null field.
    target.mInputParentLayout = Utils.findRequiredView(source, R.id.newChargeInputParentLayout, "field 'mInputParentLayout'");
    target.mChargeInputLayout = Utils.findRequiredViewAsType(source, R.id.parentChargeInputLayout, "field 'mChargeInputLayout'", ChargeInputLayout.class);
    target.mInputTextView = Utils.findRequiredViewAsType(source, R.id.newChargeInputTextView, "field 'mInputTextView'", TextView.class);
    target.megaParent = Utils.findRequiredView(source, R.id.megaParent, "field 'megaParent'");
    target.mTextFieldLayout = Utils.findRequiredView(source, R.id.newChargeTextFieldLayout, "field 'mTextFieldLayout'");
    target.mChargeDescriptionEditText = Utils.findRequiredViewAsType(source, R.id.newChargeDescriptionEditText, "field 'mChargeDescriptionEditText'", EditText.class);
    // The next-step bar is both a field and a click target, so one lookup serves both, and its
    // view is also kept separately for unbind.
    view = Utils.findRequiredView(source, R.id.newChargeNextStepLayout, "field 'mNextStepLayout' and method 'nextStepClicked'");
    target.mNextStepLayout = view;
    view2131493023 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextStepClicked();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    // Local copy, so the fields below are cleared on the target that was read once.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling these releases the fragment's hold on the views; the fragment must not touch them
    // after this point.
    target.mInputParentLayout = null;
    target.mChargeInputLayout = null;
    target.mInputTextView = null;
    target.megaParent = null;
    target.mTextFieldLayout = null;
    target.mChargeDescriptionEditText = null;
    target.mNextStepLayout = null;

    // Removing the listener stops a late tap from calling nextStepClicked on a fragment whose
    // fields are now null.
    view2131493023.setOnClickListener(null);
    view2131493023 = null;

    this.target = null;
  }
}
