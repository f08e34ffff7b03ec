/*
 * Base activity that subclasses extend for setup through onCreation, fragment transactions on the
 * support fragment manager and optional back-key handling. Fragments put on the back stack use
 * their tag as the entry name, which lets getCurrentFragment find the top fragment again by that
 * name. When overrideBack is on, pressing back with an empty back stack opens a yes/no exit dialog
 * instead of closing the activity at once.
 */
package net.bravonex.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import net.bravonex.R;
import net.bravonex.custom.TwoButtonDialog;
import net.bravonex.custom.TwoButtonDialogListener;

public class BaseActivity extends AppCompatActivity {
    private boolean overrideBack = false; // false = default behaviour

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // refreshed is true when the activity is being recreated from saved state, so subclasses
        // can skip first-time setup.
        onCreation(savedInstanceState, savedInstanceState != null);

    }

    // override in sub class
    protected void onCreation(Bundle savedInstanceState, boolean refreshed) {
    }

    // Getters
    public boolean isOverrideBack() {
        return overrideBack;
    }

    // Setters
    public void setOverrideBack(boolean overrideBack) {
        this.overrideBack = overrideBack;
    }

    // Fragment Methods
    protected void replaceFragment(final Fragment addFragment,
                                   final String tag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        // No container id is given, so the fragment is added without a view of its own and nothing
        // is replaced.
        fragmentTransaction.add(addFragment, tag);
        fragmentTransaction.commit();
    }

    protected void replaceFragment(final Fragment addFragment,
                                   final String tag, boolean addToStack) {
        // Uses the activity's root content view as the container.
        replaceFragment(android.R.id.content, addFragment, tag, addToStack);
    }

    protected void replaceFragment(final int resID, final Fragment addFragment,
                                   final String tag, boolean addToStack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.replace(resID, addFragment, tag);
        if (addToStack) {
            // The entry is named by the tag; getCurrentFragment and clearFragmentsBackStack(tag)
            // depend on that name matching the fragment's tag.
            fragmentTransaction.addToBackStack(tag);
        }
        fragmentTransaction.commit();
    }

    // Removes the fragment without adding to the back stack.
    protected void removeFragment(final Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.remove(fragment);
        // commit schedules the change on the main thread, so the fragment may still be found right
        // after this call.
        fragmentTransaction.commit();
    }

    protected void detachFragment(final String fragTag) {
        Fragment fragment = getFragment(fragTag);
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.detach(fragment);
            fragmentTransaction.commit();
        }
    }

    protected void attachFragment(final String fragTag) {
        Fragment fragment = getFragment(fragTag);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.attach(fragment);
        fragmentTransaction.commit();
    }

    protected Fragment getFragment(final String fragTag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return fragmentManager.findFragmentByTag(fragTag);
    }

    protected Fragment getCurrentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment;
        int bStackCount = getBackStackSize();
        if (bStackCount == 0) {
            return null;
        }
        // The top entry's name is looked up as a fragment tag, so this only finds fragments added
        // with addToStack true through replaceFragment.
        String fragTag = fragmentManager.getBackStackEntryAt(bStackCount - 1).getName();
        fragment = getFragment(fragTag);
        return fragment;
    }

    protected void refreshCurrentFragment() {

        Fragment frg = getCurrentFragment();
        if (frg != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.detach(frg);
            // Detaching and attaching in one transaction tears down and rebuilds the fragment's
            // view while keeping the instance.
            ft.attach(frg);
            ft.commit();
        }
    }

    protected void clearFragmentsBackStackInclusive(final String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment tagFragment = getFragment(tag);
        // The pop happens only when a fragment with this tag currently exists.
        if (tagFragment != null) {
            // Inclusive pops the named entry and everything above it.
            fragmentManager.popBackStack(tag,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    protected void clearFragmentsBackStack(final String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment tagFragment = getFragment(tag);
        if (tagFragment != null) {
            // Flag 0 pops only the entries above the named one and keeps it.
            fragmentManager.popBackStack(tag, 0);
        }
    }

    protected void clearFragmentsBackStack() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            return;
        }
        int rootFragment = getSupportFragmentManager().getBackStackEntryAt(0)
                .getId();
        // Popping the very first entry inclusively empties the whole back stack.
        getSupportFragmentManager().popBackStack(rootFragment,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    protected int getBackStackSize() {
        return getSupportFragmentManager().getBackStackEntryCount();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With overrideBack off, every key, back included, goes straight to the default handling.
        if (!overrideBack) {
            return super.onKeyDown(keyCode, event); // use default
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When handleBackButton returns false the key falls through to the default, which pops
            // the back stack or closes the activity.
            if (handleBackButton()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    protected boolean handleBackButton() {
        if (getBackStackSize() == 0) {
            // Only with an empty back stack is the exit dialog shown and the key consumed.
            askForExit();
            return true;
        }
        return false;
    }

    protected void askForExit() {
        final TwoButtonDialog tbd = new TwoButtonDialog(this,
                getString(R.string.exit),
                getString(R.string.exit_message),
                getString(R.string.yes),
                getString(R.string.no));

        tbd.setListener(new TwoButtonDialogListener() {
            @Override
            public void positiveButton(TwoButtonDialog dialog) {
                // finish is only requested here, so cancelling the dialog afterwards still runs
                // before the activity goes away.
                finish();
                dialog.cancel();
            }

            @Override
            public void negativeButton(TwoButtonDialog dialog) {
                dialog.cancel();
            }

            @Override
            public void onCancel(TwoButtonDialog dialog) {
            }
        });
        tbd.show();
    }
}
