package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.chart.ChartPropertyHelper;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class inherits all features from the DiscreteNumberAxis. In addition to that you can decorate the axis
 * with a set of markers.
 * 
 * The axis can be use with logarithmic scale or a customized {@link NumberRange}.
 * 
 */
@PublicApi
public class ContinuousNumberAxis extends DiscreteNumberAxis implements ChartAxis, MarkedAxis
{

    private boolean logarithmicScale = false;

    private boolean automaticScale = false;

    private boolean rotateLabels = false;

    /**
     * Holds AbstractMarker instances in insertion order. readProperties replaces the whole list
     * with the one read from the Markers element.
     */
    private ArrayList markers = new ArrayList();

    private boolean markersChanged = false;

    /**
     * @return Returns the logarithmicScale.
     */
    public boolean isLogarithmicScale()
    {
        return logarithmicScale;
    }

    /**
     * @param isLogarithmicScale The logarithmicScale to set. Only a {@link ContinuousNumberAxis} can have a logarithmic scale.
     */
    public void setLogarithmicScale( boolean isLogarithmicScale )
    {
        this.logarithmicScale = isLogarithmicScale;
    }

    /**
     * @return Returns the automaticScale.
     */
    public boolean isAutomaticScale()
    {
        return automaticScale;
    }

    /**
     * @param isAutomaticScale The automaticScale to set.
     */
    public void setAutomaticScale( boolean isAutomaticScale )
    {
        this.automaticScale = isAutomaticScale;
    }

    /**
     * @return Returns the rotateLabels.
     */
    public boolean isRotateLabels()
    {
        return rotateLabels;
    }

    /**
     * @param rotate The rotateLabels to set.
     */
    public void setRotateLabels( boolean rotate )
    {
        this.rotateLabels = rotate;
    }

    /**
     * Add a {@link AbstractMarker} to the current axis.
     * 
     * @throws IllegalArgumentException If marker is null!
     * @param marker The {@link AbstractMarker}.
     */
    public void addMarker( AbstractMarker marker )
    {
        // Rejecting null keeps markers added through this method non-null. saveChildProperties
        // calls saveProperties on each marker without a check.
        if( marker == null )
            throw ChartHelper.nullParameterError( "marker" );
        markers.add( marker );
    }

    /**
     * Returns the {@link AbstractMarker} at the specified index.
     * 
     * @param index The zero-based index.
     * @return The Marker.
     */
    @Override
    public AbstractMarker getMarker( int index )
    {
        AbstractMarker result = null;

        // The index goes straight to the list, so an index outside 0..getMarkersCount()-1 throws
        // IndexOutOfBoundsException.
        result = (AbstractMarker)markers.get( index );

        return result;
    }

    /**
     * Removes a {@link AbstractMarker} from a zero-based index.
     * 
     * @param index The zero-based index.
     */
    public void removeMarker( int index )
    {
        // Later markers shift down by one. The same index bounds as in getMarker apply.
        markers.remove( index );
    }

    /**
     * @return Return the number of markers.
     */
    @Override
    public int getMarkersCount()
    {
        return markers.size();
    }

    /**
     * @return True if the marker list has changed.
     */
    boolean isMarkersChanged()
    {
        return markersChanged;
    }

    /**
     * @param markersChanged Set this for marker visual change handling.
     */
    void setMarkersChanged( boolean markersChanged )
    {
        this.markersChanged = markersChanged;
    }

    /**
     * Internal method used to add the properties to save.
     * 
     * @param level The level of the indentation.
     * @return the XML-string.
     */
    @Override
    protected StringBuilder buildProperties( int level )
    {
        // Each flag is written only when it is true. readProperties leaves a field at its current
        // value when its element is absent.
        StringBuilder result = super.buildProperties( level );

        if( isAutomaticScale() )
        {
            ChartPropertyHelper.appendValueElement( result, level, "AutomaticScale", String.valueOf( isAutomaticScale() ) );
        }

        if( rotateLabels )
        {
            ChartPropertyHelper.appendValueElement( result, level, "LabelVertical", String.valueOf( isRotateLabels() ) );
        }

        if( isLogarithmicScale() )
        {
            ChartPropertyHelper.appendValueElement( result, level, "LogarithmicScale", String.valueOf( isLogarithmicScale() ) );
        }

        return result;
    }

    /**
     * Writes the children properties into the writer.
     * 
     * @param writer An initialized {@link PrintWriter} to save the properties.
     * @param level The current indentation level.
     */
    @Override
    protected void saveChildProperties( PrintWriter writer, int level )
    {
        super.saveChildProperties( writer, level );

        // The Markers tags use the current indent. level is raised so each marker's own properties
        // nest one level deeper.
        String o = BaseUtils.getIndent( level );
        level++;

        if( getMarkersCount() > 0 )
        {
            // This is the initial capacity of the attribute builder: "count".length() + 4 = 9
            // characters. The builder itself starts empty.
            final int defaultSize = 4;
            ChartPropertyHelper.writeTag(
                writer,
                o,
                "Markers", new StringBuilder( "count".length() + defaultSize ),
                false );

            for( int i = 0; i < getMarkersCount(); i++ )
            {
                AbstractMarker marker = getMarker( i );
                marker.saveProperties( writer, level );
            }

            // This call passes null attributes and true as the last argument, pairing with the tag
            // written before the loop.
            ChartPropertyHelper.writeTag(
                writer,
                o,
                "Markers", null,
                true );
        }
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

        NodeList nodes = element.getChildNodes();
        for( int j = 0; j < nodes.getLength(); j++ )
        {
            if( nodes.item( j ) instanceof Element )
            {
                Element child = (Element)nodes.item( j );

                if( child.getNodeName().equals( "AutomaticScale" ) )
                {
                    String scale = child.getAttribute( "value" );
                    if( scale.length() > 0 )
                    {
                        // Boolean.valueOf yields true only for "true" in any letter case. Any
                        // other non-empty text sets false, and an empty attribute keeps the
                        // current value.
                        this.setAutomaticScale( Boolean.valueOf( scale ).booleanValue() );
                    }
                }
                else if( child.getNodeName().equals( "LabelVertical" ) )
                {
                    String vertical = child.getAttribute( "value" );
                    if( vertical.length() > 0 )
                    {
                        this.setRotateLabels( Boolean.valueOf( vertical ).booleanValue() );
                    }
                }
                else if( child.getNodeName().equals( "LogarithmicScale" ) )
                {
                    String log = child.getAttribute( "value" );
                    if( log.length() > 0 )
                    {
                        this.setLogarithmicScale( Boolean.valueOf( log ).booleanValue() );
                    }
                }
                else if( child.getNodeName().equals( "Markers" ) )
                {
                    // The read list replaces the current one rather than being appended, so
                    // markers added before reading are dropped.
                    markers = ChartPropertyHelper.readMarkers( child, chart );
                }
            }
        }
    }
}
