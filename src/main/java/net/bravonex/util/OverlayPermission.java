/*
 * Checks and requests the permission to draw overlays. One shared instance, built around the
 * activity passed to the first getInstance call, runs the check, shows a dialog that asks the
 * user, and opens the system settings screen where the permission is granted.
 */
package net.bravonex.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import net.bravonex.dialog.OverlayPermissionDialog;

/**
 * Utilities for checking and requesting the overlay permission
 */
public class OverlayPermission {

    protected static OverlayPermission instance;

    protected AppCompatActivity activity;
    protected VideoIdStore mVideoIdStore;

    protected OverlayPermission(AppCompatActivity activity) {
        this.activity = activity;
        this.mVideoIdStore = VideoIdStore.getInstance(activity.getBaseContext());
    }

    /**
     * Double-checked creation: later calls return the first instance and ignore their activity
     * argument until clearInstance resets it.
     */
    public static OverlayPermission getInstance(AppCompatActivity activity) {

        if (instance == null) {
            synchronized (OverlayPermission.class) {
                if (instance == null) {
                    instance = new OverlayPermission(activity);
                }
            }
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    @SuppressLint("NewApi")
    public boolean hasOverlayPermission() {

        // Before Android 6.0 this permission is granted at install, so the check returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.canDrawOverlays(activity);

    }

    /**
     * Shows a dialog asking the user to allow overlays, unless permitted already or the dialog is showing
     */
    public void showPermissionDialog() {

        // The dialog's static isShowing flag stops a second copy from stacking on one that is
        // already open.
        if (hasOverlayPermission() || OverlayPermissionDialog.isShowing) {
            // no need to show this dialog
            return;
        }

        OverlayPermissionDialog dialogFragment = new OverlayPermissionDialog();
        dialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * Starts the intent to request overlay permission on Android 6.0+
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestOverlayPermission() {

        // The package: URI opens the settings page for this app directly.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(intent);
    }

}
