// Stand-in for the RP100x reader's audio jack link and the reader behind it (hardware that cannot
// be had here). It knows one command, the stripe read FF 03 02 ..., answered in the layout
// RP100xDeviceManager.parseReadMagneticCardDataCommandResponse documents, built from the card in
// system property stubs.card (PAN|MMYY|NAME) at the moment of the read; with none set no card is
// swiped and the read times out. Plug state and link: AudioJackReaderStub.
package com.landicorp.rp150x.comm.api;

import android.content.Context;

import com.landicorp.emv.comm.api.AudioJackReaderStub;

public class AudioJackManager extends AudioJackReaderStub {

    private static AudioJackManager instance;

    private AudioJackManager() {
    }

    public static synchronized AudioJackManager getInstance_2(Context context) {
        if (instance == null) {
            instance = new AudioJackManager();
        }
        instance.attach(context);
        return instance;
    }

    /**
     * Track statuses (0 read, 1 blank: payment cards leave track 3 blank), name length and name,
     * expiry YYMM, first and last four digits of the card number, then the encrypted block.
     */
    @Override
    protected byte[] answer(byte[] command) {
        if (command.length < 3 || command[0] != (byte) 0xFF || command[1] != 0x03 || command[2] != 0x02) {
            throw new IllegalArgumentException("unknown command");
        }
        String[] card = swipedCard();
        if (card == null) {
            return null;
        }
        String pan = card[0];
        byte[] name = card[2].getBytes();
        String header = card[1].substring(2) + card[1].substring(0, 2)
                + pan.substring(0, 4) + pan.substring(pan.length() - 4);
        byte[] encrypted = encryptedBlock(pan, card[1]);
        byte[] answer = new byte[4 + name.length + header.length() + encrypted.length];
        answer[2] = 0x01;
        answer[3] = (byte) name.length;
        System.arraycopy(name, 0, answer, 4, name.length);
        System.arraycopy(header.getBytes(), 0, answer, 4 + name.length, header.length());
        System.arraycopy(encrypted, 0, answer, 4 + name.length + header.length(), encrypted.length);
        return answer;
    }
}
