/*
 * Shows the category grid and sends a tapped category on to its offers. It builds a two-column
 * GridLayoutManager whose span sizes come from each category's "tamano" field, then attaches a
 * CategoriesAdapter that loads the data. On a tap, the category is read back from the adapter's
 * array. Categories with no price ranges or fewer than 20 offers fetch all their offers at once
 * and open OffersActivity. The rest open RangesActivity with the ranges, filters and last-check
 * values, so the user picks a price band first.
 */
package com.weldalor.viajesdeakpay.Categories;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.weldalor.viajesdeakpay.Helpers.RecyclerItemClickListener;
import com.weldalor.viajesdeakpay.Offers.OffersActivity;
import com.weldalor.viajesdeakpay.R;
import com.weldalor.viajesdeakpay.Workers.Network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesFragment extends Fragment {

    /**
     * Created in onCreateView. The tap and span-size callbacks read its categoriesData directly.
     */
    private CategoriesAdapter _categoriesAdapter;

    /////////////////////
    //  CICLO DE VIDA  //
    /////////////////////

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate (R.layout.categories_fragment, container, false);

        RecyclerView grid = (RecyclerView) v.findViewById(R.id.categories_grid);

        ////////////////////////////////
        //  CALLBACK ANTE UN CLICK //
        ////////////////////////////////

        grid.addOnItemTouchListener(
                new RecyclerItemClickListener( getActivity(),
                        new RecyclerItemClickListener.OnItemClickListener() {

                            @Override
                            public void onItemClick(View view, final int pos) {
                                try {
                                    // pos is the adapter position from the touch listener. The
                                    // array is the same one the adapter binds, so the position and
                                    // the category line up.
                                    JSONObject category = _categoriesAdapter.categoriesData.getJSONObject(pos);

                                    JSONArray rangoprecios = category.getJSONArray("rangoprecios");

                                    // Example: numofertas "15" with three ranges goes straight to
                                    // the offers, and "40" with an empty rangoprecios does too.
                                    // Only "40" with ranges opens the ranges screen.
                                    if( rangoprecios.length() == 0 || Integer.parseInt(category.getString("numofertas")) < 20 ) {

                                        /**
                                         * << Estrategia >>
                                         *
                                         * Si la cantidad de ofertas de una categoría es menor a 20 entonces no mostramos
                                         * el fragment con los rangos para poder filtrar ofertas por precio. Se muestran todas
                                         * las ofertas directamente.
                                         */

                                        final String filtros = category.getString("filtros");
                                        final String lastCheck = category.getString("lastcheck");

                                        // The two -1 values take the place where RangesActivity
                                        // passes the chosen range's minimum and maximum price,
                                        // because no range was chosen here.
                                        Network.instance().getOffers(filtros, lastCheck, -1, -1, new Network.ApiCallback() {
                                            @Override
                                            public void onResponse(boolean success, JSONArray data) {
                                                // Se ha dejado la pantalla antes de la respuesta
                                                if (!isAdded())
                                                    return;
                                                if (success)
                                                    gotoOffers(data);
                                                else {
                                                    // Shown when the offers request fails; the user
                                                    // stays on the grid.
                                                    new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                                                            .setTitleText(getResources().getString(R.string.title_activity_offers))
                                                            .setContentText(getResources().getString(R.string.sin_ofertas_msg))
                                                            .show();
                                                }
                                            }
                                        });
                                    }
                                    else
                                        gotoRanges(rangoprecios, category.getString("filtros"), category.getString("lastcheck") );
                                }
                                catch(JSONException e){ e.printStackTrace(); }
                            }
                        }
                )
        );


        /**
         * << Estrategia >>
         *
         * El grid requiere un "SpanSizeLookup".
         */
        GridLayoutManager glm = new GridLayoutManager(getActivity(),2);
        // Returns the item's "tamano" as its span count, so a value of 2 fills both columns and a
        // value of 1 takes half the row. The null checks cover calls made before the adapter is
        // assigned below or before the categories arrive; those positions use one column.
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if( _categoriesAdapter != null && _categoriesAdapter.categoriesData != null ){
                    try{ return _categoriesAdapter.categoriesData.getJSONObject(position).getInt("tamano"); }
                    catch (JSONException e) { e.printStackTrace(); }
                }
                return 1;
            }
        });
        grid.setLayoutManager(glm);
        // The adapter starts the category request in its constructor, so each newly created view
        // triggers a fresh load.
        _categoriesAdapter = new CategoriesAdapter(getActivity());
        grid.setAdapter(_categoriesAdapter);
        // The first argument matches the two-column span count set above.
        grid.addItemDecoration(new GridItemDecoration(2, getResources().getDimensionPixelSize(R.dimen.grid_spacing), true));

        return v;
    }



    //////////////
    //  GOTOs  //
    //////////////

    private void gotoOffers(JSONArray data){
        // The offers are passed as a JSON string extra under "data", with favoritesMode false
        // because these are category results, not favorites.
        Intent offersScreen = new Intent(getActivity(), OffersActivity.class);
        offersScreen.putExtra("data", data.toString());
        offersScreen.putExtra("favoritesMode", false);
        startActivity(offersScreen);
    }

    private void gotoRanges(JSONArray data, String filters, String lastcheck){
        // The keys come from RangesActivity's constants, so both sides agree on the extra names.
        Intent intent = new Intent(getActivity(), RangesActivity.class);
        intent.putExtra(RangesActivity.RANGES, data.toString());
        intent.putExtra(RangesActivity.FILTERS, filters);
        intent.putExtra(RangesActivity.LASTCHECK, lastcheck);
        startActivity(intent);
    }
}
