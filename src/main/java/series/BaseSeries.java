/*
 * Adapts GraphView's generic BaseSeries to this package's DataPoint. GraphView calls drawSelection
 * for the selected point, and it passes that point to the subclass's drawHighlight.
 */
package series;

import android.graphics.Canvas;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;

/**
 * base of the project's series: GraphView's BaseSeries over this package's DataPoint
 */
public abstract class BaseSeries extends com.jjoe64.graphview.series.BaseSeries<DataPoint> {

    /**
     * @param data values for the series, sorted by x
     */
    public BaseSeries(DataPoint[] data) {
        super(data);
    }

    /**
     * draws the highlighted (selected) data point
     */
    public abstract void drawHighlight(GraphView graphView, Canvas canvas, boolean isSecondScale, DataPoint value);

    /**
     * GraphView asks for the selection in cursor mode
     */
    @Override
    public void drawSelection(GraphView graphView, Canvas canvas, boolean isSecondScale, DataPointInterface value) {
        // The cast holds because the series holds only this package's DataPoint.
        drawHighlight(graphView, canvas, isSecondScale, (DataPoint) value);
    }
}
