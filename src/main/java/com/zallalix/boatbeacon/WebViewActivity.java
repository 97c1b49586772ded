/*
 * Shows a ship's details page in an embedded WebView, building the page address from the MMSI
 * passed in the launching intent. Back, from the key or the menu, steps back through the view's
 * history and closes the screen once there is none; the menu can also open the current page in an
 * external browser. Links stay inside the view, except mailto links, which become a send-email
 * intent.
 */
package com.zallalix.boatbeacon;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends CloudActivity {
	private static final int MENU_BACK = Menu.FIRST + 1;
	private static final int MENU_OPEN = Menu.FIRST + 2;
	private String mmsi;
	/**
	 * Callers must put this extra in the launching intent, since onCreate reads getExtras()
	 * directly.
	 */
	static final String SHIP_MMSI = "shipMMSI";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);
		// get the webview
        final WebView web = (WebView) findViewById(R.id.web_engine);
		// Tell the widget to use our custom WebViewClient and not the built in one, so we can open the urls in the GUI
		web.setWebViewClient(new MyWebViewClient());
		
		Bundle extras = getIntent().getExtras(); 
		mmsi= extras.getString(SHIP_MMSI);
		// Loading starts only after the custom client is set, so links tapped on this page are
		// routed through it.
		load();
		Utils.keepScreenOn(this);
	}

	/** Create the menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_BACK, 0, "Back").setIcon(android.R.drawable.ic_menu_revert);		
		menu.add(0, MENU_OPEN, 0, "Open in Browser").setIcon(R.drawable.ic_menu_browser);
		return true;
	}	
		
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final WebView web = (WebView) findViewById(R.id.web_engine);
        // Only key-down events are handled; back returns true so the system does not also close
        // the activity, and other keys go to the base class.
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
           switch (keyCode){
           // capture back button key presses
           case KeyEvent.KEYCODE_BACK:
        	   if (web.canGoBack()) {
	        	   web.goBack();
        	   }else{
        		   finish();
        	   }
        	   return true;
           }
        }
        return super.onKeyDown(keyCode, event);
        
	}
	/**
	 * Handle menu item selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == MENU_BACK)
		{
			final WebView web = (WebView) findViewById(R.id.web_engine);
			if (web.canGoBack()) {
	        	   web.goBack();
        	   }else{
        		   finish();        		   
        	   }
			return true;
		}else if (item.getItemId() == MENU_OPEN){
			final WebView web = (WebView) findViewById(R.id.web_engine);
	        // Hands the current page address to an external browser, once a page has one.
	        if (web.getUrl() != null)
	        	startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(web.getUrl())));
			return true;
		}
		return false;
	}

	private void load() {
		WebView engine = (WebView) findViewById(R.id.web_engine);
		String url = "http://marinetraffic.com/ais/shipdetails.aspx?mmsi=" + mmsi + "&header=false";
		engine.loadUrl(url);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Handle mailto:
			if (url.startsWith("mailto:")) {
				// MailTo splits the link into recipient, subject, cc and body, which are copied
				// into the send intent's extras.
				MailTo mt = MailTo.parse(url);
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_EMAIL, new String[] {mt.getTo() });
				i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
				i.putExtra(Intent.EXTRA_CC, mt.getCc());
				i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
				startActivity(i);
				view.reload();
			} else {
				// Otherwise, follow the link inside this view
				view.loadUrl(url);
			}
			// Returning true in both branches tells the WebView this method has handled the
			// navigation itself.
			return true;
		}
	}
}
