/*
 * Turns the current, hidden or dynamic-task content description into a flat media buffer and
 * starts preparing its first items. On the first createResources call, references between
 * playlists, layouts and media are resolved once into object links. The buffer is then filled by
 * depth-first recursion through playlists and layouts, and each layout becomes one LayoutBuffer
 * entry whose windows collect their own tracks. prepareScreen separately builds one positioned
 * container per fullscreen region.
 */
package cz.draviria.client.media;

import android.util.Log;
import android.widget.RelativeLayout;

import cz.draviria.client.ClientActivity;
import cz.draviria.client.logs.LogSystem;
import cz.draviria.client.misc.Misc;
import cz.draviria.client.player.Player;
import cz.draviria.client.player_config.json.Contents;
import cz.draviria.client.player_config.json.DataSettings;
import cz.draviria.client.player_config.json.DynamicTask;
import cz.draviria.client.player_config.json.Fullscreen;

/**
 * Creates media buffer for currently played content and prepares all the renderable content
 */
public class Resources {

	//default player content - current playlist/layout
	public final static int DEFAULT_MEDIA_SOURCE = -3;
	
	//hidden content
	public final static int HIDDEN_MEDIA_SOURCE = -2;
	
	//dynamic task content
	public final static int DYNAMIC_MEDIA_SOURCE = 1;
	
	//media items inside a layout
	public final static int LAYOUT_MEDIA_SOURCE = -4;
	
	//set once references between media, playlists and layouts are paired
	private boolean pairMedia = false;
		
	/**
	 * Region sizes and positions are percentages of the content layout, converted with integer
	 * division, so the content layout must already be measured. For example, a 1920-pixel-wide
	 * layout with a region of width 50 and posX 25 gives a 960-pixel view with a 480-pixel left
	 * margin.
	 */
	public void prepareScreen(ClientActivity act) {
		LogSystem.i("Preparing screen for displaying content.");
		RelativeLayout main = act.contentLayout;
		
		RelativeLayout rl;
		RelativeLayout.LayoutParams lp;
		
		int x, y, w, h;
		int lx = Fullscreen.region.size();
		for(int i = 0; i < lx; i++) {
			//initialize view
			rl = new RelativeLayout(main.getContext());
			rl.setId(i);
			//set the size
			x = main.getWidth() * Fullscreen.region.get(i).width / 100;
			y = main.getHeight() * Fullscreen.region.get(i).height / 100;

			lp = new RelativeLayout.LayoutParams(x, y );
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			LogSystem.d("Screen: X:Y " + Fullscreen.region.get(i).posX + "x" + Fullscreen.region.get(i).posY
					+ " W:H" + Fullscreen.region.get(i).width + "x" + Fullscreen.region.get(i).height 
					+ " w:h" + x + "x" + y );

			w = Fullscreen.region.get(i).posX;
			h = Fullscreen.region.get(i).posY;
			
			lp.leftMargin = (main.getWidth() * w) / 100;
			lp.topMargin = (main.getHeight() * h) / 100;
			
			rl.setLayoutParams(lp);
			main.addView(rl);
		}
	}

	public static int getShowScreen() {
		return 0;
	}
	
	/**
	 * Builds the buffer for the given source and prepares its first items. The index is the
	 * dynamic task index, and it is also sent with the empty-playlist message.
	 */
	public void createResources(ClientActivity act, int source, int index) {		
		// pairBackgroundMediaLayout sets this flag, so the three pairing passes run on the first
		// call only. They must finish before any recursion reads the resolved links.
		if(!pairMedia) {
			pairMediaPlaylist(act);
			pairMediaLayout(act);
			pairBackgroundMediaLayout(act);
		}
		
		if(source == DEFAULT_MEDIA_SOURCE) {
			act.getPlayer().setTaskSource(Player.DEFAULT_TASK_SOURCE);
			createMediaBuffer(act, DEFAULT_MEDIA_SOURCE);
		} else if(source == DYNAMIC_MEDIA_SOURCE) {
			createDynamicTaskMediaBuffer(act, index);
		} else if(source == HIDDEN_MEDIA_SOURCE) {
			// Hidden content is first built in the main media buffer and then cloned into the
			// hidden buffer below.
			createMediaBuffer(act, HIDDEN_MEDIA_SOURCE);
		}
		
		MediaBuffer mb = act.getMediaBuffer();
		if( mb != null ) {
			int windowSize = mb.getSize();
			LogSystem.w("Newly created media buffer size: " + windowSize);
			// An empty non-hidden buffer is reported, and an empty hidden one is ignored. In both
			// cases no preparation starts and the progress dialog stays shown.
			if(windowSize == 0 && source != Resources.HIDDEN_MEDIA_SOURCE) {
				Misc.sendProgressMsg(act, "empty_playlist", index, source);
			} else if(windowSize == 0 && source == Resources.HIDDEN_MEDIA_SOURCE) { 
				//do nothing
			} else {
				LogSystem.i("Newly created media buffer size: " + windowSize);
				// At most two items are prepared up front. For example, a buffer of 7 gives a
				// count of 2, and a buffer of 1 gives 1.
				if(windowSize >= 2) { windowSize = 2;}
				act.getPlayer().resourceMediaCount.set(windowSize);
				
				int s = 0;
				if(source == DEFAULT_MEDIA_SOURCE) {
					// This is the source code passed on to prepare: -1 for default content, the
					// hidden code for hidden content, or the task index for dynamic content.
					s = -1;
				} else if (source == HIDDEN_MEDIA_SOURCE) {
					s = source;
					act.getHiddenMediaBuffer().cloneFromMediaBuffer(act);
					windowSize = act.getHiddenMediaBuffer().getSize();
					if(windowSize >= 2) { windowSize = 2;}
					act.getPlayer().hiddenResourceCount.set(windowSize);
				} else {
					s = index;
				}
				
				if(mb.getSize() > 0 || s == HIDDEN_MEDIA_SOURCE) {			
					for(int i = 0; i < windowSize; i++) {
						try {
							// This track only decides whether a layout is passed along. prepare
							// itself takes the next track from its buffer on each of the
							// windowSize calls.
							MediaTrack m = s == HIDDEN_MEDIA_SOURCE ? act.getHiddenMediaBuffer().getPlayCurrent() : mb.get(0);
							if(m != null) {
								LayoutBuffer l = null;
								if(Misc.isLayoutMediaType(m.type)) {
									l = (LayoutBuffer) m;
								}
								Preparation.prepare(act, s, i, l);
							}
						} catch (ClassCastException e)  {
							Log.e("kiwi-client",
									"createResources:" + mb.getSize(), e);
						}
					}
				}

				act.hidePDialog();
			}
		}
	}

	private void createDynamicTaskMediaBuffer(ClientActivity act, int index) {
		LogSystem.i("Dynamic task media buffer creation started.");
		// With no tasks, or with a task whose ref_id is 0, the buffer is left as it was.
		if(DynamicTask.tasks == null || DynamicTask.tasks.isEmpty()) { return; }

		DynamicTask.DTask t = DynamicTask.tasks.get(index);
		if(t.ref_id == 0) { return; }
		if(t.ref_type.equalsIgnoreCase("playlist")) {
			recursePlaylistForMedia(act, t.ref_id);
		} else if(t.ref_type.equalsIgnoreCase("layout")) {
			// Layouts reached directly from a task or from content get duration -1. Only layouts
			// nested in playlists take the track's schedule duration.
			recurseLayoutForMedia(act, t.ref_id, -1);
		} else {
			DataSettings.Media m = act.getDataSettings().getMediaById(t.ref_id);
			if(m != null) {
				act.getMediaBuffer().addMedia(new MediaTrack(m.id, m.stretching, m.type, m.savePath, m.title, m.url, m.fName, m.displayDuration, m.volume, m.params), act.getApplicationContext());
			}
		}
	}


	private void createMediaBuffer(ClientActivity act, int source) {
		LogSystem.i("Media buffer creation started for source " + source);
		int id;
		String type;

		if(source == DEFAULT_MEDIA_SOURCE) {
			id = Contents.current_contentId;
		} else {
			id = Contents.hidden_contentId;
		}

		if(source == DEFAULT_MEDIA_SOURCE) {
			type = Contents.current_contentType;
		} else {
			type = Contents.hidden_contentType;
		}

		LogSystem.i("ID of playlist is " + id);
		// A content ID of 0 empties the main buffer instead of filling it.
		if(id == 0) {
			act.getMediaBuffer().reset();
		} else if(type.equalsIgnoreCase("playlist")) {
			recursePlaylistForMedia(act, id);
		} else if(type.equalsIgnoreCase("layout")) {
			recurseLayoutForMedia(act, id, -1);
		} else {
			DataSettings.Media m = act.getDataSettings().getMediaById(id);
			if(m == null) {
				LogSystem.e("Media buffer creation: ERROR - no media!");
			} else {
				act.getMediaBuffer().addMedia(new MediaTrack(m.id, m.stretching, m.type, m.savePath, m.title, m.url, m.fName, m.displayDuration, m.volume, m.params), act.getApplicationContext());
			}
		}
	}
	
	/**
	 * Creates one LayoutBuffer window per layout item. The window index advances for every item,
	 * even one with no resolved reference, so windows stay aligned with layoutItems. Direct media
	 * keep their own duration and volume, while playlist tracks take their schedule values. Every
	 * track carries its item's position and size, and the finished layout is added as a single
	 * entry.
	 */
	private void recurseLayoutForMedia(ClientActivity act, int id, double schedule_duration) {		
		LogSystem.w("recurse LayoutForMedia " + id);
		DataSettings.Layout l = act.getDataSettings().getLayoutById(id);
		if(l == null) { 
			LogSystem.e("Recurse LayoutForMedia: ERROR - no layout!");
		} else {
			LayoutBuffer lb = new LayoutBuffer(l.layoutItems.size());
			DataSettings.Media m;
			int i = 0;
			for(DataSettings.Layout.LayoutItems li : l.layoutItems) {
				if(li.mediaByRefId != null) {
					m = li.mediaByRefId;
					if(m != null) {
						lb.addMedia(new MediaTrack(m.id, m.stretching, m.type, m.savePath, m.title, m.url, m.fName,m.displayDuration, m.volume, li.posX, li.posY, li.width, li.height, m.params), i, act.getApplicationContext());
					}
				} else if(li.playlistByRefId != null) {
					recursePlaylistForMediaInLayout(act, li.playlistByRefId.id, i, li, lb);
				}
				i++;
			}
			lb.duration = schedule_duration;
			lb.title = l.name;
			lb.setBkgColor( l.bgColor );
			lb.setBkgImage( l.bg_mediaRefById );
			act.getMediaBuffer().addMedia(lb, act.getApplicationContext());
		}
	}
	
	/**
	 * Nested playlists are flattened depth-first into the same window l_id, using the geometry of
	 * item li. Layout references inside them are not followed.
	 */
	private void recursePlaylistForMediaInLayout(ClientActivity act, int p_id, int l_id, DataSettings.Layout.LayoutItems li, LayoutBuffer lb) {
		LogSystem.w("recurse PlaylistForMediaInLayout " + p_id);
		DataSettings.Playlist p = act.getDataSettings().getPlaylistById(p_id);
		if(p != null) {
			DataSettings.Media m;
			for(DataSettings.Playlist.Track t : p.tracks){ 
				if(t.mediaByRefId != null) {
					m = t.mediaByRefId;
					if(m != null) {
						lb.addMedia(new MediaTrack( m.id, m.stretching, m.type, m.savePath, m.title, m.url, m.fName, t.schedule_duration, t.schedule_volume, li.posX, li.posY, li.width, li.height, m.params), l_id, act.getApplicationContext());
					}
				} else if(t.playlistByRefId != null) { 
					recursePlaylistForMediaInLayout(act, t.playlistByRefId.id, l_id, li, lb);
				}
			}	
		}
	}
	
	/**
	 * Flattens the playlist depth-first, in track order, into the main buffer using each track's
	 * schedule duration and volume. A nested layout becomes one LayoutBuffer entry.
	 */
	private void recursePlaylistForMedia(ClientActivity act, int id) {
		DataSettings.Playlist p = act.getDataSettings().getPlaylistById(id);
		if(p != null) {
			DataSettings.Media m;
			for(DataSettings.Playlist.Track t : p.tracks){ 
				if(t.mediaByRefId != null) {
					m = t.mediaByRefId;
					if(m != null) {
						act.getMediaBuffer().addMedia(new MediaTrack( m.id, m.stretching, m.type, m.savePath, m.title, m.url, m.fName, t.schedule_duration, t.schedule_volume, m.params), act.getApplicationContext());
					}
				} else if(t.playlistByRefId != null) {
					recursePlaylistForMedia(act, t.playlistByRefId.id);
				} else if(t.layoutByRefId != null) {
					recurseLayoutForMedia(act, t.layoutByRefId.id, t.schedule_duration);
				}
			}	
		}
	}

	
	/**
	 * Resolves each layout item's ref_id into a media or playlist link. Items with any other ref
	 * type keep whatever link they already had.
	 */
	private void pairMediaLayout(ClientActivity act) {
		LogSystem.i("Creating references [media/playlist] - layout");
		DataSettings ds = act.getDataSettings();
		if(ds == null || ds.layouts == null || ds.layouts.isEmpty()) { return; }
		
		for(DataSettings.Layout l : ds.layouts) {
			for(DataSettings.Layout.LayoutItems li : l.layoutItems) {
				if(li.ref_type.equalsIgnoreCase("media")) {
					li.mediaByRefId = ds.getMediaById(li.ref_id);
				} else if(li.ref_type.equalsIgnoreCase("playlist")) { 
					li.playlistByRefId = ds.getPlaylistById(li.ref_id);
				}
			}
		}
	}
	
	private void pairMediaPlaylist(ClientActivity act) {	
		LogSystem.i("Creating references [media/playlist/layout] - playlist");
		DataSettings ds = act.getDataSettings();
		if(ds == null || ds.playlists == null || ds.playlists.isEmpty()) { return; }
		
		for(DataSettings.Playlist p : ds.playlists) {
			for(DataSettings.Playlist.Track t : p.tracks) {
				if(t.ref_type.equalsIgnoreCase("media")) {
					t.mediaByRefId = ds.getMediaById(t.ref_id);
				} else if(t.ref_type.equalsIgnoreCase("playlist")) { 
					t.playlistByRefId = ds.getPlaylistById(t.ref_id);
				} else if(t.ref_type.equalsIgnoreCase("layout")) {
					t.layoutByRefId = ds.getLayoutById(t.ref_id);
				}
			}
		}
	}
	
	private void pairBackgroundMediaLayout(ClientActivity act) {
		LogSystem.i("Creating references background media - layout");
		// The flag is set before the null checks, so pairing is not retried on later calls even
		// when no settings were available.
		pairMedia = true;
		DataSettings ds = act.getDataSettings();
		if(ds == null || ds.layouts == null || ds.layouts.isEmpty()) { return; }
		
		for(DataSettings.Layout l : ds.layouts) {
			DataSettings.Media m = null;
			if(l.bg_ref_type.equalsIgnoreCase("media")) {
				m = ds.getMediaById(l.bg_ref_id);
				
			}
			// Layouts whose background is not a media reference get a null link.
			l.bg_mediaRefById = m;
		}
	}
}
