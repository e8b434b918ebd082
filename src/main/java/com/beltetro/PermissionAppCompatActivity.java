/*
 * Base activity for runtime permission requests. checkPermission records which of the requested
 * permissions are not yet granted and asks only for those; onRequestPermissionsResult compares the
 * granted count with that list and notifies an optional PermissionCallback and then the
 * overridable hooks. notGrantedList and callback are shared between the two calls, so calling
 * checkPermission again before a result arrives replaces both.
 */
package com.beltetro;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.beltetro.interfaces.PermissionCallback;

import java.util.ArrayList;

public abstract class PermissionAppCompatActivity extends AppCompatActivity {

	protected ArrayList<String> notGrantedList = new ArrayList<String>();
	PermissionCallback callback;

	/**
	 * Same as the three-argument form with no callback, so only the subclass hooks hear the
	 * outcome.
	 */
	public boolean checkPermission(String[] arrayPermission, int requestID) {
		return checkPermission(arrayPermission, requestID, null);
	}

	public boolean checkPermission(String[] arrayPermission, int requestID, PermissionCallback permissionCallback) {
		callback = permissionCallback;
		boolean granted = true;
		// Before Android M, permissions are granted at install, so this returns true without
		// asking and no callback follows.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Cleared so the list holds only this request's missing permissions.
			notGrantedList.clear();
			for (int i = 0; i < arrayPermission.length; i++) {
				if (ContextCompat.checkSelfPermission(this, arrayPermission[i]) != PackageManager.PERMISSION_GRANTED) {
					notGrantedList.add(arrayPermission[i]);
				}
			}
			if (notGrantedList.size() > 0) {
				String[] notGrantedStrArray = new String[notGrantedList.size()];
				notGrantedStrArray = notGrantedList.toArray(notGrantedStrArray);
				// The answer arrives later in onRequestPermissionsResult with the same requestID;
				// false tells the caller to wait for it.
				ActivityCompat.requestPermissions(this, notGrantedStrArray, requestID);
				granted = false;
			}
		}
		return granted;
	}

	/**
	 * Empty hooks for subclasses; they run after the callback, if one is set.
	 */
	public void onPermissionGranted(int requestCode) {
	}

	public void onPermissionRejected(int requestCode) {
	}

	private void permissionGranted(int requestCode) {
		if (callback != null) {
			callback.onPermissionGranted(requestCode);
		}
		onPermissionGranted(requestCode);
	}

	private void permissionRejected(int requestCode) {
		if (callback != null) {
			callback.onPermissionRejected(requestCode);
		}
		onPermissionRejected(requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (callback != null) {
			// The raw arrays go to the callback before the granted-or-rejected decision.
			callback.onPermissionResult(requestCode, permissions, grantResults);
		}
		if (grantResults.length > 0) {
			int grantedCount = 0;
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					grantedCount++;
				}
			}

			// All must be granted: asking for 2 with 1 granted gives 1 != 2, so the request counts
			// as rejected.
			if (grantedCount != notGrantedList.size()) {
				permissionRejected(requestCode);
			} else {
				permissionGranted(requestCode);
			}
		} else {
			// An empty result, as when the request is interrupted, counts as a rejection.
			permissionRejected(requestCode);
		}

	}

	protected void showPermissionNotGrantedDialog(final int id) {

	}

}
