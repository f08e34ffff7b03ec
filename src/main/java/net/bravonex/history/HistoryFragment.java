/*
 * Shows the stored video ids as a list. onCreateView reads the id set from VideoIdStore and, when
 * online, starts one VideoDetailsTask per id; each loaded video is appended to historyItems and
 * shown through a new HistoryAdapter. The list, adapter and RecyclerView are static so
 * VideoViewHolder can remove rows directly. When online, the floating button asks VideoIdStore to
 * confirm clearing all ids.
 */
package net.bravonex.history;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.bravonex.R;
import net.bravonex.model.Video;
import net.bravonex.util.NetworkUtil;
import net.bravonex.util.VideoIdStore;
import net.bravonex.task.VideoDetailsTask;

public class HistoryFragment extends Fragment implements VideoDetailsTask.VideoDetailsCallback {
    /**
     * Static and reassigned on each onCreateView, so they hold the view and list of the most
     * recently created instance.
     */
    public static RecyclerView historyList;
    public static List<HistoryEntry> historyItems;
    public static HistoryAdapter historyAdapter;
    Context appContext;
    FloatingActionButton fab;

    Context context;

    @Override
    public void onVideoLoaded(Video video) {
        // One task runs per stored id and each result is appended as it arrives, so rows appear in
        // completion order, not stored order. A failed lookup (e.g. a deleted video) adds no row.
        if (video == null) {
            return;
        }
        historyItems.add(new HistoryEntry(video));
        // Every arrival builds a new adapter over the same list, so three successful lookups
        // create three adapters in turn.
        historyAdapter = new HistoryAdapter(historyItems, appContext);
        historyList.setAdapter(historyAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.fragment_history, container, false);

        historyList = (RecyclerView) myView.findViewById(R.id.list);

        fab = (FloatingActionButton) myView.findViewById(R.id.floatingActionButton);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    String ids = String.valueOf(VideoIdStore.getInstance(context).getVideoIds());
                    boolean connected = NetworkUtil.isConnected(appContext);
                    if (ids != null && connected) {
                        VideoIdStore.getInstance(context).confirmClearAll(getActivity());
                    }
                }
        });

        // Set before the isConnected check below, which needs it, and before any task result can
        // arrive.
        appContext = getActivity().getApplication();

        // A fresh list per view, so reopening the screen reloads all rows instead of appending to
        // old ones.
        historyItems = new ArrayList<>();

        String ids = String.valueOf(VideoIdStore.getInstance(context).getVideoIds());

        boolean connected = NetworkUtil.isConnected(appContext);

        if (connected) {
            if (ids != null) {
                Set<String> videoIds = VideoIdStore.getInstance(context).getVideoIds();

                for (String id : videoIds) {
                    VideoDetailsTask task = new VideoDetailsTask(this);
                    task.execute(new String[]{id});
                }
            }
        } else {
            // When offline, no lookups start, so the list stays empty.
            Toast.makeText(appContext, "Check  Internet Connection", Toast.LENGTH_LONG).show();
        }

        return myView;

    }
}
