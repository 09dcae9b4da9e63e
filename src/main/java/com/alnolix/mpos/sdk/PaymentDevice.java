package com.alnolix.mpos.sdk;

import android.Manifest;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;

import com.alnolix.mpos.sdk.callbacks.DeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.GetBatteryLevelCallback;
import com.alnolix.mpos.sdk.callbacks.GetSerialNumberCallback;
import com.alnolix.mpos.sdk.callbacks.WaitForCardRemovalCallback;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.utils.InputParameterValidation;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandlerWithAudioJackDetection;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The PaymentDevice object represents mPOS device-related use cases: searching, initialization, release, pairing and setup.
 */
public class PaymentDevice {
    /**
     * Each flag is read and written under its own lock: connected under connectionLock,
     * initialized under initLock, deviceTypeSet under typeLock and releasing under releaseLock.
     */
    private boolean connected, initialized, releasing, deviceTypeSet;
    private final ConnectionStatusHandler statusHandler = new ConnectionStatusHandler();
    /**
     * This list is read from native status callbacks and changed by register and unregister calls
     * on other threads; as a copy-on-write list, each loop walks a snapshot taken when it starts.
     */
    private final List<DeviceStatusHandler> statusHandlers = new CopyOnWriteArrayList<>();
    private final Object connectionLock = new Object();
    private Object initLock = new Object();
    private final Object typeLock = new Object();
    private final Object releaseLock = new Object();

    /**
     * Sets the mPOS device types that you want to connect with via audio jack
     *
     * @param deviceTypes - should contain only card readers that can communicate via audio jack, MOBY3000 is not supported
     */
    @RequiresPermission(allOf = {Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO})
    public void setDeviceTypes(@NonNull List<DeviceType> deviceTypes) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(deviceTypes, "deviceTypes cannot be null");
        InputParameterValidation.requiresNonEmpty(deviceTypes);

        // MOBY3000 is rejected here because this overload is for audio jack readers only;
        // setDeviceType is the way to select it.
        if (deviceTypes.contains(DeviceType.MOBY3000))
            throw new IllegalArgumentException("deviceTypes should contain only card readers that can communicate via audio jack");

        synchronized (typeLock) {
            // The flag is set before the native call, so the require checks pass even if the
            // native call then fails.
            deviceTypeSet = true;
        }
        NativeHelper.setDeviceTypes(deviceTypes);
    }

    /**
     * Sets the mPOS device type that you want to connect with via audio jack or bluetooth
     *
     * @param deviceType the type of device to connect with
     */
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO})
    public void setDeviceType(@NonNull DeviceType deviceType) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(deviceType, "deviceType cannot be null");

        synchronized (typeLock) {
            deviceTypeSet = true;
        }
        NativeHelper.setDeviceType(deviceType);
    }

    /**
     * Initializes the mPOS device according to previously set device type. Connection status changes are forwarded to registered status handlers.
     *
     * @param context - Application context
     */
    public void initialize(@NonNull Context context) throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(context, "context cannot be null");
        requireDeviceType();

        // A release with a handler leaves releasing set until its done callback runs. Initializing
        // during that window would race the release, so it is refused.
        if (isReleasing())
            throw new IllegalStateException("Device resources are being released. Wait for the ReleaseHandler callback's done method to be invoked before initializing again.");

        synchronized (initLock) {
            // initialized is set before the native initialization starts, so initialized() reports
            // true while the connection is still being made.
            initialized = true;
        }
        NativeHelper.initializeDeviceManager(context, statusHandler);
    }


    /**
     * Searches for devices of the preset device type, including bonded devices.
     *
     * @param context        - Application context
     * @param searchListener - a callback interface for listening to search callbacks
     */
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public void search(@NonNull Context context, @NonNull SearchListener searchListener) throws IllegalArgumentException {
        search(context, true, searchListener);
    }


    /**
     * Searches for devices of the preset device type.
     *
     * @param context               - Application context
     * @param includeBondedDevices  - if true, include already paired devices in the list of found devices
     * @param searchListener        - a callback interface for listening to search callbacks
     */
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public void search(@NonNull Context context, boolean includeBondedDevices, @NonNull SearchListener searchListener) throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(context, "context cannot be null");
        InputParameterValidation.requiresNonNull(searchListener, "search listener cannot be null");
        requireDeviceType();

        NativeHelper.searchDevices(context, includeBondedDevices, searchListener);
    }


    /**
     * Stops the search for mPOS devices.
     */
    public void stopSearch() throws IllegalStateException {
        requireDeviceType();

        NativeHelper.stopSearch();
    }


    /**
     * Selects the mPOS device that you want to connect with.
     */
    public void select(@NonNull Device device) throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(device, "device cannot be null");
        requireDeviceType();

        NativeHelper.connectDevice(device);
    }


    /**
     * Runs setup of the connected device in the background and passes the resulting response code to callback.done().
     */
    public void setup(@NonNull DeviceSetupCallback callback) throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        requireConnected();

        final SetupTask setupTask = new SetupTask(callback);

        // On Honeycomb and later, execute() runs tasks one at a time. The thread pool executor
        // keeps a blocking setup from holding up other AsyncTasks.
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT)
            setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            setupTask.execute();
    }


    /**
     * @return DeviceType of the active mPOS device.
     */
    public DeviceType getType() throws IllegalStateException {
        requireDeviceType();
        return NativeHelper.getType();
    }


    /**
     * Requests audio jack pairing with the connected device.
     */
    public void requestPairing(@NonNull AudioJackPairingListener pairListener) throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(pairListener, "pairing listener cannot be null");
        requireConnected();
        NativeHelper.requestPairing(pairListener);
    }


    /**
     * Requests audio jack pairing with the connected device, reporting the device to the listener.
     */
    public void requestPairing(@NonNull AudioJackPairingListenerWithDevice pairListenerWithDevice) throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(pairListenerWithDevice, "pairing listener cannot be null");
        requireConnected();

        NativeHelper.requestPairingWithDevice(pairListenerWithDevice);
    }


    /**
     * Confirms whether pairing should be done or not.
     *
     * @param isMatching true/false values indicates whether to confirm pairing or not.
     */
    public void confirmPairing(boolean isMatching) throws IllegalStateException {
        requireConnected();

        NativeHelper.confirmPairing(isMatching);
    }


    /**
     * Retrieves the serial number of the connected device through the callback.
     */
    public void getDeviceSerialNumber(@NonNull GetSerialNumberCallback callback) throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        requireConnected();
        NativeHelper.getSerialNumber(callback);
    }

    /**
     * Retrieves the battery level of the connected device through the callback.
     */
    public void getBatteryLevel(@NonNull GetBatteryLevelCallback callback) throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(callback, "callback cannot be null");
        requireConnected();
        NativeHelper.getBatteryLevel(callback);

    }


    /**
     * Releases the mPOS device without a completion callback.
     */
    public void release() throws IllegalStateException {
        // The flag is cleared at once, while the asynchronous release may still be running.
        requireInitialized();

        synchronized (initLock) {
            initialized = false;
        }
        NativeHelper.releaseDevice();
    }


    /**
     * Releases the mPOS device. Initializing again is rejected until the release has finished.
     *
     * @param releaseHandler callback to invoke done after all resources have finished releasing
     */
    public void release(@NonNull final ReleaseHandler releaseHandler) throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(releaseHandler, "release handler cannot be null");
        requireInitialized();

        synchronized (releaseLock) {
            // releasing blocks initialize until the native release calls back.
            releasing = true;
        }
        NativeHelper.releaseDeviceWithHandler(new ReleaseHandler() {
            @Override
            public void done() {
                // The flags are cleared before the caller's done runs, so a new initialize call
                // made from inside done is accepted.
                synchronized (initLock) {
                    initialized = false;
                }

                synchronized (releaseLock) {
                    releasing = false;
                }
                releaseHandler.done();
            }
        });
    }


    /**
     * Waits for the card to be removed from the device.
     *
     * @param cardRemovalTimeout       timeout to wait for the card to be removed
     * @param cardRemovalCallback      callback object that gets called when the card is removed
     */
    public void waitForCardRemoval(@NonNull Integer cardRemovalTimeout, @NonNull WaitForCardRemovalCallback cardRemovalCallback) throws IllegalArgumentException, IllegalStateException {
        InputParameterValidation.requiresNonNull(cardRemovalCallback, "card removal callback cannot be null");
        InputParameterValidation.requiresNonNull(cardRemovalTimeout, "cardRemovalTimeout cannot be null");

        requireInitialized();

        NativeHelper.waitForCardRemoval(cardRemovalTimeout, cardRemovalCallback);
    }

    /**
     * Registers a status update handler for callbacks, onConnected and onDisconnected. If the device is initialized, invokes the matching callback immediately according to connection state.
     *
     * @param statusHandler handler to call back when the mPOS device is connected or disconnected
     */
    public void registerConnectionStatusUpdates(@NonNull DeviceStatusHandler statusHandler) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(statusHandler, "status handler cannot be null");

        // Duplicate registrations are ignored. A new handler first gets the current state
        // (onConnected or onDisconnected), but only if the device is initialized.
        if (!statusHandlers.contains(statusHandler)) {
            if (initialized()) {
                if (connected())
                    statusHandler.onConnected();
                else
                    statusHandler.onDisconnected();
            }
            statusHandlers.add(statusHandler);
        }
    }


    /**
     * Unregisters status update handler for callbacks to onConnected and onDisconnected. If handler is not registered, it does nothing.
     */
    public void unregisterConnectionStatusUpdates(@NonNull DeviceStatusHandler statusHandler) throws IllegalArgumentException {
        InputParameterValidation.requiresNonNull(statusHandler, "status handler cannot be null");

        if (statusHandlers != null && statusHandlers.contains(statusHandler))
            statusHandlers.remove(statusHandler);
    }


    /**
     * @return whether or not the active device requires setup
     */
    public boolean isSetupRequired() throws IllegalStateException {
        requireConnected();
        return NativeHelper.isSetupRequired();
    }


    /**
     * @return true if device initialized otherwise false
     */
    public boolean initialized() {
        synchronized (initLock) {
            return initialized;
        }
    }


    /**
     * @return List of POS entry modes allowed on the connected device.
     */
    public List<POSEntryMode> allowedPOSEntryModes() throws IllegalStateException {
        requireConnected();
        return NativeHelper.allowedPOSEntryModes();
    }


    /**
     * @return true/false device is connected or not
     */
    public boolean connected() {
        synchronized (connectionLock) {
            return connected;
        }
    }


    /**
     * Checks run in order: device type, then initialization, then connection. The first unmet step
     * decides which exception is thrown.
     */
    private void requireConnected() throws IllegalStateException {
        requireDeviceType();
        requireInitialized();

        if (!connected())
            throw new IllegalStateException("Device is not connected, see setDeviceType/setDeviceTypes and initialize");
    }


    private void requireDeviceType() throws IllegalStateException {
        if (!isDeviceTypeSet())
            throw new IllegalStateException("DeviceType not set, see setDeviceType or setDeviceTypes");
    }


    private void requireInitialized() throws IllegalStateException {
        requireDeviceType();

        if (!initialized())
            throw new IllegalStateException("Device is not yet initialized, see initialize");
    }


    private boolean isDeviceTypeSet() {
        synchronized (typeLock) {
            return deviceTypeSet;
        }
    }

    private boolean isReleasing() {
        synchronized (releaseLock) {
            return releasing;
        }
    }

    private final class ConnectionStatusHandler implements DeviceStatusHandlerWithAudioJackDetection {

        @Override
        public void onConnected() {
            // connected changes and the handler callbacks are posted under the same lock, so the
            // posted order matches the order of state changes. The handlers themselves run later
            // on the main thread.
            synchronized (connectionLock) {
                connected = true;

                for (final DeviceStatusHandler statusHandler : statusHandlers)
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            statusHandler.onConnected();
                        }
                    });
            }
        }


        @Override
        public void onDisconnected() {
            synchronized (connectionLock) {
                connected = false;

                for (final DeviceStatusHandler statusHandler : statusHandlers)
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            statusHandler.onDisconnected();
                        }
                    });
            }
        }


        @Override
        public void onError(final String error) {
            synchronized (connectionLock) {
                // An error counts as a disconnect, so connected() returns false afterwards.
                connected = false;

                for (final DeviceStatusHandler statusHandler : statusHandlers)
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            statusHandler.onError(error);
                        }
                    });
            }
        }


        @Override
        public void onDetectionStarted() {
            // Only handlers that also implement the audio jack interface get detection events; the
            // others are skipped.
            for (DeviceStatusHandler deviceHandler : statusHandlers)
                if (deviceHandler instanceof DeviceStatusHandlerWithAudioJackDetection) {
                    final DeviceStatusHandlerWithAudioJackDetection audioHandler = (DeviceStatusHandlerWithAudioJackDetection) deviceHandler;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            audioHandler.onDetectionStarted();
                        }
                    });
                }
        }


        @Override
        public void onDetectionStopped() {
            for (DeviceStatusHandler deviceHandler : statusHandlers)
                if (deviceHandler instanceof DeviceStatusHandlerWithAudioJackDetection) {
                    final DeviceStatusHandlerWithAudioJackDetection audioHandler = (DeviceStatusHandlerWithAudioJackDetection) deviceHandler;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            audioHandler.onDetectionStopped();
                        }
                    });
                }
        }
    }


    final class SetupTask extends AsyncTask<Void, Void, Integer> {
        private final DeviceSetupCallback callback;
        private final CountDownLatch latch = new CountDownLatch(1);
        /**
         * 4999 is returned only if the latch wait is interrupted before the native callback has
         * set a response code.
         */
        private Integer responseCode = 4999;

        SetupTask(DeviceSetupCallback callback) {
            this.callback = callback;
        }

        @Override
        protected final Integer doInBackground(Void... params) {
            return runSetup();
        }

        // Hands the setup response code to the caller's callback
        @Override
        protected final void onPostExecute(Integer responseCode) {
            // onPostExecute runs on the main thread, so the callback gets the response code there.
            callback.done(responseCode);
        }

        // Blocks the background thread until the native setup reports its response code
        private Integer runSetup() {
            NativeHelper.setupDevice(new DeviceSetupCallback() {
                @Override
                public void done(Integer responseCode) {
                    SetupTask.this.responseCode = responseCode;
                    latch.countDown();
                }
            });

            // The wait has no timeout. If the native setup never calls back, this background
            // thread stays blocked forever.
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return responseCode;
        }
    }
}
