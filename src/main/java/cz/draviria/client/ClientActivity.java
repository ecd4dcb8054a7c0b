/*
 * Builds the player screen from the stored settings and serves as the hub that the other parts
 * call back into. onCreate loads Configuration, inflates the main layout with its preview strip on
 * the configured edge, creates the handler, buffers, resources and Player, and queues
 * MainHandler's start messages in a fixed order. After that, other code reaches the shared objects
 * through the getters and uses the services here: the progress dialog, screen dimming, restart
 * through a start alarm, reboot, the RabbitMQService binding, the update service, the catalog page
 * and the hand hint. Every fifth back press opens a password dialog and then a choice of finish,
 * diagnostics, settings or default settings.
 */
package cz.draviria.client;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import cz.draviria.client.configuration.Configuration;
import cz.draviria.client.configuration.DiagActivity;
import cz.draviria.client.configuration.SettingsActivity;
import cz.draviria.client.logs.LogSystem;
import cz.draviria.client.media.HiddenMediaBuffer;
import cz.draviria.client.media.MediaBuffer;
import cz.draviria.client.media.MediaTrack;
import cz.draviria.client.media.Resources;
import cz.draviria.client.misc.Misc;
import cz.draviria.client.player.Player;
import cz.draviria.client.player_config.json.DataSettings;
import cz.draviria.client.server_communication.RabbitMQService;
import cz.draviria.client.update.UpdateService;

import java.util.ArrayList;

/**
 * The main screen: creates the player and its buffers, starts the first messages of MainHandler
 * and offers the services the other parts call back into.
 */
public class ClientActivity extends Activity {
    /** SharedPreferences file in which UpdateService keeps the APK's last-modified. */
    public static final String UPDATE_PREF_FILE = "kiwi_update";
    /** Back presses in a row that open the finish password. */
    private static final int BACK_PRESSES_TO_FINISH = 5;

    public RelativeLayout contentLayout;
    public RelativeLayout previewLayout;
    /**
     * Sits under the preview strip in z-order; Player's touch listener is attached to it in
     * onCreate, and the catalog page is placed below it.
     */
    public RelativeLayout shieldLayout;
    /**
     * The track shown as current media in diagnostics; it is null when nothing has been set, and
     * diagnostics then reports an empty title.
     */
    public MediaTrack playingMedia = null;
    public boolean previewWindowFlag = false;
    /**
     * True from the moment the password dialog opens until the password dialog (on a wrong
     * password) or the choice dialog closes, so back presses cannot stack a second dialog.
     */
    public boolean dlgPwdFlag = false;
    public boolean screenSleepFlag = false;
    /**
     * Guarded by synchronized(this) in onBackPressed; it returns to 0 on every fifth press.
     */
    public int backPressedCounter = 0;

    private MainHandler mHandler;
    private Player player;
    private MediaBuffer mediaBuffer;
    private HiddenMediaBuffer hiddenMediaBuffer;
    private DataSettings dataSettings;
    private Resources playerResources;
    private ProgressDialog pDialog;
    private WebView catalogView = null;
    /**
     * Null until the service connection reports the service, and again after a disconnect or
     * unbind; testRabbitMQ sends only while it is set.
     */
    private Messenger rabbitMessenger = null;
    /**
     * Holds bindService's result, so unbindService is only called for a binding that was actually
     * made.
     */
    private boolean rabbitBound = false;

    /**
     * The binding is asynchronous: doBindRabbitService returns before onServiceConnected runs, so
     * rabbitMessenger can still be null right after binding.
     */
    private final ServiceConnection rabbitConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the service's binder so that Messages can be sent to RabbitMQService.
            rabbitMessenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service went away without an unbind; clearing the messenger stops sends to a
            // dead binder.
            rabbitMessenger = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Directories come first, then settings, because the log line and the layout below rely on
        // both being in place.
        Misc.prepareDirectorySystem(this);
        // Fills the static Configuration fields that the rest of onCreate reads: bottom bar,
        // preview position, preview mode and width.
        Configuration.loadConfiguration(this);
        LogSystem.d("Ki-Wi client starts.");
        setContentView(R.layout.mainpreview);
        contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);
        shieldLayout = (RelativeLayout) findViewById(R.id.shieldLayout);
        // The status bar's visibility is set once, here, from the loaded setting.
        findViewById(R.id.statusLayout).setVisibility(
                Configuration.mediapreviewEnableBottomBar ? View.VISIBLE : View.GONE);
        // Needs shieldLayout already looked up, because the strip is inserted relative to it.
        addPreviewLayout();

        pDialog = new ProgressDialog(this);
        // With cancelable false, a back press cannot close the progress dialog; only hidePDialog
        // can.
        pDialog.setCancelable(false);
        // Created before the Player and the messages below, because both use it.
        mHandler = new MainHandler(this);
        dataSettings = new DataSettings();
        mediaBuffer = new MediaBuffer();
        hiddenMediaBuffer = new HiddenMediaBuffer();
        playerResources = new Resources();
        player = new Player(this);

        // The same listener serves the shield and the strip's scroll view, so a touch on either
        // goes to the Player.
        shieldLayout.setOnTouchListener(player.otl);
        previewLayout.findViewById(R.id.mediaScrollView).setOnTouchListener(player.otl);
        // the static strip stands from the start; the others open on a touch
        player.setPreviewWidth(Configuration.mediapreviewMode.contains("static") ? Configuration.mediapreviewWidth : 0);
        // Keeps the display on while playing; lockScreen clears this flag and unlockScreen sets it
        // again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // These five start messages are queued on one handler in this order and are handled after
        // onCreate has queued them all.
        mHandler.sendEmptyMessage(MainHandler.SERVER_COMMUNICATION_START);
        mHandler.sendEmptyMessage(MainHandler.START_RABBITMQ_MSG);
        mHandler.sendEmptyMessage(MainHandler.I_AM_ALIVE_MSG);
        mHandler.sendEmptyMessage(MainHandler.EASY_WATCH_DOG);
        mHandler.sendEmptyMessage(MainHandler.START_UPDATE__SERVICE);
        // Starts the first idle wait for the hand hint, if the hand is enabled.
        handAnimationTimer();
    }

    /**
     * Adds the preview strip of Configuration.mediapreviewPosition along its edge, above the
     * shield; a position that is no edge gets the bottom strip.
     */
    private void addPreviewLayout() {
        String pos = Configuration.mediapreviewPosition;
        // Bottom is the default, so any value other than top, left or right, including the default
        // "down", gives the bottom strip.
        int layout = R.layout.mediapreviewbottom;
        int edge = RelativeLayout.ALIGN_PARENT_BOTTOM;
        if (pos.equalsIgnoreCase("top")) {
            layout = R.layout.mediapreviewtop;
            edge = RelativeLayout.ALIGN_PARENT_TOP;
        } else if (pos.equalsIgnoreCase("left")) {
            layout = R.layout.mediapreviewleft;
            edge = RelativeLayout.ALIGN_PARENT_LEFT;
        } else if (pos.equalsIgnoreCase("right")) {
            layout = R.layout.mediapreviewright;
            edge = RelativeLayout.ALIGN_PARENT_RIGHT;
        }
        // A top or bottom strip spans the full width; a left or right one spans the full height.
        boolean horizontal = edge == RelativeLayout.ALIGN_PARENT_BOTTOM
                || edge == RelativeLayout.ALIGN_PARENT_TOP;
        RelativeLayout main = (RelativeLayout) findViewById(R.id.MainLayout);
        previewLayout = (RelativeLayout) getLayoutInflater().inflate(layout, main, false);
        // The cross size starts at 0, so the strip is hidden until Player sets its size; in static
        // mode that happens at once with mediapreviewWidth.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                horizontal ? RelativeLayout.LayoutParams.MATCH_PARENT : 0,
                horizontal ? 0 : RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(edge);
        // Inserting at the shield's index + 1 puts the strip just above the shield in drawing
        // order, so it shows over the shield and content.
        main.addView(previewLayout, main.indexOfChild(shieldLayout) + 1, lp);
    }

    /**
     * The getters hand out the single instances made in onCreate; they return null before onCreate
     * has run.
     */
    public MainHandler getMHandler() {
        return mHandler;
    }

    public Player getPlayer() {
        return player;
    }

    public MediaBuffer getMediaBuffer() {
        return mediaBuffer;
    }

    public HiddenMediaBuffer getHiddenMediaBuffer() {
        return hiddenMediaBuffer;
    }

    public DataSettings getDataSettings() {
        return dataSettings;
    }

    public Resources getPlayerResources() {
        return playerResources;
    }

    /** The dialog calls come from any thread; they run on the UI thread. */
    public void setMessagePDialog(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pDialog.setMessage(msg);
            }
        });
    }

    public void showPDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Showing a dialog on an activity that is finishing can fail, so it is skipped
                // then.
                if (!isFinishing())
                    pDialog.show();
            }
        });
    }

    public void hidePDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pDialog.dismiss();
            }
        });
    }

    public void restartApplication() {
        // A one-second delay before the start alarm fires.
        restartApplication(1000);
    }

    /**
     * The start alarm brings the app back after ms; this process ends now.
     */
    public void restartApplication(long ms) {
        LogSystem.w("Application restart in " + ms + " ms.");
        // The alarm is set before the process is killed, since no code runs after killProcess; for
        // example, ms = 1000 fires at now + 1000 ms wall clock.
        setAppStartAlarm(ms);
        finish();
        // Kills the whole process, which also takes down its threads and bound services.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private PendingIntent appStartIntent() {
        // Request code 0 with the same component gives the same PendingIntent every time, so set
        // replaces the earlier alarm and cancel in finishApplication finds it.
        return PendingIntent.getBroadcast(this, 0, new Intent(this, OnAlarmReceive.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * OnAlarmReceive fires ms from now; the same PendingIntent replaces the alarm set before.
     */
    public void setAppStartAlarm(long ms) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ms, appStartIntent());
    }

    public void lockScreen() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Brightness 0 darkens the window; together with the cleared keep-on flag, the screen may
        // then sleep.
        lp.screenBrightness = 0;
        getWindow().setAttributes(lp);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void unlockScreen() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE gives brightness back to the system setting instead of a fixed
        // level.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void restartSystem() {
        LogSystem.w("Device reboot.");
        ((PowerManager) getSystemService(Context.POWER_SERVICE)).reboot(null);
    }

    public void doBindRabbitService() {
        Bundle b = new Bundle();
        // The service gets a Messenger for MainHandler, so its replies come back as messages on
        // that handler.
        b.putParcelable("MESSENGER", new Messenger(mHandler));
        b.putString("server", Configuration.serverUrl);
        b.putString("deviceId", Configuration.deviceId);
        Intent intent = new Intent(this, RabbitMQService.class);
        intent.putExtra("data", b);
        // BIND_AUTO_CREATE creates the service if it is not yet running.
        rabbitBound = bindService(intent, rabbitConnection, Context.BIND_AUTO_CREATE);
    }

    public void doUnbindRabbitService() {
        // unbindService throws for a connection that is not bound, so the flag guards the call and
        // makes a repeated unbind a no-op.
        if (rabbitBound) {
            unbindService(rabbitConnection);
            rabbitBound = false;
        }
        // Cleared even when no binding was made, because onServiceDisconnected does not run after
        // an explicit unbind.
        rabbitMessenger = null;
    }

    public void testRabbitMQ() {
        // Before the connection arrives, or after it is lost, the test message is dropped without
        // a log line.
        if (rabbitMessenger != null) {
            try {
                rabbitMessenger.send(Message.obtain(null, RabbitMQService.MSG_TEST_RABBITMQ));
            } catch (RemoteException e) {
                LogSystem.e("RabbitMQ test not sent: " + e.getMessage());
            }
        }
    }

    public void startUpdateService() {
        Intent intent = new Intent(this, UpdateService.class);
        intent.putExtra("prefFile", UPDATE_PREF_FILE);
        startService(intent);
    }

    /**
     * Shows the catalog page over the content, below the shield that takes the touches.
     */
    public void setActiveCatalog() {
        removeActiveCatalog();
        // An empty path falls back to index.html in the catalog directory on external storage.
        String page = Configuration.mediapreviewActiveCatalogPath.isEmpty()
                ? Environment.getExternalStorageDirectory() + Misc.KIWI_CATALOG_DIR + "index.html"
                : Configuration.mediapreviewActiveCatalogPath;
        catalogView = new WebView(this);
        // The page is loaded as a local file, so the path must be absolute.
        catalogView.loadUrl("file://" + page);
        RelativeLayout main = (RelativeLayout) findViewById(R.id.MainLayout);
        // Index contentLayout + 1 puts the page right above the content and below the views added
        // after it, such as the shield and the strip.
        main.addView(catalogView, main.indexOfChild(contentLayout) + 1, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The catalog replaces whatever the progress dialog was waiting for.
        hidePDialog();
    }

    public void removeActiveCatalog() {
        // Null-safe, so setActiveCatalog can call it first, which keeps at most one catalog view.
        if (catalogView != null) {
            ((RelativeLayout) catalogView.getParent()).removeView(catalogView);
            catalogView = null;
        }
    }

    /**
     * A touch hides the hand and starts the idle wait again.
     */
    public void handAnimationTimer() {
        // With the hand turned off, no hand message is ever queued, so the hint never shows.
        if (!Configuration.useHandPicture)
            return;
        // Removing both pending messages keeps a single timer running; a touch during the display
        // restarts the wait from zero.
        mHandler.removeMessages(MainHandler.DISPLAY_HAND_MSG);
        mHandler.removeMessages(MainHandler.HIDE_HAND_MSG);
        hideHandAnimation();
    }

    public void diplayHandAnimation() {
        findViewById(R.id.ivHandBubble).setVisibility(View.VISIBLE);
        findViewById(R.id.tvHandText).setVisibility(View.VISIBLE);
        View hand = findViewById(R.id.ivHand);
        hand.setVisibility(View.VISIBLE);
        hand.startAnimation(AnimationUtils.loadAnimation(this, R.anim.handslideleft));
        // The multiplication is done in long; handPictureDisplay = 10 gives a HIDE_HAND_MSG in
        // 10000 ms.
        mHandler.sendEmptyMessageDelayed(MainHandler.HIDE_HAND_MSG,
                Configuration.handPictureDisplay * 1000L);
    }

    /** The hand goes, and comes again after the idle interval. */
    public void hideHandAnimation() {
        findViewById(R.id.ivHandBubble).setVisibility(View.GONE);
        findViewById(R.id.tvHandText).setVisibility(View.GONE);
        findViewById(R.id.ivHand).setVisibility(View.GONE);
        // handPictureInterval = 60 brings DISPLAY_HAND_MSG back in 60000 ms, so hiding and showing
        // alternate until a touch resets the loop.
        mHandler.sendEmptyMessageDelayed(MainHandler.DISPLAY_HAND_MSG,
                Configuration.handPictureInterval * 1000L);
    }

    /**
     * Asks for the finish password; the right one opens the choice of finish, diagnostics,
     * settings and default settings.
     */
    public void checkFinishPassword() {
        // Set before the dialog shows, so further back presses while it is open do not open
        // another one.
        dlgPwdFlag = true;
        final View v = getLayoutInflater().inflate(R.layout.pwddlg, null);
        // A one-element array lets the click listener pass its result to the dismiss listener,
        // since the anonymous classes can only capture final variables.
        final boolean[] right = {false};
        new AlertDialog.Builder(this).setTitle(R.string.pwd_title).setView(v)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String pwd = ((EditText) v.findViewById(R.id.inputFinPwd)).getText().toString();
                        // Dismiss also fires after back or an outside tap, with right[0] still
                        // false; the comparison is exact and case-sensitive.
                        right[0] = pwd.equals(Configuration.checkFinish);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // On success dlgPwdFlag stays true; the choice dialog clears it when it
                        // closes.
                        if (right[0])
                            showFinishChoice();
                        else
                            dlgPwdFlag = false;
                    }
                }).show();
    }

    private void showFinishChoice() {
        final View v = getLayoutInflater().inflate(R.layout.dlgfinsetdiag, null);
        new AlertDialog.Builder(this).setTitle(R.string.select_title).setView(v)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If no button is checked, the id is -1, which matches none of the
                        // branches, so nothing happens.
                        int sel = ((RadioGroup) v.findViewById(R.id.radioSel)).getCheckedRadioButtonId();
                        if (sel == R.id.radioFinish)
                            finishApplication();
                        else if (sel == R.id.radioDiagnostics)
                            startDiagnostics();
                        else if (sel == R.id.radioSettings)
                            startActivity(new Intent(ClientActivity.this, SettingsActivity.class));
                        else if (sel == R.id.radioDefSettings)
                            defaultSettings();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on every close, whichever option was chosen, including none.
                        dlgPwdFlag = false;
                    }
                }).show();
    }

    /**
     * Ends the app for good: no start alarm, and the process ends with its watchdog, its RabbitMQ
     * connection and all that it plays.
     */
    private void finishApplication() {
        // The start alarm is cancelled before the process ends, so a pending restart cannot bring
        // the app back.
        LogSystem.w("Application finished by the user.");
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(appStartIntent());
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void startDiagnostics() {
        ArrayList<String> titles = new ArrayList<String>();
        // Collects only the titles of the tracks in the main media buffer, in buffer order.
        for (MediaTrack m : mediaBuffer.getMediaBuffer())
            titles.add(m.title);
        // messageConsumer is static and null until RabbitMQService creates it; a null consumer is
        // reported as not connected.
        boolean connected = RabbitMQService.messageConsumer != null
                && RabbitMQService.messageConsumer.getRabbitConnectionState();
        Intent intent = new Intent(this, DiagActivity.class);
        intent.putExtra(DiagActivity.KEY_DEVID, Configuration.deviceId);
        intent.putExtra(DiagActivity.KEY_RABBITMQ, connected ? "connected" : "not connected");
        intent.putExtra(DiagActivity.KEY_CURR_MEDIA, playingMedia != null ? playingMedia.title : "");
        intent.putExtra(DiagActivity.KEY_PLAY_CONTENT, titles.toArray(new String[0]));
        startActivity(intent);
    }

    private void defaultSettings() {
        LogSystem.w("Default settings.");
        // commit writes synchronously, so the clear is on disk before the restart kills the
        // process.
        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
        // readAgain true writes the XML defaults even though they were applied before; with false
        // they would be skipped and the settings would stay empty.
        PreferenceManager.setDefaultValues(this, R.xml.settings, true);
        // The restart makes loadConfiguration read the fresh defaults.
        restartApplication();
    }

    @Override
    public void onBackPressed() {
        boolean open;
        // Synchronized, so the increment and reset happen as a single step on the counter.
        synchronized (this) {
            open = ++backPressedCounter >= BACK_PRESSES_TO_FINISH;
            if (open)
                backPressedCounter = 0;
        }
        // Removing first leaves only one pending ON_BACK_PRESSED_MSG, which then falls 2 s after
        // the latest press.
        mHandler.removeMessages(MainHandler.ON_BACK_PRESSED_MSG);
        mHandler.sendEmptyMessageDelayed(MainHandler.ON_BACK_PRESSED_MSG, 2000);
        // Example: presses 1 to 4 raise the counter to 4; the fifth reaches 5, resets it to 0 and
        // opens the password dialog, unless one is already open.
        if (open && !dlgPwdFlag)
            checkFinishPassword();
    }

    /**
     * A click on a preview item, recorded as a tracking event in the app's log; there is no
     * tracking service here.
     */
    public void mixPanelEvent(MediaTrack m) {
        // Skipped when tracking is off or when there is no track to report.
        if (!Configuration.mixpanelEnabled || m == null)
            return;
        LogSystem.d("Tracking event " + Configuration.mixpanelEvent + ": id=" + m.id + ", title="
                + m.title + ", place=" + Configuration.mixpanelPlace + ", city="
                + Configuration.mixpanelCity + ", shop=" + Configuration.mixpanelShop);
    }
}
