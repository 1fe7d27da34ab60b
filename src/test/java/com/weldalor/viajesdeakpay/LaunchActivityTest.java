/*
 * Checks the launch screen: the splash shows first, and after a delay the agency list dialog is
 * added under a fixed tag. When the activity is stopped during the splash, the dialog does not
 * appear while it is stopped but does once the activity is restarted and resumed.
 */
package com.weldalor.viajesdeakpay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldalor.viajesdeakpay.Contact.ShopListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LaunchActivityTest extends AppTestCase {

    @Test
    public void showsTheSplashThenOpensTheAgencyDialog() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        // The splash is the first child of the content view, and its first child is the title.
        ViewGroup splash = (ViewGroup) ((ViewGroup) launch.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Viajes de Akpay", ((TextView) splash.getChildAt(0)).getText().toString());
        // The dialog is not there when the activity has just been set up.
        assertNull(launch.getSupportFragmentManager().findFragmentByTag(""));

        // It appears only after the splash's delay, under the same tag as checked above.
        waitFor("the agency dialog", () -> launch.getSupportFragmentManager().findFragmentByTag("") != null);
        Fragment dialog = launch.getSupportFragmentManager().findFragmentByTag("");
        assertEquals(ShopListFragment.class, dialog.getClass());
        assertEquals("Elige tu agencia", text(dialog.getView(), R.id.tvTitle));
    }

    @Test
    public void opensTheAgencyDialogWhenTheUserComesBackAfterLeavingTheSplash() {
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        // Pauses, saves the state and stops the activity while the splash is still on, as when the
        // user leaves it.
        launch.pause().saveInstanceState(new Bundle()).stop();
        // The wait is in wall-clock time and ends a second and a half later, past the splash's
        // second.
        long end = System.currentTimeMillis() + 1500;
        waitFor("the splash's second", () -> System.currentTimeMillis() > end);
        // While the activity is stopped, the dialog is still not added.
        assertNull(launch.get().getSupportFragmentManager().findFragmentByTag(""));

        // Restarting and resuming must bring the dialog up.
        launch.restart().resume();
        waitFor("the agency dialog", () -> launch.get().getSupportFragmentManager().findFragmentByTag("") != null);
    }
}
