/*
 * Wraps one Video as a row of the history list.
 */
package net.bravonex.history;

import net.bravonex.model.Video;

public class HistoryEntry
{
    public Video video;

    public HistoryEntry(Video video) {
        this.video = video;
    }
}
