// Stand-in for AChartEngine's XYMultipleSeriesRenderer (not served): keeps the series renderers,
// the Y range and the Y text labels that the stand-in chart draws; the other settings are taken
// and not drawn.
package org.achartengine.renderer;

import android.graphics.Paint.Align;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every setter for margins, colours, text sizes, zoom, pan, labels, legend and axes has an empty
 * body and keeps nothing, whereas AChartEngine's renderer stores each value for its getters and
 * its chart.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
    private final Map<Double, String> yTextLabels = new LinkedHashMap<Double, String>();
    private double yAxisMin = Double.NaN;
    private double yAxisMax = Double.NaN;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public synchronized void addYTextLabel(double y, String text) {
        yTextLabels.put(y, text);
    }

    public synchronized void clearYTextLabels() {
        yTextLabels.clear();
    }

    public synchronized Map<Double, String> getYTextLabels() {
        return new LinkedHashMap<Double, String>(yTextLabels);
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    public void setMarginsColor(int color) {
    }

    public void setBackgroundColor(int color) {
    }

    public void setAxisTitleTextSize(float size) {
    }

    public void setChartTitleTextSize(float size) {
    }

    public void setLabelsTextSize(float size) {
    }

    public void setMargins(int[] margins) {
    }

    public void setZoomButtonsVisible(boolean visible) {
    }

    public void setPointSize(float size) {
    }

    public void setXLabels(int count) {
    }

    public void setYLabels(int count) {
    }

    public void setYAxisAlign(Align align, int scale) {
    }

    public void setYLabelsAlign(Align align) {
    }

    public void setYLabelsColor(int scale, int color) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
    }

    public void setShouldDrawLeftAndRightAxis(boolean draw) {
    }

    public void setAxisPointSize(float size) {
    }

    public void setAxesColor(int color) {
    }

    public void setEmptySpaceRatio(double ratio) {
    }

    public void setClickEnabled(boolean enabled) {
    }

    public void setSelectableBuffer(int buffer) {
    }

    public void setShowAxes(boolean show) {
    }
}
