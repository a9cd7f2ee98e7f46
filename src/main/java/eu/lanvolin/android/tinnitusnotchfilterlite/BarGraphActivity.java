/*
 * Shows the play time of a run of days as one bar per day. onCreate reads the "dates" and
 * "play_times" extras and hands them to BarGraphView, which converts the seconds to minutes once.
 * On each redraw the view draws the bars, a scale label at the top left and a rotated date under
 * each bar. The two arrays are read together by index, so dates needs at least as many entries as
 * play_times.
 */
package eu.lanvolin.android.tinnitusnotchfilterlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

/**
 * Bar graph of the minutes played per day, with the dates under the bars. Its data come as the
 * extras "dates" and "play_times" (seconds) from BarGraphToolbox.
 */
public class BarGraphActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Minutes played per day");
		setContentView(new BarGraphView(this, getIntent().getStringArrayExtra("dates"),
				getIntent().getIntArrayExtra("play_times")));
	}

	static class BarGraphView extends View {

		private static final float MARGIN = 40f;
		private static final float LABEL_HEIGHT = 140f;

		final String[] dates;
		final float[] minutes;
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		BarGraphView(Context context, String[] dates, int[] play_times) {
			super(context);
			this.dates = dates;
			minutes = new float[play_times.length];
			for (int ii = 0; ii < play_times.length; ii++) minutes[ii] = play_times[ii] / 60f;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Starting the maximum at 1 minute keeps the scale from dividing by zero when every
			// day has 0 s, and caps short days: a day with 30 s (0.5 min) among zero days fills
			// half the height.
			float max_minutes = 1f;
			for (float value : minutes) max_minutes = Math.max(max_minutes, value);
			// The bottom LABEL_HEIGHT pixels stay free for the rotated dates; bars grow up from
			// base, and a bar of max_minutes reaches the top margin.
			float height = getHeight() - MARGIN - LABEL_HEIGHT;
			float bar_width = (getWidth() - 2 * MARGIN) / minutes.length;
			float base = MARGIN + height;

			canvas.drawColor(Color.WHITE);
			paint.setColor(Color.BLACK);
			paint.setTextSize(22f);
			canvas.drawText(Math.round(max_minutes) + " min", MARGIN, MARGIN - 10f, paint);
			canvas.drawLine(MARGIN, base, getWidth() - MARGIN, base, paint);
			for (int ii = 0; ii < minutes.length; ii++) {
				float left = MARGIN + ii * bar_width;
				paint.setColor(Color.rgb(0x15, 0x65, 0xC0));
				canvas.drawRect(left + 2f, base - height * minutes[ii] / max_minutes, left + bar_width - 2f, base, paint);
				// the date (month and day) runs downwards under its bar
				paint.setColor(Color.BLACK);
				paint.setTextSize(Math.min(22f, bar_width));
				canvas.save();
				canvas.rotate(90f, left + bar_width / 4, base + 8f);
				// substring(5) drops "yyyy-" from a "yyyy-MM-dd" date, leaving "MM-dd".
				canvas.drawText(dates[ii].substring(5), left + bar_width / 4, base + 8f, paint);
				canvas.restore();
			}
		}
	}

}
