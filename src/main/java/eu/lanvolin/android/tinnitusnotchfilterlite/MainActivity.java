/*
 * Drives batch notch filtering from the launcher screen. The user collects source MP3 paths
 * through the file browser, picks a centre frequency on a logarithmic seek bar and presses Start.
 * processCurrentFile then filters source_files[file_counter] with a new AsyncAudioFileProcessor
 * that receives this activity. Calling increaseFileCounter and then processCurrentFile moves to
 * the next file; once the counter passes the end of the list, audio_processor is cleared.
 * source_files and file_counter survive recreation through the saved state. The running processor
 * and the latest spectrum analyzer pass through onRetainNonConfigurationInstance: they are
 * detached from the old activity and attached to the new one.
 */
package eu.lanvolin.android.tinnitusnotchfilterlite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Launcher screen: choose source MP3 files and the centre frequency of the notch, filter the files
 * one after the other with AsyncAudioFileProcessor, show the results and the spectrum, open the
 * player. A running task is handed on to the activity that replaces this one on a configuration
 * change.
 */
public class MainActivity extends Activity {

	// range of the frequency seek bar
	private static final int F_MIN = 500;
	private static final int F_MAX = 16000;
	/**
	 * Seek bar positions 0..N_STEPS map onto F_MIN..F_MAX; the start position N_STEPS/2 gives
	 * 500*32^0.5 ≈ 2828 Hz.
	 */
	private static final int N_STEPS = 1000;
	/**
	 * onActivityResult matches this code to pick out the file browser's answer.
	 */
	private static final int REQUEST_SOURCE_FILE = 11;

	private ArrayList<String> source_files = new ArrayList<String>();
	/**
	 * Index into source_files of the file being filtered; Start and a cancel reset it to 0.
	 */
	private int file_counter = 0;
	private AsyncAudioFileProcessor audio_processor = null;
	private FFTSpectrumAnalyzer spectrum_analyzer = null;

	private SeekBar sb_frequency;
	private TextView tv_source_files, tv_results;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		tv_source_files = (TextView) findViewById(R.id.textViewSourceFiles);
		tv_results = (TextView) findViewById(R.id.textViewResults);
		sb_frequency = (SeekBar) findViewById(R.id.seekBarFrequency);
		TextView[] frequency_display = {(TextView) findViewById(R.id.textViewFrequency), (TextView) findViewById(R.id.textViewBand)};
		// The listener is attached before setProgress, so the first move to the middle position
		// reaches it and fills the frequency display.
		sb_frequency.setOnSeekBarChangeListener(new SeekBarManagerLogarithmic(frequency_display, F_MIN, F_MAX).get_my_listener());
		sb_frequency.setMax(N_STEPS);
		sb_frequency.setProgress(N_STEPS / 2);

		if (savedInstanceState != null) {
			// Restores the batch from before recreation; the counter keeps its position within
			// source_files.
			source_files = savedInstanceState.getStringArrayList("source_files");
			file_counter = savedInstanceState.getInt("file_counter");
		}
		// a task that was running in the activity this one replaces
		Object[] retained = (Object[]) getLastNonConfigurationInstance();
		if (retained != null) {
			// Indices 0 and 1 must match the array built in onRetainNonConfigurationInstance.
			audio_processor = (AsyncAudioFileProcessor) retained[0];
			spectrum_analyzer = (FFTSpectrumAnalyzer) retained[1];
			// The processor was detached in the old activity; attaching hands it this instance.
			if (audio_processor != null) audio_processor.onAttach(this);
		}

		findViewById(R.id.buttonChooseFile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
				// Falls back to the file system root when the public music folder cannot be read.
				if (!new File(path).canRead()) path = "/";
				Intent file_browser_intent = new Intent(MainActivity.this, GraphicalFileBrowserActivity.class);
				file_browser_intent.putExtra("path", path);
				file_browser_intent.putExtra("notched_music_only", false);
				startActivityForResult(file_browser_intent, REQUEST_SOURCE_FILE);
			}
		});

		findViewById(R.id.buttonStart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (source_files.isEmpty()) {
					Toast.makeText(MainActivity.this, R.string.error_choose_file_first, Toast.LENGTH_SHORT).show();
					return;
				}
				// Each Start runs the whole list again from the first file and clears the earlier
				// results.
				file_counter = 0;
				tv_results.setText("");
				processCurrentFile();
			}
		});

		findViewById(R.id.buttonSpectrum).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The analyzer is set only after a filtered file has produced one, so before that
				// there is nothing to plot.
				if (spectrum_analyzer == null) {
					Toast.makeText(MainActivity.this, R.string.error_no_spectrum, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent plot_intent = new Intent(MainActivity.this, PlotSpectrumActivity.class);
				plot_intent.putExtra("audio_spectrum", spectrum_analyzer.getFFTSpectrumdB());
				plot_intent.putExtra("sampling_rate", spectrum_analyzer.getSamplingRate());
				startActivity(plot_intent);
			}
		});

		findViewById(R.id.buttonPlayer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(MainActivity.this, AudioPlayerActivity.class));
			}
		});

		showSourceFiles();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SOURCE_FILE && resultCode == RESULT_OK) {
			// Each choice is appended, so a file chosen twice is listed and filtered twice.
			source_files.add(data.getStringExtra("file_name"));
			showSourceFiles();
		}
	}

	private void showSourceFiles() {
		// With no files chosen, the text view keeps what the layout set.
		if (source_files.isEmpty()) return;
		String list = "";
		for (String file_name : source_files) list += new File(file_name).getName() + "\n";
		tv_source_files.setText(list);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("source_files", source_files);
		outState.putInt("file_counter", file_counter);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detached here and attached again in the new activity's onCreate.
		if (audio_processor != null) audio_processor.onDetach();
		return new Object[]{audio_processor, spectrum_analyzer};
	}

	public int getFileCounter() {
		return file_counter;
	}

	public void increaseFileCounter() {
		file_counter++;
	}

	/**
	 * Filters the source file at the file counter; does nothing once all files are done. The notch
	 * runs from centre/sqrt(2) to centre*sqrt(2), the band the seek bar shows.
	 */
	public void processCurrentFile() {
		// Reaching the end of the list drops the processor, so the next
		// onRetainNonConfigurationInstance hands on null in its place.
		if (file_counter >= source_files.size()) {
			audio_processor = null;
			return;
		}
		// Example: progress 500 of 1000 gives a centre of about 2828.4 Hz, so the notch band
		// rounds to 2000..4000 Hz.
		double centre = new MathTools().convertLinToLog(sb_frequency.getProgress(), F_MIN, F_MAX, sb_frequency.getMax());
		// Creates the output folder, if needed, before each file; an existing folder is left as it
		// is.
		new File(Constants.notched_music_root_path).mkdirs();
		audio_processor = new AsyncAudioFileProcessor(source_files.get(file_counter), Constants.notched_music_root_path,
				(int) Math.round(centre / Math.sqrt(2)), (int) Math.round(centre * Math.sqrt(2)), 3, this);
		audio_processor.execute(false);
	}

	/**
	 * Shows the status and the source summary of the finished file and keeps its spectrum.
	 */
	public void storeAudioProcessorResults() {
		tv_results.append(audio_processor.getStatusInformation() + "\n\n");
		AudioFileInformation source_information = audio_processor.getSourceFileInformation();
		if (source_information != null) tv_results.append(source_information.generateSummary() + "\n\n");
		// Keeps the previous spectrum when this file produced none, so the Spectrum button shows
		// the latest one available.
		if (audio_processor.getSpectrumAnalyzer() != null) spectrum_analyzer = audio_processor.getSpectrumAnalyzer();
	}

	public void onNotchFilterCanceled() {
		// Forgets the processor and rewinds the batch to its first file.
		audio_processor = null;
		file_counter = 0;
	}

}
