// Stand-in for the Android support library (support-compat): ContextCompat, handing on to the framework.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
	public static int checkSelfPermission(Context context, String permission) {
		if (permission == null) {
			throw new IllegalArgumentException("permission is null");
		}
		return context.checkSelfPermission(permission);
	}
}
