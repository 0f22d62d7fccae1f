package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.chart.axis.Axis2;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;

import org.w3c.dom.Element;

/**
 * Class provides implementation of a line chart style, that contains a continuous number or date labels. Continuous axis enables to set start value
 * and end value.
 * @see ContinuousStyle#getAllowedDatasets
 *
 */
public class ContinuousLinePlot extends StandardPlot {

    /**
     * Default line style.
     */
    public static final ContinuousLineStyle DEFAULT_LINE_STYLE = ContinuousLineStyle.LINE_NUMBER;

    private ContinuousLineStyle style;

    /**
     * Constructs a line chart with default style.
     */
    public ContinuousLinePlot() {
        this(DEFAULT_LINE_STYLE);
    }

    /**
     * Constructs a line chart with given style.
     * @param style line chart style.
     */
    public ContinuousLinePlot(ContinuousLineStyle style) {
        if (style == null) {
            throw ChartHelper.nullParameterException("style");
        }
        this.style = style;
        // super.setCategoryAxis is called directly, so this class's override does not run here.
        // The default axis from the style is stored without the style check and without forcing
        // automatic scale.
        super.setCategoryAxis((BaseAxis)style.getDefaultAxis());
        super.setDataAxis(new ContinuousNumberAxis());
    }

    /**
     * Sets new category axis.
     * @param categoryAxis axis with categories.
     * @exception java.lang.IllegalArgumentException if given axis is not compatible with plot style.
     */
    public void setCategoryAxis(Axis2 categoryAxis) {
        // A date style accepts only ContinuousDateAxis and a number style only
        // ContinuousNumberAxis. A null axis fails both instanceof checks and is rejected for
        // either known style.
        if(getStyle().equals(ContinuousLineStyle.LINE_DATE)) {
            if(!(categoryAxis instanceof ContinuousDateAxis)) {
                throw new IllegalArgumentException("This chart type supports only ContinuousDateAxis");
            }
        } else if(getStyle().equals(ContinuousLineStyle.LINE_NUMBER)) {
            if(!(categoryAxis instanceof ContinuousNumberAxis)) {
                throw new IllegalArgumentException("This chart type supports only ContinuousNumberAxis");
            }
        }
        // Every number category axis accepted here is switched to automatic scale, replacing any
        // scale setting the caller made on it.
        if (categoryAxis instanceof ContinuousNumberAxis) {
            ((ContinuousNumberAxis)categoryAxis).setAutomaticScale(true);
        }
        super.setCategoryAxis((BaseAxis)categoryAxis);
    }

    /**
     * Sets new value axis.
     * @param dataAxis axis with data.
     */
    public void setDataAxis(ContinuousNumberAxis dataAxis) {
        super.setDataAxis(dataAxis);
    }

    /**
     * Returns the line chart style.
     * @return line chart style.
     */
    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Sets the chart style.
     * Plot properties that are part of the new style and exist in the current instance of the plot will not be reset.
     * Axis properties will be reset.
     * @param style line chart style.
     */
    public void setStyle(ContinuousLineStyle style) {
        if (style == null) {
            throw ChartHelper.nullParameterException("style");
        }
        // An equal style leaves the category axis untouched. Only a real change replaces it.
        if (!getStyle().equals(style)) {
            Axis2 axis = style.getDefaultAxis();
            // Settings of the current category axis are copied onto the new default axis so they
            // survive the style switch.
            getCategoryAxis().copyTo((BaseAxis)axis);
            // the new axis is checked against the new style
            this.style = style;
            setCategoryAxis(axis);
        }
        // Assigned again unconditionally, so an equal style still stores the given instance.
        this.style = style;
    }

    /**
     * Reads properties from XML template.
     * @param plotEl XML element that contains properties.
     * @param report RDC report
     */
    @Override
    public void readProperties(Element plotEl, Chart2 report) {
        super.readProperties(plotEl, report);
        //nothing to do
    }
}
