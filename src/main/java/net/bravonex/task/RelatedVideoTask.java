/*
 * Finds one video related to a given video id with the YouTube Data API search endpoint, which is
 * limited to a single result. doInBackground calls fetchRelated with the first id, and
 * onPostExecute passes the result, or null, to RelatedVideoCallback on the main thread.
 */
package net.bravonex.task;

import android.os.AsyncTask;

import java.net.URL;

import net.bravonex.model.Video;

import network.http.client.util.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelatedVideoTask extends AsyncTask {

    private RelatedVideoCallback callback;
    public RelatedVideoTask(RelatedVideoCallback callback) {
        this.callback = callback;
    }

    public interface RelatedVideoCallback {
        void onRelatedVideo(Video video);
    }

    public Video fetchRelated(String videoId) {
        String API_KEY = "YOUR_API_KEY";
        if (videoId != null) {
            try {
                // Only id and title are filled in; the other fields of the returned Video keep
                // their defaults.
                Video video = new Video();

                URL url = new URL("https://www.googleapis.com/youtube/v3/search" +
                        "?part=snippet&maxResults=1&relatedToVideoId=" + videoId +
                        "&type=video&key=" + API_KEY);

                String contents = HttpUtil.readUrl(url);
                JSONObject json = new JSONObject(contents);
                JSONArray items = json.getJSONArray("items");

                // An empty items array makes getJSONObject(0) throw, so a query with no match ends
                // in null like any other failure.
                JSONObject item = items.getJSONObject(0);
                video.id = item.getJSONObject("id").getString("videoId");
                video.title = item.getJSONObject("snippet").getString("title");

                return video;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    protected Video load(String... params) {

        return fetchRelated(params[0]);
    }

    protected void deliverVideo(Video video) {
        callback.onRelatedVideo(video);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return load((String[]) objects);
    }

    @Override
    protected void onPostExecute(Object object) {
        deliverVideo((Video)object);
    }

}
