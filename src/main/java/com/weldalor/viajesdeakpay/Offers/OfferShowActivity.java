/*
 * Shows one offer image full screen, loaded with Picasso from the "imageURL" extra into a
 * TouchImageView, with a close button that finishes the activity. Until Config records that the
 * offer-detail tutorial has been seen, a two-page tutorial pager and its circle indicator are set
 * up over the image. Reaching the last page hides both and saves the flag, so the tutorial is not
 * shown again.
 */
package com.weldalor.viajesdeakpay.Offers;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.weldalor.viajesdeakpay.Helpers.TouchImageView;
import com.weldalor.viajesdeakpay.Helpers.viewpagerindicator.CirclePageIndicator;
import com.weldalor.viajesdeakpay.R;
import com.weldalor.viajesdeakpay.Workers.Config;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class OfferShowActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offer_show_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Hides the status and navigation bars; the immersive flag keeps them hidden until the
        // user swipes from an edge.
        View decorView = getWindow().getDecorView();
        // Hide both the navigation bar and the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        decorView.setSystemUiVisibility(uiOptions);

        String imageURL = getIntent().getStringExtra("imageURL");
        TouchImageView offerImage = (TouchImageView) findViewById(R.id.offer_image);
        Picasso.with(this).load(imageURL).into(offerImage);

        ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);
        // Background for the close button: fondo_general fill, a 1-pixel gray border, and a corner
        // radius equal to the ofertas_boton_cerrar_height dimension.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(ContextCompat.getColor(this, R.color.fondo_general));
        gradientDrawable.setStroke(1, ResourcesCompat.getColor(getResources(), R.color.gray_btn_bg_pressed_color, null));
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.ofertas_boton_cerrar_height));
        closeButton.setBackground(gradientDrawable);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OfferShowActivity.this.finish();
            }
        });

        // The pager and indicator are only wired up when the flag is not yet saved.
        if (!Config.instance().isTutorialDetailOffers()) {
            final ViewPager tutorialViewPager = (ViewPager) findViewById(R.id.offers_tutorial_pager);
            final CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.offers_tutorial_pager_indicator);

            final OffersTutorialPageAdapter offersTutorialAdapter = new OffersTutorialPageAdapter(getSupportFragmentManager(), this, new TutorialPages());
            tutorialViewPager.setAdapter(offersTutorialAdapter);
            tutorialViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageSelected(int position) {
                    // The flag is saved only when the last page is selected; leaving earlier shows
                    // the tutorial again next time.
                    if (position == offersTutorialAdapter.getCount() - 1) {
                        tutorialViewPager.setVisibility(View.GONE);
                        circlePageIndicator.setVisibility(View.GONE);
                        Config.instance().saveTutorialDetailOffers();
                    }
                }
            });
            circlePageIndicator.setViewPager(tutorialViewPager);
        }
    }

    /**
     * Page list given to the tutorial adapter. Each entry builds its fragment through getFragment,
     * and the order is fixed: the offer-detail page, then the finish page.
     */
    private class TutorialPages extends ArrayList<OffersTutorialPageAdapter.OffersTutorialCreator> {

        private OffersTutorialPageAdapter.OffersTutorialCreator firstPage = new OffersTutorialPageAdapter.OffersTutorialCreator() {
            @Override
            public Fragment getFragment() {
                return OffersTutorialFragment.newInstance(OffersTutorialFragment.OFFER_DETAIL_PAGE);
            }
        };

        private OffersTutorialPageAdapter.OffersTutorialCreator finishPage = new OffersTutorialPageAdapter.OffersTutorialCreator() {
            @Override
            public Fragment getFragment() {
                return OffersTutorialFragment.newInstance(OffersTutorialFragment.FINISH_PAGE);
            }
        };

        public TutorialPages() {
            add(firstPage);
            add(finishPage);
        }

    }
}
