/*
 * Exercises the audio player screen and its background service: browsing that lists only notched
 * files, play and pause, next and previous, seeking and status text, the foreground notification,
 * and pausing for a ringing call. Robolectric has no system to start and bind the service, so
 * createService builds it and registers its binder for bindService. openPlayer then opens the
 * player from the main screen and delivers the start command. The songs are empty files with a 200
 * s duration registered with ShadowMediaPlayer. Time moves only when idle and wait run the main
 * looper.
 */
package eu.lanvolin.android.tinnitusnotchfilterlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/**
	 * 200000 ms is 3:20, the total that the status text shows.
	 */
	private static final int SONG_MS = 200000;

	private Application app;
	private File folder = new File(Constants.notched_music_root_path);
	private ServiceController<AudioPlayerBackgroundService> service;
	private AudioPlayerActivity player;
	/**
	 * AsyncTasks started by the screens are only collected here and never run.
	 */
	private ArrayList<Runnable> async_tasks = new ArrayList<Runnable>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The chosen file is a static field that outlives a test, so each test clears it to start
		// with no file.
		AudioPlayerActivity.audio_file_name = null;
		// the notched music folder is fixed once for all tests: empty it
		deleteTree(folder);
		// sub holds only other.mp3, which lacks the _notched name, so the browser lists sub but
		// shows nothing inside it.
		new File(folder, "sub").mkdirs();
		for (String name : new String[]{"x_notched.mp3", "y_notched.mp3", "z_notched.mp3", "sub/other.mp3"}) {
			File song = new File(folder, name);
			song.createNewFile();
			// Lets ShadowMediaPlayer prepare this path, with duration SONG_MS and no preparation
			// delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
		}
		ShadowPausedAsyncTask.overrideExecutor(async_tasks::add);
	}

	/**
	 * Depth first. listFiles gives null for a plain or missing file, which is then just deleted; a
	 * failed delete is ignored.
	 */
	static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) deleteTree(child);
		file.delete();
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	/**
	 * The host's part of opening the player: creating the service and binding it, as the system
	 * would.
	 */
	static ServiceController<AudioPlayerBackgroundService> createService(Application app) {
		ServiceController<AudioPlayerBackgroundService> service = Robolectric.buildService(AudioPlayerBackgroundService.class).create();
		// Any bindService to this component now receives the real service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioPlayerBackgroundService.class), service.get().onBind(null));
		return service;
	}

	/**
	 * Opens the player as MainActivity does; the service is started here as the system would.
	 */
	private void openPlayer() {
		// The service must exist before the player is opened, because binding needs its binder.
		service = createService(app);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.buttonPlayer).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		player = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();
		// The player must ask for the service to be started; startCommand then delivers that start
		// as the system would.
		assertEquals(AudioPlayerBackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		service.startCommand(0, 1);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void wait(int ms) {
		// Unlike idle, this advances the looper clock, so playback position, timers and song
		// completion move on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void click(int id) {
		player.findViewById(id).performClick();
		idle();
	}

	private String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	/**
	 * Chooses a file with the file browser that the file button opens.
	 */
	private void choose(String name) {
		click(R.id.imageButtonFileSelector);
		Intent browse = shadowOf(player).getNextStartedActivityForResult().intent;
		Activity browser = Robolectric.buildActivity(GraphicalFileBrowserActivity.class, browse).setup().get();
		ListView list = browser.findViewById(android.R.id.list);
		for (int ii = 0; ii < list.getCount(); ii++) {
			if (list.getItemAtPosition(ii).equals(name)) shadowOf(list).performItemClick(ii);
		}
		shadowOf(player).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		idle();
	}

	private int playButtonImage() {
		// Tells which drawable the play button's background was made from.
		return shadowOf(player.findViewById(R.id.imageButtonPlay).getBackground()).getCreatedFromResId();
	}

	@Test
	public void fileBrowserShowsNotchedFilesAndFolders() {
		openPlayer();
		click(R.id.imageButtonFileSelector);
		Intent browse = shadowOf(player).getNextStartedActivityForResult().intent;
		// The browser opens at the notched music folder and is told to list notched music only.
		assertEquals(folder.getPath(), browse.getStringExtra("path"));
		assertTrue(browse.getBooleanExtra("notched_music_only", false));
		Activity browser = Robolectric.buildActivity(GraphicalFileBrowserActivity.class, browse).setup().get();
		ListView list = browser.findViewById(android.R.id.list);
		ArrayList<Object> entries = new ArrayList<Object>();
		for (int ii = 0; ii < list.getCount(); ii++) entries.add(list.getItemAtPosition(ii));
		// ".." comes first, then folders, then notched files in name order; other.mp3 is left out.
		assertEquals("[.., sub/, x_notched.mp3, y_notched.mp3, z_notched.mp3]", entries.toString());
		shadowOf(list).performItemClick(1);
		assertEquals(1, list.getCount()); // only the way up: sub holds no notched file
		// Row 0 goes back up; row 3 of the full list is then y_notched.mp3.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(3);
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals(folder + "/y_notched.mp3", shadowOf(browser).getResultIntent().getStringExtra("file_name"));
		shadowOf(player).receiveResult(browse, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		idle();
		// The player shows only the file name, not the path.
		assertEquals("y_notched.mp3", text(R.id.textView));

		// a notched music folder that cannot be read: the browser starts at the root
		deleteTree(folder);
		click(R.id.imageButtonFileSelector);
		// When the folder is missing, the browser is pointed at "/".
		assertEquals("/", shadowOf(player).getNextStartedActivityForResult().intent.getStringExtra("path"));
	}

	@Test
	public void playPauseAndWarningsWithoutFile() {
		openPlayer();
		for (int button : new int[]{R.id.imageButtonPlay, R.id.imageButtonPrev, R.id.imageButtonNext}) {
			// Cleared each time so every button's own toast is checked, not the previous one.
			ShadowToast.reset();
			click(button);
			assertEquals(app.getString(R.string.error_choose_file_first), ShadowToast.getTextOfLatestToast());
		}
		choose("x_notched.mp3");
		click(R.id.imageButtonPlay);
		assertTrue(service.get().isPlaying());
		// While playing, the button shows the pause image; after pausing, it shows play.
		assertEquals(R.drawable.pause, playButtonImage());
		click(R.id.imageButtonPlay);
		assertFalse(service.get().isPlaying());
		assertEquals(R.drawable.play, playButtonImage());
	}

	@Test
	public void nextAndPreviousMoveThroughTheFolderAndPlaybackGoesOn() {
		openPlayer();
		choose("y_notched.mp3");
		click(R.id.imageButtonPlay);
		// Starting at y: next goes to z, next again stays at z (the last file), then previous goes
		// to y and x, and stays at x (the first file).
		String[] expected = {"z", "z", "y", "x", "x"};
		int[] buttons = {R.id.imageButtonNext, R.id.imageButtonNext, R.id.imageButtonPrev, R.id.imageButtonPrev, R.id.imageButtonPrev};
		for (int ii = 0; ii < buttons.length; ii++) {
			click(buttons[ii]);
			assertEquals(folder + "/" + expected[ii] + "_notched.mp3", service.get().getSongTitle());
			assertTrue(service.get().isPlaying());
		}
		// Waiting past the end of x makes playback go on with the next song, y.
		wait(SONG_MS + 500);
		assertEquals(folder + "/y_notched.mp3", service.get().getSongTitle());
		assertTrue(service.get().isPlaying());
		// The title label catches up with the new song only after another 200 ms of looper time.
		wait(200);
		assertEquals("y_notched.mp3", text(R.id.textView));
	}

	@Test
	public void seekBarStatusAndPlayTime() {
		openPlayer();
		choose("x_notched.mp3");
		click(R.id.imageButtonPlay);
		// 61 s of playing makes the total play time read "1 minute".
		wait(61000);
		SeekBar seek_bar = player.findViewById(R.id.seekBarProgress);
		seek_bar.setProgress(125000);
		// The seek is applied when tracking stops, so the listener is called after setProgress.
		shadowOf(seek_bar).getOnSeekBarChangeListener().onStopTrackingTouch(seek_bar);
		wait(200);
		// 125000 ms plus the 200 ms of play since then gives about 125200, shown as 2:05 of 3:20.
		assertEquals(125200, service.get().getPlayerPosition(), 20);
		assertEquals("2:05 of 3:20", text(R.id.textViewStatus));
		assertEquals("x_notched.mp3", text(R.id.textView));
		assertEquals(app.getString(R.string.audio_player_play_time) + "1 minute", text(R.id.textViewTotalTime));
	}

	@Test
	public void serviceRunsInForegroundAndLeadsBackToPlayer() {
		openPlayer();
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(app.getString(R.string.audio_player_background_service_title),
				shadowOf(notification).getContentTitle().toString());
		assertEquals(app.getString(R.string.audio_player_background_service_body),
				shadowOf(notification).getContentText().toString());
		// The notification's intent stack puts MainActivity under the player, so the player opens
		// with the main screen behind it.
		Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
		assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
		assertEquals(AudioPlayerActivity.class.getName(), stack[1].getComponent().getClassName());
	}

	@Test
	public void ringingCallPausesAndItsEndResumes() {
		openPlayer();
		choose("x_notched.mp3");
		click(R.id.imageButtonPlay);
		TelephonyManager telephony = (TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call pauses playback, and the end of the call resumes it.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertFalse(service.get().isPlaying());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle();
		assertTrue(service.get().isPlaying());

		// paused by the user: a call's end does not resume
		click(R.id.imageButtonPlay);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle();
		// Set to ringing and back to idle in one step: a call that ends does not start playback
		// the user had paused.
		assertFalse(service.get().isPlaying());
	}
}
