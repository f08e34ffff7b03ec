/*
 * Runs queries through the main screen's search view and reads the rows of the RecyclerView that a
 * search places as the first child of the content container. The search helper records the adapter
 * in place before the query and waits for a different one, so each query's results are read only
 * after they have replaced the previous ones. Row views come from view holders looked up by
 * adapter position, after waiting until each holder is bound.
 */
package net.bravonex.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.bravonex.R;
import net.bravonex.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private Device device;
    private MainActivity activity;

    @Test
    public void queryListsUpToTenResultsWithDetailsAndThumbnails() {
        start();
        RecyclerView list = search("o"); // every catalogue row has an "o": the app asks for ten
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_container) instanceof SearchFragment);
        assertEquals(10, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("Lofi Study Mix", text(first, R.id.title));
        assertEquals("Quiet Hours", text(first, R.id.author));
        assertEquals("4M Views", text(first, R.id.views_number));
        assertEquals("1:02:03", text(first, R.id.duration));
        // Search rows hide the more button, unlike history rows, which show it.
        assertEquals(View.GONE, first.findViewById(R.id.btn_more).getVisibility());
        View second = row(list, 1);
        assertEquals("Rain Sounds for Sleep", text(second, R.id.title));
        assertEquals("1K Views", text(second, R.id.views_number));
        assertEquals("45:00", text(second, R.id.duration));
        ImageView thumbnail = (ImageView) first.findViewById(R.id.thumbnail);
        // the stand-in's 120x90 image replaces the 120x68 placeholder
        device.runUntil(20000, () -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getHeight() == 90);
    }

    @Test
    public void laterQueriesReplaceTheResultsEvenWithNone() {
        start();
        RecyclerView list = search("jazz");
        assertEquals(2, list.getAdapter().getItemCount());
        list = search("nature loops");
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Ocean Waves at Dusk", text(row(list, 1), R.id.title));
        // A query with no matches still installs a new, empty adapter, so earlier results are not
        // left on screen.
        list = search("zzz");
        assertEquals(0, list.getAdapter().getItemCount());
    }

    private void start() {
        device = new Device();
        activity = device.launch(MainActivity.class, new Intent());
        // Waits until the activity's searchView field is set, because every query goes through it.
        device.runUntil(20000, () -> activity.searchView != null);
    }

    private RecyclerView search(String query) {
        activity.searchView.setQuery(query, true);
        // Captures the adapter in place before the query; when there is no list yet this is null,
        // so any adapter that appears counts as new.
        RecyclerView.Adapter[] old = {list() == null ? null : list().getAdapter()};
        device.runUntil(20000, () -> list() != null && list().getAdapter() != null && list().getAdapter() != old[0]);
        return list();
    }

    private RecyclerView list() {
        // The list is expected as the content container's first child; anything else yields null,
        // which keeps the wait in search polling.
        View v = ((ViewGroup) activity.findViewById(R.id.content_container)).getChildAt(0);
        return v instanceof RecyclerView ? (RecyclerView) v : null;
    }

    private View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null until that row is laid out, so the lookup
        // waits first.
        device.runUntil(20000, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
