/*
 * Starts the client activity in an AndroidHost and checks what it prepares, plays and downloads.
 * Most tests load the sample content, may edit its config through config(cfg -> ...) or pick
 * tracks through mainTracks(...), then advance the host until a log line or a view appears. The
 * static helpers read the current state: the message of the progress dialog that is showing, and
 * the children of contentLayout. Content-update tests serve a temporary folder with ContentServer,
 * send START_MEDIA_DOWNLOAD with the config URL, and follow restarts through host.starts and
 * AndroidHost.suLines(). Every AndroidHost gets a fresh temporary folder.
 */
package cz.draviria.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import cz.draviria.client.configuration.Configuration;
import cz.draviria.client.player_config.json.Logs;
import cz.draviria.client.player_config.json.StaticTasks;
import cz.draviria.client.server_communication.RabbitMQService;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.ContentServer;

/** Start, playlist, layout, web pages, hidden content and content update. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Goes through every dialog Robolectric recorded as shown and returns the message of the first
     * ProgressDialog still on screen. It returns null when none is showing, which tests assert
     * once content plays.
     */
    static String progressMessage() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog && d.isShowing())
                return shadowOf((ProgressDialog) d).getMessage().toString();
        return null;
    }

    /**
     * ViewGroup.getChildAt gives null for an index out of range, so a missing region reads as
     * null.
     */
    static View content(ClientActivity act, int i) {
        return act.contentLayout.getChildAt(i);
    }

    /** The first view of that class in the content, or null. */
    static <T extends View> T shown(ClientActivity act, Class<T> c) {
        // Scans in child order; isInstance also matches subclasses of c.
        for (int i = 0; i < act.contentLayout.getChildCount(); i++)
            if (c.isInstance(content(act, i)))
                return c.cast(content(act, i));
        return null;
    }

    @Test
    public void startWithoutContentPreparesFoldersAndWaitsForConfig() throws Exception {
        // Without sample content there is nothing to play, so the client should prepare its
        // folders and wait.
        AndroidHost host = new AndroidHost(tmp.newFolder());
        ClientActivity act = host.start();
        host.run(1500);
        for (String dir : new String[] {"logs", "content", "content-tpm", "update", "catalog"})
            assertTrue(dir, host.kiwi(dir).isDirectory());
        assertTrue(host.kiwi("catalog/index.html").isFile());
        String settings = new String(Files.readAllBytes(host.kiwi("Settings.xml").toPath()));
        // The default written to Settings.xml must be the same value that
        // Configuration.checkFinish holds.
        assertTrue(settings, settings.contains("<string name=\"p_checkFinish\">1234</string>"));
        assertEquals("1234", Configuration.checkFinish);
        assertEquals("Waiting for config.json...", progressMessage());
        // the first messages: watchdog alarm, RabbitMQ bound, alive check queued, update service
        AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        // Exactly one alarm is scheduled at this point.
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        assertTrue(RabbitMQService.Running);
        assertTrue(act.getMHandler().hasMessages(MainHandler.I_AM_ALIVE_MSG));
        // The update service starts later than the steps checked above, so it gets up to 3 s.
        host.runUntil(3000, () -> host.log().contains("UpdateService started."));
    }

    @Test
    public void playlistShowsItsItemsInTurnForTheirDurations() throws Exception {
        // Both clocks are taken at the start so the test can later see whether the app's uptime
        // ran ahead of real time.
        long clock = android.os.SystemClock.uptimeMillis(), real = System.currentTimeMillis();
        AndroidHost host = new AndroidHost(tmp.newFolder()).sample();
        ClientActivity act = host.start();
        host.runUntil(10000, () -> shown(act, ImageView.class) != null);
        // The single image fills the content width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, shown(act, ImageView.class).getLayoutParams().width);
        long shown = System.currentTimeMillis();
        host.runUntil(10000, () -> shown(act, VideoView.class) != null);
        // More than 2.8 s of real time passed between the image appearing and the video replacing
        // it.
        assertTrue(System.currentTimeMillis() - shown > 2800);
        host.runUntil(10000, () -> host.log().contains("Playing audio: Song"));
        // While audio plays, the content layout is empty and no progress dialog is left.
        assertEquals(0, act.contentLayout.getChildCount());
        assertNull(progressMessage());
        // the items' times are real time: the app's clock has not run ahead
        long ahead = (android.os.SystemClock.uptimeMillis() - clock) - (System.currentTimeMillis() - real);
        // For example, uptime advancing 12 000 ms while the wall clock advances 11 500 ms gives
        // 500 and passes; a gap of 1 000 or more fails.
        assertTrue(ahead + " ms ahead", ahead < 1000);
    }

    @Test
    public void configsLogsTagsAndTasksAreReadAndAReloadDoesNotRepeatThem() throws Exception {
        // Adds a log named main with an error type and a subscriber on channel c, the tag sale to
        // the first media, the exclusive tag night to the first playlist, and one static dim task.
        AndroidHost host = new AndroidHost(tmp.newFolder()).sample().config(cfg -> {
            JSONObject player = cfg.getJSONObject("appSettings").getJSONObject("player");
            player.getJSONArray("logs").put(new JSONObject().put("name", "main").put("types", new JSONArray().put("error"))
                    .put("subscriber", new JSONArray().put(new JSONObject().put("service", "s").put("channel", "c").put("protocol", "p"))));
            JSONObject data = player.getJSONObject("dataSettings");
            data.getJSONArray("medias").getJSONObject(0).put("tags", new JSONArray().put("sale"));
            data.getJSONArray("playlists").getJSONObject(0).put("exclusiveTags", new JSONArray().put("night"));
            cfg.getJSONObject("globalSettings").getJSONObject("tasks").getJSONArray("static").put(new JSONObject()
                    .put("type", "dim").put("daysOfWeek", 0).put("startTimes", new JSONArray()).put("endTimes", new JSONArray()));
        });
        ClientActivity act = host.start();
        host.runUntil(10000, () -> host.log().contains("Playing image Red"));
        assertEquals("c", Logs.logs.get(0).subscriber.get(0).channel);
        assertEquals("[sale]", act.getDataSettings().getMediaById(1).tags.toString());
        assertEquals("[night]", act.getDataSettings().playlists.get(0).exclusiveTags.toString());
        // SERVER_COMMUNICATION_START makes the client read the config again. A second download
        // request shows the reload happened, and a task count still at one shows the static task
        // was not added twice.
        act.getMHandler().sendEmptyMessage(MainHandler.SERVER_COMMUNICATION_START);
        host.runUntil(5000, () -> host.count("Media download request") == 2);
        assertEquals(1, StaticTasks.tasks.size());
    }

    @Test
    public void audioWithoutADurationPlaysForItsLength() throws Exception {
        // The first track of the first playlist gets a schedule duration of 0. The planned stop of
        // 10 s must then come from the audio's own length.
        AndroidHost host = new AndroidHost(tmp.newFolder()).sample().mainTracks(2, 0).config(cfg -> cfg
                .getJSONObject("appSettings").getJSONObject("player").getJSONObject("dataSettings")
                .getJSONArray("playlists").getJSONObject(0).getJSONArray("tracks").getJSONObject(0)
                .getJSONObject("schedule").put("duration", 0));
        host.start();
        host.runUntil(10000, () -> host.log().contains("Playing audio: Song"));
        host.runUntil(2000, () -> host.log().contains("Stop msg planned in 10 sec"));
    }

    /**
     * Native graphics make host.screen() render real pixels. The extra second after the image
     * appears lets the fade-in finish. The centre of the screen must then have the same colour as
     * the image file's top-left pixel; hex strings make a failure readable.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenShowsThePlayingImageAfterItsFadeIn() throws Exception {
        AndroidHost host = new AndroidHost(tmp.newFolder()).sample().mainTracks(0);
        ClientActivity act = host.start();
        host.runUntil(10000, () -> shown(act, ImageView.class) != null);
        host.run(1000);
        int red = BitmapFactory.decodeFile(host.kiwi("content/http/127.0.0.1/media/red.png").getPath()).getPixel(0, 0);
        Bitmap screen = host.screen();
        assertEquals(Integer.toHexString(red), Integer.toHexString(screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2)));
    }

    @Test
    public void singleItemStays() throws Exception {
        AndroidHost host = new AndroidHost(tmp.newFolder()).sample().mainTracks(0);
        ClientActivity act = host.start();
        host.runUntil(10000, () -> shown(act, ImageView.class) != null);
        View red = shown(act, ImageView.class);
        // Once the buffer reports one item, the same ImageView instance must still be shown, so
        // the lone item is not rebuilt.
        host.runUntil(10000, () -> host.log().contains("Media buffer size is 1"));
        assertSame(red, shown(act, ImageView.class));
    }

    @Test
    public void layoutRegionsSitAtTheirPlacesAndEndAfterTheTrack() throws Exception {
        // Children 1 and 2 are the two regions. The left one starts at 0 with half the width, the
        // right one starts at the midpoint with the full height, and an image region shows its
        // picture as a BitmapDrawable background.
        AndroidHost host = new AndroidHost(tmp.newFolder()).sample().mainTracks(3, 1);
        ClientActivity act = host.start();
        host.runUntil(10000, () -> host.log().contains("Playing layout image: Red"));
        RelativeLayout.LayoutParams left = (RelativeLayout.LayoutParams) content(act, 1).getLayoutParams();
        RelativeLayout.LayoutParams right = (RelativeLayout.LayoutParams) content(act, 2).getLayoutParams();
        int w = act.contentLayout.getWidth();
        assertEquals(0, left.leftMargin);
        // Integer division: a width of 1080 gives 540, and 1081 also gives 540.
        assertEquals(w / 2, left.width);
        assertEquals(w / 2, right.leftMargin);
        assertEquals(act.contentLayout.getHeight(), right.height);
        assertTrue(content(act, 1).getBackground() instanceof BitmapDrawable);
        host.runUntil(10000, () -> host.log().contains("Whole layout should stop"));
        // When the layout's track ends, the whole layout stops and the playlist moves on to the
        // video.
        host.runUntil(5000, () -> shown(act, VideoView.class) != null);
    }

    @Test
    public void webPagesLoadAndKiwiWebIsUnpackedWithItsParams() throws Exception {
        AndroidHost host = new AndroidHost(tmp.newFolder()).sample().mainTracks(4, 5);
        ClientActivity act = host.start();
        // the preparation loads the page 100 ms after it made the view
        host.runUntil(10000, () -> shown(act, WebView.class) != null && shadowOf(shown(act, WebView.class)).getLastLoadedUrl() != null);
        assertEquals("http://127.0.0.1/media/page.html", shadowOf(shown(act, WebView.class)).getLastLoadedUrl());
        File unzip = host.kiwi("content/http/127.0.0.1/media/app.zip-unzip");
        assertTrue(new File(unzip, "configuration.xml").isFile());
        host.runUntil(10000, () -> host.log().contains("Playing web: App"));
        // After the app starts playing, 300 ms are enough for it to load the unpacked index.html,
        // with its params added as the #lang=cs fragment.
        host.run(300);
        assertEquals("file:///" + unzip + "/index.html#lang=cs",
                shadowOf(shown(act, WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void hiddenAudioPlaysInTurnUnderTheContent() throws Exception {
        AndroidHost host = new AndroidHost(tmp.newFolder()).sample();
        ClientActivity act = host.start();
        host.runUntil(10000, () -> host.log().contains("Playing hidden audio: Song"));
        // The current hidden player must be in Robolectric's STARTED state.
        android.media.MediaPlayer song = act.getHiddenMediaBuffer().getPlayCurrent().mp;
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.STARTED, shadowOf(song).getState());
        host.runUntil(10000, () -> host.log().contains("Playing hidden audio: Chime"));
        // The image is still in the content layout, because hidden audio plays under it and does
        // not replace it.
        assertNotNull(shown(act, ImageView.class));
    }

    @Test
    public void singleHiddenAudioLoopsAfterItsLength() throws Exception {
        // Removes the second track of the third playlist, leaving a single hidden audio track.
        AndroidHost host = new AndroidHost(tmp.newFolder()).sample().config(cfg -> cfg.getJSONObject("appSettings")
                .getJSONObject("player").getJSONObject("dataSettings").getJSONArray("playlists").getJSONObject(2).getJSONArray("tracks").remove(1));
        host.start();
        host.runUntil(10000, () -> host.count("Hidden content playing should stop.") == 1);
        // Moving the main looper 11 s ahead lets the lone hidden audio reach its end again, so a
        // second stop must be logged.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
        host.runUntil(2000, () -> host.count("Hidden content playing should stop.") == 2);
    }

    /** Puts the sample server's content for that port into the folder; returns its config. */
    private static String serverContent(File served, int port) throws Exception {
        String cfg = new String(Files.readAllBytes(new File("sample/server/config.json").toPath()))
                .replace("127.0.0.1:8765", "127.0.0.1:" + port);
        Files.write(new File(served, "config.json").toPath(), cfg.getBytes());
        new File(served, "media").mkdir();
        for (String f : new String[] {"new.png", "new-thumb.png"})
            Files.copy(new File("sample/server/media", f).toPath(), new File(served, "media/" + f).toPath());
        return cfg;
    }

    @Test
    public void contentUpdateDownloadsRestartsAndPlaysTheNewContent() throws Exception {
        File served = tmp.newFolder();
        // Port 0 gives a free port; server.port() returns the one chosen.
        ContentServer server = new ContentServer(served, 0);
        String cfg = serverContent(served, server.port());
        AndroidHost host = new AndroidHost(tmp.newFolder()).sample();
        // suLines() is read before the start, so the check below looks only at the lines added
        // after it.
        int suLines = AndroidHost.suLines().size();
        host.start();
        host.run(1000);
        String url = "http://127.0.0.1:" + server.port() + "/config.json";
        host.activity().getMHandler().sendMessage(Message.obtain(null, MainHandler.START_MEDIA_DOWNLOAD, url));
        // A successful update restarts the activity and runs at least one new su command.
        host.runUntil(15000, () -> host.starts == 2 && AndroidHost.suLines().size() > suLines);
        assertTrue(host.kiwi("content/http/127.0.0.1/media/new.png").isFile());
        assertTrue(host.kiwi("content/http/127.0.0.1/media/new-thumb.png").isFile());
        // The saved config equals the served one with its line breaks removed.
        assertEquals(cfg.replace("\n", ""), new String(Files.readAllBytes(host.kiwi("content/config.json").toPath())));
        // The first su line after the start restarts the activity through am start -S.
        assertTrue(AndroidHost.suLines().get(suLines)
                .contains("am start -S cz.draviria.client/cz.draviria.client.ClientActivity"));
        host.runUntil(10000, () -> host.log().contains("Playing image New"));
        // the same content again only re-plans
        host.activity().getMHandler().sendMessage(Message.obtain(null, MainHandler.START_MEDIA_DOWNLOAD, url));
        // split gives at least three parts only if "No download occurs" appears at least twice, so
        // this waits for the second request's log as well.
        host.runUntil(10000, () -> host.log().contains("Planning tasks.\n") && host.log().split("No download occurs").length > 2);
        // Asking again for unchanged content must not start the activity a third time.
        assertEquals(2, host.starts);
        server.stop();
    }

    @Test
    public void failedDownloadRetriesAfterFiveMinutes() throws Exception {
        AndroidHost host = new AndroidHost(tmp.newFolder()).sample();
        ClientActivity act = host.start();
        host.run(1000);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                act.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the client sees no connection, so the download fails.
        shadowOf(cm).setActiveNetworkInfo(null);
        act.getMHandler().sendMessage(Message.obtain(null, MainHandler.START_MEDIA_DOWNLOAD, "http://127.0.0.1:1/config.json"));
        host.runUntil(10000, () -> host.log().contains("Media download unsuccessfull!"));
        host.run(100);
        assertTrue(act.getMHandler().hasMessages(MainHandler.START_MEDIA_DOWNLOAD));
        // 299 s leaves the retry queued, and 2 s more (301 s) delivers it, which pins the retry
        // delay between 299 s and 301 s, at five minutes.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(299, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(act.getMHandler().hasMessages(MainHandler.START_MEDIA_DOWNLOAD));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(act.getMHandler().hasMessages(MainHandler.START_MEDIA_DOWNLOAD));
    }

    @Test
    public void downloadWithTheServerDownRetriesAfterFiveMinutesAndThenPlaysTheNewContent() throws Exception {
        File served = tmp.newFolder();
        // Starting and stopping a server gives a port that is free and now refuses connections.
        ContentServer down = new ContentServer(served, 0);
        int port = down.port();
        down.stop();
        serverContent(served, port);
        AndroidHost host = new AndroidHost(tmp.newFolder()).sample();
        ClientActivity act = host.start();
        host.run(1000);
        act.getMHandler().sendMessage(Message.obtain(null, MainHandler.START_MEDIA_DOWNLOAD,
                "http://127.0.0.1:" + port + "/config.json"));
        host.runUntil(20000, () -> {
            // the service waits 30 s between its three tries; the test cuts the waits short
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().equals("IntentService[KiwiDownloadService]") && t.getState() == Thread.State.TIMED_WAITING)
                    t.interrupt();
            return host.log().contains("Media download unsuccessfull!");
        });
        // One "Updating json configuration..." line is logged for each of the three tries.
        host.runUntil(5000, () -> host.count("Updating json configuration...") == 3);
        // The server comes back on the same port before the five-minute retry, so that retry
        // should succeed.
        ContentServer server = new ContentServer(served, port);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(299, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(act.getMHandler().hasMessages(MainHandler.START_MEDIA_DOWNLOAD));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // The successful retry leads to the second activity start.
        host.runUntil(15000, () -> host.starts == 2);
        host.runUntil(10000, () -> host.log().contains("Playing image New"));
        server.stop();
    }

    @Test
    public void mediaMissingOnTheServerKeepsTheOldContentAndIsFetchedAgainAtTheNextRequest() throws Exception {
        File served = tmp.newFolder();
        ContentServer server = new ContentServer(served, 0);
        // Removing every thumbnailUrl means the config names no thumbnails. The folder holds only
        // config.json, so new.png cannot be fetched.
        String cfg = new String(Files.readAllBytes(new File("sample/server/config.json").toPath()))
                .replace("127.0.0.1:8765", "127.0.0.1:" + server.port()).replaceAll("\"thumbnailUrl\": \"[^\"]*\",", "");
        Files.write(new File(served, "config.json").toPath(), cfg.getBytes());
        AndroidHost host = new AndroidHost(tmp.newFolder()).sample();
        ClientActivity act = host.start();
        host.run(1000);
        act.getMHandler().sendMessage(Message.obtain(null, MainHandler.START_MEDIA_DOWNLOAD,
                "http://127.0.0.1:" + server.port() + "/config.json"));
        // The log reports the missing file as "NO:" followed by two spaces and its local path.
        host.runUntil(10000, () -> host.log().contains("NO:  " + host.kiwi("content/http/127.0.0.1/media/new.png")));
        // Tasks are planned a second time without a restart, so the old content stays in use.
        host.runUntil(5000, () -> host.count("Planning tasks.") == 2);
        assertEquals(1, host.starts);
        new File(served, "media").mkdir();
        Files.copy(new File("sample/server/media/new.png").toPath(), new File(served, "media/new.png").toPath());
        // This request carries no URL; new.png must still come from this server, after which the
        // client restarts once.
        act.getMHandler().sendMessage(Message.obtain(null, MainHandler.START_MEDIA_DOWNLOAD, null));
        host.runUntil(10000, () -> host.starts == 2);
        assertTrue(host.kiwi("content/http/127.0.0.1/media/new.png").isFile());
        host.runUntil(5000, () -> host.log().contains("Playing image New"));
        server.stop();
    }
}
