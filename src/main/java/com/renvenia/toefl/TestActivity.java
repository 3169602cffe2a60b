/*
 * Runs one listening test: it reads the lesson id, type, score key and audio source from the
 * intent, then loads the questions, answer options and script on a background thread from the
 * database held in AppHelper. Every view change made during loading is posted to the UI thread.
 * The loader then plays the lesson audio from a local file under AppHelper.audioPath if one
 * exists, or streams it when online. One MediaPlayer in mp serves the play, seek, loop and
 * seek-bar controls and the 100 ms progress runnable posted on handler. QuestionAdapter writes
 * each chosen answer back into the question maps in arl, and confirming finish scores them, saves
 * the score and redraws the list with correct and wrong choices marked.
 */
package com.renvenia.toefl;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.renvenia.AppState;
import com.quavilia.AdConfig;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class TestActivity extends AppCompatActivity implements OnCompletionListener, OnBufferingUpdateListener {
	private ImageButton btnBack, btnPlay, btnBackward, btnForward, btnLoop, btnFinish, btnToggle;
	private TextView currentTime, description;
	private ListView lv;
	private QuestionAdapter mAdapter;
	/**
	 * One map per question, holding subQuestion, item_id, answer (option texts in query order),
	 * iCorrect (1-based index of the option flagged correct) and iSelect (1-based chosen option, 0
	 * until one is picked); built on the loader thread, then shared with the adapter.
	 */
	private ArrayList<HashMap<String, Object>> arl = null;
	/**
	 * LessonScore is the shared-preferences key the score is saved under; the last path segment of
	 * audioSrc also names the local audio file.
	 */
	private String audioSrc = null, LessonScore;
	private SeekBar progressBar;
	/**
	 * Created with the activity on the main thread, so mUpdateTimeTask runs on the UI thread.
	 */
	private Handler handler = new Handler();
	private FileInputStream fis = null;
	private Dialog dialog = null;
	/**
	 * Set once the score is submitted; the adapter then disables the options and colours them.
	 */
	private boolean IsAnswered = false;
	/**
	 * Step in milliseconds for the backward and forward buttons, the same unit as MediaPlayer
	 * positions.
	 */
	private int seekTime = 3000;
	/**
	 * count is the number of question rows loaded and is the divisor of the saved score.
	 */
	private int _item_id = 0, _type_id = 0, count = 0;
	private MediaPlayer mp = null;

	//////////////////////////////////////////////////
	// ON-CLICK & ON-STATE-CHANGE EVENT LISTENERS ///
	////////////////////////////////////////////////
	@Override
	public void onBackPressed() {
		mp.stop();
		super.onBackPressed();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		progressBar.setSecondaryProgress(percent);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		btnPlay.setImageResource(R.drawable.btn_play);

		// The updater stops here, else its next run moves the bar back to the end.
		handler.removeCallbacks(mUpdateTimeTask);
		progressBar.setProgress(0);
	}

	///////////////////////
	// INSTANCE METHODS //
	/////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppHelper.currentActivity = this;

		setContentView(R.layout.activity_test);

		// Must run before the loader thread starts, because loadQuestions reads both
		// AppHelper.database and AppHelper.audioPath.
		restoreState(savedInstanceState);

		setRequestedOrientation(AppHelper.getOrientation(this));

		// setup views
		initViews();

		// retrieve intent values to quiz
		Intent inTest = getIntent();
		// A TypeID of 2 selects the question2/answer2 tables; any other value, including the
		// default 1, selects question1/answer1.
		_type_id = inTest.getIntExtra("TypeID", 1);

		_item_id = Integer.parseInt(inTest.getStringExtra("Lesson"));
		LessonScore = inTest.getStringExtra("LessonScore");
		audioSrc = inTest.getStringExtra("AudioSrc");

		dialog = ProgressDialog.show(this, "Loading data", "Please wait...");

		// Loading runs off the main thread, so prepare() in playAudio does not block the UI while
		// the progress dialog is shown.
		new Thread(new Runnable() {
			public void run() {
				loadQuestions();
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		if (mp != null) {
			// Clearing mp after release stops the progress runnable from reposting and makes
			// playAudio return at once.
			mp.release();
			mp = null;
		}

		super.onDestroy();
	}



	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both static values are saved here so restoreState can put them back after the activity
		// is recreated.
		outState.putString("AUDIO_PATH", AppHelper.audioPath);
		outState.putBoolean("DisableAds", AdConfig.disableAds);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private WebView script;

	// setup layout views
	private void initViews() {

		btnBack = findViewById(R.id.btnBack);
		btnPlay = findViewById(R.id.btnPlay);
		btnBackward = findViewById(R.id.btnBackward);
		btnForward = findViewById(R.id.btnForward);
		btnLoop = findViewById(R.id.btnLoop);
		btnFinish = findViewById(R.id.btnFinish);
		btnToggle = findViewById(R.id.btnToggle);

		// main view
		lv = findViewById(R.id.lstQuestion);
		script = findViewById(R.id.txtScript);

		// description view
		currentTime = findViewById(R.id.dur_current);
		description = findViewById(R.id.description);
		progressBar = findViewById(R.id.progressbar);

		// set view states
		btnBack.setOnTouchListener(new AppState());
		// Each button gets its own AppState instance as its touch listener.
		btnPlay.setOnTouchListener(new AppState());
		btnBackward.setOnTouchListener(new AppState());
		btnForward.setOnTouchListener(new AppState());
		btnLoop.setOnTouchListener(new AppState());
		btnFinish.setOnTouchListener(new AppState());
		btnToggle.setOnTouchListener(new AppState());

		// Media Player
		mp = new MediaPlayer();

		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		btnPlay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Pausing leaves the progress updater running; starting schedules it again, since
				// onCompletion removes it.
				if (mp.isPlaying()) {
					if (mp != null) {
						mp.pause();
						btnPlay.setImageResource(R.drawable.btn_play);
					}
				} else {
					if (mp != null) {
						mp.start();
						btnPlay.setImageResource(R.drawable.btn_pause);
						scheduleProgress();
					}
				}
			}
		});

		btnBackward.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mp != null) {
					int currentPosition = mp.getCurrentPosition();

					// Example: at 2000 ms, 2000 - 3000 < 0, so playback seeks to 1 ms; at 5000 ms
					// it seeks to 2000 ms.
					if ((currentPosition - seekTime) < 0) {
						currentPosition = 1;
					} else {
						currentPosition = currentPosition - seekTime;
					}

					mp.seekTo(currentPosition);
				}
			}
		});

		btnForward.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mp != null) {
					int currentPosition = mp.getCurrentPosition();

					// Example: with a duration of 60000 ms and a position of 58000 ms, 61000 >
					// 60000, so playback seeks to 59999, just short of the end.
					if ((currentPosition + seekTime) > mp.getDuration()) {
						currentPosition = mp.getDuration() - 1;
					} else {
						currentPosition = currentPosition + seekTime;
					}

					mp.seekTo(currentPosition);
				}
			}
		});

		btnLoop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mp != null) {
					// Looping is flipped first and then read back to choose the icon, so the icon
					// always shows the player's actual state.
					mp.setLooping(!mp.isLooping());

					if (mp.isLooping()) {
						btnLoop.setImageResource(R.drawable.btn_loop_on);
					} else {
						btnLoop.setImageResource(R.drawable.btn_loop_off);
					}
				}
			}
		});

		btnFinish.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				confirmFinish();
			}
		});

		btnToggle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggleView();
			}
		});

		mp.setOnCompletionListener(this);
		mp.setOnBufferingUpdateListener(this);

		// Seekbar Seek/Drag events
		// ----------------------------------------------------------------------------------------
		progressBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// The updater is stopped during a drag so it does not move the thumb while the
				// user holds it.
				handler.removeCallbacks(mUpdateTimeTask);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				handler.removeCallbacks(mUpdateTimeTask);

				int totalDuration = mp.getDuration();

				// The bar's progress value is converted against the total duration into a playback
				// position to seek to.
				int currentPosition = AppHelper.progressToPosition(seekBar.getProgress(), totalDuration);

				// forward or backward to certain seconds
				mp.seekTo(currentPosition);

				// update progress bar
				scheduleProgress();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});

		// The script view starts hidden so the question list shows first; toggleView swaps the
		// two.
		script.setVisibility(View.INVISIBLE);
	}

	// LoadQuestion: retrieve question lists
	private void loadQuestions() {
		// The lesson id is appended as an int, and the table is chosen by _type_id.
		String strQuery = "SELECT * FROM question1 WHERE item_id = " + _item_id;
		if (_type_id == 2)
			strQuery = "SELECT * FROM question2 WHERE item_id = " + _item_id;

		Cursor cursor = AppHelper.database.rawQuery(strQuery, null);

		// move cursor to first row
		cursor.moveToFirst();
		// get script and description from the first row
		arl = new ArrayList<HashMap<String, Object>>();
		// The first row supplies the script and the DESC text for the whole lesson; it is still
		// read again as a question in the loop below.
		String strScript = cursor.getString(cursor.getColumnIndex("script"));
		final String strDesc = cursor.getString(cursor.getColumnIndex("DESC"));
		runOnUiThread(new Runnable() {
			public void run() {
				description.setText(strDesc);
			}
		});
		// The do-while reads the current row before moving on, so the first row is included, and
		// count grows by one for each row.
		do {
			count++;
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("subQuestion", cursor.getString(cursor.getColumnIndex("content")));
			item.put("item_id", cursor.getString(cursor.getColumnIndex("item_id")));

			String strAnswerQuery = "SELECT * FROM answer1 WHERE question_id = " + cursor.getInt(cursor.getColumnIndex("question_id")) + ";";
			if (_type_id == 2) {
				strAnswerQuery = "SELECT * FROM answer2 WHERE question_id = " + cursor.getInt(cursor.getColumnIndex("question_id")) + ";";
			}
			Cursor cursor1 = AppHelper.database.rawQuery(strAnswerQuery, null);

			// get question parent answers
			cursor1.moveToFirst();
			ArrayList<String> ar = new ArrayList<String>();
			// Options are numbered from 1 in the order the rows come back; if the third row has
			// isCorrect = 1, iCorrect becomes 3. If several rows are flagged, the last one
			// overwrites the earlier ones.
			int iCorrect = 1;
			do {
				String strContent = cursor1.getString(cursor1.getColumnIndex("content"));
				ar.add(strContent);

				if (cursor1.getInt(cursor1.getColumnIndex("isCorrect")) == 1)
					item.put("iCorrect", iCorrect);

				iCorrect++;
			} while (cursor1.moveToNext());
			cursor1.close();

			item.put("answer", ar);
			// 0 marks "not answered" and never equals a stored iCorrect, which starts at 1.
			item.put("iSelect", 0);

			arl.add(item);
		} while (cursor.moveToNext());

		cursor.close();

		// set questions
		runOnUiThread(new Runnable() {
			public void run() {
				// The adapter gets the same arl list, so choices made in the rows land in the maps
				// that submitScore reads.
				mAdapter = new QuestionAdapter(TestActivity.this, R.layout.row_question, arl);
				lv.setAdapter(mAdapter);
			}
		});

		String str = "<html>";
		str += "<body> ";
		// Each "\n\n" pair becomes one newline, so "Title\n\nMan: Hi" splits into ["Title", "Man:
		// Hi"]. A run of three newlines still leaves two, and the empty line between them becomes
		// an indented empty break.
		strScript = strScript.trim().replaceAll("\n\n", "\n");
		String[] lines = strScript.split("\n");
		// The first line is the bold heading, followed by two line breaks.
		str += "<b>" + lines[0] + "</b><br><br>";
		for (int i = 1; i < lines.length; i++) {
			String instr = lines[i].trim();
			// A ": " found at index 1..29 is taken as a speaker label. The "<b>" opened below is
			// closed right after it, e.g. "Man: Hi" becomes "&nbsp;&nbsp;&nbsp;<b>Man:
			// </b>Hi<br>".
			if ((instr.indexOf(": ") > 0) && (instr.indexOf(": ") < 30)) {
				instr = instr.replaceFirst(": ", ": </b>");
				instr = instr.trim();
				str += "&nbsp;&nbsp;&nbsp;<b>" + instr + "<br>";
			} else {
				// Lines without a speaker label are only indented.
				str += "&nbsp;&nbsp;&nbsp;" + instr.trim() + "<br>";
			}
		}
		str += " </body></html>";
		final String strScriptFinal = str;

		runOnUiThread(new Runnable() {
			public void run() {
				script.getSettings().setBuiltInZoomControls(true);
				// setTextZoom exists only from API 14, so older devices keep the default text
				// size.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					script.getSettings().setTextZoom(110);
				}

				// The HTML is loaded as data with no base URL.
				script.loadDataWithBaseURL(null, strScriptFinal, "text/html", "UTF-8", null);
			}
		});

		String[] segments = audioSrc.split("/");
		// Every "_tag" in the last segment becomes ".mp3", e.g. a source ending in "lesson3_tag"
		// gives "lesson3.mp3".
		String localName = segments[segments.length - 1].replaceAll("_tag", ".mp3");

		// The two parts are joined directly, so audioPath must already end with a path separator.
		String path = AppHelper.audioPath + localName;
		File file = new File(path);
		if (file.exists()) {
			// playAudio runs on this loader thread, so the dialog stays up until the audio is
			// prepared and started.
			playAudio(path, true);
		} else {
			if (AppHelper.isOnline(TestActivity.this))
				playAudio(audioSrc, false);
			else {
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog alert = new AlertDialog.Builder(TestActivity.this).create();
						alert.setTitle("Connection Error!");
						alert.setMessage("No internet connectivity detected. Please reconnect and try again.");
						alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {}
								});
						alert.show();
					}
				});
			}
		}

		runOnUiThread(new Runnable() {
			public void run() {
				// This runs after playback has started or failed, and the isShowing check covers a
				// dialog already closed.
				if ((dialog != null) && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}

	// submit Score CallBack: after the test it shows the score (automatic evaluator of answers)
	public void submitScore() {
		// A question scores a point when the chosen option index matches the correct one; an
		// unanswered question (0) never matches.
		int sScore = 0;
		int sCount = arl.size();
		for (int i = 0; i < sCount; i++) {
			HashMap<String, Object> hm = arl.get(i);

			Integer iCorrect = (Integer) hm.get("iCorrect");
			Integer iSelect = (Integer) hm.get("iSelect");

			if (iCorrect == iSelect)
				sScore += 1;
		}
		SharedPreferences settings = getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// The saved value is scaled to 0..5 with integer division, e.g. 7 of 10 correct gives 35 /
		// 10 = 3.
		editor.putInt(LessonScore, (sScore * 5) / count);
		editor.commit();

		if (mp.isPlaying()) {
			if (mp != null) {
				mp.pause();
				btnPlay.setImageResource(R.drawable.btn_play);
			}
		}

		// This is set before notifyDataSetChanged so the redraw shows the rows locked and
		// coloured.
		IsAnswered = true;

		AlertDialog myDialog = new AlertDialog.Builder(TestActivity.this).create();
		myDialog.setCancelable(true);
		String strMessage = "Your Score: " + sScore + "/" + count;
		myDialog.setTitle(strMessage);
		myDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}
		});

		myDialog.show();

		mAdapter.notifyDataSetChanged();
		// Disabling the button lets the score be submitted only once from it; setAlpha needs API
		// 11, so older devices just see the button disabled.
		btnFinish.setEnabled(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			btnFinish.setAlpha(0.3f);
		}
	}

	// toggle view between question list & script view
	public void toggleView() {
		// The list and the script always have opposite visibility, so checking the list alone
		// tells which one is showing.
		if (lv.getVisibility() == View.INVISIBLE) {
			lv.setVisibility(View.VISIBLE);
			script.setVisibility(View.INVISIBLE);
			btnToggle.setImageResource(R.drawable.btn_script);
		} else {
			lv.setVisibility(View.INVISIBLE);
			script.setVisibility(View.VISIBLE);
			btnToggle.setImageResource(R.drawable.btn_questions);
		}
	}

	// update progress bar
	private Runnable mUpdateTimeTask = new Runnable() {
		// This reposts itself every 100 ms; it stops at completion (play starts it again) and once mp
		// has been set to null in onDestroy.
		public void run() {
			if (mp != null) {
				// The time label and the bar are both set from the player's current position and
				// total duration through AppHelper.
				long totalDuration = mp.getDuration();
				long currentDuration = mp.getCurrentPosition();

				// Displaying time completed playing
				currentTime.setText(AppHelper.formatTime(currentDuration));

				// Updating progress bar
				int progress = AppHelper.progressPercent(currentDuration, totalDuration);

				progressBar.setProgress(progress);
				// Repeat every 100 milliseconds
				handler.postDelayed(this, 100);
			}
		}
	};

	public void scheduleProgress() {
		// Removing first keeps only one pending copy, so pressing play repeatedly does not stack
		// several update loops.
		handler.removeCallbacks(mUpdateTimeTask);
		handler.postDelayed(mUpdateTimeTask, 100);
	}

	// restore saved state and open the database
	public void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The static fields are refilled from the bundle only after a recreation; the ad flag
			// falls back to false.
			AppHelper.audioPath = savedInstanceState.getString("AUDIO_PATH");
			AdConfig.disableAds = savedInstanceState.getBoolean("DisableAds", false);
		}

		if (AppHelper.database == null) {
			// The database is opened once and kept in the static AppHelper.database for reuse.
			AppHelper.database = DbOpener.open(this, "Data.db").build();
		}
	}

	// playing audio
	public void playAudio(String path, boolean isLocal) {
		// onDestroy may release the player and clear mp while this runs on the loader thread, so
		// the player is read once; a released one throws IllegalStateException, caught below.
		MediaPlayer mp = this.mp;
		if (mp == null)
			return;
		try {
			// reset returns the player to idle, which it must be in before a new data source is
			// set.
			mp.reset();
			if (isLocal) {
				File file = new File(path);
				fis = new FileInputStream(file);
				FileDescriptor fd = fis.getFD();
				mp.setDataSource(fd);
				// The player keeps its own copy of the descriptor.
				fis.close();
			} else {
				Uri myUri = Uri.parse(path);
				mp.setDataSource(this, myUri);
				// Remote audio is played on the music stream.
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}

			// prepare blocks until the source is ready, including network buffering for a remote
			// URL, which is why this runs on the loader thread.
			mp.prepare();
			mp.start();
			
			runOnUiThread(new Runnable() {
				public void run() {
					btnPlay.setImageResource(R.drawable.btn_pause);
				}
			});

			progressBar.setProgress(0);
			// A max of 100 matches the percent values from onBufferingUpdate and the progress
			// runnable.
			progressBar.setMax(100);

			scheduleProgress(); // Updating progress bar
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(TestActivity.this, "The audio could not be loaded.", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	// confirm to finish
	public void confirmFinish() {
		AlertDialog myDialog = new AlertDialog.Builder(TestActivity.this).create();
		// The dialog cannot be dismissed without a choice; only Yes submits the score.
		myDialog.setCancelable(false);
		myDialog.setTitle("Finish Test");
		myDialog.setMessage("Are you sure to finish the Test?");
		myDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				submitScore();
			}
		});

		myDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}
		});

		myDialog.show();
	}

	//////////////////////////
	// QUESTION ADAPTER //
	//////////////////////
	private class QuestionAdapter extends ArrayAdapter<HashMap<String, Object>> {
		private Context context;
		private int layoutResourceId;
		private ArrayList<HashMap<String, Object>> arl = null;
		private ArrayList<View> m_views;

		class ViewHolder {
			public TextView questionText;
			public RadioButton option1;
			public RadioButton option2;
			public RadioButton option3;
			public RadioButton option4;
		}

		public QuestionAdapter(Context context, int layoutResourceId, ArrayList<HashMap<String, Object>> arl) {
			super(context, layoutResourceId, arl);
			this.arl = arl;
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			m_views = new ArrayList<View>();
		}

		@Override
		public View getView(final int position, View row, ViewGroup parent) {
			View v = null;
			// A row exists only if this position was built before.
			if (m_views.size() >= (position + 1)) v = m_views.get(position);

			// initialize row
			if (v == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				v = inflater.inflate(layoutResourceId, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.questionText = v.findViewById(R.id.question);
				holder.option1 = v.findViewById(R.id.radioOption1);
				holder.option2 = v.findViewById(R.id.radioOption2);
				holder.option3 = v.findViewById(R.id.radioOption3);
				holder.option4 = v.findViewById(R.id.radioOption4);
				// Each radio carries its row position so its listener can find the matching
				// question map.
				holder.option1.setTag(position);
				holder.option2.setTag(position);
				holder.option3.setTag(position);
				holder.option4.setTag(position);
				holder.option1.setChecked(false);
				holder.option2.setChecked(false);
				holder.option3.setChecked(false);
				holder.option4.setChecked(false);
				// Only checks are handled, not unchecks, so iSelect keeps the index of the last
				// option checked.
				holder.option1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						if (isChecked) {
							int position = (Integer) buttonView.getTag();
							HashMap<String, Object> hm = arl.get(position);
							hm.put("iSelect", 1);
						}
					}
				});

				holder.option2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						if (isChecked) {
							int position = (Integer) buttonView.getTag();
							HashMap<String, Object> hm = arl.get(position);
							hm.put("iSelect", 2);
						}
					}
				});
				holder.option3.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						if (isChecked) {
							int position = (Integer) buttonView.getTag();
							HashMap<String, Object> hm = arl.get(position);
							hm.put("iSelect", 3);
						}
					}
				});
				holder.option4.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						if (isChecked) {
							int position = (Integer) buttonView.getTag();
							HashMap<String, Object> hm = arl.get(position);
							hm.put("iSelect", 4);
						}
					}
				});
				v.setTag(holder);
				// The row is stored at its position so later calls return the same view and its
				// checked state.
				m_views.add(position, v);
			}

			HashMap<String, Object> item = arl.get(position);
			if (item == null) return v;

			ViewHolder holder = (ViewHolder) v.getTag();

			if (IsAnswered) {
				holder.option1.setEnabled(false);
				holder.option2.setEnabled(false);
				holder.option3.setEnabled(false);
				holder.option4.setEnabled(false);

				// The correct option is shown in green; if the chosen one differs it is shown in
				// red. An unanswered 0 matches no case, so nothing turns red.
				int iCorrect = (Integer) item.get("iCorrect");

				switch (iCorrect) {
					case 1:
						holder.option1.setBackgroundColor(Color.GREEN);
						break;
					case 2:
						holder.option2.setBackgroundColor(Color.GREEN);
						break;
					case 3:
						holder.option3.setBackgroundColor(Color.GREEN);
						break;
					case 4:
						holder.option4.setBackgroundColor(Color.GREEN);
						break;
				}

				int iSelect = (Integer) item.get("iSelect");

				if (iSelect != (Integer) item.get("iCorrect")) {
					switch (iSelect) {
						case 1:
							holder.option1.setBackgroundColor(Color.RED);
							break;
						case 2:
							holder.option2.setBackgroundColor(Color.RED);
							break;
						case 3:
							holder.option3.setBackgroundColor(Color.RED);
							break;
						case 4:
							holder.option4.setBackgroundColor(Color.RED);
							break;
					}
				}
			}

			// set question parent
			String question = (String) item.get("subQuestion");
			holder.questionText.setText(question.trim());

			// set question parent answers
			ArrayList<String> ar = (ArrayList<String>) item.get("answer");
			if (ar != null) {
				// The four radios take the first four entries of the answer list, in query order.
				holder.option1.setText(ar.get(0));
				holder.option2.setText(ar.get(1));
				holder.option3.setText(ar.get(2));
				holder.option4.setText(ar.get(3));
			}
			return v;
		}
	}
}
