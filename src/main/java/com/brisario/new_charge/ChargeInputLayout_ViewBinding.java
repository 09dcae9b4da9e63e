/*
 * Connects the keypad buttons inside a ChargeInputLayout to that layout's click methods. For each
 * of the twelve buttons, the constructor finds the view in source by id, keeps it in a field and
 * attaches a listener that calls the matching method on target. unbind undoes this: it detaches
 * every listener and drops the view and target references. unbind may run only once per binding,
 * and both the constructor and unbind are meant for the UI thread.
 */
package com.brisario.new_charge;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brisario.R;

public class ChargeInputLayout_ViewBinding<T extends ChargeInputLayout> implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind is detected.
   */
  protected T target;

  /**
   * Each view field holds one bound button, kept only so unbind can remove its listener later. The
   * clear, home and zero buttons are stored first, then one through nine.
   */
  private View view2131493053;

  private View view2131493055;

  private View view2131493054;

  private View view2131493044;

  private View view2131493045;

  private View view2131493046;

  private View view2131493047;

  private View view2131493048;

  private View view2131493049;

  private View view2131493050;

  private View view2131493051;

  private View view2131493052;

  @UiThread
  public ChargeInputLayout_ViewBinding(final T target, View source) {
    this.target = target;

    // One local is reused for every lookup; the field assignment right after each lookup is what
    // keeps the reference.
    View view;
    view = Utils.findRequiredView(source, R.id.chargeInputClear, "method 'clearClicked'");
    view2131493053 = view;
    // DebouncingOnClickListener forwards a tap to doClick and ignores further taps until it
    // re-enables itself, so a quick double tap does not send a digit twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clearClicked();
      }
    });
    // Home and every digit below follow the same sequence with their own method: look up the view,
    // store it, then attach the listener.
    view = Utils.findRequiredView(source, R.id.chargeInputHome, "method 'homeClicked'");
    view2131493055 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.homeClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.chargeInputZero, "method 'zeroClicked'");
    view2131493054 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.zeroClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.chargeInputOne, "method 'oneClicked'");
    view2131493044 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.oneClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.chargeInputTwo, "method 'twoClicked'");
    view2131493045 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.twoClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.chargeInputThree, "method 'threeClicked'");
    view2131493046 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.threeClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.chargeInputFour, "method 'fourClicked'");
    view2131493047 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.fourClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.chargeInputFive, "method 'fiveClicked'");
    view2131493048 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.fiveClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.chargeInputSix, "method 'sixClicked'");
    view2131493049 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sixClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.chargeInputSeven, "method 'sevenClicked'");
    view2131493050 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sevenClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.chargeInputEight, "method 'eightClicked'");
    view2131493051 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.eightClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.chargeInputNine, "method 'nineClicked'");
    view2131493052 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nineClicked();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    // A second call throws instead of silently passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Removing each listener stops taps from reaching target after unbind, and nulling each field
    // releases the view.
    view2131493053.setOnClickListener(null);
    view2131493053 = null;
    view2131493055.setOnClickListener(null);
    view2131493055 = null;
    view2131493054.setOnClickListener(null);
    view2131493054 = null;
    view2131493044.setOnClickListener(null);
    view2131493044 = null;
    view2131493045.setOnClickListener(null);
    view2131493045 = null;
    view2131493046.setOnClickListener(null);
    view2131493046 = null;
    view2131493047.setOnClickListener(null);
    view2131493047 = null;
    view2131493048.setOnClickListener(null);
    view2131493048 = null;
    view2131493049.setOnClickListener(null);
    view2131493049 = null;
    view2131493050.setOnClickListener(null);
    view2131493050 = null;
    view2131493051.setOnClickListener(null);
    view2131493051 = null;
    view2131493052.setOnClickListener(null);
    view2131493052 = null;

    // Clearing target marks this binding as spent for the check at the top.
    this.target = null;
  }
}
