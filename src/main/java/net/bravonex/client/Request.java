/*
 * Builds a newline-separated request message: a fixed code line, then the URL, the quality clamped
 * to 0..9, the current timestamp, the video flag and the premium flag.
 */
package net.bravonex.client;

import java.sql.Timestamp;
import java.util.Date;

public class Request {
    public static final String code = "31168275dc";
    public String url;
    public int quality = 4;
    public int video = 0;
    public int premium = 0;

    public Request(String url, int quality, int premium) {
        this.url = url;
        if (quality < 0) quality = 0;
        // Example: quality 12 becomes 9, and -3 becomes 0.
        this.quality = (quality>9) ? 9 : quality;
        this.premium = premium;
    }

    @Override
    public String toString() {
        String s = "";
        s += url + "\n";
        s += quality + "\n";
        s += new Timestamp((new Date()).getTime()) + "\n";
        s += video + "\n";
        s += premium + "\n";

        return code + "\n" +
                s;


    }
}
