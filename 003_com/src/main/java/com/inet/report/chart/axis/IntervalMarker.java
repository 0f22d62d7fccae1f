package com.inet.report.chart.axis;

import com.inet.report.chart.ChartPropertyIo;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents an interval marker on a chart axis.
 */
public class IntervalMarker extends AbstractMarker
{

    /**
     * Child element names shared by buildProperties and readProperties.
     */
    private static final String TOKEN_FIRST_VALUE = "FirstValue"; //$NON-NLS-1$
    private static final String TOKEN_SECOND_VALUE = "SecondValue"; //$NON-NLS-1$

    /**
     * The first marker line. The initial setting is zero.
     * <p>
     * This field is independent for the orientation!
     * </p>
     */
    private double firstValue = 0;

    /**
     * The second marker line. The initial setting is zero.
     * <p>
     * This field is independent for the orientation!
     * </p>
     */
    private double secondValue = 0;

    /**
     * The first marker line. The initial setting is zero.
     * <p>
     * This field is independent for the orientation!
     * </p>
     * 
     * @return the first.
     */
    public double getFirstValue()
    {
        return firstValue;
    }

    /**
     * See {@link #firstValue}.
     * 
     * @param firstValue
     *            the first.
     */
    public void setFirstValue( double firstValue )
    {
        // No order is enforced between the two values, so either one may be the larger.
        this.firstValue = firstValue;
    }

    /**
     * The second marker line. The initial setting is zero.
     * <p>
     * This field is independent for the orientation!
     * </p>
     * 
     * @return the second.
     */
    public double getSecondValue()
    {
        return secondValue;
    }

    /**
     * See {@link #secondValue}.
     * 
     * @param secondValue
     *            the second.
     */
    public void setSecondValue( double secondValue )
    {
        this.secondValue = secondValue;
    }

    /**
     * @see com.inet.report.chart.axis.AbstractMarker#buildProperties(int)
     */
    @Override
    protected StringBuffer buildProperties( int level )
    {
        StringBuffer sb = super.buildProperties( level );

        // Both values are always written, even at zero. Double's text form parses back to the same
        // double, e.g. 1.5 is written as "1.5" and read as 1.5.
        ChartPropertyIo.appendValueElement( sb, level, TOKEN_FIRST_VALUE, String.valueOf( getFirstValue() ) );
        ChartPropertyIo.appendValueElement( sb, level, TOKEN_SECOND_VALUE, String.valueOf( getSecondValue() ) );
        return sb;
    }

    /**
     * @see com.inet.report.chart.axis.AbstractMarker#readProperties(org.w3c.dom.Element)
     */
    @Override
    public void readProperties( Element element )
    {
        super.readProperties( element );
        // A missing element or empty value keeps the current value. Non-numeric text throws
        // NumberFormatException.
        NodeList children = element.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ )
        {
            if( children.item( i ) instanceof Element )
            {
                Element c = (Element)children.item( i );
                if( c.getNodeName().equals( TOKEN_FIRST_VALUE ) )
                {
                    String pp = c.getAttribute( "value" );
                    if( pp.length() > 0 )
                    {
                        double p = Double.parseDouble( pp );
                        setFirstValue( p );
                    }
                }
                else if( c.getNodeName().equals( TOKEN_SECOND_VALUE ) )
                {
                    String pp = c.getAttribute( "value" );
                    if( pp.length() > 0 )
                    {
                        double p = Double.parseDouble( pp );
                        setSecondValue( p );
                    }
                }
            }
        }
    }
}
