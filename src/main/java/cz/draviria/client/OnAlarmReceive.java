/*
 * On each alarm broadcast, it finds this package's first declared activity and relaunches the app
 * through a root shell, stopping it first.
 */
package cz.draviria.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;

public class OnAlarmReceive extends BroadcastReceiver {

    /**
     * Called on every wakeup of alarm
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("kiwi-client", "Wake Up Alarm - BroadcastReceiver...");

        String pName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        String activityName = "cz.draviria.client.ClientActivity";
        try {
            // Without GET_ACTIVITIES the activities array is null. If the lookup fails, the
            // default name stays.
            PackageInfo pi = pm.getPackageInfo(pName, PackageManager.GET_ACTIVITIES);
            // Takes the first entry of the activities array; if the package lookup throws, the
            // hard-coded ClientActivity name stays.
            activityName = pi.activities[0].name;
        } catch (PackageManager.NameNotFoundException nnfe) { }
        try {
            Log.d("kiwi-client", "AlarmManager starts the " + pName + " / " + activityName);
            // Both am commands run in one su shell, joined by ";", so the start runs even if the
            // force-stop fails; only a failure to launch the process is caught, not the commands'
            // exit status.
            Runtime.getRuntime().exec(new String[]{"su", "-c",
                    "am force-stop " + pName + ";" + "am start -S " + pName + "/"
                    + activityName});
        } catch (IOException ioe) {
            // Raised, for example, when the su binary cannot be executed.
            Log.e("kiwi-client", "Start error", ioe);
        } catch (Exception ex) {
            Log.e("kiwi-client", "Start error", ex);
        }
    }
}
