package com.alnolix.mpos.sdk.utils;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.alnolix.mpos.sdk.callbacks.MCMResponseCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

/**
 * Implementation of the MCM http request using java.net.URLConnection objects
 */
public class URLConnectionImpl implements MCMRequestDelegate {

  /** The Constant TAG. */
  private static final String TAG = URLConnectionImpl.class.getSimpleName();

  /** The Constant HTTP_OK. */
  private static int HTTP_OK = 200;

  /** The Constant ERROR_EXCEPTION. */
  private static int ERROR_EXCEPTION = 9994;

  /** The Constant ERROR_IO. */
  private static int ERROR_IO = 9995;

  /** The Constant ERROR_PROTOCOL. */
  private static int ERROR_PROTOCOL = 9996;

  /** The Constant ERROR_SSL. */
  private static int ERROR_SSL = 9997;

  /** The Constant ERROR_MALFORMED_URL. */
  private static int ERROR_MALFORMED_URL = 9998;

  /** The Constant ERROR_TIMEOUT. */
  private static int ERROR_TIMEOUT = 9999;

  /** Connect timeout in milliseconds. */
  private int connectTimeout = 60 * 1000;

  /** Read timeout in milliseconds. */
  private int readTimeout = 60 * 1000;

  /** Accepts only host names that belong to the payment gateway domain. */
  private final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
    // Both checks must pass: the platform's default verifier must accept the certificate for this
    // host, and the lower-cased host name must also contain the gateway domain text. Any other
    // host fails the handshake even with a valid certificate.
    @Override
    public boolean verify(String hostname, SSLSession session) {
      return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
          && hostname.toLowerCase().contains("paygateway.example");
    }
  };

  /**
   * {@inheritDoc}
   */
  @Override
  public void delete(String url, HashMap<String, String> headers, MCMResponseCallback callback) {
    // Every verb goes through the same task, so a call returns at once and the result comes back
    // only through the callback, on a background thread.
    HttpRequestTask task = new HttpRequestTask("DELETE", url, headers, null, callback);
    task.start();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void get(String url, HashMap<String, String> headers, MCMResponseCallback callback) {
    HttpRequestTask task = new HttpRequestTask("GET", url, headers, null, callback);
    task.start();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void post(String url, HashMap<String, String> headers, String body, MCMResponseCallback callback) {
    // A null or empty body is never written, so this sends a POST with no body.
    HttpRequestTask task = new HttpRequestTask("POST", url, headers, body, callback);
    task.start();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void put(String url, HashMap<String, String> headers, String body, MCMResponseCallback callback) {
    HttpRequestTask task = new HttpRequestTask("PUT", url, headers, body, callback);
    task.start();
  }


  /**
   * The actual operation is executed in an asynchronous task.
   */
  private final class HttpRequestTask extends AsyncTask<Void, Void, Void> {

    private String method;
    private String url;
    private HashMap<String, String> headers;
    private MCMResponseCallback callback;
    private String body;

    HttpRequestTask(String method, String url, HashMap<String, String> headers, String body, MCMResponseCallback callback) {
      this.method = method;
      this.url = url;
      this.headers = headers;
      this.callback = callback;
      this.body = body;
    }

    /**
     * Create a connection for the http or https connection depending on the passed URL scheme
     * 
     * @return A reference to the actual URLConnection object create from the initial URL
     * @throws MalformedURLException The provided URL must be complete in the form: {scheme}://{host}[:port]/
     */
    private URLConnection openConnection() throws MalformedURLException, IOException {

      // Only the scheme of this URL decides later whether the connection is cast to
      // HttpsURLConnection or HttpURLConnection.
      URL url = new URL(this.url);
      URLConnection newConnection = url.openConnection();

      // set some default connection properties
      newConnection.setUseCaches(false);
      newConnection.setDoOutput(!TextUtils.isEmpty(body));
      // These defaults are set before the caller's headers, so a caller header with the same name
      // replaces them.
      newConnection.setRequestProperty("Content-Type", "application/json");
      newConnection.setRequestProperty("Accept", "application/json");
      newConnection.setReadTimeout(readTimeout);
      newConnection.setConnectTimeout(connectTimeout);

      // add the caller's headers
      for (Map.Entry<String, String> header : headers.entrySet()) {
        String headerKey = header.getKey();
        String headerValue = header.getValue();

        newConnection.setRequestProperty(headerKey, headerValue);
      }

      return newConnection;
    }

    /**
     * Read the response from the remote end using the passed InputStream
     * 
     * @param inputStream
     * @return The read content
     * @throws IOException
     */
    private String readStream(InputStream inputStream) throws IOException {
      BufferedReader reader = null;
      StringBuilder response = new StringBuilder();

      // readLine drops line breaks, so a multi-line body comes back joined into one line. A null
      // stream, which getErrorStream returns when there is no error body, reads as an empty body.
      if (inputStream == null) {
        return "";
      }
      reader = new BufferedReader(new InputStreamReader(inputStream));
      String line = null;
      while ((line = reader.readLine()) != null) {
        response.append(line);
      }

      return response.toString();
    }

    /**
     * Do an https request
     * 
     * @return An MCMResponse object
     */
    private MCMResponse doHttpsRequest() {

      MCMResponseBuilder responseBuilder = new MCMResponseBuilder();
      HttpsURLConnection urlConnection = null;

      try {

        urlConnection = (HttpsURLConnection) openConnection();
        // Set the verifier before the first stream or response-code call, because that call opens
        // the connection and runs the handshake.
        urlConnection.setHostnameVerifier(hostnameVerifier);
        urlConnection.setRequestMethod(method);

        // if there's any data we must add them to the connection
        if (!TextUtils.isEmpty(body)) {
          // prepare the connection's output stream
          OutputStream out = urlConnection.getOutputStream();
          // getBytes uses the platform default charset, which is UTF-8 on Android.
          byte[] bytes = body.getBytes();
          out.write(bytes);
          out.flush();
        }

        // send the request and get the response code
        int responseCode = -1;
        // If the first read of the status fails, it is tried once more on the same connection. A
        // second failure goes to the outer catch blocks and is reported by exception type.
        try {
          responseCode = urlConnection.getResponseCode();
        } catch (IOException e) {
          // retry once
          responseCode = urlConnection.getResponseCode();
        }

        // in case of success get the response from the input stream
        InputStream responseBody = null;
        // Any 2xx code, such as 201 or 204, is read from the input stream; other codes from the
        // error stream.
        if (responseCode >= HTTP_OK && responseCode < 300) {
          responseBody = urlConnection.getInputStream();
        } else {
          // in case of error use the error stream
          responseBody = urlConnection.getErrorStream();
        }

        // update response fields
        responseBuilder.setResponseCode(responseCode);
        responseBuilder.setResponse(readStream(responseBody));

      } catch (MalformedURLException e) {
        responseBuilder.setResponseCode(ERROR_MALFORMED_URL);
        responseBuilder.setResponse(null);
      } catch (SocketTimeoutException e) {
        responseBuilder.setResponseCode(ERROR_TIMEOUT);
        responseBuilder.setResponse(null);
      } catch (SSLHandshakeException e) {
        responseBuilder.setResponseCode(ERROR_SSL);
        responseBuilder.setResponse(null);
      } catch (IOException e) {
        responseBuilder.setResponseCode(ERROR_IO);
        responseBuilder.setResponse(null);
      } catch (IllegalStateException e) {
        responseBuilder.setResponseCode(ERROR_EXCEPTION);
        responseBuilder.setResponse(null);
      } catch (Exception e) {
        responseBuilder.setResponseCode(ERROR_EXCEPTION);
        responseBuilder.setResponse(null);
      } finally {
        // Disconnect runs on success and on failure. The response has already been read into a
        // String, so nothing is lost by closing here.
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
      }

      // Every path yields a response. Failures carry one of the 999x codes and a null body, never
      // an exception.
      return responseBuilder.createServerResponse();
    }

    /**
     * Do an http request
     * 
     * @return An MCMResponse object
     */
    private MCMResponse doHttpRequest() {

      MCMResponseBuilder responseBuilder = new MCMResponseBuilder();
      HttpURLConnection urlConnection = null;

      try {

        urlConnection = (HttpURLConnection) openConnection();
        urlConnection.setRequestMethod(method);

        // if there's any data we must add them to the connection
        if (!TextUtils.isEmpty(body)) {

          // prepare the connection's output stream
          OutputStream out = urlConnection.getOutputStream();
          byte[] bytes = body.getBytes();
          out.write(bytes);
          out.flush();
        }

        // send the request and get the response code
        int responseCode = urlConnection.getResponseCode();

        // in case of success get the response from the input stream
        InputStream responseBody = null;
        if (responseCode >= HTTP_OK && responseCode < 300) {
          responseBody = urlConnection.getInputStream();
        } else {
          // in case of error use the error stream
          responseBody = urlConnection.getErrorStream();
        }

        // update response fields
        responseBuilder.setResponseCode(responseCode);
        responseBuilder.setResponse(readStream(responseBody));

      } catch (MalformedURLException e) {
        responseBuilder.setResponseCode(ERROR_MALFORMED_URL);
        responseBuilder.setResponse(null);
      } catch (SocketTimeoutException e) {
        responseBuilder.setResponseCode(ERROR_TIMEOUT);
        responseBuilder.setResponse(null);
      } catch (ProtocolException e) {
        responseBuilder.setResponseCode(ERROR_PROTOCOL);
        responseBuilder.setResponse(null);
      } catch (IOException e) {
        responseBuilder.setResponseCode(ERROR_IO);
        responseBuilder.setResponse(null);
      } catch (Exception e) {
        responseBuilder.setResponseCode(ERROR_EXCEPTION);
        responseBuilder.setResponse(null);
      } finally {
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
      }

      return responseBuilder.createServerResponse();
    }

    /**
     * The actual HTTP/HTTPS request is executed here
     */
    @Override
    protected Void doInBackground(Void... params) {

      MCMResponse response = null;

      if (url.toLowerCase().startsWith("https")) {
        response = doHttpsRequest();
      } else {
        response = doHttpRequest();
      }

      // The callback runs on the worker thread, not the UI thread, and exactly once per task.
      callback.done(response);
      return null;
    }

    /**
     * Start the task using executeOnExecutor if the version is >= HONEYCOMB otherwise using normal execute
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void start() {
      // The thread-pool executor lets several requests run in parallel. Plain execute() runs tasks
      // one at a time from API 11 onward.
      if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } else {
        this.execute();
      }
    }
  }

}
