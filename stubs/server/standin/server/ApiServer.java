// Stand-in for the BravoNex web API (token, sign-up, logout, location, transactions, push
// registrations), state in memory; started by StandIns for the start command and the tests.
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps an in-memory account API keyed by trimmed, lower-cased email. handle first requires a
 * non-empty X-Client-Id header and normalises the path by lower-casing it and dropping one
 * trailing slash. POST /token takes a password grant and maps a new random hex bearer token to the
 * account. POST /api/account validates sign-up fields and collects the errors into a modelState
 * map. Four other POST routes need a Bearer token found in TOKENS. All state lives in two static
 * maps that handle and the test getters share under the class lock, and it lasts until the JVM
 * exits.
 */
public final class ApiServer {
    private static final class Account {
        final String email, password;
        final long signedUp = System.currentTimeMillis();
        final JsonObject profile;
        final List<JsonObject> transactions = new ArrayList<JsonObject>();
        JsonObject location;
        String registrationId;

        Account(String email, String password, JsonObject profile) {
            this.email = email;
            this.password = password;
            this.profile = profile;
        }
    }

    private static final Map<String, Account> ACCOUNTS = new HashMap<String, Account>(); // by lower-case email
    private static final Map<String, Account> TOKENS = new HashMap<String, Account>();

    private ApiServer() {}

    // ---- read-only helpers for tests (same class loader as the running server) ----

    public static synchronized boolean hasAccount(String email) {
        return email != null && ACCOUNTS.containsKey(key(email));
    }

    public static synchronized String registrationOf(String email) {
        Account a = email == null ? null : ACCOUNTS.get(key(email));
        return a == null ? null : a.registrationId;
    }

    public static synchronized int transactionCount(String email) {
        Account a = email == null ? null : ACCOUNTS.get(key(email));
        return a == null ? 0 : a.transactions.size();
    }

    public static synchronized String lastLocation(String email) {
        Account a = email == null ? null : ACCOUNTS.get(key(email));
        return a == null || a.location == null ? null : Http.GSON.toJson(a.location);
    }

    // ---- request handling ----

    static synchronized Http.Reply handle(Http.Request req) {
        if (req.header("X-Client-Id").isEmpty()) return message(400, "Missing X-Client-Id header.");
        String path = req.path.toLowerCase(Locale.US);
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        boolean post = req.method.equals("POST");
        if (post && path.equals("/token")) return token(req.form());
        if (post && path.equals("/api/account")) return signUp(req.json());
        boolean bearerRoute = path.equals("/api/account/logout") || path.equals("/api/location")
                || path.equals("/api/transactions") || path.equals("/api/pushnotificationregistrations");
        if (!post || !bearerRoute) return message(404, "No HTTP resource was found that matches the request URI '" + req.path + "'.");

        String auth = req.header("Authorization");
        String token = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
        Account account = TOKENS.get(token);
        if (account == null) return message(401, "Authorization has been denied for this request.");
        if (path.equals("/api/account/logout")) {
            TOKENS.remove(token);
            return ok();
        }
        JsonObject body = req.json();
        if (body == null) return message(400, "The request is invalid.");
        if (path.equals("/api/location")) {
            account.location = body;
        } else if (path.equals("/api/transactions")) {
            account.transactions.add(body);
        } else {
            String id = field(body, "registrationId").trim();
            if (id.isEmpty()) {
                Map<String, List<String>> errors = new LinkedHashMap<String, List<String>>();
                add(errors, "registrationId", "The RegistrationId field is required.");
                return invalid(errors);
            }
            account.registrationId = id;
        }
        return ok();
    }

    private static Http.Reply token(Map<String, String> form) {
        String grant = form.get("grant_type");
        if (!"password".equals(grant)) {
            return oauthError("unsupported_grant_type", "The grant type '" + (grant == null ? "" : grant) + "' is not supported.");
        }
        String user = form.get("username");
        Account a = user == null ? null : ACCOUNTS.get(key(user));
        if (a == null || !a.password.equals(form.get("password"))) {
            return oauthError("invalid_grant", "The user name or password is incorrect.");
        }
        String token = Http.randomKey(24);
        TOKENS.put(token, a);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "bearer");
        o.addProperty("userVerifiedDate", a.signedUp);
        return Http.Reply.json(200, o);
    }

    private static Http.Reply signUp(JsonObject body) {
        if (body == null) body = new JsonObject();
        String first = field(body, "firstName"), last = field(body, "lastName");
        String email = field(body, "email").trim(), password = field(body, "password");
        String confirm = field(body, "confirmPassword");
        Map<String, List<String>> errors = new LinkedHashMap<String, List<String>>();
        required(errors, "firstName", "First name", first);
        required(errors, "lastName", "Last name", last);
        required(errors, "email", "Email", email);
        required(errors, "password", "Password", password);
        if (!email.isEmpty()) {
            if (email.indexOf('@') < 0 || email.indexOf('.') < 0) {
                add(errors, "email", "The Email field is not a valid e-mail address.");
            } else if (ACCOUNTS.containsKey(key(email))) {
                add(errors, "email", "Email '" + email + "' is already taken.");
            }
        }
        if (!password.isEmpty()) {
            if (password.length() < 6) add(errors, "password", "The Password must be at least 6 characters long.");
            if (!password.matches(".*[0-9].*")) add(errors, "password", "Passwords must have at least one digit ('0'-'9').");
        }
        if (!confirm.equals(password)) {
            add(errors, "confirmPassword", "The password and confirmation password do not match.");
        }
        if (!errors.isEmpty()) return invalid(errors);
        ACCOUNTS.put(key(email), new Account(email, password, body));
        return ok();
    }

    // ---- small helpers ----

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.US);
    }

    /** String value of a member (name matched case-insensitively), "" if absent or null. */
    private static String field(JsonObject o, String name) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name) && e.getValue().isJsonPrimitive()) return e.getValue().getAsString();
        }
        return "";
    }

    private static void required(Map<String, List<String>> errors, String field, String label, String value) {
        if (value.trim().isEmpty()) add(errors, field, "The " + label + " field is required.");
    }

    private static void add(Map<String, List<String>> errors, String field, String msg) {
        List<String> list = errors.get(field);
        if (list == null) errors.put(field, list = new ArrayList<String>());
        list.add(msg);
    }

    private static Http.Reply invalid(Map<String, List<String>> errors) {
        JsonObject o = new JsonObject();
        o.addProperty("message", "The request is invalid.");
        o.add("modelState", Http.GSON.toJsonTree(errors));
        return Http.Reply.json(400, o);
    }

    private static Http.Reply oauthError(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return Http.Reply.json(400, o);
    }

    private static Http.Reply message(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return Http.Reply.json(status, o);
    }

    private static Http.Reply ok() {
        return Http.Reply.json(200, new JsonObject());
    }
}
