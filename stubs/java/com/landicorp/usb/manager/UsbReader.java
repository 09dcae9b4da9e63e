/*
 * Stand-in for the card reader's firmware on the far side of the USB link (the device itself; no class of the
 * project). Plain: it speaks DataTransfer's packet framing (STX, version, packet number, length, data, check
 * byte, ETX/ETB, each packet acknowledged with 0x90 0x06) and answers the hand-shake (0x99 0x30) and the 0x42
 * key-injection commands from what it is sent. Its certificates are "SIGN:<serial>" / "ENC:<serial>" byte
 * strings and a signature is SHA-256(signer's certificate || data), as in stubserver.KeyServer: no real
 * cryptography. The key server's address comes from the system properties stubs.keyserver.host/port.
 */
package com.landicorp.usb.manager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

class UsbReader {
    static final String SERIAL = "SN0001";
    private static final int KEY_SLOTS = 2;
    private static final int MAX_PACKET = 2040;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] signCert = ("SIGN:" + SERIAL).getBytes(StandardCharsets.US_ASCII);
    private final byte[] encCert = ("ENC:" + SERIAL).getBytes(StandardCharsets.US_ASCII);
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();

    // injection session, restarted by each hand-shake
    private byte[] serverSignCert;
    private byte[] random;
    private byte[] hash;
    private byte[] transportKey;
    private boolean verified;
    private int keysLoaded;
    private ByteArrayOutputStream keys = new ByteArrayOutputStream();

    synchronized void receive(byte[] data, int len, UsbCallback cb) {
        input.write(data, 0, len);
        byte[] buf = input.toByteArray();
        int p = 0;
        while (buf.length - p >= 6) {
            int error = 0;
            int n = ((buf[p + 4] & 0xff) << 8) | (buf[p + 5] & 0xff);
            if (buf[p] != 2) {
                error = -1;
            } else if (buf[p + 1] != 1) {
                error = -2;
            } else if (n > MAX_PACKET) {
                error = -3;
            } else if (buf.length - p < n + 8) {
                break;
            } else if (buf[p + 6 + n] != checkByte(buf, p + 4, n + 2)) {
                error = -4;
            } else if (buf[p + 7 + n] != 3 && buf[p + 7 + n] != 23) {
                error = -5;
            }
            if (error != 0) {
                input.reset();
                if (cb != null) {
                    cb.onError(error);
                }
                return;
            }
            packet(Arrays.copyOfRange(buf, p + 6, p + 6 + n), buf[p + 7 + n], cb);
            p += n + 8;
        }
        input.reset();
        input.write(buf, p, buf.length - p);
    }

    private void packet(byte[] data, byte etx, UsbCallback cb) {
        if (data.length == 2 && data[0] == (byte) 0x90) {
            return; // the host's ACK for a reply: every reply here fits one packet
        }
        message.write(data, 0, data.length);
        send(cb, frame(new byte[]{(byte) 0x90, 6}));
        if (etx == 3) {
            send(cb, frame(answer(message.toByteArray())));
            message.reset();
        }
    }

    private static void send(UsbCallback cb, byte[] frame) {
        if (cb != null) {
            cb.onReceive((byte) 0x11, frame.length, frame);
        }
    }

    private static byte[] frame(byte[] data) {
        byte[] f = new byte[data.length + 8];
        f[0] = 2;
        f[1] = 1;
        f[3] = 1;
        f[4] = (byte) (data.length >> 8);
        f[5] = (byte) data.length;
        System.arraycopy(data, 0, f, 6, data.length);
        f[6 + data.length] = checkByte(f, 4, data.length + 2);
        f[7 + data.length] = 3;
        return f;
    }

    /** XOR of the two length bytes and the data. */
    private static byte checkByte(byte[] b, int from, int count) {
        byte x = 0;
        for (int i = from; i < from + count; i++) {
            x ^= b[i];
        }
        return x;
    }

    /** The reply to one whole message: the command's second byte, a status (0 = done), then the data. */
    private byte[] answer(byte[] m) {
        byte cmd = m.length > 1 ? m[1] : 0;
        if (m.length == 2 && m[0] == (byte) 0x99 && cmd == 0x30) {
            return handShake();
        }
        if (m.length < 2 || m[0] != 0x42) {
            return reply(cmd, 2);
        }
        byte arg = m.length > 2 ? m[2] : 0;
        switch (cmd) {
            case 0x0C: // algorithm info TLVs: version, 0x02 (RG), 0x03 (RF: RKMS certificates supported)
                return reply(cmd, 0, 1, 1, '2', 2, 1, '1', 3, 1, '1');
            case 0x03: // device certificate: '1' encryption, '0' signing
                return arg == '1' ? reply(cmd, 0, encCert) : arg == '0' ? reply(cmd, 0, signCert) : reply(cmd, 18);
            case 0x04: { // key server certificate: type 0 signing, 1 encryption
                byte[] cert = tail(m, 4);
                if (cert.length == 0 || arg < 0 || arg > 1) {
                    return reply(cmd, 21);
                }
                if (arg == 0) {
                    serverSignCert = cert;
                }
                return reply(cmd, 0);
            }
            case 0x0B: // key server random
                return reply(cmd, tail(m, 2).length == 0 ? 50 : 0);
            case 0x0A: // the host's return code: anything but 0 ends the session
                if (arg != 0) {
                    restart();
                }
                return reply(cmd, 0);
            case 0x02: { // number of keys still to load
                int kn = KEY_SLOTS - keysLoaded;
                return reply(cmd, 0, kn >> 8, kn);
            }
            case 0x06:
                random = new byte[8];
                RANDOM.nextBytes(random);
                return reply(cmd, 0, random);
            case 0x07: { // sign: 2 = key number and random, 4 = key check value and random
                int kn = KEY_SLOTS - keysLoaded;
                if (random == null || (arg != 2 && arg != 4)) {
                    return reply(cmd, 10);
                }
                byte[] signed = arg == 2 ? cat(new byte[]{(byte) (kn >> 8), (byte) kn}, random) : cat(checkValue(), random);
                return reply(cmd, 0, sha256(signCert, signed));
            }
            case 0x01: // hash the data for the next signature check
                hash = sha256(tail(m, 4));
                verified = false;
                return reply(cmd, 0);
            case 0x00: // check the key server's signature over that hash
                verified = hash != null && serverSignCert != null
                        && Arrays.equals(tail(m, 2), sha256(serverSignCert, hash));
                return reply(cmd, verified ? 0 : 5);
            case 0x08: // transport key, accepted only under a checked signature
                if (!verified || m.length <= 2) {
                    return reply(cmd, 103);
                }
                transportKey = tail(m, 2);
                return reply(cmd, 0);
            case 0x09: // key block under that transport key
                if (!verified || transportKey == null || m.length <= 2) {
                    return reply(cmd, 103);
                }
                keys.write(m, 2, m.length - 2);
                keysLoaded++;
                verified = false;
                transportKey = null;
                return reply(cmd, 0);
            case 0x0D:
                return reply(cmd, 0, checkValue());
            case 0x0F: // complete: every slot loaded and the last signature checked
                return reply(cmd, verified && keysLoaded == KEY_SLOTS ? 0 : 35);
            default:
                return reply(cmd, 2);
        }
    }

    private byte[] handShake() {
        String port = System.getProperty("stubs.keyserver.port");
        if (port == null) {
            return reply(0x30, 12);
        }
        restart();
        String address = System.getProperty("stubs.keyserver.host", "127.0.0.1") + ";" + port;
        return reply(0x30, 0, address.getBytes(StandardCharsets.US_ASCII));
    }

    private void restart() {
        serverSignCert = null;
        random = null;
        hash = null;
        transportKey = null;
        verified = false;
        keysLoaded = 0;
        keys = new ByteArrayOutputStream();
    }

    /** Key check value: the first 8 bytes of SHA-256 over the key blocks loaded. */
    private byte[] checkValue() {
        return Arrays.copyOf(sha256(keys.toByteArray()), 8);
    }

    private static byte[] reply(int cmd, int status, int... data) {
        byte[] b = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            b[i] = (byte) data[i];
        }
        return reply(cmd, status, b);
    }

    private static byte[] reply(int cmd, int status, byte[] data) {
        return cat(new byte[]{(byte) cmd, (byte) status}, data);
    }

    private static byte[] tail(byte[] m, int from) {
        return m.length > from ? Arrays.copyOfRange(m, from, m.length) : new byte[0];
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                md.update(part);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
