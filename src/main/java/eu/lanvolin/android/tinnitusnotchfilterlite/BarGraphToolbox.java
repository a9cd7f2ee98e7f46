package eu.lanvolin.android.tinnitusnotchfilterlite;

import android.content.Context;
import android.content.Intent;

/**
 * Prepares the bar graph of the play time per day.
 */
public class BarGraphToolbox {

	private Context context;

	public BarGraphToolbox(Context context) {
		this.context = context;
	}

	/**
	 * The Intent of the screen that draws one bar per date, its height the minutes played.
	 */
	public Intent plotGraphSimple(String[] dates, int[] play_times) {
		Intent intent = new Intent(context, BarGraphActivity.class);
		intent.putExtra("dates", dates);
		intent.putExtra("play_times", play_times);
		return intent;
	}

}
