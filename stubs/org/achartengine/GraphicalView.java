// Stand-in for AChartEngine's GraphicalView (not served): a view that draws each series of its
// dataset as a line, value against index, with the renderer's Y text labels; repaint() redraws it.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.Map;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Scales to the renderer's Y range, or to the series' own lowest and highest values while either
 * limit is NaN, over the whole view with no margins; a flat series sits at mid-height.
 * AChartEngine's view plots X values and draws axes.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        paint.setTextSize(20);
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
            int count = series.getItemCount();
            double min = renderer.getYAxisMin();
            double max = renderer.getYAxisMax();
            if (Double.isNaN(min) || Double.isNaN(max)) {
                min = Double.MAX_VALUE;
                max = -Double.MAX_VALUE;
                for (int i = 0; i < count; i++) {
                    min = Math.min(min, series.getY(i));
                    max = Math.max(max, series.getY(i));
                }
            }
            paint.setColor(seriesRenderer.getColor());
            paint.setStrokeWidth(seriesRenderer.getLineWidth());
            float prevX = 0;
            float prevY = 0;
            for (int i = 0; i < count; i++) {
                float x = count == 1 ? 0 : getWidth() * i / (float) (count - 1);
                float y = toPixel(series.getY(i), min, max);
                if (i > 0) {
                    canvas.drawLine(prevX, prevY, x, y, paint);
                }
                prevX = x;
                prevY = y;
            }
            for (Map.Entry<Double, String> label : renderer.getYTextLabels().entrySet()) {
                canvas.drawText(label.getValue(), 0, toPixel(label.getKey(), min, max), paint);
            }
        }
    }

    private float toPixel(double value, double min, double max) {
        return max > min ? (float) (getHeight() * (max - value) / (max - min)) : getHeight() / 2f;
    }
}
