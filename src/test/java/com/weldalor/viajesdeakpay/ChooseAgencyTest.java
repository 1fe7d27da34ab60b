/*
 * Checks the agency choice at launch. It covers how the app queries the test API server with the
 * device position or default coordinates, lists agencies by distance, takes a lone agency at once,
 * warns when there is none, and stores the choice in Config. Each test starts LaunchActivity
 * through Robolectric. It reads the result from the agency dialog, the next started activity or
 * Config.instance().
 */
package com.weldalor.viajesdeakpay;

import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.weldalor.viajesdeakpay.Workers.Config;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing an agency at start. */
public class ChooseAgencyTest extends AppTestCase {

    /**
     * Taps the row before reading it. Tapping also scrolls the row into view, so its view holder
     * exists.
     */
    private static String row(RecyclerView list, int position, int id) {
        tapRow(list, position);
        return text(list.findViewHolderForAdapterPosition(position).itemView, id);
    }

    @Test
    public void listsTheNearestAgenciesFirstWithTheirDistanceAndKeepsThePickedOne() {
        deviceAt(38.27, -0.70); // Elche
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        DialogFragment dialog = waitForShopList(launch.getSupportFragmentManager());
        // The position is sent with six decimals.
        assertTrue(requests.get(0).startsWith("GET /agencias/?") && requests.get(0).contains("lat=38.270000"));

        RecyclerView list = (RecyclerView) dialog.getView().findViewById(R.id.shop_list);
        View continueButton = dialog.getView().findViewById(R.id.continue_button);
        assertEquals(3, list.getAdapter().getItemCount());
        // The continue button stays hidden until a row is tapped.
        assertEquals(View.INVISIBLE, continueButton.getVisibility());
        assertEquals("Viajes de Akpay Elche", row(list, 0, R.id.tvTitle));
        // The distance is shown with one decimal, followed by km.
        assertEquals("0.4 km", row(list, 0, R.id.tvDistance));
        assertEquals("C/ Reina Victoria, 5\n03201 - Elche (Alicante)", row(list, 0, R.id.tvAddress));
        assertEquals("Viajes de Akpay Alicante Centro", row(list, 1, R.id.tvTitle));
        assertEquals("Viajes de Akpay Benidorm", row(list, 2, R.id.tvTitle));

        tapRow(list, 1);
        assertEquals(View.VISIBLE, continueButton.getVisibility());
        continueButton.performClick();

        nextActivity(MainActivity.class);
        // esUnGrupo is true after a choice from a list of several agencies.
        // takesTheOnlyAgencyAtOnce checks that it is false for a lone agency.
        assertEquals("101", Config.instance().getFavoriteShopId());
        assertTrue(Config.instance().esUnGrupo());
    }

    @Test
    public void usesTheDefaultCoordinatesWithoutDistanceWhenTheLocationIsRefused() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor("the location request", () -> shadowOf(launch).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(launch).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        // Answers the permission request with a refusal, as a user tapping deny would.
        launch.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        RecyclerView list = (RecyclerView) waitForShopList(launch.getSupportFragmentManager()).getView().findViewById(R.id.shop_list);
        // Either parameter order is accepted; these are the coordinates used when no location is
        // available.
        assertTrue(requests.get(0).contains("lat=38.345200&lng=-0.481000") || requests.get(0).contains("lng=-0.481000&lat=38.345200"));
        assertEquals("Viajes de Akpay Alicante Centro", row(list, 0, R.id.tvTitle));
        // Without a position, no distance is shown.
        assertEquals("", row(list, 0, R.id.tvDistance));
    }

    @Test
    public void takesTheOnlyAgencyAtOnce() {
        onlyAgencyAt(39.47, -0.38); // Valencia

        assertEquals("201", Config.instance().getFavoriteShopId());
        assertFalse(Config.instance().esUnGrupo());
    }

    @Test
    public void warnsWhenNoAgencyIsNear() {
        deviceAt(37.39, -5.98); // Sevilla
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        SweetAlertDialog warning = waitForDialog();
        assertEquals(SweetAlertDialog.WARNING_TYPE, warning.getAlerType());
        assertEquals("No se han encontrado datos. Inténtalo más tarde.", warning.getContentText());
        assertNull(shadowOf(app()).getNextStartedActivity());
        confirm(warning);
        // After the warning is confirmed, the agency dialog is gone.
        assertNull(launch.getSupportFragmentManager().findFragmentByTag(""));
    }

    @Test
    public void takesTheAgencyAfterTheScreenTurnsWhileTheAgenciesLoad() throws Exception {
        deviceAt(39.47, -0.38); // Valencia
        // The server is held, so the agency request is still open when the activity is recreated,
        // as on rotation. Once the request is answered, the new activity must still take the lone
        // agency.
        holdApi();
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        waitFor("the agency dialog", () -> launch.get().getSupportFragmentManager().findFragmentByTag("") != null);
        launch.recreate();
        releaseApi("GET /agencias/");

        nextActivity(MainActivity.class);
        assertEquals("201", Config.instance().getFavoriteShopId());
    }
}
