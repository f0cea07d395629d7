// Stand-in for AChartEngine's XYSeriesRenderer (not served): the colour and line width that the
// stand-in chart draws a series with; the other settings are taken and not drawn.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    private int color = 0xff0000ff;
    private float lineWidth = 1;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setPointStyle(PointStyle style) {
    }

    public void setFillPoints(boolean fill) {
    }

    public void setDisplayChartValues(boolean display) {
    }

    public void setDisplayChartValuesDistance(int distance) {
    }

    public void setGradientEnabled(boolean enabled) {
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
    }

    public static class FillOutsideLine {
        public enum Type {
            BELOW
        }

        public FillOutsideLine(Type type) {
        }

        public void setColor(int color) {
        }

        public void setColor2(int color) {
        }

        public void setGradient(boolean gradient) {
        }
    }
}
