/*
 * Runs on the activity's message loop and turns integer message codes into calls on ClientActivity
 * and Player. It schedules weekly static tasks and dated dynamic tasks as delayed TASK_MSG
 * messages. It advances media items by re-posting DEFAULT, HIDDEN and LAYOUT messages timed from
 * media durations. It starts DownloadService and, on its result, copies config.json and restarts
 * the app. It also installs itself as the process-wide uncaught exception handler. Shared state is
 * the deferred dynamic start (dynamicTaskPending with dynamicIndex), the download guard and the
 * connection-problem counter. planningTasks must clear TASK_MSG before re-planning.
 */
package cz.draviria.client;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.widget.RelativeLayout;

import cz.draviria.client.configuration.Configuration;
import cz.draviria.client.downloadservice.DownloadService;
import cz.draviria.client.logs.LogSystem;
import cz.draviria.client.media.LayoutBuffer;
import cz.draviria.client.media.MediaTrack;
import cz.draviria.client.media.Preparation;
import cz.draviria.client.media.Resources;
import cz.draviria.client.misc.DateTime;
import cz.draviria.client.misc.Misc;
import cz.draviria.client.player.Player;
import cz.draviria.client.player_config.json.DataSettings;
import cz.draviria.client.player_config.json.DynamicTask;
import cz.draviria.client.player_config.json.StaticTasks;
import cz.draviria.client.server_communication.ServerCommunication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A Handler built on the creating thread's looper, so every handleMessage branch and every delayed
 * Runnable runs on that one thread, one at a time.
 */
public class MainHandler extends Handler implements Thread.UncaughtExceptionHandler {
    /**
     * Owning activity; every UI, service, buffer and restart call goes through it.
     */
    private ClientActivity act;
    /**
     * Re-read from act.getPlayer() at the start of each handleMessage call, so it may be null in
     * any branch.
     */
    private Player player;

    // App messages ID
    public static final int TASK_MSG = 1;
    public static final int PROGRESS_MSG = 2;
    /**
     * Codes 3 to 6 share one case in handleMessage and are told apart there by msg.what.
     */
    public static final int HIDDEN_MSG = 3;
    public static final int DEFAULT_MSG = 4;
    public static final int LAYOUT_MSG = 5;
    public static final int LAYOUT_STOP_MSG = 6;

    // Dynamic messages
    public static final int FINISH_ACTIVE_CATALOG_MSG = 82;
    public static final int SET_ACTIVE_CATALOG_MSG = 81;

    // Watch dog messages
    public static final int EASY_WATCH_DOG = 80;

    // Hand messages
    public static final int DISPLAY_HAND_MSG = 83;
    public static final int HIDE_HAND_MSG = 84;

    // Update messages
    public static final int START_UPDATE__SERVICE = 85;
    public static final int DOWNLOAD_SERVICE_RESULT = 86;
    public static final int DEVICE_LOCK = 87; // timer switch off
    public static final int DEVICE_UNLOCK = 88; // timer switch on
    public static final int START_MEDIA_DOWNLOAD = 89;

    // media area messages
    public static final int SHOW_PREVIEW_MEDIA_AREA_MSG = 90;
    public static final int HIDE_PREVIEW_MEDIA_AREA_MSG = 91;

    // RabbitMQ
    public static final int START_RABBITMQ_MSG = 92;
    public static final int TEST_RABBITMQ_MSG = 93;

    public static final int DEVICE_REBOOT = 94;
    public static final int APPLICATION_RESTART = 95;
    public static final int SERVER_COMMUNICATION_START = 96;

    // others
    public static final int ON_BACK_PRESSED_MSG = 97;
    public static final int REINSTALL_MSG = 98;
    /**
     * Once sent, this message re-posts itself every 15 minutes from its own handler branch.
     */
    public static final int I_AM_ALIVE_MSG = 99;

    /**
     * Index into DynamicTask.tasks of the task last handed to the player; a dynamic end message
     * stops playback only when its index matches this.
     */
    private int currentRunningDynamicTask;
    /**
     * Index saved when a dynamic start arrives before the player has ever played; read together
     * with dynamicTaskPending.
     */
    private int dynamicIndex;
    /**
     * Set by the pending_dynamic_start branch while the player has never played; the resources,
     * play and playLayout branches consume and clear it.
     */
    private boolean dynamicTaskPending = false;
    /**
     * Counts failed connection tests (arg1 == 0) seen while a network is up; a report with arg1 >
     * 0 resets it, and the fourth one in a row restarts the app.
     */
    private int rabbitConnectionProblemCounter = 0;
    /**
     * True from the moment DownloadService is started until DOWNLOAD_SERVICE_RESULT arrives; while
     * it is set, further START_MEDIA_DOWNLOAD requests are dropped, not queued.
     */
    private boolean downloadTaskPending = false;

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper. Registering as the
     * default uncaught exception handler sends a crash on any thread of the process to
     * uncaughtException.
     */
    public MainHandler(ClientActivity act) {
        super();
        this.act = act;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public int getCurrentRunningDynamicTask() {
        return currentRunningDynamicTask;
    }

    /**
     * Only drops the deferred start; dynamicIndex keeps its last value.
     */
    public void clearDynamicTask() {
        dynamicTaskPending = false;
    }

    /**
     * Counts days forward from currDay, counting today, until an active entry is found, so the
     * result is 0 when today is active. For example, with only day 3 active and currDay 5, it
     * walks 5→6→0→1→2→3 and returns 5. The week needs at least one true entry; planStatic returns
     * before calling it when daysOfWeek is 0.
     */
    private int getClosestActiveDay(boolean[] week, int currDay) {
        int d = 0;
        while (!week[currDay]) {
            currDay = (currDay + 1) % 7;
            d++;
        }
        return d;
    }

    /**
     * Like getClosestActiveDay but steps past today first, so it returns 1 to 7. With today as the
     * only active day it returns 7.
     */
    private int getNextActiveDay(boolean[] week, int currDay) {
        int d = 0;
        do {
            currDay = (currDay + 1) % 7;
            d++;
        } while (!week[currDay]);
        return d;
    }

    /**
     * Computes a start delay and an end delay in seconds and converts each to ms. It then posts a
     * start TASK_MSG, an end TASK_MSG and a Runnable that calls act.unlockScreen one second before
     * the end. The end message's handler calls planStatic again, which chains the weekly
     * occurrences.
     */
    public void planStatic(int index) {
        LogSystem.i("Static planning " + index + " initiated.");

        StaticTasks.STask t = StaticTasks.tasks.get(index);
        // A mask of 0 has no active day.
        if (t.daysOfWeek == 0)
            return;

        DateTime time = DateTime.getDate();
        boolean[] week = new boolean[7];

        int tmp = t.daysOfWeek;
        // Bit i of daysOfWeek, least significant first, marks day i as active. For example, 5
        // (binary 101) activates days 0 and 2.
        for (int i = 0; i < 7; i++) {
            week[i] = ((tmp % 2) == 1);
            tmp /= 2;
        }
        long delay = 0;
        // get distance to active day
        delay = getClosestActiveDay(week, time.dayOfWeek()) * 24 * 60 * 60;
        LogSystem.i("Delay of active day: " + delay * 1000);
        int sHour = 0;
        int sMin = 0;
        int sSec = 0;
        int eHour = 0;
        int eMin = 0;
        int eSec = 0;
        // Clock times come from today's startTimes/endTimes entry, even when the active day is
        // later. Each entry is split as H:M:S, and a missing entry or bad number throws into the
        // catch before any message is sent.
        int dow = time.dayOfWeek();
        try {
            sHour = Integer.parseInt(t.startTimes.get(dow).split(":")[0]);
            sMin = Integer.parseInt(t.startTimes.get(dow).split(":")[1]);
            sSec = Integer.parseInt(t.startTimes.get(dow).split(":")[2]);
            eHour = Integer.parseInt(t.endTimes.get(dow).split(":")[0]);
            eMin = Integer.parseInt(t.endTimes.get(dow).split(":")[1]);
            eSec = Integer.parseInt(t.endTimes.get(dow).split(":")[2]);

            // the active period goes over midnight
            if (eHour < sHour || (eHour == sHour && eMin <= sMin)) {
                // Overnight window on an active day with the clock still before the end means
                // yesterday's window is running, so the start fires now. Otherwise the start is
                // set to today's start clock. For example, start 22:00:00 and now 20:00:00 gives
                // 79200 - 72000 = 7200 s. A negative result, such as now 23:00:00 against a
                // 22:00:00 start, is treated as 0 by sendMessageDelayed, so the start fires at
                // once.
                if (delay == 0
                        && (time.hour() < eHour || time.hour() == eHour
                            && time.minute() < eMin || time.hour() == eHour
                            && time.minute() == eMin && time.second() < eSec)) {
                    delay = 0;
                } else if (delay == 0)
                    delay = ((sHour * 60 * 60 + sMin * 60 + sSec)
                            - (time.hour() * 60 * 60 + time.minute() * 60 + time
                        .second()));
                else
                    delay += ((sHour * 60 * 60 + sMin * 60 + sSec)
                            - (time.hour() * 60 * 60 + time.minute() * 60 + time
                                .second()));
            } else {
                // Same-day window, clock before the start: the delay is the clock difference,
                // added to the whole days when today is inactive. For example, 2 days, start
                // 08:00:00 and now 10:00:00 gives 172800 - 7200 = 165600 s.
                if (time.hour() < sHour
                        || (time.hour() == sHour && time.minute() < sMin)
                        || (time.hour() == sHour && time.minute() == sMin && time
                                .second() < sSec)) {
                    if (delay == 0)
                        delay = ((sHour * 60 * 60 + sMin * 60 + sSec)
                                - (time.hour() * 60 * 60 + time.minute() * 60 + time
                            .second()));
                    else
                        delay += ((sHour * 60 * 60 + sMin * 60 + sSec)
                                - (time.hour() * 60 * 60 + time.minute() * 60 + time
                                    .second()));
                } else if (delay == 0
                        && (time.hour() < eHour || time.hour() == eHour
                            && time.minute() < eMin || time.hour() == eHour
                            && time.minute() == eMin && time.second() < eSec)) {
                    delay = 0;
                } else {
                    // Past the window, or past the start on an inactive day: aim at the start
                    // clock on the next active day. For example, start 08:00:00, now 18:00:00 and
                    // next active day 1 gives 86400 - 36000 = 50400 s, which is 08:00:00 tomorrow.
                    delay = (time.hour() * 60 * 60 + time.minute() * 60 + time
                            .second())
                            - (sHour * 60 * 60 + sMin * 60 + sSec);
                    delay = getNextActiveDay(week, time.dayOfWeek()) * 24 * 60
                            * 60 - delay;
                }
            }
            delay *= 1000;
            LogSystem.i("Current time: " + time.getStringTime());
            LogSystem.i("Start time: " + sHour + ":" + sMin + ":" + sSec);
            LogSystem.i("End time: " + eHour + ":" + eMin + ":" + eSec);
            LogSystem.i("Delay: " + delay);
            LogSystem.i("NextActiveDay: "
                    + getNextActiveDay(week, time.dayOfWeek()) * 24 * 60 * 60 * 1000);
            // The keys static, start, dim and index are read by the TASK_MSG case; dim makes the
            // start call act.lockScreen.
            Bundle b = new Bundle();
            b.putBoolean("static", true);
            b.putBoolean("start", true);
            b.putBoolean("dim", true);
            b.putInt("index", index);
            // The end message gets its own Bundle, because the start message already owns b.
            Bundle b1 = new Bundle();
            Message m = Message.obtain();
            m.what = TASK_MSG;
            m.setData(b);
            sendMessageDelayed(m, delay);
            b1.putBoolean("static", true);
            b1.putBoolean("end", true);
            b1.putBoolean("dim", true);
            b1.putInt("index", index);
            m = Message.obtain();
            m.setData(b1);
            m.what = TASK_MSG;
            // The end delay is computed from scratch, starting again from the whole days to the
            // nearest active day.
            delay = getClosestActiveDay(week, time.dayOfWeek()) * 24 * 60 * 60;

            if (eHour < sHour || (eHour == sHour && eMin <= sMin)) {
                if (time.hour() < eHour
                        || (time.hour() == eHour && time.minute() < eMin)
                        || (time.hour() == eHour && time.minute() == eMin && time
                                .second() < eSec)) {
                    if (delay == 0) {
                        // Overnight, today active and before the end clock: the window that
                        // began yesterday ends this morning. E.g. end 06:00:00, now 02:00:00
                        // gives 21600 - 7200 = 14400 s.
                        delay = (eHour * 60 * 60 + eMin * 60 + eSec)
                                - (time.hour() * 60 * 60 + time.minute() * 60 + time
                                        .second());
                    } else {
                        delay = (eHour * 60 * 60 + eMin * 60 + eSec)
                                - (time.hour() * 60 * 60 + time.minute() * 60 + time
                                        .second());
                        // The end is the day after the start's active day.
                        delay += (getNextActiveDay(week, time.dayOfWeek()) + 1) * 24 * 60 * 60;
                    }
                } else {
                    // Overnight window, today active, clock at or after today's end: the next end
                    // is tomorrow at the end clock. For example, end 06:00:00 and now 23:00:00
                    // gives 86400 - (82800 - 21600) = 25200 s.
                    if (delay == 0) {
                        delay = (time.hour() * 60 * 60 + time.minute() * 60 + time
                                .second())
                                - (eHour * 60 * 60 + eMin * 60 + eSec);
                        delay = 24 * 60 * 60 - delay;
                    } else {
                        // Today is inactive, so the end falls one day after the next active day's
                        // start. The seconds already past the end clock are subtracted from those
                        // whole days.
                        delay = (time.hour() * 60 * 60 + time.minute() * 60 + time
                                .second())
                                - (eHour * 60 * 60 + eMin * 60 + eSec);
                        delay = (getNextActiveDay(week, time.dayOfWeek()) + 1) * 24 * 60 * 60 - delay;
                    }
                }
            } else {
                if (time.hour() < eHour
                        || (time.hour() == eHour && time.minute() < eMin)
                        || (time.hour() == eHour && time.minute() == eMin && time
                                .second() < eSec)) {
                    // Same-day window, clock before the end: the delay is the time to today's end
                    // clock, plus the whole days when today is inactive.
                    if (delay == 0)
                        delay = ((eHour * 60 * 60 + eMin * 60 + eSec) - (time
                                .hour()
                                * 60
                            * 60 + time.minute() * 60 + time.second()));
                    else
                        delay += ((eHour * 60 * 60 + eMin * 60 + eSec) - (time
                                .hour()
                                * 60
                            * 60 + time.minute() * 60 + time.second()));
                } else {
                    // Past today's end clock: aim at the end clock on the next active day. For
                    // example, end 17:00:00, now 20:00:00 and next active day 2 gives 172800 -
                    // 10800 = 162000 s.
                    delay = (time.hour() * 60 * 60 + time.minute() * 60 + time
                            .second())
                            - (eHour * 60 * 60 + eMin * 60 + eSec);
                    delay = getNextActiveDay(week, time.dayOfWeek()) * 24 * 60
                            * 60 - delay;
                }
            }
            delay *= 1000;
            sendMessageDelayed(m, delay);
            // The unlock Runnable is not a TASK_MSG, so removeMessages(TASK_MSG) in planningTasks
            // does not remove it.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    act.unlockScreen();
                }
            }, delay - 1000);
            LogSystem.i("End delay: " + delay);
		} catch (Exception e) {
            Log.w("kiwi-client", "Planning problem");
            return;
        }
	}

    /**
     * Reads the task's start, end and endIteration date strings into DateTime. It posts start and
     * end TASK_MSGs for the current occurrence. For a repeating task it then writes the next
     * occurrence's dates back into the shared entry and posts a postpone message just after
     * midnight, which calls planDynamic again.
     */
    public void planDynamic(int index) {
        LogSystem.i("Dynamic planning " + index + " initiated.");

        DynamicTask.DTask t = DynamicTask.tasks.get(index);
        DateTime currentTime = DateTime.getDate();
        DateTime startTime = new DateTime(t.startTime);
        DateTime endTime = new DateTime(t.endTime);

        // An occurrence whose start is not strictly before its end is never planned.
        if (!startTime.less(endTime)) {
           return;
        }

        Bundle b = new Bundle();
        b.putInt("index", index);
        long delay = 0;
        DateTime endIteration = new DateTime(t.endIteration);

        LogSystem.i("Current time: " + currentTime.getStringDate());
        LogSystem.i("Start time: " + startTime.getStringDate());
        LogSystem.i("End time: " + endTime.getStringDate());
        LogSystem.i("End iteration: " + t.endIteration);

        // A series ends here: repeated runs advance startTime, and once endIteration is before it
        // nothing more is planned.
        if (endIteration.less(startTime)) {
           return;
        }

        boolean sendStart = true;
        boolean postpone = false;

        // The occurrence has already begun. If the end has also passed, no start is sent;
        // otherwise the start fires at once.
        if ((startTime.less(currentTime)) || (startTime.equal(currentTime))) {
            if (!((currentTime.less(endTime)) || (currentTime.equal(endTime)))) {
                sendStart = false;
            } else {
                b.putBoolean("start", true);
                b.putBoolean("dynamic", true);
                delay = 0;
            }
        } else {
            // When currentTime.lessDay(startTime) holds, nothing starts today. The postpone path
            // also skips the end message and the date advance below, so the postponed run sees the
            // same dates again.
            if (currentTime.lessDay(startTime)) {
                b.putBoolean("postpone", true);
                // The delay runs to just after midnight. At 22:30:15 it gives 1*3600 + 29*60 + 46
                // = 5386 s, which fires at 00:00:01 the next day.
                delay = (((23 - currentTime.hour()) * 60 * 60)
                        + ((59 - currentTime.minute()) * 60) + ((60 - currentTime
                        .second()) + 1)) * 1000;
                postpone = true;

            } else {
                b.putBoolean("start", true);
                b.putBoolean("dynamic", true);
                // Start later today; only the clock fields are compared. For example, start
                // 14:30:00 and now 13:00:00 gives 5400 s, so 5400000 ms.
                delay = (((startTime.hour() - currentTime.hour()) * 60 * 60)
                        + ((startTime.minute() - currentTime.minute()) * 60) + (startTime
                        .second() - currentTime.second())) * 1000;
            }
        }

        // sendStart is false only when the occurrence already lies wholly in the past.
        if (sendStart) {
            LogSystem.i("Delay: " + delay);

            Message m = Message.obtain();
            m.setData(b);
            m.what = TASK_MSG;
            sendMessageDelayed(m, delay);
        }

        if (!postpone) {
            if (currentTime.less(endTime) || currentTime.equal(endTime)) {
                // Whole seconds from now to endTime, dates included. The extra -1 makes the end
                // message arrive one second before endTime; e.g. end 18:00:00 and now 17:00:00
                // gives 3599 s.
                delay = (endTime.getTimeInMillis() / 1000 - currentTime.getTimeInMillis() / 1000 - 1) * 1000;
                // The end/dynamic branch of TASK_MSG stops playback only if this index is
                // currentRunningDynamicTask and the task's endAction is stop.
                Bundle b1 = new Bundle();
                b1.putBoolean("dynamic", true);
                b1.putBoolean("end", true);
                b1.putInt("index", index);
                Message m = Message.obtain();
                m.setData(b1);
                m.what = TASK_MSG;
                sendMessageDelayed(m, delay);
                LogSystem.i("Delay: " + delay);
            }
        }
        // start date changing
        if (t.repeat.equalsIgnoreCase("daily")) {
            startTime.addDay();
            endTime.addDay();
        } else if (t.repeat.equalsIgnoreCase("weekdays")) {
            // When startTime.dayOfWeek() is below 5, both dates move by one day; otherwise both
            // move by addWorkDay.
            if (startTime.dayOfWeek() < 5) {
                startTime.addDay();
                endTime.addDay();
            } else {
                startTime.addWorkDay();
                endTime.addWorkDay();
            }
        } else if (t.repeat.equalsIgnoreCase("weekly")) {
            startTime.addWeek();
            endTime.addWeek();
        } else if (t.repeat.equalsIgnoreCase("monthly")) {
            startTime.addMonth();
            endTime.addMonth();
        } else {
            // task is executed only once
            return;
        }
        // Once this occurrence is planned, the advanced dates are written back into the shared
        // task entry, and the postponed re-run reads the next occurrence from there. A postponed
        // occurrence keeps its dates.
        if (!postpone) {
            t.startTime = startTime.getStringDate();
            t.endTime = endTime.getStringDate();
            b = new Bundle();
            b.putBoolean("postpone", true);
            b.putInt("index", index);
            // Same just-after-midnight delay as the postpone branch above. The re-run plans the
            // advanced dates, which are now stored in t.
            delay = (((23 - currentTime.hour()) * 60 * 60)
                    + ((59 - currentTime.minute()) * 60) + ((60 - currentTime
                    .second()) + 1)) * 1000;
            Message m = Message.obtain();
            m.setData(b);
            m.what = TASK_MSG;
            sendMessageDelayed(m, delay);
        }
        LogSystem.i("Current time: " + currentTime.getStringDate());
        LogSystem.i("Start time: " + startTime.getStringDate());
        LogSystem.i("End time: " + endTime.getStringDate());
    }

    /**
     * Runs on whichever thread threw. It writes one line per stack frame of the throwable itself
     * to the log file, all stamped with the same time; the cause chain is not written. It then
     * restarts the application.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
        String tim = tf.format(new Date());

        StackTraceElement[] el = e.getStackTrace();
        for (int i = 0; i < el.length; i++) {
            LogSystem.log2File("UncaughtException: " + tim + " " +
                    el[i].getFileName() + " " + el[i].getClassName() + " " +
                    el[i].getMethodName() + ", line number " + el[i].getLineNumber() + "\n");
        }
        e.printStackTrace();
        act.restartApplication();
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle md = msg.getData();

        // The player is refreshed on every message, so a player replaced in the activity is seen
        // on the next dispatch.
        player = act.getPlayer();

        switch (msg.what) {

            case I_AM_ALIVE_MSG:
                // Each pass re-posts one more message, so every separate initial send starts its
                // own 15-minute (900000 ms) chain.
                act.testRabbitMQ();
                sendEmptyMessageDelayed(I_AM_ALIVE_MSG, 15 * 60 * 1000);
                break;

            case TASK_MSG:
                // Keys are tested in the order start, end, postpone, and the first true one
                // decides the branch.
                if (md.getBoolean("start")) {
                    if (md.getBoolean("static")) {
                        LogSystem.d("Start static task received");

                        if (md.getBoolean("dim")) {
                            LogSystem.d("Lock screen.");
                            act.lockScreen();
                        }

                    } else if (md.getBoolean("dynamic")) {
                        LogSystem.d("Start dynamic task received");
                        // The dynamic start is passed on with the key pending_dynamic_start, which
                        // matches a branch of the PROGRESS_MSG case; that branch decides whether
                        // to switch now or defer.
                        Misc.sendProgressMsg(act, "pending_dynamic_start", md.getInt("index"), -1);
                    }

                } else if (md.getBoolean("end")) {
                    if (md.getBoolean("static")) {
                        LogSystem.d("End static task received, planning next occurence.");

                        if (md.getBoolean("dim")) {
                            LogSystem.d("Unlock screen.");
                            // End of a dimmed static window: the app restarts after 1000 ms, and
                            // the task is planned again for its next occurrence.
                            act.restartApplication(1000);
                        }
                        LogSystem.i("static plan " + md.getInt("index"));
                        planStatic(md.getInt("index"));

                    } else if (md.getBoolean("dynamic")) {
                        LogSystem.d("End dynamic task received.");
                        int index = md.getInt("index");

                        // An end for a task other than the running one, or with any endAction
                        // other than stop, leaves playback alone.
                        if ((index == currentRunningDynamicTask)
                                && (DynamicTask.tasks.get(index).endAction
                                    .equalsIgnoreCase("stop"))) {
                            if (player == null)
                                act.restartApplication();
                            else
                                player.stop();
                        }
                    }

                } else if (md.getBoolean("postpone")) {
                    LogSystem.i("Dynamic planning postpone received.");
                    // Re-plans from the dates held in DynamicTask.tasks, which an earlier run may
                    // have advanced.
                    planDynamic(md.getInt("index"));
                }
                break;

            case PROGRESS_MSG:
                if (md.getBoolean("prepare_resource")){
                    // With an index, the layout track is taken from act.playingMedia if set, else
                    // from the media buffer at position layout. Only a layout-type track is
                    // prepared at that slot.
                    if (md.getInt("index", -1) != -1) {
                        MediaTrack t = null;
                        if (act.playingMedia != null) {
                            t = act.playingMedia;
                        } else {
                            t = act.getMediaBuffer().get(md.getInt("layout"));
                        }
                        if (t != null && Misc.isLayoutMediaType(t.type)) {
                            Preparation.prepare(act, md.getInt("source"), md.getInt("index"), (LayoutBuffer) t);
                        } else {
                            sendEmptyMessageDelayed(PROGRESS_MSG, 1000);
                        }
                    } else {
                        // An index of -1 prepares the next item of the given source with no
                        // layout.
                        Preparation.prepare(act,md.getInt("source"), 0, null);
                    }

                } else if (md.getBoolean("configuration")) {
                    act.setMessagePDialog("Loading media...");
                    act.showPDialog();

                } else if (md.getBoolean("download")) {
                    act.setMessagePDialog("Downloading new media...");
                    act.showPDialog();

                } else if (md.getBoolean("resources")) {
                    // Skipped while the screen is in scheduled sleep; DEVICE_LOCK sets that flag.
                    if (!act.screenSleepFlag) {
                        LogSystem.i("Resources are going to be created.");

                        if (player == null) {
                            LogSystem.v("p == null ! sleepFlag:" + act.screenSleepFlag);
                            // This break leaves the whole switch, so no dialog or resources are
                            // created.
                            break;
                        }

                        act.setMessagePDialog("Preparing media...");
                        act.showPDialog();

                        // Only before the first play are the screen and the hidden media source
                        // set up, ahead of the main content.
                        if (!player.everPlayed()) {
                            act.getPlayerResources().prepareScreen(act);
                            act.getPlayerResources().createResources(act, Resources.HIDDEN_MEDIA_SOURCE, 0);
                        }

                        // A deferred dynamic task replaces the default content, and the default
                        // resource pass is skipped.
                        if (dynamicTaskPending) {
                            currentRunningDynamicTask = dynamicIndex;
                            player.setTaskSource(currentRunningDynamicTask);
                            player.pause(dynamicIndex);
                            dynamicTaskPending = false;
                        } else
                            act.getPlayerResources().createResources(act, Resources.DEFAULT_MEDIA_SOURCE, 0);

                    }
                } else if (md.getBoolean("dynamic_resources")) {
                    LogSystem.i("Resources from dynamic task are going to be created.");
                    act.setMessagePDialog("Preparing dynamic media...");
                    act.showPDialog();
                    act.getPlayerResources().createResources(act, Resources.DYNAMIC_MEDIA_SOURCE, md.getInt("index"));

                } else if (md.getBoolean("play")) {
                    LogSystem.d("Player is going to play content.");

                    if (!act.screenSleepFlag) {
                        if (player == null) {
                            LogSystem.v("p == null !");
                            act.restartApplication();
                        }
                        act.hidePDialog();
                        // The preview is prepared only before the first play.
                        if (!player.everPlayed())
                            player.preparePreview();

                        if (!dynamicTaskPending) {
                            // In a mediapreviewMode containing invert, the preview area is shown
                            // instead of starting playback.
                            if (Configuration.mediapreviewMode.contains("invert"))
                                player.displayPreviewArea();
                            else
                                player.play();
                        } else {
                            LogSystem.d("Player is going to play dynamic content.");
                            // A deferred dynamic start takes effect here instead of the default
                            // content, and the deferral is cleared.
                            currentRunningDynamicTask = dynamicIndex;
                            player.setTaskSource(currentRunningDynamicTask);
                            player.pause(dynamicIndex);
                            dynamicTaskPending = false;
                        }
                    }

                } else if (md.getBoolean("playHidden")) {
                    LogSystem.d("Player is going to play hidden content.");
                    if (player == null) act.restartApplication();
                    player.playHidden();

                } else if (md.getBoolean("playLayout")) {
                    LogSystem.d("Player is going to play layout.");
                    if (player == null) act.restartApplication();
                    act.hidePDialog();
                    if (!dynamicTaskPending)
                        player.play();
                    else {
                        LogSystem.d("Player is going to play dynamic content.");
                        currentRunningDynamicTask = dynamicIndex;
                        player.setTaskSource(currentRunningDynamicTask);
                        player.pause(dynamicIndex);
                        dynamicTaskPending = false;
                    }

                } else if (md.getBoolean("pending_dynamic_start")) {
                    // If the player has already played, it switches to the task at once. Otherwise
                    // only the latest index is kept, and it starts on the next resources, play or
                    // playLayout branch.
                    LogSystem.i("Dynamic task is going to be played.");
                    if (player == null) act.restartApplication();
                    if (player.everPlayed()) {
                        act.hidePDialog();
                        currentRunningDynamicTask = md.getInt("index");
                        player.setTaskSource(currentRunningDynamicTask);
                        player.pause(md.getInt("index"));
                    } else {
                        dynamicTaskPending = true;
                        dynamicIndex = md.getInt("index");
                    }

                } else if (md.getBoolean("empty_playlist")) {
                    LogSystem.d("Play list is empty.");
                    act.setMessagePDialog("Play list is empty...");
                    // After content has played, an empty list restarts the app. Before any
                    // playback, server communication is retried after 60 s (60000 ms).
                    if (player != null && player.everPlayed()) {
                        act.restartApplication();
                        player.stop();
                    } else {
                        act.setMessagePDialog("Waiting for config.json...");
                        sendEmptyMessageDelayed(SERVER_COMMUNICATION_START, 60 * 1000);
                    }
                }
                break;

            case HIDDEN_MSG:
            case DEFAULT_MSG:
            case LAYOUT_MSG:
            case LAYOUT_STOP_MSG:

                // Current item of the main media buffer, read before the branches below; it may be
                // null.
                MediaTrack m = act.getMediaBuffer().getPlayCurrent();

                // Pause or stop cancels the pending DEFAULT, LAYOUT and LAYOUT_STOP timers so no
                // queued timer advances content later. HIDDEN_MSG is not removed, so hidden
                // content keeps cycling.
                if (md.getBoolean("pause") || md.getBoolean("stop")) {
                    LogSystem.i("Removing messages");
                    if (player!=null)
                        player.setIsPlaying(false);
                    removeMessages(DEFAULT_MSG);
                    removeMessages(LAYOUT_MSG);
                    removeMessages(LAYOUT_STOP_MSG);

                    // layout content got a special handling
                    if (m != null && player != null && player.isPlayingLayout()) {
                        player.setIsPlayingLayout(false);
                        LayoutBuffer l = null;
                        try {
                            // A failed cast is caught and leaves l null, which falls through to
                            // the log below.
                            l = (LayoutBuffer) m;
                        } catch (Exception e) {
                            Log.e("kiwi-client", "LayoutBuffer problem 1!");
                        }
                        if (l != null) {
                            int lx = l.getSize();
                            for (int i = 0; i < lx; i++) {
                                m = l.getPlayCurrent(i);
                                removeLayoutItem(m, i);
                            }

                            try {
                                act.contentLayout.removeAllViews();
                            } catch (Exception e) {
                                LogSystem.e("EEE! MainHandler\n" + e.getMessage());
                            }
                            l.resetIndex();
                        } else {
                            Log.e("kiwi-client", "No layout dispose!");
                        }
                    } else {
                        // A single item is released with freeWeb true, which also stops web
                        // loading.
                        removeItem(m, true);
                    }

                    // Only pause, and only with mediapreviewModeActiveCatalog off, resets the main
                    // buffer and requests dynamic resources for the bundle's index. Stop just ends
                    // playback.
                    if (md.getBoolean("pause") &&
                            (!Configuration.mediapreviewModeActiveCatalog)) {
                        act.getMediaBuffer().reset();
                        Misc.sendProgressMsg(act, "dynamic_resources", md.getInt("index"), 1);
                    }
                    break;
                }

                // message renew request (event, no job done)
                if (msg.what == DEFAULT_MSG) {
                    LogSystem.i("Main content should renew.");

                    // A single-item buffer loops: the item seeks to 0 and its time is taken from
                    // physicalDuration, else displayDuration, else the media duration in ms
                    // divided by 1000.
                    if (act.getMediaBuffer().getSize() == 1) {
                        LogSystem.i("Media buffer size is 1");
                        long playingTime = (long) m.duration;
                        DataSettings.Media tm = act.getDataSettings().getMediaById(m.id);

                        if (m.vv != null) {
                            playingTime = (long)(tm.physicalDuration > 0 ? tm.physicalDuration
                                    : (tm.displayDuration > 0 ? tm.displayDuration : m.vv.getDuration() / 1000));
                            m.vv.seekTo(0);
                            LogSystem.i("video seek to 0");
                        }
                        else if (m.mp != null) {
                            m.mp.seekTo(0);
                            playingTime = (long)(tm.physicalDuration > 0 ? tm.physicalDuration
                                    : (tm.displayDuration > 0 ? tm.displayDuration :  m.mp.getDuration() / 1000));
                        }

                        //unknown duration (0) or some problem in prepare()
                        if (m.vv != null || m.mp != null) {
                            // Times outside 1 to 300 s become 10 s. For example, no configured
                            // durations and a 420000 ms video gives 420, which becomes 10. A
                            // single item with neither vv nor mp posts no new DEFAULT_MSG here.
                            if (playingTime <= 0 || playingTime > 300)
                                playingTime = 10;
                            sendEmptyMessageDelayed(DEFAULT_MSG,
                                    playingTime * 1000);
                            player.addStatusLayout(m, true);
                        }
                    } else {
                        if (player == null)
                            act.restartApplication();
                        if (Configuration.mediapreviewMode.contains("invert")) {
                            player.displayPreviewArea();
                        } else {
                            // With several items, the current one is released with web loading
                            // left running. The next one is requested from the player's task
                            // source, and play() continues.
                            removeItem(m, false);
                            Misc.sendProgressMsg(act, "prepare_resource", -1, player.getTaskSource());
                            player.play();
                        }
                    }

                    // hidden content final processing
                } else if (msg.what == HIDDEN_MSG) {
                    LogSystem.i("Hidden content playing should stop.");
                    m = act.getHiddenMediaBuffer().getPlayCurrent();
                    if (m == null) return;
                    long l = (long) m.duration;
                    DataSettings.Media tm = act.getDataSettings().getMediaById(m.id);

                    // A single hidden item loops, and a duration of 0 becomes 10 s. With more
                    // items, the next one is prepared as hidden media and the current player is
                    // released.
                    if (act.getHiddenMediaBuffer().getSize() == 1) {
                        // Hidden tracks use vp instead of vv, and only params_physicalDuration
                        // overrides the media duration.
                        if (m.vp != null) {
                            m.vp.seekTo(0);
                            l = (long)(tm.params_physicalDuration > 0 ? tm.params_physicalDuration
                                    : m.vp.getDuration() / 1000);
                            if (l == 0) l = 10;
                            sendEmptyMessageDelayed(HIDDEN_MSG, l * 1000);
                        }
                        else if (m.mp != null) {
                            m.mp.seekTo(0);
                            l = (long)(tm.params_physicalDuration > 0 ? tm.params_physicalDuration
                                    : m.mp.getDuration() / 1000);
                            if (l == 0) l = 10;
                            sendEmptyMessageDelayed(HIDDEN_MSG, l * 1000);
                        }

                    } else {
                        // The next hidden item is requested before the current player is stopped
                        // and released.
                        Misc.sendProgressMsg(act, "prepare_resource", -1, Resources.HIDDEN_MEDIA_SOURCE);

                        if (m.vp != null) {
                            LogSystem.i("Hidden video should stop");
                            m.vp.stop();
                            m.vp.release();
                            m.vp = null;
                        } else if (m.mp != null) {
                            LogSystem.i("Hidden audio should stop");
                            m.mp.stop();
                            m.mp.release();
                            m.mp = null;
                        }

                        if (player!=null)
                            player.playHidden();
                    }
                }

                // embedded content final processing
                else if (msg.what == LAYOUT_MSG) {
                    // The index is the layout slot whose item timed out; every re-post below
                    // carries it again.
                    int index = md.getInt("index");

                    if (m != null) {
                        LayoutBuffer l = null;
                        try {
                            l = (LayoutBuffer) m;
                        } catch (Exception e) {
                            Log.e("kiwi-client", "LayoutBuffer problem 2!");
                        }
                        if (l != null) {
                            m = l.getPlayCurrent(index);
                            if (m != null) {
                                // A slot with a single item loops in place and decrements the
                                // layout's prepareCount each time round. Unlike DEFAULT_MSG, its
                                // duration has no 300 s cap; only 0 becomes 10 s.
                                if (l.getSize(index) == 1) {
                                    l.prepareCount.decrementAndGet();
                                    long l1 = (long) m.duration;
                                    DataSettings.Media tm = act.getDataSettings().getMediaById(m.id);

                                    if (m.vv != null) {
                                        m.vv.seekTo(0);
                                        long playingTime = (long)(tm.params_physicalDuration > 0 ? tm.params_physicalDuration : m.vv.getDuration() / 1000);
                                        if (playingTime == 0) playingTime = 10;

                                        // A copy is needed because the looper recycles msg once
                                        // handleMessage returns; the copy gets a fresh Bundle
                                        // holding only the index.
                                        Message ms = Message.obtain(msg);
                                        ms.what = MainHandler.LAYOUT_MSG;
                                        Bundle data = new Bundle();
                                        data.putInt("index", index);
                                        ms.setData(data);
                                        sendMessageDelayed(ms, playingTime * 1000);
                                    } else if (m.mp != null) {
                                        m.mp.seekTo(0);
                                        long playingTime = (long)(tm.params_physicalDuration > 0 ? tm.params_physicalDuration : m.mp.getDuration() / 1000);
                                        if (playingTime == 0) playingTime = 10;

                                        Message ms = Message.obtain(msg);
                                        ms.what = MainHandler.LAYOUT_MSG;
                                        Bundle data = new Bundle();
                                        data.putInt("index", index);
                                        ms.setData(data);
                                        sendMessageDelayed(ms, playingTime * 1000);
                                    }
                                } else {
                                    // The next item for this slot is requested before the current
                                    // one is released and the slot moves on.
                                    Misc.sendProgressMsg(act, "prepare_resource", index, Resources.LAYOUT_MEDIA_SOURCE, l);
                                    removeLayoutItem(m, index);
                                    if (player!=null)
                                        player.playLayoutItem(l, index);
                                }
                            }
                        }
                    }
                }

                else if (msg.what == LAYOUT_STOP_MSG) {
                    LogSystem.i("Whole layout should stop");
                    // Position of the layout in the main media buffer. The size check keeps get()
                    // within range, but act.playingMedia is still preferred when set.
                    int lId = md.getInt("layout");
                    MediaTrack t = null;

                    if (act.getMediaBuffer().getSize() > lId) {
                        if (act.playingMedia != null)
                            t = act.playingMedia;
                        else
                            t = act.getMediaBuffer().get(lId);

                        if (t != null && Misc.isLayoutMediaType(t.type)) {
                            LayoutBuffer l = (LayoutBuffer)t;
                            int lx = l.getSize();
                            for (int i = 0; i < lx; i++) {
                                m = l.getPlayCurrent(i);
                                removeLayoutItem(m, i);
                            }
                            l.resetIndex();
                        }
                    }

                    try {
                        act.contentLayout.removeAllViews();
                    } catch (Exception e) {
                        LogSystem.e("EEE! MainHandler\n" + e.getMessage());
                    }
                    // Pending slot timers and duplicate stop requests are dropped, so no slot
                    // advances after the layout is torn down.
                    removeMessages(LAYOUT_MSG);
                    removeMessages(LAYOUT_STOP_MSG);

                    if (player!=null) {
                        // After a layout ends, main content resumes from the player's task source.
                        Misc.sendProgressMsg(act, "prepare_resource", -1, player.getTaskSource());
                        player.play();
                    }
                }
                break;

            default:
                // The switch matches by value, so this default placed before later cases catches
                // only codes without a case.
                LogSystem.e("handleMessage - unknown message received!");
                break;

            case ON_BACK_PRESSED_MSG:
                // The reset runs under the activity's monitor, the same lock any other
                // synchronized access to backPressedCounter on act would take.
                synchronized (act) {
                    act.backPressedCounter = 0;
                }
                break;

            case SERVER_COMMUNICATION_START:
                act.setMessagePDialog("Preparing media...");
                act.showPDialog();
                // The server exchange runs on a new thread so this handler's thread stays free to
                // handle messages. An empty sc.content keeps the dialog up with the waiting text.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ServerCommunication sc = new ServerCommunication();
                        sc.start(act);
                        if (!sc.content.isEmpty())
                            act.hidePDialog();
                        else
                            act.setMessagePDialog("Waiting for config.json...");
                    }
                }).start();
                break;

            case SHOW_PREVIEW_MEDIA_AREA_MSG:
                if (player != null)
                    player.displayPreviewArea();
                break;

            case HIDE_PREVIEW_MEDIA_AREA_MSG:
                if (player != null)
                    player.hidePreviewArea();
                break;

            case START_MEDIA_DOWNLOAD:
                if ((!downloadTaskPending) && (!act.screenSleepFlag)) {
                    downloadTaskPending = true;
                    LogSystem.w("Media download request");
                    // Queued retry messages are dropped so that only this request starts the
                    // service.
                    removeMessages(START_MEDIA_DOWNLOAD);
                    Intent intent = new Intent(act, DownloadService.class);
                    // The service gets a Messenger for act.getMHandler() under the extra
                    // MESSENGER, and the config URL from msg.obj under cfgurl.
                    Messenger messenger = new Messenger(act.getMHandler());
                    intent.putExtra("MESSENGER", messenger);
                    intent.putExtra("cfgurl", (String) msg.obj);
                    act.startService(intent);
                    act.setMessagePDialog("Downloading new media...");
                    act.showPDialog();
                }
                break;

            case TEST_RABBITMQ_MSG:
                // A report with arg1 > 0 only clears the counter.
                if (msg.arg1 > 0) {
                    rabbitConnectionProblemCounter = 0;
                } else {
                    boolean connExists = false;
                    ConnectivityManager cm = (ConnectivityManager) act.getApplicationContext().
                            getSystemService(Context.CONNECTIVITY_SERVICE);
                    // getActiveNetworkInfo returns null when there is no active network, which
                    // counts as no connection; then nothing is rebound or counted.
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    if (ni != null)
                        connExists = ni.isConnected();

                    if (connExists) {
                        LogSystem.e("Restart connection to RabbitMQ: wasConnected=" + msg.arg1);
                        act.doUnbindRabbitService();
                        // Only arg1 == 0 is counted. With the counter at 3, the next such report
                        // makes it 4 and triggers a restart, and the service is still rebound
                        // after that. A negative arg1 rebinds without counting.
                        if (msg.arg1 == 0)
                            if (++rabbitConnectionProblemCounter > 3) {
                                LogSystem.e("RabbitMQ serious problem - application restart is necessary!");
                                act.restartApplication();
                            }

                        act.doBindRabbitService();

                    } else
                        LogSystem.e("No WiFi connection!");
                }
                break;

            case START_RABBITMQ_MSG:
                act.doBindRabbitService();
                break;

            case APPLICATION_RESTART:
                // Restart requests are ignored unless Configuration.autoRestart is positive.
                if (Configuration.autoRestart > 0) {
                    act.restartApplication();
                } else
                    LogSystem.d("Application restart is disabled! [" + "RabbitMQ" + "]");
                break;

            case DEVICE_LOCK:
                LogSystem.d("Scheduled screen off");
                // While screenSleepFlag is set, the resources and play branches and new downloads
                // are skipped.
                act.screenSleepFlag = true;
                act.lockScreen();
                // msg.obj must be a Long with the sleep length in ms. The screen is unlocked after
                // that delay and the start alarm is set 1 s out, with the watchdog stopped so that
                // its re-arm does not push the alarm back.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        act.unlockScreen();
                        removeMessages(EASY_WATCH_DOG);
                        act.setAppStartAlarm(1000);
                    }
                }, (long)msg.obj);
                break;

            case DEVICE_UNLOCK:
                LogSystem.d("Scheduled screen on");
                // Restarts the app after 1000 ms.
                act.restartApplication(1000);
                break;

            case DOWNLOAD_SERVICE_RESULT:
                // The guard and dialog are cleared for every outcome, so the retry posted below
                // can pass the START_MEDIA_DOWNLOAD check.
                downloadTaskPending = false;
                act.hidePDialog();
                // An arg1 of -1 means the service finished. Any other value is treated as a failed
                // download.
                if (msg.arg1 == -1) {
                    // "eq" means nothing was downloaded
                    String res = (String) msg.obj;
                    if (res != null && !res.isEmpty() && res.equals("eq")) {
                        LogSystem.v("No download occurs.");
                        planningTasks();
                    } else {
                        File fSrc = new File(Environment.getExternalStorageDirectory()
                                + "/kiwi/content-tpm/", "config.json");
                        File fDst = new File(Environment.getExternalStorageDirectory()
                                + "/kiwi/content/", "config.json");
                        BufferedReader br;
                        BufferedWriter bw;
                        // A missing or empty downloaded config keeps the current one and re-plans
                        // tasks, if the current one exists.
                        if (!fSrc.exists() || fSrc.length() == 0) {
                            if (fDst.exists())
                                planningTasks();
                            else
                                LogSystem.e("Config.json problem!");

                        } else {
                            // The old config is deleted, then the new one is copied line by line.
                            // readLine strips line breaks and append adds none, so the copy holds
                            // the lines joined without separators.
                            if (fDst.exists()) fDst.delete();
                            try {
                                br = new BufferedReader(new FileReader(fSrc));
                                bw = new BufferedWriter(new FileWriter(fDst));
                                String line = null;
                                while ((line = br.readLine()) != null) {
                                    bw.append(line);
                                }
                                br.close();
                                bw.flush();
                                bw.close();
                            } catch (IOException e) {
                                LogSystem.e("Config.json renaming problem!");
                                // On a copy error this break leaves the switch with no restart and
                                // no planning.
                                break;
                            }
                            if (!fDst.exists() || fDst.length() == 0) {
                                LogSystem.e("Config.json problem 2!");
                            } else {
                                LogSystem.v("New content is ready to play.");
                                // A non-empty new config restarts the app after 1 s instead of
                                // planning tasks here.
                                act.restartApplication(1000);
                            }
                        }
                    }

                } else {
                    LogSystem.e("Media download unsuccessfull!");
                    String cfgUrl = (String) msg.obj;
                    // A failed download is retried with the same config URL after 5 minutes
                    // (300000 ms); without a URL there is no retry.
                    if (cfgUrl != null && !cfgUrl.isEmpty()) {
                        Message msgx = Message.obtain(null, START_MEDIA_DOWNLOAD, 0, 0);
                        msgx.obj = cfgUrl;
                        sendMessageDelayed(msgx, 5 * 60 * 1000);
                    }
                }
                break;

            case EASY_WATCH_DOG:
                // Each pass calls act.setAppStartAlarm with 30000 ms (1500 * 20) and re-posts
                // itself after 25000 ms, 5 s before that span runs out. Removing queued copies
                // first keeps a single chain. DEVICE_LOCK stops the chain before setting a 1 s
                // alarm.
                act.setAppStartAlarm(1500 * 20);
                removeMessages(EASY_WATCH_DOG);
                sendEmptyMessageDelayed(EASY_WATCH_DOG, 1000 * 25);
                break;

            case SET_ACTIVE_CATALOG_MSG:
                act.setActiveCatalog();
                break;

            case FINISH_ACTIVE_CATALOG_MSG:
                act.removeActiveCatalog();
                break;

            case DISPLAY_HAND_MSG:
                act.diplayHandAnimation();
                break;

            case HIDE_HAND_MSG:
                act.hideHandAnimation();
                break;

            case START_UPDATE__SERVICE:
                act.startUpdateService();
                break;

            case DEVICE_REBOOT:
                act.restartSystem();
                break;
        }
	}

    /**
     * Releases only the first non-null member, tested in the order vv, mp, iv, wv, and ignores a
     * null track. Unlike the others, the web view is detached and stops loading, but its reference
     * is kept.
     */
    private void removeLayoutItem(MediaTrack m, int index) {
        if (m != null) {
            if (m.vv != null) {
                LogSystem.i("Removing layout video view on index " + index);
                m.vv.stopPlayback();
                RelativeLayout rl = (RelativeLayout)m.vv.getParent();
                if (rl != null) rl.removeView(m.vv);
                m.vv = null;
            } else if (m.mp != null) {
                LogSystem.i("Removing layout audio on index " + index);
                m.mp.stop();
                m.mp.release();
                m.mp = null;
            } else if (m.iv != null) {
                LogSystem.i("Removing layout image view on index " + index);
                RelativeLayout rl = (RelativeLayout)m.iv.getParent();
                if (rl != null) rl.removeView(m.iv);
                m.iv = null;
            } else if (m.wv != null) {
                LogSystem.i("Removing layout web view on index " + index);
                RelativeLayout rl = (RelativeLayout) m.wv.getParent();
                if (rl != null) rl.removeView(m.wv);
                m.wv.stopLoading();
            }
        }
    }

	/**
	 * Tests members in the order iv, vv, mp, wv and releases only the first set one. freeWeb
	 * decides whether a web view stops loading. For any non-null track, act.contentLayout is
	 * cleared afterwards.
	 */
	public void removeItem(MediaTrack m, boolean freeWeb) {
        if (m != null) {
            if (m.iv != null) {
                LogSystem.i("Image view should destroy.");
                RelativeLayout l = (RelativeLayout)m.iv.getParent();
                if (l != null) l.removeView(m.iv);
                m.iv = null;
            }
            else if (m.vv != null) {
                LogSystem.i("Video view should destroy.");
                m.vv.stopPlayback();
                RelativeLayout l = (RelativeLayout)m.vv.getParent();
                if (l != null) l.removeView(m.vv);
                m.vv = null;
            }
            else if (m.mp != null) {
                LogSystem.i("Audio player should destroy.");
                m.mp.stop();
                m.mp.release();
                m.mp = null;
            }
            else if (m.wv != null) {
                LogSystem.i("Web view should destroy.");
                RelativeLayout l = (RelativeLayout)m.wv.getParent();
                if (l != null) l.removeView(m.wv);
                if (freeWeb)
                    m.wv.stopLoading();
            }
            act.contentLayout.removeAllViews();
        }
	}

    private void planningTasks() {
        LogSystem.i("Planning tasks.");
        // All queued TASK_MSGs (starts, ends and postpones) are dropped first, so re-planning does
        // not duplicate them.
        removeMessages(TASK_MSG);
        for (int i = 0, lx=StaticTasks.tasks.size(); i < lx; i++)
            planStatic(i);
        for (int i = 0, lx=DynamicTask.tasks.size(); i < lx; i++)
            planDynamic(i);
        // After every task is planned, a resources progress message asks for playback resources to
        // be built.
        Misc.sendProgressMsg(act, "resources", -1, -1);
    }
}
