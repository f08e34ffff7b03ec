/*
 * Wraps one playlist entry; Gson maps its JSON "contentDetails" object onto a VideoModel, which is
 * reached through a getter and setter.
 */
package net.bravonex.rest.model;

import com.google.gson.annotations.SerializedName;

public class PlaylistItemModel {

    @SerializedName("contentDetails")
    private VideoModel contentDetails;

    public VideoModel getContentDetails() {
        return contentDetails;
    }

    public void setContentDetails(VideoModel contentDetails) {
        this.contentDetails = contentDetails;
    }
}
