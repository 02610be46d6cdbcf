package com.belredor.gateway;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings in one SharedPreferences file: the merchant's API key, the server URL and the
 * set of payment source packages whose notifications are forwarded (none at first).
 */
public class PreferencesHelper {

    private static final String KEY_API_KEY = "api_key";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_ENABLED_PACKAGES = "enabled_packages";

    private final SharedPreferences prefs;

    public PreferencesHelper(Context context) {
        prefs = context.getSharedPreferences("gateway_prefs", Context.MODE_PRIVATE);
    }

    public String getApiKey() {
        return prefs.getString(KEY_API_KEY, "");
    }

    public void setApiKey(String apiKey) {
        prefs.edit().putString(KEY_API_KEY, apiKey).apply();
    }

    /**
     * Defaults to the fixed address that the setup tab shows and stores.
     */
    public String getServerUrl() {
        return prefs.getString(KEY_SERVER_URL, "https://gateway.example");
    }

    public void setServerUrl(String serverUrl) {
        prefs.edit().putString(KEY_SERVER_URL, serverUrl).apply();
    }

    public boolean isPackageEnabled(String packageName) {
        return prefs.getStringSet(KEY_ENABLED_PACKAGES, new HashSet<>()).contains(packageName);
    }

    /**
     * Enables a disabled package and disables an enabled one. The stored set is copied first,
     * because SharedPreferences must not see its own instance modified.
     */
    public void togglePackage(String packageName) {
        Set<String> enabled = new HashSet<>(prefs.getStringSet(KEY_ENABLED_PACKAGES, new HashSet<>()));
        if (!enabled.remove(packageName)) enabled.add(packageName);
        prefs.edit().putStringSet(KEY_ENABLED_PACKAGES, enabled).apply();
    }
}
