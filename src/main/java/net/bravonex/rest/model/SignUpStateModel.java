/*
 * Holds lists of messages for each field. It has no setters, and its only constructor reads a
 * Parcel, so instances come from deserialization or a parcel. Parcelable lets it be put into a
 * Bundle or Intent.
 */
package net.bravonex.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Per-field validation messages of a rejected request; a field without messages stays null.
 */
public class SignUpStateModel implements Parcelable {

    private List<String> username;
    private List<String> request;
    private List<String> firstName;
    private List<String> lastName;
    private List<String> email;
    private List<String> password;
    private List<String> confirmPassword;
    private List<String> registrationId;

    public List<String> getUsername() {
        return username;
    }

    public List<String> getRequest() {
        return request;
    }

    public List<String> getFirstName() {
        return firstName;
    }

    public List<String> getLastName() {
        return lastName;
    }

    public List<String> getEmail() {
        return email;
    }

    public List<String> getPassword() {
        return password;
    }

    public List<String> getConfirmPassword() {
        return confirmPassword;
    }

    public List<String> getRegistrationId() {
        return registrationId;
    }

    @Override
    public int describeContents() {
        // 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeStringList writes a marker for a null list, and createStringArrayList turns that
        // marker back into null. A field without messages therefore stays null after the round
        // trip instead of becoming an empty list.
        out.writeStringList(username);
        out.writeStringList(request);
        out.writeStringList(firstName);
        out.writeStringList(lastName);
        out.writeStringList(email);
        out.writeStringList(password);
        out.writeStringList(confirmPassword);
        out.writeStringList(registrationId);
    }

    /**
     * The lists must be read in the same order writeToParcel wrote them. If one field moves, every
     * later field gets the wrong messages.
     */
    protected SignUpStateModel(Parcel in) {
        username = in.createStringArrayList();
        request = in.createStringArrayList();
        firstName = in.createStringArrayList();
        lastName = in.createStringArrayList();
        email = in.createStringArrayList();
        password = in.createStringArrayList();
        confirmPassword = in.createStringArrayList();
        registrationId = in.createStringArrayList();
    }

    /**
     * Parcelable requires this field to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<SignUpStateModel> CREATOR = new Parcelable.Creator<SignUpStateModel>() {
        @Override
        public SignUpStateModel createFromParcel(Parcel in) {
            return new SignUpStateModel(in);
        }

        @Override
        public SignUpStateModel[] newArray(int size) {
            return new SignUpStateModel[size];
        }
    };
}
