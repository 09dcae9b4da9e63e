/*
 * Keypad view that turns each button tap into one integer and sends it to the registered
 * InputListener. The digits 0 to 9 are sent as themselves, and the clear and home keys are sent as
 * the negative codes below. Click wiring happens when inflation finishes, so the child buttons
 * must exist by then. setInputListener must be called before the first tap.
 */
package com.brisario.new_charge;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brisario.R;

public class ChargeInputLayout extends LinearLayout {

    /**
     * Negative values, so the control codes can never collide with a digit.
     */
    public static final int CLEAR_INPUT = -1;
    public static final int HOME_INPUT = -2;

    /**
     * Single receiver for every key; calling setInputListener again replaces it.
     */
    private InputListener mInputListener;

    public ChargeInputLayout(Context context) {
        super(context);
    }

    public ChargeInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChargeInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Bound here rather than in a constructor, because the keypad buttons only become children
        // of this layout once inflation has finished.
        ButterKnife.bind(this);
    }

    public void setInputListener(InputListener inputListener) {
        this.mInputListener = inputListener;
    }

    @OnClick(R.id.chargeInputClear)
    public void clearClicked() {
        mInputListener.onInputSelected(CLEAR_INPUT);
    }

    @OnClick(R.id.chargeInputHome)
    public void homeClicked() {
        mInputListener.onInputSelected(HOME_INPUT);
    }

    @OnClick(R.id.chargeInputZero)
    public void zeroClicked() {
        // Each digit method sends its own value; NewChargeFragment appends that value to its
        // amount string.
        mInputListener.onInputSelected(0);
    }

    @OnClick(R.id.chargeInputOne)
    public void oneClicked() {
        mInputListener.onInputSelected(1);
    }

    @OnClick(R.id.chargeInputTwo)
    public void twoClicked() {
        mInputListener.onInputSelected(2);
    }

    @OnClick(R.id.chargeInputThree)
    public void threeClicked() {
        mInputListener.onInputSelected(3);
    }

    @OnClick(R.id.chargeInputFour)
    public void fourClicked() {
        mInputListener.onInputSelected(4);
    }

    @OnClick(R.id.chargeInputFive)
    public void fiveClicked() {
        mInputListener.onInputSelected(5);
    }

    @OnClick(R.id.chargeInputSix)
    public void sixClicked() {
        mInputListener.onInputSelected(6);
    }

    @OnClick(R.id.chargeInputSeven)
    public void sevenClicked() {
        mInputListener.onInputSelected(7);
    }

    @OnClick(R.id.chargeInputEight)
    public void eightClicked() {
        mInputListener.onInputSelected(8);
    }

    @OnClick(R.id.chargeInputNine)
    public void nineClicked() {
        mInputListener.onInputSelected(9);
    }
}
