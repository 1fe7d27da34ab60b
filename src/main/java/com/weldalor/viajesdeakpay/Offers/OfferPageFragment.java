/*
 * Builds one pager page that shows an offer image, loaded by Picasso from the URL in its
 * arguments. A double tap opens OfferShowActivity with that same URL. The URL travels under the
 * key "imageURL" both in the fragment arguments and in the detail Intent.
 */
package com.weldalor.viajesdeakpay.Offers;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weldalor.viajesdeakpay.R;
import com.squareup.picasso.Picasso;

/**
 * Una página del paginador de ofertas: la imagen de la oferta. Un doble toque la abre en detalle.
 */
public class OfferPageFragment extends Fragment {

    /**
     * Use this factory. onCreateView reads the URL back from the arguments, which the fragment
     * keeps when it is recreated.
     */
    public static OfferPageFragment newInstance(String imageURL) {
        Bundle args = new Bundle();
        args.putString("imageURL", imageURL);
        OfferPageFragment fragment = new OfferPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final String imageURL = getArguments().getString("imageURL");
        ImageView v = (ImageView) inflater.inflate(R.layout.offer_page_fragment, container, false);
        Picasso.with(getContext()).load(imageURL).into(v);

        final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes onTouch return true, so the view keeps receiving
                // the gesture. Without it, the second tap of a double tap would never reach the
                // detector.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Intent detail = new Intent(getActivity(), OfferShowActivity.class);
                detail.putExtra("imageURL", imageURL);
                startActivity(detail);
                return true;
            }
        });
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        return v;
    }
}
