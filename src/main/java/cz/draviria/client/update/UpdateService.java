/*
 * Checks an update server for a client APK and, when the server's Last-Modified stamp differs from
 * the one saved in preferences, downloads it to external storage and reinstalls it through a root
 * shell. Each intent records the preferences file and the worker's looper, then schedules the
 * check five seconds later on the shared UpdHandler. The check runs on that handler's looper and
 * reads and writes the last_modified key. onDestroy keeps the handler's worker running so the
 * delayed check can still fire.
 */
package cz.draviria.client.update;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import cz.draviria.client.configuration.Configuration;
import cz.draviria.client.logs.LogSystem;
import cz.draviria.client.misc.Misc;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

public class UpdateService extends IntentService {

    /**
     * Used as both the remote file name and the local file name under /kiwi/update/.
     */
    private String apkFileName = "client.apk";
    private UpdHandler upHandler;
    private String prefFile = "";
    private Looper ownLooper = null;
    /**
     * Each service instance has its own Runnable, so removeCallbacks clears only checks that this
     * instance posted.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            checkAppUpdate();
        }
    };

    public UpdateService() {
        super("UpdateService");
        LogSystem.i("UpdateService started.");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogSystem.v("****************** intent handling ******************");

        prefFile = intent.getStringExtra("prefFile");
        // Compared with the shared handler's looper in onDestroy.
        ownLooper = Looper.myLooper();

        upHandler = UpdHandler.updHandlerGetInstance();
        upHandler.removeCallbacks(updateRunnable);
        // Removing the pending check and posting again restarts the delay, so two intents 2 s
        // apart give one check 5 s after the second.
        upHandler.postDelayed(updateRunnable, 5000);
    }

    // The worker whose looper runs the shared UpdHandler stays alive for the delayed update check;
    // any other instance's worker ends here.
    @Override
    public void onDestroy() {
        LogSystem.i("UpdateService stopped.");
        if (upHandler == null || upHandler.getLooper() != ownLooper)
            super.onDestroy();
    }

    private void checkAppUpdate(){
        LogSystem.i("############################# UPDATE ##########################");
        // Stays 0 when nothing is saved, so any nonzero server stamp starts a download on the
        // first run.
        long currLastModified = 0;
        SharedPreferences sp = getSharedPreferences(prefFile, MODE_PRIVATE);
        if (sp.contains("current_version")) {
            int currV = sp.getInt("current_version", 0);
            LogSystem.i("current_version:" + currV);
        }

        if (sp.contains("last_modified")) {
            currLastModified = sp.getLong("last_modified", 0L);
            LogSystem.i("currLastModified: " + new Date(currLastModified));
        }
        if(Configuration.updateUrl.isEmpty()){
            LogSystem.e("Update URL is empty!");
        }else{

            // A return of 0 means there was no header or the request failed, and the update is
            // skipped.
            long lastModified = LastModified("http://" + Configuration.updateUrl + "/" + apkFileName);
            if (lastModified != 0){
                // Stamps are tested for inequality, not order, so an older server file also
                // triggers an install.
                if (currLastModified != lastModified){
                    SharedPreferences.Editor editor = sp.edit();

                    if (downloadApplication(apkFileName)){
                        editor.putLong("last_modified", lastModified);
                        LogSystem.i("Shared preference added");
                        installApplication();
                    }else{
                        // Stores a stamp that still differs from the server's, so the next check
                        // retries. For example, a server stamp of 50000 is stored as 49000.
                        editor.putLong("last_modified", lastModified - 1000);
                        LogSystem.e("Update ERROR!");
                    }

                    editor.apply();
                }
            }
        }
    }

    private boolean downloadApplication(String apkFileName) {
        // await blocks until the latch passed to the download call is counted down.
        CountDownLatch cd = new CountDownLatch(1);
        Misc.downloadFile("http://" + Configuration.updateUrl + "/", apkFileName, Environment.getExternalStorageDirectory() + "/kiwi/update/", apkFileName, cd);
        try {
            cd.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        File f = new File(Environment.getExternalStorageDirectory() + "/kiwi/update/", apkFileName);
        // Success depends only on whether the file exists at the target path.
        return f.exists();
    }

    private long LastModified(String url) {
        // This static setting applies to HttpURLConnections across the process, so a redirect's
        // own headers are read, not the target's.
        HttpURLConnection.setFollowRedirects(false);
        long date = 0;
        try {
            URL moo = new URL(url);

            HttpURLConnection con = (HttpURLConnection) moo.openConnection();
            date = con.getLastModified();
            con.disconnect();


        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (date == 0) {
            LogSystem.w("No last-modified information.");
        } else {
            LogSystem.v("%%%%%%%%%%% " + url + " Last-Modified: " + new Date(date) + " %%%%%%%%%%% ");
        }

        return date;
    }

    private void installApplication() {
        LogSystem.d("Install application");
        String PATH = Environment.getExternalStorageDirectory() + "/kiwi/update/";
        // -r replaces the installed package and keeps its data.
        String installCmd = "pm install -r " + PATH + apkFileName;
        LogSystem.v("Install application:"+installCmd);

        try {
            // exec does not wait for the process, so "Installed" only means the command was
            // launched.
            Runtime.getRuntime().exec(new String[]{"su", "-c", installCmd});
            LogSystem.i("Installed");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

}
