/*
 * Launches MainActivity to capture the start intent it sends for the keep-alive service. It then
 * drives that service through create, repeated start commands and destroy, checking the foreground
 * notification, the wake lock and the silent audio player.
 */
package com.belredor.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** The service that MainActivity asks for keeps the gateway alive. */
@RunWith(RobolectricTestRunner.class)
public class GatewayKeepAliveServiceTest {

    @Test
    public void serviceRunsInTheForegroundWithOneWakeLockAndTheAudioShield() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // MainActivity fetches its dashboard on start: keep that on this machine
        try (TestGateway gateway = new TestGateway()) {
            TestGateway.launch();
        }
        // The intent the activity started, so the service is built the way the app asks for it.
        Intent asked = shadowOf(app).getNextStartedService();
        ServiceController<GatewayKeepAliveService> controller =
                Robolectric.buildService(GatewayKeepAliveService.class, asked).create().startCommand(0, 1);
        GatewayKeepAliveService service = controller.get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("gateway_keep_alive", notification.getChannelId());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertTrue(SilentAudioPlayer.getInstance().isPlaying());
        // A direct second onStartCommand call also returns START_STICKY, asking the system to
        // recreate the service after a kill.
        assertEquals(Service.START_STICKY, service.onStartCommand(asked, 0, 2));

        controller.startCommand(0, 3);
        // A further start command runs no onCreate, so the latest wake lock is the same object,
        // taken once.
        assertSame(wakeLock, ShadowPowerManager.getLatestWakeLock());
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        controller.destroy();
        // Destroy releases the lock taken in onCreate.
        assertFalse(wakeLock.isHeld());
    }
}
