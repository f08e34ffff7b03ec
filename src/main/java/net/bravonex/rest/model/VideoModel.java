package net.bravonex.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * Content details of a playlist item.
 */
public class VideoModel {

    /**
     * The JSON key equals the field name.
     */
    @SerializedName("videoId")
    private String videoId;

    public String getVideoId() {
        return videoId;
    }
}
