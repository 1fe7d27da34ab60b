/*
 * Pager adapter over the shared offers JSON array: the page count is the array length, and each
 * page is an OfferPageFragment given that element's "fax" string as its image URL.
 */
package com.weldalor.viajesdeakpay.Offers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import org.json.JSONArray;
import org.json.JSONException;

class OffersPageAdapter extends FragmentStatePagerAdapter {

    /**
     * Must be set before the adapter reaches a pager; OffersFragment also reads offers back from
     * it.
     */
    public JSONArray data;

    OffersPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public Fragment getItem(int position) {
        // A missing "fax" value leaves an empty URL for the page.
        String imageURL = "";
        try {
            imageURL = data.getJSONObject(position).getString("fax");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return OfferPageFragment.newInstance(imageURL);
    }
}
