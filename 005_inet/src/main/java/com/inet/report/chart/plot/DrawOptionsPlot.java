package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.XmlPropertyWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Standard plot with options for connected lines and values out of the data axis scale.
 * 
 */
public abstract class DrawOptionsPlot extends StandardPlot {

    private DrawOutOfScale drawOutOfScale;

    private boolean drawConnectedLines;

    {
        // The default policy is set in an instance initializer, before the constructor body runs.
        this.drawOutOfScale = DrawOutOfScale.DRAW_OUT_OF_SCALE;
    }

    protected DrawOptionsPlot() {
        this.drawConnectedLines = false;
    }

    /**
     * @return policy of paint time entries that are out of data axis scale.
     */
    public DrawOutOfScale getDrawOutOfScale() {
        return this.drawOutOfScale;
    }

    /**
     * @param drawOutOfScale policy of paint time entries that are out of visible scale
     */
    public void setDrawOutOfScale( DrawOutOfScale drawOutOfScale ) {
        if( drawOutOfScale == null ) {
            throw ChartUtils.nullArgumentException( "drawOutOfScale" );
        }
        this.drawOutOfScale = drawOutOfScale;
    }

    /**
     * @return <code>true</code> if entry's datapoints are connected by lines.
     */
    public boolean isDrawConnectedLines() {
        return this.drawConnectedLines;
    }

    /**
     * @param drawConnectedLines set <code>true</code> to draw lines between datapoints in one series.
     */
    public void setDrawConnectedLines( boolean drawConnectedLines ) {
        this.drawConnectedLines = drawConnectedLines;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract ChartStyle getStyle();
    
    @Override
    protected StringBuilder appendProperties( int indent ) {
        StringBuilder sb = super.appendProperties( indent );
        // Both properties are always written, even at their defaults, unlike the conditional ones
        // in StandardPlot.
        XmlPropertyWriter.appendProperty( sb, indent, "DrawConnectedLines", String.valueOf( isDrawConnectedLines() ) );
        XmlPropertyWriter.appendProperty( sb, indent, "DrawOutOfScale", getDrawOutOfScale().toString() );
        return sb;
    }
    
    /**
     * @see com.inet.report.chart.plot.AbstractPlot#readProperties(org.w3c.dom.Element,com.inet.report.Chart2)
     */
    @Override
    public void readProperties( Element node, Chart2 chart ) {
        // Inherited properties, including the dataset and axes, are read first. This loop only
        // handles its own two elements.
        super.readProperties( node, chart );
        NodeList nodes = node.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ ) {
            if( nodes.item( i ) instanceof Element ) {
                Element ele = (Element)nodes.item( i );
                if( ele.getNodeName().equals( "DrawConnectedLines" ) ) {
                    String attr = ele.getAttribute( "value" );
                    if( attr.length() > 0 ) {
                        // Only "true", ignoring case, sets the flag. An absent attribute reads as
                        // empty and is skipped.
                        setDrawConnectedLines( Boolean.valueOf( attr ).booleanValue() );
                    }
                }
                if( ele.getNodeName().equals( "DrawOutOfScale" ) ) {
                    // A null result leaves the current policy unchanged.
                    DrawOutOfScale scale = DrawOutOfScale.getDrawOutOfScale( ele );
                    if(scale != null) {
                        setDrawOutOfScale( scale );
                    }
                }
            }
        }
    }
}
