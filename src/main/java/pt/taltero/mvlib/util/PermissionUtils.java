package pt.taltero.mvlib.util;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for managing application runtime permissions
 */
public class PermissionUtils {

    /**
     * Check that the result code matches the requested code and the first permission has been granted
     *
     * @param requestCode  result request code for current activity
     * @param expectedCode code obtained in requestPermission
     * @param grantResults request results for current activity
     * @return true if the codes match and the first requested permission was granted
     */
    public static boolean permissionGranted(int requestCode, int expectedCode, int[] grantResults) {
        // Only the first result is checked, so pass one permission per request code when using
        // this. An empty grantResults (request cancelled) returns false.
        return requestCode == expectedCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Check for permissions granted and trigger the request if not
     *
     * @param activity    an activity reference
     * @param requestCode result request code for current activity
     * @param permissions the set of permissions to check
     * @return true if all permissions were previously granted, false if the request was dispatched
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean requestPermission(AppCompatActivity activity, int requestCode, String... permissions) {

        // Stays true for an empty permission list, so no request is sent.
        boolean granted = true;
        List<String> requestPermissions = new ArrayList<>();

        for (String permission : permissions) {
            boolean permissionGranted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            granted &= permissionGranted;
            // Only the missing permissions are requested, so the user is not asked again for ones
            // already granted.
            if (!permissionGranted)
                requestPermissions.add(permission);
        }
        if (!granted) {
            // Asynchronous: the answer arrives later in the activity's permission-result callback
            // with this requestCode. This method returns false right away.
            ActivityCompat.requestPermissions(activity,
                    requestPermissions.toArray(new String[requestPermissions.size()]),
                    requestCode
            );
        }
        return granted;
    }
}
