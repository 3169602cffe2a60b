package com.renvenia.toefl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

// The start: Robolectric hosts TestActivity, and this class does the host's part. It sends the Intent
// that the lesson list sends, gives the media player the audio's length (the device's part), lets the
// loader finish and prints what the screen shows. README names its -D properties.
@RunWith(RobolectricTestRunner.class)
public class StartLesson {
	static MediaPlayer player;

	// Opens the screen as the lesson list does and waits for the loader thread to finish.
	static ActivityController<TestActivity> open(String lesson, int typeId, String lessonScore, String audioSrc, int length) throws InterruptedException {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(length, 0));
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestActivity.class)
				.putExtra("Lesson", lesson).putExtra("TypeID", typeId)
				.putExtra("LessonScore", lessonScore).putExtra("AudioSrc", audioSrc);
		ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class, intent).setup();
		waitForLoader();
		return controller;
	}

	// The loader thread's last step dismisses the loading dialog on the main thread.
	static void waitForLoader() throws InterruptedException {
		Dialog loading = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog)
				loading = dialog;
		for (int i = 0; i < 1000 && loading.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (loading.isShowing())
			throw new IllegalStateException("the lesson did not load");
	}

	static View row(TestActivity activity, int position) {
		ListView list = activity.findViewById(R.id.lstQuestion);
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void start() throws InterruptedException {
		TestActivity activity = open(System.getProperty("lesson", "1"), Integer.getInteger("typeId", 1),
				System.getProperty("lessonScore", "Lesson1"), System.getProperty("audioSrc", "http://localhost/audio/lesson1_tag"),
				Integer.getInteger("length", 60000)).get();
		System.out.println(text(activity.getWindow().getDecorView(), R.id.description));
		ListView list = activity.findViewById(R.id.lstQuestion);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(activity, i);
			System.out.println((i + 1) + ". " + text(row, R.id.question));
			int[] options = {R.id.radioOption1, R.id.radioOption2, R.id.radioOption3, R.id.radioOption4};
			for (int option : options)
				System.out.println("   ( ) " + text(row, option));
		}
		System.out.println("Audio: " + (player.isPlaying() ? "playing " : "not playing ") + AppHelper.formatTime(player.getDuration()));
	}
}
