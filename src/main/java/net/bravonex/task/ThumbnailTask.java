/*
 * Downloads an image from a URL off the main thread and hands the decoded Bitmap to
 * ThumbnailCallback on the main thread. loadBitmap returns null when the URL, connection or
 * decoding fails, and the callback still runs with that null.
 */
package net.bravonex.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

public class ThumbnailTask extends AsyncTask {

    private ThumbnailCallback callback;

    public ThumbnailTask(ThumbnailCallback callback) {
        this.callback = callback;
    }

    public interface ThumbnailCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }
    public Bitmap loadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL newurl = new URL(url);
            InputStream in = newurl.openStream();
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                // Closes the stream even when decoding throws.
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    protected Bitmap load(String... params) {
        String url = params[0];
        return loadBitmap(url);
    }
    protected void deliverBitmap(Bitmap bitmap) {
        callback.onBitmapLoaded(bitmap);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return load((String[]) objects);
    }

    /**
     * After cancel, AsyncTask calls onCancelled instead of this method, so a cancelled load never
     * reaches the callback.
     */
    @Override
    protected void onPostExecute(Object object) {
        deliverBitmap((Bitmap)object);
    }

}
