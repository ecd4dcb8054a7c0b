/*
 * Holds the top-level playlist as one circular list with independent prepare and play cursors, and
 * each getter returns null when the list is empty. Web and KiwiWeb tracks get a WebView when
 * added, and KiwiWeb packages are first unzipped and their configuration.xml read to decide the
 * page URL. reset destroys WebViews and layout contents before clearing the list. Other buffers
 * copy the live list and the cursors through the getters.
 */
package cz.draviria.client.media;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import cz.draviria.client.logs.LogSystem;
import cz.draviria.client.misc.KiwiWebViewClient;
import cz.draviria.client.misc.Misc;
import cz.draviria.client.xml.XMLParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.w3c.dom.NodeList;

public class MediaBuffer
{
	private ArrayList <MediaTrack> mediaBuffer = new ArrayList <MediaTrack> ();

	private int prepareIndex = 0;
	private int playIndex = 0;

	public MediaBuffer() {
		mediaBuffer = new ArrayList <MediaTrack> ();
		prepareIndex = 0;
		playIndex = 0;
	}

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
		MediaTrack ret;
		if (mediaBuffer.size () == 0) { ret = null; }
		else
		{
			ret = mediaBuffer.get (playIndex++);
			playIndex %= mediaBuffer.size ();
		}
		return ret;
	}

	public MediaTrack getPlayCurrent ()
	{
		return (mediaBuffer.size () == 0) ? null : ((playIndex - 1) < 0) ? mediaBuffer.get (mediaBuffer.size () - 1) : mediaBuffer.get (playIndex - 1);
	}

	/**
	 * Returns null for any index outside the list, since the lookup exception is swallowed.
	 */
	public MediaTrack get (int index)
	{
		MediaTrack ret = null;
		try {
			ret = mediaBuffer.get(index);
		}catch(Exception ex){}
		return ret;
	}

	public void addMedia (MediaTrack m, Context ctx)
	{
		if (Misc.isWebpageMediaType(m.type) || Misc.isKiwiWebMediaType(m.type)) {
			if (!Misc.validAndroidVersion) return;

			if (Misc.isKiwiWebMediaType(m.type)) {
				if (!firstPrepareKiwiWebMedia(m)) {
					return;
				}
			}

			LogSystem.i("Creating new instance of WebView");
			m.wv = new WebView(ctx);
			m.wv.setWebViewClient(new KiwiWebViewClient());
		}

		mediaBuffer.add (m);
	}

	/**
	 * Unzips the package into a "<fName>-unzip/" folder beside it only when that folder is
	 * missing, so an existing folder is reused as is. The first content element decides the
	 * target. An http or https src becomes the URL, and a file src with type
	 * application/x-kiwi-web-1 points at that file name inside the unzip folder. Anything else, a
	 * missing configuration.xml or a parse error returns false.
	 */
	public static boolean firstPrepareKiwiWebMedia(MediaTrack m) {

		String location = m.path + "/" + m.fName + "-unzip/";
		File tfile = new File(location);
		if (!tfile.exists()) {
			Misc.unzipFile(m.path + "/" + m.fName, location);
		}

		LogSystem.v("First prepare KiwiWeb media: " + m.title);

		try (BufferedReader br = new BufferedReader(new FileReader(location+"configuration.xml"))) {

			StringBuilder total = new StringBuilder();
			String xml;
			while ((xml = br.readLine()) != null)  total.append(xml);

			NodeList nl = XMLParser.getDomElement(total.toString()).getElementsByTagName("content");
			String tmp = XMLParser.getAttributeValue(nl.item(0), "src");
			String type = XMLParser.getAttributeValue(nl.item(0), "type");
			LogSystem.i("Source:" + tmp + " type:" + type);
			if (tmp.contains("http://") || tmp.contains("https://")) {
				m.localWeb = false;
				m.url = tmp;
			}
			else if (tmp.contains("file://") && type.contains("application/x-kiwi-web-1")) {

				LogSystem.i("Local kiwi content found.");
				m.localWeb = true;
				File ft = new File(tmp);
				m.url = "file:///" + location + ft.getName();
			}
			else {
				LogSystem.e("Error SRC in x-kiwi-web-1 component " + m.fName);
				return false;
			}

			m.type = "text/html";
			// parameters are passed to the page in the URL fragment
			if(m.params.size() != 0){
				// Entries follow the map's insertion order, e.g. {a=1, b=2} turns url into
				// url#a=1&b=2.
				m.url += "#";
				int i = 0;
				for (Map.Entry<String, String> s: m.params.entrySet()) {
					if(i++ != 0) m.url += "&";
					m.url += s.getKey() + "=" + s.getValue();
				}
			}
			Log.d("kiwi-client", "URL: " + m.url);

		} catch (FileNotFoundException e) {
			LogSystem.e("Unable to locate configuration.xml file in x-kiwi-web-1 component " + m.fName);
			return false;
		}
		catch (Exception e) {
			LogSystem.e("Error while processing configuration.xml file in x-kiwi-web-1 component " + m.fName);
			return false;
		}

		return true;
	}

	public int getSize ()
	{
		return mediaBuffer.size ();
	}

	public void reset ()
	{
		Log.e ("kiwi-client", "Media Buffer RST!");
		prepareIndex = 0;
		playIndex = 0;

		// Layouts have their cursors zeroed before their lists are cleared, and WebViews are
		// destroyed before their references are dropped.
		for (MediaTrack m : mediaBuffer) {
			if (Misc.isLayoutMediaType(m.type)) {
				LayoutBuffer l = (LayoutBuffer) m;
				l.resetIndex();
				l.reset();
			} else if (Misc.isWebpageMediaType(m.type) || Misc.isKiwiWebMediaType(m.type)) {
				if (m.wv != null) {
					m.wv.destroy();
				}
				m.wv = null;
			}
		}

		mediaBuffer.clear ();
	}

	public int getPrepareIndex() {
		return prepareIndex;
	}
	public int getPlayIndex() {
		return playIndex;
	}

	/**
	 * Returns the live list, not a copy, so callers must read it before reset clears it.
	 */
	public Collection<? extends MediaTrack> getMediaBuffer() {
		return mediaBuffer;
	}


	/**
	 * Does nothing on an empty list, and an id at or beyond the size falls back to 0, e.g. size 4
	 * and id 5 gives 0.
	 */
	public void setPrepareThis(int id) {
		int mbsize = mediaBuffer.size();
		if(mbsize == 0) return;
		this.prepareIndex = mbsize<=id?0:id;
	}

	public void setPlayThis(int id) {
		int mbsize = mediaBuffer.size();
		if(mbsize == 0) return;
		this.playIndex = mbsize<=id?0:id;
	}
}
