/*
 * Takes the next track from the hidden buffer, a layout window or the main media buffer, and hands
 * it to a preparer chosen by its media type. Images, audio and hidden videos go to helper objects
 * started here, while ordinary videos and web pages are set up inline. Paths that finish inline
 * lower the player's pending counter, which tracks when all preparations are done. A layout entry
 * instead fans out into recursive prepare calls for its windows.
 */
package cz.draviria.client.media;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cz.draviria.client.ClientActivity;
import cz.draviria.client.logs.LogSystem;
import cz.draviria.client.misc.KiwiWebViewClient;
import cz.draviria.client.misc.Misc;
import cz.draviria.client.player.Player;

/**
 * Sets everything related to preparation of media.
 */
public class Preparation {

    /**
     * Prepare media for playback
     *
     * @param act main activity
     * @param source type of played resource - default, dynamic, hidden, layout
     * @param index index of the layout window to prepare from (layout source)
     * @param l layout for picked media
     */
    public static void prepare(ClientActivity act, int source, int index, LayoutBuffer l) {
        Player player = act.getPlayer();
        MediaTrack m = null;
        if(player == null) {
            LogSystem.i("Prepare ERROR - Player is null!");
            return;
        } else {
            if(source == Resources.HIDDEN_MEDIA_SOURCE) {
                m = act.getHiddenMediaBuffer().getPrepareNext();
            } else if(source == Resources.LAYOUT_MEDIA_SOURCE){
                // Layout tracks are looked up in window index of l, so a missing layout returns at
                // once without lowering any counter.
                if(l == null) {
                    LogSystem.w("Preparation layout was null.");
                    return;
                }
                m = l.getPrepareNext(index);
            } else {
                // Any other source reads from the main media buffer. This includes the -1 that
                // createResources passes for default content and the task index it passes for
                // dynamic content.
                m = act.getMediaBuffer().getPrepareNext();
            }
        }

        if(m == null) {
            LogSystem.w("Preparation media was null.");
            // A missing track still counts as one finished preparation, which keeps the player's
            // pending count in step.
            player.decrementCounter(source, l);
        } else {
            if(Misc.isImageMediaType(m.type)) {
                // Hidden images are not prepared at all; only the hidden counter is lowered.
                if(source == Resources.HIDDEN_MEDIA_SOURCE) {
                    player.decrementHiddenCounter();
                } else {
                    ImagePreparation ipl = new ImagePreparation(m, act, source, l);
                    ipl.start();
                }
            } else if(Misc.isVideoMediaType(m.type)) {
                if(source == Resources.HIDDEN_MEDIA_SOURCE) {
                    VideoPreparation vpl = new VideoPreparation(m, act, source, l);
                    vpl.start();
                } else {
                    LogSystem.i("Video " + m.url + " preparation started, source is " + source);
                    try {
                        // An earlier view is stopped before it is replaced. If stopping throws,
                        // the reference is dropped and a fresh view is still built below.
                        if(m.vv != null) { m.vv.stopPlayback(); }
                    } catch (Exception e) {m.vv = null;}
                    m.vv = new MyVideoView(act);
                    m.vv.setOnErrorListener(m.vv);
                    m.vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mp) { mp.setLooping(true);LogSystem.i("Set video looping"); }});
                    m.vv.setVideoPath(m.path + "/" + m.fName);
                    // The counter is lowered as soon as the path is set, without waiting for the
                    // video to finish preparing.
                    player.decrementCounter(source, l);
                }
            } else if(Misc.isAudioMediaType(m.type)) {
                AudioPreparation apl = new AudioPreparation(m, act, source, l);
                apl.start();

            } else if (Misc.isWebpageMediaType(m.type) || Misc.isKiwiWebMediaType(m.type)) {
                // On Android versions that Misc does not accept, web content is skipped but still
                // counted as done.
                if(Misc.validAndroidVersion) {
                    prepareWeb(act, source, m, l);
                } else {
                    player.decrementCounter(source, l);
                }
            } else if(Misc.isLayoutMediaType(m.type)) {
                LogSystem.i("Layout in playlist found, starting preparation of each media");
                int medsToPrepare = 0;
                LayoutBuffer lb = (LayoutBuffer) m;
                // The layout's own count is reset, then raised by each window's share before that
                // window's prepare calls. For example, windows holding 5, 1 and 0 tracks add 2, 1
                // and 0, which gives 3 prepare calls.
                lb.prepareCount.set(0);
                int windowSize = lb.getSize();

                for(int n = 0; n < windowSize; n++) {
                    medsToPrepare = lb.get(n).size();
                    if(medsToPrepare >= 2) { medsToPrepare = 2;}
                    lb.prepareCount.addAndGet(medsToPrepare);
                    for (int i = 0; i < medsToPrepare; i++) {
                        Preparation.prepare(act, Resources.LAYOUT_MEDIA_SOURCE, n, lb);
                    }
                }
            } else {
                LogSystem.e("Preparation: " + m.title + " - unsupported media type: " + m.type);
                player.decrementCounter(source, l);
            }
        }
    }

    /**
     * Hidden web content only lowers the hidden counter. Otherwise the track's WebView is reused,
     * or created with the custom client if absent, and configured for JavaScript and plugins. Its
     * URL is loaded 100 ms later on the view's own queue. The counter is lowered at once rather
     * than when the page finishes loading.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private static void prepareWeb(final ClientActivity act, int source, final MediaTrack m, LayoutBuffer l) {
        Player player = act.getPlayer();
        if(player == null) {
            LogSystem.i("Prepare WEB ERROR - Player is null!");
            return;
        }
        if(source == Resources.HIDDEN_MEDIA_SOURCE) {
            player.decrementHiddenCounter();
        } else {
            LogSystem.i("Web " + m.title + " preparation started, source is " + source);
            if(m.wv == null) {
                LogSystem.e("Web " + m.title + " preparation problem!");
                m.wv = new WebView(act.getApplicationContext());
                m.wv.setWebViewClient(new KiwiWebViewClient());
            }
            try {
                WebSettings ws = m.wv.getSettings();
                ws.setJavaScriptEnabled(true);
                ws.setPluginState(WebSettings.PluginState.ON);
                ws.setAllowUniversalAccessFromFileURLs(false);
                ws.setDefaultTextEncodingName("utf-8");
            } catch (Exception e) {
                LogSystem.e("Web " + m.title + " preparation WebSettings problem!");
            }
            m.wv.postDelayed(new Runnable() {
                public void run() { m.wv.loadUrl(m.url); } }, 100);
            player.decrementCounter(source, l);
        }
    }
}
