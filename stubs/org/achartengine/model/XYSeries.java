// Stand-in for AChartEngine's XYSeries (not served): a list of values, each drawn at its index.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final List<Double> values = new ArrayList<Double>();

    /**
     * Title ignored; AChartEngine keeps it.
     */
    public XYSeries(String title) {
    }

    public synchronized void add(double value) {
        values.add(value);
    }

    public synchronized void remove(int index) {
        values.remove(index);
    }

    public synchronized int getItemCount() {
        return values.size();
    }

    public synchronized double getY(int index) {
        return values.get(index);
    }
}
