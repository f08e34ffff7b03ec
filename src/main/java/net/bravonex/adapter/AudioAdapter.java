/*
 * List adapter for saved Audio entries in which each row can be swiped to reveal a delete button
 * and a favourite toggle. getView reuses row views through a ViewHolder stored in the view's tag,
 * then binds new click handlers and a per-audio swipe listener for the current item each time.
 * Tapping the row sends the audio's request URL to LauncherActivity to convert it again; delete
 * removes the entry from storage and from the list with an undo that saves and reinserts it;
 * favourite flips and saves the flag. The swipe open state is kept on each Audio so recycled rows
 * show the right state, and every action sends an analytics event.
 */
package net.bravonex.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.ArraySwipeAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.bravonex.BravonexApplication;
import net.bravonex.R;
import net.bravonex.activity.LauncherActivity;
import net.bravonex.entity.Audio;

public class AudioAdapter extends ArraySwipeAdapter<Audio> {

    /**
     * Holds the views looked up once per inflated row, so a reused row skips findViewById.
     */
    private static class ViewHolder {
        TextView tvTitle;
        TextView tvDuration;
        SwipeLayout swipeLayout;
        ImageView btnDelete;
        ImageView btnFavourite;
    }

    /**
     * Keyed by the String form of the audio id and shared across all rows.
     */
    private HashMap<String, SwipeLayout.SwipeListener> mSwipeListeners = new HashMap<>();

    private BravonexApplication mBravonexApplication;

    public AudioAdapter(Context context, ArrayList<Audio> audios) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0, audios);
        mBravonexApplication = (BravonexApplication) context.getApplicationContext();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Audio audio = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.history_list_row, parent, false);

            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.audioTitle);
            viewHolder.tvDuration = (TextView) convertView.findViewById(R.id.audioDuration);
            viewHolder.btnDelete = (ImageView) convertView.findViewById(R.id.btnDelete);
            viewHolder.btnFavourite = (ImageView) convertView.findViewById(R.id.btnFavourite);
            viewHolder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe);

            // Show mode and the delete icon are set only when a row is inflated, since they are
            // the same for every item.
            viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

            viewHolder.btnDelete.setImageDrawable(new IconicsDrawable(getContext())
                            .icon(GoogleMaterial.Icon.gmd_delete)
                            .color(Color.WHITE)
                            .sizeDp(24)
            );

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Copied to final locals so the listeners below can capture them.
        final SwipeLayout tempSwipeLayout = viewHolder.swipeLayout;
        final ImageView tempBtnFavourite = viewHolder.btnFavourite;
        // The row view is handed to Snackbar, which looks up the view tree from it for a parent to
        // show in.
        final View coordinatorLayoutView = convertView;

        // Click to convert the audio again
        viewHolder.swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent convertVideo = new Intent(getContext(), LauncherActivity.class);
                convertVideo.putExtra(Intent.EXTRA_TEXT, audio.getRequestUrl());
                getContext().startActivity(convertVideo);

                Snackbar.make(coordinatorLayoutView, String.format(getContext().getString(
                        R.string.snackbar_audio_title), audio.getTitle()), Snackbar.LENGTH_LONG).show();

                mBravonexApplication.getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory(getContext().getString(R.string.analytics_category_history))
                        .setAction(getContext().getString(R.string.analytics_action_initiate_conversion))
                        .build());
            }
        });

        // Listeners are keyed by the audio's id, so each audio has its own. Entries are never
        // removed, even on delete.
        if (mSwipeListeners.get(String.valueOf(audio.getId())) == null) {
            mSwipeListeners.put(String.valueOf(audio.getId()), new SwipeLayout.SwipeListener() {
                @Override public void onStartOpen(SwipeLayout layout) { }
                @Override public void onOpen(SwipeLayout layout) { audio.setSwipeLayoutOpen(true); }
                @Override public void onStartClose(SwipeLayout layout) { }
                @Override public void onClose(SwipeLayout layout) { audio.setSwipeLayoutOpen(false); }
                @Override public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) { }
                @Override public void onHandRelease(SwipeLayout layout, float xvel, float yvel) { }
            });
        }

        // Every known listener is removed from this layout before the current audio's is added, so
        // a recycled row never updates the open flag of an audio it showed earlier. This loop
        // grows with the number of distinct audios ever bound.
        for (Map.Entry<String, SwipeLayout.SwipeListener> stringSwipeListenerEntry : mSwipeListeners.entrySet())
            viewHolder.swipeLayout.removeSwipeListener(stringSwipeListenerEntry.getValue());
        viewHolder.swipeLayout.addSwipeListener(mSwipeListeners.get(String.valueOf(audio.getId())));

        // Click For Deletion
        viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleted from storage first and then from the adapter; the layout is closed so
                // the recycled row does not appear open.
                audio.delete();

                remove(audio);
                tempSwipeLayout.close(true);
                notifyDataSetChanged();

                Snackbar.make(coordinatorLayoutView,
                        String.format(getContext().getString(R.string.snackbar_audio_deleted), audio.getTitle()),
                        Snackbar.LENGTH_LONG)
                        .setAction(R.string.snackbar_action_undo, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                audio.save();
                                // Undo saves the audio again and reinserts it at the position the
                                // row had when it was last bound.
                                insert(audio, position);
                                notifyDataSetChanged();

                                mBravonexApplication.getDefaultTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory(getContext().getString(R.string.analytics_category_history))
                                        .setAction(getContext().getString(R.string.analytics_action_delete_undo))
                                        .build());
                            }
                        }).show();

                mBravonexApplication.getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory(getContext().getString(R.string.analytics_category_history))
                        .setAction(getContext().getString(R.string.analytics_action_delete))
                        .build());
            }
        });

        // Click For Favourite
        viewHolder.btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is saved right after toggling, and the icon is swapped at once rather
                // than waiting for the next bind.
                audio.toggleIsFavourite();
                audio.save();

                if (audio.isFavourite())
                    tempBtnFavourite.setImageDrawable(new IconicsDrawable(getContext())
                                    .icon(GoogleMaterial.Icon.gmd_favorite)
                                    .color(Color.WHITE)
                                    .sizeDp(24)
                    );
                else
                    tempBtnFavourite.setImageDrawable(new IconicsDrawable(getContext())
                                    .icon(GoogleMaterial.Icon.gmd_favorite_border)
                                    .color(Color.WHITE)
                                    .sizeDp(24)
                    );

                mBravonexApplication.getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory(getContext().getString(R.string.analytics_category_history))
                        .setAction(getContext().getString(R.string.analytics_action_favourite))
                        .build());
            }
        });
        // The icon is set on every bind because a recycled row may still show the previous audio's
        // icon.
        if (audio.isFavourite())
            viewHolder.btnFavourite.setImageDrawable(new IconicsDrawable(getContext())
                            .icon(GoogleMaterial.Icon.gmd_favorite)
                            .color(Color.WHITE)
                            .sizeDp(24)
            );
        else
            viewHolder.btnFavourite.setImageDrawable(new IconicsDrawable(getContext())
                            .icon(GoogleMaterial.Icon.gmd_favorite_border)
                            .color(Color.WHITE)
                            .sizeDp(24)
            );

        // Populate the data into the template view using the data object
        viewHolder.tvTitle.setText(audio.getTitle());

        // open(true, false) animates the swipe and close(false, false) jumps without animation;
        // neither notifies listeners, so restoring the state does not write the flag back to the
        // audio.
        if (audio.isSwipeLayoutOpen()) {
            viewHolder.swipeLayout.open(true, false);
        } else {
            viewHolder.swipeLayout.close(false, false);
        }

        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Tells ArraySwipeAdapter which child of each row is the swipe layout.
        return R.id.swipe;
    }

    @Override
    public Audio getItem(int position) {
        return (Audio) super.getItem(position);
    }
}
