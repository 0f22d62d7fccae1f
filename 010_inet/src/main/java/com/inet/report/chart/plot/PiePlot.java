package com.inet.report.chart.plot;

import com.inet.annotations.PublicApi;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import com.inet.lib.list.IntList;
import com.inet.lib.util.ColorUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartHelper;
import com.inet.report.chart.ChartPropertyHelper;
import com.inet.report.chart.JFreeChartBuilder;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.DatasetHelper;
import com.inet.report.chart.dataset.LabelProvider;
import com.inet.report.chart.dataset.PieDataset;
import com.inet.report.chart.format.ChartFormat;

import java.awt.Color;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A plot that displays data in a pie chart.
 *
 */
@PublicApi
public class PiePlot extends AbstractPlot
{
    /**
     * The default style for this plot type: Pie 2D.
     */
    public static final PieStyle DEFAULT_STYLE = PieStyle.PIE2D;

    /**
     * The default angle where the first segment of the pie chart starts.
     * <p>
     * The default is 90.0 degree (12 O&apos;Clock position).
     */
    public static final double DEFAULT_ROTATION_ANGLE = 90.0;

    /**
     * The default gap between the item label and the pie chart (i.e. the length of the label stand).
     * <p>
     * The default is 0.05.
     */
    public static final double DEFAULT_ITEM_LABEL_GAP = .05;

    /**
     * The default background color for item labels.
     * <p>
     * The default is a light yellow.
     */
    public static final int DEFAULT_ITEM_LABEL_BACKGROUND_COLOR = ColorUtils.toCcColor( new Color( 255, 255, 192 ) );

    /**
     * The default outline color for item labels.
     * <p>
     * The default is black.
     */
    public static final int DEFAULT_ITEM_LABEL_OUTLINE_COLOR = 0;

    /**
     * The default outline line style for item labels.
     * <p>
     * The default is a solid line.
     */
    public static final int DEFAULT_ITEM_LABEL_OUTLINE_STYLE = 1;

    /**
     * The default outline line width for item labels.
     * <p>
     * The default is 20.
     */
    public static final int DEFAULT_ITEM_LABEL_OUTLINE_WIDTH = 20;

    /**
     * The default expand distance for shown segments.
     * <p>
     * The default is 0.1.
     */
    public static final double DEFAULT_EXPAND_PERCENT = 0.1;

    /**
     * Never null; the constructor and setStyle reject null.
     */
    private PieStyle pieStyle;

    private PieDataset dataset;

    private boolean ignoreZeroValues;

    private double rotationAngle;

    private double itemLabelGap;

    private int itemLabelBackColor;

    private int itemLabelOutlineColor;

    private int itemLabelOutlineStyle;

    private int itemLabelOutlineWidth;

    private boolean drawItemLabelOutline;

    private PieLegendLayout legendLayout;

    /**
     * Held as a private copy; the getter and setter both clone, so callers cannot change it in
     * place.
     */
    private int[] sectionIndexes;

    private double expandPercent;

    /**
     * Create a new pie plot.
     */
    public PiePlot()
    {
        this( DEFAULT_STYLE );
    }

    /**
     * Create a new pie plot with the given style.
     * <p>
     * You have to call {@link #setDataset} yourself.
     *
     * @param style the style; cannot be <code>null</code>.
     * @throws IllegalArgumentException if <var>style</var> is <code>null</code>.
     */
    public PiePlot( PieStyle style )
    {
        if( style == null )
        {
            throw ChartHelper.nullParameterError( "style" );
        }

        pieStyle = style;

        setOutlineColor( DEFAULT_OUTLINE_COLOR );

        rotationAngle = DEFAULT_ROTATION_ANGLE;
        itemLabelGap = DEFAULT_ITEM_LABEL_GAP;

        itemLabelBackColor = DEFAULT_ITEM_LABEL_BACKGROUND_COLOR;
        itemLabelOutlineColor = DEFAULT_ITEM_LABEL_OUTLINE_COLOR;
        itemLabelOutlineStyle = DEFAULT_ITEM_LABEL_OUTLINE_STYLE;
        itemLabelOutlineWidth = DEFAULT_ITEM_LABEL_OUTLINE_WIDTH;
        drawItemLabelOutline = true;

        ignoreZeroValues = false;

        legendLayout = PieLegendLayout.SHOW_LABEL;

        // Empty means no section is expanded; buildProperties then writes neither the indexes nor
        // ExpandPercent.
        sectionIndexes = new int[0];
        expandPercent = DEFAULT_EXPAND_PERCENT;

    }

    /**
     * Return the dataset for the plot.
     *
     * @return dataset; returns <code>null</code> if no dataset was set.
     */
    @Override
    public BaseDataset getDataset()
    {
        return dataset;
    }

    /**
     * Set the dataset for the plot.
     *
     * @param dataset the dataset; cannot be <code>null</code>.
     * @throws IllegalArgumentException if <var>dataset</var> is <code>null</code>.
     */
    public void setDataset( PieDataset dataset )
    {
        if( dataset == null )
        {
            throw ChartHelper.nullParameterError( "dataset" );
        }

        this.dataset = dataset;
        // References are refreshed as soon as a dataset is attached, before the plot uses it.
        this.dataset.updateReferences();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChartStyle getStyle()
    {
        return pieStyle;
    }

    /**
     * Change the style of the pie plot.
     *
     * @param style the style; cannot be <code>null</code>.
     * @throws IllegalArgumentException if <var>style</var> is <code>null</code>.
     */
    public void setStyle( PieStyle style )
    {
        if( style == null )
        {
            throw ChartHelper.nullParameterError( "style" );
        }

        pieStyle = style;
    }

    /**
     * Return whether or not zero value sections should be ignored.
     *
     * @return The flag.
     */
    public boolean isIgnoreZeroValues()
    {
        return ignoreZeroValues;
    }

    /**
     * Set the flag that controls whether or not section with zero value should be ignored.
     *
     * @param ignoreZeroValues the flag.
     */
    public void setIgnoreZeroValues( boolean ignoreZeroValues )
    {
        this.ignoreZeroValues = ignoreZeroValues;
    }

    /**
     * Return the (first segment's) rotation angle.
     * <p>
     * A starting angle of 0 degree is the 3 O&apos;Clock position, 90 degree is the 12, 180 degree is the 9 and 270
     * degree is the 6 O&apos;Clock position.</p>
     *
     * @return The angle.
     */
    public double getRotationAngle()
    {
        return rotationAngle;
    }

    /**
     * Set the (first segment's) rotation angle.
     * <p>
     * A starting angle of 0 degree is the 3 O&apos;Clock position, 90 degree is the 12, 180 degree is the 9 and 270
     * degree is the 6 O&apos;Clock position.</p>
     *
     * @param angle the new angle.
     */
    public void setRotationAngle( double angle )
    {
        rotationAngle = angle;
    }

    /**
     * Returns the little gap between the item label and the pie chart (i.e. the length of the label stand).
     * <p>
     * This property is only needed to position the item label.</p>
     *
     * @return The gap.
     */
    public double getItemLabelGap()
    {
        return itemLabelGap;
    }

    /**
     * Set the little gap between the item label and the pie chart (i.e. the length of the label stand).
     * <p>
     * This property is only needed to position the item label.</p>
     *
     * @param gap the new gap; values above 0.49 are reduced to 0.49.
     * @throws IllegalArgumentException if <var>gap</var> is less than zero.
     */
    public void setItemLabelGap( double gap )
    {
        if( gap < 0 )
        {
            throw new IllegalArgumentException( "The gap is less than zero." );
        }

        // Silently clamped rather than rejected; for example 0.7 is stored as 0.49.
        if( gap > 0.49 )
        {
            gap = 0.49;
        }

        itemLabelGap = gap;
    }

    /**
     * Return the flag that controls whether or not an outline is drawn around the item label background.
     * <p>
     * If this property is set both outlines around the item label and around the whole pie plot are drawn. An outline
     * around the item label is drawn in the same color and style like the outline around the whole plot.
     *
     * @return If this property is set both outlines around the item label and around the whole pie plot are drawn.
     */
    public boolean isDrawItemLabelOutline()
    {
        return drawItemLabelOutline;
    }

    /**
     * Set the flag that controls whether or not an outline around the item label background is drawn.
     * <p>
     * If this property is set both outlines around the item label and around the whole pie plot are drawn. An outline
     * around the item label is drawn in the same color and style like the outline around the whole plot.
     *
     * @param drawOutline If this property is set both outlines around the item label and around the whole pie plot are
     *            drawn.
     */
    public void setDrawItemLabelOutline( boolean drawOutline )
    {
        drawItemLabelOutline = drawOutline;
    }

    /**
     * Get the background color for item labels.
     *
     * @return The color.
     */
    public int getItemLabelBackColor()
    {
        return itemLabelBackColor;
    }

    /**
     * Set the background color for item labels.
     *
     * @param backgroundColor the background color.
     */
    public void setItemLabelBackColor( int backgroundColor )
    {
        itemLabelBackColor = backgroundColor;
    }

    /**
     * Get the outline color for item labels.
     *
     * @return The color.
     */
    public int getItemLabelOutlineColor()
    {
        return itemLabelOutlineColor;
    }

    /**
     * Set the outline color for item labels.
     *
     * @param outlineColor the outline color; cannot be <code>-1</code>.
     * @throws IllegalArgumentException if <var>outlineColor</var> is <code>-1</code>.
     */
    public void setItemLabelOutlineColor( int outlineColor )
    {
        // -1 is refused here because it means "no color", and a label outline needs a real color.
        if( outlineColor == -1 )
        {
            throw ChartHelper.noColorError( "outlineColor" );
        }

        itemLabelOutlineColor = outlineColor;
    }

    /**
     * Get the outline line style for item labels.
     *
     * @return The line style.
     * @see #setItemLabelOutlineStyle(int)
     */
    public int getItemLabelOutlineStyle()
    {
        return itemLabelOutlineStyle;
    }

    /**
     * Set the outline line style for item labels.
     *
     * @param itemLabelOutlineStyle the line style.
     * @see #setOutlineStyle(int)
     */
    public void setItemLabelOutlineStyle( int itemLabelOutlineStyle )
    {
        this.itemLabelOutlineStyle = itemLabelOutlineStyle;
    }

    /**
     * Get the outline line width for item labels.
     *
     * @return The line width.
     */
    public int getItemLabelOutlineWidth()
    {
        return itemLabelOutlineWidth;
    }

    /**
     * Set the outline line width for item labels.
     *
     * @param itemLabelOutlineWidth the line width.
     * @throws IllegalArgumentException if <var>itemLabelOutlineWidth</var> is less than 1.
     */
    public void setItemLabelOutlineWidth( int itemLabelOutlineWidth )
    {
        if( itemLabelOutlineWidth < 1 )
        {
            throw new IllegalArgumentException( "The parameter 'itemLabelOutlineWidth' should be greater zero." );
        }

        this.itemLabelOutlineWidth = itemLabelOutlineWidth;
    }

    /**
     * Returns the display layout of the legend entries.
     *
     * @return The display layout of the legend entries.
     */
    public PieLegendLayout getLegendLayout()
    {
        return legendLayout;
    }

    /**
     * Sets the display layout of the legend entries.
     *
     * @param legendLayout the layout (<code>null</code> not permitted).
     * @see #getLegendLayout()
     */
    public void setLegendLayout( PieLegendLayout legendLayout )
    {
        if( legendLayout == null )
        {
            throw ChartHelper.nullParameterError( "legendLayout" );
        }
        this.legendLayout = legendLayout;
    }

    /**
     * Returns the indexes of the section that should be expanded.
     *
     * @return Indexes of the expanded section.
     * @see #setSectionIndexes(int[])
     */
    public int[] getSectionIndexes()
    {
        return sectionIndexes.clone();
    }

    /**
     * Set the indexes of the section that should be expanded.
     *
     * @param sectionIndexes section indexes.
     */
    public void setSectionIndexes( int[] sectionIndexes )
    {
        if( sectionIndexes == null )
        {
            throw ChartHelper.nullParameterError( "sectionIndexes" );
        }

        this.sectionIndexes = sectionIndexes.clone();
    }

    /**
     * Returns the distance to expand the section.
     *
     * @return distance (in %) which section should expand.
     * @see #setExpandPercent(double)
     */
    public double getExpandPercent()
    {
        return expandPercent;
    }

    /**
     * Set the distance which the section expands out of the pie.
     *
     * @param expandPercent Distance in % of the radius to expand.
     * @throws IllegalArgumentException if <var>expandPercent</var> is less than 0.0.
     * @see #getExpandPercent()
     */
    public void setExpandPercent( double expandPercent )
    {
        if( expandPercent < 0.0 )
        {
            throw new IllegalArgumentException( "Parameter 'expandPercent' less than zero." );
        }
        // Values from 0 up to 0.1 are raised to 0.1, so 0.05 is stored as 0.1; only negative
        // values throw.
        if( expandPercent < 0.1 )
        {
            expandPercent = 0.1;
        }
        this.expandPercent = expandPercent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshAutoTitles( Chart2 chart )
    {
        if( getDataset() != null )
        {
            final LabelProvider labelProvider = getDataset().getLabelProvider();

            // first group column = title
            JFreeChartBuilder.setAutoTitle( chart.getHeaderTitle(), labelProvider.getLabel( 0 ) );
        }
    }

    /**
     * Create a label generator that fits to the showLabel and showValue properties.
     *
     * @param locale the locale.
     * @return the generator or <code>null</code>
     */
    PieSectionLabelGenerator createLabelGenerator( Locale locale )
    {
        NumberFormat amountFormat = NumberFormat.getInstance( locale );
        if( getItemLabelFormat() instanceof NumberFormat )
        {
            ChartFormat labelFormat = getItemLabelFormat();
            labelFormat.setLocale( locale );
            amountFormat = (NumberFormat)labelFormat;
        }

        PieSectionLabelGenerator dataLabelGenerator = null;
        // Decides whether the value placeholder shows the percentage ({2}) or the amount ({1}).
        boolean formatIsForPercentages = ChartHelper.isPercentFormat( getItemLabelFormat() );
        StringBuilder template = new StringBuilder();

        if( formatIsForPercentages )
        {
            template.append( "{2}" ); //$NON-NLS-1$
        }
        else
        {
            template.append( "{1}" ); //$NON-NLS-1$
        }

        if( isShowValue() )
        {
            if( isShowLabel() )
            {
                // With both flags the template becomes "{0}   {1}" or "{0}   {2}", the label
                // followed by three spaces and the value.
                template = new StringBuilder( "{0}   " ).append( template ); //$NON-NLS-1$
            }
            dataLabelGenerator =
                new StandardPieSectionLabelGenerator( //
                    template.toString(), amountFormat, amountFormat );
        }
        else if( isShowLabel() )
        {
            dataLabelGenerator =
                new StandardPieSectionLabelGenerator( "{0}", amountFormat, amountFormat ); //$NON-NLS-1$
        }
        // Null when neither labels nor values are shown.
        return dataLabelGenerator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StringBuilder buildProperties( int indent )
    {
        // Each property below is written only when it differs from its default, so readProperties
        // must leave defaults untouched when an element is absent.
        StringBuilder result = super.buildProperties( indent );

        if( getItemLabelBackColor() != DEFAULT_ITEM_LABEL_BACKGROUND_COLOR )
        {
            ChartPropertyHelper.writeAttributeElement( result, indent, "ItemLabelBackground", "value", //$NON-NLS-1$ //$NON-NLS-2$
                String.valueOf( getItemLabelBackColor() ) );
        }

        if( getItemLabelGap() != DEFAULT_ITEM_LABEL_GAP )
        {
            ChartPropertyHelper.writeValueElement( result, indent, "ItemLabelGap", String.valueOf( //$NON-NLS-1$
                getItemLabelGap() ) );
        }

        if( !isDrawItemLabelOutline() )
        {
            ChartPropertyHelper.writeValueElement( result, indent, "DrawItemLabelOutline", String.valueOf( //$NON-NLS-1$
                isDrawItemLabelOutline() ) );
        }

        // All three outline attributes go into one element, so a change to any of them writes all
        // three.
        if( ( getItemLabelOutlineColor() != DEFAULT_ITEM_LABEL_OUTLINE_COLOR )
            || ( getItemLabelOutlineStyle() != DEFAULT_ITEM_LABEL_OUTLINE_STYLE )
            || ( getItemLabelOutlineWidth() != DEFAULT_ITEM_LABEL_OUTLINE_WIDTH ) )
        {
            ChartPropertyHelper.writeLineElement( result, "ItemLabelOutline", indent, getItemLabelOutlineColor(), //$NON-NLS-1$
                getItemLabelOutlineStyle(), getItemLabelOutlineWidth() );
        }

        if( isIgnoreZeroValues() )
        {
            ChartPropertyHelper.writeValueElement( result, indent, "IgnoreZeroValues", String.valueOf( //$NON-NLS-1$
                isIgnoreZeroValues() ) );
        }

        if( !getLegendLayout().equals( PieLegendLayout.SHOW_LABEL ) )
        {
            result.append( getLegendLayout().toLegendXml( indent ) );
        }

        if( getRotationAngle() != DEFAULT_ROTATION_ANGLE )
        {
            ChartPropertyHelper.writeValueElement( result, indent, "RotationAngle", String.valueOf( //$NON-NLS-1$
                getRotationAngle() ) );
        }

        // ExpandPercent is written only together with indexes, so with no sections expanded it
        // always reloads as the default.
        if( getSectionIndexes().length > 0 )
        {
            int[] sectionIndexes2 = getSectionIndexes();

            ChartPropertyHelper.writeTag( result, indent, "SectionIndexes", null, false ); //$NON-NLS-1$
            for( int j : sectionIndexes2 )
            {
                ChartPropertyHelper.writeValueElement( result, indent + 1, "SectionIndex", String.valueOf( j ) ); //$NON-NLS-1$
            }
            ChartPropertyHelper.writeTag( result, indent, "SectionIndexes", null, true ); //$NON-NLS-1$

            ChartPropertyHelper.writeValueElement( result, indent, "ExpandPercent", String.valueOf( //$NON-NLS-1$
                getExpandPercent() ) );
        }

        return result;
    }

    /**
     * {@inheritDoc} Overridden to save the plots dataset.
     */
    @Override
    protected void saveExtraProperties( PrintWriter pw, int indent )
    {
        super.saveExtraProperties( pw, indent );

        // The dataset is nested one level deeper than the plot's own properties.
        indent += 1;
        if( getDataset() != null )
        {
            DatasetHelper.saveDataset( getDataset(), pw, indent );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readProperties( Element element, Chart2 chart )
    {
        super.readProperties( element, chart );

        NodeList children = element.getChildNodes();

        for( int i = 0; i < children.getLength(); i++ )
        {
            if( !( children.item( i ) instanceof Element ) )
            {
                continue;
            }

            Element currentElement = (Element)children.item( i );
            if( currentElement.getNodeName().equals( "ItemLabelBackground" ) ) //$NON-NLS-1$
            {
                String strValue = currentElement.getAttribute( "color" ); //$NON-NLS-1$
                // Older files keep the color in "value" instead of "color", so both are accepted.
                if( strValue.length() == 0 )
                {
                    strValue = currentElement.getAttribute( "value" ); //$NON-NLS-1$
                }
                if( strValue.length() > 0 )
                {
                    setItemLabelBackColor( Integer.parseInt( strValue ) );
                }
            }
            else if( currentElement.getNodeName().equals( "ItemLabelGap" ) ) //$NON-NLS-1$
            {
                String strValue = currentElement.getAttribute( "value" ); //$NON-NLS-1$
                if( strValue.length() > 0 )
                {
                    double gap = Double.valueOf( strValue ).doubleValue();
                    // Negative gaps are skipped here instead of reaching setItemLabelGap, which
                    // would throw.
                    if( gap >= 0 )
                    {
                        setItemLabelGap( gap );
                    }
                }
            }
            else if( currentElement.getNodeName().equals( "DrawItemLabelOutline" ) ) //$NON-NLS-1$
            {
                String strValue = currentElement.getAttribute( "value" ); //$NON-NLS-1$
                if( strValue.length() > 0 )
                {
                    setDrawItemLabelOutline( Boolean.valueOf( strValue ).booleanValue() );
                }
            }
            else if( currentElement.getNodeName().equals( "ItemLabeOutline" ) //$NON-NLS-1$
                || currentElement.getNodeName().equals( "ItemLabelOutline" ) ) // correctly spelled name //$NON-NLS-1$
            {
                String strValue = currentElement.getAttribute( "color" ); //$NON-NLS-1$
                if( strValue.length() > 0 )
                {
                    setItemLabelOutlineColor( Integer.parseInt( strValue ) );
                }
                strValue = currentElement.getAttribute( "style" ); //$NON-NLS-1$
                if( strValue.length() > 0 )
                {
                    int lineStyle = Integer.parseInt( strValue );
                    // Only styles 0, 1, 3 and 4 are accepted; anything else falls back to solid
                    // (1).
                    if( lineStyle == 0 || lineStyle == 3 || lineStyle == 4 || lineStyle == 1 )
                    {
                        setItemLabelOutlineStyle( lineStyle );
                    }
                    else
                    {
                        setItemLabelOutlineStyle( 1 ); // solid
                    }
                }
                strValue = currentElement.getAttribute( "width" ); //$NON-NLS-1$
                if( strValue.length() > 0 )
                {
                    int lineWidth = Integer.parseInt( strValue );
                    // Widths below 1 would make the setter throw, so they are replaced with the
                    // default 20.
                    if( lineWidth < 1 )
                    {
                        setItemLabelOutlineWidth( 20 );
                    }
                    else
                    {
                        setItemLabelOutlineWidth( lineWidth );
                    }
                }
            }
            else if( currentElement.getNodeName().equals( "IgnoreZeroValues" ) ) //$NON-NLS-1$
            {
                String strValue = currentElement.getAttribute( "value" ); //$NON-NLS-1$
                if( strValue.length() > 0 )
                {
                    setIgnoreZeroValues( Boolean.valueOf( strValue ).booleanValue() );
                }
            }
            else if( currentElement.getNodeName().equals( "LegendLayout" ) ) //$NON-NLS-1$
            {
                setLegendLayout( PieLegendLayout.fromElement( currentElement ) );
            }
            else if( currentElement.getNodeName().equals( "RotationAngle" ) ) //$NON-NLS-1$
            {
                String strValue = currentElement.getAttribute( "value" ); //$NON-NLS-1$
                if( strValue.length() > 0 )
                {
                    setRotationAngle( Double.valueOf( strValue ) );
                }
            }
            else if( currentElement.getNodeName().equals( "SectionIndexes" ) ) //$NON-NLS-1$
            {
                NodeList sectionIndexNodes = currentElement.getChildNodes();
                // Child elements carry one index each; otherwise a comma-separated "value"
                // attribute is parsed. Each child element must have a "value" attribute.
                if( sectionIndexNodes.getLength() > 0 )
                {
                    IntList indexes = new IntList();
                    for( int j = 0; j < sectionIndexNodes.getLength(); j++ )
                    {
                        if( !(sectionIndexNodes.item( j ) instanceof Element) )
                        {
                            continue;
                        }
                        indexes.addElement(
                            Integer.valueOf( sectionIndexNodes.item( j ) //
                                .getAttributes().getNamedItem( "value" ) //$NON-NLS-1$
                                .getNodeValue() )
                                .intValue() );
                    }
                    setSectionIndexes( indexes.toArray() );
                }
                else
                {
                    String strValue = currentElement.getAttribute( "value" ); //$NON-NLS-1$
                    IntList indexes = new IntList();
                    // An empty "value" attribute leaves the current indexes as they are.
                    if( strValue.length() > 0 )
                    {
                        StringTokenizer tokenizer = new StringTokenizer( strValue, ",", false ); //$NON-NLS-1$
                        while( tokenizer.hasMoreTokens() )
                        {
                            indexes.addElement( Integer.valueOf( tokenizer.nextToken() ).intValue() );
                        }
                        setSectionIndexes( indexes.toArray() );
                    }
                }
            }
            else if( currentElement.getNodeName().equals( "ExpandPercent" ) ) //$NON-NLS-1$
            {
                String strValue = currentElement.getAttribute( "value" ); //$NON-NLS-1$
                if( strValue.length() > 0 )
                {
                    // A negative value makes setExpandPercent throw and aborts the rest of the
                    // read.
                    setExpandPercent( Double.valueOf( strValue ) );
                }
            }
            else if( currentElement.getNodeName().equals( "Dataset" ) ) //$NON-NLS-1$
            {
                readDataset( currentElement, chart );
            }
        }
    }

    /**
     * Reads the dataset of this plot. Called when a Dataset node was found.
     *
     * @param currentElement the Dataset node from which a {@link PieDataset} is read.
     * @param chart the chart in which the datasets will be managed.
     */
    protected void readDataset( Element currentElement, Chart2 chart )
    {
        // The cast fails with ClassCastException if the loaded dataset is not a PieDataset.
        setDataset( (PieDataset)DatasetHelper.loadDataset( currentElement, chart ) );
    }
}
