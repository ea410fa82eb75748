/*
 * Draws the drawer-toggle arrow and then, when visible, a red circle in its top-right area with
 * optional bold white text centred on it. The setters request a redraw when a value changes.
 */
package app.notify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

public class BadgeDrawable extends DrawerArrowDrawable {

    private boolean visible = true;

    private Paint circlePaint, textPaint;

    private String badgeText;

    public BadgeDrawable(Context context) {
        super(context);

        circlePaint = new Paint();
        circlePaint.setColor(Color.RED);
        circlePaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The text size is 30% of the drawable's intrinsic height and is fixed at construction.
        textPaint.setTextSize(getIntrinsicHeight() * 0.3f);
    }

    public void setBadgeVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            invalidateSelf();
        }
    }

    public void setBadgeText(String text) {
        // Equal non-null text skips the redraw; a null text is stored and triggers a redraw on
        // every call.
        if (text == null || !text.equals(badgeText)) {
            this.badgeText = text;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (!visible) {
            return;
        }

        Rect bounds = getBounds();
        // Placement scales with the bounds: at 100 by 100 the circle's centre is (85, 15) and its
        // radius is 30.
        float centerX = bounds.width() * 0.85f;
        float centerY = bounds.height() * 0.15f;
        float radius = bounds.width() * 0.3f;
        canvas.drawCircle(centerX, centerY, radius, circlePaint);

        if (badgeText != null && badgeText.length() != 0) {
            Rect textBounds = new Rect();
            textPaint.getTextBounds(badgeText, 0, badgeText.length(), textBounds);
            // Moving the baseline down by half the measured text height centres the text
            // vertically on the circle; the half uses integer division.
            canvas.drawText(badgeText, centerX, centerY + textBounds.height() / 2, textPaint);
        }
    }
}
