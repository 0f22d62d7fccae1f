package com.inet.report.chart.axis;

import com.inet.report.ParameterErrors;
import com.inet.report.chart.ChartXmlWriter;
import com.inet.report.chart.format.ChartFormat;

import java.text.NumberFormat;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents properties for a chart axis that shows values as discrete number values
 */
public class DiskretNumberAxis extends BaseAxis {

    /**
     * Range of axis
     */
    private NumberRange       range            = new NumberRange();

    /**
     * The width between divisions.
     */
    private Double            stepWidth;

    /**
     * The number of divisions
     */
    private Double            numberOfDivisions;

    /**
     * Returns the value range of the axis
     */
    public NumberRange getRange() {
        // Returns the stored instance, so changes made through it affect this axis directly.
        return range;
    }

    /**
     * Sets the range of axis.
     */
    public void setRange( NumberRange range ) {
        // A null range is rejected so formatProperties and readProperties can call getRange()
        // without a check.
        if( range == null )
            throw ParameterErrors.nullParameter( "range" );
        this.range = range;
    }

    /**
     * Gets the step width. May be null.
     */
    public Double getStepWidth() {
        return stepWidth;
    }

    /**
     * Sets the step width. May be null.
     * 
     * @param stepWidth The stepWidth to set.
     */
    public void setStepWidth( Double stepWidth ) {
        // Null clears the step width, and it is then not written. Zero is allowed; only negative
        // values are rejected.
        if( stepWidth != null )
            if( stepWidth < 0D )
                throw new IllegalArgumentException( "Parameter 'stepWidth' less than 0." );
        this.stepWidth = stepWidth;
    }

    /**
     * Gets the number of divisions. May be null.
     */
    public Double getNumberOfDivisions() {
        return numberOfDivisions;
    }

    /**
     * Sets the number of divisions. May be null.
     * 
     * @param number The value to set.
     */
    public void setNumberOfDivisions( Double number ) {
        // Null clears the value, and it is then not written. Zero is allowed; only negative values
        // are rejected.
        if( number != null )
            if( number < 0D )
                throw new IllegalArgumentException( "Parameter 'numberOfDivisions' less than 0." );
        numberOfDivisions = number;
    }

    // --------------------------------------------------------------
    // --------------------- protected methods ---------------------
    // --------------------------------------------------------------

    /**
     * Accepts number formats only.
     */
    @Override
    protected final void validateFormat( ChartFormat format ) {
        final String message = "This axis supports the number format only.";
        if( !( format instanceof NumberFormat ) )
            throw new IllegalArgumentException( message );
    }

    /**
     * Returns only properties of an axis without any properties of an inherited object. This
     * function overrides a function of a parent object.
     */
    @Override
    protected StringBuffer formatProperties( int space ) {
        // Elements are written in the order range, NumberOfDivisions, StepWidth. readProperties
        // matches by element name, so the order does not matter when reading.
        StringBuffer formatOption = super.formatProperties( space );
        // save range
        getRange().saveProperties( formatOption, space );
        // save number of divisions property
        if( numberOfDivisions != null )
            ChartXmlWriter.appendElementValue( formatOption, space, "NumberOfDivisions", numberOfDivisions.toString() ); //$NON-NLS-1$
        // step width of divisions property
        if( stepWidth != null )
            ChartXmlWriter.appendElementValue( formatOption, space, "StepWidth", stepWidth.toString() ); //$NON-NLS-1$
        return formatOption;
    }

    /**
     * Loads the settings of a number axis from a xml dom element
     * 
     * @param element xml element
     */
    @Override
    public void readProperties( Element element ) {
        super.readProperties( element );
        NodeList childs = element.getChildNodes();
        for( int i = 0; i < childs.getLength(); i++ )
            if( childs.item( i ) instanceof Element ) {
                Element childElement = (Element)childs.item( i );
                // load range
                if( childElement.getNodeName().equals( "RangeNumber" ) ) { //$NON-NLS-1$
                    // The values are read into the existing range object instead of replacing it.
                    getRange().readProperties( childElement );
                } else
                    // load number of divisions property
                    if( childElement.getNodeName().equals( "NumberOfDivisions" ) ) { //$NON-NLS-1$
                        String sNumber = childElement.getAttribute( "value" ); //$NON-NLS-1$
                        // Double.valueOf throws NumberFormatException on non-numeric text. A
                        // negative value is skipped here instead of reaching the setter's
                        // exception, so the previous value stays.
                        if( sNumber.length() > 0 ) {
                            Double number = Double.valueOf( sNumber );
                            if( number != null && number.doubleValue() >= 0D )
                                setNumberOfDivisions( number );
                        }
                    } else
                        // load step width property
                        if( childElement.getNodeName().equals( "StepWidth" ) ) { //$NON-NLS-1$
                            String sStep = childElement.getAttribute( "value" ); //$NON-NLS-1$
                            if( sStep.length() > 0 ) {
                                Double step = Double.valueOf( sStep );
                                if( step != null && step.doubleValue() >= 0D )
                                    setStepWidth( step );
                            }
                        }
            }
    }

}
