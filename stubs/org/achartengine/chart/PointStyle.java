// Stand-in for AChartEngine's PointStyle (not served): the point shapes that a series may use.
package org.achartengine.chart;

/**
 * AChartEngine has more shapes.
 */
public enum PointStyle {
    CIRCLE
}
