/*
 * Entry activity that either hands a shared link to a background conversion service or opens the
 * main screen, and then closes itself. onCreate sets up in-app billing when the billing service
 * exists and runs a Play Services check; when that passes, a stored GCM token is used directly or
 * a token request runs first, and both paths end in doAction. Billing callbacks refresh the
 * premium flag from owned purchases and report finished purchases to the REST API with the user's
 * bearer token. For users who are not premium, sharing a link also loads an interstitial ad that
 * is shown as soon as it arrives.
 */
package net.bravonex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.webkit.URLUtil;

import br.com.goncalves.pugnotification.notification.PugNotification;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.purchase.InAppPurchase;
import com.google.android.gms.ads.purchase.InAppPurchaseListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.GsonBuilder;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.bravonex.BravonexApplication;
import net.bravonex.R;
import net.bravonex.Utils.NotificationId;
import net.bravonex.Utils.PremiumUtil;
import net.bravonex.Utils.SharedPreferencesUtil;
import net.bravonex.requests.AsyncRequest;
import net.bravonex.requests.GetTokenRequest;
import net.bravonex.rest.converter.CleanGsonConverter;
import net.bravonex.rest.model.TransactionLines;
import net.bravonex.rest.model.TransactionObject;
import net.bravonex.rest.service.BravoNexUserApi;
import net.bravonex.service.InitiateConversionService;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves both as the billing handler given to BillingProcessor and as the purchase listener given
 * to the interstitial ad, so a purchase started from an ad goes through the same billing
 * processor.
 */
public class LauncherActivity  extends AppCompatActivity implements BillingProcessor.IBillingHandler, InAppPurchaseListener {

    private BravonexApplication mBravonexApplication;
    // Logcat tag
    private static final String TAG = "google_gcm";

    /**
     * Kept as a field so onDestroy can cancel a token request still in flight.
     */
    private GetTokenRequest regTokenAsync;
    private AsyncRequest<Object> getTokenAsync;


    // GCM/Google PlayServices Constant
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    // internal variables
    private BillingProcessor mBillingProcessor;
    private final String LICENSE_KEY = "YOUR_LICENSE_KEY";

    // central notificationid cnt
    private int notificationId;
    // Advertising
    private InterstitialAd mInterstitialAd;

    @Override  protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBravonexApplication = (BravonexApplication) getApplication();

        if (BillingProcessor.isIabServiceAvailable(this))
            mBillingProcessor = new BillingProcessor(this, LICENSE_KEY, this);

        // doAction can call finish() during this call, but finish() only schedules the close, so
        // the screen name below is still set.
        doGCMRegistration();

        mBravonexApplication.getDefaultTracker().setScreenName(getString(R.string.screen_launcher));
    }

    //region InAppPurchase Callbacks
    @Override public void onInAppPurchaseRequested(InAppPurchase inAppPurchase) {
        // Starts the purchase flow only for a product that is not already owned.
        if (!mBillingProcessor.isPurchased(inAppPurchase.getProductId()))
            mBillingProcessor.purchase(this, inAppPurchase.getProductId());
    }

    @Override public void onProductPurchased(String productId, TransactionDetails transactionDetails) {
        // Nothing is reported without a stored user token. When transactionDetails is null, the
        // TransactionObject is sent with no store id or lines set.
        if (!TextUtils.isEmpty(SharedPreferencesUtil.getUserToken())) {
            TransactionObject object = new TransactionObject();

            if (transactionDetails != null) {
                List<TransactionLines> list = new ArrayList<>();
                // A single line for the purchased product id, built with 1 and 0.00 as its other
                // constructor arguments.
                list.add(new TransactionLines(transactionDetails.productId, 1, 0.00));

                object.setStoreId("BravoNex Play Store");
                object.setTransactionObject(list);
            }

            // A new adapter is built for each purchase, with full request logging and the
            // CleanGsonConverter for bodies.
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .setConverter(
                        new CleanGsonConverter(new GsonBuilder().create())
                    )
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            // The token is read again when the request is sent, not when the
                            // adapter is built.
                            request.addHeader("Authorization", "Bearer " + SharedPreferencesUtil.getUserToken());
                            request.addHeader("X-Client-Id", getString(R.string.iclarity_api));
                        }
                    })
                    .setEndpoint(getString(R.string.base_url))
                    .build();

            BravoNexUserApi bravoNexUserApi = restAdapter.create(BravoNexUserApi.class);
            bravoNexUserApi.transaction(object, new Callback<Object>() {
                @Override
                public void success(Object object, Response response) {

                }

                @Override
                public void failure(
                        RetrofitError error
                ) {

                }
            });
        }
    }

    @Override public void onBillingError(int errorCode, Throwable error) {

    }

    @Override public void onBillingInitialized() {
        // The premium flag is recomputed only when loading owned purchases succeeds. Owning any
        // one of the four product ids makes the user premium, and the result is written both to
        // preferences and to the application object.
        if (mBillingProcessor.loadOwnedPurchasesFromGoogle()) {
            boolean isPremium = mBillingProcessor.isPurchased(getString(R.string.iap_premium)) ||
                    mBillingProcessor.isPurchased(getString(R.string.iap_ad_free)) ||
                    mBillingProcessor.isPurchased(getString(R.string.iap_ad_removal)) ||
                    mBillingProcessor.isPurchased(getString(R.string.iap_media_features));
            SharedPreferencesUtil.setPremiumUser(isPremium);
            mBravonexApplication.setIsPremium(isPremium);
        }
    }

    @Override public void onPurchaseHistoryRestored() {

    }

    //endregion

    //region GCM Methods/Callbacks
    /**
     * Method to check play services and then the gcm registration
     */
    private void doGCMRegistration() {
        // check google play services
        if (checkPlayServices()) {
            checkGCMRegistration();
        }
    }

    /**
     * Method to Check Registration, If so does stuff else initiates Registration Request.
     */
    private void checkGCMRegistration() {
        if (checkPlayServices()) {
            String regid = SharedPreferencesUtil.getGcmToken();
            // Only null counts as missing, so an empty stored token still goes straight to
            // doAction. With no token, doAction runs from the request's onCompleted instead of
            // right away.
            if (regid == null) {
                regTokenAsync = new GetTokenRequest( this) {
                    @Override public void onCompleted(Object result) {
                        doAction();
                    }
                };
                regTokenAsync.execute();
            } else {
                doAction();
            }
        } else {
            Log.d(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Method to check the google play services apk
     */
    private boolean checkPlayServices() {
        // Any result other than SUCCESS returns false, so doAction is never reached. A recoverable
        // error shows the resolution dialog, while an unsupported device closes the activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        boolean flag = true;

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();

            } else {
                Log.d(TAG, "This device is not supported.");
                finish();
            }
            flag = false;
        }
        return flag;
    }

    /**
     * Gets called when the flow is actually supposed to begin/continue.
     */
    public void doAction() {
        // Central notificationId Generator
        notificationId = NotificationId.getID();

        // Only an intent carrying EXTRA_TEXT starts a conversion; an intent without it, such as a
        // plain launch, opens MainActivity.
        if (getIntent() != null && getIntent().getExtras() != null &&
                getIntent().getExtras().getString(Intent.EXTRA_TEXT) != null) {

            // Advertising
            if(!PremiumUtil.isPremium(this)) {
                mInterstitialAd = new InterstitialAd(this);
                mInterstitialAd.setAdUnitId(getString(R.string.ad_interstitial_id));
                // Purchases offered inside the ad arrive at onInAppPurchaseRequested.
                mInterstitialAd.setInAppPurchaseListener(this);
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // The ad is shown as soon as it loads, and the shown event is sent to
                        // analytics at that point.
                        mInterstitialAd.show();
                        mBravonexApplication.getDefaultTracker().send(new HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.analytics_category_advert))
                                .setAction(getString(R.string.analytics_action_interstitial_shown))
                                .build());
                    }
                });

                requestNewInterstitial();
            }

            // The link is cut out of the shared text before the check, so words before it do not
            // fail it, and a text without an http or https link is reported as an error.
            String mediaUrl = stripUrl(getIntent().getExtras().getString(Intent.EXTRA_TEXT));
            if (checkUrl(mediaUrl)) {
                // The intent names both the service class and the package.
                Intent serviceIntent = new Intent(getApplicationContext(), InitiateConversionService.class).setPackage("net.bravonex");
                serviceIntent.putExtra(getString(R.string.media_url), mediaUrl);
                // nanoTime is a monotonic clock, so this value only serves for measuring elapsed
                // time within the same boot.
                serviceIntent.putExtra(getString(R.string.start_time), System.nanoTime());
                serviceIntent.putExtra(getString(R.string.notification_id), notificationId);

                startService(serviceIntent);

                mBravonexApplication.getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.analytics_category_conversion))
                        .setAction(getString(R.string.analytics_action_initiate_conversion)).build());
            } else {
                // Invalid url: notify the user
                PugNotification.with(getApplicationContext()).load()
                        .identifier(11)
                        .smallIcon(R.drawable.ic_logo)
                        .largeIcon(R.drawable.ic_logo)
                        .title(R.string.app_name)
                        .message("URL Error")
                        .simple()
                        .build();
            }

        } else {
            // Launch MainActivity
            Intent startApp = new Intent(this, MainActivity.class);
            startActivity(startApp);
        }

        // consume the activity
        finish();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets first claim on every result; other results, and all results
        // when there is no processor, go to the superclass.
        if (mBillingProcessor == null || !mBillingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Releases the billing processor and cancels a pending token request.
     */
    @Override public void onDestroy() {
        if (mBillingProcessor != null)
            mBillingProcessor.release();

        if (regTokenAsync != null)
            regTokenAsync.cancel();

        super.onDestroy();
    }
    //endregion

    //region Ad helpers
    private void requestNewInterstitial() {
        // Marks one device as a test device for this ad request.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B8194F87D0B3BE5D3A6A6FAB2DFA4B01")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }
    //endregion

    //region Url Methods
    /**
     * Method for checking Url Validity
     *
     * @param urlString String
     * @return boolean
     */
    public boolean checkUrl(CharSequence urlString) {
        // Works in two stages: first Android's WEB_URL pattern, then a fallback that accepts an
        // http or https URL that java.net.URL can parse. A parse exception is ignored and leaves
        // the result false.
        boolean isURL;
        if (TextUtils.isEmpty(urlString)) {
            isURL = false;
        } else {
            isURL = Patterns.WEB_URL.matcher(urlString).matches();
            if (!isURL) {
                String url = urlString.toString();
                if (URLUtil.isNetworkUrl(url)) {
                    try {
                        new URL(url);
                        isURL = true;
                    } catch (Exception e) { }
                }
            }
        }
        return isURL;
    }

    /**
     * Method to strip URL from arbitrary String
     *
     * @param data String
     * @return String
     */
    private String stripUrl(String data) {
        if (data.contains("http://")) {
            return data.substring(data.indexOf("http://"));
        } else if (data.contains("https://")) {
            return data.substring(data.indexOf("https://"));
        } else {
            return null;
        }
    }
    //endregion
}
