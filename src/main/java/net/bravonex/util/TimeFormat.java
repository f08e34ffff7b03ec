/*
 * Converts between durations and display text: ISO 8601 "PT..." duration strings to milliseconds,
 * milliseconds to clock text, and view counts to short labels.
 */
package net.bravonex.util;

/**
 * Methods for formatting time
 */
public class TimeFormat {

    /**
     * Drops the first two characters, then reads hours, minutes and seconds in that order; a
     * missing unit adds nothing. E.g. "PT1H2M3S" gives 3600000 + 120000 + 3000 = 3723000 ms.
     */
    public static long parseDuration(String duration) {

        duration = duration.substring(2); // chop off PT

        long ms = 0;

        // 0: unit letter, 1: seconds per unit
        Object[][] units = new Object[][]{
                {"H", 60 * 60},
                {"M", 60},
                {"S", 1},};

        for (int i = 0; i < units.length; i++) {
            int index = duration.indexOf((String) units[i][0]);
            if (index != -1) {
                String value = duration.substring(0, index);
                ms += Integer.parseInt(value) * (int) units[i][1] * 1000;
                duration = duration.substring(value.length() + 1);
            }
        }

        return ms;
    }

    /**
     * Integer division truncates, so 1500000 gives "1M Views".
     */
    public static String formatViewCount(int viewCount) {

        if (viewCount >= 1000000000) {
            return viewCount / 1000000000 + "B Views";
        } else if (viewCount >= 1000000) {
            return viewCount / 1000000 + "M Views";
        } else if (viewCount >= 1000) {
            return viewCount / 1000 + "K Views";
        } else {
            return viewCount + " Views";
        }
    }

    /**
     * Hours appear only from one hour up and are not padded: 3723000 gives "1:02:03", while 59000
     * gives "00:59".
     */
    public static String formatDuration(long ms) {

        String time = "";

        long seconds = ms / 1000;

        if (seconds >= 3600) {
            long hours = seconds / 3600;
            time += hours + ":";
            seconds -= hours * 3600;
        }

        if (seconds >= 60) {
            long minutes = seconds / 60;
            if (minutes >= 10) {
                time += minutes + ":";
            } else {
                time += "0" + minutes + ":";
            }
            seconds -= minutes * 60;
        } else {
            time += "00:";
        }

        if (seconds >= 10) {
            time += seconds;
        } else {
            time += "0" + seconds;
        }

        return time;
    }

}
