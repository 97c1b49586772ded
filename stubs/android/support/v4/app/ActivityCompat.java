// Stand-in for the Android support library (support-compat): ActivityCompat's permission-result
// callback, the same as the framework's Activity.onRequestPermissionsResult.
package android.support.v4.app;

public class ActivityCompat {
	public interface OnRequestPermissionsResultCallback {
		void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}
}
