/*
 * Shows a swipeable set of offers parsed from a JSON array string, and connects the host's
 * contact, favorite and share toolbar buttons to whichever offer is on screen. Whenever the
 * displayed offer changes, newDisplayedOffer refreshes the favorite button and sends a view
 * statistic through Network once per page change. The contact button adds an OfferContactFragment
 * over the content and disables the host's buttons until onCloseButton removes it. Sharing checks
 * storage permissions first, and onRequestPermissionsResult retries it after a grant. Until the
 * tutorial is marked done in Config, a tutorial pager is shown on top until its last page is
 * reached.
 */
package com.weldalor.viajesdeakpay.Offers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.weldalor.viajesdeakpay.Helpers.viewpagerindicator.CirclePageIndicator;
import com.weldalor.viajesdeakpay.R;
import com.weldalor.viajesdeakpay.Workers.Config;
import com.weldalor.viajesdeakpay.Workers.Network;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class OffersFragment extends Fragment implements OfferContactFragment.ContactFragmentInteraction {

    /**
     * Callbacks the host must provide; onAttach takes them from the Activity first, then from a
     * parent fragment. onCreateView sets click listeners on the three views the getters return.
     */
    public interface Listener {
        void showButtonsToolbar();

        void setAlphaTopbarButtons(float alpha);

        void toggleToolbarButtonsEnabled(boolean enabled);

        TextView getContactButton();
        TextView getFavButton();
        TextView getShareButton();
    }

    private ViewPager _viewPager;

    private OffersPageAdapter _offersAdapter;

    private Listener listener;

    /**
     * Used for both the read and the write storage requests, so onRequestPermissionsResult handles
     * either one under this single case.
     */
    private final int REQUEST_READ_EXTERNAL_STORAGE = 1914;

    /**
     * Read from the arguments; it only changes which label the favorite button shows for a saved
     * offer.
     */
    private boolean _favoritesMode = false;

    /**
     * Pager index of the last page whose statistic was sent; starting at -1 means the first
     * displayed page always differs and is reported.
     */
    private int _previousOffer = -1;

    /**
     * Packs the raw JSON string and the mode into the arguments, where onCreateView reads them
     * back.
     */
    public static OffersFragment newInstance(String data, boolean favoritesMode) {
        Bundle args = new Bundle();
        args.putString("data", data);
        args.putBoolean("favoritesMode", favoritesMode);
        OffersFragment fragment = new OffersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public OffersFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The Activity is checked before the parent fragment, so a listening Activity wins even
        // when the fragment is nested.
        if (context instanceof OffersFragment.Listener) {
            listener = (OffersFragment.Listener) context;
        }
        else if(getParentFragment() instanceof OffersFragment.Listener) {
            listener = (OffersFragment.Listener) getParentFragment();
        }
        else {
            // With neither host implementing Listener, attachment fails at once instead of failing
            // later on a missing listener.
            throw new IllegalArgumentException(getClass().getSimpleName() + " espera la implementación de su listener");
        }
    }

    /**
     * Assigned only when the tutorial has not been completed yet.
     */
    private ViewPager tutorialViewPager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        listener.showButtonsToolbar();
        View v = LayoutInflater.from(getContext()).inflate(R.layout.offers_content, container, false);
        _favoritesMode = getArguments().getBoolean("favoritesMode");

        String jsonString = getArguments().getString("data");
        JSONArray data;

        // If the string is not a valid JSON array, the exception is only printed and no pager
        // adapter is set up.
        try {
            data = new JSONArray(jsonString);
            _offersAdapter = new OffersPageAdapter(getChildFragmentManager());
            _offersAdapter.data = data;
            _viewPager = (ViewPager) v.findViewById(R.id.offers_pager);
            _viewPager.setAdapter(_offersAdapter);
            _viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Fades the toolbar buttons out and back in during a swipe: offset 0 gives
                    // alpha 1, 0.5 gives 0, and 0.9 gives 0.8.
                    listener.setAlphaTopbarButtons(Math.abs(1 - (2 * positionOffset)));
                }

                @Override
                public void onPageSelected(int position) {
                    // Called once a new page becomes current, so the favorite state and statistics
                    // follow the page that is now shown.
                    newDisplayedOffer();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        listener.getContactButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showContactFragment();
            }
        });

        listener.getFavButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing save=true toggles the stored favorite of the displayed offer; the null
                // offer makes setFavorite look it up.
                setFavorite(true, null);
            }
        });

        listener.getShareButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCurrentOffer();
            }
        });

        // Run once for the first page so the favorite button and statistics match it before any
        // swipe.
        newDisplayedOffer();

        if(!Config.instance().isTutorialOffers()) {
            tutorialViewPager = (ViewPager) v.findViewById(R.id.offers_tutorial_pager);
            final CirclePageIndicator circlePageIndicator = (CirclePageIndicator)v.findViewById(R.id.offers_tutorial_pager_indicator);
            // The tutorial has three pages, built lazily from the TutorialPages creators in the
            // order first, second, finish.
            final OffersTutorialPageAdapter offersTutorialAdapter = new OffersTutorialPageAdapter(getChildFragmentManager(), getContext(), new TutorialPages());
            tutorialViewPager.setAdapter(offersTutorialAdapter);
            tutorialViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    //last page
                    if(position == offersTutorialAdapter.getCount() - 1){
                        tutorialViewPager.setVisibility(View.GONE);
                        circlePageIndicator.setVisibility(View.GONE);
                        Config.instance().saveTutorialOffers();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            circlePageIndicator.setViewPager(tutorialViewPager);
        }
        return v;
    }

    /**
     * Calls setFavorite with save=false, which only reads the stored state, then reports the
     * statistic; if the offer has no "id", both steps are skipped.
     */
    private void newDisplayedOffer() {
        JSONObject offer = getDisplayedOffer();
        if(offer != null) {
            try {
                String offerID = offer.getString("id");
                Log.i("DataMap", String.format("Oferta actual: %s (id:%s)", _viewPager.getCurrentItem(), offerID));
                setFavorite(false, offer);
                sendStatistics(offerID);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the array element at the pager's current index, or null when that element is missing
     * or not a JSON object (for example with an empty array); the exception is only printed.
     */
    @Nullable
    private JSONObject getDisplayedOffer() {

        int position = _viewPager.getCurrentItem();
        JSONObject jsonObject = null;

        try {
            jsonObject = _offersAdapter.data.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    private void sendStatistics(final String offerID) {
        int newOffer = _viewPager.getCurrentItem();
        // Deduplicates by page index, not by offer id: calling this again for the same page sends
        // nothing, while swiping 0 to 1 and back to 0 sends three reports.
        if(_previousOffer != newOffer) {
            _previousOffer = newOffer;
            Network.instance().sendOfferStatistics(offerID, 1, new Network.ApiCallback() {
                @Override
                public void onResponse(boolean success, JSONArray data) {
                    // The callback only logs whether the report succeeded; nothing is retried.
                    Log.i("DataMap", String.format("Enviada estadística de la oferta #%s... %s", offerID, success ? "OK" : "ERROR!"));
                }
            });
        }
    }

    private void showContactFragment() {
        // The buttons are disabled before the panel is added, and only onCloseButton enables them
        // again.
        listener.toggleToolbarButtonsEnabled(false);
        JSONObject offer = getDisplayedOffer();
        if(offer != null) {
            try {
                String offerId = offer.getString("id");
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                OfferContactFragment cf = OfferContactFragment.newInstance(offerId);
                // add rather than replace, so the offer pager stays underneath the contact panel.
                ft.add(R.id.content_offers, cf);
                ft.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCloseButton(Fragment f) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(f);
        // Allowing state loss lets the removal go through even if the fragment state has already
        // been saved; the buttons are then re-enabled.
        ft.commitAllowingStateLoss();
        listener.toggleToolbarButtonsEnabled(true);
    }

    /**
     * With save=false it only reads whether the offer is stored; with save=true it toggles the
     * stored state. The button shows the state after the call: save != isFavorite is true for
     * (false, stored) and (true, not stored). For example, tapping on an unsaved offer saves it
     * and shows it as a favorite.
     */
    private void setFavorite(boolean save, @Nullable JSONObject offer) {

        JSONObject o = offer;

        if (o == null) {
            o = getDisplayedOffer();
        }
        if (o != null) {
            boolean isFavorite = Config.instance().isFavorite(o);
            if (save) {
                if (isFavorite)
                    Config.instance().removeFavorite(o);
                else
                    Config.instance().saveFavorite(o);
            }

            setFavoriteButton(save != isFavorite);
        }
    }

    /**
     * Label choice: a favorite in favorites mode gets the remove text, a favorite otherwise gets
     * the favorite text, and a non-favorite gets the save text. The icon is white for a favorite
     * and grey otherwise.
     */
    private void setFavoriteButton(boolean favorite) {
        int textId;
        if (favorite) {
            if (_favoritesMode)
                textId = R.string.boton_quitar;
            else
                textId = R.string.boton_favorito;
        } else
            textId = R.string.boton_guardar;

        listener.getFavButton().setText(getResources().getString(textId));

        int iconRes = favorite ? R.drawable.ic_favorito_blanco : R.drawable.ic_favorito_gris;
        Drawable icon = ResourcesCompat.getDrawable(getResources(), iconRes, null);
        if (icon != null) {
            if (favorite)
                icon.setColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP);
        }
        // Places the icon above the text; a null icon leaves the button with no top drawable.
        listener.getFavButton().setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void shareCurrentOffer() {
        // Asks for read permission first, then write, one at a time; each grant reruns this method
        // through onRequestPermissionsResult, so with both missing it takes two rounds before
        // anything is shared.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE);

        } else if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE);

        } else {
            JSONObject offer = getDisplayedOffer();
            if (offer != null) {
                try {
                    String offerTitle = offer.getString("titulo");
                    Log.i("DataMap", String.format("Compartiendo oferta: '%s'", offerTitle));
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    // Text body: the offer title, a line with the favorite shop's name, and a line
                    // with its phone number, each read from Config.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, offerTitle
                            + "\n" + getResources().getString(R.string.available_in) + Config.instance().getShopName(Config.instance().getFavoriteShopData())
                            + "\n" + getResources().getString(R.string.tlf) + Config.instance().getShopPhoneNumber(Config.instance().getFavoriteShopData())
                            + "\n");
                    // instantiateItem hands back the page fragment the adapter holds for the
                    // current position, which gives access to its loaded image.
                    OfferPageFragment f = (OfferPageFragment) _offersAdapter.instantiateItem(_viewPager, _viewPager.getCurrentItem());

                    View v = f.getView();
                    if (v != null) {
                        ImageView iv = (ImageView) v.findViewById(R.id.offer_image);
                        Bitmap bmp = ((BitmapDrawable) iv.getDrawable()).getBitmap();
                        // insertImage stores the bitmap in the MediaStore and returns a content
                        // URI string, or null on failure, in which case only the text is shared.
                        String path = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), bmp, offerTitle, null);
                        if (path != null) {
                            Uri uri = Uri.parse(path);
                            if (uri != null) {
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                shareIntent.setType("image/*");
                            }
                        } else {
                            shareIntent.setType("text/plain");
                        }
                    }
                    // Lets the receiving app read the MediaStore URI attached as the stream.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.boton_compartir)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_STORAGE: {
                // Each request asks for one permission, so only the first result is checked; a
                // grant reruns the share, which may then ask for the next permission, and a denial
                // shows a warning dialog.
                if (grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED) {
                    shareCurrentOffer();
                } else {
                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                    sweetAlertDialog.setTitleText(getResources().getString(R.string.boton_compartir));
                    sweetAlertDialog.setContentText(getResources().getString(R.string.no_permiso_compartir));
                    sweetAlertDialog.show();
                }
            }
            break;
        }
    }

    /**
     * Page creators in display order: first, second, finish. Each creator builds its fragment only
     * when the tutorial adapter asks for it, and the finish page, being last, triggers the
     * tutorial's closing in onPageSelected.
     */
    private class TutorialPages extends ArrayList<OffersTutorialPageAdapter.OffersTutorialCreator>{
        private OffersTutorialPageAdapter.OffersTutorialCreator firstPage = new OffersTutorialPageAdapter.OffersTutorialCreator(){
            @Override
            public Fragment getFragment() {
                return OffersTutorialFragment.newInstance(OffersTutorialFragment.FIRST_PAGE);
            }
        };

        private OffersTutorialPageAdapter.OffersTutorialCreator secondPage = new OffersTutorialPageAdapter.OffersTutorialCreator(){
            @Override
            public Fragment getFragment() {
                return OffersTutorialFragment.newInstance(OffersTutorialFragment.SECOND_PAGE);
            }
        };

        private OffersTutorialPageAdapter.OffersTutorialCreator finishPage = new OffersTutorialPageAdapter.OffersTutorialCreator(){
            @Override
            public Fragment getFragment() {
                return OffersTutorialFragment.newInstance(OffersTutorialFragment.FINISH_PAGE);
            }
        };

        public TutorialPages(){
            add(firstPage);
            add(secondPage);
            add(finishPage);
        }
    }

}
