/*
 * Contract for a graph series: draw onto a GraphView canvas, attach to a graph, return values for
 * an x range, and report title, colour, extremes, bounds and emptiness.
 */
package series;

import android.graphics.Canvas;

import com.jjoe64.graphview.GraphView;

import java.util.Iterator;

public interface Series {

    public void draw(GraphView graphView, Canvas canvas, boolean isSecondScale);
    public void attachTo(GraphView graphView);
    public Iterator getValues(double minX, double maxX);

    public double getLowestValueX();
    public double getLowestValueY();
    public double getHighestValueX();
    public double getHighestValueY();

    public String getTitle();
    public int getColor();

    void setBounds(float minX, float maxX);

    boolean isEmpty();
}
