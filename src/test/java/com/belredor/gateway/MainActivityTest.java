/*
 * Robolectric tests that drive MainActivity through its bottom navigation, dashboard quick
 * buttons, source-picker dialog and setup tab. They check what each screen shows and which
 * intents, permission requests and services the activity starts. Before each test, startGateway
 * creates a TestGateway, which serves HTTP locally and sets the "gateway.url" system property.
 * After each test, stopGateway stops it and clears the property. System state the app reads is
 * faked through Robolectric shadows: the Settings.Secure listener list, the PowerManager battery
 * exemption and the Build manufacturer and model.
 */
package com.belredor.gateway;

import static com.belredor.gateway.TestGateway.clickDialogButton;
import static com.belredor.gateway.TestGateway.launch;
import static com.belredor.gateway.TestGateway.select;
import static com.belredor.gateway.TestGateway.tab;
import static com.belredor.gateway.TestGateway.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.AnimationHandler;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestGateway gateway;

    @Before
    public void startGateway() throws Exception {
        // A new gateway for every test binds a fresh ephemeral port, so requests and routes from
        // one test never reach the next.
        gateway = new TestGateway();
    }

    @After
    public void stopGateway() {
        gateway.close();
    }

    @Test
    public void startAsksForPermissionsAndStartsTheBackgroundParts() {
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);

        assertTrue(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        // The first activity the launch starts is the battery-optimisation request, addressed to
        // this package by a "package:" data URI.
        Intent battery = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.belredor.gateway", battery.getDataString());
        // once from onCreate, again from onResume
        for (int i = 0; i < 2; i++) {
            // Two keep-alive service starts are queued, so both are drained in order and each must
            // name the service class.
            assertEquals(GatewayKeepAliveService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
        assertTrue(SilentAudioPlayer.getInstance().isPlaying());
        // The dashboard is the tab shown on start, recognised by its swipe_refresh view.
        assertNotNull(tab(activity).findViewById(R.id.swipe_refresh));
    }

    @Test
    public void navigationAndQuickButtonsShowTheirTabs() {
        MainActivity activity = launch();
        // Each pair holds a navigation item id and a view id that only that item's tab contains.
        int[][] tabs = {{R.id.nav_monitor, R.id.rv_monitor}, {R.id.nav_invoice, R.id.rv_invoice},
                {R.id.nav_setup, R.id.btn_test_connection}, {R.id.nav_account, R.id.tv_device_model},
                {R.id.nav_dashboard, R.id.swipe_refresh}};
        for (int[] t : tabs) assertNotNull(select(activity, t[0]).findViewById(t[1]));

        int[][] quick = {{R.id.btn_quick_monitor, R.id.rv_monitor}, {R.id.btn_quick_invoice, R.id.rv_invoice},
                {R.id.btn_quick_setup, R.id.et_api_key}};
        for (int[] q : quick) {
            // The quick buttons live on the dashboard, so it is reselected before each click.
            select(activity, R.id.nav_dashboard).findViewById(q[0]).performClick();
            assertNotNull(tab(activity).findViewById(q[1]));
        }
        // The last quick button opened setup, which shows that a quick button also moves the
        // bottom navigation's selection.
        assertEquals(R.id.nav_setup,
                ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        // leaving the dashboard stops its pulsing dot as the next tab's fade-in starts
        select(activity, R.id.nav_dashboard);
        // The animation count is taken with the dashboard showing. Moving to monitor must leave it
        // unchanged: the dashboard's pulse stops as monitor's fade-in starts.
        int running = AnimationHandler.getAnimationCount();
        select(activity, R.id.nav_monitor);
        assertEquals(running, AnimationHandler.getAnimationCount());
    }

    @Test
    public void togglingASourceIsSavedAndTheSummariesFollow() {
        MainActivity activity = launch();
        View setup = select(activity, R.id.nav_setup);
        assertEquals("Belum ada aplikasi yang dipilih", text(setup, R.id.tv_active_packages));

        setup.findViewById(R.id.btn_manage_apps).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout sources = dialog.findViewById(R.id.container_dialog_apps);
        // The dialog lists eight sources, and index 1 is the row for package "id.dana".
        assertEquals(8, sources.getChildCount());
        View dana = sources.getChildAt(1);
        // Clicking the whole row toggles the source; later the row's own toggle button is clicked,
        // so both paths are covered.
        dana.performClick();
        assertEquals("AKTIF", text(dana, R.id.btn_toggle_app));
        assertTrue(new PreferencesHelper(app).isPackageEnabled("id.dana"));
        // The setup summaries update while the dialog is still open, before apply is pressed.
        assertEquals("1 AKTIF", text(setup, R.id.tv_active_count));
        assertEquals("DANA Bisnis", text(setup, R.id.tv_active_packages));
        dialog.findViewById(R.id.btn_apply_apps).performClick();
        assertFalse(dialog.isShowing());

        View dashboard = select(activity, R.id.nav_dashboard);
        assertEquals("1 AKTIF", text(dashboard, R.id.tv_dash_active_count));
        dashboard.findViewById(R.id.btn_quick_apps).performClick();
        // The dashboard's quick button opens the same picker, and the saved state carries over, so
        // the row starts out active.
        sources = ShadowDialog.getLatestDialog().findViewById(R.id.container_dialog_apps);
        sources.getChildAt(1).findViewById(R.id.btn_toggle_app).performClick();
        assertEquals("NONAKTIF", text(sources.getChildAt(1), R.id.btn_toggle_app));
        assertEquals("0 AKTIF", text(dashboard, R.id.tv_dash_active_count));
        assertFalse(new PreferencesHelper(app).isPackageEnabled("id.dana"));
    }

    @Test
    public void permissionIndicatorsFollowTheSystemAndButtonsOpenSettings() {
        MainActivity activity = launch();
        View setup = select(activity, R.id.nav_setup);
        assertEquals("!", text(setup, R.id.icon_perm_notification));
        assertEquals("!", text(setup, R.id.icon_perm_battery));
        assertEquals("!", text(setup, R.id.icon_perm_token));

        // The listener entry uses the "package/class" form; reselecting setup rebuilds the tab so
        // the indicators read the new state.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.belredor.gateway/com.belredor.gateway.BelredorNotificationListener");
        shadowOf((PowerManager) app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations("com.belredor.gateway", true);
        setup = select(activity, R.id.nav_setup);
        assertEquals("✓", text(setup, R.id.icon_perm_notification));
        assertEquals("✓", text(setup, R.id.icon_perm_battery));

        ShadowActivity shadow = shadowOf(activity);
        // Intents queued by the launch are cleared so that each following check sees only what a
        // button started.
        shadow.clearNextStartedActivities();
        setup.findViewById(R.id.btn_perm_battery).performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadow.getNextStartedActivity().getAction());
        setup.findViewById(R.id.btn_perm_notification).performClick();
        // The notification button first shows a dialog, and its negative button is the one that
        // opens listener settings.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadow.getNextStartedActivity().getAction());
        setup.findViewById(R.id.btn_perm_autostart).performClick();
        assertEquals("com.transsion.phonemanager", shadow.getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void accountShowsTheDeviceMakerAndModel() {
        // The manufacturer is set in lower case; the account tab shows it upper-cased and followed
        // by the model.
        ShadowBuild.setManufacturer("tecno");
        ShadowBuild.setModel("Spark 20");
        assertEquals("TECNO Spark 20", text(select(launch(), R.id.nav_account), R.id.tv_device_model));
    }
}
