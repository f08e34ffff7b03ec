/*
 * An immutable sign-up body holding six strings, all set in the constructor. It has no getters, so
 * a serializer must read the fields directly.
 */
package net.bravonex.rest.model;

/**
 * Sign-up body.
 */
public class UserModel {

    private String firstName;
    private String lastName;
    private String dateOfBirth;
    private String email;
    private String password;
    private String confirmPassword;

    public UserModel(String firstName, String lastName, String dateOfBirth, String email,
                     String password, String confirmPassword) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.dateOfBirth = dateOfBirth;
        this.email = email;
        this.password = password;
        this.confirmPassword = confirmPassword;
    }
}
