/*
 * Hosts the offers screen: it sets up the toolbar with an up arrow and no title, finds the three
 * toolbar buttons, and places an OffersFragment built from the launching intent's "data" and
 * "favoritesMode" extras in the container. The fragment then controls those buttons through the
 * Listener methods: it fades them, enables or disables them, and attaches its own click handlers
 * through the getters. The enabled flag is shared with back handling, so disabling the buttons
 * also blocks back navigation.
 */
package com.weldalor.viajesdeakpay.Offers;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.weldalor.viajesdeakpay.R;

public class OffersActivity extends AppCompatActivity implements OffersFragment.Listener {

    private final String TAG = "[OFFERS_ACTIVITY]";

    private TextView _contactButton;

    private TextView _favButton;

    private TextView _shareButton;

    /**
     * Mirrors the buttons' enabled state; while false, onBackPressed ignores the back key.
     */
    private boolean _toolbarButtonsEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.offers_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }

        _contactButton = (TextView)findViewById(R.id.contact_button);
        _favButton = (TextView)findViewById(R.id.favorite_button);
        _shareButton = (TextView)findViewById(R.id.share_button);

        // A missing "favoritesMode" extra defaults to false; the "data" string is handed over
        // unparsed for the fragment to read as a JSON array.
        getSupportFragmentManager().beginTransaction().replace(
                R.id.offers_activity_container,
                OffersFragment.newInstance(
                        getIntent().getStringExtra("data"),
                        getIntent().getBooleanExtra("favoritesMode", false)
                )
        ).commit();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the buttons are disabled, which OffersFragment does while its
        // contact panel is shown.
        if(_toolbarButtonsEnabled)
            super.onBackPressed();
    }

    @Override
    public void showButtonsToolbar() {

    }

    @Override
    public void setAlphaTopbarButtons(float alpha) {
        _contactButton.setAlpha(alpha);
        _favButton.setAlpha(alpha);
        _shareButton.setAlpha(alpha);
    }

    @Override
    public void toggleToolbarButtonsEnabled(boolean enabled) {
        // The flag is stored before the views change so back handling matches the buttons at once.
        _toolbarButtonsEnabled = enabled;
        _contactButton.setEnabled(enabled);
        _favButton.setEnabled(enabled);
        _shareButton.setEnabled(enabled);
    }

    @Override
    public TextView getContactButton() {
        return _contactButton;
    }

    @Override
    public TextView getFavButton() {
        return _favButton;
    }

    @Override
    public TextView getShareButton() {
        return _shareButton;
    }
}
