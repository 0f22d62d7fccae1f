/*
 * Builds and configures a JFreeChart from the settings of a report chart element, and later draws
 * it into a given area. Construction copies the title, legend flag and style from the element.
 * setCategoryData and setDataset2 both lead to configureChart, which calls the subclass's
 * fillDataset and then applies titles, legend position, value range, axes, grouping order, legend
 * shapes, item labels, background colour and opaque range markers in a fixed order. The chart
 * field is not assigned in this class, yet configureChart reads its plot right after fillDataset
 * returns, so it must be set by then; draw only logs a warning when it is still null.
 */
package com.inet.report.chart.jfree;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPosition;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.CategoryLabelWidthType;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DrawingSupplier;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetUtilities;
import com.inet.report.ChartFormatProperties;
import com.inet.report.ChartHelper;
import com.inet.report.ChartUtil;
import com.inet.report.RDC;
import com.inet.report.ReportViewerSupport;
import com.inet.report.chart.jfree.data.ReportCategoryDataset;
import com.inet.report.chart.jfree.label.CategoryValueLabelGenerator;
import com.inet.report.chart.jfree.label.ItemLabelPositions;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.Collection;

import org.jfree.text.TextBlockAnchor;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

/**
 * Subclasses must implement fillDataset and may override createDataset, createLabelGenerator,
 * findRange and the configure and style hooks; most hooks cast the plot to CategoryPlot unless the
 * chart is a mini chart.
 */
public abstract class AbstractChartBuilder {

    /**
     * Every setting is read through this helper, mostly through its chart element, and it also
     * supplies locale, subtitle, scaling and the mini-chart flag.
     */
    protected final ChartHelper chartOptions;

    /**
     * Dereferenced by every configuration step without a null check; draw is the only method that
     * guards against null.
     */
    protected JFreeChart chart;

    /**
     * Copied once at construction, so later changes to the element's style are not seen by this
     * builder.
     */
    protected final int style;

    /**
     * Only decides whether legend font and paint are applied in configureTitles; the legend's
     * existence comes from the chart itself.
     */
    protected final boolean showLegend;

    protected final String title;

    /**
     * Reassigned from the element on each configureChart call, before fillDataset runs, so it
     * holds the current value during filling.
     */
    protected String groupTitle;

    protected String yAxisTitle;

    /**
     * Title, legend flag and style are read here once, while group and y-axis titles are read per
     * configureChart call.
     */
    public AbstractChartBuilder( ChartHelper chartOptions )
    {
        super();
        this.chartOptions = chartOptions;
        this.title = chartOptions.getChartElement().getTitle();
        this.showLegend = chartOptions.getChartElement().getShowLegend();
        this.style = chartOptions.getChartElement().getStyle();

    }

    /**
     * Caps the legend at a quarter of the drawing width on every draw, e.g. an 800 pixel wide area
     * allows at most 200 pixels of legend.
     */
    private void resizeLegend( Rectangle2D area )
    {
        LegendTitle legendTitle = chart.getLegend();
        if( legendTitle != null )
        {
            legendTitle.setMaxWidth( area.getWidth() * 0.25 );
        }
    }

    /**
     * Fills the dataset and configures the chart with it.
     * 
     * @param dataset
     */
    private void configureChart( Dataset dataset )
    {
        // These titles are refreshed before filling so fillDataset sees the element's current
        // values.
        this.groupTitle = chartOptions.getChartElement().getGroupTitle();
        this.yAxisTitle = chartOptions.getChartElement().getYAxisTitle();

        // Filling must come first: the plot read next, the legend items, and the range used for
        // step widths all depend on the filled dataset.
        fillDataset( dataset );
        Plot plot = chart.getPlot();
        // shown if there are no elements
        plot.setNoDataMessage( "No data available" );

        // Only a starting value; setBackground below replaces it with the element's back colour.
        chart.setBackgroundPaint( Color.white );

        // Besides titles, this also styles both axes through styleAxes, which casts the plot to
        // CategoryPlot even for mini charts.
        configureTitles( plot );

        ChartUtil.setLegendPosition( chart.getLegend(), chartOptions.getChartElement().getLegendPosition() );

        // A fixed value range is set before the axes, so configureNumberAxis adjusts bounds
        // afterwards only in the auto-range case.
        configureRange( plot );
        configureAxes( plot, dataset );
        configureGrouping( dataset );
        // Reads the plot's current legend items, which is why it runs after the dataset and
        // renderer exist.
        configureLegendShapes( plot );
        configureItemLabels( plot );

        setBackground( plot, RDC.toJavaColor( chartOptions.getChartElement().getBackColor() ) );

        // CategoryPlot.addRangeMarker puts markers in the foreground layer, so the adapted line
        // added in configureAxes is among those processed here.
        if( plot instanceof CategoryPlot )
        {
            CategoryPlot categoryPlot = (CategoryPlot)plot;
            // getRangeMarkers returns null when a layer has no markers, hence the checks for both
            // layers.
            Collection<?> markers = categoryPlot.getRangeMarkers( Layer.BACKGROUND );
            if( markers != null )
            {
                makeMarkersOpaque( markers );
            }
            markers = categoryPlot.getRangeMarkers( Layer.FOREGROUND );
            if( markers != null )
            {
                makeMarkersOpaque( markers );
            }
        }
    }

    /**
     * Default empty dataset handed to callers for filling; subclasses needing another dataset type
     * can override it.
     */
    public Dataset createDataset()
    {
        return new ReportCategoryDataset();
    }

    /**
     * Must put data into the given dataset and leave the chart field ready, since configureChart
     * reads chart.getPlot() straight afterwards.
     */
    protected abstract void fillDataset( Dataset dataset );

    /**
     * draws the chart.
     * 
     * @param g2D
     * @param area
     */
    public final void draw( Graphics2D g2D, Rectangle2D area )
    {
        // A missing chart is only logged, so drawing never fails because configuration did not
        // happen.
        if( chart != null )
        {
            // Mini charts keep the legend at whatever width JFreeChart chooses.
            if( !chartOptions.isMiniChart() )
            {
                resizeLegend( area );
            }
            chart.draw( g2D, area );
        }
        else
        {
            ReportViewerSupport.logWarning( "Could not draw chart, jfreechart is null" );
        }
    }

    /**
     * Data point mode 1 uses the pattern "{0}", mode 2 uses "{2}", and any other mode yields null,
     * which leaves labels without a generator.
     */
    protected CategoryItemLabelGenerator createLabelGenerator()
    {
        CategoryItemLabelGenerator generator = null;
        // The format is built before the switch, so it is created even when the mode produces no
        // generator.
        ChartNumberFormat format = createLabelFormat( chartOptions.getChartElement().getDataPointsFormat() );
        switch( chartOptions.getChartElement().getDataPoints() )
        {
            case 1:
                generator = CategoryValueLabelGenerator.createForFormat( "{0}", format );
                break;
            case 2:
                generator = CategoryValueLabelGenerator.createForFormat( "{2}", format );
                break;
            default:
        }

        return generator;
    }

    /**
     * Only format type 8 pulls the element's item label format properties; every other type is
     * built from the type number and the locale.
     */
    protected final ChartNumberFormat createLabelFormat( int dataPointsFormat )
    {
        ChartFormatProperties cfp = null;
        // 8 is the custom format type
        if( dataPointsFormat == 8 )
        {
            cfp = chartOptions.getChartElement().getItemLabelFormatProperties();
        }
        return createFormat( dataPointsFormat, cfp );
    }

    /**
     * Same rule as createLabelFormat but with the data axis format properties for type 8.
     */
    protected final ChartNumberFormat createDataAxisFormat( int format )
    {
        ChartFormatProperties cfp = null;
        // 8 is the custom format type
        if( format == 8 )
        {
            cfp = chartOptions.getChartElement().getDataAxisFormatProperties();
        }
        return createFormat( format, cfp );
    }

    /**
     * When properties are given they fully define the format and the locale is not used; otherwise
     * type and locale decide it.
     */
    private ChartNumberFormat createFormat( int formatType, ChartFormatProperties cfp )
    {
        ChartNumberFormat numberFormat = null;
        if( cfp != null )
        {
            numberFormat = new ChartNumberFormat( cfp );
        }
        else 
        {
            numberFormat = new ChartNumberFormat( formatType, chartOptions.getLocale() );
        }
        return numberFormat;
    }

    /**
     * Divides the value range into the configured number of divisions, e.g. a range of 0 to 100
     * with 5 divisions gives 20. Mini charts, and datasets for which findRange returns null, give
     * 0, which callers treat as no target.
     */
    protected final double getStepWidth( Dataset dataset )
    {
        Range range = null;
        if( !chartOptions.isMiniChart() )
        {
            if( chartOptions.getChartElement().getAutoRange() )
            {
                range = findRange( dataset );
            }
            else
            {
                range = new Range( chartOptions.getChartElement().getDataValuesMin(), chartOptions.getChartElement().getDataValuesMax() );
            }
        }
        if( range != null )
        {
            return range.getLength() / chartOptions.getChartElement().getNumberOfDivisions();
        }
        return 0;
    }

    /**
     * Only category datasets have their bounds computed; any other dataset yields null and thus a
     * step width of 0.
     */
    protected Range findRange( Dataset dataset )
    {
        if( dataset != null && dataset instanceof CategoryDataset )
        {
            return DatasetUtilities.findRangeBounds( (CategoryDataset)dataset );
        }
        return null;
    }

    /**
     * Mini charts keep JFreeChart's default axes; otherwise the plot must be a CategoryPlot whose
     * range axis is a NumberAxis.
     */
    protected void configureAxes( Plot plot, Dataset dataset )
    {
        if( chartOptions.isMiniChart() )
        {
            // no axes are configured for mini charts
        }
        else
        {
            CategoryPlot categoryPlot = (CategoryPlot)plot;
            categoryPlot.setDomainGridlinesVisible( chartOptions.getChartElement().getShowGroupGridlines() );
            categoryPlot.setRangeGridlinesVisible( chartOptions.getChartElement().getShowDataGridlines() );
            // With neither group axis position set the axis is hidden; if top is set, even
            // together with bottom, it moves to the top, otherwise it stays at its default place.
            if( !chartOptions.getChartElement().getGroupAxisBottom() && !chartOptions.getChartElement().getGroupAxisTop() )
            {
                CategoryAxis groupAxis = categoryPlot.getDomainAxis();
                groupAxis.setVisible( false );
            }
            else if( chartOptions.getChartElement().getGroupAxisTop() )
            {
                categoryPlot.setDomainAxisLocation( AxisLocation.TOP_OR_RIGHT );
            }
            NumberAxis valueAxis = (NumberAxis)categoryPlot.getRangeAxis();
            // The data axis is hidden when neither side is chosen; when both are chosen the right
            // side wins.
            if( !chartOptions.getChartElement().getDataAxisLeft() && !chartOptions.getChartElement().getDataAxisRight() )
            {
                valueAxis.setVisible( false );
            }
            else if( chartOptions.getChartElement().getDataAxisRight() )
            {
                categoryPlot.setRangeAxisLocation( AxisLocation.TOP_OR_RIGHT );
            }
            else if( chartOptions.getChartElement().getDataAxisLeft() )
            {
                categoryPlot.setRangeAxisLocation( AxisLocation.BOTTOM_OR_LEFT );
            }
            configureNumberAxis( valueAxis, dataset );
            // The adapted line is drawn as a solid red 2 pixel marker at the configured value
            // across the plot.
            if( chartOptions.getChartElement().getDrawAdaptedLine() )
            {
                ValueMarker marker = new ValueMarker( chartOptions.getChartElement().getAdaptedLineAt() );
                marker.setPaint( Color.red );
                marker.setStroke( new BasicStroke( 2f ) );
                categoryPlot.addRangeMarker( marker );
            }
        }
    }

    /**
     * Format type 13 only swaps in locale-based standard tick units and sets no format override.
     * Any other type gets a format override, and tick units derived from that format only when
     * neither an explicit step width nor a manual number of divisions is requested.
     */
    protected final void configureNumberAxis( NumberAxis valueAxis, Dataset dataset )
    {
        final DecimalFormat numberPattern = new DecimalFormat( "##,###,###,##0.#######" );
        final int format = chartOptions.getChartElement().getNumberFormat();

        if( format != 13 )
        {
            ChartNumberFormat dataAxisFormat = createDataAxisFormat( format );
            valueAxis.setNumberFormatOverride( dataAxisFormat );
            if( !chartOptions.getChartElement().getUseDataAxisStepWidth() && !chartOptions.getChartElement().getNodManual() )
            {
                double stepWidth = ChartUtil.computeStepWidth( dataAxisFormat );
                valueAxis.setStandardTickUnits( ChartUtil.createTickUnits( chartOptions.getLocale(), stepWidth ) );
            }
        }
        else
        {
            valueAxis.setStandardTickUnits( ChartUtil.createStandardTickUnits( chartOptions.getLocale() ) );
        }
        // An explicit step width applies only to a visible data axis; passing true as the third
        // argument switches off automatic tick selection so the unit stays fixed.
        if( ( chartOptions.getChartElement().getDataAxisLeft() || chartOptions.getChartElement().getDataAxisRight() )
            && chartOptions.getChartElement().getUseDataAxisStepWidth() )
        {
            NumberTickUnit unit = new NumberTickUnit( chartOptions.getChartElement().getDataAxisStepWidth(), numberPattern );
            valueAxis.setTickUnit( unit, false, true );
        }

        // Manual divisions pick the smallest standard tick unit at least as large as the target
        // step. With format 13 those units were just replaced above; otherwise they are the axis's
        // existing ones.
        if( !chartOptions.getChartElement().getUseDataAxisStepWidth() && chartOptions.getChartElement().getNodManual() )
        {
            if( dataset != null )
            {
                double targetTickSize = getStepWidth( dataset );
                if( targetTickSize > 0.0 )
                {
                    final TickUnitSource units = valueAxis.getStandardTickUnits();
                    if( units != null )
                    {
                        NumberTickUnit tick = (NumberTickUnit)units.getCeilingTickUnit( targetTickSize );
                        valueAxis.setTickUnit( tick, false, true );
                        // In auto range the bounds are stretched so exactly the configured number
                        // of ticks fit. Example: target 18.6 may round up to 20; with 5 divisions
                        // and a positive centre, lower 0 gives upper 20*5+0 = 100.
                        if( chartOptions.getChartElement().getAutoRange() )
                        {
                            if( valueAxis.getRange().getCentralValue() > 0 )
                            {
                                double newUpper = tick.getSize() * chartOptions.getChartElement().getNumberOfDivisions()
                                    + valueAxis.getLowerBound();
                                valueAxis.setUpperBound( newUpper );
                            }
                            else if( valueAxis.getRange().getCentralValue() < 0 )
                            {
                                double newLower = -1 * tick.getSize() * chartOptions.getChartElement().getNumberOfDivisions()
                                    + valueAxis.getUpperBound();
                                valueAxis.setLowerBound( newLower );
                            }
                            else
                            {
                                // A centre of exactly zero gives a symmetric range, e.g. tick 20
                                // and 5 divisions give -50 to 50.
                                double newBound = tick.getSize() * chartOptions.getChartElement().getNumberOfDivisions() / 2;
                                valueAxis.setUpperBound( newBound );
                                valueAxis.setLowerBound( -1 * newBound );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies fonts, paints, label rotation, label width and inversion to both axes; it casts the
     * plot to CategoryPlot without checking.
     */
    protected void styleAxes( Plot plot )
    {
        boolean oneLine = true;
        CategoryPlot categoryPlot = (CategoryPlot)plot;
        CategoryAxis categoryAxis = categoryPlot.getDomainAxis();
        categoryAxis.setLabelFont( chartOptions.getChartElement().getFontGroupsTitle() );
        categoryAxis.setLabelPaint( ChartUtil.getPaint( chartOptions.getChartElement(), 10443 ) );
        categoryAxis.setTickLabelFont( chartOptions.getChartElement().getFontXAxis() );
        categoryAxis.setTickLabelPaint( ChartUtil.getPaint( chartOptions.getChartElement(), 10445 ) );
        // Only positive angles rotate labels; the degrees are turned into radians, e.g. 45 becomes
        // about 0.785.
        double rotation = chartOptions.getChartElement().getTextRotationXAxis();
        if( rotation > 0 )
        {
            double r = Math.PI * rotation / 180;
            CategoryLabelPositions pos;
            // Exactly 90 degrees gets explicit positions for all four edges, each rotated by the
            // negative angle with the range width type and ratio 0.5; other angles use
            // JFreeChart's upward rotation.
            if( rotation == 90 )
            {
                pos = new CategoryLabelPositions( new CategoryLabelPosition( RectangleAnchor.BOTTOM,
                    TextBlockAnchor.CENTER_LEFT, TextAnchor.BOTTOM_LEFT, -r, CategoryLabelWidthType.RANGE, 0.5f ),
                    new CategoryLabelPosition( RectangleAnchor.TOP, TextBlockAnchor.CENTER_RIGHT,
                        TextAnchor.TOP_RIGHT, -r, CategoryLabelWidthType.RANGE, 0.5f ),
                    new CategoryLabelPosition( RectangleAnchor.RIGHT, TextBlockAnchor.BOTTOM_RIGHT,
                        TextAnchor.BOTTOM_RIGHT, -r, CategoryLabelWidthType.RANGE, 0.5f ),
                    new CategoryLabelPosition( RectangleAnchor.LEFT, TextBlockAnchor.TOP_LEFT, TextAnchor.TOP_LEFT, -r,
                        CategoryLabelWidthType.RANGE, 0.5f ) );
            }
            else
            {
                pos = CategoryLabelPositions.createUpRotationLabelPositions( r );
            }
            categoryAxis.setCategoryLabelPositions( pos );
            oneLine = false;
        }
        // A percentage such as 30 becomes the ratio 0.3; 0 and anything from 100 up leave the
        // default label width.
        float percentOfWidthForLabel = chartOptions.getChartElement().getPercentOfChartWidthForXLabel() / 100.0f;
        if( percentOfWidthForLabel > 0 && percentOfWidthForLabel < 1 )
        {
            categoryPlot.getDomainAxis().setMaximumCategoryLabelWidthRatio( percentOfWidthForLabel );
            oneLine = false;
        }
        // Reached only when neither rotation nor a width ratio was set; labels then auto-adjust
        // and may wrap to at most two lines.
        if( oneLine )
        {
            categoryAxis.setAutoAdjustTickLabels( oneLine );
            categoryAxis.setMaximumCategoryLabelLines( 2 );
        }

        ValueAxis valueAxis = categoryPlot.getRangeAxis();
        valueAxis.setLabelFont( chartOptions.getChartElement().getFontDataTitle() );
        valueAxis.setLabelPaint( ChartUtil.getPaint( chartOptions.getChartElement(), 10444 ) );
        valueAxis.setTickLabelFont( chartOptions.getChartElement().getFontYAxis() );
        valueAxis.setTickLabelPaint( ChartUtil.getPaint( chartOptions.getChartElement(), 10446 ) );
        // A descending data axis is expressed by inverting the range axis.
        valueAxis.setInverted( chartOptions.getChartElement().getDescendingDataAxis() );

    }

    /**
     * Chart, plot and legend all receive the same paint, replacing the white set earlier in
     * configureChart.
     */
    @SuppressWarnings("deprecation")
    protected void setBackground( Plot plot, Paint paint )
    {
        chart.setBackgroundPaint( paint );
        plot.setBackgroundPaint( paint );
        if( chart.getLegend() != null )
        {
            chart.getLegend().setBackgroundPaint( paint );
        }
    }

    protected void configureLegendShapes( Plot plot )
    {
        final int markerShape = chartOptions.getChartElement().getMarkerShape();
        // Scaled charts get a drawing supplier built from the scale factor, which affects the
        // series shapes and paints the plot hands out.
        if( chartOptions.isScaled() )
        {
            DrawingSupplier supplier = null;
            plot.setDrawingSupplier( new ScaledDrawingSupplier( chartOptions.getScaleFactor() ) );
        }
        // -1 means the default marker shape
        if( markerShape != -1 )
        {
            Shape shape = ScaledDrawingSupplier.shapeForSeries( chartOptions.getChartElement().getMarkerShape() );
            LegendItemCollection collection = plot.getLegendItems();
            if( collection != null )
            {
                LegendItemCollection legendItems = new LegendItemCollection();
                for( int index = 0; index < collection.getItemCount(); index++ )
                {
                    LegendItem old = collection.get( index );
                    legendItems.add( new LegendItem( old.getLabel(), old.getDescription(), old.getToolTipText(),
                        old.getURLText(), old.isShapeVisible(), shape, old.isShapeFilled(), old.getFillPaint(),
                        old.isShapeOutlineVisible(), old.getOutlinePaint(), old.getOutlineStroke(),
                        old.isLineVisible(), old.getLine(), old.getLineStroke(), old.getLinePaint() ) );
                }
                ( (CategoryPlot)plot ).setFixedLegendItems( legendItems );
            }
        }
    }

    /**
     * @param plot
     */
    protected final void configureTitles( Plot plot )
    {
        // Assumes the chart was created with a title, since getTitle is used without a null check.
        TextTitle title = chart.getTitle();
        title.setFont( chartOptions.getChartElement().getFontTitle() );
        title.setPaint( ChartUtil.getPaint( chartOptions.getChartElement(), 10440 ) );
        // axes style

        styleAxes( plot );

        // subtitle
        TextTitle subtitle = new TextTitle( chartOptions.getSubTitle() );
        // The subtitle text comes from the helper, but font and paint come from the chart element.
        subtitle.setFont( chartOptions.getChartElement().getFontSubTitle() );
        subtitle.setPaint( ChartUtil.getPaint( chartOptions.getChartElement(), 10441 ) );
        chart.addSubtitle( subtitle );

        // chart footnote
        TextTitle footnote = new TextTitle( chartOptions.getChartElement().getFootnoteTitle() );
        footnote.setFont( chartOptions.getChartElement().getFontFootnoteTitle() );
        footnote.setPaint( ChartUtil.getPaint( chartOptions.getChartElement(), 10442 ) );
        // The footnote is placed at the bottom edge and aligned to the right.
        footnote.setPosition( RectangleEdge.BOTTOM );
        footnote.setHorizontalAlignment( HorizontalAlignment.RIGHT );
        chart.addSubtitle( footnote );

        // Legend font and paint are applied only when the element shows a legend and the chart
        // actually has one.
        if( showLegend )
        {
            // configure the legend font
            LegendTitle legend = chart.getLegend();
            if( legend != null )
            {
                legend.setItemFont( chartOptions.getChartElement().getFontLegend() );
                legend.setItemPaint( ChartUtil.getPaint( chartOptions.getChartElement(), 10447 ) );
            }
        }
    }

    /**
     * One element flag drives both the item order and the group order. Datasets made by
     * DatasetUtilities.createCategoryDataset, as in setCategoryData, are not ReportCategoryDataset
     * instances and are left as they are.
     */
    private void configureGrouping( Dataset dataset )
    {
        if( dataset instanceof ReportCategoryDataset )
        {
            boolean reverseOrder = chartOptions.getChartElement().getGroupInReverseOrder();
            ( (ReportCategoryDataset)dataset ).setReverseOrder( reverseOrder );
            ( (ReportCategoryDataset)dataset ).setReverseGroupOrder( reverseOrder );
        }
    }

    /**
     * Labels are skipped for mini charts and for data point mode 0; otherwise the renderer is
     * switched on and given the generator from createLabelGenerator.
     */
    protected void configureItemLabels( Plot plot )
    {
        if( chartOptions.isMiniChart() || chartOptions.getChartElement().getDataPoints() == 0 )
        {
            // no item labels for mini charts or if the data points are switched off
            return;
        }
        CategoryPlot categoryPlot = (CategoryPlot)plot;
        CategoryItemRenderer renderer = categoryPlot.getRenderer();
        renderer.setItemLabelsVisible( true );
        renderer.setItemLabelGenerator( createLabelGenerator() );

        // Only the positive label position is set, through the AbstractRenderer cast; negative
        // values keep the renderer's default position.
        ItemLabelPosition position = ItemLabelPositions.getDefaultPosition( chartOptions.getChartElement().getDataPointsPosition() );

        ( (AbstractRenderer)renderer ).setPositiveItemLabelPosition( position );
        categoryPlot.setRenderer( renderer );
    }

    /**
     * With auto range off the axis is fixed to the element's minimum and maximum, and
     * configureNumberAxis later leaves these bounds alone.
     */
    protected void configureRange( Plot plot )
    {
        if( !chartOptions.getChartElement().getAutoRange() )
        {
            CategoryPlot categoryPlot = (CategoryPlot)plot;
            NumberAxis axis = (NumberAxis)categoryPlot.getRangeAxis();
            axis.setRange( chartOptions.getChartElement().getDataValuesMin(), chartOptions.getChartElement().getDataValuesMax() );
        }
    }

    /**
     * Strip any alpha settings from the markers in the specified collection.
     * 
     * @param markers the markers.
     */
    private static void makeMarkersOpaque( Collection<?> markers )
    {
        // Marker alpha is reset to 1, and fill and outline paints are rebuilt from their red,
        // green and blue parts so their own alpha is dropped. Both paints are cast to Color.
        for( Object object : markers )
        {
            Marker marker = (Marker)object;
            if( marker.getAlpha() < 1.0f )
            {
                marker.setAlpha( 1.0f );
            }
            Color color = (Color)marker.getPaint();
            if( color.getAlpha() < 255 )
            {
                marker.setPaint( new Color( color.getRed(), color.getGreen(), color.getBlue() ) );
            }
            color = (Color)marker.getOutlinePaint();
            if( color.getAlpha() < 255 )
            {
                marker.setOutlinePaint( new Color( color.getRed(), color.getGreen(), color.getBlue() ) );
            }
        }
    }

    /**
     * Configures the chart with the given dataset.
     * 
     * @param dataset
     */
    public void setDataset2( Dataset dataset )
    {
        // Public entry for a prepared dataset; every configuration step runs on each call.
        configureChart( dataset );
    }

    /**
     * Row keys become the series and column keys the categories; a missing key array raises the
     * exception built by ChartUtil.missingArgument, while data is passed on unchecked.
     */
    public void setCategoryData( String[] columnKeys, String[] rowKeys, double[][] data )
    {
        if( columnKeys == null )
        {
            throw ChartUtil.missingArgument( "columns" );
        }
        if( rowKeys == null )
        {
            throw ChartUtil.missingArgument( "rows" );
        }
        setDataset2( DatasetUtilities.createCategoryDataset( rowKeys, columnKeys, data ) );
    }

    /**
     * Set the foreground alpha value on the specified plot.
     * 
     * @param plot the plot.
     */
    protected final void setTransparency( Plot plot, float alpha )
    {
        // Applies the given alpha only when the element asks for transparency; otherwise the
        // foreground is forced fully opaque with 1.0.
        if( chartOptions.getChartElement().getUseTransparency() )
        {
            plot.setForegroundAlpha( alpha );
        }
        else
        {
            plot.setForegroundAlpha( 1.0f );
        }
    }

}
