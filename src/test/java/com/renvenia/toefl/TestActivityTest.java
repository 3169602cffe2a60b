/*
 * Robolectric tests of the lesson screen, TestActivity. Each test opens the screen through
 * StartLesson.open, which sets the shadow media player's length, waits for the loader thread and
 * leaves StartLesson.player pointing at the newest screen's player. The tests then drive the
 * screen with clicks and main-looper idling, and check views, the player, stored scores and
 * dialogs. Static state outlives a test, so setUp clears the shared database and some tests set or
 * clear other static values themselves.
 */
package com.renvenia.toefl;

import static com.renvenia.toefl.StartLesson.player;
import static com.renvenia.toefl.StartLesson.row;
import static com.renvenia.toefl.StartLesson.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quavilia.AdConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
	/**
	 * Stream URL passed by every open; the playback test compares the player's data source with
	 * it.
	 */
	private static final String AUDIO_SRC = "http://localhost/audio/lesson1_tag";

	@Before
	public void setUp() {
		// Each test has a new app folder; the shared database of an earlier test is closed.
		AppHelper.database = null;
	}

	/**
	 * The score key is "Lesson" plus the lesson, so "1" stores under "Lesson1". The audio is
	 * always 60000 ms long, and the clamping and progress numbers in the player tests depend on
	 * that length.
	 */
	private static ActivityController<TestActivity> open(String lesson, int typeId) throws InterruptedException {
		return StartLesson.open(lesson, typeId, "Lesson" + lesson, AUDIO_SRC, 60000);
	}

	/**
	 * Gives the resource id that the button's current drawable was created from, so a test can
	 * tell which icon is shown, for example btn_play or btn_pause.
	 */
	private static int icon(TestActivity activity, int id) {
		ImageButton button = activity.findViewById(id);
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	/**
	 * performClick runs the listener at once, and idle then runs whatever it posted to the main
	 * thread, such as dialogs and view updates.
	 */
	private static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Moves the main looper's clock forward by ms and runs the tasks that fall due, which also
	 * moves the shadow player's position while it plays.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Returns 0 when the background is not a ColorDrawable, so an option that was never coloured
	 * reads as 0.
	 */
	private static int color(View row, int id) {
		Drawable background = row.findViewById(id).getBackground();
		return (background instanceof ColorDrawable) ? ((ColorDrawable) background).getColor() : 0;
	}

	// Finish, then Yes or No in the "Finish Test" dialog.
	private static void finish(TestActivity activity, int button) {
		click(activity.findViewById(R.id.btnFinish));
		// Takes the most recently shown dialog; the title check makes sure it is the confirmation
		// before a button is pressed.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Finish Test", shadowOf(confirm).getTitle());
		click(confirm.getButton(button));
	}

	/**
	 * The same lesson opened with TypeID 1 and with TypeID 2 gives a different description and
	 * question set: 3 rows against 2.
	 */
	@Test
	public void opensLessonQuestionsFromEitherTable() throws Exception {
		TestActivity activity = open("1", 1).get();
		assertEquals("Listen to a conversation between a student and a librarian.", text(activity.getWindow().getDecorView(), R.id.description));
		ListView list = activity.findViewById(R.id.lstQuestion);
		assertEquals(3, list.getAdapter().getCount());
		View first = row(activity, 0);
		assertEquals("Why does the student go to the library office?", text(first, R.id.question));
		assertEquals("To return a book", text(first, R.id.radioOption1));
		assertEquals("To find a job", text(first, R.id.radioOption4));
		assertEquals("Five dollars", text(row(activity, 1), R.id.radioOption4));

		activity = open("1", 2).get();
		assertEquals("Listen to a conversation between a student and a professor.", text(activity.getWindow().getDecorView(), R.id.description));
		list = activity.findViewById(R.id.lstQuestion);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("What must the student bring?", text(row(activity, 1), R.id.question));
		assertEquals("A note from the doctor", text(row(activity, 1), R.id.radioOption3));
	}

	@Test
	public void toggleSwapsQuestionsAndScript() throws Exception {
		TestActivity activity = open("1", 1).get();
		View list = activity.findViewById(R.id.lstQuestion);
		WebView script = activity.findViewById(R.id.txtScript);
		assertEquals("<html><body> <b>Lesson 1: The Library Card</b><br><br>"
				+ "&nbsp;&nbsp;&nbsp;<b>Woman: </b>Good morning, can I help you?<br>"
				+ "&nbsp;&nbsp;&nbsp;<b>Man: </b>Yes, I lost my library card and I need a new one.<br>"
				+ "&nbsp;&nbsp;&nbsp;<b>Woman: </b>No problem. There is a five-dollar fee for a replacement.<br>"
				+ "&nbsp;&nbsp;&nbsp;<b>Man: </b>That is fine. Can I still borrow books today?<br> </body></html>",
				shadowOf(script).getLastLoadDataWithBaseURL().data);
		// The script is loaded as HTML even while it stays hidden behind the question list.
		assertEquals(View.INVISIBLE, script.getVisibility());

		click(activity.findViewById(R.id.btnToggle));
		assertEquals(View.INVISIBLE, list.getVisibility());
		assertEquals(View.VISIBLE, script.getVisibility());
		// After the toggle the button shows the icon of the view it would switch back to.
		assertEquals(R.drawable.btn_questions, icon(activity, R.id.btnToggle));

		click(activity.findViewById(R.id.btnToggle));
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.INVISIBLE, script.getVisibility());
		assertEquals(R.drawable.btn_script, icon(activity, R.id.btnToggle));
	}

	@Test
	public void finishScoresPicksColoursAndLocksOptions() throws Exception {
		// Lesson 1's correct options: 2, 4, 1. The first pick is right, the second wrong, the third row is left.
		TestActivity activity = open("1", 1).get();
		SharedPreferences scores = activity.getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE);
		click(row(activity, 0).findViewById(R.id.radioOption2));
		click(row(activity, 1).findViewById(R.id.radioOption1));
		View finishButton = activity.findViewById(R.id.btnFinish);

		// With No, nothing is stored, Finish stays enabled and no option gets a colour.
		finish(activity, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(scores.contains("Lesson1"));
		assertTrue(finishButton.isEnabled());
		assertEquals(0, color(row(activity, 0), R.id.radioOption2));

		// With Yes, the score is 1 of 3. The stored value 1 matches 5 × 1 / 3 = 1.67 rounded down.
		// Every row's correct option turns green and a wrong pick turns red, including the row
		// left unanswered. Options are disabled, and Finish is disabled and dimmed to 0.3.
		finish(activity, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Your Score: 1/3", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		assertEquals(1, scores.getInt("Lesson1", -1));
		assertEquals(Color.GREEN, color(row(activity, 0), R.id.radioOption2));
		assertEquals(0, color(row(activity, 0), R.id.radioOption1));
		assertEquals(Color.GREEN, color(row(activity, 1), R.id.radioOption4));
		assertEquals(Color.RED, color(row(activity, 1), R.id.radioOption1));
		assertEquals(Color.GREEN, color(row(activity, 2), R.id.radioOption1));
		assertEquals(0, color(row(activity, 2), R.id.radioOption2));
		assertFalse(row(activity, 2).findViewById(R.id.radioOption2).isEnabled());
		assertFalse(finishButton.isEnabled());
		assertEquals(0.3f, finishButton.getAlpha(), 0);

		// The stored score is scaled to 0..5: 2 of 2 right gives 5.
		activity = open("2", 1).get();
		// The expected 2/2 shows that options 3 and 2 are lesson 2's correct answers.
		click(row(activity, 0).findViewById(R.id.radioOption3));
		click(row(activity, 1).findViewById(R.id.radioOption2));
		finish(activity, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Your Score: 2/2", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		assertEquals(5, scores.getInt("Lesson2", -1));
	}

	@Test
	public void backStopsAudioAndCloses() throws Exception {
		TestActivity activity = open("1", 1).get();
		click(activity.findViewById(R.id.btnBack));
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recreationRestoresAudioPathAndAdFlag() throws Exception {
		String path = AppHelper.audioPath + "saved/";
		AppHelper.audioPath = path;
		AdConfig.disableAds = true;
		// Sets the audio folder and the ad flag before the first screen opens, so its saved state
		// carries these values.
		ActivityController<TestActivity> first = open("1", 1);
		SQLiteDatabase database = AppHelper.database;
		open("2", 1);
		// A second screen keeps the database the first one opened, rather than opening its own.
		assertSame(database, AppHelper.database);

		Bundle saved = new Bundle();
		// The state is saved before the static values are cleared, so the bundle holds the values
		// the screen had.
		first.saveInstanceState(saved);
		// The process ends: its static values are gone.
		AppHelper.audioPath = null;
		AdConfig.disableAds = false;
		AppHelper.database = null;
		TestActivity again = Robolectric.buildActivity(TestActivity.class, first.getIntent()).setup(saved).get();
		StartLesson.waitForLoader();
		assertEquals(path, AppHelper.audioPath);
		assertTrue(AdConfig.disableAds);
		// The database was cleared too, so the recreated screen must open it again to load lesson
		// 1's 3 questions.
		assertEquals(3, ((ListView) again.findViewById(R.id.lstQuestion)).getAdapter().getCount());

		// Closed while its loader still prepares the audio: the loader ends without a crash.
		Object preparing = new Object();
		AtomicReference<Thread> loader = new AtomicReference<>();
		AtomicReference<Throwable> crash = new AtomicReference<>();
		// The test thread holds the monitor. The provider runs on the loader thread when the
		// player prepares, records that thread and its crash handler, then blocks on the same
		// monitor until the test leaves this block. destroy therefore always happens mid-prepare.
		synchronized (preparing) {
			ShadowMediaPlayer.setMediaInfoProvider(source -> {
				Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash.set(e));
				loader.set(Thread.currentThread());
				synchronized (preparing) {
					return new ShadowMediaPlayer.MediaInfo(60000, 0);
				}
			});
			ActivityController<TestActivity> closed = Robolectric.buildActivity(TestActivity.class, first.getIntent()).setup();
			// Waits until the loader thread has reached the provider.
			while (loader.get() == null)
				Thread.sleep(10);
			closed.destroy();
		}
		// Leaving the block lets the provider return. join waits for the loader to end, and idle
		// runs anything it posted to the main thread; an exception there would fail the test here.
		loader.get().join();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(crash.get());
	}

	@Test
	public void playsDownloadedCopyElseStreamElseConnectionError() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TestActivity activity = open("1", 1).get();
		assertTrue(player.isPlaying());
		// Online with no downloaded copy, the player streams from AUDIO_SRC and the play button
		// shows pause.
		assertEquals(DataSource.toDataSource(context, Uri.parse(AUDIO_SRC)), shadowOf(player).getDataSource());
		assertEquals(R.drawable.btn_pause, icon(activity, R.id.btnPlay));

		// A downloaded copy plays first; offline without one, the connection error shows.
		File copy = new File(AppHelper.audioPath, "lesson1.mp3");
		copy.getParentFile().mkdirs();
		copy.createNewFile();
		open("1", 1);
		assertTrue(player.isPlaying());
		assertNull(shadowOf(player).getSourceUri());
		// Deleted so that the next open has no copy.
		copy.delete();

		// With no active network, isOnline is false. The player does not start, and the connection
		// error dialog appears instead.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open("1", 1);
		assertFalse(player.isPlaying());
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Connection Error!", ((TextView) error.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
	}

	@Test
	public void controlsMoveThePlayerAndTheViewsFollow() throws Exception {
		TestActivity activity = open("1", 1).get();
		MediaPlayer mp = player;
		TextView time = activity.findViewById(R.id.dur_current);
		SeekBar bar = activity.findViewById(R.id.progressbar);

		// 5000 ms of playing gives 5 s, shown as "0:05". The bar gives 5000 × 100 / 60000 = 8.33,
		// truncated to 8.
		idle(5000);
		assertEquals("0:05", time.getText().toString());
		assertEquals(8, bar.getProgress());

		click(activity.findViewById(R.id.btnPlay));
		assertFalse(mp.isPlaying());
		assertEquals(R.drawable.btn_play, icon(activity, R.id.btnPlay));
		click(activity.findViewById(R.id.btnPlay));
		assertTrue(mp.isPlaying());
		assertEquals(R.drawable.btn_pause, icon(activity, R.id.btnPlay));

		// back and forward 3 s, clamped to 1 ms and to the length less 1 ms
		int position = mp.getCurrentPosition();
		// From about 5000 ms back 3000 gives 2000. The next step back, to -1000, is clamped to 1,
		// and forward then gives 3001.
		click(activity.findViewById(R.id.btnBackward));
		assertEquals(position - 3000, mp.getCurrentPosition());
		click(activity.findViewById(R.id.btnBackward));
		assertEquals(1, mp.getCurrentPosition());
		click(activity.findViewById(R.id.btnForward));
		assertEquals(3001, mp.getCurrentPosition());
		// setProgress alone does not seek, so the test calls the drag-end callback itself. The 99
		// percent then gives 99 × 60000 / 100 = 59400.
		bar.setProgress(99);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle(0);
		assertEquals(59400, mp.getCurrentPosition());
		// 59400 + 3000 = 62400 passes the length, so the seek is clamped to 59999.
		click(activity.findViewById(R.id.btnForward));
		assertEquals(59999, mp.getCurrentPosition());

		// buffering shows as the bar's secondary progress
		((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers.getField(mp, "mOnBufferingUpdateListener")).onBufferingUpdate(mp, 40);
		assertEquals(40, bar.getSecondaryProgress());

		// One more ms reaches the end of the audio. Playback stops, the icon returns to play and
		// the bar resets to 0; 300 ms later it is still 0.
		idle(1);
		assertFalse(mp.isPlaying());
		assertEquals(R.drawable.btn_play, icon(activity, R.id.btnPlay));
		assertEquals(0, bar.getProgress());
		idle(300);
		assertEquals(0, bar.getProgress());
		click(activity.findViewById(R.id.btnPlay));
		// Playing again from the start, 3100 ms gives 3100 × 100 / 60000 = 5.17, so the bar shows
		// 5.
		idle(3100);
		assertEquals(5, bar.getProgress());
	}

	@Test
	public void buttonsShowPressedStateAndStillClick() throws Exception {
		TestActivity activity = open("1", 1).get();
		ImageButton loop = activity.findViewById(R.id.btnLoop);
		long now = SystemClock.uptimeMillis();
		// ACTION_DOWN darkens the button with a colour filter, and ACTION_UP clears it.
		loop.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertNotNull(loop.getColorFilter());
		loop.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		assertNull(loop.getColorFilter());
		// The view posts its click on ACTION_UP, so idle is needed before the loop state changes.
		// Looping turning on shows the touch was not consumed.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isLooping());
		assertEquals(R.drawable.btn_loop_on, icon(activity, R.id.btnLoop));

		// A second press turns looping off and the icon to btn_loop_off.
		click(activity.findViewById(R.id.btnLoop));
		assertFalse(player.isLooping());
		assertEquals(R.drawable.btn_loop_off, icon(activity, R.id.btnLoop));
	}
}
