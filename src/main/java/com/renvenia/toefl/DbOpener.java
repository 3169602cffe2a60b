/*
 * Gives a read-only SQLiteDatabase for a database file that ships in assets. open only stores the
 * context and the name. build copies the asset to the app's database path when no file exists
 * there, then opens that copy read-only, so later calls reuse the earlier copy.
 */
package com.renvenia.toefl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Opens a database that ships in assets, copying it into the app's database folder on first open.
public class DbOpener {
	private Context context;
	private String name;

	private DbOpener(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	public static DbOpener open(Context context, String name) {
		return new DbOpener(context, name);
	}

	public SQLiteDatabase build() {
		File file = context.getDatabasePath(name);
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			} catch (IOException e) {
				// Removes a partly written copy, so the next build copies the asset again instead
				// of finding a file and opening it truncated.
				file.delete();
				throw new RuntimeException("Cannot copy " + name + " from assets", e);
			}
		}
		return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
	}
}
