/*
 * Sends one form-encoded POST over HttpURLConnection and returns the body as a UTF-8 string. The
 * only shared state is the mutable static baseUrl, which every call prefixes to its relative path,
 * so changing it redirects all later calls. Failures of any kind are logged as a warning through
 * BleLogger and returned as null; nothing is thrown to the caller.
 */
package com.albeto.sdk.proto;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Form posts to the BLE SDK's licence and statistics server for HttpUtils.
 */
public class HttpHelper {
    /**
     * Scheme and host that HttpUtils' relative paths are resolved against.
     */
    public static String baseUrl = "https://licence.vendor.example";

    public static final int TIMEOUT_MS = 10_000;

    /**
     * Posts params form-encoded to baseUrl + url. Returns the response body, or null when the
     * request fails or the server answers with an error status.
     */
    public static String postForm(Context context, String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            Uri.Builder form = new Uri.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            // getEncodedQuery gives null when params is empty, which becomes a zero-length body.
            String encoded = form.build().getEncodedQuery();
            byte[] body = (encoded == null ? "" : encoded).getBytes(StandardCharsets.UTF_8);
            // baseUrl and url are joined as plain strings, so url must begin with a slash.
            connection = (HttpURLConnection) new URL(baseUrl + url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The output stream is closed before the response code is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Only 200 counts as success; other 2xx codes also give null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                BleLogger.warn("HttpHelper", "postForm " + url + " -> HTTP " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    response.write(buffer, 0, read);
                }
                return response.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Exception e) {
            BleLogger.warn("HttpHelper", e, "postForm " + url + " failed");
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including both early null returns.
                connection.disconnect();
            }
        }
    }
}
