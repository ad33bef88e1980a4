/*
 * Draws an 88-key piano whose lit keys come from a boolean array indexed by MIDI note. ShadeNote
 * can be called from any thread: it sets one entry and schedules a redraw. onDraw paints every
 * white key first and then the black keys over them, so the black keys overlap their neighbours.
 * The view takes the full width but only half the height it is offered.
 */
package com.appspot.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The 88 keys of a piano, MIDI 21 (A0) to 108 (C8), across the full width; a key whose note is on
 * is filled red until its note off.
 */
public class Piano extends View {
	/**
	 * Both bounds are inclusive, and the range holds 52 white and 36 black notes, which is why
	 * onDraw divides the width by 52.
	 */
	private static final int FIRST = 21, LAST = 108;
	/**
	 * Indexed directly by note number, so 128 slots cover every MIDI note, though ShadeNote only
	 * writes 21 to 108; the field is package-private so tests can read it.
	 */
	final boolean[] shaded = new boolean[128];
	private final Paint paint = new Paint();

	public Piano(Context context) {
		super(context);
	}

	/** Called from the reader thread, so it redraws with postInvalidate. */
	public void ShadeNote(int note, boolean on) {
		// Notes outside the piano are ignored and cause no redraw.
		if (note >= FIRST && note <= LAST) {
			shaded[note] = on;
			postInvalidate();
		}
	}

	private static boolean isBlack(int note) {
		// Remainder 0 is C, so 1, 3, 6, 8 and 10 are the sharps: 21 % 12 = 9 is A (white), and 22
		// % 12 = 10 is A sharp (black).
		int n = note % 12;
		return n == 1 || n == 3 || n == 6 || n == 8 || n == 10;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// half the height given, so the ad banner below stays visible
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec) / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float keyWidth = getWidth() / 52f;
		float height = getHeight();
		int white = 0;
		for (int note = FIRST; note <= LAST; note++) {
			if (!isBlack(note)) {
				// white counts the white keys already drawn: note 21 starts at 0 and note 23 at
				// keyWidth.
				float left = white++ * keyWidth;
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(shaded[note] ? Color.RED : Color.WHITE);
				canvas.drawRect(left, 0, left + keyWidth, height, paint);
				// A second pass over the same rectangle outlines it, so adjacent white keys stay
				// apart even when both are red.
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.BLACK);
				canvas.drawRect(left, 0, left + keyWidth, height, paint);
			}
		}
		// black keys over the gap between two white keys, two thirds as wide and 60% as long
		paint.setStyle(Paint.Style.FILL);
		// Reset so white counts the white keys that come before each black note.
		white = 0;
		for (int note = FIRST; note <= LAST; note++) {
			if (isBlack(note)) {
				// The key is centred on the boundary after the white-th white key: for note 22,
				// white is 1, so it spans keyWidth*2/3 to keyWidth*4/3.
				float left = white * keyWidth - keyWidth / 3;
				paint.setColor(shaded[note] ? Color.RED : Color.BLACK);
				canvas.drawRect(left, 0, left + keyWidth * 2 / 3, height * 0.6f, paint);
			} else {
				white++;
			}
		}
	}
}
