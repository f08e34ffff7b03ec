/*
 * The start command: runs the app in its host (Robolectric) with the device and server stand-ins.
 * Without -Dshare it launches the app as the launcher does, follows what it opens, prints the texts
 * on the screen and writes target/screen.png. With -Dshare=<link> it shares that link to the app
 * and prints the notifications posted while the conversion runs and the audio player starts.
 */
package standin.device;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import net.bravonex.activity.BravonexIntro;
import net.bravonex.activity.LauncherActivity;
import net.bravonex.activity.MainActivity;
import net.bravonex.old.MediaPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        final Device device = new Device();
        String link = System.getProperty("share", "");
        if (link.isEmpty()) {
            device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            device.runUntil(20000, () -> device.top() instanceof BravonexIntro);
            show(device.top());
            device.top().findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();
            device.runUntil(5000, () -> device.top() instanceof MainActivity);
            device.run(3000);
            show(device.top());
            screenshot(device.top(), "target/screen.png");
        } else {
            device.launch(LauncherActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, link));
            final NotificationManager manager = (NotificationManager) device.top().getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            final Set<String> seen = new HashSet<>();
            device.runUntil(120000, () -> {
                for (Notification notification : shadowOf(manager).getAllNotifications()) {
                    CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
                    if (seen.add(String.valueOf(text))) {
                        System.out.println("notification: " + text);
                    }
                }
                MediaPlayerService player = device.service(MediaPlayerService.class);
                return player.isPlaying();
            });
            MediaPlayerService player = device.service(MediaPlayerService.class);
            System.out.println("MediaPlayerService playing: " + player.getCurrentUrl());
        }
    }

    private static void show(Activity activity) {
        System.out.println("screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
