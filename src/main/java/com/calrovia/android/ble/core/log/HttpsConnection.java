/*
 * Builds HttpsURLConnection objects for JSON requests and writes and reads their bodies. A
 * connection gets a TLS context and a hostname verifier that only accepts hosts containing one of
 * two fixed substrings. createConnection logs any failure and returns null. setRequestBody and
 * getResponseBody tolerate a null connection, so the usual chain is create, then setRequestBody
 * for POST, then getResponseBody. Writing the body closes the output stream, and reading falls
 * back to the error stream so that the bodies of HTTP error replies are still returned.
 */
package com.calrovia.android.ble.core.log;

import android.text.TextUtils;

import com.annimon.stream.Optional;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HttpsConnection {

    public static HttpsURLConnection createConnection(String url, String method) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            KeyManager[] keyManagers = new KeyManager[0];
            // An empty key-manager array sends no client certificate, and null trust managers make
            // the context use the platform's default trust managers.
            sslContext.init(keyManagers, null, new SecureRandom());
            SSLSocketFactory socketFactory = sslContext.getSocketFactory();
            HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
            con.setSSLSocketFactory(socketFactory);
            // A host passes only if it is non-empty, contains one of the two substrings, and also
            // passes the default verifier.
            con.setHostnameVerifier((hostname, session) -> {
                if (TextUtils.isEmpty(hostname)) {
                    return false;
                }
                return (hostname.contains("vendor-one.example") || hostname.contains("vendor-two.example"))
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            });
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            con.setRequestMethod(method);
            con.setDoInput(true);
            // Only POST connections enable output, which getOutputStream in setRequestBody needs.
            if ("POST".equalsIgnoreCase(method)) {
                con.setDoOutput(true);
            }
            return con;
        } catch (Exception e) {
            // An exception with a null message is logged with a fixed placeholder text instead.
            Log.e(EventType.NET, Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
        return null;
    }

    public static HttpsURLConnection createPostConnection(String url) {
        return createConnection(url, "POST");
    }

    public static HttpsURLConnection createGetConnection(String url) {
        return createConnection(url, "GET");
    }

    public static void setRequestBody(HttpsURLConnection connection, Object object) {
        if (connection == null || object == null) {
            return;
        }
        try {
            OutputStream outputStream = connection.getOutputStream();
            // The body is the object's toString text, so callers pass JSON text or an object whose
            // toString produces it.
            setBytesToStream(outputStream, object.toString().getBytes());
        } catch (IOException e) {
            Log.e(EventType.NET, Optional.ofNullable(e.getMessage()).orElse("stream error"));
        }
    }

    public static String getResponseBody(HttpsURLConnection connection) {
        if (connection == null) {
            return null;
        }
        String response = null;
        InputStream inputStream;
        try {
            // HttpURLConnection throws IOException here for HTTP error statuses, and the reply
            // body then sits in the error stream.
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            inputStream = connection.getErrorStream();
        }
        // No error stream either: the request got no HTTP response at all.
        if (inputStream == null) {
            return null;
        }
        try {
            // If reading fails, the stack trace is printed and null is returned.
            response = new String(getBytesFromStream(inputStream));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Copies the bytes in 1024-byte chunks and always closes the output stream, which completes
     * the request body, so a body can be written only once per connection.
     */
    private static void setBytesToStream(OutputStream outputStream, byte[] bytes) throws IOException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
        } finally {
            outputStream.close();
        }
        inputStream.close();
    }

    /**
     * Reads until end of stream in 1024-byte chunks, and the input stream is closed even if a read
     * fails.
     */
    private static byte[] getBytesFromStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        } finally {
            inputStream.close();
        }
        byte[] bytes = outputStream.toByteArray();
        outputStream.close();
        return bytes;
    }

}
