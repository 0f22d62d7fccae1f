package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.chart.ChartPropertyHelper;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The plot contains the calculated data for chart. This class works as a base for line related plots.
 *
 */
public abstract class AbstractLinePlot extends StandardPlot {

    private boolean drawConnectedLines;

    /**
     * Out-of-scale values are drawn by default; the setter rejects null, so this field is never
     * null.
     */
    private DrawOutOfScale drawOutOfScale = DrawOutOfScale.DRAW_OUT_OF_SCALE;

    /**
     * Constructs an AbstractLinePlot. Should only be called from sub classes.
     */
    protected AbstractLinePlot() {

        drawConnectedLines = false;
    }

    /**
     * Returns whether or not the out of scale values should be drawn.
     * 
     * @return the behavior of out of scale values in a scaled numberAxis.
     */
    public DrawOutOfScale getDrawOutOfScale() {

        return drawOutOfScale;
    }

    /**
     * Sets whether or not the out of scale values should be drawn.
     * 
     * @param drawOutOfScale the behavior of out of scale values in a scaled numberAxis.
     */
    public void setDrawOutOfScale( DrawOutOfScale drawOutOfScale ) {

        if( drawOutOfScale == null ) {
            throw ChartHelper.nullParameterError( "drawOutOfScale" );
        }
        this.drawOutOfScale = drawOutOfScale;
    }

    /**
     * Returns whether or not the lines should be drawn connected.
     * 
     * @return the connectedLines
     */
    public boolean isDrawConnectedLines() {

        return drawConnectedLines;
    }

    /**
     * Sets whether or not the lines should be drawn connected.
     * 
     * @param connectedLines the drawing mode of the lines.
     */
    public void setDrawConnectedLines( boolean connectedLines ) {

        drawConnectedLines = connectedLines;
    }

    @Override
    public abstract ChartStyle getStyle();

    @Override
    protected StringBuilder buildProperties( int ident ) {

        StringBuilder properties = super.buildProperties( ident );
        ChartPropertyHelper.appendValue( properties, ident, "DrawConnectedLines", String.valueOf( isDrawConnectedLines() ) );
        // Both values are always written, even when they hold the defaults, unlike the optional
        // entries in the base class.
        ChartPropertyHelper.appendValue( properties, ident, "DrawOutOfScale", getDrawOutOfScale().toString() );
        return properties;
    }

    @Override
    public void readProperties( Element plotNode, Chart2 parent ) {

        super.readProperties( plotNode, parent );
        NodeList childs = plotNode.getChildNodes();
        for( int i = 0; i < childs.getLength(); i++ ) {
            if( childs.item( i ) instanceof Element ) {
                Element childNode = (Element)childs.item( i );
                if( childNode.getNodeName().equals( "DrawConnectedLines" ) ) {
                    String connectedLines = childNode.getAttribute( "value" );
                    // An empty value attribute leaves the current setting unchanged.
                    if( connectedLines.length() > 0 ) {
                        this.setDrawConnectedLines( Boolean.valueOf( connectedLines ) );
                    }
                }
                if( childNode.getNodeName().equals( "DrawOutOfScale" ) ) {
                    DrawOutOfScale drawOutOfScale = DrawOutOfScale.getDrawOutOfScale( childNode );
                    // An unreadable DrawOutOfScale node leaves the current behavior instead of
                    // passing null to the setter, which would throw.
                    if( drawOutOfScale != null ) {
                        this.setDrawOutOfScale( drawOutOfScale );
                    }
                }
            }
        }
    }
}
