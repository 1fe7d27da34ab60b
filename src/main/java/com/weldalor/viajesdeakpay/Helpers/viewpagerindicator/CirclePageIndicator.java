/*
 * Draws one circle per page of the attached ViewPager, filling the current page's circle and
 * outlining the rest, and relays page events to an optional listener. setViewPager registers the
 * indicator as the pager's page-change listener and must run before setCurrentItem, which drives
 * the pager directly. onPageSelected keeps _currentPage in step and triggers a redraw.
 */
package com.weldalor.viajesdeakpay.Helpers.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Un círculo por página del ViewPager enlazado; el de la página actual, relleno.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint _stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float _radius;
    private ViewPager _viewPager;
    private ViewPager.OnPageChangeListener _listener;
    private int _currentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is 4 dp converted to pixels. The stroke width is a quarter of it, and circle
        // centers are three radii apart.
        _radius = 4 * getResources().getDisplayMetrics().density;
        _stroke.setStyle(Paint.Style.STROKE);
        _stroke.setColor(Color.WHITE);
        _stroke.setStrokeWidth(_radius / 4);
        _fill.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (_viewPager == null || _viewPager.getAdapter() == null)
            return;
        int count = _viewPager.getAdapter().getCount();
        float step = _radius * 3;
        // Centers the row of circles. With 3 pages and a radius of 8 px, step is 24, the centers
        // span 48 px, and the first one sits at (width-48)/2.
        float x = (getWidth() - step * (count - 1)) / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * step, y, _radius, i == _currentPage ? _fill : _stroke);
        }
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Detaching from the previous pager keeps an earlier pager from still moving this
        // indicator.
        if (_viewPager != null)
            _viewPager.removeOnPageChangeListener(this);
        _viewPager = view;
        _viewPager.addOnPageChangeListener(this);
        _currentPage = view.getCurrentItem();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // _viewPager must already be set here, otherwise this call throws a NullPointerException.
        _viewPager.setCurrentItem(item);
        _currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        _listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Scroll progress changes nothing in the drawing; it is only passed on.
        if (_listener != null)
            _listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        _currentPage = position;
        invalidate();
        if (_listener != null)
            _listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (_listener != null)
            _listener.onPageScrollStateChanged(state);
    }
}
