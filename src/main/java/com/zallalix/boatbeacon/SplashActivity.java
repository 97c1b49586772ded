/*
 * Checks at start-up whether the Google Maps library class can be loaded; if so it opens the main
 * map activity and finishes, otherwise it stays on the splash screen and shows a toast.
 */
package com.zallalix.boatbeacon;

import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends CloudActivity implements Runnable{
	String mFirstImageUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);
		try {
			// When the maps library is absent this throws, skipping the two lines below.
			Class.forName("com.google.android.maps.MapActivity");
			//if it has maps available, start the main activity immediately
			startActivity(new Intent(this, BoatBeaconActivity.class));
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToast(this,
					Utils.appName(this) + " requires Google Maps. Please check your device has Google Maps available.");
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void run() {
		//move to the main activity
		startActivity(new Intent(this, BoatBeaconActivity.class));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
