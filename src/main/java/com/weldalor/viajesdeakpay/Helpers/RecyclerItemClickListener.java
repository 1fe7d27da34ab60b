/*
 * Turns a single tap on a RecyclerView row into one callback carrying the row's view and its
 * adapter position. Touches are watched through onInterceptTouchEvent and fed to a
 * GestureDetector, and the callback fires only when the detector reports a finished single tap
 * over a child.
 */
package com.weldalor.viajesdeakpay.Helpers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Informa de un toque sobre una fila de un RecyclerView como onItemClick(vista, posición).
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final OnItemClickListener _listener;
    private final GestureDetector _gestureDetector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        _listener = listener;
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent report true when a tapping
                // finger lifts; other gestures report nothing and fire no callback.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        if (child != null && _gestureDetector.onTouchEvent(e)) {
            int position = view.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION)
                _listener.onItemClick(child, position);
        }
        // Returning false lets scrolling and the rows' own touch handling still receive every
        // event.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
