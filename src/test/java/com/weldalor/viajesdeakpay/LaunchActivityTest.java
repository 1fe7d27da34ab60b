package com.weldalor.viajesdeakpay;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldalor.viajesdeakpay.Contact.ShopListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LaunchActivityTest extends AppTestCase {

    @Test
    public void showsTheSplashThenOpensTheAgencyDialog() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        ViewGroup splash = (ViewGroup) ((ViewGroup) launch.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Viajes de Akpay", ((TextView) splash.getChildAt(0)).getText().toString());
        assertNull(launch.getSupportFragmentManager().findFragmentByTag(""));

        waitFor("the agency dialog", () -> launch.getSupportFragmentManager().findFragmentByTag("") != null);
        Fragment dialog = launch.getSupportFragmentManager().findFragmentByTag("");
        assertEquals(ShopListFragment.class, dialog.getClass());
        assertEquals("Elige tu agencia", text(dialog.getView(), R.id.tvTitle));
    }
}
