// Stand-in for the YouTube-to-audio conversion server (JSONP job creation, XML status polling,
// generated WAV download); started by StandIns for the start command and the tests.
package standin.server;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates conversion jobs only from YouTube watch or youtu.be links and answers with a
 * JSONP-wrapped status URL. Polling that URL returns XML that reports converting for the first
 * three polls (percent 0, 50, 100) and finished from the fourth on, with a download path. A
 * request for /files/<key>.wav with a known job key returns the same one-second, 8 kHz, 440 Hz
 * tone, built once at class load. Jobs stay in a static map guarded by the class lock.
 */
public final class ConversionServer {
    static final String HOST = "127.0.0.1:" + StandIns.CONVERSION_PORT;
    private static final Pattern YOUTUBE = Pattern.compile(
            "(?:youtube\\.com/watch/?\\?(?:[^#]*&)?v=|youtu\\.be/)([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])");
    private static final byte[] WAV = tone(8000, 440, 1.0);

    private static final class Job {
        final String key, id, mediaUrl;
        int polls;

        Job(String key, String id, String mediaUrl) {
            this.key = key;
            this.id = id;
            this.mediaUrl = mediaUrl;
        }
    }

    private static final Map<String, Job> JOBS = new HashMap<String, Job>(); // by job key

    private ConversionServer() {}

    static synchronized Http.Reply handle(Http.Request req) throws Exception {
        String p = req.path;
        if (p.equals("/cc/conversioncloud.php")) {
            Map<String, String> params = new HashMap<String, String>(req.query);
            params.putAll(req.form());
            return convert(params.containsKey("mediaurl") ? params.get("mediaurl") : "");
        }
        if (p.equals("/status/") || p.equals("/status")) {
            String id = req.param("id") != null ? req.param("id") : req.param("videoid");
            return status(JOBS.get(req.param("key")), id);
        }
        if (p.startsWith("/files/") && p.endsWith(".wav") && JOBS.containsKey(p.substring(7, p.length() - 4))) {
            return new Http.Reply(200, "audio/wav", WAV);
        }
        return notFound(p);
    }

    private static Http.Reply convert(String link) {
        JsonObject o = new JsonObject();
        Matcher m = YOUTUBE.matcher(link);
        if (m.find()) {
            String key = Http.randomKey(12);
            JOBS.put(key, new Job(key, m.group(1), link));
            o.addProperty("statusurl", "http://" + HOST + "/status/?id=" + m.group(1) + "&key=" + key);
        } else {
            o.addProperty("error", "Unsupported link: " + link);
        }
        return Http.Reply.text(200, "text/javascript; charset=utf-8", "(" + Http.GSON.toJson(o) + ")");
    }

    private static Http.Reply status(Job job, String id) throws Exception {
        if (job == null || !job.id.equals(id)) return notFound("job");
        job.polls++;
        String xml;
        if (job.polls <= 3) {
            xml = "<media><status step=\"converting\" percent=\"" + (job.polls - 1) * 50 + "\" info=\"Converting\"/></media>";
        } else {
            xml = "<media><status step=\"finished\" percent=\"100\" info=\"Done\"/>"
                    + "<filename>" + job.id + ".wav</filename>"
                    + "<filesize>" + String.format(Locale.US, "%.1f KB", WAV.length / 1024.0) + "</filesize>"
                    + "<mediaurl>" + URLEncoder.encode(job.mediaUrl, "UTF-8") + "</mediaurl>"
                    + "<downloadurl>" + HOST + "/files/" + job.key + ".wav</downloadurl></media>";
        }
        return Http.Reply.text(200, "text/xml; charset=utf-8", xml);
    }

    private static Http.Reply notFound(String what) {
        return Http.Reply.text(404, "text/plain; charset=utf-8", "Not found: " + what);
    }

    /** PCM WAV, mono, 8-bit unsigned: a sine tone of the given frequency and length. */
    static byte[] tone(int rate, double hz, double seconds) {
        int n = (int) (rate * seconds);
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        le(out, 36 + n, 4);
        for (char c : "WAVEfmt ".toCharArray()) out.write(c);
        le(out, 16, 4);       // fmt chunk size
        le(out, 1, 2);        // PCM
        le(out, 1, 2);        // channels
        le(out, rate, 4);     // sample rate
        le(out, rate, 4);     // byte rate
        le(out, 1, 2);        // block align
        le(out, 8, 2);        // bits per sample
        for (char c : "data".toCharArray()) out.write(c);
        le(out, n, 4);
        for (int i = 0; i < n; i++) out.write(128 + (int) Math.round(100 * Math.sin(2 * Math.PI * hz * i / rate)));
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(v >>> (8 * i));
    }
}
