package eu.lanvolin.android.tinnitusnotchfilterlite;

/**
 * Conversions between the sample types of the audio processing.
 */
public class DataTypeConverter {

	/**
	 * Rounds every sample and clips it to the range of short.
	 */
	public short[][] double2short(double[][] samples) {
		short[][] result = new short[samples.length][];
		for (int ii = 0; ii < samples.length; ii++) {
			result[ii] = new short[samples[ii].length];
			for (int kk = 0; kk < samples[ii].length; kk++) {
				long value = Math.round(samples[ii][kk]);
				result[ii][kk] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
			}
		}
		return result;
	}

}
