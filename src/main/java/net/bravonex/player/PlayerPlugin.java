/*
 * Tracks PlayerHater playback callbacks to keep a paused flag and to start playback automatically
 * after a song change. When a song changes while getState() returns 4, a flag is set. The next
 * onChangesComplete call then plays once and clears it. In the same state, onNextSongAvailable
 * replaces the queue with the offered song.
 */
package net.bravonex.player;

import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

import org.prx.playerhater.PlayerHater;
import org.prx.playerhater.PlayerHaterPlugin;
import org.prx.playerhater.Song;

public class PlayerPlugin implements PlayerHaterPlugin {
    private final String    TAG                     = PlayerPlugin.class.getSimpleName();
    private Context         mContext;
    private PlayerHater     mPlayerHater;

    private boolean         mAutoPlay;
    /**
     * True only after onAudioPaused; the stop, start and resume callbacks reset it to false.
     */
    private boolean         mIsPaused;

    @Override
    public void onPlayerHaterLoaded(Context context, PlayerHater playerHater) {
        mContext = context;
        mPlayerHater = playerHater;
        mIsPaused = false;
        mAutoPlay = false;
    }

    @Override
    public void onSongChanged(Song song) {
        // start playback once the pending changes are complete
        if (mPlayerHater.getState() == 4) {
            // play() is deferred to onChangesComplete rather than called here, so it runs after
            // the pending changes are applied.
            mAutoPlay = true;
        }
    }

    @Override
    public void onTitleChanged(String s) {
    }

    @Override
    public void onArtistChanged(String s) {
    }

    @Override
    public void onAlbumTitleChanged(String s) {
    }

    @Override
    public void onDurationChanged(int i) {
    }

    @Override
    public void onAudioStopped() {
        mIsPaused = false;
    }

    @Override
    public void onAudioPaused() {
        mIsPaused = true;
    }

    @Override
    public void onAudioResumed() {
        mIsPaused = false;
    }

    @Override
    public void onAudioStarted() {
        mIsPaused = false;
    }

    @Override
    public void onAudioLoading() {
    }

    @Override
    public void onSongFinished(Song song, int i) {
    }

    @Override
    public void onAlbumArtChanged(Uri uri) {
    }

    @Override
    public void onNextSongAvailable(Song nextSong) {

        // Emptying the queue first leaves nextSong as the only queued entry.
        if (mPlayerHater.getState() == 4) {
            //remove whatever was waiting
            mPlayerHater.emptyQueue();
            //give the next song
            mPlayerHater.enqueue(nextSong);
        }
    }

    @Override
    public void onNextSongUnavailable() {

    }

    @Override
    public void onPlayerHaterShutdown() {
    }

    @Override
    public void onTransportControlFlagsChanged(int i) {
    }

    @Override
    public void onPendingIntentChanged(PendingIntent pendingIntent) {
    }

    @Override
    public void onChangesComplete() {
        if (mAutoPlay) {
            mPlayerHater.play();
            // Cleared so that later batches of changes without a song change do not restart
            // playback.
            mAutoPlay = false;
        }
    }

    public boolean isPaused(){return mIsPaused;}

}
