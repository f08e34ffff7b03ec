/*
 * Derives an MD5 hex fingerprint from the device, the app version, the app name and a premium
 * flag, and treats the user as premium when the stored value matches the fingerprint for true or a
 * stored verified date is still in the future.
 */
package net.bravonex.Utils;

import android.content.Context;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import net.bravonex.R;

public class PremiumUtil {

    public static String generatePremiumHash(Context context, boolean premiumStatus) {
        String hash = "";
        String appVersion = AppUtils.getAppVersion(context);
        String deviceId = AppUtils.getDeviceId(context);
        // For a device id D, version V, app name N and flag true this hashes the text DVNtrue, so
        // a different device or version gives a different hash.
        String tempString = deviceId + appVersion + context.getString(R.string.app_name) + String.valueOf(premiumStatus);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(tempString.getBytes());

            byte byteData[] = md.digest();

            //convert the bytes to hex format
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                // Adding 0x100 forces three hex digits so the leading zero survives: byte 0x0a
                // becomes 0x10a, "10a", then "0a" after substring(1).
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }

            hash = sb.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returns an empty string if MD5 is not available.
        return hash;
    }

    public static boolean isPremium(Context context) {
        Calendar date = Calendar.getInstance();
        Log.d("PREMIUM", String.valueOf(SharedPreferencesUtil.getPremiumUser().equals(generatePremiumHash(context, true)) ||
                date.getTimeInMillis() < SharedPreferencesUtil.getUserVerifiedDate()));
        // Either check is enough; the date test compares now in milliseconds with the stored
        // verified date.
        return SharedPreferencesUtil.getPremiumUser().equals(generatePremiumHash(context, true)) ||
                date.getTimeInMillis() < SharedPreferencesUtil.getUserVerifiedDate();
    }
}
