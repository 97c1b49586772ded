package com.zallalix.boatbeacon;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * android.util.Log that also keeps the lines in a file in the app's files dir, so they can be
 * mailed from the help screen.
 */
public class EPLog {
	static final String LOG_FILE = "eplog.txt";
	// Past this size the file is started afresh.
	static final long MAX_LOG_BYTES = 512 * 1024;

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
		append("I", tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
		append("D", tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
		append("E", tag, msg);
	}

	/**
	 * Attaches the log file to a mail intent. The mail app cannot read the app's own files, so a
	 * copy in the app's external cache is attached when there is one.
	 */
	public static synchronized void addLogsToIntent(Context context, Intent intent) {
		File file = logFile(context);
		if (!file.exists()) return;
		File dir = context.getExternalCacheDir();
		if (dir != null) {
			File copy = new File(dir, LOG_FILE);
			try {
				InputStream in = new FileInputStream(file);
				try {
					OutputStream out = new FileOutputStream(copy);
					try {
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) > 0; ) {
							out.write(buffer, 0, n);
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
				file = copy;
			} catch (IOException e) {
				Log.w("EPLog", "cannot copy " + file + ": " + e.getMessage());
			}
		}
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
	}

	private static File logFile(Context context) {
		return new File(context.getFilesDir(), LOG_FILE);
	}

	private static synchronized void append(String level, String tag, String msg) {
		Application app = ActivityThread.currentApplication();
		if (app == null) return;
		File file = logFile(app);
		try {
			FileWriter writer = new FileWriter(file, file.length() < MAX_LOG_BYTES);
			try {
				writer.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
						+ " " + level + "/" + tag + ": " + msg + "\n");
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			Log.w("EPLog", "cannot write " + file + ": " + e.getMessage());
		}
	}
}
