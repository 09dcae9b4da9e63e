/*
 * Hosts the app's single content area and navigation drawer, swapping fragments through
 * setFragment and remembering the last one in mCurrentFragment so that drawer, back and device
 * events can be routed to it. The card-reader lifecycle starts in onStart: an optional SDK login
 * in live mode, a microphone permission check, then registerDevice, whose connection callbacks run
 * reader setup and tell a SwipeCardFragment on screen to process or wait; onStop unsubscribes from
 * those callbacks. A headset-plug receiver, registered only between onResume and onPause, tracks
 * whether something is in the audio jack. An empty stored auth key, the unauthorized dialog and
 * the sign-out dialog each end in logout, which clears stored keys and restarts at the login
 * screen.
 */
package com.brisario;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.callbacks.DeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.LoginCallback;
import com.alnolix.mpos.sdk.data.UserProfile;
import com.brisario.auth.LoginActivity;
import com.brisario.model.receipts.TransactionResult;
import com.brisario.new_charge.NewChargeFragment;
import com.brisario.payment_method.SwipeCardFragment;
import com.brisario.receipts.ReceiptCallback;
import com.brisario.rest.ReceiptService;
import com.brisario.util.IngenicoUtil;
import com.brisario.util.RestUtil;
import com.brisario.util.SharedPrefHelper;
import com.brisario.view_activity.ViewActivityFragment;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, DeviceStatusHandler {

    /**
     * Last fragment passed to setFragment or setFragmentStateLoss; drawer selection, back presses,
     * permission results and reader callbacks all inspect its type to decide what to do.
     */
    Fragment mCurrentFragment;

    @BindView(R.id.drawer_layout) DrawerLayout mDrawerLayout;
    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.toolbarTitleTextView) TextView mTitleTextView;
    @BindView(R.id.nav_view) NavigationView mNavigationView;

    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Headset-plug receiver, created once in onCreate and registered only between onResume and
     * onPause.
     */
    private MusicIntentReceiver myReceiver;

    /**
     * isConnected reflects the audio jack plug state from the broadcast, while isDeviceConnected
     * reflects the reader connection reported by the SDK callbacks.
     */
    public boolean isConnected = false;
    public boolean isDeviceConnected = false;
    /**
     * True from onStart to onStop; read by the asynchronous login callback.
     */
    boolean isAppInForeground;

    /**
     * Static, so it is shared by every instance of this activity; set true only after reader setup
     * succeeds or is not required, and cleared on re-registration, disconnect and error.
     */
    public static boolean isSetup = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must bind before setSupportActionBar and configureDrawer, which use the toolbar and
        // drawer fields.
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);

        configureDrawer();

        setFragment(HomeFragment.newInstance());
        mNavigationView.setNavigationItemSelectedListener(this);
        myReceiver = new MusicIntentReceiver();

        // The email label is looked up inside the first navigation header view.
        TextView emailTextView = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.sideBarEmailAddress);
        emailTextView.setText(SharedPrefHelper.getEmailAddress(this));
    }

    @Override public void onStart() {
        super.onStart();
        isAppInForeground = true;
        // The login runs asynchronously alongside the permission path below, and either path may
        // call registerDevice.
        setupIngenico();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // only ask for these permissions on runtime when running Android 6.0 or higher
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                String[] perms = { Manifest.permission.RECORD_AUDIO };
                // Registration waits for onRequestPermissionsResult, which checks for the same
                // request code 123.
                requestPermissions(perms, 123);
            } else {
                registerDevice();
            }
        } else {
            // Before Android 6.0 permissions are granted at install time, so registration runs
            // directly.
            registerDevice();
        }
    }

    @Override public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(myReceiver, filter);

        // logout if user has no authKey
        if (SharedPrefHelper.getAuthKey(this).equals("")) {
            logout();
        }
    }

    @Override public void onPause() {
        super.onPause();
        unregisterReceiver(myReceiver);
    }

    @Override public void onStop() {
        super.onStop();
        isAppInForeground = false;
        // Pairs with registerConnectionStatusUpdates in registerDevice, unsubscribing this
        // activity from reader status callbacks until the next registration.
        Ingenico.getInstance().device().unregisterConnectionStatusUpdates(this);
    }

    public void logout() {
        // Clears the auth key and the stored reader credentials before the login screen starts.
        SharedPrefHelper.putAuthKey(this, null);
        SharedPrefHelper.clearAllIngenico(this);
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK finishes the activities in this task, so back from the login
        // screen cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void configureDrawer() {
        mDrawerToggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, mToolbar,
                R.string.app_name, R.string.app_name
        ) {
            @Override public void onDrawerClosed(View view) {
            }

            @Override public void onDrawerOpened(View drawerView) {
            }
        };

        // Set the drawer Toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // The up-button settings let the toggle's drawer icon show in the toolbar; the built-in
        // title is blanked because titles go to mTitleTextView via setTitle(String).
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("");
        // Syncs the drawer indicator with the drawer's current open or closed state.
        mDrawerToggle.syncState();
    }

    public void setFragment(Fragment fragment) {
        mCurrentFragment = fragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, so each top-level
        // screen starts with an empty stack.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // commit throws if it runs after the activity state is saved; setFragmentStateLoss is the
        // variant that tolerates that.
        fragmentManager.beginTransaction()
                .replace(R.id.content_view, fragment, "fragment")
                .commit();
    }

    /**
     * Same swap without clearing the back stack, committed with commitAllowingStateLoss so it does
     * not throw after onSaveInstanceState; the change may be lost if the activity is later
     * restored.
     */
    public void setFragmentStateLoss(Fragment fragment) {
        mCurrentFragment = fragment;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_view, fragment, "fragment")
                .commitAllowingStateLoss();
    }

    /**
     * An overload taking String, so calls with a String argument such as setTitle("Home") land
     * here and write to the custom toolbar text view rather than to the built-in title.
     */
    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    @Override public boolean onNavigationItemSelected(MenuItem item) {

        if (mCurrentFragment instanceof HomeFragment || mCurrentFragment instanceof ViewActivityFragment) {
            // no need for dialog if fragment is Home or Viewer.. just nav to new item
            navigateBasedOnId(item.getItemId());
            mDrawerLayout.closeDrawers();

        } else { // prompt user before navigating out of payment flow

            // check if fragment is in transaction
            if (mCurrentFragment instanceof TransactionProgressListener) {
                TransactionProgressListener transactionProgressListener = (TransactionProgressListener) mCurrentFragment;
                if (transactionProgressListener.isTransactionInProgress()) {
                    mDrawerLayout.closeDrawers(); // return and do nothing if transaction is processing
                    return false;
                }
            }

            // A screen that exposes a transaction result gets the receipt-cancel dialog, which
            // still posts a receipt record before leaving; every other payment screen gets a plain
            // cancel confirmation.
            if (mCurrentFragment instanceof ReceiptCallback) {
                ReceiptCallback receiptCallback = (ReceiptCallback) mCurrentFragment;
                cancelReceiptDialog(receiptCallback, item);

            } else { // prompt user that they are going to cancel payment...
                cancelTransactionDialog(item);
            }
        }

        // Returning false means the tapped item is never shown as selected in the drawer.
        return false;
    }

    /**
     * Ids not listed fall through and do nothing; sign-out goes through a confirmation instead of
     * logging out at once.
     */
    private void navigateBasedOnId(int itemId) {
        if (itemId == R.id.navHome) {
            setFragment(HomeFragment.newInstance());

        } else if (itemId == R.id.navViewActivity) {
            setFragment(ViewActivityFragment.newInstance());

        } else if (itemId == R.id.navLogout) {
            logoutConfirmationDialog();

        } else if (itemId == R.id.navCreateNewCharge) {
            setFragment(NewChargeFragment.newInstance());
        }
    }

    @Override public void onBackPressed() {
        // super.onBackPressed is never called, so back does only what the current fragment's
        // backPressed does and is ignored for every other fragment.
        if (mCurrentFragment instanceof BackPressListener) {
            ((BackPressListener) mCurrentFragment).backPressed();
        }
    }

    // Logs in to Ingenico when live-mode credentials are stored, then registers the reader
    public void setupIngenico() {
        // Test mode or missing stored credentials skip the login entirely.
        if (!SharedPrefHelper.getIsTestMode(this) && SharedPrefHelper.containsIngenicoCredentials(this)) {
            IngenicoUtil.initializeIngenicoUser(MainActivity.this, new LoginCallback() {
                @Override public void done(Integer responseCode, UserProfile userProfile) {
                    // A response code of 0 is treated as success; any other code marks the login
                    // as failed in preferences.
                    if (0 == responseCode) {
                        // A login that ends after onStop registers nothing; the next onStart does.
                        if (isAppInForeground) {
                            registerDevice();
                        }
                        // The login flag is stored whether or not the activity is in the
                        // foreground.
                        SharedPrefHelper.putIsIngenLoggedIn(MainActivity.this, true);
                    } else {
                        SharedPrefHelper.putIsIngenLoggedIn(MainActivity.this, false);
                    }
                }
            });
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123:
                // grantResults is empty when the request is interrupted, so the length check comes
                // first; a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    registerDevice();

                    if (mCurrentFragment instanceof SwipeCardFragment) {
                        // The swipe screen's message follows the jack state: plugged in shows
                        // setup progress, unplugged asks the user to connect the reader.
                        if (isConnected) {
                            ((SwipeCardFragment) mCurrentFragment).showDeviceSettingUp();
                        } else {
                            ((SwipeCardFragment) mCurrentFragment).showConnectDeviceText();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    //Device Handler Interface
    public void registerDevice() {
        if (!SharedPrefHelper.getIsTestMode(MainActivity.this)) {
            // Cleared before reinitialising, so an earlier setup is not relied on until
            // onConnected confirms it again.
            isSetup = false;

            List<DeviceType> audioJackDeviceTypes = new ArrayList<>();
            // Only this one device type is offered to the SDK.
            audioJackDeviceTypes.add(DeviceType.G4x);

            // The status listener is registered before initialize is called.
            Ingenico.getInstance().device().registerConnectionStatusUpdates(this);
            Ingenico.getInstance().device().setDeviceTypes(audioJackDeviceTypes);
            Ingenico.getInstance().device().initialize(getApplicationContext());
        }
    }

    @Override
    public void onConnected() {
        isDeviceConnected = true;
        // When setup is needed, the swipe screen shows progress and the transaction starts only in
        // the setup callback; otherwise it starts at once.
        if(Ingenico.getInstance().device().isSetupRequired()) {
            if (mCurrentFragment instanceof SwipeCardFragment) {
                ((SwipeCardFragment) mCurrentFragment).showDeviceSettingUp();
            }

            Ingenico.getInstance().device().setup(new DeviceSetupCallback() {
                @Override
                public void done(Integer responseCode) {
                    if (0 == responseCode) {
                        isSetup = true;
                        if (mCurrentFragment instanceof SwipeCardFragment) {
                            ((SwipeCardFragment) mCurrentFragment).processTransaction();
                        }
                    } else {
                        isSetup = false;
                        // A failure offers a retry that re-runs registerDevice from scratch.
                        createRetrySetupDialog();
                    }
                }
            });
        } else {
            isSetup = true;
            if (mCurrentFragment instanceof SwipeCardFragment) {
                ((SwipeCardFragment) mCurrentFragment).processTransaction();
            }
        }
    }

    @Override
    public void onDisconnected() {
        isSetup = false;
        isDeviceConnected = false;
        if (mCurrentFragment instanceof SwipeCardFragment) {
            ((SwipeCardFragment) mCurrentFragment).showConnectDeviceText();

            // The in-progress transaction is aborted only when the swipe screen is current.
            Ingenico.getInstance().payment().abortTransaction();
        }
    }

    @Override
    public void onError(String errorMessage) {
        // Errors reset both flags without any change to the UI.
        isSetup = false;
        isDeviceConnected = false;
    }

    public void refreshDevice() {

        // Re-registration waits for release to finish, so initialize is never called while the
        // reader is still being released.
        Ingenico.getInstance().device().release(new ReleaseHandler() {
            @Override
            public void done() {
                registerDevice();
            }
        });
    }

    //Broadcast listener
    private class MusicIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(
                    Intent.ACTION_HEADSET_PLUG)) {
                // For this platform broadcast, state 0 means unplugged and 1 means plugged; -1 is
                // the default here when the extra is missing.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        isConnected = false;
                        // Only unplugging updates the swipe screen; plugging in just records the
                        // state.
                        if (mCurrentFragment instanceof SwipeCardFragment) {
                            ((SwipeCardFragment) mCurrentFragment).showConnectDeviceText();
                        }
                        break;
                    case 1:
                        isConnected = true;
                        break;
                    default:
                        // Any other value, including the -1 default, counts as unplugged.
                        isConnected = false;
                        break;
                }
            }
        }
    }

    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isDeviceConnected() {
        return isDeviceConnected;
    }

    public boolean isAppInForeground() {
        return isAppInForeground;
    }

    private void createRetrySetupDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.issue_setting_up_device))
                .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        registerDevice();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    public void userUnauthorized() {
        // The only way out is OK, which logs out.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.user_unauthorized_login_again))
                .setCancelable(false) // make modal
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                })
                .show();
    }

    public void logoutConfirmationDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.signout))
                .setMessage(getString(R.string.are_you_sure))
                .setPositiveButton(getString(R.string.signout), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    //Called on NavigationItemSelected
    public void cancelReceiptDialog(ReceiptCallback receiptCallback, MenuItem item) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.are_you_sure_you_want_to_cancel_receipt))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // On Yes, a receipt record is posted with the transaction result and
                        // description, and navigation proceeds immediately without waiting for it;
                        // both callbacks ignore the outcome.
                        ReceiptService receiptService = RestUtil.buildRetroFit().create(ReceiptService.class);
                        JsonObject jsonObject = RestUtil.buildReceiptJson(null, null, receiptCallback.getTransactionResult(), SharedPrefHelper.getCredentialId(MainActivity.this), receiptCallback.getChargeDescription());
                        receiptService.postReceipt(RestUtil.getBasicToken(MainActivity.this), jsonObject).enqueue(new Callback<JsonElement>() {
                            @Override public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                            }

                            @Override public void onFailure(Call<JsonElement> call, Throwable t) {
                            }
                        });
                        navigateBasedOnId(item.getItemId());
                        mDrawerLayout.closeDrawers();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    public void cancelTransactionDialog(MenuItem item) {
        // Navigates only after confirmation; No just dismisses the dialog and leaves the drawer as
        // it is.
        new AlertDialog.Builder(this)
                .setTitle("Cancel this payment?")
                .setPositiveButton("Cancel Payment", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        navigateBasedOnId(item.getItemId());
                        mDrawerLayout.closeDrawers();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    @Override protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to views inflated by this
        // activity; this has to happen here, before any layout is inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Posts the same receipt record as the receipt-cancel dialog, passing null for the first two
     * buildReceiptJson arguments; the request is fire-and-forget and its result is ignored.
     */
    public void sendNoReceipt(TransactionResult transactionResult, String chargeDescription) {
        ReceiptService receiptService = RestUtil.buildRetroFit().create(ReceiptService.class);
        JsonObject jsonObject = RestUtil.buildReceiptJson(null, null, transactionResult, SharedPrefHelper.getCredentialId(this), chargeDescription);
        Call<JsonElement> postReceiptCall = receiptService.postReceipt(RestUtil.getBasicToken(this), jsonObject);
        postReceiptCall.enqueue(new Callback<JsonElement>() {
            @Override public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
            }

            @Override public void onFailure(Call<JsonElement> call, Throwable t) {
            }
        });
    }
}
