/*
 * Represents one downloaded audio or video item. It is stored as a Sugar ORM record and is also
 * handed to the PlayerHater player as a Song. Only the fields without @Ignore are persisted;
 * requestUrl is unique, so each stored row has its own request URL. downloadUrl, artist and the
 * swipe flag live only in memory, so after a record is loaded from the database getUri returns
 * null until setDownloadUrl is called. Setters change the object only; saving to the database is a
 * separate SugarRecord call.
 */
package net.bravonex.entity;

import android.net.Uri;
import android.os.Bundle;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;

import java.util.Date;

import org.prx.playerhater.Song;

public class Audio extends SugarRecord implements Song {

    // The metadata that we wish to store for an audio (or video) file
    private String title;
    private String description;
    private String duration;
    private String thumbnail;
    @Unique private String requestUrl;
    private Date dateCreated;
    @Ignore private Uri downloadUrl;
    private boolean isFavourite;

    // The metadata that is only used for the correct functioning of the current audio
    @Ignore private String artist;
    @Ignore private String albumTitle;
    /**
     * Tracks whether this item's row in the list is swiped open. It is UI state and is never
     * stored.
     */
    @Ignore private boolean swipeLayoutOpen;

    /**
     * Sugar ORM needs this no-argument constructor to build instances when it loads rows.
     */
    public Audio() {
    }

    public Audio(String title, String description, String duration,
                 String thumbnail, String requestUrl, Uri downloadUrl) {
        this.title = title;
        this.description = description;
        this.duration = duration;
        this.thumbnail = thumbnail;
        this.requestUrl = requestUrl;
        // The creation time is stamped once here. Loaded records get it back from the stored
        // column.
        this.dateCreated = new Date();
        this.downloadUrl = downloadUrl;
        this.isFavourite = false;
        this.artist = null;
        this.albumTitle = null;
        this.swipeLayoutOpen = false;
    }

    /* Song interface implementations */
    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getArtist() {
        return artist;
    }

    @Override
    public String getAlbumTitle() {
        // Returns null no matter what albumTitle holds.
        return null;
    }

    @Override
    public Uri getAlbumArt() {
        // The player is given no album art, extras or album title for any item.
        return null;
    }

    @Override
    public Uri getUri() {
        return downloadUrl;
    }

    @Override
    public Bundle getExtra() {
        return null;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Uri getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(Uri downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public void setIsFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
    }

    /**
     * Flips the in-memory flag only. The change reaches the database only after the record is
     * saved.
     */
    public void toggleIsFavourite(){
        isFavourite = !isFavourite;
    }

    public boolean isSwipeLayoutOpen() {
        return swipeLayoutOpen;
    }

    public void setSwipeLayoutOpen(boolean swipeLayoutOpen) {
        this.swipeLayoutOpen = swipeLayoutOpen;
    }
}
