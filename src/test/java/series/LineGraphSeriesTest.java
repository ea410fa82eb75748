package series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jjoe64.graphview.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LineGraphSeriesTest {

    @Test
    public void seriesPlugsIntoGraphView() {
        GraphView graph = new GraphView(RuntimeEnvironment.getApplication());
        LineGraphSeries series = new LineGraphSeries(new DataPoint[] {
                new DataPoint(0, 100), new DataPoint(10, 300), new DataPoint(20, 200)});
        series.setDrawBackground(true);

        graph.addSeries(series);
        graph.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        graph.layout(0, 0, 400, 300);
        graph.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));

        assertFalse(series.isEmpty());
        assertEquals(20, graph.getViewport().getMaxX(true), 0);
        assertEquals(100, series.getLowestValueY(), 0);
        assertEquals(300, series.getHighestValueY(), 0);
        assertTrue(new LineGraphSeries(new DataPoint[0]).isEmpty());
    }
}
