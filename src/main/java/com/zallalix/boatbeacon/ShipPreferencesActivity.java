/*
 * Shows the ship preferences screen and keeps each summary current. onCreate builds a character
 * filter, loads the preferences and walks them recursively to set summaries. While the activity is
 * resumed, each change calls CloudService.checkSettings and then refreshes that key's summary.
 * Length, width, draught and anchor summaries show the stored value, converted to feet with
 * matching titles, dialog texts and a four-character limit when imperial units are on.
 */
package com.zallalix.boatbeacon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;

public class ShipPreferencesActivity extends CloudPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// restricts ship name and call sign input to the characters ' '..'?' and '@'..'_'
		inputfilter = new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

			    // Example: "ab1!" keeps only "1!", because lowercase letters lie above '_' and are
			    // removed.
			    if (source instanceof SpannableStringBuilder) {
			        SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;

			        // Deleting from the end keeps the indices of characters not yet checked valid.
			        for (int i = end-1; i >= start; i--) { 
			            char currentChar = source.charAt(i);	
			            if ((currentChar < '@' || currentChar > '_') && (currentChar < ' ' || currentChar > '?')){
			            	sourceAsSpannableBuilder.delete(i, i+1);
			            }
			         }	
			        
			        return source;
			    } else {
			        StringBuilder filteredStringBuilder = new StringBuilder();
			        for (int i = start; i < end; i++) { 
			            char currentChar = source.charAt(i);
			            if (((currentChar >= '@' && currentChar <= '_') || (currentChar >= ' ' && currentChar <= '?')))
			                filteredStringBuilder.append(currentChar);
			         }

			        return filteredStringBuilder.toString();
			    }
			}};		
		
		addPreferencesFromResource(R.layout.shippreferences_activity);
		// Top-level entries only; initSummary recurses into categories.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            initSummary(getPreferenceScreen().getPreference(i));
		}
		Utils.keepScreenOn(this);
	}

	/**
	 * Must be assigned before the summary loop in onCreate, because updatePrefSummary installs it
	 * on the name and call sign fields.
	 */
	InputFilter inputfilter;

	
    /**
     * Recurses through nested categories, so every leaf preference gets a summary.
     */
    private void initSummary(Preference p) {
        if (p instanceof PreferenceCategory) {
            PreferenceCategory pCat = (PreferenceCategory)p;
            for (int i = 0; i < pCat.getPreferenceCount(); i++) {
                initSummary(pCat.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }

    }

    /**
     * p is null when findPreference finds no preference for the changed key.
     */
    private void updatePrefSummary(Preference p) {
        if (p == null)
        	return;
        
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            // Shows the displayed label for the selected value, not the stored value.
            p.setSummary(listPref.getEntry());
        }

        else if (p instanceof EditTextPreference) {
        	boolean alteredThePrefForImperial = false;
        	
        	EditTextPreference editTextPref = (EditTextPreference) p;
            
        	// setFilters replaces any filters already on the field each time the summary is
        	// refreshed.
        	if(p.getKey().equalsIgnoreCase("shipprefs_name") ||
					p.getKey().equalsIgnoreCase("shipprefs_callSign"))
            	((EditTextPreference) p).getEditText().setFilters(new InputFilter[]{ inputfilter });
        	
        	if (p.getKey().equalsIgnoreCase("shipprefs_length")) {
        		int temp = 0;
        		// Set for all four unit keys whatever the unit setting, so the raw-text summary at
        		// the end is skipped for them.
        		alteredThePrefForImperial = true;
        		
        		if(Prefs.getImperial(this)){
        			alteredThePrefForImperial = true;
                	
                	((EditTextPreference) p).setTitle("Length(ft)");
                	((EditTextPreference) p).setDialogTitle("Enter your Boat's length in feet");
                	((EditTextPreference) p).setDialogMessage("0-1675 ft");
                	// Four characters fit the largest value in the dialog range, "1675".
                	InputFilter lengthFilter = new InputFilter.LengthFilter(4);
                	((EditTextPreference) p).getEditText().setFilters(new InputFilter[]{lengthFilter});
        			
                	// 3.28 is the feet-per-metre factor; for example, 12.4 becomes 40.672, which
                	// rounds to 41.
                	temp = (int) Math.round(ShipPrefs.getLengthAsFloat(this) * 3.28);
        		}else{
        			temp =  Math.round(ShipPrefs.getLengthAsFloat(this));
        		}

        		p.setSummary(String.valueOf(temp));
				((CustomEditTextPreference) p).mContent = String.valueOf(temp);
        	}
        	else if (p.getKey().equalsIgnoreCase("shipprefs_width")) {
        		int width = 0;
        		alteredThePrefForImperial = true;
        		
        		if(Prefs.getImperial(this)){
                	((EditTextPreference) p).setTitle("Width(ft)");
                	((EditTextPreference) p).setDialogTitle("Enter your Boat's width in feet");
                	((EditTextPreference) p).setDialogMessage("0-205 ft");
                	InputFilter lengthFilter = new InputFilter.LengthFilter(4);
                	((EditTextPreference) p).getEditText().setFilters(new InputFilter[]{lengthFilter});

                	
        			width = (int) Math.round(ShipPrefs.getWidthAsFloat(this) * 3.28);
        		}else{
        			width = Math.round(ShipPrefs.getWidthAsFloat(this));
        		}

				p.setSummary(String.valueOf(width));
				((CustomEditTextPreference) p).mContent = String.valueOf(width);
        	}
        	else if (p.getKey().equalsIgnoreCase("shipprefs_depth")) {
        		float temp = 0f;
        		alteredThePrefForImperial = true;
        		
        		if(Prefs.getImperial(this)){
        			
                	((EditTextPreference) p).setTitle("Draught(ft)");
                	((EditTextPreference) p).setDialogTitle("Your Boat's draught in feet");
                	((EditTextPreference) p).setDialogMessage("0-83.5 ft");
                	InputFilter lengthFilter = new InputFilter.LengthFilter(4);
                	((EditTextPreference) p).getEditText().setFilters(new InputFilter[]{lengthFilter});
                	
                	// Example: 2.5 becomes 8.2 and is shown as "8.2". String.format uses the
                	// default locale, so the decimal separator can be a comma.
                	temp = ShipPrefs.getDepth(this) * 3.28f;

        		}else{
        			temp = ShipPrefs.getDepth(this);
        		}

				String temp2 = String.format("%.1f", temp);
				p.setSummary(temp2);
				((CustomEditTextPreference) p).mContent = temp2;
        	}
        	else if (p.getKey().equalsIgnoreCase("shipprefs_anchor_rhode")) {
        		float rhode = 0;
        		alteredThePrefForImperial = true;
        		
        		if(Prefs.getImperial(this)){
                	((EditTextPreference) p).setTitle("Anchor(ft)");
                	((EditTextPreference) p).setDialogTitle("Your Boat's guard radius in feet");
                	((EditTextPreference) p).setDialogMessage("0-83.5 ft");
                	InputFilter lengthFilter = new InputFilter.LengthFilter(4);
                	((EditTextPreference) p).getEditText().setFilters(new InputFilter[]{lengthFilter});
                	
                	rhode = ShipPrefs.getAnchorRhodeAsFloat(this) * 3.28f;

        		}else{
        			rhode = ShipPrefs.getAnchorRhodeAsFloat(this);
        		}

				String temp2 = String.format("%.1f", rhode);
				p.setSummary(temp2);
				((CustomEditTextPreference) p).mContent = temp2;
        	}

        	// Other text fields show their raw stored text.
        	if(!alteredThePrefForImperial)
        		p.setSummary(editTextPref.getText());
        }

        else if (p.getKey().equalsIgnoreCase("shipprefs_bbsi")) {
        	p.setTitle("Your unique " + Utils.appName(this) + " ID");
        	// Only reached for preferences that are neither list nor text fields.
        	p.setSummary("BB" + ShipPrefs.getBBSI(this));
        }
    }
    
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    // Registered here and removed in onPause, so no change callbacks arrive while the activity
	    // is paused.
	    getPreferenceScreen().getSharedPreferences()
	 			.registerOnSharedPreferenceChangeListener(this);
	}
	
    @Override
    protected void onPause() {
        super.onPause();
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
	public static void setInitialPrefs(Context context){
	}


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
		// Runs for every changed key, before the summary refresh.
		CloudService.checkSettings(this);

        updatePrefSummary(findPreference(key));
		
    }
    
    public void onStop(SharedPreferences sharedPreferences, String key){
		Log.v("NotificationSettings::onStop", key);
    }
}
