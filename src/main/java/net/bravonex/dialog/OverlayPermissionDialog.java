/*
 * A dialog fragment that asks for the draw-over-other-apps permission. Allow forwards to the
 * OverlayPermission singleton's request, and Not now only closes the dialog.
 */
package net.bravonex.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import net.bravonex.util.OverlayPermission;

/**
 * Explains why the player needs to draw over other apps and opens the setting on request.
 */
public class OverlayPermissionDialog extends DialogFragment {

    /**
     * Static, so it is shared by every instance. It is true from dialog creation until dismissal.
     */
    public static boolean isShowing = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        isShowing = true;
        return new AlertDialog.Builder(getActivity())
                .setTitle("Permission needed")
                .setMessage("The video player floats above other apps. Please allow BravoNex to draw over other apps.")
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cast requires the hosting activity to be an AppCompatActivity.
                        OverlayPermission.getInstance((AppCompatActivity) getActivity()).requestOverlayPermission();
                    }
                })
                .setNegativeButton("Not now", null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        isShowing = false;
        // super must still run so that DialogFragment can finish its own dismissal.
        super.onDismiss(dialog);
    }
}
