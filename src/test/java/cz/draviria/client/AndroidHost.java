package cz.draviria.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import cz.draviria.client.downloadservice.DownloadService;
import cz.draviria.client.media.MediaTrack;
import cz.draviria.client.player_config.json.DynamicTask;
import cz.draviria.client.player_config.json.StaticTasks;
import cz.draviria.client.update.UpdHandler;
import cz.draviria.client.update.UpdateService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part around the app under Robolectric, and no more: external storage, the main
 * looper in step with real time, the display drawing the activity's window a frame at a time at
 * that looper's time (so view animations start and run on its clock), the services the app
 * starts or binds, due alarms, the death of the process the app ends with the players it played,
 * and the root shell's `am start` of a new ClientActivity when the start alarm fires. MediaPlayer
 * and VideoView learn a media length of 10 s, as a device learns it by decoding.
 */
public class AndroidHost {
    public static final int MEDIA_DURATION_MS = 10000;
    public final File storage;
    public final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ClientActivity> activity;
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private int startId = 0;
    public int starts = 0;
    /** How far the main looper's clock is behind the real time that run has spent. */
    private long lag = 0;
    /** The looper's time of the display's next frame, 16 ms after the last. */
    private long nextFrame = 0;

    public AndroidHost(File storage) {
        this.storage = storage;
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        // frames and view animations take their time on the looper's clock, not ahead of it
        ShadowChoreographer.setPaused(true);
        ShadowView.setUseRealViewAnimations(true);
        // what an app of an earlier test left running (a RabbitMQ retry) went with its process
        endAppThreads();
        freshProcess();
    }

    /** The static state a new process starts without. */
    private static void freshProcess() {
        StaticTasks.tasks.clear();
        DynamicTask.tasks.clear();
        try {
            java.lang.reflect.Field f = UpdHandler.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static File suLog() {
        return new File(System.getenv("SU_LOG"));
    }

    /** The commands the root shell has recorded so far; su records them on its own time. */
    public static List<String> suLines() {
        try {
            return suLog().exists() ? Files.readAllLines(suLog().toPath()) : new ArrayList<String>();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    public File kiwi(String path) {
        return new File(storage, "kiwi/" + path);
    }

    public ClientActivity start() {
        starts++;
        activity = Robolectric.buildActivity(ClientActivity.class).setup();
        return activity.get();
    }

    public ClientActivity activity() {
        return activity.get();
    }

    /**
     * Runs for ms of real time, the main looper's clock kept in step: it moves 50 ms at most at a
     * time, so after slow work it lags behind and catches up, in this call or the next, and never
     * skips a step.
     */
    public void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis() - lag;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            long step = Math.min(System.currentTimeMillis() - last, 50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            last += step;
            drawFrame();
            startServices();
            fireDueAlarms();
            if (activity != null && ShadowProcess.wasKilled(android.os.Process.myPid()))
                processDeath();
        }
        lag = System.currentTimeMillis() - last;
    }

    /** Runs until the condition holds, or fails after ms. */
    public void runUntil(long ms, java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not reached in " + ms + " ms; log:\n" + log());
            run(50);
        }
    }

    /** The display's frame: the window drawn at the looper's time, as ViewRootImpl draws it. */
    private void drawFrame() {
        long now = SystemClock.uptimeMillis();
        if (activity == null || now < nextFrame)
            return;
        View root = activity().getWindow().getDecorView();
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        if (attachInfo == null || root.getWidth() == 0 || root.getHeight() == 0)
            return;
        nextFrame = now + 16;
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", now);
        screen().recycle();
    }

    /** The screen as it shows now. */
    public Bitmap screen() {
        View root = activity().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        return b;
    }

    private void startServices() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            // bindService records its intent here too; bound services are real already
            String cls = i.getComponent().getClassName();
            ServiceController<? extends Service> sc;
            if (cls.equals(DownloadService.class.getName()))
                sc = Robolectric.buildService(DownloadService.class, i);
            else if (cls.equals(UpdateService.class.getName()))
                sc = Robolectric.buildService(UpdateService.class, i);
            else
                continue;
            services.add(sc);
            sc.create().startCommand(0, ++startId);
        }
    }

    private void fireDueAlarms() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (a.triggerAtTime <= System.currentTimeMillis()) {
                am.cancel(a.operation);
                app.sendBroadcast(shadowOf(a.operation).getSavedIntent());
                shadowOf(Looper.getMainLooper()).idle();
                // the root shell's "am force-stop; am start -S" of the start alarm
                if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                        .equals(OnAlarmReceive.class.getName())) {
                    if (activity != null)
                        processDeath();
                    start();
                }
            }
        }
    }

    /** Ends the app's process, as at the end of a run. */
    public void stop() {
        if (activity != null)
            processDeath();
    }

    private static boolean runsAppCode(Thread t) {
        // the framework's AsyncTask pool outlives the process here: a stopped worker would leave
        // AsyncTask's serial executor waiting for it, and the log writes it runs end on their own
        if (t.getName().startsWith("AsyncTask #"))
            return false;
        for (StackTraceElement e : t.getStackTrace())
            if (e.getClassName().startsWith("cz.draviria.client.")
                    && !e.getClassName().startsWith(AndroidHost.class.getName()))
                return true;
        return false;
    }

    /** How often the log holds this text. */
    public int count(String text) {
        return log().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** What the process left running goes with it. */
    private void processDeath() {
        ClientActivity act = activity.get();
        act.getMHandler().removeCallbacksAndMessages(null);
        // the media server stops the players of a dead process
        List<MediaTrack> tracks = new ArrayList<>(act.getMediaBuffer().getMediaBuffer());
        tracks.add(act.getHiddenMediaBuffer().getPlayCurrent());
        for (MediaTrack m : tracks)
            if (m != null) {
                if (m.mp != null)
                    m.mp.release();
                if (m.vp != null)
                    m.vp.release();
            }
        act.doUnbindRabbitService();
        for (ServiceController<? extends Service> sc : services)
            sc.destroy();
        services.clear();
        if (!act.isDestroyed())
            activity.pause().stop().destroy();
        activity = null;
        endAppThreads();
        freshProcess();
        ShadowProcess.clearKilledProcesses();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's own threads (RabbitMQ consumer, downloads) die with the process. */
    private static void endAppThreads() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t != Thread.currentThread() && runsAppCode(t)) {
                t.setUncaughtExceptionHandler((th, e) -> { });
                try {
                    t.stop();
                } catch (UnsupportedOperationException e) {
                    t.interrupt();
                }
            }
    }

    /** Copies the repository's sample/kiwi into this storage. */
    public AndroidHost sample() throws java.io.IOException {
        java.nio.file.Path src = new File("sample").toPath();
        try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(src.resolve("kiwi"))) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) all::iterator)
                if (Files.isRegularFile(p)) {
                    java.nio.file.Path to = storage.toPath().resolve(src.relativize(p));
                    Files.createDirectories(to.getParent());
                    Files.copy(p, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
        }
        return this;
    }

    /** Keeps only the tracks at these positions, in this order, of the sample's main playlist. */
    public AndroidHost mainTracks(int... positions) throws Exception {
        return config(cfg -> {
            org.json.JSONObject main = cfg.getJSONObject("appSettings").getJSONObject("player")
                    .getJSONObject("dataSettings").getJSONArray("playlists").getJSONObject(0);
            org.json.JSONArray kept = new org.json.JSONArray();
            for (int p : positions)
                kept.put(main.getJSONArray("tracks").get(p));
            main.put("tracks", kept);
        });
    }

    public interface Change {
        void on(org.json.JSONObject cfg) throws Exception;
    }

    /** Changes the config.json in this storage. */
    public AndroidHost config(Change change) throws Exception {
        File f = kiwi("content/config.json");
        org.json.JSONObject cfg = new org.json.JSONObject(new String(Files.readAllBytes(f.toPath())));
        change.on(cfg);
        Files.write(f.toPath(), cfg.toString().getBytes());
        return this;
    }

    /** Today's log file. */
    public String log() {
        File f = kiwi("logs/" + cz.draviria.client.logs.LogSystem.df.format(new java.util.Date()));
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
