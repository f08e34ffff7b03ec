/*
 * Callbacks through which the playback service reports play, pause, stop and error events.
 */
package net.bravonex.old;

public interface IMediaPlayer {
    void onAudioPlay();
    void onAudioPause();
    void onAudioStop();
    void onError();

}
