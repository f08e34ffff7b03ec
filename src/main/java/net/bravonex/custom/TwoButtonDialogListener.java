package net.bravonex.custom;

/**
 * Receives the dialog itself so one listener can serve several dialogs.
 */
public interface TwoButtonDialogListener {

    /**
     * Called when positive button clicked.
     */
    void positiveButton(final TwoButtonDialog dialog);

    /**
     * Called when negative button clicked.
     */
    void negativeButton(final TwoButtonDialog dialog);

    /**
     * Called when is canceled.
     */
    void onCancel(final TwoButtonDialog dialog);

} // TwoButtonDialogListener
