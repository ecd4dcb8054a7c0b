/*
 * Represents a layout as a MediaTrack (its implicit super call sets type to "layout") that holds a
 * fixed number of regions addressed by id. Each region has its own circular track list and its own
 * prepare and play cursors. Web and KiwiWeb tracks get a WebView when added, and reset destroys
 * those WebViews and drops every region.
 */
package cz.draviria.client.media;

import android.content.Context;
import android.webkit.WebView;

import cz.draviria.client.logs.LogSystem;
import cz.draviria.client.misc.KiwiWebViewClient;
import cz.draviria.client.misc.Misc;
import cz.draviria.client.player_config.json.DataSettings;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class LayoutBuffer extends MediaTrack
{
	private String bkgColor;
	private DataSettings.Media bkgImage;

	/**
	 * The three lists stay the same length, one entry per region, until reset clears them all.
	 */
	private ArrayList <ArrayList <MediaTrack>> mediaBuffer = new ArrayList <ArrayList <MediaTrack>> ();

	private ArrayList <Integer> prepareIndex = new ArrayList <Integer> ();
	private ArrayList <Integer> playIndex = new ArrayList <Integer> ();

	public AtomicInteger prepareCount = new AtomicInteger (0);

	public String getBkgColor() {
		return bkgColor;
	}

	public void setBkgColor(String bkgColor) {
		this.bkgColor = bkgColor;
	}

	public DataSettings.Media getBkgImage() {
		return bkgImage;
	}

	public void setBkgImage(DataSettings.Media bg_mediaRefById) {
		this.bkgImage = bg_mediaRefById;
	}

	public LayoutBuffer (int size)
	{
		for (int i = 0; i < size; i++)
		{
			mediaBuffer.add (new ArrayList <MediaTrack> ());
			prepareIndex.add (0);
			playIndex.add (0);
		}
	}

	/**
	 * Ids at or beyond the region count are ignored. Web tracks are skipped when
	 * Misc.validAndroidVersion is false, and KiwiWeb tracks are also skipped when their package
	 * fails first preparation, which rewrites their type and url.
	 */
	public void addMedia (MediaTrack m, int id, Context ctx)
	{
		if (mediaBuffer.size () <= id) return;

		if (Misc.isWebpageMediaType(m.type) || Misc.isKiwiWebMediaType(m.type)) {

			if (!Misc.validAndroidVersion) return;

			if (Misc.isKiwiWebMediaType(m.type)) {
				if (!MediaBuffer.firstPrepareKiwiWebMedia(m)) {
					return;
				}
			}

			LogSystem.i("Creating new instance of WebView");
			m.wv = new WebView(ctx);
			m.wv.setWebViewClient(new KiwiWebViewClient());
		}

		mediaBuffer.get (id).add (m);
	}

	public void reset ()
	{
		prepareIndex.clear ();
		playIndex.clear ();

		int size = mediaBuffer.size();
		for (int i = 0; i < size; i++)
		{
			int s = mediaBuffer.get (i).size ();
			for (int j = 0; j < s; j++)
			{
				MediaTrack m = mediaBuffer.get (i).get (j);

				if (Misc.isWebpageMediaType(m.type) || Misc.isKiwiWebMediaType(m.type)) {
					if (m.wv != null) {
		    			m.wv.destroy();
		    		}
					m.wv = null;
				}
			}
		}
		mediaBuffer.clear ();
	}

	/**
	 * Unlike the other per-region getters, an out-of-range id yields null here instead of an
	 * exception.
	 */
	public ArrayList <MediaTrack> get (int id)
	{
		ArrayList <MediaTrack> ret;
		if (mediaBuffer.size () <= id) ret = null;
		else ret = mediaBuffer.get (id);
		return ret;
	}

	public MediaTrack getPrepareNext (int id)
	{
		MediaTrack ret;
		int s = mediaBuffer.get (id).size ();
		if (s == 0) { ret = null; }
		else
		{
			int i = prepareIndex.get (id);
			ret = mediaBuffer.get (id).get (i);

			// Wraps to the start: with 3 tracks and cursor 2, the third track is returned and the
			// cursor becomes 0.
			int n = (i + 1) % s;

			prepareIndex.set (id, n);
		}
		return ret;
	}

	public MediaTrack getPlayNext (int id)
	{
		MediaTrack ret;
		int s = mediaBuffer.get (id).size ();

		if (s == 0) { ret = null; }
		else {
			int i = playIndex.get(id);
			ret = mediaBuffer.get(id).get(i);
			int n = (i + 1) % s;
			playIndex.set (id, n);
		}
		return ret;
	}

	public MediaTrack getPlayCurrent (int id)
	{
		MediaTrack ret;
		if (mediaBuffer.get (id).size () == 0) ret = null;
		else {
			int i = playIndex.get (id);
			// Index of the last track returned by getPlayNext, wrapping to the last element when
			// the cursor is 0.
			ret = (i - 1 < 0) ? mediaBuffer.get (id).get (mediaBuffer.get (id).size () - 1) : mediaBuffer.get (id).get (i - 1);
		}
		return ret;
	}

	public int getSize (int id)
	{
		return mediaBuffer.get (id).size ();
	}

	public int getPrepareIndex (int id)
	{
		return prepareIndex.get (id);
	}

	public int getPlayIndex (int id)
	{
		return playIndex.get (id);
	}

	public int getSize ()
	{
		return mediaBuffer.size ();
	}

	/**
	 * Only touches existing regions; after reset the cursor lists are empty, so callers such as
	 * MediaBuffer.reset call this first.
	 */
	public void resetIndex ()
	{
		for (int i = 0; i < playIndex.size (); i++)
		{
			playIndex.set (i, 0);
			prepareIndex.set (i, 0);
		}
	}
}
