package com.belredor.gateway;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test support. An in-test gateway on 127.0.0.1 that the app reaches through "gateway.url": each route answers
 * what the test set with {@link #on}, and every request is kept as "METHOD path key body".
 */
class TestGateway implements AutoCloseable {

    final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    private final HttpServer server;

    TestGateway() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(route + " " + ex.getRequestHeaders().getFirst("X-API-Key") + " " + body);
            Object[] answer = routes.getOrDefault(route, new Object[]{404, "{\"message\":\"Tidak ditemukan\"}"});
            byte[] out = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders((Integer) answer[0], out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        System.setProperty("gateway.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    TestGateway on(String route, int code, String body) {
        routes.put(route, new Object[]{code, body});
        return this;
    }

    /** The JSON body of the first request whose "METHOD path key" starts with the given text. */
    JSONObject sentBody(String start) throws JSONException {
        String sent = requests.stream().filter(r -> r.startsWith(start)).findFirst().get();
        return new JSONObject(sent.substring(sent.indexOf('{')));
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("gateway.url");
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** MainActivity as Android starts it, on its first frame. */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The tab view now in the activity's container. */
    static View tab(MainActivity activity) {
        FrameLayout container = activity.findViewById(R.id.fragment_container);
        return container.getChildAt(0);
    }

    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View select(MainActivity activity, int navId) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(navId);
        return tab(activity);
    }

    /** Title and message of the dialog shown last, "" before any. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) return "";
        return text(dialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle) + "\n"
                + text(dialog.getWindow().getDecorView(), android.R.id.message);
    }
}
