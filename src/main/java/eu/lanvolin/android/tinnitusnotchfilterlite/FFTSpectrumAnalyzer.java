package eu.lanvolin.android.tinnitusnotchfilterlite;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Array;

/********************************************************************************************************
 * 
 * Accumulates the FFT spectrum of the left channel of consecutive audio frames.
 * 
 ************************************************************************************************************/

public class FFTSpectrumAnalyzer {
		
	private double[][] audio_frame_buffer; //audio data buffer containing audio data from last three frames, 
	                                      //some frames are set to zero if not yet available
	private final int N_frames_for_FFT = 3; //number of frames used for one FFT
	private final int audio_frame_length;  //number of samples in one audio frame
	private FFTToolbox fft_tools;
	private MathTools my_math;
	private double[] window;                 //Kaiser window applied to the signal
	private int N_fft;                       //length of FFT to be computed
	private double[] FFT_spectrum;           //current spectrum
	private int Fs;                          //sampling frequency of current audio file
	
	
	/*************************************************************************************************
	 * Creates an empty FFTSpectrumAnalyzer object.
	 ************************************************************************************************/
	public FFTSpectrumAnalyzer() 
	{
		audio_frame_length = 1152; 
		my_math = new MathTools();
		fft_tools = new FFTToolbox();
		//initialize buffers
		int[] buffer_dims = {2, N_frames_for_FFT*audio_frame_length};
		// 3 * 1152 = 3456 rounds up to 4096.
		N_fft = fft_tools.computeNextPow2(N_frames_for_FFT*audio_frame_length);
		audio_frame_buffer = (double[][]) Array.newInstance(double.class, buffer_dims);
		
		FFT_spectrum = new double[N_fft];
		for (int ii=0; ii<FFT_spectrum.length; ii++){
			FFT_spectrum[ii] = 0.0;
		}
		// Window length equals the buffer length of 3 * 1152 samples.
		window= my_math.getKaiserWindow(N_frames_for_FFT * audio_frame_length, 3.0);

	}
	
	/*************************************************************************************************
	 * Creates an FFTSpectrumAnalyzer object from an existing spectrum (first channel is used).
	 * @param spectrum
	 * @param sampling_rate
	 ************************************************************************************************/
	public FFTSpectrumAnalyzer(double[][] spectrum, int sampling_rate){
		audio_frame_length = 1152;
		// Keeps a reference to the caller's first-channel array. The buffers, window and FFT
		// object stay null, so only the spectrum and sampling-rate getters work on such an object.
		FFT_spectrum = spectrum[0];
		Fs = sampling_rate;

	}
	
	/*************************************************************************************************
	 * Adds the left channel of a new frame to the buffer and accumulates the windowed spectrum.
	 * @param new_frame
	 ************************************************************************************************/
	public void addAudioFrame(Mp3AudioFrame new_frame){
		//check if this is the last "null" frame
		if (new_frame!=null){
			//get current frame
			short[] left = new_frame.getLeftChannel();
			double[] new_audio_data = new double[left.length];
			//convert audio data from short to double
			int ii;
			for (ii=0; ii<left.length; ii++){
				new_audio_data[ii] = left[ii];
			}

			Fs = new_frame.getSamplingRate(); //update sampling rate

			// Slides the 3-frame window left by one frame. The last two frames (2304 samples) move
			// to the front and the new frame goes at 2304.
			System.arraycopy(audio_frame_buffer[0], audio_frame_length, audio_frame_buffer[0], 0, 2304);
			// Copies exactly 1152 samples. Longer frames are truncated, and shorter ones make
			// arraycopy throw.
			System.arraycopy(new_audio_data, 0, audio_frame_buffer[0], 2304, audio_frame_length);

			// Windowing is done on a copy so the stored history stays unweighted for the next
			// slide.
			double[] temp_buffer = audio_frame_buffer[0].clone();
			for (ii=0; ii<temp_buffer.length;ii++){
				temp_buffer[ii] *= window[ii]; //apply the Kaiser window to the signal to reduce spectral leakage
			}

			// The 3456 windowed samples are zero-padded to N_fft=4096. The result has real parts
			// at even and imaginary parts at odd indices.
			double[] new_spectrum = fft_tools.fft(temp_buffer, N_fft);
			//cumulate spectrum
			for (ii=0; ii<new_spectrum.length; ii++){
				FFT_spectrum[ii] += new_spectrum[ii];
			}
		}
	}
	
	/*************************************************************************************************
	 * Returns the sampling rate of the current audio data.
	 ************************************************************************************************/
	public int getSamplingRate()
	{
		return Fs;
	}
	
	/*************************************************************************************************
	 * Always returns null.
	 * @return
	 ************************************************************************************************/
	public double[] getFrequencyVector(){
		return null;
	}
	
	/*************************************************************************************************
	 * Returns the accumulated spectrum.
	 * @return
	 ************************************************************************************************/
	public double[] getFFTSpectrum(){
		return FFT_spectrum;
	}
	
	/*************************************************************************************************
	 * Computes the modulus of the accumulated complex spectrum.
	 ************************************************************************************************/
	public double[] getFFTSpectrumModulus(){
		double[] modulus = new double[FFT_spectrum.length/2];
		for (int ii=0; ii<FFT_spectrum.length/2; ii++){
			// Treats (2ii, 2ii+1) as (real, imag), so a spectrum of length 4096 gives 2048
			// magnitudes.
			modulus[ii] = Math.sqrt(Math.pow( FFT_spectrum[2*ii] ,2) + Math.pow( FFT_spectrum[2*ii + 1],2));
		}
		return modulus;
	}
	
	/*************************************************************************************************
	 * convert modulus of FFT spectrum to dB
	 ************************************************************************************************/
	public double[] getFFTSpectrumdB(){
		double[] modulus = getFFTSpectrumModulus();
		double[] dB_spectrum = new double[modulus.length]; 
		for (int ii=0; ii<modulus.length; ii++){
			// A zero magnitude yields -Infinity.
			dB_spectrum[ii] = 20*Math.log10(modulus[ii]);
		}
		return dB_spectrum;
	}
	
	/*************************************************************************************************
	 * this function computes the spectrum in dB and averages blocks of scale_factor values
	 ************************************************************************************************/
	public double[] getFFTSpectrumdBDownSampled(int scale_factor){
		double[] dB_spectrum = getFFTSpectrumdB();
		
		// Integer division drops trailing bins that do not fill a whole block. Example: 2048/8 =
		// 256. A scale_factor of 0 throws ArithmeticException.
		int N_samples = (dB_spectrum.length / scale_factor);
		
		double[] simplified_spectrum = new double[N_samples];
		
		
		for (int ii=0;ii<N_samples;ii++){
			simplified_spectrum[ii] = 0;
			for (int kk=0;kk<scale_factor;kk++){
				simplified_spectrum[ii]+=dB_spectrum[ii*scale_factor + kk];
			}
			//now normalize the resulting values
			simplified_spectrum[ii] /= scale_factor;
		}
		
		return simplified_spectrum;
	}
	
	/*************************************************************************************************
	 * this function is only for debugging purposes at the moment
	 ************************************************************************************************/
	public void writeSpctrumModulusToFile(String file_name){
		try {
			FileWriter spectrum_file_wrtier = new FileWriter(file_name);
			double[] spectrum = getFFTSpectrumdBDownSampled(8);
			for (int ii=0; ii<spectrum.length; ii++){
				// Bins are spread evenly from 0 up to Fs/2. Example: Fs=44100 with 256 bins gives
				// 86.13 Hz per step.
				double freq =  (double)Fs/2.0/spectrum.length*ii;
				spectrum_file_wrtier.write(Double.toString(freq)+ "\t");
				spectrum_file_wrtier.write(Double.toString(spectrum[ii]) + "\n");
			}
			spectrum_file_wrtier.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	} 


}
