/*
 * Tests how planning schedules static weekly windows and dated dynamic tasks, in two ways. Unit
 * tests start an app, wrap its activity in a MainHandler subclass that records each scheduled
 * message, call planStatic or planDynamic directly, and check the flags and delays. End-to-end
 * tests write one task into a sample config.json, start the app and poll its log, window and
 * layout. localHour shifts the JVM default time zone so that now falls at a chosen local hour,
 * which makes results independent of when the suite runs. restoreZone undoes that shift and stops
 * the recorder's app after each test.
 */
package cz.draviria.client;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;

import cz.draviria.client.misc.DateTime;
import cz.draviria.client.player_config.json.DynamicTask;
import cz.draviria.client.player_config.json.StaticTasks;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Static and dynamic tasks. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Entry i of sent and entry i of data describe the same recorded message; the delay is
     * measured against uptime at the moment of recording.
     */
    private final List<long[]> sent = new ArrayList<>(); // what, delay ms
    private final List<Bundle> data = new ArrayList<>();

    private AndroidHost recorded;

    @After
    public void restoreZone() {
        // localHour changes the default zone for the whole JVM, so later tests would see the
        // shifted clock without this.
        TimeZone.setDefault(zone);
        // the started app's threads would post into the next test
        if (recorded != null)
            recorded.stop();
    }

    /** Moves the default time zone so that the local clock shows this hour now. */
    private static void localHour(int h) {
        // Offset from UTC to the wanted hour, folded into -11..+12: UTC 20 with h 12 gives -8; UTC
        // 15 with h 2 gives -13, which becomes +11, and 15 + 11 = 26 is 02 local.
        int off = h - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        off = off > 12 ? off - 24 : off < -11 ? off + 24 : off;
        // %+03d always writes a sign and two digits, so -8 becomes "GMT-08:00". Only the hour
        // moves; the minutes stay those of UTC.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", off)));
    }

    private static int nowSec() {
        // Seconds since local midnight, e.g. 12:10:00 gives 43800.
        DateTime t = DateTime.getDate();
        return t.hour() * 3600 + t.minute() * 60 + t.second();
    }

    /** A MainHandler of a started app that records what planning sends, with its delay. */
    private MainHandler recorder() throws Exception {
        // Stops the previous recorder's app before a second call in the same test replaces it.
        if (recorded != null)
            recorded.stop();
        recorded = new AndroidHost(tmp.newFolder());
        ClientActivity act = recorded.start();
        // Handler's sendMessage and sendMessageDelayed both end in sendMessageAtTime, so this
        // override sees every planned message. Returning true without queueing means none of them
        // runs.
        return new MainHandler(act) {
            @Override
            public boolean sendMessageAtTime(Message m, long when) {
                sent.add(new long[] {m.what, when - SystemClock.uptimeMillis()});
                data.add(m.getData());
                return true;
            }
        };
    }

    private static void staticTask(int days, String start, String end) {
        // STask is an inner class, so it needs an enclosing StaticTasks instance.
        StaticTasks.STask t = new StaticTasks().new STask();
        t.daysOfWeek = days;
        // Fills all seven entries with the same times, so the window does not depend on which
        // entry planning reads.
        for (int i = 0; i < 7; i++) {
            t.startTimes.add(start);
            t.endTimes.add(end);
        }
        // StaticTasks.tasks is static and shared by every test; planStatic clears it before
        // adding.
        StaticTasks.tasks.add(t);
    }

    /** Plans the static task and returns the delays in seconds of its start and end. */
    private long[] planStatic(int days, String start, String end) throws Exception {
        sent.clear();
        data.clear();
        StaticTasks.tasks.clear();
        MainHandler h = recorder();
        staticTask(days, start, end);
        h.planStatic(0);
        // The first recorded message must carry the start flag and the second the end flag.
        assertTrue(data.get(0).getBoolean("start") && data.get(1).getBoolean("end"));
        // Integer division truncates ms to whole seconds, and near absorbs the difference.
        return new long[] {sent.get(0)[1] / 1000, sent.get(1)[1] / 1000};
    }

    private static void near(long expected, long actual) {
        // A two-second tolerance covers truncation and the time that passes between planning and
        // the nowSec call.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) <= 2);
    }

    @Test
    public void staticWindowContainingNowStartsAtOnceAndEndsAtItsEnd() throws Exception {
        localHour(12);
        long[] d = planStatic(127, "11:00:00", "13:00:00");
        near(0, d[0]);
        near(13 * 3600 - nowSec(), d[1]);
    }

    @Test
    public void staticWindowOverMidnightEndsThisMorning() throws Exception {
        localHour(2);
        // At 02:xx the window that began at 22:00 yesterday is still running, so it starts at once
        // and ends at 06:00 today.
        long[] d = planStatic(127, "22:00:00", "06:00:00");
        near(0, d[0]);
        near(6 * 3600 - nowSec(), d[1]);
        // a window on today alone that starts tonight ends tomorrow morning
        localHour(12);
        // With only today's bit set, at 12:xx the window starts at 22:00 tonight and ends at 06:00
        // tomorrow, 86400 + 21600 - nowSec seconds away.
        d = planStatic(1 << DateTime.getDate().dayOfWeek(), "22:00:00", "06:00:00");
        near(22 * 3600 - nowSec(), d[0]);
        near(86400 + 6 * 3600 - nowSec(), d[1]);
    }

    @Test
    public void staticTaskOnAnotherWeekdayWaitsForThatDay() throws Exception {
        localHour(12);
        // The bit of the weekday two days ahead; % 7 wraps, so dayOfWeek 6 gives bit 1.
        int day = 1 << ((DateTime.getDate().dayOfWeek() + 2) % 7);
        long[] d = planStatic(day, "08:00:00", "10:00:00");
        near(2 * 86400 + 8 * 3600 - nowSec(), d[0]);
        near(2 * 86400 + 10 * 3600 - nowSec(), d[1]);
        // The same weekday with an overnight window ends on the following day, three days from
        // today.
        d = planStatic(day, "22:00:00", "06:00:00");
        near(2 * 86400 + 22 * 3600 - nowSec(), d[0]);
        near(3 * 86400 + 6 * 3600 - nowSec(), d[1]);
    }

    private static String at(long msFromNow) {
        // Local wall time msFromNow from now; substring(11) keeps HH:mm:ss and substring(0, 13)
        // keeps the date and hour.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() + msFromNow));
    }

    /** The sample with one task added to config.json at the given path. */
    private AndroidHost withTask(String section, JSONObject task) throws Exception {
        return new AndroidHost(tmp.newFolder()).sample().config(cfg -> {
            JSONObject tasks = section.equals("static") ? cfg.getJSONObject("globalSettings").getJSONObject("tasks")
                    : cfg.getJSONObject("appSettings").getJSONObject("player").getJSONObject("tasks");
            tasks.getJSONArray(section.equals("static") ? "static" : "dynamic").put(task);
        });
    }

    @Test
    public void staticTaskOfConfigTurnsTheScreenOffAndItsEndRestartsTheApp() throws Exception {
        localHour(12);
        // The window opened a minute ago and closes six seconds from now, within the 10 s waits
        // below.
        String start = at(-60000).substring(11), end = at(6000).substring(11);
        JSONArray starts = new JSONArray(), ends = new JSONArray();
        for (int i = 0; i < 7; i++) {
            starts.put(start);
            ends.put(end);
        }
        AndroidHost host = withTask("static", new JSONObject().put("type", "dim").put("name", "night")
                .put("daysOfWeek", 127).put("startTimes", starts).put("endTimes", ends));
        ClientActivity act = host.start();
        // While the dim task runs, the window brightness must drop to 0.
        host.runUntil(10000, () -> act.getWindow().getAttributes().screenBrightness == 0f);
        // The task's end must start the app a second time, and that new activity must no longer
        // have brightness 0.
        host.runUntil(10000, () -> host.starts == 2);
        // The last argument is the float delta, 0, so any non-zero brightness passes.
        assertNotEquals(0f, host.activity().getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void dynamicTaskTakesOverItsWindowAndStopsAtItsEnd() throws Exception {
        // A window from 10 s ago to 9 s ahead, with endAction stop and an endIteration one minute
        // away.
        AndroidHost host = withTask("dynamic", new JSONObject().put("name", "promo").put("type", "playlist")
                .put("startTime", at(-10000)).put("endTime", at(9000)).put("repeat", "none")
                .put("endAction", "stop").put("endIteration", at(60000))
                .put("ref", new JSONObject().put("type", "playlist").put("id", 12)));
        ClientActivity act = host.start();
        host.runUntil(10000, () -> host.log().contains("Resources from dynamic task are going to be created."));
        host.runUntil(5000, () -> host.log().contains("Playing image Red"));
        assertEquals(2, act.getMediaBuffer().getSize());
        host.runUntil(12000, () -> host.log().contains("Player stops."));
        // Gives the stop half a second to reach the layout before its children are counted.
        host.run(500);
        assertEquals(0, act.contentLayout.getChildCount());
    }

    @Test
    public void dynamicTaskWithoutEndIterationLeavesTheContentPlaying() throws Exception {
        AndroidHost host = withTask("dynamic", new JSONObject().put("name", "promo").put("type", "playlist")
                .put("startTime", at(-10000)).put("endTime", at(9000)).put("repeat", "none")
                .put("ref", new JSONObject().put("type", "playlist").put("id", 12)));
        ClientActivity act = host.start();
        host.runUntil(10000, () -> host.log().contains("Playing image Red"));
        assertEquals(6, act.getMediaBuffer().getSize());
    }

    private DynamicTask.DTask dynamicTask(String start, String end, String repeat) {
        DynamicTask.DTask t = new DynamicTask().new DTask();
        t.startTime = start;
        t.endTime = end;
        // endIteration is 30 days ahead, so a daily repeat is still allowed tomorrow.
        t.endIteration = at(30L * 86400000);
        t.repeat = repeat;
        DynamicTask.tasks.add(t);
        return t;
    }

    @Test
    public void dailyDynamicTaskReplansAfterMidnightAndAPastWindowSendsNoStart() throws Exception {
        localHour(12);
        MainHandler h = recorder();
        // A daily task from one to two hours from now, at local noon so both stay today.
        DynamicTask.DTask t = dynamicTask(at(3600000), at(7200000), "daily");
        h.planDynamic(0);
        String[] kinds = new String[sent.size()];
        for (int i = 0; i < sent.size(); i++)
            kinds[i] = data.get(i).getBoolean("start") ? "start" : data.get(i).getBoolean("end") ? "end" : "postpone";
        assertArrayEquals(new String[] {"start", "end", "postpone"}, kinds);
        near(3600, sent.get(0)[1] / 1000);
        // The postpone message fires about one second after the next local midnight.
        near(86400 - nowSec() + 1, sent.get(2)[1] / 1000);
        // Planning moved startTime on by one day; only the date and hour are compared, so seconds
        // that pass do not matter.
        assertEquals(at(86400000L + 3600000).substring(0, 13), t.startTime.substring(0, 13));
        sent.clear();
        data.clear();
        DynamicTask.tasks.clear();
        // Planning a window that ended an hour ago with repeat none must send no message at all,
        // not even a postpone.
        dynamicTask(at(-7200000), at(-3600000), "none");
        h.planDynamic(0);
        assertTrue(sent.isEmpty());
    }

    @Test
    public void dynamicTaskOnALaterDayKeepsItsDatesAndAnEndOnALaterDateCountsItsDays() throws Exception {
        localHour(12);
        MainHandler h = recorder();
        String start = at(2 * 86400000L);
        DynamicTask.DTask t = dynamicTask(start, at(2 * 86400000L + 3600000), "daily");
        h.planDynamic(0);
        // A start two days away yields a single postpone message and leaves startTime as written.
        assertEquals(1, sent.size());
        assertTrue(data.get(0).getBoolean("postpone"));
        assertEquals(start, t.startTime);
        sent.clear();
        data.clear();
        DynamicTask.tasks.clear();
        // Started 10 s ago and ending 25 hours from now, so the end message is the second one,
        // about 90000 s away.
        dynamicTask(at(-10000), at(86400000L + 3600000), "none");
        h.planDynamic(0);
        assertTrue(data.get(1).getBoolean("end"));
        near(86400 + 3600 - 1, sent.get(1)[1] / 1000);
    }

    @Test
    public void dayOfADynamicTaskIsTheLocalDate() {
        // In GMT+2, lessDay must compare local calendar dates: 23:30 on the 17th precedes 00:30 on
        // the 18th, while two times on the 18th are the same day.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        assertTrue(new DateTime("2026-12-17 23:30:00").lessDay(new DateTime("2026-12-18 00:30:00")));
        assertFalse(new DateTime("2026-12-18 00:10:00").lessDay(new DateTime("2026-12-18 23:50:00")));
    }
}
