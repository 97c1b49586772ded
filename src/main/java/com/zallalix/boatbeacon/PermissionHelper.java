package com.zallalix.boatbeacon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

/**
 * Runtime permission requests, one permission at a time, with a rationale dialog that asks again.
 */
public class PermissionHelper {
	/** Set on a request code when no rationale dialog should be offered for its refusal. */
	public static final int REQUEST_NO_RATIONALE_FLAG = 0x400;

	// The permission last requested under each request code, for the rationale dialog.
	private static final SparseArray<String> sPermissions = new SparseArray<String>();

	public interface PermissionCallback {
		/** The user declined in the rationale dialog. */
		void onPermissionRefused(int requestCode);
		/** The rationale dialog was dismissed without an answer. */
		void onRationaleCancelled(int requestCode);
	}

	/**
	 * The answer comes to the activity's onRequestPermissionsResult; callback is handed on to a
	 * rationale dialog.
	 */
	public static void requestPermission(Activity activity, int requestCode, String permission, PermissionCallback callback) {
		sPermissions.put(requestCode & ~REQUEST_NO_RATIONALE_FLAG, permission);
		activity.requestPermissions(new String[] { permission }, requestCode);
	}

	public static boolean isPermissionGranted(String[] permissions, int[] grantResults, String permission) {
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			if (permission.equals(permissions[i])) {
				return grantResults[i] == PackageManager.PERMISSION_GRANTED;
			}
		}
		return false;
	}

	/**
	 * Explains why the permission is needed. OK asks again, with REQUEST_NO_RATIONALE_FLAG set so a
	 * second refusal is final; Cancel reports onPermissionRefused and dismissing reports
	 * onRationaleCancelled, both only when notifyRefusal.
	 */
	public static class PermissionRationaleDialog extends DialogFragment {
		static final String ARG_REQUEST_CODE = "requestCode";
		static final String ARG_PERMISSION = "permission";
		static final String ARG_NOTIFY_REFUSAL = "notifyRefusal";
		private PermissionCallback mCallback;

		public static PermissionRationaleDialog newInstance(int requestCode, boolean notifyRefusal, PermissionCallback callback) {
			PermissionRationaleDialog dialog = new PermissionRationaleDialog();
			Bundle args = new Bundle();
			args.putInt(ARG_REQUEST_CODE, requestCode);
			args.putString(ARG_PERMISSION, sPermissions.get(requestCode & ~REQUEST_NO_RATIONALE_FLAG));
			args.putBoolean(ARG_NOTIFY_REFUSAL, notifyRefusal);
			dialog.setArguments(args);
			dialog.mCallback = callback;
			return dialog;
		}

		// After the activity is recreated the callback is the activity itself.
		private PermissionCallback callback() {
			return mCallback != null ? mCallback : (PermissionCallback) getActivity();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final int requestCode = getArguments().getInt(ARG_REQUEST_CODE);
			final String permission = getArguments().getString(ARG_PERMISSION);
			PermissionRationaleUtil.setRationaleShown(getActivity(), permission);
			return new AlertDialog.Builder(getActivity())
					.setMessage(Utils.appName(getActivity()) + " needs this permission to take, pick and upload a photo of the boat.")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							requestPermission(getActivity(), requestCode | REQUEST_NO_RATIONALE_FLAG, permission, callback());
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (getArguments().getBoolean(ARG_NOTIFY_REFUSAL)) {
								callback().onPermissionRefused(requestCode);
							}
						}
					})
					.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			if (getArguments().getBoolean(ARG_NOTIFY_REFUSAL)) {
				callback().onRationaleCancelled(getArguments().getInt(ARG_REQUEST_CODE));
			}
		}
	}
}
