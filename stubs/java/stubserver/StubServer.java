/*
 * Stand-in for the merchant API (/api/v1/mobile/) and the payment gateway (/gateway), which cannot
 * be had here. One small loopback HTTP server over one in-memory store seeded from
 * stubs/data/seed.json: gateway approvals become the merchant's transactions, refunds and receipts
 * change them, metrics sum them. Every answer is computed from the store and the request.
 * It also starts the key-injection server stand-in (KeyServer) on its own port.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    static final String API_PATH = "/api/v1/mobile/";
    static final String GATEWAY_PATH = "/gateway";
    /** Rows per transactions page; the app asks for the next page at offset = rows it holds. */
    static final int PAGE_SIZE = 20;
    static final long DAY = 24L * 60 * 60 * 1000;
    static final String SETTLED = "SETTLED", PARTIAL = "PARTIALLY REFUNDED", REFUNDED = "REFUNDED", FAILED = "FAILED";
    static final int DECLINED = 4940;

    static class Credential { String username, password, api_key, client_version, credential_id; }

    static class SeedTxn { int days_ago, amount, refunded; String card, description; boolean failed; }

    static class Merchant {
        String name, email_address, password, merchant_id, device_key;
        boolean activated;
        Credential swipe_credential;
        List<SeedTxn> transactions;
        transient List<Txn> txns = new ArrayList<>();
    }

    static class Seed { List<Merchant> merchants; }

    /** A merchant transaction exactly as the API lists it; transient fields are the store's own. */
    static class Txn {
        String id, created_at, status;
        int amount_settled, amount_refunded;
        String description, card_type, card_number;
        transient long time;
        transient Merchant merchant;
        transient String receipt_type, receipt_data;
    }

    /** A gateway authorization, waiting to be completed or voided. */
    static class Auth {
        String id, pan, state = "AUTHORIZED";
        int amount;
        Merchant merchant;
    }

    static class Reply {
        final int status;
        final JsonElement body;
        Reply(int status, JsonElement body) { this.status = status; this.body = body; }
    }

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final ExecutorService executor;
    private final KeyServer keyServer;
    private final List<Merchant> merchants;
    private final Map<String, Txn> txnsById = new HashMap<>();
    private final Map<String, Auth> auths = new HashMap<>();
    private final Map<String, Merchant> sessions = new HashMap<>();
    /** The id the gateway gave each client transaction id, so that a reversal can name a lost answer. */
    private final Map<String, String> idsByClient = new HashMap<>();
    private long nextId = 100001;

    private StubServer(int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/data/seed.json"), StandardCharsets.UTF_8)) {
            merchants = gson.fromJson(reader, Seed.class).merchants;
        }
        long now = System.currentTimeMillis();
        Calendar monthStart = utcCalendar(now);
        monthStart.set(Calendar.DAY_OF_MONTH, 1);
        monthStart.set(Calendar.HOUR_OF_DAY, 0);
        monthStart.set(Calendar.MINUTE, 0);
        monthStart.set(Calendar.SECOND, 0);
        monthStart.set(Calendar.MILLISECOND, 0);
        for (Merchant m : merchants) {
            if (m.transactions == null) continue;
            int i = 0;
            for (SeedTxn s : m.transactions) {
                long time = now - s.days_ago * DAY - (i++) * 60_000L;
                if (s.days_ago == 0) time = Math.max(time, monthStart.getTimeInMillis());
                Txn t = addTxn(m, s.amount, s.card, s.description, time, !s.failed);
                if (!s.failed && s.refunded > 0) refund(t, s.refunded);
            }
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(API_PATH, this::handle);
        http.createContext(GATEWAY_PATH, this::handle);
        http.setExecutor(executor);
        keyServer = new KeyServer(0);
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        try {
            server.keyServer.start();
        } catch (IOException e) {
            server.http.stop(0);
            server.executor.shutdownNow();
            throw e;
        }
        return server;
    }

    public String merchantApiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + API_PATH;
    }

    public String gatewayUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + GATEWAY_PATH;
    }

    public KeyServer keyServer() {
        return keyServer;
    }

    public synchronized void forgetGatewaySessions() {
        sessions.clear();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        keyServer.stop();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("merchant API: " + server.merchantApiUrl());
        System.out.println("gateway:      " + server.gatewayUrl());
        System.out.println("key server:   127.0.0.1:" + server.keyServer().getPort());
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            JsonObject req = new JsonObject();
            if ("POST".equals(method)) {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (!text.trim().isEmpty()) req = new JsonParser().parse(text).getAsJsonObject();
            }
            synchronized (this) {
                reply = path.startsWith(GATEWAY_PATH)
                        ? gateway(ex, method, path.substring(GATEWAY_PATH.length()), req)
                        : api(ex, method, path.substring(API_PATH.length()), req);
            }
        } catch (RuntimeException e) {
            // Unparsable JSON, a value of the wrong type, a malformed number.
            reply = new Reply(400, ex.getRequestURI().getPath().startsWith(GATEWAY_PATH)
                    ? gatewayError("bad request: " + e.getMessage())
                    : apiErrors(20001, "The request could not be read.", null));
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject apiErrors(int code, String message, String merchantId) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        if (merchantId != null) error.addProperty("merchant_id", merchantId);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return body;
    }

    private static Reply apiError(int status, int code, String message) {
        return new Reply(status, apiErrors(code, message, null));
    }

    private static JsonObject gatewayError(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return body;
    }

    /** The member as text, "" when absent or null. */
    private static String str(JsonObject o, String name) {
        return o == null || !o.has(name) || o.get(name).isJsonNull() ? "" : o.get(name).getAsString();
    }

    private static Calendar utcCalendar(long time) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        cal.setTimeInMillis(time);
        return cal;
    }

    private static String format(String pattern, long time) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    private static String money(int cents) {
        return String.format(Locale.US, "$%d.%02d", cents / 100, cents % 100);
    }

    // ---------------------------------------------------------------- store

    private Txn addTxn(Merchant m, int amount, String pan, String description, long time, boolean approved) {
        pan = pan == null ? "" : pan.replaceAll("\\D", "");
        Txn t = new Txn();
        t.id = "tr_" + nextId++;
        t.time = time;
        t.created_at = format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", time);
        t.status = approved ? SETTLED : FAILED;
        t.amount_settled = amount;
        t.description = description == null ? "" : description;
        t.card_type = cardType(pan);
        t.card_number = pan.length() >= 4 ? pan.substring(pan.length() - 4) : "";
        t.merchant = m;
        m.txns.add(t);
        txnsById.put(t.id, t);
        return t;
    }

    private static void refund(Txn t, int amount) {
        t.amount_refunded += amount;
        t.status = t.amount_refunded >= t.amount_settled ? REFUNDED : PARTIAL;
    }

    private Txn txnOf(Merchant m, String id) {
        Txn t = txnsById.get(id);
        return t != null && t.merchant == m ? t : null;
    }

    private static boolean refundable(Txn t) {
        return t != null && (SETTLED.equals(t.status) || PARTIAL.equals(t.status));
    }

    static String cardType(String pan) {
        if (pan.isEmpty()) return "cash";
        if (pan.startsWith("4")) return "visa";
        if (pan.startsWith("34") || pan.startsWith("37")) return "amex";
        int p2 = prefix(pan, 2), p3 = prefix(pan, 3), p4 = prefix(pan, 4);
        if ((p2 >= 51 && p2 <= 55) || (p4 >= 2221 && p4 <= 2720)) return "mastercard";
        if (p4 == 6011 || p2 == 65 || (p3 >= 644 && p3 <= 649)) return "discover";
        return "card";
    }

    private static int prefix(String pan, int n) {
        return pan.length() >= n ? Integer.parseInt(pan.substring(0, n)) : -1;
    }

    static boolean luhn(String pan) {
        if (!pan.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** MMYY (separators ignored), good through the end of its month. */
    static boolean notExpired(String expiration) {
        String e = expiration.replaceAll("\\D", "");
        if (e.length() != 4) return false;
        int month = Integer.parseInt(e.substring(0, 2)), year = 2000 + Integer.parseInt(e.substring(2));
        if (month < 1 || month > 12) return false;
        Calendar now = utcCalendar(System.currentTimeMillis());
        return year * 12 + month >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
    }

    // ---------------------------------------------------------------- merchant API

    private Merchant authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) return null;
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String key = decoded.contains(":") ? decoded.substring(0, decoded.indexOf(':')) : decoded;
        for (Merchant m : merchants) {
            if (m.activated && key.equals(m.device_key)) return m;
        }
        return null;
    }

    private Reply api(HttpExchange ex, String method, String endpoint, JsonObject req) {
        boolean get = endpoint.equals("metrics") || endpoint.equals("transactions");
        boolean post = endpoint.equals("login") || endpoint.equals("refund")
                || endpoint.equals("transaction-confirmation") || endpoint.equals("swipe-credentials/claim");
        if (!get && !post) return apiError(404, 20004, "No such endpoint.");
        if (!method.equals(get ? "GET" : "POST")) return apiError(405, 20005, "Method not allowed.");
        if (endpoint.equals("login")) return login(req);

        Merchant m = authorized(ex);
        if (m == null) return apiError(401, 37003, "This device is not authorized. Please sign in again.");
        switch (endpoint) {
            case "metrics": return metrics(m);
            case "transactions": return transactions(m, ex.getRequestURI().getRawQuery());
            case "refund": return refundTxn(m, req);
            case "transaction-confirmation": return confirmation(m, req);
            default: return claim(m, req);
        }
    }

    private Reply login(JsonObject req) {
        String email = str(req, "email_address").trim(), password = str(req, "password");
        if (email.isEmpty() || password.isEmpty()) {
            return apiError(400, 10000, "Please enter your email address and password.");
        }
        Merchant found = null;
        for (Merchant m : merchants) {
            if (m.email_address.equalsIgnoreCase(email)) found = m;
        }
        if (found == null || !found.password.equals(password)) {
            return apiError(401, 10001, "Invalid email address or password.");
        }
        if (!found.activated) {
            return new Reply(422, apiErrors(10002, "This device has not been activated yet.", found.merchant_id));
        }
        JsonObject merchant = new JsonObject();
        merchant.addProperty("merchant_id", found.merchant_id);
        merchant.addProperty("email_address", found.email_address);
        merchant.addProperty("device_key", found.device_key);
        JsonObject body = new JsonObject();
        body.add("merchant", merchant);
        return new Reply(200, body);
    }

    /** Settled less refunded, per UTC month from the oldest transaction's month through this one. */
    private Reply metrics(Merchant m) {
        long now = System.currentTimeMillis();
        long oldest = now;
        for (Txn t : m.txns) oldest = Math.min(oldest, t.time);
        TreeMap<String, Integer> byMonth = new TreeMap<>();
        Calendar cal = utcCalendar(oldest);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        String current = format("yyyy-MM", now);
        for (String month = format("yyyy-MM", cal.getTimeInMillis()); month.compareTo(current) <= 0;
             cal.add(Calendar.MONTH, 1), month = format("yyyy-MM", cal.getTimeInMillis())) {
            byMonth.put(month, 0);
        }
        int total = 0;
        for (Txn t : m.txns) {
            if (FAILED.equals(t.status)) continue;
            int net = t.amount_settled - t.amount_refunded;
            byMonth.merge(format("yyyy-MM", t.time), net, Integer::sum);
            total += net;
        }
        JsonArray months = new JsonArray();
        for (Map.Entry<String, Integer> e : byMonth.entrySet()) {
            JsonObject month = new JsonObject();
            month.addProperty("month", e.getKey());
            month.addProperty("amount", e.getValue());
            months.add(month);
        }
        JsonObject body = new JsonObject();
        body.addProperty("total_amount", total);
        body.add("amount_by_month", months);
        return new Reply(200, body);
    }

    private Reply transactions(Merchant m, String query) {
        int offset = 0;
        if (query != null) {
            for (String param : query.split("&")) {
                if (param.startsWith("offset=")) offset = Integer.parseInt(param.substring(7));
            }
        }
        if (offset < 0) return apiError(400, 20002, "The offset cannot be negative.");
        List<Txn> sorted = new ArrayList<>(m.txns);
        sorted.sort(Comparator.comparingLong((Txn t) -> t.time).thenComparing(t -> t.id).reversed());
        JsonArray list = new JsonArray();
        for (int i = offset; i < Math.min(sorted.size(), offset + PAGE_SIZE); i++) {
            list.add(gson.toJsonTree(sorted.get(i)));
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("total_results", sorted.size());
        JsonObject body = new JsonObject();
        body.add("list", list);
        body.add("meta", meta);
        return new Reply(200, body);
    }

    private Reply transactionBody(Txn t) {
        JsonObject body = new JsonObject();
        body.add("transaction", gson.toJsonTree(t));
        return new Reply(200, body);
    }

    private Reply refundTxn(Merchant m, JsonObject req) {
        Txn t = txnOf(m, str(req, "transaction_id"));
        if (t == null) return apiError(404, 30001, "Transaction not found.");
        if (!refundable(t)) return apiError(422, 30002, "This payment cannot be refunded.");
        if (!req.has("amount") || req.get("amount").getAsInt() <= 0) {
            return apiError(422, 30003, "The refund amount must be more than zero.");
        }
        int amount = req.get("amount").getAsInt(), left = t.amount_settled - t.amount_refunded;
        if (amount > left) {
            return apiError(422, 30004, "The refund amount cannot be more than the " + money(left) + " left on this payment.");
        }
        refund(t, amount);
        return transactionBody(t);
    }

    private Reply confirmation(Merchant m, JsonObject req) {
        JsonElement transaction = req.get("transaction");
        if (transaction == null || transaction.isJsonNull()) return apiError(400, 20003, "The transaction is missing.");
        JsonObject tx = transaction.isJsonObject() ? transaction.getAsJsonObject()
                : new JsonParser().parse(transaction.getAsString()).getAsJsonObject();
        Txn t = txnOf(m, str(tx, "transaction_id"));
        if (t == null) return apiError(404, 30001, "Transaction not found.");
        String type = str(req, "receipt_type"), data = str(req, "receipt_data").trim();
        if (type.equals("sms") && !data.replaceAll("[\\s().-]", "").matches("\\+?\\d{10,15}")) {
            return apiError(422, 40001, "Please enter a valid phone number.");
        }
        if (type.equals("email") && !data.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return apiError(422, 40002, "Please enter a valid email address.");
        }
        if (!type.isEmpty() && !type.equals("sms") && !type.equals("email")) {
            return apiError(422, 40003, "Unknown receipt type.");
        }
        t.receipt_type = type;
        t.receipt_data = data;
        if (req.has("description") && !req.get("description").isJsonNull()) t.description = str(req, "description");
        return transactionBody(t);
    }

    private Reply claim(Merchant m, JsonObject req) {
        if (str(req, "device_id").isEmpty()) return apiError(400, 50001, "A device id is required.");
        Credential c = m.swipe_credential;
        if (c == null) return apiError(422, 50002, "No card reader credentials are set up for this merchant.");
        JsonObject cred = new JsonObject();
        cred.addProperty("api_key", c.api_key);
        cred.addProperty("base_url", gatewayUrl());
        cred.addProperty("client_version", c.client_version);
        cred.addProperty("username", c.username);
        cred.addProperty("password", c.password);
        cred.addProperty("credential_id", c.credential_id);
        JsonObject swipeCredentials = new JsonObject();
        swipeCredentials.add("swipe_credential", cred);
        JsonObject merchant = new JsonObject();
        merchant.addProperty("merchant_id", m.merchant_id);
        merchant.add("swipe_credentials", swipeCredentials);
        JsonObject body = new JsonObject();
        body.add("merchant", merchant);
        return new Reply(200, body);
    }

    // ---------------------------------------------------------------- gateway

    private Reply gateway(HttpExchange ex, String method, String endpoint, JsonObject req) {
        if (!method.equals("POST")) return new Reply(405, gatewayError("method not allowed"));
        String apiKey = ex.getRequestHeaders().getFirst("X-Api-Key");
        if (endpoint.equals("/login")) {
            String username = str(req, "username"), password = str(req, "password");
            for (Merchant m : merchants) {
                Credential c = m.swipe_credential;
                if (m.activated && c != null && c.username.equals(username) && c.password.equals(password)
                        && c.api_key.equals(apiKey)) {
                    String token = UUID.randomUUID().toString();
                    sessions.put(token, m);
                    JsonObject user = new JsonObject();
                    user.addProperty("username", c.username);
                    user.addProperty("name", m.name);
                    user.addProperty("email", m.email_address);
                    JsonObject body = new JsonObject();
                    body.addProperty("session_token", token);
                    body.add("user", user);
                    return new Reply(200, body);
                }
            }
            return new Reply(401, gatewayError("invalid username, password or api key"));
        }
        if (!endpoint.equals("/transactions")) return new Reply(404, gatewayError("no such endpoint"));
        String token = ex.getRequestHeaders().getFirst("X-Session-Token");
        Merchant m = token == null ? null : sessions.get(token);
        if (m == null) return new Reply(401, gatewayError("invalid session"));
        return gatewayTransaction(m, req);
    }

    private Reply gatewayTransaction(Merchant m, JsonObject req) {
        String type = str(req, "type");
        JsonObject amountObj = req.has("amount") && req.get("amount").isJsonObject() ? req.getAsJsonObject("amount") : null;
        int amount = amountObj != null && amountObj.has("total") ? amountObj.get("total").getAsInt() : 0;
        JsonObject card = req.has("card") && req.get("card").isJsonObject() ? req.getAsJsonObject("card") : null;
        String pan = str(card, "number").replaceAll("\\D", "");
        boolean cardOk = card != null && luhn(pan) && notExpired(str(card, "expiration"));
        String original = str(req, "original_transaction_id"), description = str(req, "description");
        long now = System.currentTimeMillis();

        switch (type) {
            case "CreditSale": case "DebitSale": case "KeyedCardSale": case "CashSale": {
                boolean cash = type.equals("CashSale");
                if (!cash && card == null) return new Reply(400, gatewayError("card required"));
                boolean ok = amount > 0 && (cash || cardOk);
                Txn t = addTxn(m, amount, cash ? "" : pan, description, now, ok);
                idsByClient.put(str(req, "client_transaction_id"), t.id);
                return result(req, ok, t.id, t.id, ok ? amount : 0, t.card_type, t.card_number, t.status);
            }
            case "CreditAuth": case "KeyedCreditAuth": {
                if (card == null) return new Reply(400, gatewayError("card required"));
                boolean ok = amount > 0 && cardOk;
                Auth a = new Auth();
                a.id = "au_" + nextId++;
                a.pan = pan;
                a.amount = amount;
                a.merchant = m;
                if (ok) auths.put(a.id, a);
                idsByClient.put(str(req, "client_transaction_id"), a.id);
                return result(req, ok, a.id, a.id, ok ? amount : 0, cardType(pan), last4(pan), ok ? a.state : "DECLINED");
            }
            case "CreditAuthComplete": {
                Auth a = authOf(m, original);
                int total = amount > 0 ? amount : a == null ? 0 : a.amount;
                boolean ok = a != null && a.state.equals("AUTHORIZED") && total > 0 && total <= a.amount;
                if (!ok) return declined(req, original, a == null ? "" : a.pan);
                a.state = "COMPLETED";
                Txn t = addTxn(m, total, a.pan, description, now, true);
                idsByClient.put(str(req, "client_transaction_id"), t.id);
                return result(req, true, t.id, a.id, total, t.card_type, t.card_number, t.status);
            }
            case "CreditAuthVoid": case "Void": case "CreditSaleVoid": case "DebitSaleVoid": case "CreditAuthCompleteVoid": {
                // A reversal names the lost transaction by the client transaction id it was sent with.
                if (original.isEmpty()) original = idsByClient.getOrDefault(str(req, "client_transaction_id"), "");
                Auth a = authOf(m, original);
                if (type.equals("CreditAuthVoid") || (type.equals("Void") && a != null)) {
                    if (a == null || !a.state.equals("AUTHORIZED")) return declined(req, original, a == null ? "" : a.pan);
                    a.state = "VOIDED";
                    return result(req, true, "vd_" + nextId++, a.id, a.amount, cardType(a.pan), last4(a.pan), a.state);
                }
                Txn t = txnOf(m, original);
                if (t == null || !SETTLED.equals(t.status)) return declined(req, original, t);
                refund(t, t.amount_settled);
                return result(req, true, "vd_" + nextId++, t.id, t.amount_settled, t.card_type, t.card_number, t.status);
            }
            case "CreditRefund": case "DebitRefund": case "CashRefund": case "CreditRefundWithCardReader": {
                if (original.isEmpty() && type.equals("CreditRefundWithCardReader")) {
                    // A refund to the card presented, tied to no earlier sale.
                    if (card == null) return new Reply(400, gatewayError("card required"));
                    boolean ok = amount > 0 && cardOk;
                    return result(req, ok, "rf_" + nextId++, null, ok ? amount : 0, cardType(pan), last4(pan), ok ? REFUNDED : "DECLINED");
                }
                Txn t = txnOf(m, original);
                if (!refundable(t) || amount <= 0 || amount > t.amount_settled - t.amount_refunded) {
                    return declined(req, original, t);
                }
                refund(t, amount);
                return result(req, true, "rf_" + nextId++, t.id, amount, t.card_type, t.card_number, t.status);
            }
            default:
                return new Reply(400, gatewayError("unknown transaction type: " + type));
        }
    }

    private Auth authOf(Merchant m, String id) {
        Auth a = auths.get(id);
        return a != null && a.merchant == m ? a : null;
    }

    private static String last4(String pan) {
        return pan.length() >= 4 ? pan.substring(pan.length() - 4) : pan;
    }

    private Reply declined(JsonObject req, String original, String pan) {
        return result(req, false, "dc_" + nextId++, original, 0, pan.isEmpty() ? "" : cardType(pan), last4(pan), "DECLINED");
    }

    private Reply declined(JsonObject req, String original, Txn t) {
        return t == null ? declined(req, original, "")
                : result(req, false, "dc_" + nextId++, original, 0, t.card_type, t.card_number, "DECLINED");
    }

    private Reply result(JsonObject req, boolean approved, String id, String groupId, int authorized,
                         String cardType, String last4, String status) {
        long seq = nextId++;
        JsonObject body = new JsonObject();
        body.addProperty("approved", approved);
        body.addProperty("response_code", approved ? 0 : DECLINED);
        body.addProperty("transaction_id", id);
        body.addProperty("authorized_amount", authorized);
        body.addProperty("auth_code", approved ? String.format(Locale.US, "%06d", Math.floorMod((id + authorized).hashCode(), 1000000)) : "");
        body.addProperty("invoice_id", "inv_" + seq);
        body.addProperty("transaction_group_id", groupId == null || groupId.isEmpty() ? id : groupId);
        body.addProperty("client_transaction_id", str(req, "client_transaction_id"));
        body.addProperty("clerk_display", approved ? "APPROVED" : "DECLINED");
        body.addProperty("sequence_number", String.valueOf(seq));
        body.addProperty("available_balance", 0);
        body.addProperty("card_type", cardType);
        body.addProperty("card_last4", last4);
        body.addProperty("transaction_status", status);
        return new Reply(200, body);
    }
}
