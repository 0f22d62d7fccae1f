package com.inet.jfree.chart.plot;

import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.axis.NumberTick;
import org.jfree.chart.plot.PolarPlot;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.TextAnchor;

import com.inet.jfree.data.xy.PolarXYDataset;

/**
 * A polar plot whose angle axis shows the categories of a {@link PolarXYDataset}: a tick at the
 * angle of each item of the first series, labelled with the category of the item. Without
 * categories it shows the degree ticks of the plain polar plot.
 */
public class InetPolarPlot extends PolarPlot {

    /**
     * Creates a plot without dataset, axis and renderer.
     */
    public InetPolarPlot() {
        super();
    }

    @Override
    protected List refreshAngleTicks() {
        XYDataset dataset = getDataset();
        if(!(dataset instanceof PolarXYDataset)) {
            return super.refreshAngleTicks();
        }
        String[] categories = ((PolarXYDataset) dataset).getCategories();
        if(categories == null || categories.length == 0) {
            return super.refreshAngleTicks();
        }
        int itemCount = dataset.getSeriesCount() > 0 ? dataset.getItemCount(0) : 0;
        List<NumberTick> ticks = new ArrayList<NumberTick>();
        for(int i = 0; i < categories.length; i++) {
            // the angle of the i-th item, or an even share of the circle if the series is shorter
            double angle = i < itemCount ? dataset.getXValue(0, i) : 360.0 * i / categories.length;
            if(Double.isNaN(angle)) {
                continue;
            }
            angle = angle % 360;
            if(angle < 0) {
                angle += 360;
            }
            TextAnchor anchor = calculateTextAnchor(angle);
            ticks.add(new NumberTick(Double.valueOf(angle), categories[i], anchor, TextAnchor.CENTER, 0.0));
        }
        return ticks;
    }
}
