package com.renvenia.toefl;

import static com.renvenia.toefl.StartLesson.open;
import static com.renvenia.toefl.StartLesson.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private static final String AUDIO_SRC = "http://localhost/audio/lesson1_tag";

	@Before
	public void setUp() {
		AppHelper.database = null;
	}

	private static int icon(TestActivity activity, int id) {
		ImageButton button = activity.findViewById(id);
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	private static void click(TestActivity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playsDownloadedCopyElseStreamElseConnectionError() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TestActivity activity = open("1", 1, "Lesson1", AUDIO_SRC, 60000).get();
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(context, Uri.parse(AUDIO_SRC)), shadowOf(player).getDataSource());
		assertEquals(2131231150, icon(activity, R.id.btnPlay));

		// A downloaded copy plays first; offline without one, the connection error shows.
		File copy = new File(AppHelper.audioPath, "lesson1.mp3");
		copy.getParentFile().mkdirs();
		copy.createNewFile();
		open("1", 1, "Lesson1", AUDIO_SRC, 60000);
		assertTrue(player.isPlaying());
		assertNull(shadowOf(player).getSourceUri());
		copy.delete();

		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open("1", 1, "Lesson1", AUDIO_SRC, 60000);
		assertFalse(player.isPlaying());
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Connection Error!", ((TextView) error.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
	}

	@Test
	public void controlsMoveThePlayerAndTheViewsFollow() throws Exception {
		TestActivity activity = open("1", 1, "Lesson1", AUDIO_SRC, 60000).get();
		MediaPlayer mp = player;
		TextView time = activity.findViewById(R.id.dur_current);
		SeekBar bar = activity.findViewById(R.id.progressbar);

		idle(5000);
		assertEquals("0:05", time.getText().toString());
		assertEquals(8, bar.getProgress());

		click(activity, R.id.btnPlay);
		assertFalse(mp.isPlaying());
		assertEquals(2131231154, icon(activity, R.id.btnPlay));
		click(activity, R.id.btnPlay);
		assertTrue(mp.isPlaying());
		assertEquals(2131231150, icon(activity, R.id.btnPlay));

		// back and forward 3 s, clamped to 1 ms and to the length less 1 ms
		int position = mp.getCurrentPosition();
		click(activity, R.id.btnBackward);
		assertEquals(position - 3000, mp.getCurrentPosition());
		click(activity, R.id.btnBackward);
		assertEquals(1, mp.getCurrentPosition());
		click(activity, R.id.btnForward);
		assertEquals(3001, mp.getCurrentPosition());
		bar.setProgress(99);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle(0);
		assertEquals(59400, mp.getCurrentPosition());
		click(activity, R.id.btnForward);
		assertEquals(59999, mp.getCurrentPosition());

		// buffering shows as the bar's secondary progress
		((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers.getField(mp, "mOnBufferingUpdateListener")).onBufferingUpdate(mp, 40);
		assertEquals(40, bar.getSecondaryProgress());

		idle(1);
		assertFalse(mp.isPlaying());
		assertEquals(2131231154, icon(activity, R.id.btnPlay));
		assertEquals(0, bar.getProgress());
		idle(300);
		assertEquals(0, bar.getProgress());
		click(activity, R.id.btnPlay);
		idle(3100);
		assertEquals(5, bar.getProgress());
	}

	@Test
	public void buttonsShowPressedStateAndStillClick() throws Exception {
		TestActivity activity = open("1", 1, "Lesson1", AUDIO_SRC, 60000).get();
		ImageButton loop = activity.findViewById(R.id.btnLoop);
		long now = SystemClock.uptimeMillis();
		loop.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertNotNull(loop.getColorFilter());
		loop.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		assertNull(loop.getColorFilter());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isLooping());
		assertEquals(2131231058, icon(activity, R.id.btnLoop));

		click(activity, R.id.btnLoop);
		assertFalse(player.isLooping());
		assertEquals(2131231057, icon(activity, R.id.btnLoop));
	}
}
