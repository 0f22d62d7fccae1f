package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.MarkerRenderer;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.GroupAxis;

import org.w3c.dom.Element;

/**
 * Plot for area charts.
 */
public class AreaPlot extends StandardPlot implements CombinableCategoryPlot
{
    public static final AreaStyle DEFAULT_STYLE = AreaStyle.AREA2D_STACKED;

    //the current style of the area plot
    private AreaStyle style;

    /**
     * Creates a new areaPlot with the default properties
     */
    public AreaPlot()
    {
        // Defaults to the stacked 2D area style.
        this( DEFAULT_STYLE );
    }

    /**
     * Creates a new areaPlot with the given properties
     * @param style the chart style
     */
    public AreaPlot( AreaStyle style )
    {
        // Null is rejected, so getStyle never returns null and saveProperties can write the style
        // attributes.
        if( style == null )
        {
            throw MarkerRenderer.nullParameterError( "style" );
        }
        this.style = style;
        // Each new plot starts with a group axis for categories and a continuous number axis for
        // data.
        super.setCategoryAxis( new GroupAxis() );
        super.setDataAxis( new ContinuousNumberAxis() );
    }

    /**
     * Sets the category axis.
     *
     * @param axis the new category axis
     */
    public void setCategoryAxis( GroupAxis axis )
    {
        // Through these setters only a GroupAxis and a ContinuousNumberAxis can be passed.
        super.setCategoryAxis( axis );
    }

    /**
     * Sets the data axis.
     *
     * @param axis the new data axis
     */
    public void setDataAxis( ContinuousNumberAxis axis )
    {
        super.setDataAxis( axis );
    }

    /**
     * Returns the style of the plot
     * @return the style of the plot
     */
    public ChartStyle getStyle()
    {
        return style;
    }

    /**
     * Sets the style of the plot 
     * @param style the new style
     */
    public void setStyle( AreaStyle style )
    {
        if( style == null )
        {
            throw MarkerRenderer.nullParameterError( "style" );
        }
        this.style = style;
    }

    /**
     * Reads the base plot properties from the given node.
     *
     * @param plotNode the currend plot xml node
     * @param cb the chart
     */
    public void readProperties( Element plotNode, ChartExtended cb )
    {
        super.readProperties( plotNode, cb );
    }
}
