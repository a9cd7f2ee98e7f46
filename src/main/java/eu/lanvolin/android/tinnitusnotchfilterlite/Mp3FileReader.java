/*
 * Decodes an MP3 file one frame at a time with the JLayer Bitstream and Decoder. generateBitStream
 * opens the file and must succeed before processNextFrame is called, because processNextFrame
 * reads from the Bitstream it creates. Each call reads one header, optionally decodes it, splits
 * the PCM into left_channel and right_channel, and wraps them in an Mp3AudioFrame. At the end of
 * the stream it returns null.
 */
package eu.lanvolin.android.tinnitusnotchfilterlite;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class Mp3FileReader {

	private Bitstream source_bit_stream;
	private FileInputStream source_file_stream=null;
	private Decoder my_decoder = null;
	
	/**
	 * The stereo path reuses these arrays and grows them only when a frame needs more entries, so
	 * entries past the valid count can hold older data. When nothing is decoded, they keep the
	 * last frame's contents.
	 */
	short[] left_channel=null;
	short[] right_channel=null;
	
	public Mp3FileReader() {

		my_decoder = new Decoder();
		
	}

	/**
	 * Returns true only when the file opens and is wrapped in a Bitstream. A missing file prints
	 * the stack trace and returns false.
	 */
	public boolean generateBitStream(String file_name){

		boolean success = false;
		
		File sound_file = new File(file_name);
		
		try{

			source_file_stream = new FileInputStream(sound_file);

		}catch(FileNotFoundException e){
			
			e.printStackTrace();
			
		} finally{
			
			if (source_file_stream!=null){
			
				source_bit_stream = new Bitstream(source_file_stream);
				success = true;
				
			}
						
		}

		return success;
		
	}
	
	public Mp3AudioFrame processNextFrame(boolean decode_frame){ // decode flag

		Header frame_header = null;
		SampleBuffer output = null;
		Mp3AudioFrame frame;
		
		// Read frame header
		try {
			frame_header = source_bit_stream.readFrame();
		} catch (BitstreamException e1) {
			e1.printStackTrace();
		}
		
		if (frame_header==null){

			frame = null;
			try { source_bit_stream.close(); } catch (BitstreamException e) { e.printStackTrace(); } // also closes the file stream
		
		} else {
			
			// Decode sample data:
			try{
			
				if (frame_header!=null && decode_frame){

					output = (SampleBuffer) my_decoder.decodeFrame(frame_header, source_bit_stream);

				}
				

			} catch (DecoderException e){
	
				e.printStackTrace();
				
				
			} finally{
				
    			int ii;
				short[] raw_samples;
				int valid_entries_per_channel;
    			int freq_divider = 1;
    			
    			// The buffer length is halved per channel and then divided by freq_divider for the
    			// lower rates. With a 2304-entry buffer, 44100 Hz gives 1152 samples per channel,
    			// 22050 Hz gives 576 and 11025 Hz gives 288.
    			int sampling_rate = frame_header.frequency();
    			if ((sampling_rate == 16000) || (sampling_rate == 22050) || (sampling_rate == 24000)) freq_divider = 2;
    			if ((sampling_rate == 8000) || (sampling_rate == 11025) || (sampling_rate == 12000)) freq_divider = 4;

    			if (output!=null){
					
					raw_samples = output.getBuffer();
					
					valid_entries_per_channel = (raw_samples.length/2)/freq_divider;
					
					String header_mode = frame_header.mode_string();

					// These modes give interleaved pairs, with the even index for left and the odd
					// index for right.
					if (header_mode.equals("Joint stereo") || header_mode.equals("Stereo") || header_mode.equals("Dual channel")){
					
	    		    	// Split interleaved stereo samples:
	    		    	if(left_channel==null || left_channel.length < valid_entries_per_channel){
	    		    		left_channel =  new short[valid_entries_per_channel];
	    		    	}
	    		    	if(right_channel==null || right_channel.length < valid_entries_per_channel){
	    		    		right_channel =  new short[valid_entries_per_channel];
	    		    	}

	    		    	
						for(ii = 0; ii < valid_entries_per_channel; ii++) {
				        	left_channel[ii] = raw_samples[ii*2];
				        	right_channel[ii] = raw_samples[ii*2+1];
						}

					} else { // Mono: the decoder puts the samples at the front, the same for both channels
						
						left_channel = Arrays.copyOfRange(raw_samples, 0, valid_entries_per_channel);
						right_channel = Arrays.copyOfRange(raw_samples, 0, valid_entries_per_channel);						
						
					}


    			}
    			
			}
	
			// The frame gets this reader's own channel arrays. The output is null when
			// decode_frame is false or decoding failed.
			frame = new Mp3AudioFrame(frame_header,output,left_channel,right_channel);		

			// Releases the current frame so that the next readFrame moves on to the following
			// header.
			source_bit_stream.closeFrame();
			
		} // end else
		
		return frame;
		
	}
		
	
}
