package com.belredor.gateway;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Catches the notifications of the payment source apps that the user enabled, reads the amount
 * from their text, forwards them to the gateway and, once the server has them, tells the monitor
 * through the MUTATION_DETECTED broadcast.
 */
public class BelredorNotificationListener extends NotificationListenerService {

    /**
     * "Rp 15.000", "Rp10.000,00", "Rp 1.250.000": dots group thousands, a comma starts the cents.
     */
    private static final Pattern RUPIAH = Pattern.compile("Rp\\.?\\s*(\\d{1,3}(?:\\.\\d{3})+|\\d+)(?:,(\\d{1,2}))?",
            Pattern.CASE_INSENSITIVE);

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        PreferencesHelper prefs = new PreferencesHelper(this);
        String packageName = sbn.getPackageName();
        if (!prefs.isPackageEnabled(packageName)) return;

        Bundle extras = sbn.getNotification().extras;
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        if (text == null) text = extras.getCharSequence(Notification.EXTRA_TEXT);
        if (text == null) return;

        String sender = title != null ? title.toString() : "";
        String rawText = text.toString();
        double amount = parseAmount(rawText);
        if (amount <= 0) return;

        ApiClient.postNotify(prefs, packageName, amount, sender, rawText, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                sendBroadcast(new Intent("com.belredor.gateway.MUTATION_DETECTED")
                        .putExtra("package_name", packageName).putExtra("amount", amount)
                        .putExtra("sender", sender).putExtra("raw_text", rawText)
                        .putExtra("time", System.currentTimeMillis()));
            }

            @Override
            public void onError(String error) {
                Log.w("BelredorListener", "Forwarding failed: " + error);
            }
        });
    }

    /**
     * The first Rupiah amount in the text, or 0 when it has none.
     */
    static double parseAmount(String text) {
        Matcher m = RUPIAH.matcher(text);
        if (!m.find()) return 0;
        double amount = Double.parseDouble(m.group(1).replace(".", ""));
        if (m.group(2) != null) amount += Double.parseDouble("0." + m.group(2));
        return amount;
    }
}
