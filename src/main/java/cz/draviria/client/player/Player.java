/*
 * Drives playback on the activity's content area. play() takes the next track from the media
 * buffer, attaches its image, video, audio or web view, and schedules MainHandler messages that
 * end it. A layout instead splits the area into slots, and each slot cycles its own tracks through
 * LAYOUT_MSG. A second, hidden buffer plays audio or video with no view and ends each item through
 * HIDDEN_MSG. Preparation results come back through decrementCounter, which counts finished
 * resources per task source, and touch and click listeners drive a thumbnail preview strip, swipes
 * and jumps to a chosen item.
 */
package cz.draviria.client.player;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.draviria.client.ClientActivity;
import cz.draviria.client.MainHandler;
import cz.draviria.client.R;
import cz.draviria.client.configuration.Configuration;
import cz.draviria.client.logs.LogSystem;
import cz.draviria.client.media.ImagePreparation;
import cz.draviria.client.media.LayoutBuffer;
import cz.draviria.client.media.MediaBuffer;
import cz.draviria.client.media.MediaTrack;
import cz.draviria.client.media.Preparation;
import cz.draviria.client.media.Resources;
import cz.draviria.client.misc.Misc;
import cz.draviria.client.player_config.json.AppSettings;
import cz.draviria.client.player_config.json.DataSettings;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the playback flags, task source and preparation counters that the handler, the preparation
 * callbacks and the progress timer thread read and change alongside the UI thread.
 */
public class Player {
    private ClientActivity act;
    private MainHandler mHandler;
    private Animation AnimationFadein;
    private Animation AnimationSlideright;
    /**
     * Set by play() and playLayout(), cleared by stop() and reset(). decrementCounter only asks
     * for playback while it is false.
     */
    private boolean isPlaying = false;
    /**
     * Set by stop() and cleared again by play() and reset(). decrementCounter reads it together
     * with DEFAULT_TASK_SOURCE to hold back an automatic restart.
     */
    private boolean isStopped = false;
    /**
     * Decides what play() does when the buffer is empty: restart the application if something has
     * already played, otherwise keep waiting for configuration.
     */
    private boolean everPlayed = false;
    /**
     * Set by playHidden(). Once it is true, decrementHiddenCounter stops sending the playHidden
     * request.
     */
    private boolean isPlayingHidden = false;
    private boolean isPlayingLayout = false;
    /**
     * Task source codes compared in decrementCounter. stop() stores NO_TASK so that earlier task
     * results no longer match.
     */
    public static final int DEFAULT_TASK_SOURCE = -1;
    public static final int NO_TASK = -2;    
    /**
     * View id of the full-size layout container. Slot containers use their slot index as id, so
     * slot 0 carries the same value.
     */
    public static final int LAYOUT_LAYOUT_ID = 0;
    /**
     * Source of the current preparation task. Only results from this source, or from the hidden
     * and layout sources, are counted.
     */
    private int taskSource;
    /**
     * Starts at -1, counts down once per prepared resource and is set back to 1 when it reaches
     * zero. startPlayThisMedia polls for the value 1 under a lock on the activity, and reset()
     * writes it under that same lock.
     */
    public AtomicInteger resourceMediaCount = new AtomicInteger(-1);
    /**
     * Same scheme as resourceMediaCount, used for the hidden buffer: set back to 1 when it reaches
     * zero.
     */
    public AtomicInteger hiddenResourceCount = new AtomicInteger(-1);
    /**
     * Horizontal distance in pixels between ACTION_DOWN and ACTION_UP that counts as a swipe
     * rather than a tap.
     */
    private static final int FLING_MIN_DISTANCE = 100;
    /**
     * X position recorded at ACTION_DOWN, compared at ACTION_UP to tell a swipe from a tap.
     */
    private float flingX = 0;
    /**
     * The running progress timer. While it is non-null, addStatusLayout starts no new one; it is
     * cleared by hideProgressAndStatus or by the timer itself when the bar is full.
     */
    private Timer progressTimer = null;
    /**
     * Serves both as the timer period in milliseconds and as the amount added to the bar per tick,
     * so bar units are milliseconds.
     */
    private static final int PROGRESS_STEP = 100;
    
    /**
     * Loads both animations once. Every image and web item reuses the same Animation instances.
     */
    public Player(ClientActivity activity) {
       act = activity;
       mHandler = activity.getMHandler();
       AnimationFadein = AnimationUtils.loadAnimation(act, R.anim.fadein);
       AnimationSlideright = AnimationUtils.loadAnimation(act, R.anim.slideright);
    }
    
    public boolean isPlaying() {
        return isPlaying;
    }
    
    public void setIsPlaying(boolean playing) {
        isPlaying = playing;
    }

    public boolean isStopped() {
        return isStopped;
    }

    public boolean everPlayed() {
        return everPlayed;
    }
    
    public void setPlayed() {
        this.everPlayed = true;
    }

    public boolean isPlayingHidden() {
        return isPlayingHidden;
    }

    public boolean isPlayingLayout() {
        return isPlayingLayout;
    }    
    
    public void setIsPlayingLayout(boolean playingLayout) {
        isPlayingLayout = playingLayout;
    }    
    
    /**
     * Starts the next item from the main buffer, or arranges a retry, restart or wait when none is
     * ready. Non-layout items schedule their own end through DEFAULT_MSG; layouts schedule their
     * end inside playLayout.
     */
    public void play() {
        LogSystem.i("Playing content");
        
        // Same coalescing as on touch: SET_ACTIVE_CATALOG_MSG is removed and re-posted, so repeated
        // calls run it once, 250 ms after the last call.
        if (Configuration.mediapreviewModeActiveCatalog && Configuration.mediapreviewMode.contains("static")) {
            act.setMessagePDialog("Preparing ActiveCatalog...");
            act.showPDialog();
            mHandler.removeMessages(MainHandler.SET_ACTIVE_CATALOG_MSG);
            mHandler.sendMessageDelayed(Message.obtain(null, MainHandler.SET_ACTIVE_CATALOG_MSG, 0, 0), 250);    
            return;
        }
                
        // getPlayNext advances the buffer. selectPlayedMediaPreview later treats getPlayIndex() as
        // one past the item started here.
        MediaTrack m = act.getMediaBuffer().getPlayNext();

        if (m == null) {
           LogSystem.v("Player: MediaTrack is null.");           
           // A non-empty buffer without a ready track is retried through DEFAULT_MSG one second
           // later.
           if (act.getMediaBuffer().getSize() > 0)
              mHandler.sendEmptyMessageDelayed(MainHandler.DEFAULT_MSG, 1000);
           else {
              // stop() queues the stop message and clears isPlaying before the dialog text is
              // chosen.
              stop();
              // A buffer that played before and is now empty leads to a restart. One that never
              // played means configuration has not arrived yet.
              if (everPlayed) {
                 act.setMessagePDialog("Media buffer error. Restarting...");
                 act.restartApplication();
              } else {               
                 act.setMessagePDialog("Waiting for config.json...");
              }
              act.showPDialog();
           }           
        } else {              
           // Published on the activity before the view is attached, so code reading playingMedia
           // sees the new track from here on.
           act.playingMedia = m;
           isPlaying = true;
           everPlayed = true;
           isStopped = false;

           // Layout items get the status bar without a progress bar, no DEFAULT_MSG and no preview
           // highlight here.
           if (Misc.isLayoutMediaType(m.type)) {
              playLayout((LayoutBuffer) m);
              addStatusLayout(m, false);
           } else {
              // The cast drops fractions of a second, for example 7.9 s becomes 7.
              long playingTime = (long) m.duration;
              // The first non-null view decides the kind of item, checked in the order image,
              // video, audio, web.
              if (m.iv != null) { 
                 playImage(m);
              } else if (m.vv != null) {
                 playVideo(m);
                 if (playingTime == 0) {
                    DataSettings.Media tm = act.getDataSettings().getMediaById(m.id);        
                    // Fallback chain when the track has no duration: physicalDuration, then
                    // displayDuration, then the player's length in ms divided by 1000. For example
                    // 0, 0 and 95 500 ms give 95 s.
                    playingTime = (long) (tm.physicalDuration > 0 ? tm.physicalDuration:(tm.displayDuration > 0 ? tm.displayDuration:m.vv.getDuration() / 1000)); // zjisti dobu videa
                    if (playingTime == 0)
                       playingTime = 10;
                 }
              } else if (m.mp != null) {
                 playAudio(m);
                 if (playingTime == 0) {
                    DataSettings.Media tm = act.getDataSettings().getMediaById(m.id);        
                    // Same fallback as for video, using the audio player's length. A result of 0
                    // again becomes 10 s.
                    playingTime = (long) (tm.physicalDuration > 0 ? tm.physicalDuration:(tm.displayDuration > 0 ? tm.displayDuration:m.mp.getDuration() / 1000));
                    if (playingTime == 0)
                       playingTime = 10;                    
                 }
              } else if (m.wv != null) {
                 // On an unsupported Android version no view is added. The flags are already set,
                 // and DEFAULT_MSG retries after 1 s without showing the status bar.
                 if (!Misc.validAndroidVersion) {
                    mHandler.sendEmptyMessageDelayed(MainHandler.DEFAULT_MSG, 1000);
                    return;
                 }                 
                 playWeb(m);
              }              
              
              // Shows the bar with progress for every non-layout item, including web items.
              addStatusLayout(m, true);
              selectPlayedMediaPreview(m);
              
              // Negative durations become 10 s. A duration of 0 is left unchanged here.
              if (playingTime < 0)
                 playingTime = 10;
              
              // DEFAULT_MSG ends the item, for example 15 s gives 15000 ms. A duration of 0 left for
              // an image posts it with no delay.
              if (mHandler.sendEmptyMessageDelayed(MainHandler.DEFAULT_MSG, 1000 * playingTime))
                 LogSystem.i("Stop msg planned in " + playingTime + " sec");
              else
                 LogSystem.i("Stop msg unable to plan.");

              // Static mode refreshes the preview at once (SHOW_PREVIEW_MEDIA_AREA_MSG). Invert mode
              // with a preview time over 1000 ms refreshes it when the item ends, or after the
              // preview time if playingTime is 0.
              if (Configuration.mediapreviewMode.contains("static")) 
                 mHandler.sendEmptyMessage(MainHandler.SHOW_PREVIEW_MEDIA_AREA_MSG);
              else if (Configuration.mediapreviewMode.contains("invert") && Configuration.mediapreviewPreviewTime > 1000) {
                 // The delay is in milliseconds: 12 s gives 12000 ms. With a duration of 0 it
                 // falls back to the configured preview time.
                 long l = playingTime > 0 ? playingTime*1000 : Configuration.mediapreviewPreviewTime;
                 mHandler.sendEmptyMessageDelayed(MainHandler.SHOW_PREVIEW_MEDIA_AREA_MSG, l);
              }
           }
        }
    }
    
    /**
     * Shows the bottom status bar when it is enabled. The logo is loaded from external storage
     * when one is configured. With showProgress, a timer fills the bar over the item's duration.
     */
    public void addStatusLayout(MediaTrack m, boolean showProgress)
    {
       if (Configuration.mediapreviewEnableBottomBar) {
          ProgressBar pb = (ProgressBar) act.findViewById(R.id.pbStatusProgress);
          LinearLayout siv =  (LinearLayout) act.findViewById(R.id.ivStatusVyber);
          // The progress bar and the selection strip are shown together only for items with
          // progress, and the bar is set back to 0 each time.
          pb.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
          pb.setProgress(0);
          siv.setVisibility(showProgress ? View.VISIBLE: View.INVISIBLE);

          if (!Configuration.mediapreviewLogo.isEmpty()) {
             // The logo path is built under the external storage directory, and the image is
             // reloaded on every call.
             Uri uri = Uri.parse(Environment.getExternalStorageDirectory() + "/kiwi/" + Configuration.mediapreviewLogo);
             ImageView ivLogo = (ImageView) act.findViewById(R.id.ivStatusLogo);
             ivLogo.setImageURI(uri);
             ivLogo.setVisibility(View.VISIBLE);
          }

          // The progressTimer == null check keeps a running timer from being replaced. A new fill
          // starts only after the last one finished or was hidden.
          if (m != null && Configuration.mediapreviewMediaStatus && showProgress && progressTimer == null) { 
             DataSettings.Media tm = act.getDataSettings().getMediaById(m.id);
             // Seconds to fill: a single-item buffer uses physicalDuration, anything else uses the
             // track's duration.
             int max = (int) (act.getMediaBuffer().getSize() == 1 ? tm.physicalDuration : m.duration);
             if (max <= 0) {
                // For video and audio without a positive value, the player's own length in ms is
                // converted to seconds.
                if (Misc.isVideoMediaType(m.type)) 
                   max = (int) (tm.physicalDuration > 0 ? tm.physicalDuration : m.vv.getDuration() / 1000);
                if (Misc.isAudioMediaType(m.type)) 
                   max = (int) (tm.physicalDuration > 0 ? tm.physicalDuration : m.mp.getDuration() / 1000);
             }
             // Values of 0 or less, or above 300 s, are clamped to 10 s.
             if (max <= 0 || max > 300) 
                max = 10;           

             LogSystem.i("Show progress:" + m.title + " duration:" + m.duration + " time:" + max);
             if (max > 0) {
                // Converted to ms minus one step. For example 15 s gives 15000, then 14900. At 100
                // per 100 ms tick the bar is full at tick 149, about 14.9 s, just before the 15 s
                // DEFAULT_MSG.
                max *= 1000;
                if (max > PROGRESS_STEP)
                   max -= PROGRESS_STEP;
                pb.setMax(max);
                if (progressTimer != null) {
                   progressTimer.cancel();
                   progressTimer.purge();
                }
                progressTimer = null;
                final Timer timer = new Timer();
                progressTimer = timer;
                // Runs on the Timer's own thread every 100 ms after a 100 ms delay, and cancels
                // itself once the bar is full, clearing the field only while it still holds it.
                timer.scheduleAtFixedRate(new TimerTask() {
                   @Override
                   public void run() {
                      // Reads the bar's current max and progress on each tick instead of capturing
                      // them, so every tick works from what the bar holds at that moment.
                      ProgressBar pb = (ProgressBar) act.findViewById(R.id.pbStatusProgress);
                      int max = pb.getMax();
                      int pos = pb.getProgress();
                      pos += PROGRESS_STEP;
                      if (pos > max)
                         pos = max;
                      pb.setProgress(pos);                   
                      // The identity check keeps a finished timer from clearing the field after it
                      // has been replaced.
                      if (pos >= max) {
                         timer.cancel();
                         timer.purge();
                         if (progressTimer == timer)
                            progressTimer = null;
                      }
                   }            
                },PROGRESS_STEP, PROGRESS_STEP);
             }
          }
       }
    }
    
    /**
     * Cancels any running fill and hides the bar and strip. Clearing progressTimer lets the next
     * addStatusLayout call start a new timer.
     */
    public void hideProgressAndStatus()
    {
       if (progressTimer != null) {
          progressTimer.cancel();
          progressTimer.purge();
       }
       progressTimer = null;
       ProgressBar pb = (ProgressBar) act.findViewById(R.id.pbStatusProgress);
       LinearLayout siv =  (LinearLayout) act.findViewById(R.id.ivStatusVyber);
       pb.setVisibility(View.INVISIBLE);
       pb.setProgress(0);
       siv.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Adds the image view to the content layout with the fade-in animation. The view is not
     * removed here; reset() and startPlayThisMedia clear views.
     */
    private void playImage(MediaTrack m) {                
        LogSystem.i("Playing image " + m.title);
        boolean stretch = getMediaStretchingInfo(m);              
        
        RelativeLayout main = act.contentLayout;
        RelativeLayout.LayoutParams l;
        
        // Stretch aligns all four edges to the parent. Otherwise the view wraps its content and is
        // centred.
        if (stretch) {
           l = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
           l.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
           l.addRule(RelativeLayout.ALIGN_PARENT_TOP);
           l.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
           l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
           l = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
           l.addRule(RelativeLayout.CENTER_IN_PARENT);
           // This gravity is set on the shared content layout and stays set for later items.
           main.setGravity(Gravity.CENTER);
        }
              
        m.iv.setLayoutParams(l);
                                      
        main.addView(m.iv);
        // Clears the content layout's background so the image is drawn over a transparent area.
        main.setBackgroundColor(Color.TRANSPARENT);
        m.iv.startAnimation(AnimationFadein);                        
    }    
    
    /**
     * Errors from start() are swallowed. The item still ends through DEFAULT_MSG scheduled in
     * play().
     */
    private void playAudio(MediaTrack m) {
        LogSystem.i("Playing audio: " + m.title);
        // The track's volume is applied before start so the item begins at that level.
        Misc.setStreamVolume(act, m.volume);
        try {            
           m.mp.start();
        } catch (Exception e) { }                        
    }
    
    /**
     * Uses the same stretch or centre placement as playImage, without an animation. The video's
     * length is read in play() only after this start.
     */
    private void playVideo(MediaTrack m) {                        
       LogSystem.i("Playing video: " + m.title);
       boolean stretch = getMediaStretchingInfo(m);
              
       RelativeLayout main = act.contentLayout;
       RelativeLayout.LayoutParams l;

       if (stretch) {
          l = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
          l.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
          l.addRule(RelativeLayout.ALIGN_PARENT_TOP);
          l.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
          l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
       } else {
          l = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
          l.addRule(RelativeLayout.CENTER_IN_PARENT);
          main.setGravity(Gravity.CENTER);
       }
       
       m.vv.setLayoutParams(l); 
       main.addView(m.vv);

       Misc.setStreamVolume(act, m.volume);
       m.vv.start();
    }
    
    /**
     * Fills the whole content area with the track's WebView and slides it in from the side.
     */
    private void playWeb(MediaTrack m) {
       LogSystem.i("Playing web: " + m.title);
       RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
       
       lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
       lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
       lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
       lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);        
       RelativeLayout main = act.contentLayout;
       
       // When the track has no WebView, one is created and kept on the track but not added to the
       // layout on this call. Only an existing view is attached and animated.
       if (m.wv == null) {
          LogSystem.e("PlayWeb: WebView is missing.");             
          m.wv = new WebView(act.getApplicationContext());
          m.wv.setWebViewClient(new WebViewClient());                 
       } else {
          main.addView(m.wv, lp);
          m.wv.startAnimation(AnimationSlideright);                        
       }                     
    }    

    /**
     * Starts the next hidden item. The player field vp is checked before mp, and a track with
     * neither is skipped without scheduling HIDDEN_MSG.
     */
    public void playHidden() {
       isPlayingHidden = true;
       MediaTrack m = act.getHiddenMediaBuffer().getPlayNext();
       if (m == null)
          LogSystem.v("Player: Hidden MediaTrack is null.");
       else if (m.vp != null) {
          playHiddenVideo(m);
       } else if (m.mp != null) {
          playHiddenAudio(m);
       }
    }
    
    private void playHiddenAudio(MediaTrack m) {
        LogSystem.i("Playing hidden audio: " + m.title + " volume:" + m.volume);
        Misc.setStreamVolume(act, m.volume);
        try {
           m.mp.start();
        } catch (Exception e) { }
        // HIDDEN_MSG ends the hidden item after duration seconds.
        mHandler.sendEmptyMessageDelayed(MainHandler.HIDDEN_MSG, (long) ((m.duration*1000.0)));
    }    
    
    /**
     * Plays the video player with no visible surface, and ends it through HIDDEN_MSG like hidden
     * audio.
     */
    private void playHiddenVideo (MediaTrack m) {                        
       LogSystem.i("Playing hidden video: " + m.title + " volume:" + m.volume);
       Misc.setStreamVolume(act, m.volume);

       // setDisplay(null) leaves the player without a surface before it starts.
       m.vp.setDisplay(null); 
       try {
          m.vp.start();
       } catch (Exception e) {}
       
       // The double arithmetic keeps fractions: 30.5 s gives a delay of 30500 ms.
       mHandler.sendEmptyMessageDelayed(MainHandler.HIDDEN_MSG, (long) ((m.duration*1000.0)));
    }    

    /**
     * Clears the content area, adds a full-size container with the layout's background, marks the
     * player busy and starts every slot.
     */
    public void playLayout(LayoutBuffer l) {
        LogSystem.i("Playing layout");
        
        RelativeLayout main = act.contentLayout;
        // Removes whatever the previous item or layout left in the content area.
        main.removeAllViews();
        RelativeLayout rl = new RelativeLayout(main.getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                                LayoutParams.MATCH_PARENT,
                                                LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rl.setLayoutParams(lp);
        rl.setGravity(Gravity.CENTER);
        rl.setId(LAYOUT_LAYOUT_ID);
               
        // A non-empty colour string wins over a background image. Color.parseColor throws on a
        // malformed string, and nothing here catches it.
        if (!l.getBkgColor().equalsIgnoreCase(""))
           rl.setBackgroundColor(Color.parseColor(l.getBkgColor()));
        else if (l.getBkgImage() != null){
           DataSettings.Media m = l.getBkgImage();
           // The background image is loaded from savePath joined with fName.
           // Drawable.createFromPath returns null when the file cannot be decoded.
           rl.setBackgroundDrawable(Drawable.createFromPath(m.savePath + "/" + m.fName));
        }

        main.addView(rl);              

        // Sets the same flags as play(), plus isPlayingLayout.
        isPlaying = true;
        isPlayingLayout = true;
        everPlayed = true;

        // Starts slots 0 to cnt-1 in order. Each slot then keeps its own LAYOUT_MSG cycle.
        int cnt = l.getSize();
        for (int i = 0; i < cnt; ++i) {
           playLayoutItem(l, i);
        }       

        // A duration of -1 leaves the layout running with no end message. Otherwise LAYOUT_STOP_MSG
        // carries the layout id and fires after duration seconds.
        if (l.duration != -1.0) {
           Message msg = Message.obtain();
           msg.what = MainHandler.LAYOUT_STOP_MSG;
           Bundle data = new Bundle();
           // The layout id travels in the message under the "layout" key, so the stop can be
           // matched to this layout.
           data.putInt("layout", l.id);
           msg.setData(data);

           if (mHandler.sendMessageDelayed(msg, (long) (l.duration * 1000.0)))          
              LogSystem.i("Stop msg planned in " + l.duration*1000.0);
           else
              LogSystem.i("Stop msg unable to plan.");
        }                
    }

    /**
     * getPlayNext(i) advances slot i only. Each slot's LAYOUT_MSG carries its index, so slots cycle
     * independently.
     */
    public void playLayoutItem(LayoutBuffer l, int i) {
       MediaTrack m = l.getPlayNext(i);
       if (m == null)
          LogSystem.w("Player: Layout MediaTrack is null.");
       else if (m.iv != null) { 
          playLayoutImage(m, i, l);     
       } else if (m.vv != null) {
          playLayoutVideo(m, i, l); 
       } else if (m.mp != null) {
          playLayoutAudio(m, i, l);
       } else if (m.wv != null) {
          playLayoutWeb(m, i, l);
       } else 
          LogSystem.w("Play layout item problem! - no media prepared");
    }    

    /**
     * Places an image in a slot container sized and offset by the track's x, y, w and h, taken as
     * percentages of the content area. The slot's next LAYOUT_MSG follows after the track's
     * duration.
     */
    private void playLayoutImage(MediaTrack m, int i, LayoutBuffer lb) {
        LogSystem.i("Playing layout image: " + m.title);
        boolean stretch = getMediaStretchingInfo(m);
        
        RelativeLayout main = act.contentLayout;        
        RelativeLayout rl = new RelativeLayout(main.getContext());                
        // The cast applies before the multiply, so the percentage is truncated: w 33.7 with width
        // 1920 gives 33 * 1920 / 100 = 633 px. Before the content area is laid out its width is 0,
        // which gives a zero-size slot.
        int w = (int) m.w * main.getWidth() / 100;
        int h = (int) m.h * main.getHeight() / 100;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Offsets work the same way: x 50 on a 1920 px area gives a left margin of 960.
        lp.leftMargin = (int) m.x * main.getWidth() / 100;
        lp.topMargin = (int) m.y * main.getHeight() / 100 ;
        rl.setLayoutParams(lp);
        // The slot index becomes the container's view id.
        rl.setId(i);

        // Each slot repeats the layout's own background colour or image.
        if (!lb.getBkgColor().equalsIgnoreCase(""))
           rl.setBackgroundColor(Color.parseColor(lb.getBkgColor()));
        else if (lb.getBkgImage() != null) {
           DataSettings.Media mb = lb.getBkgImage();
           rl.setBackgroundDrawable(Drawable.createFromPath(mb.savePath + "/" + mb.fName));
        }

        // The slot container goes straight into the content area, beside the full-size layout
        // container rather than inside it.
        main.addView(rl);
        
        RelativeLayout.LayoutParams l;
        
        // Same stretch rule as full-screen images, applied inside the slot.
        if (stretch) {
           l = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
           l.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
           l.addRule(RelativeLayout.ALIGN_PARENT_TOP);
           l.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
           l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
           l = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
           l.addRule(RelativeLayout.CENTER_IN_PARENT);
           rl.setGravity(Gravity.CENTER);
       }       
        
        m.iv.setLayoutParams(l); 
        rl.addView(m.iv);
        m.iv.startAnimation(AnimationFadein);                        

        Message msg = Message.obtain();                  
        msg.what = MainHandler.LAYOUT_MSG;
        Bundle data = new Bundle();
        data.putInt("index", i);
        msg.setData(data);
        // The "index" key tells the handler which slot to advance. 8 s gives 8000 ms; a duration
        // of 0 posts the message at once.
        mHandler.sendMessageDelayed(msg, (long) (m.duration*1000.0));
    }    
    
    /**
     * Starts the audio first and then adds an empty slot container with the layout background, so
     * the slot area shows only that background.
     */
    private void playLayoutAudio(MediaTrack m, int i, LayoutBuffer lb) {
        LogSystem.i("Playing layout audio: " + m.title);
        Misc.setStreamVolume(act, m.volume);
                
        try {
           m.mp.start();
        } catch (Exception e) { }
        
        RelativeLayout main = act.contentLayout;
        RelativeLayout rl = new RelativeLayout(main.getContext());
        int w = (int) m.w * main.getWidth() / 100;
        int h = (int) m.h * main.getHeight() / 100;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.leftMargin = (int) m.x * main.getWidth() / 100;
        lp.topMargin = (int) m.y * main.getHeight() / 100;
        rl.setLayoutParams(lp);
        rl.setId(i);

        if (!lb.getBkgColor().equalsIgnoreCase(""))
           rl.setBackgroundColor(Color.parseColor(lb.getBkgColor()));
        else if (lb.getBkgImage() != null) {
           DataSettings.Media mb = lb.getBkgImage();
           rl.setBackgroundDrawable(Drawable.createFromPath(mb.savePath + "/" + mb.fName));
        }

        main.addView(rl);
             
        long playingTime = (long) m.duration;
        if (playingTime == 0) {
           DataSettings.Media tm = act.getDataSettings().getMediaById(m.id);        
           // Without a duration it uses params_physicalDuration, else the player's length in ms
           // divided by 1000: 0 and 184 000 ms give 184 s. There is no 10 s floor here.
           playingTime = (int) (tm.params_physicalDuration > 0 ? tm.params_physicalDuration:m.mp.getDuration() / 1000); // display duration / audio duration    
        }

        Message msg = Message.obtain();                  
        msg.what = MainHandler.LAYOUT_MSG;
        Bundle data = new Bundle();
        data.putInt("index", i);
        msg.setData(data);
        mHandler.sendMessageDelayed(msg, 1000 * playingTime);        
    }    
    
    /**
     * Places a video in its slot as playLayoutImage does for images, starts it, and times the slot
     * from the track or the video length.
     */
    private void playLayoutVideo(MediaTrack m, int i, LayoutBuffer lb) {                        
       LogSystem.i("Playing layout video: " + m.title);
       boolean stretch = getMediaStretchingInfo(m);
       
       RelativeLayout main = act.contentLayout;
       RelativeLayout rl = new RelativeLayout(main.getContext());           
       int w = (int) m.w * main.getWidth() / 100;
       int h = (int) m.h * main.getHeight() / 100;       
       RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
       lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
       lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
       lp.leftMargin = (int) m.x * main.getWidth() / 100;
       lp.topMargin = (int) m.y * main.getHeight() / 100;               
       rl.setLayoutParams(lp);
       rl.setId(i);
       
       if (!lb.getBkgColor().equalsIgnoreCase(""))
          rl.setBackgroundColor(Color.parseColor(lb.getBkgColor()));
       else if (lb.getBkgImage() != null) {
          DataSettings.Media mb = lb.getBkgImage();
          rl.setBackgroundDrawable(Drawable.createFromPath(mb.savePath + "/" + mb.fName));
       }
        
       main.addView(rl);

       RelativeLayout.LayoutParams l;
       
       if (stretch) {
          l = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
          l.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
          l.addRule(RelativeLayout.ALIGN_PARENT_TOP);
          l.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
          l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
       } else {
          l = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
          l.addRule(RelativeLayout.CENTER_IN_PARENT);
          rl.setGravity(Gravity.CENTER);
      }       
             
       m.vv.setLayoutParams(l); 
       // 0xFFFFFF has a zero alpha byte, so as an ARGB colour it is fully transparent.
       m.vv.setBackgroundColor(0xFFFFFF);
       rl.addView(m.vv);
       
       Misc.setStreamVolume(act, m.volume);
       m.vv.start();       
       
       long playingTime = (long) m.duration;
       if (playingTime == 0) {
          DataSettings.Media tm = act.getDataSettings().getMediaById(m.id);        
          // Falls back to params_physicalDuration, then the video's length. A result of 0 becomes
          // 10 s.
          playingTime = (long) (tm.params_physicalDuration > 0 ? tm.params_physicalDuration:m.vv.getDuration() / 1000); // display duration / video duration
          if (playingTime == 0)
             playingTime = 10;
       }

       Message msg = Message.obtain();                  
       msg.what = MainHandler.LAYOUT_MSG;
       Bundle data = new Bundle();
       data.putInt("index", i);
       msg.setData(data);
       mHandler.sendMessageDelayed(msg, 1000 * playingTime);
    }
    
    /**
     * Places the track's WebView in its slot with the slide animation and schedules the slot's
     * next LAYOUT_MSG.
     */
    private void playLayoutWeb(MediaTrack m, int i, LayoutBuffer lb) {
       LogSystem.i("Playing layout web: " + m.fName);                
       
       // On an unsupported Android version the web slot is skipped and retried through LAYOUT_MSG
       // after 1 s, without adding any view.
       if (!Misc.validAndroidVersion) {
          Message msg = Message.obtain();                  
          msg.what = MainHandler.LAYOUT_MSG;
          Bundle data = new Bundle();
          data.putInt("index", i);
          msg.setData(data);
          mHandler.sendMessageDelayed(msg, 1000);
          return;
       }                
       
       RelativeLayout main = act.contentLayout;
       RelativeLayout rl = new RelativeLayout(main.getContext());
       rl.removeAllViews();  
       
       // Slot size and offsets use the same truncated-percentage arithmetic as the other slot
       // kinds.
       RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
             (int) m.w * main.getWidth() / 100, 
             (int) m.h * main.getHeight() / 100);
       
       lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
       lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
       lp.leftMargin = (int) m.x * main.getWidth() / 100;
       lp.topMargin = (int) m.y * main.getHeight() / 100;                       
       rl.setLayoutParams(lp);              
       rl.setId(i);
        
       if (!lb.getBkgColor().equalsIgnoreCase(""))
          rl.setBackgroundColor(Color.parseColor(lb.getBkgColor()));
       else if (lb.getBkgImage() != null){
          DataSettings.Media mb = lb.getBkgImage();
          rl.setBackgroundDrawable(Drawable.createFromPath(mb.savePath + "/" + mb.fName));
       }

       main.addView(rl);
       
       RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
       l.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
       l.addRule(RelativeLayout.ALIGN_PARENT_TOP);
       l.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
       l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
       
       // Without a WebView one is created and stored but not attached on this call. The slot's
       // LAYOUT_MSG is still scheduled below.
       if (m.wv == null) {                 
          m.wv = new WebView(act.getApplicationContext());
          m.wv.setWebViewClient(new WebViewClient());
       } else {          
          rl.addView(m.wv, l);
          m.wv.startAnimation(AnimationSlideright);                        
       }

       Message msg = Message.obtain();                  
       msg.what = MainHandler.LAYOUT_MSG;
       Bundle data = new Bundle();
       data.putInt("index", i);
       msg.setData(data);
       mHandler.sendMessageDelayed(msg, (long) (m.duration*1000.0));
    }

    /**
     * Pausing goes through the handler as DEFAULT_MSG with a "pause" flag and the item index.
     */
    public void pause(int index) {
       LogSystem.i("Pause player.");
       Bundle b = new Bundle();
       b.putBoolean("pause", true);                
       b.putInt("index", index);
       Message m = Message.obtain();
       m.setData(b);
       m.what = MainHandler.DEFAULT_MSG;
       // Sent with no delay, so it is handled after messages already due in the queue.
       mHandler.sendMessage(m);
    }                     
        
    /**
     * Clears dynamic tasks and queues DEFAULT_MSG with a "stop" flag. The flags below are set right
     * away, before the handler processes the message.
     */
    public void stop() {
       LogSystem.i("Player stops.");
                     
       // Dynamic tasks are cleared before the stop message is queued.
       act.getMHandler().clearDynamicTask();
                       
       Bundle b = new Bundle();
       b.putBoolean("stop", true);               
       Message m = Message.obtain();
       m.setData(b);
       m.what = MainHandler.DEFAULT_MSG;
       mHandler.sendMessage(m);

       isStopped = true;
       isPlaying = false;
       // NO_TASK makes later results from the previous task source fail the match in
       // decrementCounter.
       taskSource = NO_TASK;
       ImagePreparation.clearImageCache();
    }

    /**
     * Releases only the buffer's current track and clears the flags and the main counter. When
     * there is no current track nothing changes, flags included.
     */
    public void reset() {
       LogSystem.i("Player:reset().");
       MediaTrack m = act.getMediaBuffer().getPlayCurrent();                 
       if (m != null) {
          isStopped = false;
          isPlaying = false;
          everPlayed = false;
          // Written under the same activity lock that the startPlayThisMedia poller uses when it
          // reads the counter.
          synchronized(act) {
             resourceMediaCount.set(-1);
          }

          // Only the first non-null view kind is released. Video, audio and image references are
          // set to null; a WebView is detached and stops loading but stays on the track.
          if (m.vv != null) {
             m.vv.stopPlayback();
             // Every view this class attaches goes into a RelativeLayout, so the cast holds for
             // parents set here.
             RelativeLayout l = (RelativeLayout) m.vv.getParent();
             if (l != null)
                l.removeView(m.vv);
             m.vv = null;
          } else if (m.vp != null) {
             m.vp.stop();
             m.vp.release();
             m.vp = null;
          } else if (m.mp != null) {
             m.mp.stop();
             m.mp.release();
             m.mp = null;
          } else if (m.iv != null) {
             RelativeLayout l = (RelativeLayout) m.iv.getParent();
             if (l != null)
                l.removeView(m.iv);
             m.iv = null;
          } else if (m.wv != null) {
             RelativeLayout l = (RelativeLayout) m.wv.getParent();
             if (l != null) {
                l.removeView(m.wv);
             }
             m.wv.stopLoading();
          }
          ImagePreparation.clearImageCache();
       }       
    }

    public int getTaskSource() {
       return taskSource;
    }

    public synchronized void setTaskSource(int source) {
       LogSystem.i("Task source set up to " + source);
       taskSource = source;       
    }
       
    /**
     * Routes a finished preparation by source: hidden media go to the hidden counter and layout
     * media to the layout counter. Any other source must equal the current taskSource, or it is
     * logged as late and ignored.
     */
    public void decrementCounter(int source, LayoutBuffer l) {
       if (source == Resources.HIDDEN_MEDIA_SOURCE) {
          decrementHiddenCounter();
       } else if (source == Resources.LAYOUT_MEDIA_SOURCE) {
          decrementLayoutCounter(l);
       } else if (source != taskSource) {         
          LogSystem.i("Late preparation arrived, source received " + source);
       } else {         
          // For example, a count of 3 reaches 0 after three matching results and is then set to 1,
          // the value startPlayThisMedia waits for.
          if (resourceMediaCount.decrementAndGet() == 0) {
             LogSystem.i("Media resources all processed.");
             resourceMediaCount.set(1);
             // A play request is sent unless the player is already playing, or it was stopped and
             // the source is the default one.
             if ( !(act.getPlayer().isStopped() && source == DEFAULT_TASK_SOURCE) &&
                  !act.getPlayer().isPlaying())
                Misc.sendProgressMsg(act, "play", -1, -1);
          }
       }              
    }

    /**
     * Counts down one layout's preparations. When the count reaches zero it is set back to the
     * slot count, and the whole layout is then counted as one finished resource of the current
     * task.
     */
    private void decrementLayoutCounter(LayoutBuffer l) {           
       if (l.prepareCount.decrementAndGet() == 0) {
          LogSystem.i("Layout media resources all processed.");
          l.prepareCount.set(l.getSize());
          // After stop() (NO_TASK, the same code as the hidden source) the layout counts nowhere.
          if (taskSource != NO_TASK)
             act.getPlayer().decrementCounter(taskSource, null);
       }
    }
    
    /**
     * When all hidden resources are ready the count is set back to 1, and playHidden is requested
     * unless hidden playback has already started.
     */
    public void decrementHiddenCounter() {
       if (hiddenResourceCount.decrementAndGet() == 0) {
          LogSystem.i("Hidden media resources all processed.");
          hiddenResourceCount.set(1);
          if (!act.getPlayer().isPlayingHidden()) 
             Misc.sendProgressMsg(act, "playHidden", -1, -1);            
       }
    }        
                
    /**
     * Starts from the global setting, where "fill" means stretch. The first media entry with the
     * same id can override it: "default" keeps the global value, "uniform" means no stretch, and
     * any other value means stretch. For example, global "uniform" with a media entry of "fill"
     * gives true.
     */
    private boolean getMediaStretchingInfo(MediaTrack m) {
       boolean stretch = AppSettings.stretching.equalsIgnoreCase("fill") ? true:false;
       
       for (DataSettings.Media mx:act.getDataSettings().medias) {
          if (mx.id != m.id)
             continue;
          if (!mx.stretching.equalsIgnoreCase("default")) {
             if (mx.stretching.equalsIgnoreCase("uniform"))
                stretch = false;
             else
                stretch = true;
          }          
          break;
       }
       return stretch;
    }
    
    /**
     * Drops any pending auto-hide. In static mode the preview stays in place; otherwise the flag
     * is cleared and the strip shrinks to zero.
     */
    public void hidePreviewArea() {
       LogSystem.i("hidePreviewArea");
       mHandler.removeMessages(MainHandler.HIDE_PREVIEW_MEDIA_AREA_MSG);
       if (!Configuration.mediapreviewMode.contains("static")) {
          act.previewWindowFlag = false;
          setPreviewWidth(0);
       }
    }

    /**
     * Sets the strip's thickness along the configured edge and moves the shield layout's margin by
     * the same amount. The content layout's margin moves only in static mode. For example, "down"
     * with 200 gives a strip height of 200 and a bottom margin of 200. Positions other than down,
     * top, left and right reapply the existing parameters unchanged.
     */
    public void setPreviewWidth(int width) {
       if (Configuration.mediapreviewModeActiveCatalog)
          return;
       
       RelativeLayout.LayoutParams lp =  (RelativeLayout.LayoutParams) act.previewLayout.getLayoutParams();
       RelativeLayout.LayoutParams cp = (RelativeLayout.LayoutParams) act.contentLayout.getLayoutParams();
       RelativeLayout.LayoutParams sl = (RelativeLayout.LayoutParams) act.shieldLayout.getLayoutParams();
       boolean stat = Configuration.mediapreviewMode.contains("static");

       if (Configuration.mediapreviewPosition.equalsIgnoreCase("down") || Configuration.mediapreviewPosition.equalsIgnoreCase("top")) {
          lp.height = width;          
          if (Configuration.mediapreviewPosition.equalsIgnoreCase("down")) {
             sl.bottomMargin = width;
             if (stat) 
                cp.bottomMargin = width;
          } else {
             sl.topMargin = width;
             if (stat) 
                cp.topMargin = width;
          }
       } else if (Configuration.mediapreviewPosition.equalsIgnoreCase("left") || Configuration.mediapreviewPosition.equalsIgnoreCase("right")) {
          lp.width = width;          
          if (Configuration.mediapreviewPosition.equalsIgnoreCase("left")) {
             sl.leftMargin = width;
             if (stat) 
                cp.leftMargin = width;
          } else {
             sl.rightMargin = width;
             if (stat) 
                cp.rightMargin = width;
          }
       }            
    
       act.previewLayout.setLayoutParams(lp);       
       if (stat) 
          act.contentLayout.setLayoutParams(cp);       
       act.shieldLayout.setLayoutParams(sl);       
    }
 
    /**
     * Auto-hide (HIDE_PREVIEW_MEDIA_AREA_MSG) is scheduled only for preview times above 1000 ms,
     * outside invert mode and ring_ positions.
     */
    public void displayPreviewArea() {       
       // The flag check keeps an open preview from being opened again or getting a second
       // auto-hide.
       if (Configuration.mediapreviewEnabled && !act.previewWindowFlag && !Configuration.mediapreviewMode.contains("static")) {
          act.previewWindowFlag = true;
          if (Configuration.mediapreviewPreviewTime > 1000 && !Configuration.mediapreviewMode.contains("invert") && !Configuration.mediapreviewPosition.contains("ring_"))
             mHandler.sendEmptyMessageDelayed(MainHandler.HIDE_PREVIEW_MEDIA_AREA_MSG, Configuration.mediapreviewPreviewTime);
          setPreviewWidth(Configuration.mediapreviewWidth);
          // Highlights the current item as soon as the strip opens.
          selectPlayedMediaPreview(act.getMediaBuffer().getPlayCurrent());         
       }       
    }
      
    /**
     * Builds one vertical cell, a thumbnail above an optional title. Both views carry the buffer
     * index as their tag, which clickListener turns into a jump to that item.
     */
    private void addItemToPreview(LinearLayout ll, MediaTrack m, LinearLayout.LayoutParams imgParam, 
          LinearLayout.LayoutParams txtParam, LinearLayout.LayoutParams llParam, int id) {       
       LogSystem.v("Add media preview: " + m.title);
       LinearLayout tempL = new LinearLayout(act);
       tempL.setOrientation(LinearLayout.VERTICAL);
       tempL.setLayoutParams(llParam);
       
       TextView tTV = null;
       // Used only when the configured color fails to parse: opaque red.
       int txtColor = 0xFFFF0000;
       try {
          txtColor = Color.parseColor(Configuration.mediapreviewTxtColor);
       } catch (Exception e) {               
       }
       
       // A text size of 0 or less leaves the cell without a title.
       if (Configuration.mediapreviewTxtSize > 0) {
          tTV = new TextView(act);
          tTV.setLayoutParams(txtParam);
          tTV.setEllipsize(TextUtils.TruncateAt.MARQUEE);
          tTV.setMaxLines(2);
          tTV.setText(m.title);
          tTV.setTextColor(txtColor);
          tTV.setTextSize(Configuration.mediapreviewTxtSize);
          tTV.setTypeface(Typeface.DEFAULT_BOLD);
          tTV.setTag(id);
          tTV.setPadding(0, 0, 0, 5);
          tTV.setClickable(true);
          tTV.setOnClickListener(clickListener);
          tTV.setGravity(txtParam.gravity);
       }
       
       ImageView tIV = new ImageView(act);
       tIV.setClickable(true);
       tIV.setLayoutParams(imgParam);
       tIV.setId(id);
       tIV.setTag(id);
       tIV.setPadding(5, 5, 5, 5);       
       tIV.setAdjustViewBounds(true);
       tIV.setScaleType(ImageView.ScaleType.FIT_XY);
       tIV.setOnClickListener(clickListener);
       DataSettings.Media media = act.getDataSettings().getMediaById(m.id);
       // Uses the named thumbnail if the file exists, otherwise the full image. Any failure while
       // loading shows the layout drawable instead.
       if (Misc.isImageMediaType(m.type)) {
          try {
             File ft = new File(m.path + "/" + media.thumbnailFile);
             tIV.setImageBitmap(ImagePreparation.get(!media.thumbnailFile.isEmpty() && ft.exists() ? (m.path + "/" + media.thumbnailFile) : (m.path + "/" + m.fName)));
          } catch (Exception e) {                 
             tIV.setImageResource(R.drawable.layout);
          }
       } else if (Misc.isVideoMediaType(m.type)) {
          try {
             File ft = new File(m.path + "/" + media.thumbnailFile);
             // Uses the thumbnail file when present, otherwise a frame taken from the video by
             // Misc.getVideoPreview.
             if( !media.thumbnailFile.isEmpty() && ft.exists() )
                tIV.setImageBitmap(ImagePreparation.get(m.path + "/" + media.thumbnailFile));
             else
                tIV.setImageBitmap(Misc.getVideoPreview(m.path + "/" + m.fName));
          } catch (Exception e) {                 
             tIV.setImageResource(R.drawable.layout);
          }
       } else if (Misc.isAudioMediaType(m.type)) {
          tIV.setImageResource(R.drawable.audio);
       } else if (Misc.isWebpageMediaType(m.type) || Misc.isKiwiWebMediaType(m.type)) {
          tIV.setImageResource(R.drawable.web);
       } else if (Misc.isLayoutMediaType(m.type)) {
          tIV.setImageResource(R.drawable.layout);
       } else {
          // Types not matched above get the system delete icon on the preview button colour.
          tIV.setImageResource(android.R.drawable.ic_menu_delete);
          tIV.setBackgroundColor(act.getResources().getColor(R.color.preview_mediabutton_bgcolor));
       }
       
       tempL.addView(tIV);
       if (tTV != null)
          tempL.addView(tTV);
       
       ll.addView(tempL);
    }
    
    /**
     * The tag takes precedence over the view id, because title views get a tag but no id. The
     * index then goes to startPlayThisMedia.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
       @Override
       public void onClick(View v)
       {                                
          int IDX = v.getId();
          if (v.getTag() != null) {
             IDX = (Integer)v.getTag();
          }
          startPlayThisMedia(IDX, true);                 
       }
    };
    
    /**
     * Handles touches in order: resets the hand animation timer, then checks for the multi-finger
     * exit gesture, the active catalog mode, and finally swipe, tap or preview handling.
     */
    public View.OnTouchListener otl = new View.OnTouchListener() {
       @Override
       public boolean onTouch(View v, MotionEvent event) {  
                       
          act.handAnimationTimer();
          
          if (event.getPointerCount() > 1) {
             int cntFingers = event.getPointerCount();
             // Exactly finishFingers pointers with no password dialog open asks for the exit
             // password and consumes the event.
             if (cntFingers == Configuration.finishFingers && !act.dlgPwdFlag) {
                act.checkFinishPassword();
                return true;
             }
             return false;
          } else if (Configuration.mediapreviewModeActiveCatalog) {                
             Log.i("kiwi-client","touch");
             act.setMessagePDialog("Wait for ActiveCatalog...");
             act.showPDialog();
             mHandler.removeMessages(MainHandler.SET_ACTIVE_CATALOG_MSG);
             mHandler.sendMessageDelayed(Message.obtain(null, MainHandler.SET_ACTIVE_CATALOG_MSG, 0, 0), 250);
             return false;
          }

          // With the preview closed, a long horizontal move is a swipe and anything shorter is a
          // tap.
          if (!act.previewWindowFlag) {                
             switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                   flingX = event.getX();
                   break;                    
                case MotionEvent.ACTION_UP:
                   float x = event.getX();                
                   if (Math.abs(x - flingX) > FLING_MIN_DISTANCE) {
                      MediaBuffer mb = act.getMediaBuffer();
                      if (mb == null)
                         return false;
                      // A swipe to the right steps the index back twice, wrapping to the last item
                      // at 0; a swipe to the left keeps it. With 5 items, index 3 gives 1, index 1
                      // gives 0 then 4, and index 0 gives 4 then 3.
                      int id = mb.getPlayIndex();
                      if (x > flingX) {
                         if (id <= 0)
                            id = mb.getSize() - 1;
                         else
                            id--;
                         if (id <= 0)
                            id = mb.getSize() - 1;
                         else
                            id--;
                      } else 
                         id = id + 0;
                      
                      startPlayThisMedia(id);
                   } else {
                      // Within this branch the flag is false, so a tap shorter than the threshold
                      // opens the preview.
                      if (act.previewWindowFlag)
                         hidePreviewArea();
                      else
                         displayPreviewArea();                                       
                   }
                   break;
                case MotionEvent.ACTION_MOVE: 
                   break;                    
                default:
                   return false;

                }
                // Returning true for the DOWN event is what lets this listener receive the
                // matching UP event.
                return true;
             } else {
                // With the preview open, any touch on a view whose toString names ScrollView restarts
                // the auto-hide timer (HIDE_PREVIEW_MEDIA_AREA_MSG) instead of toggling the preview.
                if (act.previewWindowFlag && v.toString().contains("ScrollView")) {                                   
                   switch (event.getAction()) {
                   case MotionEvent.ACTION_DOWN:             
                   case MotionEvent.ACTION_UP:      
                   case MotionEvent.ACTION_MOVE:         
                      mHandler.removeMessages(MainHandler.HIDE_PREVIEW_MEDIA_AREA_MSG);
                      if (Configuration.mediapreviewPreviewTime > 1000)
                         mHandler.sendEmptyMessageDelayed(MainHandler.HIDE_PREVIEW_MEDIA_AREA_MSG, Configuration.mediapreviewPreviewTime);
                      break;
                   default:
                      break;                    
                   }
                } else {
                   if (act.previewWindowFlag)
                      hidePreviewArea();
                   else
                      displayPreviewArea();
                }                 
             }
             // With the preview open the event is not consumed, so the touched view still handles
             // it.
             return false;                             
       }               
    };

    /**
     * Jumps as startPlayThisMedia(id) does, then passes the track that is now current to
     * act.mixPanelEvent.
     */
    private void startPlayThisMedia(int id, boolean saveMixpanel) {      
       startPlayThisMedia(id);
              
       MediaTrack m = act.getMediaBuffer().getPlayCurrent();                    
       // Mixpanel tracking
       act.mixPanelEvent(m);
    }

    /**
     * Jumps to buffer index id. It prepares that item, waits until resourceMediaCount reads 1,
     * clears the screen and preview, plays the item, and then starts preparing id + 1.
     */
    private void startPlayThisMedia(int id) {
       LogSystem.w("PlayThisMedia:" + id);                
       act.setMessagePDialog("Preparing new media...");
       act.showPDialog();         

       if (Configuration.mediapreviewMode.contains("invert")) {
          MediaTrack m = act.getMediaBuffer().getPlayCurrent();                 
          // In invert mode the current item is handed to the handler for removal before the new
          // one is prepared.
          mHandler.removeItem(m, true);
       }

       MediaBuffer mb = act.getMediaBuffer();                    
       if (mb != null) {
          mb.setPrepareThis(id);
          Preparation.prepare(act, getTaskSource(), id, null);
          // waits until the requested media has been prepared
          Thread t = new Thread(new Runnable() {                        
             public void run() {  
                try {                                       
                   while (true) {
                      Thread.sleep(150);
                      synchronized(act) {                             
                         if (resourceMediaCount.get() != 1) 
                            continue;                                    
                      }
                      break;
                   }
                } catch (Exception ex) {}           
             };                        
          });                           
          t.start();
          
          try {
             // Blocks the caller until the poller finishes. Click and touch listeners run on the
             // UI thread, so that thread waits too. If the count already reads 1 from an earlier
             // round, the wait is a single 150 ms sleep.
             t.join();
          } catch (InterruptedException ie) {
          }
             
          try {
             // Failures while clearing the content area are ignored so the jump still goes ahead.
             act.contentLayout.removeAllViews();
          } catch (Exception ex) {                     
          }

          hidePreviewArea();
          act.hidePDialog();                                 
          // play() takes its track through getPlayNext after the buffer has been set to id here.
          mb.setPlayThis(id);
          // Pending DEFAULT_MSG belongs to the item being replaced. It is removed before play() so
          // that it cannot end the newly chosen item early.
          mHandler.removeMessages(MainHandler.DEFAULT_MSG);
          play();
          mb.setPrepareThis(id + 1);
          Preparation.prepare(act, getTaskSource(), id + 1, null);
       }
    }
    
    /**
     * Rebuilds the thumbnail strip from the main buffer. This happens only when previews are
     * enabled, the layout exists and the position is not a ring_, circle or invert one.
     */
    public void preparePreview() {               
       if (Configuration.mediapreviewEnabled && act.previewLayout != null && !Configuration.mediapreviewPosition.contains("ring_") && !Configuration.mediapreviewPosition.contains("circle") && !Configuration.mediapreviewPosition.contains("invert")) {
          LogSystem.i("Prepare preview.");
          int cnt = act.getMediaBuffer().getSize();
          
          // Transparent mode takes the colour from resources, otherwise the configured colour is
          // parsed. A parse failure keeps the default.
          int bgColor = 0x30000000;
          try {
             if (Configuration.mediapreviewTransparent)
                bgColor = act.getResources().getColor(R.color.preview_media_bgcolor);
             else
                bgColor = Color.parseColor(Configuration.mediapreviewBgColor);
          } catch (Exception e) {          
          }
          
          // Text alignments "left" and "right" pick their own gravity values; anything else keeps
          // the default.
          int txtGravity = 0x01;
          try {          
             if (Configuration.mediapreviewTxtAlign.equalsIgnoreCase("left"))
                txtGravity = 0x03;
             else if (Configuration.mediapreviewTxtAlign.equalsIgnoreCase("right"))
                txtGravity = 0x05;
             else
                txtGravity = 0x01;
          } catch (Exception e) {          
          }
          
          final int paddingH = 0, paddingW = 5, paddingIMG = 10;
          int imgW, imgH;
          LinearLayout.LayoutParams imgParam, txtParam;
          LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(Configuration.mediapreviewWidth - paddingW, ViewGroup.LayoutParams.WRAP_CONTENT);
          layoutParam.gravity = 0x01;
                                        
          if (Configuration.mediapreviewPosition.equalsIgnoreCase("down") || Configuration.mediapreviewPosition.equalsIgnoreCase("top")) {
             // For a horizontal strip the image height is the strip width minus 40 and two text
             // lines, and the width follows at 16:9. For example 200 and text 20 give a height of
             // 120 and a width of 213.
             imgH = Configuration.mediapreviewWidth - 4*paddingIMG - Configuration.mediapreviewTxtSize*2;
             imgW = (imgH * 16 / 9);
             imgParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);                        
             txtParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);                        
             layoutParam.width = ViewGroup.LayoutParams.WRAP_CONTENT;
             layoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
          } else {
             // For a vertical strip the image width is the strip width minus 40, and the height is
             // width * 9 / 19. For example 300 gives 260 by 123.
             imgW = Configuration.mediapreviewWidth - 4*paddingIMG;                        
             imgH = (imgW * 9 / 19);                        
             imgParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);                        
             txtParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);                        
             layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
             layoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
          }   
          
          act.previewLayout.setBackgroundColor(bgColor);
          // When the scroll content view is missing, only the background colour changes.
          LinearLayout contentView = (LinearLayout) act.findViewById(R.id.scrollViewContent);                                    
          
          if (contentView != null) {
             contentView.removeAllViews();
             
             imgParam.leftMargin = paddingIMG/2;
             imgParam.bottomMargin = paddingH;
             imgParam.topMargin = paddingIMG/2;
             imgParam.rightMargin = paddingIMG/2;
             // The computed size replaces the WRAP_CONTENT and MATCH_PARENT values given when the
             // parameter objects were created.
             imgParam.width = imgW;
             imgParam.height = imgH;

             txtParam.topMargin = paddingH;
             txtParam.leftMargin = paddingIMG;
             txtParam.rightMargin = paddingIMG;
             txtParam.bottomMargin = paddingIMG;
             txtParam.gravity = txtGravity;
             // The title gets a fixed height of three times the text size.
             txtParam.height = Configuration.mediapreviewTxtSize * 3; 
             
             MediaBuffer mb = act.getMediaBuffer();
             if (mb != null) {
                for (int i = 0; i < cnt; ++i) {                    
                   MediaTrack m = mb.get(i);                                          
                   // All cells share the same parameter objects. The loop index becomes the cell's
                   // tag, matching buffer positions.
                   addItemToPreview(contentView, m, imgParam, txtParam, layoutParam, i);
                }
             }                    
          }
       }              
    }
                    
    /**
     * While the preview is open, gives the cell at getPlayIndex() - 1 the frame colour, wrapping
     * to the last cell when the index is 0, and resets every other cell to the strip background.
     * For example, index 0 with 6 items highlights cell 5.
     */
    private void selectPlayedMediaPreview(MediaTrack m) {
       if (act.previewWindowFlag) {                        
          LinearLayout contentView = (LinearLayout) act.findViewById(R.id.scrollViewContent);                                    
          if (contentView != null) {
             int cnt, currm = act.getMediaBuffer().getPlayIndex();
             if (currm > 0)
                currm -= 1;
             else
                currm = act.getMediaBuffer().getSize() - 1;
             
             int bgColor = 0x30000000;
             try {
                if (Configuration.mediapreviewTransparent)
                   bgColor = act.getResources().getColor(R.color.preview_media_bgcolor);
                else
                   bgColor = Color.parseColor(Configuration.mediapreviewBgColor);
             } catch (Exception e) {          
             }
             
             cnt = contentView.getChildCount();
             for (int i = 0; i < cnt; ++i) {
                View v = contentView.getChildAt(i);
                v.setBackgroundColor(i == currm ? act.getResources().getColor(R.color.preview_media_frame_bgcolor) : bgColor);
             }
          }
       }
    }
}
