/*
 * Records each request the app sends under /api/v1/mobile/ as one line of method, endpoint, body
 * and status code while passing the call on to the real server at apiUrl. A loopback HttpServer
 * takes each request, repeats it upstream with the same method, Authorization header and body, and
 * returns the upstream status and body unchanged. Requests are logged only after the upstream
 * answer arrives, so each line can include its code. requests filters the log by prefix, and the
 * list is locked because server threads append to it while the test reads it.
 */
package com.brisario;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a loopback forwarder in front of the merchant API stand-in that notes what the app
 * posts ("POST transaction-confirmation {...} -> 200"), so a test can see fire-and-forget calls.
 */
public class ApiRecorder {

    /**
     * Guarded by its own lock, since handler threads append while the test thread reads.
     */
    private final List<String> mRequests = new ArrayList<>();
    private final HttpServer mHttp;

    public ApiRecorder(String apiUrl) throws IOException {
        // Binds to a free loopback port; url reports the port that was chosen.
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mHttp.createContext("/api/v1/mobile/", exchange -> {
            // The endpoint keeps any query string and is appended to apiUrl, so apiUrl must end
            // with a slash.
            String endpoint = exchange.getRequestURI().toString().substring("/api/v1/mobile/".length());
            byte[] body = exchange.getRequestBody().readAllBytes();
            HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl + endpoint).openConnection();
            connection.setRequestMethod(exchange.getRequestMethod());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Authorization is the only request header copied to the upstream call.
            if (auth != null) {
                connection.setRequestProperty("Authorization", auth);
            }
            // Output is turned on only when there is a body to send.
            if (body.length > 0) {
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setDoOutput(true);
                connection.getOutputStream().write(body);
            }
            int code = connection.getResponseCode();
            // For 4xx and 5xx answers the body comes from the error stream, so the app still sees
            // the upstream error body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] answer = in.readAllBytes();
            synchronized (mRequests) {
                mRequests.add(exchange.getRequestMethod() + " " + endpoint + " "
                        + new String(body, StandardCharsets.UTF_8) + " -> " + code);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // Sends the exact length of the upstream answer and passes its status code through
            // unchanged.
            exchange.sendResponseHeaders(code, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        mHttp.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/api/v1/mobile/";
    }

    /** The requests so far whose line starts with the prefix, e.g. "POST transaction-confirmation". */
    public List<String> requests(String prefix) {
        // Copies the matching entries while holding the lock, so the caller gets a list that later
        // requests do not change.
        List<String> found = new ArrayList<>();
        synchronized (mRequests) {
            for (String request : mRequests) {
                if (request.startsWith(prefix)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    public void stop() {
        mHttp.stop(0);
    }
}
