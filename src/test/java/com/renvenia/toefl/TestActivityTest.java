package com.renvenia.toefl;

import static com.renvenia.toefl.StartLesson.open;
import static com.renvenia.toefl.StartLesson.row;
import static com.renvenia.toefl.StartLesson.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
	private static final String AUDIO_SRC = "http://localhost/audio/lesson1_tag";

	@Before
	public void setUp() {
		// Each test has a new app folder; the shared database of an earlier test is closed.
		AppHelper.database = null;
	}

	private TestActivity open(String lesson, int typeId) throws InterruptedException {
		return StartLesson.open(lesson, typeId, "Lesson" + lesson, AUDIO_SRC, 60000).get();
	}

	@Test
	public void opensLessonQuestionsFromEitherTable() throws Exception {
		TestActivity activity = open("1", 1);
		assertEquals("Listen to a conversation between a student and a librarian.", text(activity.getWindow().getDecorView(), R.id.description));
		ListView list = activity.findViewById(R.id.lstQuestion);
		assertEquals(3, list.getAdapter().getCount());
		View first = row(activity, 0);
		assertEquals("Why does the student go to the library office?", text(first, R.id.question));
		assertEquals("To return a book", text(first, R.id.radioOption1));
		assertEquals("To find a job", text(first, R.id.radioOption4));
		assertEquals("Five dollars", text(row(activity, 1), R.id.radioOption4));

		activity = open("1", 2);
		assertEquals("Listen to a conversation between a student and a professor.", text(activity.getWindow().getDecorView(), R.id.description));
		list = activity.findViewById(R.id.lstQuestion);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("What must the student bring?", text(row(activity, 1), R.id.question));
		assertEquals("A note from the doctor", text(row(activity, 1), R.id.radioOption3));
	}
}
