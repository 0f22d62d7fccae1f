/*
 * Builds a JFreeChart from the settings of a ChartRenderer and draws it into a given Graphics2D
 * area. The constructor copies the title, legend flag and style from the chart format. The entry
 * points setData and setDataset2 both run configure, which stores the axis titles, lets the
 * subclass create or update the chart in populateDataset, and then styles that chart in a fixed
 * order. The steps cover titles, legend, range, axes, group order, marker shapes, item labels,
 * background, renderer defaults and range markers. draw2 renders the finished chart afterwards,
 * and several steps return early for simple data because that plot is not a CategoryPlot.
 */
package com.inet.report.chart.jfree;

import org.jfree.chart.ChartFactory;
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
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetUtilities;
import com.inet.report.BaseUtils;
import com.inet.report.ChartFormatProperties;
import com.inet.report.ChartHelper;
import com.inet.report.ChartRenderer;
import com.inet.report.RDC;
import com.inet.report.chart.PlainChartTheme;
import com.inet.report.chart.jfree.data.FlagCategoryDataset;
import com.inet.report.chart.jfree.label.CategoryValueLabelGenerator;
import com.inet.report.chart.jfree.label.ItemLabelPositions;
import com.inet.report.chart.jfree.plot.ChartPlot2;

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

public abstract class AbstractChart {

    static {
        ChartFactory.setChartTheme( new PlainChartTheme() );
    }

    /**
     * Source of every format setting, the locale, the scale and the subtitle; subclasses reach it
     * through getConfig.
     */
    private final ChartRenderer chartRenderer;

    /**
     * Stays null until a subclass calls setChart, normally inside populateDataset; draw2 checks it
     * before drawing.
     */
    private JFreeChart chart;

    /**
     * Copied once in the constructor, like title and showLegend, so later changes to the chart
     * format do not reach these fields.
     */
    private final int style;

    private final boolean showLegend;

    private final String title;

    /**
     * Set by configure before populateDataset runs, so a subclass can read it when it constructs
     * its axes.
     */
    private String xAxisTitle;

    private String yAxisTitle;

    public AbstractChart( ChartRenderer chartRenderer ) {
        this.chartRenderer = chartRenderer;
        title = chartRenderer.getChartFormat().getTitle();
        showLegend = chartRenderer.getChartFormat().getShowLegend();
        style = chartRenderer.getChartFormat().getStyle();
    }

    /**
     * Caps the legend width at a quarter of the current drawing area, for example 200 pixels for
     * an 800 pixel wide area; it runs on every draw, so the cap follows the area size.
     */
    private void resizeLegend( Rectangle2D dataArea ) {
        LegendTitle legend = getChart().getLegend();
        if( legend != null ) {
            legend.setMaxWidth( dataArea.getWidth() * 0.25 );
        }
    }

    /**
     * The order of steps matters: the axis titles must be stored before populateDataset reads
     * them, and every step after populateDataset needs the chart it creates. configureCategoryPlot
     * adds the adapted marker line before the marker adjustment at the end sees it.
     */
    private void configure( Dataset dataset ) {
        setXAxisTitle( getConfig().getChartFormat().getGroupTitle() );
        setYAxisTitle( getConfig().getChartFormat().getYAxisTitle() );

        populateDataset( dataset );

        Plot plot = getChart().getPlot();
        // JFreeChart shows this text when the dataset has no values; the white background is
        // replaced further down by setBackground with the configured back color.
        plot.setNoDataMessage( "No data available" );
        getChart().setBackgroundPaint( Color.white );

        configureTitles( plot );

        ChartHelper.setLegendPosition( getChart().getLegend(), getConfig().getChartFormat().getLegendPosition() );

        // applyRange fixes a manual min and max first, so configureRangeAxis works on the final
        // axis range when it sizes the tick units.
        applyRange( plot );
        configureCategoryPlot( plot, dataset );
        applyGroupOrder( dataset );
        applyMarkerShapes( plot );
        configureItemLabels( plot );

        setBackground( plot, RDC.toJavaColor( getConfig().getChartFormat().getBackColor() ) );

        applyRendererDefaults( plot );

        // Range markers from both layers, including the adapted line, go through
        // ChartHelper.adjustMarkers; a layer with no markers yields null and is skipped.
        if( plot instanceof CategoryPlot ) {
            CategoryPlot cp = (CategoryPlot)plot;

            @SuppressWarnings("unchecked")
            Collection<Marker> markers1 = cp.getRangeMarkers( Layer.BACKGROUND );
            if( markers1 != null ) {
                ChartHelper.adjustMarkers( markers1 );
            }

            @SuppressWarnings("unchecked")
            Collection<Marker> markers2 = cp.getRangeMarkers( Layer.FOREGROUND );
            if( markers2 != null ) {
                ChartHelper.adjustMarkers( markers2 );
            }
        }
    }

    /**
     * Returns an empty FlagCategoryDataset; only that dataset type gets the reverse row and column
     * order from applyGroupOrder.
     */
    public Dataset createDataset() {
        return new FlagCategoryDataset();
    }

    /**
     * Must attach the dataset and make sure a chart exists through setChart, because configure
     * calls getChart().getPlot() right after this returns.
     */
    protected abstract void populateDataset( Dataset dataset );

    /**
     * Draws the chart on a Java 2D graphics canvas into the given area.
     * 
     * @param g2d
     *            the graphics output target.
     * @param dataArea
     *            the area to draw the chart in.
     */
    public void draw2( Graphics2D g2d, Rectangle2D dataArea ) {
        // The legend width is only capped for non-simple data; the chart then draws itself into
        // dataArea.
        if( getChart() != null ) {
            if( !getConfig().isSimpleData() ) {
                resizeLegend( dataArea );
            }
            getChart().draw( g2d, dataArea );
        } else {
            BaseUtils.error( "Could not draw chart, jfreechart is null" );
        }
    }

    /**
     * Create the generator for the value labels or null if no labels have to be created.
     * Subclasses may override this depending on the chart type.
     * 
     * @return Returns the implementation of the interface {@link CategoryItemLabelGenerator}
     *         or null if no labels shall be displayed.
     */
    protected CategoryItemLabelGenerator createItemLabelGenerator() {
        // Data points mode 1 builds a generator with pattern "{0}" and mode 2 with "{2}", both
        // with the item format; any other mode returns null, so no labels are generated.
        CategoryItemLabelGenerator valueLabelGenerator = null;
        ChartNumberFormat itemFormat = createFormat( getConfig().getChartFormat().getDataPointsFormat() );
        switch( getConfig().getChartFormat().getDataPoints() ) {
            case 1:
                valueLabelGenerator = CategoryValueLabelGenerator.create( "{0}", itemFormat );
                break;
            case 2:
                valueLabelGenerator = CategoryValueLabelGenerator.create( "{2}", itemFormat );
                break;
            default:
        }
        return valueLabelGenerator;
    }

    /**
     * Only display mode 8 takes the item label format properties from the chart format; any other
     * mode builds the format from the mode and the locale.
     */
    protected ChartNumberFormat createFormat( int displayMode ) {
        ChartFormatProperties formatProperties = null;
        if( displayMode == 8 ) {
            formatProperties = getConfig().getChartFormat().getItemLabelFormatProperties();
        }
        return createFormat( displayMode, formatProperties );
    }

    /**
     * Same as createFormat, but display mode 8 takes the data axis format properties instead of
     * the item label ones.
     */
    protected ChartNumberFormat createAxisFormat( int displayMode ) {
        ChartFormatProperties formatProperties = null;
        if( displayMode == 8 ) {
            formatProperties = getConfig().getChartFormat().getDataAxisFormatProperties();
        }
        return createFormat( displayMode, formatProperties );
    }

    /**
     * Non-null format properties win over the display mode and the locale.
     */
    private ChartNumberFormat createFormat( int displayMode, ChartFormatProperties format ) {
        ChartNumberFormat chartFormat = null;
        if( format != null ) {
            chartFormat = new ChartNumberFormat( format );
        } else {
            chartFormat = new ChartNumberFormat( displayMode, getConfig().getLocale() );
        }
        return chartFormat;
    }

    /**
     * Divides the range length by the number of divisions. For example, an automatic range of 0 to
     * 100 with 5 divisions gives 20, and a manual range of -10 to 50 with 4 divisions gives 15.
     * Simple data or a null range gives 0, which configureRangeAxis treats as no step.
     */
    private double computeStepSize( Dataset dataset ) {
        Range range = null;
        if( !getConfig().isSimpleData() ) {
            if( getConfig().getChartFormat().getAutoRange() ) {
                range = findRange( dataset );
            } else {
                range = new Range( getConfig().getChartFormat().getDataValuesMin(), getConfig().getChartFormat().getDataValuesMax() );
            }
        }
        if( range != null ) {
            return range.getLength() / getConfig().getChartFormat().getNumberOfDivisions();
        }
        return 0;
    }

    /**
     * Get the range of the dataset. This method can be overriden by subclasses to modify the range value.
     * 
     * @param dataset the dataset to determine the range for
     * @return The range or null, if the range could not be determined.
     */
    protected Range findRange( Dataset dataset ) {
        if( dataset != null && dataset instanceof CategoryDataset ) {
            return DatasetUtilities.findRangeBounds( (CategoryDataset)dataset );
        }
        return null;
    }

    /**
     * Hides the group axis only when neither bottom nor top is selected, and top wins when both
     * are set. For the data axis, right wins over left, and the axis is hidden when neither is
     * set.
     */
    protected void configureCategoryPlot( Plot plot, Dataset dataset ) {
        /*
         * if the data is simple data, the plot is not a category plot so this
         * code is not valid
         */
        if( getConfig().isSimpleData() ) {
            return;
        }

        CategoryPlot categoryPlot = (CategoryPlot)plot;
        categoryPlot.setDomainGridlinesVisible( getConfig().getChartFormat().getShowGroupGridlines() );
        categoryPlot.setRangeGridlinesVisible( getConfig().getChartFormat().getShowDataGridlines() );

        if( !( getConfig().getChartFormat().getGroupAxisBottom() || getConfig().getChartFormat().getGroupAxisTop() ) ) {
            categoryPlot.getDomainAxis().setVisible( false );
        } else {
            if( getConfig().getChartFormat().getGroupAxisTop() ) {
                categoryPlot.setDomainAxisLocation( AxisLocation.TOP_OR_RIGHT );
            }
        }

        NumberAxis rangeAxis = ((NumberAxis)categoryPlot.getRangeAxis());
        if( !( getConfig().getChartFormat().getDataAxisLeft() || getConfig().getChartFormat().getDataAxisRight() ) ) {
            rangeAxis.setVisible( false );
        } else {
            if( getConfig().getChartFormat().getDataAxisRight() ) {
                categoryPlot.setRangeAxisLocation( AxisLocation.TOP_OR_RIGHT );
            } else if( getConfig().getChartFormat().getDataAxisLeft() ) {
                categoryPlot.setRangeAxisLocation( AxisLocation.BOTTOM_OR_LEFT );
            }
        }

        // Runs after the axis visibility is set, because the fixed step width inside is only
        // applied to a visible data axis.
        configureRangeAxis( rangeAxis, dataset );

        /*
         * Create a marker line at the configured value (if user wants us to)
         */
        if( getConfig().getChartFormat().getDrawAdaptedLine() ) {
            // Draws a red line, 2 pixels wide, across the plot at the configured data value.
            Marker adaptedLine = new ValueMarker( getConfig().getChartFormat().getAdaptedLineAt() );
            adaptedLine.setPaint( Color.red );
            adaptedLine.setStroke( new BasicStroke( 2 ) );
            categoryPlot.addRangeMarker( adaptedLine );
        }
    }

    /**
     * Tick units are set in three layers, each able to override the last. The base is the locale's
     * standard units. A number format other than 13 replaces those with units filtered by the
     * format's scale factor, unless a step width or a manual division count is used. A fixed step
     * width then sets the unit directly, and a manual division count picks the smallest standard
     * unit not below the computed step.
     */
    protected void configureRangeAxis( NumberAxis axis, Dataset dataset ) {
        // Used only for the labels of a fixed step width: grouping separators and up to seven
        // fraction digits.
        DecimalFormat df = new DecimalFormat( "##,###,###,##0.#######" );
        TickUnitSource rangeTickunits = null;

        int axisFormat = getConfig().getChartFormat().getNumberFormat();
        rangeTickunits = ChartHelper.createNumberTickUnits( getConfig().getLocale() );

        if( axisFormat != 13 ) {
            ChartNumberFormat format = createAxisFormat( axisFormat );
            axis.setNumberFormatOverride( format );

            if( !getConfig().getChartFormat().getUseDataAxisStepWidth() && !getConfig().getChartFormat().getNodManual() ) {
                double scaleFactor = ChartHelper.getScaleFactor( format );
                rangeTickunits = ChartHelper.createFilteredTickUnits( getConfig().getLocale(), scaleFactor );
            }
        }

        axis.setStandardTickUnits( rangeTickunits );

        if( getConfig().getChartFormat().getDataAxisLeft() || getConfig().getChartFormat().getDataAxisRight() ) {
            if( getConfig().getChartFormat().getUseDataAxisStepWidth() ) {
                // The third argument of setTickUnit turns off automatic tick selection, so the
                // step width stays fixed when the axis rescales.
                axis.setTickUnit( new NumberTickUnit( getConfig().getChartFormat().getDataAxisStepWidth(), df ), false, true );
            }
        }

        if( !getConfig().getChartFormat().getUseDataAxisStepWidth() && getConfig().getChartFormat().getNodManual() && dataset != null ) {
            double tickSize = computeStepSize( dataset );
            if( tickSize > 0 ) {
                TickUnitSource tickUnits = axis.getStandardTickUnits();
                if( tickUnits != null ) {
                    // Example: a data range of 3 to 95 with 5 divisions gives a step of 18.4; if
                    // the ceiling standard unit is 20, the axis spans 5 units of 20.
                    NumberTickUnit tickUnit = (NumberTickUnit)tickUnits.getCeilingTickUnit( tickSize );
                    axis.setTickUnit( tickUnit, false, true );
                    if( getConfig().getChartFormat().getAutoRange() ) {
                        // With auto range, the span is stretched to exactly divisions times the
                        // unit. A positive centre keeps the lower bound and moves the upper one,
                        // for example lower 0 gives upper 100. A negative centre keeps the upper
                        // bound and moves the lower one. A centre of exactly 0 gives a symmetric
                        // span, here -50 to 50.
                        if( axis.getRange().getCentralValue() > 0 ) {
                            axis.setUpperBound( tickUnit.getSize() * getConfig().getChartFormat().getNumberOfDivisions() + axis.getLowerBound() );
                        } else if( axis.getRange().getCentralValue() < 0 ) {
                            axis.setLowerBound( -1 * tickUnit.getSize() * getConfig().getChartFormat().getNumberOfDivisions() + axis.getUpperBound() );
                        } else {
                            double value = tickUnit.getSize() * getConfig().getChartFormat().getNumberOfDivisions() / 2;
                            axis.setUpperBound( value );
                            axis.setLowerBound( -1 * value );
                        }
                    }
                }
            }
        }
    }

    protected void configureDomainAxis( Plot plot ) {

        // configureTitles calls this for every chart. Simple data charts have no category plot and
        // are skipped.
        if( getConfig().isSimpleData() ) {
            return;
        }
        // The cast is valid only because simple data returned above.
        CategoryPlot categoryPlot = (CategoryPlot)plot;

        /*
         * Domain Axis
         */
        CategoryAxis domainAxis = categoryPlot.getDomainAxis();

        domainAxis.setLabelFont( getConfig().getChartFormat().getFontGroupsTitle() );
        // The numeric arguments to getTextPaint choose which configured text color is used; each
        // axis text element passes its own.
        domainAxis.setLabelPaint( ChartHelper.getTextPaint( getConfig().getChartFormat(), 10443 ) );
        domainAxis.setTickLabelFont( getConfig().getChartFormat().getFontXAxis() );
        domainAxis.setTickLabelPaint( ChartHelper.getTextPaint( getConfig().getChartFormat(), 10445 ) );

        boolean autoRotate = true;

        /*
         * Angles
         */
        double angle = getConfig().getChartFormat().getTextRotationXAxis();
        // Converts degrees to radians, for example 45 degrees gives about 0.785. A 90 degree angle
        // gets explicit positions on all four edges with -radians; other positive angles use
        // JFreeChart's up-rotation positions. Zero or a negative angle keeps the default
        // positions.
        if( angle > 0 ) {
            double radians = Math.PI * angle / 180.0;
            CategoryLabelPositions positions;

            if( angle == 90 ) {
                positions = new CategoryLabelPositions( new CategoryLabelPosition( RectangleAnchor.BOTTOM, TextBlockAnchor.CENTER_LEFT,
                    TextAnchor.BOTTOM_LEFT, -radians, CategoryLabelWidthType.RANGE, 0.5f ),

                    new CategoryLabelPosition( RectangleAnchor.TOP, TextBlockAnchor.CENTER_RIGHT, TextAnchor.TOP_RIGHT, -radians,
                        CategoryLabelWidthType.RANGE, 0.5f ),

                    new CategoryLabelPosition( RectangleAnchor.RIGHT, TextBlockAnchor.BOTTOM_RIGHT, TextAnchor.BOTTOM_RIGHT, -radians,
                        CategoryLabelWidthType.RANGE, 0.5f ),

                    new CategoryLabelPosition( RectangleAnchor.LEFT, TextBlockAnchor.TOP_LEFT, TextAnchor.TOP_LEFT, -radians,
                        CategoryLabelWidthType.RANGE, 0.5f ) );
            } else {
                positions = CategoryLabelPositions.createUpRotationLabelPositions( radians );
            }

            domainAxis.setCategoryLabelPositions( positions );
            autoRotate = false;
        }
        /*
         * Area
         */
        float area = getConfig().getChartFormat().getPercentOfChartWidthForXLabel() / 100.0f;
        // A setting of 30 percent gives a width ratio of 0.3; 0 and values of 100 or more are
        // ignored, leaving the JFreeChart default.
        if( area > 0 && area < 1.0f ) {
            categoryPlot.getDomainAxis().setMaximumCategoryLabelWidthRatio( area );
            autoRotate = false;
        }

        // Automatic label adjustment with up to two lines is used only when neither a rotation nor
        // a width ratio was configured.
        if( autoRotate ) {
            domainAxis.setAutoAdjustTickLabels( autoRotate );
            domainAxis.setMaximumCategoryLabelLines( 2 );
        }

        /*
         * Range Axis
         */
        ValueAxis rangeAxis = categoryPlot.getRangeAxis();
        rangeAxis.setLabelFont( getConfig().getChartFormat().getFontDataTitle() );
        rangeAxis.setLabelPaint( ChartHelper.getTextPaint( getConfig().getChartFormat(), 10444 ) );
        rangeAxis.setTickLabelFont( getConfig().getChartFormat().getFontYAxis() );
        rangeAxis.setTickLabelPaint( ChartHelper.getTextPaint( getConfig().getChartFormat(), 10446 ) );
        // A descending data axis is drawn inverted, with its largest value at the start of the
        // axis.
        rangeAxis.setInverted( getConfig().getChartFormat().getDescendingDataAxis() );
    }

    /**
     * @param plot
     *            the plot to set the back color for
     * @param color
     *            The back color for the chart, the plot and the legend
     */
    protected void setBackground( Plot plot, Paint color ) {
        // The chart, the plot and, when present, the legend share one color; the legend is absent
        // when the chart was built without one.
        getChart().setBackgroundPaint( color );
        plot.setBackgroundPaint( color );
        if( getChart().getLegend() != null ) {
            getChart().getLegend().setBackgroundPaint( color );
        }
    }

    /**
     * When scaling is enabled, the plot gets a drawing supplier for the renderer's scale. A marker
     * shape of -1 keeps the series shapes. Any other value copies the current legend items with
     * that shape and fixes them on the plot, so later series changes no longer update the legend.
     */
    protected void applyMarkerShapes( Plot plot ) {
        int markerShapes = getConfig().getChartFormat().getMarkerShape();
        if( getConfig().isEnabled() ) {
            plot.setDrawingSupplier( new ScaledDrawingSupplier( getConfig().getScale() ) );
        }
        if( markerShapes != -1 ) {
            Shape shape = ScaledDrawingSupplier.shapeForMarker( getConfig().getChartFormat().getMarkerShape() );
            LegendItemCollection legendItems = plot.getLegendItems();
            if( legendItems != null ) {
                LegendItemCollection items = new LegendItemCollection();
                for( int i = 0; i < legendItems.getItemCount(); i++ ) {
                    LegendItem legendItem = legendItems.get( i );
                    legendItem.setShape( shape );
                    items.add( legendItem );
                }
                ((CategoryPlot)plot).setFixedLegendItems( items );
            }
        }
    }

    /**
     * Sets the font and color of the main title and configures the axes. It then adds the subtitle
     * at its default position and the footnote aligned right at the bottom edge. Legend fonts are
     * set only when the legend is shown and exists.
     */
    protected void configureTitles( Plot plot ) {
        final TextTitle title = getChart().getTitle();
        title.setFont( getConfig().getChartFormat().getFontTitle() );
        title.setPaint( ChartHelper.getTextPaint( getConfig().getChartFormat(), 10440 ) );

        // Runs for every chart; configureDomainAxis returns at once for simple data.
        configureDomainAxis( plot );

        final TextTitle subTitle = new TextTitle( getConfig().getSubTitle() );
        subTitle.setFont( getConfig().getChartFormat().getFontSubTitle() );
        subTitle.setPaint( ChartHelper.getTextPaint( getConfig().getChartFormat(), 10441 ) );
        getChart().addSubtitle( subTitle );

        final TextTitle footnoteTitle = new TextTitle( getConfig().getChartFormat().getFootnoteTitle() );
        footnoteTitle.setFont( getConfig().getChartFormat().getFontFootnoteTitle() );
        footnoteTitle.setPaint( ChartHelper.getTextPaint( getConfig().getChartFormat(), 10442 ) );
        footnoteTitle.setPosition( RectangleEdge.BOTTOM );
        footnoteTitle.setHorizontalAlignment( HorizontalAlignment.RIGHT );
        getChart().addSubtitle( footnoteTitle );

        if( isShowLegend() ) {
            LegendTitle legend = getChart().getLegend();
            if( legend != null ) {
                legend.setItemFont( getConfig().getChartFormat().getFontLegend() );
                legend.setItemPaint( ChartHelper.getTextPaint( getConfig().getChartFormat(), 10447 ) );
            }
        }
    }

    /**
     * One flag reverses both the row (series) order and the column (category) order; any other
     * dataset type is left unchanged.
     */
    private void applyGroupOrder( Dataset dataset ) {
        if( dataset instanceof FlagCategoryDataset ) {
            boolean reverseOrder = getConfig().getChartFormat().getGroupInReverseOrder();
            ((FlagCategoryDataset)dataset).setReverseRowOrder( reverseOrder );
            ((FlagCategoryDataset)dataset).setReverseColumnOrder( reverseOrder );
        }
    }

    /**
     * Data points mode 0 means no labels. Otherwise the generator from createItemLabelGenerator,
     * which subclasses may override, is installed. Only the position for positive values is set
     * from the configured label position.
     */
    protected void configureItemLabels( Plot plot ) {
        if( !getConfig().isSimpleData() && (getConfig().getChartFormat().getDataPoints() != 0) ) {
            CategoryPlot categoryPlot = (CategoryPlot)plot;
            CategoryItemRenderer renderer = categoryPlot.getRenderer();
            /*
             * Value Label
             */
            renderer.setBaseItemLabelsVisible( true );
            CategoryItemLabelGenerator itemLabelGenerator = createItemLabelGenerator();
            renderer.setBaseItemLabelGenerator( itemLabelGenerator );

            ItemLabelPosition labelPosition = ItemLabelPositions.forPosition( getConfig().getChartFormat().getDataPointsPosition() );
            ((AbstractRenderer)renderer).setBasePositiveItemLabelPosition( labelPosition );
            categoryPlot.setRenderer( renderer );
        }
    }

    /**
     * A manual range sets the data axis to the configured min and max, which also turns off
     * JFreeChart's auto-ranging for that axis; with auto range the axis follows the data.
     */
    protected void applyRange( Plot plot ) {
        if( !getConfig().getChartFormat().getAutoRange() ) {
            CategoryPlot categoryPlot = (CategoryPlot)plot;
            ((NumberAxis)categoryPlot.getRangeAxis()).setRange( getConfig().getChartFormat().getDataValuesMin(), getConfig().getChartFormat().getDataValuesMax() );
        }
    }

    /**
     * Configures the chart directly with the caller's dataset.
     */
    public void setDataset2( Dataset dataset ) {
        configure( dataset );
    }

    /**
     * Sets the data of the chart as a category dataset.
     * 
     * @param columns List of the labels of the columns. The size of the columns must be the same of the arrays in the data arrarys.
     *            For example the array data[n][2] and the column[2] have the same size.
     * @param rows List of the labels of the rows. The size of the rows must be the same of the first array:
     *            <code>rows.size()==data.length</code>
     * @param data The data of the chart. data[x][y] whereas data.length == rows.lentgh and data[1].length == columns.length
     *            data[i][j] is the data for row i and column j.
     */
    public void setData( String[] columns, String[] rows, double[][] data ) {
        if( columns == null ) {
            throw ChartHelper.nullParameterException( "columns" );
        }
        if( rows == null ) {
            throw ChartHelper.nullParameterException( "rows" );
        }
        // Rows become the series keys and columns the category keys. For example, rows A and B
        // with columns Q1, Q2 and Q3 need data as a 2 by 3 array.
        CategoryDataset dataset = DatasetUtilities.createCategoryDataset( rows, columns, data );
        configure( dataset );
    }

    /**
     * Uses the given alpha only when transparency is enabled; otherwise the plot is drawn fully
     * opaque with 1.0.
     */
    protected void setForegroundAlpha( Plot plot, float alpha ) {
        if( getConfig().getChartFormat().getUseTransparency() ) {
            plot.setForegroundAlpha( alpha );
        } else {
            plot.setForegroundAlpha( 1.0f );
        }
    }

    protected ChartRenderer getConfig() {
        return chartRenderer;
    }

    /**
     * Subclasses call this from populateDataset; until then getChart returns null.
     */
    protected void setChart( JFreeChart chart ) {
        this.chart = chart;
    }

    protected JFreeChart getChart() {
        return chart;
    }

    protected int getStyle2() {
        return style;
    }

    protected boolean isShowLegend() {
        return showLegend;
    }

    protected String getTitle2() {
        return title;
    }

    protected void setXAxisTitle( String xAxisTitle ) {
        this.xAxisTitle = xAxisTitle;
    }

    protected String getXAxisTitle() {
        return xAxisTitle;
    }

    protected void setYAxisTitle( String yAxisTitle ) {
        this.yAxisTitle = yAxisTitle;
    }

    protected String getYAxisTitle2() {
        return yAxisTitle;
    }

    /**
     * Uses the renderer of the first matching plot type. The auto-populate flags make the renderer
     * take series outline paint, outline stroke, shape and stroke from the plot's drawing
     * supplier, which may be the scaled supplier set in applyMarkerShapes.
     */
    private static void applyRendererDefaults( Plot plot ) {
        AbstractRenderer renderer = null;
        if( plot instanceof CategoryPlot && (((CategoryPlot)plot).getRenderer() instanceof AbstractRenderer) ) {
            renderer = (AbstractRenderer)((CategoryPlot)plot).getRenderer();
        } else if( plot instanceof ChartPlot2 && (((ChartPlot2)plot).getRenderer() instanceof AbstractRenderer) ) {
            renderer = (AbstractRenderer)((ChartPlot2)plot).getRenderer();
        } else if( plot instanceof XYPlot && (((XYPlot)plot).getRenderer() instanceof AbstractRenderer) ) {
            renderer = (AbstractRenderer)((XYPlot)plot).getRenderer();
        }

        if( renderer != null ) {
            renderer.setAutoPopulateSeriesOutlinePaint( true );
            renderer.setAutoPopulateSeriesOutlineStroke( true );
            renderer.setAutoPopulateSeriesShape( true );
            renderer.setAutoPopulateSeriesStroke( true );
        }
    }

}
