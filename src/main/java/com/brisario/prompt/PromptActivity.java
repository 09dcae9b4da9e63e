package com.brisario.prompt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brisario.R;
import com.brisario.auth.LoginActivity;
import com.brisario.util.SharedPrefHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shown while the merchant's device key is not activated: sign-in answered 422 and stored the
 * merchant id, or a stored merchant id sent LoginActivity here on start.
 */
public class PromptActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prompt);
        // Must follow setContentView, since binding looks up views in the inflated layout.
        ButterKnife.bind(this);
    }

    /**
     * Clears the stored merchant id first, since LoginActivity sends a merchant with one straight
     * back here.
     */
    @OnClick(R.id.promptSignInBtn)
    public void signInClicked() {
        SharedPrefHelper.putMerchantId(this, null);
        Intent intent = new Intent(this, LoginActivity.class);
        // Clears the task, so a LoginActivity whose sign-in was answered 422 is dropped.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Back acts like the sign-in button, so leaving this screen always clears the stored merchant
     * id first.
     */
    @Override
    public void onBackPressed() {
        signInClicked();
    }

    /**
     * Wraps the context so Calligraphy applies its fonts to this activity's views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
