/*
 * Adds view counts and durations to a list of already found videos with one request to the YouTube
 * Data API videos endpoint. doInBackground passes the list to fetchDetails off the main thread,
 * which writes the values into the same Video objects. onPostExecute then hands the list, or null
 * after any failure, to DetailsCallback on the main thread.
 */
package net.bravonex.task;

import android.os.AsyncTask;

import java.net.URL;
import java.util.List;

import net.bravonex.model.Video;
import net.bravonex.util.TimeFormat;

import network.http.client.util.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailsTask extends AsyncTask {

    private DetailsCallback callback;
    public DetailsTask(DetailsCallback callback) {
        this.callback = callback;
    }
    public interface DetailsCallback {
        void onDetailsLoaded(List<Video> videos);
    }
    private String joinIds(List<Video> videos) {
        String result = "";
        for (int i=0; i<videos.size(); i++) {
            result += "," + videos.get(i).id;
        }
        return result;
    }

    protected List<Video> loadDetails(List<Video>... params) {
        return fetchDetails(params[0]);
    }
    protected void deliverDetails(List<Video> videos) {
        callback.onDetailsLoaded(videos);
    }

    public List<Video> fetchDetails(List<Video> videos) {

        String API_KEY = "YOUR_API_KEY";
        // The fields filter trims the response to duration and viewCount, the only two values read
        // below.
        String FIELDS = "items(contentDetails/duration,statistics/viewCount)";

        if (videos != null) {
            try {
                String video_ids = joinIds(videos);
                URL url = new URL("https://www.googleapis.com/youtube/v3/videos" +
                        "?id=" + video_ids + "&part=contentDetails,statistics&fields=" + FIELDS +
                        "&key=" + API_KEY);
                String contents = HttpUtil.readUrl(url);
                JSONObject json = new JSONObject(contents);
                JSONArray items = json.getJSONArray("items");
                // The i-th item is written onto the i-th video, so the response must list items in
                // the order of the requested ids; more items than videos throws, and the result
                // becomes null.
                for (int i=0; i < items.length(); i++) {

                    /* Parse statistics */

                    JSONObject statistics = items.getJSONObject(i).getJSONObject("statistics");
                    // viewCount comes as a JSON string, so it goes through getString and parseInt;
                    // a count above Integer.MAX_VALUE throws NumberFormatException, and the whole
                    // result becomes null.
                    videos.get(i).viewCount = Integer.parseInt(statistics.getString("viewCount"));

                    /* Parse content_details */
                    JSONObject content_details = items.getJSONObject(i).getJSONObject(
                            "contentDetails");
                    videos.get(i).duration = TimeFormat.parseDuration(
                            content_details.getString("duration"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure drops the whole list, even videos already updated, so the caller
                // gets null rather than partial data.
                videos = null;
            }
        }
        return videos;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return loadDetails((List[]) objects);
    }

    @Override
    protected void onPostExecute(Object object) {
        deliverDetails((List<Video>)object);
    }
}
