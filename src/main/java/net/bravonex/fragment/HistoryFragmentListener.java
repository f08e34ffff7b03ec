/*
 * Declares no callbacks, so implementers add no methods.
 */
package net.bravonex.fragment;

public interface HistoryFragmentListener {

}
