package net.bravonex.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Object that this REST call contains is an arraylist of PlaylistItemModel objects
 */

public class PlaylistModel {

    /**
     * Null when the response has no "items" key, rather than an empty list.
     */
    @SerializedName("items")
    private ArrayList<PlaylistItemModel> items;

    public ArrayList<PlaylistItemModel> getItems() {
        return items;
    }

    public void setItems(ArrayList<PlaylistItemModel> items) {
        this.items = items;
    }
}
