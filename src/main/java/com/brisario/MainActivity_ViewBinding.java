/*
 * Fills the activity's four view fields from the given root view when constructed, and nulls them
 * again in unbind, which may run only once per binding. Because this class assigns those fields
 * directly, they cannot be private in MainActivity.
 */
package com.brisario;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds the drawer, toolbar, title and navigation view to the activity, and unbind releases them.
 */
public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  protected T target;

  @UiThread
  public MainActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each required lookup fails on a missing id or on a view of another type, so a layout change
    // breaks construction instead of leaving a null field.
    target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.toolbarTitleTextView, "field 'mTitleTextView'", TextView.class);
    target.mNavigationView = Utils.findRequiredViewAsType(source, R.id.nav_view, "field 'mNavigationView'", NavigationView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mDrawerLayout = null;
    target.mToolbar = null;
    target.mTitleTextView = null;
    target.mNavigationView = null;

    // Clearing target releases the activity and makes a repeated unbind fail the check above.
    this.target = null;
  }
}
