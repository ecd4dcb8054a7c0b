/*
 * Robolectric tests that run ClientActivity through an AndroidHost built on a temporary folder
 * with sample content and three main tracks, then check the preview strip and the status bar. The
 * playing helper writes settings given as pairs, starts the activity and waits until something
 * plays. The touch helper sends a down/up pair to the shield layout, and the horizontal distance
 * between the two events decides whether it is a tap or a swipe. Strip entries are read as
 * children of the scroll content, and the highlighted entry is found by comparing each entry's
 * background with the frame colour.
 */
package cz.draviria.client;

import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cz.draviria.client.configuration.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The preview strip and the status bar. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    /**
     * Each test gets fresh folders from this rule, so hosts never share storage.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sends a down event and an up event 50 ms apart at y=100. Equal x values make a tap, 300 then
     * 100 is a leftward swipe, and 100 then 300 is a rightward one, as the click test uses.
     */
    static void touch(View v, float downX, float upX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, downX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, upX, 100, 0));
    }

    /**
     * Takes settings as key/value pairs, so the array length must be even or settings[i + 1] runs
     * past the end. The literal strings true and false become booleans, and every other value is
     * stored as a string.
     */
    private AndroidHost playing(String... settings) throws Exception {
        AndroidHost host = new AndroidHost(tmp.newFolder()).sample().mainTracks(0, 1, 2);
        android.content.SharedPreferences.Editor e = host.settings().edit();
        for (int i = 0; i < settings.length; i += 2)
            if (settings[i + 1].equals("true") || settings[i + 1].equals("false"))
                e.putBoolean(settings[i], Boolean.parseBoolean(settings[i + 1]));
            else
                e.putString(settings[i], settings[i + 1]);
        // The commit happens before start so the activity sees these values when it first reads
        // its preferences.
        e.commit();
        ClientActivity act = host.start();
        // Waits up to 10000 ms of host time until an item is playing, so callers can assume the
        // strip has content.
        host.runUntil(10000, () -> act.playingMedia != null);
        return host;
    }

    private static LinearLayout entries(ClientActivity act) {
        return (LinearLayout) act.previewLayout.findViewById(R.id.scrollViewContent);
    }

    /**
     * Returns the index of the first entry whose ColorDrawable background equals the frame colour,
     * or -1 if none does. An entry whose background is not a ColorDrawable would throw
     * ClassCastException here.
     */
    private static int highlighted(ClientActivity act) {
        int frame = act.getResources().getColor(R.color.preview_media_frame_bgcolor);
        for (int i = 0; i < entries(act).getChildCount(); i++)
            if (((ColorDrawable) entries(act).getChildAt(i).getBackground()).getColor() == frame)
                return i;
        return -1;
    }

    @Test
    public void touchOpensTheStripAtEachEdgeAndItHidesAfterThePreviewTime() throws Exception {
        // Each position builds its own host and stops it at the end of its pass, so the four runs
        // don't share an activity.
        for (String pos : new String[] {"top", "down", "left", "right"}) {
            AndroidHost host = playing(SettingsActivity.prf_mediapreviewPosition, pos,
                    SettingsActivity.prf_mediapreviewPreviewTime, "2000");
            ClientActivity act = host.activity();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) act.previewLayout.getLayoutParams();
            // Top and bottom strips grow in height and side strips grow in width, so every check
            // reads the matching dimension.
            boolean across = pos.equals("top") || pos.equals("down");
            assertEquals(0, across ? lp.height : lp.width);
            touch(act.shieldLayout, 100, 100);
            assertTrue(act.previewWindowFlag);
            assertEquals(200, across ? lp.height : lp.width);
            // Maps the position name to an alignment rule by index: for example, left is index 2
            // in the name list, so it picks ALIGN_PARENT_LEFT.
            int edge = new int[] {RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_BOTTOM,
                    RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_RIGHT}[
                    java.util.Arrays.asList("top", "down", "left", "right").indexOf(pos)];
            assertNotEquals(0, lp.getRules()[edge]);
            // Three main tracks give three entries, and the first one is highlighted as playing.
            // The third is the audio track, shown with the audio drawable and its title.
            assertEquals(3, entries(act).getChildCount());
            assertEquals(0, highlighted(act));
            LinearLayout audio = (LinearLayout) entries(act).getChildAt(2);
            assertEquals(R.drawable.audio, org.robolectric.Shadows.shadowOf(
                    ((ImageView) audio.getChildAt(0)).getDrawable()).getCreatedFromResId());
            assertEquals("Song", ((android.widget.TextView) audio.getChildAt(1)).getText().toString());
            // 2500 ms is longer than the 2000 ms preview time set above, so by now the strip must
            // have closed and shrunk back to zero.
            host.run(2500);
            assertFalse(act.previewWindowFlag);
            assertEquals(0, across ? lp.height : lp.width);
            host.stop();
        }
    }

    @Test
    public void clickPlaysThatItemAndRecordsTheEventAndASwipeSteps() throws Exception {
        // Tracking is switched on with a place, so the click event written to the log carries that
        // place.
        AndroidHost host = playing(SettingsActivity.prf_mixpanelEnabled, "true",
                SettingsActivity.prf_mixpanelPlace, "Brno");
        ClientActivity act = host.activity();
        touch(act.shieldLayout, 100, 100);
        ((LinearLayout) entries(act).getChildAt(2)).getChildAt(0).performClick();
        assertEquals("Song", act.playingMedia.title);
        assertFalse(act.previewWindowFlag);
        host.runUntil(3000, () -> host.log().contains("Tracking event preview click: id=3, title=Song, place=Brno"));
        touch(act.shieldLayout, 300, 100); // left: on to the next
        assertEquals("Red", act.playingMedia.title);
        touch(act.shieldLayout, 100, 300); // right: back
        assertEquals("Song", act.playingMedia.title);
    }

    @Test
    public void staticModeShowsTheStripBesideTheContentFromTheStartAndInvertWaitsForAChoice() throws Exception {
        // In static mode the strip is open at 200 from the start, and the content gets a bottom
        // margin of the same size. A tap changes neither.
        AndroidHost host = playing(SettingsActivity.prf_modePlayer, "static");
        ClientActivity act = host.activity();
        assertEquals(200, ((RelativeLayout.LayoutParams) act.previewLayout.getLayoutParams()).height);
        assertEquals(200, ((RelativeLayout.LayoutParams) act.contentLayout.getLayoutParams()).bottomMargin);
        assertEquals(3, entries(act).getChildCount());
        touch(act.shieldLayout, 100, 100);
        assertFalse(act.previewWindowFlag);
        assertEquals(200, ((RelativeLayout.LayoutParams) act.previewLayout.getLayoutParams()).height);
        host.stop();
        // Invert mode uses a fresh host and folder. The strip opens while nothing plays, waiting
        // for a pick.
        host = new AndroidHost(tmp.newFolder()).sample().mainTracks(0, 1, 2);
        host.settings().edit().putString(SettingsActivity.prf_modePlayer, "invert").commit();
        ClientActivity inv = host.start();
        host.runUntil(10000, () -> inv.previewWindowFlag);
        assertNull(inv.playingMedia);
        assertEquals(3, entries(inv).getChildCount());
    }

    @Test
    public void statusBarRunsTheProgressOverTheItemAndShowsTheLogo() throws Exception {
        // This host has no mainTracks call, so its strip holds a fourth entry for the layout.
        AndroidHost host = new AndroidHost(tmp.newFolder()).sample();
        // Copies a sample image to logo.png so the logo setting points at a real file.
        java.nio.file.Files.copy(host.kiwi("content/http/127.0.0.1/media/blue.png").toPath(),
                host.kiwi("logo.png").toPath());
        host.settings().edit().putBoolean(SettingsActivity.prf_mediapreviewEnableBottomBar, true)
                .putString(SettingsActivity.prf_mediapreviewLogo, "logo.png").commit();
        ClientActivity act = host.start();
        host.runUntil(10000, () -> act.playingMedia != null);
        // the layout's entry in the strip carries the layout's name
        assertEquals("two regions", ((android.widget.TextView) ((LinearLayout) entries(act).getChildAt(3))
                .getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, act.findViewById(R.id.statusLayout).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.ivStatusLogo).getVisibility());
        ProgressBar pb = (ProgressBar) act.findViewById(R.id.pbStatusProgress);
        // The bar's maximum is expected to be 2900. After 1000 ms of host time its progress must
        // be above 500, which shows it advances while the item plays.
        assertEquals(2900, pb.getMax());
        host.run(1000);
        assertTrue(pb.getProgress() > 500);
    }
}
