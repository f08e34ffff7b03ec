/*
 * Device stand-in: Google Play services is installed and up to date on this device.
 */
package standin.device;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtil.class)
public class ShadowGooglePlayServicesUtil {
    @Implementation
    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, unlike Play services, which reports a missing or outdated install.
        return ConnectionResult.SUCCESS;
    }
}
