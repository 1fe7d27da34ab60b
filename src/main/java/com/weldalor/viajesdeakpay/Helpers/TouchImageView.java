/*
 * Fits its drawable whole and centered in the view. A pinch then scales it from that fit up to
 * MAX_ZOOM around the fingers' focus, and one finger pans it while zoomed in. A single Matrix
 * carries the transform: fitImage resets it when the drawable or view size changes, pinch and drag
 * post changes onto it, and keepInside corrects and applies it after each change.
 */
package com.weldalor.viajesdeakpay.Helpers;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView que muestra la imagen entera, la amplía al pellizcar y, ampliada, la desplaza con el dedo.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix _matrix = new Matrix();
    private final ScaleGestureDetector _scaleDetector;
    private final PointF _last = new PointF();
    /**
     * This is the scale relative to the fitted image, where 1 means fully fitted. Panning is only
     * allowed above 1.
     */
    private float _zoom = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps each step so the running zoom stays between 1 and MAX_ZOOM. For example,
                // at _zoom 3 a factor of 1.5 is cut to 4/3, which reaches exactly 4.
                float factor = Math.max(1f / _zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / _zoom));
                _zoom *= factor;
                _matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    // Imagen entera y centrada, sin zoom
    private void fitImage() {
        Drawable d = getDrawable();
        // ImageView la llama desde su constructor, cuando _matrix aún es null
        if (d == null || getWidth() == 0 || getHeight() == 0 || _matrix == null)
            return;
        _zoom = 1f;
        _matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(_matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        _scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped while a pinch runs or a second finger is down, so a scale
                // gesture does not also drag the image.
                if (!_scaleDetector.isInProgress() && event.getPointerCount() == 1 && _zoom > 1f) {
                    _matrix.postTranslate(event.getX() - _last.x, event.getY() - _last.y);
                    keepInside();
                }
                // Updated on every move, even when no pan happens, so a drag after a pinch does
                // not jump by the distance the finger already travelled.
                _last.set(event.getX(), event.getY());
                break;
        }
        return true;
    }

    // Una imagen mayor que la vista no deja huecos en los bordes; una menor queda centrada
    private void keepInside() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            _matrix.mapRect(r);
            _matrix.postTranslate(correction(r.left, r.right, getWidth()), correction(r.top, r.bottom, getHeight()));
        }
        setImageMatrix(_matrix);
    }

    /**
     * Returns the shift for one axis. An image 300 wide in a 400 view starting at 20 gets
     * (400-300)/2-20 = 30, which centers it. A wider image starting at 15 gets -15, which closes
     * the gap at the start.
     */
    private static float correction(float start, float end, int size) {
        if (end - start <= size)
            return (size - (end - start)) / 2 - start;
        if (start > 0)
            return -start;
        if (end < size)
            return size - end;
        return 0;
    }
}
