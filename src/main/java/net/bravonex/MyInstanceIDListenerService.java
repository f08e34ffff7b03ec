package net.bravonex;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.google.gson.GsonBuilder;

import net.bravonex.Utils.SharedPreferencesUtil;
import net.bravonex.requests.GetTokenRequest;
import net.bravonex.rest.converter.CleanGsonConverter;
import net.bravonex.rest.model.GcmObject;
import net.bravonex.rest.service.BravoNexUserApi;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * When the instance ID token is refreshed, requests a new registration token and then sends the
 * stored GCM token to the backend.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {
    private static final String TAG = "MyInstanceIDLS";

    private GetTokenRequest regTokenAsync;

    // Called when the instance ID token is refreshed.
    @Override
    public void onTokenRefresh() {
        /**
         * Request a reg token again
         */
        regTokenAsync = new GetTokenRequest(this) {
            @Override
            public void onCompleted(Object response) {
                // Runs only after the token request completes, so the token read in sendGcmToken
                // is the one stored at that point.
                sendGcmToken();
            }
        };

        // Execute the async GET request
        regTokenAsync.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the async task
        if (regTokenAsync != null) {
            // regTokenAsync stays null when no refresh happened during this service's life.
            regTokenAsync.cancel();
        }
    }

    private void sendGcmToken() {
        // Both tokens are read from preferences when this runs; the interceptor reads the user
        // token again for each request.
        GcmObject gcmObject = new GcmObject("gcm", SharedPreferencesUtil.getGcmToken());
        // A new adapter is built on every call; headers come from the interceptor so each request
        // carries the current bearer token and client id.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.BASIC
                )
                .setConverter(new CleanGsonConverter(new GsonBuilder().create()))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        request.addHeader("Authorization", "Bearer " + SharedPreferencesUtil.getUserToken());
                        request.addHeader("X-Client-Id", getString(R.string.iclarity_api));
                    }
                }
                )
                .setEndpoint(getString(R.string.base_url))
                .build();
        BravoNexUserApi bravoNexUserApi = restAdapter.create(BravoNexUserApi.class);
        // A successful response needs no further handling.
        bravoNexUserApi.sendGcmToken(gcmObject, new Callback<Object>() {
            /**
             * Successful HTTP response.
             *
             * @param verificationResponse
             * @param response
             */
            @Override
            public void success(Object verificationResponse, Response response) {
            }

            /**
             * Unsuccessful HTTP response due to network failure, non-2XX status code, or unexpected
             * exception.
             *
             * @param error
             */
            @Override
            public void failure(RetrofitError error) {
                // Only a rejected user token drops both; a network error or another status keeps
                // the user signed in.
                if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
                    SharedPreferencesUtil.removeUserToken();
                    SharedPreferencesUtil.removeGcmToken();
                }
            }
        });
    }
}
