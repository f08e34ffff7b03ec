/*
 * Declares one asynchronous GET that lists a playlist's items, passing the API key, parts,
 * playlist id, field filter and page size as query parameters.
 */
package net.bravonex.rest.service;

import net.bravonex.rest.model.PlaylistModel;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface YoutubeApi {

    @GET("/playlistItems")
    void getPlaylistItems(@Query("key") String apiKey, @Query("part") String parts, @Query("playlistId") String playlistId, @Query("fields") String fields, @Query("maxResults") String maxResults, Callback<PlaylistModel> response);
}
