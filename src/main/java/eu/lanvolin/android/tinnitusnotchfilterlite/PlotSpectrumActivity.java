/*
 * Shows a spectrum sent in the launching intent as a line plot. The spectrum is smoothed with
 * MathTools, and each bin is given a frequency from 0 up to just under half the sampling rate. The
 * values are then shifted so that the peak sits at 0 before Plot2d draws them.
 */
package eu.lanvolin.android.tinnitusnotchfilterlite;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.LinearLayout;

public class PlotSpectrumActivity extends ActionBarActivity {

	private double[] audio_spectrum = null;
	private int Fs = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		LinearLayout graphLayout = new LinearLayout(this);
		graphLayout.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);


		if (getIntent().hasExtra("audio_spectrum")){

	       	audio_spectrum = getIntent().getDoubleArrayExtra("audio_spectrum");
	       	// Without this extra Fs stays 1, so x runs from 0 to under 0.5.
	       	Fs = getIntent().getIntExtra("sampling_rate", 1);
			
		}


		MathTools my_math = new MathTools();
		audio_spectrum = my_math.smooth(audio_spectrum, 20);
		
		int N_samples = audio_spectrum.length;
		float[] xvalues = new float[N_samples];
		float[] yvalues = new float[N_samples];
		
		float max_value = -90000f;
		
		for (int ii=0; ii<xvalues.length; ii++){
			// Bin ii maps to (Fs/2)*ii/N. With Fs 44100 and 1024 bins, bin 512 gives 11025 Hz.
			xvalues[ii] = (Fs/2f)*ii/N_samples;
			yvalues[ii] = (float) audio_spectrum[ii];
			if (yvalues[ii]>max_value) max_value = yvalues[ii];
		}
		
		// normalize to 0 dB
		for (int ii=0; ii<yvalues.length; ii++){
			yvalues[ii] = yvalues[ii]-max_value;
		}
		
		Plot2d graph = new Plot2d(this,xvalues,yvalues,1);
		
		
		graphLayout.addView(graph,lp);
		
		setContentView(graphLayout);
		
		
	}


}
