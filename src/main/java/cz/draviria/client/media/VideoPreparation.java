/*
 * Prepares a hidden video as a looping MediaPlayer stored on its track, then reports completion to
 * the player; other sources are ignored.
 */
package cz.draviria.client.media;

import android.media.AudioManager;
import android.media.MediaPlayer;

import cz.draviria.client.ClientActivity;
import cz.draviria.client.logs.LogSystem;

import java.io.IOException;

/**
 * Handles the video media preparation.
 */
public class VideoPreparation {
	private MediaTrack m;
	private ClientActivity act;
	private int source; 
	/**
	 * The layout passed back to the player's decrementCounter; it may be null.
	 */
	private LayoutBuffer id;
	
	public VideoPreparation(MediaTrack m, ClientActivity act, int source, LayoutBuffer id) {
		this.m = m;
		this.act = act;
		this.source = source;
		this.id = id;
	}

	/**
	 * Starts prepare of video file (hidden source only)
	 */
	public void start() {
		// Any other source returns without lowering a counter.
		if(source == Resources.HIDDEN_MEDIA_SOURCE) {			
			LogSystem.i("Hidden video " + m.title + " preparation started, source is " + source);
			try {
				// The previous player is released first. If stop throws, it is still released
				// before the reference is dropped.
				if(m.vp != null) { 
					m.vp.stop(); 
					m.vp.release();
				}
			} catch (Exception e) { m.vp.release(); m.vp = null; }
			
			m.vp = new MediaPlayer();
			try {
				m.vp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				m.vp.setDataSource(m.path + "/" + m.fName);
				m.vp.setLooping(true);
				// prepare() is synchronous, so it blocks the calling thread until the file is
				// ready or fails.
				m.vp.prepare();
			} catch (IllegalArgumentException e) {
				LogSystem.e("Video " + m.title + " IllegalArgument: " + e.getMessage());
			} catch (SecurityException e) {
				LogSystem.e("Video " + m.title + " Security: " + e.getMessage());
			} catch (IllegalStateException e) {
				LogSystem.e("Video " + m.title + " IllegalState: " + e.getMessage());
			} catch (IOException e) {
				LogSystem.e("Video " + m.title + " IOException: " + e.getMessage());
			} catch (Exception e) {
				LogSystem.e("Video " + m.title + " Exception: " + e.getMessage());
			}
			// The counter is lowered whether or not preparation succeeded, because every failure
			// is caught above.
			act.getPlayer().decrementCounter(source, id);
		}
	}
}
