/*
 * Shows the app name, version and build, plus four status lines (BBSI, last contact, location
 * status and HTTP status) that load fills from ShipPrefs, CloudService and BoatBeaconActivity. A
 * Handler runs mUpdateTimeTask 100 ms after onCreate and then every 2000 ms, so the status lines
 * keep refreshing while the screen is open; onDestroy removes the task. OK closes the screen, and
 * Refresh prods CloudService before closing.
 */
package com.zallalix.boatbeacon;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends CloudActivity {
    
	 @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.about_activity);
		 TextView versionText = (TextView) findViewById(R.id.VersionTextView);

         // The three parts join into one line: an app called App at version 2.1, build 40, gives
         // App Version 2.1 (build 40).
         String versionString = Utils.appName(this) + " ";
         versionString += "Version " + Utils.getVersionName(this) + " "; 
         versionString += "(build " + Utils.getBuildNumber(this) + ")";
         
         versionText.setText(versionString);
                  
         load();
         
         Button okButton = (Button) findViewById(R.id.AboutOKButton);
         okButton.setOnClickListener(mOKListener);
         Button refreshButton = (Button) findViewById(R.id.RefreshButton);
         refreshButton.setOnClickListener(mRefreshListener);
         Utils.keepScreenOn(this);
         
         // load has already run once above, so the first timed refresh comes 100 ms later and the
         // task then reposts itself.
         mHandler.removeCallbacks(mUpdateTimeTask);
         mHandler.postDelayed(mUpdateTimeTask, 100);
    }
    
    private Handler mHandler = new Handler();


    private Runnable mUpdateTimeTask = new Runnable() {
       public void run() {
    	   load();
           // The task reposts itself, so it keeps running until onDestroy removes it.
           mHandler.postDelayed(this, 2000);
       }
    }; 

    /**
     * Looks up the four views again on each call and rewrites all of them. It is called from
     * onCreate and from each timer tick, both on the main thread.
     */
    private void load() {
	   TextView imeiText = (TextView) findViewById(R.id.imei_text);
	   imeiText.setText("Your BBSI: " + ShipPrefs.getBBSI(this));
	   TextView lastContactText = (TextView) findViewById(R.id.last_contact_text);
	   lastContactText.setText(CloudService.successDescription(this));
	   TextView locationStatusText = (TextView) findViewById(R.id.location_status_text);
	   locationStatusText.setText(BoatBeaconActivity.locationStatusDescription());
	   TextView httpStatusText = (TextView) findViewById(R.id.http_status_text);
	   httpStatusText.setText(CloudService.statusDescription(this));

    }

     View.OnClickListener mOKListener = new View.OnClickListener() {
         public void onClick(View v) {
        	finish();
         }
     };

      View.OnClickListener mRefreshListener = new View.OnClickListener() {
         public void onClick(View v) {
       	  // The service is prodded with this activity as its context before the screen closes.
       	  CloudService.prod(AboutActivity.this);
       	  finish();
         }
     };
	
     public void onDestroy () {
    	 // Stops the self-reposting task; without this the Handler would keep calling load after
    	 // the activity has gone.
    	 mHandler.removeCallbacks(mUpdateTimeTask);
         super.onDestroy();
     }
}
