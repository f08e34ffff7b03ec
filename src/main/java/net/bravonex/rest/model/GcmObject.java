package net.bravonex.rest.model;

/**
 * Body of a push registration: the platform and its registration token.
 */
public class GcmObject {

    /**
     * Gson writes fields by name, so renaming a field renames the JSON key.
     */
    private String platform;
    private String registrationId;

    public GcmObject(String platform, String registrationId) {
        this.platform = platform;
        this.registrationId = registrationId;
    }
}
