/*
 * Robolectric tests for SettingsActivity and DiagActivity. The settings helper stores an
 * auto-close timer value, then builds the settings screen, whose preferences live in a
 * PreferenceFragment under android.R.id.content. The diagnostics test writes today's log file and
 * starts DiagActivity with extras. It then checks the info fields, the battery field after a
 * broadcast, and a log list that keeps the newest 90 lines and follows later appends.
 */
package cz.draviria.client;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.BatteryManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cz.draviria.client.configuration.DiagActivity;
import cz.draviria.client.configuration.SettingsActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The settings and diagnostics screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDiagTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The value is stored as a string before the activity is built, so the fragment reads it on
     * creation. A value of "1" makes the screen finish within the 3000 ms waits below.
     */
    private SettingsActivity settings(AndroidHost host, String autoClose) {
        host.settings().edit().putString(SettingsActivity.prf_settingsAutoCloseTimer, autoClose).commit();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static PreferenceFragment fragment(SettingsActivity s) {
        return (PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void activeCatalogBoxSwitchesTheModeSettingsAndTheScreenClosesItself() throws Exception {
        AndroidHost host = new AndroidHost(tmp.newFolder());
        SettingsActivity s = settings(host, "1");
        PreferenceFragment f = fragment(s);
        // Ticking the box and calling its click listener by hand swaps which mode list is enabled:
        // the catalog mode turns on and the player mode turns off.
        CheckBoxPreference box = (CheckBoxPreference) f.findPreference(SettingsActivity.prf_mediapreviewModeActiveCatalog);
        assertFalse(f.findPreference(SettingsActivity.prf_modeCatalog).isEnabled());
        assertTrue(f.findPreference(SettingsActivity.prf_modePlayer).isEnabled());
        box.setChecked(true);
        box.getOnPreferenceClickListener().onPreferenceClick(box);
        assertTrue(f.findPreference(SettingsActivity.prf_modeCatalog).isEnabled());
        assertFalse(f.findPreference(SettingsActivity.prf_modePlayer).isEnabled());
        host.runUntil(3000, s::isFinishing);
    }

    @Test
    public void screenPausedAndResumedStillClosesItself() throws Exception {
        AndroidHost host = new AndroidHost(tmp.newFolder());
        host.settings().edit().putString(SettingsActivity.prf_settingsAutoCloseTimer, "1").commit();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Pausing and resuming must not lose the close timer, so the activity still finishes.
        c.pause().resume();
        host.runUntil(3000, c.get()::isFinishing);
    }

    @Test
    public void autoCloseValueThatIsNoNumberFallsBackToFortySeconds() throws Exception {
        SettingsActivity s = settings(new AndroidHost(tmp.newFolder()), "soon");
        // Reads the fragment's private timer field by reflection. A value that isn't a number
        // leaves it at 40000 ms.
        java.lang.reflect.Field v = fragment(s).getClass().getDeclaredField("vAutoCloseTimer");
        v.setAccessible(true);
        assertEquals(40000, v.getInt(fragment(s)));
    }

    @Test
    public void diagnosticsShowTheExtrasTheDeviceAndTodaysLog() throws Exception {
        AndroidHost host = new AndroidHost(tmp.newFolder());
        // The file name comes from the log system's date format, so the screen finds it as today's
        // log.
        File log = host.kiwi("logs/" + cz.draviria.client.logs.LogSystem.df.format(new Date()));
        log.getParentFile().mkdirs();
        StringBuilder lines = new StringBuilder();
        // Writes 100 numbered lines so the list's 90-line limit can be checked.
        for (int i = 1; i <= 100; i++)
            lines.append("INFO    - line ").append(i).append('\n');
        Files.write(log.toPath(), lines.toString().getBytes());
        Intent i = new Intent(host.app, DiagActivity.class)
                .putExtra(DiagActivity.KEY_DEVID, "dev1").putExtra(DiagActivity.KEY_RABBITMQ, "connected")
                .putExtra(DiagActivity.KEY_CURR_MEDIA, "Clip")
                .putExtra(DiagActivity.KEY_PLAY_CONTENT, new String[] {"Red", "Clip", "Song"});
        DiagActivity d = Robolectric.buildActivity(DiagActivity.class, i).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("dev1", ((TextView) d.findViewById(R.id.tvDevidV)).getText().toString());
        assertEquals("connected", ((TextView) d.findViewById(R.id.tvRabbitmqV)).getText().toString());
        // The current media, Clip, is at index 1 in the content array, so the spinner selects
        // position 1.
        assertEquals(1, ((Spinner) d.findViewById(R.id.lvContent)).getSelectedItemPosition());
        for (int id : new int[] {R.id.tvVersionV, R.id.tvWifiV, R.id.tvScreenV, R.id.tvUptimeV, R.id.tvIpaddrV})
            assertFalse(((TextView) d.findViewById(id)).getText().toString().isEmpty());
        // The version field joins the version code and the version name with a comma and a space.
        assertEquals("1, 1.0", ((TextView) d.findViewById(R.id.tvVersionV)).getText().toString());
        // on battery while discharging: no PLUGGED
        host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        TextView bat = d.findViewById(R.id.tvBatV);
        // The field reads ? until the broadcast is handled, then shows the level with a percent
        // sign and a trailing space.
        host.runUntil(2000, () -> !bat.getText().toString().equals("?"));
        assertEquals("80% ", bat.getText().toString());
        ListView lv = d.findViewById(R.id.lvLogcat);
        assertEquals(90, lv.getAdapter().getCount());
        java.util.List<Object> shown = new java.util.ArrayList<>();
        for (int n = 0; n < 90; n++)
            shown.add(lv.getAdapter().getItem(n));
        assertTrue(shown.contains("INFO    - line 100"));
        assertFalse(shown.contains("INFO    - line 1"));
        // An appended line must appear at the last index while the count stays at 90, which shows
        // the list follows the file and drops its oldest line.
        Files.write(log.toPath(), "ERROR   - written later\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
        host.runUntil(5000, () -> lv.getAdapter().getItem(89).equals("ERROR   - written later"));
        assertEquals(90, lv.getAdapter().getCount());
    }
}
