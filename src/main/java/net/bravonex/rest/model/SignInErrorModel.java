package net.bravonex.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * Error body of a rejected password grant.
 */
public class SignInErrorModel {

    /**
     * Maps the snake_case key. Null when the body lacks it.
     */
    @SerializedName("error_description")
    private String errorDescription;

    public String getErrorDescription() {
        return errorDescription;
    }
}
