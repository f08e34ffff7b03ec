/*
 * Checks how premium status is decided. A launch without billing leaves it off with no stored
 * premium user. Otherwise a stored premium flag counts only while the device id is unchanged, and
 * a verified-until time in the future is enough on its own.
 */
package net.bravonex;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import net.bravonex.Utils.PremiumUtil;
import net.bravonex.Utils.SharedPreferencesUtil;
import net.bravonex.activity.LauncherActivity;
import net.bravonex.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.device.Device;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void launchWithoutBillingLeavesTheUserUnpaid() {
        final Device device = new Device();
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        device.runUntil(20000, () -> device.activities.get(0).get() instanceof MainActivity);
        assertFalse(PremiumUtil.isPremium(ctx));
        assertEquals("", SharedPreferencesUtil.getPremiumUser());
    }

    @Test
    public void premiumNeedsThisInstallsHashOrAFutureVerifiedDate() {
        SharedPreferencesUtil.setPremiumUser(true);
        assertTrue(PremiumUtil.isPremium(ctx));
        SharedPreferencesUtil.setPremiumUser(false);
        assertFalse(PremiumUtil.isPremium(ctx));
        SharedPreferencesUtil.setPremiumUser(true);
        // A different ANDROID_ID makes the stored flag belong to another device, so the flag alone
        // no longer grants premium.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        assertFalse(PremiumUtil.isPremium(ctx));
        // A verified time one minute ahead restores premium despite the foreign device id; one
        // minute in the past does not.
        SharedPreferencesUtil.setUserVerifiedDate(System.currentTimeMillis() + 60000);
        assertTrue(PremiumUtil.isPremium(ctx));
        SharedPreferencesUtil.setUserVerifiedDate(System.currentTimeMillis() - 60000);
        assertFalse(PremiumUtil.isPremium(ctx));
    }
}
