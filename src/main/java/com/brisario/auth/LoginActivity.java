/*
 * Signs a merchant in, or skips the sign-in screen when saved preferences show it is not needed.
 * onCreate routes on stored state: a non-empty auth key goes to MainActivity, otherwise a
 * non-empty merchant id goes to PromptActivity, otherwise the login form is shown and bound.
 * Signing in sends email, password and a device id through Retrofit. Success stores the returned
 * device key, device id and email, so the next launch takes the first route, while a 422 stores a
 * merchant id, so the next launch takes the second. The isAuthInProgress flag and the progress
 * dialog are shared between the click handler, the callbacks and onDestroy.
 */
package com.brisario.auth;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brisario.MainActivity;
import com.brisario.R;
import com.brisario.model.user.AuthResponse;
import com.brisario.prompt.PromptActivity;
import com.brisario.rest.AuthService;
import com.brisario.util.Const;
import com.brisario.util.RestUtil;
import com.brisario.util.SharedPrefHelper;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends AppCompatActivity {

    @BindView(R.id.loginEmailAddress) EditText mEmailAddressEditText;
    @BindView(R.id.loginPassword) EditText mPasswordEditText;

    ProgressDialog mProgressDialog;
    /**
     * Set before the request is queued and cleared in both Retrofit callbacks, so a second tap
     * while a sign-in is pending does nothing.
     */
    boolean isAuthInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       if(!SharedPrefHelper.getAuthKey(this).equals("")) {
            //Auth token already stored so authenticate and go to main
            SharedPrefHelper.putIsIngenLoggedIn(this, false);
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
        } else if (!SharedPrefHelper.getMerchantId(this).equals("")) {
            //User is created but has not activated their device key
            Intent i = new Intent(this, PromptActivity.class);
            startActivity(i);
            finish();
        } else {
           //User has not either logged in or signed up
           setContentView(R.layout.activity_login);
           // Views are bound only on this path, so mEmailAddressEditText and mPasswordEditText
           // stay null when onCreate redirects.
           ButterKnife.bind(this);

           isAuthInProgress = false;

           // Masks the typed password so its characters are not shown.
           mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
       }
    }

    @OnClick(R.id.loginSignInBtn)
    public void signInBtn() {
        //Disallow spamming of the sign in button
        if (!isAuthInProgress) {
            final String emailAddress = mEmailAddressEditText.getText().toString();
            final String password = mPasswordEditText.getText().toString();
            String deviceId = SharedPrefHelper.getDeviceId(this);

            /*
            Check if we have created a device id before, if so, use that ID; else create a new one
             */
            if (deviceId.equals("")) {
                deviceId = UUID.randomUUID().toString();
            }

            // Copied into an effectively final local so the anonymous callback can store it; the
            // id is saved only on success, so a failed first attempt produces a new UUID on the
            // next tap.
            final String finalDeviceId = deviceId;

            /*
            Hide the soft keyboard
             */
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            /*
            Show the 'signing in' progress dialog
             */
            mProgressDialog = ProgressDialog.show(this, "", getString(R.string.signing_in_progress_dialog));

            isAuthInProgress = true;

            Retrofit retrofit = RestUtil.buildRetroFit();
            AuthService authService = retrofit.create(AuthService.class);

            // The request body is built from password, email and device id in that order; enqueue
            // runs the call off the main thread and delivers the callbacks back on it.
            authService.signIn(RestUtil.buildDeviceJson(password, emailAddress, finalDeviceId)).enqueue(new Callback<AuthResponse>() {
                @Override
                public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {

                    isAuthInProgress = false;

                    if (response.isSuccessful()) {
                        //Successful login
                        SharedPrefHelper.putAuthKey(LoginActivity.this, response.body().getMerchant().getDevice_key());
                        SharedPrefHelper.putDeviceId(LoginActivity.this, finalDeviceId);
                        SharedPrefHelper.putEmailAddress(LoginActivity.this, mEmailAddressEditText.getText().toString());
                        // The progress dialog is not dismissed here; finish() leads to onDestroy,
                        // which dismisses it.
                        Intent i = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        //Handle error response
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }

                        //Device is created but using an unactivated device key
                        if (response.code() == 422) {
                            //Clear the fields
                            mEmailAddressEditText.setText("");
                            mPasswordEditText.setText("");
                            // The merchant id read from the error body is stored so a later launch
                            // of this activity routes straight to PromptActivity; this activity is
                            // not finished, so it stays beneath the prompt.
                            String merchantId = RestUtil.getMerchantIdFromResponse(response);
                            SharedPrefHelper.putMerchantId(LoginActivity.this, merchantId);
                            Intent i = new Intent(LoginActivity.this, PromptActivity.class);
                            startActivity(i);
                        } else if (!isDestroyed()) {
                            String message = RestUtil.handleErrorResponse(response);
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle("Sign in Failed")
                                    .setMessage(message)
                                    .setPositiveButton(getString(R.string.ok), null)
                                    .show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<AuthResponse> call, Throwable t) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    //Handle the failed request
                    LoginActivity.this.isAuthInProgress = false;
                    // A network or conversion failure shows a fixed message, while an HTTP error
                    // shows the server's message above; a destroyed activity shows neither.
                    if (!isDestroyed()) {
                        errorLoggingInDialog();
                    }
                }
            });
        }
    }

    /*
    Dialog to be shown on a failed log in
     */
    public void errorLoggingInDialog() {
        // Used only from onFailure, with a fixed string instead of a message taken from a server
        // response.
        new AlertDialog.Builder(this)
                .setTitle("Sign in Failed")
                .setMessage(getString(R.string.error_logging_in))
                .setPositiveButton(getString(R.string.ok), null)
                .show();
    }

    @OnClick(R.id.loginSignUp)
    public void signUpClicked() {
        // Opens the sign-up website in whatever app handles ACTION_VIEW for that URL.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(Const.PAYMENT_SPRING_WEBSITE));
        startActivity(i);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog left open by the success path or by leaving mid-request, so its
        // window does not outlive the activity.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the configured font to views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
