package com.inet.report.chart.axis;

import com.inet.report.BaseUtils;
import com.inet.report.chart.ChartPropertyIo;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A class representing an axis with category entries by a group.
 * <p>
 * <b>Warning</b>: not synchronized.
 * </p>
 */
public class GroupAxis extends BaseAxis
{

    /**
     * The initial setting for the {@link #tickLabelMaximumLines}.
     */
    public static final Integer DEFAULT_MAXIMUM_LINES = Integer.valueOf( 2 );

    /**
     * The initial setting for the {@link #tickLabelRotationAngle} in degrees.
     */
    public static final Double DEFAULT_ROTATION_ANGLE = new Double( 0 );

    /**
     * The initial setting for the {@link #tickLabelWidthRatio}.
     */
    public static final Float DEFAULT_WIDTH_RATIO = new Float( 0 );

    /**
     * Utilized in {@link #buildProperties(int)} and in {@link #readProperties(Element)} as token
     * to store/read the manual tick label adjusting.
     */
    private static final String TOKEN_MANUAL_TICK_LABEL_ADJUSTING = "TickLabelAdjusting"; //$NON-NLS-1$

    /**
     * Utilized in {@link #buildProperties(int)} and in {@link #readProperties(Element)} as token
     * to store/read {@link #showEachNthTickLabel}.
     */
    private static final String TOKEN_NTH_LABELS = "ShowNthLabels"; //$NON-NLS-1$

    /**
     * Attribute names of the TickLabelAdjusting element. The width attribute is spelled out as
     * "width" in both buildProperties and readProperties, so a rename must touch both.
     */
    private static final String ATTRIBUTE_ANGLE = "angle"; //$NON-NLS-1$
    private static final String ATTRIBUTE_LINES = "lines"; //$NON-NLS-1$

    /**
     * If the tick labels are automatically fit. If <code>false</code>, the custom settings
     * {@link #tickLabelRotationAngle}, {@link #tickLabelWidthRatio} and {@link #tickLabelMaximumLines} are saved.
     */
    private boolean autoFitTickLabel = true;

    /**
     * The angle if the labels are rotated. This is set to {@link #DEFAULT_ROTATION_ANGLE} by the constructor.
     */
    private Double tickLabelRotationAngle;

    /**
     * The percentage of the allowed width for every tick values. If a tick value is rotated or hidden, this can lead
     * to overlapping!
     * 
     * @see #DEFAULT_WIDTH_RATIO
     */
    private Float tickLabelWidthRatio = GroupAxis.DEFAULT_WIDTH_RATIO;

    /**
     * The maximum number of lines for every tick values. If a tick value needs more than allowed lines,
     * this can lead to overlapping!
     * 
     * @see #DEFAULT_MAXIMUM_LINES
     */
    private Integer tickLabelMaximumLines = GroupAxis.DEFAULT_MAXIMUM_LINES;

    /**
     * Only each n-th tick label is shown. The value must be greater than zero. The initial value is 1.
     */
    private int showEachNthTickLabel;

    /**
     * Constructs a default instance of GroupAxis.
     * <ul>
     * <li>{@link #tickLabelRotationAngle} = {@link #DEFAULT_ROTATION_ANGLE};</li>
     * <li>{@link #tickLabelMaximumLines} = {@link #DEFAULT_MAXIMUM_LINES};</li>
     * <li>{@link #autoFitTickLabel} = <code>true</code>;
     * <li>{@link #showEachNthTickLabel} = 1;</li>
     * <li>gridlines not visible</li>
     * </ul>
     */
    public GroupAxis()
    {
        // The angle is set here, while the width ratio and line limit come from field
        // initializers. Both paths give the documented defaults.
        tickLabelRotationAngle = DEFAULT_ROTATION_ANGLE;
        // Gridlines start hidden for a group axis.
        setGridlinesVisible( false );
        // A value of 1 shows every label. setShowEachNthTickLabel keeps the value at 1 or more.
        showEachNthTickLabel = 1;
    }

    /**
     * See {@link #autoFitTickLabel}.
     * 
     * @return if the tick labels were automatically fit.
     */
    public boolean isAutoFitTickLabel()
    {
        return autoFitTickLabel;
    }

    /**
     * See {@link #autoFitTickLabel}.
     * 
     * @param autoFitTickLabel
     *            if the tick labels should be automatically fit.
     */
    public void setAutoFitTickLabel( boolean autoFitTickLabel )
    {
        this.autoFitTickLabel = autoFitTickLabel;
    }

    /**
     * If the labels are rotated.
     * 
     * @return the angel
     * @see #tickLabelRotationAngle
     */
    public Double getTickLabelRotationAngle()
    {
        return tickLabelRotationAngle;
    }

    /**
     * The angle between the normal horizontal flow and the desired direction of the text.
     * 
     * @param angle
     *            the rotation angel
     */
    public void setTickLabelRotationAngle( Double angle )
    {
        // null is accepted. buildProperties writes it as the text "null", and readProperties turns
        // that back into null. The width ratio and line limit behave the same way.
        this.tickLabelRotationAngle = angle;
    }

    /**
     * See {@link #tickLabelWidthRatio}.
     * 
     * @return ratio the allowed width
     */
    public Float getTickLabelWidthRatio()
    {
        return tickLabelWidthRatio;
    }

    /**
     * See {@link #tickLabelWidthRatio}.
     * 
     * @param ratio
     *            the allowed width
     */
    public void setTickLabelWidthRatio( Float ratio )
    {
        // No range check is made here. Only readProperties limits the ratio to 0..1.
        this.tickLabelWidthRatio = ratio;
    }

    /**
     * See {@link #tickLabelMaximumLines}.
     * 
     * @return the allowed number of lines
     */
    public Integer getTickLabelMaximumLines()
    {
        return tickLabelMaximumLines;
    }

    /**
     * See {@link #tickLabelMaximumLines}.
     * 
     * @param lines
     *            the allowed number of lines
     */
    public void setTickLabelMaximumLines( Integer lines )
    {
        this.tickLabelMaximumLines = lines;
    }

    /**
     * See {@link #showEachNthTickLabel}.
     * 
     * @return the value.
     */
    public int getShowEachNthTickLabel()
    {
        return showEachNthTickLabel;
    }

    /**
     * See {@link #showEachNthTickLabel}.
     * 
     * @param value
     *            the value, greater than zero.
     * @throws IllegalArgumentException
     *             if parameter not valid.
     */
    public void setShowEachNthTickLabel( int value )
    {
        // Zero and negative values are rejected. For example, 2 shows every second label.
        if( value < 1 )
        {
            throw new IllegalArgumentException( "Parameter 'showEachNthTickLabel' should be greater zero" );
        }
        this.showEachNthTickLabel = value;
    }

    /**
     * This axis additionally stores:
     * <ul>
     * <li>if not {@link #isAutoFitTickLabel()}, the {@link #tickLabelRotationAngle}, {@link #tickLabelWidthRatio}
     * and {@link #tickLabelMaximumLines}.</li>
     * <li>{@link #showEachNthTickLabel} if greater than 1.</li>
     * </ul>
     */
    @Override
    protected StringBuffer buildProperties( int level )
    {
        StringBuffer sb = super.buildProperties( level );
        // The three label settings are written only when auto fit is off. With auto fit on they
        // are not saved, and a later read keeps the instance's current values.
        if( !isAutoFitTickLabel() )
        {
            sb.append( BaseUtils.getSpaces( level ) );
            sb.append( "<" ).append( TOKEN_MANUAL_TICK_LABEL_ADJUSTING ).append( ' ' );
            // String.valueOf writes a null field as "null", which readProperties recognises.
            ChartPropertyIo.appendAttribute( sb, ATTRIBUTE_ANGLE, String.valueOf( getTickLabelRotationAngle() ) );
            ChartPropertyIo.appendAttribute( sb, "width", String.valueOf( getTickLabelWidthRatio() ) ); //$NON-NLS-1$
            ChartPropertyIo.appendAttribute( sb, ATTRIBUTE_LINES, String.valueOf( getTickLabelMaximumLines() ) );
            sb.append( "/" ).append( ">\n" );
        }
        // The default of 1 is not written. A missing element leaves the current value on read.
        if( getShowEachNthTickLabel() > 1 )
        {
            ChartPropertyIo.appendValueElement( sb, level, TOKEN_NTH_LABELS, String.valueOf( getShowEachNthTickLabel() ) );
        }
        return sb;
    }

    /**
     * @see com.inet.report.chart.axis.BaseAxis#readProperties(org.w3c.dom.Element)
     */
    @Override
    public void readProperties( Element element )
    {
        super.readProperties( element );

        //default
        setAutoFitTickLabel( true );

        // Auto fit was reset to true just before this loop. It becomes false only when a
        // TickLabelAdjusting element is present, and that element's presence alone turns it off.
        NodeList children = element.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ )
        {
            if( children.item( i ) instanceof Element )
            {
                Element c = (Element)children.item( i );
                if( c.getNodeName().equals( TOKEN_MANUAL_TICK_LABEL_ADJUSTING ) )
                {
                    setAutoFitTickLabel( false );
                    // Each attribute is optional. getAttribute returns an empty string for a
                    // missing attribute, and that keeps the current value.
                    String pp = c.getAttribute( ATTRIBUTE_ANGLE );
                    if( pp.length() > 0 )
                    {
                        if( pp.equals( "null" ) )
                        {
                            setTickLabelRotationAngle( null );
                        }
                        else
                        {
                            // parseDouble throws NumberFormatException on malformed text and stops
                            // the rest of the read.
                            double p = Double.parseDouble( pp );
                            setTickLabelRotationAngle( new Double( p ) );
                        }
                    }
                    pp = c.getAttribute( "width" );
                    if( pp.length() > 0 )
                    {
                        if( pp.equals( "null" ) )
                        {
                            setTickLabelWidthRatio( null );
                        }
                        else
                        {
                            float p = Float.parseFloat( pp );
                            // Ratios outside 0..1 and NaN are dropped without an error, and the
                            // current ratio stays.
                            if( p >= 0 && p <= 1 )
                            {
                                setTickLabelWidthRatio( new Float( p ) );
                            }
                        }
                    }
                    pp = c.getAttribute( ATTRIBUTE_LINES );
                    if( pp.length() > 0 )
                    {
                        if( pp.equals( "null" ) )
                        {
                            setTickLabelMaximumLines( null );
                        }
                        else
                        {
                            int p = Integer.parseInt( pp );
                            setTickLabelMaximumLines( Integer.valueOf( p ) );
                        }
                    }
                }
                // This is a separate if, but the two names differ, so at most one branch matches
                // an element.
                if( c.getNodeName().equals( TOKEN_NTH_LABELS ) )
                {
                    String pp = c.getAttribute( "value" );
                    if( pp.length() > 0 )
                    {
                        int p = Integer.parseInt( pp );
                        // A stored value below 1 makes the setter throw IllegalArgumentException,
                        // which ends the read.
                        setShowEachNthTickLabel( p );
                    }
                }
            }
        }
    }

}
