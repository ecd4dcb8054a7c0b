/*
 * Keeps a circular playlist of video and audio tracks with separate prepare and play cursors, and
 * each getter advances and wraps its cursor. The buffer is filled by copying the activity's
 * MediaBuffer, filtering out other types and then resetting that source buffer.
 */
package cz.draviria.client.media;

import cz.draviria.client.ClientActivity;

import java.util.ArrayList;

public class HiddenMediaBuffer
{
	private ArrayList <MediaTrack> mediaBuffer = new ArrayList <MediaTrack> ();

	private int prepareIndex = 0;
	private int playIndex = 0;

	public MediaTrack getPrepareNext ()
	{
		MediaTrack ret;
		if (mediaBuffer.size () == 0) { ret = null; }
		else
		{
			ret = mediaBuffer.get (prepareIndex++);
			prepareIndex %= mediaBuffer.size ();
		}
		return ret;
	}

	public MediaTrack getPlayNext ()
	{
		// Has no empty check, so the buffer must hold at least one track before this is called.
		MediaTrack ret = mediaBuffer.get (playIndex++);
		playIndex %= mediaBuffer.size ();
		return ret;
	}

	public MediaTrack getPlayCurrent ()
	{
		// Returns the track last handed out by getPlayNext: with three tracks and playIndex 0 the
		// cursor has just wrapped, so index 2 is returned.
		return (mediaBuffer.size () == 0) ? null : ((playIndex - 1) < 0) ? mediaBuffer.get (mediaBuffer.size () - 1) : mediaBuffer.get (playIndex - 1);
	}

	public void addMedia (MediaTrack m)
	{
		mediaBuffer.add (m);
	}

	public int getSize ()
	{
		return mediaBuffer.size ();
	}

	public void reset ()
	{
		prepareIndex = 0;
		playIndex = 0;
		mediaBuffer.clear ();
	}

	public void cloneFromMediaBuffer (ClientActivity act)
	{
		MediaBuffer mb = act.getMediaBuffer ();

		if (mb != null)
		{
			prepareIndex = mb.getPrepareIndex ();
			playIndex = mb.getPlayIndex ();
			mediaBuffer.clear ();

			mediaBuffer.addAll (mb.getMediaBuffer ());

			// keep only video and audio tracks
			for (int i = mediaBuffer.size () - 1; i >= 0; i--)
			{
				String type = mediaBuffer.get (i).type;
				if (!type.equalsIgnoreCase ("video/avi") && !type.equalsIgnoreCase ("audio/mpeg3")) {
					mediaBuffer.remove (i);
					// the copied indexes keep pointing at the same tracks
					if (i < prepareIndex) prepareIndex--;
					if (i < playIndex) playIndex--;
				}
			}
			// A cursor left equal to the new size wraps to 0; e.g. [video, web] with playIndex 1
			// drops the web track, playIndex stays 1 and then becomes 0.
			prepareIndex = mediaBuffer.isEmpty () ? 0 : prepareIndex % mediaBuffer.size ();
			playIndex = mediaBuffer.isEmpty () ? 0 : playIndex % mediaBuffer.size ();

			// Must come after addAll, since getMediaBuffer returns the source's own list and reset
			// clears it.
			mb.reset ();
		}
	}
}
