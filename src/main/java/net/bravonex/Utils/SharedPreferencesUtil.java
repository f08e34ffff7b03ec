package net.bravonex.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's tokens and premium state, in a preferences file of their own.
 */
public class SharedPreferencesUtil {
    private static final String GCM_TOKEN = "gcm_token";
    private static final String USER_TOKEN = "user_token";
    private static final String USER_VERIFIED_DATE = "user_verified_date";
    private static final String PREMIUM_USER = "premium_user";

    private static Context context;
    private static SharedPreferences prefs;

    /**
     * Must run before any other method here, because prefs stays null until then. The context is
     * kept for the premium hash.
     */
    public static void init(Context appContext) {
        context = appContext;
        prefs = appContext.getSharedPreferences("net.bravonex.user", Context.MODE_PRIVATE);
    }

    public static String getGcmToken() {
        // Null when no token is stored.
        return prefs.getString(GCM_TOKEN, null);
    }

    public static void setGcmToken(String token) {
        // commit() writes synchronously, so the token is stored when this returns. Registered
        // change listeners are told of the key.
        prefs.edit().putString(GCM_TOKEN, token).commit();
    }

    public static void removeGcmToken() {
        prefs.edit().remove(GCM_TOKEN).commit();
    }

    public static String getUserToken() {
        return prefs.getString(USER_TOKEN, null);
    }

    public static void setUserToken(String token) {
        prefs.edit().putString(USER_TOKEN, token).commit();
    }

    public static void removeUserToken() {
        prefs.edit().remove(USER_TOKEN).commit();
    }

    /**
     * The time, in ms, until which the user counts as premium; 0 when unset.
     */
    public static long getUserVerifiedDate() {
        return prefs.getLong(USER_VERIFIED_DATE, 0);
    }

    public static void setUserVerifiedDate(long date) {
        prefs.edit().putLong(USER_VERIFIED_DATE, date).commit();
    }

    /**
     * Stores the hash of the status, not the status itself; "" when unset.
     */
    public static String getPremiumUser() {
        return prefs.getString(PREMIUM_USER, "");
    }

    public static void setPremiumUser(boolean isPremium) {
        // The hash is built from the context given to init, so it depends on init having run
        // first.
        prefs.edit().putString(PREMIUM_USER, PremiumUtil.generatePremiumHash(context, isPremium)).commit();
    }
}
