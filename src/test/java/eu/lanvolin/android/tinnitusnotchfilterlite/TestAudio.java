package eu.lanvolin.android.tinnitusnotchfilterlite;

/**
 * Test helper: tone MP3 files written with the app's own encoder, and decoding with its own reader.
 */
class TestAudio {

	int sampling_rate;
	int channels;
	int frames;
	double[] left;

	/**
	 * Writes seconds of the sum of the given tones (amplitude 8000 each) to an MP3 file.
	 */
	static void writeTones(String file_name, int Fs, int channels, double seconds, double... freqs) {
		int N = (int) (Fs * seconds);
		short[][] samples = new short[channels][N];
		for (int ii = 0; ii < N; ii++) {
			double value = 0;
			for (double freq : freqs) value += 8000 * Math.sin(2 * Math.PI * freq * ii / Fs);
			for (int ch = 0; ch < channels; ch++) samples[ch][ii] = (short) Math.round(value);
		}
		Mp3Encoder encoder = new Mp3Encoder(channels, Fs, file_name);
		for (int start = 0; start < N; start += 10000) {
			int length = Math.min(10000, N - start);
			short[][] block = new short[channels][length];
			for (int ch = 0; ch < channels; ch++) System.arraycopy(samples[ch], start, block[ch], 0, length);
			encoder.addSamplesToBuffer(block);
		}
		encoder.cleanUpAndFinish();
	}

	static TestAudio decode(String file_name) {
		TestAudio audio = new TestAudio();
		Mp3FileReader reader = new Mp3FileReader();
		if (!reader.generateBitStream(file_name)) throw new AssertionError("cannot open " + file_name);
		java.util.ArrayList<Double> samples = new java.util.ArrayList<Double>();
		for (Mp3AudioFrame frame; (frame = reader.processNextFrame(true)) != null; audio.frames++) {
			audio.sampling_rate = frame.getSamplingRate();
			audio.channels = frame.getNumberOfChannels();
			for (short value : frame.getLeftChannel()) samples.add((double) value);
		}
		audio.left = new double[samples.size()];
		for (int ii = 0; ii < audio.left.length; ii++) audio.left[ii] = samples.get(ii);
		return audio;
	}

	/**
	 * Amplitude of the tone freq in the middle half of the left channel (Goertzel).
	 */
	double level(double freq) {
		int from = left.length / 4, to = 3 * left.length / 4;
		double coeff = 2 * Math.cos(2 * Math.PI * freq / sampling_rate), s1 = 0, s2 = 0;
		for (int ii = from; ii < to; ii++) {
			double s0 = left[ii] + coeff * s1 - s2;
			s2 = s1;
			s1 = s0;
		}
		return 2 * Math.sqrt(s1 * s1 + s2 * s2 - coeff * s1 * s2) / (to - from);
	}

	double seconds() {
		return left.length / (double) sampling_rate;
	}
}
