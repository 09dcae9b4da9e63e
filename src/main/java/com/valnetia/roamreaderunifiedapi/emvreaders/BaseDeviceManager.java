package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DeviceInfo;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandlerWithAudioJackDetection;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What every reader shares: the link (mCommManager), opened when the reader is plugged into the
 * audio jack and closed when it is pulled out or released, and the reader commands sent over it.
 * Link work runs one task at a time on a worker thread; status and response handlers are called
 * on that thread, release and pairing handlers on the main thread.
 */
public abstract class BaseDeviceManager implements DeviceManager {

    private static final String logTag = BaseDeviceManager.class.getSimpleName();

    /** Seconds a command waits for the reader when no time-out was set. */
    private static final int DEFAULT_TIMEOUT = 30;

    /**
     * Each command is sent through hexStringToByteArray, so it must hold an even number of hex
     * digits.
     */
    private static final String BATTERY_COMMAND = "FF0101000000000000";
    private static final String BEEP_COMMAND = "FF0102000000000000";
    private static final String RESET_COMMAND = "FF0103000000000000";

    protected Context context;

    protected CommunicationManagerBase mCommManager;

    protected DeviceStatusHandler currentDeviceStatusHandler;

    /** Seconds a command waits for the reader's answer; null means the default. */
    protected Integer mTimeout;

    /**
     * Keeps the receiver from being registered twice, or unregistered when it was never
     * registered.
     */
    protected boolean isRegisteredForHeadsetPlugStateUpdates;

    /**
     * Opens the link when a headset-plug broadcast says something is plugged, closes it when
     * unplugged.
     */
    protected final BroadcastReceiver mHeadsetPlugStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                return;
            }
            // Android's headset-plug broadcast carries state 1 when plugged and 0 when unplugged.
            // A missing extra reads as 0 and closes the link.
            if (intent.getIntExtra("state", 0) == 1) {
                startOpenDeviceTask();
            } else {
                startCloseDeviceTask(null);
            }
        }
    };

    /**
     * This one thread runs every open, close, command and capabilities task in queue order. A
     * command holds it until answered or timed out, so later tasks wait behind it. The thread is a
     * daemon so it does not keep the VM from exiting.
     */
    private final ExecutorService deviceExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "reader-link");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** True between a successful open reported as onConnected and the close reported as onDisconnected. */
    private boolean linkOpen;

    /** The command waiting for the reader's answer, if any. */
    private volatile PendingAnswer pendingAnswer;

    /** Commands are numbered as they are queued; those up to cancelledCommands are cancelled. */
    private final AtomicInteger queuedCommands = new AtomicInteger();
    /**
     * Written by the cancelling thread and read on the worker thread. It is volatile so the worker
     * sees the latest value.
     */
    private volatile int cancelledCommands;

    protected abstract boolean supportsAudioJackInterface();

    protected abstract boolean supportsUSBInterface();

    protected abstract boolean supportsNFC();

    protected abstract boolean supportsRKI();

    /**
     * MAC address prefix of this model's Bluetooth readers; null when it has no Bluetooth.
     */
    protected String getMacAddressPrefix() {
        return null;
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler) {
        // The application context is kept rather than the one passed in, so the receiver is not
        // tied to an activity.
        Context applicationContext = context.getApplicationContext();
        // A listener left registered on another context is moved to this one.
        if (isRegisteredForHeadsetPlugStateUpdates && this.context != applicationContext) {
            unregisterAudioJackListener(this.context, mHeadsetPlugStateReceiver);
            isRegisteredForHeadsetPlugStateUpdates = false;
        }
        this.context = applicationContext;
        currentDeviceStatusHandler = deviceStatusHandler;
        if (supportsAudioJackInterface()) {
            // The audio jack link watches the plug through the context it was given, so it is
            // fetched again for this one.
            if (mCommManager == null || mCommManager instanceof AudioJackManager) {
                // Only reached when no manager is set or the one set is an audio jack manager. A
                // manager of any other kind is kept.
                mCommManager = CommunicationManagerBase.getInstance(
                        CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, this.context);
            }
            if (!isRegisteredForHeadsetPlugStateUpdates) {
                // The volume is raised once, on first registration, not on every initialize.
                raiseVolume();
                // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver hears the current
                // plug state at once. If a reader is already plugged in, the link opens.
                registerAudioJackListener(this.context, mHeadsetPlugStateReceiver);
                isRegisteredForHeadsetPlugStateUpdates = true;
            }
        }
        return true;
    }

    @Override
    public boolean release() {
        // The close is queued before the handler is cleared. The task captures the handler at
        // queue time, so onDisconnected still reaches it.
        startCloseDeviceTask(null);
        if (isRegisteredForHeadsetPlugStateUpdates) {
            unregisterAudioJackListener(context, mHeadsetPlugStateReceiver);
            isRegisteredForHeadsetPlugStateUpdates = false;
        }
        currentDeviceStatusHandler = null;
        return true;
    }

    @Override
    public boolean release(ReleaseHandler releaseHandler) {
        boolean released = release();
        // Queued behind the close that release started, so done comes once the link is closed.
        startCloseDeviceTask(releaseHandler);
        return released;
    }

    @Override
    public void registerDeviceStatusHandler(DeviceStatusHandler deviceStatusHandler) {
        currentDeviceStatusHandler = deviceStatusHandler;
    }

    @Override
    public void searchDevices(Context context, Boolean includeBondedDevices, SearchListener searchListener) {
        if (supportsAudioJackInterface()) {
            // The audio jack entry is always reported, whether or not a reader is plugged in.
            searchListener.onDeviceDiscovered(new Device(getType(), CommunicationType.AudioJack,
                    getType().name(), "Audio Jack"));
        }
        // A null includeBondedDevices counts as false. Only bonded devices whose identifier starts
        // with this model's prefix are listed.
        if (Boolean.TRUE.equals(includeBondedDevices) && getMacAddressPrefix() != null) {
            CommunicationManagerBase bluetooth = CommunicationManagerBase.getInstance(
                    CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH, context);
            List<DeviceInfo> bonded = bluetooth == null ? null : bluetooth.getBondedDevices();
            if (bonded != null) {
                for (DeviceInfo info : bonded) {
                    if (info.getIdentifier().startsWith(getMacAddressPrefix())) {
                        searchListener.onDeviceDiscovered(new Device(getType(), CommunicationType.Bluetooth,
                                info.getName(), info.getIdentifier()));
                    }
                }
            }
        }
        // Called on the caller's thread, after every discovered device.
        searchListener.onDiscoveryComplete();
    }

    @Override
    public void searchDevices(Context context, SearchListener searchListener) {
        searchDevices(context, Boolean.TRUE, searchListener);
    }

    @Override
    public void getBatteryStatus(DeviceResponseHandler responseHandler) {
        runCommand(Command.BatteryInfo, BATTERY_COMMAND, new AnswerParser() {
            @Override
            public EnumMap<Parameter, Object> parse(byte[] answer) {
                EnumMap<Parameter, Object> result = new EnumMap<Parameter, Object>(Parameter.class);
                if (answer.length == 1) {
                    // Masking with 0xFF gives 0 to 255. For example, 0xC8 gives 200, not -56. Any
                    // other answer length is an Error, and exchange then adds INVALID_RESPONSE.
                    result.put(Parameter.BatteryLevel, answer[0] & 0xFF);
                } else {
                    result.put(Parameter.ResponseCode, ResponseCode.Error);
                }
                return result;
            }
        }, responseHandler);
    }

    @Override
    public void generateBeep(DeviceResponseHandler responseHandler) {
        runCommand(Command.GenerateBeep, BEEP_COMMAND, statusAnswer, responseHandler);
    }

    @Override
    public void resetDevice(DeviceResponseHandler responseHandler) {
        runCommand(Command.ResetDevice, RESET_COMMAND, statusAnswer, responseHandler);
    }

    /**
     * Answered from the capability flags, without asking the reader.
     */
    @Override
    public void getDeviceCapabilities(final DeviceResponseHandler responseHandler) {
        // Runs on the worker thread, so the answer comes after commands queued earlier and on the
        // same thread as other responses.
        deviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<CommunicationType> interfaces = new ArrayList<CommunicationType>();
                if (supportsAudioJackInterface()) {
                    interfaces.add(CommunicationType.AudioJack);
                }
                if (getMacAddressPrefix() != null) {
                    interfaces.add(CommunicationType.Bluetooth);
                }
                if (supportsUSBInterface()) {
                    interfaces.add(CommunicationType.USB);
                }
                EnumMap<Parameter, Object> result = new EnumMap<Parameter, Object>(Parameter.class);
                result.put(Parameter.Command, Command.ReadCapabilities);
                result.put(Parameter.ResponseCode, ResponseCode.Completed);
                result.put(Parameter.InterfaceType, interfaces);
                result.put(Parameter.NFCSupported, supportsNFC());
                result.put(Parameter.RKISupported, supportsRKI());
                responseHandler.onResponse(result);
            }
        });
    }

    /**
     * Readers without Bluetooth cannot pair: the listener hears onPairFailed.
     */
    @Override
    public void requestPairing(final AudioJackPairingListener pairingListener) {
        // Posted, so the listener is never called from inside requestPairing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                pairingListener.onPairFailed();
            }
        });
    }

    @Override
    public void requestPairing(final AudioJackPairingListenerWithDevice pairingListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                pairingListener.onPairFailed();
            }
        });
    }

    @Override
    public void confirmPairing(Boolean isMatching) {
    }

    /**
     * Audio jack readers are driven by the phone's audio output, so it is turned up fully.
     */
    protected void raiseVolume() {
        // Flag 0 changes the volume without showing any volume UI.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        }
    }

    protected void registerAudioJackListener(Context context, BroadcastReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    protected void unregisterAudioJackListener(Context context, BroadcastReceiver receiver) {
        // Unregistering a receiver that is not registered on this context throws
        // IllegalArgumentException. It is logged and ignored.
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            LogUtils.write(logTag, e);
        }
    }

    /**
     * Opens the link on the worker thread and reports onConnected, or onError when no reader
     * answers.
     */
    protected void startOpenDeviceTask() {
        // Captured on the caller's thread. Events go to the handler that was current at queue
        // time, even if it is replaced or cleared before the task runs.
        final DeviceStatusHandler handler = currentDeviceStatusHandler;
        deviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // linkOpen is read and written only on the worker thread. The isConnected check
                // lets a link that dropped without a close be opened again.
                if (mCommManager == null || linkOpen && mCommManager.isConnected()) {
                    return;
                }
                // Detection events bracket only the open attempt, and only a handler with audio
                // jack detection hears them.
                if (handler instanceof DeviceStatusHandlerWithAudioJackDetection) {
                    ((DeviceStatusHandlerWithAudioJackDetection) handler).onDetectionStarted();
                }
                boolean opened = openLink();
                if (handler instanceof DeviceStatusHandlerWithAudioJackDetection) {
                    ((DeviceStatusHandlerWithAudioJackDetection) handler).onDetectionStopped();
                }
                if (opened) {
                    linkOpen = true;
                    if (handler != null) {
                        handler.onConnected();
                    }
                } else if (handler != null) {
                    handler.onError("No reader answered on the audio jack");
                }
            }
        });
    }

    /**
     * Closes the link on the worker thread, reports onDisconnected if it was open, then calls the
     * release handler (if any) on the main thread.
     */
    protected void startCloseDeviceTask(final ReleaseHandler releaseHandler) {
        final DeviceStatusHandler handler = currentDeviceStatusHandler;
        deviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mCommManager != null) {
                    // closeDevice is called even when linkOpen is false, so a link that a command
                    // opened is closed too.
                    mCommManager.closeDevice();
                }
                // onDisconnected only follows an onConnected reported by the open task.
                if (linkOpen) {
                    linkOpen = false;
                    if (handler != null) {
                        handler.onDisconnected();
                    }
                }
                if (releaseHandler != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            releaseHandler.done();
                        }
                    });
                }
            }
        });
    }

    /**
     * Answers the handler at once with ResponseCode.Error and the error code.
     */
    protected void notifyHandlerOfError(Command command, ErrorCode errorCode, DeviceResponseHandler responseHandler) {
        responseHandler.onResponse(errorMap(command, errorCode));
    }

    /**
     * Parses the encrypted block of a card read: a 10-byte key serial number, a length byte and
     * that many bytes of encrypted track 2. An empty block gives an empty map; a malformed one
     * throws.
     */
    protected EnumMap<Parameter, Object> parseEncryptedDataStatusCommandResponse(byte[] buffer) {
        EnumMap<Parameter, Object> result = new EnumMap<Parameter, Object>(Parameter.class);
        if (buffer.length == 0) {
            return result;
        }
        // The length is checked before buffer[10] is read. Masking with 0xFF makes the length 0 to
        // 255. For example, a length byte of 0x10 needs at least 11 + 16 = 27 bytes.
        if (buffer.length < 11 || buffer.length < 11 + (buffer[10] & 0xFF)) {
            throw new IllegalArgumentException("encrypted block shorter than its lengths");
        }
        // The key serial number is bytes 0 to 9, and the encrypted track starts at byte 11.
        result.put(Parameter.KSN, ByteFormatter.toHexString(Arrays.copyOfRange(buffer, 0, 10)));
        result.put(Parameter.EncryptedTrack,
                ByteFormatter.toHexString(Arrays.copyOfRange(buffer, 11, 11 + (buffer[10] & 0xFF))));
        return result;
    }

    /**
     * Turns a reader's answer into the response map.
     */
    protected interface AnswerParser {
        EnumMap<Parameter, Object> parse(byte[] answer);
    }

    /**
     * Sends a command (hex) on the worker thread, opening the link first if needed, and answers
     * the handler with the parsed answer or the error.
     */
    protected void runCommand(final Command command, final String hexCommand, final AnswerParser parser,
                              final DeviceResponseHandler responseHandler) {
        // Numbered on the caller's thread at queue time, starting at 1. With cancelledCommands at
        // 0, nothing is cancelled. If commands 1 to 3 are queued and then cancelled,
        // cancelledCommands becomes 3 and command 4 runs normally.
        final int number = queuedCommands.incrementAndGet();
        deviceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                responseHandler.onResponse(exchange(number, command, hexCommand, parser));
            }
        });
    }

    /**
     * Stops the command waiting for the reader and those queued before this call; their handlers
     * hear COMMAND_CANCELLED.
     */
    protected void cancelPendingCommand() {
        // Every command numbered so far counts as cancelled, including those still queued behind
        // the current one.
        cancelledCommands = queuedCommands.get();
        PendingAnswer pending = pendingAnswer;
        if (pending != null) {
            // The waiting thread is woken with COMMAND_CANCELLED before the link is told to stop.
            // finish keeps only the first outcome, so a later time-out or error from the link is
            // dropped.
            pending.finish(null, ErrorCode.COMMAND_CANCELLED);
            if (mCommManager != null) {
                mCommManager.cancelExchange();
            }
        }
    }

    private EnumMap<Parameter, Object> exchange(int number, Command command, String hexCommand, AnswerParser parser) {
        // A command cancelled while queued answers without opening the link.
        if (number <= cancelledCommands) {
            return errorMap(command, ErrorCode.COMMAND_CANCELLED);
        }
        if (mCommManager == null || !openLink()) {
            return errorMap(command, ErrorCode.CARD_READER_NOT_CONNECTED);
        }
        // The time-out is in seconds and is read when the exchange starts. With mTimeout null the
        // wait is 30000 ms; with 5 it is 5000 ms. Multiplying by 1000L keeps the product a long.
        long timeoutMillis = (mTimeout == null ? DEFAULT_TIMEOUT : mTimeout) * 1000L;
        List<Byte> sendData = new ArrayList<Byte>();
        for (byte b : ByteFormatter.hexStringToByteArray(hexCommand)) {
            sendData.add(b);
        }
        PendingAnswer pending = new PendingAnswer();
        // Published before the send so that a cancel arriving during exchangeData can find and
        // finish it.
        pendingAnswer = pending;
        try {
            // A cancel that came while this command was starting finds it pending or is seen here.
            if (number <= cancelledCommands) {
                pending.finish(null, ErrorCode.COMMAND_CANCELLED);
            } else if (mCommManager.exchangeData(sendData, timeoutMillis, pending) != 0) {
                return errorMap(command, ErrorCode.CARD_READER_NOT_CONNECTED);
            }
            // The link reports its own time-out; the extra second only guards against a link that
            // never calls back.
            try {
                // With the default time-out the worker waits at most 31000 ms before giving up.
                if (!pending.done.await(timeoutMillis + 1000, TimeUnit.MILLISECONDS)) {
                    pending.finish(null, ErrorCode.TIMEOUT_EXPIRED);
                }
            } catch (InterruptedException e) {
                // An interrupt of the worker thread ends the command as cancelled.
                pending.finish(null, ErrorCode.COMMAND_CANCELLED);
            }
        } finally {
            // Cleared on every path, including the early return, so a later cancel never finishes
            // an old exchange.
            pendingAnswer = null;
        }
        if (pending.error != null) {
            return errorMap(command, pending.error);
        }
        LogUtils.write(logTag, command + " answer=" + ByteFormatter.toHexString(pending.answer));
        EnumMap<Parameter, Object> result = parser.parse(pending.answer);
        result.put(Parameter.Command, command);
        // A parser that sets no ResponseCode gets Completed. A parser that sets any ResponseCode,
        // even Completed, without an ErrorCode gets INVALID_RESPONSE.
        if (result.get(Parameter.ResponseCode) == null) {
            result.put(Parameter.ResponseCode, ResponseCode.Completed);
        } else if (result.get(Parameter.ErrorCode) == null) {
            result.put(Parameter.ErrorCode, ErrorCode.INVALID_RESPONSE);
        }
        return result;
    }

    private boolean openLink() {
        // An already connected link is reused, without opening it again.
        if (mCommManager.isConnected()) {
            return true;
        }
        // A return of 0 means the link opened. The worker thread blocks here until openDevice
        // returns.
        int ret = mCommManager.openDevice("", linkCallback, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
        LogUtils.write(logTag, "openDevice ret=" + ret);
        return ret == 0;
    }

    private static EnumMap<Parameter, Object> errorMap(Command command, ErrorCode errorCode) {
        EnumMap<Parameter, Object> result = new EnumMap<Parameter, Object>(Parameter.class);
        result.put(Parameter.Command, command);
        result.put(Parameter.ResponseCode, ResponseCode.Error);
        result.put(Parameter.ErrorCode, errorCode);
        return result;
    }

    /** Answer of commands that only acknowledge: one status byte, 0 for done. */
    private final AnswerParser statusAnswer = new AnswerParser() {
        @Override
        public EnumMap<Parameter, Object> parse(byte[] answer) {
            EnumMap<Parameter, Object> result = new EnumMap<Parameter, Object>(Parameter.class);
            // An answer that is not exactly one zero byte is an Error.
            if (answer.length != 1 || answer[0] != 0) {
                result.put(Parameter.ResponseCode, ResponseCode.Error);
            }
            return result;
        }
    };

    /** Link events outside a command exchange are only logged. */
    private final CommunicationCallBack linkCallback = new PendingAnswer();

    /**
     * Collects the first outcome of one exchange: the answer, a time-out, a link error or a
     * cancel.
     */
    private static class PendingAnswer implements CommunicationCallBack {
        final CountDownLatch done = new CountDownLatch(1);
        byte[] answer;
        ErrorCode error;

        /**
         * Synchronized because the link thread, a cancel and the waiting worker can all call it.
         * Only the first outcome is stored, and done counts down once.
         */
        synchronized void finish(byte[] answer, ErrorCode error) {
            if (this.answer == null && this.error == null) {
                this.answer = answer;
                this.error = error;
                done.countDown();
            }
        }

        @Override
        public void onSendOK() {
        }

        @Override
        public void onProgress(byte[] data) {
        }

        @Override
        public void onReceive(byte[] data) {
            finish(data, null);
        }

        @Override
        public void onTimeout() {
            finish(null, ErrorCode.TIMEOUT_EXPIRED);
        }

        @Override
        public void onError(int code, String description) {
            LogUtils.write(logTag, "link error " + code + ": " + description);
            finish(null, ErrorCode.CARD_READER_NOT_CONNECTED);
        }
    }
}
