package com.inet.report.chart.axis;

import com.inet.report.IndentUtils;
import com.inet.report.chart.ChartXmlWriter;
import com.inet.report.chart.format.ChartFormat;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents properties for a chart axis that shows values discretly. Every division
 * contains one value.
 */
public class GroupAxis extends BaseAxis {

    // True identifies that the tick unit placement is adjusted automatically
    private boolean           autoFitTickUnit                       = true;

    // the angle used to rotate the tick unit
    private double            tickUnitRotationAngle;

    // the ratio of the tick unit and chart areas width
    private float             tickUnitWidthRatio                    = 0f;

    // the maximum number line count
    private int               tickUnitMaximumLines                  = 2;

    /**
     * Returns if the placement of tic units will be adjusted automatically.
     */
    public boolean isAutoFitTickUnit() {
        return autoFitTickUnit;
    }

    /**
     * Sets if the placement of tic units will be adjusted automatically.
     * 
     * @param autoFitTickUnit the new value
     */
    public void setAutoFitTickUnit( boolean autoFitTickUnit ) {
        this.autoFitTickUnit = autoFitTickUnit;
    }

    /**
     * Returns the angle used to rotate the tick unit
     */
    public double getTickUnitRotationAngle() {
        return tickUnitRotationAngle;
    }

    /**
     * Sets the angle used to rotate the tick unit
     * 
     * @param tickUnitRotationAngle the new value
     */
    public void setTickUnitRotationAngle( double tickUnitRotationAngle ) {
        this.tickUnitRotationAngle = tickUnitRotationAngle;
    }

    /**
     * Returns the ratio of the tick unit width and chart areas width. Defaut value is 0.
     */
    public float getTickUnitWidthRatio() {
        return tickUnitWidthRatio;
    }

    /**
     * Sets the ratio of the tick unit width and chart areas width.
     * 
     * @param tickUnitWidthRatio defaut value is 0f.
     */
    public void setTickUnitWidthRatio( float tickUnitWidthRatio ) {
        // The ratio is stored without a range check; only readProperties limits it to 0 to 1.
        this.tickUnitWidthRatio = tickUnitWidthRatio;
    }

    /**
     * Returns the maximum number lines.
     */
    public int getTickUnitMaximumLines() {
        return tickUnitMaximumLines;
    }

    /**
     * Sets the maximum number lines.
     * 
     * @param tickUnitMaximumLines the new value.
     */
    public void setTickUnitMaximumLines( int tickUnitMaximumLines ) {
        this.tickUnitMaximumLines = tickUnitMaximumLines;
    }

    // ------------------------------------------------------
    // --------------------- xml methods --------------------
    // ------------------------------------------------------

    /**
     * Group axis doesn't support a format. The method raises an error on trying to set the format.
     */
    @Override
    protected final void validateFormat( ChartFormat format ) {
        final String message = "This axis don't supports the format properties.";
        // This always throws, so no format can be assigned to a group axis.
        throw new IllegalArgumentException( message );
    }

    /**
     * Returns only properties of an axis without any properties of an inherited object. This
     * function overrides a function of a parent object.
     */
    @Override
    protected final StringBuffer formatProperties( int space ) {
        // TickUnitAdjusting is written only when auto-fit is off, and then always with all three
        // attributes. readProperties turns auto-fit off when this element is present.
        StringBuffer formatOption = super.formatProperties( space );
        if( !isAutoFitTickUnit() ) {
            formatOption.append( IndentUtils.indent( space ) );
            formatOption.append( "<" ); //$NON-NLS-1$
            formatOption.append( "TickUnitAdjusting" ); //$NON-NLS-1$
            formatOption.append( ' ' );
            ChartXmlWriter.appendAttribute( formatOption, "angle", String.valueOf( getTickUnitRotationAngle() ) ); //$NON-NLS-1$
            ChartXmlWriter.appendAttribute( formatOption, "width", String.valueOf( getTickUnitWidthRatio() ) ); //$NON-NLS-1$
            ChartXmlWriter.appendAttribute( formatOption, "lines", String.valueOf( getTickUnitMaximumLines() ) ); //$NON-NLS-1$
            formatOption.append( "/" );
            formatOption.append( ">" );
            formatOption.append( '\n' );
        }
        return formatOption;
    }

    /**
     * Loads axis properties from a dom element.
     */
    @Override
    public void readProperties( Element axisNode ) {
        super.readProperties( axisNode );
        // Auto-fit is reset before scanning, so an axis without TickUnitAdjusting reads back as
        // automatic, even if this object had auto-fit off before.
        setAutoFitTickUnit( true );
        NodeList childs = axisNode.getChildNodes();
        for( int i = 0; i < childs.getLength(); i++ )
            if( childs.item( i ) instanceof Element ) {
                Element childElement = (Element)childs.item( i );
                // read tick unit adjusting property
                if( childElement.getNodeName().equals( "TickUnitAdjusting" ) ) { //$NON-NLS-1$
                    setAutoFitTickUnit( false );
                    String propertyValue = childElement.getAttribute( "angle" ); // $NON-NLS-1$
                    // An empty attribute keeps the current angle, ratio or line count.
                    if( propertyValue.length() > 0 )
                        setTickUnitRotationAngle( Double.parseDouble( propertyValue ) );
                    propertyValue = childElement.getAttribute( "width" ); // $NON-NLS-1$
                    if( propertyValue.length() > 0 ) {
                        float ratio = Float.parseFloat( propertyValue );
                        // Ratios outside 0 to 1 are ignored and the previous ratio stays. For
                        // example, "1.5" leaves the ratio at its current value, 0 by default.
                        if( ( ratio >= 0f ) && ( ratio <= 1.0 ) )
                            setTickUnitWidthRatio( ratio );
                    }
                    propertyValue = childElement.getAttribute( "lines" ); // $NON-NLS-1$
                    if( propertyValue.length() > 0 ) {
                        // The line count is not range-checked. Integer.parseInt throws
                        // NumberFormatException on a non-integer value.
                        int numberLines = Integer.parseInt( propertyValue );
                        setTickUnitMaximumLines( numberLines );
                    }
                    // Only the first TickUnitAdjusting element is read.
                    break;
                }
            }
    }
}
