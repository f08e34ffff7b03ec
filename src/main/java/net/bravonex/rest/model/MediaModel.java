package net.bravonex.rest.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * XML answer of a conversion status URL. The file fields are present once the step is finished;
 * the download URL comes without a scheme.
 */
@Root(name = "media", strict = false)
public class MediaModel {

    /**
     * Status is required, so an answer without it fails to parse.
     */
    @Element(name = "status")
    private StatusModel status;

    @Element(name = "filename", required = false)
    private String fileName;

    /**
     * Kept as text, exactly as it appears in the XML.
     */
    @Element(name = "filesize", required = false)
    private String filesize;

    @Element(name = "mediaurl", required = false)
    private String mediaUrl;

    @Element(name = "downloadurl", required = false)
    private String downloadUrl;

    public StatusModel getStatus() {
        return status;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilesize() {
        return filesize;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
