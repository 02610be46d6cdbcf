/*
 * Checks the tabs of MainActivity that depend on the server, each against a test gateway whose
 * routes are registered per test. Its recorded requests begin with the method, the path and the
 * API key sent. Every test starts with key "k1" stored. The static TestGateway helpers launch the
 * activity, pick tabs and read view and dialog text. The JSON builders below keep the dashboard
 * and invoice fixtures small and fixed.
 */
package com.belredor.gateway;

import static com.belredor.gateway.TestGateway.clickDialogButton;
import static com.belredor.gateway.TestGateway.dialogText;
import static com.belredor.gateway.TestGateway.launch;
import static com.belredor.gateway.TestGateway.select;
import static com.belredor.gateway.TestGateway.tab;
import static com.belredor.gateway.TestGateway.text;
import static com.belredor.gateway.TestGateway.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The server-backed work of the dashboard, monitor, invoice and setup tabs through MainActivity,
 * against an in-test gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayApiTest {

    /**
     * Two chart days: the 16th at 60000 from 3 transactions and the 17th at 50000 from 2. The
     * tests expect the best day to read 60000 and the first point's tooltip to describe the 16th.
     */
    private static final String DASHBOARD = "{\"merchant_name\":\"Toko\",\"total_revenue\":700000,"
            + "\"total_mutations\":12,\"today_revenue\":50000,\"today_diff_percent\":-5,\"yesterday_revenue\":60000,"
            + "\"success_rate\":90,\"chart_14_days\":[{\"day\":16,\"revenue\":60000,\"count\":3},"
            + "{\"day\":17,\"revenue\":50000,\"count\":2}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Expected money strings use the id-ID currency format, so the tests hard-code no separators
     * or symbol.
     */
    private final NumberFormat rupiah = NumberFormat.getCurrencyInstance(new Locale("id", "ID"));
    private TestGateway gateway;

    @Before
    public void startGateway() throws Exception {
        gateway = new TestGateway();
        new PreferencesHelper(app).setApiKey("k1");
    }

    @After
    public void stopGateway() {
        gateway.close();
    }

    /**
     * Counts recorded requests by prefix, so a route given without a key matches any key.
     */
    private long requests(String route) {
        return gateway.requests.stream().filter(r -> r.startsWith(route)).count();
    }

    /**
     * Three invoices: INV-1 is PULSA10 at 10000 with the given status, and both PAID ones are
     * INV-2, PULSA20 at 20000, and INV-3, DATA10 at 10000; the filter counts follow from these.
     */
    private static String invoices(String firstStatus) {
        return "{\"invoices\":[" + invoice("INV-1", "PULSA10", 10000, firstStatus) + ","
                + invoice("INV-2", "PULSA20", 20000, "PAID") + "," + invoice("INV-3", "DATA10", 10000, "PAID") + "]}";
    }

    private static String invoice(String id, String product, int amount, String status) {
        return "{\"transaction_id\":\"" + id + "\",\"product_code\":\"" + product + "\",\"quantity\":1,\"amount\":"
                + amount + ",\"status\":\"" + status + "\",\"created_at\":\"2026-12-17 09:00:00\"}";
    }

    /** Touches the chart's first point and returns the tooltip it writes. */
    private static String touchFirstPoint(View dashboard) throws Exception {
        View chart = ((ViewGroup) dashboard.findViewById(R.id.chart_container)).getChildAt(0);
        waitFor(() -> chart != null && chart.getWidth() > 0);
        // A down event at x=1, y=10, beside the left edge, where the first day's point lies.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 10, 0));
        return text(dashboard, R.id.tv_chart_tooltip);
    }

    @Test
    public void dashboardShowsTheServerFiguresAndSyncFetchesAgain() throws Exception {
        gateway.on("GET /api/dashboard", 200, DASHBOARD);
        View v = tab(launch());
        waitFor(() -> text(v, R.id.tv_greeting).equals("Halo, Toko"));

        // The first request is the dashboard fetch made on launch, carrying the stored key k1.
        assertTrue(gateway.requests.get(0).startsWith("GET /api/dashboard k1"));
        assertEquals(rupiah.format(700000), text(v, R.id.tv_total_revenue));
        assertEquals("Total mutasi transaksi: 12 trx", text(v, R.id.tv_total_mutations));
        assertEquals(rupiah.format(50000), text(v, R.id.tv_today_revenue));
        assertEquals("-5% vs kemarin", text(v, R.id.tv_today_diff));
        assertEquals("90%", text(v, R.id.tv_success_rate));
        assertEquals(90, ((ProgressBar) v.findViewById(R.id.progress_success_rate)).getProgress());
        assertEquals(rupiah.format(50000), text(v, R.id.tv_avg_daily));
        assertEquals(rupiah.format(60000), text(v, R.id.tv_best_day));
        assertEquals("Tgl 16: " + rupiah.format(60000) + " · 3 transaksi", touchFirstPoint(v));

        v.findViewById(R.id.btn_sync).performClick();
        // Sync issues a second dashboard request; waiting on the count proves it happened.
        waitFor(() -> requests("GET /api/dashboard") == 2);
    }

    @Test
    public void dashboardErrorDrawsTheBuiltInChart() throws Exception {
        // A 500 with a message still fails. The tab then shows its built-in chart, whose first
        // point is day 10 at 22500, and a greeting with no merchant name.
        gateway.on("GET /api/dashboard", 500, "{\"message\":\"down\"}");
        View v = tab(launch());
        assertEquals("Tgl 10: " + rupiah.format(22500) + " · 1 transaksi", touchFirstPoint(v));
        assertEquals("Halo", text(v, R.id.tv_greeting));
    }

    @Test
    public void monitorLoadsTheHistoryAndPutsNewPaymentsOnTop() throws Exception {
        gateway.on("GET /api/mutations", 200, "{\"mutations\":[{\"package_name\":\"com.bca.msb\",\"amount\":25000,"
                + "\"sender\":\"BCA\",\"raw_text\":\"Rp 25.000 masuk\",\"status\":\"unmatched\",\"created_at\":\"10:00\"}]}");
        View v = select(launch(), R.id.nav_monitor);
        RecyclerView list = v.findViewById(R.id.rv_monitor);
        // The single history entry fills the list; its "unmatched" status is expected to read
        // "Tercatat" and the empty-state view to hide.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("BCA Merchant", text(list.getChildAt(0), R.id.tv_mut_source));
        assertEquals("Tercatat", text(list.getChildAt(0), R.id.tv_mut_status));
        assertEquals(View.GONE, v.findViewById(R.id.ll_empty_monitor).getVisibility());

        // A MUTATION_DETECTED broadcast, as the listener sends after the server accepts a
        // notification, adds a row at position 0 with a leading "+" on the amount.
        app.sendBroadcast(new Intent("com.belredor.gateway.MUTATION_DETECTED").putExtra("package_name", "id.dana")
                .putExtra("amount", 10000.0).putExtra("raw_text", "Rp 10.000 masuk"));
        waitFor(() -> list.getChildCount() > 0);
        assertEquals("DANA Bisnis", text(list.getChildAt(0), R.id.tv_mut_source));
        assertEquals("+" + rupiah.format(10000), text(list.getChildAt(0), R.id.tv_mut_amount));
    }

    @Test
    public void invoiceSearchAndChipsFilterTogether() throws Exception {
        gateway.on("GET /api/invoices", 200, invoices("PENDING"));
        View v = select(launch(), R.id.nav_invoice);
        RecyclerView list = v.findViewById(R.id.rv_invoice);
        EditText search = v.findViewById(R.id.et_search_invoice);
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        // "10000" matches INV-1 and INV-3 by amount, giving 2 rows and showing the clear button.
        search.setText("10000");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, v.findViewById(R.id.btn_clear_search).getVisibility());
        // Search and chip combine: PENDING with "10000" keeps only INV-1.
        v.findViewById(R.id.chip_filter_pending).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        // "pulsa20" names INV-2, which is PAID, so under the PENDING chip nothing is left. Once
        // the PAID chip brings it back, the lowercase query shows that matching ignores case.
        search.setText("pulsa20");
        assertEquals(View.VISIBLE, v.findViewById(R.id.ll_empty_invoice).getVisibility());
        v.findViewById(R.id.chip_filter_paid).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        // Clearing the search keeps the PAID chip, leaving INV-2 and INV-3, and hides the clear
        // button again.
        v.findViewById(R.id.btn_clear_search).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, v.findViewById(R.id.btn_clear_search).getVisibility());

        waitFor(() -> list.getChildCount() > 0);
        // The first row under the PAID filter is INV-2, so its detail dialog names that id.
        list.getChildAt(0).performClick();
        assertTrue(dialogText().startsWith("Detail Invoice\nID Transaksi:\nINV-2"));
    }

    @Test
    public void manualConfirmShowsTheErrorOrMarksTheInvoicePaid() throws Exception {
        gateway.on("GET /api/invoices", 200, invoices("PENDING"))
                .on("POST /api/invoices/INV-1/confirm", 409, "{\"message\":\"Invoice INV-1 bukan PENDING\"}");
        View v = select(launch(), R.id.nav_invoice);
        RecyclerView list = v.findViewById(R.id.rv_invoice);
        waitFor(() -> list.getChildCount() > 0);

        list.getChildAt(0).findViewById(R.id.btn_manual_confirm).performClick();
        assertTrue(dialogText().startsWith("Konfirmasi Lunas Manual"));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> dialogText().equals("Gagal Konfirmasi\nError: Invoice INV-1 bukan PENDING"));
        // A failed confirm does not refetch: the invoice list was requested only once, on opening
        // the tab.
        assertEquals(1, requests("GET /api/invoices"));

        // From here on the confirm answers with success, and the invoice list reports INV-1 as
        // PAID.
        gateway.on("POST /api/invoices/INV-1/confirm", 200, "{\"message\":\"Invoice INV-1 ditandai LUNAS\"}")
                .on("GET /api/invoices", 200, invoices("PAID"));
        list.getChildAt(0).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> dialogText().equals("Transaksi Berhasil Lunas\nInvoice INV-1 ditandai LUNAS"));
        // The row turns "Lunas" only after the list is fetched again with the new status.
        waitFor(() -> text(list.getChildAt(0), R.id.tv_inv_status).equals("Lunas"));
    }

    @Test
    public void setupSavesTheKeyAndTestsTheConnection() throws Exception {
        // An empty key makes the token indicator start at "!".
        new PreferencesHelper(app).setApiKey("");
        gateway.on("GET /api/dashboard", 401, "{\"message\":\"API Key tidak valid\"}");
        View v = select(launch(), R.id.nav_setup);
        assertEquals("https://gateway.example", text(v, R.id.et_server_url));
        assertFalse(v.findViewById(R.id.et_server_url).isEnabled());
        assertEquals("!", text(v, R.id.icon_perm_token));

        ((EditText) v.findViewById(R.id.et_api_key)).setText(" k2 ");
        v.findViewById(R.id.btn_save_settings).performClick();
        assertEquals("k2", new PreferencesHelper(app).getApiKey());
        assertEquals("✓", text(v, R.id.icon_perm_token));

        v.findViewById(R.id.btn_test_connection).performClick();
        // The 401 message reaches the failure dialog; more text follows the message, hence
        // startsWith.
        waitFor(() -> dialogText().startsWith("Gagal Terhubung\nError: API Key tidak valid\n"));

        gateway.on("GET /api/dashboard", 200, DASHBOARD);
        v.findViewById(R.id.btn_test_connection).performClick();
        waitFor(() -> dialogText().equals("Koneksi Berhasil\nBerhasil terhubung ke server!\nMerchant: Toko\n"
                + "Total Transaksi: 12 trx"));
        // The last request shows that the test used the newly saved key rather than k1.
        assertTrue(gateway.requests.get(gateway.requests.size() - 1).startsWith("GET /api/dashboard k2"));
    }

    @Test
    public void simulatedPaymentReachesTheServerAndTheMonitor() throws Exception {
        gateway.on("POST /api/notify", 200, "{\"message\":\"Cocok dengan invoice INV-1, LUNAS\"}");
        MainActivity activity = launch();
        // This simulation button sends a notify request; the dialog echoes the amount and the
        // server's message as the status.
        select(activity, R.id.nav_setup).findViewById(R.id.btn_test_notif_dana).performClick();
        waitFor(() -> dialogText().startsWith("Simulasi Berhasil Terkirim\nServer menerima notifikasi Rp 10000!\n"
                + "Status: Cocok dengan invoice INV-1, LUNAS"));
        JSONObject body = gateway.sentBody("POST /api/notify k1");
        assertEquals("id.dana", body.getString("package_name"));
        assertEquals(10000, body.getDouble("amount"), 0);
        assertEquals("DANA Transfer Masuk", body.getString("sender"));

        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        RecyclerView list = tab(activity).findViewById(R.id.rv_monitor);
        // The monitor gets its row from the broadcast after success, not from a history fetch, as
        // no mutations request was made.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("DANA Bisnis", text(list.getChildAt(0), R.id.tv_mut_source));
        assertEquals(0, requests("GET /api/mutations"));
    }

    @Test
    public void failedSimulationShowsTheErrorAndBroadcastsNothing() throws Exception {
        // No notify route is registered here, so the send fails; the dialog shows the error and no
        // MUTATION_DETECTED intent is broadcast.
        select(launch(), R.id.nav_setup).findViewById(R.id.btn_test_notif_bca).performClick();
        waitFor(() -> dialogText().startsWith("Simulasi Gagal\nGagal mengirim ke server: Tidak ditemukan\n"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .noneMatch(i -> "com.belredor.gateway.MUTATION_DETECTED".equals(i.getAction())));
    }
}
