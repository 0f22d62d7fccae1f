package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.chart.JFreeChartBuilder;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.DiscreteNumberAxis;
import com.inet.report.chart.dataset.LabelProvider;

import org.w3c.dom.Element;

/**
 * A plot that displays x-y values in polar coordinates.
 *
 */
@PublicApi
public class PolarPlot extends StandardPlot
{
    /**
     * The default styles for this plot type.
     */
    public static final PolarStyle DEFAULT_STYLE = PolarStyle.POLAR;

    /**
     * Never null; the constructor and setStyle reject null.
     */
    private PolarStyle polarStyle;

    /**
     * Create a new polar plot.
     */
    public PolarPlot()
    {
        this( DEFAULT_STYLE );
    }

    /**
     * Create a new polar plot with the given style.
     *
     * @param style the style; cannot be <code>null</code>.
     * @throws IllegalArgumentException if <var>style</var> is <code>null</code>.
     */
    public PolarPlot( PolarStyle style )
    {
        if( style == null )
        {
            throw ChartHelper.nullParameterError( "style" );
        }

        polarStyle = style;

        // replace the category and data axis with plain axes
        super.setCategoryAxis( new BaseAxis() );
        super.setDataAxis( new DiscreteNumberAxis() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChartStyle getStyle()
    {
        return polarStyle;
    }

    /**
     * Changes the style of the polar plot.
     *
     * @param style the style; cannot be <code>null</code>.
     * @throws IllegalArgumentException if <var>style</var> is <code>null</code>.
     */
    public void setStyle( PolarStyle style )
    {
        if( style == null )
        {
            throw ChartHelper.nullParameterError( "style" );
        }

        polarStyle = style;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshAutoTitles( Chart2 chart )
    {
        if( getDataset() != null )
        {
            final LabelProvider labelProvider = getDataset().getLabelProvider();

            // first group column = title
            JFreeChartBuilder.setAutoTitle( chart.getHeaderTitle(), labelProvider.getLabel( 0 ) );
        }
    }

    /**
     * Reads only what the superclass handles; PolarPlot persists no properties of its own.
     */
    @Override
    public void readProperties( Element element, Chart2 chart )
    {
        super.readProperties( element, chart );
    }
}
