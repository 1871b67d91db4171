/*
 * Robolectric tests of the restart timer: each test registers a launcher for a package, pings and
 * runs WatchdogService, then advances the main looper in 5-second ticks and checks whether a
 * launch was started. EMA is restarted on the second tick without pings, only when armed, not
 * during a call and only if a launcher resolves; after a restart two quiet ticks pass before the
 * next. Restart events are POSTed to a local MetricsServer whose URL is passed through the
 * METRICS_API_URL system property.
 */
package net.melbetro.emawatchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.MetricsServer;

@RunWith(RobolectricTestRunner.class)
public class WatchdogRestartTest {

    private final Application _app = RuntimeEnvironment.getApplication();
    // null when METRICS_API_URL is given from outside: the events then go to that server
    private MetricsServer _metrics;

    @Before
    public void startMetrics() throws Exception {
        // the metrics POST runs within the tick that sends it
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An externally set URL is left alone, _metrics stays null and the event checks below are
        // skipped.
        if (System.getProperty("METRICS_API_URL") == null) {
            // Port 0 lets the OS pick a free port; url() reads back the port actually bound.
            _metrics = new MetricsServer(0);
            System.setProperty("METRICS_API_URL", _metrics.url());
        }
    }

    @After
    public void stopMetrics() {
        if (_metrics != null) {
            // Clearing the property makes the next test's setup start a fresh server with an empty
            // events list.
            System.clearProperty("METRICS_API_URL");
            _metrics.stop();
        }
    }

    private void _install(String packageName) {
        // Registers only a MAIN/LAUNCHER resolution for the package, which is all the restart
        // needs to find something to launch.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".MainActivity";
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        shadowOf(_app.getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    private Intent _ping(String state, boolean devSystem) {
        // Overrides the dev-system flag, which ping sets to true by default.
        return AppStartTest.deliver(AppStartTest.ping(state).putExtra("EXTRA_WD_IS_DEV_SYSTEM", devSystem));
    }

    /** Pings as EMA does, then runs the service that the ping started. */
    private void _startWatchdog(String state, boolean devSystem) {
        // startCommand runs onStartCommand with the ping intent, which starts the timer.
        Robolectric.buildService(WatchdogService.class, _ping(state, devSystem)).create().startCommand(0, 1);
    }

    /** Runs one 5-second tick of the timer; returns the activity it started, if any. */
    private Intent _tick() {
        // idleFor runs every task due within the 5 seconds; getNextStartedActivity removes the
        // started activity from the queue, or returns null if there was none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return shadowOf(_app).getNextStartedActivity();
    }

    private JSONObject _onlyEvent() throws Exception {
        // Exactly one event is expected, so a duplicate restart report would fail here.
        assertEquals(1, _metrics.events.size());
        return new JSONObject(_metrics.events.get(0));
    }

    @Test
    public void restartsEmaWhenPingsStopAndReportsIt() throws Exception {
        _install("net.melbetro.everapp");
        _startWatchdog("WD_ARMED", false);

        // The first tick after the ping does not restart; the second does.
        assertNull(_tick());
        Intent launch = _tick();
        assertNotNull("EMA not restarted", launch);
        assertEquals("net.melbetro.everapp", launch.getComponent().getPackageName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, launch.getFlags());

        if (_metrics != null) {
            JSONObject event = _onlyEvent();
            assertEquals("Watchdog restarted EMA", event.getString("event"));
            assertEquals("emawd", event.getString("sourceType"));
            assertEquals("alice", event.getString("username"));
            assertEquals("Acme", event.getString("companyName"));
            assertEquals("7.1", event.getString("emaVersion"));
        }

        // With still no pings, ticks one and two after the restart stay quiet and the third
        // restarts again.
        assertNull("grace tick 1", _tick());
        assertNull("grace tick 2", _tick());
        assertNotNull("EMA not restarted after grace", _tick());
    }

    @Test
    public void fallsBackToLastEmaPackageAndReportsDevSystem() throws Exception {
        // Only the _rc_managed package is installed, so the launch must fall back to it.
        _install("net.melbetro.everapp_rc_managed");
        _startWatchdog("WD_ARMED", true);

        _tick();
        Intent launch = _tick();
        assertNotNull("EMA not restarted", launch);
        assertEquals("net.melbetro.everapp_rc_managed", launch.getComponent().getPackageName());
        // The dev-system flag switches the reported sourceType from emawd to emawd-dev.
        if (_metrics != null)
            assertEquals("emawd-dev", _onlyEvent().getString("sourceType"));
    }

    @Test
    public void noRestartWhenNotArmed() {
        _install("net.melbetro.everapp");
        _startWatchdog("WD_NOT_ARMED", false);
        assertNull(_tick());
        assertNull(_tick());
    }

    @Test
    public void noRestartDuringCall() {
        _install("net.melbetro.everapp");
        // The audio mode is set before the service starts, so every tick sees a call in progress.
        _app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
        _startWatchdog("WD_ARMED", false);
        assertNull(_tick());
        assertNull(_tick());
    }

    @Test
    public void noRestartWhenEmaNotInstalled() {
        // No launcher is registered, so there is nothing to launch.
        _startWatchdog("WD_ARMED", false);
        assertNull(_tick());
        assertNull(_tick());
    }

    @Test
    public void noRestartWhilePingsKeepComing() {
        _install("net.melbetro.everapp");
        _startWatchdog("WD_ARMED", false);
        for (int i = 0; i < 3; i++) {
            // A fresh ping before each tick keeps the timer from ever reaching the restart tick.
            _ping("WD_ARMED", false);
            assertNull(_tick());
        }
    }
}
