package com.inet.report.chart.axis;

import com.inet.report.chart.ChartXmlWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents a interval marker to a chart
 */
public class IntervalMarker extends AbstractMarker {

    /**
     * The first value of interval
     */
    private double            m_firstValue     = 0;

    /**
     * The second value of interval
     */
    private double            m_secondValue    = 0;

    /**
     * Gets the m first value.
     */
    public double getFirstValue() {
        return m_firstValue;
    }

    /**
     * Sets the m first value.
     * 
     * @param firstValue The m_firstValue to set.
     */
    public void setFirstValue( double firstValue ) {
        // No order is enforced between the two values, so the first may exceed the second.
        m_firstValue = firstValue;
    }

    /**
     * Gets the m second value.
     */
    public double getSecondValue() {
        return m_secondValue;
    }

    /**
     * Sets the m second value.
     * 
     * @param secondValue The m_secondValue to set.
     */
    public void setSecondValue( double secondValue ) {
        m_secondValue = secondValue;
    }

    @Override
    protected final StringBuffer formatProperties( int space ) {
        // Both values are always written after the inherited marker properties, including the
        // default 0.
        StringBuffer formatBuffer = super.formatProperties( space );
        // save first value
        ChartXmlWriter.appendElementValue( formatBuffer, space, "FirstValue", String.valueOf( getFirstValue() ) ); //$NON-NLS-1$
        // save second value
        ChartXmlWriter.appendElementValue( formatBuffer, space, "SecondValue", String.valueOf( getSecondValue() ) ); //$NON-NLS-1$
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
                // load first value
                if( childElement.getNodeName().equals( "FirstValue" ) ) { //$NON-NLS-1$
                    String sFirst = childElement.getAttribute( "value" ); //$NON-NLS-1$
                    // An empty value keeps the current one. Double.parseDouble throws
                    // NumberFormatException on non-numeric text. If an element repeats, the last
                    // one wins.
                    if( sFirst.length() > 0 )
                        setFirstValue( Double.parseDouble( sFirst ) );
                } else
                    // load second value
                    if( childElement.getNodeName().equals( "SecondValue" ) ) { //$NON-NLS-1$
                        String sSecond = childElement.getAttribute( "value" ); //$NON-NLS-1$
                        if( sSecond.length() > 0 )
                            setSecondValue( Double.parseDouble( sSecond ) );
                    }
            }
    }
}
