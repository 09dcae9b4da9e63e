/*
 * Runs the amount-entry screen. Keypad presses arrive in onInputSelected, which appends digits to
 * the currentAmount string, shows the result through MoneyUtil, and slides the next-step bar in or
 * out around the 100 threshold. After the first layout, handleNextStepHeight sizes that bar from
 * screen proportions, and the two animate methods move it relative to the text field's height.
 * Tapping the bar hands the amount and the description to SwipeCardFragment, while the home key
 * and the back key both show the cancel dialog. The window's soft input mode is set to pan while
 * the view exists and back to resize when the view is torn down.
 */
package com.brisario.new_charge;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brisario.BackPressListener;
import com.brisario.MainActivity;
import com.brisario.R;
import com.brisario.payment_method.SwipeCardFragment;
import com.brisario.util.DialogUtil;
import com.brisario.util.MoneyUtil;

public class NewChargeFragment extends Fragment implements InputListener, BackPressListener {

    @BindView(R.id.megaParent)
    View megaParent;

    @BindView(R.id.newChargeInputParentLayout)
    View mInputParentLayout;

    @BindView(R.id.parentChargeInputLayout)
    ChargeInputLayout mChargeInputLayout;

    @BindView(R.id.newChargeInputTextView)
    TextView mInputTextView;

    @BindView(R.id.newChargeTextFieldLayout)
    View mTextFieldLayout;

    @BindView(R.id.newChargeDescriptionEditText)
    EditText mChargeDescriptionEditText;

    @BindView(R.id.newChargeNextStepLayout)
    View mNextStepLayout;

    /**
     * Digits typed so far with no separator, for example "1250". It is null until the first
     * CLEAR_INPUT in onActivityCreated sets it to the empty string.
     */
    String currentAmount;

    /**
     * Pixel height chosen for the next-step bar; it is zero until handleNextStepHeight runs after
     * the first layout.
     */
    int mNextStepHeight;

    public static NewChargeFragment newInstance() {
        Bundle args = new Bundle();
        NewChargeFragment fragment = new NewChargeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_new_charge, container, false);
        ButterKnife.bind(this, parentView);

        // Pan rather than resize, so the keyboard shown for the description field does not shrink
        // this layout; onDestroyView restores resize.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return parentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Uses the given view's window token, so any view attached to this window works.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)  getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setTitle(getString(R.string.create_new_charge));
        // The listener is set before anything can deliver input. The CLEAR call that follows then
        // turns currentAmount from null into the empty string, so that a later append gives "5"
        // rather than "null5".
        mChargeInputLayout.setInputListener(this);
        onInputSelected(ChargeInputLayout.CLEAR_INPUT);

        // Measured heights are only valid after layout, so the bar is sized during the first
        // global layout pass, and the listener removes itself so that it runs only once.
        mInputParentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    handleNextStepHeight();

                    // Above JELLY_BEAN the newer removal method is used; at JELLY_BEAN and below,
                    // the older name is used.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        mInputParentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mInputParentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        );

        // When focus leaves the description field, for example to megaParent on a tap or a key
        // press, its keyboard closes.
        mChargeDescriptionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Tapping empty space moves focus to megaParent, which takes it away from the description
        // field.
        megaParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.requestFocus();
            }
        });
    }

    @Override
    public void onInputSelected(Integer value) {
        // Pulls focus off the description field on every key, so its keyboard closes before the
        // amount changes.
        megaParent.requestFocus();
        String displayAmount;
        // Home only shows the cancel dialog; the amount and the display are left untouched.
        if (value == ChargeInputLayout.HOME_INPUT) {
            DialogUtil.createCancelTransaction(getActivity()).show();
            return;
        }
        if (value == ChargeInputLayout.CLEAR_INPUT) {
            currentAmount = "";
            displayAmount = MoneyUtil.buildDisplayableAmount(currentAmount);

            // The bar slides down only if it is showing. It stays VISIBLE during the down
            // animation and becomes GONE only when that animation ends.
            if (mNextStepLayout.getVisibility() == View.VISIBLE) {
                animateNextStepDown();
            }
        } else {
            // Caps input at nine digits, so parseInt below stays in int range: 999999999 is well
            // under 2147483647. A tenth digit is dropped without feedback.
            if ((currentAmount + value).length() > 9) {
                return;
            }
            currentAmount += value;
            // Typing 1, 0 and 0 gives "100", which meets the threshold. A string with leading
            // zeros such as "0099" parses to 99 and does not.
            displayAmount = MoneyUtil.buildDisplayableAmount(currentAmount);

            // Once the amount reaches the minimum of 100,
            // animate the next step in to the screen
            if (!currentAmount.isEmpty() && Integer.parseInt(currentAmount) >= 100 &&
                mNextStepLayout.getVisibility() == View.GONE) {
                // The GONE check stops later digits, for example going from 100 to 1005, from
                // replaying the slide.
                animateNextStepUp();
            }
        }

        mInputTextView.setText(displayAmount);
    }

    /**
     * Makes the bar visible first, then slides its Y from the text field's measured height up by
     * mNextStepHeight over 300 ms. For example, a height of 600 and a bar of 120 move it from 600
     * to 480.
     */
    private void animateNextStepUp() {
        mNextStepLayout.setVisibility(View.VISIBLE);
        int inputTextViewHeight = mTextFieldLayout.getMeasuredHeight();
        ObjectAnimator moveAnim = ObjectAnimator.ofFloat(mNextStepLayout, "Y",
                                            inputTextViewHeight,
                                            inputTextViewHeight-mNextStepHeight);
        moveAnim.setDuration(300);
        moveAnim.start();
    }

    /**
     * The reverse slide, for example from 480 back to 600. The bar is set GONE only at the end, so
     * onInputSelected then sees GONE again and can bring it back once the amount reaches 100.
     */
    private void animateNextStepDown() {
        int inputTextViewHeight = mTextFieldLayout.getMeasuredHeight();
        ObjectAnimator moveAnim = ObjectAnimator.ofFloat(mNextStepLayout, "Y",
                            inputTextViewHeight-mNextStepHeight,
                            inputTextViewHeight);
        moveAnim.setDuration(300);
        moveAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mNextStepLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        moveAnim.start();
    }

    /**
     * Chooses the large bar height when the input area takes more than 43 percent of megaParent.
     * For example, 880 of 2000 is 0.44 and chooses large, while 860 of 2000 is exactly 0.43 and
     * keeps the normal height.
     */
    private void handleNextStepHeight() {
        int inputAreaHeight = mInputParentLayout.getMeasuredHeight();
        double percentInputHeight = ((double)inputAreaHeight)/megaParent.getMeasuredHeight();

        if (percentInputHeight > .43) {
            mNextStepHeight = getResources().getDimensionPixelSize(R.dimen.next_step_height_large);
        } else {
            mNextStepHeight = getResources().getDimensionPixelSize(R.dimen.next_step_height);
        }

        ViewGroup.LayoutParams params = mNextStepLayout.getLayoutParams();
        params.height = mNextStepHeight;
        mNextStepLayout.setLayoutParams(params);

        // Bottom padding equal to the bar's height reserves the same span at the bottom of the
        // text field that the bar covers once it has slid up.
        mTextFieldLayout.setPadding(mTextFieldLayout.getPaddingLeft(),
                                    mTextFieldLayout.getPaddingTop(),
                                    mTextFieldLayout.getPaddingRight(),
                                    mNextStepHeight);
    }

    /**
     * Passes the raw digit string, not the formatted display, together with the description text,
     * to a new SwipeCardFragment shown through MainActivity.
     */
    @OnClick(R.id.newChargeNextStepLayout)
    public void nextStepClicked() {
        String chargeDescription = mChargeDescriptionEditText.getText().toString();
        ((MainActivity) getActivity()).setFragment(SwipeCardFragment.newInstance(currentAmount,
                                                               chargeDescription));
    }

    /**
     * Back shows the same cancel dialog as the home key.
     */
    @Override
    public void backPressed() {
        DialogUtil.createCancelTransaction(getActivity()).show();
    }
}
