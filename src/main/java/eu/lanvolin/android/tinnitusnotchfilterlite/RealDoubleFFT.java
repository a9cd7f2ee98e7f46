package eu.lanvolin.android.tinnitusnotchfilterlite;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Real FFT of an even length n, in place and unnormalised, in the packed layout its callers index:
 * index 0 the DC value, (2k-1, 2k) the real and imaginary part of bin k, n-1 the Nyquist bin.
 * bt(ft(x)) gives n*x. The work is done by JTransforms, whose own layout keeps the Nyquist bin at
 * index 1.
 */
public class RealDoubleFFT {

	private final int n;
	private final DoubleFFT_1D transformer;

	public RealDoubleFFT(int n) {
		this.n = n;
		transformer = new DoubleFFT_1D(n);
	}

	/**
	 * Forward transform.
	 */
	public void ft(double[] x) {
		transformer.realForward(x);
		double nyquist = x[1];
		System.arraycopy(x, 2, x, 1, n - 2);
		x[n - 1] = nyquist;
	}

	/**
	 * Backward transform, not divided by n.
	 */
	public void bt(double[] x) {
		double nyquist = x[n - 1];
		System.arraycopy(x, 1, x, 2, n - 2);
		x[1] = nyquist;
		transformer.realInverse(x, false);
		// realInverse without scaling gives n/2 times the signal
		for (int ii = 0; ii < n; ii++) {
			x[ii] *= 2;
		}
	}

}
