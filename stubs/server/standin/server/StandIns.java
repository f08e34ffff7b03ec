// Starts the in-memory stand-ins for the app's servers (BravoNex web API on 18080, conversion server
// on 18081, YouTube Data API v3 on 18082) once per JVM; used by the start command and the tests.
package standin.server;

import java.io.IOException;

public final class StandIns {
    public static final int API_PORT = 18080, CONVERSION_PORT = 18081, YOUTUBE_PORT = 18082;
    private static boolean started;

    private StandIns() {}

    /** Idempotent. A port already bound (e.g. by another class loader's copy) counts as running. */
    public static synchronized void startAll() {
        if (started) return;
        try {
            Http.serve(API_PORT, ApiServer::handle);
            Http.serve(CONVERSION_PORT, ConversionServer::handle);
            Http.serve(YOUTUBE_PORT, YoutubeServer::handle);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start server stand-ins", e);
        }
        started = true;
    }

    /** Runs the stand-ins until the process is killed. */
    public static void main(String[] args) throws InterruptedException {
        startAll();
        Thread.currentThread().join();
    }
}
