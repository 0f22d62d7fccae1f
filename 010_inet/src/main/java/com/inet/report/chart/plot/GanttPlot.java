package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.chart.JFreeChartBuilder;
import com.inet.report.chart.axis.ContinuousDateAxis;
import com.inet.report.chart.axis.GroupAxis;
import com.inet.report.chart.dataset.DatasetHelper;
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
 * The plot class for all types of the Gantt charts.
 */
@PublicApi
public class GanttPlot extends AbstractPlot
{
    /**
     * The default style
     */
    public static final GanttStyle DEFAULT_STYLE = GanttStyle.GANTT;

    /**
     * Fixed at construction; this class has no setter for it, so a plot keeps the style it was
     * created with.
     */
    private GanttStyle style;

    /**
     * Stays null until a dataset is set or read, so readers such as refreshAutoTitles must check
     * it first.
     */
    private GanttDataset dataset;

    private GroupAxis categoryAxis;

    private ContinuousDateAxis dataAxis;

    private int itemLabelAlignment;

    private int itemLabelPosition;

    /**
     * Creates a plot with the default style.
     */
    public GanttPlot()
    {
        this( DEFAULT_STYLE );
    }

    /**
     * The general constructor of a plot object. <br>
     * When the plot is initialised, the style can not be changed anymore.
     *
     * @param style The style of the chart.
     */
    public GanttPlot( GanttStyle style )
    {
        if( style == null )
        {
            throw ChartHelper.nullParameterError( "style" );
        }
        this.style = style;

        // Both axes are set through the setters so they are never null, which getReferencedObject
        // and readProperties depend on.
        setCategoryAxis( new GroupAxis() );
        setDataAxis( new ContinuousDateAxis() );

        // These are the starting values; readProperties accepts only alignments 0, 1 or 2 and
        // positions 10 to 13 when reading XML.
        itemLabelAlignment = 0;
        itemLabelPosition = 10;
    }

    /**
     * Gets the default dataset of this chart.
     *
     * @return the dataset.
     */
    @Override
    public GanttDataset getDataset()
    {
        return dataset;
    }

    /**
     * Sets a dataset for this chart. <br>
     * The dataset must be compatible with the style.
     *
     * @param dataset the dataset
     */
    public void setDataset( GanttDataset dataset )
    {
        if( dataset == null )
        {
            throw ChartHelper.nullParameterError( "dataset" );
        }

        this.dataset = dataset;
        // References are refreshed right after assignment so a replaced dataset is tied to its
        // current settings before any use.
        this.dataset.updateReferences();

    }

    /**
     * Gets the category axis for this chart.
     *
     * @return the axis.
     */
    public GroupAxis getCategoryAxis()
    {
        return categoryAxis;
    }

    /**
     * Sets the category axis for this chart.
     *
     * @param categoryAxis The new category axis.
     */
    public void setCategoryAxis( GroupAxis categoryAxis )
    {
        if( categoryAxis == null )
        {
            throw ChartHelper.nullParameterError( "categoryAxis" );
        }

        this.categoryAxis = categoryAxis;
    }

    /**
     * Gets the data axis for this chart.
     *
     * @return the axis.
     */
    public ContinuousDateAxis getDataAxis()
    {
        return dataAxis;
    }

    /**
     * Sets the data axis for this chart.
     *
     * @param dataAxis The new data axis.
     */
    public void setDataAxis( ContinuousDateAxis dataAxis )
    {
        if( dataAxis == null )
        {
            throw ChartHelper.nullParameterError( "dataAxis" );
        }
        this.dataAxis = dataAxis;
    }

    /**
     * Gets the style
     */
    @Override
    public ChartStyle getStyle()
    {
        return style;
    }

    /**
     * Gets the label alignment for item labels.
     *
     * @return The label flag.
     * @see #setItemLabelAlignment(int)
     */
    public int getItemLabelAlignment()
    {
        return itemLabelAlignment;
    }

    /**
     * Sets the label alignment for item labels.
     *
     * @param align The new alignment flag.
     */
    public void setItemLabelAlignment( int align )
    {
        // Fails before assignment, so an invalid flag leaves the previous alignment in place.
        ChartHelper.checkAlignment( align );

        itemLabelAlignment = align;
    }

    /**
     * Gets the position for item labels.
     *
     * @return The label flag.
     * @see #setItemLabelPosition(int)
     */
    public int getItemLabelPosition()
    {
        return itemLabelPosition;
    }

    /**
     * Sets the position for item labels.
     *
     * @param position The new position flag.
     */
    public void setItemLabelPosition( int position )
    {
        // Fails before assignment, so an invalid flag leaves the previous position in place.
        ChartHelper.checkPosition( position );

        itemLabelPosition = position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshAutoTitles( Chart2 chart )
    {
        // Without a dataset the header title is left as it is.
        if( dataset != null )
        {
            LabelProvider ll = dataset.getLabelProvider();
            // Only the first label (index 0) becomes the automatic header title.
            JFreeChartBuilder.setAutoTitle( chart.getHeaderTitle(), ll.getLabel( 0 ) );
        }
    }

    /**
     * Creates new CategoryItemLabelGenerator based on the settings
     *
     * @return new label generator
     */
    CategoryItemLabelGenerator createLabelGenerator( FormatingProperties properties )
    {
        CategoryItemLabelGenerator labelGenerator = null;

        // A short date format for the locale is the fallback when no date item-label format is
        // configured.
        DateFormat def_format = DateFormat.getDateInstance( DateFormat.SHORT, properties.getLocale() );

        // Only a DateFormat item-label format is used; any other format type is ignored and the
        // short date fallback stays in effect.
        if( getItemLabelFormat() instanceof DateFormat )
        {
            ChartFormat ce = getItemLabelFormat();
            // The formatting properties are pushed into the shared format object before it is
            // used, which changes that object's state.
            ce.setFormatingProperties( properties );
            def_format = (DateFormat)ce;
        }

        DateFormat xFormat = ChartHelper.applyProperties( def_format, properties );

        // The pattern is chosen from the two flags: both give "{0}   {2}", value only "{2}" and
        // label only "{0}".
        if( isShowValue() )
        {
            if( isShowLabel() )
            {
                labelGenerator = new StandardCategoryItemLabelGenerator( "{0}   {2}", xFormat );
            }
            else
            {
                labelGenerator = new StandardCategoryItemLabelGenerator( "{2}", xFormat );
            }
        }
        else
        {
            if( isShowLabel() )
            {
                labelGenerator = new StandardCategoryItemLabelGenerator( "{0}", xFormat );
            }
        }
        // Returns null when neither value nor label is shown, meaning no item labels are
        // generated.
        return labelGenerator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveExtraProperties( PrintWriter writer, int depth )
    {
        super.saveExtraProperties( writer, depth );
        // The axes are written one level deeper than the inherited properties.
        depth++;
        saveAxes( writer, depth++, dataset, categoryAxis, dataAxis );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StringBuilder buildProperties( int depth )
    {
        StringBuilder builder = super.buildProperties( depth );
        return appendItemLabelProperties( builder, depth, getItemLabelAlignment(), getItemLabelPosition() );
    }

    /**
     * Reads the chart properties from an XML node.
     *
     * @param parentElement The XML node with all chart properties.
     * @param chart The report Chart object.
     */
    @Override
    public void readProperties( Element parentElement, Chart2 chart )
    {
        super.readProperties( parentElement, chart );

        NodeList nodeList = parentElement.getChildNodes();
        for( int i = 0; i < nodeList.getLength(); i++ )
        {
            if( nodeList.item( i ) instanceof Element )
            {
                org.w3c.dom.Element curElement = (Element)nodeList.item( i );
                if( curElement.getNodeName().equals( "CategoryAxis" ) )
                {
                    categoryAxis.readProperties( curElement, chart );
                }
                else if( curElement.getNodeName().equals( "DataAxis" ) )
                {
                    dataAxis.readProperties( curElement, chart );
                }
                else if( curElement.getNodeName().equals( "ItemLabelPosition" ) )
                {
                    String value = curElement.getAttribute( "value" );
                    // An empty or missing attribute keeps the current value; a non-numeric one
                    // throws NumberFormatException.
                    if( value.length() > 0 )
                    {
                        int pos = Integer.parseInt( value );
                        // Out-of-range positions are skipped silently, so the value set in the
                        // constructor survives bad XML.
                        if( pos == 13 || pos == 12 || pos == 11
                            || pos == 10 )
                        {
                            setItemLabelPosition( pos );
                        }
                    }
                }
                else if( curElement.getNodeName().equals( "ItemLabelAlignment" ) )
                {
                    String value = curElement.getAttribute( "value" );
                    if( value.length() > 0 )
                    {
                        int align = Integer.parseInt( value );
                        // Alignments other than 0, 1 or 2 are skipped silently instead of reaching
                        // the checking setter.
                        if( align == 0 || align == 2 || align == 1 )
                        {
                            setItemLabelAlignment( align );
                        }
                    }
                }
                else if( curElement.getNodeName().equals( "Dataset" ) )
                {
                    // The loaded dataset must be a GanttDataset, otherwise the cast throws
                    // ClassCastException.
                    setDataset( (GanttDataset)DatasetHelper.loadDataset( curElement, chart ) );
                }
            }
        }
    }

    /**
     * Returns all referenced objects, like a dataset or axis from other chart
     * or object.
     *
     * @return A list with referenced objects or an empty list;
     */
    @Override
    public List getReferencedObject()
    {
        List ret = super.getReferencedObject();
        // Both axes are never null here because the constructor and the setters reject null.
        ret.addAll( dataAxis.getReferencedObjects() );
        ret.addAll( categoryAxis.getReferencedObjects() );
        return ret;
    }
}
