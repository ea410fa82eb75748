/*
 * Draws a series of data points as connected line segments inside a GraphView's content area,
 * optionally with dots, a filled area down to the bottom edge and a sweep-in animation. Each draw
 * maps every point returned for the visible x range from data units to pixels. It clips the
 * segment from the previous point against the content rectangle by linear interpolation, then
 * either strokes the segment at once or appends it to a path drawn at the end. Points that land
 * within 0.3 pixels of the last drawn x are folded into one vertical stroke. Drawn points are
 * registered again after resetDataPoints clears the previous set.
 */
package series;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.animation.AccelerateInterpolator;

import androidx.core.view.ViewCompat;

import com.jjoe64.graphview.GraphView;

import java.util.Iterator;

/**
 * a line graph series implementation
 */
public class LineGraphSeries extends BaseSeries {

    // styles to draw the line
    private Styles styles;

    /**
     * Line stroke; draw sets its width and colour again on every pass from styles and getColor.
     */
    private Paint paint;
    private Paint fillPaint;
    /**
     * the shadow of the highlighted data point
     * @see #drawHighlight(GraphView, Canvas, boolean, DataPoint)
     */
    private Paint shadowPaint;
    /**
     * Both paths are reused between draws and reset at the start of each one; fillPath is reset
     * only when the background is enabled.
     */
    private Path fillPath;
    private Path linePath;

    /**
     * Clock of the sweep-in animation, where 0 means not started. animationSteps counts restarts
     * of that clock, capped at 15.
     */
    private long animationStart;
    private int animationSteps;
    private AccelerateInterpolator interpolator;
    /**
     * Largest x whose animation has finished. Points with a greater x are still animated, and NaN
     * means none has finished yet.
     */
    private double lastAnimatedValue = Double.NaN;

    /**
     * When non-null it is used for the line and dots in place of paint, so the thickness and
     * colour set in draw do not apply to it.
     */
    private Paint customPaint;

    /**
     * When true, segments are collected into linePath and drawn once at the end; when false, each
     * segment is drawn at once with drawLines.
     */
    private boolean drawAsPath = false;
    private boolean animated;

    /**
     * this styles are specific for the line graph series
     */
    private final class Styles {
        /**
         * the thickness of the line.
         * default as 5.
         */
        private int thickness = 5;

        /**
         * if true, draws a background for
         * the line graph
         */
        private boolean drawBackground = false;

        /**
         * if true, draws the data point dots
         */
        private boolean drawDataPoints = false;

        /**
         * defines the data point dot radius
         */
        private float dataPointSize = 10f;

        /**
         * background color
         */
        private int backgroundColor = Color.argb(100, 172, 218, 255);

    }

    /**
     *
     * @param data values for the series
     */
    public LineGraphSeries(DataPoint[] data) {
        super(data);
        initPaints();
    }

    /**
     * A single segment whose two ends coincide, such as {5, 5, 5, 5}, is skipped instead of being
     * passed to drawLines.
     */
    private void drawSegment(Canvas canvas, float[] lines, Paint paint) {
        // No line to be drawn, quit.
        if (lines.length == 4
                && lines[0] == lines[2]
                && lines[1] == lines[3]) {
            return;
        }
        canvas.drawLines(lines, paint);
    }

    /**
     * draws the complete series
     * @param canvas canvas to draw on
     * @param isSecondScale if you use two Y-axis, this draws the values bound to the secondary Y-axis
     */
    @Override
    public void draw(GraphView graphView, Canvas canvas, boolean isSecondScale) {
        // Clears the registered points, so only the points drawn in this pass are registered again
        // below.
        resetDataPoints();

        double maxY;
        double minY;
        double maxX;
        double minX;
        // The x range always comes from the main viewport; only the y range switches to the second
        // scale.
        maxX = graphView.getViewport().getMaxX(false);
        minX = graphView.getViewport().getMinX(false);
        if (isSecondScale) {
            maxY = graphView.getSecondScale().getMaxY(false);
            minY = graphView.getSecondScale().getMinY(false);
        } else {
            maxY = graphView.getViewport().getMaxY(false);
            minY = graphView.getViewport().getMinY(false);
        }

        Iterator<DataPoint> values = getValues(minX, maxX);

        paint.setStrokeWidth(styles.thickness);
        paint.setColor(getColor());
        fillPaint.setColor(styles.backgroundColor);

        Paint linePaint = customPaint == null ? paint : customPaint;

        // x of the last segment end that was drawn, used to merge points within one pixel column
        float oldX = Float.NaN;

        linePath.reset();

        if (styles.drawBackground) {
            fillPath.reset();
        }

        // If maxY equals minY, diffY is 0 and y becomes NaN or infinite; the NaN checks below keep
        // segments with a NaN pixel y off the canvas.
        double diffY = maxY - minY;
        double diffX = maxX - minX;
        float graphHeight = graphView.getGraphContentHeight();
        float graphWidth = graphView.getGraphContentWidth();
        float graphLeft = graphView.getGraphContentLeft();
        float graphTop = graphView.getGraphContentTop();

        // x from which the animation starts
        float pointOneX = graphLeft;

        // Previous point in content coordinates, kept unclipped so the next segment is clipped
        // from its true start.
        double lastEndY = 0;
        double lastEndX = 0;

        // pixel end of the last processed segment
        float lastDrawnY = 0;
        // Used after the loop to drop the fill outline from the last segment end down to the
        // bottom edge.
        float lastDrawnX = 0;

        // i is 0 only for the first point, which has no previous point and can only produce a dot.
        int i = 0;
        // vertical extent of the points collected within the current pixel column
        float columnMinY = 0;
        float columnMaxY = 0;
        // inProgress is true while points are being folded into the pixel column at oldX, with
        // columnMinY and columnMaxY holding their screen y extent.
        boolean inProgress = false;

        // fill background
        float curGraphStart = -1;
        // A curGraphStart of -1 means the fill outline has not been started; bgPointOneY keeps the
        // screen y where it began.
        float bgPointOneY = -1;

        while (values.hasNext()) {
            DataPoint value = values.next();

            // x and y are relative to the content area, y counted from its bottom
            double valY = value.getY() - minY;
            // Example: minY 0, maxY 100, graph height 400 and a y value of 25 give ratY 0.25, so y
            // is 100 pixels above the bottom.
            double ratY = valY / diffY;
            double y = graphHeight * ratY;

            double valueX = value.getX();
            double valX = valueX - minX;
            double ratX = valX / diffX;
            double x = graphWidth * ratX;

            if (i > 0) {
                // clip the segment from the last point to this one to the content area
                double clipEndX;
                double clipEndY;
                // the point itself lies outside, so no dot is drawn for it
                boolean skipDataPoint;

                // overdraw end
                if (x > graphWidth) {
                    // Linear interpolation at the right edge. Example: previous point (80, 10),
                    // this point (120, 50) and width 100 give clipEndY = 10 + 20 * 40 / 40 = 30.
                    clipEndY = lastEndY + (graphWidth - lastEndX) * (y - lastEndY) / (x - lastEndX);
                    clipEndX = graphWidth;
                    skipDataPoint = true;
                } else {
                    clipEndX = x;
                    clipEndY = y;
                    skipDataPoint = false;
                }

                boolean skipFurtherProcessing = false;
                // the segment was cut, so the background follows the border
                boolean overdraw = false;

                // overdraw bottom
                if (clipEndY < 0) {
                    // If both ends are below the bottom, nothing of the segment is visible.
                    // Otherwise clipEndX moves to where the segment crosses y = 0; from (0, 20) to
                    // (10, -20) that is x = 0 + (-20) * 10 / (-40) = 5.
                    if (lastEndY < 0) {
                        skipFurtherProcessing = true;
                    } else {
                        clipEndX = lastEndX + (0 - lastEndY) * (clipEndX - lastEndX) / (clipEndY - lastEndY);
                    }
                    clipEndY = 0;
                    overdraw = true;
                    skipDataPoint = true;
                }

                // overdraw top
                if (clipEndY > graphHeight) {
                    // Same test against the top edge: if both ends are above, the segment is
                    // skipped; otherwise the end moves to the crossing with graphHeight.
                    if (lastEndY > graphHeight) {
                        skipFurtherProcessing = true;
                    } else {
                        clipEndX = lastEndX + (graphHeight - lastEndY) * (clipEndX - lastEndX) / (clipEndY - lastEndY);
                    }
                    clipEndY = graphHeight;
                    overdraw = true;
                    skipDataPoint = true;
                }

                double clipStartX = lastEndX;
                double clipStartY = lastEndY;

                // overdraw start
                if (clipStartX < 0) {
                    // If the start lies left of the content area, clipStartY is interpolated at x
                    // = 0 along the segment toward the already clipped end.
                    clipStartY = clipEndY - (0 - clipEndX) * (clipEndY - clipStartY) / (clipStartX - clipEndX);
                    clipStartX = 0;
                }

                // The one-pixel shift places the line just right of the content's left edge;
                // drawHighlight does not apply it.
                float offsetX = graphLeft + 1;
                // Taken before the start is clipped vertically, so the fill can begin at the
                // segment's original x and run along the border.
                float bgStartX = (float) clipStartX + offsetX;

                if (clipStartY < 0) {
                    // A start below the bottom moves to where the segment crosses y = 0; for a
                    // segment already marked to be skipped, only y is clamped.
                    if (!skipFurtherProcessing) {
                        clipStartX = clipEndX - (0 - clipEndY) * (clipEndX - clipStartX) / (clipStartY - clipEndY);
                    }
                    clipStartY = 0;
                    overdraw = true;
                }
                if (clipStartY > graphHeight) {
                    if (!skipFurtherProcessing) {
                        clipStartX = clipEndX - (graphHeight - clipEndY) * (clipEndX - clipStartX) / (clipStartY - clipEndY);
                    }
                    clipStartY = graphHeight;
                    overdraw = true;
                }

                float startX = (float) clipStartX + offsetX;
                // Screen y grows downward, so content y is flipped: y 100 in a 400-pixel-high area
                // with graphTop 20 gives 20 - 100 + 400 = 320.
                float startY = (float) (graphTop - clipStartY) + graphHeight;
                float endX = (float) clipEndX + offsetX;
                float endY = (float) (graphTop - clipEndY) + graphHeight;

                // check if we draw or not
                if (endX < startX) {
                    // A segment that comes out reversed after clipping, such as one lying wholly
                    // right of the area, is not drawn.
                    skipFurtherProcessing = true;
                }

                if (!skipFurtherProcessing && !Float.isNaN(startY) && !Float.isNaN(endY)) {
                    float animatedEndX = endX;
                    if (animated) {
                        // Only segments ending beyond the last fully animated x are animated. They
                        // are scaled toward pointOneX, which is the content's left edge until a
                        // finished segment moves it to its own end.
                        if (Double.isNaN(lastAnimatedValue) || lastAnimatedValue < valueX) {
                            long lastUpdate = System.currentTimeMillis();

                            // initial
                            if (animationStart == 0) {
                                animationStart = lastUpdate;
                                animationSteps = 0;
                            } else {
                                // update
                                if (animationSteps < 15) {
                                    animationStart = lastUpdate;
                                    animationSteps += 1;
                                }
                            }

                            long timeSpend = lastUpdate - animationStart;
                            float timeRel = (float) timeSpend / 333f;

                            // interpolate
                            float factor = interpolator.getInterpolation(timeRel);
                            if (timeRel <= 1) {
                                // Both ends move toward pointOneX by the factor; pointOneX 10,
                                // endX 210 and factor 0.5 give animatedEndX 110. Another frame is
                                // requested while the sweep runs.
                                startX = Math.max((startX - pointOneX) * factor + pointOneX, pointOneX);
                                animatedEndX = (endX - pointOneX) * factor + pointOneX;
                                ViewCompat.postInvalidateOnAnimation(graphView);
                            } else {
                                // After 333 ms the sweep is over for x values up to this one, and
                                // later draws show those segments at full length.
                                lastAnimatedValue = valueX;
                            }
                        } else {
                            // already animated, following points start from here
                            pointOneX = endX;
                        }
                    }

                    // draw data point
                    if (!skipDataPoint) {
                        if (styles.drawDataPoints) {
                            Paint.Style oldStyle = linePaint.getStyle();
                            linePaint.setStyle(Paint.Style.FILL);
                            canvas.drawCircle(animatedEndX, endY, styles.dataPointSize, linePaint);
                            linePaint.setStyle(oldStyle);
                        }
                        registerDataPoint(endX, endY, value);
                    }

                    // draw line to last point
                    if (drawAsPath) {
                        // In path mode every segment starts a new subpath at its own start point.
                        linePath.moveTo(startX, startY);
                    }
                    // Example: with oldX at 50.0, an endX of 50.2 is folded into the current pixel
                    // column, while 50.4 is drawn.
                    if (Float.isNaN(oldX) || Math.abs(endX - oldX) > 0.3f) {
                        // draw segment from last to current point
                        if (drawAsPath) {
                            // In path mode folded points are simply left out of the path; the
                            // column stroke is drawn only in drawLines mode.
                            linePath.lineTo(animatedEndX, endY);
                        } else {

                            // connect the gap of pixel of the last and the current point
                            if (inProgress) {
                                // Before drawing past a folded column, one vertical stroke covers
                                // the y range of the points folded into it.
                                drawSegment(canvas, new float[] {oldX, columnMinY, oldX, columnMaxY}, linePaint);
                                inProgress = false;
                            }

                            drawSegment(canvas, new float[] {startX, startY, animatedEndX, endY}, linePaint);
                        }
                        // oldX tracks the unanimated end, so folding compares final positions.
                        oldX = endX;
                    } else {
                        // don't draw anything -
                        // wait for the first point which is a new pixel
                        if (inProgress) {
                            // The first folded point opens the column with its own start and end
                            // y; later points widen it.
                            columnMinY = Math.min(columnMinY, endY);
                            columnMaxY = Math.max(columnMaxY, endY);
                        } else {
                            columnMinY = Math.min(startY, endY);
                            columnMaxY = Math.max(startY, endY);
                            inProgress = true;
                        }
                    }
                    // From here on endX is the animated end, so the fill and lastDrawnX follow the
                    // sweep.
                    endX = animatedEndX;
                }

                if (styles.drawBackground) {
                    // For a clipped segment the outline first runs from the unclipped start x
                    // along the border to the clipped start, so the filled area keeps to the edge.
                    if (overdraw) {
                        if (curGraphStart == -1) {
                            fillPath.moveTo(bgStartX, startY);
                            curGraphStart = bgStartX;
                            bgPointOneY = startY;
                        }
                        fillPath.lineTo(startX, startY);
                    }
                    // Otherwise the first segment opens the outline at its own start.
                    if (curGraphStart == -1) {
                        fillPath.moveTo(startX, startY);
                        curGraphStart = startX;
                        bgPointOneY = startY;
                    }
                    fillPath.lineTo(startX, startY);
                    fillPath.lineTo(endX, endY);
                }

                // Updated even for skipped segments, using their clipped ends.
                lastDrawnY = endY;
                lastDrawnX = endX;
            } else if (styles.drawDataPoints) {
                // The first point alone uses the same pixel mapping as segments, but it is checked
                // only against the left and bottom edges.
                float graphX = (float) x + (graphLeft + 1);
                float graphY = (float) (graphTop - y) + graphHeight;

                // draw the point only if it is inside the content area
                if (graphX >= graphLeft && graphY <= graphTop + graphHeight) {
                    // Same sweep as for segments, but without the clock restarts.
                    if (animated && (Double.isNaN(lastAnimatedValue) || lastAnimatedValue < valueX)) {
                        long lastUpdate = System.currentTimeMillis();

                        // initial
                        if (animationStart == 0) {
                            animationStart = lastUpdate;
                        }

                        long timeSpend = lastUpdate - animationStart;
                        float timeRel = (float) timeSpend / 333f;
                        float factor = interpolator.getInterpolation(timeRel);
                        if (timeRel <= 1) {
                            graphX = (graphX - pointOneX) * factor + pointOneX;
                            ViewCompat.postInvalidateOnAnimation(graphView);
                        } else {
                            lastAnimatedValue = valueX;
                        }
                    }

                    Paint.Style oldStyle = linePaint.getStyle();
                    linePaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(graphX, graphY, styles.dataPointSize, linePaint);
                    linePaint.setStyle(oldStyle);
                    registerDataPoint(graphX, graphY, value);
                }
            }
            i++;
            // Stored unclipped, as the start of the next segment.
            lastEndY = y;
            lastEndX = x;
        }

        if (drawAsPath) {
            canvas.drawPath(linePath, linePaint);
        }
        // Closes the outline: down from the last end to the bottom, left to where the fill began,
        // and up to its first y. The vertical steps are skipped when those points already lie on
        // the bottom.
        if (styles.drawBackground && curGraphStart != -1) {

            float bgGraphYPos = graphHeight + graphTop;
            if (lastDrawnY != bgGraphYPos) {
                fillPath.lineTo(lastDrawnX, bgGraphYPos);
            }

            // fill
            fillPath.lineTo(curGraphStart, bgGraphYPos);

            // one point
            if (bgPointOneY != bgGraphYPos) {
                fillPath.lineTo(curGraphStart, bgPointOneY);
            }
            canvas.drawPath(fillPath, fillPaint);
        }
    }

    /**
     * draws the highlighted point
     * @param canvas canvas to draw on
     * @param value data point to highlight
     */
    @Override
    public void drawHighlight(GraphView graphView, Canvas canvas, boolean isSecondScale, DataPoint value) {
        // Always maps y through the main viewport, whatever isSecondScale says, and leaves out the
        // one-pixel shift that draw uses.
        double maxX = graphView.getViewport().getMaxX(false);
        double minX = graphView.getViewport().getMinX(false);
        double diffX = maxX - minX;
        double graphWidth = graphView.getGraphContentWidth();
        double maxY = graphView.getViewport().getMaxY(false);
        double minY = graphView.getViewport().getMinY(false);
        double diffY = maxY - minY;
        double graphHeight = graphView.getGraphContentHeight();

        // Example: viewport x from 0 to 10, width 500, left 40 and a value x of 2 give x = 2 * 500
        // / 10 + 40 = 140.
        double ratX = (value.getX() - graphView.getViewport().getMinX(false)) * graphWidth / diffX;
        double x = ratX + graphView.getGraphContentLeft();

        double ratY = (value.getY() - graphView.getViewport().getMinY(false)) * graphHeight / diffY;
        double y = graphView.getGraphContentTop() + graphHeight - ratY;

        // A 30 px translucent shadow sits behind a 23 px filled dot in the line colour. paint's
        // style is restored afterwards because draw uses it as a stroke.
        canvas.drawCircle((float) x, (float) y, 30f, shadowPaint);

        Paint.Style oldStyle = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle((float) x, (float) y, 23f, paint);
        paint.setStyle(oldStyle);
    }

    /**
     * initialize the paint objects
     */
    protected void initPaints() {
        // Called from the constructor; styles must exist before any draw or setter reads it.
        styles = new Styles();

        // paint for line
        paint = new Paint();
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        // paint for background
        fillPaint = new Paint();

        // shadow of highlighted points
        shadowPaint = new Paint();
        shadowPaint.setColor(Color.argb(80, 0, 0, 0));
        shadowPaint.setStyle(Paint.Style.FILL);

        fillPath = new Path();
        linePath = new Path();

        // A factor of 2 makes the sweep start slowly and speed up.
        interpolator = new AccelerateInterpolator(2);
    }

    /**
     * @param drawBackground true for filling the area from line to x-axis
     */
    public void setDrawBackground(boolean drawBackground) {
        // Takes effect on the next draw.
        this.styles.drawBackground = drawBackground;
    }
}
