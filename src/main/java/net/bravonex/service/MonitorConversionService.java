/*
 * Follows one accepted conversion to its end on the IntentService worker thread. onHandleIntent
 * derives a status endpoint from the ConversionModel and polls it with blocking XML requests every
 * 1.5 seconds until the step reads finished. Throughout, it keeps one notification, under the
 * caller's id, up to date. A stall or a network error replaces that notification with a
 * tap-to-retry one that resends the same extras to this service. A finish saves the track, starts
 * MediaPlayerService, appends a history line and sends a timing hit. The per-intent fields,
 * including failed, carry state between these steps and are overwritten by each new intent.
 */
package net.bravonex.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import net.bravonex.BravonexApplication;
import net.bravonex.R;
import net.bravonex.entity.Audio;
import net.bravonex.old.IMediaPlayer;
import net.bravonex.old.MediaPlayerService;
import net.bravonex.rest.model.ConversionModel;
import net.bravonex.rest.model.MediaModel;
import net.bravonex.rest.service.ConversionApi;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.SimpleXMLConverter;

public class MonitorConversionService extends IntentService implements IMediaPlayer {

  private final String STATUS_FINISHED = "finished";
  private ConversionModel conversionModel;
  private NotificationManager notificationManager;
  private Notification.Builder notificationBuilder;
  private long startTime;
  private boolean failed = false;
  private int notificationId;

  public MediaPlayerService mMediaService;
  private boolean mIsBound;

  public MonitorConversionService() {
    super("API");
  }

  @Override
  public void onHandleIntent(Intent intent) {

    if (intent != null) {
      // an earlier intent's failure must not skip this one's result
      failed = false;
      // The model is the Parcelable put in by InitiateConversionService or by a retry
      // notification, and its status URL drives everything below.
      conversionModel = intent.getExtras().getParcelable(getString(R.string.parcelable_extra));
      startTime = intent.getExtras().getLong(getString(R.string.start_time));
      notificationId = intent.getExtras().getInt(getString(R.string.notification_id));
      notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      MediaModel mediaModel = null;

      Uri statusUrl = Uri.parse(conversionModel.getStatusUrl());

      //abstract retrofit interface values
      String videoId = statusUrl.getQueryParameter("id");
      // needsOld records which parameter name was found, so every poll asks with that same name
      // through the matching API method.
      boolean needsOld = false;
      //older url api, check it!
      if (videoId == null) {
        videoId = statusUrl.getQueryParameter("videoid");
        needsOld = true;
      }
      String key = statusUrl.getQueryParameter("key");
      String endPoint = statusUrl.toString().replaceAll("/[&?].*", "");

      // Built per intent because the endpoint comes from this conversion's status URL;
      // SimpleXMLConverter parses the responses as XML.
      RestAdapter restAdapter = new RestAdapter.Builder()
              .setLogLevel(RestAdapter.LogLevel.FULL)
              .setEndpoint(endPoint)
              .setConverter(new SimpleXMLConverter())
              .build();

      ConversionApi conversionService = restAdapter.create(ConversionApi.class);
      // These interface methods return a value, so each call blocks this worker thread and signals
      // failure by throwing RetrofitError.
      try {
        // establish the correct API
        if (!needsOld) {
          mediaModel = conversionService.getMedia(videoId, key);
        } else {
          mediaModel = conversionService.getMediaOld(videoId, key);
        }

        notificationBuilder = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Converting media")
                .setSmallIcon(R.drawable.ic_logo)
                .setPriority(Notification.PRIORITY_DEFAULT);
        notificationManager.notify(notificationId, notificationBuilder.build());

        int indexCount = 0;
        String oldPercentage = "0";

        // A status step of finished, in any letter case, ends polling. If the first fetch already
        // reports it, the loop body never runs, and only the Converting media notification comes
        // before the result.
        while (!mediaModel.getStatus().getStep().equalsIgnoreCase(STATUS_FINISHED)) {
          if (!needsOld) {
            mediaModel = conversionService.getMedia(videoId, key);
          } else {
            mediaModel = conversionService.getMediaOld(videoId, key);
          }

          // Progress text needs both percent and info; when either is missing, the previous
          // notification stays up.
          if (mediaModel.getStatus().getPercent() != null && mediaModel.getStatus().getInfo() != null) {
            notificationBuilder = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Converting: " + mediaModel.getStatus().getPercent() + "% - " + mediaModel.getStatus().getInfo() + (mediaModel.getFileName() != null ? " | " + mediaModel.getFileName() : ""))
                    .setSmallIcon(R.drawable.ic_logo)
                    .setPriority(Notification.PRIORITY_DEFAULT);
            notificationManager.notify(notificationId, notificationBuilder.build());
          }

          // if the percentage has not changed for over 100 polls, give up and offer a retry
          if (mediaModel.getStatus().getPercent() != null) {
            // oldPercentage starts at 0, so a conversion that stays at 0 counts as stalled from
            // the first poll. Each unchanged poll raises indexCount until it passes 100, so the
            // 102nd unchanged poll in a row, about 153 seconds at 1.5 seconds apart, triggers the
            // retry. Any change resets the count, and polls without a percent leave it alone.
            if (!oldPercentage.equalsIgnoreCase(mediaModel.getStatus().getPercent())) {
              oldPercentage = mediaModel.getStatus().getPercent();
              indexCount = 0;
            } else {
              if (indexCount > 100) {
                //make new intent for starting conversion service on fail
                Intent monitorConversion = new Intent(getApplicationContext(), MonitorConversionService.class).setPackage("net.bravonex");
                monitorConversion.putExtra(getString(R.string.parcelable_extra), conversionModel);
                monitorConversion.putExtra(getString(R.string.start_time), startTime);
                monitorConversion.putExtra(getString(R.string.notification_id), notificationId);
                //pending intent to run when user clicks notification; one per notification, so
                //each retry keeps its own conversion.
                PendingIntent retryIntent = PendingIntent.getService(getApplicationContext(), notificationId,
                        monitorConversion, 0);
                notificationBuilder = new Notification.Builder(this)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("Failed to convert. Click to try again")
                        .setSmallIcon(R.drawable.ic_logo)
                        .setContentIntent(retryIntent)
                        .setPriority(Notification.PRIORITY_DEFAULT);
                notificationManager.notify(notificationId, notificationBuilder.build());
                // failed makes the code after the loop skip saving and playback and send the
                // failure event instead.
                failed = true;
                break;
              } else {
                indexCount++;
              }
            }
          }

          // Only this worker is blocked, and it handles no other intent until this one returns.
          Thread.sleep(1500);
        }
      } catch (RetrofitError e) {
        //make new intent for starting conversion service on fail
        Intent monitorConversion = new Intent(getApplicationContext(), MonitorConversionService.class).setPackage("net.bravonex");
        monitorConversion.putExtra(getString(R.string.parcelable_extra), conversionModel);
        monitorConversion.putExtra(getString(R.string.start_time), startTime);
        monitorConversion.putExtra(getString(R.string.notification_id), notificationId);
        //pending intent to run when user clicks notification; one per notification, so each
        //retry keeps its own conversion.
        PendingIntent retryIntent = PendingIntent.getService(getApplicationContext(), notificationId,
                monitorConversion, 0);
        notificationBuilder = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Network error. Click to try again")
                .setSmallIcon(R.drawable.ic_logo)
                .setContentIntent(retryIntent)
                .setPriority(Notification.PRIORITY_DEFAULT);
        notificationManager.notify(notificationId, notificationBuilder.build());
        failed = true;

      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      // The success path uses mediaModel from the last poll; its file name, size and URLs fill the
      // saved Audio, the player intent and the notification.
      if (!failed) {
        // The download URL lacks a scheme, so http is prefixed for the saved entry and for playback.
        Audio audio = new Audio(mediaModel.getFileName(), "", mediaModel.getFilesize(), "", mediaModel.getMediaUrl(), Uri.parse("http://" + mediaModel.getDownloadUrl()));
        audio.save();

        // The older player is started with a toggle-playback action, the scheme-prefixed URL, the
        // title and the reported file size.
        startService(new Intent(getApplicationContext(), MediaPlayerService.class)
                .setAction("net.bravonex.action.TOGGLE_PLAYBACK")
                .putExtra("url", "http://" + mediaModel.getDownloadUrl())
                .putExtra("title", mediaModel.getFileName())
                .putExtra("size", mediaModel.getFilesize()));

        notificationBuilder = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Finished converting. Queued: " + mediaModel.getFileName())
                .setSmallIcon(R.drawable.ic_logo)
                .setPriority(Notification.PRIORITY_DEFAULT);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());

        // Each finished conversion adds one line to the app-private history.txt: the file name, a
        // bar, then the media URL after percent-decoding, so a%20b appears as a b.
        try {
          appendStringToFile(mediaModel.getFileName() + " | " + URLDecoder.decode(mediaModel.getMediaUrl(), "UTF-8"), "history.txt");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }

        // The elapsed time subtracts the start time carried by the intent from System.nanoTime, so
        // that extra must be a nanoTime reading for the milliseconds to mean anything. Retries
        // resend the same value, so a retried conversion reports the time since the first attempt.
        long endTime = System.nanoTime();
        long duration = endTime - startTime;
        BravonexApplication application = (BravonexApplication) getApplication();
        Tracker t = application.getDefaultTracker();
        t.send(new HitBuilders.TimingBuilder()
                .setCategory(getString(R.string.category_media))
                .setValue(TimeUnit.MILLISECONDS.convert(duration, TimeUnit.NANOSECONDS))
                .setVariable(getString(R.string.conversion_timing))
                .build());
      } else {
        // A stall or network error sends only a failure event, with no label and no timing.
        BravonexApplication application = (BravonexApplication) getApplication();
        Tracker t = application.getDefaultTracker();
        setupEvent(t, R.string.category_media, R.string.conversion_failure);
      }
    }
    // IntentService stops itself once no intents remain.
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onAudioPlay() {
    setPlayerState(true);
  }

  @Override
  public void onAudioPause() {
    setPlayerState(false);
  }

  @Override
  public void onAudioStop() {
    setPlayerState(false);
  }

  @Override
  public void onError() {

  }

  public void setPlayerState(boolean isPlaying) {
  }

  /**
   * Same event hit as in InitiateConversionService, but without a label.
   */
  private void setupEvent(Tracker t, int category, int action) {
    t.send(new HitBuilders.EventBuilder()
            .setCategory(getString(category))
            .setAction(getString(action))
            .build());
  }

  /**
   * Appends one line to an app-private file and reports whether the write and close completed. The
   * text is encoded with the platform default charset and followed by the system line separator.
   * The finally block closes the stream even when a write throws, and any IOException from
   * opening, writing or closing is logged and yields false.
   */
  public boolean appendStringToFile(String appendContents, String fileName) {

    FileOutputStream fos;
    boolean returnThis = false;

    final Object[] DATA_LOCK = {};
    Log.i("File", "Entered");
    try {
      synchronized (DATA_LOCK) {
        fos = getApplicationContext().openFileOutput(fileName, Context.MODE_APPEND);
        try {
          fos.write(appendContents.getBytes());
          fos.write(System.getProperty("line.separator").getBytes());
        } finally {
          fos.close();
        }
        returnThis = true;
      }
    } catch (IOException e) {
      Log.e("File", "Error appending string data to file " + e.getMessage(), e);
      returnThis = false;
    }

    return returnThis;
  }



}
