// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.permission;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;

import java.util.HashMap;
import java.util.Map;

/** A group of Android permissions, asked for through the foreground cz.dorvezo.app.Activity. */
public final class Permission {

	private static final Map<Integer, Object[]> sPending = new HashMap<>();
	private static int sNextRequestCode;

	private final String[] mPermissions;

	private Permission(String[] permissions) {
		mPermissions = permissions;
	}

	public static Permission fromStrings(@NonNull String... permissions) {
		return new Permission(permissions);
	}

	/** Answers at once when every permission is granted, else when the user has answered the request. */
	public void request(@NonNull OnResult result) {
		boolean granted = true;
		for (String permission : mPermissions)
			granted &= AndroidUtil.checkPermission(permission);
		if (granted) {
			result.onPermissionGranted(this);
			return;
		}
		android.app.Activity activity = Activity.getLast(Activity.class);
		if (activity == null) {
			result.onPermissionDenied(this);
			return;
		}
		// Request codes stay within the 8 bits that FragmentActivity leaves to the caller.
		int requestCode = sNextRequestCode = (sNextRequestCode + 1) & 0xff;
		sPending.put(requestCode, new Object[]{this, result});
		ActivityCompat.requestPermissions(activity, mPermissions, requestCode);
	}

	public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Object[] pending = sPending.remove(requestCode);
		if (pending == null)
			return;
		boolean granted = grantResults.length > 0;
		for (int grantResult : grantResults)
			granted &= grantResult == PackageManager.PERMISSION_GRANTED;
		Permission permission = (Permission) pending[0];
		OnResult result = (OnResult) pending[1];
		if (granted)
			result.onPermissionGranted(permission);
		else
			result.onPermissionDenied(permission);
	}

	public static abstract class OnResult {

		public abstract void onPermissionGranted(@NonNull Permission permission);

		/** Callers that must react to a refusal override this; by default a refusal leaves things as they are. */
		public void onPermissionDenied(@NonNull Permission permission) {
		}
	}
}
