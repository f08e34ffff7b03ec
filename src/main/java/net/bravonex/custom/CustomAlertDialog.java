/*
 * Shows a cancelable alert with one button. Pressing the button calls the listener's
 * onButtonClick.
 */
package net.bravonex.custom;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class CustomAlertDialog {
    public static void AlertDialogOneButton(final Context context, String title, String message, String button, final CustomAlertDialogListener listener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
               .setTitle(title)
               .setCancelable(true)
               .setPositiveButton(button, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // The listener must be non-null. Closing the dialog by back press or an
                       // outside touch does not call it.
                       listener.onButtonClick();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
