package net.bravonex.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to a password grant: the bearer token and the time, in ms, until which the user is
 * verified as premium.
 */
public class SignInResponse {

    @SerializedName("access_token")
    private String accessToken;

    /**
     * Defaults to 0 when the key is missing. This matches the unset value in
     * SharedPreferencesUtil.
     */
    @SerializedName("userVerifiedDate")
    private long userVerifiedDate;

    public String getAccessToken() {
        return accessToken;
    }

    public long getUserVerifiedDate() {
        return userVerifiedDate;
    }
}
