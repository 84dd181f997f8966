/*
 * Builds a black frame with a centred vertical column holding a horizontal progress bar and a
 * white percentage label, inset on both sides. Progress calls round the float and show the result
 * on the bar and the label. Success forces the bar to 100 and shows a loaded message. An error
 * only turns the label red and leaves the bar where it stopped.
 */
package org.egret.java.WDESAndroidAS;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The app's loading view, shown by the engine while the game's code package is downloaded and
 * unzipped. The engine finds its three onGameZipUpdate* methods by name.
 */
public class GameLoadingView extends FrameLayout {

	private ProgressBar bar;
	private TextView tv;

	public GameLoadingView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);

		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER);

		bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// The bar's range matches a percent, so a rounded progress value can be set on it
		// directly.
		bar.setMax(100);
		box.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		tv = new TextView(context);
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER);
		tv.setText("0%");
		box.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		// These margins are raw pixels, not density-scaled units.
		params.leftMargin = params.rightMargin = 64;
		addView(box, params);
	}

	/** progress runs from 0 to 100. */
	public void onGameZipUpdateProgress(float progress) {
		// Math.round maps 42.5 to 43. The bar keeps its value within 0 to max, but the label shows
		// the rounded number as is.
		int percent = Math.round(progress);
		bar.setProgress(percent);
		// Resets the colour in case an earlier error turned the label red.
		tv.setTextColor(Color.WHITE);
		tv.setText(percent + "%");
	}

	public void onGameZipUpdateSuccess() {
		bar.setProgress(100);
		tv.setTextColor(Color.WHITE);
		tv.setText("100% loaded");
	}

	public void onGameZipUpdateError() {
		// The bar keeps its last progress value.
		tv.setTextColor(Color.RED);
		tv.setText("Loading failed");
	}
}
