package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.report.ChartHelper;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.GroupAxis;

import java.util.Locale;

/**
 * Class containing data of line plots - line, percent line and stacked line
 */
@PublicApi
public class LinePlot extends AbstractLinePlot
{
    /**
     * The default style
     */
    public static final LineStyle DEFAULT_STYLE = LineStyle.LINE;

    private LineStyle lineStyle;

    /**
     * Creates a plot with the default style.
     */
    public LinePlot()
    {
        this( DEFAULT_STYLE );
    }

    /**
     * The general constructor of a plot object.
     *
     * @param style The style of the chart.
     */
    public LinePlot( LineStyle style )
    {
        if( style == null )
        {
            throw ChartHelper.nullParameterError( "style" );
        }
        // Unlike GanttPlot, the style can be changed later through setStyle.
        this.lineStyle = style;

        // super is called here so the narrower typed overloads of this class are not involved
        // during construction.
        super.setCategoryAxis( new GroupAxis() );
        super.setDataAxis( new ContinuousNumberAxis() );
    }

    /**
     * Sets the category axis for this chart.
     *
     * @param categoryAxis The new category axis.
     */
    public void setCategoryAxis( GroupAxis categoryAxis )
    {
        super.setCategoryAxis( categoryAxis );
    }

    /**
     * Sets the data axis for this chart.
     *
     * @param dataAxis The new data axis.
     */
    public void setDataAxis( ContinuousNumberAxis dataAxis )
    {
        super.setDataAxis( dataAxis );
    }

    /**
     * Gets the style
     */
    @Override
    public ChartStyle getStyle()
    {
        return lineStyle;
    }

    /**
     * Sets the style.
     *
     * @param style The style of the chart.
     */
    public void setStyle( LineStyle style )
    {
        if( style == null )
        {
            throw ChartHelper.nullParameterError( "style" );
        }
        this.lineStyle = style;
    }

    /**
     * Creates new CategoryItemLabelGenerator based on the settings
     *
     * @return new label generator
     */
    CategoryItemLabelGenerator createLabelGenerator( Locale locale )
    {
        CategoryItemLabelGenerator labelGenerator = null;

        LineStyle itemStyle = (LineStyle)getStyle();
        // Simple styles use the plain item generator; stacked and percent styles pass the percent
        // flag and the cumulative setting instead.
        if( itemStyle.isSimpleLine() )
        {
            labelGenerator = ChartHelper.createItemLabelGenerator( this, locale );
        }
        else
        {
            labelGenerator = ChartHelper.createLabelGenerator( this, itemStyle.isPercentLine(), isShowCumulativeValues(), locale );
        }
        return labelGenerator;

    }
}
