// Stand-in for the YouTube Data API v3 (search, related videos, video details) plus thumbnails,
// answering from stubs/server/catalogue.tsv; started by StandIns for the start command and the tests.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Answers search, video-details and thumbnail requests from a tab-separated catalogue. The
 * catalogue is read once, lazily, from a path relative to the working directory; its header line
 * and any row with fewer than five fields are skipped. Unknown paths and thumbnails for ids not in
 * the catalogue get a YouTube-style JSON error with status 404.
 */
public final class YoutubeServer {
    static final String BASE = "http://127.0.0.1:" + StandIns.YOUTUBE_PORT;
    private static final Pattern THUMB = Pattern.compile("/vi/([^/]+)/default\\.png");
    private static List<String[]> catalogue; // rows: id, title, channel, duration, viewCount

    private YoutubeServer() {}

    private static synchronized List<String[]> catalogue() throws IOException {
        if (catalogue == null) {
            List<String[]> rows = new ArrayList<String[]>();
            List<String> lines = Files.readAllLines(new File("stubs/server/catalogue.tsv").toPath(), StandardCharsets.UTF_8);
            for (String line : lines.subList(1, lines.size())) {
                String[] f = line.split("\t");
                if (f.length >= 5) rows.add(f);
            }
            catalogue = rows;
        }
        return catalogue;
    }

    private static String[] find(String id) throws IOException {
        for (String[] v : catalogue()) if (v[0].equals(id)) return v;
        return null;
    }

    static Http.Reply handle(Http.Request req) throws IOException {
        if (req.path.equals("/youtube/v3/search")) return search(req);
        if (req.path.equals("/youtube/v3/videos")) return videos(req.param("id"));
        Matcher m = THUMB.matcher(req.path);
        if (m.matches() && find(m.group(1)) != null) return new Http.Reply(200, "image/png", thumbnail(m.group(1)));
        JsonObject error = new JsonObject();
        error.addProperty("code", 404);
        error.addProperty("message", "Not Found");
        JsonObject o = new JsonObject();
        o.add("error", error);
        return Http.Reply.json(404, o);
    }

    private static Http.Reply search(Http.Request req) throws IOException {
        JsonArray items = new JsonArray();
        List<String[]> all = catalogue();
        String related = req.param("relatedToVideoId");
        if (related != null) {
            for (int i = 0; i < all.size(); i++) {
                // With relatedToVideoId, the result is only the catalogue row after the matching
                // one, wrapping to the first, and maxResults is ignored. The real API returns up
                // to maxResults related videos.
                if (all.get(i)[0].equals(related)) items.add(searchItem(all.get((i + 1) % all.size())));
            }
        } else {
            int max = 5;
            try {
                max = Math.max(0, Math.min(50, Integer.parseInt(req.param("maxResults"))));
            } catch (NumberFormatException ignored) {
                // keep the default
            }
            String q = req.param("q") == null ? "" : req.param("q").trim().toLowerCase(Locale.ROOT);
            String[] words = q.isEmpty() ? new String[] {""} : q.split("\\s+");
            for (String[] v : all) {
                if (items.size() >= max) break;
                String text = (v[1] + "\n" + v[2]).toLowerCase(Locale.ROOT);
                for (String w : words) {
                    if (text.contains(w)) {
                        items.add(searchItem(v));
                        break;
                    }
                }
            }
        }
        return list(items);
    }

    private static Http.Reply videos(String ids) throws IOException {
        JsonArray items = new JsonArray();
        for (String id : (ids == null ? "" : ids).split(",")) {
            String[] v = find(id.trim());
            if (v == null) continue;
            JsonObject item = new JsonObject();
            item.addProperty("id", v[0]);
            item.add("snippet", snippet(v));
            JsonObject details = new JsonObject();
            details.addProperty("duration", v[3]);
            item.add("contentDetails", details);
            JsonObject stats = new JsonObject();
            stats.addProperty("viewCount", v[4]);
            item.add("statistics", stats);
            items.add(item);
        }
        return list(items);
    }

    private static JsonObject searchItem(String[] v) {
        JsonObject id = new JsonObject();
        id.addProperty("kind", "youtube#video");
        id.addProperty("videoId", v[0]);
        JsonObject item = new JsonObject();
        item.add("id", id);
        item.add("snippet", snippet(v));
        return item;
    }

    private static JsonObject snippet(String[] v) {
        JsonObject def = new JsonObject();
        // Thumbnails are PNG images served by this server, whereas YouTube serves JPEG thumbnails
        // from its own image host.
        def.addProperty("url", BASE + "/vi/" + v[0] + "/default.png");
        JsonObject thumbs = new JsonObject();
        thumbs.add("default", def);
        JsonObject s = new JsonObject();
        s.addProperty("title", v[1]);
        s.addProperty("channelTitle", v[2]);
        s.add("thumbnails", thumbs);
        return s;
    }

    private static Http.Reply list(JsonArray items) {
        JsonObject o = new JsonObject();
        o.add("items", items);
        return Http.Reply.json(200, o);
    }

    /** 120x90 PNG in one colour derived from the video id. */
    private static byte[] thumbnail(String id) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        int h = id.hashCode();
        int rgb = Color.HSBtoRGB((h & 0xffff) / 65536f, 0.45f + ((h >>> 16) & 0xff) / 1024f, 0.8f);
        BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 90; y++) for (int x = 0; x < 120; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
