/*
 * Shows a dialog listing shops near the device so the user can pick one, then hands the pick to a
 * delegate. On creation it checks coarse location permission, connects to Google Play location
 * services and sends the last known location to Network.getShops. When permission is denied, the
 * connection fails or no location is known, it sends Config.default_coordinates instead. The reply
 * decides the outcome: no shops shows a warning that closes the dialog, a single shop is chosen at
 * once, and several shops fill a RecyclerView that stays invisible until then. Tapping a row
 * reveals the continue button, and pressing it saves the shop through Config and notifies the
 * delegate before dismissing.
 */
package com.weldalor.viajesdeakpay.Contact;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.weldalor.viajesdeakpay.Helpers.RecyclerItemClickListener;
import com.weldalor.viajesdeakpay.R;
import com.weldalor.viajesdeakpay.Workers.Config;
import com.weldalor.viajesdeakpay.Workers.Network;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopListFragment extends DialogFragment implements    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    private String _title;
    private GoogleApiClient _googleApiClient;
    /**
     * Set to true when getShops falls back to the default coordinates and never reset here; it is
     * passed on to ShopListAdapter.
     */
    private boolean _usingDefaultLocation = false;
    /**
     * The server reply as received; saveSelectedShop reads the chosen shop from it by row index.
     */
    private JSONArray _data;
    /**
     * Set first by showDialog and possibly replaced in onAttach, then cleared in onDetach.
     */
    private ShopListFragmentInterface _delegate;
    private RecyclerView _listView;
    /**
     * Root of the inflated layout, kept invisible until the list has been filled.
     */
    private View thisView;
    private ShopListAdapter _shopListAdapter;
    /**
     * Position of the last tapped row; the continue button that reads it only becomes visible
     * after a tap.
     */
    private int _selectedRow;
    /**
     * Request code that onRequestPermissionsResult matches to recognise this fragment's own
     * permission request.
     */
    private final int REQUEST_ACCESS_COARSE_LOCATION = 1936;


    /**
     * The JSONObject passed to onShopSelected is null if reading the row from the server data
     * failed.
     */
    public interface ShopListFragmentInterface {
        void onShopSelected(int row, JSONObject data);
    }

    /**
     * The title travels in the arguments bundle, so it is kept when the fragment is recreated; the
     * delegate is set on the instance directly, so a recreated fragment gets one only through
     * onAttach.
     */
    public static void showDialog(FragmentManager fm, String title, ShopListFragmentInterface delegate)
    {
        ShopListFragment fragment = new ShopListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        fragment._delegate = delegate;
        fragment.show(fm, "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With no arguments the title is an empty string.
        _title = getArguments() != null ? getArguments().getString("title") : "";
        // Location lookup starts as soon as the fragment is created, before its view has been
        // inflated.
        setupLocationServices();
    }

    private void setupLocationServices()
    {
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // The answer arrives in onRequestPermissionsResult, which calls this method again once
            // permission is granted.
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_COARSE_LOCATION);
        }
        else
        {
            // Permission has already been granted
            if (_googleApiClient == null)
            {
                // Connection to Google Play services
                _googleApiClient = new GoogleApiClient.Builder(getActivity())
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();

                //Access permission granted, now connect
                _googleApiClient.connect();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array, as for an interrupted request, is treated as a denial and
        // leads to the default coordinates.
        switch (requestCode)
        {
            case REQUEST_ACCESS_COARSE_LOCATION:
                //If the permission was denied, fall back to the default coordinates
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setupLocationServices();
                else
                    getShops(null);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        try
        {
            // getLastLocation can return null when the device has no recent fix, and getShops then
            // uses the default coordinates; if the permission was revoked, the SecurityException
            // is only logged and no shops are requested.
            Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(_googleApiClient);
            //Got location data. Now connect to the server and get shop locations
            getShops(currentLocation);
        }
        catch (SecurityException se)
        {
            se.printStackTrace();
        }

    }

    /**
     * Suspension is ignored, so no fallback request is made from here.
     */
    @Override
    public void onConnectionSuspended(int i) { }

    /**
     * Fallo en la conexión a Google Services para obtener la localización. Usa las coordenadas por defecto definidas en CONFIG.json
     * @param connectionResult Resultado de la conexión
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
        //Unable to get geolocation.  Apply default coordinates
        getShops(null);
    }


    /**
     * Obtiene tiendas cercanas pasadas las coordenadas en el servidor
     * @param location Ubicación del dispositivo. Puede venir null o modificarse con las coordenadas por defecto.
     */
    private void getShops(@Nullable Location location)
    {
        //If location is NULL, it'll use Default Coordinates defined in Config.default_coordinates
        if (location == null) {
            // The flag only records that defaults were used; the location itself is replaced on
            // the next line.
            _usingDefaultLocation = true;
            location = Config.default_coordinates;

            //Default coordinates always must be valid
            if (location == null)
            {
                // A missing default makes this fail at once instead of querying the server without
                // coordinates.
                throw new RuntimeException("Error en el fichero CONFIG.json: no se encuentran unas coordenadas por defecto");
            }
        }

        // The reply is handled in the anonymous callback below, and the location client is
        // disconnected whatever the outcome.
        Network.instance().getShops(location, new Network.ApiCallback() {
            @Override
            public void onResponse(boolean success, JSONArray data) {

                //Request finished: the location connection is no longer needed
                if (_googleApiClient != null)
                {
                    _googleApiClient.disconnect();
                }

                // The list was closed, or its screen destroyed, before the answer came
                if (!isAdded())
                    return;

                if (success) {
                    _data = data;
                    // A null array and an empty one both lead to the warning dialog.
                    if (_data == null || data.length() == 0)
                    {
                        showDialogNoData();
                    }
                    else if (_data.length() == 1)
                    {
                        //Only this shop found. Save & select it
                        shopSelected(0);
                    }
                    else {
                        // optString returns an empty string for a missing key, so absent fields
                        // become empty rather than failing; an element that is not an object
                        // throws JSONException, is logged and is left out of the list.
                        ArrayList<ShopModel> datosArray = new ArrayList<ShopModel>();
                        for (int i = 0; i < _data.length(); i++) {
                            try {
                                JSONObject obj = _data.getJSONObject(i);
                                ShopModel shop = new ShopModel();
                                shop.setIdbf(obj.optString("idbf"));
                                shop.setEmail(obj.optString("email"));
                                shop.setNombrea(obj.optString("nombrea"));
                                shop.setLocalidad(obj.optString("localidad"));
                                shop.setDireccion(obj.optString("direccion"));
                                shop.setCp(obj.optString("cp"));
                                shop.setProvincia(obj.optString("provincia"));
                                shop.setProvinciaid(obj.optString("provinciaid"));
                                shop.setTlf(obj.optString("tlf"));
                                shop.setLat(obj.optString("lat"));
                                shop.setLon(obj.optString("lon"));
                                shop.setDistance(obj.optString("distance"));
                                shop.setFacebook(obj.optString("facebook"));
                                shop.setTwitter(obj.optString("twitter"));
                                datosArray.add(shop);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // The adapter gets the default-location flag together with the models, in
                        // the same order as the server array.
                        _shopListAdapter = new ShopListAdapter(getActivity(), datosArray, _usingDefaultLocation);
                        _listView.setAdapter(_shopListAdapter);

                        //Show the list when it's ready
                        thisView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A failed request shows the same warning as an empty result.
                    showDialogNoData();
                }
            }
        });
    }

    /**
     * The alert cannot be cancelled by back or an outside tap, so its confirm button is the only
     * way out, and it closes both the alert and this shop list.
     */
    private void showDialogNoData() {
        SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getActivity().getResources().getString(R.string.app_name))
                .setContentText(getActivity().getResources().getString(R.string.sin_categorias_msg))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        dismiss();
                    }
                });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A host activity that implements the interface takes precedence over a parent fragment;
        // if neither does, the delegate given to showDialog is kept.
        if (context instanceof ShopListFragmentInterface)
            _delegate = (ShopListFragmentInterface) context;
        else if (getParentFragment() instanceof ShopListFragmentInterface)
            _delegate = (ShopListFragmentInterface) getParentFragment();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Dropped so the fragment keeps no reference to its host after detaching.
        _delegate = null;
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        thisView = inflater.inflate(R.layout.contact_shop_list_fragment, container, false);
        // Made visible only when several shops arrive; on the no-data and single-shop paths it
        // stays hidden.
        thisView.setVisibility(View.INVISIBLE);

        TextView tvTitle = (TextView)thisView.findViewById(R.id.tvTitle);

        // Removes the dialog's title bar and clears its window background, so only the layout's
        // own background shows.
        Window window = getDialog().getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x ;
        int height = size.y ;

        // Sizes the dialog content to 90% of the display width and 70% of its height; for a
        // 1080x1920 display that is 972x1344 after truncation to int.
        ViewGroup.LayoutParams params = getDialog().getWindow().getDecorView().findViewById(android.R.id.content).getLayoutParams();
        params.width = (int) (width * 0.9);
        params.height = (int) (height * 0.7);

        tvTitle.setText(_title);

        final Button continueButton = (Button)thisView.findViewById(R.id.continue_button);
        Config.instance().setRoundedCorners(continueButton, 10, R.color.nav_bar_texto);
        // Hidden until a row is tapped, so pressing it always confirms a row the user picked.
        continueButton.setVisibility(View.INVISIBLE);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shopSelected(_selectedRow);
            }
        });

        _listView = (RecyclerView)thisView.findViewById(R.id.shop_list);
        Config.instance().setRoundedCorners(_listView, 0, R.color.fondo_general, 1, R.color.contacto_datos_texto);

        // A tap only records the row and reveals the button; the selection is confirmed by
        // pressing continue.
        _listView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                continueButton.setVisibility(View.VISIBLE);
                _selectedRow = position;
            }
        }));

       LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        _listView.setLayoutManager(llm);

        // Divider orientation follows the layout manager, here vertical.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
            _listView.getContext(), llm.getOrientation());
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.list_divider));
        _listView.addItemDecoration(dividerItemDecoration);


        return thisView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The shop is saved in Config before the delegate is called, so the delegate can already read
     * it; the dialog closes afterwards.
     */
    private void shopSelected(int row)
    {
        JSONObject selectedShop = saveSelectedShop(row);
        _delegate.onShopSelected(row, selectedShop);
        dismiss();
    }

    private JSONObject saveSelectedShop(int row)
    {
        JSONObject selectedShop = null;

        try {
            // On JSONException nothing is saved and null is returned to the delegate.
            selectedShop = _data.getJSONObject(row);
            Config.instance().saveFavoriteShop(selectedShop);
            // True when the server returned more than one shop; the auto-selected single shop
            // stores false.
            Config.instance().saveEsUnGrupo(_data.length() > 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return selectedShop;
    }
}
