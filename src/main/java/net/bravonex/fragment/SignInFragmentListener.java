/*
 * Activities hosting SignInFragment must implement this, or onAttach throws.
 */
package net.bravonex.fragment;

public interface SignInFragmentListener {

    void btnSignUpPressed();
}
