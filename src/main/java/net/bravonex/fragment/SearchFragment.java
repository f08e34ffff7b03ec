/*
 * Runs a video search in two network steps and shows the outcome in a RecyclerView. search starts
 * SearchTask, onSearchResults hands the found videos to DetailsTask, and onDetailsLoaded installs
 * a fresh VideoListAdapter. A query that arrives before the view exists, or while searchRunning is
 * set, is held in pendingQuery, and onCreateView replays it.
 */
package net.bravonex.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.bravonex.R;
import net.bravonex.adapter.VideoListAdapter;
import net.bravonex.model.Video;
import net.bravonex.task.DetailsTask;
import net.bravonex.task.SearchTask;

public class SearchFragment extends Fragment implements DetailsTask.DetailsCallback,
        SearchTask.SearchResultsCallback {

    private RecyclerView resultsView;
    private VideoListAdapter searchAdapter;
    /**
     * Set when a task starts and cleared only through clearSearchRunning; while it is set, search
     * just records the query.
     */
    private boolean searchRunning = false;
    private String pendingQuery;

    public void clearSearchRunning() {
        searchRunning = false;
    }

    public void search(String query) {
        // Overwrites any earlier held query, so repeated calls before a run keep only the last
        // one.
        pendingQuery = query;

        // Deferred until the view exists and no search is running
        if (resultsView != null && !searchRunning) {
            searchRunning = true;
            SearchTask task = new SearchTask(this);
            task.execute(new String[]{pendingQuery});
            pendingQuery = null;
        }
    }

    @Override
    public void onSearchResults(ArrayList<Video> videos) {
        // A null list means the search failed, so no details request is made and the previous
        // results stay on screen.
        if (videos != null) {
            DetailsTask task = new DetailsTask(this);
            task.execute(new List[]{videos});
        }
    }

    @Override
    public void onDetailsLoaded(List<Video> videos) {
        resultsView.removeAllViews();
        searchAdapter = new VideoListAdapter(videos);
        resultsView.setAdapter(searchAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        resultsView = (RecyclerView) inflater.inflate(
                R.layout.fragment_search, container, false);
        resultsView.setLayoutManager(
                new LinearLayoutManager(resultsView.getContext()));
        // Replays a query that arrived before the view existed, now that resultsView is set.
        if (pendingQuery != null) {
            search(pendingQuery);
        }
        return resultsView;
    }

}
