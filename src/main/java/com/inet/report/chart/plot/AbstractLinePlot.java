package com.inet.report.chart.plot;

import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.XMLUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An abstract class for line plots.
 */
public abstract class AbstractLinePlot extends StandardPlot {

    private DrawOutOfScale drawOutOfScale = DrawOutOfScale.DRAW_OUT_OF_SCALE;
    private boolean drawConnectedLines;
    
    /**
     * Creates a new line plot, without setting the plot style.
     * The plot style will be returned by a call to <code>getStyle()</code>.
     */
    protected AbstractLinePlot() {
        // Connected lines are off unless they are set explicitly or read from XML.
        drawConnectedLines = false;
    }
    
    /**
     * @return Constant from <code>DrawOutOfScale</code>.
     * @see DrawOutOfScale
     */
    public DrawOutOfScale getDrawOutOfScale() {
        return drawOutOfScale;
    }

    /**
     * @param drawOutOfScale Constant from <code>DrawOutOfScale</code>.
     * @throws NullPointerException If <code>drawOutOfScale</code> is <code>null</code>.
     */
    public void setDrawOutOfScale( DrawOutOfScale drawOutOfScale ) {
        if (drawOutOfScale == null) {
            throw ChartUtils.createNullParameterException("drawOutOfScale");
        }
        this.drawOutOfScale = drawOutOfScale;
    }

    /**
     * @return The default value is <code>false</code>.
     */
    public boolean isDrawConnectedLines() {
        return drawConnectedLines;
    }

    /**
     * @param drawConnectedLines If <code>true</code>, the first marker value is always connected with the last one.
     */
    public void setDrawConnectedLines(boolean drawConnectedLines) {
        this.drawConnectedLines = drawConnectedLines;
    }

    /**
     * Gets the chart style.
     * @return The chart style of this line plot.
     */
    @Override
    public abstract ChartStyle getStyle();

    @Override
    protected StringBuilder getSubProperties( int layer ) {
        StringBuilder buffer = super.getSubProperties( layer );
        // The tag names written here must match the ones readProperties looks for.
        XMLUtilities.writeValueToken( buffer, layer, "DrawConnectedLines", String.valueOf( isDrawConnectedLines() ) );
        XMLUtilities.writeValueToken( buffer, layer, "DrawOutOfScale", getDrawOutOfScale().toString() );
        return buffer;
    }
    
    @Override
    public void readProperties( Element xmlRoot, Chart2 chart2 ) {
        // The superclass reads its own properties first; the loop below handles only the two
        // line-plot tags and ignores the others.
        super.readProperties( xmlRoot, chart2 );
        NodeList list = xmlRoot.getChildNodes();
        for ( int i = 0; i < list.getLength(); i++ ) {
            if ( list.item(i) instanceof Element ) {
                Element element = (Element) list.item(i);
                if (  element.getNodeName().equals( "DrawConnectedLines")) {
                    String value = element.getAttribute( "value" );
                    // An empty or missing attribute keeps the current value. Any text other than
                    // "true" (case ignored) gives false.
                    if( value.length() > 0 )
                        setDrawConnectedLines( Boolean.valueOf( value ) );
                }
                if ( element.getNodeName().equals( "DrawOutOfScale") ) {
                    // An unrecognized value yields null, which keeps the current setting instead
                    // of failing.
                    DrawOutOfScale drawOutOfScale = DrawOutOfScale.getDrawOutOfScale(element);
                    if (drawOutOfScale != null) {
                        setDrawOutOfScale(drawOutOfScale);
                    }
                }
            }
        }
    }

}
