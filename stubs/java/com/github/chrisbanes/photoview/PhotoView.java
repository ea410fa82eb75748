// Stand-in for PhotoView (com.github.chrisbanes:PhotoView) PhotoView: an image view that zooms with
// two fingers (1x to 3x) and, while zoomed, moves with one finger. Taps still reach the click
// listener.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    private static final float MAX_SCALE = 3f;

    private ScaleGestureDetector scaleDetector;
    private boolean dragging;
    private float lastX, lastY;

    public PhotoView(Context context) {
        super(context);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Zoom here scales and moves the whole view. The library's PhotoView transforms the image
        // inside the view with a matrix and also zooms on double tap and flings, which this stub
        // doesn't do.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (getScaleX() == 1f) {
                    setPivotX(detector.getFocusX());
                    setPivotY(detector.getFocusY());
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(1f, Math.min(MAX_SCALE, getScaleX() * detector.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                if (scale == 1f) {
                    setTranslationX(0);
                    setTranslationY(0);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        boolean oneFinger = event.getPointerCount() == 1 && !scaleDetector.isInProgress();
        if (oneFinger && getScaleX() > 1f && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // raw coordinates: the view's own coordinates move with it
            if (dragging) {
                setTranslationX(getTranslationX() + event.getRawX() - lastX);
                setTranslationY(getTranslationY() + event.getRawY() - lastY);
            }
            dragging = true;
            lastX = event.getRawX();
            lastY = event.getRawY();
        } else if (!oneFinger || event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            dragging = false;
        }
        super.onTouchEvent(event);
        return true;
    }
}
