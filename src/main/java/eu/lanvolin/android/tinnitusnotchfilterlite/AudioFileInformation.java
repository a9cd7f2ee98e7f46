package eu.lanvolin.android.tinnitusnotchfilterlite;

/**
 * 
 * Class to store information about an MP3 file in a COMPACT form.
 * No audio data are stored, but there are methods to automatically
 * generate the necessary information.
 * Originally designed to display information about the source audio file
 *
 */
public class AudioFileInformation {
	
	String file_name;
	private int number_of_channels;
	private int sampling_rate;
	private Float duration;
	private int frame_counter;
	private int bit_rate; // information if variable bit rate is used is not stored
	/**
	 * Every frame is counted as 1152 samples.
	 */
	private final int samples_per_frame = 1152; //samples per MP3 frame
	
	
	/**
	 * bit_rate is not set here and stays at its default of 0.
	 */
	public AudioFileInformation() {
		file_name = "";
		number_of_channels = 0;
		sampling_rate = 0;
		duration = 0.F;
		frame_counter = 0;
	}
	
	
	public AudioFileInformation(String f_name, int n_channels, int f_s, Float dur, int n_frames, int bit_rate) {
		file_name = f_name; //we use the FULL PATH + NAME here
		number_of_channels = n_channels;
		sampling_rate = f_s;
		duration = dur;
		frame_counter = n_frames;
		this.bit_rate = bit_rate;
	}
	
	
	public String getFileName() {
		return file_name;
	}
	
	
	public int getNumberOfChannels() {
		return number_of_channels;
	}
	
	
	public int getSamplingRate() {
		return sampling_rate;
	}
	
	
	public int getBitRate() {
		return bit_rate;
	}
	
	
	/**
	 * @return Duration in ms
	 */
	public Float getDuration() {
		return duration;
	}
	
	
	public int getNumberOfFrames() {
		return frame_counter;
	}
	
	//generate a string to some extent similar to Matlab info command
	public String generateSummary() {
		String summary = "Source File Information: \n";
		//
		summary += "File Name: " + getFileName() + "\n";
		summary += "Sampling rate: " + Integer.toString(getSamplingRate()) + " Hz \n";
		summary += "Number of channels: " + Integer.toString(getNumberOfChannels()) + " \n";
		summary += "Bit Rate: " + Integer.toString(getBitRate()) + " \n";
		summary += "Frames: " + Integer.toString(getNumberOfFrames()) + " \n";
		// For example, 1000 frames give 1,152,000 samples per channel. The product is an int.
		int N_samples = getNumberOfFrames()*samples_per_frame;
		summary += "Number of samples: " + Integer.toString(N_samples) + " per channel \n";
		// Duration is stored in ms, so 180000 is shown as 180.0 s.
		summary += "Total play time: " + Float.toString(getDuration()/1000.0f) + " s";
		return summary;
	}
	
}
