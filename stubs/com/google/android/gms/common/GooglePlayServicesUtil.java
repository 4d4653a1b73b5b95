// Stand-in for Google Play services' GooglePlayServicesUtil: a dialog for the errors the user
// fixes on the device (services missing, out of date, disabled), none for the others.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (errorCode < 1 || errorCode > 3)
			return null;
		// Message only; the real dialog adds a button to fix.
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services is unavailable (" + errorCode + ")").create();
	}
}
