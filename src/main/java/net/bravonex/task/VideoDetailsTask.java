/*
 * Loads title, channel name, thumbnail URL, view count and duration for a single video id with one
 * YouTube Data API videos request. doInBackground calls fetchVideo with the first id, and
 * onPostExecute passes the Video, or null on a null id or any failure, to VideoDetailsCallback on
 * the main thread.
 */
package net.bravonex.task;

import android.os.AsyncTask;

import java.net.URL;

import net.bravonex.model.Video;
import net.bravonex.util.TimeFormat;

import network.http.client.util.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoDetailsTask extends AsyncTask {

    private VideoDetailsCallback callback;
    public VideoDetailsTask(VideoDetailsCallback callback) {
        this.callback = callback;
    }
    public interface VideoDetailsCallback {
        void onVideoLoaded(Video video);
    }

    public Video fetchVideo(String videoId) {
        String API_KEY = "YOUR_API_KEY";
        if (videoId != null) {
            try {
                Video video = new Video();
                // The id is taken from the argument, not read from the response.
                video.id = videoId;

                URL url = new URL("https://www.googleapis.com/youtube/v3/videos" +
                        "?id=" + videoId + "&part=snippet,contentDetails,statistics" +
                        "&key=" + API_KEY);
                String contents = HttpUtil.readUrl(url);

                JSONObject json = new JSONObject(contents);
                JSONArray items = json.getJSONArray("items");

                // An empty items array makes getJSONObject(0) throw, so the lookup yields null.
                JSONObject snippet = items.getJSONObject(0).getJSONObject("snippet");
                video.title = snippet.getString("title");
                video.author = snippet.getString("channelTitle");
                video.thumbnailUrl = snippet.getJSONObject(
                        "thumbnails").getJSONObject(
                        "default").getString("url");

                JSONObject statistics = items.getJSONObject(0).getJSONObject("statistics");
                // viewCount is a JSON string; a value beyond int range throws, and the lookup
                // yields null.
                video.viewCount = Integer.parseInt(statistics.getString("viewCount"));

                JSONObject content = items.getJSONObject(0).getJSONObject("contentDetails");
                video.duration = TimeFormat.parseDuration(content.getString("duration"));

                return video;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;

    }
    protected  Video load(String... params) {
        return fetchVideo(params[0]);
    }
    protected void deliverVideo(Video video) {
        callback.onVideoLoaded(video);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return load((String[]) objects);
    }

    @Override
    protected void onPostExecute(Object object) {
        deliverVideo((Video) object);
    }
}
