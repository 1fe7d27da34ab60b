/*
 * Second step of browsing a category with many offers: it lists the category's price ranges and
 * fetches the matching offers when one is tapped. It receives the ranges, filters and last-check
 * value as string extras under RANGES, FILTERS and LASTCHECK. It shows the ranges through a
 * RangesAdapter that reports taps back through onRangeClick. It then sends the stored filters and
 * last-check value, with the chosen bounds, to Network. A successful response opens
 * OffersActivity; a failure shows a warning and keeps this screen open.
 */
package com.weldalor.viajesdeakpay.Categories;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.weldalor.viajesdeakpay.Offers.OffersActivity;
import com.weldalor.viajesdeakpay.R;
import com.weldalor.viajesdeakpay.Workers.Network;

import org.json.JSONArray;
import org.json.JSONException;

public class RangesActivity extends AppCompatActivity implements RangesAdapter.Callback {

    /**
     * Extra keys shared with CategoriesFragment.gotoRanges, which fills all three.
     */
    static public final String RANGES = "ranges";
    static public final String FILTERS = "filters";
    static public final String LASTCHECK = "lastcheck";

    /////////////////////
    //  CICLO DE VIDA  //
    /////////////////////

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ranges_fragment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if ( ab != null ){
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);

            // Hiding default toolbar title
            ab.setDisplayShowTitleEnabled(false);
        }

        RecyclerView recyclerview = (RecyclerView) findViewById(R.id.ranges_fragment_recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));

        // All three extras are required. If any one is missing, creation fails with an
        // IllegalArgumentException before the list is set up.
        if( !getIntent().hasExtra(RANGES) || !getIntent().hasExtra(LASTCHECK) || !getIntent().hasExtra(FILTERS) )
            throw new IllegalArgumentException( getClass().getSimpleName() + " espera un JSONArray con los rangos de precios");

        try {
            // If the ranges string is not valid JSON, the error is only printed and the list gets
            // no adapter, so it shows nothing.
            JSONArray jsonArray = new JSONArray(getIntent().getStringExtra(RANGES));
            // The activity is passed as the adapter's callback, so range taps arrive in
            // onRangeClick.
            recyclerview.setAdapter(new RangesAdapter(this, jsonArray, this));

        } catch (JSONException e) { e.printStackTrace(); }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cualquier opción del toolbar (incluido el botón de subir) vuelve atrás
        onBackPressed();
        return true;
    }


    ////////////
    //  CLICK //
    ////////////

    @Override
    public void onRangeClick(int preciomin, int preciomax){
        // Read from the launching intent on every tap, so repeated taps reuse the same filters and
        // only the price bounds change.
        String filtros = getIntent().getStringExtra(RangesActivity.FILTERS );
        String lastCheck = getIntent().getStringExtra(RangesActivity.LASTCHECK);

        Network.instance().getOffers(filtros, lastCheck, preciomin, preciomax, new Network.ApiCallback() {
            @Override
            public void onResponse(boolean success, JSONArray data) {
                if (success)
                    gotoOffers(data);
                else {
                    new SweetAlertDialog(RangesActivity.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getResources().getString(R.string.title_activity_offers))
                            .setContentText(getResources().getString(R.string.sin_ofertas_msg))
                            .show();
                }
            }
        });
    }


    //////////////
    //  GOTOs  //
    //////////////

    private void gotoOffers(JSONArray data){
        Intent offersScreen = new Intent(this, OffersActivity.class);
        // Uses the same extras as CategoriesFragment.gotoOffers: the offers as a JSON string and
        // favoritesMode false.
        offersScreen.putExtra("data", data.toString());
        offersScreen.putExtra("favoritesMode", false);
        startActivity(offersScreen);
    }
}
