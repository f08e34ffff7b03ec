package net.bravonex.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.bravonex.R;
import net.bravonex.history.VideoViewHolder;
import net.bravonex.model.Video;

/**
 * Search results, in the history's row layout. A result is not in the played-video history, so
 * the row's remove button is hidden.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoViewHolder> {

    /**
     * The list is not copied. A caller that changes it must notify the adapter.
     */
    private List<Video> videos;

    public VideoListAdapter(List<Video> videos) {
        this.videos = videos;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // This uses the history row layout, so VideoViewHolder finds the same views it expects.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_history_videos, parent, false);
        view.findViewById(R.id.btn_more).setVisibility(View.GONE);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        // The position is passed on with the video.
        holder.bind(videos.get(position), position);
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }
}
