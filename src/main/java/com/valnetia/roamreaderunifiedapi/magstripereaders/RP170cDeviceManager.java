/*
 * Adapts the shared Landi reader base to an audio-jack reader that, unlike the RP100x manager,
 * reports NFC support. A single lazily built instance is set up by initialize, which binds the
 * emv.comm.api audio-jack manager and a headset plug listener to the application context, and is
 * torn down by release. The shared registration flag keeps the listener from being added or
 * removed twice. Apart from setup, discovery and capability flags, it overrides only the display,
 * keypad and card-removal calls and leaves other operations to the base class.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.content.Context;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.emvreaders.LandiReader;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

/**
 * Manages device operation for Roam device RP170c
 *
 */
public final class RP170cDeviceManager extends LandiReader implements TransactionManager {

    private static DeviceManager instance;

    private static final String logTag = RP170cDeviceManager.class.getSimpleName();

    private RP170cDeviceManager() {
        LogUtils.write(logTag, "RP170c API version::" + CommunicationManagerBase.getLibVersion());

    }

    /**
     * Capability flags for the base class: audio jack and NFC, but no USB or RKI.
     */
    @Override
    protected boolean supportsNFC() {
        return true;
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        return true;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return false;
    }

    @Override
    protected boolean supportsRKI() {
        return false;
    }


    /**
     * Built on the first call and reused afterwards, so initialize and release act on the same
     * state.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP170cDeviceManager();
        }
        return instance;
    }

    @Override
    public DisplayControl getDisplayControl() {
        return null;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return null;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP170c;
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler) {
        LogUtils.write(logTag, "initialize");

        // Removes the receiver tied to a previous context before rebinding, so it is never
        // registered twice.
        if (this.context != null && isRegisteredForHeadsetPlugStateUpdates) {
            unregisterAudioJackListener(this.context, mHeadsetPlugStateReceiver);
        }
        this.context = context.getApplicationContext();
        currentDeviceStatusHandler = deviceStatusHandler;
        // Here the volume is raised before the communication manager is created, the reverse of
        // the RP100x order.
        raiseVolume();
        mCommManager = AudioJackManager.getInstance(this.context);
        registerAudioJackListener(this.context, mHeadsetPlugStateReceiver);
        isRegisteredForHeadsetPlugStateUpdates = true;
        return super.initialize(context, deviceStatusHandler);
    }

    @Override
    public boolean release() {
        LogUtils.write(logTag, "release");
        // Closing starts with no callback, and the flag is cleared even when nothing was
        // registered.
        startCloseDeviceTask(null);
        if (isRegisteredForHeadsetPlugStateUpdates) {
            unregisterAudioJackListener(context, mHeadsetPlugStateReceiver);
        }
        isRegisteredForHeadsetPlugStateUpdates = false;
        return super.release();
    }

    @Override
    public void searchDevices(Context context, Boolean includeBondedDevices, SearchListener searchListener) {
        // Discovery needs no scan: one fixed audio-jack entry is reported, then completion.
        searchListener.onDeviceDiscovered(new Device(getType(), CommunicationType.AudioJack, "RP170c", "Audio Jack"));
        searchListener.onDiscoveryComplete();
    }

    @Override
    public void searchDevices(Context context, SearchListener searchListener) {
        searchDevices(context, Boolean.TRUE, searchListener);
    }

    /**
     * Rejected immediately with NOT_SUPPORTED_BY_READER through the base helper.
     */
    @Override
    public void waitForCardRemoval(Integer timeout, DeviceResponseHandler responseHandler) {
        notifyHandlerOfError(Command.WaitForCardRemoval, ErrorCode.NOT_SUPPORTED_BY_READER, responseHandler);
    }


}
