/*
 * Exercises the share path end to end. Text sent to the launcher with ACTION_SEND is checked for a
 * leading link, converted, and polled by MonitorConversionService. A successful conversion is
 * saved as an Audio record, queued in MediaPlayerService and appended to history.txt, and progress
 * and errors are reported as notifications. Each test builds a clock-based video id so records
 * from other runs do not match. The monitor helper starts the polling service directly, which lets
 * tests pick notification ids such as 901 and 902.
 */
package net.bravonex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import net.bravonex.activity.LauncherActivity;
import net.bravonex.entity.Audio;
import net.bravonex.old.MediaPlayerService;
import net.bravonex.rest.model.ConversionModel;
import net.bravonex.service.MonitorConversionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import standin.device.Device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {
    private final Device device = new Device();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager nm = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * nanoTime modulo 10^10, zero-padded to ten digits after a "v", so the id is always 11
     * characters; for example, nanoTime 123456789012345 gives "v6789012345".
     */
    private final String id = String.format("v%010d", System.nanoTime() % 10000000000L);

    @Test
    public void sharedYoutubeLinkIsConvertedSavedPlayedAndLogged() throws Exception {
        String link = "https://www.youtube.com/watch?v=" + id;
        share("Watch this: " + link);
        // Playback is the last step of the chain, so once it starts, the notification, the
        // database row and the history file should all exist.
        device.runUntil(30000, () -> device.service(MediaPlayerService.class).isPlaying());
        assertTrue(texts().contains("Finished converting. Queued: " + id + ".wav"));
        List<Audio> saved = Audio.listAll(Audio.class);
        assertEquals(1, saved.size());
        assertEquals(id + ".wav", saved.get(0).getTitle());
        assertTrue(device.service(MediaPlayerService.class).getCurrentUrl().endsWith(".wav"));
        String history = new Scanner(ctx.openFileInput("history.txt")).useDelimiter("\\A").next();
        // One history line per conversion: the saved file name, " | ", and the shared link, ending
        // in the platform line separator.
        assertEquals(id + ".wav | " + link + System.getProperty("line.separator"), history);
    }

    @Test
    public void textWithoutALinkPostsUrlErrorAndStartsNoConversion() {
        share("have a look at this");
        share("youtube.com/watch?v=" + id);
        assertEquals("URL Error", text(nm.getNotification(11)));
        // The only notification is the URL error on id 11, so neither share left a conversion
        // notification behind.
        assertEquals(1, nm.size());
    }

    @Test
    public void refusedLinkIsReportedAsTooManyRequestsOnItsOwnNotification() {
        // shared back to back: the refusal arrives after the next link's conversion has begun
        launchShare("https://l.example.com/?u=http://vimeo.com/76979871");
        launchShare("https://youtu.be/" + id);
        device.runUntil(20000, () -> device.service(MediaPlayerService.class).isPlaying());
        // The refused link's message is still present while the later link converts, so each
        // conversion reports on its own notification.
        assertTrue(texts().contains("Too many requests. Failed Fetching URL: http://vimeo.com/76979871"));
        assertTrue(texts().contains("Finished converting. Queued: " + id + ".wav"));
    }

    @Test
    public void pollingUnknownJobsOffersEachARetryThatRestartsItsMonitor() {
        // Two monitors poll status keys the server does not recognise, each under its own
        // notification id.
        for (int n = 901; n <= 902; n++) {
            monitor("http://127.0.0.1:18081/status/?id=" + id + "&key=nokey" + n, n);
        }
        for (int n = 901; n <= 902; n++) {
            final int notification = n;
            device.runUntil(20000, () -> "Network error. Click to try again".equals(text(nm.getNotification(notification))));
            // The retry is the notification's content intent: a service intent back to
            // MonitorConversionService with the same status URL and notification id, so tapping it
            // restarts polling for exactly that job.
            PendingIntent retry = nm.getNotification(n).contentIntent;
            Intent intent = shadowOf(retry).getSavedIntent();
            assertTrue(shadowOf(retry).isServiceIntent());
            assertEquals(MonitorConversionService.class.getName(), intent.getComponent().getClassName());
            assertEquals("http://127.0.0.1:18081/status/?id=" + id + "&key=nokey" + n,
                    ((ConversionModel) intent.getParcelableExtra(ctx.getString(R.string.parcelable_extra))).getStatusUrl());
            assertEquals(n, intent.getIntExtra(ctx.getString(R.string.notification_id), 0));
        }
    }

    @Test
    public void olderVideoidStatusKeyConvertsToFinished() throws Exception {
        // Posts the media URL straight to the conversion endpoint to obtain a real status URL
        // without going through the launcher.
        HttpURLConnection post = (HttpURLConnection) new URL(ctx.getString(R.string.url_base) + "/cc/conversioncloud.php").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("mediaurl=" + URLEncoder.encode("https://youtu.be/" + id, "UTF-8")).getBytes("UTF-8"));
        }
        String body = new Scanner(post.getInputStream()).useDelimiter("\\A").next();
        // The first and last characters of the body are stripped before the remainder is parsed as
        // a ConversionModel.
        String statusUrl = new Gson().fromJson(body.substring(1, body.length() - 1), ConversionModel.class).getStatusUrl();
        // queued behind a conversion that fails
        monitor("http://127.0.0.1:18081/status/?id=" + id + "&key=nokey", 901);
        // Renaming the query key from id to videoid checks that the older key is still polled
        // through to completion.
        monitor(statusUrl.replace("?id=", "?videoid="), 902);
        device.runUntil(20000, () -> device.service(MediaPlayerService.class).isPlaying());
        assertEquals("Finished converting. Queued: " + id + ".wav", text(nm.getNotification(902)));
    }

    @Test
    public void checkUrlAcceptsLinksAndSchemeLessDomainsOnly() {
        // checkUrl is called on a bare instance, so it must work without an attached activity.
        LauncherActivity launcher = new LauncherActivity();
        assertTrue(launcher.checkUrl("https://www.youtube.com/watch?v=" + id));
        assertTrue(launcher.checkUrl("youtube.com/watch?v=" + id));
        assertTrue(launcher.checkUrl("https://youtu.be/" + id + " shared via app"));
        // A link counts only at the start of the text: trailing words are accepted, leading words
        // are not.
        assertFalse(launcher.checkUrl("watch this https://youtu.be/" + id));
        assertFalse(launcher.checkUrl("not a link"));
        assertFalse(launcher.checkUrl(""));
        assertFalse(launcher.checkUrl(null));
    }

    /**
     * Waits until the device has no activities left, meaning the launcher has finished handling
     * the shared text.
     */
    private void share(String text) {
        launchShare(text);
        device.runUntil(20000, () -> device.activities.isEmpty());
    }

    /**
     * Returns without waiting, so two shares can overlap.
     */
    private void launchShare(String text) {
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
    }

    private void monitor(String statusUrl, int notificationId) {
        // The model is parsed from JSON with only statusurl set, which is the URL the service
        // polls.
        ConversionModel model = new Gson().fromJson("{\"statusurl\":\"" + statusUrl + "\"}", ConversionModel.class);
        ctx.startService(new Intent(ctx, MonitorConversionService.class)
                .putExtra(ctx.getString(R.string.parcelable_extra), model)
                .putExtra(ctx.getString(R.string.start_time), System.nanoTime())
                .putExtra(ctx.getString(R.string.notification_id), notificationId));
    }

    private static String text(Notification n) {
        // Returns null for a missing notification so runUntil conditions can run before it is
        // posted; a missing text extra becomes the string "null".
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private List<String> texts() {
        List<String> out = new ArrayList<>();
        for (Notification n : nm.getAllNotifications()) out.add(text(n));
        return out;
    }
}
