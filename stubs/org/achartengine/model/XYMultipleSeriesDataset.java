// Stand-in for AChartEngine's XYMultipleSeriesDataset (not served): the series of one chart.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds, removes, reads series; AChartEngine's dataset also clears and inserts.
 */
public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<XYSeries>();

    public synchronized void addSeries(XYSeries xySeries) {
        series.add(xySeries);
    }

    public synchronized void removeSeries(int index) {
        series.remove(index);
    }

    public synchronized XYSeries getSeriesAt(int index) {
        return series.get(index);
    }

    public synchronized int getSeriesCount() {
        return series.size();
    }
}
