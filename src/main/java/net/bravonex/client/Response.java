/*
 * Holds the reply for one request and turns it into newline-separated lines. The first line names
 * the Status, and that status decides which fields follow.
 */
package net.bravonex.client;

public class Response {
    public String requestURL;
    public Status status;
    public float progress = 0;
    /**
     * These placeholder strings are written out whenever a COMPLETED reply leaves the field unset.
     */
    public String downloadURL = "No URL";
    public String title = "No Title";
    public String description = "No Description";
    public String duration = "No Duration";
    public String thumbnail = "No Thumbnail";
    public String cause = "Unknown";

    public Response(Status s) {
        this.status = s;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The status must be non-null, because a switch on a null enum throws
        // NullPointerException.
        switch (status) {
            case DOWNLOADING:
                sb.append("DOWNLOADING\n");
                sb.append(requestURL + "\n");
                sb.append(progress + "\n");
                break;
            case CONVERTING:
                sb.append("CONVERTING\n");
                sb.append(requestURL + "\n");
                break;
            case COMPLETED:
                sb.append("COMPLETED\n");
                sb.append(requestURL + "\n");
                sb.append(downloadURL + "\n");
                sb.append(title + "\n");
                sb.append(description + "\n");
                sb.append(duration + "\n");
                sb.append(thumbnail + "\n");
                break;
            // ERROR writes only the cause. The requestURL is not included.
            case ERROR:
                sb.append("ERROR\n");
                sb.append(cause + "\n");
                break;
        }

        return sb.toString();
    }

}
