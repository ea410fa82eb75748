// Stand-in for MapScaleView (com.github.pengrad:mapscaleview) MapScaleView: a map scale bar. From
// the zoom and latitude it works out metres per pixel (Web Mercator, 256 dp world at zoom 0) and
// draws the longest bar of a rounded distance (1, 2 or 5 x 10^n metres) that fits the view.
package com.github.pengrad.mapscaleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MapScaleView extends View {

    /** Equator length in metres over 256: metres per dp at zoom 0 on the equator. */
    private static final double METRES_PER_DP_AT_ZOOM_0 = 40075016.686 / 256;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double metresPerPixel;
    private float barLength;
    private String label = "";

    public MapScaleView(Context context) {
        super(context);
        init();
    }

    public MapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.DKGRAY);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12 * density);
    }

    /**
     * Only a metric bar is drawn, and XML attributes are ignored; the library's MapScaleView also
     * draws miles and feet unless set to metres only, and takes colours and sizes from attributes.
     */
    public void update(float zoom, double latitude) {
        double metresPerDp = METRES_PER_DP_AT_ZOOM_0 * Math.cos(Math.toRadians(latitude)) / Math.pow(2, zoom);
        metresPerPixel = metresPerDp / getResources().getDisplayMetrics().density;
        computeScale();
        invalidate();
    }

    private void computeScale() {
        float maxLength = getWidth() - getPaddingLeft() - getPaddingRight() - linePaint.getStrokeWidth();
        if (metresPerPixel <= 0 || maxLength <= 0) {
            barLength = 0;
            label = "";
            return;
        }
        double maxDistance = maxLength * metresPerPixel;
        double power = Math.pow(10, Math.floor(Math.log10(maxDistance)));
        double distance = power;
        if (5 * power <= maxDistance) {
            distance = 5 * power;
        } else if (2 * power <= maxDistance) {
            distance = 2 * power;
        }
        barLength = (float) (distance / metresPerPixel);
        label = distance >= 1000 ? format(distance / 1000) + " km" : format(distance) + " m";
    }

    private static String format(double value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf((float) value);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        computeScale();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        int width = Math.round(100 * density) + getPaddingLeft() + getPaddingRight();
        int height = Math.round(metrics.descent - metrics.ascent + 8 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (barLength <= 0) {
            return;
        }
        float half = linePaint.getStrokeWidth() / 2;
        float left = getPaddingLeft() + half;
        float right = left + barLength;
        float bottom = getHeight() - getPaddingBottom() - half;
        float tick = 6 * getResources().getDisplayMetrics().density;
        canvas.drawLine(left, bottom, right, bottom, linePaint);
        canvas.drawLine(left, bottom, left, bottom - tick, linePaint);
        canvas.drawLine(right, bottom, right, bottom - tick, linePaint);
        canvas.drawText(label, left + tick / 2, bottom - tick / 2 - textPaint.descent(), textPaint);
    }
}
