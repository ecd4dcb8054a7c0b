/*
 * Rebuilds a track's MediaPlayer from the file at path/fName, prepares it synchronously on the
 * music stream, and then reports completion to the activity's player for the given source and
 * layout.
 */
package cz.draviria.client.media;

import android.media.AudioManager;
import android.media.MediaPlayer;

import cz.draviria.client.ClientActivity;
import cz.draviria.client.logs.LogSystem;

import java.io.IOException;

public class AudioPreparation
{
	private MediaTrack m;
	private ClientActivity act;
	private int source;
	private LayoutBuffer id;

	public AudioPreparation (MediaTrack m, ClientActivity a, int source, LayoutBuffer id) {
		this.m = m;
		this.act = a;
		this.source = source;
		this.id = id;
	}

	public void start ()
	{
		if (source == Resources.HIDDEN_MEDIA_SOURCE) LogSystem.i ("Hidden audio " + m.title + " preparation started, source is " + source);
		else LogSystem.i ("Audio " + m.title + " preparation started, source is " + source);

		// The old player is released before the reference is overwritten. If stop throws (a player
		// never prepared or in error), it is still released before the reference is dropped.
		try { if (m.mp != null) { m.mp.stop (); m.mp.release (); } }
		catch (Exception e) { m.mp.release (); m.mp = null; }

		try {

			// If setup fails, the errors are only logged and m.mp keeps this new, unprepared
			// player rather than becoming null.
			m.mp = new MediaPlayer ();
			m.mp.setDataSource (m.path + "/" + m.fName);
			m.mp.setAudioStreamType (AudioManager.STREAM_MUSIC);
			m.mp.prepare ();

		} catch (IllegalArgumentException e) {

			LogSystem.e ("Audio " + m.title + " IllegalArgument: " + e.getMessage ());

		} catch (IllegalStateException e) {

			LogSystem.e ("Audio " + m.title + " IllegalState: " + e.getMessage ());

		} catch (IOException e) {

			LogSystem.e ("Audio " + m.title + " IOException: " + e.getMessage ());

		} finally {
			// Runs whether preparation succeeded or failed, so the player's counter for this
			// source and layout is decremented once per start call.
			act.getPlayer ().decrementCounter (source, id);
		}
	}
}
