/*
 * Requests Android runtime permissions on the injected main activity and routes each result back
 * to the callback given with the request. Results arrive as "ActivityGotPermissionsRequestResult"
 * notifications sent with the main activity as sender and carrying requestCode, permissions and
 * grantResults; the constructor subscribes to them. Callbacks are held in a map keyed by request
 * code, derived from the permission name, and stay there after running. The constructor uses
 * notificationCenter and mainActivity right after requesting them, so both must be injected by
 * then.
 */
package com.ixdaria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.galroren.util.Function;
import com.galroren.util.Tuple;

import java.util.HashMap;
import java.util.Map;

public class PermissionsManager {

    private NotificationCenter notificationCenter;
	private Activity mainActivity;

    /**
     * Maps request code to the callback waiting for it; a later request with the same code
     * overwrites the entry.
     */
    private Map<Integer, Function<Tuple<String[], int[]>>> requestedPermissionCallbacksByHash;

	public PermissionsManager() {
        DependencyInjector.registerObject(this);
		DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
		DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");

        notificationCenter.addObserver(this, "onMainActivityGotPermissionRequestResult", "ActivityGotPermissionsRequestResult", mainActivity);

        this.requestedPermissionCallbacksByHash = new HashMap<Integer, Function<Tuple<String[], int[]>>>();
	}
	
	public boolean hasPermission(String permissionName) {
		return ContextCompat.checkSelfPermission(mainActivity, permissionName) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * If the permission is already granted, nothing happens and the callback is not run. When the
	 * rationale is forced or the system asks for one, the request waits until the dialog's OK
	 * button is pressed; if message is null in that case, no request is made and the callback
	 * never runs.
	 */
	public void requestPermission(final String permissionName, final String message, boolean shouldForceRationaleMessage, final Function<Tuple<String[], int[]>> resultCallback) {
        if (ContextCompat.checkSelfPermission(mainActivity, permissionName) != PackageManager.PERMISSION_GRANTED) {
            if (shouldForceRationaleMessage || ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, permissionName)) {
                if (message != null) {
                    new AlertDialog.Builder(mainActivity)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int button) {
                                    requestPermissionInternal(permissionName, resultCallback);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            } else {
                requestPermissionInternal(permissionName, resultCallback);
            }
        }
	}

	public void onMainActivityGotPermissionRequestResult(Notification notification) {
        Integer requestCode = (Integer)notification.getUserInfoKey("requestCode");

        // Results with request codes this manager didn't register are ignored, since other code
        // may share the notification.
        if (requestedPermissionCallbacksByHash.containsKey(requestCode)) {
            String[] permissions = (String[])notification.getUserInfoKey("permissions");
            int[] grantResults = (int[])notification.getUserInfoKey("grantResults");

            // The callback is not removed, so a repeated result with this code runs it again.
            requestedPermissionCallbacksByHash.get(requestCode).run(new Tuple<String[], int[]>(permissions, grantResults));
        }
    }

    private void requestPermissionInternal(String permissionName, Function<Tuple<String[], int[]>> resultCallback) {
        // The request code is the lower 16 bits of the permission name's hashCode. A new request
        // for the same permission therefore replaces the earlier callback.
        int requestCode = permissionName.hashCode() & 0xFFFF;
        requestedPermissionCallbacksByHash.put(requestCode, resultCallback);

        // Only one permission is asked for per request, so the callback's arrays carry at most
        // this permission.
        ActivityCompat.requestPermissions(mainActivity, new String[] { permissionName }, requestCode);
    }

    // Dependency injection

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

	public void setMainActivity(Activity mainActivity) {
		this.mainActivity = mainActivity;
	}
}
