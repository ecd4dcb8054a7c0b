/*
 * Rebuilds the player's in-memory catalog from the JSON file kiwi/content/config.json on external
 * storage. start first empties the shared lists, then loads the file into content and calls
 * parseJSON. parseJSON fills the metadata, globalSettings and appSettings sections in turn, and
 * appSettings then chains into dataSettings. Results go into static holder classes and into the
 * activity's DataSettings. Each section re-parses content on its own and catches its own
 * JSONException, so a bad key ends only the rest of that section. Media preview mode skips
 * globalSettings and everything in appSettings after the logs.
 */
package cz.draviria.client.server_communication;

import android.net.Uri;
import android.os.Environment;
import android.os.Message;

import cz.draviria.client.ClientActivity;
import cz.draviria.client.MainHandler;
import cz.draviria.client.configuration.Configuration;
import cz.draviria.client.logs.LogSystem;
import cz.draviria.client.misc.Misc;
import cz.draviria.client.player_config.json.AppSettings;
import cz.draviria.client.player_config.json.Contents;
import cz.draviria.client.player_config.json.DataSettings;
import cz.draviria.client.player_config.json.DynamicTask;
import cz.draviria.client.player_config.json.Fullscreen;
import cz.draviria.client.player_config.json.GlobalResources;
import cz.draviria.client.player_config.json.Logs;
import cz.draviria.client.player_config.json.MetaData;
import cz.draviria.client.player_config.json.StaticTasks;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not thread-safe: it writes shared static lists and fields that clearPersistentData must empty
 * before each run, or the entries would be added twice.
 */
public class ServerCommunication {

	/**
	 * Current content in JSON format
	 */
	public String content = "";
	
	public ServerCommunication() {
		
	}

	/**
	 * Parse JSON object and parse all its properties to corresponded classes
	 */
	public void parseJSON(final ClientActivity act) {
			
			//parse JSON elements to corresponded classes
			parseMetaData();
			// Metadata comes first and appSettings last, because appSettings applies the stream
			// volume and then hands off to parseDataSettings. A failure in one section does not
			// stop the sections after it.
			parseGlobalSettings();
			parseAppSettings(act);
	}
	
	/**
	 * Parse appSettings section in JSON from actual place in buffer 
	 */
	private void parseAppSettings(final ClientActivity act) {
		
		try {
			// If appSettings or player is missing, getJSONObject throws, so this method and
			// parseDataSettings both do nothing beyond logging.
			JSONObject al = new JSONObject(content).getJSONObject("appSettings");
			JSONObject pl = al.getJSONObject("player");
			JSONObject tmp;
			
			tmp = pl.getJSONObject("settings");
			// The opt readers never throw: a missing timeout becomes NaN, missing strings become
			// "" and missing ints become 0.
			AppSettings.timeout = tmp.optDouble("timeout");
			AppSettings.stretching = tmp.optString("stretching");
			AppSettings.volume = tmp.optInt("volume");
			AppSettings.logLevel = tmp.optInt("logLevel");
			AppSettings.transition = tmp.optString("transition");
			AppSettings.mute = tmp.optInt("mute");
			AppSettings.message = tmp.optString("message");
			
			// The volume is applied at once, so a later exception in this method does not undo it.
			Misc.setStreamVolume(act, AppSettings.volume);
			
			Logs ll = new Logs();

			// Entries are appended to the static Logs.logs list, which relies on
			// clearPersistentData having emptied it before this run.
			JSONArray arr = pl.getJSONArray("logs");
			for (int a = 0; a < arr.length(); a++) {
				// Entries that are not objects are skipped, and tmp is reused as the current
				// entry.
				tmp = arr.optJSONObject(a);
				if (tmp != null) {
					Logs.LogData l = ll.new LogData();
					l.name = tmp.optString("name");
					// A log entry without a types or subscriber array throws here, which ends this
					// method before contents, tasks and dataSettings are read.
					JSONArray typ = tmp.getJSONArray("types");
					for (int i = 0; i < typ.length(); i++) {
						l.types.add(typ.optString(i));
					}
					JSONArray arr2 = tmp.getJSONArray("subscriber");
					for (int j = 0; j < arr2.length(); j++) {
						// tmp is overwritten with each subscriber object; the outer log entry has
						// already been read by this point.
						tmp = arr2.optJSONObject(j);
						if (tmp != null) {
							l.subscriber.add(l.new Subscriber(tmp.optString("service"), tmp.optString("channel"), tmp
									.optString("protocol")));
						}
					}
					Logs.logs.add(l);
				}
			}
			
			// In media preview mode the method returns here, so contents, dynamic tasks and
			// dataSettings (including medias) are left unparsed.
			if(Configuration.mediapreviewModeActiveCatalog)
				return;

			tmp = pl.getJSONObject("contents").getJSONObject("current");
				// contentType is required and throws when absent, while contentId falls back to 0.
				Contents.current_contentType = tmp.getString("contentType");
			Contents.current_contentId = tmp.optInt("contentId");
			
			
			tmp = pl.getJSONObject("contents").getJSONObject("hidden");
				Contents.hidden_contentType = tmp.getString("contentType");
			Contents.hidden_contentId = tmp.optInt("contentId");
			
			
			// Dynamic tasks are appended to the static DynamicTask.tasks list in the order they
			// appear in the array.
			JSONArray tas = pl.getJSONObject("tasks").getJSONArray("dynamic");
			for (int a = 0; a < tas.length(); a++) {
				tmp = tas.optJSONObject(a);
				if (tmp != null) {
					DynamicTask.DTask d = new DynamicTask().new DTask();
					d.name = tmp.optString("name");
					d.type = tmp.optString("type");
					d.startTime = tmp.optString("startTime");
					d.endTime = tmp.optString("endTime");
					d.repeat = tmp.optString("repeat");
					d.startAction = tmp.optString("startAction");
					d.endAction = tmp.optString("endAction");
					d.endIteration = tmp.optString("endIteration");
					// Each task needs a ref object with a string type, otherwise the exception
					// stops the whole remaining section.
					d.ref_type = tmp.getJSONObject("ref").getString("type");
					d.ref_id = tmp.getJSONObject("ref").optInt("id");
					
					
					DynamicTask.tasks.add(d);
				}
				
			}
			
			// dataSettings is parsed only after every step above succeeds, because an exception
			// jumps straight to the catch.
			parseDataSettings(act);
		} catch (JSONException e) {
			LogSystem.e("JSONException 1: " + e.getMessage());
		}
	}
	
	/**
	 * Parse dataSettings section in JSON from actual place in buffer
	 */
	private void parseDataSettings(final ClientActivity act) {

		JSONObject tmp = null;
		
		try {
			// content is parsed again from the start, and the path is walked down from appSettings
			// to player to dataSettings.
			JSONObject al = new JSONObject(content).getJSONObject("appSettings");
			JSONObject pl = al.getJSONObject("player");
			JSONObject da = pl.getJSONObject("dataSettings");

			// The activity's own DataSettings object is filled in place, so layouts, playlists and
			// medias become visible to the rest of the client through it.
			DataSettings ds = act.getDataSettings();

			
			JSONArray arr = da.getJSONArray("layouts");
			for (int a = 0; a < arr.length(); a++) {
				tmp = arr.optJSONObject(a);
				if (tmp != null) {
					DataSettings.Layout l = ds.new Layout();
					l.id = tmp.optInt("id");
					l.name = tmp.optString("name");
					l.bgColor = tmp.optString("bgColor");
					l.borders = tmp.optString("borders");
					// bgImage is required but its ref is optional. Without a ref the layout gets
					// id 0 and type "".
					JSONObject tmp1 = tmp.getJSONObject("bgImage").optJSONObject("ref");
					if (tmp1 != null) {
						l.bg_ref_id = tmp1.optInt("id");
						l.bg_ref_type = tmp1.optString("type");
					}else{
						l.bg_ref_id = 0;
						l.bg_ref_type = "";
					}
					JSONArray arr2 = tmp.getJSONArray("layoutItems");
					for (int b = 0; b < arr2.length(); b++) {
						// tmp now points at the item; the layout's own fields were read before
						// this loop.
						tmp = arr2.optJSONObject(b);
						if (tmp != null) {
							DataSettings.Layout.LayoutItems li = l.new LayoutItems();
							// Position, size and ref are required. If one is missing, layouts
							// already added stay in ds, but playlists and medias are not parsed at
							// all.
							li.posX = tmp.getDouble("posX");
							li.posY = tmp.getDouble("posY");
							li.width = tmp.getDouble("width");
							li.height = tmp.getDouble("height");
							li.bgColor = tmp.optString("bgColor");
							li.ref_id = tmp.getJSONObject("ref").getInt("id");
							li.ref_type = tmp.getJSONObject("ref")
									.getString("type");
							l.layoutItems.add(li);
						}
					}
					ds.layouts.add(l);
				}
			}

			
			JSONArray p = da.getJSONArray("playlists");
			for (int a = 0; a < p.length(); a++) {
				tmp = p.optJSONObject(a);
				if (tmp != null) {
					DataSettings.Playlist pi = ds.new Playlist();
					pi.id = tmp.getInt("id");
					pi.name = tmp.getString("name");
					pi.scheduler_type = tmp.getJSONObject("scheduler")
							.optString("type");
					// exclusiveTags, taskPlaylistBreaks and tracks must all be arrays, even when
					// empty.
					JSONArray arr2 = tmp.getJSONArray("exclusiveTags");
					for (int b = 0; b < arr2.length(); b++) {
						pi.exclusiveTags.add(arr2.optString(b));
					}
					arr2 = tmp.getJSONArray("taskPlaylistBreaks");
					for (int b = 0; b < arr2.length(); b++) {
						pi.taskPlaylistBreaks.add(arr2.optString(b));
					}
					arr2 = tmp.getJSONArray("tracks");
					for (int b = 0; b < arr2.length(); b++) {
						tmp = arr2.optJSONObject(b);
						if (tmp != null) {
							DataSettings.Playlist.Track t = pi.new Track();
							t.ref_id = tmp.getJSONObject("ref").getInt("id");
							t.ref_type = tmp.getJSONObject("ref").getString(
									"type");
							// Each track needs a schedule object. A missing duration becomes NaN,
							// and a missing volume, period or priority becomes 0.
							t.schedule_duration = tmp.getJSONObject("schedule")
									.optDouble("duration");
							t.schedule_volume = tmp.getJSONObject("schedule")
									.optInt("volume");
							t.schedule_period = tmp.getJSONObject("schedule")
									.optInt("period");
							t.schedule_priority = tmp.getJSONObject("schedule")
									.optInt("priority");
							JSONArray arr3 = tmp.getJSONArray("mediaPlans");
							for (int c = 0; c < arr3.length(); c++) {
								t.mediaPlans.add(arr3.getJSONObject(c)
										.optString(""));
							}
							pi.tracks.add(t);
						}
					}

					ds.playlists.add(pi);
				}
			}


			arr = da.getJSONArray("medias");
			for (int a = 0; a < arr.length(); a++) {

				tmp = arr.optJSONObject(a);
				if (tmp != null) {
					
					// An unsupported type is logged and skipped with continue before any Media
					// object is built.
					if(Misc.isValidMediaType(tmp.getString("type")) == false)
					{
						LogSystem.e("Unsupported file:"+tmp.getString("name")+" (will not play)! Type: "+tmp.getString("type"));
						continue;
					}

					DataSettings.Media m = ds.new Media();
					m.id = tmp.getInt("id");
					m.title = tmp.getString("name");
					m.displayDuration = tmp.optDouble("displayDuration");
					m.physicalDuration = tmp.optDouble("physicalDuration");
					m.volume = tmp.optInt("volume");
					m.stretching = tmp.optString("stretching");
					m.type = tmp.getString("type");
					m.url = tmp.getString("url");
					// This file name is provisional; parseMediaSavePath replaces it with the
					// URL-decoded name.
					m.fName = new File(m.url).getName();
					// Any failure while reading thumbnailUrl, including a missing key, leaves it
					// as "", and the thumbnail file name is then also "".
					try
					{
						m.thumbnailUrl = tmp.getString("thumbnailUrl");
					}catch(Exception ex)
					{
						m.thumbnailUrl = "";
					}
					if(m.thumbnailUrl.isEmpty())
					{
						m.thumbnailFile = "";
					}else
					{
						m.thumbnailFile = new File(m.thumbnailUrl).getName();
					}
					JSONArray arr2 = tmp.getJSONArray("tags");
					for (int b = 0; b < arr2.length(); b++) {
						m.tags.add(arr2.optString(b));
					}
					// tmp now refers to the params object. The known names fill typed fields, and
					// every other name is stored as a string in m.params.
					tmp = tmp.optJSONObject("params");
					if (tmp != null) {
						JSONArray it = tmp.names();
						if (it != null) {
							for (int c = 0; c < it.length(); c++) {
								String o = (String) it.get(c);

								if (o.equalsIgnoreCase("bitRate"))
									m.params_bitRate = tmp.optInt("bitRate");
								else if (o.equalsIgnoreCase("codec"))
									m.params_codec = tmp.optString("codec");
								else if (o.equalsIgnoreCase("format"))
									m.params_format = tmp.optString("format");
								else if (o.equalsIgnoreCase("hasSound"))
									m.params_hasSound = tmp
											.optBoolean("hasSound");
								else if (o.equalsIgnoreCase("width"))
									m.params_width = tmp.optInt("width");
								else if (o.equalsIgnoreCase("physicalDuration"))
									m.params_physicalDuration = tmp
											.optDouble("physicalDuration");
								else if (o.equalsIgnoreCase("height"))
									m.params_height = tmp.optInt("height");
								else
									m.params.put(o, tmp.getString(o));
							}
						}
					}

					// locate file
					parseMediaSavePath(m);
					
					// The expected local file combines the directory and the name built by
					// parseMediaSavePath.
					File xf = new File(m.savePath,m.fName);
					// A URL whose path segments resolve outside kiwi/content, for example through
					// ".." segments, is logged and skipped.
					if(!isInContentDir(xf))
					{
						LogSystem.e("Invalid media path:"+xf+" (will not play)!");
						continue;
					}
					// && binds tighter than ||, so webpage, Kiwi web and layout types are always
					// kept. Any other type is kept only if its file exists and is readable;
					// missing files are left to the download step.
					if(xf.exists() && xf.canRead() || Misc.isWebpageMediaType(m.type) || Misc.isKiwiWebMediaType(m.type) || Misc.isLayoutMediaType(m.type))
						ds.medias.add(m);
					else
						LogSystem.d("File:"+xf+" is missing (will not play). Download is necessary.");
				}

			}

		} catch (JSONException e) {
			LogSystem.e("JSONException 2: " + e.getMessage());
		}
	}
	
	/**
	 * Check that a file resolves to a location inside the local content folder.
	 */
	private static boolean isInContentDir(File f)
	{
		try {
			// The trailing separator keeps a sibling folder such as kiwi/content2 from passing the
			// prefix test. Canonical paths resolve ".." and symbolic links before the comparison.
			String base = new File(Environment.getExternalStorageDirectory(), "kiwi/content").getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// If a path cannot be resolved, the check treats the file as outside the folder.
			return false;
		}
	}

	/**
	 * Parse external save path and file name from m.url.
	 * @param m input Media object with filled url
	 */
	private void parseMediaSavePath(DataSettings.Media m)
	{
		String url = m.url;
		try {
			 // The URL is decoded before parsing; if the charset were unsupported, the raw URL
			 // would be used instead.
			 url = URLDecoder.decode(m.url,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			url = m.url;
		}
		
		Uri u = Uri.parse(url);
		m.savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/kiwi/content/" + u.getScheme() + "/" + u.getHost();

		List<String>l = u.getPathSegments(); //url decoded path seg.
		// The loop stops before the last segment, which is the file name and is handled separately
		// below.
		for (int i = 0; i < l.size() - 1; i++) {
			m.savePath += "/" + l.get(i);
		}		
		
		// The name is taken from the raw, still-encoded URL and then decoded by itself.
		File f = new File(m.url);
		
		try {
			m.fName = URLDecoder.decode(f.getName(),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			m.fName = f.getName();
		}
	}

	/**
	 * Parse metadata section to corresponding parameters
	 */
	private void parseMetaData() {
		JSONObject tmp = null;
		try {

			// Every metadata field is required. The first one missing stops the rest, while fields
			// assigned before it keep their new values.
			tmp = new JSONObject(content).getJSONObject("metadata");
			MetaData.version = tmp.getString("version");
			MetaData.created = tmp.getString("created");
			MetaData.source = tmp.getString("source");
			MetaData.name = tmp.getString("name");
			MetaData.device = tmp.getString("device");
			MetaData.updateTimeStamp = tmp.getString("updateTimestamp");

		} catch (JSONException e) {
			LogSystem.e("JSONException 3: " + e.getMessage());
		}
	}

	/**
	 * Parse globalSettings section in JSON from actual place in buffer
	 */
	private void parseGlobalSettings() {
		
		//this is not needed if we are in mediapreview mode
		if(Configuration.mediapreviewModeActiveCatalog)
			return;
		
		JSONObject tmp = null;

		try {
			JSONObject obj = new JSONObject(content).getJSONObject("globalSettings");

			JSONObject scr = obj.getJSONObject("screens");
			JSONObject fscr = scr.getJSONObject("fullscreen");
			JSONArray arr = fscr.getJSONArray("regions");
			// parse regions in screens
			for (int a = 0; a < arr.length(); a++) {
				// Each region needs integer posX, posY, width and height values.
				tmp = (JSONObject) arr.opt(a);
				Fullscreen.region.add(new Fullscreen().new Region(tmp
						.getInt("posX"), tmp.getInt("posY"), tmp
						.getInt("width"), tmp.getInt("height")));
			}
			// end of regions

			JSONObject tas = obj.getJSONObject("tasks");
			JSONArray sarr = tas.getJSONArray("static");
			// parse tasks type:static
			for (int a = 0; a < sarr.length(); a++) {
				tmp = sarr.optJSONObject(a);
				if (tmp != null) {

					StaticTasks St = new StaticTasks();
					StaticTasks.STask st = St.new STask();
					st.type = tmp.optString("type");
					st.name = tmp.optString("name");
					
					//special treatment for static taks (volume change)
					boolean bTimeDepend =  st.type.compareToIgnoreCase("volumeChange") == 0?false:true; //this means that task switch its status only by ordering, not by time. 
					
					// For volumeChange tasks bTimeDepend is false, so daysOfWeek is fixed at 127
					// and the action fields are empty. Start and end times are stored as "" but
					// keep the same count as the JSON arrays.
					st.daysOfWeek = bTimeDepend?tmp.optInt("daysOfWeek"):127;  
					st.data = tmp.optString("data");
					st.startAction = bTimeDepend?tmp.optString("startAction"):"";
					st.endAction = bTimeDepend?tmp.optString("endAction"):"";
					st.endIteration = bTimeDepend?tmp.optString("endIteration"):"";

					JSONArray val = tmp.getJSONArray("startTimes");
					for (int b = 0; b < val.length(); b++) {
						st.startTimes.add(bTimeDepend?val.optString(b):"");
					}
					val = tmp.getJSONArray("endTimes");
					for (int c = 0; c < val.length(); c++) {
						st.endTimes.add(bTimeDepend?val.optString(c):"");
					}

					StaticTasks.tasks.add(st);
				}
			}
			// end of static tasks

			JSONArray arr2 = obj.getJSONObject("tasks").getJSONArray("dynamic");
			arr2 = obj.getJSONArray("logs");

			// parse resources section
			JSONObject ldb = obj.getJSONObject("resources");
			// A missing localStorage becomes "" instead of throwing.
			GlobalResources.localStorage = ldb.optString("localStorage");
			arr2 = ldb.getJSONArray("url");
			for (int c = 0; c < arr2.length(); c++) {
				String t = arr2.optString(c);
				// Empty url entries are dropped; the rest are appended to GlobalResources.url.
				if (t.equalsIgnoreCase("") == false)
					GlobalResources.url.add(new String(t));
			}
			// end of resources

		} catch (JSONException e) {
			LogSystem.e("JSONException 4: " + e.getMessage());
		}
	}
	
	/**
	 * Start parser of current catalog
	 */
	public void start(final ClientActivity act)
	{
		// The order matters: clear the old state, load the file, parse it, then notify the
		// activity's handler.
		LogSystem.w("Starting...");
		// clear old buffers
		clearPersistentData(act);
		
		// load JSON catalog file
		content = Misc.loadJSON(Environment.getExternalStorageDirectory() +
				"/kiwi/content/config.json");

		// If the file loads as empty, the method returns with the lists already cleared and no
		// message sent.
		if (content.isEmpty()) { //file is missing or damaged?
			LogSystem.e("Config.json is missing!");
			return;
		}
		
		parseJSON(act);

		// Preview mode only announces the active catalog. Normal mode reports download progress
		// and asks the handler to start downloading media.
		if(Configuration.mediapreviewModeActiveCatalog)
		{
			// notify ClientActivity in media preview mode
			act.getMHandler().sendMessage(Message.obtain(null, MainHandler.SET_ACTIVE_CATALOG_MSG, 0, 0));			
			
		}else
		{							
			// report download progress and notify ClientActivity via Handler
			Misc.sendProgressMsg(act, "download", -1, -1);

			// The message carries no object and zero arguments, and any exception while sending it
			// is swallowed.
			Message msg = Message.obtain(null, MainHandler.START_MEDIA_DOWNLOAD, 0, 0);
			msg.obj = null;
			try {
				act.getMHandler().sendMessage(msg);
			}catch(Exception ex){}
		}
	}

	/**
	 * Clear all previously saved data in persistent cataloge
	 */
	private void clearPersistentData(ClientActivity act)
	{
		// Only the lists are emptied. Scalar fields such as those in AppSettings, MetaData,
		// Contents and GlobalResources.localStorage keep their old values until the next parse
		// overwrites them.
		LogSystem.i("Clear data from last session.");
		act.getDataSettings().layouts.clear();
		act.getDataSettings().playlists.clear();
		act.getDataSettings().medias.clear();
		Fullscreen.region.clear();
		GlobalResources.url.clear();
		Logs.logs.clear();
		StaticTasks.tasks.clear();
		DynamicTask.tasks.clear();
	}
	
}
