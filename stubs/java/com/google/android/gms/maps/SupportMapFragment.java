/*
 * Stand-in for Google Play services (not served for android.support apps): only what the app calls.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** The map's fragment. No map is drawn: its view is the stand-in GoogleMap's list of markers. */
public class SupportMapFragment extends Fragment {

    private GoogleMap _map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    private GoogleMap map() {
        if (_map == null)
            _map = new GoogleMap(getContext());
        return _map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return map().view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) // as the real one, no call back once the map is gone
                    callback.onMapReady(map());
            }
        });
    }
}
