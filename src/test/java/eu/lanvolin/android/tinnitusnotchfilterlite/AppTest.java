/*
 * Robolectric tests of the app. One starts the launcher screen and checks the default frequency
 * text. One writes and decodes MP3 tones with the helper TestAudio and with Mp3FileReader. The
 * remaining two check MathTools, DataTypeConverter and RealDoubleFFT against hand-worked numbers.
 * printTexts only writes each text on screen to standard output for inspection.
 */
package eu.lanvolin.android.tinnitusnotchfilterlite;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Starts the launcher activity as the manifest names it and prints what its screen shows.
	 */
	@Test
	public void launcherStartsMainScreen() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("eu.lanvolin.android.tinnitusnotchfilterlite");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		printTexts(main.getWindow().getDecorView());
		// The seek bar starts at position 500 of 1000, giving 500*32^0.5 ≈ 2828.4 Hz, which the
		// display shows as 2830 Hz.
		assertEquals("2830 Hz", ((TextView) main.findViewById(R.id.textViewFrequency)).getText().toString());
	}

	private static void printTexts(View view) {
		if (view instanceof TextView) System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup) {
			// Recurses through every child, so nested layouts are printed too.
			for (int ii = 0; ii < ((ViewGroup) view).getChildCount(); ii++) printTexts(((ViewGroup) view).getChildAt(ii));
		}
	}

	@Test
	public void encodedToneDecodesWithItsRateAndChannels() throws Exception {
		String name = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.mp3").getPath();
		TestAudio.writeTones(name, 44100, 2, 1.0, 1000);
		TestAudio tone = TestAudio.decode(name);
		assertEquals(44100, tone.sampling_rate);
		assertEquals(2, tone.channels);
		assertEquals(1.0, tone.seconds(), 0.1);
		// Energy is expected at 1000 Hz (8000 ± 800) and almost none at 3000 Hz.
		assertEquals(8000, tone.level(1000), 800);
		assertTrue(tone.level(3000) < 100);
		// a mono frame carries the same samples on both channels
		TestAudio.writeTones(name, 44100, 1, 1.0, 1000);
		Mp3FileReader reader = new Mp3FileReader();
		reader.generateBitStream(name);
		Mp3AudioFrame frame = null;
		// Only the tenth decoded frame is kept and compared.
		for (int ii = 0; ii < 10; ii++) frame = reader.processNextFrame(true);
		assertArrayEquals(frame.getLeftChannel(), frame.getRightChannel());
		// the encoder ends the stream with an ID3v1 block
		char[] tag = new AudioPlayerToolbox().generateID3v1Tag(name);
		// The first three characters of the file's last 128 bytes must read "TAG".
		assertEquals("TAG", new String(tag, 0, 3));
	}

	@Test
	public void numericHelpers() {
		MathTools math = new MathTools();
		double[] window = math.getKaiserWindow(5, 2.0);
		// For L=5 the middle index has ratio 0, so the window is I0(2)/I0(2) = 1; the ends have
		// ratio ±1 and give I0(0)/I0(2).
		assertEquals(1.0, window[2], 1e-12);
		assertEquals(1 / 2.2795853023360673, window[0], 1e-9); // 1/I0(2)
		assertEquals(window[1], window[3], 1e-12);
		// Span 3 averages three neighbours: (0+3+0)/3 = 1 and (3+0+3)/3 = 2; the ends narrow to
		// width 0 and stay 0.
		assertArrayEquals(new double[]{0, 1, 2, 1, 0}, math.smooth(new double[]{0, 3, 0, 3, 0}, 3), 1e-12);
		// 500*(16000/500)^(400/1000) = 500*2^2 = 2000.
		assertEquals(2000, math.convertLinToLog(400, 500, 16000, 1000), 1e-9);
		assertEquals(6.0, math.computeVectorNormL1(new double[]{1, -2, 3}), 0);
		short[][] clipped = new DataTypeConverter().double2short(new double[][]{{1.6, -40000, 40000}});
		// 1.6 rounds to 2; the other two values clip to the limits of short.
		assertArrayEquals(new short[]{2, -32768, 32767}, clipped[0]);
	}

	@Test
	public void realFFTUsesPackedLayout() {
		int n = 8;
		double[] x = new double[n];
		// DC 1, cos at bin 1 (amplitude 2), sin at bin 2 (amplitude 3), Nyquist 0.5
		for (int j = 0; j < n; j++) {
			x[j] = 1 + 2 * Math.cos(2 * Math.PI * j / n) + 3 * Math.sin(4 * Math.PI * j / n) + 0.5 * ((j % 2 == 0) ? 1 : -1);
		}
		double[] original = x.clone();
		RealDoubleFFT fft = new RealDoubleFFT(n);
		fft.ft(x);
		// Unnormalised: DC 8*1 = 8 at index 0; the bin 1 cosine gives real part 8*2/2 = 8 at index
		// 1; the bin 2 sine gives imaginary part -8*3/2 = -12 at index 4; Nyquist 8*0.5 = 4 at
		// index 7.
		assertArrayEquals(new double[]{8, 8, 0, 0, -12, 0, 0, 4}, x, 1e-9);
		fft.bt(x);
		// The round trip scales by n, because bt is not divided by n.
		for (int j = 0; j < n; j++) assertEquals(n * original[j], x[j], 1e-9);
	}
}
