/*
 * Robolectric tests that drive MainActivity's sign-up and sign-in forms against a local API
 * server. They check toasts, dialogs, back-stack depth, the stored tokens, and the server's
 * accounts and push registrations. A Device helper launches activities and runs pending work until
 * a condition holds or the limit T passes. The helpers at the bottom open forms, fill in fields,
 * and call the server directly over HTTP to create accounts and tokens. Preference-change
 * listeners inject events at the moment the app stores its user token.
 */
package net.bravonex;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.bravonex.Utils.SharedPreferencesUtil;
import net.bravonex.activity.LauncherActivity;
import net.bravonex.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import standin.device.Device;
import standin.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Wait limit passed to every runUntil call.
     */
    private static final int T = 20000;
    private final Device device = new Device();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void signUpCreatesAccountConfirmsAndGoesBack() {
        MainActivity main = device.launch(MainActivity.class, new Intent());
        String email = email();
        View form = open(main, R.id.btn_sign_up, "signUp");
        fillSignUp(form, "Ann", "Lee", email, "secret1", "secret1");
        form.findViewById(R.id.btnSignUp).performClick();
        // The form is popped off the back stack only on success, so a stack depth of 0 is the
        // signal to check the results.
        device.runUntil(T, () -> stack(main) == 0);

        assertTrue(ApiServer.hasAccount(email));
        assertEquals("Successfully sign up", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.confirm_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void signUpValidatesFieldsInOrder() {
        MainActivity main = device.launch(MainActivity.class, new Intent());
        View form = open(main, R.id.btn_sign_up, "signUp");
        // Each row holds first name, last name, email, password, confirm and the expected toast.
        // Each row fixes the previous row's field and leaves a later one wrong, which proves the
        // order of the checks. For example, row three has password "1" but no email, and the email
        // error wins. Row five has an empty password but confirm "x", so a missing password is
        // reported before any mismatch.
        String[][] cases = {
                {"", "", "", "", "", "First name is required field!"},
                {"Ann", "", "", "", "", "Last name is required field!"},
                {"Ann", "Lee", "", "1", "", "Email address is required field!"},
                {"Ann", "Lee", "ann.example.com", "1", "", "Please, enter valid email address"},
                {"Ann", "Lee", "ann@example.com", "", "x", "Password is required field!"},
                {"Ann", "Lee", "ann@example.com", "12345", "12345", "Password must be least 6 characters"},
                {"Ann", "Lee", "ann@example.com", "secret1", "secret2", "Passwords are not same"}};
        for (String[] c : cases) {
            fillSignUp(form, c[0], c[1], c[2], c[3], c[4]);
            form.findViewById(R.id.btnSignUp).performClick();
            assertEquals(c[5], ShadowToast.getTextOfLatestToast());
        }
        // Extra run time lets any wrongly sent request arrive before the test checks that no
        // account exists and the form is still open.
        device.run(300);
        assertFalse(ApiServer.hasAccount("ann@example.com"));
        assertEquals(1, stack(main));
    }

    @Test
    public void signUpShowsServerModelStateErrors() throws IOException {
        MainActivity main = device.launch(MainActivity.class, new Intent());
        String taken = account("secret1"), fresh = email();
        View form = open(main, R.id.btn_sign_up, "signUp");
        fillSignUp(form, "Ann", "Lee", taken, "secret1", "secret1");
        form.findViewById(R.id.btnSignUp).performClick();
        awaitToast("Email '" + taken + "' is already taken.");

        // "secretpw" meets the client's six-character minimum but fails the server's digit rule.
        fillSignUp(form, "Ann", "Lee", fresh, "secretpw", "secretpw");
        form.findViewById(R.id.btnSignUp).performClick();
        awaitToast("Passwords must have at least one digit ('0'-'9').");
        assertFalse(ApiServer.hasAccount(fresh));
        assertEquals(1, stack(main));
    }

    @Test
    public void signInStoresTokenAndRegistersPushToken() throws IOException {
        String email = account("secret1");
        device.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        device.runUntil(T, () -> device.activities.get(0).get() instanceof MainActivity);
        MainActivity main = (MainActivity) device.activities.get(0).get();
        assertNotNull(SharedPreferencesUtil.getGcmToken());

        signIn(main, email, "secret1");
        device.runUntil(T, () -> stack(main) == 0);
        assertNotNull(SharedPreferencesUtil.getUserToken());
        long verified = SharedPreferencesUtil.getUserVerifiedDate();
        // The server's verified time must be positive and no later than the moment of the check.
        assertTrue(verified > 0 && verified <= System.currentTimeMillis());
        assertEquals(SharedPreferencesUtil.getGcmToken(), ApiServer.registrationOf(email));
    }

    @Test
    public void signInValidatesFieldsInOrderAndLinksToSignUp() {
        MainActivity main = device.launch(MainActivity.class, new Intent());
        View form = open(main, R.id.btn_sign_in, "signIn");
        // Each row holds email, password and the expected toast. "ann@" with a valid password
        // isolates the email format check.
        String[][] cases = {
                {"", "", "Email address is required field!"},
                {"ann@", "secret1", "Please, enter valid email address"},
                {"ann@example.com", "", "Password is required field!"},
                {"ann@example.com", "12345", "Password must be least 6 characters"}};
        for (String[] c : cases) {
            set(form, R.id.input_email, c[0]);
            set(form, R.id.input_password, c[1]);
            form.findViewById(R.id.btnLogin).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        device.run(300);
        // None of the invalid attempts may store a user token.
        assertNull(SharedPreferencesUtil.getUserToken());

        // The sign-up link pushes its form over the sign-in form, so the stack depth becomes 2.
        form.findViewById(R.id.txtSignUp).performClick();
        device.runUntil(T, () -> fragment(main, "signUp") != null && fragment(main, "signUp").isResumed());
        assertEquals(2, stack(main));
    }

    @Test
    public void signInWithWrongPasswordShowsServerErrorAndStoresNothing() throws IOException {
        String email = account("secret1");
        MainActivity main = device.launch(MainActivity.class, new Intent());
        signIn(main, email, "secret2");
        awaitToast("The user name or password is incorrect.");
        assertNull(SharedPreferencesUtil.getUserToken());
        assertEquals(1, stack(main));
    }

    @Test
    public void pushRegistrationRejectedWith401DropsUserToken() throws IOException {
        String email = account("secret1");
        MainActivity main = device.launch(MainActivity.class, new Intent());
        SharedPreferencesUtil.setGcmToken("gcm-" + System.nanoTime());
        // the session is revoked elsewhere as soon as the app stores its new token
        SharedPreferences.OnSharedPreferenceChangeListener revoke = (prefs, key) -> {
            // The listener fires for every key. Only non-null user_token writes are acted on, so
            // the app's own removal of the token does not trigger another logout.
            if ("user_token".equals(key) && prefs.getString(key, null) != null) {
                try {
                    post("/api/account/logout", "application/json", "{}", prefs.getString(key, null));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // Listeners are registered on the same file name SharedPreferencesUtil uses.
        // SharedPreferences holds listeners weakly, so the local variable keeps this one alive for
        // the test.
        app.getSharedPreferences("net.bravonex.user", 0).registerOnSharedPreferenceChangeListener(revoke);
        signIn(main, email, "secret1");
        // the JDK's HttpURLConnection drops 401 bodies of streamed POSTs, so no toast text to check
        device.runUntil(T, () -> stack(main) == 0);
        assertNull(SharedPreferencesUtil.getUserToken());
        assertNull(ApiServer.registrationOf(email));
    }

    @Test
    public void tokenRefreshRegistersTheNewToken() throws IOException {
        String email = account("secret1");
        SharedPreferencesUtil.setUserToken(token(email, "secret1"));
        SharedPreferencesUtil.setGcmToken("old-token");
        refreshToken();
        device.runUntil(T, () -> ApiServer.registrationOf(email) != null);
        // A short extra run lets the app finish storing the token after the server has recorded
        // it.
        device.run(200);

        assertNotNull(SharedPreferencesUtil.getUserToken());
        assertFalse("old-token".equals(SharedPreferencesUtil.getGcmToken()));
        assertEquals(SharedPreferencesUtil.getGcmToken(), ApiServer.registrationOf(email));
    }

    @Test
    public void tokenRefreshDropsBothTokensOnlyWhenTheSignInIsRejected() throws IOException {
        SharedPreferencesUtil.setUserToken("revoked-token");
        SharedPreferencesUtil.setGcmToken("old-token");
        refreshToken();
        device.runUntil(T, () -> SharedPreferencesUtil.getGcmToken() == null);
        assertNull(SharedPreferencesUtil.getUserToken());

        // a registration the server refuses with 400 leaves the user signed in
        String token = token(account("secret1"), "secret1");
        SharedPreferencesUtil.setUserToken(token);
        // An empty token is written into the instance-ID preferences under the sender-id key. The
        // next refresh then ends with an empty push token stored, which is the condition runUntil
        // waits for.
        app.getSharedPreferences("com.google.android.gms.iid", 0).edit()
                .putString(app.getString(R.string.gcm_sender_id) + "|GCM", "").commit();
        refreshToken();
        device.runUntil(T, () -> "".equals(SharedPreferencesUtil.getGcmToken()));
        // The longer wait gives a late token removal time to show up before the test asserts that
        // the user token survived.
        device.run(1000);
        assertEquals(token, SharedPreferencesUtil.getUserToken());
        assertEquals("", SharedPreferencesUtil.getGcmToken());
    }

    @Test
    public void leavingTheFormsBeforeTheServerAnswersKeepsTheAppRunning() throws IOException {
        MainActivity main = device.launch(MainActivity.class, new Intent());
        String email = email();
        View form = open(main, R.id.btn_sign_up, "signUp");
        fillSignUp(form, "Ann", "Lee", email, "secret1", "secret1");
        form.findViewById(R.id.btnSignUp).performClick();
        // The form is popped while its request is still in flight, so the answer arrives after the
        // fragment has left.
        main.getSupportFragmentManager().popBackStackImmediate();
        device.runUntil(T, () -> ApiServer.hasAccount(email));
        device.run(500);

        signIn(main, email, "secret1");
        main.getSupportFragmentManager().popBackStackImmediate();
        device.run(1000);
        // The pop leaves depth 0, and a successful sign-in would also leave depth 0.
        assertEquals(0, stack(main));

        // the user leaves once signed in, while the push token is being registered
        SharedPreferencesUtil.setGcmToken("gcm-" + System.nanoTime());
        SharedPreferences.OnSharedPreferenceChangeListener leave = (prefs, key) -> {
            if ("user_token".equals(key)) {
                // Posting delays the pop until the commit that stored the token, and its caller,
                // have returned.
                new Handler(Looper.getMainLooper()).post(() -> main.getSupportFragmentManager().popBackStackImmediate());
            }
        };
        app.getSharedPreferences("net.bravonex.user", 0).registerOnSharedPreferenceChangeListener(leave);
        signIn(main, email, "secret1");
        device.runUntil(T, () -> ApiServer.registrationOf(email) != null);
        device.run(500);
        assertEquals(0, stack(main));
        assertNotNull(SharedPreferencesUtil.getUserToken());
    }

    private void refreshToken() {
        // Sends the instance-ID refresh action to this app's own package, which starts the app's
        // token-refresh handling.
        app.startService(new Intent("com.google.android.gms.iid.InstanceID").setPackage(app.getPackageName()));
    }

    /**
     * Clicks a home-screen button and waits until the fragment with that tag is resumed, then
     * returns the fragment's view.
     */
    private View open(MainActivity main, int button, String tag) {
        main.findViewById(button).performClick();
        device.runUntil(T, () -> fragment(main, tag) != null && fragment(main, tag).isResumed());
        return fragment(main, tag).getView();
    }

    /**
     * Opens the sign-in form from the home screen each time, so callers must be back at depth 0
     * first.
     */
    private void signIn(MainActivity main, String email, String password) {
        View form = open(main, R.id.btn_sign_in, "signIn");
        set(form, R.id.input_email, email);
        set(form, R.id.input_password, password);
        form.findViewById(R.id.btnLogin).performClick();
    }

    private static Fragment fragment(MainActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * 0 means no form is open. Each form opened from home or from the sign-in link adds 1.
     */
    private static int stack(MainActivity main) {
        return main.getSupportFragmentManager().getBackStackEntryCount();
    }

    /**
     * Only the latest toast text is compared, so an earlier toast with identical text would also
     * satisfy the wait.
     */
    private void awaitToast(String text) {
        device.runUntil(T, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void fillSignUp(View form, String first, String last, String email, String pw, String confirm) {
        set(form, R.id.input_firstname, first);
        set(form, R.id.input_lastname, last);
        set(form, R.id.input_email, email);
        set(form, R.id.input_password, pw);
        set(form, R.id.input_confirm_password, confirm);
    }

    private static void set(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * System.nanoTime makes each address distinct within a run, so every test works with fresh
     * accounts.
     */
    private static String email() {
        return "user" + System.nanoTime() + "@example.com";
    }

    /**
     * Creates the account directly on the server, bypassing the app's forms, and asserts that the
     * server now has it.
     */
    private static String account(String password) throws IOException {
        String email = email();
        post("/api/account", "application/json", "{\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"email\":\"" + email
                + "\",\"password\":\"" + password + "\",\"confirmPassword\":\"" + password + "\"}", null);
        assertTrue(ApiServer.hasAccount(email));
        return email;
    }

    /**
     * Requests a password grant as a form body and keeps only the access_token value. The regex
     * replaces the whole body with its captured group, so {"access_token":"abc","x":1} gives abc.
     * A body without that key is returned unchanged.
     */
    private static String token(String email, String password) throws IOException {
        String body = post("/token", "application/x-www-form-urlencoded",
                "grant_type=password&username=" + email + "&password=" + password, null);
        return body.replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
    }

    private static String post(String path, String type, String body, String bearer) throws IOException {
        // Fixed local address of the test server.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-Client-Id", "test");
        c.setRequestProperty("Content-Type", type);
        if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        // Error bodies are available only on the error stream. getInputStream throws IOException
        // for codes of 400 and above.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // The "\\A" delimiter makes next() return the whole stream as one token. An empty body
        // throws NoSuchElementException.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
}
