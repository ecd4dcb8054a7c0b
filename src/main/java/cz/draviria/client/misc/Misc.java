package cz.draviria.client.misc;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import cz.draviria.client.ClientActivity;
import cz.draviria.client.MainHandler;
import cz.draviria.client.configuration.Configuration;
import cz.draviria.client.logs.LogSystem;
import cz.draviria.client.media.LayoutBuffer;
import cz.draviria.client.player_config.json.AppSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Misc {

	public final static int UNUSED = -1;
	public final static String KIWI_TAG = "kiwi-client";
	public final static String KIWI_MAIN_DIR = "/kiwi";
	public static final String KIWI_MAIN_SETTINGS = "Settings.xml";
	public final static String KIWI_OFFLINE_CONTENT_SETTINGS = "config.json";
	public final static String KIWI_LOGS_DIR = KIWI_MAIN_DIR + "/logs/";
	public final static String KIWI_CONTENT_DIR = KIWI_MAIN_DIR + "/content/";
	public final static String KIWI_CONTENT_TEMP_DIR = KIWI_MAIN_DIR + "/content-tpm/";
	public final static String KIWI_UPDATE_DIR = KIWI_MAIN_DIR + "/update/";
	public final static String KIWI_CATALOG_DIR = KIWI_MAIN_DIR + "/catalog/";
	/**
	 * Limits for the two sides of an image; shrinkBitmap swaps them to match the image
	 * orientation.
	 */
	private static final int MAX_WIDTH = 1280;
	private static final int MAX_HEIGHT = 960;
	//false when the device runs Android 4.0.4
	public static boolean validAndroidVersion = getAndroidVersion();

	/**
	 * Send progress message
	 */
	public static void sendProgressMsg(ClientActivity act, String msg, int index,
			int src, LayoutBuffer l) {
		Bundle b = new Bundle();
		// The message text itself is the key, stored as a boolean flag.
		b.putBoolean(msg, true);
		b.putInt("index", index);
		b.putInt("source", src);
		b.putInt("layout", l != null ? l.id : 0);
		Message BundleMessage =
				Message.obtain();
		BundleMessage.setData(b);
		BundleMessage.what = MainHandler.PROGRESS_MSG;
		try {
			act.getMHandler().sendMessage(BundleMessage);
		} catch (NullPointerException e1) {
			// Reached when act is null or its handler is null.
			Log.e(KIWI_TAG, "NullPointerException", e1);
			if (act != null) {
				// The activity restarts the application after 1000 ms.
				act.restartApplication(1000L);
			} else {
				try {
					LogSystem.e("Restart the cz.draviria.client / ClientActivity");
					// Without an activity, the client is force-stopped and relaunched through a
					// root shell, so this needs su on the device.
					Runtime
							.getRuntime()
							.exec(new String[] {
									"su",
									"-c",
									"am force-stop cz.draviria.client;am start -S cz.draviria.client/cz.draviria.client.ClientActivity" });
				} catch (Exception eExc) {
					Log.e(KIWI_TAG, "Start error", eExc);
				}
			}
		} catch (Exception e) {
			Log.e(KIWI_TAG, "Exception", e);
			// act is non-null here, since a null act throws NullPointerException and is handled
			// above.
			act.hidePDialog();
		}
	}

	/**
	 * Send progress message
	 */
	public static void sendProgressMsg(ClientActivity act, String msg, int index,
			int src) {
		sendProgressMsg(act, msg, index, src, null);
	}

	/**
	 * Delete file or directory specified by the parameter
	 */
	public static void deleteFile(File f) {
		LogSystem.i("Delete file or directory: " + f);
		if (f.isDirectory()) {
			// Children go first because a directory can only be deleted once it is empty.
			for (File child : f.listFiles()) {
				deleteFile(child);
			}
		}
		f.delete();
	}

	/**
	 * Set the media stream volume scaled by the app volume setting
	 */
	public static void setStreamVolume(ClientActivity act, int v) {
		AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
		int maxV = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC); // maximum music stream volume
		// Both percentages use integer division: app volume 80 and v 50 give vol 40; with maxV 15,
		// resVol is 15*40/100=6.
		int vol = AppSettings.volume * v / 100;
		int resVol = maxV * vol / 100;
		LogSystem.i("setStreamVolume:" + resVol + " max/media/app:" + maxV + "/" + v + "/" + AppSettings.volume);

		// Flags 0 means no volume UI is shown and no sound is played.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, resVol, 0);
	}

	/**
	 * Rename file f to name 'name'
	 */
	public static void renameFile(File f, String name) {
		// name is a full path, not resolved against the directory of f.
		f.renameTo(new File(name));
	}

	/**
	 * Download file
	 */
	public static void downloadFile(final String server, final String name, final String savePath, final String saveName, final CountDownLatch cd) {
		// The download runs on its own thread; cd is counted down exactly once on every path, so a
		// caller waiting on it is always released.
		Runnable r = new Runnable() {
			@Override
			public void run() {

				String srcName = server + name;
				// Only empty when both server and name are empty.
				if (srcName.isEmpty()) {
					LogSystem.w("downloadFile: server + name is empty!");
					cd.countDown();
					return;
				}
				File saveFileName = new File(savePath, saveName);
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					LogSystem.d("Download " + srcName + " started.");
					URL url = new URL(srcName);
					URLConnection c = url.openConnection();

					is = c.getInputStream(); // Get from server

					// The target folder is created only after the connection opened, so an
					// unreachable server leaves no new folders.
					File file = new File(savePath);
					if (!file.exists()) {
						file.mkdirs();
					}
					File outputFile = new File(file, saveName);

					// Any existing file with the same name is overwritten.
					fos = new FileOutputStream(outputFile); // to
																				// local
																				// storage
					int len1 = 0;
					byte[] buffer = new byte[1024];
					while ((len1 = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len1);
					}
					fos.flush();
					fos.close(); // Close local output stream
					is.close(); // Close input from server
				
					LogSystem.v("Download " + server + name + " finished.");

				} catch (ConnectException e) {
					LogSystem.e("Unable to connect to server - internet is probably down.\n" + e.getMessage());
					e.printStackTrace();
					// Removes any partial or older file at the target path.
					saveFileName.delete();
				} catch (IOException e) {
					LogSystem.e("Unable to do IO operations - internet is probably down.\n" + e.getMessage());
					e.printStackTrace();
					saveFileName.delete();
				} catch ( Exception e) {
					LogSystem.e("Unable to download!\n" + e.getMessage());
					e.printStackTrace();
					saveFileName.delete();
				} finally {
					// Closes what a failure left open; closing again after success does nothing.
					try {
						if (fos != null) fos.close();
						if (is != null) is.close();
					} catch (IOException e) {
					}
					cd.countDown();
				}
			}

		};
		(new Thread(r)).start();
	}

	/**
	 * Unzip file from zipFile to location dir
	 */
	public static void unzipFile(String zipFile, String location) {
		int size;
		int BUFFER_SIZE = 2048;
		byte[] buffer = new byte[BUFFER_SIZE];

		LogSystem.w("Unzip file: " + zipFile); 

		try {
			// The trailing slash lets entry names be appended directly.
			if ( !location.endsWith("/") ) {
				location += "/";
			}
			File f = new File(location);
			if (!f.isDirectory()) {
				f.mkdirs();
			}
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), BUFFER_SIZE));
			try {
				// The trailing separator stops a sibling folder whose name merely starts with the
				// same text from passing the check.
				String targetDir = f.getCanonicalPath() + File.separator;
				ZipEntry ze = null;
				while ((ze = zin.getNextEntry()) != null) {
					String path = location + ze.getName();
					File unzipFile = new File(path);

					// skip entries that would end up outside the target directory
					if (!unzipFile.getCanonicalPath().startsWith(targetDir)) {
						// Entries such as "../x" resolve outside targetDir and are skipped without
						// a log entry.
						continue;
					}

					if (ze.isDirectory()) {
						if (!unzipFile.isDirectory()) {
							unzipFile.mkdirs();
						}
					} else {
						// check for and create parent directories if they don't
						// exist
						File parentDir = unzipFile.getParentFile();
						if (null != parentDir) {
							if (!parentDir.isDirectory()) {
								parentDir.mkdirs();
							}
						}

						// unzip the file
						FileOutputStream out = new FileOutputStream(unzipFile, false);
						// Existing files are overwritten, not appended to.
						BufferedOutputStream fout = new BufferedOutputStream(out, BUFFER_SIZE);
						try {
							while ((size = zin.read(buffer, 0, BUFFER_SIZE)) != -1) {
								fout.write(buffer, 0, size);
							}

							zin.closeEntry();
						} finally {
							fout.flush();
							fout.close();
						}
					}
				}
			} finally {
				zin.close();
			}
		} catch (Exception e) {
			// Errors are logged, not thrown; files extracted before the failure remain.
			LogSystem.e("Error during unzipping.");
			Log.e(KIWI_TAG, "Unzip exception", e);
		}
	}

	/**
	 * Return true if the type is a supported image type.
	 */
	public static boolean isImageMediaType(String type) {
		// Comparison ignores case; a null type throws.
		return type.equalsIgnoreCase("image/jpeg")
				|| type.equalsIgnoreCase("image/png")
				|| type.equalsIgnoreCase("image/gif")
				|| type.equalsIgnoreCase("image/bmp");
	}

	/**
	 * Return true is the type is a supported video type.
	 */
	public static boolean isVideoMediaType(String type) {
		return type.equalsIgnoreCase("video/avi")
				|| type.equalsIgnoreCase("video/mpeg")
				|| type.equalsIgnoreCase("video/wmv")
				|| type.equalsIgnoreCase("video/mp4");
	}

	/**
	 * Return true if the type is a supported audio type.
	 */
	public static boolean isAudioMediaType(String type) {
		return type.equalsIgnoreCase("audio/mpeg3"); // nothing else is supported anyway :(
	}

	/**
	 * Return true if the type is a supported webpage type.
	 */
	public static boolean isWebpageMediaType(String type) {
		return type.equalsIgnoreCase("text/html");
	}

	/**
	 * Return true if the type is an embedded Ki-Wi Web app.
	 * Currently, only x-kiwi-web-1 is supported.
	 */
	public static boolean isKiwiWebMediaType(String type) {
		return type.equalsIgnoreCase("application/x-kiwi-web-1");
	}

	/**
	 * Return true if the type is a Ki-Wi layout.
	 */
	public static boolean isLayoutMediaType(String type) {
		return type.equalsIgnoreCase("layout");
	}

	/**
	 * Return true if the mime type is supported by this Ki-Wi version.
	 */
	public static boolean isValidMediaType(String type) {
		return isImageMediaType(type)
				|| isVideoMediaType(type)
				|| isAudioMediaType(type)
				|| isWebpageMediaType(type)
				|| isLayoutMediaType(type)
				|| isKiwiWebMediaType(type);
	}
	
	/**
	 * Resamples image file with maximal dimensions.
	 * 
	 * Same as shrinkBitmap(filename, MAX_WIDTH, MAX_HEIGHT).
	 */
	public static Bitmap shrinkBitmap(String filename) {
		return shrinkBitmap(filename, MAX_WIDTH, MAX_HEIGHT);
	}

	/**
	 * Resamples image file with maximum dimensions width, height.
	 * Will not perform any error checking.
	 */
	public static Bitmap shrinkBitmap(String filename, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
	    // The first pass reads only the image size without decoding pixels.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filename, options);
	    int outHeight = options.outHeight;
		int outWidth = options.outWidth;
		// orient the limits to the image
		int maxWidth;
	    // Landscape uses maxWidth=width and maxHeight=height, portrait swaps the two limits, and a
	    // square image gets height for both.
	    if ( outWidth > outHeight ) {
	    	maxWidth = width;
	    } else {
	    	maxWidth = height;
	    }
		int maxHeight;
	    if ( outHeight > outWidth ) {
	    	maxHeight = width;
	    } else {
	    	maxHeight = height;
	    }
	    int resizeY = (int) Math.ceil( ( (float)outHeight / maxHeight) );
	    int resizeX = (int) Math.ceil( ( (float)outWidth / maxWidth) );

	    // 4000x3000 with limits 1280x960 gives ceil(3.125)=4 on both axes, so the sample size is 4
	    // and the decode is 1000x750. The decoder may round the value down to a power of two.
	    options.inSampleSize = resizeX > resizeY ? resizeX : resizeY;
	    LogSystem.i("Image " + filename + " resampled.");
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFile(filename, options);
	}

	/**
	 * Resamples image file with maximum dimensions width, height if necessary.
	 * Will not perform any error checking.
	 */
	public static Bitmap getShrinkBitmap(String filename, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filename, options);
	    int outHeight = options.outHeight;
		int outWidth = options.outWidth;
		// orient the limits to the image
		int maxWidth;
		if (outWidth > outHeight) {
			maxWidth = width;
		} else {
			maxWidth = height;
		}
		int maxHeight;
		if (outHeight > outWidth) {
			maxHeight = width;
		} else {
			maxHeight = height;
		}
	    int resizeY = (int) Math.ceil( ( (float)outHeight / maxHeight) );
	    int resizeX = (int) Math.ceil( ( (float)outWidth / maxWidth) );
	    
	    // Without this, inSampleSize keeps its default and the image is decoded at full size
	    // before scaling.
	    if (resizeY > 1 || resizeX > 1) {
		    options.inSampleSize = resizeX > resizeY ? resizeX : resizeY;
		    LogSystem.i("Image " + filename + " resampled.");
	    }
	    options.inJustDecodeBounds = false;
	    Bitmap bmp = BitmapFactory.decodeFile(filename, options);
	    // The result is always exactly width x height; aspect ratio is not kept.
	    return Bitmap.createScaledBitmap(bmp, width, height, false);
	}

	/**
	 * Return scaled 1 frame from video as a bitmap, or null when no frame can be extracted.
	 */
	public static Bitmap getVideoPreview(String fname, int width, int height) {
		Bitmap b = Misc.getVideoPreview(fname);
		if (b == null)
			return null;
		return Bitmap.createScaledBitmap(b, width, height, false);
	}
	
	/**
	 * Return the 1st frame from video as a bitmap.
	 */
	public static Bitmap getVideoPreview(String fname) {
		// Returns null if no frame can be extracted.
		return ThumbnailUtils.createVideoThumbnail(
				fname,
				MediaStore.Images.Thumbnails.MINI_KIND);
	}

	/**
	 * Return the uppercase hex SHA-1 hash of the string, or "***" on failure.
	 */
	public static String getSha1Hash(String str) {
		StringBuilder ret = new StringBuilder();
		byte data[];
		try {
			// SHA-1 yields 20 bytes, so the result is 40 characters.
			data = MessageDigest.getInstance("SHA-1").digest(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			return "***";
		} catch (UnsupportedEncodingException e) {
			return "***";
		}
		
		// %02X pads and treats bytes as unsigned: 10 gives "0A" and -1 gives "FF".
		for (byte b : data) ret.append(String.format("%02X", b));
		return ret.toString();
	}

	/**
	 * Initial preparation of directory architecture used by Ki-Wi client.
	 */
	public static void prepareDirectorySystem(ClientActivity act) {
		// create the logs folder
		File sdLogDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
								 + KIWI_LOGS_DIR);
		if (!sdLogDir.exists()) {
			sdLogDir.mkdirs();
		}

		// create the content folder
		File sdContentDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
									 + KIWI_CONTENT_DIR);
		if (!sdContentDir.exists()) {
			sdContentDir.mkdirs();
		}

		// create the temp content folder
		File contentTpmDir = new File(
							Environment.getExternalStorageDirectory().getAbsolutePath()
							+ KIWI_CONTENT_TEMP_DIR);
		if (!contentTpmDir.exists()) {
			contentTpmDir.mkdirs();
		}

		// create the update folder 
		File cacheSdUpdatesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + KIWI_UPDATE_DIR);
		if (!cacheSdUpdatesDir.exists()) {
			cacheSdUpdatesDir.mkdirs();
		}

		// create the catalog folder
		File catalogContentDir = new File(
						Environment.getExternalStorageDirectory().getAbsolutePath()
						+ KIWI_CATALOG_DIR);
		// index.html is written only when the catalog folder is newly made, so an existing one is
		// never overwritten.
		if (!catalogContentDir.exists()) {
			catalogContentDir.mkdirs();
			// create basic html
			File html = new File(catalogContentDir, "index.html");
			String str = "<html><title>Ki-Wi</title><body>Example file</body></html>";
			try {
				FileOutputStream f = new FileOutputStream(html);
				f.write(str.getBytes(), 0, str.length());
				f.flush();
				f.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		
		// Save the default configuration
		File kiwiSettings = new File(Environment.getExternalStorageDirectory()
						+ KIWI_MAIN_DIR + "/" + KIWI_MAIN_SETTINGS);
		// Defaults are stored and the dialog shown only when Settings.xml is missing.
		if (!kiwiSettings.exists() ) {
			Configuration.storeConfiguration(act);
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			// The dialog cannot be cancelled; it closes only through its OK button.
			builder.setTitle("Oznam").setMessage("Vytvoreny default Settings.xml")
									 .setCancelable(false)
									 .setNeutralButton(android.R.string.ok, null);
			AlertDialog showDialog = builder.create();
			showDialog.show();
		}
	}

	/**
	 * Load JSON from file or return an empty string
	 */
	public static String loadJSON(String fileJson) {
		try (BufferedReader bf = new BufferedReader(
					new InputStreamReader(new FileInputStream(fileJson)))) {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = bf.readLine()) != null) {
				// Line breaks are dropped; JSON allows them only as whitespace between tokens.
				sb.append(line);
			}
			return sb.toString();
		} catch (java.io.IOException ex) {
			LogSystem.e("IOException: " + ex.getMessage()); 
		} catch (Exception ex) {
			LogSystem.e("Exception: " + ex.getMessage()); 
		}
		// Any read failure, including a missing file, yields the empty string.
		return "";
	}
	
	/**
	 * Return false when the device runs Android 4.0.4
	 */
	private static boolean getAndroidVersion() {
		// Exact string match, so only release "4.0.4" yields false and "4.0.3" yields true;
		// evaluated once when the class loads.
		return !"4.0.4".equals(Build.VERSION.RELEASE);
	}
}
