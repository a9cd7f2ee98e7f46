package eu.lanvolin.android.tinnitusnotchfilterlite;

import android.app.Activity;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;

/**
 * Buffers PCM samples per channel and passes them to the native Lame encoder 1152 samples at a
 * time. The output file is only created when the first encoded bytes are written.
 */
public class Mp3Encoder {

	static {
		// Runs when the class loads, so the library is present before any native method below can
		// be called.
		System.loadLibrary("Lame");
	}


	private File mp3_file = null;
	private DataOutputStream output = null;
	
	private short[][] buffer = null;
	private float[][] float_buffer = null;
	/**
	 * Capacity per channel. Leftover samples plus each new block must fit, or System.arraycopy
	 * throws.
	 */
	private final int MAX_BUFFER_SIZE = 262144; // 2^18
	/**
	 * Count of valid samples per channel. The short and the float buffer share this one counter.
	 */
	private int buffer_element_counter = 0;
	
	/**
	 * One MPEG-1 Layer III frame holds 1152 samples per channel.
	 */
	private final int SAMPLES_ENCODE_MP3 = 1152; // don't change this value!

	
	private int NUM_CHANNELS;
	private int SAMPLE_RATE;
	private int BITRATE;
	private int MODE; // 0 = Stereo, 1 = Jt.Stereo, 2 = Dual Channel, 3 = Mono
	private int QUALITY; // 0 = best, 9 = worst
	
	private String mp3_file_name;
	
	Activity calling_activity;
	
	
	
	/**
	 * 
	 * @param n_channels: 1 for mono, 2 for stereo
	 * @param Fs
	 * @param output_file_name: Example: "/sdcard/Music/test.mp3"
	 */
	public Mp3Encoder(int n_channels, int Fs, String output_file_name){

		NUM_CHANNELS = n_channels;
		SAMPLE_RATE = Fs;
		BITRATE = 256;
		MODE = 1;
		QUALITY = 3;
		
		mp3_file_name = output_file_name;

		// Reset Buffer
		buffer = new short[NUM_CHANNELS][MAX_BUFFER_SIZE];
		float_buffer = new float[NUM_CHANNELS][MAX_BUFFER_SIZE];
		
		// Start Encoder
		initEncoder(NUM_CHANNELS, SAMPLE_RATE, BITRATE, MODE, QUALITY);

	}

	/**
	 * Every channel must be as long as channel 0, and there must be no more channels than
	 * NUM_CHANNELS. With strict ">", exactly 1152 samples can stay buffered until the next call.
	 * Example: 2000 samples into an empty buffer encode one frame and leave 848.
	 */
	public void addSamplesToBuffer(short[][] audio_channels){

		int N_samples = audio_channels[0].length;
			
		for(int ii=0; ii<audio_channels.length; ii++){
			System.arraycopy(audio_channels[ii], 0, buffer[ii], buffer_element_counter, N_samples);	    	
		}
		buffer_element_counter=buffer_element_counter+N_samples;

    	while(buffer_element_counter>SAMPLES_ENCODE_MP3){  // only go on while more than SAMPLES_ENCODE_MP3 samples are in buffer

	    	short[][] samples_to_encode = readAndRemoveSamples(SAMPLES_ENCODE_MP3);		    	
	    	byte[] encoded_samples = encodeSamplesToMp3(samples_to_encode);

	    	if (encoded_samples!=null){
	    		writeEncodedBufferToMp3File(encoded_samples);
	    	}
	    }
	    	
	}

	public void addFloatSamplesToBuffer(float[][] audio_channels){

		int N_samples = audio_channels[0].length;
			
		for(int ii=0; ii<audio_channels.length; ii++){
			System.arraycopy(audio_channels[ii], 0, float_buffer[ii], buffer_element_counter, N_samples);	    	
		}
		buffer_element_counter=buffer_element_counter+N_samples;

    	while(buffer_element_counter>SAMPLES_ENCODE_MP3){  // only go on while more than SAMPLES_ENCODE_MP3 samples are in buffer

	    	float[][] raw_samples = readAndRemoveFloatSamples(SAMPLES_ENCODE_MP3);		    	
	    	byte[] encoded_samples = encodeFloatSamplesToMp3(raw_samples);

	    	if (encoded_samples!=null){
	    		writeEncodedBufferToMp3File(encoded_samples);
	    	}
	    }
	    	
	}

	
	/**
	 * Returns null if fewer than N_samples are buffered. Otherwise it removes the front and shifts
	 * the rest down. Example: 2000 buffered, 1152 taken, 848 move to index 0.
	 */
	private float[][] readAndRemoveFloatSamples(int N_samples){
		float[][] samples;
		
		if (N_samples>buffer_element_counter){  // requested number of SAMPLES is too big
			samples = null;
		} else {
			samples = new float[NUM_CHANNELS][N_samples]; // copy N_samples arrays
		    for (int ii=0; ii<NUM_CHANNELS; ii++){
		    	System.arraycopy(float_buffer[ii], 0, samples[ii], 0, N_samples);
				System.arraycopy(float_buffer[ii], N_samples, float_buffer[ii], 0, buffer_element_counter-N_samples);
		    }
		    buffer_element_counter=buffer_element_counter-N_samples;
		}
		
		return samples;
	}


	private short[][] readAndRemoveSamples(int N_samples){
		short[][] samples;
		
		if (N_samples>buffer_element_counter){  // requested number of SAMPLES is too big
			samples = null;
		} else {
			samples = new short[NUM_CHANNELS][N_samples]; // copy N_samples arrays
		    for (int ii=0; ii<NUM_CHANNELS; ii++){
		    	System.arraycopy(buffer[ii], 0, samples[ii], 0, N_samples);
				System.arraycopy(buffer[ii], N_samples, buffer[ii], 0, buffer_element_counter-N_samples);
		    }
		    buffer_element_counter=buffer_element_counter-N_samples;
		}
		
		return samples;
	}

	
	/**
	 * The native output packs two bytes per char, low byte first. Example: N_bytes 5 gives N_chars
	 * 3; chars 0 and 1 are split fully and only the low byte of char 2 is used.
	 */
	private byte[] convertCharToByte(char[] char_buffer, int N_bytes){

		byte[] byte_buffer = new byte[N_bytes];

		int N_chars = (int) Math.ceil(N_bytes/2f);

		for (int ii=0; ii<(N_bytes/2); ii++) {
			byte_buffer[2*ii] = (byte) (char_buffer[ii] & 0xff);
			// char is unsigned, so ">> 8" yields the high byte without sign extension.
			byte_buffer[2*ii+1] = (byte) (char_buffer[ii] >> 8);
		}

		// when N_bytes is odd, only the low byte of the last char belongs to the output
		if (N_bytes%2 == 1) byte_buffer[N_bytes-1]= (byte) (char_buffer[N_chars-1] & 0xff);

		return byte_buffer;

	}


	/**
	 * At least SAMPLES_ENCODE_MP3 chars give at least 2304 bytes of output room, also for the
	 * shorter last block. For mono, the single channel is passed as both left and right.
	 */
	private byte[] encodeSamplesToMp3(short[][] audio_channels){
		
		int N_samples = audio_channels[0].length;
		char[] char_buffer = new char[Math.max(N_samples, SAMPLES_ENCODE_MP3)];

		int encoded_bytes;
		
    	if (audio_channels.length == 1){ // mono
    		encoded_bytes = encodeBuffer(N_samples, audio_channels[0], audio_channels[0], char_buffer);
    	} else {  // stereo or dual mono (which is treated like stereo)
    		encoded_bytes = encodeBuffer(N_samples, audio_channels[0], audio_channels[1], char_buffer);
    	}
		
    	return convertCharToByte(char_buffer, encoded_bytes);
    	
	}


	private byte[] encodeFloatSamplesToMp3(float[][] audio_channels){
		
		int N_samples = audio_channels[0].length;
		char[] char_buffer = new char[N_samples];

		int encoded_bytes;
		
    	if (audio_channels.length == 1){ // mono
    		encoded_bytes = encodeBufferFloat(N_samples, audio_channels[0], audio_channels[0], char_buffer);
    	} else {  // stereo or dual mono (which is treated like stereo)
    		encoded_bytes = encodeBufferFloat(N_samples, audio_channels[0], audio_channels[1], char_buffer);
    	}
		
    	return convertCharToByte(char_buffer, encoded_bytes);
    	
	}
	
	/**
	 * If opening fails, output stays null and later data is dropped. mp3_file is already set, so
	 * the open is not attempted again.
	 */
	private void writeEncodedBufferToMp3File(byte[] byte_buffer) {
		
		if (mp3_file == null){
			mp3_file = new File(mp3_file_name);
			
			try {
				output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mp3_file)));
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}

		if (output!=null){
			if (buffer!=null){
				try {
					output.write(byte_buffer);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	
	/**
	 * The samples still buffered are encoded first. The flush must run before destroyEncoder,
	 * because it drains the encoder's remaining frames. The 1024*64 chars give 128 KiB of room.
	 */
	public void cleanUpAndFinish() {
		
		if (buffer_element_counter > 0) writeEncodedBufferToMp3File(encodeSamplesToMp3(readAndRemoveSamples(buffer_element_counter)));
		char[] char_buffer = new char[1024*64]; // don't change the 1024*64 value!

		int encoded_bytes = flushBuffer(char_buffer);
		byte[] byte_buffer = convertCharToByte(char_buffer, encoded_bytes);
		
		writeEncodedBufferToMp3File(byte_buffer);
		
		// Destroy encoder
		destroyEncoder();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * Needs an instance built with 2 channels, because both channels are copied into buffer. Two
	 * seconds at 44100 Hz is 88200 samples, which fits MAX_BUFFER_SIZE.
	 */
	public void selfTest(){

		// Must be set before the first write, since the file is opened lazily under this name.
		mp3_file_name = Environment.getExternalStorageDirectory() + "/Music/self_test.mp3";

		int play_time = 2; // 2 seconds
		double freq_left = 400;
		double freq_right = 800;

		int N_buffer = SAMPLE_RATE*play_time;

        short[][] audio_channels = new short[2][N_buffer];

        short[] left_channel = new short[N_buffer];
        short[] right_channel = new short[N_buffer];

		for (int ii = 0; ii < N_buffer; ii++) {
        	// An amplitude of 32000 stays inside the short range of ±32767.
        	left_channel[ii] = (short) Math.round(32000 * Math.sin(2 * Math.PI * freq_left * ii / (double) SAMPLE_RATE));
        	right_channel[ii] = (short) Math.round(32000 * Math.sin(2 * Math.PI * freq_right * ii / (double) SAMPLE_RATE));
        }

        audio_channels[0] = left_channel;
        audio_channels[1] = right_channel;

        addSamplesToBuffer(audio_channels);
        
		cleanUpAndFinish();
		
	}
	
	
	private native void initEncoder(int num_channels, int Fs, int BitRate, int Mode, int Quality);
	private native int encodeBuffer(int buffer_L_size, short[] buffer_L, short[] buffer_R, char[] mp3buf);
	private native int encodeBufferFloat(int buffer_L_size, float[] buffer_L, float[] buffer_R, char[] mp3buf);
	private native int flushBuffer(char[] mp3buf);
	private native void destroyEncoder();
 
}
