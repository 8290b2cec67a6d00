/*
 * Builds HttpsURLConnection objects for JSON requests and moves request and response bodies
 * through them. A caller creates a connection with createGetConnection or createPostConnection,
 * writes a body with setRequestBody when posting, and reads the reply with getResponseBody. The
 * body helpers skip their work for a null connection, which is what creation returns after any
 * failure.
 */
package com.calrovia.android.ble.core.utils;

import android.text.TextUtils;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;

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

    /**
     * Sets up a TLS context with no client key managers and the platform's default trust managers,
     * then installs a hostname check. Any error is logged and null is returned, so callers must
     * check the result.
     */
    public static HttpsURLConnection createConnection(String url,String method) {
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            KeyManager[] kms = new KeyManager[0];
            sslcontext.init(kms, null, new SecureRandom());
            SSLSocketFactory nssf = sslcontext.getSocketFactory();
            URL httpsUrl = new URL(url);
            HttpsURLConnection connection = (HttpsURLConnection)httpsUrl.openConnection();
            connection.setSSLSocketFactory(nssf);
            // 只接受服务方域名，且证书须与主机名匹配
            connection.setHostnameVerifier((hostname, session) -> {
                if(TextUtils.isEmpty(hostname)) {
                    return false;
                } else {
                    return (hostname.contains("healthband") || hostname.contains("vitalcloud"))
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestMethod(method);
            connection.setDoInput(true);
            // Output is enabled only for POST, so the getOutputStream call in setRequestBody needs
            // a connection made by createPostConnection.
            if("POST".equalsIgnoreCase(method)) {
                connection.setDoOutput(true);
            }
            return connection;
        } catch (Exception e) {
            Log.e(EventType.NET, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            return null;
        }
    }

    public static HttpsURLConnection createPostConnection(String url) {
        Log.i(EventType.NET, "request url = " + url + ";method = " + "post");
        return createConnection(url, "POST");
    }

    public static HttpsURLConnection createGetConnection(String url) {
        Log.i(EventType.NET, "request url = " + url + ";method = " + "get");
        return createConnection(url, "GET");
    }

    /**
     * Writes body.toString() encoded in the platform default charset. The stream is closed
     * afterwards, so a connection takes one body. IO errors are logged, not thrown.
     */
    public static void setRequestBody(HttpsURLConnection connection, Object body) {
        if(connection != null && body != null) {
            try {
                OutputStream outputStream = connection.getOutputStream();
                setBytesToStream(outputStream, body.toString().getBytes());
            } catch (IOException e) {
                Log.e(EventType.NET, Optional.ofNullable(e.getMessage()).orElse("stream error"));
            }
        }
    }

    public static String getResponseBody(HttpsURLConnection connection) {
        if(connection == null) {
            return null;
        } else {
            InputStream inputStream;
            try {
                // getInputStream throws for HTTP error statuses, so the error stream is read
                // instead and the server's error body is still returned.
                inputStream = connection.getInputStream();
            } catch (IOException e) {
                inputStream = connection.getErrorStream();
            }
            // No error stream either: the request got no HTTP response at all.
            if (inputStream == null) {
                return null;
            }
            String response = null;
            try {
                // Bytes are decoded with the platform default charset; a read failure leaves the
                // result null.
                response = new String(getBytesFromStream(inputStream));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }
    }

    /**
     * Copies in 1024-byte chunks and then flushes; the target stream is closed even if writing
     * fails.
     */
    private static void setBytesToStream(OutputStream stream, byte[] data) throws IOException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        byte[] buffer = new byte[1024];

        int len;
        try {
            while((len = inputStream.read(buffer)) != -1) {
                stream.write(buffer, 0, len);
            }

            stream.flush();
        } finally {
            stream.close();
        }
        inputStream.close();
    }

    /**
     * Reads to the end of the stream and closes the source in every case.
     */
    private static byte[] getBytesFromStream(InputStream stream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        int len;
        try {
            while((len = stream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        } finally {
            stream.close();
        }

        byte[] data = outputStream.toByteArray();
        outputStream.close();
        return data;
    }
}
