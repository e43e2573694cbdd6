/*
 * Vertical A–Z plus "#" index bar. onDraw spaces the 27 letters down the view and highlights
 * selectedIndex. dispatchTouchEvent turns the touch height into a letter index and reports changes
 * through OnTouchingLetterChangedListener, and setBar lets code highlight a letter directly.
 */
package com.eltario.teamcall.ui.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 首字母索引条
 */
public class FirstLetterListView extends View {
	final String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	/**
	 * -1 means no letter is highlighted.
	 */
	int selectedIndex = -1;
	final Paint paint = new Paint();
	boolean touching = false;
	private int verticalPadding;
	private int textSize;

	public FirstLetterListView(Context context) {
		super(context);
		// The 80dp vertical padding and 12sp text size are converted to pixels once per instance.
		// Each constructor repeats this step.
		verticalPadding = dpToPx(80, context);
		textSize = spToPx(12, context);
	}

	private int dpToPx(float dp, Context context) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel. Example: 80dp at density 2.0
		// gives 160px.
		return (int) (dp * scale + 0.5f);
	}

	public static int spToPx(float sp, Context context) {
		// Uses scaledDensity so the text follows the user's font-size setting.
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (sp * scaledDensity + 0.5f);
	}

	public FirstLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		verticalPadding = dpToPx(80, context);
		textSize = spToPx(12, context);
	}

	public FirstLetterListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		verticalPadding = dpToPx(80, context);
		textSize = spToPx(12, context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		try {
			int height = getHeight();
			int width = getWidth();
			// Splits the height minus padding into one slot per letter and spreads the padding
			// evenly between letters. Example: height 1000 and padding 160 give slots of 31 and
			// gaps of 5.
			int singleHeight = (height - verticalPadding) / letters.length;
			int padding = verticalPadding / letters.length;
			for (int i = 0; i < letters.length; i++) {
				paint.setColor(Color.parseColor("#565656"));
				paint.setTypeface(Typeface.DEFAULT);
				paint.setTextSize(textSize);
				paint.setAntiAlias(true);
				if (i == selectedIndex) {
					paint.setColor(Color.parseColor("#794CFF"));
					paint.setFakeBoldText(true);
				}

				// Centers each letter horizontally, then shifts it left by the per-letter gap.
				float xPos = width / 2 - paint.measureText(letters[i]) / 2 - padding;
				
				// Baseline for letter i is (i+1)*(slot+gap). In the example, "A" sits at 36 and
				// "#" at 972.
				canvas.drawText(letters[i], xPos, (i + 1) * singleHeight + (i + 1) * padding, paint);

				// Resetting clears the bold and highlight color so they don't leak into the next
				// letter.
				paint.reset();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		try {
			final int action = event.getAction();
			final float y = event.getY();
			final int oldSelectedIndex = selectedIndex;
			final OnTouchingLetterChangedListener listener = this.listener;
			// Maps y across the full height to 0..26. Example: y 500 of 1000 gives 13, which is
			// "N". Truncation sends small negative ratios to 0.
			final int touchedIndex = (int) (y / getHeight() * letters.length);

			switch (action) {
				case MotionEvent.ACTION_UP:
					touching = false;
					break;
	
				case MotionEvent.ACTION_DOWN:
					touching = true;
					// The selection only changes when a listener is set and the index is in range.
					// Without a listener, nothing is highlighted.
					if (oldSelectedIndex != touchedIndex) {
						if (listener != null) {
							if (touchedIndex >= 0 && touchedIndex < letters.length) {
								listener.onLetterChanged(letters[touchedIndex]);
								selectedIndex = touchedIndex;
								invalidate();
							}
						}
					}
					break;
	
				case MotionEvent.ACTION_MOVE:
					if (oldSelectedIndex != touchedIndex) {
						if (listener != null) {
							if (touchedIndex >= 0 && touchedIndex < letters.length) {
								listener.onLetterChanged(letters[touchedIndex]);
								selectedIndex = touchedIndex;
								invalidate();
							}
						}
					}
					break;
	
				default:
					break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns true for every event, so the bar consumes all touches and they never reach
		// onTouchEvent.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	OnTouchingLetterChangedListener listener;

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.listener = onTouchingLetterChangedListener;
	}

	public void setBar(String s) {
		try {
			if (1 > letters.length)
				return;
			for (int i = 0; i < letters.length; i++) {
				// Exact string match, so only an upper-case letter or "#" selects anything. A null
				// s throws inside the try and is only printed.
				if (s.equals(letters[i])) {
					selectedIndex = i;
					invalidate();
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface OnTouchingLetterChangedListener {
		void onLetterChanged(String s);
	}

}
