package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.chart.axis.Axis2;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;

import org.w3c.dom.Element;

/**
 * Plot for all continuous area charts.
 */
public class ContinuousAreaPlot extends StandardPlot
{
    /** The default style for this plot. Default is {@link com.inet.report.chart.plot.ContinuousAreaStyle#AREA_NUMBER}. */
    public static final ContinuousAreaStyle DEFAULT_AREA_STYLE = ContinuousAreaStyle.AREA_NUMBER;

    // the chart style for this chart
    private ContinuousAreaStyle style;

    /**
     * Creates anew ContinuousAreaPlot with the default style.
     */
    public ContinuousAreaPlot()
    {
        this(DEFAULT_AREA_STYLE);
    }

    /**
     * Creates a new ContinuousAreaPlot.
     *
     * @param style the type of this plot.
     */
    public ContinuousAreaPlot(ContinuousAreaStyle style)
    {
        if(style == null)
        {
            throw ChartHelper.nullParameterException("style"); //$NON-NLS-1$
        }
        this.style = style;

        // The base setter is called because this class's own setCategoryAxis calls getStyle, which
        // is used here while construction is still in progress.
        super.setCategoryAxis((BaseAxis)style.getDefaultAxis());
        super.setDataAxis(new ContinuousNumberAxis());
    }

    /**
     * Sets the category axis, which must fit to the current style.
     */
    public void setCategoryAxis(Axis2 axis)
    {
        // check different types
        if(getStyle().equals(ContinuousAreaStyle.AREA_DATE))
        {
            // An AREA_DATE style accepts only a date axis, and AREA_NUMBER only a number axis.
            if(!(axis instanceof ContinuousDateAxis))
            {
                throw new IllegalArgumentException("This chart type supports only ContinuousDateAxis"); //$NON-NLS-1$
            }
        }
        else if(getStyle().equals(ContinuousAreaStyle.AREA_NUMBER))
        {
            if(!(axis instanceof ContinuousNumberAxis))
            {
                throw new IllegalArgumentException("This chart type supports only ContinuousNumberAxis"); //$NON-NLS-1$
            }
        }

        // activate the automatic scaling of this axis
        if(axis instanceof ContinuousNumberAxis)
        {
            ((ContinuousNumberAxis)axis).setAutomaticScale(true);
        }

        // pass this axis to the super class
        super.setCategoryAxis((BaseAxis)axis);
    }

    /**
     * Sets the data axis.
     */
    public void setDataAxis(ContinuousNumberAxis axis)
    {
        super.setDataAxis(axis);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChartStyle getStyle()
    {
        return style;
    }

    /**
     * Sets the style of this plot.
     */
    public void setStyle(ContinuousAreaStyle style)
    {
        if(style == null)
        {
            throw ChartHelper.nullParameterException("style");
        }
        // if the new style is different, need to replace the axis with the
        // default one for this style to continue work with the current axis.
        if(!getStyle().equals(style))
        {
            // create axis here
            Axis2 defaultAxis = style.getDefaultAxis();
            // copy old properties
            getCategoryAxis().copyTo((BaseAxis)defaultAxis);
            // divert these props to the new axis, checked against the new style
            this.style = style;
            setCategoryAxis(defaultAxis);
        }
        this.style = style;
    }

    @Override
    public void readProperties(Element element, Chart2 chart)
    {
        super.readProperties(element, chart);

    }

}
