/*
 * Drives the main settings screen: it loads the preference layout, fills each entry's summary, and
 * opens sub-screens, help and dialogs when entries are clicked. On every resume it hides entries
 * that do not apply to the device, the build variant or the current local AIS mode, and it listens
 * for preference changes while in front. Each change runs key-specific handling, then
 * CloudService.checkSettings, then a summary refresh for the changed entry. While local AIS is
 * active, the status line of the local AIS entry re-polls every 2 s through a Timer whose
 * callbacks run on the UI thread. setInitialPrefs is a static helper that writes default values
 * into shared preferences.
 */
package com.zallalix.boatbeacon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class PreferencesActivity extends CloudPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {  

	private static final int DIALOG_AIS_INTERNET = 20;
	private static final int DIALOG_AIS_TCP = 16;
	private static final int DIALOG_AIS_UDP = 15;
	private static final int DIALOG_AIS_USB = 5;
	private static final int DIALOG_CLEAR_TRACK = 10;

	/**
	 * Hidden tcpHost and udpaisport entries are held here so they can be put back later; being
	 * static, they outlive this activity instance.
	 */
	private static Preference savedtcpHostPreference;
	private static Preference savedudpPortPreference;
	/**
	 * Holds the useInternetAIS entry while it is hidden on NavLink builds without the upgrade, so
	 * refreshUpgradeOptions can restore it once the upgrade is owned.
	 */
	private Preference savedUseInternetAISPreference;
	/**
	 * The single pending status-refresh timer; onPause sets it to null, and the refresh callback
	 * checks this field to drop stale runs.
	 */
	private Timer mStatusTimer;


	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	savedUseInternetAISPreference = null; 
    	// The layout must be inflated before any findPreference call below, or every lookup would
    	// return null.
    	addPreferencesFromResource(R.layout.preferences_activity);
        // Set summary text for all preferences

        for (int i = 0; i< getPreferenceScreen().getPreferenceCount();i++) {
        	initSummary(getPreferenceScreen().getPreference(i));
        }

        Preference helpPreference = findPreference("Help and support");
        if(helpPreference != null) {
        	helpPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                	Intent i = new Intent(PreferencesActivity.this,  HelpActivity.class);
                	startActivity(i);
                	return true;
                }
            });
        }

        Preference shipDetailsPreference = findPreference("shipDetails");
        if(shipDetailsPreference != null) {
        	shipDetailsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		public boolean onPreferenceClick(Preference preference){
        			Intent i = new Intent(PreferencesActivity.this, ShipPreferencesActivity.class);
        			startActivity(i);
               		return true;
        		}
        	});
        }

        Preference tripDetailsPreference = findPreference("tripDetails");
        if(tripDetailsPreference != null) {
        	tripDetailsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		public boolean onPreferenceClick(Preference preference){
        			Intent i = new Intent(PreferencesActivity.this, TripPreferencesActivity.class);
        			startActivity(i);
               		return true;
        		}
        	});
        }

        Preference aboutPreference = findPreference("version_and_status");
        if(aboutPreference != null) {
        	aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		public boolean onPreferenceClick(Preference preference){
        			Intent i = new Intent(PreferencesActivity.this, AboutActivity.class);
        			startActivity(i);
               		return true;
        		}
        	});
        }

        Utils.keepScreenOn(this);
    }
    
    /**
     * Adds or removes entries in the local AIS category based on the build variant, the purchase
     * state and the local AIS mode; onResume calls it each time the screen returns to the front.
     */
    private void refreshUpgradeOptions() {

        Preference upgradePreference = findPreference("upgrade");
        Preference force3gPreference = findPreference("force3g");
        PreferenceCategory aisCategory = (PreferenceCategory) findPreference("category_local_ais");
    	// NavLink builds show either the upgrade entry or the internet AIS toggle, depending on
    	// whether the upgrade has been bought; other builds drop both the upgrade and force3g
    	// entries.
    	if(Utils.isNavLink(this)) {
        	if(Prefs.getSkuUpgrade(this)) {
        		if(upgradePreference != null) {
        			aisCategory.removePreference(upgradePreference);
        		}
        		if(savedUseInternetAISPreference != null) {
        			aisCategory.addPreference(savedUseInternetAISPreference);
        			savedUseInternetAISPreference = null;
        		}
        	} else {
        		// The toggle is removed and kept in a field rather than discarded, so the
        		// purchased branch above can add the same object back on a later resume.
        		Preference ia = findPreference("useInternetAIS");
        		if(ia!=null) {
        			savedUseInternetAISPreference = ia;
        			aisCategory.removePreference(ia);
        		}

				if(upgradePreference!=null) {
					// The purchase screen is started by explicit package and class name, so it
					// belongs to a separately installed app and is not part of this one.
					upgradePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Intent i = new Intent();
							i.setClassName("com.digitalyacht.navlink", "com.digitalyacht.navlink.PurchaseActivity");
							startActivity(i);					
							return true;
						}
					});	
				}
        	}
    	} else {
			if(upgradePreference != null) {
				aisCategory.removePreference(upgradePreference);
			}
    		if(force3gPreference != null) {
    			aisCategory.removePreference(force3gPreference);
    		}
    	}    
    	
        // tcpHost is hidden when TCP is off, and udpaisport is hidden when local AIS mode is 0;
        // each hidden entry is kept in its static field.
        Preference tcphost = findPreference("tcpHost");
        Preference udpport = findPreference("udpaisport");

        
        if(!Prefs.getUseTcp(this) && tcphost!=null) {
			aisCategory.removePreference(tcphost);
        	savedtcpHostPreference = tcphost;
		} else if(Prefs.getUseTcp(this) && savedtcpHostPreference!=null) { 
        	savedtcpHostPreference = null;
		}

        if(Prefs.getLocalAis(this)==0 && udpport!=null) {
			aisCategory.removePreference(udpport);
        	savedudpPortPreference = udpport;
		} else if(Prefs.getLocalAis(this)!=0 && savedudpPortPreference!=null) { 
        	savedudpPortPreference = null;
		}

    }
    
	/**
	 * Walks categories depth-first and refreshes the summary of each non-category entry it
	 * reaches; an entry such as a nested PreferenceScreen is treated as a leaf.
	 */
	private void initSummary(Preference p){
		if (p instanceof PreferenceCategory) {
			PreferenceCategory pCat = (PreferenceCategory) p;
			for(int i =0; i< pCat.getPreferenceCount();i++) {
				initSummary(pCat.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
		}
	}

	/*
		No override for this. To be called explicitly
	 */
	private void updatePrefSummary(Preference p){
		
		// Each refresh first brings the tcpHost and udpaisport entries in step with the current
		// mode. A null p, for example from findPreference on a key this screen lacks, fails every
		// instanceof test below, so only this show/hide step runs.
		PreferenceCategory aisCategory = (PreferenceCategory) findPreference("category_local_ais");
	    Preference tcphost = findPreference("tcpHost");
	    Preference udpport = findPreference("udpaisport");
	    
	    if(!Prefs.getUseTcp(this) && tcphost!=null) {
			aisCategory.removePreference(tcphost);
	    	savedtcpHostPreference = tcphost;
		} else if(Prefs.getUseTcp(this) && savedtcpHostPreference!=null) { 
			// An empty stored host keeps whatever summary the entry already had instead of showing
			// a blank line.
			if(Prefs.getTcpHost(this).length() > 0) {
		    	savedtcpHostPreference.setSummary(Prefs.getTcpHost(this));
			}
			aisCategory.addPreference(savedtcpHostPreference); 
	    	savedtcpHostPreference = null;
		}

	    if(Prefs.getLocalAis(this)==0 && udpport!=null) {
			aisCategory.removePreference(udpport);
	    	savedudpPortPreference = udpport;
		} else if(Prefs.getLocalAis(this)!=0 && savedudpPortPreference!=null) { 
			// A port of 0 counts as unset and leaves the summary unchanged; for example, port 2052
			// becomes the summary text "2052".
			if(Prefs.getUdpPort(this) != 0) {
				Integer port = Prefs.getUdpPort(this);
		    	savedudpPortPreference.setSummary(port.toString());
			}
			aisCategory.addPreference(savedudpPortPreference); 
	    	savedudpPortPreference = null;
		}

		// For list entries the summary is the label of the chosen option; the localais entry then
		// gets a status suffix and an icon: green when live, amber when ready, red when off.
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;

			p.setSummary(listPref.getEntry());

			if(p.getKey().equalsIgnoreCase("localais")) {
				// poke the AIS status to help the user
				// if they've selected local ais, then check that it is receiving
				if(Prefs.getLocalAis(this) > 0) {
				   	String timeAt = "";

					// 30L*60*60*1000 is 108,000,000 ms, which is 30 hours, so the "… ago" text is
					// produced only when the last AIS message arrived within that window. The long
					// literal keeps the product from overflowing int.
					if(System.currentTimeMillis() - CloudService.lastAISMessageTime < 30L * 60 * 60 * 1000){
						timeAt = Utils.formatInterval(System.currentTimeMillis() - CloudService.lastAISMessageTime) + " ago";
					}

					// Counts as live when the last message arrived within the last 30,000 ms. For
					// example, 10 s ago shows "Live", while 5 min ago shows "Ready".
					if(CloudService.lastAISMessageTime > (System.currentTimeMillis() - (30 * 1000))) {

						Spannable wordtoSpan = new SpannableString(listPref.getEntry() + ": Live");
						
						if (Utils.isDebugBuild(this)) {
							wordtoSpan = new SpannableString(listPref.getEntry() + ": Live " + timeAt + "\n" + CloudService.lastAISMessage);
						}						

						

				        p.setSummary(wordtoSpan);
				        p.setIcon(R.drawable.green_on);
					} else {
						Spannable wordtoSpan = new SpannableString(listPref.getEntry() + ": Ready");

						if (Utils.isDebugBuild(this)) {
							wordtoSpan = new SpannableString(listPref.getEntry() + ": Ready " + timeAt + "\n" + CloudService.lastAISMessage);
						}						
												        
				        p.setIcon(R.drawable.amber_on);
				        p.setSummary(wordtoSpan);
					}
				} else {
					Spannable wordtoSpan = new SpannableString(listPref.getEntry());
			        
			        p.setIcon(R.drawable.red_off);
			        p.setSummary(wordtoSpan);					
				}
				// Each pass schedules another refresh 2 s later on the UI thread, in place of any
				// pending one, so the AIS status keeps re-polling while the screen is in front and
				// local AIS stays above 0; once it reads 0, the chain stops scheduling.
				if(Prefs.getLocalAis(this) > 0) {
					final Preference pf = p;
					if(mStatusTimer != null) mStatusTimer.cancel();
					final Timer ipstatus= mStatusTimer = new Timer();
					ipstatus.schedule(new TimerTask(){

						@Override
						public void run() {
							PreferencesActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									// The identity check drops a callback whose timer has since
									// been replaced by a newer refresh or cleared by onPause, so
									// only one refresh chain survives. The Timer thread cannot
									// touch views itself, so the update is posted to the UI
									// thread.
									if(mStatusTimer == ipstatus) updatePrefSummary(pf);
								}
							});
						}
					}, 2000);
				}
			}
		} else if (p instanceof EditTextPreference && p.getKey().equalsIgnoreCase("collisiondistance")) {

			int distance;
			// The stored CPA distance is in metres; in imperial mode the title, dialog text and
			// field length change, and the value is multiplied by 3.28 and truncated, so 100 m
			// shows as 328.
			if(Prefs.getImperial(this)) {
        		// imperial
        		((EditTextPreference) p).setTitle("CPA distance (ft)");
        		((EditTextPreference) p).setDialogTitle("Enter CPA alarm distance in feet");
				((EditTextPreference) p).setDialogMessage("35-16000 ft");
				
				InputFilter maxLengthFilter = new InputFilter.LengthFilter(5);
				((EditTextPreference) p).getEditText().setFilters(new InputFilter[] {maxLengthFilter});
				
				distance = (int) (Prefs.getRoundedCPADistance(this) * 3.28);
        	} else {
        		// metric
        		((EditTextPreference) p).setTitle("CPA distance (m)");
        		((EditTextPreference) p).setDialogTitle("Enter CPA alarm distance in meters");
				((EditTextPreference) p).setDialogMessage("10-5000 meters");
        		
				// A length filter of 4 caps metric input at 9999 and a filter of 5 caps imperial
				// input at 99999; the ranges in the dialog messages are only hints and are not
				// enforced here.
				InputFilter maxLengthFilter = new InputFilter.LengthFilter(4);
				((EditTextPreference) p).getEditText().setFilters(new InputFilter[] {maxLengthFilter});
        		        		
        		distance = Prefs.getRoundedCPADistance(this);
        	}
			// The summary and the custom preference's mContent both receive the display value in
			// the current unit, so the summary shows the converted number rather than the raw
			// stored string.
			p.setSummary(String.valueOf(distance));
			((CustomEditTextPreference) p).mContent = String.valueOf(distance);
		} else if (p instanceof EditTextPreference && p.getKey().equalsIgnoreCase("collisiontime")) {
			// The CPA time summary comes from the Prefs formatter, not from the raw text of the
			// edit field.
			p.setSummary(Prefs.getPrefsCPATimeMinutesString(this));
		} else if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
			p.setSummary(editTextPref.getText());
		} else if (p instanceof CheckBoxPreference && p.getKey().equalsIgnoreCase("useNmeaAISData")) {

	    	// USB status falls through three cases in order: live when a message arrived within 30
	    	// s, connected when CloudService.sDriver is set, and ready otherwise. When USB is off
	    	// the entry shows "Off" with the red icon.
	    	if(Prefs.getUseUSB(this)) {
	    	   	String timeAt = "";
				if(System.currentTimeMillis() - CloudService.lastAISMessageTime < 30L * 60 * 60 * 1000) {
					timeAt = Utils.formatInterval(System.currentTimeMillis() - CloudService.lastAISMessageTime) + " ago - ";
				}

				if(CloudService.lastAISMessageTime > (System.currentTimeMillis() - (30 * 1000))) {
					Spannable wordtoSpan = new SpannableString("Live");
					
					if (Utils.isDebugBuild(this)) {
						wordtoSpan = new SpannableString("Live: " + timeAt + "\n " + CloudService.lastAISMessage);
					}					
					
					
					p.setIcon(R.drawable.green_on);
			        p.setSummary(wordtoSpan);
				} else if( CloudService.sDriver != null) { 
					Spannable wordtoSpan = new SpannableString("Connected");
					
					if (Utils.isDebugBuild(this)) {						
						wordtoSpan = new SpannableString("Connected: " + timeAt + "\n" + CloudService.lastAISMessage);
					}

			        p.setIcon(R.drawable.amber_on);
			        p.setSummary(wordtoSpan);
				} else {				
					Spannable wordtoSpan = new SpannableString("Ready");
			        
			        p.setIcon(R.drawable.amber_on);
			        p.setSummary(wordtoSpan);		
				}
			} else {
				Spannable wordtoSpan = new SpannableString("Off");
		        
		        p.setSummary(wordtoSpan);
		        p.setIcon(R.drawable.red_off);
			}	        
    		
		}
	}

	/**
	 * Visibility is recomputed on each resume because purchase state and device checks may have
	 * changed while the screen was in the background.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        refreshUpgradeOptions();

    	// Without rotation support the rotatemap entry is removed, since setInitialPrefs keeps
    	// that key's stored value either way.
    	if( !RotateView.canRotate(this)) {
    		Preference p = findPreference("rotatemap");
    	    PreferenceScreen root = this.getPreferenceScreen();
    		PreferenceGroup pg = (PreferenceGroup) findPreference("category_general");

    		if((p!=null) & (pg!=null)) {
    			pg.removePreference(p);
    		}
    	}
    	
    	// Removing the entry and then its whole experimental category leaves no empty heading
    	// behind.
    	if(RotateView.deviceMustMaskRotate(this) || !RotateView.canRotate(this)) {
    		Preference p = findPreference("GreyMapSquares");
        	PreferenceScreen root = this.getPreferenceScreen();        	
    		PreferenceGroup pg = (PreferenceGroup) findPreference("category_exp");
    		PreferenceCategory pm = (PreferenceCategory) findPreference("category_exp");

    		if((p!=null) & (pg!=null)) {
    			pg.removePreference(p);
    			root.removePreference(pg);
    		}
    	}
    	
    	// When USB host mode has not been made available, the USB AIS toggle is removed from the
    	// local AIS category.
    	if(!Prefs.getUSBHostMadeavailable(this)) {
	    	Preference p = findPreference("useNmeaAISData");
	    	PreferenceScreen root = this.getPreferenceScreen();
			PreferenceGroup pg = (PreferenceGroup) findPreference("category_local_ais");
			PreferenceCategory pm = (PreferenceCategory) findPreference("category_local_ais");
	
			if((p!=null) & (pg!=null)) {
				pg.removePreference(p);
			}
		}
	
        // The listener is registered only while the screen is in front and is removed again in
        // onPause. The explicit localais refresh starts the 2 s status polling when local AIS is
        // active.
        this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        updatePrefSummary(findPreference("localais"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// Cancelling stops any scheduled run, and setting the field to null makes any callback
		// already queued on the UI thread fail its identity check.
		if(mStatusTimer != null) mStatusTimer.cancel();
		mStatusTimer = null;
	}
    
    /**
     * Builds the dialog for each id passed to showDialog; the Activity caches the result per id,
     * and an unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    Dialog dialog=null;

    switch(id) {
    case DIALOG_AIS_USB:
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder.setTitle("Local AIS over USB");    		    		
    	builder.setMessage("You need an OTG USB adapter to connect from your AIS receiver to your device.\nTo use serial NMEA 0183 data you will need a Prolific Serial to USB cable to connect as well.\nYour device must also support USB Host Mode.\n\nGoogle for how-can-i-determine-if-my-device-has-usb-host-mode-otg-support for more info.")
    	       .setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
        dialog=builder.create();
        break;
    case DIALOG_AIS_INTERNET:
    	AlertDialog.Builder builder20 = new AlertDialog.Builder(this);
    	
    	builder20.setTitle("AIS via the Internet");    		    		
    	builder20.setMessage("Uses the main " + Utils.appName(this) + " AIS service which collects AIS data in real time from our global network of AIS receiver stations.\nRequires an active internet connection e.g. via cellular data or WiFi.")
    	       .setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
        dialog=builder20.create();
        break;
    // Clearing the track happens only on "Yes"; "No" just cancels the dialog.
    case DIALOG_CLEAR_TRACK:
        AlertDialog.Builder builder10=new AlertDialog.Builder(this);
        builder10.setMessage("Clear the current track?")
               .setCancelable(true)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						CloudService.clearTrack(PreferencesActivity.this);
					}
				})
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
        dialog = builder10.create();
        break;
    case DIALOG_AIS_UDP:
    	AlertDialog.Builder builder15 = new AlertDialog.Builder(this);
    	
    	builder15.setTitle("Local AIS over Wifi");    		    		
    	// The port hint in the message depends on the build variant.
    	if(Utils.isNavLink(this)) {
    		builder15.setMessage("You need a Wifi enabled AIS source. Please set the udp port to the number of the ais data port on your local wifi system.\nAISView uses port 2000");
    	} else {
    		builder15.setMessage("You need a GoFree or Wifi enabled AIS source. Please set the udp port to the number of the ais data port on your local wifi system.\nGoFree uses port 2052");
    	}
    	builder15.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
        dialog=builder15.create();
        break;
    case DIALOG_AIS_TCP:
    	AlertDialog.Builder builder16 = new AlertDialog.Builder(this);
    	
    	builder16.setTitle("Local AIS over Wifi");    		    		
    	if(Utils.isNavLink(this)) {
    		builder16.setMessage("You need a Wifi enabled AIS source. Please set the tcp host and port to the ip address and number of the ais data port on your local wifi system.\nAISView uses port 2000");
    	} else {
    		builder16.setMessage("You need a GoFree or Wifi enabled AIS source. Please set the tcp host and port to the number of the ais data port on your local wifi system.\nGoFree uses port 10110");
    	}
    	builder16.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
        dialog=builder16.create();
        break;
    }
    return dialog;
    }


    /**
     * Reads each key with its default and writes it back, so a missing key is stored with its
     * default and an existing value is left as it is.
     */
    public static void setInitialPrefs(Context ctx)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    	
        	SharedPreferences.Editor editor = prefs.edit();
        	
        	// For each of the defined preferences, determine its initial value
        	
        	if (!RotateView.canRotate(ctx))
        	{
        		boolean value = prefs.getBoolean("rotatemap", false);
        		editor.putBoolean("rotatemap", value);
        	}
        	
        	boolean value = prefs.getBoolean("sendlocation", true);
        	editor.putBoolean("sendlocation", value);

        	value = prefs.getBoolean("collisionalarm", true);
        	editor.putBoolean("collisionalarm", value);

        	value = prefs.getBoolean("useUdp", false);
        	editor.putBoolean("useUdp", value);

        	// Derive the local AIS mode from the stored UDP/TCP flags
        	String localAisMode = prefs.getString("localais", "0");
        	// Whatever localais held is overwritten here: UDP maps to 1 and takes priority if both
        	// flags are set, TCP maps to 2, and neither maps to 0. onSharedPreferenceChanged
        	// applies the reverse mapping.
        	if(Prefs.getUseUdp(ctx)) { 
        		localAisMode = "1";
        	} else if(Prefs.getUseTcp(ctx)) {
        		localAisMode = "2";
        	} else {
        		localAisMode = "0";
        	}
        	
        	editor.putString("localais", localAisMode);
        	
        	// commit writes synchronously, so the defaults are on disk before the caller goes on.
        	editor.commit();
    }
    
    /**
     * The key-specific handling comes first, so checkSettings sees the new values.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
 	   // The clear-track prompt appears only when the track key changes to true.
 	   if(key.equalsIgnoreCase("track")) {
 		   if(Prefs.getTrack(this)) {
 			   // User clicked clear
 			   showDialog(DIALOG_CLEAR_TRACK);
 		   }
 	   }
 	   
 	   if (key.equalsIgnoreCase("collisionsound")) {
 		   CloudService.collisionAndSartNotificationPreview(this);
 	   } else if(key.equalsIgnoreCase("collisionalarm")) {
           Prefs.sCollisionAlarm = Prefs.getPrefsCollisionAlarm(this);
 	   } else if(key.equalsIgnoreCase("collisiondistance")) {
           Prefs.setPrefsCPADistanceFromString(this);
 	   } else if(key.equalsIgnoreCase("imperial")) { 	
 		   // Settings updated, repaint
 		  updatePrefSummary(findPreference("collisiondistance"));
 	   } else if(key.equalsIgnoreCase("collisiontime")) {
           Prefs.setPrefsCPATimeMinutesFromString(this);
 	   } else if(key.equalsIgnoreCase("onBoat")) {
 		   Prefs.sOnBoat = Prefs.getPrefAboard(this);
 	   } else if(key.equalsIgnoreCase("useNmeaAISData")) {
 		   if(Prefs.getUseUSB(this)) {
 			   showDialog(DIALOG_AIS_USB);
 		   }
 	   } else if(key.equalsIgnoreCase("useInternetAIS")) {
 		   if(Prefs.getUseInternetAIS(this)) {
 			   showDialog(DIALOG_AIS_INTERNET);
 		   }
 	   } else if(key.equalsIgnoreCase("iconscale")) {
 		   // nothing to do here
 	   } else if(key.equalsIgnoreCase("force3g")) {
 		  CloudService.force3g(this, Prefs.getForce3g(this));
 	   } else if(key.equalsIgnoreCase("localais")) {
		   // Maps the chosen mode back to the two transport flags; a value other than 0, 1 or 2
		   // leaves both flags unchanged.
		   if(Prefs.getLocalAis(this)== 0) {
			   Prefs.setUseUdp(this, false);
			   Prefs.setUseTcp(this, false);
		   } else if (Prefs.getLocalAis(this)== 1) {
			   Prefs.setUseUdp(this, true);
			   Prefs.setUseTcp(this, false);
		   } else if(Prefs.getLocalAis(this)== 2) {
			   Prefs.setUseUdp(this, false);
			   Prefs.setUseTcp(this, true);
		   }
 	   }
       // These two steps run for every key, including keys with no branch above, such as
       // iconscale. The summary refresh also re-syncs the visibility of tcpHost and udpaisport
       // after a localais change.
       CloudService.checkSettings(this);
       updatePrefSummary(findPreference(key));
    }
    
    public void onStop(SharedPreferences sharedPreferences, String key) {
    	Log.v("NotificationSettings::onStop", key);

    }
}
