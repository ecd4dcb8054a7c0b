/*
 * Robolectric tests for how ClientActivity reacts to the screen: the web catalog shown over the
 * content, the idle hand picture, the four-finger password dialog with its admin choices, and the
 * back-key gesture. The host helper switches one boolean setting on and sets the hand interval to
 * 2 and the hand display time to 3. The catalog helper finds the WebView among the main layout's
 * children. The password and choose helpers fill in and confirm dialogs found through
 * ShadowDialog, then run the host for 100 ms so the next dialog or activity start has happened
 * before the test checks it.
 */
package cz.draviria.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;

import cz.draviria.client.configuration.DiagActivity;
import cz.draviria.client.configuration.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Active catalog, touch-me hand, finish gesture and back key. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The interval of 2 and display of 3 match what the hand test checks: the hand stays for at
     * least 2950 ms, and after a touch it comes back no sooner than 1950 ms.
     */
    private AndroidHost host(String key, boolean on) throws Exception {
        AndroidHost host = new AndroidHost(tmp.newFolder()).sample();
        host.settings().edit().putBoolean(key, on).putString(SettingsActivity.prf_handPictureInterval, "2")
                .putString(SettingsActivity.prf_handPictureDisplay, "3").commit();
        return host;
    }

    /**
     * Returns the first WebView child of the main layout, or null while no catalog has been added.
     */
    private static WebView catalog(ClientActivity act) {
        android.view.ViewGroup main = act.findViewById(R.id.MainLayout);
        for (int i = 0; i < main.getChildCount(); i++)
            if (main.getChildAt(i) instanceof WebView)
                return (WebView) main.getChildAt(i);
        return null;
    }

    @Test
    public void activeCatalogShowsOverTheContentAtStartAndOnATouch() throws Exception {
        AndroidHost host = host(SettingsActivity.prf_mediapreviewModeActiveCatalog, true);
        ClientActivity act = host.start();
        host.runUntil(10000, () -> catalog(act) != null);
        // The catalog loads index.html from the host's storage as a file URL.
        assertEquals("file://" + host.kiwi("catalog/index.html"), shadowOf(catalog(act)).getLastLoadedUrl());
        WebView first = catalog(act);
        // A tap replaces the WebView. Right after the tap a progress message is shown; after 400
        // ms the first view has been swapped out and the message is gone.
        PreviewTest.touch(act.shieldLayout, 100, 100);
        assertEquals("Wait for ActiveCatalog...", PlaybackTest.progressMessage());
        host.run(400);
        assertNotSame(first, catalog(act));
        assertNull(PlaybackTest.progressMessage());
    }

    @Test
    public void handShowsAfterTheIdleIntervalLeavesAndATouchResetsTheWait() throws Exception {
        AndroidHost host = host(SettingsActivity.prf_useHandPicture, true);
        ClientActivity act = host.start();
        View hand = act.findViewById(R.id.ivHand);
        assertEquals(View.GONE, hand.getVisibility());
        host.runUntil(10000, () -> hand.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, act.findViewById(R.id.tvHandText).getVisibility());
        // Hiding must take at least 2950 ms from the moment the hand was seen, in line with the
        // display value of 3 set by the helper.
        long shown = System.currentTimeMillis();
        host.runUntil(5000, () -> hand.getVisibility() == View.GONE);
        assertTrue(System.currentTimeMillis() - shown >= 2950);
        // Waiting 1000 ms and then touching shows that the idle wait restarts from the touch: the
        // hand returns no sooner than 1950 ms later.
        host.run(1000);
        long touched = System.currentTimeMillis();
        PreviewTest.touch(act.shieldLayout, 100, 100);
        host.runUntil(5000, () -> hand.getVisibility() == View.VISIBLE);
        assertTrue(System.currentTimeMillis() - touched >= 1950);
    }

    /**
     * Builds a single ACTION_DOWN carrying n pointers with ids 0..n-1 spaced 50 px apart in x, so
     * the activity sees n fingers in one event.
     */
    private static void fingers(View v, int n) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = 50 * i;
        }
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Types the password into the open dialog and confirms it; returns the next dialog or null. */
    private static AlertDialog password(AndroidHost host, String pwd) throws Exception {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.inputFinPwd)).setText(pwd);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        AlertDialog next = (AlertDialog) ShadowDialog.getLatestDialog();
        // A dialog counts as the next one only if it differs from the password dialog and is
        // showing. Otherwise the helper returns null, which the test reads as a refused password.
        return next != d && next.isShowing() ? next : null;
    }

    /**
     * Checks the given radio button, confirms the dialog and runs 100 ms so the chosen action has
     * taken effect.
     */
    private static void choose(AndroidHost host, AlertDialog d, int radio) throws Exception {
        ((RadioButton) d.findViewById(radio)).setChecked(true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
    }

    @Test
    public void fourFingersAskThePasswordAndOnlyTheRightOneOffersTheChoices() throws Exception {
        AndroidHost host = new AndroidHost(tmp.newFolder()).sample();
        ClientActivity act = host.start();
        host.run(500);
        // Three fingers do nothing, while four open the password dialog and set dlgPwdFlag.
        fingers(act.shieldLayout, 3);
        assertFalse(act.dlgPwdFlag);
        fingers(act.shieldLayout, 4);
        assertTrue(act.dlgPwdFlag);
        // A wrong password and an empty one both close the dialog without offering a choice and
        // clear the flag.
        assertNull(password(host, "wrong"));
        assertFalse(act.dlgPwdFlag);
        fingers(act.shieldLayout, 4);
        assertNull(password(host, ""));
        assertFalse(act.dlgPwdFlag);
        fingers(act.shieldLayout, 4);
        // With 1234 a choice dialog follows, and the flag stays set until a choice is made.
        AlertDialog choice = password(host, "1234");
        assertTrue(act.dlgPwdFlag);
        choose(host, choice, R.id.radioDiagnostics);
        Intent diag = shadowOf(act).getNextStartedActivity();
        assertEquals(DiagActivity.class.getName(), diag.getComponent().getClassName());
        // The diagnostics intent carries an empty device id, six play-list titles and the title
        // now playing.
        assertEquals("", diag.getStringExtra(DiagActivity.KEY_DEVID));
        assertEquals(6, diag.getStringArrayExtra(DiagActivity.KEY_PLAY_CONTENT).length);
        assertEquals(act.playingMedia.title, diag.getStringExtra(DiagActivity.KEY_CURR_MEDIA));
        assertFalse(act.dlgPwdFlag);

        fingers(act.shieldLayout, 4);
        choose(host, password(host, "1234"), R.id.radioSettings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        // Storing a password and a changed device id lets the next step show two things: the
        // default-settings choice wipes the id back to empty, and it restarts the activity, as
        // host.starts reaching 2 shows.
        host.settings().edit().putString(SettingsActivity.prf_checkFinish, "1234")
                .putString(SettingsActivity.prf_deviceID, "changed").commit();
        fingers(act.shieldLayout, 4);
        choose(host, password(host, "1234"), R.id.radioDefSettings);
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(act).getString(SettingsActivity.prf_deviceID, null));
        host.runUntil(5000, () -> host.starts == 2);

        ClientActivity second = host.activity();
        host.runUntil(10000, () -> second.getHiddenMediaBuffer().getPlayCurrent() != null
                && second.getHiddenMediaBuffer().getPlayCurrent().mp.isPlaying());
        android.media.MediaPlayer song = second.getHiddenMediaBuffer().getPlayCurrent().mp;
        // Five quick back presses open the password dialog on the restarted activity.
        for (int i = 0; i < 5; i++)
            second.onBackPressed();
        assertTrue(second.dlgPwdFlag);
        // Finishing must stop the song, clear every scheduled alarm and drop the watchdog message,
        // so nothing left behind starts the app again.
        choose(host, password(host, "1234"), R.id.radioFinish);
        assertTrue(second.isFinishing());
        // the process ends, and its music with it
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(song).getState());
        AlarmManager am = (AlarmManager) second.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertFalse(second.getMHandler().hasMessages(MainHandler.EASY_WATCH_DOG));
    }

    @Test
    public void backPressesFarApartOpenNothing() throws Exception {
        AndroidHost host = new AndroidHost(tmp.newFolder()).sample();
        ClientActivity act = host.start();
        // Presses alternate 10 ms and 2100 ms apart, so at most two ever fall close together, and
        // neither the dialog nor finishing follows.
        for (int i = 0; i < 8; i++) {
            act.onBackPressed();
            host.run(i % 2 == 0 ? 10 : 2100);
        }
        assertFalse(act.dlgPwdFlag);
        assertFalse(act.isFinishing());
    }
}
