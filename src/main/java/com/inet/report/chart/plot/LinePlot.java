package com.inet.report.chart.plot;

import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.report.ChartUtils;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.GroupAxis;

import java.util.Locale;

/**
 * A <code>LinePlot</code> is a plot that connects the datapoint coordinates with a line.
 * The plot can optionally show marker symbols for each datapoint coordinate.
 * LineSymbols can have a size, a color, and a shape. Connecting lines can have a size and a color.
 *
 * The plot has proved values and categories which are otherwise known as y-values and x-values.
 *
 */
public class LinePlot extends AbstractLinePlot {

    /**
     * The default line chart style
     */
    public static final LineStyle DEFAULT_STYLE = LineStyle.LINE;

    private LineStyle style;

    /**
     * Create a LinePlot instance with a default line style.
     */
    public LinePlot() {
        this(DEFAULT_STYLE);
    }

    /**
     * Creates a new instance of <code>LinePlot</code>.
     * @param style chart style for a line chart, e.g. {@link LineStyle#LINE}
     */
    public LinePlot(LineStyle style) {
        // The style is required because getItemLabelGenerator casts it and calls methods on it
        // without a null check.
        if (style == null) {
            throw ChartUtils.createNullParameterException("style");
        }
        this.style = style;
        /* initialize with a default axes */
        super.setCategoryAxis(new GroupAxis());
        super.setDataAxis(new ContinuousNumberAxis());
    }

    /**
     * Narrows the accepted type to GroupAxis so that line plots only take group category axes.
     */
    public void setCategoryAxis(GroupAxis categoryAxis) {
        super.setCategoryAxis(categoryAxis);
    }

    /**
     * Narrows the accepted type to ContinuousNumberAxis for the value axis.
     */
    public void setDataAxis(ContinuousNumberAxis dataAxis) {
        super.setDataAxis(dataAxis);
    }

    /**
     * Get the current line style.
     *
     * @return The style object e.g. LINE, LINE_PERCENT ...
     */
    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Change the style for a line chart.
     *
     * @param style The line style e.g. {@link LineStyle#LINE}
     */
    public void setStyle(LineStyle style) {
        if (style == null) {
            throw ChartUtils.createNullParameterException("style");
        }
        this.style = style;
    }

    CategoryItemLabelGenerator getItemLabelGenerator(Locale locale) {
        LineStyle lineStyle = (LineStyle) getStyle();
        CategoryItemLabelGenerator labelGenerator;
        // Simple lines use the default label generator. Stacked and percent lines use the stacked
        // generator, and the percent flag only applies to the percent styles.
        if (lineStyle.isSimpleLine()) {
            labelGenerator = ChartUtils.getDefaultItemLabelGenerator(this, locale);
        } else {
            labelGenerator = ChartUtils.getStackedItemLabelGenerator(this, lineStyle.isPercentLine(), isShowCumulativeValues(), locale);
        }
        return labelGenerator;
    }
}
