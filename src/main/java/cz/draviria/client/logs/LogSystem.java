/*
 * Sends each message to the Android log under one tag and, for file logging, appends a timestamped
 * line to a daily file on external storage. The level methods build the line on the calling thread
 * and hand it to a background task, which calls the synchronized file writer, so disk writes stay
 * off the caller's thread and never interleave. Info, verbose and warning lines reach the file
 * only when Configuration.logEnabled is set, while error and debug lines always do.
 */
package cz.draviria.client.logs;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import cz.draviria.client.configuration.Configuration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogSystem {

	private static final String	    TAG	= "kiwi-client";
	/**
	 * Holds the path of the last file written; it is rebuilt on every write, so a write after
	 * midnight goes to the new day's file.
	 */
	private static String			path = "";
	public static final SimpleDateFormat	df	= new SimpleDateFormat(
														"yyyy-MM-dd",
														Locale.getDefault());
	private static final SimpleDateFormat	tf	= new SimpleDateFormat(
														"HH:mm:ss.SSS",
														Locale.getDefault());


	public static void i(String msg) {
		Log.i(TAG, msg);
		if (Configuration.logEnabled) {
			log2File(TYPE.INFO, msg);
		}
	}

	public static void v(String msg) {
		Log.v(TAG, msg);
		if (Configuration.logEnabled) {
			log2File(TYPE.VERBOSE, msg);
		}
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
		if (Configuration.logEnabled) {
			log2File(TYPE.WARNING, msg);
		}
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
		log2File(TYPE.ERROR, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
		log2File(TYPE.DEBUG, msg);
	}

	/**
	 * Appends msg as is, with no added newline, to the file named by today's date, creating the
	 * logs directory first if it is missing. I/O and other failures are only logged, so a failed
	 * write drops the line.
	 */
	public static synchronized void log2File(String msg) {
		
		String dat = df.format(new Date());
		
		File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/kiwi/logs/");
		if (!f.exists()) {
			f.mkdirs();
		}
		path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/kiwi/logs/" + dat;
		
		try (FileWriter fw = new FileWriter(path, true);
				BufferedWriter bw = new BufferedWriter(fw, msg.length())) {
			bw.write(msg);
			bw.flush();
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
			e.printStackTrace();
		}
	}
	
	private static void log2File(TYPE type, String msg) {
		String tim;
		// tf is shared by every logging thread, and SimpleDateFormat is not thread-safe.
		synchronized (tf) {
			tim = tf.format(new Date());
		}
		String strInfo;
		switch (type) {
		case INFO:
			strInfo = "INFO    - ";
			break;
		case WARNING:
			strInfo = "WARNING - ";
			break;
		case ERROR:
			strInfo = "ERROR   - ";
			break;
		case DEBUG:
			strInfo = "DEBUG   - ";
			break;
		case VERBOSE:
			strInfo = "VERBOSE - ";
			break;
		default:
			strInfo = "DEBUG   - ";
			break;
		}
		// Each prefix is padded to ten characters so the time column lines up, e.g. an error at
		// 14:03:07.250 gives "ERROR   - 14:03:07.250", a tab, the message and a newline.
		strInfo += tim + "\t" + msg + "\n";
		new PostToLog().execute(strInfo);
	}
	
	static class PostToLog extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... content) {
			try {
				log2File(content[0]);
				return content[0];
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
				return "Failed to post";
			}
		}
	}
	

	private enum TYPE {
		INFO, WARNING, ERROR, DEBUG, VERBOSE
	}

}
