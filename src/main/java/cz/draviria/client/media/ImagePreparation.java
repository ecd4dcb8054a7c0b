/*
 * Loads a track's image through a shared, size-limited bitmap cache and wraps it in a stretched
 * ImageView stored on the track. It then reports completion to the activity's player whether or
 * not a bitmap was loaded.
 */
package cz.draviria.client.media;

import android.graphics.Bitmap;
import android.widget.ImageView;

import cz.draviria.client.ClientActivity;
import cz.draviria.client.logs.LogSystem;
import cz.draviria.client.misc.Misc;

import java.util.Hashtable;

public class ImagePreparation
{
	private MediaTrack m;
	private ClientActivity act;
	private int source;
	private LayoutBuffer id;

	/**
	 * Shared by all instances; it holds at most 15 bitmaps keyed by file path, and later loads are
	 * returned without being stored.
	 */
	private static Hashtable <String, Bitmap> cache = new Hashtable <String, Bitmap> ();
	/**
	 * Counts cache hits; once it passes 100, the next get clears the whole cache.
	 */
	private static int staticCounter = 0;

	public ImagePreparation (MediaTrack m, ClientActivity a, int source, LayoutBuffer id) {
		this.m = m;
		this.act = a;
		this.source = source;
		this.id = id;
	}

	public void start ()
	{
		if (source == Resources.HIDDEN_MEDIA_SOURCE) LogSystem.i ("Hidden image " + m.title + " conversion started, source is " + source);

		Bitmap b = get (m.path + "/" + m.fName);

		if (b != null) {
			m.iv = new ImageView (act);
			m.iv.setScaleType (ImageView.ScaleType.FIT_XY);
			m.iv.setImageBitmap (b);
		}

		act.getPlayer ().decrementCounter (source, id);
	}

	public static void clearImageCache ()
	{
		cache.clear ();
		System.gc ();
		staticCounter = 0;
	}

	public static Bitmap get (String name)
	{
		if (staticCounter > 100) {
			clearImageCache ();
		}

		synchronized (cache)
		{
			if (!cache.containsKey (name))
			{
				Bitmap ret = Misc.shrinkBitmap (name);

				LogSystem.v ("Image " + name + " load from file.");

				// A null result is not cached, so a file that fails to load is read again on every
				// call.
				if (ret != null) {
					if (cache.size () < 15) {
						cache.put (name, ret);
					}
				}

				return ret;
			}

			staticCounter++;
			return cache.get (name);
		}
	}
}
