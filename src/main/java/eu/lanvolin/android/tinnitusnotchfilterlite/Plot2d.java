/*
 * Draws a single curve of yvalues against xvalues, mapping the finite range of each onto the view
 * minus a fixed margin, with y growing upward. onDraw recomputes both ranges on every call, draws
 * the optional axes with their Hz and dB labels, then joins the points in array order into one
 * path. The two arrays are indexed together, so yvalues needs at least as many entries as xvalues.
 */
package eu.lanvolin.android.tinnitusnotchfilterlite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * A view that draws y over x as a line, scaled to the view's size. With axes other than 0 it also
 * draws both axes, labelled with the smallest and largest x and y.
 */
public class Plot2d extends View {

	private static final float MARGIN = 60f;

	private float[] xvalues;
	private float[] yvalues;
	private int axes;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Plot2d(Context context, float[] xvalues, float[] yvalues, int axes) {
		super(context);
		this.xvalues = xvalues;
		this.yvalues = yvalues;
		this.axes = axes;
		paint.setTextSize(24f);
	}

	/**
	 * Takes the size the parent offers whatever the measure mode, so the plot fills its container.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// take all the room the parent offers
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float x_min = min(xvalues), x_max = max(xvalues);
		float y_min = min(yvalues), y_max = max(yvalues);
		float width = getWidth() - 2 * MARGIN;
		float height = getHeight() - 2 * MARGIN;
		// A zero range gives a scale of 0 instead of a division by zero, so all points sit on the
		// left or bottom edge. Example: x from 0 to 22050 across 880 px puts 11025 at 60 + 440 =
		// 500 px.
		float x_scale = (x_max > x_min) ? width / (x_max - x_min) : 0f;
		float y_scale = (y_max > y_min) ? height / (y_max - y_min) : 0f;

		canvas.drawColor(Color.WHITE);
		if (axes != 0) {
			paint.setColor(Color.BLACK);
			canvas.drawLine(MARGIN, MARGIN, MARGIN, MARGIN + height, paint);
			canvas.drawLine(MARGIN, MARGIN + height, MARGIN + width, MARGIN + height, paint);
			canvas.drawText(Math.round(x_min) + " Hz", MARGIN, MARGIN + height + 30f, paint);
			canvas.drawText(Math.round(x_max) + " Hz", MARGIN + width - 120f, MARGIN + height + 30f, paint);
			canvas.drawText(Math.round(y_max) + " dB", 0f, MARGIN - 10f, paint);
			canvas.drawText(Math.round(y_min) + " dB", 0f, MARGIN + height - 10f, paint);
		}

		Path line = new Path();
		for (int ii = 0; ii < xvalues.length; ii++) {
			float x = MARGIN + (xvalues[ii] - x_min) * x_scale;
			// Subtracting from the bottom edge flips the axis, so y_max lands on the top margin.
			float y = MARGIN + height - (yvalues[ii] - y_min) * y_scale;
			if (ii == 0) line.moveTo(x, y); else line.lineTo(x, y);
		}
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(line, paint);
		// Restores FILL because the same Paint draws the labels at the start of the next onDraw.
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Smallest finite value; 0 when there is none.
	 */
	private static float min(float[] values) {
		float result = Float.POSITIVE_INFINITY;
		// Infinite entries are skipped so they cannot stretch the range; an empty array, or one
		// holding only infinities, yields 0.
		for (float value : values) if (value < result && !Float.isInfinite(value)) result = value;
		return Float.isInfinite(result) ? 0f : result;
	}

	/**
	 * Mirror of min: the largest finite value, or 0 when there is none.
	 */
	private static float max(float[] values) {
		float result = Float.NEGATIVE_INFINITY;
		for (float value : values) if (value > result && !Float.isInfinite(value)) result = value;
		return Float.isInfinite(result) ? 0f : result;
	}

}
