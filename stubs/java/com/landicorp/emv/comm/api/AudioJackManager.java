// Stand-in for the audio jack link of the RP170c and RP450c readers and the reader behind it
// (hardware that cannot be had here). Commands it answers, computed from what it is sent:
// FF 03 01 ... stripe read in the layout LandiReader.parseReadMagneticCardDataCommandResponse
// documents, built from system property stubs.card (PAN|MMYY|NAME) at the moment of the read (none
// set: no swipe, the read times out); FF 01 01 battery level (one percent less per card read),
// FF 01 02 beep and FF 01 03 reset (status 0); RP450c's Bluetooth helpers 23 31 (its MAC and name),
// 23 32 (the passkey of the bonding BluetoothManager has under way, as text) and 23 33 xx (accept
// the bonding when xx is 1; acknowledged 23 33 00). Plug state and link: AudioJackReaderStub.
package com.landicorp.emv.comm.api;

import android.content.Context;

public class AudioJackManager extends AudioJackReaderStub {

    /** The reader's Bluetooth identity. */
    static final String READER_MAC = "00:1D:FA:4C:52:01";
    static final String READER_NAME = "RP450c-5201";

    /** Passkey of the bonding under way (0: none), set by BluetoothManager. */
    static volatile int bondingPasskey;
    /** The reader's answer to that bonding (23 33), null until given. */
    static volatile Boolean bondAccepted;

    private static AudioJackManager instance;

    private int cardReads;

    private AudioJackManager() {
    }

    public static synchronized AudioJackManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioJackManager();
        }
        instance.attach(context);
        return instance;
    }

    @Override
    protected byte[] answer(byte[] command) {
        if (command.length >= 3 && command[0] == (byte) 0xFF && command[1] == 0x03 && command[2] == 0x01) {
            return readStripe();
        }
        if (command.length >= 3 && command[0] == (byte) 0xFF && command[1] == 0x01) {
            switch (command[2]) {
                case 0x01:
                    return new byte[]{(byte) Math.max(0, 100 - cardReads)};
                case 0x02:
                case 0x03:
                    return new byte[]{0x00};
                default:
                    break;
            }
        }
        if (command.length >= 2 && command[0] == 0x23) {
            switch (command[1]) {
                case 0x31:
                    return lengthPrefixed(READER_MAC.getBytes(), READER_NAME.getBytes());
                case 0x32:
                    int passkey = bondingPasskey;
                    return passkey == 0 ? new byte[0] : String.format("%06d", passkey).getBytes();
                case 0x33:
                    if (command.length >= 3 && bondingPasskey != 0) {
                        bondAccepted = command[2] == 0x01;
                    }
                    return new byte[]{0x23, 0x33, 0x00};
                default:
                    break;
            }
        }
        throw new IllegalArgumentException("unknown command");
    }

    /**
     * Track statuses (0 read, 1 blank), length and masked track 1 (%B PAN ^ SURNAME/FIRST ^ YYMM ?),
     * then the encrypted block.
     */
    private byte[] readStripe() {
        String[] card = swipedCard();
        if (card == null) {
            return null;
        }
        cardReads++;
        String pan = card[0];
        StringBuilder masked = new StringBuilder(pan.substring(0, 4));
        for (int i = 8; i < pan.length(); i++) {
            masked.append('X');
        }
        masked.append(pan.substring(pan.length() - 4));
        String name = card[2].trim();
        int lastSpace = name.lastIndexOf(' ');
        String trackName = lastSpace < 0 ? name : name.substring(lastSpace + 1) + "/" + name.substring(0, lastSpace);
        byte[] track1 = ("%B" + masked + "^" + trackName + "^" + card[1].substring(2) + card[1].substring(0, 2) + "?").getBytes();
        byte[] encrypted = encryptedBlock(pan, card[1]);
        byte[] answer = new byte[4 + track1.length + encrypted.length];
        answer[2] = 0x01;
        answer[3] = (byte) track1.length;
        System.arraycopy(track1, 0, answer, 4, track1.length);
        System.arraycopy(encrypted, 0, answer, 4 + track1.length, encrypted.length);
        return answer;
    }

    private static byte[] lengthPrefixed(byte[] first, byte[] second) {
        byte[] data = new byte[2 + first.length + second.length];
        data[0] = (byte) first.length;
        System.arraycopy(first, 0, data, 1, first.length);
        data[1 + first.length] = (byte) second.length;
        System.arraycopy(second, 0, data, 2 + first.length, second.length);
        return data;
    }
}
