/*
 * Drives MediaPlayerService only through start intents, overlay buttons and notification actions.
 * It checks the queue position, the play state, notification 2 and the overlay view held by the
 * window manager. Each send starts the service with an action, a URL, a title derived from the URL
 * and a size, then runs the device for 30 ms so the command is handled before anything is
 * asserted. Tracks queue in the order their ACTION_TOGGLE_PLAYBACK intents arrive. The tests cover
 * manual controls, completion and looping, the bounds of skip and back, asynchronous preparation,
 * load failure, and premium-only seek and back buttons.
 */
package net.bravonex.old;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;

import net.bravonex.R;
import net.bravonex.Utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.device.Device;

import static net.bravonex.old.MediaPlayerService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
    /**
     * Message expected in a window view when a user without premium presses a premium-only button.
     */
    private static final String PREMIUM_ONLY = "Purchase premium to use this feature.";
    private final Device device = new Device();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager nm = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * Shadow of the window manager; the overlay and any SuperToast are found among its added
     * views.
     */
    private final ShadowWindowManagerImpl wm = Shadow.extract(ctx.getSystemService(Context.WINDOW_SERVICE));

    @Test
    public void queuedTracksAreControlledFromOverlayAndNotification() {
        MediaPlayerService player = queue("one", "two");
        assertTrue(player.isPlaying());
        assertEquals(url("one"), player.getCurrentUrl());
        // The notification actions follow state: first of two playing shows Next, paused shows
        // only Play and Stop, and the last track drops Next.
        assertEquals("[Pause, Stop, Next]", actions());
        send(ACTION_SHOW_VIEW, "action");
        click(R.id.btnNext);
        assertEquals(url("two"), player.getCurrentUrl());
        assertEquals("two", nm.getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        click(R.id.btnPlay);
        assertFalse(player.isPlaying());
        assertEquals("[Play, Stop]", actions());
        // Action 0 is Play while paused; action 1 is Stop.
        tap(0);
        assertTrue(player.isPlaying());
        assertTrue(player.getMediaPlayer().isPlaying());
        tap(1);
        // Stop ends the service and removes both the notification and the overlay.
        assertTrue(shadowOf(player).isStoppedBySelf());
        assertNull(nm.getNotification(2));
        assertNull(overlay());
    }

    @Test
    public void completionAdvancesUnlessLoopingAndTheLastTrackEndsTheService() {
        MediaPlayerService player = queue("one", "two");
        send(ACTION_TOGGLE_LOOP, "action");
        assertTrue(player.isLooping());
        // While looping, completion replays the current track; once looping is off, it advances.
        complete(player);
        assertEquals(url("one"), player.getCurrentUrl());
        send(ACTION_TOGGLE_LOOP, "action");
        assertFalse(player.isLooping());
        complete(player);
        assertEquals(url("two"), player.getCurrentUrl());
        assertTrue(player.isPlaying());
        assertEquals("[Pause, Stop]", actions());
        // Completing the last track stops the service and clears its notification.
        complete(player);
        assertTrue(shadowOf(player).isStoppedBySelf());
        assertNull(nm.getNotification(2));
    }

    @Test
    public void skipAndBackStayWithinTheQueue() {
        MediaPlayerService player = queue("one", "two");
        // Back on the first track restarts nothing else: it stays on that track and keeps playing.
        send(ACTION_BACK, "action");
        assertEquals(url("one"), player.getCurrentUrl());
        assertTrue(player.isPlaying());
        send(ACTION_SKIP, "action");
        send(ACTION_BACK, "action");
        assertEquals(url("one"), player.getCurrentUrl());
        assertTrue(player.isPlaying());
        send(ACTION_SKIP, "action");
        send(ACTION_SKIP, "action"); // the last track has no next: it plays on
        assertEquals(url("two"), player.getCurrentUrl());
        assertTrue(player.isPlaying());
        // A toggle with a new URL during playback appends it instead of switching, so the next
        // skip reaches it.
        send(ACTION_TOGGLE_PLAYBACK, url("three"));
        assertEquals(url("two"), player.getCurrentUrl());
        send(ACTION_SKIP, "action");
        assertEquals(url("three"), player.getCurrentUrl());
        assertTrue(player.isPlaying());
    }

    @Test
    public void aStreamIsPreparedWithoutHoldingUpTheStartCommand() {
        // Robolectric MediaInfo takes a duration and a preparation delay: a 60 s track that takes
        // 500 ms to prepare, so the player must still be PREPARING after the start command
        // returns.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 500));
        MediaPlayerService player = queue("one");
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(player.getMediaPlayer()).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(player.isPlaying());
    }

    @Test
    public void aTrackThatFailsToLoadIsReportedAndReleased() {
        MediaPlayerService player = queue("one");
        send(ACTION_SHOW_VIEW, "action");
        send(ACTION_TOGGLE_PLAYBACK, "files/missing.wav"); // no scheme: a file this device lacks
        // Skipping onto the missing file is what triggers the load failure.
        send(ACTION_SKIP, "action");
        // On failure the service toasts, stops playing, and removes its notification and overlay.
        assertEquals("Media player error! Resetting.", ShadowToast.getTextOfLatestToast());
        assertFalse(player.isPlaying());
        assertNull(nm.getNotification(2));
        assertNull(overlay());
    }

    @Test
    public void seekAndBackButtonsArePremiumOnly() {
        MediaPlayerService player = queue("one", "two");
        send(ACTION_SKIP, "action");
        send(ACTION_SHOW_VIEW, "action");
        click(R.id.btnPlay);
        // The paused second track starts at 20 s as a known position.
        player.getMediaPlayer().seekTo(20000);
        for (int id : new int[]{R.id.btnForward, R.id.btnRewind, R.id.btnBack}) {
            // Cancelled before each click so the check sees only that click's message.
            SuperToast.cancelAllSuperToasts();
            click(id);
            // With null, texts walks every window view, which includes the SuperToast's views.
            assertTrue(texts(null).contains(PREMIUM_ONLY));
        }
        // Neither seeking nor back took effect: position and track are unchanged.
        assertEquals(20000, player.getMediaPlayer().getCurrentPosition());
        assertEquals(url("two"), player.getCurrentUrl());

        // A verified time one day ahead makes the user premium.
        SharedPreferencesUtil.setUserVerifiedDate(System.currentTimeMillis() + 86400000L);
        click(R.id.btnForward);
        // Forward adds 10 s, 20000 to 30000; the three rewinds below bring 30000 down to 0.
        assertEquals(30000, player.getMediaPlayer().getCurrentPosition());
        click(R.id.btnRewind);
        click(R.id.btnRewind);
        click(R.id.btnRewind);
        assertEquals(0, player.getMediaPlayer().getCurrentPosition());
        player.getMediaPlayer().seekTo(55000);
        click(R.id.btnForward);
        // Forward from 55000 ends at 60000 rather than 65000.
        assertEquals(60000, player.getMediaPlayer().getCurrentPosition());
        // Back now works and returns to the first track.
        click(R.id.btnBack);
        assertEquals(url("one"), player.getCurrentUrl());
    }

    /**
     * Sends one toggle per name, in order, and returns the running service instance.
     */
    private MediaPlayerService queue(String... names) {
        for (String name : names) {
            send(ACTION_TOGGLE_PLAYBACK, url(name));
        }
        return device.service(MediaPlayerService.class);
    }

    private static String url(String name) {
        return "http://127.0.0.1:18081/" + name + ".wav";
    }

    private void send(String action, String url) {
        String title = url.substring(url.lastIndexOf('/') + 1).replace(".wav", "");
        ctx.startService(new Intent(ctx, MediaPlayerService.class).setAction(action)
                .putExtra("url", url).putExtra("title", title).putExtra("size", "8 KB"));
        device.run(30);
    }

    private void click(int id) {
        overlay().findViewById(id).performClick();
        device.run(30);
    }

    private void tap(int action) {
        // the system delivers the panel's implicit intent within the app's package
        Intent intent = shadowOf(nm.getNotification(2).actions[action].actionIntent).getSavedIntent();
        // Copies the saved intent and sets this package so the service receives the explicit form.
        ctx.startService(new Intent(intent).setPackage(ctx.getPackageName()));
        device.run(30);
    }

    private void complete(MediaPlayerService player) {
        // Fires the completion listener as if the track had ended.
        shadowOf(player.getMediaPlayer()).invokeCompletionListener();
        device.run(30);
    }

    private String actions() {
        List<String> titles = new ArrayList<>();
        // Requires notification 2 to be posted; the action titles are returned in list form, such
        // as "[Pause, Stop]".
        for (Notification.Action a : nm.getNotification(2).actions) {
            titles.add(a.title.toString());
        }
        return titles.toString();
    }

    private View overlay() {
        for (View v : wm.getViews()) {
            // The overlay is the window view containing btnPlay; null once it has been removed.
            if (v.findViewById(R.id.btnPlay) != null) return v;
        }
        return null;
    }

    private List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // With null, it walks every window view; otherwise it walks the given view, recursing into
        // children depth first and collecting each TextView's text.
        for (View v : view == null ? wm.getViews() : Collections.singletonList(view)) {
            if (v instanceof TextView) out.add(((TextView) v).getText().toString());
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
