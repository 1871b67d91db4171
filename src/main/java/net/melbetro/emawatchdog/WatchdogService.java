/*
 * Runs as a foreground service that relaunches the monitored app when it stops sending pings.
 * PingReceiver increments the static pingCounter and sets the static state and metric fields. A
 * Handler loop, started once from onStartCommand, wakes every 5 seconds and compares pingCounter
 * with the value seen on the previous tick. If nothing changed, no call is active and the state is
 * WD_ARMED, it launches the first installed of four candidate packages, skips two ticks as grace
 * and posts a JSON event from a background task. Timer state is touched only from the thread that
 * ran onStartCommand, which is the main thread for service callbacks.
 */
package net.melbetro.emawatchdog;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

public class WatchdogService extends Service {

    private Handler handler;
    private Runnable runnableCode;
    private final static String WD_ARMED = "WD_ARMED";
    private final static String WD_NOT_ARMED = "WD_NOT_ARMED";
    /**
     * Shared with PingReceiver through setState and getState; it starts disarmed, so no relaunch
     * happens until a ping arms it.
     */
    private static String _state = "WD_NOT_ARMED";
    /**
     * Counter value from an earlier tick; if pingCounter still equals it, no ping arrived since
     * then.
     */
    private long _previousPingCounter = 0;
    /**
     * Number of coming ticks to skip after a relaunch, giving the launched app time to ping again.
     */
    private int _graceCounter = 0;

    /**
     * Created once per process, so every event sent during one process run carries the same
     * launchId.
     */
    private static String _launchId = UUID.randomUUID().toString();
    /**
     * ANDROID_ID, read on the first metrics send and cached afterwards.
     */
    private static String _sourceId = null;

    private static final String ANDROID_CHANNEL_ID = "net.melbetro.emawatchdog.ANDROID";

    // Metrics
    public static String username = "unknown";
    public static String companyName = "unknown";
    public static String emaVersion = "unknown";
    public static Boolean isDevSystem = false;

    /**
     * Incremented by PingReceiver on each ping; only compared for equality, so its absolute value
     * does not matter.
     */
    public static long pingCounter = 0;
    /**
     * Time of the previous tick, used only for the logged interval; it starts at 0, so the first
     * tick logs the whole time since boot.
     */
    long oldTime = 0;

    /**
     * Ignores its argument; the system creates services through the no-argument constructor below.
     */
    public WatchdogService(Context applicationContext) {
        super();
        Log.i("EMA_WDS", "WD service created");
    }

    public WatchdogService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Resources res = this.getResources();

        Notification.Builder builder;

        // Android O and later need a notification channel before startForeground; IMPORTANCE_NONE
        // keeps the required notification from being shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel androidChannel = new NotificationChannel(ANDROID_CHANNEL_ID, "EMA Watchdog", NotificationManager.IMPORTANCE_NONE);
            androidChannel.setLightColor(Color.BLUE);
            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(androidChannel);

            builder = new Notification.Builder(this, ANDROID_CHANNEL_ID);
            builder
                    .setContentTitle(res.getString(R.string.notification_title))
                    .setContentText(res.getString(R.string.notification_text))
                    .setTicker(res.getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_notify);
            // Calling startForeground in onCreate meets the deadline that startForegroundService
            // in PingReceiver sets on O and later.
            startForeground(1, builder.build());
        } else {
            // Older releases use the builder without a channel; the notification content is the
            // same.
            builder = new Notification.Builder(this);
            builder
                    .setContentTitle(res.getString(R.string.notification_title))
                    .setContentText(res.getString(R.string.notification_text))
                    .setTicker(res.getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_notify);
            startForeground(1, builder.build());
        }
    }

    /**
     * Null and unknown strings are rejected and the previous state kept, so a ping without
     * EXTRA_WD_STATE leaves the arming unchanged.
     */
    public static void setState(String state) {
        if(state != null && (state.equals(WD_ARMED) || state.equals(WD_NOT_ARMED)))
            _state = state;
        else
            Log.w("EMA_WDS", "Invalid setState parameter: "+state);
    }

    public static String getState() {
        return _state;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        _startTimer();
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and restarts the timer.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is driven only through start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("EMA_WDS", "WD service exiting");
    }

    private void _startTimer() {
        // onStartCommand runs on every start request, including one per ping from PingReceiver, so
        // this guard keeps a single timer loop.
        if(handler != null) return;

        Log.i("EMA_WDS", "Starting watchdog timer");

        handler = new Handler();
        runnableCode = new Runnable() {
            @Override
            public void run() {
                String appName;
                long newTime = SystemClock.elapsedRealtime();
                // Whole seconds, truncated by integer division; normally about 5.
                long deltaT = (newTime-oldTime)/1000;
                oldTime = newTime;
                Log.i("EMA_WDS", "Ping counter "+_previousPingCounter+" --> "+pingCounter+" / "+_state+" / "+deltaT+" s");

                // Grace ticks skip the check and leave _previousPingCounter alone. With
                // _graceCounter set to 2 at a relaunch, the ticks 5 and 10 seconds later are
                // skipped, and at 15 seconds the counter is compared with the value recorded at
                // the relaunch.
                if(_graceCounter>0) {
                    Log.i("EMA_WDS", "Skipping ping counter evaluation");
                    _graceCounter--;
                } else if (pingCounter == _previousPingCounter) {
                    // During a call nothing is launched and _previousPingCounter is not touched,
                    // so the next tick checks again.
                    if(_hasActiveCall()) {
                        Log.i("EMA_WDS", "Watchdog expired, but call is active --> EMA restart postponed");
                    } else {

                        // Tries four package names in a fixed order and keeps the first with a
                        // launch intent; appName is left at the last name tried, which is the one
                        // logged.
                        appName = "net.melbetro.everapp";
                        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(appName);
                        if(LaunchIntent == null) {
                            appName = "net.melbetro.everapp_managed";
                            LaunchIntent = getPackageManager().getLaunchIntentForPackage(appName);
                        }
                        if(LaunchIntent == null) {
                            appName = "net.melbetro.everapp_rc";
                            LaunchIntent = getPackageManager().getLaunchIntentForPackage(appName);
                        }
                        if(LaunchIntent == null) {
                            appName = "net.melbetro.everapp_rc_managed";
                            LaunchIntent = getPackageManager().getLaunchIntentForPackage(appName);
                        }
                        if(LaunchIntent != null) {
                            if(_state.equals(WD_ARMED)) {
                                Log.i("EMA_WDS", "Watchdog expired --> restarting EMA "+appName);
                                // A service has no task of its own, so NEW_TASK is needed to start
                                // an activity; setFlags replaces the flags the package manager
                                // set, and SINGLE_TOP reuses an instance already on top.
                                LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(LaunchIntent);
                                _graceCounter = 2;

                                _sendMetrics("Watchdog restarted EMA");
                            } else {
                                Log.i("EMA_WDS", "Watchdog expired, but watchdog is not armed");
                            }
                        } else {
                            Log.i("EMA_WDS", "Watchdog expired, but cannot restart EMA (not installed).");
                        }
                        // Recorded even when nothing was launched; without new pings the next tick
                        // still finds the counters equal and tries again.
                        _previousPingCounter = pingCounter;
                    }
                } else {
                    _previousPingCounter = pingCounter;
                }
                // Reschedules itself at the end of each run, so the period is 5 seconds plus the
                // time the run itself takes.
                handler.postDelayed(runnableCode, 5000);
            }
        };
        handler.postDelayed(runnableCode, 5000);
    }

        /**
         * Posts one JSON string away from the main thread; the result string is ignored by the
         * empty onPostExecute.
         */
        private class SendMetricsTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... params) {
            if(params.length<1) Log.w("EMA_WDS", "SendMetricsTask: parameter error");

            byte[] data;
            String json = params[0];

                try {
                    data = json.getBytes("UTF-8");
                } catch (Exception e) {
                    Log.w("EMA_WDS", "UTF-8 encoding failed");
                    e.printStackTrace();
                    return "error";
                }

                HttpURLConnection urlConnection = null;

                try {

                    // A JVM system property can override the endpoint; otherwise the built-in
                    // default is used.
                    String METRICS_API_URL = System.getProperty("METRICS_API_URL", "https://metrics-ingest.example/api/events");
                    URL url = new URL(METRICS_API_URL);

                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    // Only connecting is limited to one second; no read timeout is set, so reading
                    // uses the connection's default.
                    urlConnection.setConnectTimeout(1000);
                    // Uses the UTF-8 byte count rather than the character count, so non-ASCII
                    // names are measured correctly.
                    urlConnection.setRequestProperty("Content-Length",
                            Integer.toString(data.length));

                    DataOutputStream wr = new DataOutputStream(
                            urlConnection.getOutputStream());
                    wr.write(data, 0, data.length);
                    wr.flush();
                    wr.close();

                    // getInputStream waits for the response; its body is only echoed to standard
                    // output.
                    Reader r = new BufferedReader(new InputStreamReader(
                            urlConnection.getInputStream(), "UTF-8"));
                    for (int c; (c = r.read()) >= 0; )
                        System.out.print((char) c);

                } catch (Exception e) {
                    Log.w("EMA_WDS", "Notification POST failed");
                    e.printStackTrace();
                    // Failures are logged and dropped; the event is not sent again.
                    return "";
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

            return "";
        }

        protected void onPostExecute(String result) {}
    }

    /**
     * Builds one event record from the metric fields PingReceiver last stored and hands it to
     * SendMetricsTask; it runs on the timer thread, so only the network part moves off it.
     */
    private void _sendMetrics(String event) {

        // First, get unique ANDROID_ID
            if(_sourceId == null) {
            // Read only once and reused for every later event.
            _sourceId = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
        }

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("sourceId", _sourceId);
            jsonObject.put("launchId", _launchId);
            // Events from development systems get their own source type.
            jsonObject.put("sourceType",isDevSystem ? "emawd-dev" : "emawd");
            jsonObject.put("username", username);
            jsonObject.put("companyName", companyName);
            jsonObject.put("emaVersion", emaVersion);
            jsonObject.put("eventType", "state");
            jsonObject.put("deviceModel",Build.MODEL);
            jsonObject.put("event",event);

            String data = jsonObject.toString();
            // A new task is created on every call, because an AsyncTask instance may run only
            // once.
            new SendMetricsTask().execute(data);

        } catch (Exception e) {
            // JSONObject.put throws the checked JSONException; catching it here keeps a metrics
            // failure from ending the timer tick.
            Log.w("EMA_WDS", "Notification JSON failed");
            e.printStackTrace();
        }
    }

    private boolean _hasActiveCall() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Only MODE_IN_CALL counts; other audio modes, such as MODE_IN_COMMUNICATION used for
        // VoIP, do not postpone a relaunch.
        return audioManager.getMode() == AudioManager.MODE_IN_CALL;
    }
}
