package com.inet.report.chart.axis;

import com.inet.report.chart.ChartXmlWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents a line marker to a chart
 */
public class LineMarker extends AbstractMarker {

    /**
     * Written as the Value element; it is 0 until set or read.
     */
    private double            m_value          = 0;

    /**
     * Gets the m value.
     */
    public double getValue() {
        return m_value;
    }

    /**
     * Sets the m value.
     * 
     * @param value The m_value to set.
     */
    public void setValue( double value ) {
        m_value = value;
    }

    @Override
    protected final StringBuffer formatProperties( int space ) {
        // The value is always written after the inherited marker properties, even when it is 0.
        StringBuffer formatBuffer = super.formatProperties( space );
        // save value
        ChartXmlWriter.appendElementValue( formatBuffer, space, "Value", String.valueOf( getValue() ) ); //$NON-NLS-1$
        return formatBuffer;
    }

    /**
     * @see com.inet.report.chart.axis.AbstractMarker#readProperties(org.w3c.dom.Element)
     */
    @Override
    public void readProperties( Element element ) {
        super.readProperties( element );
        NodeList childs = element.getChildNodes();
        for( int i = 0; i < childs.getLength(); i++ )
            if( childs.item( i ) instanceof Element ) {
                Element childElement = (Element)childs.item( i );
                // load value
                if( childElement.getNodeName().equals( "Value" ) ) { //$NON-NLS-1$
                    String sValue = childElement.getAttribute( "value" ); //$NON-NLS-1$
                    if( sValue.length() > 0 )
                        setValue( Double.parseDouble( sValue ) );
                    // Only the first Value element is read, and an empty attribute keeps the
                    // current value.
                    break;
                }
            }
    }
}
