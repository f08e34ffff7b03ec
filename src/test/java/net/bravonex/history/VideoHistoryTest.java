/*
 * Checks the history list on the main screen, which is built from the video ids held in
 * VideoIdStore. Rows show details fetched per id, a click plays the video in
 * ForegroundPlayerService, the more button removes one id, and the floating button clears
 * everything after confirmation. Each test seeds the store through open before launching the
 * activity, optionally with no active network, then reads rows straight from the RecyclerView's
 * attached children.
 */
package net.bravonex.history;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.bravonex.R;
import net.bravonex.activity.MainActivity;
import net.bravonex.service.ForegroundPlayerService;
import net.bravonex.util.OverlayPermission;
import net.bravonex.util.VideoIdStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoHistoryTest {

    private Device device;
    private VideoIdStore store;
    /**
     * Set by open; titles and row read only its attached child views, so they see the rows
     * currently laid out, not the whole adapter.
     */
    private RecyclerView list;

    @Before
    public void forgetEarlierActivity() {
        OverlayPermission.clearInstance(); // singletons kept from an earlier test's application
        // Clears the store's static instance so getInstance builds a fresh one for this test's
        // application.
        ReflectionHelpers.setStaticField(VideoIdStore.class, "instance", null);
    }

    @Test
    public void storedVideosAreListedPlayedRemovedAndClearedAfterConfirmation() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // An unrelated preference, checked at the end to show that clearing history leaves other
        // settings intact.
        settings.edit().putBoolean("another_setting", true).commit();
        open(true, "Jz2PnLv8e6F", "Sy1kEr5wG7N", "Fk0pLu6yS8R", "gone0000000"); // last id unknown to YouTube
        device.runUntil(20000, () -> titles().size() == 3);
        // Compared as sets because the order of rows is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("Jazz Piano Live", "Synthwave Night Drive",
                "Folk Songs by the Fire")), new HashSet<>(titles()));
        View jazz = row(titles().indexOf("Jazz Piano Live"));
        assertEquals("Blue Room Sessions", text(jazz, R.id.author));
        assertEquals("73K Views", text(jazz, R.id.views_number));
        assertEquals("04:13", text(jazz, R.id.duration));
        assertEquals(View.VISIBLE, jazz.findViewById(R.id.btn_more).getVisibility());

        jazz.performClick();
        ForegroundPlayerService player = device.service(ForegroundPlayerService.class);
        device.runUntil(20000, () -> shadowOf(player).getLastForegroundNotification() != null);
        // Playing removes nothing: the store still holds all four ids, including the unlisted one.
        assertEquals(4, store.getVideoIds().size());

        // The title is captured before removal so its absence can be checked afterwards.
        String removed = titles().get(1);
        row(1).findViewById(R.id.btn_more).performClick();
        device.runUntil(20000, () -> titles().size() == 2);
        // The store drops from four ids to three, so removal deletes from storage, not only from
        // the view.
        assertEquals(3, store.getVideoIds().size());
        assertFalse(titles().contains(removed));

        // Cancelling the confirmation leaves both the list and the store unchanged.
        clearAll(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(3, store.getVideoIds().size());
        clearAll(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(store.getVideoIds().isEmpty());
        assertTrue(settings.getBoolean("another_setting", false));
    }

    @Test
    public void aRowRemovedAfterScrollingIsTheOneLeavingTheList() {
        open(true, "kQ3fLm9Xa2B", "Rn7wT0pYc4D", "Jz2PnLv8e6F", "Ac5GuT1rk8H", "Oc9_We3mQ1J", "Pn4-Xy7bV2K",
                "Dr6hUm0sZ3L", "Cf8jAq2nT5M", "Sy1kEr5wG7N", "Bd3mFo9pH0P", "Vc7nIl2tR4Q", "Fk0pLu6yS8R");
        device.runUntil(20000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(11);
        device.run(100);
        View first = row(0);
        String removed = text(first, R.id.title);
        // An adapter position of at least the child count proves the list has scrolled, so this
        // row's adapter position differs from its child index and removal must follow the adapter
        // position.
        assertTrue(list.getChildAdapterPosition(first) >= list.getChildCount());
        first.findViewById(R.id.btn_more).performClick();
        device.runUntil(20000, () -> list.getAdapter().getItemCount() == 11);
        device.run(100);
        assertFalse(titles().contains(removed));
        assertEquals(11, store.getVideoIds().size());
    }

    @Test
    public void offlineTheHistoryStaysEmptyWithAToast() {
        open(false, "Jz2PnLv8e6F");
        // Offline, the screen shows this toast and never sets an adapter, and the clear button
        // then opens no dialog.
        assertEquals("Check  Internet Connection", ShadowToast.getTextOfLatestToast());
        assertNull(list.getAdapter());
        list.getRootView().findViewById(R.id.floatingActionButton).performClick();
        device.run(200);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private void open(boolean online, String... ids) {
        device = new Device();
        Context app = RuntimeEnvironment.getApplication();
        if (!online) {
            // A null active network is how the offline case is set up.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        store = VideoIdStore.getInstance(app);
        // Emptied before seeding so ids from an earlier test cannot appear.
        store.clearAll();
        for (String id : ids) store.addVideoId(id);
        MainActivity activity = device.launch(MainActivity.class, new Intent());
        // A fixed wait rather than a condition, because the offline case never gets an adapter to
        // wait for.
        device.run(200);
        list = (RecyclerView) activity.findViewById(R.id.list);
    }

    private void clearAll(int button) {
        list.getRootView().findViewById(R.id.floatingActionButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure to delete all videos?", shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        // Drains the main looper so the button's effect is applied before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(text(row(i), R.id.title));
        return titles;
    }

    private View row(int position) {
        // position is a child index among laid-out rows, not an adapter position.
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
