/*
 * Inflates the home screen and forwards taps on its sign-up and sign-in buttons to the hosting
 * activity through HomeFragmentListener. The fragment keeps no state of its own and does nothing
 * beyond this wiring.
 */
package net.bravonex.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.bravonex.R;

public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Sign-up and sign-in are the host's actions
        final HomeFragmentListener listener = (HomeFragmentListener) getActivity();
        // Both click handlers use the listener captured above, so the host activity must implement
        // HomeFragmentListener before this view is created.
        view.findViewById(R.id.btn_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.signUpPressed();
            }
        });
        view.findViewById(R.id.btn_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.signInPressed();
            }
        });
        return view;
    }
}
