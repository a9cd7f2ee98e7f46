package eu.lanvolin.android.tinnitusnotchfilterlite;

/**
 * Numerical helpers of the audio processing and the display.
 */
public class MathTools {

	/**
	 * Kaiser window of length L: I0(beta*sqrt(1-(2n/(L-1)-1)^2)) / I0(beta).
	 */
	public double[] getKaiserWindow(int L, double beta) {
		double[] window = new double[L];
		for (int ii = 0; ii < L; ii++) {
			double ratio = 2.0 * ii / (L - 1) - 1.0;
			window[ii] = besselI0(beta * Math.sqrt(1.0 - ratio * ratio)) / besselI0(beta);
		}
		return window;
	}

	/**
	 * Zeroth-order modified Bessel function of the first kind, from its power series.
	 */
	private double besselI0(double x) {
		double sum = 1.0;
		double term = 1.0;
		for (int k = 1; term > 1e-12 * sum; k++) {
			term *= (x / (2.0 * k)) * (x / (2.0 * k));
			sum += term;
		}
		return sum;
	}

	/**
	 * Sum of the absolute values.
	 */
	public double computeVectorNormL1(double[] vector) {
		double norm = 0.0;
		for (double value : vector) {
			norm += Math.abs(value);
		}
		return norm;
	}

	/**
	 * Maps a linear position 0..N_steps to a frequency between f_min and f_max on a logarithmic
	 * scale: f_min*(f_max/f_min)^(value/N_steps).
	 */
	public double convertLinToLog(int value, int f_min, int f_max, int N_steps) {
		return f_min * Math.pow((double) f_max / f_min, (double) value / N_steps);
	}

	/**
	 * Moving average over span values centred on each entry (an even span is reduced by one),
	 * narrowed at both ends; the result has the length of x.
	 */
	public double[] smooth(double[] x, int span) {
		int half = (span - 1) / 2;
		double[] smoothed = new double[x.length];
		for (int ii = 0; ii < x.length; ii++) {
			int width = Math.min(half, Math.min(ii, x.length - 1 - ii));
			double sum = 0.0;
			for (int kk = ii - width; kk <= ii + width; kk++) {
				sum += x[kk];
			}
			smoothed[ii] = sum / (2 * width + 1);
		}
		return smoothed;
	}

}
