package com.belredor.gateway;

import static com.belredor.gateway.TestGateway.tab;
import static com.belredor.gateway.TestGateway.text;
import static com.belredor.gateway.TestGateway.waitFor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, not a test of its own (its name keeps it out of the test run): the
 * launcher's intent opens MainActivity against the gateway named by -Dgateway.url, with the key
 * of -Dgateway.key saved first as the setup tab saves it. It prints the dashboard and draws it
 * to target/start.png. The README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        new PreferencesHelper(RuntimeEnvironment.getApplication()).setApiKey(System.getProperty("gateway.key", ""));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.belredor.gateway", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.chart_container)).getChildCount() > 0);

        View dashboard = tab(activity);
        System.out.println("START " + text(dashboard, R.id.tv_greeting) + " | total " + text(dashboard, R.id.tv_total_revenue)
                + " | " + text(dashboard, R.id.tv_total_mutations) + " | hari ini " + text(dashboard, R.id.tv_today_revenue)
                + " (" + text(dashboard, R.id.tv_today_diff) + ") | sukses " + text(dashboard, R.id.tv_success_rate));
        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
