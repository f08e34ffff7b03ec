/*
 * Starts a server-side conversion for one media URL per intent and hands the result to
 * MonitorConversionService. onHandleIntent posts a progress notification under the caller's id,
 * makes an asynchronous form POST through ConversionApi, and returns. The callback later either
 * replaces that notification with a failure message or starts the monitor with the
 * ConversionModel, the original start time and the same notification id. The notificationManager
 * and mTracker fields are reassigned on every intent and are read by the callback when it fires.
 */
package net.bravonex.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.GsonBuilder;

import net.bravonex.BravonexApplication;
import net.bravonex.R;
import net.bravonex.rest.converter.CleanGsonConverter;
import net.bravonex.rest.model.ConversionModel;
import net.bravonex.rest.service.ConversionApi;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InitiateConversionService extends IntentService {
  private NotificationManager notificationManager;
  private Tracker mTracker;

  public InitiateConversionService() {
    super("StartConversion");
  }

  @Override
  public void onHandleIntent(Intent intent) {
    if (intent != null) {
      // Kept per intent: the callback runs on another thread, after the next intent may have begun.
      final String mediaUrl = intent.getExtras().getString(getString(R.string.media_url));
      final long startTime = intent.getExtras().getLong(getString(R.string.start_time));
      int notificationId = intent.getExtras().getInt(getString(R.string.notification_id));
      notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // Obtain the shared Tracker instance.
      BravonexApplication application = (BravonexApplication) getApplication();
      mTracker = application.getDefaultTracker();

      // Posting under the passed id lets this request's later failure, retry and finished
      // notifications replace this one in place.
      Notification.Builder notificationBuilder = new Notification.Builder(this)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Fetching URL: " + mediaUrl)
            .setSmallIcon(R.drawable.ic_logo)
            .setPriority(Notification.PRIORITY_DEFAULT);
      notificationManager.notify(notificationId, notificationBuilder.build());

      // Responses go through CleanGsonConverter built on a default Gson, and FULL logging writes
      // request and response bodies to the log.
      RestAdapter restAdapter = new RestAdapter.Builder()
              .setLogLevel(RestAdapter.LogLevel.FULL)
              .setConverter(new CleanGsonConverter(new GsonBuilder().create()))
              .setEndpoint(getString(R.string.url_base))
              .build();

      ConversionApi convertMedia = restAdapter.create(ConversionApi.class);

      // The callback captures the id as localNotificationId so the notification it updates and the
      // value passed on to the monitor are the ones this request started with.
      convertMedia.getConversionProgress(mediaUrl, new CallBackWithArgument<ConversionModel>(notificationId) {
        @Override
        public void success(ConversionModel conversionModel, Response response) {
          // Any non-null error value, whatever it says, ends this request here: the notification
          // is replaced and no monitor is started.
          if (conversionModel.getError() != null) {

            //error is reported to the user as 'Too many requests'
            Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Too many requests. Failed Fetching URL: " + mediaUrl)
                    .setSmallIcon(R.drawable.ic_logo)
                    .setPriority(Notification.PRIORITY_DEFAULT);
            notificationManager.notify(localNotificationId, notificationBuilder.build());

          } else {

            // The monitor receives the parsed model as a Parcelable extra, plus the start time and
            // id, so its timing hit and notifications continue this request's.
            Intent monitorConversion = new Intent(getApplicationContext(), MonitorConversionService.class).setPackage("net.bravonex");
            monitorConversion.putExtra(getString(R.string.parcelable_extra), conversionModel);
            monitorConversion.putExtra(getString(R.string.start_time), startTime);
            monitorConversion.putExtra(getString(R.string.notification_id), localNotificationId);
            startService(monitorConversion);
            // The play event is sent only after a conversion has been accepted, and it is labelled
            // with the requested URL.
            setupEvent(mTracker, R.string.category_media, R.string.action_play, mediaUrl);
          }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
          Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext())
                  .setContentTitle(getString(R.string.app_name))
                  .setContentText("Failed Fetching URL: " + mediaUrl)
                  .setSmallIcon(R.drawable.ic_logo)
                  .setPriority(Notification.PRIORITY_DEFAULT);
          notificationManager.notify(localNotificationId, notificationBuilder.build());
        }
      });
    }
  }

  /**
   * Callback that carries the notification id of the request it belongs to. The no-argument
   * constructor leaves the id at 0, so such a callback would update notification 0.
   */
  abstract class CallBackWithArgument<T> implements Callback<T> {
    int localNotificationId;

    CallBackWithArgument(int notificationId) {
      localNotificationId = notificationId;
    }

    CallBackWithArgument() {
    }
  }
  /**
   * Sends one analytics event whose category and action are string resource ids resolved here, and
   * whose label is free text such as the media URL.
   */
  private void setupEvent(Tracker t, int category, int action, String label) {
    t.send(new HitBuilders.EventBuilder()
            .setCategory(getString(category))
            .setAction(getString(action))
            .setLabel(label)
            .build());
  }

}
