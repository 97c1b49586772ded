/*
 * Runs a ship search screen: the user types a query, picks local, global or place mode, and a
 * background thread running SearchForShipsOperation reports results back through onGotShips.
 * Results are held in mShipMap. updateShips copies them into mSortedShips, sorted by distance or
 * by name, and that list backs the adapter. Tapping a row opens BoatBeaconActivity with the ship's
 * location and a map span, then closes this screen. Radio choices and the ship map are kept across
 * recreation in the saved-instance bundle, and mRestored tells the next onResume to rebuild the
 * list instead of reloading choices from preferences.
 */
package com.zallalix.boatbeacon;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchActivity 
	extends CloudListActivity
	implements SearchForShipsOperation.GotShipsListener
{
	ProgressBar mProgressBar;
	EditText mSearchEdit;
	RadioButton mLocalRadioButton;
	RadioButton mGlobalRadioButton;
	RadioButton mPlaceRadioButton;
	SearchAdapter shipAdapter;
	TextView mEmptyText;
	/**
	 * Set when onSearchButton starts a search and nulled by onGotShips; while it is alive,
	 * updateVisibility shows the progress bar.
	 */
	Thread mSearchThread = null;
	/**
	 * Null until a search result or a restored bundle fills it; its values are what the list
	 * shows.
	 */
	Map<String, ShipAnnotation> mShipMap = null;
	/**
	 * The adapter is given this same list instance, and updateShips clears and refills it in place
	 * rather than replacing it.
	 */
	List<ShipAnnotation> mSortedShips = new ArrayList<ShipAnnotation>();
	/**
	 * Becomes true on the first result, so the empty text never shows on a screen that has not
	 * searched yet.
	 */
	boolean mSearched = false;
	Location mMapLocation;
	/**
	 * Set by onRestoreInstanceState and cleared by the following onResume.
	 */
	boolean mRestored = false;
	boolean mLocalShipsAvailable;
	/**
	 * Chooses distance order over name order in updateShips; it is set from the latest result and
	 * is not saved in the bundle, so it starts false after recreation.
	 */
	boolean mSortLocal;
	boolean mSortPlace;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search_layout);
		
		mProgressBar = (ProgressBar)findViewById(R.id.search_progress);
		mEmptyText = (TextView)findViewById(R.id.empty_text);
		
		mSearchEdit = (EditText)findViewById(R.id.search_edit);
		
		mLocalRadioButton = (RadioButton)findViewById(R.id.local_radiobutton);
		
		mGlobalRadioButton = (RadioButton)findViewById(R.id.global_radiobutton);
		
		mPlaceRadioButton = (RadioButton)findViewById(R.id.place_radiobutton);
		
		// The keyboard's search action takes the same path as the search button; other actions
		// return false so default handling still applies.
		mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				boolean handled = false;

				if (actionId == EditorInfo.IME_ACTION_SEARCH) 
				{
					onSearchButton();
					handled = true;
				}
				
				return handled;
			}
		});
		
		shipAdapter = new SearchAdapter(mSortedShips);
		setListAdapter(shipAdapter);

		ListView listView = (ListView)findViewById(android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// A position indexes mSortedShips directly because the adapter shows that list in
				// order.
				showShip(mSortedShips.get(position));
			}
		});
		
		ImageButton searchButton = (ImageButton)findViewById(R.id.search_button);
		searchButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onSearchButton();
			}
		});
		
		Utils.keepScreenOn(this);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();

		String st = Prefs.getSavedShipSearch(this);
		if (st.length() > 0)
		{
			mSearchEdit.setText(Prefs.getSavedShipSearch(this));
			// Puts the caret after the last character of the restored query.
			mSearchEdit.setSelection(st.length(), st.length());
		}
		
		// Extras are reread on every resume; the map location is passed on to each search.
		mMapLocation = (Location)getIntent().getParcelableExtra("map_location");
		mLocalShipsAvailable = getIntent().getBooleanExtra("local_ships", false);

		// After recreation the radio buttons already hold their restored state, so only the list
		// is rebuilt; otherwise the choices come from preferences.
		if (mRestored == true)
		{
			mRestored = false;
			
			if (mShipMap != null && mShipMap.size() > 0)
			{
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(),0); 
			}
			
			updateShips();
		}
		else
		{
			setRadioButtons();
			updateVisibility();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
	    // Save UI state changes to the savedInstanceState.
	    // This bundle will be passed to onCreate if the process is
	    // killed and restarted.
		
		super.onSaveInstanceState(savedInstanceState);
		
		savedInstanceState.putBoolean("local", mLocalRadioButton.isChecked());
		savedInstanceState.putBoolean("global", mGlobalRadioButton.isChecked());
		savedInstanceState.putBoolean("place", mPlaceRadioButton.isChecked());
		
		// Each ship goes into a nested bundle under its own map key, so the map can be rebuilt key
		// for key on restore.
		if (mShipMap != null)
		{
			Bundle bundle = new Bundle();
			Iterator<Map.Entry<String, ShipAnnotation>> iter = mShipMap.entrySet().iterator();
			
			while (iter.hasNext()) 
			{
			    Map.Entry<String, ShipAnnotation> entry = iter.next();
			    bundle.putParcelable(entry.getKey(), entry.getValue());
			}
			
			savedInstanceState.putBundle("shipmap", bundle);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState != null)
		{
			mLocalRadioButton.setChecked(savedInstanceState.getBoolean("local"));
			mGlobalRadioButton.setChecked(savedInstanceState.getBoolean("global"));
			mPlaceRadioButton.setChecked(savedInstanceState.getBoolean("place"));
			
			Bundle shipMapBundle = savedInstanceState.getBundle("shipmap");
			if (shipMapBundle != null)
			{
				// A new map replaces any existing one, filled with every key found in the nested
				// bundle.
				mShipMap = new HashMap<String, ShipAnnotation>();
				
				Set<String> keySet = shipMapBundle.keySet();
				for (String key: keySet) 
				{
					ShipAnnotation ship = (ShipAnnotation)shipMapBundle.getParcelable(key);
					mShipMap.put(key, ship);
				}
			}
			
			// Set only when a bundle was present; onResume consumes it.
			mRestored = true;
		}
	}

	/**
	 * Place wins: if the saved place flag is set, both other buttons are cleared; otherwise
	 * exactly one of global and local is checked, global when local is false.
	 */
	void setRadioButtons()
	{
		boolean local = Prefs.getSearchLocal(this);
		boolean place = Prefs.getSearchPlace(this);
		
		mPlaceRadioButton.setChecked(place);

		if (place)
		{
			mGlobalRadioButton.setChecked(false);
			mLocalRadioButton.setChecked(false);
		}
		else
		{
			mGlobalRadioButton.setChecked(local == false);
			mLocalRadioButton.setChecked(local);
		}
	}
	
	/**
	 * Three states: while a search runs only the progress bar shows; after a search with zero rows
	 * the empty text shows; otherwise both are hidden and the keyboard is dismissed.
	 */
	void updateVisibility()
	{
		if (mSearchThread != null && mSearchThread.isAlive())
		{
			mProgressBar.setVisibility(View.VISIBLE);
			mEmptyText.setVisibility(View.GONE);
		}
		else
		{
			mProgressBar.setVisibility(View.GONE);
			
			if (mSearched && mSortedShips != null && mSortedShips.size() == 0)
				mEmptyText.setVisibility(View.VISIBLE);
			else
			{
				mEmptyText.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(),0); 
			}
		}
	}
	
	/**
	 * Takes the saved span from the saved location's extras, but uses 1.0 for both when the extras
	 * are missing or either span is zero or outside ±90/±180. For example, a saved latSpan of 120
	 * resets latSpan and longSpan to 1.0.
	 */
	void showShip(ShipAnnotation ship)
	{
		Intent answer = new Intent(this, BoatBeaconActivity.class);
		
        Location savedLocation = Prefs.getSavedLocation(this);
        Bundle span = savedLocation.getExtras();
        float latSpan;
        float longSpan;
        
        if (span == null)
        {
        	latSpan = 1.0f;
        	longSpan = 1.0f;
        }
        else
        {
	        latSpan = (float)span.getDouble("latSpan");
	        longSpan = (float)span.getDouble("longSpan");
	        
	        if (latSpan == 0 || longSpan == 0 || latSpan > 90.0 ||
	        		latSpan < -90.0 || longSpan > 180.0 || longSpan < -180.0)
	        {
	        	latSpan = 1.0f;
	        	longSpan = 1.0f;
	        }
        }
        
        Bundle nspan = new Bundle();
		nspan.putDouble("latSpan", latSpan);
		nspan.putDouble("longSpan", longSpan);

		// The span rides in the ship location's extras and so reaches the map with the
		// "search_location" extra; this changes the ship's own Location object.
		ship.mLocation.setExtras(nspan);
		
		answer.putExtra("search_location", ship.mLocation);
		answer.putExtra("search_uid", ship.mUid);
		answer.putExtra("ship_annotation", ship);
		// CLEAR_TOP brings back an existing BoatBeaconActivity in the task instead of stacking a
		// new one, and finish removes this screen.
		answer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(answer);

		finish();
	}
	
	/**
	 * Saves mode and query to preferences first so the next visit restores them. When the service
	 * is bound and local ships are allowed, the map is filled at once from the local list; the
	 * background search then replaces it in onGotShips.
	 */
	void onSearchButton()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The token is null if the view is not attached to a window, and hiding the keyboard is
		// then skipped.
		IBinder binder = mSearchEdit.getApplicationWindowToken();
		if (binder != null)
			imm.hideSoftInputFromWindow(binder,0); 

		boolean local = mLocalRadioButton.isChecked();
		boolean place = mPlaceRadioButton.isChecked();
		
		Prefs.setSearchLocal(this, local);
		Prefs.setSearchPlace(this, place);
		Prefs.setSavedShipSearch(this, mSearchEdit.getText().toString());
		
		if (mBoundService != null && mLocalShipsAvailable && CloudService.mLocalShips != null)
			mShipMap = CloudService.mLocalShips.getShipAnnotationsForSearch(mSearchEdit.getText().toString());

		mSearchThread = new Thread(new SearchForShipsOperation(this, this, mSearchEdit.getText().toString(), mMapLocation, local, place, Prefs.getBBUID(this)));
		mSearchThread.start();

		// The thread has already started, so this shows the progress bar.
		updateVisibility();
	}

	/**
	 * Called by the search operation, so this may run off the UI thread; the results are merged
	 * into mShipMap and the list is rebuilt in updateShips on the UI thread. When mShipMap is null
	 * the passed map is kept as-is, not copied, and the next result clears it.
	 */
	@Override
	public void onGotShips(final Map<String, ShipAnnotation> ships, boolean local, boolean place)
	{
		mSearched = true;
		
		mSearchThread = null;
		mSortLocal = local;
		mSortPlace = place;
		
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Clearing first makes each result replace the earlier contents, including local
				// matches set in onSearchButton; a null or empty result leaves the map empty, or
				// null if it was null.
				if (mShipMap != null)
					mShipMap.clear();
				
				if (ships != null && ships.isEmpty() == false)
				{
					if (mShipMap == null)
						mShipMap = ships;
					else
						mShipMap.putAll(ships);
				}
				
				updateShips();
			}
		});
	}
		
	/**
	 * HashMap iteration order is arbitrary, so the sort alone fixes row order: distance when the
	 * result was local, name otherwise.
	 */
	void updateShips()
	{
		mSortedShips.clear();
		
		if (mShipMap != null)
		{
			for (Map.Entry<String, ShipAnnotation> entry : mShipMap.entrySet()) 
			{
				mSortedShips.add(entry.getValue());
			}
		}
		
		if (mSortLocal)
		{
			Collections.sort(mSortedShips, ShipAnnotation.compareDistance);		
		}
		else
		{
			Collections.sort(mSortedShips, ShipAnnotation.compareName);		
		}

		// The list passed here is the one the adapter already holds; notifyDataSetChanged is what
		// redraws the rows.
		shipAdapter.setShips(mSortedShips);
		shipAdapter.notifyDataSetChanged();
		
		updateVisibility();
	}
	
	/**
	 * Holds a reference to the list, not a copy, so it reflects mSortedShips after every notify.
	 */
	private class SearchAdapter extends BaseAdapter 
	{
		private List<ShipAnnotation> mShips;
		
		public SearchAdapter(List<ShipAnnotation> ships) 
		{
			mShips = ships;
		}

		public void setShips(List<ShipAnnotation> ships) 
		{
			mShips = ships;
		}

		public int getCount() 
		{
			int count = mShips.size();
			return count;
		}

		public ShipAnnotation getItem(int position) 
		{
			return mShips.get(position);
		}

		public long getItemId(int position) 
		{
			// The row id is just the position, so ids change whenever the list is re-sorted.
			return position;
		}

		/**
		 * Inflates a new row each call without reusing convertView. The title is the ship name, or
		 * the MMSI when the name is empty. Subtitle 2 shows the destination unless it is empty or
		 * "NONE" in any case; failing that it shows the MMSI if that is non-empty and not already
		 * the title; otherwise it is hidden. For example, no name, MMSI "123" and no destination
		 * gives the title 123 and a hidden subtitle 2.
		 */
		public View getView(int pos, View convertView, ViewGroup parent) 
		{
			ShipAnnotation ship = getItem(pos);
			
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.search_item, parent, false);

			TextView shipname_text = (TextView)rowView.findViewById(R.id.shipname_text);
			TextView subtitle1 = (TextView)rowView.findViewById(R.id.subtitle_1);
			TextView subtitle2 = (TextView)rowView.findViewById(R.id.subtitle_2);
			boolean MMSIshown = false;
			boolean subtitle2Used = false;

			if (Utils.isEmpty(ship.mShipName) == false)
			{
				shipname_text.setText(ship.mShipName);
			}
			else
			{
				shipname_text.setText(ship.mMmsi);
				MMSIshown = true;
			}
			
			subtitle1.setText("Type: " + (ship.getShipTypeString().length() > 0 ? ship.getShipTypeString() : "unknown"));

			if (Utils.isEmpty(ship.mDestination) == false && ship.mDestination.equalsIgnoreCase("NONE") == false)
			{
				subtitle2.setText("Dest: " + ship.mDestination);
				subtitle2Used = true;
			}
			else if (MMSIshown == false && ship.mMmsi.length() > 0)
			{
				subtitle2.setText("MMSI: " + ship.mMmsi);
				subtitle2Used = true;
			}
			
			if (subtitle2Used == false)
				subtitle2.setVisibility(View.GONE);
			
			return rowView;
		}
	}
}
