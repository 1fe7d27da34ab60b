/*
 * Shows one shop's contact card: a map with a marker, name, address, phone, email and Facebook and
 * Twitter icons, all read through Config from a JSON shop object. The shop starts as the saved
 * favourite. For groups, the change-shop button opens ShopListFragment, and onShopSelected shows
 * the chosen shop. A second click on the button then stores that shop as the favourite. The
 * fillShopData method is the single place that refreshes the views and the map from _shopData, and
 * it runs again after a shop is chosen or location permission is granted. Calling and map location
 * both ask for runtime permissions, and onRequestPermissionsResult resumes the matching flow by
 * request code.
 */
package com.weldalor.viajesdeakpay.Contact;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.weldalor.viajesdeakpay.R;
import com.weldalor.viajesdeakpay.Workers.Config;
import com.weldalor.viajesdeakpay.Workers.Network;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactFragment extends Fragment implements ShopListFragment.ShopListFragmentInterface {
    private SupportMapFragment mapFragment;
    /**
     * This request code routes the phone-permission result back to callToShop. The location
     * request in fillShopData uses code 1.
     */
    private final int REQUEST_CALL_PHONE = 1942;

    private Button btnGuide;
    private TextView _tvShopName;
    private TextView _tvShopAddress;
    private TextView _tvShopPhoneNumber;
    private TextView _tvShopEmail;
    private ImageView _ivShopFBIcon;
    private ImageView _ivShopTWIcon;
    private TextView _tvShopFBLabel;
    private TextView _tvShopTWLabel;
    private String _shopPhoneNumber;
    private String _shopEmail;
    private JSONObject _shopData;
    private TextView _changeShopButton;
    private GoogleMap _googleMap;
    /**
     * When true, the next click on the change-shop button saves the displayed shop instead of
     * opening the list. It flips to true as soon as the list dialog opens, whether or not a shop
     * is then picked.
     */
    private boolean _selectShopAsFavorite = false;

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable android.os.Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contact_fragment, container, false);
        final FrameLayout mapContainer = (FrameLayout) v.findViewById(R.id.mapContainer);
        // A new map fragment is created each time the view is built and placed into the container
        // with the child fragment manager, so its life follows this fragment.
        this.mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().replace(mapContainer.getId(), this.mapFragment).commit();

        _tvShopName = (TextView) v.findViewById(R.id.shop_name);
        _tvShopAddress = (TextView) v.findViewById(R.id.shop_address);
        this.btnGuide = ((Button) v.findViewById(R.id.btnGuide));
        // Boton de "Como llegar"
        btnGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sin mapa listo o sin posición, el origen queda en la ubicación actual del dispositivo
                Location location = _googleMap != null ? _googleMap.getMyLocation() : null;
                // The destination always comes from the shop data currently held, so after
                // onShopSelected directions point to the newly shown shop.
                LatLng coordinates = Config.instance().getShopCoordinates(ContactFragment.this._shopData);

                String uri = "http://maps.google.com/maps?" + (location != null ? "saddr=" + location.getLatitude()  + "," + location.getLongitude()  + "&" : "") + "daddr=" + coordinates.latitude  + "," + coordinates.longitude;
                try{
                    Intent guideIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(guideIntent);
                }
                catch(ActivityNotFoundException ex)
                {
                    Toast.makeText(getActivity(), "Instale Alguna aplcación compatible de Google Maps", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Boton de "Llamar"
        _tvShopPhoneNumber = (TextView) v.findViewById(R.id.shop_phone);
        _tvShopPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call is confirmed first. Only the confirm button reaches callToShop, and
                // cancelling just closes the dialog.
                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getResources().getString(R.string.boton_llamar_agencia))
                        .setContentText(String.format(getResources().getString(R.string.llamar_al_numero), _shopPhoneNumber))
                        .setConfirmText(getResources().getString(R.string.si_llamar))
                        .showCancelButton(true)
                        .setCancelText(getResources().getString(R.string.no_cancelar))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                callToShop();
                                sDialog.dismissWithAnimation();
                            }
                        })
                        .show();
            }
        });

        // Boton de "Email"
        _tvShopEmail = (TextView) v.findViewById(R.id.shop_email);
        _tvShopEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getResources().getString(R.string.email_para_agencia_title))
                        .setContentText(getResources().getString(R.string.email_para_agencia_text))
                        .setConfirmText(getResources().getString(R.string.si_escribir))
                        .showCancelButton(true)
                        .setCancelText(getResources().getString(R.string.no_cancelar))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                emailToShop();
                                sDialog.dismissWithAnimation();
                            }
                        })
                        .show();
            }
        });

        _ivShopFBIcon = (ImageView) v.findViewById(R.id.fb_button);
        _ivShopTWIcon = (ImageView) v.findViewById(R.id.tw_button);
        _tvShopFBLabel = (TextView) v.findViewById(R.id.fb_label);
        _tvShopTWLabel = (TextView) v.findViewById(R.id.tw_label);

        _changeShopButton = (TextView) v.findViewById(R.id.change_shop_button);

        // The change-shop button works only when Config reports a group. Otherwise it is hidden
        // with INVISIBLE, which keeps its space in the layout.
        if (Config.instance().esUnGrupo()) {
            _changeShopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (_selectShopAsFavorite) {
                        Config.instance().saveFavoriteShop(_shopData);
                        _changeShopButton.setText(R.string.mas_agencias);
                        _selectShopAsFavorite = false;
                    } else {
                        ShopListFragment.showDialog(getChildFragmentManager(), getResources().getString(R.string.elige_agencia_title2), ContactFragment.this);
                        _selectShopAsFavorite = true;
                    }
                }
            });
        } else {
            _changeShopButton.setVisibility(View.INVISIBLE);
        }

        // The favourite shop must be loaded before fillShopData, because every view and the map
        // read _shopData.
        _shopData = Config.instance().getFavoriteShopData();
        fillShopData();

        return v;
    }

    private Location convertLatLngToLocation(LatLng latLng) {
        Location location = new Location("Loc");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * This returns the initial bearing from the first point to the second, in degrees east of true
     * north, via Location.bearingTo.
     */
    private float bearingBetweenLatLngs(LatLng beginLatLng,LatLng endLatLng) {
        Location beginLocation = convertLatLngToLocation(beginLatLng);
        Location endLocation = convertLatLngToLocation(endLatLng);

        return beginLocation.bearingTo(endLocation);
    }

    private void callToShop() {
        // Without the permission, this only asks for it. The result handler calls this method
        // again on a grant, and that second pass places the call.
        if( ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);

        } else {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:"+ _shopPhoneNumber));
            startActivity(callIntent);

            // Enviamos la estadistica de PHONE
            Network.instance().sendCallStatistics("-1", new Network.ApiCallback() {
                @Override
                public void onResponse(boolean success, JSONArray data) {

                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case REQUEST_CALL_PHONE:
                // An empty grantResults array means the request was interrupted, so it is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callToShop();
                } else {
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getResources().getString(R.string.boton_compartir))
                            .setContentText(getResources().getString(R.string.no_permiso_compartir))
                            .show();
                }
                break;

            case 1:
                // Permiso de localización concedido: se vuelve a preparar el mapa con la capa de ubicación
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Clearing removes the marker added before the request. fillShopData then adds
                    // it again, and this time it can enable the location layer and move the
                    // camera.
                    _googleMap.clear();
                    fillShopData();
                }
                break;
        }
    }

    private void emailToShop() {
        // The "message/rfc822" type narrows the chooser to apps that handle email.
        ShareCompat.IntentBuilder.from(this.getActivity())
                .setType("message/rfc822")
                .addEmailTo(_shopEmail)
                .setChooserTitle("Enviar Email")
                .startChooser();
    }

    @Override
    public void onShopSelected(int idx, JSONObject shopData) {
        _shopData = shopData;
        _changeShopButton.setText(R.string.seleccionar_esta_agencia);
        fillShopData();
    }

    private void fillShopData() {
        final String shopName = Config.instance().getShopName(_shopData);
        final String shopStreet = Config.instance().getShopStreet(_shopData);
        // The callback runs once the map is ready, possibly after this method returns. It reads
        // _shopData again at that time, while the name and street were captured when the method
        // started.
        this.mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                final LatLng coordinates = Config.instance().getShopCoordinates(_shopData);
                _googleMap = googleMap;
                final Marker marker = googleMap.addMarker(new MarkerOptions().position(coordinates).title(shopName).snippet(shopStreet));

                // Without location permission the marker is added, but the camera is not moved and
                // the info window is not shown until the grant leads back here.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                } else {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED ) {
                        googleMap.setMyLocationEnabled(true);
                    }

                    marker.setDraggable(false);
                    marker.showInfoWindow();
                    // Zoom level 17 frames the shop at street level around the marker.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(coordinates, 17);
                    googleMap.moveCamera(cameraUpdate);
                }
            }
        });

        // The text fields are filled at once, without waiting for the map.
        _tvShopName.setText(shopName);
        _tvShopAddress.setText(Config.instance().getShopAddress(_shopData));

        _shopPhoneNumber = Config.instance().getShopPhoneNumber(_shopData);
        _tvShopPhoneNumber.setText(_shopPhoneNumber);

        _shopEmail = Config.instance().getShopEmail(_shopData);
        _tvShopEmail.setText(_shopEmail);

        String shopFBLink = Config.instance().getShopFacebookLink(_shopData);
        // An empty link hides the icon with GONE. The next line then hides the label too by
        // copying the icon's visibility.
        if (shopFBLink.isEmpty()) {
            _ivShopFBIcon.setVisibility( View.GONE);
        } else {
            _ivShopFBIcon.setVisibility( View.VISIBLE);

            // The listener captures this shop's link. Each refresh replaces it, so a click opens
            // the current shop's page.
            _ivShopFBIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shopFBLink)));
                }
            });
        }
        _tvShopFBLabel.setVisibility(_ivShopFBIcon.getVisibility());

        String shopTWLink = Config.instance().getShopTwitterLink(_shopData);
        if (shopTWLink.isEmpty()) {
            _ivShopTWIcon.setVisibility(View.GONE);
        } else {
            _ivShopTWIcon.setVisibility(View.VISIBLE);

            _ivShopTWIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shopTWLink)));
                }
            });
        }
        _tvShopTWLabel.setVisibility(_ivShopTWIcon.getVisibility());
    }
}
