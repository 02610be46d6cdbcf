/*
 * Sends the app's HTTP requests to the gateway server and hands each outcome back on the main
 * thread. The public calls each fix a method, a path and an optional JSON body, then funnel into
 * request. request reads the base URL and API key on the caller's thread, does the exchange on a
 * new thread and posts one callback through a main-looper Handler. read drains a response stream
 * into a UTF-8 string.
 */
package com.belredor.gateway;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the merchant's gateway server over HTTP. Each call runs on its own background thread
 * and reports back on the main thread. The base URL is the stored server URL, or the JVM system
 * property "gateway.url" where that is set.
 */
public class ApiClient {

    /**
     * Exactly one of these runs per request, on the main thread, except postNotify's early body
     * error, which calls onError directly on the caller's thread.
     */
    public interface ApiCallback {
        void onSuccess(JSONObject data);
        void onError(String error);
    }

    public static void getDashboard(PreferencesHelper prefs, ApiCallback callback) {
        request(prefs, "GET", "/api/dashboard", null, callback);
    }

    public static void getMutations(PreferencesHelper prefs, ApiCallback callback) {
        request(prefs, "GET", "/api/mutations", null, callback);
    }

    public static void getInvoices(PreferencesHelper prefs, ApiCallback callback) {
        request(prefs, "GET", "/api/invoices", null, callback);
    }

    public static void confirmInvoiceManual(PreferencesHelper prefs, String transactionId, ApiCallback callback) {
        // Uri.encode escapes characters such as '/' so the id stays one path segment; the empty
        // JSONObject still makes request write a body, so the POST sends "{}".
        request(prefs, "POST", "/api/invoices/" + Uri.encode(transactionId) + "/confirm", new JSONObject(), callback);
    }

    public static void postNotify(PreferencesHelper prefs, String packageName, double amount, String sender,
                                  String rawText, ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("package_name", packageName);
            body.put("amount", amount);
            body.put("sender", sender);
            body.put("raw_text", rawText);
        } catch (JSONException e) {
            callback.onError(e.getMessage());
            return;
        }
        request(prefs, "POST", "/api/notify", body, callback);
    }

    /**
     * A failed connection, a non-2xx answer (with the server's "message" when it sends one) or a
     * body that is not a JSON object ends in onError.
     */
    private static void request(PreferencesHelper prefs, String method, String path, JSONObject body,
                                ApiCallback callback) {
        // When set, the system property wins over the stored URL; trailing slashes are stripped so
        // that a base ending in "//" joined with "/api/dashboard" gets exactly one slash between
        // them.
        String base = System.getProperty("gateway.url", prefs.getServerUrl()).replaceAll("/+$", "");
        String apiKey = prefs.getApiKey();
        // Created on the caller's thread but bound to the main looper, so callbacks land on the
        // main thread whoever called.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            JSONObject result = null;
            String error;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod(method);
                conn.setRequestProperty("X-API-Key", apiKey);
                conn.setRequestProperty("Accept", "application/json");
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = conn.getResponseCode();
                // Statuses of 400 and up carry their body on the error stream, which may be null;
                // read then returns "" and the parse below fails.
                String text = read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
                JSONObject json = null;
                try {
                    json = new JSONObject(text);
                } catch (JSONException ignored) {}
                // Any status outside 200 to 299 is an error even with a valid JSON body; the
                // server's "message" replaces "HTTP <code>", e.g. a 401 reports its own sentence.
                if (code < 200 || code >= 300) {
                    error = json != null && json.has("message") ? json.optString("message") : "HTTP " + code;
                } else if (json == null) {
                    error = "Respons server bukan JSON";
                } else {
                    result = json;
                    error = null;
                }
            } catch (IOException | RuntimeException e) {
                error = "Tidak dapat terhubung ke server: " + e.getMessage();
            }
            // Copied into effectively final locals because the lambda cannot capture the
            // reassigned result and error.
            JSONObject data = result;
            String message = error;
            main.post(() -> {
                if (data != null) callback.onSuccess(data);
                else callback.onError(message);
            });
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = stream.read(chunk)) != -1; ) buf.write(chunk, 0, n);
            return buf.toString("UTF-8");
        }
    }
}
