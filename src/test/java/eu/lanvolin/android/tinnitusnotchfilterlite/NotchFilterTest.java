/*
 * Drives the main screen through Robolectric as a user would: it picks MP3 sources with the file
 * browser, sets the notch frequency and presses start. It then checks the notched files, the
 * results text, the spectrum screen, cancelling, screen recreation and error reporting. Tone
 * sources are written and decoded with TestAudio, so notch depth and output length can be
 * measured. ShadowPausedAsyncTask controls the background work: an executor that runs tasks inline
 * finishes a whole run inside start(), while one that collects tasks into pending lets a test act
 * between start and the work.
 */
package eu.lanvolin.android.tinnitusnotchfilterlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NotchFilterTest {

	/**
	 * The public music folder: the chooser must open here, and the sources are written here.
	 */
	private File music;
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	/**
	 * Tasks the collecting executor holds back; tests run them by hand to choose when background
	 * work happens.
	 */
	private ArrayList<Runnable> pending = new ArrayList<Runnable>();

	@Before
	public void setUp() {
		music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		// Must exist before writeTones creates files in it.
		music.mkdirs();
		// the notched music folder is fixed once for all tests
		notched("a").delete();
		// Outputs left by an earlier test would let the exists checks pass without any work being
		// done.
		notched("b").delete();
		// setup() takes the activity through create, start and resume, so its views can be clicked
		// at once.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	@After
	public void tearDown() {
		// Undoes overrideExecutor, so a collecting executor from one test does not hold back the
		// tasks of the next.
		ShadowPausedAsyncTask.reset();
	}

	/**
	 * Adds a source file as a user does: the file browser from the main screen, then the file.
	 */
	private void chooseSource(String name) {
		// The chooser must be started for a result with the music folder as "path". The browser is
		// built from that same intent, the row equal to name is clicked, and the browser's result
		// code and intent reach main as an activity result.
		main.findViewById(R.id.buttonChooseFile).performClick();
		Intent browse = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(music.getPath(), browse.getStringExtra("path"));
		Activity browser = Robolectric.buildActivity(GraphicalFileBrowserActivity.class, browse).setup().get();
		ListView list = browser.findViewById(android.R.id.list);
		for (int ii = 0; ii < list.getCount(); ii++) {
			// If no row equals name, nothing is clicked and main gets whatever result the browser
			// holds.
			if (list.getItemAtPosition(ii).equals(name)) shadowOf(list).performItemClick(ii);
		}
		shadowOf(main).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
	}

	/**
	 * Sets the notch frequency, presses start, then idles the main looper so work posted to it
	 * (dialog, results text) has run when this returns.
	 */
	private void start() {
		((SeekBar) main.findViewById(R.id.seekBarFrequency)).setProgress(400); // 2000 Hz
		main.findViewById(R.id.buttonStart).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private File notched(String name) {
		// For example, "a" gives a_notched.mp3 in the fixed notched music folder, not next to the
		// source.
		return new File(Constants.notched_music_root_path, name + "_notched.mp3");
	}

	@Test
	public void filtersEachSourceFileAndShowsResultsAndSpectrum() throws Exception {
		// The two sources differ in sampling rate and channel count, and both carry a 200 Hz and a
		// 2000 Hz tone for 3 s, so the notch at 2000 Hz can be measured against the 200 Hz
		// reference.
		TestAudio.writeTones(music + "/a.mp3", 44100, 2, 3.0, 200, 2000);
		TestAudio.writeTones(music + "/b.mp3", 32000, 1, 3.0, 200, 2000);
		// A 128-byte ID3v1 tag ("TAG", a title, zero padding) written over the end of a.mp3; the
		// end of the notched copy must hold the same bytes.
		byte[] tag = Arrays.copyOf("TAGNotch test title".getBytes(), 128);
		try (RandomAccessFile file = new RandomAccessFile(music + "/a.mp3", "rw")) {
			file.seek(file.length() - 128);
			file.write(tag);
		}
		chooseSource("a.mp3");
		chooseSource("b.mp3");
		assertEquals("a.mp3\nb.mp3\n", ((TextView) main.findViewById(R.id.textViewSourceFiles)).getText().toString());
		// Inline executor: each file's task runs as soon as it is executed, so start() returns
		// with both files done.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		start();

		String[][] expected = {{"a", "44100", "2"}, {"b", "32000", "1"}};
		for (String[] source : expected) {
			TestAudio before = TestAudio.decode(music + "/" + source[0] + ".mp3");
			TestAudio after = TestAudio.decode(notched(source[0]).getPath());
			assertEquals(Integer.parseInt(source[1]), after.sampling_rate);
			assertEquals(Integer.parseInt(source[2]), after.channels);
			// the last filtered block is encoded too: no source sample is missing
			assertTrue(after.seconds() >= before.seconds() && after.seconds() < before.seconds() + 0.5);
			// The 2000/200 level ratio before, divided by the same ratio after, cancels any
			// overall gain change. If the ratio drops from 1 to 0.1, the drop is 10, which is 20
			// dB, just at the limit.
			double in_band_drop = (before.level(2000) / before.level(200)) / (after.level(2000) / after.level(200));
			assertTrue("notch depth " + in_band_drop, 20 * Math.log10(in_band_drop) >= 20);
		}
		try (RandomAccessFile file = new RandomAccessFile(notched("a"), "r")) {
			byte[] copied = new byte[128];
			file.seek(file.length() - 128);
			file.readFully(copied);
			assertArrayEquals(tag, copied);
		}
		// Each output file is reported by name together with its sampling rate.
		String results = ((TextView) main.findViewById(R.id.textViewResults)).getText().toString();
		assertTrue(results.contains("Notched music file name: \na_notched.mp3"));
		assertTrue(results.contains("Notched music file name: \nb_notched.mp3"));
		assertTrue(results.contains("Sampling rate: 44100 Hz"));
		assertTrue(results.contains("Sampling rate: 32000 Hz"));

		// spectrum of the last file
		main.findViewById(R.id.buttonSpectrum).performClick();
		// The spectrum comes from the last processed file, b, so it carries 32000 Hz and 8192
		// values.
		Intent plot = shadowOf(main).getNextStartedActivity();
		assertEquals(32000, plot.getIntExtra("sampling_rate", 0));
		assertEquals(8192, plot.getDoubleArrayExtra("audio_spectrum").length);
		PlotSpectrumActivity spectrum = Robolectric.buildActivity(PlotSpectrumActivity.class, plot).setup().get();
		android.view.ViewGroup content = (android.view.ViewGroup) spectrum.findViewById(android.R.id.content);
		// The plot view is the first child of the first child of the content frame.
		android.view.View graph = ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertTrue(graph instanceof Plot2d);
		// Laying out and drawing onto an 800x600 bitmap only shows that drawing the spectrum does
		// not throw.
		graph.layout(0, 0, 800, 600);
		graph.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(800, 600, android.graphics.Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void cancellingTheDialogStopsTheRunAndANewStartWorks() throws Exception {
		TestAudio.writeTones(music + "/a.mp3", 44100, 2, 1.0, 200);
		TestAudio.writeTones(music + "/b.mp3", 44100, 2, 1.0, 200);
		chooseSource("a.mp3");
		chooseSource("b.mp3");
		// The first file's task is held back, so the progress dialog is still up after start().
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		start();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The cancel is handled on the main looper before the held task runs, so the task sees the
		// run as cancelled.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Iterates over a copy, since a task finishing could queue the next file's task into
		// pending.
		for (Runnable task : new ArrayList<Runnable>(pending)) task.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Notch filter activity canceled", ShadowToast.getTextOfLatestToast());
		// Still one held task after running it: cancelling kept the second file's task from being
		// queued, and the first wrote no output.
		assertEquals(1, pending.size()); // the second file never started
		assertFalse(notched("a").exists());

		// With an inline executor, a fresh start processes both files, so a cancelled run leaves
		// nothing behind that blocks the next one.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		start();
		assertTrue(notched("a").exists());
		assertTrue(notched("b").exists());
	}

	@Test
	public void runningTaskIsHandedToRecreatedScreenAndErrorsAreReported() throws Exception {
		// a.mp3 holds plain text, so its processing must fail while b.mp3 is still processed.
		Files.write(new File(music, "a.mp3").toPath(), "not an MP3 file".getBytes());
		TestAudio.writeTones(music + "/b.mp3", 44100, 2, 1.0, 200);
		chooseSource("a.mp3");
		chooseSource("b.mp3");
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		start();
		// Recreating the screen while the task is held back: the new instance must show the same
		// sources and the open dialog.
		main = controller.recreate().get();
		assertEquals("a.mp3\nb.mp3\n", ((TextView) main.findViewById(R.id.textViewSourceFiles)).getText().toString());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Switched to inline before the held task runs, so any task queued while it runs, such as
		// the one for b, runs at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		pending.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		String results = ((TextView) main.findViewById(R.id.textViewResults)).getText().toString();
		assertTrue(results.contains("Error - the audio file \n\n " + music + "/a.mp3\n\ncould not be processed."));
		assertTrue(results.contains("Notched music file name: \nb_notched.mp3"));
		assertTrue(notched("b").exists());
		assertFalse(notched("a").exists());

		// a notched music folder that cannot be created: no file is reported as written
		File root = new File(Constants.notched_music_root_path);
		PlayerTest.deleteTree(root);
		// A plain file at the folder's path stops the folder from being created.
		root.createNewFile();
		start();
		results = ((TextView) main.findViewById(R.id.textViewResults)).getText().toString();
		// Removed before the checks, so a failed assertion does not leave the plain file behind.
		root.delete();
		assertTrue(results.contains("Error - the audio file \n\n " + music + "/b.mp3"));
	}

	@Test
	public void startWithoutSourceFileStartsNothing() {
		// With no source chosen, start only shows a toast and opens no dialog.
		main.findViewById(R.id.buttonStart).performClick();
		assertEquals(main.getString(R.string.error_choose_file_first), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
