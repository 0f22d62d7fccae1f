package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartElementHelper;
import com.inet.report.FormulaField;
import com.inet.report.chart.ChartPropertyHelper;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The axis for the group charts.
 * 
 */
@PublicApi
public class GroupAxis extends BaseAxis
{
    /**
     * These defaults apply to the tick label values that are written as the angle, width and lines
     * attributes when auto-fit is off.
     */
    public static final Integer DEFAULT_MAXIMUM_LINES = Integer.valueOf( 2 );

    public static final Double DEFAULT_ROTATION_ANGLE = new Double( 0 );

    public static final Float DEFAULT_WIDTH_RATIO = new Float( 0 );

    /**
     * Whether the tick labels are fitted automatically.
     *
     * @serial
     */
    private boolean autoFitTickLabel = true;

    /**
     * Returns the rotation angle. Can be null if no rotation is done.
     * @serial
     */
    private Double tickLabelRotationAngle;

    /**
     * Returns the tick label that contains the height. May be null if no special width ratio is needed.
     * @serial
     */
    private Float tickLabelWidthRatio = DEFAULT_WIDTH_RATIO;

    /**
     * The maximum number of lines of a tick label.
     * @serial
     */
    private Integer tickLabelMaximumLines = DEFAULT_MAXIMUM_LINES;

    /**
     * 1 is the plain default state. In this case we have a label at every tick else
     * only every nth tick is showing a label.
     * @serial
     */
    private int showEachNthTickLabel;

    /**
     * Formula field for the show every nth tick label part.
     */
    private FormulaField showEachNthTickLabelFormula;

    /**
     * Constructor.
     */
    public GroupAxis()
    {
        // Rotation starts at DEFAULT_ROTATION_ANGLE, which is 0, not at null.
        this.tickLabelRotationAngle = DEFAULT_ROTATION_ANGLE;

        // Gridlines are hidden by default for group axes.
        this.setGridlinesVisible( false );

        // A value of 1 puts a label at every tick. setShowEachNthTickLabel keeps this value at 1
        // or more.
        this.showEachNthTickLabel = 1;
    }

    /**
     * @return Returns the autoFitTickLabel.
     */
    public boolean isAutoFitTickLabel()
    {
        return autoFitTickLabel;
    }

    /** @param autoFitTickLabel The autoFitTickLabel to set. */
    public void setAutoFitTickLabel( boolean autoFitTickLabel )
    {
        this.autoFitTickLabel = autoFitTickLabel;
    }

    /**
     * Returns the rotation angle. Can be null if no rotation is done.
     * 
     * @return The rotation angle.
     */
    public Double getTickLabelRotationAngle()
    {
        return tickLabelRotationAngle;
    }

    /**
     * @param tickLabelRotationAngle The angle to set.
     */
    public void setTickLabelRotationAngle( Double tickLabelRotationAngle )
    {
        this.tickLabelRotationAngle = tickLabelRotationAngle;
    }

    /**
     * Returns the tick label that contains the height. May be null if no special width ratio is needed.
     * 
     * @return the tick label that contains the height.
     */
    public Float getTickLabelWidthRatio()
    {
        return tickLabelWidthRatio;
    }

    /**
     * @param tickLabelWidthRatio The width ratio to set.
     */
    public void setTickLabelWidthRatio( Float tickLabelWidthRatio )
    {
        this.tickLabelWidthRatio = tickLabelWidthRatio;
    }

    /** 
     * @return the maximum of labels lines to show 
     */
    public Integer getTickLabelMaximumLines()
    {
        return tickLabelMaximumLines;
    }

    /**
     * @param tickLabelMaximumLines The maximum number of lines to set.
     */
    public void setTickLabelMaximumLines( Integer tickLabelMaximumLines )
    {
        this.tickLabelMaximumLines = tickLabelMaximumLines;
    }

    /**
     * @return the nThLabel.
     */
    public int getShowEachNthTickLabel()
    {
        return showEachNthTickLabel;
    }

    /**
     * @param showEachNthTickLabel the nThLabel to set
     */
    public void setShowEachNthTickLabel( int showEachNthTickLabel )
    {
        // Values below 1 are rejected. With n = 3, a label is shown only at every third tick.
        if( showEachNthTickLabel < 1 )
            throw new IllegalArgumentException( "Parameter 'showEachNthTickLabel' should be greater zero" );
        this.showEachNthTickLabel = showEachNthTickLabel;
    }

    /**
     * @return Returns the showEachNthTickLabelFormula.
     */
    public FormulaField getShowEachNthTickLabelFormula()
    {
        return showEachNthTickLabelFormula;
    }

    /**
     * @param showEachNthTickLabelFormula The showEachNthTickLabelFormula to set.
     */
    public void setShowEachNthTickLabelFormula( FormulaField showEachNthTickLabelFormula )
    {
        if( this.showEachNthTickLabelFormula != null )
        {
            this.showEachNthTickLabelFormula.resetReferences();
        }
        this.showEachNthTickLabelFormula = showEachNthTickLabelFormula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StringBuilder buildProperties( int level )
    {
        StringBuilder result = super.buildProperties( level );

        // The adjusting values are saved only when auto-fit is off. While auto-fit is on, they are
        // not kept across save and load.
        if( !isAutoFitTickLabel() )
        {
            result.append( BaseUtils.getIndent( level ) ).append( "<" ).append( "TickLabelAdjusting" ).append( ' ' );
            // String.valueOf writes a null angle, width or line count as the text "null".
            // readProperties maps that text back to null.
            ChartPropertyHelper.appendAttribute( result, "angle", String.valueOf( getTickLabelRotationAngle() ) );
            ChartPropertyHelper.appendAttribute( result, "width", String.valueOf( getTickLabelWidthRatio() ) );
            ChartPropertyHelper.appendAttribute( result, "lines", String.valueOf( getTickLabelMaximumLines() ) );
            result.append( "/" ).append( ">\n" );
        }

        // The default of 1 is not written. On reading, an absent ShowNthLabels element leaves the
        // current value in place.
        if( getShowEachNthTickLabel() > 1 )
        {
            ChartPropertyHelper.appendValueElement(
                result,
                level,
                "ShowNthLabels", String.valueOf( getShowEachNthTickLabel() ) );
        }

        // show every n-th label
        if( showEachNthTickLabelFormula != null )
        {
            ChartElementHelper.appendFormula( result, level, showEachNthTickLabelFormula, "chartAxisShowNthLabel" );
        }

        return result;
    }

    /**
     * Reads the properties from the given node and adds it to the current object.
     * 
     * @param element DOM element that contains the properties.
     * @param chart The {@link Chart2} base.
     */
    @Override
    public void readProperties( Element element, Chart2 chart )
    {
        super.readProperties( element, chart );

        // Auto-fit is reset to true first, so it ends up false only when a TickLabelAdjusting
        // element is present.
        setAutoFitTickLabel( true );

        NodeList nodes = element.getChildNodes();
        for( int j = 0; j < nodes.getLength(); j++ )
        {
            if( nodes.item( j ) instanceof Element )
            {
                Element child = (Element)nodes.item( j );
                if( child.getNodeName().equals( "TickLabelAdjusting" ) )
                {
                    setAutoFitTickLabel( false );

                    String a = child.getAttribute( "angle" );
                    if( a.length() > 0 )
                    {
                        // The literal "null" restores a null angle, as written by buildProperties
                        // for a null value.
                        if( a.equals( "null" ) )
                        {
                            setTickLabelRotationAngle( null );
                        }
                        else
                        {
                            // Double.parseDouble throws NumberFormatException for any other
                            // non-numeric text.
                            double radians = Double.parseDouble( a );
                            setTickLabelRotationAngle( new Double( radians ) );
                        }
                    }

                    String w = child.getAttribute( "width" );
                    if( w.length() > 0 )
                    {
                        if( w.equals( "null" ) )
                        {
                            setTickLabelWidthRatio( null );
                        }
                        else
                        {
                            float ratio = Float.parseFloat( w );
                            // A ratio outside 0..1 is ignored and the current width ratio stays.
                            // For example, 1.5 leaves it unchanged.
                            if( ratio >= 0 && ratio <= 1 )
                            {
                                setTickLabelWidthRatio( new Float( ratio ) );
                            }
                        }
                    }

                    String lines = child.getAttribute( "lines" );
                    if( lines.length() > 0 )
                    {
                        if( lines.equals( "null" ) )
                        {
                            setTickLabelMaximumLines( null );
                        }
                        else
                        {
                            // Integer.parseInt throws NumberFormatException for non-numeric text.
                            // No range check is done on the line count.
                            setTickLabelMaximumLines( Integer.parseInt( lines ) );
                        }
                    }
                }

                if( child.getNodeName().equals( "ShowNthLabels" ) )
                {
                    String n = child.getAttribute( "value" );
                    if( n.length() > 0 )
                    {
                        // A stored value below 1 makes setShowEachNthTickLabel throw
                        // IllegalArgumentException.
                        setShowEachNthTickLabel( Integer.parseInt( n ) );
                    }
                }
            }
        }

        // updateReferences is called only when a formula was found.
        FormulaField field = ChartElementHelper.findFormulaField( nodes, chart, "chartAxisShowNthLabel" );
        if( field != null )
        {
            setShowEachNthTickLabelFormula( field );
            chart.updateReferences();
        }
    }

    /**
     * @return A list containing all objects that are referenced by this object.
     */
    @Override
    public List<Object> getReferencedObjects()
    {
        List referenced = super.getReferencedObjects();
        if( showEachNthTickLabelFormula != null )
            referenced.add( showEachNthTickLabelFormula );

        return referenced;
    }
}
