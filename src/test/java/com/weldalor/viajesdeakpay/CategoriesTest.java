/*
 * Drives the app through the category grid of a chosen agency and checks what the test API server
 * was asked and which screen or warning follows. Each test picks an agency by name or by device
 * location, then taps grid or range rows. offersShown and assertNoOffersWarning read the outcome
 * from the next started activity or the latest dialog. Index 1 of requests is the category query
 * that follows the agency request.
 */
package com.weldalor.viajesdeakpay;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.weldalor.viajesdeakpay.Categories.RangesActivity;
import com.weldalor.viajesdeakpay.Offers.OffersActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The categories, a category's offers and its price ranges. */
public class CategoriesTest extends AppTestCase {

    /**
     * Reads the offers handed to OffersActivity from the JSON text in its "data" extra. It fails
     * unless that activity was the next one started.
     */
    private static JSONArray offersShown() throws Exception {
        return new JSONArray(nextActivity(OffersActivity.class).getIntent().getStringExtra("data"));
    }

    private static void assertNoOffersWarning() {
        SweetAlertDialog warning = waitForDialog();
        assertEquals("Ofertas", warning.getTitleText());
        assertEquals("No hay ofertas disponibles en este momento.", warning.getContentText());
        // No activity may follow the warning; the app must stop at the dialog.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void showsTheCategoriesOfTheAgencyProvince() {
        RecyclerView grid = categories(chooseAgency("Viajes de Akpay Alicante Centro"));

        // The trailing space is the empty body in the logged request line.
        assertEquals("GET /items/?provincia=3 ", requests.get(1));
        assertEquals(3, grid.getAdapter().getItemCount());
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) grid.getLayoutManager()).getSpanSizeLookup();
        // The first category takes two spans and the following ones take one each.
        assertEquals(2, spans.getSpanSize(0));
        assertEquals(1, spans.getSpanSize(1));
        View cruceros = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Cruceros", text(cruceros, R.id.title));
        assertEquals("22", text(cruceros, R.id.count));
        assertEquals("Escapadas", text(grid.findViewHolderForAdapterPosition(1).itemView, R.id.title));
        ImageView picture = (ImageView) cruceros.findViewById(R.id.image);
        waitFor("the category's picture", () -> picture.getDrawable() != null);
    }

    @Test
    public void warnsWhenTheProvinceHasNoCategories() {
        // A single agency near these coordinates is taken without showing the list, and its
        // province has no categories.
        onlyAgencyAt(40.42, -3.70); // Madrid

        SweetAlertDialog warning = waitForDialog();
        assertEquals("Categorías", warning.getTitleText());
        assertEquals("GET /items/?provincia=28 ", requests.get(1));
        confirm(warning);
    }

    @Test
    public void aSmallCategoryOpensAllItsOffers() throws Exception {
        // Row 1, with 4 offers, goes straight to the offer list. Row 0, with 22 offers, goes to
        // the price ranges instead.
        tapRow(categories(chooseAgency("Viajes de Akpay Alicante Centro")), 1);

        JSONArray offers = offersShown();
        assertEquals(4, offers.length());
        assertEquals("Escapada a Granada, 2 noches", offers.getJSONObject(0).getString("titulo"));
    }

    @Test
    public void aLargeCategoryOpensItsPriceRanges() throws Exception {
        tapRow(categories(chooseAgency("Viajes de Akpay Alicante Centro")), 0);

        RangesActivity ranges = nextActivity(RangesActivity.class);
        assertEquals(4, new JSONArray(ranges.getIntent().getStringExtra(RangesActivity.RANGES)).length());
        // The category's two filters travel joined by a comma.
        assertEquals("1,2", ranges.getIntent().getStringExtra(RangesActivity.FILTERS));
    }

    @Test
    public void aCategoryWithoutOffersWarns() {
        tapRow(categories(chooseAgency("Viajes de Akpay Alicante Centro")), 2);

        assertNoOffersWarning();
    }

    @Test
    public void aCategoryLeftBeforeItsOffersArriveOpensNothing() throws Exception {
        MainActivity main = chooseAgency("Viajes de Akpay Alicante Centro");
        RecyclerView grid = categories(main);
        // Holding the server leaves the offers request unanswered while the user switches to
        // Contacto. Once the answer arrives, neither a warning nor the offer list may appear.
        holdApi();
        tapRow(grid, 2);
        option(main, 2); // Contacto
        releaseApi("GET /ofertas/");

        assertFalse(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    private RangesActivity cruiseRanges() {
        tapRow(categories(chooseAgency("Viajes de Akpay Alicante Centro")), 0);
        RangesActivity ranges = nextActivity(RangesActivity.class);
        // Clears the requests made so far, so the test that follows counts only those caused by
        // the range tap.
        requests.clear();
        return ranges;
    }

    @Test
    public void aPriceRangeOpensItsOffers() throws Exception {
        RecyclerView rows = (RecyclerView) cruiseRanges().findViewById(R.id.ranges_fragment_recyclerview);

        // The 4 ranges passed in are shown as 6 rows. Row 5 is the one that opens every offer of
        // the category.
        assertEquals(6, rows.getAdapter().getItemCount());
        View second = rows.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("De 1.000 a 1.999 €", text(second, R.id.item_range_prices));
        assertEquals("(8 ofertas)", text(second, R.id.item_range_count));
        second.performClick();

        assertEquals(8, offersShown().length());
        List<String> asked = requests.stream().filter(r -> r.startsWith("GET /ofertas/")).collect(Collectors.toList());
        assertEquals(2, asked.size()); // one for each filter of the category
        // Both requests must carry the bounds of the tapped range, 1000 and 1999. The request line
        // serves as the failure message.
        for (String request : asked)
            assertEquals(request, true, request.contains("preciomin=1000") && request.contains("preciomax=1999"));
    }

    @Test
    public void allOpensEveryOfferOfTheCategory() throws Exception {
        RecyclerView rows = (RecyclerView) cruiseRanges().findViewById(R.id.ranges_fragment_recyclerview);
        tapRow(rows, 5);
        rows.findViewHolderForAdapterPosition(5).itemView.performClick();

        assertEquals(22, offersShown().length());
    }

    @Test
    public void anEmptyPriceRangeWarns() {
        RecyclerView rows = (RecyclerView) cruiseRanges().findViewById(R.id.ranges_fragment_recyclerview);
        tapRow(rows, 4);
        View empty = rows.findViewHolderForAdapterPosition(4).itemView;
        // A range with no offers hides its count.
        assertEquals(View.GONE, empty.findViewById(R.id.item_range_count).getVisibility());
        empty.performClick();

        assertNoOffersWarning();
    }
}
