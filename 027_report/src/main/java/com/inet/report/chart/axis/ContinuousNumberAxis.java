package com.inet.report.chart.axis;

import com.inet.report.IndentUtils;
import com.inet.report.ParameterErrors;
import com.inet.report.chart.ChartXmlWriter;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents properties for a chart axis that shows values as continuous
 * number values
 */
public class ContinuousNumberAxis extends DiskretNumberAxis implements ChartAxis {

    /**
     * Flag if the logarithmic scalling will be used.
     */
    private boolean                      logarithmicScale = false;

    /**
     * Flag if the scalling should be set automaticaly.
     */
    private boolean                      automaticScale   = true;

    /**
     * Flag if the label should be shown vertically.
     */
    private boolean                      labelVertical    = false;

    /**
     * List with all assigned markers.
     */
    private ArrayList                    markers          = new ArrayList();

    /**
     * Returns the value if the axis is scalled in a logarithmic manner
     */
    public boolean isLogarithmicScale() {
        return logarithmicScale;
    }

    /**
     * Sets if the axis is scalled in a logarithmic manner
     */
    public void setLogarithmicScale( boolean logarithmicScale ) {
        this.logarithmicScale = logarithmicScale;
    }

    /**
     * Returns true if the scale of the axis is chosen automatically.
     */
    public boolean isAutomaticScale() {
        return automaticScale;
    }

    /**
     * Sets if the scale of the axis is chosen automatically.
     */
    public void setAutomaticScale( boolean automaticScale ) {
        this.automaticScale = automaticScale;
    }

    /**
     * Returns if the label is shown vertically.
     */
    public boolean isLabelVertical() {
        return labelVertical;
    }

    /**
     * Sets if the label is shown vertically.
     * 
     * @param labelVertical true for a vertical label
     */
    public void setLabelVertical( boolean labelVertical ) {
        this.labelVertical = labelVertical;
    }

    /**
     * Adds a marker to this axis
     */
    public void addMarker( AbstractMarker marker ) {
        // Null is rejected here so getMarker and saveExtraProperties can call into every stored
        // marker without a check.
        if( marker == null )
            throw ParameterErrors.nullParameter( "marker" );
        markers.add( marker );
    }

    /**
     * Gets the marker at the given index
     */
    public AbstractMarker getMarker( int index ) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getMarkersCount() - 1. The
        // cast holds because markers are only added through addMarker.
        AbstractMarker marker = null;
        marker = (AbstractMarker)markers.get( index );
        return marker;
    }

    /**
     * Removes a marker from this axis
     */
    public void removeMarker( int index ) {
        // Later markers shift down by one, so indices held by callers no longer point to the same
        // marker.
        markers.remove( index );
    }

    /**
     * Returns the number of markers
     */
    public int getMarkersCount() {
        return markers.size();
    }

    /**
     * Writes only values that differ from the field defaults: AutomaticScale only when false,
     * LabelVertical and LogarithmicScale only when true. readProperties leaves a field untouched
     * when its element is absent, so on a new axis the default stands.
     */
    @Override
    protected final StringBuffer formatProperties( int space ) {
        StringBuffer formatOption = super.formatProperties( space );
        // save automatic scaling
        if( !isAutomaticScale() ) {
            ChartXmlWriter.appendElementValue( formatOption, space, "AutomaticScale", String.valueOf( isAutomaticScale() ) ); //$NON-NLS-1$
        }
        if( labelVertical ) {
            ChartXmlWriter.appendElementValue( formatOption, space, "LabelVertical", String.valueOf( isLabelVertical() ) ); //$NON-NLS-1$
        }
        // save logarithmic scaling
        if( isLogarithmicScale() ) {
            ChartXmlWriter.appendElementValue( formatOption, space, "LogarithmicScale", String.valueOf( isLogarithmicScale() ) ); //$NON-NLS-1$
        }
        return formatOption;
    }

    /**
     * Writes the markers after the inherited extra properties.
     */
    @Override
    protected final void saveExtraProperties( PrintWriter out, int space ) {
        // The inherited extra properties are written first, then the Markers block.
        super.saveExtraProperties( out, space );
        // The indent is taken before space is incremented, so the Markers wrapper sits at the
        // caller's level and each marker one level deeper.
        String indent = IndentUtils.indent( space );
        space++;
        // save marker
        if( getMarkersCount() > 0 ) {
            // This is only a capacity hint: 4 + "count".length() gives 9 characters, and the
            // buffer grows if the attribute text is longer.
            StringBuffer elementOption = new StringBuffer( 4 + "count".length() ); //$NON-NLS-1$
            ChartXmlWriter.appendAttribute( elementOption, "count", String.valueOf( getMarkersCount() ) ); //$NON-NLS-1$
            // The opening tag carries the marker count and pairs with the closing tag below. With
            // no markers, no Markers element is written at all.
            ChartXmlWriter.writeElement( out, indent, "Markers", elementOption, false ); //$NON-NLS-1$
            for( int i = 0; i < getMarkersCount(); i++ )
                getMarker( i ).saveProperties( out, space );
            ChartXmlWriter.writeElement( out, indent, "Markers", null, true ); //$NON-NLS-1$
        }
    }

    /**
     * Loads a number axis settings from a xml dom element
     * 
     * @param element xml element
     */
    @Override
    public void readProperties( Element element ) {
        // read super element
        super.readProperties( element );
        NodeList childs = element.getChildNodes();
        for( int i = 0; i < childs.getLength(); i++ )
            if( childs.item( i ) instanceof Element ) {
                Element childElement = (Element)childs.item( i );
                // read automatic scaling option
                if( childElement.getNodeName().equals( "AutomaticScale" ) ) { //$NON-NLS-1$
                    String sAuto = childElement.getAttribute( "value" ); //$NON-NLS-1$
                    // Boolean.valueOf yields true only for "true" in any letter case. Any other
                    // nonempty value gives false, and an empty value leaves the setting as it was.
                    if( sAuto.length() > 0 )
                        setAutomaticScale( Boolean.valueOf( sAuto ).booleanValue() );
                } else
                    // read label vertical option
                    if( childElement.getNodeName().equals( "LabelVertical" ) ) { //$NON-NLS-1$
                        String vertical = childElement.getAttribute( "value" ); //$NON-NLS-1$
                        if( vertical.length() > 0 )
                            setLabelVertical( Boolean.valueOf( vertical ).booleanValue() );
                    } else
                        // read logarithmic scaling option
                        if( childElement.getNodeName().equals( "LogarithmicScale" ) ) { //$NON-NLS-1$
                            String sLog = childElement.getAttribute( "value" ); //$NON-NLS-1$
                            if( sLog.length() > 0 )
                                setLogarithmicScale( Boolean.valueOf( sLog ).booleanValue() );
                        } else
                            // read markers
                            if( childElement.getNodeName().equals( "Markers" ) ) { //$NON-NLS-1$
                                // read count of markers and create list
                                String sCount = childElement.getAttribute( "count" ); //$NON-NLS-1$
                                // A missing or empty count, or a count of 0 or less, keeps the
                                // current markers. Integer.parseInt throws NumberFormatException
                                // on a non-numeric count.
                                if( sCount.length() > 0 ) {
                                    int count = Integer.parseInt( sCount );
                                    if( count > 0 ) {
                                        // This replaces the existing list, so loaded markers are
                                        // not appended to markers already present.
                                        markers = new ArrayList();
                                        // read chart's markers properties
                                        NodeList markerChilds = childElement.getChildNodes();
                                        for( int j = 0; j < markerChilds.getLength(); j++ )
                                            if( markerChilds.item( j ) instanceof Element ) {
                                                Element markerElement = (Element)markerChilds.item( j );
                                                // line marker
                                                if( markerElement.getNodeName().equals( "LineMarker" ) ) { //$NON-NLS-1$
                                                    // Each recognised marker reads its own child
                                                    // elements before it is added.
                                                    LineMarker marker = new LineMarker();
                                                    marker.readProperties( markerElement );
                                                    addMarker( marker );
                                                }
                                                // interval marker
                                                if( markerElement.getNodeName().equals( "IntervalMarker" ) ) { //$NON-NLS-1$
                                                    IntervalMarker marker = new IntervalMarker();
                                                    marker.readProperties( markerElement );
                                                    addMarker( marker );
                                                }
                                                // do not read more markers
                                                // if the given count is reached.
                                                count--;
                                                // Every element child decrements the count,
                                                // recognised or not. Reading stops once count
                                                // elements have been seen.
                                                if( count <= 0 )
                                                    break;
                                            }
                                    }
                                }
                            }
            }
    }
}
