package com.inet.report.chart.plot;

import com.inet.report.ChartExtended;
import com.inet.report.ChartUtil;
import com.inet.report.chart.ChartXmlHelper;
import com.inet.report.chart.axis.ContinuousNumberAxis;
import com.inet.report.chart.axis.GroupAxis;

import org.w3c.dom.Element;

/**
 * Plot of the group chart that contains points connected into a line.
 * 
 */
public class LinePlot extends StandardPlot implements CombinableCategoryPlot {

    /**
     * The default {@link LineStyle}.
     */
    public static final LineStyle DEFAULT_STYLE = LineStyle.LINE;

    private LineStyle style;
    private DrawOutOfScale drawOutOfScale;
    private boolean drawConnectedLines;

    /**
     * Creates a new line with the default style.
     */
    public LinePlot() {
        this( DEFAULT_STYLE );
    }

    /**
     * Creates a new line according to the given style.
     * 
     */
    public LinePlot( LineStyle style ) {
        super();
        if( style == null ) {
            throw ChartUtil.nullArgumentException( "style" );
        }
        this.style = style;
        super.setCategoryAxis( new GroupAxis() );
        super.setDataAxis( new ContinuousNumberAxis() );
        // Out-of-scale points are drawn by default and lines are not connected until set.
        drawOutOfScale = DrawOutOfScale.DRAW_OUT_OF_SCALE; 
        drawConnectedLines = false;
    }

    /**
     * @see com.inet.report.chart.plot.CombinableCategoryPlot#setCategoryAxis(com.inet.report.chart.axis.GroupAxis)
     */
    @Override
    public void setCategoryAxis( GroupAxis axis ) {
        super.setCategoryAxis( axis );
    }

    /**
     * @see com.inet.report.chart.plot.CombinableCategoryPlot#setDataAxis(com.inet.report.chart.axis.ContinuousNumberAxis)
     */
    @Override
    public void setDataAxis( ContinuousNumberAxis axis ) {
        super.setDataAxis( axis );
    }

    /**
     * Gets the draw out of scale setting.
     * 
     * @return the draw out of scale.
     */
    public DrawOutOfScale getDrawOutOfScale() {
        return drawOutOfScale;
    }

    /**
     * Sets the draw out of scale setting.
     * 
     * @param drawOutOfScale the draw out of scale setting
     */
    public void setDrawOutOfScale( DrawOutOfScale drawOutOfScale ) {
    	if( drawOutOfScale == null ) {
    		throw ChartUtil.nullArgumentException( "drawOutOfScale" );
    	}
        this.drawOutOfScale = drawOutOfScale;
    }

    /**
     * Gets the draw connected lines property.
     * 
     * @return the draw connected lines.
     */
    public boolean isDrawConnectedLines() {
        return drawConnectedLines;
    }

    /**
     * Sets the draw connected lines property.
     * 
     * @param drawConnectedLines the draw connected lines property
     */
    public void setDrawConnectedLines( boolean drawConnectedLines ) {
        this.drawConnectedLines = drawConnectedLines;
    }

    /**
     * @see com.inet.report.chart.plot.CombinableCategoryPlot#getStyle()
     */
    @Override
    public ChartStyle getStyle() {
        return style;
    }

    /**
     * Sets the style.
     * 
     */
    public void setStyle( LineStyle style ) {
        if( style == null ) {
            throw ChartUtil.nullArgumentException( "style" );
        }
        this.style = style;
    }
    
    /**
     * @see com.inet.report.chart.plot.AbstractPlot#toXml(int)
     */
    protected final StringBuffer toXml( int ind ) {
        StringBuffer sb = super.toXml( ind );

        // Both elements are always written, even at their default values.
        ChartXmlHelper.appendElement( sb, ind, "DrawConnectedLines", String.valueOf( isDrawConnectedLines() ) );
        ChartXmlHelper.appendElement( sb, ind, "DrawOutOfScale", getDrawOutOfScale().toString() );

        return sb;
    }
    
    /**
     * Read properties
     */
    public void readProperties( Element xmlElement, ChartExtended chartDesignerExtension ) {
        // Checks the given element's own name, not its children, so the caller must pass each
        // child element in turn.
        super.readProperties( xmlElement, chartDesignerExtension );

        String strDrawConnectedLines;
        if( xmlElement.getNodeName().equals( "DrawConnectedLines" ) ) {
            if( ( strDrawConnectedLines = xmlElement.getAttribute( "value" ) ).length() > 0 ){
                // Any value other than "true", ignoring case, gives false.
                setDrawConnectedLines( Boolean.valueOf( strDrawConnectedLines ) );
            }
        }
        DrawOutOfScale dos;
        if( xmlElement.getNodeName().equals( "DrawOutOfScale" ) ) {
            // An unknown value returns null and keeps the current setting.
            if( ( dos = DrawOutOfScale.getDrawOutOfScale( xmlElement ) ) != null) {
                setDrawOutOfScale( dos );
            }
        }
    }

}
