/*
 * Backs a ViewPager with a fixed list of creators. When the pager needs a page, the creator at
 * that position is asked for a new Fragment. The page count is the list's size.
 */
package com.weldalor.viajesdeakpay.Offers;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Las páginas de un tutorial: cada una la crea su OffersTutorialCreator.
 */
class OffersTutorialPageAdapter extends FragmentPagerAdapter {

    interface OffersTutorialCreator {
        Fragment getFragment();
    }

    /**
     * The list is kept as passed in, without a copy, and its size and items are read each time.
     */
    private final List<OffersTutorialCreator> _pages;

    OffersTutorialPageAdapter(FragmentManager fm, Context context, List<OffersTutorialCreator> pages) {
        super(fm);
        _pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        return _pages.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return _pages.size();
    }
}
