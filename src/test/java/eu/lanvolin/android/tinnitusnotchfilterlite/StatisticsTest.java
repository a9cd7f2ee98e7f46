/*
 * Covers play-time statistics: the per-date table in DataBaseAccessTools, its creation on the
 * first player start, the service's seconds counter and when it is written, the change of day, and
 * the 30-day bar graph. DateGenerator gives dates relative to today, so the expected rows follow
 * the clock. The service comes from PlayerTest.createService, and AsyncTasks are collected in
 * async_tasks so a test can see and run the database creation itself. play() gives the service an
 * hour-long song and runs the main looper for the given seconds, which is how play time
 * accumulates.
 */
package eu.lanvolin.android.tinnitusnotchfilterlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	private Application app;
	private DataBaseAccessTools database;
	/**
	 * Gives today and today plus or minus N days as the date strings that the table uses.
	 */
	private DateGenerator dates = new DateGenerator();
	private ServiceController<AudioPlayerBackgroundService> service;
	private ActivityController<AudioPlayerActivity> player_controller;
	private AudioPlayerActivity player;
	private ArrayList<Runnable> async_tasks = new ArrayList<Runnable>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		database = new DataBaseAccessTools(app);
		AudioPlayerActivity.audio_file_name = null;
		// Held back so a test decides whether and when the database creation task runs.
		ShadowPausedAsyncTask.overrideExecutor(async_tasks::add);
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	/**
	 * Creates the service, then opens the player, which starts and binds it.
	 */
	private void openPlayer() {
		// Unlike PlayerTest, the player is built directly without an intent, and it starts and
		// binds the service itself.
		service = PlayerTest.createService(app);
		player_controller = Robolectric.buildActivity(AudioPlayerActivity.class).setup();
		player = player_controller.get();
		service.startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(int seconds) throws Exception {
		File song = new File(app.getCacheDir(), "song_notched.mp3");
		song.createNewFile();
		// An hour-long duration, so the song never ends during the longest wait here (150 s).
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		service.get().setDataSource(song.getPath(), true);
		// The player screen is given the same file the service plays.
		AudioPlayerActivity.audio_file_name = song.getPath();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void databaseKeepsOneRowPerDate() {
		// Before creation, single lookups give -1, a null date array gives null, and the date
		// query gives null.
		assertFalse(database.databaseExists());
		assertNull(database.getLastNDates("2026-03-01", 30));
		assertEquals(-1, database.getPlayTime("2026-03-01"));
		assertNull(database.getPlayTime((String[]) null));
		// Three rows are created, one for each day from the start date on.
		assertEquals(3, database.generateNewDatabase(3, "2026-02-27", false));
		assertTrue(database.databaseExists());
		database.updatePlayTime("2026-02-28", 70);
		// Four days from the second date: two of them already exist, so only two new rows are
		// counted, and the 70 s stored for the second date are kept.
		assertEquals(2, database.generateNewDatabase(4, "2026-02-28", false));
		assertArrayEquals(new String[]{"2026-02-28", "2026-03-01"}, database.getLastNDates("2026-03-01", 2));
		// The last number is -1 because that date has no row.
		assertArrayEquals(new int[]{70, 0, -1}, database.getPlayTime(new String[]{"2026-02-28", "2026-03-01", "2025-01-01"}));
		// With true, the table is rebuilt: the one row starting at the second date is counted, and
		// its play time is back to 0.
		assertEquals(1, database.generateNewDatabase(1, "2026-02-28", true));
		assertEquals(0, database.getPlayTime("2026-02-28"));
	}

	@Test
	public void firstStartCreatesTheDatabaseOnce() {
		openPlayer();
		// The first start queues exactly one task, the database creation.
		assertEquals(1, async_tasks.size());
		async_tasks.remove(0).run();
		String[] created = database.getLastNDates(dates.getTodayPlusN(2000), 2000);
		// 1097 rows run from two days back to 1094 days ahead, counting today: 2 + 1 + 1094.
		assertEquals(1097, created.length);
		assertEquals(dates.getTodayPlusN(-2), created[0]);
		assertEquals(dates.getTodayPlusN(1094), created[1096]);

		Robolectric.buildActivity(AudioPlayerActivity.class).setup();
		// Once the table exists, another player start queues no creation task.
		assertTrue(async_tasks.isEmpty());
	}

	@Test
	public void serviceCountsSecondsWhilePlayingAndWritesThemOnExit() throws Exception {
		database.generateNewDatabase(1097, dates.getTodayPlusN(-2), false);
		openPlayer();
		play(5);
		// Five seconds of playing count as 5, and the five seconds while paused add nothing.
		assertEquals(5, service.get().getTotalPlayTime());
		service.get().pausePlayer();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(5, service.get().getTotalPlayTime());

		player.findViewById(R.id.imageButtonExit).performClick();
		// Exit writes today's seconds to the table, stops the service, clears the chosen file and
		// finishes the screen.
		assertEquals(5, database.getPlayTime(dates.getToday()));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertNull(AudioPlayerActivity.audio_file_name);
		assertTrue(player.isFinishing());
		// nothing of screen and service keeps running once both are destroyed
		player_controller.pause().stop().destroy();
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// Duration.ZERO from getNextScheduledTaskTime means no task is left on the main looper.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void statsButtonWorksBeforeTheServiceIsConnected() throws Exception {
		Field connected_service = AudioPlayerActivity.class.getDeclaredField("playService");
		connected_service.setAccessible(true);
		// playService is static, so set(null, null) clears it for every instance.
		connected_service.set(null, null); // a first start, before any connection
		// Binding to the service fails, so the stats button runs with no service connected.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlayerBackgroundService.class));
		database.generateNewDatabase(1097, dates.getTodayPlusN(-40), false);
		player = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
		player.findViewById(R.id.imageButtonStats).performClick();
		assertEquals(BarGraphActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changeOfDayWritesTheOldDay() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		try {
			// the day changes when the time zone moves 26 hours ahead
			TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
			openPlayer();
			String first_day = dates.getToday();
			play(10);
			TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			assertNotEquals(first_day, dates.getToday());
			// The 14 counted seconds split as 11 for the old day, written at the change, and 3
			// kept for the new day.
			assertEquals(11, database.getPlayTime(first_day));
			assertEquals(3, service.get().getTotalPlayTime());
		} finally {
			// Restores the zone, so later tests see the usual local date.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void statsButtonShowsTheLast30Days() throws Exception {
		database.generateNewDatabase(1097, dates.getTodayPlusN(-40), false);
		openPlayer();
		play(150);
		player.findViewById(R.id.imageButtonStats).performClick();
		// Pressing stats first writes the 150 s counted today to the table.
		assertEquals(150, database.getPlayTime(dates.getToday()));

		Intent graph = shadowOf(player).getNextStartedActivity();
		BarGraphActivity screen = Robolectric.buildActivity(BarGraphActivity.class, graph).setup().get();
		// The bar view is the first child of the content frame; its dates and minutes fields are
		// read directly.
		BarGraphActivity.BarGraphView bars = (BarGraphActivity.BarGraphView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(30, bars.dates.length);
		assertEquals(dates.getTodayPlusN(-29), bars.dates[0]);
		assertEquals(dates.getToday(), bars.dates[29]);
		// 150 s shows as 2.5 minutes for today; the day before has a row with 0.
		assertEquals(2.5f, bars.minutes[29], 1e-6);
		assertEquals(0f, bars.minutes[28], 1e-6);
		// Laying out and drawing onto a bitmap only shows that drawing the bars does not throw.
		bars.layout(0, 0, 800, 600);
		bars.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(800, 600, android.graphics.Bitmap.Config.ARGB_8888)));
	}
}
