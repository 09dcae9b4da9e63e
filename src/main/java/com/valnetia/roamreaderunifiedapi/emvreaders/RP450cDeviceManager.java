/*
 * Pairs an RP450c reader with the phone over Bluetooth, using the audio jack as a side channel,
 * and reports the outcome to a listener on the main thread. requestPairing stores the listener and
 * starts a BluetoothPairTask. Its background run first asks the reader over audio for its
 * Bluetooth MAC and name, then opens a Bluetooth channel to that MAC. If onPasskey is called while
 * the channel opens, it sends a request over audio, shows the reader's reply and the passkey to
 * the listener, and waits for confirmPairing to answer; a 512-byte echo over the new channel then
 * decides success. The shared fields pairListener, passkeyCondition and passkeyMatch tie the
 * caller's thread, the task thread and the main-thread callbacks together.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds methods used to accomplish initialization operations for RP450c,such as open device etc.
 */
public final class RP450cDeviceManager extends BaseDeviceManager
{
    /**
     * Simple class name, used as the log tag for messages written outside the callbacks.
     */
    private static final String logTag = RP450cDeviceManager.class.getSimpleName();

    /**
     * Private so that the single shared instance comes only from getInstance.
     */
    private RP450cDeviceManager()
    {
    }

    @Override
    public final DeviceType getType()
    {
        return DeviceType.RP450c;
    }

    /**
     * Capability flags for this reader; each is a fixed answer, true here and in the three methods
     * below for the audio jack, NFC and RKI.
     */
    @Override
    protected final boolean supportsUSBInterface()
    {
        return true;
    }

    @Override
    protected final boolean supportsAudioJackInterface()
    {
        return true;
    }

    @Override
    protected final boolean supportsNFC()
    {
        return true;
    }

    @Override
    protected final boolean supportsRKI()
    {
        return true;
    }

    /**
     * No display control is offered for this reader, so callers get null and must check for it.
     */
    @Override
    public final DisplayControl getDisplayControl()
    {
        return null;
    }

    /**
     * Likewise no keypad control; null is returned.
     */
    @Override
    public final KeyPadControl getKeypadControl()
    {
        return null;
    }

    /**
     * Lazily created by getInstance and never reset here, so the pairing state in this object's
     * fields is shared by every caller.
     */
    private static DeviceManager instance;

    /**
     * Creates the manager on the first call and returns that same object on every later call.
     */
    public static DeviceManager getInstance()
    {
        if (instance == null)
        {
            instance = new RP450cDeviceManager();
        }
        return instance;
    }

    /**
     * Fixed MAC prefix reported for this reader type.
     */
    @Override
    protected final String getMacAddressPrefix()
    {
        return "00:1D:FA";
    }

    /**
     * Starts pairing only when no listener is pending; a call made while another pairing is in
     * progress is ignored and its listener never hears back. The listener is kept in pairListener,
     * which the notify methods clear once they report a final result.
     */
    @Override
    public final void requestPairing(AudioJackPairingListener milestoneListener)
    {
        if (pairListener == null)
        {
            this.pairListener = milestoneListener;
            startPairing();
        }
    }

    /**
     * Same as the other overload, but the listener given here also receives a Device built from
     * the reader's Bluetooth name and MAC.
     */
    @Override
    public final void requestPairing(AudioJackPairingListenerWithDevice milestoneListener)
    {
        if (pairListener == null)
        {
            this.pairListener = milestoneListener;
            startPairing();
        }
    }

    /**
     * Reports failure through the listener just stored when no context is set or passkeyCondition
     * is still held by an earlier task. Otherwise it creates the condition that pairFromAudio will
     * wait on before the task starts, so confirmPairing has something to open.
     */
    private void startPairing()
    {
        if (context == null || passkeyCondition != null)
        {
            notifyPairFailed();
        }
        else
        {
            passkeyCondition = new ConditionVariable();
            new BluetoothPairTask().startTask();
        }
    }

    /**
     * Called by the app with the user's answer to the passkey comparison. It stores the answer and
     * opens passkeyCondition, which releases the block in pairFromAudio; with no pairing running
     * it only resets passkeyMatch to false. While a pairing is running, a null argument throws
     * NullPointerException when it is unboxed.
     */
    @Override
    public final void confirmPairing(Boolean isMatching)
    {
        if (passkeyCondition != null)
        {
            passkeyMatch = isMatching;
            passkeyCondition.open();
        }
        else
        {
            passkeyMatch = false;
        }
    }

    /**
     * Represents the result of rp450c device pairing.
     */
    private enum PairingState
    {
        /**
         * BEGIN is set before each echo test and the others by bluetoothCallback;
         * verifyExchangedData counts only COMPARE_OK as success.
         */
        BEGIN, SEND_OK, RECEIVE_DATA, COMPARE_OK, COMPARE_FAIL, TIMEOUT, ERROR
    }

    /**
     * Represents asynchronous task that attempt to pair the device.
     */
    private class BluetoothPairTask extends AsyncTask<Void, Void, Void>
            implements BluetoothManager.PasskeyCallBack
    {
        /**
         * Represents the communication channel manager.
         */
        private CommunicationManagerBase commManager = null;

        private boolean isDone = false;

        /**
         * True when pairing is successful.
         */
        private boolean pairingOk;

        /**
         * Represents the bluetooth name.
         */
        private String btName;

        /**
         * Represents the bluetooth MAC address.
         */
        private String btMac;

        private ConditionVariable audioDone = null;

        /**
         * Temporarily stores the bluetooth passkey.
         */
        private int passkeyValue = 0;

        /**
         * Represents the received text.
         */
        private String rcvText = "";

        /**
         * Represents the paddedPasskey
         */
        private String paddedPasskey = "";

        /**
         * Represents the condition which waits for data exchange completion.
         */
        private ConditionVariable dataCondition = null;

        /**
         * Represents the bytes sent during data exchange operations.
         */
        private List<Byte> sentData = new ArrayList<Byte>();

        /**
         * Represents the state of the device pairing operation.
         */
        private PairingState state = PairingState.BEGIN;

        /**
         * Runs on the task's worker thread and blocks while the audio and Bluetooth steps
         * complete. If turnBluetoothOn fails, the switch is skipped and pairingOk keeps its
         * default false, so failure is reported. For example, an already paired reader takes case
         * 1 and succeeds without the echo test, while a fresh pairing takes case 0 and must pass
         * both the audio confirmation and the echo.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            if (turnBluetoothOn())
            {
                LogUtils.write(logTag, "turnConnectedDeviceBluetoothON");
                // openBluetoothDevice sets pairingOk = true when the device is already paired
                switch (openBluetoothDevice())
                {
                    case 0:
                        LogUtils.write(logTag, "setupConnectionViaBluetooth::Pairing Success");
                        // The echo runs over the channel still open from openBluetoothDevice, so
                        // it must come before closeBluetooth.
                        int verifyResult = verifyExchangedData();
                        LogUtils.write(logTag, "exchangeData");
                        closeBluetooth();
                        // pairingOk may already be true here, because onPasskey runs
                        // pairFromAudio while openDevice is in progress and sets it there.
                        // Pairing counts as successful only if that audio confirmation succeeded
                        // and the 512-byte echo test below returns 0.
                        pairingOk = pairingOk && verifyResult == 0;
                        break;
                    case 1:
                        LogUtils.write(logTag, "setupConnectionViaBluetooth::Already Paired");
                        // The channel was opened all the same, so it is released here too.
                        closeBluetooth();
                        pairingOk = true;
                        break;
                    // Value 2, and any other value, means the channel could not be opened.
                    case 2:
                    default:
                        LogUtils.write(logTag, "setupConnectionViaBluetooth::Pairing Failed");
                        pairingOk = false;
                        break;
                }
            }
            // Clearing passkeyCondition lets startPairing accept a new pairing, whichever path
            // this task took.
            passkeyCondition = null;
            // Reset so an answer left from this run cannot carry into the next one.
            passkeyMatch = false;
            // Both outcomes are posted to the main thread, and the listener is cleared there.
            if (pairingOk)
                notifyPairSucceeded(btName, btMac);
            else
                notifyPairFailed();
            return null;
        }

        /**
         * Runs the audio half of the passkey check. It opens a session, sends a two-byte request,
         * shows the reply as text beside the passkey, waits for the user's answer, then sends a
         * three-byte closing packet that carries that answer. pairingOk is set only when the user
         * confirmed a match and the closing exchange succeeded; every early exit leaves it
         * unchanged.
         */
        private void pairFromAudio()
        {
            LogUtils.write(logTag, "pairFromAudio() thread started");
            byte[] sendData = null;
            byte[] rcvData = null;
            int ret = 0;
            int rcvLen = 0;
            // The loop body runs once; each break jumps straight to the end as an early exit.
            do
            {
                AudioJackSession session = new AudioJackSession();
                if ((ret = session.openAudio()) != 0)
                {
                    //audio open failed
                    LogUtils.write(logTag, "audio open failed,ret=" + ret);
                    session.closeAudio();
                    notifyPairFailed();
                    break;
                }
                else
                {
                    //audio open successful
                    LogUtils.write(logTag, "audio open successful!");
                    // Drops any bytes left in the buffer so only the reply to this request is
                    // read.
                    session.clearReceived();
                    sendData = new byte[]{0x23, 0x32};
                    //by default, Timeout value is 10 sec
                    if ((ret = session.exchangeAudioData(sendData, 10000)) != 0)
                    {
                        //audio exchangeData failed
                        LogUtils.write(logTag, "audio exchangeData failed,ret=" + ret);
                        session.closeAudio();
                        break;
                    }
                    else
                    {
                        //audio exchangeData successful
                        LogUtils.write(logTag, "audio exchangeData successful!");
                        // A successful exchange with nothing buffered ends the attempt without a
                        // failure notice from this method.
                        if ((rcvLen = session.availableBytes()) == 0)
                        {
                            LogUtils.write(logTag, "no data receive");
                            session.closeAudio();
                            break;
                        }
                        //parse bluetooth pass key
                        rcvData = session.readBytes(rcvLen);
                        LogUtils.write(logTag, "rcvData=" + ByteFormatter.toHexString(rcvData) + " = " + ByteFormatter.toAsciiString(rcvData));
                        // Bytes are decoded with the platform's default charset.
                        rcvText = new String(rcvData, 0, rcvData.length);
                        // convert passkey value from int to string
                        paddedPasskey = String.format("%0" + rcvText.length() + "d", passkeyValue);
                        // Posted to the main thread; the listener is kept, since the pairing is
                        // still waiting for confirmPairing.
                        notifyPairConfirmation(rcvText, paddedPasskey, btName, btMac);
                        // Waits up to 30 seconds for confirmPairing to open the condition; a
                        // timeout counts as no match.
                        if (!passkeyCondition.block(30 * 1000L))
                        {
                            passkeyMatch = false;
                            LogUtils.write(logTag, "passkeyConfirmCondition.block timeout");
                        }
                        else if (passkeyMatch)
                        {
                            LogUtils.write(logTag, "you select:passkey match");
                        }
                        else
                        {
                            LogUtils.write(logTag, "you select:passkey not match");
                        }
                        // Closing resets the condition, so a later block waits again instead of
                        // passing at once.
                        passkeyCondition.close();
                        //send a packet to end pairing
                        session.clearReceived();
                        sendData = new byte[3];
                        sendData[0] = 0x23;
                        sendData[1] = 0x33;
                        // The third byte carries the user's answer to the reader: 1 for a match, 0
                        // otherwise.
                        if (passkeyMatch)
                            sendData[2] = 0x01;
                        else
                            sendData[2] = 0x00;
                        // The closing packet gets a shorter 5-second wait.
                        if ((ret = session.exchangeAudioData(sendData, 5000)) != 0)
                        {
                            //audio exchangeData failed
                            LogUtils.write(logTag, "audio exchangeData failed,ret=" + ret);
                            notifyPairFailed();
                        }
                        else
                        {
                            //audio exchangeData successful
                            LogUtils.write(logTag, "audio exchangeData successful!");
                            // An empty reply is still accepted here, so the outcome rests only on
                            // the user's answer.
                            if ((rcvLen = session.availableBytes()) == 0)
                            {
                                LogUtils.write(logTag, "no data receive");
                                if (passkeyMatch)
                                {
                                    LogUtils.write(logTag, "pairingSuccessful::no data receive");
                                    pairingOk = true;
                                }
                                else
                                {
                                    notifyPairFailed();
                                }
                            }
                            else
                            {
                                rcvData = session.readBytes(rcvLen);
                                LogUtils.write(logTag, "rcvData=" + ByteFormatter.toHexString(rcvData) + " = " + ByteFormatter.toAsciiString(rcvData));
                                LogUtils.write(logTag, "audio help bt pair finish");
                                if (passkeyMatch)
                                {
                                    LogUtils.write(logTag, "pairingSuccessful::passkeyMatch");
                                    pairingOk = true;
                                }
                                else
                                {
                                    notifyPairFailed();
                                }
                            }
                        }
                        // The session opened for the passkey exchange is closed whatever the
                        // closing packet brought.
                        session.closeAudio();
                    }
                }

                LogUtils.write(logTag, "pairFromAudio() thread ended");
                break;
            } while(true);
        }

        /**
         * Called with the passkey while the Bluetooth channel opens; storing a nonzero value is
         * what makes openBluetoothDevice report a fresh pairing rather than an existing one. It
         * waits 3 seconds and then runs the whole audio confirmation on the calling thread. That
         * thread stays busy until the user answers or 30 seconds pass.
         */
        @Override
        public void onPasskey(int passKey)
        {
            LogUtils.write(logTag, "passKey::" + passKey);
            passkeyValue = passKey;

            try
            {
                // An interrupt only cuts the wait short; pairing still goes on.
                Thread.sleep(3000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            pairFromAudio();
        }

        /**
         * Turns the bluetooth On.
         * Hint : This method must be called from a separate thread, because within,
         * there are wait on conditions.
         *
         * @return returns true when the bluetooth name and MAC address were read, false otherwise.
         */
        private boolean turnBluetoothOn()
        {
            byte[] sendData = null;
            byte[] rcvData = null;
            int ret = 0;
            int rcvLen = 0;
            int macLen;
            byte[] macData = null;
            int nameLen;
            byte[] nameData = null;
            boolean result = false;

            // Runs once, with break as an early exit. It sends a two-byte request over audio and
            // parses a reply laid out as a MAC length byte, the MAC bytes, a name length byte and
            // the name bytes, storing them in btMac and btName. For example, a 24-byte reply with
            // length bytes 17 and 5 passes both checks: the MAC comes from indexes 1 to 17, the
            // name length from index 18 and the name from indexes 19 to 23.
            do
            {
                AudioJackSession session = new AudioJackSession();
                // ****open audio***
                if ((ret = session.openAudio()) != 0)
                {
                    //audio open failed
                    LogUtils.write(logTag, "turnConnectedDeviceBluetoothON--audio open failed,ret="
                            + ret);
                    break;
                }
                else
                {
                    //audio open successful
                    LogUtils.write(logTag, "turnConnectedDeviceBluetoothON--audio open successful!");

                    // ****exchangeAudioData*****
                    session.clearReceived();
                    sendData = new byte[]{0x23, 0x31};
                    //by default, Timeout value is 10 sec
                    if ((ret = session.exchangeAudioData(sendData, 10000)) != 0)
                    {
                        //audio exchangeData failed
                        LogUtils.write(logTag, "turnConnectedDeviceBluetoothON--audio exchangeData failed,ret="
                                + ret);
                        session.closeAudio();
                        break;
                    }
                    else
                    {
                        //audio exchangeData successful
                        LogUtils.write(logTag, "turnConnectedDeviceBluetoothON--audio exchangeData successful!");

                        rcvLen = session.availableBytes();
                        if (rcvLen == 0)
                        {
                            LogUtils.write(logTag, "turnConnectedDeviceBluetoothON--no data receive");
                            session.closeAudio();
                            break;
                        }
                        else
                        {
                            // parse bluetooth device name & mac
                            rcvData = session.readBytes(rcvLen);
                            LogUtils.write(logTag, "rcvData=" + ByteFormatter.toHexString(rcvData) + " = " + ByteFormatter.toAsciiString(rcvData));
                            // Masking with 0xff reads the length byte as 0 to 255 instead of a
                            // negative value.
                            macLen = rcvData[0] & 0xff;
                            LogUtils.write(logTag, "turnConnectedDeviceBluetoothON--macLen=" + macLen);
                            // At least the length byte, macLen MAC bytes and the name length byte
                            // must be present before the MAC is copied.
                            if ((macLen + 1) >= rcvData.length)
                            {
                                LogUtils.write(logTag, "turnConnectedDeviceBluetoothON--macLen+1>=rcvData.length");
                                session.closeAudio();
                                break;
                            }
                            else
                            {
                                macData = new byte[macLen];
                                int offset = 1;
                                for (int i = 0; i < macLen; i++)
                                {
                                    macData[i] = rcvData[offset++];
                                }
                                // offset now points just past the MAC, at the name length byte.
                                nameLen = rcvData[offset] & 0xff;
                                LogUtils.write(logTag, "turnConnectedDeviceBluetoothON--macLen=" + macLen);
                                // rcvData.length - macLen - 1 is what remains after the MAC length
                                // byte and the MAC; it must hold the name length byte plus nameLen
                                // name bytes. With 24 bytes and macLen 17, 6 remain, so nameLen
                                // may be at most 5.
                                if ((nameLen + 1) > (rcvData.length - macLen - 1))
                                {
                                    LogUtils.write(logTag, "turnConnectedDeviceBluetoothON--nameLen+1>rcvData.length-macLen-1");
                                    session.closeAudio();
                                    break;
                                }
                                else
                                {
                                    nameData = new byte[nameLen];
                                    // skip the MAC length byte, the MAC and the name length byte
                                    offset = rcvData[0] + 1 + 1;
                                    for (int i = 0; i < nameData.length; i++)
                                    {
                                        nameData[i] = rcvData[offset++];
                                    }
                                    // Both strings are decoded with the platform's default
                                    // charset; btMac is later the address openBluetoothDevice
                                    // opens.
                                    btMac = new String(macData, 0, macData.length);
                                    btName = new String(nameData, 0, nameData.length);
                                    LogUtils.write(logTag, "turnConnectedDeviceBluetoothON ok");
                                    LogUtils.write(logTag, "btNameStr=" + btName + ",btMacStr=" + btMac);
                                    session.closeAudio();
                                    // Only this path returns true; every other exit leaves result
                                    // false.
                                    result = true;
                                }
                                //audio exchangeData end
                            }
                            //turnConnectedDeviceBluetoothON end
                        }
                    }
                }
                // passing this breakpoint means every thing is ok with audio data exchange to enable bluetooth
                break;
            } while(true);
            return result;
        }

        /**
         * Opens the bluetooth device and if succeeds, establishes connection via the channel.
         *
         * @return Returns 0 when the device was opened and needs pairing, 1 when it is already paired,
         * 2 otherwise.
         */
        private int openBluetoothDevice()
        {
            // Starts as failure, so a missing channel manager also yields 2.
            int result = 2;
            // Registered before the open so that this task's onPasskey can be reached while
            // openDevice runs.
            BluetoothManager.setPasskeyCallback(this);
            // The channel manager is kept in commManager, because the echo test and closeBluetooth
            // must use the same one.
            commManager = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH, context);
            if (commManager != null)
            {
                long openTimestamp = System.currentTimeMillis();
                int ret = commManager.openDevice(btMac, bluetoothCallback, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
                if (ret == 0)
                {
                    long openDuration = System.currentTimeMillis() - openTimestamp;
                    LogUtils.write(logTag, "openTime=" + openDuration);
                    // passkeyValue is still 0 only when no nonzero passkey reached onPasskey
                    // during the open; that is taken to mean no new pairing was needed.
                    if (passkeyValue == 0)
                    {
                        LogUtils.write(logTag, "setupConnectionViaBluetooth::already paired");
                        pairingOk = true;
                        result = 1;
                    }
                    else
                        result = 0;
                }
                else
                {
                    result = 2;
                }
            }
            return result;
        }

        /**
         * Closes the bluetooth connection.
         *
         * @return Returns 0 if execution completes successfully, 1 when there is no channel.
         */
        private int closeBluetooth()
        {
            // Callers ignore the result; 1 only tells that openBluetoothDevice never obtained a
            // channel.
            int result;
            // use the same channel to release, don't forget
            if (commManager != null)
            {
                commManager.closeResource();
                result = 0;
            }
            else
            {
                result = 1;
            }
            return result;
        }

        /**
         * Verify exchangedData function is ok
         *
         * @return Returns 0 when the echoed data matches the sent data; an error code otherwise.
         */
        private int verifyExchangedData()
        {
            // Codes: 1 when no channel exists, 2 when no callback arrived within 5 seconds, 3 when
            // a callback arrived but the state is not COMPARE_OK, as after onTimeout, onError or a
            // mismatched echo.
            int result = 0;
            if (commManager == null)
            {
                result = 1;
            }
            else
            {
                SecureRandom secureRandom = new SecureRandom();
                sentData.clear();
                for (int i = 0; i < 512; i++)
                {
                    // The cast keeps the low 8 bits, so each of the 512 entries is a random byte,
                    // kept in sentData for onReceive to compare against.
                    byte sendBuf = (byte) (secureRandom.nextInt() % 256);
                    sentData.add(sendBuf);
                }
                // State and condition are reset before sending, so a state or open condition left
                // from an earlier exchange does not decide this one.
                state = PairingState.BEGIN;
                dataCondition = new ConditionVariable();
                commManager.exchangeData(sentData, 5000L, bluetoothCallback);

                if (!dataCondition.block(5000))
                {
                    LogUtils.write(logTag, "exchangeData failed,timeout");
                    result = 2;
                }
                else
                {
                    // Closed so the condition does not stay open after this check.
                    dataCondition.close();
                    if (state != PairingState.COMPARE_OK)
                    {
                        result = 3;
                    }
                    else
                    {
                        LogUtils.write(logTag, "exchangeData ok");
                    }
                }
            }
            return result;
        }

        /**
         * Callback that receives notifications(e.g. on receive,on send ok, on timeout) from bluetooth stack.
         */
        CommunicationCallBack bluetoothCallback = new CommunicationCallBack()
        {
            private String callbackTag = "bluetoothCommunicationCallBack";

            // Only records the send; the condition stays shut so verifyExchangedData keeps waiting
            // for the echo.
            @Override
            public void onSendOK()
            {
                LogUtils.write(callbackTag, "onSendOK");
                state = PairingState.SEND_OK;
            }

            @Override
            public void onProgress(byte[] data)
            {
                LogUtils.write(callbackTag, "onProgress");
            }

            // Decides the echo test. A reply shorter than 512 bytes fails at once; otherwise the
            // first 512 bytes are compared with sentData and any extra bytes are ignored. For
            // example, a 511-byte reply gives COMPARE_FAIL, and a 600-byte reply whose first 512
            // bytes match gives COMPARE_OK. Either way the condition is opened to wake the waiting
            // thread.
            @Override
            public void onReceive(byte[] rcvData)
            {
                LogUtils.write(callbackTag, "onReceive");
                state = PairingState.RECEIVE_DATA;
                if (rcvData.length < 512)
                {
                    state = PairingState.COMPARE_FAIL;
                    LogUtils.write(callbackTag, "onReceive--data.length<SEND_DATA_LEN");
                    dataCondition.open();
                }
                else
                {
                    int i = 0;
                    for (; i < 512; i++)
                    {
                        // Comparing a byte with a Byte unboxes the stored value, so bytes are
                        // compared by value.
                        if (rcvData[i] != sentData.get(i))
                        {
                            break;
                        }
                    }
                    // i reaches 512 only when no byte differed.
                    if (i == 512)
                    {
                        state = PairingState.COMPARE_OK;
                        LogUtils.write(callbackTag, "onReceive--COMPARE_OK");
                    }
                    else
                    {
                        state = PairingState.COMPARE_FAIL;
                        LogUtils.write(callbackTag, "onReceive--COMPARE_FAIL");
                    }
                    dataCondition.open();
                }
            }

            // Records the timeout and wakes the waiting thread, which then returns 3; the null
            // check covers calls made before verifyExchangedData has created dataCondition.
            @Override
            public void onTimeout()
            {
                LogUtils.write(callbackTag, "onTimeout");
                state = PairingState.TIMEOUT;
                if (dataCondition != null)
                {
                    dataCondition.open();
                }
            }

            // As with onTimeout, the error ends the wait and verifyExchangedData returns 3.
            @Override
            public void onError(int code, String msg)
            {
                LogUtils.write(callbackTag, "onError,code=" + code + ",msg=" + msg);
                state = PairingState.ERROR;
                if (dataCondition != null)
                {
                    dataCondition.open();
                }
            }
        };


        /**
         * Represents the audio jack session.
         */
        private class AudioJackSession
        {
            /**
             * Represents the current audioManager.
             */
            private AudioJackManager audioManager = null;

            /**
             * Represents the condition which waits for other thread completion.
             */
            private ConditionVariable responseCondition = null;

            /**
             * Represents the audio errorCode.
             */
            private int errorCode = 0;

            /**
             * Represents the received packets.
             */
            private List<Byte> receivedBytes = new ArrayList<Byte>();

            /**
             * Represents the shared lock among the threads.
             */
            private Lock lock = null;

            /**
             * Initializes the class instance.
             */
            public AudioJackSession()
            {
                // Reuses the inherited mCommManager when it is already an audio jack manager and
                // stores a new one there otherwise. All sessions thus share one manager, while
                // each has its own buffer, lock and response condition.
                if (!(mCommManager instanceof AudioJackManager))
                {
                    mCommManager = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK);
                }
                audioManager = (AudioJackManager) mCommManager;
                responseCondition = new ConditionVariable();
                errorCode = 0;
                // The lock guards receivedBytes, which the audio callback fills while the calling
                // thread reads it.
                lock = new ReentrantLock();
                receivedBytes.clear();
            }

            /**
             * Opens the audio session.
             *
             * @return returns 0 on successful operation;
             * Error other wise.
             */
            public int openAudio()
            {
                // Clears the buffer, then opens the device only if it is not connected; an already
                // connected manager returns 0 without reopening.
                int result = 0;
                errorCode = 0;
                lock.lock();
                receivedBytes.clear();
                lock.unlock();

                if (!audioManager.isConnected())
                {
                    result = audioManager.openDevice("", audioCallback, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
                    if (result == 0)
                    {
                        LogUtils.write(logTag, "audio open successful!");
                    }
                    else
                    {
                        LogUtils.write(logTag, "audio open failed,ret=" + result);
                    }
                }
                return result;
            }

            /**
             * Exchange data with device via audio jack.
             *
             * @param sendData represents the data to send to the device.
             * @param timeoutMilisecs represents the timeout in milli seconds.
             * @return Returns 0 when the receiving operation is successful.
             * Error other wise.
             */
            public int exchangeAudioData(final byte[] sendData, int timeoutMilisecs)
            {
                // Sends the bytes and waits, up to the same timeout, for the callback to open
                // responseCondition. The first onReceive ends the wait, so the buffer holds only
                // what arrived by then. The result is the send call's return value, or -1 if
                // nothing arrived in time. The callback's errorCode wins over both: 1 after
                // onError and 2 after onTimeout.
                int result = 0;
                List<Byte> bytesToSend = new ArrayList<Byte>();
                // Reset so an error from an earlier exchange does not fail this one.
                errorCode = 0;

                for (int index = 0; index < sendData.length; index++)
                {
                    bytesToSend.add(sendData[index]);
                }
                result = audioManager.exchangeData(bytesToSend, timeoutMilisecs, audioCallback);
                if (!responseCondition.block(timeoutMilisecs))
                {
                    result = -1;
                }
                // Closed so the next exchange waits for its own callback.
                responseCondition.close();
                if (errorCode != 0)
                {
                    result = errorCode;
                }
                return result;
            }


            /**
             * Close the audio.
             */
            public void closeAudio()
            {
                audioManager.closeResource();
                LogUtils.write(logTag, "audio close successful!");
            }

            /**
             * Query available bytes in the receiver buffer.
             *
             * @return returns bytes available in the receiver buffer.
             */
            public int availableBytes()
            {
                // Reads the count under the lock, because the callback may be appending at the
                // same time.
                int ret = 0;
                lock.lock();
                ret = receivedBytes.size();
                lock.unlock();
                return ret;
            }


            /**
             * Reads a specified number of bytes from the device.
             *
             * @param numBytes represents the number of bytes to read from the receiver buffer.
             * @return returns the numBytes read bytes.
             */
            public byte[] readBytes(int numBytes)
            {
                // Returns at most what is buffered. With 5 bytes buffered, readBytes(8) returns
                // all 5 and empties the buffer, while readBytes(3) removes and returns the first 3
                // and leaves 2.
                byte[] rcvData;
                lock.lock();
                if (numBytes > receivedBytes.size())
                {
                    rcvData = new byte[receivedBytes.size()];
                    for (int index = 0; index < receivedBytes.size(); index++)
                    {
                        rcvData[index] = receivedBytes.get(index);
                    }
                    receivedBytes.clear();
                }
                else
                {
                    rcvData = new byte[numBytes];
                    for (int index = 0; index < numBytes; index++)
                    {
                        rcvData[index] = receivedBytes.remove(0);
                    }
                }
                lock.unlock();
                return rcvData;
            }

            /**
             * Clears the receiver buffer.
             */
            public void clearReceived()
            {
                lock.lock();
                receivedBytes.clear();
                lock.unlock();
            }

            /**
             * Callback that receives notifications(e.g. on receive,on send ok, on timeout) from audio jack stack.
             */
            CommunicationCallBack audioCallback = new CommunicationCallBack()
            {
                private String callbackTag = "audioCommunicationCallback";

                // Any error code is flattened to 1, which exchangeAudioData then returns; the
                // detail goes only to the log.
                @Override
                public void onError(int code, String description)
                {
                    LogUtils.write(callbackTag, "onError--code=" + code + ", description:" + description);
                    errorCode = 1;
                    responseCondition.open();
                }

                @Override
                public void onProgress(byte[] data)
                {
                    LogUtils.write(callbackTag, "onProgress--data len=" + data.length);
                    LogUtils.write(callbackTag, "onProgress--data=" + ByteFormatter.toHexString(data));
                }


                // Appends the bytes under the lock before opening the condition, so the waiting
                // thread finds them buffered when it wakes.
                @Override
                public void onReceive(byte[] rcvData)
                {
                    LogUtils.write(callbackTag, "audioUtil::onReceive--rcv data len=" + rcvData.length);
                    LogUtils.write(callbackTag, "audioUtil::onReceive--rcv data=" + ByteFormatter.toHexString(rcvData));
                    lock.lock();
                    for (int index = 0; index < rcvData.length; index++)
                    {
                        receivedBytes.add(rcvData[index]);
                    }
                    lock.unlock();
                    responseCondition.open();
                }

                // Does not open the condition; the wait continues until a reply, error or timeout.
                @Override
                public void onSendOK()
                {
                    LogUtils.write(callbackTag, "onSendOK");
                }

                // Sets error 2 and wakes the waiting exchange.
                @Override
                public void onTimeout()
                {
                    LogUtils.write(callbackTag, "onTimeout");
                    errorCode = 2;
                    responseCondition.open();
                }
            };
        }

        /**
         * On Honeycomb and later the task runs on the thread pool executor, so it can run
         * alongside other AsyncTasks. Older versions lack executeOnExecutor and use plain execute,
         * which the lint suppression covers.
         */
        @SuppressLint("NewApi")
        protected void startTask()
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                super.execute();
            }
        }
    }

    /**
     * Callback used to pass pairing milestone events back to the caller.
     */
    private Object pairListener;

    /**
     * Represents the condition which waits for other thread completion.
     */
    private ConditionVariable passkeyCondition;

    /**
     * True when pass key is matched; false otherwise.
     */
    private boolean passkeyMatch;

    /**
     * Notifies the milestone listener that pairing has succeeded.
     * @param btName represents the bluetooth name.
     * @param btMac represents the bluetooth mac address.
     */
    private void notifyPairSucceeded(String btName, String btMac)
    {
        // Posts the result to the main thread after 100 ms; the arguments are copied into final
        // locals so the anonymous Runnable can capture them.
        LogUtils.write(logTag, "notifyPairSuccess");
        final String mac = btMac;
        final String name = btName;
        Handler handle = new Handler(Looper.getMainLooper());
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The device-aware listener type is checked first so it receives a Device.
                // pairListener is cleared afterwards whatever its type, which lets requestPairing
                // start again.
                if (pairListener instanceof AudioJackPairingListenerWithDevice) {
                    ((AudioJackPairingListenerWithDevice) pairListener).onPairSucceeded(createDevice(name, mac));
                }
                else if (pairListener instanceof AudioJackPairingListener) {
                    ((AudioJackPairingListener) pairListener).onPairSucceeded();
                }
                pairListener = null;
            }
        }, 100);
    }

    /**
     * Builds a Bluetooth Device of type RP450c from the name and MAC passed in, which the task
     * read over audio.
     */
    private Device createDevice(String name, String mac) {
        return new Device(DeviceType.RP450c, CommunicationType.Bluetooth, name, mac);
    }

    /**
     * Notifies the milestone listener that pairing has failed.
     */
    private void notifyPairFailed()
    {
        // Also posted to the main thread after 100 ms. The listener is cleared only when it
        // matches one of the two listener types, and after that it no longer blocks
        // requestPairing.
        LogUtils.write(logTag, "notifyPairFailed");
        Handler handle = new Handler(Looper.getMainLooper());
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pairListener instanceof AudioJackPairingListenerWithDevice) {
                    ((AudioJackPairingListenerWithDevice) pairListener).onPairFailed();
                    pairListener = null;
                }
                else if (pairListener instanceof AudioJackPairingListener) {
                    ((AudioJackPairingListener) pairListener).onPairFailed();
                    pairListener = null;
                }
            }
        }, 100);
    }

    /**
     * Notifies the milestone listener about pairing confirmation information.
     * @param rcvText represents the receive text.
     * @param paddedPasskey represents the padded passkey.
     * @param btName represents the bluetooth name.
     * @param btMac represents the bluetooth mac address.
     */
    private void notifyPairConfirmation(String rcvText, String paddedPasskey, String btName, String btMac)
    {
        // Copied into final locals for the Runnable. Unlike the other notifications, this one
        // leaves pairListener set, because the task is still waiting for confirmPairing.
        final String bluetoothInfo = rcvText;
        final String bluetoothPin = paddedPasskey;
        final String name = btName;
        final String mac = btMac;
        Handler handle = new Handler(Looper.getMainLooper());
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pairListener instanceof AudioJackPairingListenerWithDevice) {
                    ((AudioJackPairingListenerWithDevice) pairListener).onPairConfirmation(bluetoothInfo, bluetoothPin, createDevice(name, mac));
                }
                else if (pairListener instanceof AudioJackPairingListener) {
                    ((AudioJackPairingListener) pairListener).onPairConfirmation(bluetoothInfo, bluetoothPin);
                }
            }
        }, 100);
    }
}
