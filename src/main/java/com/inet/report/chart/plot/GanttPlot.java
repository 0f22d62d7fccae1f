package com.inet.report.chart.plot;

import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartRenderer;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.GroupAxis;
import com.inet.report.chart.dataset.DatasetUtilities;
import com.inet.report.chart.dataset.GanttDataset;
import com.inet.report.chart.dataset.LabelProvider;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.format.FormatingProperties;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Gantt plot class. It is highly customizable for the charts appearance.
 */
public class GanttPlot
  extends AbstractPlot
{
  /**
   * Default style for the chart.
   */
  public static final GanttStyle DEFAULT_STYLE = GanttStyle.GANTT;

  /**
   * Fixed at construction and never changed; getStyle returns it and the constructor rejects null.
   */
  private GanttStyle style;

  /**
   * Stays null until setDataset or readProperties supplies one, so code reading it must allow for
   * null, as refreshAutoTitles does.
   */
  private GanttDataset dataset;

  private GroupAxis categoryAxis;

  private ContinuousDateAxis dataAxis;

  /**
   * Holds one of the ItemLabelPositionUtilities STYLE constants, checked by
   * ChartUtils.checkItemLabelAlignment when set.
   */
  private int itemLabelAlignment;

  /**
   * Holds the stored position index 10 to 13, not a POSITION constant;
   * ItemLabelPositionUtilities.getItemLabelPosition maps it.
   */
  private int itemLabelPosition;


  /**
   * Constructs a Gantt plot with the default style.
   */
  public GanttPlot()
  {
    this( DEFAULT_STYLE );
  }


  /**
   * Constructs a Gantt plot with the given style.
   */
  public GanttPlot(GanttStyle style)
  {
    // Fail before any field is set so a plot never exists without a style.
    if( style == null )
    {
      throw ChartUtils.createNullParameterException( "style" );
    }

    this.style = style;
    // Both axes are created here, so getCategoryAxis, getDataAxis, readProperties and
    // getReferencedObject can use them without null checks.
    setCategoryAxis( new GroupAxis() );
    setDataAxis( new ContinuousDateAxis() );
    itemLabelAlignment = ItemLabelPositionUtilities.STYLE2D;
    // position index, mapped by ItemLabelPositionUtilities.getItemLabelPosition
    itemLabelPosition = 10;
  }


  /**
   * Returns the dataset type.
   * 
   * @return The dataset type.
   */
  @Override
  public GanttDataset getDataset()
  {
    return dataset;
  }


  /**
   * Sets the dataset bound to this Plot.
   * 
   * @param dataset The dataset type.
   * @throws NullPointerException if <code>dataset</code> is <code>null</code>.
   */
  public void setDataset( GanttDataset dataset )
  {
    if( dataset == null )
    {
      throw ChartUtils.createNullParameterException( "dataset" );
    }

    // The new dataset replaces any earlier one; updateReferences runs on every assignment,
    // including the one made by readProperties.
    this.dataset = dataset;
    this.dataset.updateReferences();
  }


  /**
   * Gets the category axis.
   * 
   * @return the category axis.
   */
  public GroupAxis getCategoryAxis()
  {
    return categoryAxis;
  }


  /**
   * Sets the category axis bound to this GanttPlot.
   * 
   * @param categoryAxis the category axis.
   * @throws NullPointerException if <code>categoryAxis</code> is <code>null</code>.
   */
  public void setCategoryAxis( GroupAxis categoryAxis )
  {
    if( categoryAxis == null )
    {
      throw ChartUtils.createNullParameterException( "categoryAxis" );
    }

    this.categoryAxis = categoryAxis;
  }


  /**
   * Gets the data axis.
   * 
   * @return the data axis.
   */
  public ContinuousDateAxis getDataAxis()
  {
    return dataAxis;
  }


  /**
   * Sets the data axis bound to this GanttPlot.
   * 
   * @param dataAxis the data axis.
   * @throws NullPointerException if <code>dataAxis</code> is <code>null</code>.
   */
  public void setDataAxis( ContinuousDateAxis dataAxis )
  {
    if( dataAxis == null )
    {
      throw ChartUtils.createNullParameterException( "dataAxis" );
    }

    this.dataAxis = dataAxis;
  }


  /**
   * Returns the style of this GanttPlot.
   * 
   * @return the style of this plot.
   */
  @Override
  public ChartStyle getStyle()
  {
    return style;
  }


  /**
   * Returns the item label alignment.
   * 
   * @return the item label alignment.
   * @see ItemLabelPositionUtilities#STYLE2D
   */
  public int getItemLabelAlignment()
  {
    return itemLabelAlignment;
  }


  /**
   * Sets the item label alignment on this GanttPlot object.
   * 
   * @param itemLabelAlignment item label alignment.
   * @see ItemLabelPositionUtilities#STYLE2D
   */
  public void setItemLabelAlignment( int itemLabelAlignment )
  {
    ChartUtils.checkItemLabelAlignment( itemLabelAlignment );

    this.itemLabelAlignment = itemLabelAlignment;
  }


  /**
   * Gets the item label position.
   * 
   * @return the item label position.
   */
  public int getItemLabelPosition()
  {
    return itemLabelPosition;
  }


  /**
   * Sets the item label position on this GanttPlot object.
   * 
   * @param itemLabelPosition item label position.
   */
  public void setItemLabelPosition( int itemLabelPosition )
  {
    ChartUtils.checkItemLabelposition( itemLabelPosition );

    this.itemLabelPosition = itemLabelPosition;
  }


  /**
   * Refreshes the titles related to this Plot. Examines this Chart2 plot settings and refresh all the auto titles
   * depending on this plot object.
   * 
   * @param chart2 The chart2 object.
   */
  @Override
  public void refreshAutoTitles( Chart2 chart2 )
  {
    // Before a dataset is set there is no label provider, and the header auto title is left as it
    // is.
    if( dataset != null )
    {
      LabelProvider labelProvider = dataset.getLabelProvider();

      // Only label 0 of the label provider is used for the header title.
      ChartRenderer.setAutoTitle( chart2.getHeaderTitle(), labelProvider.getLabel( 0 ) );
    }
  }


  /**
   * Builds the label generator for the bars. Returns null when neither value nor label is shown,
   * meaning no item labels.
   */
  CategoryItemLabelGenerator getItemLabelGenerator( FormatingProperties formattedProperties )
  {
    StandardCategoryItemLabelGenerator labelGenerator = null;
    // The locale's short date format is the default. It is replaced only when the plot's item
    // label format is a DateFormat.
    DateFormat dff = DateFormat.getDateInstance( DateFormat.SHORT, formattedProperties.getLocale() );
    if( getItemLabelFormat() instanceof DateFormat )
    {
      // The item label format is cast to ChartFormat and given the formatting properties before it
      // is used as the date format.
      ChartFormat format = getItemLabelFormat();
      format.setFormatingProperties( formattedProperties );
      dff = (DateFormat)format;
    }
    // The chosen format is always passed through getAdaptedDateFormat, whether it is the default
    // or the plot's own format.
    dff = ChartUtils.getAdaptedDateFormat( dff, formattedProperties );
    if( isShowValue() )
    {
      if( isShowLabel() )
      {
        // In the generator's pattern, {0} is the series name and {2} is the formatted value; three
        // spaces separate them.
        labelGenerator = new StandardCategoryItemLabelGenerator( "{0}   {2}", dff );
      }
      else
      {
        labelGenerator = new StandardCategoryItemLabelGenerator( "{2}", dff );
      }
    }
    else if( isShowLabel() )
    {
      labelGenerator = new StandardCategoryItemLabelGenerator( "{0}", dff );
    }

    return (CategoryItemLabelGenerator)labelGenerator;
  }


  /**
   * Saves properties of the implementing class.
   * 
   * @param w The writer
   * @param indent Indent
   */
  @Override
  protected void saveSubProperties( PrintWriter w, int indent )
  {
    super.saveSubProperties( w, indent );
    // The plot's own children are written one level deeper than the properties written by the
    // superclass.
    indent++;

    saveSubProperties( w, indent++,

                       dataset, categoryAxis, dataAxis

    );
  }


  /**
   * Adds the sub properties of a plot object to a StringBuilder.
   * 
   * @param indent The indent to represent the properties layer in the XML file.
   * @return The StringBuilder.
   */
  @Override
  protected StringBuilder getSubProperties( int indent )
  {
    StringBuilder sb = super.getSubProperties( indent );

    // Alignment and position are written as plain ints. readProperties accepts only the values it
    // lists when reading them back.
    return addSubProperties( sb, indent,

                             getItemLabelAlignment(), getItemLabelPosition()

    );
  }


  /**
   * Reads all properties of a plot object and sets the specified values within the plot object. Takes care of sub
   * properties.
   * 
   * @param ePlot The Element containing all information for this plot.
   * @param chart2 The Chart2 object.
   */
  @Override
  public void readProperties( Element ePlot, Chart2 chart2 )
  {
    // The superclass reads the shared properties first; the loop below then handles only the
    // Gantt-specific child elements.
    super.readProperties( ePlot, chart2 );

    // iterating through all children
    NodeList subProps = ePlot.getChildNodes();
    for( int i = 0; i < subProps.getLength(); ++i )
    {
      // Text and other non-element children, such as whitespace between tags, are skipped.
      if( subProps.item( i ) instanceof Element )
      {
        Element e = (Element)subProps.item( i );
        if( e.getNodeName().equals( "CategoryAxis" ) )
        {
          // The existing axes are updated in place, not replaced, so references to them stay
          // valid.
          categoryAxis.readProperties( e, chart2 );
        }
        else if( e.getNodeName().equals( "DataAxis" ) )
        {
          dataAxis.readProperties( e, chart2 );
        }
        else if( e.getNodeName().equals( "ItemLabelPosition" ) )
        {
          String value = e.getAttribute( "value" );
          // getAttribute returns an empty string when the attribute is missing, so a missing value
          // leaves the current setting unchanged.
          if( value.length() > 0 )
          {
            // A non-numeric value throws NumberFormatException and stops the whole read.
            int i1 = Integer.parseInt( value );
            // Only stored indexes 10 to 13 are taken; any other number is ignored and the current
            // position is kept.
            if( i1 == 13 || i1 == 12 || i1 == 11 || i1 == 10 )
            {
              setItemLabelPosition( i1 );
            }
          }
        }
        else if( e.getNodeName().equals( "ItemLabelAlignment" ) )
        {
          String value = e.getAttribute( "value" );
          if( value.length() > 0 )
          {
            int i1 = Integer.parseInt( value );
            // Only the three 2D alignments are taken. 3D and other values are ignored without an
            // error.
            if( i1 == ItemLabelPositionUtilities.STYLE2D || i1 == ItemLabelPositionUtilities.STYLE2D_PERCENT
                || i1 == ItemLabelPositionUtilities.STYLE2D_STACKED )
            {
              setItemLabelAlignment( i1 );
            }
          }
        }
        else if( e.getNodeName().equals( "Dataset" ) )
        {
          // The element must describe a GanttDataset, otherwise the cast throws
          // ClassCastException.
          GanttDataset gd = (GanttDataset)DatasetUtilities.readDataset( e, chart2 );
          setDataset( gd );
        }
      }
    }
  }


  @Override
  public List getReferencedObject()
  {
    List objects = super.getReferencedObject();

    // Both axes are always present, since the constructor sets them and the setters reject null.
    // The dataset is not added here.
    objects.addAll( dataAxis.getReferencedObjects() );
    objects.addAll( categoryAxis.getReferencedObjects() );

    return objects;
  }
}
