/*
 * Extends the discrete number axis with logarithmic and automatic scale flags, rotated labels and
 * an ordered list of markers, and writes and reads them as XML. On save, BaseAxis.saveProperties
 * calls buildAttributes, which adds each flag as a value element only when it is true, and then
 * saveExtraProperties, which nests each marker under a Markers element. On load, readProperties
 * lets the superclass read its children first and then reads these elements back. A missing
 * element leaves its field untouched, so a flag left out because it was false keeps whatever value
 * the object already held.
 */
package com.inet.report.chart.axis;

import com.inet.report.BaseUtils;
import com.inet.report.ChartHelper;
import com.inet.report.RDC;
import com.inet.report.chart.ChartXmlUtils;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An axis with a continuous number scale.
 */
public class ContinuousNumberAxis extends DiscreteNumberAxis implements Axis2, MarkedAxis {

  private boolean logarithmicScale = false;

  /**
   * False by default; buildAttributes writes AutomaticScale only when it is true.
   */
  private boolean automaticScale = false;

  private boolean rotateLabels = false;

  /**
   * Raw list of AbstractMarker objects in insertion order; saveExtraProperties writes them in this
   * order, and readProperties swaps in a new list rather than adding to this one.
   */
  private ArrayList markers = new ArrayList();

  private boolean markersDirty = false;

  public ContinuousNumberAxis() {
  }

  public boolean isLogarithmicScale() {
    return this.logarithmicScale;
  }

  public void setLogarithmicScale( final boolean logarithmicScale ) {
    this.logarithmicScale = logarithmicScale;
  }

  public boolean isAutomaticScale() {
    return this.automaticScale;
  }

  public void setAutomaticScale( final boolean automaticScale ) {
    this.automaticScale = automaticScale;
  }

  public boolean isRotateLabels() {
    return this.rotateLabels;
  }

  public void setRotateLabels( final boolean rotateLabels ) {
    this.rotateLabels = rotateLabels;
  }

  /**
   * Adds a marker to this axis.
   * 
   * @param marker
   *          the adding marker.
   */
  public void addMarker( final AbstractMarker marker ) {
    if( marker == null ) {
      throw ChartHelper.nullParameterException( "marker" );
    }
    this.markers.add( marker );
  }

  public AbstractMarker getMarker( final int index ) {
    AbstractMarker markers = null;
    // ArrayList.get throws IndexOutOfBoundsException for an index outside 0 to getMarkersCount() -
    // 1.
    markers = (AbstractMarker)this.markers.get( index );
    return markers;
  }

  public void removeMarker( final int index ) {
    this.markers.remove( index );
  }

  public int getMarkersCount() {
    return this.markers.size();
  }
  boolean isMarkersDirty() {
    return this.markersDirty;
  }

  void setMarkersDirty( final boolean markersDirty ) {
    this.markersDirty = markersDirty;
  }

  /**
   * @see com.inet.report.chart.axis.BaseAxis#buildAttributes(int)
   */
  @Override
  protected StringBuffer buildAttributes(int e) {
    StringBuffer buffer = super.buildAttributes( e );
    if( isAutomaticScale() ) {
      ChartXmlUtils.appendValueElement( buffer, e, "AutomaticScale", String.valueOf( isAutomaticScale() ) );
    }
    if( rotateLabels ) {
      ChartXmlUtils.appendValueElement( buffer, e, "LabelVertical", String.valueOf( isRotateLabels() ) );
    }
    if( isLogarithmicScale() ) {
      ChartXmlUtils.appendValueElement( buffer, e, "LogarithmicScale", String.valueOf( isLogarithmicScale() ) );
    }
    return buffer;
  }

  /**
   * @see com.inet.report.chart.axis.BaseAxis#saveExtraProperties(java.io.PrintWriter, int)
   */
  @Override
  protected void saveExtraProperties(PrintWriter pw, int e) {
    super.saveExtraProperties( pw, e );

    // The post-increment keeps the Markers tag at indent level e while each marker is written one
    // level deeper, at e + 1.
    String indent = BaseUtils.indent( e++ );
    // With no markers nothing is written, so reading back finds no Markers element and keeps the
    // current list.
    if( getMarkersCount() > 0 ) {
      StringBuffer buffer = new StringBuffer( "count".length() + 4 );
      // The count attribute is added only when RDC.useNewParser() is false.
      if( !RDC.useNewParser() )
      {
        ChartXmlUtils.appendAttribute( buffer, "count", String.valueOf( getMarkersCount() ) );
      }
      ChartXmlUtils.writeTag( pw, indent, "Markers", buffer, false );
      for( int i = 0; i < getMarkersCount(); i++ ) {
        AbstractMarker marker = getMarker( i );
        marker.saveProperties( pw, e );
      }
      ChartXmlUtils.writeTag( pw, indent, "Markers", null, true );
    }
  }

  @Override
  public void readProperties( Element element )
  {
    // The superclass reads its own children first; this loop then walks the same child list again
    // for the elements specific to this axis.
    super.readProperties( element );

    NodeList createdChilds = element.getChildNodes();
    for( int i = 0; i < createdChilds.getLength(); i++ ) {
      Node child = createdChilds.item( i );
      if( child instanceof Element ) {
        Element childElement = (Element)child;
        if( childElement.getNodeName().equals( "AutomaticScale" ) ) {
          String p = childElement.getAttribute( "value" );
          if( p.length() > 0 ) {
            // Boolean.valueOf yields true only for "true", ignoring case; any other non-empty
            // value sets false.
            setAutomaticScale( Boolean.valueOf( p ) );
          }
        } else if( childElement.getNodeName().equals( "LabelVertical" ) ) {
          String p = childElement.getAttribute( "value" );
          if( p.length() > 0 ) {
            setRotateLabels( Boolean.valueOf( p ) );
          }
        } else if( childElement.getNodeName().equals( "LogarithmicScale" ) ) {
          String p = childElement.getAttribute( "value" );
          if( p.length() > 0 ) {
            setLogarithmicScale( Boolean.valueOf( p ) );
          }
        } else if( childElement.getNodeName().equals( "Markers" ) ) {
          // Replaces the whole list, discarding any markers added before loading.
          markers = ChartXmlUtils.readMarkers( childElement );
        }
      }
    }
  }
}
