package eu.lanvolin.android.tinnitusnotchfilterlite;

import android.app.Activity;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Array;

/********************************************************************************************************
* 
* This class is the main class of this project.
* The DigialAudioFilter consumes Mp3AudioFrams and computes the notch-filtered output audio signal.
*  
* 
* Typically, the following steps are necessary to process an audio file:
* 	Create a DigitalAudioFilter object.
* 	Call the function processNextAudioFrame() many times with subsequent Mp3AudioFrame objects.
* 	Call the function processNextAudioFrame() with a NULL pointer param to flush the filter and finish it up.
* 	The MP3 and/or PCM file is now written to disk.
* 
* The digital notch filter is implemented using the concept of fast convolution.
* To be more specific, the overlap-and-save method is used.
* For every iteration, the FFT is computed for N_fft buffer samples. 
************************************************************************************************************/

public class DigitalAudioFilter {
	private int Fs;                       //sampling freqeuency in Hz
	private int min_freq;                 //lowest frequency of notch filter
	private int max_freq;                 //highest frequency of notch filter
	private double[] filter_coeff_vec = null;  //vector of filter coefficients
	private double[] filter_spectrum = null;   //spectrum of filter
	private double filter_norm = 0.0;     //normalization value used for spectral multiplication
	private FFTToolbox fft_tools;          //object handling the FFT
	private int N_filter;                 //number of filter coefficients
	private final int N_fft = 16384;               //FFT length for all operations - must be power of two!
	private final int N_buffer = 200000;            //internal buffer size must be larger than N_fft
	private double[][] input_buffer=null;
	private double[][] FFT_buffer=null;
	private double[][] processed_buffer = null; //buffer used to store filtered signal
	private int valid_buffer_entries;      //variable keeping track of the valid samples in the input buffer
	private int N_channels;                //variable keeping track of the number of channels, determine from source file
	private String output_file_name;  //name of output file that should be written, e.g. tinnitus.wav or tinnitus.mp3
	private SimplifiedWaveFile wave_file = null; //wave file object used to write PCM wav files
	private boolean write_wave_file = false; //flag indicates if a PCM wav file should be written
	private boolean write_mp3_file = true;   //flag indicates if a MP3 file should be written
	private Mp3Encoder mp3_encoder;          //MP3 encoder object
	private boolean write_debug_file = false; //flag indicated if a debug file with all samples in plain text should be written
	private FileWriter debug_plain_text_file=null; //plain test file that can be used for debugging
	private Activity calling_activity;
	private double[][] cummulated_spectrum = null; //variable that keeps track of the cumulative sum of all 
	//spectra. This spectrum is complex valued!
	private DataTypeConverter converter =null;
	private String debug_file_name;


	/*************************************************************************************************
	 * Creates a DigitalAudioFilter object.
	 * This is the most simple version of several constructors.
	 * The resulting filter will use the defaul setting, i.e. generate an MP3 output file.
	 * @param f_min lowest frequency to omit
	 * @param f_max highest frequency to omit
	 * @param N_filter number of filter coefficients    
	 ************************************************************************************************/
	public DigitalAudioFilter(int sampling_rate, int f_min, int f_max, int N_filter) 
	{
		//since this is just a default option without explicit output name, setting the output file name 
		//value to an empty string is as good as it gets
		initializeFilter(sampling_rate, f_min, f_max, N_filter,"");
		write_debug_file = false;
	}

	/*************************************************************************************************
	 * Creates a DigitalAudioFilter object.
	 * @param f_min lowest frequency to omit
	 * @param f_max highest frequency to omit
	 * @param N_filter number of filter coefficients
	 * @param out_file_name name of the output file 
	 ************************************************************************************************/
	public DigitalAudioFilter(int sampling_rate, int f_min, int f_max, int N_filter, String out_file_name) 
	{
		initializeFilter(sampling_rate, f_min, f_max, N_filter, out_file_name);
		write_debug_file = false;

	}

	/*************************************************************************************************
	 * Creates a DigitalAudioFilter object.
	 * This is the most complex version of the constructors, requiring all necessary input variables.
	 * @param f_min lowest frequency to omit
	 * @param f_max highest frequency to omit
	 * @param N_filter number of filter coefficients
	 * @param out_file_name name of the output file
	 * @param debug_file use this file name for output of a text file 
	 ************************************************************************************************/
	public DigitalAudioFilter(int sampling_rate, int f_min, int f_max, int N_filter, String out_file_name, String debug_file) 
	{
		initializeFilter(sampling_rate, f_min, f_max, N_filter, out_file_name);
		write_debug_file = true;
		debug_file_name = debug_file;
	}

	/*************************************************************************************************
	 * This function is called from every constructor to avoid copy code.
	 * @param sampling_rate
	 * @param f_min
	 * @param f_max
	 * @param N_filter
	 * @param out_file_name
	 ************************************************************************************************/
	private void initializeFilter(int sampling_rate, int f_min, int f_max, int N_filter, String out_file_name)
	{
		Fs = sampling_rate;
		min_freq = f_min;
		max_freq = f_max;
		//highest notch frequency is limited to Fs/2.1; the lowest one is then limited
		//to max_freq/sqrt(2)
		if (max_freq>Fs/2.1){
			max_freq = (int)(Fs/2.1);
			if (min_freq > max_freq / Math.sqrt(2)){
				min_freq = (int) (max_freq / Math.sqrt(2));
			}
		}
		this.N_filter = N_filter;
		computeFilterCoefficients();
		applyWindowToOriginalFilter();
		// L1 norm of the windowed coefficients. It divides every bin in
		// doSpectralMultiplication.
		filter_norm = (new MathTools()).computeVectorNormL1(filter_coeff_vec);
		fft_tools = new FFTToolbox();
		filter_spectrum = new double[N_fft];
		// The coefficients are zero-padded to N_fft so the filter spectrum matches the block
		// length. N_filter must not exceed N_fft, or arraycopy throws.
		System.arraycopy(filter_coeff_vec, 0, filter_spectrum, 0, N_filter);
		fft_tools.fft_replace(filter_spectrum);
		output_file_name = out_file_name;

		//determine type of output file
		if (out_file_name.endsWith(".wav")){
			write_wave_file = true;
			write_mp3_file = false;
		}
		else{
			write_wave_file = false;
			write_mp3_file = true;
		}

		converter = new DataTypeConverter();
	}

	/*************************************************************************************************
	 * this function computes the filter coefficients for the notch filter
	 * the variables min_freq, max_freq, and N_filter must be initialized 
	 ************************************************************************************************/
	private void computeFilterCoefficients()
	{
		int filter_order = N_filter -1;
		filter_coeff_vec = new double[N_filter];

		// Cutoffs as a fraction of Fs. Example: 1000 Hz at 44100 Hz gives 0.0227.
		double f_min = (double)min_freq/(double)Fs;  //normalized lowest frequency
		double f_max = (double)max_freq/(double)Fs;  // normalized highest frequency

		for (int ii=0 ; ii<N_filter; ii++){
			if (ii != filter_order/2){ //coefficients are not at center point
				// Band-stop built as a low-pass with cutoff f_min plus the high-pass complement of
				// a low-pass with cutoff f_max, both shifted to be centered at filter_order/2.
				filter_coeff_vec[ii] = Math.sin(2*Math.PI*f_min*(ii-(double)filter_order/2.0))/(Math.PI*((double)ii-(double)filter_order/2.0));
				filter_coeff_vec[ii] += -Math.sin(2*Math.PI*f_max*(ii-(double)filter_order/2.0))/(Math.PI*((double)ii-(double)filter_order/2.0));
			}
			else{ //the formula above would divide by zero at the center point, so this case is evaluated separately
				// The limit of the sinc terms at the center: 2*f_min from the low-pass and 1 -
				// 2*f_max from the high-pass.
				filter_coeff_vec[ii] = 2*f_min;
				filter_coeff_vec[ii] += 1 - 2*f_max;
			}
		}
	}

	/*************************************************************************************************
	 * This function applies a Kaiser window to the already computed filter coefficient vector.
	 ************************************************************************************************/
	private void applyWindowToOriginalFilter()
	{
		if (filter_coeff_vec==null){
			computeFilterCoefficients();
		}
		int L = filter_coeff_vec.length;

		double[] window = new MathTools().getKaiserWindow(L, 2.0);

		for (int ii=0; ii<L; ii++){
			filter_coeff_vec[ii] *= window[ii];
		}
	}

	/*************************************************************************************************
	 * This function sets all entries in the input buffer to zero after 
	 * the last entries have been processed.
	 * This function is intended to be used at the very end, when the last audio frame is filtered. 
	 ************************************************************************************************/
	private void flushBuffer()
	{
		for (int ii=0; ii< input_buffer.length; ii++){ //loop over channels
			// Only the first N_fft entries matter, since only those are copied into the FFT. If
			// valid_buffer_entries is already N_fft or more, nothing is zeroed.
			for (int kk=valid_buffer_entries; kk<N_fft; kk++){ //loop over N_fft buffer entries
				input_buffer[ii][kk] = 0;
			}
		}
	}

	/*************************************************************************************************
	 * This function adds a spectrum, scaled by its length, to the cumulative spectrum that is later
	 * used to generate a long-term analysis.
	 * @param current_spectrum spectrum of one audio segment
	 * @param channel index of the audio channel
	 ************************************************************************************************/
	private void addSpectrumToCummulativeSpectrum(double[] current_spectrum, int channel)
	{
		// Each spectrum is divided by its length before summing. Example: with N_fft=16384, each
		// bin adds value/16384.
		double scale_factor = current_spectrum.length;
		for (int kk=0; kk<current_spectrum.length; kk++){
			cummulated_spectrum[channel][kk] += current_spectrum[kk]/scale_factor; 
		}
	}

	/*************************************************************************************************
	 * This function performs the multiplication of the raw input spectrum and the filter spectrum.
	 * The result is stored in the same variable to save memory.
	 * @param original_spectrum spectrum of the input data, overwritten with the filtered spectrum
	 ************************************************************************************************/
	private void doSpectralMultiplication(double[] original_spectrum)
	{
		int N_samples = original_spectrum.length;
		// The packed spectrum holds DC at index 0, then (real, imag) pairs at (2i-1, 2i), then the
		// Nyquist value at the last index. Both DC and Nyquist are purely real.
		original_spectrum[0] *= filter_spectrum[0]/this.filter_norm;
		for (int ii=1;ii< N_samples/2; ii++){
			// Complex product (a+jb)(c+jd) of filter and signal bins, divided by filter_norm. For
			// N=16384, pairs ii=1..8191 cover indices 1..16382.
			double real_part = (filter_spectrum[2*ii-1]*original_spectrum[2*ii-1]-filter_spectrum[2*ii]*original_spectrum[2*ii])/this.filter_norm;
			double imag_part = (filter_spectrum[2*ii-1]*original_spectrum[2*ii]+filter_spectrum[2*ii]*original_spectrum[2*ii-1])/this.filter_norm;
			original_spectrum[2*ii-1] = real_part;
			original_spectrum[2*ii]   = imag_part;
		}
		original_spectrum[N_samples-1] *= filter_spectrum[N_samples-1]/this.filter_norm;
	}

	/*************************************************************************************************
	 * This function performs the actual filtering.
	 * It is intended to be called when the input buffer is full.
	 * 
	 * More detailed description: The raw input data is originally in the time domain.
	 * In step 1), the FFT is computed.
	 * In step 2), a complex multiplication is performed (the original spectrum is overwritten).
	 * In step 3), an IFFT is applied to the new complex spectrum to get back the filtered data in time domain.
	 * In step 4), the non-valid samples are removed and a linear array is produced and stored in processed_buffer.
	 ************************************************************************************************/
	private void applyNotchFilterToBuffer()
	{
		// Overlap-save keeps N_fft - N_filter + 1 outputs per block. Example: 16384 - 897 + 1 =
		// 15488.
		int N_valid_samples = N_fft - N_filter + 1; //this number only depends on N_filter and N_fft, so it could be computed in advance
		// Both buffers are sized once from N_channels and N_filter and are reused for every block.
		if (processed_buffer==null){
			int[] dims = {N_channels, N_valid_samples};
			processed_buffer = (double[][]) Array.newInstance(double.class, dims);
		}
		if (FFT_buffer==null){
			int[] dims = {N_channels, N_fft};
			FFT_buffer = (double[][]) Array.newInstance(double.class, dims);
		}

		//loop over all channels of audio data
		int ii;
		for (ii=0; ii<N_channels; ii++){  
			// The FFT works in place, so it runs on a copy. input_buffer must stay intact for the
			// overlap shift afterwards.
			System.arraycopy(input_buffer[ii], 0, FFT_buffer[ii], 0, N_fft);
		}
		for (ii=0; ii<N_channels; ii++){
			//compute FFT of data frame
			//the results are saved in the same variable again to save memory
			fft_tools.fft_replace(FFT_buffer[ii]);    //FFT of N_fft samples
			doSpectralMultiplication(FFT_buffer[ii]); //complex multiplication of spectra
			//save data to cumulative spectrum
			addSpectrumToCummulativeSpectrum(FFT_buffer[ii], ii);
			//now apply the IFFT to get the filtered signal back in the time domain
			fft_tools.ifft_replace(FFT_buffer[ii]);

			//copy result of filter to the temporary storage
			System.arraycopy(FFT_buffer[ii], (N_filter-1), processed_buffer[ii] , 0, N_valid_samples);
		}
	}

	/*************************************************************************************************
	 * This function processed one Mp3AudioFrame.
	 * If an NULL value is passed into the function, the value valid_buffer_entries stores the remaining
	 * number of samples and the processing will end with the last notch-filtered data frame. 
	 * @param audioFrame some Mp3AudioFrame or NULL object
	 ************************************************************************************************/
	public void processNextAudioFrame(Mp3AudioFrame audioFrame)
	{
		// A null frame ends processing. input_buffer is allocated by the first non-null frame, so
		// at least one must come before.
		if (audioFrame==null){
			// Zeros everything after the valid samples so the last block only contains real audio
			// followed by silence.
			flushBuffer();               //this call will ensure that all samples in the buffer are flushed at the end
			applyNotchFilterToBuffer();  //this call will do all the heavy lifting in terms of filtering 
			                             //the processed data is stored in processed_buffer; 
			                             //the valid_buffer_entries counter should not be reset
			if (write_mp3_file){
				//encode the last block, flush the internal encoder buffer and write the remaining data to file
				mp3_encoder.addSamplesToBuffer(converter.double2short(processed_buffer));
				mp3_encoder.cleanUpAndFinish();
			}
			if (write_wave_file){
				writeFilteredBufferToWaveFile(converter.double2short(processed_buffer));
				wave_file.finalizeWaveFile();
			}
			if (write_debug_file){
				writeBufferToDebugFile(processed_buffer);
				finalizeDebugFile();
			} 
		}
		else{
			if (input_buffer==null){ //needs to be allocated
				// The channel count is fixed by the first frame. Later frames only supply the
				// right channel when this is 2.
				N_channels = audioFrame.getNumberOfChannels();
				//system should have enough memory to store the following buffer
				int[] input_dims = {N_channels, N_buffer};
				input_buffer = (double[][]) Array.newInstance(double.class, input_dims);
				// The first N_filter-1 entries stay zero as the overlap history, so the first
				// input sample lands at the first position whose filtered output is kept.
				valid_buffer_entries = N_filter - 1;
				//initialize the cummulative spectrum variable
				int[] spectrum_dims = {N_channels, N_fft};
				cummulated_spectrum = (double[][]) Array.newInstance(double.class, spectrum_dims);
				if (write_mp3_file){
					mp3_encoder = new Mp3Encoder(N_channels, Fs, output_file_name);
				}
			}

			// valid_buffer_entries + N_frame must stay below N_buffer. Since the buffer is drained
			// once it passes N_fft, this holds for frames shorter than about 183000 samples.
			int N_frame = audioFrame.getLeftChannel().length;
			for (int kk=0; kk<N_frame; kk++){
				//copy data from audio frame to internal buffer
				//there will always be data from the left channel
				input_buffer[0][valid_buffer_entries+kk] = audioFrame.getLeftChannel()[kk];
				if (N_channels==2){
					input_buffer[1][valid_buffer_entries+kk] = audioFrame.getRightChannel()[kk];
				}
			}

			valid_buffer_entries += N_frame;
			//If audio buffer has enough samples to create valid FFT frame, then apply filter
			//and adjust remaining variables
			if (valid_buffer_entries > N_fft){
				applyNotchFilterToBuffer();
				if (write_wave_file){ //flag is set when "out_file_name" ends with '.wav'
					writeFilteredBufferToWaveFile(converter.double2short(processed_buffer));
				}
				if (write_debug_file){
					writeBufferToDebugFile(processed_buffer);
				}
				if (write_mp3_file){
					mp3_encoder.addSamplesToBuffer(converter.double2short(processed_buffer));
				}
				//reset valid_buffer_entries and fill the internal buffer with the remaining
				//valid entries from the last overlap-save method step
				valid_buffer_entries += N_filter - 1 - N_fft; //some entries are processed, so subtract this
				//fill input buffer with remaining entries from last overlap-save step
				//for this, the input buffer is overwritten 
				for (int ii=0; ii<N_channels; ii++){
					// Moves the last N_filter-1 samples of the processed block, plus any samples
					// beyond N_fft, to the front as overlap for the next block. With N_filter=897
					// these are entries 15488..16499.
					System.arraycopy(input_buffer[ii], (N_fft - N_filter + 1), input_buffer[ii], 0, valid_buffer_entries);
				}
				
			}
		}

	}

	/*************************************************************************************************
	 * This function is used to write one block of filtered audio data to a PCM wave file.
	 * @param audio_buffer
	 ************************************************************************************************/
	private void writeFilteredBufferToWaveFile(short[][] audio_buffer)
	{
		// Created on the first block, using the channel count taken from the first audio frame.
		if (wave_file==null){ //needs to be allocated
			//initialize the wave file writer
			wave_file = new SimplifiedWaveFile(output_file_name, Fs, (short)N_channels);
		}
		if (audio_buffer.length==1){ //only one channels of audio data here
			wave_file.writeSamplesToFile(audio_buffer[0], null);	
		}
		else{ //two channels of audio data
			wave_file.writeSamplesToFile(audio_buffer[0], audio_buffer[1]);
		}
	} 

	/*************************************************************************************************
	 * This function is used to write the computed filter coefficients to a text file.
	 * This can be useful to check their values later on when the correctness of the filter is questioned.
	 ************************************************************************************************/
	public void writeFilterCoefficientsToFile(String file_name)
	{
		if (filter_coeff_vec!=null){
			try {
				FileWriter filter_coefficient_file_wrtier = new FileWriter(file_name);
				for (double coeff : filter_coeff_vec){
					// One coefficient per line. I/O errors are printed and not rethrown.
					filter_coefficient_file_wrtier.write(Double.toString(coeff) + "\n");
				}
				filter_coefficient_file_wrtier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	} 

	/*************************************************************************************************
	 * Writes one block of audio data as plain text (short and double values per channel) to the debug file.
	 ************************************************************************************************/
	private void writeBufferToDebugFile(double[][] audio_data)
	{

		double[] left = audio_data[0];
		short[][] audio_data_short = converter.double2short(audio_data);

		// Opened lazily on the first written block. It stays open until finalizeDebugFile closes
		// it.
		if (debug_plain_text_file==null){
			try {
				debug_plain_text_file = new FileWriter(debug_file_name);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} //this operation might be slow...

		for (int ii=0; ii<left.length; ii++){
			try {
				debug_plain_text_file.write(Short.toString(audio_data_short[0][ii]));
				// One line per sample, tab separated: short and double value of the left channel,
				// then the same for the right channel if present.
				debug_plain_text_file.write("\t" + Double.toString(audio_data[0][ii]));
				if (audio_data.length==2){
					debug_plain_text_file.write("\t" + Short.toString(audio_data_short[1][ii]));
					debug_plain_text_file.write("\t" + Double.toString(audio_data[1][ii]));
				}
				debug_plain_text_file.write("\n");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	} 

	/*************************************************************************************************
	 * Perform all files manipulation methods that are necessary to close the output plain text stream.
	 ************************************************************************************************/
	private void finalizeDebugFile()
	{
		if (debug_plain_text_file!=null){
			try {
				debug_plain_text_file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/*************************************************************************************************
	 * Returns the windowed filter coefficients.
	 ************************************************************************************************/
	public double[] getFilterCoefficientVector(){
		return filter_coeff_vec;
	} 
	
	/*************************************************************************************************
	 * Return the long-term cumulative spectrum of the audio signal.
	 * This spectrum can be used for plotting later on.
	 * If no frames were consumed up to now, it is null. 
	 ************************************************************************************************/
	public double[][] getCummulatedSpectrum()
	{
		// Returns the live internal array, so it keeps changing while frames are processed.
		return cummulated_spectrum;
	}

	/*************************************************************************************************
	 * Returns the sampling rate stored in this filter.
	 ************************************************************************************************/
	public int getSamplingRate()
	{
		return Fs;
	} 

}
