/*
 * Describes the conversion server's endpoints: two blocking GETs on the endpoint root that return
 * a MediaModel, and an asynchronous form-encoded POST that starts a conversion and answers with a
 * ConversionModel.
 */
package net.bravonex.rest.service;

import net.bravonex.rest.model.ConversionModel;
import net.bravonex.rest.model.MediaModel;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface ConversionApi {

    @GET("/")
    MediaModel getMedia(@Query("id") String videoId, @Query("key") String requestId);

    /**
     * Same request as getMedia, but the video id goes in a query parameter named videoid, for
     * status URLs that use that name.
     */
    @GET("/")
    MediaModel getMediaOld(@Query("videoid") String videoId, @Query("key") String requestId);

    @FormUrlEncoded
    @POST("/cc/conversioncloud.php")
    void getConversionProgress(@Field("mediaurl") String mediaUrl, Callback<ConversionModel> response);
}
