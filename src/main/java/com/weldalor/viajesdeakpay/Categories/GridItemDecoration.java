/*
 * Offsets every grid cell so that all gaps between columns have the same width, with or without a
 * margin of that width on the outer edges. Side offsets come from the cell's first span and the
 * span just past it, and top offsets from whether its span group is the first row.
 */
package com.weldalor.viajesdeakpay.Categories;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Reparte el mismo espacio entre las celdas de un grid (y en sus bordes si includeEdge).
 */
class GridItemDecoration extends RecyclerView.ItemDecoration {

    private final int _spanCount;
    private final int _spacing;
    private final boolean _includeEdge;

    GridItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        _spanCount = spanCount;
        _spacing = spacing;
        _includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        int first = params.getSpanIndex();
        int last = first + params.getSpanSize();
        GridLayoutManager.SpanSizeLookup lookup = ((GridLayoutManager) parent.getLayoutManager()).getSpanSizeLookup();
        // The row comes from the layout manager's span lookup, so a cell that spans several
        // columns still counts as a single row.
        boolean firstRow = lookup.getSpanGroupIndex(parent.getChildAdapterPosition(view), _spanCount) == 0;

        if (_includeEdge) {
            // With 2 spans and spacing 16, span 0 gets left 16 and right 8, and span 1 gets left 8
            // and right 16. The edges are then 16 and the middle gap 8+8=16. Integer division
            // rounds each share down.
            outRect.left = _spacing - first * _spacing / _spanCount;
            outRect.right = last * _spacing / _spanCount;
            outRect.top = firstRow ? _spacing : 0;
            outRect.bottom = _spacing;
        } else {
            outRect.left = first * _spacing / _spanCount;
            outRect.right = _spacing - last * _spacing / _spanCount;
            outRect.top = firstRow ? 0 : _spacing;
        }
    }
}
