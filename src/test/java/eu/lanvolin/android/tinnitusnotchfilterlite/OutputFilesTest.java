/*
 * Checks the files that processing and self-test code write outside the screens: the WAV output
 * with its debug dump, the MP3 encoder's self-test tone, and the FFT self-test and
 * overlap-and-save dumps. Tab-separated dumps are read into columns, and the FFT checks compare
 * them with sums computed here, after adding back the part that the FFT code's missing Nyquist bin
 * removes.
 */
package eu.lanvolin.android.tinnitusnotchfilterlite;

import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OutputFilesTest {

	private File music;

	@Before
	public void setUp() {
		music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
	}

	/**
	 * Column count comes from the first line's tab fields, and the result is indexed
	 * [column][line]. Every line needs at least that many fields, and an empty file throws at
	 * lines.get(0).
	 */
	private static double[][] readColumns(File file) throws Exception {
		List<String> lines = Files.readAllLines(file.toPath());
		double[][] columns = new double[lines.get(0).split("\t").length][lines.size()];
		for (int ii = 0; ii < lines.size(); ii++) {
			String[] fields = lines.get(ii).split("\t");
			for (int kk = 0; kk < columns.length; kk++) columns[kk][ii] = Double.parseDouble(fields[kk]);
		}
		return columns;
	}

	@Test
	public void waveOutputIsValidPcmWithDebugDump() throws Exception {
		String source = music + "/tone.mp3";
		TestAudio.writeTones(source, 44100, 2, 1.0, 200);
		AsyncAudioFileProcessor processor = new AsyncAudioFileProcessor(source, null, 1414, 2828, 5, null);
		// With true, the output is a .wav beside the source, and a debug dump is written as well.
		processor.processSourceFile(true);
		assertEquals(music + "/tone_notched.wav", processor.getOutputFileName());

		byte[] wave = Files.readAllBytes(new File(processor.getOutputFileName()).toPath());
		// RIFF fields are little-endian.
		ByteBuffer header = ByteBuffer.wrap(wave).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wave, 0, 4));
		// The RIFF size excludes its own 8 bytes: the "RIFF" id and the size field.
		assertEquals(wave.length - 8, header.getInt(4));
		assertEquals("WAVEfmt ", new String(wave, 8, 8));
		assertEquals(1, header.getShort(20));      // PCM
		assertEquals(2, header.getShort(22));      // channels
		assertEquals(44100, header.getInt(24));
		// 16-bit stereo takes 4 bytes per frame, so the byte rate is 44100 × 4 and the block align
		// is 4.
		assertEquals(44100 * 4, header.getInt(28));
		assertEquals(4, header.getShort(32));
		assertEquals(16, header.getShort(34));
		assertEquals("data", new String(wave, 36, 4));
		int data_size = header.getInt(40);
		// The data chunk starts at byte 44, so the header holds no other chunks.
		assertEquals(wave.length - 44, data_size);
		// For example, 176400 data bytes / 4 / 44100 gives 1.0 s; the check allows half a second
		// either way.
		assertEquals(1.0, data_size / 4 / 44100.0, 0.5);

		// the dump has one line per sample frame: short and double value of left and right
		double[][] dump = readColumns(new File(processor.getDebugFileName()));
		assertEquals(4, dump.length);
		assertEquals(data_size / 4, dump[0].length);
		for (int ii = 0; ii < dump[0].length; ii++) {
			// Column 0 must equal the left sample of frame ii, at byte 44 + 4·ii; column 1 must
			// round to that same value.
			assertEquals(header.getShort(44 + 4 * ii), dump[0][ii], 0);
			assertEquals(Math.round(dump[1][ii]), dump[0][ii], 0);
		}
	}

	@Test
	public void encoderSelfTestWritesTwoSecondStereoTone() {
		// The file name passed in is ignored by the self-test, which writes self_test.mp3 into
		// Music.
		new Mp3Encoder(2, 44100, "unused").selfTest();
		TestAudio self_test = TestAudio.decode(music + "/self_test.mp3");
		assertEquals(44100, self_test.sampling_rate);
		assertEquals(2, self_test.channels);
		assertEquals(2.0, self_test.seconds(), 0.1);
		// Its 400 Hz tone must be more than 20 times stronger than 800 Hz.
		assertTrue(self_test.level(400) > 20 * self_test.level(800));
	}

	/**
	 * (-1)^j weighted sum: the Nyquist bin, which FFTToolbox.fft drops and ifft takes as zero.
	 */
	private static double nyquist(double[] x) {
		double sum = 0;
		// For example, [1, 2, 3, 4] gives 1 − 2 + 3 − 4 = −2.
		for (int j = 0; j < x.length; j++) sum += (j % 2 == 0) ? x[j] : -x[j];
		return sum;
	}

	@Test
	public void fftSelfTestsReconstructTheirSignals() throws Exception {
		File self_test = new File(music, "fft_self_test.txt");
		new FFTToolbox().selfTest(self_test.getPath());
		double[][] columns = readColumns(self_test);
		assertEquals(1024, columns[0].length);
		// Dividing the Nyquist bin by N gives that component's amplitude. It alternates sign per
		// sample, and the reconstruction in column 2 lacks it, so it is added back before
		// comparing with column 0.
		double source_nyquist = nyquist(columns[0]) / 1024;
		for (int j = 0; j < 1024; j++) {
			assertEquals(columns[0][j], columns[2][j] + ((j % 2 == 0) ? source_nyquist : -source_nyquist), 1e-9);
		}

		File overlap = new File(music, "overlap_and_save.txt");
		// Writes five columns of 2048 rows, plus filter_coeffs.txt, whose first column holds the
		// filter.
		new FFTToolbox().testOverlapAndSave(overlap.getPath());
		columns = readColumns(overlap);
		assertEquals(5, columns.length);
		assertEquals(2048, columns[0].length);
		double[] coefficients = readColumns(new File(music, "filter_coeffs.txt"))[0];
		// the new time signal is the circular convolution of buffer and filter
		double product_nyquist = nyquist(columns[0]) * nyquist(coefficients) / 2048;
		for (int n = 0; n < 2048; n++) {
			double sum = 0;
			// Adding 2048 keeps the index non-negative for any filter of at most 2049
			// coefficients.
			for (int k = 0; k < coefficients.length; k++) sum += coefficients[k] * columns[0][(n - k + 2048) % 2048];
			assertEquals(sum, columns[4][n] + ((n % 2 == 0) ? product_nyquist : -product_nyquist), 1e-9);
		}
	}
}
