/*
 * Drives the main screen on a simulated device to check two flows. The first is the intro
 * slideshow that opens over the main screen and closes back to it by skip or by paging through to
 * done. The second is the back key, which first pops the sign-in fragment and asks for exit
 * confirmation only at the root. Screens, fragments and dialogs appear asynchronously, so the
 * tests poll the device with runUntil or let fixed time pass before asserting.
 */
package net.bravonex;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import net.bravonex.activity.BravonexIntro;
import net.bravonex.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroAndExitTest {
    /**
     * Wait limit in milliseconds passed to every runUntil call in this class.
     */
    private static final int T = 20000;
    private final Device device = new Device();

    @Test
    public void introShowsSlidesAndSkipOrDoneCloseIt() {
        device.launch(MainActivity.class, new Intent());
        // The main screen opens the intro itself, so the test waits for it to be the top activity
        // before casting.
        device.runUntil(T, () -> device.top() instanceof BravonexIntro);
        BravonexIntro intro = (BravonexIntro) device.top();
        assertEquals(6, intro.getSlides().size());
        TextView title = (TextView) intro.getSlides().get(0).getView().findViewById(com.github.paolorotolo.appintro.R.id.title);
        assertEquals("Welcome to BravoNex", title.getText().toString());
        assertTrue(title.isShown());
        intro.findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();
        device.runUntil(T, () -> device.top() instanceof MainActivity);

        BravonexIntro again = device.launch(BravonexIntro.class, new Intent());
        View done = again.findViewById(com.github.paolorotolo.appintro.R.id.done);
        // Five next clicks move the pager from the first of six slides to the last, where done is
        // expected to become visible; the 50 ms run after each click lets the page change settle.
        for (int i = 0; i < 5; i++) {
            again.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
            device.run(50);
        }
        device.runUntil(T, () -> done.getVisibility() == View.VISIBLE);
        done.performClick();
        device.runUntil(T, () -> device.top() instanceof MainActivity);
    }

    @Test
    public void backPopsSignInThenAsksToExitAtRoot() {
        MainActivity main = device.launch(MainActivity.class, new Intent());
        main.findViewById(R.id.btn_sign_in).performClick();
        // A back stack count of one means the sign-in transaction has been committed, so the next
        // back press has a fragment to pop.
        device.runUntil(T, () -> main.getSupportFragmentManager().getBackStackEntryCount() == 1);
        back(main);
        device.runUntil(T, () -> main.getSupportFragmentManager().findFragmentByTag("signIn") == null);
        // No dialog yet shows that the first back press only popped the fragment and did not reach
        // the exit prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AlertDialog dialog = askToExit(main);
        assertEquals("EXIT", shadowOf(dialog).getTitle().toString());
        assertEquals("Do you want to exit?", shadowOf(dialog).getMessage().toString());
        // Negative dismisses the prompt but leaves the activity running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        device.run(100);
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        // A new prompt is needed because the previous dialog was dismissed.
        askToExit(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.runUntil(T, main::isFinishing);
    }

    /**
     * Presses back at the root, lets 50 ms pass so the dialog can show, then asserts the latest
     * AlertDialog is showing and returns it; callers must have emptied the fragment back stack
     * first.
     */
    private AlertDialog askToExit(MainActivity main) {
        back(main);
        device.run(50);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Sends a down event then an up event so the activity sees one complete back press.
     */
    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
