// Shared plumbing for the in-memory HTTP stand-ins started by StandIns (used by the app's start
// command and the Robolectric tests): request/reply objects, query/form parsing, server start-up.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Binds an HttpServer to loopback and routes every path to one Handler. Each exchange reads the
 * whole request into a Request and calls the handler; any throwable becomes a 500 text reply. The
 * Reply is then written with its content type, and no body is sent when the reply is empty or the
 * method is HEAD. Query strings and form bodies share parse, where the first value of a repeated
 * name wins. Worker and start-up threads are daemons, so running servers do not keep the JVM
 * alive.
 */
final class Http {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String JSON = "application/json; charset=utf-8";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }
    });

    private Http() {}

    interface Handler {
        Reply handle(Request req) throws Exception;
    }

    /** A fully read request: method, decoded path, query parameters, headers and body text. */
    static final class Request {
        final String method, path, body;
        final Map<String, String> query;
        final Headers headers;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getPath();
            query = parse(ex.getRequestURI().getRawQuery());
            headers = ex.getRequestHeaders();
            body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        }

        String header(String name) {
            String v = headers.getFirst(name);
            return v == null ? "" : v.trim();
        }

        String param(String name) {
            return query.get(name);
        }

        Map<String, String> form() {
            return parse(body);
        }

        /** Body as a JSON object, or null if it is not one. */
        JsonObject json() {
            try {
                JsonElement e = new JsonParser().parse(body);
                return e.isJsonObject() ? e.getAsJsonObject() : null;
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object body) {
            return text(status, JSON, GSON.toJson(body));
        }

        static Reply text(int status, String type, String text) {
            return new Reply(status, type, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Parses "a=1&b=x+y" (query string or form body); the first value of a name wins. */
    static Map<String, String> parse(String s) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!out.containsKey(k)) out.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String randomKey(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Starts a server on 127.0.0.1:port; returns false if the port is taken (already running). */
    static boolean serve(int port, final Handler handler) throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (BindException e) {
            return false;
        }
        server.createContext("/", ex -> exchange(ex, handler));
        server.setExecutor(POOL);
        // HttpServer's dispatcher thread inherits daemon status from the thread calling start().
        Thread starter = new Thread(server::start, "standin-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    private static void exchange(HttpExchange ex, Handler handler) {
        try {
            Reply r;
            try {
                r = handler.handle(new Request(ex));
            } catch (Throwable t) {
                r = Reply.text(500, "text/plain; charset=utf-8", "Stand-in error: " + t);
            }
            ex.getResponseHeaders().set("Content-Type", r.type);
            boolean noBody = r.body.length == 0 || "HEAD".equalsIgnoreCase(ex.getRequestMethod());
            ex.sendResponseHeaders(r.status, noBody ? -1 : r.body.length);
            if (!noBody) ex.getResponseBody().write(r.body);
        } catch (IOException ignored) {
            // client went away
        } finally {
            ex.close();
        }
    }
}
