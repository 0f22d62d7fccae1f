/*
 * Strips decorative effects from the bar renderers of a JFreeChart so that bars are drawn flat.
 * apply passes the chart's plot to applyToPlot, which walks every renderer of a category or XY
 * plot. For each bar renderer it hides shadows, removes the gradient paint transformer and
 * installs a plain bar painter. Plots of other types, and renderers that are not bar renderers,
 * are left unchanged.
 */
package com.inet.report.chart;

import org.jfree.chart.ChartTheme;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import com.inet.jfree.chart.renderer.category.StandardBarPainter3D;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;

public class InetChartTheme implements ChartTheme{

    @Override
    public void apply(JFreeChart chart) {

        if (chart == null) {
            throw new IllegalArgumentException("Null 'chart' argument.");
        }

        // A chart without a plot is left untouched instead of being rejected.
        Plot plot = chart.getPlot();
        if (plot != null) {
            applyToPlot(plot);
        }
    }
    private void applyToPlot(Plot plot) {

        if (plot == null) {
            throw new IllegalArgumentException("Null 'plot' argument.");
        }

        if (plot instanceof CategoryPlot) {

            CategoryPlot cp = ((CategoryPlot) plot);
            int rendererCount = cp.getRendererCount();

            for (int i = 0; i < rendererCount; i++) {

                CategoryItemRenderer renderer = cp.getRenderer(i);

                // remove the shaddow and the gradients
                if (renderer instanceof BarRenderer) {

                    BarRenderer br = (BarRenderer) renderer;
                    br.setShadowVisible(false);
                    br.setGradientPaintTransformer(null);

                    // reset the BarPainter
                    br.setBarPainter(new StandardBarPainter());
                    // BarRenderer3D is a subclass of BarRenderer, so the plain painter set just
                    // before is replaced here with the 3D variant; in the reverse order the 3D
                    // painter would be overwritten.
                    if (br instanceof BarRenderer3D) {
                        br.setBarPainter(new StandardBarPainter3D());
                    }
                }
            }
        } else if (plot instanceof XYPlot) {

            XYPlot xyp = (XYPlot) plot;
            int rendererCount = xyp.getRendererCount();

            for (int i = 0; i < rendererCount; i++) {

                XYItemRenderer renderer = xyp.getRenderer(i);

                // remove the shaddow and the gradients
                if (renderer instanceof XYBarRenderer) {

                    // XY bar renderers have no 3D branch; each of them gets StandardXYBarPainter.
                    XYBarRenderer bRenderer = (XYBarRenderer) renderer;
                    bRenderer.setShadowVisible(false);
                    bRenderer.setGradientPaintTransformer(null);
                    // reset the BarPainter
                    bRenderer.setBarPainter(new StandardXYBarPainter());

                }
            }
        }
    }
}
