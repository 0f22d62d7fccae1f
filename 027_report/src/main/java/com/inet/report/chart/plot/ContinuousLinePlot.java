package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.ChartUtil;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.ChartAxis;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.ContinuousNumberAxis;

import org.w3c.dom.Element;

/**
 * Plot of the group chart that contains points connected into a line.
 *
 */
public class ContinuousLinePlot extends StandardPlot implements CombinableContinuousPlot {

    /**
     * The default {@link ContinuousLineStyle}
     */
    public static final ContinuousLineStyle DEFAULT_LINE_STYLE = ContinuousLineStyle.LINE_NUMBER;


    private ContinuousLineStyle style;

    /**
     * Creates a new ContinuousLine with the default style.
     */
    public ContinuousLinePlot() {
        this( DEFAULT_LINE_STYLE );
    }

    /**
     * Creates a new ContinuousLine according to the given style.
     *
     */
    public ContinuousLinePlot( ContinuousLineStyle style ) {
        super();
        if( style == null ) {
            throw ChartUtil.nullArgumentException( "style" );
        }
        this.style = style;
        // The style decides the initial category axis; the super call bypasses the axis-type check
        // in this class.
        super.setCategoryAxis( (BaseAxis)style.getDefaultAxis() );
        super.setDataAxis( new ContinuousNumberAxis() );
    }

    /**
     * Sets the category axis.
     * @throws IllegalArgumentException thrown when axis is not instance of {@link ContinuousDateAxis} and style of series is {@link ContinuousLineStyle#LINE_DATE}
     * @throws IllegalArgumentException thrown when axis is not instance of {@link ContinuousNumberAxis} and style of series is {@link ContinuousLineStyle#LINE_NUMBER}
     */
    @Override
    public void setCategoryAxis( ChartAxis axis ) {
        // A date style needs a date axis and a number style needs a number axis; any other style
        // is not checked.
        if( getStyle().equals( ContinuousLineStyle.LINE_DATE ) ) {
            if( !( axis instanceof ContinuousDateAxis ) ) {
                throw new IllegalArgumentException( "This chart type supports only ContinuousDateAxis" );
            }
        } else if( getStyle().equals( ContinuousLineStyle.LINE_NUMBER ) ) {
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
    public void setStyle( ContinuousLineStyle style ) {
        if( style == null ) {
            throw ChartUtil.nullArgumentException( "style" );
        }
        // The axis is replaced only when the style really changes; setting the same style keeps
        // the current axis.
        if( !getStyle().equals( style ) ) {
            ChartAxis categoryAxis = style.getDefaultAxis();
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
