/*
 * Searches YouTube for a text query and builds up to ten Video objects from the results.
 * doInBackground runs searchVideos with the first string, which encodes the query, reads the
 * response through HttpUtil and fills id, title, channel name and default thumbnail URL for each
 * item. onPostExecute passes the list, or null on a null query or any error, to
 * SearchResultsCallback. View counts and durations stay unset here; DetailsTask fills them later.
 */
package net.bravonex.task;

import android.os.AsyncTask;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import net.bravonex.model.Video;

import network.http.client.util.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchTask extends AsyncTask {

    private SearchResultsCallback callback;
    public SearchTask(SearchResultsCallback callback) {
        this.callback = callback;
    }

    public interface SearchResultsCallback {
        void onSearchResults(ArrayList<Video> videos);
    }

    public ArrayList<Video> searchVideos(String query) {
        String API_KEY = "YOUR_API_KEY";
        // The fields filter limits each item to the four values read below.
        String FIELDS = "items(id/videoId,snippet(title,channelTitle,thumbnails/default/url))";

        if (query != null) {
            try {
                // Spaces become '+', other reserved characters are percent-encoded
                String search_query = URLEncoder.encode(query, "UTF-8");


                ArrayList<Video> videos = new ArrayList<>();
                URL url = new URL("https://www.googleapis.com/youtube/v3/search" +
                        "?part=snippet&fields=" + FIELDS + "&maxResults=10&q=" + search_query +
                        "&type=video&key=" + API_KEY);

                String contents = HttpUtil.readUrl(url);
                JSONObject json = new JSONObject(contents);
                JSONArray items = json.getJSONArray("items");
                // An empty items array gives an empty list, not null.
                for (int i=0; i < items.length(); i++) {
                    Video video = new Video();

                    /* Parse the video ID */
                    video.id = items.getJSONObject(i).getJSONObject("id").getString("videoId");

                    /* Parse the snippet */
                    JSONObject snippet = items.getJSONObject(i).getJSONObject("snippet");
                    // A missing key in any item throws JSONException, and the whole search returns
                    // null rather than a partial list.
                    video.title = snippet.getString("title");
                    video.author = snippet.getString("channelTitle");
                    video.thumbnailUrl = snippet.getJSONObject(
                            "thumbnails").getJSONObject(
                            "default").getString("url");
                    videos.add(video);
                }
                return videos;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    protected ArrayList<Video> load(String... params) {
        return searchVideos(params[0]);
    }

    protected void deliverResults(ArrayList<Video> videos) {
        callback.onSearchResults(videos);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return load((String[]) objects);
    }

    @Override
    protected void onPostExecute(Object object) {
        deliverResults((ArrayList<Video>)object);

    }
}
