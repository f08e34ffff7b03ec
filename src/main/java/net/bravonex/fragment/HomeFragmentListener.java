/*
 * Callbacks that report presses of the sign-up and sign-in actions.
 */
package net.bravonex.fragment;

public interface HomeFragmentListener {

    void signUpPressed();

    void signInPressed();

}
