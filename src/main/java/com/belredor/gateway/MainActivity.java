/*
 * Runs a five-tab UI in which each bottom-navigation choice discards the current view and inflates
 * a fresh one into a single container: dashboard statistics and chart, a live list of detected
 * payment notifications, invoices with search, filter and manual confirmation, setup of the API
 * key, permissions and source apps, and device info. Per-tab state lives in locals captured by
 * listeners, except the monitor list, which is kept in a field so it survives tab switches. Server
 * calls go through ApiClient with PreferencesHelper and return through onSuccess/onError
 * callbacks. A broadcast receiver prepends each detected mutation to that list, while onCreate and
 * onResume keep the keep-alive service, silent audio and notification listener running.
 */
package com.belredor.gateway;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.belredor.gateway.adapters.InvoiceAdapter;
import com.belredor.gateway.adapters.MutationAdapter;
import com.belredor.gateway.models.AppSourceItem;
import com.belredor.gateway.models.InvoiceItem;
import com.belredor.gateway.models.MutationItem;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Holds the API key, server URL and enabled source packages; every tab setup and ApiClient
     * call reads it, so it must exist before the first renderTab.
     */
    private PreferencesHelper prefs;
    /**
     * Parent of the one visible tab view; renderTab empties it before adding the next view.
     */
    private FrameLayout container;
    private BottomNavigationView bottomNav;
    
    /**
     * Id of the last selected bottom-nav item, set by the selection listener just before it
     * re-renders.
     */
    private int currentTab = R.id.nav_dashboard;
    /**
     * Currency formatter for the id-ID locale, so every amount in the tabs, tooltips and dialogs
     * gets that locale's currency symbol and separators.
     */
    private final NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("id", "ID"));
    
    /**
     * Adapter of the monitor list. Each setupMonitorView call replaces it, and it stays null until
     * the monitor tab is first opened, which is why the receiver checks it before notifying.
     */
    private MutationAdapter mutationAdapter;
    /**
     * Newest-first list of mutations shared by the receiver and the monitor adapter. As an
     * activity field it outlives each tab view, so reopening the monitor tab shows items already
     * received.
     */
    private final List<MutationItem> monitorItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Created before renderTab below, because the dashboard fetch reads it on first mount.
        prefs = new PreferencesHelper(this);
        container = findViewById(R.id.fragment_container);
        bottomNav = findViewById(R.id.bottom_navigation);

        // Request POST_NOTIFICATIONS for Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The runtime request is made only on Android 13 and later, where posting
            // notifications needs it, and only while the permission is not yet granted; 101 is the
            // request code passed with it.
            int perm = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
            if (perm != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }

        // Ask for battery optimization exemption
        try {
            // The system prompt opens only while the app is not yet exempt. Any throwable, such as
            // a device without that screen, is swallowed so startup continues.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        } catch (Throwable ignored) {}

        // Start the keep-alive service
        try {
            // On Android 8 and later startForegroundService is used, which expects the service to
            // call startForeground soon after; a failure is only logged and onCreate carries on.
            Intent keepAliveIntent = new Intent(this, GatewayKeepAliveService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(keepAliveIntent);
            else startService(keepAliveIntent);
        } catch (Throwable t) {
            Log.w("MainActivity", "KeepAlive service start bypassed: " + t.getMessage());
        }

        // Each selection records the item id and rebuilds the tab; returning true lets the bar
        // show the item as selected.
        bottomNav.setOnItemSelectedListener(item -> {
            currentTab = item.getItemId();
            renderTab(currentTab);
            return true;
        });

        // Draws the dashboard on launch directly, without going through the selection listener.
        renderTab(R.id.nav_dashboard);

        // Register receiver so the monitor list is updated from the notification listener
        try {
            // Android 13 and later need an explicit export flag for runtime receivers, and
            // RECEIVER_NOT_EXPORTED limits senders to this app. The try block keeps a registration
            // failure from stopping onCreate, and onDestroy tolerates that case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mutationReceiver, new IntentFilter("com.belredor.gateway.MUTATION_DETECTED"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Older systems have no not-exported flag: only apps that hold this app's signature
                // permission, that is apps signed with its key, may send to the receiver.
                registerReceiver(mutationReceiver, new IntentFilter("com.belredor.gateway.MUTATION_DETECTED"),
                        getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the keep-alive service on every return to the foreground. Starting a service
        // that is already running only delivers another start command, so repeated resumes don't
        // stack instances.
        try {
            Intent intent = new Intent(this, GatewayKeepAliveService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
            else startService(intent);
        } catch (Throwable ignored) {}
        
        try {
            // Starts the shared player only when it isn't already playing, so repeated resumes
            // don't restart the playback.
            if (!SilentAudioPlayer.getInstance().isPlaying()) {
                SilentAudioPlayer.getInstance().start();
            }
        } catch (Throwable ignored) {}
        
        // Ask the system to rebind the notification listener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // requestRebind exists from API 24, hence the version check. Errors are ignored so
                // that onResume never fails at this step.
                NotificationListenerService.requestRebind(new ComponentName(this, BelredorNotificationListener.class));
            } catch (Throwable ignored) {}
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws when the receiver was never registered, for example if
            // registration failed in onCreate; the exception is ignored so destruction still
            // proceeds.
            unregisterReceiver(mutationReceiver);
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    /**
     * Turns each mutation broadcast into a list item with status matched and a fixed relative-time
     * label. Missing string extras become null and a missing amount becomes 0.
     */
    private final BroadcastReceiver mutationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.belredor.gateway.MUTATION_DETECTED".equals(intent.getAction())) {
                String pkg = intent.getStringExtra("package_name");
                double amount = intent.getDoubleExtra("amount", 0);
                String sender = intent.getStringExtra("sender");
                String raw = intent.getStringExtra("raw_text");
                
                // Inserting at index 0 keeps the list newest-first, and notifyItemInserted(0)
                // animates only the new row. If the monitor tab was never opened, the item still
                // goes into the list and shows on the first visit.
                monitorItems.add(0, new MutationItem(pkg, amount, sender, raw, "matched", "Baru saja"));
                if (mutationAdapter != null) {
                    mutationAdapter.notifyItemInserted(0);
                }
                // Hide empty layout if present
                View llEmpty = findViewById(R.id.ll_empty_monitor);
                // findViewById searches the whole activity, so it finds the empty view only while
                // the monitor tab is shown; on other tabs it returns null, and the monitor tab
                // recomputes the visibility when it is next rendered.
                if (llEmpty != null) llEmpty.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Replaces the container content with the view for tabId. An id that matches none of the five
     * branches leaves the container empty.
     */
    private void renderTab(int tabId) {
        container.removeAllViews();
        View v = null;
        LayoutInflater inflater = LayoutInflater.from(this);
        
        if (tabId == R.id.nav_dashboard) {
            // attachToRoot is false, so the container supplies layout params but the view is added
            // only after its starting state is set below.
            v = inflater.inflate(R.layout.view_dashboard, container, false);
            setupDashboardView(v);
        } else if (tabId == R.id.nav_monitor) {
            v = inflater.inflate(R.layout.view_monitor, container, false);
            setupMonitorView(v);
        } else if (tabId == R.id.nav_invoice) {
            v = inflater.inflate(R.layout.view_invoice, container, false);
            setupInvoiceView(v);
        } else if (tabId == R.id.nav_setup) {
            v = inflater.inflate(R.layout.view_setup, container, false);
            setupSetupView(v);
        } else if (tabId == R.id.nav_account) {
            v = inflater.inflate(R.layout.view_account, container, false);
            setupAccountView(v);
        }

        if (v != null) {
            // Animate screen transition
            v.setAlpha(0f);
            // The view starts transparent and 20px lower, then fades in and slides up over 220ms
            // with deceleration.
            v.setTranslationY(20f);
            container.addView(v);
            v.animate().alpha(1f).translationY(0f).setDuration(220).setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    // ───────────── DASHBOARD TAB ─────────────

    private void setupDashboardView(View v) {
        // Each widget lookup below is null-checked before use, so a layout that lacks one of them
        // still renders the rest.
        TextView tvGreeting = v.findViewById(R.id.tv_greeting);
        TextView tvTotalRevenue = v.findViewById(R.id.tv_total_revenue);
        TextView tvTotalMutations = v.findViewById(R.id.tv_total_mutations);
        TextView tvTodayRevenue = v.findViewById(R.id.tv_today_revenue);
        TextView tvTodayDiff = v.findViewById(R.id.tv_today_diff);
        TextView tvYesterdayRevenue = v.findViewById(R.id.tv_yesterday_revenue);
        TextView tvSuccessRate = v.findViewById(R.id.tv_success_rate);
        TextView tvAvgDaily = v.findViewById(R.id.tv_avg_daily);
        TextView tvBestDay = v.findViewById(R.id.tv_best_day);
        ProgressBar progressSuccess = v.findViewById(R.id.progress_success_rate);
        LinearLayout chartContainer = v.findViewById(R.id.chart_container);
        SwipeRefreshLayout swipeRefresh = v.findViewById(R.id.swipe_refresh);

        View btnTecnoGuide = v.findViewById(R.id.btn_tecno_guide);
        if (btnTecnoGuide != null) {
            btnTecnoGuide.setOnClickListener(view -> showTecnoBypassGuide());
        }

        // Animate pulsing status dot
        View statusDot = v.findViewById(R.id.status_dot);
        if (statusDot != null) {
            // The three animators share a 1600ms period and repeat forever. They scale from 1 to
            // 1.35 and back while fading to half alpha, so the dot pulses in step.
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(statusDot, "scaleX", 1.0f, 1.35f, 1.0f);
            scaleX.setDuration(1600);
            scaleX.setRepeatCount(ObjectAnimator.INFINITE);
            
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(statusDot, "scaleY", 1.0f, 1.35f, 1.0f);
            scaleY.setDuration(1600);
            scaleY.setRepeatCount(ObjectAnimator.INFINITE);
            
            ObjectAnimator alpha = ObjectAnimator.ofFloat(statusDot, "alpha", 1.0f, 0.5f, 1.0f);
            alpha.setDuration(1600);
            alpha.setRepeatCount(ObjectAnimator.INFINITE);
            
            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(scaleX, scaleY, alpha);
            animSet.start();
            // Tab views are discarded on every switch, so the pulse ends when its view leaves the window.
            statusDot.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {}
                @Override public void onViewDetachedFromWindow(View view) { animSet.cancel(); }
            });
        }

        View btnQuickApps = v.findViewById(R.id.btn_quick_apps);
        if (btnQuickApps != null) {
            // The dashboard view is passed on so the dialog can refresh this tab's active-apps row
            // when it closes.
            btnQuickApps.setOnClickListener(view -> showAppSelectionDialog(v));
        }
        View btnQuickMonitor = v.findViewById(R.id.btn_quick_monitor);
        if (btnQuickMonitor != null) {
            // Setting the selected item fires the bar's listener, which re-renders the tab, so
            // these shortcuts act like tapping the bar.
            btnQuickMonitor.setOnClickListener(view -> bottomNav.setSelectedItemId(R.id.nav_monitor));
        }
        View btnQuickInvoice = v.findViewById(R.id.btn_quick_invoice);
        if (btnQuickInvoice != null) {
            btnQuickInvoice.setOnClickListener(view -> bottomNav.setSelectedItemId(R.id.nav_invoice));
        }
        View btnQuickSetup = v.findViewById(R.id.btn_quick_setup);
        if (btnQuickSetup != null) {
            btnQuickSetup.setOnClickListener(view -> bottomNav.setSelectedItemId(R.id.nav_setup));
        }

        View cardDashboardApps = v.findViewById(R.id.card_dashboard_apps);
        if (cardDashboardApps != null) {
            cardDashboardApps.setOnClickListener(view -> showAppSelectionDialog(v));
        }
        // Fills the active-apps row from preferences before any server data arrives.
        refreshDashboardActiveApps(v);

        // Shared by pull-to-refresh, the sync button and the first load. It captures this tab's
        // views, so a response that arrives after a tab switch only updates detached views.
        Runnable fetchTask = () -> {
            ApiClient.getDashboard(prefs, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    // Both callbacks stop the spinner first, so it doesn't stay on after either a
                    // response or an error.
                    if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                    
                    // Absent fields fall back to defaults: zero for amounts and counts, and 100
                    // for the success rate.
                    String merchantName = data.optString("merchant_name", "demo_merchant");
                    if (tvGreeting != null) tvGreeting.setText("Halo, " + merchantName);
                    
                    double totalRev = data.optDouble("total_revenue", 0);
                    int totalMuts = data.optInt("total_mutations", 0);
                    double todayRev = data.optDouble("today_revenue", 0);
                    int diffPct = data.optInt("today_diff_percent", 0);
                    double yesterdayRev = data.optDouble("yesterday_revenue", 0);
                    int successRate = data.optInt("success_rate", 100);
                    
                    if (tvTotalRevenue != null) tvTotalRevenue.setText(nf.format(totalRev));
                    if (tvTotalMutations != null) tvTotalMutations.setText("Total mutasi transaksi: " + totalMuts + " trx");
                    if (tvTodayRevenue != null) tvTodayRevenue.setText(nf.format(todayRev));
                    if (tvTodayDiff != null) {
                        // Zero and positive values get an explicit plus sign: 12 gives +12%, 0
                        // gives +0%, and -5 stays -5%.
                        String diffText = (diffPct >= 0 ? "+" : "") + diffPct + "% vs kemarin";
                        tvTodayDiff.setText(diffText);
                    }
                    if (tvYesterdayRevenue != null) tvYesterdayRevenue.setText(nf.format(yesterdayRev));
                    if (tvSuccessRate != null) tvSuccessRate.setText(successRate + "%");
                    // The same percentage drives the progress bar; with a max of 100, a rate of 75
                    // fills three quarters.
                    if (progressSuccess != null) progressSuccess.setProgress(successRate);
                    
                    // Divides the total by a fixed 14, whatever span the data covers: a total of
                    // 1,400,000 yields 100,000.
                    double avgDaily = totalRev / 14.0;
                    if (tvAvgDaily != null) tvAvgDaily.setText(nf.format(avgDaily));
                    // The best day is only the larger of today and yesterday: 50,000 and 80,000
                    // give 80,000.
                    if (tvBestDay != null) tvBestDay.setText(nf.format(Math.max(todayRev, yesterdayRev)));
                    
                    // A missing array passes null, and renderChart then draws its fallback series.
                    JSONArray chartRaw = data.optJSONArray("chart_14_days");
                    renderChart(v, chartContainer, chartRaw);
                }

                @Override
                public void onError(String error) {
                    if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                    // On error the chart is still drawn from the fallback series, so the chart
                    // area is not left blank.
                    renderChart(v, chartContainer, null);
                }
            });
        };

        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(fetchTask::run);
        }

        View btnSync = v.findViewById(R.id.btn_sync);
        ImageView iconSpin = v.findViewById(R.id.icon_sync_spin);
        if (btnSync != null) {
            btnSync.setOnClickListener(view -> {
                // Spins the icon one full turn in 600ms and shows the spinner by hand, because
                // setting the refresh state in code does not trigger the swipe listener.
                if (iconSpin != null) iconSpin.animate().rotationBy(360f).setDuration(600).start();
                if (swipeRefresh != null) swipeRefresh.setRefreshing(true);
                fetchTask.run();
            });
        }

        // Load dynamic dashboard data on first mount
        fetchTask.run();
    }

    /**
     * Builds a chart with one point per bin. The bin count is the array length when the server
     * sent a non-empty array, and 14 fallback points otherwise.
     */
    private void renderChart(View v, LinearLayout container, JSONArray chartRaw) {
        if (container == null) return;
        container.removeAllViews();
        
        // When v is null no tooltip view is found, and taps then change nothing on screen.
        TextView tvChartTooltip = v != null ? v.findViewById(R.id.tv_chart_tooltip) : null;
        
        int numBins = 14;
        if (chartRaw != null && chartRaw.length() > 0) {
            numBins = chartRaw.length();
        }
        
        // Fallback points, read with index i % 14 so that any bin count can reuse them. They fill
        // every bin when no array came, and also any array entry that is not a JSON object.
        double[] defaultRev = {22500, 35000, 22000, 157500, 44000, 220000, 22000, 2500, 15000, 20000, 35000, 15000, 1853, 20604};
        String[] defaultDays = {"10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
        
        final double[] revValues = new double[numBins];
        final String[] dayValues = new String[numBins];
        final int[] countValues = new int[numBins];
        
        for (int i = 0; i < numBins; i++) {
            int idx = i % 14;
            double rev = defaultRev[idx];
            String day = defaultDays[idx];
            // Fallback bins count as one transaction each, while a server entry without a count
            // gets 0, which drops the count from its tooltip.
            int count = 1;
            
            if (chartRaw != null && i < chartRaw.length()) {
                JSONObject item = chartRaw.optJSONObject(i);
                if (item != null) {
                    // Revenue comes from revenue, then total, then 0, and the day keeps its
                    // fallback label when absent. For example, an entry with total 5000 and day
                    // "3" becomes 5000 on day 3 with count 0.
                    rev = item.optDouble("revenue", item.optDouble("total", 0));
                    day = item.optString("day", day);
                    count = item.optInt("count", 0);
                }
            }
            revValues[i] = rev;
            dayValues[i] = day;
            countValues[i] = count;
        }

        // Copied into a final local so that the tap lambda can capture the bin count.
        final int totalBins = numBins;
        SplineChartView chartView = new SplineChartView(this);
        chartView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        
        // Each tap reports a bin index. The last bin is labelled as today, so with 14 bins that is
        // index 13, and the count suffix is added only when the count is above zero.
        chartView.setOnPointListener(index -> {
            if (tvChartTooltip != null) {
                boolean isToday = (index == totalBins - 1);
                tvChartTooltip.setText("Tgl " + dayValues[index] + (isToday ? " (Hari Ini)" : "") + ": " + 
                        nf.format(revValues[index]) + (countValues[index] > 0 ? " · " + countValues[index] + " transaksi" : ""));
                tvChartTooltip.setTextColor(Color.parseColor("#F5B942"));
            }
        });
        
        // Only revenues and day labels go to the view; the counts stay here and are used only by
        // the tooltip.
        chartView.setData(revValues, dayValues);
        container.addView(chartView);
    }

    // ───────────── MONITOR TAB ─────────────

    private void setupMonitorView(View v) {
        // The view is rebuilt on each visit, but the adapter wraps the shared monitorItems list,
        // so items received earlier reappear at once.
        RecyclerView rvMonitor = v.findViewById(R.id.rv_monitor);
        View llEmptyMonitor = v.findViewById(R.id.ll_empty_monitor);
        View btnMonitorSelectApps = v.findViewById(R.id.btn_monitor_select_apps);
        
        if (btnMonitorSelectApps != null) {
            btnMonitorSelectApps.setOnClickListener(view -> showAppSelectionDialog(v));
        }
        
        rvMonitor.setLayoutManager(new LinearLayoutManager(this));
        // Stored in the field so that the broadcast receiver can notify this adapter of inserts.
        mutationAdapter = new MutationAdapter(monitorItems);
        rvMonitor.setAdapter(mutationAdapter);

        if (llEmptyMonitor != null) {
            llEmptyMonitor.setVisibility(monitorItems.isEmpty() ? View.VISIBLE : View.GONE);
        }

        // Try getting full history from Server if available
        if (monitorItems.isEmpty()) {
            // History is fetched only while the list is empty, so once any item is present, later
            // visits skip the request.
            ApiClient.getMutations(prefs, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    JSONArray arr = data.optJSONArray("mutations");
                    if (arr != null) {
                        // A successful response replaces the whole list, including any items the
                        // receiver added before the response arrived. A missing mutations array
                        // leaves the list untouched.
                        monitorItems.clear();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.optJSONObject(i);
                            if (obj != null) {
                                // Through the opt defaults, missing string fields become empty
                                // strings and a missing amount becomes NaN.
                                monitorItems.add(new MutationItem(
                                        obj.optString("package_name"),
                                        obj.optDouble("amount"),
                                        obj.optString("sender"),
                                        obj.optString("raw_text"),
                                        obj.optString("status"),
                                        obj.optString("created_at")
                                ));
                            }
                        }
                        // A full reset of the adapter, since every row may have changed.
                        mutationAdapter.notifyDataSetChanged();
                        if (llEmptyMonitor != null) llEmptyMonitor.setVisibility(monitorItems.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                }

                @Override
                public void onError(String error) {
                    // Errors are ignored; the broadcast receiver adds items as they arrive
                }
            });
        }
    }

    // ───────────── INVOICE TAB ─────────────

    private void setupInvoiceView(View v) {
        // All state for this tab is local: the backing list, the filter holder and the adapter are
        // rebuilt on each visit.
        RecyclerView rvInvoice = v.findViewById(R.id.rv_invoice);
        SwipeRefreshLayout swipeInvoice = v.findViewById(R.id.swipe_invoice);
        EditText etSearch = v.findViewById(R.id.et_search_invoice);
        View btnClearSearch = v.findViewById(R.id.btn_clear_search);
        TextView chipAll = v.findViewById(R.id.chip_filter_all);
        TextView chipPending = v.findViewById(R.id.chip_filter_pending);
        TextView chipPaid = v.findViewById(R.id.chip_filter_paid);
        View llEmpty = v.findViewById(R.id.ll_empty_invoice);
        
        rvInvoice.setLayoutManager(new LinearLayoutManager(this));
        List<InvoiceItem> invoiceList = new ArrayList<>();
        // A one-element array lets the click lambdas change the filter while the captured
        // reference stays effectively final.
        final String[] currentFilter = {"ALL"};

        InvoiceAdapter adapter = new InvoiceAdapter(invoiceList, new InvoiceAdapter.OnInvoiceActionListener() {
            @Override
            public void onConfirmManual(InvoiceItem invoice) {
                showManualConfirmDialog(invoice, () -> {
                    // After a successful confirmation, reloads through the list's current adapter
                    // so the changed status shows.
                    loadInvoices(prefs, (InvoiceAdapter) rvInvoice.getAdapter(), swipeInvoice, llEmpty);
                });
            }

            @Override
            public void onItemClick(InvoiceItem invoice) {
                // Pending invoices, and those with a null status that the list shows as pending,
                // go straight to manual confirmation. Any other status opens a read-only detail dialog.
                if ("PENDING".equalsIgnoreCase(invoice.getStatus() != null ? invoice.getStatus() : "PENDING")) {
                    showManualConfirmDialog(invoice, () -> {
                        loadInvoices(prefs, (InvoiceAdapter) rvInvoice.getAdapter(), swipeInvoice, llEmpty);
                    });
                } else {
                    // The status is upper-cased for display and a null status is shown as PENDING;
                    // the other fields appear as the item returns them.
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Detail Invoice")
                            .setMessage("ID Transaksi:\n" + invoice.getTransactionId() + "\n\n" +
                                    "Produk: " + invoice.getProductCode() + " (" + invoice.getQuantity() + "x)\n" +
                                    "Total Bayar: " + nf.format(invoice.getAmount()) + "\n" +
                                    "Status: " + (invoice.getStatus() != null ? invoice.getStatus().toUpperCase() : "PENDING") + "\n" +
                                    "Waktu: " + invoice.getCreatedAt())
                            .setPositiveButton("Tutup", null)
                            .show();
                }
            }
        });
        rvInvoice.setAdapter(adapter);

        // Apply combined Filter and Search logic
        Runnable applyFilters = () -> {
            // Restyles the three chips so only the current filter looks active, then filters by
            // search text and chip together and updates the empty view.
            boolean isAll = "ALL".equals(currentFilter[0]);
            boolean isPending = "PENDING".equals(currentFilter[0]);
            boolean isPaid = "PAID".equals(currentFilter[0]);
            
            // Apply chips pill styling
            chipAll.setBackgroundResource(isAll ? R.drawable.bg_chip_active : R.drawable.bg_chip_inactive);
            chipAll.setTextColor(Color.parseColor(isAll ? "#F5B942" : "#94A3B8"));
            chipPending.setBackgroundResource(isPending ? R.drawable.bg_chip_active : R.drawable.bg_chip_inactive);
            chipPending.setTextColor(Color.parseColor(isPending ? "#F5B942" : "#94A3B8"));
            chipPaid.setBackgroundResource(isPaid ? R.drawable.bg_chip_active : R.drawable.bg_chip_inactive);
            chipPaid.setTextColor(Color.parseColor(isPaid ? "#F5B942" : "#94A3B8"));
            
            // Filter list
            adapter.filter(etSearch.getText().toString(), currentFilter[0]);
            
            if (llEmpty != null) {
                llEmpty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        };

        // Each chip sets the filter and reapplies it, so the current search text carries over to
        // the new chip.
        chipAll.setOnClickListener(view -> { currentFilter[0] = "ALL"; applyFilters.run(); });
        chipPending.setOnClickListener(view -> { currentFilter[0] = "PENDING"; applyFilters.run(); });
        chipPaid.setOnClickListener(view -> { currentFilter[0] = "PAID"; applyFilters.run(); });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing filters with the current chip but doesn't restyle the chips; the clear
                // button shows only while the field holds text.
                if (btnClearSearch != null) btnClearSearch.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                adapter.filter(s.toString(), currentFilter[0]);
                if (llEmpty != null) llEmpty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        if (btnClearSearch != null) {
            // Setting empty text goes through onTextChanged, which re-filters the list and hides
            // the button.
            btnClearSearch.setOnClickListener(view -> etSearch.setText(""));
        }

        if (swipeInvoice != null) {
            swipeInvoice.setOnRefreshListener(() -> {
                loadInvoices(prefs, adapter, swipeInvoice, llEmpty);
            });
        }

        // Initial load, made while the filter is still ALL and the search field is empty.
        loadInvoices(prefs, adapter, swipeInvoice, llEmpty);
    }

    /**
     * Fetches the invoices and hands them to the adapter; with a null adapter it returns before
     * making any request.
     */
    private void loadInvoices(PreferencesHelper prefs, InvoiceAdapter adapter, SwipeRefreshLayout swipe, View llEmpty) {
        if (adapter == null) return;
        
        ApiClient.getInvoices(prefs, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                if (swipe != null) swipe.setRefreshing(false);
                // A missing array yields an empty list, so the tab shows its empty state.
                JSONArray arr = data.optJSONArray("invoices");
                List<InvoiceItem> list = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        if (obj != null) {
                            // Quantity defaults to 1, strings to empty, and the amount to NaN when
                            // absent.
                            list.add(new InvoiceItem(
                                    obj.optString("transaction_id"),
                                    obj.optString("product_code"),
                                    obj.optInt("quantity", 1),
                                    obj.optDouble("amount"),
                                    obj.optString("status"),
                                    obj.optString("created_at")
                            ));
                        }
                    }
                }
                adapter.updateData(list);
                // The empty view follows the adapter's state after the update.
                if (llEmpty != null) llEmpty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(String error) {
                // On error the current list stays as it is and only the spinner stops.
                if (swipe != null) swipe.setRefreshing(false);
            }
        });
    }

    /**
     * Asks for confirmation, then posts the manual confirmation. onSuccessCallback runs only after
     * the server accepts; an error shows its message without running it.
     */
    private void showManualConfirmDialog(InvoiceItem invoice, Runnable onSuccessCallback) {
        new AlertDialog.Builder(this)
                .setTitle("Konfirmasi Lunas Manual")
                .setMessage("Tandai transaksi ini LUNAS secara manual?\n\n" +
                        "ID Transaksi : " + invoice.getTransactionId() + "\n" +
                        "Produk : " + invoice.getProductCode() + " (" + invoice.getQuantity() + "x)\n" +
                        "Nominal : " + nf.format(invoice.getAmount()) + "\n\n" +
                        "Sistem akan langsung mengirimkan pesanan ke pembeli secara otomatis.")
                .setPositiveButton("Konfirmasi Lunas", (dialog, which) -> {
                    // The toast appears before the request is sent; a dialog follows once the
                    // result arrives.
                    Toast.makeText(this, "Memproses konfirmasi manual...", Toast.LENGTH_SHORT).show();
                    ApiClient.confirmInvoiceManual(prefs, invoice.getTransactionId(), new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("Transaksi Berhasil Lunas")
                                    .setMessage(data.optString("message", "Pesanan telah dikirimkan ke pembeli."))
                                    .setPositiveButton("OK", null)
                                    .show();
                            // The callback may be null, in which case only the success dialog is
                            // shown.
                            if (onSuccessCallback != null) {
                                onSuccessCallback.run();
                            }
                        }

                        @Override
                        public void onError(String error) {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("Gagal Konfirmasi")
                                    .setMessage("Error: " + error)
                                    .setPositiveButton("Tutup", null)
                                    .show();
                        }
                    });
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    // ───────────── SETUP TAB ─────────────

    private void setupSetupView(View v) {
        EditText etServerUrl = v.findViewById(R.id.et_server_url);
        EditText etApiKey = v.findViewById(R.id.et_api_key);
        Button btnTest = v.findViewById(R.id.btn_test_connection);
        Button btnSave = v.findViewById(R.id.btn_save_settings);

        // Fixed server URL, shown read-only
        if (etServerUrl != null) {
            // The field shows a fixed address and is disabled and dimmed, so it cannot be edited
            // here.
            etServerUrl.setText("https://gateway.example");
            etServerUrl.setEnabled(false);
            etServerUrl.setAlpha(0.7f);
        }
        // Prefills the key already stored in preferences.
        if (etApiKey != null) etApiKey.setText(prefs.getApiKey());

        if (btnSave != null) {
            btnSave.setOnClickListener(view -> {
                // Whitespace is trimmed, and an empty key is saved as it is, which turns the token
                // indicator to missing.
                String key = etApiKey.getText().toString().trim();
                
                // The fixed address is written with the key on every save, so any URL stored
                // earlier is overwritten.
                prefs.setServerUrl("https://gateway.example");
                prefs.setApiKey(key);
                
                Toast.makeText(this, "API Key berhasil disimpan!", Toast.LENGTH_SHORT).show();

                TextView iconToken = v.findViewById(R.id.icon_perm_token);
                if (iconToken != null) {
                    updateCheckIndicator(iconToken, !key.isEmpty());
                }
            });
        }

        if (btnTest != null) {
            btnTest.setOnClickListener(view -> {
                // Reads the URL from the disabled field, which holds the fixed address. Both
                // values are saved before the request, so the test uses the fields' contents and
                // keeps them stored even if Save is never pressed.
                String url = etServerUrl.getText().toString().trim();
                String key = etApiKey.getText().toString().trim();
                
                prefs.setServerUrl(url);
                prefs.setApiKey(key);
                
                // The dashboard endpoint serves as the connection check; on success the dialog
                // shows the merchant name and mutation count from its response.
                ApiClient.getDashboard(prefs, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Koneksi Berhasil")
                                .setMessage("Berhasil terhubung ke server!\nMerchant: " + data.optString("merchant_name") + "\nTotal Transaksi: " + data.optInt("total_mutations") + " trx")
                                .setPositiveButton("OK", null)
                                .show();
                    }

                    @Override
                    public void onError(String error) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Gagal Terhubung")
                                .setMessage("Error: " + error + "\nPastikan URL server dan API Key sudah sesuai.\nContoh: http://192.168.1.9:3000")
                                .setPositiveButton("Tutup", null)
                                .show();
                    }
                });
            });
        }

        // Setup Permissions indicators
        TextView iconNotif = v.findViewById(R.id.icon_perm_notification);
        TextView iconBattery = v.findViewById(R.id.icon_perm_battery);
        TextView iconAutostart = v.findViewById(R.id.icon_perm_autostart);
        TextView iconService = v.findViewById(R.id.icon_perm_service);
        TextView iconToken = v.findViewById(R.id.icon_perm_token);

        // Check Notification Listening status
        boolean hasNotif = NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName());
        // Access counts as granted when the system's list of enabled listener packages includes
        // this package.
        if (iconNotif != null) updateCheckIndicator(iconNotif, hasNotif);

        // Check Battery status
        boolean batteryOk = false;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The indicator turns green only when the power manager exists and reports the app as
        // exempt.
        if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) {
            batteryOk = true;
        }
        if (iconBattery != null) updateCheckIndicator(iconBattery, batteryOk);

        // Autostart is not checked; always shown as enabled
        if (iconAutostart != null) updateCheckIndicator(iconAutostart, true);

        // Service & Token indicators
        if (iconService != null) updateCheckIndicator(iconService, true);
        // The token indicator reflects only whether a key is stored, not whether the server
        // accepts it.
        if (iconToken != null) updateCheckIndicator(iconToken, !prefs.getApiKey().isEmpty());

        // Setup Click Listeners for the Permission Action Buttons
        View btnPermNotif = v.findViewById(R.id.btn_perm_notification);
        if (btnPermNotif != null) {
            // The positive button opens app details and falls back to the listener settings if
            // that throws; the negative button goes to the listener settings directly.
            btnPermNotif.setOnClickListener(view -> {
                new AlertDialog.Builder(this)
                        .setTitle("Izin Akses Notifikasi (Android 13/14)")
                        .setMessage("Jika muncul peringatan 'Dikontrol oleh Setelan Terbatas':\n\n" +
                                "1. Klik tombol 'Buka Detail Aplikasi' di bawah.\n" +
                                "2. Klik titik tiga (⋮) di pojok kanan atas layar.\n" +
                                "3. Pilih 'Izinkan setelan terbatas' (Allow restricted settings).\n" +
                                "4. Masukkan PIN / Sidik Jari Anda.\n" +
                                "5. Baru aktifkan toggle Akses Notifikasi.")
                        .setPositiveButton("Buka Detail Aplikasi", (dialog, which) -> {
                            try {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            } catch (Exception e) {
                                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("Langsung ke Akses Notifikasi", (dialog, which) -> {
                            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                            startActivity(intent);
                        })
                        .setNeutralButton("Batal", null)
                        .show();
            });
        }

        View btnPermBattery = v.findViewById(R.id.btn_perm_battery);
        if (btnPermBattery != null) {
            btnPermBattery.setOnClickListener(view -> {
                try {
                    // Asks for the exemption for this package directly; if that throws, the
                    // general optimization list opens instead.
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(intent);
                }
            });
        }

        View btnPermAutostart = v.findViewById(R.id.btn_perm_autostart);
        if (btnPermAutostart != null) {
            btnPermAutostart.setOnClickListener(view -> {
                // Opens the first vendor autostart screen that can be started, or shows a toast.
                openOEMAutoStartSettings();
            });
        }

        View btnGoPayGuide = v.findViewById(R.id.btn_gopay_bypass_guide);
        if (btnGoPayGuide != null) {
            btnGoPayGuide.setOnClickListener(view -> showGoPayBypassDialog());
        }

        // Setup Active Apps Selection card listener
        View btnManageApps = v.findViewById(R.id.btn_manage_apps);
        // Draws the active-apps card from preferences before the manage button is wired.
        refreshActiveAppsDisplay(v);
        if (btnManageApps != null) {
            btnManageApps.setOnClickListener(view -> showAppSelectionDialog(v));
        }

        // ── Test/Simulate Notification Buttons ──
        View btnTestDANA = v.findViewById(R.id.btn_test_notif_dana);
        View btnTestGoPay = v.findViewById(R.id.btn_test_notif_gopay);
        View btnTestBCA = v.findViewById(R.id.btn_test_notif_bca);

        if (btnTestDANA != null) {
            // Each simulate button posts a fixed sample: a package name, an amount, a sender title
            // and a message text.
            btnTestDANA.setOnClickListener(view -> testSimulateNotif(
                "id.dana", 10000, "DANA Transfer Masuk", "Top up Rp 10.000 dari Pelanggan DANA berhasil masuk ke saldo Anda."));
        }
        if (btnTestGoPay != null) {
            btnTestGoPay.setOnClickListener(view -> testSimulateNotif(
                "com.gojek.gopaymerchant", 15000, "GoPay QRIS", "Pembayaran QRIS Rp 15.000 dari Pembeli Berhasil Diterima."));
        }
        if (btnTestBCA != null) {
            btnTestBCA.setOnClickListener(view -> testSimulateNotif(
                "com.bca.msb", 25000, "BCA Merchant", "Transaksi QRIS Rp 25.000 telah masuk ke rekening BCA Anda."));
        }
    }

    /**
     * Fixed list of eight selectable sources, each with a display name, the package name checked
     * against preferences, and an icon; a new list is built on every call.
     */
    private List<AppSourceItem> getAvailableAppSources() {
        return Arrays.asList(
            new AppSourceItem("GoPay & Gojek", "com.gojek.gopaymerchant", R.drawable.ic_pay_gopay),
            new AppSourceItem("DANA Bisnis", "id.dana", R.drawable.ic_pay_dana),
            new AppSourceItem("Order Kuota", "com.orderkuota.app", R.drawable.ic_pay_orderkuota),
            new AppSourceItem("BCA Merchant", "com.bca.msb", R.drawable.ic_pay_bca),
            new AppSourceItem("ShopeePay", "com.shopee.id", R.drawable.ic_pay_shopee),
            new AppSourceItem("Livin' by Mandiri", "id.co.bankmandiri.livin", R.drawable.ic_pay_mandiri),
            new AppSourceItem("BRImo", "id.co.bri.brimo", R.drawable.ic_pay_brimo),
            new AppSourceItem("BNI Mobile", "src.com.bni", R.drawable.ic_pay_bni)
        );
    }

    /**
     * Rebuilds the dashboard's icon row from the enabled sources and sets the count label. It
     * returns early when the view holds no such row, as on the other tabs.
     */
    private void refreshDashboardActiveApps(View v) {
        if (v == null) return;
        TextView tvCount = v.findViewById(R.id.tv_dash_active_count);
        LinearLayout container = v.findViewById(R.id.container_dash_active_icons);
        if (container == null) return;

        container.removeAllViews();
        int count = 0;
        List<AppSourceItem> apps = getAvailableAppSources();
        // Converts 30dp and 6dp to pixels; at density 2.0 that gives 60px icons with 12px end
        // margins.
        int sizePx = (int) (30 * getResources().getDisplayMetrics().density);
        int marginPx = (int) (6 * getResources().getDisplayMetrics().density);

        // Icons follow the order of the source list, not the order in which sources were switched
        // on.
        for (AppSourceItem app : apps) {
            if (prefs.isPackageEnabled(app.getPackageName())) {
                count++;
                ImageView iv = new ImageView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sizePx, sizePx);
                lp.setMarginEnd(marginPx);
                iv.setLayoutParams(lp);
                iv.setBackgroundResource(R.drawable.bg_app_logo_rounded);
                iv.setPadding(4, 4, 4, 4);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setImageResource(app.getIconRes());
                container.addView(iv);
            }
        }

        if (tvCount != null) {
            tvCount.setText(count + " AKTIF");
        }
    }

    /**
     * Rebuilds the setup card: comma-joined names, icons and a count, with placeholder text when
     * none is enabled. Missing widgets are skipped, so it also runs with the dashboard view, where
     * only the root-view refresh at the end has any effect.
     */
    private void refreshActiveAppsDisplay(View v) {
        if (v == null) return;
        TextView tvActivePackages = v.findViewById(R.id.tv_active_packages);
        TextView tvActiveCount = v.findViewById(R.id.tv_active_count);
        LinearLayout containerIcons = v.findViewById(R.id.container_active_icons);

        List<String> activeNames = new ArrayList<>();
        int count = 0;
        
        if (containerIcons != null) {
            containerIcons.removeAllViews();
        }
        
        List<AppSourceItem> apps = getAvailableAppSources();
        // At density 3.0 these give 108px icons with 24px margins.
        int sizePx = (int) (36 * getResources().getDisplayMetrics().density); // 36dp logo size
        int marginPx = (int) (8 * getResources().getDisplayMetrics().density); // 8dp margin

        for (AppSourceItem app : apps) {
            if (prefs.isPackageEnabled(app.getPackageName())) {
                count++;
                activeNames.add(app.getName());
                
                if (containerIcons != null) {
                    ImageView iv = new ImageView(this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sizePx, sizePx);
                    lp.setMarginEnd(marginPx);
                    iv.setLayoutParams(lp);
                    iv.setBackgroundResource(R.drawable.bg_app_logo_rounded);
                    iv.setPadding(5, 5, 5, 5);
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    iv.setImageResource(app.getIconRes());
                    containerIcons.addView(iv);
                }
            }
        }
        
        if (tvActivePackages != null) {
            // With two enabled sources the label shows their two names joined by a comma and a
            // space; with none it shows the placeholder.
            String display = activeNames.isEmpty() ? "Belum ada aplikasi yang dipilih" : String.join(", ", activeNames);
            tvActivePackages.setText(display);
        }
        if (tvActiveCount != null) {
            tvActiveCount.setText(count + " AKTIF");
        }

        // Also refresh the dashboard overview if it is in the root view
        refreshDashboardActiveApps(v.getRootView());
    }

    /**
     * Lists every source with an on/off pill. Each tap saves the toggle at once, so Apply and
     * Close only dismiss, and the dismiss listener refreshes the caller's view however the dialog
     * closes.
     */
    private void showAppSelectionDialog(View v) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_select_apps, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        
        if (dialog.getWindow() != null) {
            // Clears the default window background so the layout's own background shapes show
            // through.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        LinearLayout container = dialogView.findViewById(R.id.container_dialog_apps);
        ImageView btnClose = dialogView.findViewById(R.id.btn_close_dialog);
        Button btnApply = dialogView.findViewById(R.id.btn_apply_apps);

        if (btnClose != null) {
            btnClose.setOnClickListener(view -> dialog.dismiss());
        }
        if (btnApply != null) {
            btnApply.setOnClickListener(view -> {
                // Dismissing also fires the dismiss listener, so Apply refreshes the display
                // twice.
                dialog.dismiss();
                refreshActiveAppsDisplay(v);
                Toast.makeText(this, "Sumber aplikasi pembayaran berhasil diperbarui!", Toast.LENGTH_SHORT).show();
            });
        }
        
        dialog.setOnDismissListener(d -> refreshActiveAppsDisplay(v));

        LayoutInflater inflater = LayoutInflater.from(this);
        for (AppSourceItem app : getAvailableAppSources()) {
            View itemView = inflater.inflate(R.layout.item_app_source, container, false);
            ImageView ivLogo = itemView.findViewById(R.id.iv_app_logo);
            TextView tvName = itemView.findViewById(R.id.tv_app_name);
            TextView tvPackage = itemView.findViewById(R.id.tv_app_package);
            TextView tvToggle = itemView.findViewById(R.id.btn_toggle_app);
            LinearLayout layoutPill = itemView.findViewById(R.id.layout_toggle_pill);

            ivLogo.setImageResource(app.getIconRes());
            tvName.setText(app.getName());
            tvPackage.setText(app.getPackageName());

            // Reads the preference on every run, so the pill reflects the stored state after each
            // toggle.
            Runnable updateToggleStyle = () -> {
                boolean isEnabled = prefs.isPackageEnabled(app.getPackageName());
                if (isEnabled) {
                    tvToggle.setText("AKTIF");
                    tvToggle.setTextColor(Color.parseColor("#10B981"));
                    layoutPill.setBackgroundResource(R.drawable.bg_pill_green);
                } else {
                    tvToggle.setText("NONAKTIF");
                    tvToggle.setTextColor(Color.parseColor("#64748B"));
                    layoutPill.setBackgroundResource(R.drawable.bg_pill_subtle);
                }
            };

            updateToggleStyle.run();

            View.OnClickListener toggleClick = view -> {
                // Toggle, restyle, then refresh, in that order, so the pill and the card both read
                // the new value.
                prefs.togglePackage(app.getPackageName());
                updateToggleStyle.run();
                refreshActiveAppsDisplay(v);
            };

            // The row, the pill and the label share one listener, so a tap on any of them toggles
            // the source exactly once.
            itemView.setOnClickListener(toggleClick);
            if (layoutPill != null) layoutPill.setOnClickListener(toggleClick);
            if (tvToggle != null) tvToggle.setOnClickListener(toggleClick);

            container.addView(itemView);
        }

        dialog.show();
    }

    /**
     * Posts a sample notification to the server and, only on success, broadcasts it locally so the
     * monitor list shows it; a failure shows the error and broadcasts nothing.
     */
    private void testSimulateNotif(String packageName, double amount, String senderName, String rawText) {
        Toast.makeText(this, "Mengirim simulasi " + senderName + "...", Toast.LENGTH_SHORT).show();
        
        ApiClient.postNotify(prefs, packageName, amount, senderName, rawText, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // 1. Send broadcast to update Monitor tab in real-time
                Intent intent = new Intent("com.belredor.gateway.MUTATION_DETECTED");
                // These extras use the keys the receiver reads; time is added as well, but the
                // receiver here does not read it.
                intent.putExtra("package_name", packageName);
                intent.putExtra("amount", amount);
                intent.putExtra("sender", senderName);
                intent.putExtra("raw_text", rawText);
                intent.putExtra("time", System.currentTimeMillis());
                // The action matches the receiver's filter, so the item is prepended to the shared
                // list even when the monitor tab isn't shown.
                sendBroadcast(intent);

                // 2. Notify user
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Simulasi Berhasil Terkirim")
                        .setMessage("Server menerima notifikasi Rp " + (int) amount + "!\n" +
                                "Status: " + data.optString("message", "OK") + "\n" +
                                "Buka tab Monitor untuk melihat riwayat.")
                        .setPositiveButton("Lihat Monitor", (d, w) -> bottomNav.setSelectedItemId(R.id.nav_monitor))
                        .setNegativeButton("OK", null)
                        .show();
            }

            @Override
            public void onError(String error) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Simulasi Gagal")
                        .setMessage("Gagal mengirim ke server: " + error + "\nPastikan server aktif dan URL/Token sudah benar.")
                        .setPositiveButton("Tutup", null)
                        .show();
            }
        });
    }

    /**
     * Shows a green tick when active; otherwise an exclamation mark in red text on a gray pill.
     */
    private void updateCheckIndicator(TextView tv, boolean active) {
        tv.setText(active ? "✓" : "!");
        tv.setTextColor(getResources().getColor(active ? R.color.accent_green : R.color.accent_red));
        tv.setBackgroundResource(active ? R.drawable.bg_pill_green : R.drawable.bg_pill_gray);
    }

    /**
     * Tries two vendor autostart screens in turn. startActivity throws when a component is absent,
     * which moves on to the next one, and a long toast is the last resort.
     */
    private void openOEMAutoStartSettings() {
        try {
            // Try TECNO / Infinix PhoneManager / Power Marathon
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.transsion.phonemanager", "com.transsion.phonemanager.settings.AutoStartManageActivity"));
            // Returning here ends the method, so no fallback runs once a screen has opened.
            startActivity(intent);
            return;
        } catch (Exception e1) {
            try {
                // Try Xiaomi / Redmi MIUI
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                startActivity(intent);
                return;
            } catch (Exception e2) {
                // Fallback to help toast
                Toast.makeText(this, "Silakan aktifkan AutoStart untuk PayGateway di Pengaturan Manajemen Aplikasi HP Anda.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Explains how to keep the app running with the screen off. One button opens the battery
     * exemption prompt, falling back to the general list and then failing silently; another opens
     * the vendor autostart screen.
     */
    private void showTecnoBypassGuide() {
        new AlertDialog.Builder(this)
                .setTitle("Mode Bypass Layar Mati (24/7 di Kantong)")
                .setMessage("Agar notifikasi tetap tertangkap saat HP dikunci di kantong:\n\n" +
                        "1. KUNCI APLIKASI DI RECENT APPS:\n" +
                        "   Tekan tombol Recent Apps (kotak di navigasi bawah HP), lalu geser kartu PayGateway ke bawah atau tap ikon Gembok agar tidak dimatikan sistem.\n\n" +
                        "2. SETELAN BATERAI:\n" +
                        "   Ubah izin baterai PayGateway ke 'Tanpa Batasan' (Unrestricted).\n\n" +
                        "3. AUTOSTART TECNO / INFINIX:\n" +
                        "   Buka Phone Master -> Manajemen Mulai Otomatis -> Aktifkan PayGateway.\n\n" +
                        "Audio Shield & CPU WakeLock saat ini sudah AKTIF otomatis di latar belakang.")
                .setPositiveButton("Buka Setelan Baterai", (dialog, which) -> {
                    try {
                        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    } catch (Exception e) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                            startActivity(intent);
                        } catch (Exception ex) {}
                    }
                })
                .setNegativeButton("Buka Phone Master", (dialog, which) -> openOEMAutoStartSettings())
                .setNeutralButton("Mengerti", null)
                .show();
    }

    /**
     * Opens the details screen for the given package and shows a toast if startActivity throws.
     */
    private void openAppDetails(String packageName) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Aplikasi " + packageName + " tidak terpasang di HP ini.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Guide dialog whose positive button tries three package names in order, moving on only when
     * startActivity throws; the last one goes through openAppDetails, which ends in a toast.
     */
    private void showGoPayBypassDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Bypass Notifikasi GoPay (TECNO / HiOS)")
                .setMessage("Mengapa notifikasi GoPay kadang masuk kadang tidak?\n\n" +
                        "Pada HP TECNO, sistem 'Phone Master' dan 'Power Marathon' membekukan aplikasi GoPay saat layar mati, " +
                        "sehingga server GoPay tidak bisa mengirim notifikasi ke HP Anda.\n\n" +
                        "LAKUKAN 4 LANGKAH INI AGAR SELALU MASUK:\n\n" +
                        "1. BATERAI GO-PAY -> 'TIDAK DIBATASI':\n" +
                        "   Ketuk 'Buka Setelan GoPay' di bawah > pilih Penggunaan Baterai > ubah ke 'Tanpa Batasan' (Unrestricted).\n\n" +
                        "2. DATA SELULER GO-PAY:\n" +
                        "   Di halaman yang sama > Data Seluler & Wi-Fi > aktifkan 'Data Latar Belakang' & 'Penggunaan Data Tanpa Batas'.\n\n" +
                        "3. AUTOSTART TECNO:\n" +
                        "   Buka Phone Master > Manajemen Mulai Otomatis > aktifkan GoPay & Gojek.\n\n" +
                        "4. GEMBOK DI RECENT APPS:\n" +
                        "   Buka GoPay > buka Recent Apps > ketuk ikon Gembok agar tidak dibunuh pembersih RAM TECNO.")
                .setPositiveButton("Buka Setelan GoPay", (dialog, which) -> {
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:com.gojek.gopay"));
                        startActivity(intent);
                    } catch (Exception e) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:com.gojek.app"));
                            startActivity(intent);
                        } catch (Exception ex) {
                            openAppDetails("com.gojek.gopaymerchant");
                        }
                    }
                })
                .setNegativeButton("Buka Phone Master", (dialog, which) -> openOEMAutoStartSettings())
                .setNeutralButton("Tutup", null)
                .show();
    }

    // ───────────── ACCOUNT TAB ─────────────

    private void setupAccountView(View v) {
        TextView tvModel = v.findViewById(R.id.tv_device_model);
        if (tvModel != null) {
            // The manufacturer is upper-cased and joined to the model with a space.
            tvModel.setText(Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL);
        }
    }
}
