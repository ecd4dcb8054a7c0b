/*
 * Robolectric tests for app behaviour outside the screen. They cover the receivers that start
 * ClientActivity after a package replacement and after boot, the watchdog that keeps a start
 * alarm, restarts through su, handling of an uncaught exception, the self-update download and
 * install, and log levels. Commands sent to su are read from AndroidHost.suLines; its size is
 * recorded before each action so that only new lines are checked. Time is advanced through the
 * host or the main looper, and runUntil waits for log text or for host.starts to count a new
 * activity start.
 */
package cz.draviria.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cz.draviria.client.configuration.Configuration;
import cz.draviria.client.configuration.SettingsActivity;
import cz.draviria.client.logs.LogSystem;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import stubs.ContentServer;

/** Autostart, watchdog and restart, self-update, log files. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void packageReplacedStartsTheClientAtOnceAndBootAfterItsWait() throws Exception {
        AndroidHost host = new AndroidHost(tmp.newFolder());
        // Package replacement starts the client at once with an install extra. Boot handling in
        // IntRecv blocks for at least 5000 ms before starting it with a boot extra.
        host.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(ClientActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("install"));
        long t = System.currentTimeMillis();
        new IntRecv().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(System.currentTimeMillis() - t >= 5000);
        assertTrue(shadowOf(host.app).getNextStartedActivity().hasExtra("boot"));
    }

    @Test
    public void watchdogKeepsTheStartAlarmAheadAndItsFiringRestartsThroughTheRootShell() throws Exception {
        AndroidHost host = new AndroidHost(tmp.newFolder());
        ClientActivity act = host.start();
        AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        // After 26 s of looper time exactly one start alarm exists, about 30000 ms ahead, give or
        // take 1000 ms.
        ShadowLooper.idleMainLooper(26, java.util.concurrent.TimeUnit.SECONDS);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(30000, alarms.get(0).triggerAtTime - System.currentTimeMillis(), 1000);
        // Records how many su lines exist so the restart command can be read at the first new
        // index.
        int lines = AndroidHost.suLines().size();
        act.getMHandler().removeMessages(MainHandler.EASY_WATCH_DOG); // the looper hangs
        // With the watchdog message removed, an alarm 300 ms away fires and restarts the app
        // through su. A second start and the force-stop/start command line show that it happened.
        act.setAppStartAlarm(300);
        host.runUntil(5000, () -> host.starts == 2 && AndroidHost.suLines().size() > lines);
        assertEquals("am force-stop cz.draviria.client;am start -S cz.draviria.client/cz.draviria.client.ClientActivity",
                AndroidHost.suLines().get(lines));
    }

    @Test
    public void uncaughtExceptionIsLoggedWithItsStackAndRestartsTheApp() throws Exception {
        AndroidHost host = new AndroidHost(tmp.newFolder());
        ClientActivity act = host.start();
        host.runUntil(5000, () -> cz.draviria.client.server_communication.RabbitMQService.Running);
        // a download after the bind sets the download service's handler in front of the others
        host.runUntil(5000, () -> {
            act.getMHandler().sendMessage(android.os.Message.obtain(null, MainHandler.START_MEDIA_DOWNLOAD, null));
            return Thread.getDefaultUncaughtExceptionHandler() instanceof cz.draviria.client.downloadservice.DownloadService;
        });
        // The exception is thrown on a separate thread so the default handler catches it. The test
        // expects the log to hold the stack naming this test class, followed by a second start.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        t.start();
        t.join();
        host.runUntil(5000, () -> host.starts == 2);
        assertTrue(host.log().contains("UncaughtException: "));
        assertTrue(host.log().contains(SystemTest.class.getName()));
    }

    @Test
    public void selfUpdateInstallsANewApkOnceAndAnEmptyUrlIsLogged() throws Exception {
        File served = tmp.newFolder();
        Files.write(new File(served, "client.apk").toPath(), "apk".getBytes());
        ContentServer server = new ContentServer(served, 0);
        AndroidHost host = new AndroidHost(tmp.newFolder());
        // The update URL is given as host and port without a scheme.
        host.settings().edit().putString(SettingsActivity.prf_updateURL, "127.0.0.1:" + server.port()).commit();
        int lines = AndroidHost.suLines().size();
        ClientActivity act = host.start();
        // the app does not wait for su
        host.runUntil(10000, () -> host.log().contains("Installed") && AndroidHost.suLines().size() > lines);
        assertTrue(host.kiwi("update/client.apk").isFile());
        assertEquals("pm install -r " + host.storage + "/kiwi/update/client.apk", AndroidHost.suLines().get(lines));
        SharedPreferences sp = act.getSharedPreferences(ClientActivity.UPDATE_PREF_FILE, Context.MODE_PRIVATE);
        // The stored time equals the file's modification time cut to whole seconds; for example,
        // 1234567 ms becomes 1234000.
        assertEquals(new File(served, "client.apk").lastModified() / 1000 * 1000, sp.getLong("last_modified", 0));
        // A second update run on the same file logs the update marker again but sends no new
        // install command, since the su line count stays one above where it started.
        act.getMHandler().sendEmptyMessage(MainHandler.START_UPDATE__SERVICE);
        host.runUntil(10000, () -> host.count("UPDATE ######") == 2);
        host.run(500);
        assertEquals(lines + 1, AndroidHost.suLines().size());
        // An empty URL set directly on Configuration makes the next run log an error instead of
        // fetching anything.
        Configuration.updateUrl = "";
        act.getMHandler().sendEmptyMessage(MainHandler.START_UPDATE__SERVICE);
        host.runUntil(10000, () -> host.log().contains("Update URL is empty!"));
        server.stop();
    }

    @Test
    public void logLinesCarryTheirLevelAndInfoOnlyWhileLoggingIsEnabled() throws Exception {
        AndroidHost host = new AndroidHost(tmp.newFolder());
        // While logging is off, the info and warning lines are dropped and the error is kept, as
        // the later check for quiet text shows.
        Configuration.logEnabled = false;
        LogSystem.i("quiet info");
        LogSystem.w("quiet warning");
        LogSystem.e("loud error");
        Configuration.logEnabled = true;
        LogSystem.i("loud info");
        host.runUntil(5000, () -> host.log().contains("loud info"));
        assertFalse(host.log().contains("quiet"));
        // An error line starts with the level padded to eight characters, then the time with
        // milliseconds, a tab and the message.
        assertTrue(host.log().matches("(?s)ERROR   - \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\tloud error\n.*"));
        assertTrue(host.log().contains("INFO    - "));
    }
}
