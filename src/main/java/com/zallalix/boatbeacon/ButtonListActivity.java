/*
 * Shows a scrolling help list, with one row for each toolbar button or setting, each having a
 * title, an icon and a paragraph of explanation. onCreate attaches an adapter to the shared static
 * list and then fills that list, so the rows show whatever populateList put there. Each entry is a
 * map with the keys name, icon and description. getView reads those keys and turns the icon key
 * into a drawable id through getButtonDrawableId. Binding to CloudService on resume and pause
 * comes from CloudListActivity.
 */
package com.zallalix.boatbeacon;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ButtonListActivity extends CloudListActivity {
    
    /**
     * Static, so one list is shared by every instance of this activity and outlives any one of
     * them. populateList clears it before refilling, which stops a second onCreate from doubling
     * the rows. Each map needs name, description and icon keys because getView reads all three.
     */
    static final ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>> ();

    
    @Override
    public void onCreate(Bundle icicle) {
        // The superclass onCreate runs first, as Android requires, before the list adapter is set.
        super.onCreate(icicle);
        
        // The adapter keeps a reference to this same list object, so filling it on the next line
        // still shows up in the rows. The filling happens in onCreate, before the list is first
        // laid out.
        MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(this, list);
        setListAdapter(adapter);

        populateList();
        Utils.keepScreenOn(this);
        
    }
    
    private void populateList() {
        // Clearing first keeps the list at nine rows however many times onCreate runs.
        list.clear();
        // Rows appear in insertion order: the two Onboard states first, then share, refresh,
        // location, search, ruler, settings and about.
        HashMap<String, String> temp = new HashMap<String, String>();
        temp.put("name", "Onboard");
        temp.put("icon", "ais_on");
        // Only the Onboard description depends on Utils.isNavLink. Both branches go into the same
        // map under the same name and icon, so only the help text differs.
        if (Utils.isNavLink(this)) {
        temp.put("description", "Tap this to set whether you are on or away from your boat. When on (white boat icon), your position will show on the maps as a boat icon with heading and speed vectors and collision detection and location sharing (transmit) will also be active (if enabled in settings). Collision detection will also continue to run when the app is closed/backgrounded.\n" +
                "When not set (grey boat with cross), your position shows as a blue dot in the app only, collision detection and location sharing will be disabled and the app will not run in the background when you close it.\n\n" +  
                "If you have a valid MMSI set for your boat, Onboard is set and you have the Internet AIS upgrade, you will also appear on internet based AIS systems like, Boat Beacon, Marine Traffic and ShipFinder and AISView will continue to send your GPS position when the app is closed and the screen is off.\n" +
                "N.B.GPS uses a lot of battery. It will run for upto 5 hours on a full charge.");
        } else {
        temp.put("description", "Tap this to set whether you are on or away from your boat. When on (white boat icon), your position will show on the maps as a boat icon with heading and speed vectors and collision detection and location sharing (transmit) will also be active (if enabled in settings). Collision detection and Location sharing will also continue to run when the app is closed/backgrounded.\n" +
                "When not set (grey boat with cross), your position shows as a blue dot in the app only, collision detection and location sharing will be disabled and the app will not run in the background when you close it.\n\n" +  
                "If you have a valid MMSI set for your boat, Onboard is set and you have Location sharing enbabled, you will also appear on internet based AIS systems like Marine Traffic and ShipFinder. When Location sharing is on, Boat Beacon will continue to send your GPS position when the app is closed and the screen is off.\n" +
                "N.B.GPS uses a lot of battery. It will run for upto 5 hours on a full charge.");
        }
        list.add(temp);
        
        // Each row gets a fresh map. Reusing one map would make every list slot point at the same
        // object, and all rows would show the last values written.
        HashMap<String, String> tempa = new HashMap<String, String>();
        tempa.put("name", "Not Onboard");
        tempa.put("icon", "ais_off");
        tempa.put("description", "Set it off when you are at home or away from your boat. Your position will show as a blue dot, collision detection and location sharing will be off and the app will not run in the background when you close it. You will not be visible to any one else when Onboard is off. ");
        list.add(tempa);

        // The share row uses the ic_menu_share key, which getButtonDrawableId matches to
        // R.drawable.ic_menu_share.
        HashMap<String, String> temp0 = new HashMap<String, String>();
        temp0.put("name", "Share");
        temp0.put("icon", "ic_menu_share");
        temp0.put("description", "Share your boats position and track with friends and family via Email, Twitter, Facebook, Glympse etc. and let them follow your voyage on a dedicated web page.\n" +
                "N.B. The share button appears at the right of the top tool bar when in portrait mode.");
        list.add(temp0);

        HashMap<String, String> temp1 = new HashMap<String, String>();
        // The refresh key is matched case-insensitively, so Refresh or REFRESH would pick the same
        // drawable.
        temp1.put("name", "Refresh");
        temp1.put("icon", "refresh");
        temp1.put("description", "Local AIS Ship positions are automatically upated as the data is received. Internet AIS ship positions are received from the server once a minute. Use this button to force a refresh of internet AIS ship positions immediately");
        list.add(temp1);

        HashMap<String, String> temp2 = new HashMap<String, String>();
        temp2.put("name", "My location and compass");
        temp2.put("icon", "goto_on");
        temp2.put("description", "Tap to re-centre the map on your current location. The icon will go blue.Tap again to turn compass mode on with North up or Course up depending on your preference in settings. The icon will go purple and the centre of the map will track your location. By default the compass and map display are set to North up.  Use the Rotate map setting if you want the compass and map to rotate with device direction to give course up or sight boats.\n" +
                "You can zoom the map using the pinch gesture and pan it by dragging with your finger.Tap again to turn compass mode off. The icon will return to white.\n\n" +
                "The accuracy of digital compass headings can be affected by magnetic or other environmental interference. The compass will need to be calibrated from time to time. Calibrate the compass (e.g. if the readings appear wrong) by moving the device in a circular figure of 8 motion.");
        list.add(temp2);

        // The search key maps to R.drawable.search; any new row needs a key that
        // getButtonDrawableId knows, or it falls back to the help image.
        HashMap<String, String> temp3 = new HashMap<String, String>();
        temp3.put("name", "Search");
        temp3.put("icon", "search");
        temp3.put("description", "Search for ships by name or MMSI, locally within the current map view or globally. All ships that are currently transmitting using VHF AIS or via our Internet AIS service will be found. \n\nYou can also search for Places by name - add more address info, like State or Country to get better results - e.g 'Portsmouth, US'.");
        list.add(temp3);

        HashMap<String, String> temp4 = new HashMap<String, String>();
        temp4.put("name", "Ruler");
        temp4.put("icon", "ruler");
        temp4.put("description", "Use the ruler to find or plot the distance and bearing between points on the map. Tap down and drag the end points to where you want to measure. To get the reciprocal bearing,  tap the 'reverse' button at the bottom left. Tap the X on the right when you are done.");
        list.add(temp4);

        // The settings row holds the longest text, built by joining several literals with +; the
        // list row shows all of it in the description view.
        HashMap<String, String> temp5 = new HashMap<String, String>();
        temp5.put("name", "Settings");
        temp5.put("icon", "settings");
        temp5.put("description", "Boat and Trip Details:\n\nOptions to set your Boat and Trip details, e.g. name, MMSI, destination and group etc.\n\nGeneral settings:\n\n" +
                "My Track: Logs your path on the map. Will continue to update in the background if transmit and/or collision detection is also enabled.\n\n" +
                 "Satellite Maps: Choose whether to show the Satellite overlay on the map. Useful for spotting where the real coastline is!\n\n" +
                "Rotate Map with compass: When compass mode is on, choose whether to rotate the display with the compass or fix it at North up.\n\n" +
                "Location: Enable this to share your boats position, track and details with other Boat Beacon users and internet AIS systems. Location sharing will also continue to run when the app is closed or backgrounded.\n" +
                "N.B. You will need a valid MMSI to appear on AIS systems.\n\n" +
                "Collision and SART Alarms: Potential collision targets " +
                "(closest point of approach; 200m within the next 5 minutes) will flash on the map and a Big Ship's Horn will sound. " +
                "SART (Safety and Rescue Transponder) beacons will also be detected.  When enabled, Collision and SART detection will continue to run and use GPS in the background even when app is closed or the screen is off.\n\n" +
                 "Alarm Sound: You can change the alarm sound or turn it off.\n" +
                "N.B. Collision detection and Location sharing require GPS which uses a lot of battery power. The device will run with Boat Beacon active for upto 5 hours on a full charge. Set the Onboard flag off (crossed out boat) if you don't want to use gps or power when the app is closed.");
        list.add(temp5);

        HashMap<String, String> temp6 = new HashMap<String, String>();
        temp6.put("name", "About and Experimental");
        // The key info has no branch in getButtonDrawableId, so this row falls through to the
        // default and shows R.drawable.help.
        temp6.put("icon", "info");
        temp6.put("description", "About: Details of the App version and status of the latest location fix and connection with our internet AIS servers.\n\n" +
                 "Experimental: Google's MapView API has a hidden memory cache limit which in rare situations can result in the map continually refreshing its data, flashing grey squares. This is dependent on the amount of data on the map. We have coded around this problem as best as possible. However, if it does occur, turning off satellite view and zooming to a view with less detail can help.\n\n" +
                 "You can stop the problem completely by checking this experimental setting. The only downside is that with this set, the Compass view  will be limited to the size of the compass rose when using a rotating map.");

        list.add(temp6);        
        
    }

    /**
     * Builds each list row from one map in the list. It keeps the context for inflating and the
     * list for lookups by position.
     */
    public class MySimpleArrayAdapter extends ArrayAdapter<HashMap<String, String>> {
        private final Context context;
        private final ArrayList<HashMap<String, String>> values;

        public MySimpleArrayAdapter(Context context, ArrayList<HashMap<String, String>> values) {
                // The row layout passed to the superclass meets the ArrayAdapter constructor.
                // Because getView is overridden, that default binding is not what fills the rows
                // here.
                super(context, R.layout.buttonlist_row, values);
                this.context = context;
                this.values = values;
        }

        /**
         * Returns a new row for every position: inflate, then fill the name, description and icon
         * from the map at that position. convertView is not reused, so each call inflates a fresh
         * row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // attachToRoot is false because the list view adds the returned row itself.
                // Passing parent still lets the row's layout parameters be resolved against it.
                View row = inflater.inflate(R.layout.buttonlist_row, parent, false);
                TextView textView = (TextView) row.findViewById(R.id.name);
                TextView descView = (TextView) row.findViewById(R.id.description);
                ImageView imageView = (ImageView) row.findViewById(R.id.icon);
                // position indexes the same static list that populateList filled, because the
                // adapter holds that very object.
                HashMap<String, String> item = values.get(position);
                textView.setText(item.get("name"));
                descView.setText(item.get("description"));
                // A missing icon key would give null here, and getButtonDrawableId calls
                // equalsIgnoreCase on it. Every entry in populateList sets an icon key, so that
                // does not happen with the current list.
                imageView.setImageResource(getButtonDrawableId(item.get("icon")));
                return row;
        }
    }
    /**
     * Maps an icon key to a drawable resource id by checking the keys in order, ignoring case; for
     * example, ruler or RULER both return R.drawable.ruler. Any key that is not matched, such as
     * info, returns R.drawable.help.
     */
    public int getButtonDrawableId(String icon) {
        // The explicit help branch returns the same id as the fallback at the end.
        if (icon.equalsIgnoreCase("help"))
            return R.drawable.help;
        if (icon.equalsIgnoreCase("settings"))
            return R.drawable.settings;
        if (icon.equalsIgnoreCase("refresh"))
            return R.drawable.refresh;
        if (icon.equalsIgnoreCase("goto_on"))
            return R.drawable.goto_on;
        if (icon.equalsIgnoreCase("search"))
            return R.drawable.search;
        if (icon.equalsIgnoreCase("compass_on"))
            return R.drawable.compass_on;
        if (icon.equalsIgnoreCase("ruler"))
            return R.drawable.ruler;
        if (icon.equalsIgnoreCase("ais_on"))
            return R.drawable.ais_on;
        if (icon.equalsIgnoreCase("ais_off"))
            return R.drawable.ais_off;
        if (icon.equalsIgnoreCase("ic_menu_share"))
            return R.drawable.ic_menu_share;

        // The fallback covers every key that has no branch above, including info from the last
        // row.
        return R.drawable.help;

    }


}
