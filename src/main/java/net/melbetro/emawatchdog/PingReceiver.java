/*
 * Handles a ping from the monitored app by copying its state and metric extras into
 * WatchdogService's static fields. It then increments the ping counter that the service's timer
 * compares, replies with a pong broadcast carrying the resulting state, and makes sure the service
 * is running.
 */
package net.melbetro.emawatchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String stringValue = intent.getStringExtra("EXTRA_WD_STATE");
        WatchdogService.setState(stringValue);

        if ((stringValue = intent.getStringExtra("EXTRA_WD_USERNAME")) != null)
            WatchdogService.username = stringValue;
        if ((stringValue = intent.getStringExtra("EXTRA_WD_COMPANY_NAME")) != null)
            WatchdogService.companyName = stringValue;
        if ((stringValue = intent.getStringExtra("EXTRA_WD_EMA_VERSION")) != null)
            WatchdogService.emaVersion = stringValue;

        // Unlike the string extras above, this is written on every ping, so a ping without the
        // extra sets it back to false.
        WatchdogService.isDevSystem = intent.getBooleanExtra("EXTRA_WD_IS_DEV_SYSTEM", false);

        WatchdogService.pingCounter++;

        Intent pong = new Intent();
        pong.setAction("net.melbetro.emawatchdog.pong");
        // Reports the state as it stands after setState, so a missing or invalid requested state
        // echoes the previous one.
        pong.putExtra("EXTRA_WD_STATE", WatchdogService.getState());

        context.sendBroadcast(pong);

        // make sure the watchdog service is running
        Intent servIntent = new Intent(context, WatchdogService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(servIntent);
        } else {
            context.startService(servIntent);
        }
    }

}
