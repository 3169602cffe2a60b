package com.renvenia.toefl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.util.Locale;

public class AppHelper {
	public static Activity currentActivity = null;
	// Folder of the downloaded lesson audio; restoreState puts it back after the process was ended.
	public static String audioPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.renvenia.toefl/audio/";
	// Data.db, opened once by the first screen that needs it and shared.
	public static SQLiteDatabase database = null;

	// Large screens may turn with the device; phones stay upright.
	public static int getOrientation(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE)
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}

	// milliseconds as m:ss, e.g. 65000 gives "1:05"
	public static String formatTime(long ms) {
		long seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	// position as 0..100 percent of the length
	public static int progressPercent(long current, long total) {
		if (total <= 0)
			return 0;
		return (int) (current * 100 / total);
	}

	// 0..100 percent back to milliseconds of the length
	public static int progressToPosition(int percent, int total) {
		return (int) ((long) percent * total / 100);
	}
}
