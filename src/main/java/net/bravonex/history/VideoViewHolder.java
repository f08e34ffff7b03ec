/*
 * Holds the views of one history row and fills them from a Video. bind sets the texts, starts a
 * ThumbnailTask whose bitmap comes back through onBitmapLoaded, and wires the row and its more
 * button. Tapping the row finds the MainActivity behind the view's context and asks it to play the
 * video. The more button removes the id from VideoIdStore, deletes the entry from
 * HistoryFragment's static list and notifies its static adapter.
 */
package net.bravonex.history;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.bravonex.R;
import net.bravonex.activity.MainActivity;
import net.bravonex.model.Video;
import net.bravonex.util.TimeFormat;
import net.bravonex.util.VideoIdStore;
import net.bravonex.task.ThumbnailTask;

public class VideoViewHolder extends RecyclerView.ViewHolder implements ThumbnailTask.ThumbnailCallback {
    /**
     * Package-visible so HistoryAdapter can also set a bitmap on it.
     */
    ImageView thumbnail;
    private AppCompatImageButton moreButton;
    private TextView durationView;
    private TextView titleView;
    private TextView authorView;
    private TextView viewsView;
    private Video video;
    private Context context;
    private ThumbnailTask thumbnailTask;


    public VideoViewHolder(View itemView) {
        super(itemView);
        thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        durationView = (TextView) itemView.findViewById(R.id.duration);
        titleView = (TextView) itemView.findViewById(R.id.title);
        authorView = (TextView) itemView.findViewById(R.id.author);
        viewsView = (TextView) itemView.findViewById(R.id.views_number);
        moreButton = (AppCompatImageButton) itemView.findViewById(R.id.btn_more);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (video != null) {
                    MainActivity activity = findActivity(v);
                    activity.playVideo(video);
                }
            }
        });
    }


    // Walks the context wrappers up to the hosting activity
    private MainActivity findActivity(View v) {
        // Returns null if the wrapper chain ends before any Activity, and the cast takes the first
        // Activity found to be a MainActivity.
        Context context = v.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (MainActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        thumbnail.setImageBitmap(bitmap);
    }

    public void bind(Video data, int position) {

        // Stored in the field so the row click handlers read the video of the latest bind.
        video = data;
        // Each bind starts its own thumbnail load and cancels the one of the video shown before, so
        // an earlier bitmap does not land on this row.
        if (thumbnailTask != null) {
            thumbnailTask.cancel(true);
        }
        thumbnailTask = new ThumbnailTask(this);
        thumbnailTask.execute(new String[]{data.thumbnailUrl});
        titleView.setText(data.title);
        authorView.setText(data.author);
        viewsView.setText(TimeFormat.formatViewCount(data.viewCount));
        durationView.setText(TimeFormat.formatDuration(data.duration));
        
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (video != null) {
                    MainActivity activity = findActivity(v);
                    activity.playVideo(video);
                }
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The id is removed from storage first, so the entry does not come back the next
               // time the history screen rebuilds its list from VideoIdStore.
               VideoIdStore.getInstance(context).removeVideoId(data.id);
               HistoryFragment.historyItems.remove(position);
               // The row's own view: once the list is scrolled, child indexes differ from positions.
               HistoryFragment.historyList.removeView(itemView);
               // notifyItemRemoved drops the row, notifyItemRangeChanged rebinds the rows after it
               // so their stored positions move down, and notifyDataSetChanged then refreshes the
               // whole list.
               HistoryFragment.historyAdapter.notifyItemRemoved(position);
               HistoryFragment.historyAdapter.notifyItemRangeChanged(position,HistoryFragment.historyItems.size());
               HistoryFragment.historyAdapter.notifyDataSetChanged();

            }
        });

    }

}
