/*
 * Wraps an AlertDialog that shows either a message or a custom view, with optional positive and
 * negative buttons. Button clicks and cancellation are forwarded to a listener. Both constructors
 * finish through initDialog, so the alert exists as soon as construction ends. Each callback reads
 * the listener field when it fires, so setListener can be called or changed after construction and
 * before the user acts.
 */
package net.bravonex.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * The dialog with two buttons
 */
public class TwoButtonDialog {

    private AlertDialog alert;
    /**
     * Stays null until setListener is called. While it is null, clicks and cancels are ignored.
     */
    private TwoButtonDialogListener listener;
    private View view;

    /**
     * The parametrized constructor
     */
    public TwoButtonDialog(final Context context, final String title, final String message, final String positive, final String negative) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message);

        initDialog(builder, title, positive, negative);
    }

    /**
     * The parametrized constructor
     */
    public TwoButtonDialog(final Context context, final String title, final View view, final String positive, final String negative) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setView(view);

        // Only this constructor sets the view, which subclasses can reach through getView. The
        // message constructor leaves it null.
        this.view = view;

        initDialog(builder, title, positive, negative);
    }

    /**
     * Init dialog
     */
    private void initDialog(final AlertDialog.Builder builder, final String title, final String positive, final String negative) {

        if (title != null) {
            // Uses the default locale. Example: "Delete" is shown as "DELETE".
            builder.setTitle(title.toUpperCase());
        }

        // Because the dialog is non-cancelable, back press and outside touch do not close it until
        // setCancelable(true). Once that is set, they trigger onCancel, and so does cancel().
        alert = builder.setCancelable(false).create();

        // A null label leaves that button out. Passing null for both labels gives a dialog with no
        // buttons.
        if (positive != null) {
            alert.setButton(AlertDialog.BUTTON_POSITIVE, positive, new DialogInterface.OnClickListener() {

                public void onClick(final DialogInterface dialog, final int which) {
                    if (listener != null) {
                        listener.positiveButton(TwoButtonDialog.this);
                    }
                }

            });
        }

        if (negative != null) {
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, negative, new DialogInterface.OnClickListener() {

                public void onClick(final DialogInterface dialog, final int which) {
                    if (listener != null) {
                        listener.negativeButton(TwoButtonDialog.this);
                    }
                }

            });
        }

        alert.setCancelable(false);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(final DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onCancel(TwoButtonDialog.this);
                }
            }

        });
    }

    // All get/ setters
    public AlertDialog getAlert() {
        return alert;
    }

    public void setAlert(AlertDialog alert) {
        this.alert = alert;
    }

    protected View getView() {
        return view;
    }

    public void show() {
        this.alert.show();
    }

    public void cancel() {
        this.alert.cancel();
    }

    public void setCancelable(boolean cancelable) {
        this.alert.setCancelable(cancelable);
    }

    public TwoButtonDialogListener getListener() {
        return listener;
    }

    public void setListener(TwoButtonDialogListener listener) {
        this.listener = listener;
    }

} // TwoButtonDialog
