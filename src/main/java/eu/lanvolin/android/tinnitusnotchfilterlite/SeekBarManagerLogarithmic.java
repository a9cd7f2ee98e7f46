/*
 * Supplies a seek bar listener that maps the bar position onto a logarithmic scale between f_min
 * and f_max through MathTools.convertLinToLog. It writes that frequency, rounded to 10 Hz, into
 * the first text view. If a second view is given, it also shows a band one octave wide, from the
 * frequency divided by √2 to the frequency times √2. Callers fetch the listener with
 * get_my_listener and attach it to the bar.
 */
package eu.lanvolin.android.tinnitusnotchfilterlite;

import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarManagerLogarithmic{

	private SeekBar.OnSeekBarChangeListener myListener;
	private TextView text_view_seekbar_value;
	private TextView text_view_filter_frequencies;
	
	private int N_steps; // number of possible steps
	private int f_min;
	private int f_max;
	
	public SeekBarManagerLogarithmic(TextView[] target_display, int min_freq, int max_freq){		
		
		text_view_seekbar_value = target_display[0];
		// The band display works only when exactly two views are passed. Otherwise
		// text_view_filter_frequencies stays null.
		if (target_display.length==2) text_view_filter_frequencies = target_display[1];
		f_min = min_freq;
		f_max = max_freq;
		
		
		myListener = new SeekBar.OnSeekBarChangeListener() {
			
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		        
		    	int current_value = seekBar.getProgress();
		    	
		    	// Read on every change, so the step count follows the bar's current max.
		    	N_steps = seekBar.getMax();                                                                     
		    	
		    	double frequency;
		    	int frequency_int;
		    	
		    	MathTools this_math_tools = new MathTools();

				frequency = this_math_tools.convertLinToLog(current_value, f_min, f_max, N_steps);
				frequency_int = (int) Math.round(frequency/10.0)*10;  // round to 10s
	    	    text_view_seekbar_value.setText(Integer.toString(frequency_int)+" Hz");
		    	    
        		// Display corresponding frequency range:
        		if (text_view_filter_frequencies!=null){

        			// For 1000 Hz, 1000/√2 ≈ 707.1 rounds to 710 and 1000·√2 ≈ 1414.2 rounds to
        			// 1410.
        			int rounded_value = (int) Math.round(frequency/Math.sqrt(2)/10)*10;
	                String msg = "\nMin. Frequency: " +Integer.toString(rounded_value)+" Hz \n\n";
        			rounded_value = (int) Math.round(Math.sqrt(2)*frequency/10)*10;
	                msg = msg + "Max. Frequency: " +Integer.toString(rounded_value)+" Hz";
	                text_view_filter_frequencies.setText(msg);
		            
        		}
		    	    
		    }
		    
		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
		    }
		    
		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
		    }
		    
		};
		
	}
	
	public SeekBar.OnSeekBarChangeListener get_my_listener(){

		return myListener;
		
	}
	
	
	
}
