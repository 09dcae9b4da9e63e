/*
 * Wires the sign-in button's click to target.signInClicked in the constructor and removes that
 * listener in unbind. The button is kept in view2131493030 so that unbind can reach it later.
 */
package com.brisario.prompt;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brisario.R;

/**
 * Binds the sign-in button to the activity, and unbind releases it.
 */
public class PromptActivity_ViewBinding<T extends PromptActivity> implements Unbinder {
  protected T target;

  private View view2131493030;

  @UiThread
  public PromptActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.promptSignInBtn, "method 'signInClicked'");
    view2131493030 = view;
    // The debouncing listener ignores a click that arrives while the previous one is still being
    // handled, so a double tap cannot start LoginActivity twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signInClicked();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    // Only the listener is detached, because this binding sets no fields on the activity.
    if (this.target == null) throw new IllegalStateException("Bindings already cleared.");

    view2131493030.setOnClickListener(null);
    view2131493030 = null;

    this.target = null;
  }
}
