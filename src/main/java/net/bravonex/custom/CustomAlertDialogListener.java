/*
 * Callback for the one button of CustomAlertDialog's alert.
 */
package net.bravonex.custom;

public interface CustomAlertDialogListener {
    void onButtonClick();
}
