/*
 * Keeps one ongoing media notification with play/pause and stop actions, plus an optional next
 * action, posted under id 2. The constructor first builds the PendingIntents that fire service
 * actions. Each state setter then changes a field and calls notificationUpdate, which rebuilds the
 * whole Notification.Builder from the current fields and reposts it. notificationCancel removes
 * the notification using the same id.
 */
package net.bravonex.old;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import net.bravonex.R;

@SuppressWarnings("Convert2Lambda")
public class NotificationPanel {

    public Notification.Builder getNBuilder() {
        return nBuilder;
    }

    private RemoteViews    remoteView;

    private String         notificationText                 = "";
    private String         notificationSubText              = "Buffering...";
    private int            notificationButtonText           = R.string.action_play;
    private int            notificationButtonDrawable       = R.drawable.ic_action_play;
    /**
     * When true, notificationUpdate adds a third action after play and stop; change it through
     * setShowNotificationNextButton so the notification is reposted.
     */
    public  boolean        showNotificationNextButton       = false;

    private Notification.Builder     nBuilder;
    private NotificationManager      nManager;
    private PendingIntent            playBtn;
    private PendingIntent            stopBtn;
    private PendingIntent            nextBtn;
    private PendingIntent            loopBtn;
    private PendingIntent            viewBtn;
    private Context                  parent;

    /**
     * The PendingIntents must exist before notificationUpdate runs, because the builder reads
     * playBtn, stopBtn and viewBtn, and nextBtn when the next button is shown.
     */
    public NotificationPanel(Context parent) {

        this.parent = parent;

        Intent btn = new Intent("net.bravonex.action.TOGGLE_PLAYBACK").putExtra("url", "action");
        playBtn = PendingIntent.getService(parent, 0, btn, 0);

        btn = new Intent("net.bravonex.action.STOP").putExtra("url", "action");
        stopBtn = PendingIntent.getService(parent, 1, btn, 0);

        btn = new Intent("net.bravonex.action.SKIP").putExtra("url", "action");
        nextBtn = PendingIntent.getService(parent, 1, btn, 0);

        btn = new Intent("net.bravonex.action.TOGGLE_LOOP").putExtra("url", "action");
        loopBtn = PendingIntent.getService(parent, 1, btn, 0);

        btn = new Intent("net.bravonex.action.SHOW_VIEW").putExtra("url", "action");
        viewBtn = PendingIntent.getService(parent, 1, btn, 0);

        notificationUpdate();

        nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(2, nBuilder.build());




    }

    /**
     * Binds the toggle and stop service intents to the btn1 and btn2 views of a custom layout,
     * with the same request codes 0 and 1 that the constructor uses.
     */
    public void setListeners(RemoteViews view) {
        //listener 1
        Intent btn = new Intent("net.bravonex.action.TOGGLE_PLAYBACK").putExtra("url", "action");
        PendingIntent btn1 = PendingIntent.getService(parent, 0, btn, 0);
        view.setOnClickPendingIntent(R.id.btn1, btn1);

        //listener 2
        btn = new Intent("net.bravonex.action.STOP").putExtra("url", "action");
        PendingIntent btn2 = PendingIntent.getService(parent, 1, btn, 0);
        view.setOnClickPendingIntent(R.id.btn2, btn2);
    }


    private void notificationUpdate() {
        // A fresh builder is created on every call, so actions from earlier calls are not
        // duplicated, and the next action disappears once the flag is turned off.
        nBuilder = new Notification.Builder(parent)
                .setContentTitle(parent.getString(R.string.app_name))
                .setContentText(notificationSubText)
                .setSmallIcon(R.drawable.ic_logo)
                .setOngoing(true)
                .addAction(notificationButtonDrawable, parent.getString(notificationButtonText), playBtn)
                .addAction(R.drawable.ic_action_stop, parent.getString(R.string.action_stop), stopBtn)
                .setPriority(Notification.PRIORITY_MAX)
                .setWhen(0).setContentIntent(viewBtn);
        if(showNotificationNextButton)
            nBuilder.addAction(R.drawable.ic_action_next, parent.getString(R.string.action_next), nextBtn);

        // The id 2 here must match the one in notificationCancel, or the posted notification would
        // not be removed.
        nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(2, nBuilder.build());


    }

    public void setNotificationText(String notificationText) {this.notificationText = notificationText;}

    public void setNotificationSubText(String notificationSubText) {
        this.notificationSubText = notificationSubText;
        notificationUpdate();
    }

    public void setShowNotificationNextButton(boolean showNotificationNextButton) {
        this.showNotificationNextButton = showNotificationNextButton;
        notificationUpdate();
    }

    /**
     * The button offers the opposite of the current state: paused shows a play label and icon,
     * playing shows a pause label and icon.
     */
    public void audioPaused(boolean paused) {
        if (paused) {
            notificationButtonText = R.string.action_play;
            notificationButtonDrawable = R.drawable.ic_action_play;
        } else {
            notificationButtonText = R.string.action_pause;
            notificationButtonDrawable = R.drawable.ic_action_pause;
        }

        notificationUpdate();
    }

    public void notificationCancel() {
        nManager.cancel(2);
    }
}
