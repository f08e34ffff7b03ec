/*
 * Shows the registration form, checks its fields locally and sends them to the REST service as one
 * user model. A date picker fills the date-of-birth field as yyyy-MM-dd text, and the sign-up
 * click runs the field checks before any request. A 200 answer shows a confirmation alert and a
 * toast and leaves the screen. An error answer with a JSON body is parsed for per-field messages,
 * each shown as its own toast. The progress dialog is shown while the request runs and dismissed
 * in both callbacks, which check isAdded before using the activity.
 */
package net.bravonex.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.bravonex.R;
import net.bravonex.Utils.ValidationUtil;
import net.bravonex.custom.CustomAlertDialog;
import net.bravonex.custom.CustomAlertDialogListener;
import net.bravonex.rest.converter.CleanGsonConverter;
import net.bravonex.rest.model.SignUpBadResponseModel;
import net.bravonex.rest.model.UserModel;
import net.bravonex.rest.service.BravoNexUserApi;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * onAttach requires the host to implement SignUpFragmentListener, which declares no methods, so
 * the check only limits which activities may host it.
 */
public class SignUpFragment extends Fragment {

    private EditText edtFirstName;
    private EditText edtLastName;
    private EditText edtDateOfBirth;
    private EditText edtEmail;
    private EditText edtPassword;
    private EditText edtConfirmPassword;
    private Button btnSignUp;
    /**
     * Cancelable, so the user can dismiss it and leave while the request is still pending; the
     * callbacks then find the fragment no longer added.
     */
    private ProgressDialog progressDialog;

    /**
     * Same empty-bundle factory as SignInFragment; this class reads no arguments.
     */
    public static SignUpFragment load() {
        SignUpFragment f = new SignUpFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host fails here with a RuntimeException at attach time.
        if (!(activity instanceof SignUpFragmentListener)) {
            throw new RuntimeException("Wrong interface type");
        }
    }

    /**
     * Only forwards to the base class; all setup happens in onCreateView, so it runs again each
     * time the view is rebuilt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs the checks top to bottom, toasts only the first failure, and returns true only when all
     * seven pass. Date of birth is not among them, so an untouched field is sent as an empty
     * string. For example, password "secret1" with confirmation "secret2" passes the length check
     * (7 is at least 6) and fails only at the last comparison, which is exact and case-sensitive.
     */
    private boolean signUpValidation() {
        boolean check = false;

        if (TextUtils.isEmpty(edtFirstName.getText().toString())){
            Toast.makeText(getActivity(), "First name is required field!",
                    Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(edtLastName.getText().toString())){
            Toast.makeText(getActivity(), "Last name is required field!",
                    Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(edtEmail.getText().toString())){
            Toast.makeText(getActivity(), "Email address is required field!",
                    Toast.LENGTH_LONG).show();
        } else if (!ValidationUtil.emailValidate(edtEmail.getText().toString())){
            Toast.makeText(getActivity(), "Please, enter valid email address",
                    Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(edtPassword.getText().toString())){
            Toast.makeText(getActivity(), "Password is required field!",
                    Toast.LENGTH_LONG).show();
        } else if (edtPassword.getText().toString().length() < 6){
            Toast.makeText(getActivity(), "Password must be least 6 characters",
                    Toast.LENGTH_LONG).show();
        } else if (!edtConfirmPassword.getText().toString().equals(edtPassword.getText().toString())){
            Toast.makeText(getActivity(), "Passwords are not same",
                    Toast.LENGTH_LONG).show();
        } else {
            check = true;
        }

        return check;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signup_fragment, container, false);

        edtFirstName = (EditText) view.findViewById(R.id.input_firstname);
        edtLastName = (EditText) view.findViewById(R.id.input_lastname);
        edtEmail = (EditText) view.findViewById(R.id.input_email);
        edtDateOfBirth = (EditText) view.findViewById(R.id.input_date_of_birth);
        edtPassword = (EditText) view.findViewById(R.id.input_password);
        edtConfirmPassword = (EditText) view.findViewById(R.id.input_confirm_password);
        btnSignUp = (Button) view.findViewById(R.id.btnSignUp);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(true);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);

        // Locale.US keeps the digits ASCII whatever the device locale; Calendar.getInstance below
        // uses the same default time zone, so the chosen day is printed unchanged.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);


        // Today's date, used only as the picker's starting selection.
        Calendar calendar = Calendar.getInstance();

        // Built once per view and reused on every touch of the field.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // monthOfYear is zero-based like Calendar's month field, so it passes straight
                // through: 1990, 4, 7 is formatted as 1990-05-07. The time of day stays the
                // current one and does not appear in the output.
                newDate.set(year, monthOfYear, dayOfMonth);
                edtDateOfBirth.setText(simpleDateFormat.format(newDate.getTime()));
            }

        } ,calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // Opens the picker on each touch event delivered, not just on a completed tap; returning
        // false leaves the event to the EditText's own handling.
        edtDateOfBirth.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                datePickerDialog.show();
                return false;
            }
        });

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If any check fails, no model is built and nothing is sent.
                if (signUpValidation()){

                    // The confirmation is sent along with the password, although signUpValidation
                    // has already required the two to be equal.
                    UserModel userData = new UserModel(
                            edtFirstName.getText().toString(),
                            edtLastName.getText().toString(),
                            edtDateOfBirth.getText().toString(),
                            edtEmail.getText().toString(),
                            edtPassword.getText().toString(),
                            edtConfirmPassword.getText().toString());

                    progressDialog.show();

                    // As at sign-in, only the client id header is added; no bearer token is sent
                    // at sign-up.
                    RestAdapter restAdapter = new RestAdapter.Builder()
                            .setLogLevel(RestAdapter.LogLevel.NONE)
                            .setRequestInterceptor(new RequestInterceptor() {
                                @Override
                                public void intercept(RequestFacade requestFacade) {
                                    requestFacade.addHeader("X-Client-Id", getString(R.string.iclarity_api));
                                }
                            })
                            .setConverter(new CleanGsonConverter(new GsonBuilder().create()))
                            .setEndpoint(getString(R.string.base_url))
                            .build();

                    BravoNexUserApi bravoNexUserApi = restAdapter.create(BravoNexUserApi.class);

                    // Asynchronous; the click handler returns at once and the dialog stays up
                    // until a callback dismisses it or the user cancels it.
                    bravoNexUserApi.signUp(userData,
                            new Callback<Object>() {
                                @Override
                                public void success(Object objectResponse, Response response) {

                                    progressDialog.dismiss();
                                    // The user may have cancelled the dialog and left the screen.
                                    if (!isAdded()) {
                                        return;
                                    }

                                    // Other 2xx statuses close the dialog but show nothing and
                                    // stay on the form.
                                    if(response.getStatus() == 200){
                                        // The alert is shown on the activity with an empty button
                                        // handler, while popBackStack below removes this form
                                        // behind it.
                                        CustomAlertDialog.AlertDialogOneButton(getActivity(),
                                                getString(R.string.message),
                                                getString(R.string.confirm_message),
                                                getString(R.string.btn_ok),
                                                new CustomAlertDialogListener() {
                                                    @Override
                                                    public void onButtonClick() {

                                                    }
                                                });
                                        Toast.makeText(getActivity(), "Successfully sign up", Toast.LENGTH_SHORT).show();
                                        getFragmentManager().popBackStack();
                                    }

                                }

                                @Override
                                public void failure(RetrofitError retrofitError) {
                                    // Dismissed before any early return, so every failure path
                                    // closes the dialog.
                                    progressDialog.dismiss();
                                    // no response at all, e.g. when the network is unreachable,
                                    // or the user has left the screen
                                    if (retrofitError.getResponse() == null || !isAdded()) {
                                        return;
                                    }
                                    // Treats the body as a TypedByteArray and decodes its bytes
                                    // with the platform default charset.
                                    String json = new String(((TypedByteArray)retrofitError.getResponse().getBody()).getBytes());
                                    Gson gson = new Gson();

                                    // Only a JSON body with ModelState has messages to show; an
                                    // empty or other body shows none.
                                    SignUpBadResponseModel badResponseModel = null;
                                    try {
                                        badResponseModel = gson.fromJson(json, SignUpBadResponseModel.class);
                                    } catch (JsonParseException e) {
                                        e.printStackTrace();
                                    }
                                    if (badResponseModel == null || badResponseModel.getModelState() == null) {
                                        return;
                                    }

                                    // The ModelState lists are checked in a fixed order (Username,
                                    // Request, FirstName, LastName, Email, Password,
                                    // ConfirmPassword), and only the first entry of each is shown.
                                    // An answer with both Email and Password errors therefore
                                    // queues two short toasts, the email one first.
                                    if (badResponseModel.getModelState().getUsername() != null) {
                                        if (!TextUtils.isEmpty(badResponseModel.getModelState().getUsername().get(0))) {
                                            Toast.makeText(getActivity(), badResponseModel.getModelState().getUsername().get(0), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    if (badResponseModel.getModelState().getRequest() != null) {
                                        if (!TextUtils.isEmpty(badResponseModel.getModelState().getRequest().get(0))) {
                                            Toast.makeText(getActivity(), badResponseModel.getModelState().getRequest().get(0), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    if (badResponseModel.getModelState().getFirstName() != null) {
                                        if (!TextUtils.isEmpty(badResponseModel.getModelState().getFirstName().get(0))) {
                                            Toast.makeText(getActivity(), badResponseModel.getModelState().getFirstName().get(0), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    if (badResponseModel.getModelState().getLastName() != null) {
                                        if (!TextUtils.isEmpty(badResponseModel.getModelState().getLastName().get(0))) {
                                            Toast.makeText(getActivity(), badResponseModel.getModelState().getLastName().get(0), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    if (badResponseModel.getModelState().getEmail() != null) {
                                        if (!TextUtils.isEmpty(badResponseModel.getModelState().getEmail().get(0))) {
                                            Toast.makeText(getActivity(), badResponseModel.getModelState().getEmail().get(0), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    if (badResponseModel.getModelState().getPassword() != null) {
                                        if (!TextUtils.isEmpty(badResponseModel.getModelState().getPassword().get(0))) {
                                            Toast.makeText(getActivity(), badResponseModel.getModelState().getPassword().get(0), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    if (badResponseModel.getModelState().getConfirmPassword() != null) {
                                        if (!TextUtils.isEmpty(badResponseModel.getModelState().getConfirmPassword().get(0))) {
                                            Toast.makeText(getActivity(), badResponseModel.getModelState().getConfirmPassword().get(0), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                }
                            });
                }

            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Like onResume and onSaveInstanceState, only forwards to the base class.
     */
    @Override
    public void onPause() {
        super.onPause();
    }
}
