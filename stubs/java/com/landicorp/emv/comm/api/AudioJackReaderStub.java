// Stand-in for the audio jack link to a card reader (hardware that cannot be had here): the shared
// part of the two AudioJackManager stand-ins. A reader counts as plugged while the last
// headset-plug broadcast (Intent.ACTION_HEADSET_PLUG, "state" 1) says so; each command sent is
// answered by answer(), computed from the command; a null answer means the reader stays silent
// and the exchange times out. Plain: no audio, no framing, one answer per exchange.
package com.landicorp.emv.comm.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class AudioJackReaderStub extends CommunicationManagerBase {

    private Context context;
    private volatile boolean plugged;
    private volatile boolean opened;
    private CommunicationCallBack callback;
    private volatile CountDownLatch pendingExchange;
    private static int transactionCounter;

    private final BroadcastReceiver plugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            plugged = intent.getIntExtra("state", 0) == 1;
            if (!plugged && opened) {
                opened = false;
                cancelExchange();
                if (callback != null) {
                    callback.onError(-10, "reader unplugged");
                }
            }
        }
    };

    /**
     * The reader's answer to a command; null when the reader gives none. Throws
     * IllegalArgumentException for a command the reader does not know.
     */
    protected abstract byte[] answer(byte[] command);

    /**
     * Watches the plug through this context (a new application context means a new phone).
     */
    protected synchronized void attach(Context ctx) {
        if (ctx == null || ctx.getApplicationContext() == context) {
            return;
        }
        if (context != null) {
            try {
                context.unregisterReceiver(plugReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        context = ctx.getApplicationContext();
        opened = false;
        Intent sticky = context.registerReceiver(plugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        plugged = sticky != null && sticky.getIntExtra("state", 0) == 1;
    }

    /**
     * The card a run sets in system property stubs.card as PAN|MMYY|NAME, read now; null when none
     * is set (no card is swiped).
     */
    protected static String[] swipedCard() {
        String card = System.getProperty("stubs.card");
        if (card == null || card.isEmpty()) {
            return null;
        }
        String[] fields = card.split("\\|");
        if (fields.length != 3 || fields[1].length() != 4) {
            throw new IllegalArgumentException("stubs.card must be PAN|MMYY|NAME");
        }
        return fields;
    }

    /**
     * The encrypted block of a card read: a 10-byte key serial number (its counter advancing per
     * read), a length byte and track 2 (";PAN=YYMM?"). A stand-in holds no keys, so the track is in
     * the clear.
     */
    protected static byte[] encryptedBlock(String pan, String mmyy) {
        int counter;
        synchronized (AudioJackReaderStub.class) {
            counter = ++transactionCounter;
        }
        byte[] track = (";" + pan + "=" + mmyy.substring(2) + mmyy.substring(0, 2) + "?").getBytes();
        byte[] block = new byte[11 + track.length];
        byte[] ksn = {(byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0,
                (byte) (counter >> 8), (byte) counter};
        System.arraycopy(ksn, 0, block, 0, 10);
        block[10] = (byte) track.length;
        System.arraycopy(track, 0, block, 11, track.length);
        return block;
    }

    @Override
    public DeviceCommunicationChannel getDeviceCommunicationChannel() {
        return DeviceCommunicationChannel.AUDIOJACK;
    }

    @Override
    public int getCommunicationMode() {
        return 0x01;
    }

    /**
     * 0 when a reader is plugged, -1 when not, -5 for a mode other than duplex.
     */
    @Override
    public synchronized int openDevice(String mode, CommParameter cp, CommunicationCallBack cb, CommunicationMode communicationMode) {
        if (communicationMode != CommunicationMode.MODE_DUPLEX) {
            return -5;
        }
        if (!plugged) {
            return -1;
        }
        opened = true;
        callback = cb;
        return 0;
    }

    @Override
    public int openDeviceWithSetpin(String mode, String setPinString, CommunicationCallBack cb) {
        return -1;
    }

    @Override
    public int openDeviceWithSetpin(String mode, String setPinString, CommunicationCallBack cb, CommunicationMode communicationMode) {
        return -1;
    }

    @Override
    public int exchangeData(List<Byte> sendData, long timeout) {
        return exchangeData(sendData, timeout, callback);
    }

    /**
     * Answers on a thread of its own: onSendOK, then onReceive with the answer, onTimeout after
     * timeout ms when the reader stays silent, or onError for an unknown command. -1 when not
     * open, -2 without a callback.
     */
    @Override
    public synchronized int exchangeData(List<Byte> sendData, final long timeout, final CommunicationCallBack cb) {
        if (!opened) {
            return -1;
        }
        if (cb == null) {
            return -2;
        }
        callback = cb;
        final byte[] command = new byte[sendData.size()];
        for (int i = 0; i < command.length; i++) {
            command[i] = sendData.get(i);
        }
        final CountDownLatch cancelled = new CountDownLatch(1);
        pendingExchange = cancelled;
        new Thread(new Runnable() {
            @Override
            public void run() {
                cb.onSendOK();
                byte[] answer;
                try {
                    answer = answer(command);
                } catch (IllegalArgumentException e) {
                    cb.onError(-1, e.getMessage());
                    return;
                }
                if (answer != null) {
                    cb.onReceive(answer);
                    return;
                }
                try {
                    if (!cancelled.await(timeout, TimeUnit.MILLISECONDS)) {
                        cb.onTimeout();
                    }
                } catch (InterruptedException ignored) {
                }
            }
        }, "audio-jack-reader").start();
        return 0;
    }

    @Override
    public int cancelExchange() {
        CountDownLatch pending = pendingExchange;
        if (pending != null) {
            pending.countDown();
        }
        return 0;
    }

    @Override
    public ArrayList<DeviceInfo> getBondedDevices() {
        return null;
    }

    @Override
    public void closeResource() {
        closeDevice();
    }

    @Override
    public synchronized void closeDevice() {
        opened = false;
        cancelExchange();
    }

    @Override
    public boolean calibrateCommParameter(String mode, CalibrateParamCallback cpcb) {
        return true;
    }

    @Override
    public void stopCalibrate() {
    }

    @Override
    public boolean isConnected() {
        return opened;
    }

    @Override
    public void downLoad(String mode, DownloadCallback callback) {
        callback.onDownloadError(-1);
    }

    @Override
    public void newDownload(String mode, DownloadCallback callback) {
        callback.onDownloadError(-1);
    }

    @Override
    public void cancelDownload() {
    }

    @Override
    public void breakOpenProcess() {
    }
}
