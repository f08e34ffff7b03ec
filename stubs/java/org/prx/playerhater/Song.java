/*
 * Stand-in for the PlayerHater library's Song interface (no registry serves the library): the
 * members that the app's Audio entity implements.
 */
package org.prx.playerhater;

import android.net.Uri;
import android.os.Bundle;

public interface Song {
    String getTitle();

    String getArtist();

    String getAlbumTitle();

    Uri getAlbumArt();

    Uri getUri();

    Bundle getExtra();
}
