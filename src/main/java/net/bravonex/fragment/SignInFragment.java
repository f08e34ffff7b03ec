/*
 * Shows the email and password sign-in screen, checks the input locally, then sends it to the REST
 * service and handles the answer. A 200 answer stores the access token and verified date. If a
 * push token is saved, a second request registers it before the screen is left, and if a last
 * known location was read in onCreate, a third request reports it. Each request builds its own
 * Retrofit adapter with the client id header, and the follow-up requests also add a bearer header
 * read from the token stored just before. All requests share one progress dialog, and callbacks
 * that pop the back stack or toast through the activity first check isAdded.
 */
package net.bravonex.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.bravonex.R;
import net.bravonex.Utils.SharedPreferencesUtil;
import net.bravonex.Utils.ValidationUtil;
import net.bravonex.activity.MainActivity;
import net.bravonex.rest.converter.CleanGsonConverter;
import net.bravonex.rest.model.GcmObject;
import net.bravonex.rest.model.LocationObject;
import net.bravonex.rest.model.SignInErrorModel;
import net.bravonex.rest.model.SignInResponse;
import net.bravonex.rest.model.SignUpBadResponseModel;
import net.bravonex.rest.service.BravoNexUserApi;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * The host activity must implement SignInFragmentListener, and the sign-up link further down also
 * casts it to MainActivity.
 */
public class SignInFragment extends Fragment {

    private EditText edtEmail;
    private EditText edtPassword;
    /**
     * Built in onCreateView and shared by the sign-in, push-token and location requests; each
     * callback dismisses it, and setCancelable(true) lets the user close it while a request is
     * still running.
     */
    private ProgressDialog progressDialog;
    /**
     * Read once in onCreate and never refreshed; it stays null without a location permission or
     * when the network provider has no last fix, and then no location is sent after sign-in.
     */
    private Location location;
    private LocationManager locationManager;


    /**
     * Creates the fragment with an empty argument bundle; this class reads no arguments, so the
     * bundle only makes getArguments non-null.
     */
    public static SignInFragment load() {
        SignInFragment f = new SignInFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement SignInFragmentListener fails here with a RuntimeException
        // at attach time.
        if (!(activity instanceof SignInFragmentListener)) {
            throw new RuntimeException("Wrong interface type");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Either permission is enough; getLastKnownLocation returns the last fix the network
        // provider holds without waiting for a new one, so location may be null or old.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
    }

    /**
     * Adds nothing to outState; after recreation onCreate reads the location again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs the checks in order and stops at the first that fails, showing one long toast for it;
     * returns true only when all four pass. For example, an address that
     * ValidationUtil.emailValidate accepts with password "abc12" passes the first three checks and
     * fails the length check, since 5 < 6.
     */
    private boolean loginCheck() {
        boolean check = false;

        if (TextUtils.isEmpty(edtEmail.getText().toString())){
            Toast.makeText(getActivity(), "Email address is required field!", Toast.LENGTH_LONG).show();
        } else if (!ValidationUtil.emailValidate(edtEmail.getText().toString())){
            Toast.makeText(getActivity(), "Please, enter valid email address", Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(edtPassword.getText().toString())){
            Toast.makeText(getActivity(), "Password is required field!", Toast.LENGTH_LONG).show();
        } else if (edtPassword.getText().toString().length() < 6){
            Toast.makeText(getActivity(), "Password must be least 6 characters", Toast.LENGTH_LONG).show();
        } else {
            check = true;
        }

        return check;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);

        edtEmail = (EditText) view.findViewById(R.id.input_email);
        edtPassword = (EditText) view.findViewById(R.id.input_password);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(true);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);

        view.findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // While any field check fails nothing is sent; the toast from loginCheck is
                    // the only feedback.
                    if (loginCheck()) {
                    progressDialog.show();

                    // A fresh adapter on every click; its interceptor runs for each request and
                    // adds only the client id header, while the bearer header is added only by the
                    // later requests.
                    RestAdapter restAdapter = new RestAdapter.Builder()
                            .setLogLevel(RestAdapter.LogLevel.NONE)
                            .setConverter(new CleanGsonConverter(new GsonBuilder().create()))
                            .setRequestInterceptor(new RequestInterceptor() {
                                @Override
                                public void intercept(RequestFacade request) {
                                    request.addHeader("X-Client-Id", getString(R.string.iclarity_api));
                                }
                            })
                            .setEndpoint(getString(R.string.base_url))
                            .build();

                    BravoNexUserApi bravoNexUserApi = restAdapter.create(BravoNexUserApi.class);

                    // Asynchronous: signIn returns at once and Retrofit calls success or failure
                    // later on the main thread. The literal "password" goes first, followed by the
                    // email and password exactly as typed, with no trimming.
                    bravoNexUserApi.signIn(
                            "password",
                            edtEmail.getText().toString(),
                            edtPassword.getText().toString(),
                            new Callback<SignInResponse>() {
                                @Override
                                public void success(SignInResponse signInResponse, Response response) {
                                    // Closed before any follow-up request shows it again.
                                    progressDialog.dismiss();
                                    // The user may have cancelled the dialog and left the screen.
                                    if (!isAdded()) {
                                        return;
                                    }

                                    // Other 2xx codes also land in success; for them nothing is
                                    // stored.
                                    if (response.getStatus() == 200) {
                                        Toast.makeText(getActivity(), "Successfully sign in",
                                                Toast.LENGTH_SHORT).show();

                                        // Stored before sendGcmToken and sendLocation run because
                                        // their interceptors read the token from
                                        // SharedPreferencesUtil when each request is made; storing
                                        // it later would send them with an old token or none.
                                        SharedPreferencesUtil.setUserToken(signInResponse.getAccessToken());
                                        SharedPreferencesUtil.setUserVerifiedDate(signInResponse.getUserVerifiedDate());
                                        // Exactly one branch leaves the screen: with a saved push
                                        // token the pop waits for sendGcmToken's callback,
                                        // otherwise it happens at once.
                                        if(!TextUtils.isEmpty(SharedPreferencesUtil.getGcmToken())) {
                                            sendGcmToken();
                                        }else {
                                            getFragmentManager().popBackStack();
                                        }

                                        // Runs whether or not a push token was sent, so a stored
                                        // fix is reported on each successful sign-in.
                                        if(location != null){
                                            // UTC with milliseconds, for example
                                            // 2016-05-01T09:30:00.045Z, in ASCII digits.
                                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                            // Latitude and longitude come from the fix read in
                                            // onCreate, while the timestamp is the current time,
                                            // not the time of the fix.
                                            sendLocation(new LocationObject(location.getLatitude(),location.getLongitude(),20, simpleDateFormat.format(new Date())));
                                        }
                                    }
                                }

                                @Override
                                public void failure(RetrofitError retrofitError) {
                                    progressDialog.dismiss();
                                    // no response at all, e.g. when the network is unreachable,
                                    // or the user has left the screen
                                    if (retrofitError.getResponse() == null || !isAdded()) {
                                        return;
                                    }

                                    // Treats the error body as a TypedByteArray so its bytes can
                                    // be read directly; they are decoded with the platform default
                                    // charset.
                                    String json = new String(((TypedByteArray)retrofitError.getResponse().getBody()).getBytes());
                                    Gson gson = new Gson();

                                    // An empty body makes Gson return null, and a body that is no
                                    // JSON object leaves it null; the next check handles both.
                                    SignInErrorModel signInErrorModel = null;
                                    try {
                                        signInErrorModel = gson.fromJson(json, SignInErrorModel.class);
                                    } catch (JsonParseException e) {
                                        e.printStackTrace();
                                    }

                                    // Only a non-empty description is shown; otherwise the failure
                                    // ends with just the dialog dismissed.
                                    if (signInErrorModel != null){
                                        if (!TextUtils.isEmpty(signInErrorModel.getErrorDescription())){
                                            Toast.makeText(getActivity(),signInErrorModel.getErrorDescription(),Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                }
                            });
                }
            }
        });

        // Casts the host to MainActivity rather than SignInFragmentListener, so this link works
        // only when MainActivity is the host.
        view.findViewById(R.id.txtSignUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).btnSignUpPressed();
            }
        });

        return view;
    }

    /**
     * Registers the saved push token for the newly signed-in user and then leaves the screen
     * whatever the outcome, unless the fragment is no longer added. It shows the shared dialog
     * again because the sign-in callback has already dismissed it.
     */
    private void sendGcmToken(){
        progressDialog.show();
        // Toasts still show if the screen is left before the answer arrives.
        final Context context = getActivity().getApplicationContext();
        // Pairs the type string "gcm" with the token read from SharedPreferencesUtil, which the
        // caller has already checked is non-empty.
        GcmObject gcmObject = new GcmObject("gcm",SharedPreferencesUtil.getGcmToken());

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setConverter(new CleanGsonConverter(new GsonBuilder().create()))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade requestFacade) {
                        // Built at request time from the token the sign-in callback stored; with
                        // no token stored, string concatenation would give "Bearer null".
                        requestFacade.addHeader("Authorization", "Bearer " + SharedPreferencesUtil.getUserToken());
                        requestFacade.addHeader("X-Client-Id", getString(R.string.iclarity_api));
                    }
                })
                .setEndpoint(getString(R.string.base_url))
                .build();

        BravoNexUserApi bravoNexUserApi = restAdapter.create(BravoNexUserApi.class);

        bravoNexUserApi.sendGcmToken(gcmObject,
                new Callback<Object>() {
                    @Override
                    public void success(Object signUpResponse, Response response) {
                        progressDialog.dismiss();
                        // the screen may have been left meanwhile
                        if (isAdded()) {
                            getFragmentManager().popBackStack();
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        progressDialog.dismiss();
                        if (retrofitError.getResponse() != null) {
                            // For a 400 answer, shows the first registration id message from
                            // ModelState when the body parses and holds one.
                            if (retrofitError.getResponse().getStatus() == 400) {

                                String json = new String(((TypedByteArray) retrofitError.getResponse().getBody()).getBytes());
                                Gson gson = new Gson();

                                SignUpBadResponseModel badResponseModel = null;
                                try {
                                    badResponseModel = gson.fromJson(json, SignUpBadResponseModel.class);
                                } catch (JsonParseException e) {
                                    e.printStackTrace();
                                }

                                if (badResponseModel != null && badResponseModel.getModelState() != null
                                        && badResponseModel.getModelState().getRegistrationId() != null) {
                                    if (!TextUtils.isEmpty(badResponseModel.getModelState().getRegistrationId().get(0))) {
                                        Toast.makeText(context, badResponseModel.getModelState().getRegistrationId().get(0), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }else if(retrofitError.getResponse().getStatus() == 401){
                                // For a 401 answer, shows the body's message field, then removes
                                // the stored token; the removal sits after the try block, so it
                                // also happens when the body is not JSON or get throws because the
                                // field is missing.
                                String json = new String(((TypedByteArray) retrofitError.getResponse().getBody()).getBytes());
                                JSONObject body = null;
                                try {
                                    body = new JSONObject(json);
                                    Toast.makeText(context, String.valueOf(body.get("message")), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                SharedPreferencesUtil.removeUserToken();
                            }
                        }
                        // Runs on every failure, including when there is no response at all,
                        // unless the screen has been left meanwhile.
                        if (isAdded()) {
                            getFragmentManager().popBackStack();
                        }
                    }
                });
    }

    /**
     * Reports the fix with the same two headers as sendGcmToken; both outcomes only dismiss the
     * dialog, so a failure passes silently and nothing else waits on it.
     */
    private void sendLocation(LocationObject locationObject){
        progressDialog.show();

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setConverter(new CleanGsonConverter(new GsonBuilder().create()))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade requestFacade) {
                        requestFacade.addHeader("Authorization", "Bearer " + SharedPreferencesUtil.getUserToken());
                        requestFacade.addHeader("X-Client-Id", getString(R.string.iclarity_api));
                    }
                })
                .setEndpoint(getString(R.string.base_url))
                .build();

        BravoNexUserApi bravoNexUserApi = restAdapter.create(BravoNexUserApi.class);

        bravoNexUserApi.location(locationObject,
                new Callback<Object>() {
                    @Override
                    public void success(Object signUpResponse, Response response) {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Like onPause, only forwards to the base class.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
