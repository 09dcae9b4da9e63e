/*
 * Stand-in for the remote key-injection server (RKMS) that com.example.rkmssrc.RKMSInjection reaches over TCP;
 * the real one cannot be had. Plain: on 127.0.0.1 it answers the bracketed tag messages ([AOPEDI;...;],
 * [AOPEDK;...;], [AOPEDV;...;]) from the tags it receives. Its certificates are "SIGN:RKMS:<group>" /
 * "ENC:RKMS:<group>" byte strings and a signature is SHA-256(signer's certificate || data), as in the USB reader
 * stand-in: no real cryptography. It holds keys for the group names listed in stubs/data/key-groups.txt and
 * answers AN N for any other group, for a bad device signature or when no key is asked for.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class KeyServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final int port;
    private final Set<String> groups = new HashSet<>();
    private ServerSocket server;
    private Thread accept;

    public KeyServer(int port) {
        this.port = port;
    }

    /** Listens on 127.0.0.1 and names itself in stubs.keyserver.host/port for the USB reader stand-in. */
    public void start() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/data/key-groups.txt"), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                groups.add(line.trim());
            }
        }
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.setProperty("stubs.keyserver.host", "127.0.0.1");
        System.setProperty("stubs.keyserver.port", String.valueOf(getPort()));
        accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    if (server.isClosed()) {
                        socket.close();
                        return;
                    }
                    Thread t = new Thread(() -> serve(socket), "key-server-session");
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException closed) {
                // stopped
            }
        }, "key-server");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Returns once the port no longer takes connections. */
    public void stop() {
        if (server == null) {
            return;
        }
        try {
            server.close();
            accept.join(2000);
        } catch (IOException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** One injection session: the device's group and certificates and the key blocks sent, per connection. */
    private static class Session {
        String group;
        byte[] deviceSignCert;
        byte[] deviceEncCert;
        int sent;
        ByteArrayOutputStream keys = new ByteArrayOutputStream();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Session session = new Session();
            StringBuilder message = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                message.append((char) c);
                if (c == ']') {
                    String reply;
                    try {
                        reply = answer(tags(message.toString()), session);
                    } catch (RuntimeException e) {
                        reply = "[AOERRO;AM09;]"; // invalid message format
                    }
                    out.write(reply.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    message.setLength(0);
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static Map<String, String> tags(String message) {
        Map<String, String> tags = new HashMap<>();
        for (String part : message.substring(message.indexOf('[') + 1, message.length() - 1).split(";")) {
            if (part.length() >= 2) {
                tags.put(part.substring(0, 2), part.substring(2));
            }
        }
        return tags;
    }

    private String answer(Map<String, String> t, Session s) {
        String ao = t.containsKey("AO") ? t.get("AO") : "";
        if (s.group == null && !ao.equals("PEDI")) {
            return "[AOERRO;AM66;]"; // device not identified
        }
        switch (ao) {
            case "PEDI": {
                byte[] cc = hex(t.get("CC"));
                byte[] cd = hex(t.get("CD"));
                if (!groups.contains(t.get("DG")) || cc.length == 0 || cd.length == 0) {
                    return "[AOPEDI;ANN;]";
                }
                s.group = t.get("DG");
                s.deviceEncCert = cc;
                s.deviceSignCert = cd;
                return "[AOPEDI;ANY;CD" + hex(signCert(s)) + ";CC" + hex(encCert(s)) + ";RD" + hex(random()) + ";]";
            }
            case "PEDK": {
                // the device signed its key number (2 bytes) and random
                int kn = Integer.parseInt(t.get("KN"));
                byte[] deviceRandom = hex(t.get("RD"));
                byte[] signed = cat(new byte[]{(byte) (kn >> 8), (byte) kn}, deviceRandom);
                if (kn < 1 || !Arrays.equals(hex(t.get("KA")), sha256(s.deviceSignCert, signed))) {
                    return "[AOPEDK;KN0;ANN;]";
                }
                int remaining = kn - 1;
                byte[] rkmsRandom = random();
                byte[] tk = Arrays.copyOf(sha256("TK".getBytes(StandardCharsets.US_ASCII), s.deviceEncCert, rkmsRandom), 16);
                byte[] kb = Arrays.copyOf(sha256(s.group.getBytes(StandardCharsets.UTF_8), new byte[]{(byte) s.sent++}, tk), 16);
                s.keys.write(kb, 0, kb.length);
                // what the device hashes before checking KA: KN as RKMSInjection packs it, 'Y', AP, KB, both randoms, 1
                byte[] knBytes = remaining < 100 ? new byte[]{0, (byte) remaining} : new byte[]{(byte) (remaining / 100), (byte) (remaining % 100)};
                byte[] hashed = cat(cat(cat(knBytes, new byte[]{'Y'}), cat(tk, kb)), cat(cat(deviceRandom, rkmsRandom), new byte[]{1}));
                return "[AOPEDK;KN" + remaining + ";ANY;AP" + hex(tk) + ";KB" + hex(kb) + ";RD" + hex(rkmsRandom)
                        + ";CE1;KA" + hex(sha256(signCert(s), sha256(hashed))) + ";]";
            }
            case "PEDV": {
                // the device signed its key check value and random; the check value covers the key blocks sent
                byte[] kv = hex(t.get("KV"));
                byte[] deviceRandom = hex(t.get("RD"));
                if (!Arrays.equals(kv, Arrays.copyOf(sha256(s.keys.toByteArray()), 8))
                        || !Arrays.equals(hex(t.get("KA")), sha256(s.deviceSignCert, cat(kv, deviceRandom)))) {
                    return "[AOPEDV;BBN;]";
                }
                byte[] rkmsRandom = random();
                byte[] hashed = cat(cat(new byte[]{'Y'}, deviceRandom), cat(rkmsRandom, new byte[]{1}));
                return "[AOPEDV;BBY;RD" + hex(rkmsRandom) + ";CE1;KA" + hex(sha256(signCert(s), sha256(hashed))) + ";]";
            }
            default:
                return "[AOERRO;AM52;]"; // function not found
        }
    }

    private static byte[] signCert(Session s) {
        return ("SIGN:RKMS:" + s.group).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] encCert(Session s) {
        return ("ENC:RKMS:" + s.group).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] random() {
        byte[] r = new byte[8];
        RANDOM.nextBytes(r);
        return r;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    private static byte[] hex(String s) {
        if (s == null || s.length() % 2 != 0) {
            return new byte[0];
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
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
