package com.inet.report.chart.axis;

import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartPropertyIo;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A customized numeral axis with discrete steps.
 * <p/>
 * <p>
 * <b>Warning:</b> all methods are not synchronized.
 * </p>
 *
 *
 */
public class DiscreteNumberAxis extends BaseAxis
{
    /**
     * These are child element names shared by buildProperties and readProperties. Renaming one
     * means previously saved values are no longer read.
     */
    static final String TOKEN_NUMBER_OF_DIVISIONS = "NumberOfDivisions"; //$NON-NLS-1$
    static final String TOKEN_STEP_WIDTH = "StepWidth"; //$NON-NLS-1$

    /**
     * The value range on this axis.
     * <p>
     * Defines the initial lower and upper bounds that will be used for the axis range if there is
     * no demand to change the range based on the actual chart data.
     * </p>
     * <p>
     * If the range is defined automatically, these values are ignored.
     * </p>
     */
    private NumberRange range;

    /**
     * The distance between two grid marks. If <code>null</code>, automatically determined.
     */
    private Double stepWidth;

    /**
     * The total number of grid marks. If <code>null</code>, automatically determined.
     */
    private Integer numberOfDivisions;

    /**
     * Creates a discrete number axis with an automatic range.
     */
    public DiscreteNumberAxis()
    {
        // The range is never null: it is created here and setRange rejects null. That is why
        // buildProperties and readProperties call getRange() without a check.
        range = new NumberRange();
    }

    /**
     * Returns the custom value range for this axis. If the range is {@link NumberRange#isAutoRange()},
     * the values are ignored.
     *
     * @return the custom value range for this axis. Is not <code>null</code>.
     */
    public NumberRange getRange()
    {
        return range;
    }

    /**
     * Sets the custom value range for this axis. See {@link NumberRange#setAutoRange(boolean)}
     * to control the usage of custom values.
     *
     * @param range
     *        the range, not <code>null</code>.
     */
    public void setRange( NumberRange range )
    {
        if( range == null )
        {
            throw ChartUtils.nullParameterException( "range" );
        }
        // The given instance is kept, not copied, so later changes the caller makes to it affect
        // this axis.
        this.range = range;
    }

    /**
     * Returns the distance between two tick marks. If <code>null</code>, automatically determined.
     *
     * @return the distance between two tick marks.
     */
    public Double getStepWidth()
    {
        return stepWidth;
    }

    /**
     * Sets the distance between two tick marks. If <code>null</code>, automatically determined.
     *
     * @param stepWidth
     *        the distance between two tick marks. Maybe <code>null</code>,
     */
    public void setStepWidth( Double stepWidth )
    {
        // Only negative widths are rejected. Zero is accepted, and null means automatic.
        if( stepWidth != null && stepWidth < 0 )
        {
            throw new IllegalArgumentException( "Parameter 'stepWidth' less than 0." );
        }
        this.stepWidth = stepWidth;
    }

    /**
     * Returns the total number of tick marks. If <code>null</code>, automatically determined.
     *
     * @return the total number of tick marks.
     */
    public Integer getNumberOfDivisions()
    {
        return numberOfDivisions;
    }

    /**
     * Sets the total number of tick marks. If <code>null</code>, automatically determined.
     *
     * @param numberOfDivisions
     *            the total number of tick marks. Maybe <code>null</code>.
     */
    public void setNumberOfDivisions( Integer numberOfDivisions )
    {
        // Unlike the step width, zero is rejected here, so at least one division is required.
        if( numberOfDivisions != null && numberOfDivisions <= 0 )
        {
            throw new IllegalArgumentException( "Parameter 'numberOfDivisions' less or equal 0." );
        }
        this.numberOfDivisions = numberOfDivisions;
    }

    @Override
    protected StringBuffer buildProperties( int level )
    {
        StringBuffer sb = super.buildProperties( level );
        // This writes nothing when the range is automatic. The order of the elements does not
        // matter for reading, because readProperties matches each one by name.
        getRange().saveProperties( sb, level );
        // Unset values are left out, and readProperties then leaves the field unchanged.
        if( numberOfDivisions != null )
            ChartPropertyIo.appendValueElement( sb, level, TOKEN_NUMBER_OF_DIVISIONS, numberOfDivisions.toString() );
        if( stepWidth != null )
            ChartPropertyIo.appendValueElement( sb, level, TOKEN_STEP_WIDTH, stepWidth.toString() );
        return sb;
    }

    @Override
    public void readProperties( Element element )
    {
        super.readProperties( element );
        NodeList children = element.getChildNodes();
        // Children are matched by name in any order. Non-element nodes, such as whitespace text,
        // and unknown names are skipped.
        for( int i = 0; i < children.getLength(); i++ )
        {
            if( children.item( i ) instanceof Element )
            {
                Element c = (Element)children.item( i );
                if( c.getNodeName().equals( NumberRange.TOKEN_RANGE_NUMBER ) )
                {
                    getRange().readProperties( c );
                }
                else if( c.getNodeName().equals( TOKEN_NUMBER_OF_DIVISIONS ) )
                {
                    String pp = c.getAttribute( "value" );
                    if( pp.length() > 0 )
                    {
                        // Integer.valueOf throws NumberFormatException on text that is not an
                        // integer. Negative values are dropped without an error.
                        Integer p = Integer.valueOf( pp );
                        if( p != null && p >= 0 )
                        {
                            setNumberOfDivisions( p );
                        }
                    }
                }
                else if( c.getNodeName().equals( TOKEN_STEP_WIDTH ) )
                {
                    String pp = c.getAttribute( "value" );
                    if( pp.length() > 0 )
                    {
                        // Negative widths are skipped here instead of reaching the setter's
                        // exception. NaN fails p >= 0, so it is skipped too.
                        Double p = Double.valueOf( pp );
                        if( p != null && p >= 0 )
                        {
                            setStepWidth( p );
                        }
                    }
                }
            }
        }
    }

}
