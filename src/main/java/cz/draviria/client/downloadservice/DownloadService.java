/*
 * Fetches a player JSON configuration and the media files it lists, then reports through a
 * Messenger whether anything changed. onHandleIntent stages the config at
 * kiwi/content-tpm/config.json and reads it into the shared content field. It compares that text
 * with kiwi/content/config.json, and parseContentDataForMediaDownload turns its medias array into
 * save locations under kiwi/content. downloadFile runs each transfer on the pool and counts a
 * latch down once per call, which onHandleIntent awaits before judging results. While running, the
 * service is the default uncaught exception handler, logging and then passing exceptions on to the
 * handler it replaced.
 */
package cz.draviria.client.downloadservice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import cz.draviria.client.MainHandler;
import cz.draviria.client.logs.LogSystem;
import cz.draviria.client.misc.Misc;
import cz.draviria.client.player_config.json.DataSettings;
import cz.draviria.client.player_config.json.DataSettings.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService  extends IntentService implements Thread.UncaughtExceptionHandler {
	/**
	 * Text of the staged config as last read by readConfig, or empty;
	 * parseContentDataForMediaDownload reads media entries from it, so readConfig must run first.
	 */
	private String content;
	/**
	 * With an unbounded queue the pool never grows past its five core threads, so at most five
	 * downloads run at once and the rest wait in order.
	 */
	private ThreadPoolExecutor threadPool = new ThreadPoolExecutor(5, 6, Long.MAX_VALUE, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	private Thread.UncaughtExceptionHandler previousHandler = null;

	public DownloadService() {
		super("KiwiDownloadService"); 
	}

	public DownloadService(String name) {
		super(name);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	LogSystem.i("KiwiDownloadService"); 
    	
		// Magical exception handling code: this service logs first, then hands on to the handler
		// it replaced.
		if (Thread.getDefaultUncaughtExceptionHandler() != this)
			previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Set on every intent, so a handler that other code installed since the last call is saved
		// as previousHandler and replaced again.
		Thread.setDefaultUncaughtExceptionHandler(DownloadService.this);

		// res stays 0 unless a config was usable; with 0 the message carries the config URL
		// instead of a state.
		int res = 0;
		String state = "?";

		String kiwiDef = intent.getStringExtra("cfgurl");
		LogSystem.w("KiwiDownloadService: " + kiwiDef);

		File contentFile = new File(Environment.getExternalStorageDirectory() + "/kiwi/content-tpm/", "config.json");
		content = "";

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		// true = net is ok;
		// false = no net
		if (checkNetConnection()) {
			// A missing, empty or literal "null" URL means no fetch, and the staged file from an
			// earlier run is used as it is.
			boolean fetch = kiwiDef != null && !kiwiDef.isEmpty() && !kiwiDef.equalsIgnoreCase("null");
			if (fetch) {
				// delete old cfg
				if (contentFile.exists()) {
					// Deleting first lets the existence test after each attempt prove that this
					// attempt wrote the file, since downloadFile creates it only by renaming a
					// complete .part file.
					contentFile.delete();
				} 
				// download / get remote json(cfg)
				int attemts = 3;
				// Up to three tries, each awaited on its own latch; every failed try, the third
				// included, is followed by a 30 second pause that blocks this worker.
				while (attemts > 0) {
					LogSystem.i("Updating json configuration..."); 
					CountDownLatch countDownload = new CountDownLatch(1);
					downloadFile(kiwiDef, "", Environment.getExternalStorageDirectory() +  "/kiwi/content-tpm/", "config.json", countDownload);
					try {
						// An interrupted wait counts as a failed attempt.
						countDownload.await();
						if (contentFile.exists()) {
							break;
						}
					} catch (InterruptedException e) {
						LogSystem.e("updateJSON: " + e.getMessage());
						e.printStackTrace();
					}
					attemts--;
					try {
						Thread.sleep(30 * 1000);
					} catch (InterruptedException e) {
					}  
				}
			} 
			// read remote json(cfg)
			if (contentFile.exists()) {
				readConfig(contentFile); 
			}

			// Without a config URL the staged config, or none, is checked against the one in use.
			// A config URL whose config was not fetched fails, and the caller retries it.
			if (content != null && (!content.isEmpty() || !fetch)) {
				// get actual json
				String temp = readActualConfig();
				// check changes; missing actual json? do update first!
				if (temp == null || temp.isEmpty() || temp.length() != content.length() || !temp.equals(content))  {
					// An absent or empty current config always counts as a change, even when the
					// staged one is empty too.
					state = "diff";
				} else {
					state = "eq";
				}

				// get remote files (banners...)
				ArrayList<Media> l = parseContentDataForMediaDownload();
				// An empty list, from no medias or a parse failure, skips downloading and keeps
				// the state from the config comparison.
				if (l != null && !l.isEmpty()) {
					int size = l.size();
					ArrayList<String> downloading = new ArrayList<String>();
					LogSystem.i("Downloading remote content, " +  size + " files.");
					// Two counts per entry, one for the file and one for its thumbnail; every
					// branch below releases each slot once, directly or through downloadFile's
					// finally block. Example: 3 entries, one missing both files, give 6 counts, 2
					// from downloads and 4 released directly.
					CountDownLatch countDown = new CountDownLatch(size*2);
					for (Media m : l) {
						if (m != null && Misc.isValidMediaType(m.type)) {
							// Webpage media get no local file or thumbnail here, so both slots are
							// released at once.
							if (!Misc.isWebpageMediaType(m.type)) {
								//download file if not exists
								File f = new File(m.savePath + "/" + m.fName);
								if (!f.exists()) {
									downloading.add(m.savePath + "/" + m.fName);
									downloadFile(m.url, "", m.savePath, m.fName, countDown);
									state = "diff";
									try {
										// Spaces out the start of media file downloads by one
										// second; thumbnails are queued without a pause.
										Thread.sleep(1000);
									} catch (InterruptedException e) { } 
								} else {
									countDown.countDown();
								}
								// download thumbnail if not exists...
								if (m.thumbnailFile.isEmpty()) {
									countDown.countDown();
								} else {                 
									File ft = new File(m.savePath + "/" + m.thumbnailFile);
									if (!ft.exists()) {
										downloading.add(m.savePath + "/" + m.thumbnailFile);
										downloadFile(m.thumbnailUrl, "", m.savePath, m.thumbnailFile, countDown);
										state = "diff";
									} else {
										countDown.countDown();
									}
								}
							} else {
								countDown.countDown();
								countDown.countDown();
							}
						} else {
							countDown.countDown();
							countDown.countDown();
						}
					}
					try {
						countDown.await();
					} catch (InterruptedException e) {
						LogSystem.e("InterruptedException:" + e.getMessage());
						e.printStackTrace();
					}
					LogSystem.i("Downloading remote content finished.");
					// check which downloaded files exist
					LogSystem.v("Media file test.");
					int sz = 0; 
					for (String z : downloading) {
						File z2 = new File(z);
						if (z2.exists()) {
							sz++;
							LogSystem.v("YES: " + z);
						} else {
							LogSystem.w("NO:  " + z);
						}
					} 
					// state falls back to "eq" when a queued download is missing, unless all
					// size*2 slots were queued. Example: 3 entries, 4 queued, 3 present: 3 != 4
					// and 6 != 4, so "eq"; with all 4 present it stays "diff".
					if (sz != downloading.size() && (size * 2) != downloading.size()) {
						state = "eq";
					}
					downloading.clear();
					l.clear();
				}
				// Set whenever a config was usable, whatever the downloads did.
				res = -1;
			}
		} else {
			// NO internet reload local files / content
			if (contentFile.exists()) {
				// Offline, a staged config from an earlier run is reported as unchanged, without
				// comparing it to the current one or checking media.
				readConfig(contentFile); 
				if (content != null && !content.isEmpty()) {
					Log.e("kiwi-client", "j");
					state = "eq";
					res = -1;
				}
			}
		}
		
		// Post a message back to the UI
		Bundle extras = intent.getExtras();
		if (extras != null) { 
			Messenger messenger = (Messenger) extras.get("MESSENGER");
			Message msg = Message.obtain();
			msg.what = MainHandler.DOWNLOAD_SERVICE_RESULT;
			msg.arg1 = res;
			// On success obj is "diff" or "eq"; on failure it is the config URL, possibly null.
			msg.obj = res == -1 ? state : kiwiDef;
			try { 
				if (messenger != null) messenger.send(msg);
				else LogSystem.e("Error sending message: MESSENGER is missing");
			} catch (Exception e) {
				LogSystem.e("Exception sending message:" + e.getMessage());
			}
		} 
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The pool is this instance's own; its threads end once their downloads are done.
		threadPool.shutdown();
		// Restored only while this instance is still the default, so a handler installed later by
		// other code stays in place.
		if (Thread.getDefaultUncaughtExceptionHandler() == this)
			Thread.setDefaultUncaughtExceptionHandler(previousHandler);
	}
	 
	private boolean checkNetConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// Only the CONNECTED state counts; connecting, no active network or no
			// ConnectivityManager all give false.
			return (ni != null ? (ni.getState() == NetworkInfo.State.CONNECTED ? true : false) : false);
    	}

		return false;
	}

	private void readConfig(File contentFile) {
		LogSystem.i("read Config: " + contentFile);
		content = Misc.loadJSON(contentFile.toString());
	}

	private String readActualConfig() {
		LogSystem.i("read Actual Config");
		String ret = "";
		File contentFile = new File(Environment.getExternalStorageDirectory() + "/kiwi/content/", "config.json");

		// A missing current config yields an empty string, which onHandleIntent treats as a
		// change.
		if (!contentFile.exists()) {
			return ret;
		}

		ret = Misc.loadJSON(contentFile.toString());
		return ret;
	}

	private ArrayList<Media> parseContentDataForMediaDownload() {
		ArrayList<Media> medias = new ArrayList<Media>();
		if (content != null && !content.isEmpty()) {
			try { 
				// A missing key on this path, or a missing type, name or url in an entry, throws
				// JSONException and ends the loop; entries added before it are still returned.
				final JSONObject data = new JSONObject(content).getJSONObject("appSettings").getJSONObject("player").getJSONObject("dataSettings");
				final DataSettings ds = new DataSettings();  
				Media m;
				JSONObject tmp;
				final JSONArray arr = data.getJSONArray("medias");
				int lx = arr.length();
				for (int i = 0; i < lx; i++) { 
					tmp = arr.optJSONObject(i);
					if (tmp != null) {
						//check valid type
						if (!Misc.isValidMediaType(tmp.getString("type"))) continue;

						m = ds.new Media();
						m.type = tmp.getString("type");
						m.title = tmp.getString("name");
						m.url = tmp.getString("url");
						// thumbnailUrl is optional; getString throws when it is absent, leaving an
						// empty thumbnail that is never downloaded.
						try {
							m.thumbnailUrl = tmp.getString("thumbnailUrl");
						} catch (Exception e) {
							m.thumbnailUrl = "";
						} 
						parseMediaSavePath(m);
						// Folder, file and thumbnail must each resolve inside kiwi/content, so
						// decoded names holding .. segments cannot place files elsewhere.
						if (!isInContentDir(new File(m.savePath))
								|| !isInContentDir(new File(m.savePath, m.fName))
								|| (!m.thumbnailFile.isEmpty() && !isInContentDir(new File(m.savePath, m.thumbnailFile)))) {
							LogSystem.w("Media skipped, save path outside content folder: " + m.url);
							continue;
						}
						medias.add(m);
					}
				}
			} catch (JSONException e) {
				LogSystem.e("JSONException:" + e.getMessage());
			}
		}
		return medias;
	}

	private boolean isInContentDir(File f) {
		try {
			String base = new File(Environment.getExternalStorageDirectory(), "kiwi/content").getCanonicalPath();
			// Appending the separator rejects the base folder itself and siblings such as
			// kiwi/content2 that share its prefix; canonical paths resolve .. before the test.
			return f.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void parseMediaSavePath(Media m) {
		String url = m.url;

		String unescaped;
		try {
			unescaped = URLDecoder.decode(m.url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			unescaped = m.url;
		}

		Uri u = Uri.parse(unescaped);
		// Example: scheme http, host h and path /a/b/c%20d.png, decoded to /a/b/c d.png, give the
		// folder kiwi/content/http/h/a/b; the last segment is left for the file name.
		m.savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/kiwi/content/" + u.getScheme() + "/" + u.getHost();
		
		List<String> l = u.getPathSegments();
		int lx = l.size();
		for (int i = 0; i < lx - 1; i++)
			m.savePath += "/" + l.get(i);

		// The name is taken from the raw URL after its last slash and decoded once, so the example
		// gives fName c d.png.
		File f = new File(url);

		try {
			m.fName = URLDecoder.decode(f.getName(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			m.fName = f.getName();
		}

		if (m.thumbnailUrl.isEmpty()) {
			m.thumbnailFile = "";
		} else {
			// The thumbnail keeps only its name and is saved in the media file's folder, not in
			// one derived from its own URL.
			File ft = new File(m.thumbnailUrl);
			try {
				m.thumbnailFile = URLDecoder.decode(ft.getName(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				m.thumbnailFile = ft.getName();
			}
		}
	}
	


	private void downloadFile(final String server, final String name, final String savePath, final String saveName, final CountDownLatch cd) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// An empty source still counts the latch down, so the waiting caller is not left
				// blocked.
				String srcName = server + name;
				if (srcName.isEmpty()) { 
					LogSystem.w(new StringBuilder("service downloadFile: server + name is empty!").toString());
					cd.countDown();
					return;
				}
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					LogSystem.d("Download " + srcName + " started.");
					URL url = new URL(srcName);
					URLConnection c = url.openConnection();

					if (c != null) {
						is = c.getInputStream();

						File file = new File(savePath);
						if (!file.exists()) file.mkdirs();
						File outputFile = new File(file, saveName);
						// Written under a temporary name, so a file stands under its own name only
						// once it is whole.
						File partFile = new File(file, saveName + ".part");
						fos = new FileOutputStream(partFile);

						byte[] buffer = new byte[1024];
						while (true) {
							int len1 = is.read(buffer);
							if (len1 == -1) {
								//flush() uvolni to, co je v necem projeto OutputStream, aby to bylo pripraveno na zavreni, namapovano do HD. 
								fos.flush();
								fos.close();
								is.close();
								// Only a stream read to its end is renamed; after any exception
								// the .part file stays and is overwritten by the next download of
								// that name.
								partFile.renameTo(outputFile);
								LogSystem.v("Download " + savePath + saveName + " finished.");
								break;
							}
							fos.write(buffer, 0, len1);
						}
					}
				} catch (ConnectException e) {
					LogSystem.e("Unable to connect to server - internet is probably down. " + e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					LogSystem.e("Unable to do IO operations. " + e.getMessage());
					e.printStackTrace();
					// Wait a bit
					try {
						// Delays the countdown in finally by a second; ConnectException is caught
						// above and skips this pause.
						Thread.sleep(1000);
					} catch (InterruptedException e2) {	} 
				} catch (Exception e) {
					LogSystem.e("Unable to download! " + e.getMessage());
					e.printStackTrace();
				} finally {
					// Closes what a failure left open; closing again after success does nothing.
					try {
						if (fos != null) fos.close();
						if (is != null) is.close();
					} catch (IOException e) {
					}
					// Runs once per task on every path past the empty-source check, which the
					// latch counts in onHandleIntent rely on.
					cd.countDown();
				}
			}
		};
		
		threadPool.execute(r);
	}
	
	/**
	 * Logs the stack trace of an uncaught exception to the log file, then hands it on to the handler
	 * this service replaced.
	 * @param thread
	 * @param e
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		Log.e("KiwiDownload", "uncaughtException", e);
		SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss.SSS",Locale.getDefault());
		String tim = tf.format(new Date());
		StackTraceElement[] el = e.getStackTrace();
		// Every frame gets the same timestamp, and only the frames of e itself are written, not
		// those of its causes.
		for (int i = 0, lx = el.length; i < lx; ++i) {
			LogSystem.log2File("UncaughtException: " + tim + " " + el[i].getFileName() + " " + el[i].getClassName() +  " " + el[i].getMethodName() + ", line number " + el[i].getLineNumber() + "\n");
		}
		e.printStackTrace();
		// With no captured handler the exception ends here after logging.
		if (previousHandler != null)
			previousHandler.uncaughtException(thread, e);
	}
}
