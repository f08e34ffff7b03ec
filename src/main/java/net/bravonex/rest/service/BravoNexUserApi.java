/*
 * Declares the Retrofit endpoints for account and telemetry calls: a form-encoded token sign-in,
 * then sign-out, sign-up and JSON-body posts of location, transaction and push-registration
 * objects. Each method is asynchronous, returns void and reports through its Callback; apart from
 * sign-in, the result is delivered as a plain Object.
 */
package net.bravonex.rest.service;

import net.bravonex.rest.model.GcmObject;
import net.bravonex.rest.model.LocationObject;
import net.bravonex.rest.model.SignInResponse;
import net.bravonex.rest.model.TransactionObject;
import net.bravonex.rest.model.UserModel;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface BravoNexUserApi {

    /**
     * FormUrlEncoded is what lets these Field parameters go out as a url-encoded form body rather
     * than JSON.
     */
    @FormUrlEncoded
    @POST("/token")
    void signIn(@Field("grant_type") String grant_type, @Field("username") String username, @Field("password") String password,Callback<SignInResponse> response);

    @POST("/api/account/logout")
    void signOut(Callback<Object> response);

    @POST("/api/account")
    void signUp(@Body UserModel user, Callback<Object> response);

    @POST("/api/location")
    void location(@Body LocationObject location, Callback<Object> response);

    @POST("/api/transactions")
    void transaction(@Body TransactionObject transaction, Callback<Object> response);

    @POST("/api/pushNotificationRegistrations")
    void sendGcmToken(@Body GcmObject gcmToken, Callback<Object> response);
}
