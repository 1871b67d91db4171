/*
 * Starts WatchdogService with a plain service start whenever this receiver gets a broadcast; the
 * intent carries no extras, since onStartCommand only starts the timer.
 */
package net.melbetro.emawatchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("EMA_WDB", "Starting watchdog at boot");

        Intent serviceIntent = new Intent(context, WatchdogService.class);
        context.startService(serviceIntent);
    }

}
