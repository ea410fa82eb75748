/*
 * Single-method callback that receives a Series together with a DataPoint.
 */
package series;

public interface OnTapListener {

    public void onTap(Series series, DataPoint dataPoint);
}
