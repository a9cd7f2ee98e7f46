package eu.lanvolin.android.tinnitusnotchfilterlite;

import android.os.Environment;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

/*********************************************************************************************************
 * This class is a wrapper class for all operations that need to be performed for the discrete Fourier
 * transform (DFT).
 * All calculations are done via RealDoubleFFT.  
 * This class can be used to perform forward and inverse DFT and all related operations.  
 *********************************************************************************************************/

public class FFTToolbox {

	/**
	 * Created for the length of the first transform and reused afterwards, so one instance must
	 * only ever be used with a single transform length.
	 */
	private RealDoubleFFT transformer=null;            //object handling the DFT

	/*********************************************************************************************
	 * Compute the nearest power of two greater or equal to the input.
	 * @param N
	 * @return
	 *********************************************************************************************/
	public int computeNextPow2(int N)
	{
		// Example: 3456 gives log2 = 11.75, which rounds up to 12, so the result is 4096. For N <=
		// 0 the double math produces 0.
		double exponent= Math.ceil(Math.log(N)/Math.log(2));
		return (int)Math.pow(2,exponent);
	}
	
	/*********************************************************************************************
	 * Computes the FFT for the input vector.
	 * The result will be stored in the input variable signal.
	 * This wrapper function calls the actual FFT calculation.
	 * @param signal
	 *********************************************************************************************/
	public void fft_replace(double[] signal)
	{
		int N_samples = signal.length;
		if (transformer == null){
			//object that performs the actual FFT
			transformer = new RealDoubleFFT(N_samples);
		}
		transformer.ft(signal);
	}
	
	/*********************************************************************************************
	 * Computes the IFFT for the input spectrum and replaces the values in the input vector.
	 * This wrapper function calls the actual IFFT calculation.
	 * @param spectrum
	 *********************************************************************************************/
	public void ifft_replace(double[] spectrum)
	{
		int N_samples = spectrum.length;
		if (transformer== null){
			//object that performs the actual IFFT
			transformer = new RealDoubleFFT(N_samples);
		}
		transformer.bt(spectrum);
		
		//the backward transform is not normalized, so divide by number of samples after IFFT
		for (int ii=0; ii<spectrum.length; ii++){
			spectrum[ii] /= spectrum.length;
		}
	}
	
	/*********************************************************************************************
	 * Not implemented; always returns null.
	 * @param Fourier_coeff_vector
	 *********************************************************************************************/
	public double[] ifft_old(double[] Fourier_coeff_vector)
	{
		return null;
	}
	
	/*********************************************************************************************
	 * Computes the FFT of a copy of the signal.
	 * @param signal array with time signal
	 * @return spectrum of input signal
	 *********************************************************************************************/
	public double[] fft(double[] signal)
	{
		int N_samples = signal.length;
		if (transformer == null){
			//object that performs the actual FFT
			transformer = new RealDoubleFFT(N_samples);
		}
		
		int N_fft = N_samples;
		double[] spectrum  = signal.clone();
		transformer.ft(spectrum);
		//shift all values after the first one to the right by one position
		//and set the imaginary part of the first value to zero
		System.arraycopy(spectrum, 1, spectrum, 2, N_fft-2);
		spectrum[1] = 0;
		
		return spectrum;
	}
	
	/*********************************************************************************************
	 * Wrapper function that checks the input length of the signal before computing the FFT.
	 * In case the FFT length is smaller than the signal length, the latter one will be used as 
	 * FFT length.  
	 * @param signal array with time signal
	 * @return spectrum of input signal
	 *********************************************************************************************/
	public double[] fft(double[] signal, int N_fft)
	{
		// The signal is never truncated; the FFT length is only ever raised to the signal length.
		if (N_fft<signal.length){
			N_fft = signal.length;
		}
		
		double[] padded_signal = new double[N_fft];
		//zero-padding of input signal
		System.arraycopy(signal, 0, padded_signal, 0, signal.length);
		for (int ii=signal.length; ii<N_fft; ii++){
			padded_signal[ii] = 0.0;
		}
		return fft(padded_signal);
	}
	
	/*********************************************************************************************
	 * Computes the IFFT of a spectrum in the layout that fft() returns, so it is the inverse of
	 * fft(). fft() drops the Nyquist value, which is taken as zero here.
	 * @param Fourier_coeff_vector array with input FFT spectrum
	 * @return time signal
	 *********************************************************************************************/
	public double[] ifft(double[] Fourier_coeff_vector)
	{
		int N_fft = Fourier_coeff_vector.length;
		double[] signal = new double[N_fft];
		//undo the shift of fft(): all values after the first two move one position to the left
		signal[0] = Fourier_coeff_vector[0];
		System.arraycopy(Fourier_coeff_vector, 2, signal, 1, N_fft-2);
		ifft_replace(signal);
		return signal;
	}
	
	/*********************************************************************************************
	 * Multiply two spectra coefficient by coefficient. Calls complexMultiplySpectra() with 1.0 as
	 * value for normalization. 
	 * @param original_spectrum
	 * @param filter_spectrum
	 * @return
	 *********************************************************************************************/
	public double[] complexMultiplySpectra(double[] original_spectrum, double[] filter_spectrum)
	{
		return complexMultiplySpectra(original_spectrum, filter_spectrum, 1.0);
	}
	
	/*********************************************************************************************
	 * Multiply two spectra coefficient by coefficient. The normalization value for the spectrum
	 * is passed into this function as a parameter. 
	 * @param original_spectrum
	 * @param filter_spectrum
	 * @return
	 *********************************************************************************************/
	public double[] complexMultiplySpectra(double[] original_spectrum, double[] filter_spectrum,
			double scale_factor)
	{
		int N_samples = original_spectrum.length;
		double[] new_spectrum = new double[N_samples];
		// Pairs are (real, imag) at (2ii, 2ii+1), the layout produced by fft(). For an odd length
		// the last entry stays 0.
		for (int ii=0; ii<N_samples/2; ii++){
			new_spectrum[2*ii] = (filter_spectrum[2*ii]*original_spectrum[2*ii]
					-filter_spectrum[2*ii+1]*original_spectrum[2*ii+1])/scale_factor;
			new_spectrum[2*ii+1] = (filter_spectrum[2*ii]*original_spectrum[2*ii+1]
					+filter_spectrum[2*ii+1]*original_spectrum[2*ii])/scale_factor;
		}
		
		return new_spectrum;	
	}
	

	/*********************************************************************************************
	 * Write the time signal for several test cases into one file to see if everything is working properly.
	 * @param file_name
	 *********************************************************************************************/
	public void selfTest(String file_name)
	{
		DigitalAudioFilter filter = new DigitalAudioFilter(44100, 500, 1000, 896);
		double[] source_data = filter.getFilterCoefficientVector();
		// 896 coefficients round up to 1024.
		int N_fft = computeNextPow2(source_data.length);
		double[] spectrum = fft(source_data, N_fft);
		double[] reconstructed_signal = ifft(spectrum);
		
		try {
			FileWriter text_file = new FileWriter(file_name);
			for (int ii=0; ii<spectrum.length; ii++){
				// Past the coefficient count, the zero-padding is written as 0.0.
				if (ii<source_data.length){
					text_file.write(Double.toString(source_data[ii]) + "\t");
				}
				else{
					text_file.write(Double.toString(0.0) + "\t");
				}
				text_file.write(Double.toString(spectrum[ii]) + "\t");
				text_file.write(Double.toString(reconstructed_signal[ii]) + "\n");
			}
			text_file.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	
	/*********************************************************************************************
	 * Write source data, original spectrum, spectrum of filter, new spectrum, and 
	 * new time signal into one file.
	 * @param file_name
	 *********************************************************************************************/
	public void testOverlapAndSave(String file_name)
	{
		int f_s = 44100;
		int freq = 500;
		int N_samples = 44100;
		int N_buffer = 2048;  //length of internal buffer
		double[] buffer = new double[N_buffer]; 
		
		int filter_order = 896;  //filter order, must be less than N_buffer
		int N_frame = 1152;      //number of new samples per frame   
		//initialize some test data for the simulation
		double[] source_data = new double[N_samples];
		int ii;
		for (ii=0; ii<N_samples; ii++){
			source_data[ii] = 0; //DC value of zero 
			source_data[ii] += 1*Math.sin(2*Math.PI*freq/f_s*ii);    //base frequency of 500 Hz as basic audio frequency
			// sin(8*pi*freq/f_s*ii) is 4*500 = 2000 Hz, inside the 1500-2500 Hz notch used below.
			source_data[ii] += 1*Math.sin(8*Math.PI*freq/f_s*ii);    //4th harmonic
		}
		DigitalAudioFilter filter = new DigitalAudioFilter(44100, 1500, 2500, filter_order);
		filter.writeFilterCoefficientsToFile(Environment.getExternalStorageDirectory().getPath() + "/Music/filter_coeffs.txt");
		
		double[] filter_coeff_vec = filter.getFilterCoefficientVector();
		// The filter spectrum is padded to N_buffer so it matches the buffer spectrum bin for bin.
		double[] filter_spectrum = fft(filter_coeff_vec, N_buffer);
		
		// 896 + 1152 = 2048, so the frame fills the buffer exactly, with zeros in front as overlap
		// history.
		System.arraycopy(source_data, 0, buffer, filter_order, N_frame);
		
		double[] original_spectrum = fft(buffer);
		
		double[] new_spectrum = complexMultiplySpectra(original_spectrum, filter_spectrum);
		double[] new_time_signal = ifft(new_spectrum);
		
		try {
			FileWriter text_file = new FileWriter(file_name);
			for (ii=0; ii<N_buffer; ii++){
				text_file.write(Double.toString(buffer[ii]) + "\t");
				text_file.write(Double.toString(original_spectrum[ii]) + "\t");
				text_file.write(Double.toString(filter_spectrum[ii]) + "\t");
				text_file.write(Double.toString(new_spectrum[ii]) + "\t");
				text_file.write(Double.toString(new_time_signal[ii]) + "\n");
			}
			text_file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*********************************************************************************************
	 * This function performs a benchmark test of the FFT.
	 * A FFT/IFFT pair with 2048 samples will be performed 10000 times in the benchmark. 
	 * @return elapsed time in nanoseconds
	 *********************************************************************************************/
	public Long getBenchmark()
	{
		int N_samples = 2048;
		double[] signal = new double[N_samples];
		//generate random signal
		Random randGen = new Random();
		for (int ii=0; ii<N_samples; ii++){
			signal[ii] =  randGen.nextDouble();
		}
		
		// An existing transformer built for another length is reused as is.
		if (transformer==null){
			//object that performs the actual FFT
		    transformer = new RealDoubleFFT(N_samples);
		}
		
		Long t_start = System.nanoTime();
		for (int ii=0; ii<10000; ii++){
			// The data is not rescaled between passes. Only the elapsed time is returned.
			transformer.ft(signal);
			transformer.bt(signal);
		}
		Long elapsed_time = System.nanoTime() - t_start;
		
		return elapsed_time;
	}
	


}
