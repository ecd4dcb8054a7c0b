/*
 * Carries one playlist item: its source file, type, timing, volume, optional position and size,
 * and page parameters. It also holds the view or player objects created for the item while it is
 * prepared.
 */
package cz.draviria.client.media;

import android.media.MediaPlayer;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.LinkedHashMap;

public class MediaTrack
{
	public int id;
	public String type;
	public String path;
	public String title;
	public String url;
	public String fName;
	public String stretch;
	/**
	 * Insertion order matters: firstPrepareKiwiWebMedia appends these to the URL fragment in this
	 * order and calls size() on the map, so KiwiWeb tracks need a non-null map.
	 */
	public LinkedHashMap <String, String> params;

	public WebView wv;
	public MediaPlayer vp;
	public MyVideoView vv;
	public ImageView iv;
	public MediaPlayer mp;

	public double x;
	public double y;
	public double w;
	public double h;

	public double duration;
	public int volume;
	public boolean localWeb = false;

	/**
	 * Used by LayoutBuffer's implicit super call; MediaBuffer.reset checks this type through
	 * Misc.isLayoutMediaType before casting to LayoutBuffer.
	 */
	protected MediaTrack() { this.type = "layout"; }

	public MediaTrack (int id, String stretch, String type, String path, String title, String url, String fName, double duration, int volume, double x, double y, double w, double h, LinkedHashMap <String, String> params)
	{
		this.id = id;
		this.stretch = stretch;
		this.type = type;
		this.path = path;
		this.title = title;
		this.url = url;
		this.fName = fName;
		this.duration = duration;
		this.volume = volume;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.params = params;

		this.vv = null;
		this.iv = null;
		this.mp = null;
		this.wv = null;
	}

	/**
	 * Leaves x, y, w and h at 0.0, for tracks without their own placement.
	 */
	public MediaTrack (int id, String stretch, String type, String path, String title, String url, String fName, double duration, int volume, LinkedHashMap <String, String> params)
	{
		this.id = id;
		this.stretch = stretch;
		this.type = type;
		this.path = path;
		this.title = title;
		this.url = url;
		this.fName = fName;
		this.duration = duration;
		this.volume = volume;
		this.params = params;

		this.vv = null;
		this.iv = null;
		this.mp = null;
		this.wv = null;
	}
}
