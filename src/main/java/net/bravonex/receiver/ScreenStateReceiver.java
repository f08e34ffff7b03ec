package net.bravonex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.bravonex.service.ForegroundPlayerService;

/**
 * Shrinks the floating player when the screen goes off and shows it again once unlocked.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    private ForegroundPlayerService service;

    /**
     * There is no no-arg constructor, so this receiver can only be registered at runtime, with a
     * live service.
     */
    public ScreenStateReceiver(ForegroundPlayerService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            service.shrinkPlayer();
        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            service.showOverlay();
        }
    }
}
