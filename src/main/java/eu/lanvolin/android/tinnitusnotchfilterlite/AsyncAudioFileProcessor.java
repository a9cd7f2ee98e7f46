package eu.lanvolin.android.tinnitusnotchfilterlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 
 * Class responsible for the notch filtering in a parallel thread.
 * It allows to cancel the filter operation and takes care of the fact the the
 * calling main activity can terminate and restart.
 *
 */
public class AsyncAudioFileProcessor extends AsyncTask<Boolean, Integer, Long> {

	private final String TAG = "Async Task";
	
	private FFTSpectrumAnalyzer my_spectrum_analyzer;
	
	private String source_file_name; //that's the full file name including the path
	private String target_file_name;
	private AudioFileInformation source_file_information;
	private int max_freq;
	private int min_freq;
	private final int N_filter = 2801;
	private boolean audio_filter_success=false;

	boolean write_debug_file; //to create a plain text version of decoded audio
	private FileWriter debug_plain_text_file; //needed for debug mode
	private String notched_music_root_directory; //root directory for notched music files

	private Activity master_activity;
	private ProgressDialog my_dialog;
	private Long computation_time;

	/**
	 * The target name is fixed here once, so processing, the status text and the metadata step all
	 * use the same file. Type 5 ignores nm_root_dir. For any type other than 3 or 5
	 * target_file_name stays null.
	 */
	public AsyncAudioFileProcessor(String f_name, String nm_root_dir, int f_min, int f_max, int output_file_type, Activity calling_activity) {
		source_file_name = f_name;
		notched_music_root_directory = nm_root_dir;
		source_file_information = null;
		min_freq = f_min;
		max_freq = f_max;
		write_debug_file = false;
		debug_plain_text_file = null;
		my_spectrum_analyzer = null;
		//
		if(output_file_type == 3) {
			//MP3 output format
			if (notched_music_root_directory == null) {
				target_file_name = getMp3FileName(); // generate here only ONCE
			}
			else {
				target_file_name = getMp3FileNameWithNMPath();
			}
		}
		if(output_file_type == 5) {
			//WAVE output format
			target_file_name = getWaveFileName(); // generate here only ONCE
		}
		// At this point the task is still PENDING, so no dialog is created; onPreExecute shows it
		// instead.
		onAttach(calling_activity);
	}
	
	public AudioFileInformation getSourceFileInformation() {
		return source_file_information;
	}

	
	/*
	 * Core method to process entire file
	 * Cycles through all frames
	 */
	public void processSourceFile(boolean do_debug) {
		write_debug_file = do_debug;
		//
		DigitalAudioFilter my_filter = null;
		boolean working_flag = true;
		int number_of_channels=0;
		int sampling_rate=0;
		int bit_rate=0;
		Float total_time = 0.F; //file duration
		int frame_counter=0; //for audio processing and to compute file duration
		Mp3AudioFrame next_frame;
		//
		//create bitstream to read from disk
		Mp3FileReader mp3_file_reader = new Mp3FileReader();
		// If the bitstream cannot be created nothing is decoded, so source_file_information stays
		// null and the status text reports an error.
		working_flag = mp3_file_reader.generateBitStream(source_file_name);
		//
		if(working_flag) {
			//Processing loop of first audio decode phase to FILTER MP3 file
			boolean done_reading = false;
			// Cancellation is polled once per frame. Returning here skips the final flush, so
			// audio_filter_success stays false and source_file_information stays null.
			while (!done_reading) {
				//allow to cancel whole process
				if (isCancelled()) return;
				//
				next_frame = mp3_file_reader.processNextFrame(true);
				if (next_frame == null) {
					//completely finished decoding
					done_reading = true;
				} else {
					// Durations are summed over all frames. Sampling rate, channel count and bit
					// rate are overwritten each time, so the last frame's values are the ones
					// reported.
					total_time += next_frame.getOriginalFrame().ms_per_frame(); //cycle through frames
					sampling_rate = next_frame.getOriginalFrame().frequency();
					number_of_channels = next_frame.getDecodedFrame().getChannelCount();
					bit_rate = next_frame.getBitRate();
					//
					if (my_filter == null) {
						//set up audio filter after we have analyzed the first frame
						if (write_debug_file) {
							my_filter = new DigitalAudioFilter(sampling_rate, min_freq, max_freq, N_filter, target_file_name, getDebugFileName());
						} else {
							my_filter = new DigitalAudioFilter(sampling_rate, min_freq, max_freq, N_filter, target_file_name);
						}
					}
					++frame_counter;
					my_filter.processNextAudioFrame(next_frame);
					//we gave all frames to audio filter here, starting from beginning
					//
				}
			}
			//
			if(my_filter != null) {
				//necessary to write last audio block to file
				my_filter.processNextAudioFrame(null);
				my_spectrum_analyzer = new FFTSpectrumAnalyzer(my_filter.getCummulatedSpectrum(), my_filter.getSamplingRate());
				audio_filter_success = new File(target_file_name).exists(); //the writers only log their errors
			}
			// Created even when no frame was decoded, in which case every count is zero.
			source_file_information = new AudioFileInformation(source_file_name, number_of_channels, sampling_rate, total_time, frame_counter, bit_rate);
		}	
	}


	/**
	 * The extension is removed only when a dot exists past index 0, e.g. "/m/a.mp3" gives
	 * "/m/a_notched.wav".
	 */
	private String getWaveFileName() {
		String s = source_file_name;
		int pos = source_file_name.lastIndexOf(".");
		if (pos > 0) s = source_file_name.substring(0, pos);
		return s + "_notched.wav";
	}
	
	private String getMp3FileName() {
		String s = source_file_name;
		int pos = source_file_name.lastIndexOf(".");
		if (pos > 0) s = source_file_name.substring(0, pos);
		Log.d(TAG, s + "_notched.mp3");
		return s + "_notched.mp3";
	}

	/**
	 * Keeps only the file name and moves it under the root directory, e.g.
	 * "/sdcard/Music/song.mp3" with root "/sdcard/NM" gives "/sdcard/NM/song_notched.mp3".
	 */
	private String getMp3FileNameWithNMPath() {
		String s = source_file_name.substring(source_file_name.lastIndexOf("/") + 1);
		s = notched_music_root_directory + "/" + s;
		int pos = s.lastIndexOf(".");
		if (pos > 0) s = s.substring(0, pos);
		s = s + "_notched.mp3";
		Log.d(TAG, s);
		return s;
	}
			
	public String getOutputFileName() {
		return target_file_name; //will contain the wave or MP3 file name
	}


	public String getDebugFileName() {
		String s = source_file_name;
		int pos = source_file_name.lastIndexOf(".");
		if (pos > 0) s = source_file_name.substring(0, pos);
		return s + "_debug.txt";
	}

	public String getSpectrumFileName() {
		String s = source_file_name;
		int pos = source_file_name.lastIndexOf(".");
		if (pos > 0) s = source_file_name.substring(0, pos);
		return s + "_spectrum.txt";
	}
	

	/*
	For final part of screen
	Return information about the status (success), the location of the created file
	*/
	public String getStatusInformation() {
		String s = "";
		if(audio_filter_success) {
			//write file information to screen
			String file_location;
			// Expects target_file_name to contain a "/"; the directory is everything before the
			// last one.
			file_location = target_file_name.substring(0, target_file_name.lastIndexOf("/"));
			//show file location
			s = s + "Notched music directory:\n" + file_location;
			//show file name
			file_location = target_file_name.substring(target_file_name.lastIndexOf("/") + 1, target_file_name.length());
			s=s+"\n\nNotched music file name: \n" + file_location;
			if(write_debug_file) {
				s = s  + "\nDebug file written to: " + getDebugFileName();
			}
			s = s + "\n\nComputation time: " + Long.toString(computation_time) + " s";
		}
		else {
			s = "Error - the audio file \n\n " + source_file_name + "\n\ncould not be processed.";
			s = s + "\nIs it mp3?";
		}
		return s;
	}
	
	
	/*
	Spectrum analyzer built from the cumulated spectrum of the filtered file
	*/
	public FFTSpectrumAnalyzer getSpectrumAnalyzer() {
		return my_spectrum_analyzer;
	}

	
	
	/*
	Store content of ONE audio frame in plain text file
	*/
	private void storeAudioFrameInPlainTextFile(Mp3AudioFrame audio_frame) {
		//write output to plain text file to debug / visualize audio processing
		short[] left,right;
		right=null;
		// The writer is opened lazily on the first frame. Output has one sample per line, with the
		// right channel after a tab for stereo.
		if(debug_plain_text_file == null) try {
			debug_plain_text_file = new FileWriter(getDebugFileName());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(audio_frame.getDecodedFrame() != null) {
			left = audio_frame.getLeftChannel();
			if (audio_frame.getNumberOfChannels() == 2) right = audio_frame.getRightChannel();
			for (int ii = 0; ii < left.length; ii++) {
				try {
					debug_plain_text_file.write(Short.toString(left[ii]));
					if (audio_frame.getNumberOfChannels() == 2) if(right != null) debug_plain_text_file.write("\t" + Short.toString(right[ii]));
					debug_plain_text_file.write("\n");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}		
	}
	
	/**
	 * Only a running task gets a new dialog. This lets a restarted activity take over the progress
	 * display of a task already in progress.
	 */
	public void onAttach(Activity calling_activity) {
		master_activity = calling_activity;
		//create dialog only if is running
		if(getStatus() == AsyncTask.Status.RUNNING) {
		  showProgressDialog();
		}
		Log.v(TAG, "onAttach");
	}
	
	/**
	 * The dialog belongs to the old activity and is dismissed before that reference is dropped.
	 */
	public void onDetach() {
		dismissProgressDialog();
		master_activity = null;
		Log.v(TAG, "onDetach");
	}



	private void showProgressDialog() {
		my_dialog = new ProgressDialog(master_activity);
		my_dialog.setTitle("Removing Frequency Band");
		String short_file_name = "Processing file ";
		//show file number
		short_file_name += ((MainActivity) master_activity).getFileCounter() + 1 + ": \"";
		short_file_name += (new File(source_file_name)).getName() + "\"";
		//
		my_dialog.setMessage(short_file_name + "\nPlease wait...");
		my_dialog.show();
		my_dialog.setCancelable(true);
		//use onCancel to stop the process if the dialog is canceled
		my_dialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Interrupts the background work; the task then ends in onCancelled
						// instead of onPostExecute.
						AsyncAudioFileProcessor.this.cancel(true);
					}
				}
		);
	}
	
	private void dismissProgressDialog() {
		if(my_dialog != null) { //it might have been closes by canceling or using the back key
			if (my_dialog.isShowing()) my_dialog.dismiss();
		}
		my_dialog = null;
	}


	private void appendMetadataToTarget() {
		if(audio_filter_success && target_file_name.endsWith(".mp3")) {
			//check if we should write meta data at all (wave for example does not accept; a failed run wrote no file)
			RandomAccessFile target_file = null;
			try {
				target_file = new RandomAccessFile(target_file_name, "rw");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if(target_file != null) {
				try {
					//our notched music file  is complete at this point
					target_file.seek(target_file.length()-128L);
					char[] ID3v1Tag = (new AudioPlayerToolbox()).generateID3v1Tag(source_file_name);
					if(ID3v1Tag[0] == 'T') {
						if(ID3v1Tag[1] == 'A') {
							if(ID3v1Tag[2] == 'G') {
								for(int ii=0; ii<128; ii++) target_file.write(ID3v1Tag[ii]);
							}
						}
					}

					target_file.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	//ASYNC TASK METHODS (override)

	@Override
	protected Long doInBackground(Boolean... params) {
		//in here all processing is done
		long start = System.nanoTime();
		// execute must be given exactly one Boolean, the debug flag.
		processSourceFile(params[0]);
		long stop = System.nanoTime();
		// Integer division truncates to whole seconds, e.g. 2,900,000,000 ns gives 2.
		computation_time = (stop-start)/1000000000L;
		return computation_time;
	}

	@Override
	protected void onPreExecute() {
		//called in ui thread BEFORE doInBackground is called
		super.onPreExecute();
		showProgressDialog();
	}

	@Override
	protected void onPostExecute(Long duration) {
		//called in ui thread AFTER doInBackground is called
		super.onPostExecute(duration);
		// Runs only after the target file is complete. The MainActivity calls require
		// master_activity to be an attached MainActivity; processCurrentFile starts the next file.
		appendMetadataToTarget(); //finally add MP3 metadata. NOT for wave files!
		dismissProgressDialog();
		((MainActivity) master_activity).storeAudioProcessorResults(); //results summary
		((MainActivity) master_activity).increaseFileCounter(); //current asynctask successfull
		((MainActivity) master_activity).processCurrentFile(); //enable next run
	}

	@Override
	protected void onCancelled(Long aLong) {
		//called in ui thread when canceling a background task
		super.onCancelled(aLong);
		dismissProgressDialog();
		// Also requires an attached activity, since the toast and the callback both use it.
		Toast.makeText(master_activity, "Notch filter activity canceled", Toast.LENGTH_LONG).show();
		((MainActivity) master_activity).onNotchFilterCanceled();//to let other activity know
	}

}
