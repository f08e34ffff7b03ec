package net.bravonex.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;
import java.util.TreeSet;

import net.bravonex.history.HistoryFragment;

/**
 * Keeps the set of played video ids in the default SharedPreferences under one key.
 */
public class VideoIdStore {

    private static VideoIdStore instance;

    private SharedPreferences prefs;

    private VideoIdStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static VideoIdStore getInstance(Context context) {

        if (instance == null) {
            synchronized (VideoIdStore.class) {
                if (instance == null) {
                    instance = new VideoIdStore(context);
                }
            }
        }
        return instance;
    }

    public void clearAll() {

        // Writes an empty set rather than clearing the stored one, which must not be changed in
        // place; other keys of the default preferences stay.
        Set<String> videoIds = new TreeSet<String>();

        SharedPreferences.Editor editor = prefs.edit();

        editor.putStringSet("youTubeVideoIdSet", videoIds);

        editor.commit();
    }

    public void addVideoId(String videoId) {
        // a copy, since the returned set must not be changed in place
        Set<String> videoIds = new TreeSet<String>(prefs.getStringSet("youTubeVideoIdSet", new TreeSet<String>()));

        // The set ignores duplicates, so adding an existing id changes nothing.
        videoIds.add(videoId);

        SharedPreferences.Editor editor = prefs.edit();

        // Save the SharedPreferences
        editor.putStringSet("youTubeVideoIdSet", videoIds);

        editor.commit();
    }



    public Set<String> getVideoIds() {

        // The caller must not modify the returned set; changes made through it may not be
        // persisted.
        Set<String> videoIds = prefs.getStringSet("youTubeVideoIdSet", new TreeSet<String>());

        return videoIds;
    }

    public void confirmClearAll(final Context context) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle("Confirm");
        builder.setMessage("Are you sure to delete all videos?");

        //  button YES
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Clears the stored ids first, then the in-memory list and the view, so the screen
                // matches storage.
                VideoIdStore.this.clearAll();
                HistoryFragment.historyItems.clear();
                HistoryFragment.historyList.removeAllViews();
                HistoryFragment.historyAdapter.notifyDataSetChanged();

            }

        });

        // button NO
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // create and show dialog
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void removeVideoId(String videoId) {
        // a copy, since the returned set must not be changed in place
        Set<String> videoIds = new TreeSet<String>(prefs.getStringSet("youTubeVideoIdSet", new TreeSet<String>()));

        videoIds.remove(videoId);

        SharedPreferences.Editor editor = prefs.edit();

        // Save the SharedPreferences
        editor.putStringSet("youTubeVideoIdSet", videoIds);

        editor.commit();
    }
}
