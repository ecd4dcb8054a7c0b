/*
 * Launches ClientActivity when a broadcast arrives, recording the trigger as the key of an
 * empty-valued extra: "install" for a package replacement, "boot" for any other action.
 */
package cz.draviria.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts the client activity after boot or after the package was replaced.
 */
public class IntRecv extends BroadcastReceiver {

    private static final String TAG = "AutoStartReceiver";

    private void startMyActivity(Context context, String sWhere) {
        
        Log.v(TAG, "Starting KiWi client");

        final Intent myStarterIntent = new Intent(context, ClientActivity.class);
        myStarterIntent.putExtra(sWhere, "");
        // Required because a receiver's context is not an activity, so the activity needs a new
        // task.
        myStarterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myStarterIntent);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent starts nothing.
        if (intent != null) {
            final String action = intent.getAction();
            Log.w(TAG, "Receive action: " + action);
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equalsIgnoreCase(action)) {
                startMyActivity(context, "install");
            } else {
                Log.d(TAG, "Preparing start");
                try {
                    // The boot path delays the launch by five seconds; an interrupt is swallowed
                    // and the launch proceeds at once.
                    Thread.sleep(5000);
                } catch (Exception e) {
                }
                startMyActivity(context, "boot");
            }
        }
    }
}
