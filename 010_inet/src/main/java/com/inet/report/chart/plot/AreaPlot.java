package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.GroupAxis;

import java.util.Locale;

import org.w3c.dom.Element;

/**
 * AreaPlot class.
 */
@PublicApi
public class AreaPlot extends StandardPlot {

    /**
     * The Constant DEFAULT_STYLE.
     */
    public static final AreaStyle DEFAULT_STYLE = AreaStyle.AREA2D_STACKED;

    private AreaStyle areaStyle;

    /**
     * Creates a new AreaPlot with the default style.
     */
    public AreaPlot() {

        this( DEFAULT_STYLE );
    }

    /**
     * Creates a new AreaPlot instance.
     *
     * @param style the style to set.
     */
    public AreaPlot( AreaStyle style ) {

        if( style == null ) {
            throw ChartHelper.nullParameterError( "style" );
        }
        this.areaStyle = style;
        // The super setters are called here because the overloads in this class only accept
        // GroupAxis and ContinuousNumberAxis, which keeps this plot restricted to those axis
        // types.
        super.setCategoryAxis( new GroupAxis() );
        super.setDataAxis( new ContinuousNumberAxis() );
    }

    /**
     * Sets the category axis.
     *
     * @param categoryAxis catAxis to set
     */
    public void setCategoryAxis( GroupAxis categoryAxis ) {

        super.setCategoryAxis( categoryAxis );
    }

    /**
     * Sets the data axis.
     *
     * @param dataAxis dataAxis to set
     */
    public void setDataAxis( ContinuousNumberAxis dataAxis ) {

        super.setDataAxis( dataAxis );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChartStyle getStyle() {

        return this.areaStyle;
    }

    /**
     * Sets the style.
     *
     * @param areaStyle the style to set.
     */
    public void setStyle( AreaStyle areaStyle ) {

        if( areaStyle == null ) {
            throw ChartHelper.nullParameterError( "style" );
        }
        this.areaStyle = areaStyle;
    }

    /**
     * Creates the item label generator.
     *
     * @param locale the locale is used to format the numbers as string.
     * @return An instance of a CategoryItemLabelGenerator.
     */
    CategoryItemLabelGenerator createItemLabelGenerator( Locale locale ) {

        // The cast always holds because the style field is only set from an AreaStyle.
        AreaStyle style = (AreaStyle)getStyle();
        // Percent areas and cumulative values change how the labels are formatted.
        return ChartHelper.createItemLabelGenerator( this, style.isPercentArea(), isShowCumulativeValues(), locale );
    }

    /**
     * Reads the properties form the AreaPlot.
     *
     * @param plotNode The Element where the properties are written.
     * @param parent The parent Chart2 of this AreaPlot.
     */
    @Override
    public void readProperties( Element plotNode, Chart2 parent ) {

        // AreaPlot adds no XML properties of its own, so reading is left entirely to the parent
        // class.
        super.readProperties( plotNode, parent );
    }
}
