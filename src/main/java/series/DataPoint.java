/*
 * Subclass of GraphView's DataPoint, so this package's series can be typed on it.
 */
package series;

import java.util.Date;

/**
 * a data point of a series: GraphView's own DataPoint, so it can be drawn and tapped there
 */
public class DataPoint extends com.jjoe64.graphview.series.DataPoint {

    public DataPoint(double x, double y) {
        super(x, y);
    }

    public DataPoint(Date x, double y) {
        super(x, y);
    }
}
