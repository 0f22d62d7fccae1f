package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.ChartUtil;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ChartAxis;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;

import org.w3c.dom.Element;

/**
 * Plot of the group chart that contains bars connected into a continuous line.
 */
public class ContinuousBarPlot extends StandardPlot implements CombinableContinuousPlot {

    /**
     * The default {@link ContinuousBarStyle}
     */
    public static final ContinuousBarStyle DEFAULT_BAR_STYLE = ContinuousBarStyle.BAR_NUMBER;

    private ContinuousBarStyle style;

    /**
     * Creates a new ContinuousBar with the default style.
     */
    public ContinuousBarPlot() {
        this(DEFAULT_BAR_STYLE);
    }

    /**
     * Creates a new ContinuousBar according to the given style.
     */
    public ContinuousBarPlot( ContinuousBarStyle style ) {
        super();
        if( style == null ) {
            throw ChartUtil.nullArgumentException( "style" );
        }
        this.style = style;
        // The axis comes from the style, so a BAR_DATE plot starts with the axis that style
        // supplies; the super call skips this class's own axis-type check.
        super.setCategoryAxis( (BaseAxis)style.getDefaultAxis() );
        super.setDataAxis( new ContinuousNumberAxis() );
    }

    /**
     * Sets the category axis.
     * @throws IllegalArgumentException thrown when axis is not instance of {@link ContinuousDateAxis} and style of series is {@link ContinuousBarStyle#BAR_DATE}
     * @throws IllegalArgumentException thrown when axis is not instance of {@link ContinuousNumberAxis} and style of series is {@link ContinuousBarStyle#BAR_NUMBER}
     */
    @Override
    public void setCategoryAxis( ChartAxis axis ) {
        // Style and axis type must match; any other style passes without a check.
        if( getStyle().equals( ContinuousBarStyle.BAR_DATE ) ) {
            if( !( axis instanceof ContinuousDateAxis ) ) {
                throw new IllegalArgumentException( "This chart type supports only ContinuousDateAxis" );
            }
        } else if( getStyle().equals( ContinuousBarStyle.BAR_NUMBER ) ) {
            if( !( axis instanceof ContinuousNumberAxis ) ) {
                throw new IllegalArgumentException( "This chart type supports only ContinuousNumberAxis" );
            }
        }
        super.setCategoryAxis( (BaseAxis)axis );
    }

    /**
     * Sets the data axis.
     */
    @Override
    public void setDataAxis( ContinuousNumberAxis axis ) {
        super.setDataAxis( axis );
    }

    /**
     * Gets the style.
     *
     * @return the style.
     */
    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Sets the style.
     */
    public void setStyle( ContinuousBarStyle style ) {
        if( style == null ) {
            throw ChartUtil.nullArgumentException( "style" );
        }
        // Only a real change of style swaps the axis, so re-setting the same style keeps the
        // current axis object.
        if( !getStyle().equals( style ) ) {
            ChartAxis categoryAxis = style.getDefaultAxis();
            // Settings of the old axis are carried over onto the new default axis before it
            // replaces the old one.
            getCategoryAxis().copyTo( (BaseAxis)categoryAxis );
            // the new axis is checked against the new style
            this.style = style;
            setCategoryAxis( categoryAxis );
        }

        this.style = style;
    }

    /**
     * Read properties
     */
    @Override
    public void readProperties( Element xmlElement, ChartExtended chartDesignerExtension ) {
        // no properties
    }

}
