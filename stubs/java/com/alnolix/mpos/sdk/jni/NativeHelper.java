/*
 * STAND-IN for the SDK's native engine (libroamEmvSdkNative and its JNI bridge), which cannot be
 * had. A plain Java engine with the static members the SDK classes call:
 * - keeps the gateway URL, API key and client version from initializeRoam and the session token
 *   from login, and talks to the gateway (stubserver.StubServer) only through the
 *   MCMRequestDelegate it was handed (URLConnectionImpl): JSON POSTs to {url}/login and
 *   {url}/transactions with the headers X-Api-Key, X-Client-Version and X-Session-Token;
 * - keeps pending transactions and the pending signature as files in the folder NativeDelegateImpl
 *   names;
 * - reports results on the main thread with the engine's response codes: 0 approved, 1003 no
 *   gateway set or an answer it cannot use, URLConnectionImpl's 999x when the request failed,
 *   2012 session unknown to the gateway (any 401), 4926 signature pending, 4940 declined,
 *   4945 cancelled, 6001 no reader, 6002 reader timed out, 6003 not supported by the reader,
 *   6006 reader error; progress 1100 swipe now, 1001 processing;
 * - drives RP100x, RP170c and RP450c through their managers, and plays any other reader (the
 *   app's G4x) itself: an audio-jack swipe reader that is connected while the last headset-plug
 *   broadcast said plugged, needs setup once per engine, and reads the card from the system
 *   property stubs.card ("PAN|MMYY|NAME") at the moment of the swipe; with none set it times out.
 *   Its serial number is system property stubs.reader.serial (unset: not supported).
 */
package com.alnolix.mpos.sdk.jni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alnolix.mpos.sdk.callbacks.DeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.GetBatteryLevelCallback;
import com.alnolix.mpos.sdk.callbacks.GetSerialNumberCallback;
import com.alnolix.mpos.sdk.callbacks.LoginCallback;
import com.alnolix.mpos.sdk.callbacks.MCMResponseCallback;
import com.alnolix.mpos.sdk.callbacks.ReversePendingTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.callbacks.WaitForCardRemovalCallback;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.UserProfile;
import com.alnolix.mpos.sdk.request.CashRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditCardRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitSaleVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.VoidTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.alnolix.mpos.sdk.utils.MCMRequestDelegate;
import com.alnolix.mpos.sdk.utils.MCMResponse;
import com.alnolix.mpos.sdk.utils.MCMResponseBuilder;
import com.alnolix.mpos.sdk.utils.NativeDelegateImpl;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandlerWithAudioJackDetection;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.emvreaders.ByteFormatter;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP450cDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.RP100xDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.RP170cDeviceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class NativeHelper {

    private static final String TAG = "NativeHelper";
    /** How long the reader waits for a swipe before it gives up (6002). */
    private static final long SWIPE_TIMEOUT_MS = 1500;
    private static final long SWIPE_POLL_MS = 25;
    private static final String PENDING_DIR = "pending_transactions";
    private static final String PENDING_SIGNATURE = "pending_signature";

    private static volatile boolean logging;
    private static volatile String filesDir;
    private static volatile String url, apiKey, clientVersion, sessionToken;
    private static volatile MCMRequestDelegate requestDelegate;

    private static volatile List<DeviceType> deviceTypes = Collections.emptyList();
    private static volatile DeviceStatusHandler statusHandler;
    /** Audio-jack reader played by the engine (types without a manager, the app's G4x). */
    private static Context jackContext;
    private static BroadcastReceiver jackReceiver;
    private static volatile boolean jackPlugged, jackSetupDone;
    private static volatile CardRead currentRead;
    /** Manager of the initialized reader, null while the engine plays the reader itself. */
    private static volatile DeviceManager activeManager;

    private NativeHelper() {
    }

    // ---------------------------------------------------------------- session (Ingenico, User)

    public static void setNativeDelegate(NativeDelegateImpl delegate) {
        filesDir = delegate.getFilesDir();
    }

    public static void initializeRoam(String url, String apiKey, String clientVersion) {
        NativeHelper.url = url;
        NativeHelper.apiKey = apiKey;
        NativeHelper.clientVersion = clientVersion;
        sessionToken = null;
        log("initialized for " + url);
    }

    public static void setMCMRequestDelegate(MCMRequestDelegate delegate) {
        requestDelegate = delegate;
    }

    public static void setLogging(boolean on) {
        logging = on;
    }

    public static void release() {
        releaseDevice();
        url = null;
        apiKey = null;
        clientVersion = null;
        sessionToken = null;
        requestDelegate = null;
        jackSetupDone = false;
    }

    public static void login(final String username, final String password, final LoginCallback callback) {
        JSONObject body = new JSONObject();
        put(body, "username", username);
        put(body, "password", password);
        post("/login", body, new MCMResponseCallback() {
            @Override
            public void done(MCMResponse response) {
                final int code = codeOf(response);
                JSONObject json = code == 0 ? parse(response.getResponse()) : null;
                if (code == 0 && json != null && json.has("session_token")) {
                    sessionToken = json.optString("session_token");
                    JSONObject user = json.optJSONObject("user");
                    final UserProfile profile = user == null ? new UserProfile(username, null, null)
                            : new UserProfile(text(user, "username"), text(user, "name"), text(user, "email"));
                    onMain(new Runnable() {
                        public void run() {
                            callback.done(0, profile);
                        }
                    });
                } else {
                    sessionToken = null;
                    onMain(new Runnable() {
                        public void run() {
                            callback.done(code == 0 ? 1003 : code, null);
                        }
                    });
                }
            }
        });
    }

    // ---------------------------------------------------------------- transactions (Payment)

    public static void processKeyedTransaction(KeyedCardSaleTransactionRequest r, TransactionCallback cb) {
        sendTransaction("KeyedCardSale", r.getAmount(), keyedCard(r.getCard()), null, r.getClientTransactionId(), r.getProducts(), cb);
    }

    public static void processKeyedCreditAuthTransaction(KeyedCreditAuthTransactionRequest r, TransactionCallback cb) {
        sendTransaction("KeyedCreditAuth", r.getAmount(), keyedCard(r.getCard()), null, r.getClientTransactionId(), r.getProducts(), cb);
    }

    public static void processCashTransaction(CashSaleTransactionRequest r, TransactionCallback cb) {
        sendTransaction("CashSale", r.getAmount(), null, null, r.getClientTransactionId(), r.getProducts(), cb);
    }

    public static void processCreditSaleTransactionWithCardReader(CreditSaleTransactionRequest r, TransactionCallback cb) {
        readCardAndSend("CreditSale", r.getAmount(), r.getClientTransactionId(), r.getProducts(), cb);
    }

    public static void processDebitSaleTransactionWithCardReader(DebitSaleTransactionRequest r, TransactionCallback cb) {
        readCardAndSend("DebitSale", r.getAmount(), r.getClientTransactionId(), r.getProducts(), cb);
    }

    public static void processAuthTransactionWithCardReader(CreditAuthTransactionRequest r, TransactionCallback cb) {
        readCardAndSend("CreditAuth", r.getAmount(), r.getClientTransactionId(), r.getProducts(), cb);
    }

    public static void processCreditRefundWithCardReader(CreditCardRefundTransactionRequest r, TransactionCallback cb) {
        readCardAndSend("CreditRefundWithCardReader", r.getAmount(), r.getClientTransactionId(), r.getProducts(), cb);
    }

    public static void processCreditAuthCompleteTransaction(CreditAuthCompleteTransactionRequest r, TransactionCallback cb) {
        sendTransaction("CreditAuthComplete", r.getAmount(), null, r.getOriginalTransactionId(), null, null, cb);
    }

    public static void processCreditRefundTransaction(CreditRefundTransactionRequest r, TransactionCallback cb) {
        sendTransaction("CreditRefund", r.getAmount(), null, r.getOriginalTransactionId(), null, null, cb);
    }

    public static void processDebitRefundTransaction(DebitRefundTransactionRequest r, TransactionCallback cb) {
        sendTransaction("DebitRefund", r.getAmount(), null, r.getOriginalTransactionId(), null, null, cb);
    }

    public static void processCashRefundTransaction(CashRefundTransactionRequest r, TransactionCallback cb) {
        sendTransaction("CashRefund", r.getAmount(), null, r.getOriginalTransactionId(), null, null, cb);
    }

    public static void processVoidTransaction(VoidTransactionRequest r, TransactionCallback cb) {
        sendTransaction("Void", null, null, r.getOriginalTransactionId(), null, null, cb);
    }

    public static void processCreditAuthVoidTransaction(CreditAuthVoidTransactionRequest r, TransactionCallback cb) {
        sendTransaction("CreditAuthVoid", null, null, r.getOriginalTransactionId(), null, null, cb);
    }

    public static void processCreditAuthCompleteVoidTransaction(CreditAuthCompleteVoidTransactionRequest r, TransactionCallback cb) {
        sendTransaction("CreditAuthCompleteVoid", null, null, r.getOriginalTransactionId(), null, null, cb);
    }

    public static void processCreditVoidTransaction(CreditSaleVoidTransactionRequest r, TransactionCallback cb) {
        sendTransaction("CreditSaleVoid", null, null, r.getOriginalTransactionId(), null, null, cb);
    }

    public static void processDebitVoidTransaction(DebitSaleVoidTransactionRequest r, TransactionCallback cb) {
        sendTransaction("DebitSaleVoid", null, null, r.getOriginalTransactionId(), null, null, cb);
    }

    /** True while a transaction was sent and no answer from the gateway came back. */
    public static boolean hasPendingTransactions() {
        File[] pending = pendingFiles();
        return pending != null && pending.length > 0;
    }

    /**
     * Sends a Void naming each pending transaction's client id, trying each up to 1 + retryCount
     * times; a transaction is settled once the gateway answers. done(0) when none is left.
     */
    public static void reverseAllPendingTransactions(final int retryCount, final ReversePendingTransactionCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                int code = 0;
                File[] pending = pendingFiles();
                for (File file : pending == null ? new File[0] : pending) {
                    JSONObject body = new JSONObject();
                    put(body, "type", "Void");
                    put(body, "client_transaction_id", file.getName());
                    int attempt = 0;
                    do {
                        code = postAndWait("/transactions", body);
                    } while (!answered(code) && attempt++ < retryCount);
                    if (code == 401) {
                        code = 2012;
                        break;
                    }
                    if (!answered(code))
                        break;
                    file.delete();
                    code = 0;
                }
                final int result = code;
                onMain(new Runnable() {
                    public void run() {
                        callback.done(result);
                    }
                });
            }
        }, "engine-reversal").start();
    }

    public static void abortTransaction() {
        CardRead read = currentRead;
        if (read != null) {
            read.aborted = true;
            read.wake.countDown();
            if (read.manager != null)
                read.manager.stopWaitingForMagneticCardSwipe();
        }
    }

    public static String getReferenceForTransactionWithPendingSignature() {
        File file = file(PENDING_SIGNATURE);
        return file != null && file.exists() ? read(file) : null;
    }

    public static void signatureCapturedElseWhere(String transactionId) {
        File file = file(PENDING_SIGNATURE);
        if (file != null && transactionId != null && transactionId.equals(getReferenceForTransactionWithPendingSignature()))
            file.delete();
    }

    // ---------------------------------------------------------------- device (PaymentDevice)

    public static void setDeviceTypes(List<DeviceType> types) {
        deviceTypes = new ArrayList<>(types);
    }

    public static void setDeviceType(DeviceType type) {
        deviceTypes = Collections.singletonList(type);
    }

    public static DeviceType getType() {
        List<DeviceType> types = deviceTypes;
        return types.isEmpty() ? null : types.get(0);
    }

    public static void initializeDeviceManager(Context context, DeviceStatusHandler handler) {
        statusHandler = handler;
        DeviceManager manager = manager();
        DeviceManager previous = activeManager;
        if (previous != null && previous != manager)
            previous.release();
        activeManager = manager;
        if (manager == null) {
            startJackDetection(context);
        } else {
            stopJackDetection();
            manager.initialize(context, handler);
        }
    }

    public static void searchDevices(Context context, boolean includeBondedDevices, SearchListener listener) {
        DeviceManager manager = manager();
        if (manager != null) {
            manager.searchDevices(context, includeBondedDevices, listener);
            return;
        }
        if (jackPlugged)
            listener.onDeviceDiscovered(new Device(getType(), CommunicationType.AudioJack, getType().toString(), "Audio Jack"));
        listener.onDiscoveryComplete();
    }

    public static void stopSearch() {
        // the audio-jack search ends by itself
    }

    public static void connectDevice(Device device) {
        setDeviceType(device.getDeviceType());
    }

    public static void setupDevice(DeviceSetupCallback callback) {
        if (activeManager == null && !jackPlugged) {
            callback.done(6001);
            return;
        }
        jackSetupDone = true;
        callback.done(0);
    }

    public static boolean isSetupRequired() {
        // the managed readers are configured by their managers
        return activeManager == null && !jackSetupDone;
    }

    public static List<POSEntryMode> allowedPOSEntryModes() {
        return Arrays.asList(POSEntryMode.Swipe, POSEntryMode.Keyed);
    }

    public static void requestPairing(final AudioJackPairingListener listener) {
        DeviceManager manager = activeManager;
        if (manager != null) {
            manager.requestPairing(listener);
            return;
        }
        // an audio-jack reader has no Bluetooth to pair
        onMain(new Runnable() {
            public void run() {
                listener.onPairFailed();
            }
        });
    }

    public static void requestPairingWithDevice(final AudioJackPairingListenerWithDevice listener) {
        DeviceManager manager = activeManager;
        if (manager != null) {
            manager.requestPairing(listener);
            return;
        }
        onMain(new Runnable() {
            public void run() {
                listener.onPairFailed();
            }
        });
    }

    public static void confirmPairing(boolean isMatching) {
        DeviceManager manager = activeManager;
        if (manager != null)
            manager.confirmPairing(isMatching);
    }

    /** The managed readers have no serial-number command; the played reader's is stubs.reader.serial. */
    public static void getSerialNumber(final GetSerialNumberCallback callback) {
        final String serial = activeManager == null ? System.getProperty("stubs.reader.serial") : null;
        onMain(new Runnable() {
            public void run() {
                callback.done(serial == null ? 6003 : 0, serial);
            }
        });
    }

    public static void getBatteryLevel(final GetBatteryLevelCallback callback) {
        DeviceManager manager = activeManager;
        if (manager != null) {
            manager.getBatteryStatus(new DeviceResponseHandler() {
                @Override
                public void onResponse(Map<Parameter, Object> data) {
                    final int code = readerCode(data);
                    final Integer level = code == 0 ? (Integer) data.get(Parameter.BatteryLevel) : null;
                    onMain(new Runnable() {
                        public void run() {
                            callback.done(code, level);
                        }
                    });
                }
            });
            return;
        }
        // the audio-jack reader is powered by the jack and has no battery
        onMain(new Runnable() {
            public void run() {
                callback.done(6003, null);
            }
        });
    }

    public static void waitForCardRemoval(Integer timeout, final WaitForCardRemovalCallback callback) {
        DeviceManager manager = activeManager;
        // a swipe reader never holds the card; a manager without card reading has none either
        if (!(manager instanceof TransactionManager)) {
            onMain(new Runnable() {
                public void run() {
                    callback.done(manager == null ? 0 : 6003);
                }
            });
            return;
        }
        ((TransactionManager) manager).waitForCardRemoval(timeout, new DeviceResponseHandler() {
            @Override
            public void onResponse(final Map<Parameter, Object> data) {
                onMain(new Runnable() {
                    public void run() {
                        callback.done(readerCode(data));
                    }
                });
            }
        });
    }

    public static void releaseDevice() {
        abortTransaction();
        DeviceManager manager = activeManager;
        activeManager = null;
        if (manager != null)
            manager.release();
        else
            stopJackDetection();
    }

    public static void releaseDeviceWithHandler(final ReleaseHandler handler) {
        abortTransaction();
        DeviceManager manager = activeManager;
        activeManager = null;
        if (manager != null) {
            manager.release(handler);
            return;
        }
        stopJackDetection();
        onMain(new Runnable() {
            public void run() {
                handler.done();
            }
        });
    }

    private static DeviceManager manager() {
        DeviceType type = getType();
        if (type == DeviceType.RP100x)
            return RP100xDeviceManager.getInstance();
        if (type == DeviceType.RP170c)
            return RP170cDeviceManager.getInstance();
        if (type == DeviceType.RP450c)
            return RP450cDeviceManager.getInstance();
        return null;
    }

    /** Engine response code of a reader answer map. */
    private static int readerCode(Map<Parameter, Object> data) {
        if (data.get(Parameter.ResponseCode) == ResponseCode.Completed)
            return 0;
        Object error = data.get(Parameter.ErrorCode);
        if (error == ErrorCode.NOT_SUPPORTED_BY_READER)
            return 6003;
        if (error == ErrorCode.CARD_READER_NOT_CONNECTED)
            return 6001;
        if (error == ErrorCode.TIMEOUT_EXPIRED)
            return 6002;
        if (error == ErrorCode.COMMAND_CANCELLED)
            return 4945;
        return 6006;
    }

    // ---------------------------------------------------------------- audio-jack reader

    private static synchronized void startJackDetection(Context context) {
        if (jackReceiver != null)
            jackContext.unregisterReceiver(jackReceiver);
        // the same context keeps the reader's state (no second onConnected); a new one starts over
        if (context != jackContext)
            jackChanged(false);
        jackContext = context;
        jackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                jackChanged(intent.getIntExtra("state", -1) == 1);
            }
        };
        // HEADSET_PLUG is sticky: registering delivers the current state at once
        context.registerReceiver(jackReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    private static synchronized void stopJackDetection() {
        if (jackReceiver != null) {
            jackContext.unregisterReceiver(jackReceiver);
            jackReceiver = null;
            jackContext = null;
        }
        jackChanged(false);
    }

    private static synchronized void jackChanged(boolean plugged) {
        if (plugged == jackPlugged)
            return;
        jackPlugged = plugged;
        DeviceStatusHandler handler = statusHandler;
        if (handler == null)
            return;
        if (plugged) {
            if (handler instanceof DeviceStatusHandlerWithAudioJackDetection) {
                ((DeviceStatusHandlerWithAudioJackDetection) handler).onDetectionStarted();
                ((DeviceStatusHandlerWithAudioJackDetection) handler).onDetectionStopped();
            }
            handler.onConnected();
        } else {
            handler.onDisconnected();
        }
    }

    private static final class CardRead {
        volatile boolean aborted;
        final CountDownLatch wake = new CountDownLatch(1);
        /** Set when a manager reads the card; abort stops its wait. */
        TransactionManager manager;
    }

    /**
     * Waits on a worker thread for a swipe, then sends the transaction with the card read. A new
     * read cancels the one before it.
     */
    private static void readCardAndSend(final String type, final Amount amount, final String clientTransactionId,
                                        final List<String> products, final TransactionCallback cb) {
        if (getReferenceForTransactionWithPendingSignature() != null) {
            finish(cb, 4926, null);
            return;
        }
        abortTransaction();
        final CardRead read = new CardRead();
        DeviceManager manager = activeManager;
        if (manager != null) {
            readWithManager(manager, read, type, amount, clientTransactionId, products, cb);
            return;
        }
        currentRead = read;
        new Thread(new Runnable() {
            public void run() {
                if (!jackPlugged) {
                    endRead(read, cb, 6001);
                    return;
                }
                progress(cb, 1100, "Swipe card");
                // polls are counted: clock readings may be a test host's paused clock
                int polls = 0;
                String swiped = null;
                while (swiped == null) {
                    if (read.aborted) {
                        endRead(read, cb, 4945);
                        return;
                    }
                    if (!jackPlugged) {
                        endRead(read, cb, 6001);
                        return;
                    }
                    swiped = System.getProperty("stubs.card");
                    if (swiped == null) {
                        if (polls++ * SWIPE_POLL_MS >= SWIPE_TIMEOUT_MS) {
                            endRead(read, cb, 6002);
                            return;
                        }
                        try {
                            read.wake.await(SWIPE_POLL_MS, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            read.aborted = true;
                        }
                    }
                }
                synchronized (NativeHelper.class) {
                    if (currentRead == read)
                        currentRead = null;
                }
                String[] parts = swiped.split("\\|", -1);
                JSONObject card = new JSONObject();
                put(card, "number", parts[0].trim());
                put(card, "expiration", parts.length > 1 ? parts[1].trim() : "");
                put(card, "name", parts.length > 2 ? parts[2].trim() : "");
                put(card, "pos_entry_mode", POSEntryMode.Swipe.name());
                sendTransaction(type, amount, card, null, clientTransactionId, products, cb);
            }
        }, "engine-card-read").start();
    }

    /** The managed readers read through their TransactionManager (the base class's stripe read). */
    private static void readWithManager(DeviceManager manager, final CardRead read, final String type, final Amount amount,
                                        final String clientTransactionId, final List<String> products,
                                        final TransactionCallback cb) {
        if (!(manager instanceof TransactionManager)) {
            finish(cb, 6003, null);
            return;
        }
        read.manager = (TransactionManager) manager;
        currentRead = read;
        progress(cb, 1100, "Swipe card");
        read.manager.waitForMagneticCardSwipe(new DeviceResponseHandler() {
            @Override
            public void onResponse(Map<Parameter, Object> data) {
                int code = readerCode(data);
                String track = code == 0 ? decryptTrack((String) data.get(Parameter.KSN), (String) data.get(Parameter.EncryptedTrack)) : null;
                if (code == 0 && track == null)
                    code = 6006;
                if (code != 0) {
                    endRead(read, cb, code);
                    return;
                }
                synchronized (NativeHelper.class) {
                    if (currentRead == read)
                        currentRead = null;
                }
                // track 2: PAN '=' YYMM service code ...
                String[] fields = track.replace(";", "").split("=");
                String yymm = fields.length > 1 && fields[1].length() >= 4 ? fields[1].substring(0, 4) : "";
                JSONObject card = new JSONObject();
                put(card, "number", fields[0]);
                put(card, "expiration", yymm.length() == 4 ? yymm.substring(2) + yymm.substring(0, 2) : "");
                put(card, "name", data.get(Parameter.CardHolderName));
                put(card, "pos_entry_mode", POSEntryMode.Swipe.name());
                sendTransaction(type, amount, card, null, clientTransactionId, products, cb);
            }
        });
    }

    /**
     * Track 2 (";PAN=YYMM...?") from the reader's encrypted block. The stand-in readers hold no keys
     * and send the track in the clear, so decrypting is decoding the hex; null when it is no track.
     */
    private static String decryptTrack(String ksn, String encryptedTrack) {
        if (ksn == null || encryptedTrack == null)
            return null;
        String track = new String(ByteFormatter.hexStringToByteArray(encryptedTrack), StandardCharsets.US_ASCII);
        return track.startsWith(";") && track.contains("=") ? track : null;
    }

    private static void endRead(CardRead read, TransactionCallback cb, int code) {
        synchronized (NativeHelper.class) {
            if (currentRead == read)
                currentRead = null;
        }
        finish(cb, code, null);
    }

    // ---------------------------------------------------------------- gateway

    private static JSONObject keyedCard(Card card) {
        JSONObject json = new JSONObject();
        if (card != null) {
            put(json, "number", card.getNumber());
            put(json, "expiration", card.getExpiration());
            put(json, "zip", card.getZip());
            put(json, "cvv", card.getCvv());
            put(json, "pos_entry_mode", card.getPosEntryMode() == null ? POSEntryMode.Keyed.name() : card.getPosEntryMode().name());
        }
        return json;
    }

    private static void sendTransaction(final String type, Amount amount, JSONObject card, String originalTransactionId,
                                        String clientTransactionId, List<String> products, final TransactionCallback cb) {
        final String clientId = clientTransactionId != null ? clientTransactionId : UUID.randomUUID().toString();
        JSONObject body = new JSONObject();
        put(body, "type", type);
        if (amount != null) {
            JSONObject total = new JSONObject();
            put(total, "currency", amount.getCurrency());
            put(total, "total", amount.getTotal());
            put(body, "amount", total);
        }
        if (card != null)
            put(body, "card", card);
        if (originalTransactionId != null)
            put(body, "original_transaction_id", originalTransactionId);
        put(body, "client_transaction_id", clientId);
        if (products != null && !products.isEmpty())
            put(body, "description", TextUtils.join(", ", products));

        if (requestDelegate == null || url == null) {
            finish(cb, 1003, null);
            return;
        }
        progress(cb, 1001, "Processing");
        final File pending = file(PENDING_DIR + File.separator + clientId);
        write(pending, type);
        post("/transactions", body, new MCMResponseCallback() {
            @Override
            public void done(MCMResponse response) {
                int code = codeOf(response);
                if (pending != null && answered(response.getResponseCode()))
                    pending.delete();
                JSONObject json = code == 0 ? parse(response.getResponse()) : null;
                if (code == 0 && json == null)
                    code = 1003;
                TransactionResponse result = null;
                if (json != null) {
                    code = json.optBoolean("approved") ? 0 : json.optInt("response_code", 4940);
                    result = new TransactionResponse(integer(json, "authorized_amount"), text(json, "auth_code"),
                            text(json, "transaction_id"), text(json, "invoice_id"), text(json, "transaction_group_id"),
                            text(json, "client_transaction_id"), text(json, "clerk_display"),
                            text(json, "sequence_number"), integer(json, "available_balance"));
                    if (code == 0 && ("CreditSale".equals(type) || "CreditAuth".equals(type)))
                        write(file(PENDING_SIGNATURE), result.getTransactionId());
                }
                finish(cb, code, result);
            }
        });
    }

    /** 0 for HTTP 200, 2012 for 401, 1003 for another answer, else the delegate's 999x code. */
    private static int codeOf(MCMResponse response) {
        int status = response.getResponseCode();
        if (status == 200)
            return 0;
        if (status == 401)
            return 2012;
        return answered(status) ? 1003 : status;
    }

    /** True for a real HTTP status, false for the delegate's own 999x failure codes. */
    private static boolean answered(int status) {
        return status > 0 && status < 1000;
    }

    private static void post(String path, JSONObject body, final MCMResponseCallback callback) {
        MCMRequestDelegate delegate = requestDelegate;
        String base = url;
        if (delegate == null || base == null) {
            MCMResponseBuilder none = new MCMResponseBuilder();
            none.setResponseCode(1003);
            callback.done(none.createServerResponse());
            return;
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Api-Key", apiKey == null ? "" : apiKey);
        headers.put("X-Client-Version", clientVersion == null ? "" : clientVersion);
        if (sessionToken != null)
            headers.put("X-Session-Token", sessionToken);
        String target = (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + path;
        log("POST " + target);
        delegate.post(target, headers, body.toString(), callback);
    }

    /** For worker threads: posts and waits for the status code. */
    private static int postAndWait(String path, JSONObject body) {
        final CountDownLatch latch = new CountDownLatch(1);
        final int[] status = {0};
        post(path, body, new MCMResponseCallback() {
            @Override
            public void done(MCMResponse response) {
                status[0] = response.getResponseCode();
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            return 0;
        }
        return status[0];
    }

    // ---------------------------------------------------------------- helpers

    private static void progress(final TransactionCallback cb, final int code, final String message) {
        onMain(new Runnable() {
            public void run() {
                cb.updateProgress(code, message);
            }
        });
    }

    private static void finish(final TransactionCallback cb, final int code, final TransactionResponse response) {
        log("transaction done " + code);
        onMain(new Runnable() {
            public void run() {
                cb.done(code, response);
            }
        });
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void log(String message) {
        if (logging)
            Log.d(TAG, message);
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject parse(String text) {
        try {
            return text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    private static Integer integer(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optInt(key);
    }

    private static File file(String name) {
        String dir = filesDir;
        return dir == null ? null : new File(dir, name);
    }

    private static File[] pendingFiles() {
        File dir = file(PENDING_DIR);
        return dir == null ? null : dir.listFiles();
    }

    private static void write(File file, String content) {
        if (file == null)
            return;
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log("cannot write " + file + ": " + e);
        }
    }

    private static String read(File file) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[(int) file.length()];
            int n = 0;
            while (n < buffer.length) {
                int r = in.read(buffer, n, buffer.length - n);
                if (r < 0)
                    break;
                n += r;
            }
            return new String(buffer, 0, n, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
