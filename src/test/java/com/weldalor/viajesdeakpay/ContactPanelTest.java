/*
 * Exercises the contact panel that opens over the offers pager, from the callback, call and
 * appointment options down to answers that arrive after it closes. Each test starts with
 * openPanel, which picks an agency, opens its first category's offers, taps the contact button and
 * clears the recorded requests, so later request checks see only what the panel sends. The panel
 * is looked up afresh on every call of panel(), and a null result means it is closed. The
 * favourite button is disabled while the panel is open and enabled again once it closes, and
 * assertPanelClosed relies on that.
 */
package com.weldalor.viajesdeakpay;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.weldalor.viajesdeakpay.Offers.OfferContactFragment;
import com.weldalor.viajesdeakpay.Offers.OffersActivity;
import com.weldalor.viajesdeakpay.Workers.Config;
import com.weldalor.viajesdeakpay.Workers.Network;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact panel over an offer. */
public class ContactPanelTest extends AppTestCase {

    /**
     * Set only by openPanel and read by panelAgain, panel and assertPanelClosed, so every test
     * must call openPanel before the other helpers.
     */
    private OffersActivity _offers;

    /** Opens the contact panel over the first offer of "Escapadas" (id 23) at the Alicante agency. */
    private View openPanel() {
        _offers = escapadas(chooseAgency("Viajes de Akpay Alicante Centro"));
        View panel = panelAgain();
        // The favourite button stays disabled for as long as the panel covers the offers;
        // assertPanelClosed later expects it enabled again.
        assertFalse(_offers.findViewById(R.id.favorite_button).isEnabled());
        // Drops the requests made while choosing the agency and loading the offers, so checks such
        // as requests.isEmpty() concern the panel alone.
        requests.clear();
        return panel;
    }

    /** Opens the contact panel again over the offers already shown. */
    private View panelAgain() {
        _offers.findViewById(R.id.contact_button).performClick();
        // The click does not add the fragment at once, so this waits until panel() finds one that
        // already has a view.
        waitFor("the contact panel", () -> panel() != null);
        return panel().getView();
    }

    private OfferContactFragment panel() {
        // The panel is a child fragment of the fragment in the offers container, so it is searched
        // in that fragment's child manager and not in the activity's.
        Fragment offers = _offers.getSupportFragmentManager().findFragmentById(R.id.offers_activity_container);
        for (Fragment f : offers.getChildFragmentManager().getFragments())
            if (f instanceof OfferContactFragment && f.getView() != null)
                return (OfferContactFragment) f;
        // A panel fragment that has lost its view counts as closed, which is what
        // assertPanelClosed waits for.
        return null;
    }

    private void assertPanelClosed() {
        waitFor("the panel to close", () -> panel() == null);
        assertTrue(_offers.findViewById(R.id.favorite_button).isEnabled());
    }

    /** Chooses an option of the panel, then lets its animation run. */
    private static void choose(View panel, int option, int shown) {
        panel.findViewById(option).performClick();
        // The option's fields appear through an animation, so the click alone does not make them
        // visible; the wait ends once the given view is VISIBLE.
        waitFor("the option's fields", () -> panel.findViewById(shown).getVisibility() == View.VISIBLE);
    }

    @Test
    public void asksToBeCalledBackAtTheSimNumber() {
        // The SIM number is given with a country prefix and spaces; the assertion below expects
        // the field to hold only the nine local digits.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+34 600 111 222");
        // The number is read into the field when the panel opens, so the permission must be
        // granted before openPanel.
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        View panel = openPanel();
        EditText phone = (EditText) panel.findViewById(R.id.phone_number);
        assertEquals("600111222", phone.getText().toString());

        choose(panel, R.id.callInButton, R.id.edit_container);
        panel.findViewById(R.id.continue_button).performClick();
        // The agency and offer ids come from the agency and category chosen in openPanel, and the
        // phone is sent exactly as the field holds it.
        waitForRequest("POST /solicitudes/", "\"oferta\":\"23\"", "\"agencia\":\"101\"", "\"tlf\":\"600111222\"");
        SweetAlertDialog done = waitForDialog();
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, done.getAlerType());
        assertEquals("Te llamaremos lo antes posible.", done.getContentText());
        confirm(done);

        assertPanelClosed();
        // A successful callback request also stores the phone in Config for later use.
        assertEquals("600111222", Config.instance().getUserPhoneNumber());
    }

    @Test
    public void sendsNothingWithoutAPhoneAndShowsTheServerRefusal() {
        View panel = openPanel();
        EditText phone = (EditText) panel.findViewById(R.id.phone_number);
        choose(panel, R.id.callInButton, R.id.edit_container);
        assertEquals("", phone.getText().toString());
        panel.findViewById(R.id.continue_button).performClick();
        // Lets a second of main-thread work run, so the empty-request check also covers anything
        // the click might post with a delay.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(requests.isEmpty());

        // A short, spaced number does go out; the request is sent and the error dialog that
        // follows shows the refusal text.
        phone.setText("12 34");
        panel.findViewById(R.id.continue_button).performClick();
        SweetAlertDialog refused = waitForDialog();
        assertEquals(SweetAlertDialog.ERROR_TYPE, refused.getAlerType());
        assertEquals("No se ha podido enviar. Inténtalo más tarde.", refused.getContentText());
    }

    @Test
    public void callsTheAgencyAndCountsTheCall() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        View panel = openPanel();
        panel.findViewById(R.id.callOutButton).performClick();

        // Calling out is recorded as a request with the phone set to -1, in place of a customer
        // number.
        waitForRequest("POST /solicitudes/", "\"oferta\":\"23\"", "\"agencia\":\"101\"", "\"tlf\":\"-1\"");
        // CALL_PHONE was granted above, so the call starts straight away instead of asking for the
        // permission.
        Intent call = shadowOf(_offers).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:965123456", call.getDataString());
        assertPanelClosed();
    }

    @Test
    public void warnsWhenCallingIsRefused() {
        View panel = openPanel();
        panel.findViewById(R.id.callOutButton).performClick();
        // getLastRequestedPermission is null until something is requested, so it is checked for
        // null before reading its first permission.
        waitFor("the call permission request", () -> shadowOf(_offers).getLastRequestedPermission() != null
                && shadowOf(_offers).getLastRequestedPermission().requestedPermissions[0].equals(android.Manifest.permission.CALL_PHONE));
        ShadowActivity.PermissionsRequest asked = shadowOf(_offers).getLastRequestedPermission();
        // Answers the recorded request by hand with its own request code, as the system would
        // after a denial.
        _offers.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(SweetAlertDialog.WARNING_TYPE, waitForDialog().getAlerType());
        // With the call refused nothing is posted, so the call request is sent only when the call
        // goes ahead.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void booksAnAppointmentOnAFreeDate() {
        View panel = openPanel();
        // Sending before choosing a date, with empty fields, only shows the dialog asking to fill
        // them in.
        panel.findViewById(R.id.send_button).performClick();
        assertEquals("Por favor, rellene los campos.", waitForDialog().getContentText());
        confirm(waitForDialog());

        choose(panel, R.id.appointment, R.id.appointmentContainer);
        Spinner dates = (Spinner) panel.findViewById(R.id.spinner);
        waitFor("the free dates", () -> dates.getAdapter() != null);
        // The three free dates come from the server; the items show day/month/year and
        // hour:minute, while the request below sends year-month-day and hour:minute:second.
        assertEquals(3, dates.getAdapter().getCount());
        assertEquals("14/12/2026 10:00", dates.getAdapter().getItem(0).toString());
        // Picks the second free date, so the request and the confirmation carry its time and not
        // the first one's.
        dates.setSelection(1);
        ((EditText) panel.findViewById(R.id.email_App)).setText("ana@example.com");
        ((EditText) panel.findViewById(R.id.phone_numberApp)).setText("600 111 222");
        panel.findViewById(R.id.send_button).performClick();

        // The phone typed with spaces is sent with them removed.
        waitForRequest("POST /citas/", "\"agencia\":\"101\"", "\"oferta\":\"23\"", "\"fechacita\":\"2026-12-14 12:00:00\"",
                "\"mailcliente\":\"ana@example.com\"", "\"tlfcliente\":\"600111222\"");
        SweetAlertDialog booked = waitForDialog();
        assertEquals("Tu cita queda reservada para el 14/12/2026 12:00", booked.getContentText());
        confirm(booked);
        assertPanelClosed();

        View again = panelAgain();
        choose(again, R.id.appointment, R.id.appointmentContainer);
        Spinner left = (Spinner) again.findViewById(R.id.spinner);
        waitFor("the free dates", () -> left.getAdapter() != null);
        // The slot just booked is no longer offered, so the three dates drop to two.
        assertEquals(2, left.getAdapter().getCount());
        // Booking also stores the email given in Config.
        assertEquals("ana@example.com", Config.instance().getUserEmail());
    }

    @Test
    public void refusesADateBookedMeanwhile() {
        View panel = openPanel();
        choose(panel, R.id.appointment, R.id.appointmentContainer);
        Spinner dates = (Spinner) panel.findViewById(R.id.spinner);
        waitFor("the free dates", () -> dates.getAdapter() != null);
        // Books the first shown date for another offer through Network directly while the panel
        // still lists it, so the panel's own booking of that date, still selected by default,
        // reaches a slot already taken.
        Network.instance().sendCita("1", "2026-12-14 10:00:00", (success, data) -> assertTrue(success));
        // Waits for that booking to be sent, so it reaches the server before the panel's request.
        waitForRequest("POST /citas/", "\"oferta\":\"1\"");
        ((EditText) panel.findViewById(R.id.email_App)).setText("ana@example.com");
        ((EditText) panel.findViewById(R.id.phone_numberApp)).setText("600111222");
        panel.findViewById(R.id.send_button).performClick();

        assertEquals(SweetAlertDialog.ERROR_TYPE, waitForDialog().getAlerType());
    }

    /** Closes the panel before the stand-in, held until then, answers the request with these parts. */
    private void closeBeforeTheAnswer(View panel, String... request) throws Exception {
        // The answer is still held, so the panel closes first and the request is released only
        // after that.
        panel.findViewById(R.id.close_button).performClick();
        assertPanelClosed();
        releaseApi(request);
    }

    @Test
    public void ignoresTheAnswersThatArriveOnceThePanelIsClosed() throws Exception {
        View panel = openPanel();
        // Held before the appointment option is chosen, so the request for the free dates is the
        // one kept back.
        holdApi();
        choose(panel, R.id.appointment, R.id.appointmentContainer);
        // The free dates arrive after the panel has closed.
        closeBeforeTheAnswer(panel, "GET /citas/");

        // Reopening must still work and load the dates normally after the late answer.
        View booking = panelAgain();
        choose(booking, R.id.appointment, R.id.appointmentContainer);
        waitFor("the free dates", () -> ((Spinner) booking.findViewById(R.id.spinner)).getAdapter() != null);
        ((EditText) booking.findViewById(R.id.email_App)).setText("ana@example.com");
        ((EditText) booking.findViewById(R.id.phone_numberApp)).setText("600111222");
        // Held again just before sending, so the booking's answer is the one that arrives late.
        holdApi();
        booking.findViewById(R.id.send_button).performClick();
        closeBeforeTheAnswer(booking, "POST /citas/");

        View callMe = panelAgain();
        choose(callMe, R.id.callInButton, R.id.edit_container);
        ((EditText) callMe.findViewById(R.id.phone_number)).setText("600111222");
        holdApi();
        callMe.findViewById(R.id.continue_button).performClick();
        closeBeforeTheAnswer(callMe, "POST /solicitudes/");
        // None of the late answers showed a result dialog, so the latest dialog is not a
        // SweetAlertDialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
    }

    @Test
    public void theCloseButtonClosesThePanel() {
        // The close button alone closes the panel and enables the favourite button again.
        openPanel().findViewById(R.id.close_button).performClick();
        assertPanelClosed();
    }
}
