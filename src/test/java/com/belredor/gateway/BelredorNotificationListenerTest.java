/*
 * Drives BelredorNotificationListener directly with built notifications against a test gateway
 * that answers POST /api/notify with 200. Setup enables one source package, so the tests compare
 * it with sources left disabled; parseAmount is also checked on its own for the Rupiah spellings.
 */
package com.belredor.gateway;

import static com.belredor.gateway.TestGateway.launch;
import static com.belredor.gateway.TestGateway.select;
import static com.belredor.gateway.TestGateway.text;
import static com.belredor.gateway.TestGateway.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Payment notifications of enabled sources reach the gateway and the monitor. */
@RunWith(RobolectricTestRunner.class)
public class BelredorNotificationListenerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestGateway gateway;
    private BelredorNotificationListener listener;

    @Before
    public void setUp() throws Exception {
        gateway = new TestGateway().on("POST /api/notify", 200, "{\"message\":\"OK\"}");
        // The enabled set starts empty, so one toggle turns this package on and every other
        // package stays disabled.
        new PreferencesHelper(app).togglePackage("com.gojek.gopaymerchant");
        listener = Robolectric.buildService(BelredorNotificationListener.class).create().get();
    }

    @After
    public void stopGateway() {
        gateway.close();
    }

    /**
     * Only the package, title and text matter to the listener; the text lands in EXTRA_TEXT
     * because no big text is set.
     */
    private void post(String packageName, String title, String text) {
        Notification notification = new NotificationCompat.Builder(app, "payments")
                .setContentTitle(title).setContentText(text).build();
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 0, 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    @Test
    public void paymentFromAnEnabledSourceReachesTheServerAndTheMonitor() throws Exception {
        MainActivity activity = launch();
        RecyclerView list = select(activity, R.id.nav_monitor).findViewById(R.id.rv_monitor);

        post("com.gojek.gopaymerchant", "GoPay QRIS", "Pembayaran QRIS Rp 15.000 dari Pembeli Berhasil Diterima.");
        // The monitor row appears only after the server's 200, since the listener broadcasts from
        // onSuccess; waiting for it also means the request was recorded.
        waitFor(() -> list.getChildCount() == 1);
        JSONObject body = gateway.sentBody("POST /api/notify");
        assertEquals("com.gojek.gopaymerchant", body.getString("package_name"));
        // "Rp 15.000" has dots grouping thousands and no comma part, so the amount parses to
        // 15000.
        assertEquals(15000, body.getDouble("amount"), 0);
        assertEquals("GoPay QRIS", body.getString("sender"));
        assertEquals("Pembayaran QRIS Rp 15.000 dari Pembeli Berhasil Diterima.", body.getString("raw_text"));
        assertEquals("GoPay Merchant", text(list.getChildAt(0), R.id.tv_mut_source));
    }

    @Test
    public void disabledSourcesAndTextsWithoutAnAmountSendNothing() throws Exception {
        // Three dead ends: a source never enabled, the app's own package, also not enabled, and an
        // enabled source whose text has no Rp amount, so parseAmount returns 0.
        post("id.dana", "DANA", "Top up Rp 10.000 berhasil masuk");
        post("com.belredor.gateway", "PayGateway aktif", "Rp 5.000");
        post("com.gojek.gopaymerchant", "GoPay", "Promo cashback untuk Anda");
        // Gives any stray background request time to arrive before asserting that none was sent.
        Thread.sleep(300);
        waitFor(() -> true);
        assertTrue(gateway.requests.isEmpty());
    }

    @Test
    public void amountsAreReadInTheAppsRupiahForms() {
        assertEquals(10000, BelredorNotificationListener.parseAmount("Top up Rp 10.000 dari Pelanggan"), 0);
        // "10.000" drops its dot to 10000 and the ",00" cents add 0.0.
        assertEquals(10000, BelredorNotificationListener.parseAmount("Dana masuk Rp10.000,00"), 0);
        assertEquals(1250000, BelredorNotificationListener.parseAmount("Transfer Rp 1.250.000 diterima"), 0);
        // CASE_INSENSITIVE accepts "RP"; 7500 plus "0." + "50" = 0.5 gives 7500.5.
        assertEquals(7500.5, BelredorNotificationListener.parseAmount("QRIS RP 7.500,50"), 0);
        assertEquals(0, BelredorNotificationListener.parseAmount("Tidak ada nominal"), 0);
    }
}
