/*
 * Adapts a list of HistoryEntry rows to a RecyclerView. onCreateViewHolder inflates one
 * view_history_videos row into a VideoViewHolder, and onBindViewHolder hands the entry's video and
 * position to that holder, which fills the row and loads its thumbnail. The list is kept as passed
 * in, so removals made by others on that same list appear here after a notify call.
 */
package net.bravonex.history;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import net.bravonex.R;
import net.bravonex.task.ThumbnailTask;

public class HistoryAdapter extends RecyclerView.Adapter implements ThumbnailTask.ThumbnailCallback {

    /**
     * Empty only until the constructor replaces it with the caller's list.
     */
    private List<HistoryEntry> items = Collections.emptyList();
    private VideoViewHolder currentHolder;
    Context context;

    public HistoryAdapter(List<HistoryEntry> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public VideoViewHolder createHolder(ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.view_history_videos, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        currentHolder.thumbnail.setImageBitmap(bitmap);
    }

    public void bindHolder(VideoViewHolder holder, int position) {
        // The position goes along so the row's more button can delete the same index from the
        // shared list.
        holder.bind(items.get(position).video,position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createHolder(parent, type);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((VideoViewHolder) holder, position);
    }


}
