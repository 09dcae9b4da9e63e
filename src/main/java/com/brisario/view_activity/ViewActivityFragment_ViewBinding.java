/*
 * Sets the activity fragment's mRecyclerView from the inflated view in the constructor and clears
 * it in unbind. unbind also drops the target, so a second call throws.
 */
package com.brisario.view_activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brisario.R;

/**
 * Binds the transaction list to the fragment, and unbind releases it.
 */
public class ViewActivityFragment_ViewBinding<T extends ViewActivityFragment> implements Unbinder {
  protected T target;

  @UiThread
  public ViewActivityFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Throws if the layout has no view with this id or that view is not a RecyclerView.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.viewActivityRecyclerView, "field 'mRecyclerView'", RecyclerView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRecyclerView = null;

    this.target = null;
  }
}
