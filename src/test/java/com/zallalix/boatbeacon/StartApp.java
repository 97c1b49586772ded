package com.zallalix.boatbeacon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallalix.aisserver.AisServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;

/**
 * Starts the app as its host does (SplashActivity, then the main screen) against the stand-in server
 * on loopback, with one other boat posted to it first, and prints what the main screen holds and
 * where its picture went. Not a test: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void run() throws Exception {
		AisServer server = AisServer.start(0);
		String url = "http://127.0.0.1:" + server.getPort() + "/ais/";
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverurl", url).commit();
		// another installation on board, near where a new installation's map opens
		HttpURLConnection post = (HttpURLConnection) new URL(url + "location.php").openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write("bbuid=other&bbsi=12345&name=Sea+Otter&onboard=1&type=36&lat=33&lon=-40&speed=3&course=45".getBytes("UTF-8"));
		System.out.println("posted another boat: HTTP " + post.getResponseCode());

		AppHost.start();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ActivityController<BoatBeaconActivity> controller = Robolectric.buildActivity(BoatBeaconActivity.class, shadowOf(splash).getNextStartedActivity()).create();
		// Robolectric records each bindService as a start too; the host only binds.
		shadowOf(app).clearStartedServices();
		BoatBeaconActivity main = controller.start().postCreate(null).resume().visible().get();
		for (int i = 0; i < 100 && main.mShipsOverlay.getItem("BB12345") == null; i++) {
			Thread.sleep(50);
			AppHost.deliverStarts();
		}

		View screen = main.getWindow().getDecorView();
		print(screen, "");
		for (ShipOverlayItem ship : main.mShipsOverlay.getOverlayMap().values())
			System.out.println("ship on the map: " + ship.getTitle() + " at " + ship.getPoint());
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// into the build directory (target/ unless -Dbuild.dir says otherwise), beside test-classes
		File png = Paths.get(StartApp.class.getResource("StartApp.class").toURI()).resolve("../../../../../startapp.png").normalize().toFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen picture: " + png);
		server.stop();
	}

	/** Each shown view: its id, and its text where it has one. */
	static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String id = "";
		try {
			id = v.getId() == View.NO_ID ? "" : " " + v.getResources().getResourceEntryName(v.getId());
		} catch (Resources.NotFoundException e) {
			// an id made in code
		}
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
