/*
 * Runs one media fetch per queued intent on the IntentService worker thread. It picks a quality,
 * reads status frames from a socket connection, mirrors them into the application's conversion
 * list and a single inbox notification, then hands the finished track to a player and records
 * analytics. onHandleIntent supplies the URL and quality to beginConversion. beginConversion owns
 * the Connection for its whole run and closes it before returning from the completed, error and
 * read-limit paths. The player binding in mPlayerHater is shared with onCreate and onDestroy,
 * which bind and release it.
 */
package net.bravonex.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import br.com.goncalves.pugnotification.notification.PugNotification;

import com.google.android.gms.analytics.HitBuilders;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import net.bravonex.BravonexApplication;
import net.bravonex.R;
import net.bravonex.Utils.PremiumUtil;
import net.bravonex.client.Connection;
import net.bravonex.client.Request;
import net.bravonex.client.Response;
import net.bravonex.client.Status;
import net.bravonex.entity.Audio;
import net.bravonex.old.MediaPlayerService;

import org.prx.playerhater.PlayerHater;

public class ConversionService extends IntentService {
  private static String TAG = ConversionService.class.getSimpleName();
  private BravonexApplication mBravonexApplication;
  private String mConversionUrl;
  /**
   * Codes sent to the conversion server inside the Request; onHandleIntent stores and reads them
   * as plain ints, so the stored preference is passed through as whatever int it holds.
   */
  public enum Quality {
    HD(0), SD(4), ECO(9);

    public final int code;

    Quality(int code) {
      this.code = code;
    }
  }

  /**
   * Shared between beginConversion, which enqueues into it, and onDestroy, which releases it.
   */
  private PlayerHater mPlayerHater;
  
  public ConversionService() {
    super("ConversionService");
  }

  @Override 
  public void onCreate() {
    super.onCreate();

    // mPlayerHater is bound here when the new-player preference is on, or later when a song is
    // queued after the preference was turned on.
    if (Prefs.getBoolean(getString(R.string.key_new_player), false)) {
      mPlayerHater = PlayerHater.bind(this);
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Only a non-null intent carrying the media URL extra starts a conversion; anything else
    // returns without touching the notification.
    if (intent != null) {
      mConversionUrl = intent.getExtras().getString(getString(R.string.extra_media_url));
      if (mConversionUrl == null) {
        return;
      }
      mBravonexApplication = (BravonexApplication) getApplication();
      int quality = Quality.SD.code; // Ignore quality for free users.
      // Premium users get their saved quality, falling back to SD's code when none is stored.
      if (PremiumUtil.isPremium(this)) {
        quality = Prefs.getInt(getString(R.string.key_quality), Quality.SD.code);
      }
      beginConversion(mConversionUrl, quality);
    }
  }

  private void beginConversion(final String url, final int quality) {
    // Start point for the timing hit sent after the song is queued.
    long startTime = System.nanoTime();
    try {
      final Connection connection = new Connection();
      connection.connect(getString(R.string.client_host));

      // The third argument tells the server whether the account is premium, as 1 or 0.
      Request request = new Request(url, quality, PremiumUtil.isPremium(this) ? 1 : 0);
      connection.send(request);

      // Index 0 of the application's conversion list holds this request's status line, and every
      // later setConversion overwrites that same slot.
      mBravonexApplication.addConversion(0, String.format(getString(R.string.notification_line), 0f, "Starting up..."));
      updateNotification();

      Response r;
      int i = 0;
      int count = 0;
      // Each read blocks for the next status frame. COMPLETED raises count to 1 and ends the loop
      // with r holding the final frame. ERROR shows the cause and returns. Any other status only
      // refreshes the line; for example, a progress of 42.5 shows as Fetching 42.5% - title.
      do {
        r = connection.read();
        if (r.status == Status.COMPLETED) {
          mBravonexApplication.setConversion(0, String.format("Fetched - %s", r.title));
          r.progress = 100.0f;
          count++;
        } else if (r.status == Status.ERROR) {
          mBravonexApplication.setConversion(0, "Error: " + r.cause);
          connection.close();
          updateNotification();
          return;
        } else {
          if (r.status == Status.CONVERTING) {
            mBravonexApplication.setConversion(0, String.format("Fetching - %s", r.title));
          } else {
            mBravonexApplication.setConversion(0, String.format("Fetching %.1f%% - %s", r.progress, r.title));
          }
        }

        // Gives up after about 1001 reads without completing, closing the connection and leaving
        // the last status shown.
        if (i > 1000) {
          connection.close();
          return;
        }
        updateNotification();
        i++;
      } while (count < 1);

      final Audio song = new Audio(r.title, r.description, r.duration, r.thumbnail, r.requestURL, Uri.parse("http://" + r.downloadURL));

      // With the new-player preference on, the song joins the PlayerHater queue, binding first if
      // onCreate did not. Otherwise the older MediaPlayerService is started with a toggle-playback
      // action, the URL, the title and a fixed size extra.
      if (Prefs.getBoolean(getString(R.string.key_new_player), false)) {
        if (mPlayerHater == null) {
          mPlayerHater = PlayerHater.bind(this);
        }
        mPlayerHater.enqueue(song);
      } else {
        startService(new Intent(getApplicationContext(), MediaPlayerService.class)
                .setAction("net.bravonex.action.TOGGLE_PLAYBACK")
                .putExtra("url", song.getUri().toString())
                .putExtra("title", r.title)
                .putExtra("size", "500"));
      }

      song.save();

      connection.close();

      long endTime = System.nanoTime();
      // Nanosecond difference converted to whole milliseconds, as timing hits expect.
      long duration = endTime - startTime;
      // Set the time that it took to convert the song.
      mBravonexApplication.getDefaultTracker().send(new HitBuilders.TimingBuilder()
              .setCategory(getString(R.string.analytics_category_conversion))
              .setValue(TimeUnit.MILLISECONDS.convert(duration, TimeUnit.NANOSECONDS))
              .setVariable(getString(R.string.analytics_action_conversion_timing))
              .build());
      // Event tracking the original url for this song.
      mBravonexApplication.getDefaultTracker().send(new HitBuilders.EventBuilder()
              .setCategory(getString(R.string.analytics_category_conversion))
              .setAction(getString(R.string.analytics_action_finish_conversion))
              .setLabel(r.requestURL)
              .build());

    } catch (UnknownHostException e) {
      Log.e(TAG, "The host address is invalid, please supply a proper IP to connect()");
    } catch (IOException e) {
      Log.e(TAG, "The connection to the main server got interrupted");
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    
    // onDestroy runs on the main thread, so this Handler posts to the main looper, and the release
    // runs there a second later.
    if (mPlayerHater != null) {
      // Release is postponed one second after destruction rather than done immediately; it runs
      // only when a player was bound.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          mPlayerHater.release();
        }
      }, 1000);
    }
  }

  /**
   * Rebuilds the inbox notification from the full conversion list on each call. The fixed
   * identifier 12 makes every call replace the same notification instead of adding a new one. The
   * summary line formats the list size, so three entries produce a summary built from 3.
   */
  private void updateNotification() {
    // Because the array is sized to the list, toArray fills it in place rather than allocating
    // another.
    String stringList[] = new String[mBravonexApplication.getConversions().size()];
    String[] urlsArray = mBravonexApplication.getConversions().toArray(stringList);

    PugNotification.with(getApplicationContext())
            .load()
            .identifier(12)
            .smallIcon(R.drawable.ic_logo)
            .largeIcon(R.drawable.ic_logo)
            .title(R.string.app_name)
            .message(String.format(getString(R.string.notification_expanded_summary), mBravonexApplication.getConversions().size()))
            .inboxStyle(urlsArray, getString(R.string.notification_expanded_title), getString(R.string.notification_title))
            .priority(Notification.PRIORITY_MAX)
            .simple()
            .build();
  }
}
