/*
 * Drives the app end to end in Robolectric: a Device launches MainActivity, a search fills the
 * result list, and tapping the first row brings up ForegroundPlayerService's floating web player.
 * The tests then play the page's part by calling the WebView's "android" bridge methods, and check
 * the app's replies as the last javascript: URL the WebView loaded and as the texts and views of
 * the overlay. The tests that play start from searchFor, which sets the device, activity and
 * service fields that every other helper reads.
 */
package net.bravonex.service;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;

import net.bravonex.R;
import net.bravonex.activity.MainActivity;
import net.bravonex.dialog.OverlayPermissionDialog;
import net.bravonex.util.OverlayPermission;
import net.bravonex.util.VideoIdStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

import standin.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatingPlayerTest {

    private Device device;
    private MainActivity activity;
    /**
     * The same object the device creates and starts once the app starts the service, until it
     * stops itself and the device prepares a fresh one.
     */
    private ForegroundPlayerService service;

    @Before
    public void forgetEarlierActivity() {
        OverlayPermission.clearInstance(); // singleton kept from an earlier test's activity
    }

    @Test
    public void tappedResultPlaysInTheFloatingPlayerWithTheRelatedVideoNext() throws Exception {
        searchFor("synthwave");
        row().performClick();
        // Both fields are filled only as the device steps the main looper and starts the service,
        // not at the click, so the test waits for them.
        device.runUntil(20000, () -> service.webView != null && service.mainActivity != null);
        assertSame(activity, service.mainActivity);
        assertTrue(VideoIdStore.getInstance(activity).getVideoIds().contains("Sy1kEr5wG7N"));
        assertEquals(1234, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(player().isAttachedToWindow());
        // The player page is loaded as inline HTML under a YouTube base URL and must define the
        // IFrame API's ready callback.
        ShadowWebView.LoadDataWithBaseURL page = web().getLastLoadDataWithBaseURL();
        assertEquals("https://www.youtube.com", page.baseUrl);
        assertTrue(page.data.contains("onYouTubeIframeAPIReady"));

        click(R.id.switch_autocomplete);
        click(R.id.btn_next); // before the related video is known: nothing to play next
        // Once the page reports the API ready, the app loads the tapped video into it and fetches
        // the related one, whose title then fills the next-song line.
        js("ytApiReady");
        device.runUntil(20000, () -> !text(R.id.title_next_song).isEmpty());
        assertTrue(web().getLastLoadedUrl().startsWith("javascript:loadVideoById('Sy1kEr5wG7N',"));
        assertEquals("Synthwave Night Drive", text(R.id.title));
        assertEquals("Birdsong in the Forest", text(R.id.title_next_song));
    }

    @Test
    public void restartedBySystemWithoutAnIntentTheServiceStops() {
        ForegroundPlayerService restarted = Robolectric.buildService(ForegroundPlayerService.class).create().get();
        // A null intent with START_FLAG_RETRY mimics the system starting the service again with
        // nothing to play; it must return START_NOT_STICKY and stop itself.
        assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1));
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void controlsDriveThePageAndVideoEndFollowsRepeatThenAutoplay() throws Exception {
        play();
        // The page reports the duration in seconds: 200 s shows as 03:20.
        js("setDuration", 200);
        assertEquals("03:20", text(R.id.time_total));

        click(R.id.btn_play_pause);
        assertEquals("javascript:pauseVideo()", web().getLastLoadedUrl());
        // While paused, a seek to 50 % of 200 s asks the page for seekPausedTo(101), and the time
        // text takes that second at once, 01:41.
        seek(50);
        assertEquals("javascript:seekPausedTo(101)", web().getLastLoadedUrl());
        assertEquals("01:41", text(R.id.time_current));
        click(R.id.btn_play_pause);
        assertEquals("javascript:playVideo()", web().getLastLoadedUrl());
        // While playing, the same kind of seek uses seekTo: 25 % gives second 51.
        seek(25);
        assertEquals("javascript:seekTo(51)", web().getLastLoadedUrl());
        js("setCurrentTime", 30); // before the seek target: ignored
        assertEquals("00:51", text(R.id.time_current));
        js("setCurrentTime", 150);
        assertEquals("02:30", text(R.id.time_current));
        // The seek bar runs in percent: 150 of 200 s is 75.
        assertEquals(75, ((SeekBar) view(R.id.seekbar_time)).getProgress());

        // The HD button toggles between hd1080 and the default quality.
        click(R.id.btn_hd);
        assertEquals("javascript:setQuality('hd1080')", web().getLastLoadedUrl());
        click(R.id.btn_hd);
        assertEquals("javascript:setQuality('default')", web().getLastLoadedUrl());

        click(R.id.btn_repeat);
        click(R.id.switch_autocomplete);
        // With repeat on, the ending video restarts in place although switch_autocomplete was also
        // clicked.
        js("onVideoEnded");
        assertEquals("javascript:playVideo()", web().getLastLoadedUrl());
        click(R.id.btn_repeat);
        js("onVideoEnded");
        // With repeat off, the video that was shown as next becomes the title and is loaded into
        // the page, and a new related video is fetched for the next-song line.
        device.runUntil(20000, () -> text(R.id.title_next_song).equals("Cello Suite Rehearsal"));
        assertTrue(web().getLastLoadedUrl().startsWith("javascript:loadVideoById('Bd3mFo9pH0P',"));
        assertEquals("Birdsong in the Forest", text(R.id.title));
        js("setCurrentTime", 5); // the new track's progress counts from its start
        assertEquals("00:05", text(R.id.time_current));
    }

    @Test
    public void playerExpandsShrinksDragsFollowsTheScreenOpensSearchAndCloses() throws Exception {
        play();
        View webView = service.webView;
        int mini = webView.getLayoutParams().width;
        // A down and an up at the same point count as a tap: the player grows, tells the page its
        // new size and shows the controls.
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        assertTrue(webView.getLayoutParams().width > mini);
        assertEquals("javascript:setSize(" + webView.getLayoutParams().width + ","
                + webView.getLayoutParams().height + ")", web().getLastLoadedUrl());
        assertEquals(View.VISIBLE, view(R.id.controls_bar).getVisibility());
        // Shrinking restores the width measured before the tap and hides both the controls and the
        // toolbar.
        click(R.id.btn_shrink_player);
        assertEquals(mini, webView.getLayoutParams().width);
        assertEquals(View.GONE, view(R.id.controls_bar).getVisibility());
        assertEquals(View.GONE, view(R.id.toolbar).getVisibility());

        WindowManager.LayoutParams window = (WindowManager.LayoutParams) player().getLayoutParams();
        // Dragging moves the overlay window by the finger's travel: from (10,10) to (60,90) adds
        // 50 and 80 to a window that sat at (0,0).
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 60, 90);
        assertEquals(50, window.x);
        assertEquals(80, window.y);
        // A move to (-100,-100) is a travel of -110 on both axes; the window is held at 0 instead.
        touch(MotionEvent.ACTION_MOVE, -100, -100);
        touch(MotionEvent.ACTION_UP, -100, -100);
        assertEquals(0, window.x);
        assertEquals(0, window.y);
        assertEquals(View.GONE, view(R.id.controls_bar).getVisibility()); // a drag is no tap

        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        // Turning the screen off hides the controls that the tap just opened.
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(View.GONE, view(R.id.controls_bar).getVisibility());
        // The window is taken away by hand so that the user-present broadcast can be seen adding
        // the player back.
        service.getSystemService(WindowManager.class).removeViewImmediate(player());
        broadcast(Intent.ACTION_USER_PRESENT);
        assertTrue(player().isAttachedToWindow());

        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        // The search button hides the controls and opens the activity's search field.
        click(R.id.btn_search);
        assertEquals(View.GONE, view(R.id.controls_bar).getVisibility());
        assertFalse(activity.searchView.isIconified());

        // Captured before closing, so the wait below does not depend on service.webView
        // afterwards.
        View player = player();
        click(R.id.btn_close);
        device.runUntil(20000, () -> !player.isAttachedToWindow());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Closing also unbinds exactly one service connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void withoutOverlayPermissionTheDialogOpensTheSettingInstead() {
        searchFor("synthwave");
        // The Device constructor grants the permission; taking it back here leaves the search
        // untouched and affects only the tap.
        ShadowSettings.setCanDrawOverlays(false);
        row().performClick();
        device.runUntil(20000, () -> OverlayPermissionDialog.isShowing);
        assertNull(service.webView);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button starts the overlay-permission settings screen for this package and
        // clears the dialog's showing flag; idling the looper lets that start be recorded.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:net.bravonex", settings.getDataString());
        assertFalse(OverlayPermissionDialog.isShowing);
    }

    /**
     * Each call boots a fresh Device and MainActivity, takes the service instance the device
     * prepared, and submits the query so results load into the list.
     */
    private void searchFor(String query) {
        device = new Device();
        activity = device.launch(MainActivity.class, new Intent());
        device.runUntil(20000, () -> activity.searchView != null);
        service = device.service(ForegroundPlayerService.class);
        activity.searchView.setQuery(query, true);
        device.runUntil(20000, () -> row() != null);
    }

    /**
     * Returns the first result's row, or null while content_container's first child is not a
     * RecyclerView or has no row at position 0 yet; searchFor waits on that null.
     */
    private View row() {
        View list = ((ViewGroup) activity.findViewById(R.id.content_container)).getChildAt(0);
        RecyclerView.ViewHolder holder = list instanceof RecyclerView
                ? ((RecyclerView) list).findViewHolderForAdapterPosition(0) : null;
        return holder == null ? null : holder.itemView;
    }

    /**
     * Same start as the first test, brought to the point where the video is loaded and its related
     * video known.
     */
    private void play() throws Exception {
        searchFor("synthwave");
        row().performClick();
        device.runUntil(20000, () -> service.webView != null && service.mainActivity != null);
        js("ytApiReady");
        device.runUntil(20000, () -> !text(R.id.title_next_song).isEmpty());
    }

    /**
     * Calls each public bridge method with this name, each on a new thread whose result it waits
     * for, then runs the main looper so work posted from the bridge takes effect. A name with no
     * method does nothing; a failure in the method surfaces from get as an ExecutionException and
     * fails the test.
     */
    private void js(String name, Object... args) throws Exception {
        Object bridge = web().getJavascriptInterface("android");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                // The WebView exposes only methods with this annotation to the page, so an
                // unannotated match would be unreachable from the player.
                assertTrue(m.isAnnotationPresent(JavascriptInterface.class));
                // the page calls the bridge on a thread of its own
                FutureTask<Object> call = new FutureTask<>(() -> m.invoke(bridge, args));
                new Thread(call).start();
                call.get();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the bar as the end of a user drag would: the app reacts in onStopTrackingTouch, which
     * setProgress alone does not call.
     */
    private void seek(int percent) {
        SeekBar bar = (SeekBar) view(R.id.seekbar_time);
        bar.setProgress(percent);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * Sends one single-pointer event with zero meta state; x and y are in the WebView's own
     * coordinates.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        service.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Idling the main looper lets the registered receivers run before the next assertion.
     */
    private void broadcast(String action) {
        service.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        view(id).performClick();
    }

    private ShadowWebView web() {
        return shadowOf(service.webView);
    }

    /**
     * The overlay's root view, the one the window manager holds; every control is looked up from
     * it.
     */
    private View player() {
        return service.webView.getRootView();
    }

    private View view(int id) {
        return player().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
