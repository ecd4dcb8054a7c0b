/*
 * Holds media, playlists and layouts in three lists and finds each kind by numeric id. Media,
 * Playlist and Layout are inner (non-static) classes, so each object must be created through a
 * DataSettings instance. Track and LayoutItems are nested one level deeper in the same way. Tracks
 * and layout items keep both a ref_id with a ref_type and object fields for the referenced item.
 * Those object fields start null and are not filled anywhere in this class.
 */
package cz.draviria.client.player_config.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class DataSettings {

	public ArrayList<Media> medias = new ArrayList<Media>();
	public ArrayList<Playlist> playlists = new ArrayList<Playlist>();
	public ArrayList<Layout> layouts = new ArrayList<Layout>();

	// --------------------- Media -----------------------------------------
	final public class Media {
		public int id;
		public String type;
		public String fName;
		public String stretching;
		public String title;
		public String url;
		public String savePath;
		public String thumbnailUrl;
		public String thumbnailFile;
		public double displayDuration;
		public double physicalDuration;
		public int volume;
		public ArrayList<String> tags = new ArrayList<String>();
		/**
		 * LinkedHashMap keeps insertion order, so iterating params returns keys in the order they
		 * were put.
		 */
		public LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		public int params_width;
		public int params_height;
		public String params_format;
		public int params_bitRate;
		public String params_codec;
		public double params_physicalDuration;
		public boolean params_hasSound;
	}
    // ---------------------------------------------------------------------

    public Media getMediaById(int id){
        // Linear scan in list order. The first media with a matching id is returned, so a later
        // duplicate id is never found. Returns null when nothing matches or the list is empty.
        for (Media m : medias){
            if (m.id == id) return m;
        }
        return null;
    }

    // --------------------- Playlist --------------------------------------
	final public class Playlist {
		public int id;
		public String name;
		public String scheduler_type;
		public ArrayList<String> exclusiveTags = new ArrayList<String>();
		public ArrayList<String> taskPlaylistBreaks = new ArrayList<String>();

		// ----------------- Playlist Track ----------------------------------
		final public class Track {
			/**
			 * ref_id and ref_type are plain values. The three ...ByRefId fields below start null
			 * and nothing in this class assigns them.
			 */
			public int ref_id;
			public Layout layoutByRefId;
			public Media mediaByRefId;
			public Playlist playlistByRefId;
			public String ref_type;

			public ArrayList<String> mediaPlans = new ArrayList<String>();
			public int schedule_priority;
			public double schedule_duration;
			public int schedule_period;
			public int schedule_volume;
		}
		// -------------------------------------------------------------------

		public ArrayList<Track> tracks = new ArrayList<Track>();
	}
    // ---------------------------------------------------------------------

    public Playlist getPlaylistById(int id){
        // Same first-match linear scan as getMediaById. Returns null when no playlist has this id.
        for (Playlist p : playlists){
            if (p.id == id) return p;
        }
        return null;
    }

    // --------------------- Layout ----------------------------------------
    final public class Layout {
		public int id;
		public String name;
		public String bgColor;
		public String borders;
		/**
		 * Starts at -1, unlike the other int ids here, which default to 0, so an unset background
		 * reference is not mistaken for id 0.
		 */
		public int bg_ref_id = -1;
		public ArrayList<LayoutItems> layoutItems = new ArrayList<LayoutItems>();

		public String bg_ref_type;
        public Media bg_mediaRefById;

		// ----------------- Layout Items ------------------------------------
		final public class LayoutItems {
			public String ref_type;
            /**
             * Like Track, but with no layout reference: an item can point only at a media or a
             * playlist.
             */
            public Media mediaByRefId;
            public Playlist playlistByRefId;
			public int ref_id;

			public double posX;
			public double posY;
			public double width;
			public double height;
			public String bgColor;
		}
		// -------------------------------------------------------------------
    }
    // ---------------------------------------------------------------------
	public Layout getLayoutById(int id){
		for (Layout l : layouts){
			if (l.id == id) return l;
		}
		return null;
	}


}
