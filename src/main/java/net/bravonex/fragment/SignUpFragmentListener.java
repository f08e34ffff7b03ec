/*
 * Declares no methods; SignUpFragment's onAttach only checks that the host implements it.
 */
package net.bravonex.fragment;

public interface SignUpFragmentListener {


}
