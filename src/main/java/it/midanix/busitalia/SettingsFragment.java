/*
 * Settings screen for the bus stop search distance, the unit system and whether route stops are
 * read aloud; each value is read from the settings singleton and written straight back to it. The
 * seek bar runs from 0 to 400 and snaps to five steps labelled 100 to 500 in metres or the
 * matching feet; the stored distance is the bar value plus 100. Switching units rewrites the step
 * labels, which are found again by their ids 100 to 104.
 */
package it.midanix.busitalia;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;

import it.midanix.busitalia.singletons.SettingsManager;

public class SettingsFragment extends Fragment {
	/**
	 * The range 0 to 400 split into NUM_STEPS - 1 = 4 gaps gives stops at 0, 100, 200, 300 and
	 * 400.
	 */
	private static final float MAX_VAL = 400f;
    private static final int NUM_STEPS = 5;
    private static final float MIN_VAL = 0f;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings, container, false);

		final SeekBar mSeekBar = (SeekBar)v.findViewById(R.id.seek);
		mSeekBar.setMax((int) (MAX_VAL));
		final LinearLayout seeklab = (LinearLayout) v.findViewById(R.id.seeklab);

		SettingsManager sm = SettingsManager.getInstance(getActivity());
		// Subtracting 100 maps a stored distance of 100 to 500 onto bar positions 0 to 400; for
		// example, 300 gives position 200.
		mSeekBar.setProgress((int) sm.getBusStopSearchDistance() - 100);
		
        for (int i = 0; i < NUM_STEPS; i++) {
            TextView tv = new TextView(getActivity());
            // Ids 100 to 104 let setLabelsText find these labels again after a unit change.
            tv.setId(i + 100);
            if (sm.getMetricSystem()) {
            	tv.setText(Integer.toString((i + 1) * 100) + "m");
            } else {
            	// Feet labels convert each metre step at 3.2808399 feet per metre and drop the
            	// fraction: 100 m shows 328ft and 500 m shows 1640ft.
            	tv.setText(Integer.toString((int)((i + 1) * 100 * 3.2808399)) + "ft");
            }
            tv.setTextSize(12);
            if (i < NUM_STEPS - 1) {
            	// Every label except the last gets 36 dp of right padding, turned into pixels with
            	// the screen density, to spread the labels along the bar.
            	tv.setPadding(0, 0, (int)(36 * getResources().getDisplayMetrics().density), 0);
            }
            seeklab.addView(tv);
        }

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
 			
 			@Override
 			public void onStopTrackingTouch(SeekBar seekBar) {
 				
 			}
 			
 			@Override
 			public void onStartTrackingTouch(SeekBar seekBar) {
 				
 			}
 			
 			@Override
 			public void onProgressChanged(SeekBar seekBar, int progress,
 					boolean fromUser) {
 			    for (int i = 0; i < NUM_STEPS; i ++) {
 			        // For step i, the gap runs from i*100 to (i+1)*100; progress in its lower half
 			        // snaps down and in its upper half snaps up. For example, 130 snaps to 100 and
 			        // 160 to 200, while 400 falls in step 4's lower half and stays at 400.
 			        float stepDown = MIN_VAL + i * (MAX_VAL - MIN_VAL) / (NUM_STEPS - 1);
 			        float stepUp = MIN_VAL + (i + 1) * (MAX_VAL - MIN_VAL) / (NUM_STEPS - 1);

 			 
 			        if (progress >= stepDown && 
 			            progress < stepDown + (stepUp - stepDown) / 2) {
 			            mSeekBar.setProgress((int) (stepDown));
 			            break;
 			        } else if (progress >= stepDown + (stepUp - stepDown) / 2 && 
 			            progress < stepUp) {
 			            mSeekBar.setProgress((int) (stepUp));
 			            break;
 			        }
 			    }
 			    
 			    SettingsManager sm = SettingsManager.getInstance(seekBar.getContext());
			    // The saved distance is the snapped position plus 100, so position 200 is stored
			    // as 300.
			    sm.setBusStopSearchDistance(mSeekBar.getProgress() + 100);
 			}
 		});
		
		
		final Context finalActivity = getActivity();
		ToggleButton mToggleMetric = (ToggleButton)v.findViewById(R.id.ToggleButtonMetric);
	    mToggleMetric.setChecked(sm.getMetricSystem());
	    mToggleMetric.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			  
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    SettingsManager sm = SettingsManager.getInstance(finalActivity);
			    sm.setMetricSystem(isChecked);
			    
		        // Only the labels change; the bar position and the stored distance stay the same.
		        setLabelsText();
			}
		});

	    ToggleButton mToggleReadPath = (ToggleButton)v.findViewById(R.id.ToggleButtonReadPath);
	    mToggleReadPath.setChecked(sm.getReadPathStops());
	    mToggleReadPath.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			  
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    SettingsManager sm = SettingsManager.getInstance(finalActivity);
			    sm.setReadPathStops(isChecked);
			}
		});
	    
		return v;
	}

	private void setLabelsText() {
        SettingsManager sm = SettingsManager.getInstance(getActivity());

        for (int i = 0; i < NUM_STEPS; i++) {
	        // Looks the labels up through the activity's view hierarchy, so this fragment's view
	        // must already be attached.
	        TextView tv = (TextView) getActivity().findViewById(i+100);
            if (sm.getMetricSystem()) {
            	tv.setText(Integer.toString((i + 1) * 100) + "m");
            } else {
            	tv.setText(Integer.toString((int)((i + 1) * 100 * 3.2808399)) + "ft");
            }
        }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(getActivity(), Common.FLURRY_KEY);
	}
    
    @Override
    public void onStop() {
    	super.onStop();
    	
      	FlurryAgent.onEndSession(getActivity());
    }
}
