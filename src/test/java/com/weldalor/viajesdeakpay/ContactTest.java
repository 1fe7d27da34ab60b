/*
 * Covers the agency's contact screen, the agency change, the side menu and how the main screen is
 * rebuilt after a turn. contact() opens the third side-menu option and waits until the map shows
 * its markers, which map() reads back as text. started() takes the next activity the screen
 * launched and checks its action, so successive calls go through the launched intents in order.
 * The tests check the agency details, the call, mail, guide and social links, switching to another
 * agency of the group, and which screens show the offer buttons.
 */
package com.weldalor.viajesdeakpay;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldalor.viajesdeakpay.Categories.CategoriesFragment;
import com.weldalor.viajesdeakpay.Contact.ContactFragment;
import com.weldalor.viajesdeakpay.Offers.OffersFragment;
import com.weldalor.viajesdeakpay.Workers.Config;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The agency's contact screen, the agency change and the side menu. */
public class ContactTest extends AppTestCase {

    private static ContactFragment contact(MainActivity main) {
        // Option 2 of the side menu is the contact screen, as the test on the side menu also
        // asserts.
        option(main, 2);
        ContactFragment contact = (ContactFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The map fills in after the screen opens, so this waits until it lists at least one
        // marker.
        waitFor("the map", () -> map(contact.getView()).length() > 0);
        return contact;
    }

    /** The map stand-in's view: the markers on it. */
    private static String map(View screen) {
        // The map shows its markers as text in its first child: each marker's title and address,
        // each followed by a newline.
        return ((TextView) ((ViewGroup) screen.findViewById(R.id.mapContainer)).getChildAt(0)).getText().toString();
    }

    private static Intent started(MainActivity main, String action) {
        // Taking an intent removes it, so each call checks the next activity launched after the
        // previous one.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(action, next.getAction());
        return next;
    }

    @Test
    public void showsTheAgencyAndCallsWritesOrGuidesToIt() {
        // The device position is set before the screen opens, so the guide link can include it as
        // the start point.
        deviceAt(38.35, -0.48);
        shadowOf(app()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        MainActivity main = chooseAgency("Viajes de Akpay Alicante Centro");
        View screen = contact(main).getView();

        assertEquals("Viajes de Akpay Alicante Centro\nAv. Maisonnave, 12\n", map(screen));
        assertEquals("Viajes de Akpay Alicante Centro", text(screen, R.id.shop_name));
        assertEquals("Av. Maisonnave, 12\n03003 - Alicante", text(screen, R.id.shop_address));
        assertEquals("alicante@viajesdeakpay.example", text(screen, R.id.shop_email));
        // This agency has no Twitter link, so both its button and its label are gone.
        assertEquals(View.GONE, screen.findViewById(R.id.tw_button).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tw_label).getVisibility());

        screen.findViewById(R.id.shop_phone).performClick();
        // Tapping the phone only asks for confirmation; the call starts after the dialog is
        // confirmed.
        assertEquals("¿Quieres llamar al 965123456?", waitForDialog().getContentText());
        confirm(waitForDialog());
        assertEquals("tel:965123456", started(main, Intent.ACTION_CALL).getDataString());
        // A call from the contact screen is recorded with offer -1, since no offer is involved,
        // and phone -1.
        waitForRequest("POST /solicitudes/", "\"oferta\":\"-1\"", "\"agencia\":\"101\"", "\"tlf\":\"-1\"");

        screen.findViewById(R.id.shop_email).performClick();
        confirm(waitForDialog());
        // The mail is sent through a chooser, whose wrapped intent holds the agency's address.
        Intent mail = started(main, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("alicante@viajesdeakpay.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        screen.findViewById(R.id.btnGuide).performClick();
        // The start point is the device position set above and the destination is the agency's
        // coordinates.
        assertEquals("http://maps.google.com/maps?saddr=38.35,-0.48&daddr=38.3452,-0.49",
                started(main, Intent.ACTION_VIEW).getDataString());

        screen.findViewById(R.id.fb_button).performClick();
        assertEquals("https://www.facebook.com/viajesdeakpay.alicante", started(main, Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void guidesFromTheDevicePositionOnceTheLocationIsAllowed() {
        MainActivity main = chooseAgency("Viajes de Akpay Alicante Centro");
        // With location denied, the guide link is built with the destination only.
        shadowOf(app()).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        View screen = contact(main).getView();
        screen.findViewById(R.id.btnGuide).performClick();
        assertEquals("http://maps.google.com/maps?daddr=38.3452,-0.49", started(main, Intent.ACTION_VIEW).getDataString());

        // The guide tap asked for the location; granting it below uses that request's own code.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The device position is set before the grant, so the location read after it is this one.
        deviceAt(38.35, -0.48);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs the work posted by the grant, so the next guide tap already knows the position.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btnGuide).performClick();
        assertEquals("http://maps.google.com/maps?saddr=38.35,-0.48&daddr=38.3452,-0.49",
                started(main, Intent.ACTION_VIEW).getDataString());
        // The map's markers are the same after the location is granted.
        assertEquals("Viajes de Akpay Alicante Centro\nAv. Maisonnave, 12\n", map(screen));
    }

    @Test
    public void theTwitterIconFollowsTheTwitterLinkWhenItsWordIsTapped() {
        View screen = contact(chooseAgency("Viajes de Akpay Elche")).getView();

        assertEquals(View.GONE, screen.findViewById(R.id.fb_button).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.fb_label).getVisibility());
        // Tapping the label, not the icon, opens the Twitter link.
        tap(screen.findViewById(R.id.tw_label), SystemClock.uptimeMillis());
        assertEquals("https://twitter.com/akpay_elche", shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void changesTheAgencyOfAGroup() throws Exception {
        MainActivity main = chooseAgency("Viajes de Akpay Alicante Centro");
        ContactFragment contact = contact(main);
        TextView change = (TextView) contact.getView().findViewById(R.id.change_shop_button);
        // The change button first offers to see more agencies.
        assertEquals("más agencias", change.getText().toString());

        change.performClick();
        // The list of the group's agencies opens in the contact fragment's child manager.
        DialogFragment others = waitForShopList(contact.getChildFragmentManager());
        RecyclerView rows = (RecyclerView) others.getView().findViewById(R.id.shop_list);
        // Picks the third row of the list.
        tapRow(rows, 2);
        others.getView().findViewById(R.id.continue_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("Viajes de Akpay Benidorm", text(contact.getView(), R.id.shop_name));
        // After switching, the button offers to keep the agency shown; tapping it saves its id as
        // the favourite shop and restores the first label.
        assertEquals("seleccionar esta agencia", change.getText().toString());
        change.performClick();
        assertEquals("más agencias", change.getText().toString());
        assertEquals("103", Config.instance().getFavoriteShopId());
    }

    @Test
    public void aSingleAgencyHasNoOthersToChoose() {
        // Only one agency is found near this position.
        View screen = contact(onlyAgencyAt(39.47, -0.38)).getView(); // Valencia

        // The change button is INVISIBLE rather than GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.change_shop_button).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tw_button).getVisibility());
    }

    @Test
    public void theSideMenuSwitchesScreensAndTheOfferButtonsShowOnlyOverFavourites() throws Exception {
        MainActivity main = chooseAgency("Viajes de Akpay Alicante Centro");
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View offerButtons = main.findViewById(R.id.main_activity_fav_buttons_linear);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof CategoriesFragment);
        // Back on the categories screen opens the side menu, which the wait below checks.
        main.onBackPressed();
        View window = drawer.getRootView();
        // The bitmap has the window's size, so drawing into it renders the whole window.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        waitFor("the drawer to open", () -> {
            window.draw(new Canvas(screen)); // the screen's frames, that move the drawer
            return drawer.isDrawerOpen(Gravity.START);
        });

        // Saves a favourite first so that the favourites option opens an offers screen and not the
        // empty-list dialog.
        Config.instance().saveFavorite(new JSONObject("{\"id\":\"5\",\"titulo\":\"Crucero Baleares, 5 noches\",\"fax\":\"http://127.0.0.1:8765/img/oferta5.png\"}"));
        option(main, 1);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof OffersFragment);
        // The offer buttons show only while the favourites screen is in front.
        assertEquals(View.VISIBLE, offerButtons.getVisibility());

        option(main, 2);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof ContactFragment);
        assertEquals(View.GONE, offerButtons.getVisibility());
        // Going from favourites back to the categories hides the buttons again.
        option(main, 1);
        option(main, 0);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof CategoriesFragment);
        assertEquals(View.GONE, offerButtons.getVisibility());
    }

    @Test
    public void aTurnedScreenOpensOnTheCategories() {
        MainActivity main = chooseAgency("Viajes de Akpay Alicante Centro");
        option(main, 2);
        // recreate builds a new activity, so the one resumed afterwards is found among the resumed
        // activities, leaving out the old instance.
        main.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        MainActivity turned = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .stream().filter(a -> a instanceof MainActivity && a != main).findFirst().get();
        // The rebuilt screen shows the categories and not the contact screen it was on.
        assertEquals(3, categories(turned).getAdapter().getItemCount());
        assertEquals(View.GONE, turned.findViewById(R.id.main_activity_fav_buttons_linear).getVisibility());
    }
}
