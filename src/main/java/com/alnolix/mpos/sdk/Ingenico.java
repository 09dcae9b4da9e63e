package com.alnolix.mpos.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.utils.InputParameterValidation;
import com.alnolix.mpos.sdk.utils.NativeDelegateImpl;
import com.alnolix.mpos.sdk.utils.URLConnectionImpl;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;

/**
 * The Ingenico class is the main entry point for SDK initialization, lifecycle release, and access to API resources like user, payment, or payment device.
 */
public class Ingenico {

    /**
     * Lazily created by getInstance; getInstance is synchronized, so concurrent first calls still
     * yield a single instance.
     */
    private static Ingenico instance;

    static {
        // Runs once when the class is first loaded, before any instance exists, so every
        // NativeHelper call made through this class finds the native library already loaded.
        System.loadLibrary("roamEmvSdkNative");
    }

    /**
     * The facades are created with the singleton and never replaced, so user(), payment() and
     * device() return the same objects for the life of the process.
     */
    private final User user = new User();
    private final Payment payment = new Payment();
    private final PaymentDevice device = new PaymentDevice();

    private Ingenico() {
    }

    /**
     * Returns the singleton instance of Ingenico
     *
     * @return Ingenico instance
     */
    public static synchronized Ingenico getInstance() {
        if (instance == null)
            instance = new Ingenico();

        return instance;
    }

    /**
     * Returns the Ingenico API SDK version.
     *
     * @return SDK version string
     */

    public String getVersion() {
        return "1.2.1.7";
    }

    /**
     * Initializes the native library with the given URL and API key, wiring the native and MCM request delegates.
     *
     * @param context       Context whose files directory is handed to the native delegate
     * @param URL           URL passed to the native layer
     * @param apiKey        API key passed to the native layer
     * @param clientVersion optional client version
     */
    public void initialize(
            @NonNull Context context,
            @NonNull String URL,
            @NonNull String apiKey,
            @Nullable String clientVersion
    ) throws IllegalArgumentException {
        // The native delegate is installed before initializeRoam so the native layer already has
        // the files directory path during its initialization.
        NativeHelper.setNativeDelegate(new NativeDelegateImpl(context.getFilesDir().getAbsolutePath()));

        NativeHelper.initializeRoam(URL, apiKey, clientVersion);
        NativeHelper.setMCMRequestDelegate(new URLConnectionImpl());

    }

    /**
     * The device is released only if it was initialized, because PaymentDevice.release throws
     * IllegalStateException otherwise. The native layer is released in either case.
     */
    public void release() {
        if (device().initialized()) {
            device().release();
        }
        NativeHelper.release();
    }

    /**
     * The null check runs before anything is released, so a null handler leaves all state
     * untouched. NativeHelper.release runs right after the device release is requested, without
     * waiting for the handler's done callback. With no device to release, done is still posted to
     * the main thread, where a device release calls it.
     */
    public void release(@NonNull final ReleaseHandler releaseHandler) throws IllegalStateException {
        InputParameterValidation.requiresNonNull(releaseHandler, "release handler cannot be null");

        if (device().initialized()) {
            device().release(releaseHandler);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    releaseHandler.done();
                }
            });
        }
        NativeHelper.release();
    }


    /**
     * @return User object representing user-centric use cases
     */
    public User user() {
        return user;
    }

    /**
     * @return Payment Object encapsulating all transaction types for payment
     */
    public Payment payment() {
        return payment;
    }

    /**
     * @return PaymentDevice Object encapsulating mPOS device-related use cases
     */

    public PaymentDevice device() {
        return device;
    }

    /**
     * Sets logging on or off.
     *
     * @param logging true or false to toggle logging
     */
    public void setLogging(boolean logging) {
        NativeHelper.setLogging(logging);
    }


}
