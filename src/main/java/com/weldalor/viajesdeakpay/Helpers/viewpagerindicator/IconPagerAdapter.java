package com.weldalor.viajesdeakpay.Helpers.viewpagerindicator;

/**
 * Maps each page index to an icon drawable resource id.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);

    int getCount();
}
