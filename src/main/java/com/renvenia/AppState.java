package com.renvenia;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;

// Shows an image button as pressed (darkened) while it is touched. It never consumes the event, so
// the button's click still goes through.
public class AppState implements OnTouchListener {
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView image = (ImageView) v;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				image.setColorFilter(Color.argb(100, 0, 0, 0));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				image.clearColorFilter();
				break;
		}
		return false;
	}
}
