package com.zallalix.boatbeacon;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * A random id made on first use and kept in a file in the app's files dir, so it lasts until the
 * app is uninstalled or its data cleared.
 */
public class Installation {
	static final String INSTALLATION_FILE = "INSTALLATION";

	public static synchronized String id(Context context) {
		File file = new File(context.getFilesDir(), INSTALLATION_FILE);
		try {
			if (!file.exists()) {
				FileOutputStream out = new FileOutputStream(file);
				out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
				out.close();
			}
			return new String(Utils.readFile(file), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
