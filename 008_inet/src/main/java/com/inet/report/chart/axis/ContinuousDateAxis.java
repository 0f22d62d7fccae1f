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
 * An axis with a continuous date scale.
 */
public class ContinuousDateAxis extends BaseAxis implements Axis2, MarkedAxis {

  public static final int STEP_AUTO = 0;

  public static final int STEP_MILLISECOND = 1;

  public static final int STEP_SECOND = 2;

  public static final int STEP_MINUTE = 3;

  public static final int STEP_HOUR = 4;

  public static final int STEP_DAY = 5;

  /**
   * The values skip 6 and 8; the setter and the XML reader accept only the constants listed here.
   */
  public static final int STEP_MONTH = 7;

  public static final int STEP_YEAR = 9;
  
  /**
   * The default number of steps.
   */
  private static final Integer defaultStepWidthType = new Integer(STEP_MILLISECOND);

  private DateRange dateRange = new DateRange();

  private Integer dateStepWidthType;

  /**
   * Starts at STEP_MILLISECOND's value, 1, so a new axis writes NumberOfDivisions=1.
   */
  private Integer numberOfDateSteps = defaultStepWidthType;

  private boolean automaticScale = true;

  private boolean rotateLabels = false;

  private ArrayList markers = new ArrayList();

  private boolean markersDirty = false;

  public ContinuousDateAxis() {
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
   * Returns the date range of the axis. The date range specifies the minimum and maximum values for the axis labels.
   *
   * @return The date range of an axis.
   */
  public DateRange getDateRange() {
    return this.dateRange;
  }

  /**
   * Sets a value for the date range of the axis.
   * 
   * @param range
   *          The range of the axis's labels.
   */
  public void setDateRange( final DateRange range ) {
    if( range == null ) {
      throw ChartHelper.nullParameterException( "range" );
    }
    this.dateRange = range;
  }

  /**
   * Returns the stepwidth type of the date axis. The {@link Number} returned is <code>null</code> or one of the
   * constants: {@link #STEP_AUTO}, {@link #STEP_MILLISECOND}, {@link #STEP_SECOND}, {@link #STEP_MINUTE},
   * {@link #STEP_HOUR}, {@link #STEP_DAY}, {@link #STEP_MONTH}, {@link #STEP_YEAR}.
   *
   * @return The stepwidth type of the date axis.
   */
  public Integer getDateStepWidthType() {
    return this.dateStepWidthType;
  }

  /**
   * Sets the stepwidth type of the date axis. Supported date step constants are:
   * {@link #STEP_AUTO}, {@link #STEP_MILLISECOND}, {@link #STEP_SECOND}, {@link #STEP_MINUTE}, {@link #STEP_HOUR},
   * {@link #STEP_DAY}, {@link #STEP_MONTH}, {@link #STEP_YEAR}.
   *
   * @param dateStepWidthType
   *          The stepwidth type.
   * @throws IllegalArgumentException
   *           If date step is not supported.
   */
  public void setDateStepWidthType( Integer dateStepWidthType ) {
    // null is allowed and means unset; buildAttributes then writes no StepWidth.
    if( dateStepWidthType != null )
    {
      int i = dateStepWidthType;
      if( i != STEP_AUTO && i != STEP_MILLISECOND && i != STEP_SECOND && i != STEP_MINUTE && i != STEP_HOUR
          && i != STEP_DAY && i != STEP_MONTH && i != STEP_YEAR )
      {
        throw new IllegalArgumentException( "Not supported date step: " + i );
      }
    }
    this.dateStepWidthType = dateStepWidthType;
  }

  /**
   * Returns the number of steps the axis has.
   *
   * @return The number of steps of the axis.
   */
  public Integer getNumberOfDateSteps() {
    return this.numberOfDateSteps;
  }

  /**
   * Sets the number of steps the axis has. The <code>numberOfSteps</code> must be greater than 0.
   *
   * @param numberOfDateSteps
   *          The number of steps the axis has.
   * @throws IllegalArgumentException
   *           If parameter numberOfDateSteps is less or equal zero.
   */
  public void setNumberOfDateSteps( final Integer numberOfDateSteps ) {
    // null is accepted; only a non-null value of zero or less is refused.
    if( numberOfDateSteps != null && numberOfDateSteps.intValue() <= 0 ) {
      throw new IllegalArgumentException( "Parameter 'numberOfDateSteps' less or equal zero." );
    }
    this.numberOfDateSteps = numberOfDateSteps;
  }

  /**
   * Adds a marker to this axis.
   *
   * @param marker
   *          The adding marker.
   */
  public void addMarker( final AbstractMarker marker ) {
    if( marker == null ) {
      throw ChartHelper.nullParameterException( "marker" );
    }
    this.markers.add( marker );
  }

  public AbstractMarker getMarker( final int index ) {
    AbstractMarker markers = null;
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

    // The date range is always written, whatever its values.
    getDateRange().appendTo( buffer, e );
    // Written only when false, because true is the default here; ContinuousNumberAxis writes only
    // true.
    if( !isAutomaticScale() ) {
      ChartXmlUtils.appendValueElement( buffer, e, "AutomaticScale", String.valueOf( isAutomaticScale() ) );
    }
    if( rotateLabels ) {
      ChartXmlUtils.appendValueElement( buffer, e, "LabelVertical", String.valueOf( isRotateLabels() ) );
    }
    if( getNumberOfDateSteps() != null ) {
      ChartXmlUtils.appendValueElement( buffer, e, "NumberOfDivisions", getNumberOfDateSteps().toString() );
    }
    // A null value is left out; reading the XML back then leaves the type at whatever value it
    // held before.
    if( getDateStepWidthType() != null ) {
      ChartXmlUtils.appendValueElement( buffer, e, "StepWidth", getDateStepWidthType().toString() );
    }
    return buffer;
  }

  /**
   * @see com.inet.report.chart.axis.BaseAxis#saveExtraProperties(java.io.PrintWriter, int)
   */
  @Override
  protected void saveExtraProperties(PrintWriter pw, int e) {
    super.saveExtraProperties( pw, e );

    String indent = BaseUtils.indent( e++ );
    if( getMarkersCount() > 0 )
    {
      // Room for `count="n" ` with a one-digit n; longer counts make the buffer grow.
      StringBuffer buffer = new StringBuffer( "count".length() + 4 );
      // The count attribute is written only for the old parser; the new parser reads the child
      // elements directly.
      if( !RDC.useNewParser() )
      {
        ChartXmlUtils.appendAttribute( buffer, "count", String.valueOf( getMarkersCount() ) );
      }
      ChartXmlUtils.writeTag( pw, indent, "Markers", buffer, false );
      for( int i = 0; i < getMarkersCount(); i++ )
      {
        AbstractMarker marker = getMarker( i );
        marker.saveProperties( pw, e );
      }
      ChartXmlUtils.writeTag( pw, indent, "Markers", null, true );
    }

  }


  @Override
  public void readProperties( Element element )
  {
    // The base class reads the shared elements first; this loop reads the same child list again
    // for date-specific names and skips any it does not know.
    super.readProperties( element );

    NodeList createdChilds = element.getChildNodes();
    for( int i = 0; i < createdChilds.getLength(); i++ )
    {
      Node child = createdChilds.item( i );
      if( child instanceof Element )
      {
        Element childElement = (Element)child;
        if( childElement.getNodeName().equals( "RangeDate" ) )
        {
          getDateRange().readFrom( childElement );
        } else if( childElement.getNodeName().equals( "AutomaticScale" ) )
        {
          String p = childElement.getAttribute( "value" );
          if( p.length() > 0 )
          {
            setAutomaticScale( Boolean.valueOf( p ) );
          }
        } else if( childElement.getNodeName().equals( "LabelVertical" ) )
        {
          String p = childElement.getAttribute( "value" );
          if( p.length() > 0 )
          {
            setRotateLabels( Boolean.valueOf( p ) );
          }
        } else if( childElement.getNodeName().equals( "NumberOfDivisions" ) )
        {
          String p = childElement.getAttribute( "value" );
          if( p.length() > 0 )
          {
            // new Integer throws NumberFormatException on text that is not a number. num is never
            // null here; values of zero or less are skipped instead of reaching the setter.
            Integer num = new Integer( p );
            if( num != null && num.intValue() > 0 )
            {
              setNumberOfDateSteps( num );
            }
          }
        } else if( childElement.getNodeName().equals( "StepWidth" ) )
        {
          String p = childElement.getAttribute( "value" );
          if( p.length() > 0 )
          {
            Integer num = new Integer( p );
            // STEP_AUTO is not accepted from XML, so a stored 0 keeps the current type.
            if( num != null && (num == STEP_MILLISECOND || num == STEP_SECOND || num == STEP_MINUTE || num == STEP_HOUR
                || num == STEP_DAY ||  num == STEP_MONTH || num == STEP_YEAR) )
            {
              setDateStepWidthType( num );
            }
          }
        } else if( childElement.getNodeName().equals( "Markers" ) )
        {
          // Replaces the whole list instead of adding to it, so markers added before loading are
          // dropped.
          markers = ChartXmlUtils.readMarkers( childElement );
        }
      }
    }
  }
}
