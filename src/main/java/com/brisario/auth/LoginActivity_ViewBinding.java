/*
 * Connects LoginActivity's two text fields and two click handlers to views found under the given
 * source view, and unbind reverses it. The constructor looks up each view by id and keeps the
 * clickable ones in fields so unbind can detach their listeners; unbind may run once, and a second
 * call throws.
 */
package com.brisario.auth;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brisario.R;

public class LoginActivity_ViewBinding<T extends LoginActivity> implements Unbinder {
  protected T target;

  private View view2131492972;

  private View view2131492973;

  @UiThread
  public LoginActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mEmailAddressEditText = Utils.findRequiredViewAsType(source, R.id.loginEmailAddress, "field 'mEmailAddressEditText'", EditText.class);
    target.mPasswordEditText = Utils.findRequiredViewAsType(source, R.id.loginPassword, "field 'mPasswordEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.loginSignInBtn, "method 'signInBtn'");
    view2131492972 = view;
    // DebouncingOnClickListener filters rapid repeat clicks before calling signInBtn.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signInBtn();
      }
    });
    view = Utils.findRequiredView(source, R.id.loginSignUp, "method 'signUpClicked'");
    view2131492973 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signUpClicked();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    // Clearing the fields and listeners drops every reference from these views back to the
    // activity, so retained views do not keep it alive.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mEmailAddressEditText = null;
    target.mPasswordEditText = null;

    view2131492972.setOnClickListener(null);
    view2131492972 = null;
    view2131492973.setOnClickListener(null);
    view2131492973 = null;

    this.target = null;
  }
}
