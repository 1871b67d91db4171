/*
 * Robolectric tests that a boot-completed broadcast and a ping broadcast each start
 * WatchdogService, that a ping is answered with a pong and its extras land in WatchdogService's
 * static fields, and that the created service posts a foreground notification. The static helpers
 * ping and deliver are also used by WatchdogRestartTest to start the service the same way.
 */
package net.melbetro.emawatchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Application _app = RuntimeEnvironment.getApplication();

    /**
     * The username, company and version values here are the ones the tests assert on, both below
     * and in the metrics events checked in WatchdogRestartTest.
     */
    static Intent ping(String state) {
        return new Intent("net.melbetro.emawatchdog.ping")
                .putExtra("EXTRA_WD_STATE", state)
                .putExtra("EXTRA_WD_USERNAME", "alice")
                .putExtra("EXTRA_WD_COMPANY_NAME", "Acme")
                .putExtra("EXTRA_WD_EMA_VERSION", "7.1")
                .putExtra("EXTRA_WD_IS_DEV_SYSTEM", true);
    }

    /** Delivers a broadcast as Android does; returns the WatchdogService start that it caused. */
    static Intent deliver(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent);
        // Broadcast delivery is queued on the main looper, so without idling it the receiver has
        // not run and no service start would be found.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes the start off the queue, so each deliver call checks exactly
        // one new start.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("WatchdogService not started", started);
        assertEquals(WatchdogService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private String _lastPongState() {
        List<Intent> sent = shadowOf(_app).getBroadcastIntents();
        // The ping itself was also sent through the application, so checking the action proves the
        // last broadcast is the pong sent after it.
        Intent pong = sent.get(sent.size() - 1);
        assertEquals("net.melbetro.emawatchdog.pong", pong.getAction());
        return pong.getStringExtra("EXTRA_WD_STATE");
    }

    @Test
    public void bootStartsWatchdogService() {
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void pingIsCountedAndAnsweredWithPong() {
        // pingCounter is static, so it is read first and the checks below are relative to it
        // rather than absolute.
        long before = WatchdogService.pingCounter;
        deliver(ping("WD_ARMED"));

        assertEquals("WD_ARMED", _lastPongState());
        assertEquals(before + 1, WatchdogService.pingCounter);
        assertEquals("alice", WatchdogService.username);
        assertEquals("Acme", WatchdogService.companyName);
        assertEquals("7.1", WatchdogService.emaVersion);
        assertEquals(true, WatchdogService.isDevSystem);

        // An unknown state still counts as a ping, but the pong keeps reporting the earlier
        // WD_ARMED state.
        deliver(ping("BOGUS"));
        assertEquals("WD_ARMED", _lastPongState());
        assertEquals(before + 2, WatchdogService.pingCounter);
    }

    @Test
    public void serviceShowsForegroundNotification() {
        // Building the service with the intent from deliver makes it look as if started by that
        // ping; create() runs only onCreate.
        WatchdogService service = Robolectric.buildService(WatchdogService.class, deliver(ping("WD_NOT_ARMED")))
                .create().get();

        NotificationManager manager = _app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("net.melbetro.emawatchdog.ANDROID"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(_app.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(_app.getString(R.string.notification_text), notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
