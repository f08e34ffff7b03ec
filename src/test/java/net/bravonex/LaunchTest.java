/*
 * Starts the launcher entry point as a first run and checks that it stores a push token and leaves
 * the main screen at the bottom of the activity stack with the intro over it.
 */
package net.bravonex;

import android.content.Intent;

import net.bravonex.Utils.SharedPreferencesUtil;
import net.bravonex.activity.BravonexIntro;
import net.bravonex.activity.LauncherActivity;
import net.bravonex.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.Device;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchStoresPushTokenAndOpensMainScreenWithIntroOnFirstRun() {
        final Device device = new Device();
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        device.runUntil(10000, () -> device.top() instanceof BravonexIntro);

        assertNotNull(SharedPreferencesUtil.getGcmToken());
        // The intro is on top, while the first tracked activity is the main screen it was opened
        // over.
        assertTrue(device.activities.get(0).get() instanceof MainActivity);
    }
}
