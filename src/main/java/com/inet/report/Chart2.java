package com.inet.report;

import com.inet.classloader.LoaderUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.data.general.Dataset;
import com.inet.report.chart.ChartRenderer;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.ChartXMLReader;
import com.inet.report.chart.Legend;
import com.inet.report.chart.LegendPlacement;
import com.inet.report.chart.XMLUtilities;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.BarPlot;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.Chart3DStyle;
import com.inet.report.chart.plot.ChartPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.CombinedPlot;
import com.inet.report.chart.plot.StockStyle;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.ParserXML2;
import com.inet.report.parser.RFWriter;
import com.inet.report.parser.XMLTag;
import com.inet.report.renderer.MirrorGraphics2D;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jfree.JCommon;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Chart2 extends Element implements HyperlinkProperties, BorderProperties {

    /**
     * The default value for the chart style.
     */
    public static final ChartStyle DEFAULT_CHART_STYLE = BarStyle.BAR2D;

    private static final String TOKEN_ORIENTATION = "Orientation";

    public static final String DEFAULT_FONT_NAME = "SansSerif";

    /**
     * The default header title.
     */
    public static final ChartTitle DEFAULT_HEADER_TITLE = new ChartTitle( new Font( DEFAULT_FONT_NAME, Font.ITALIC, 18 ),
                                                                                                                        255 );
    /**
     * The default subtitle.
     */
    public static final ChartTitle DEFAULT_SUBTITLE_TITLE = new ChartTitle( new Font( DEFAULT_FONT_NAME, Font.BOLD, 14 ),
                                                                                                                          16711680 );
    /**
     * The default footnote.
     */
    public static final ChartTitle DEFAULT_FOOTNOTE_TITLE = new ChartTitle( new Font( DEFAULT_FONT_NAME, Font.ITALIC, 12 ),
                                                                                                                          0 );

    /**
     * Specifies that the plot data is vertical.
     */
    public static final String PLOT_ORIENTATION_VERTICAL = "PlotOrientation.VERTICAL";

    /**
     * Specifies that the plot data is horizontal.
     */
    public static final String PLOT_ORIENTATION_HORIZONTAL = "PlotOrientation.HORIZONTAL";

    /**
     * The name of used product.
     */
    private static final String NAME = "JFreeChart"; // the served org.jfree:jfreechart stands for the fork

    /**
     * The version of used product.
     */
    private static final String VERSION = "1.0.18"; // what the INFO of the served jfreechart 1.0.19 says

    private static boolean inetVersionFound;

    /**
     * The plot orientation
     */
    private String plotOrientation;

    /**
     * The plot
     */
    private ChartPlot plot;

    /**
     * The header title
     */
    private ChartTitle headerTitle;

    /**
     * The subtitle
     */
    private ChartTitle subtitle;

    /**
     * The footnote
     */
    private ChartTitle footnote;

    /**
     * The legend
     */
    private Legend legend;

    /**
     * The ParserXML which was used to read the properties of this chart.
     */
    private transient ParserXML parserXML;

    /**
     * In this Map are stored the categories Comparables and the associated colors. For each different category an own
     * color is hold in this Map.
     */
    private HashMap<Comparable<?>,Color> mapColorsToGroupValues;

    /**
     * An index which provide to hold distinct colors.
     */
    private int globalColorsIndex;

    /**
     * Creates a new report element as chart.
     *
     * @param section      the section for which this element is created.
     * @param engine the report engine.
     */
    Chart2( Section section, Engine engine ) {
        this( DEFAULT_CHART_STYLE, section, engine );
    }

    /**
     * Creates a new report element as chart.
     *
     * @param section      the section for which this element is created.
     * @param style        the chart style.
     * @param engine the report engine.
     */
    Chart2( ChartStyle style, Section section, Engine engine ) {
        // A null style is rejected after the superclass constructor has run.
        super( 42, engine.renderer, section );
        if( style == null ) {
            throw ChartUtils.createNullParameterException( "style" ); //$NON-NLS-1$
        }

        // default properties
        plotOrientation = PLOT_ORIENTATION_VERTICAL;
        plot = style.getDefaultPlot();
        // The defaults are cloned so that changing one chart's titles does not alter the shared
        // static defaults.
        headerTitle = DEFAULT_HEADER_TITLE.clone();
        subtitle = DEFAULT_SUBTITLE_TITLE.clone();
        footnote = DEFAULT_FOOTNOTE_TITLE.clone();
        legend = new Legend();

        // special handling for specific styles
        boolean hideLegend = ( style instanceof StockStyle ) || ( style instanceof Chart3DStyle );
        // Stock and 3D styles start without a legend.
        if( hideLegend ) {
            legend.setLegendPlacement( LegendPlacement.NONE );
        }
    }

    /**
     * Returns the ParserXML which was used to read the properties of this chart.
     *
     * @return the ParserXML which was used to read the properties of this chart, or null.
     */
    ParserXML getParserXML() {
        return parserXML;
    }

    /**
     * Get the plot orientation.
     *
     * @return the plot orientation.
     */
    public String getPlotOrientation() {
        return plotOrientation;
    }

    /**
     * Set the plot orientation. The orientation should be one of the following values:
     * <ul>
     * <li>{@link #PLOT_ORIENTATION_VERTICAL}</li>
     * <li>{@link #PLOT_ORIENTATION_HORIZONTAL}</li>
     * </ul>
     * This is only possible values for this property.
     *
     * @param plotOrientation represent a new plot orientation. It could be <code>.PLOT_ORIENTATION_HORIZONTAL</code>
     *                        or <code>.PLOT_ORIENTATION_VERTICAL</code>
     */
    public void setPlotOrientation( String plotOrientation ) {
        if( plotOrientation == null ) {
            throw ChartUtils.createNullParameterException( "plotOrientation" ); //$NON-NLS-1$
        }
        // Only the two orientation constants are accepted. Values are compared with equals, so a
        // string with the same text also passes.
        if( !plotOrientation.equals( PLOT_ORIENTATION_HORIZONTAL )
            && !plotOrientation.equals( PLOT_ORIENTATION_VERTICAL ) ) {
            throw new IllegalArgumentException( "Wrong plot orientation: " + plotOrientation ); //$NON-NLS-1$
        }
        this.plotOrientation = plotOrientation;
    }

    /**
     * Get the title.
     *
     * @return the title.
     */
    public ChartTitle getHeaderTitle() {
        return headerTitle;
    }

    /**
     * Set the title of this report element.
     *
     * @param headerTitle a new title for this report element.
     */
    public void setHeaderTitle( ChartTitle headerTitle ) {
        if( headerTitle == null ) {
            throw ChartUtils.createNullParameterException( "headerTitle" ); //$NON-NLS-1$
        }
        this.headerTitle = headerTitle;
    }

    /**
     * Get the subtitle of this report element.
     *
     * @return the subtitle of this report element.
     */
    public ChartTitle getSubtitle() {
        return subtitle;
    }

    /**
     * Set the subtitle of this report element.
     *
     * @param subtitle a new subtitle of this report element.
     */
    public void setSubtitle( ChartTitle subtitle ) {
        if( subtitle == null ) {
            throw ChartUtils.createNullParameterException( "subtitle" ); //$NON-NLS-1$
        }
        this.subtitle = subtitle;
    }

    /**
     * Get the footnote of this report element.
     *
     * @return the footnote of this report element.
     */
    public ChartTitle getFootnote() {
        return footnote;
    }

    /**
     * Set the footnote of this report element.
     *
     * @param footnote a new footnote of this report element.
     */
    public void setFootnote( ChartTitle footnote ) {
        if( footnote == null ) {
            throw ChartUtils.createNullParameterException( "footnote" ); //$NON-NLS-1$
        }
        this.footnote = footnote;
    }

    /**
     * Get the plot.
     *
     * @return the plot.
     */
    public ChartPlot getPlot() {
        return plot;
    }

    /**
     * Set the plot.
     *
     * @param plot a new plot.
     */
    public void setPlot( ChartPlot plot ) {
        if( plot == null ) {
            throw ChartUtils.createNullParameterException( "plot" ); //$NON-NLS-1$
        }
        this.plot = plot;
        // The references are rebuilt after the new plot is stored, because they are gathered from
        // the current plot.
        updateReferences();
    }

    /**
     * Get the legend.
     *
     * @return the legend.
     */
    public Legend getLegend() {
        return legend;
    }

    /**
     * Set the legend.
     *
     * @param legend the legend
     */
    public void setLegend( Legend legend ) {
        if( legend == null ) {
            throw ChartUtils.createNullParameterException( "legend" ); //$NON-NLS-1$
        }
        this.legend = legend;
    }

    /**
     * Draw this chart into the given graphic specified with the given object and sized bounds. This method is use for
     * the creating of the chart style preview.
     *
     * @param graphics a graphic where the chart is drawn into
     * @param sources  an array of the sample data source
     * @param bounds   the sized bounds of this class
     */
    void drawChartSample( Graphics2D graphics, Dataset[] sources, Rectangle2D bounds ) {
        ChartRenderer renderer = null;
        try {
            // A version failure disposes the graphics and logs the error. The renderer stays null,
            // so nothing is drawn.
            checkVersion();
            renderer = new ChartRenderer( this );
            renderer.setSampleDataset( isValid(), sources );
        } catch( ReportException ex ) {
            graphics.dispose();
            BaseUtils.error( ex );
        }

        if( renderer != null ) {
            drawChart( graphics, bounds, true, renderer );
        }
    }

    /**
     * Draw this chart into the given graphic specified with the given coordinates and sizes. This method is use for
     * printing the report.
     *
     * @param graphics a graphic where the chart is drawn into
     * @throws ReportException Thrown if the common version or the version of the inet version of JFreeChart are not
     *                         found.
     */
    void draw( Graphics2D graphics ) throws ReportException {
        // The graphics is disposed before the exception is rethrown, because drawChart, which
        // would dispose it, is never reached.
        try {
            checkVersion();
        } catch( ReportException e ) {
            graphics.dispose();
            throw e;
        }
        drawChart( graphics, null, false, new ChartRenderer( this ) );
        BaseUtils.debugMemory( "JFreeChart end" );
    }

    /**
     * Draw this chart into the given graphic specified with the given coordinates and sizes. The graphic is disposed
     * afterwards.
     *
     * @param graphics         a graphic where the chart is drawn into
     * @param bounds           the bounds to draw into, or null to use the size of this element
     * @param useSampleDataset true if the automatic titles should be refreshed for the sample data
     * @param renderer         the chart renderer which draws the chart
     */
    private void drawChart( Graphics2D graphics, Rectangle2D bounds, boolean useSampleDataset, ChartRenderer renderer )
            throws GraphicsBase.FeatureNotSupportedException {
        try {
            Rectangle2D bnds;
            // Automatic titles are refreshed only when every dataset verifies. An invalid chart
            // keeps its previous titles.
            if( isValid() ) {
                if( useSampleDataset ) {
                    refreshAutoTitlesForSample();
                } else {
                    refreshAutoTitles();
                }
            }

            if( bounds != null ) {
                bnds = bounds;
            } else {
                // clip to the element area, translated to its position if the graphics has no local coordinates
                if( graphics instanceof GraphicsBase ) {
                    // Element coordinates are divided by 15.0 to get the drawing units, so an x of
                    // 1500 plus zero offsets becomes a translation of 100.0. The renderer offsets
                    // and sub-positions are added before the division.
                    AffineTransform translation = AffineTransform.getTranslateInstance( ( x + this.renderer.getXOffset() + this.renderer.getSubX() ) / 15.0,
                                                                      ( y + this.renderer.getYOffset() + this.renderer.getSubY() ) / 15.0 );
                    GraphicsBase gb = (GraphicsBase)graphics;
                    {
                        Shape clip = new Rectangle2D.Double( 0, 0, getWidth() / 15.0, getHeight()
                                                                                                                   / 15.0 );
                        // When the graphics has no local coordinates, both the clip and the
                        // graphics are moved to the element position. Otherwise the clip stays at
                        // the origin, because the graphics is already local to the element.
                        if(!gb.isSupportLocalCoordinates())
                        {
                            clip = translation.createTransformedShape( clip );
                            graphics.transform( translation );
                        }
                        gb.setDeviceClip( clip );
                    }
                }
                // The bounds always start at 0,0 in the same divided units, for example a width of
                // 3000 gives 200.0. Any translation was already applied to the graphics above.
                bnds = new Rectangle2D.Double( 0, 0, getWidth() / 15.0, getHeight() / 15.0 );
            }
            // Under right-to-left the graphics is wrapped after the clip and translation are set.
            // The mirror width is the bounds width, so the chart is flipped inside the element
            // area.
            if( this.renderer.isRTL() ) {
                // mirror transform for right-to-left readers
                graphics = new MirrorGraphics2D( graphics, bnds.getWidth() );
            }
            renderer.draw( graphics, bnds );
        } catch( GraphicsBase.FeatureNotSupportedException e ) {
            throw e;
        } catch( Throwable t ) {
            // Without any detailed debug information a non chart developer
            //  would not be able to find the problem, but we must prevent that
            //  an error in chart halt the report or another part of it.
            String msg = Msg.getMsg( "UsingChartFailed" );
            super.getEngine().setErrorMsg( msg );
            BaseUtils.error( msg );
            BaseUtils.error( t );
        } finally {
            // The graphics is disposed on every path, so callers must not use it after this method
            // returns.
            graphics.dispose();
            graphics = null;
        }
    }

    /**
     * Returns <code>true</code> if every dataset of the plot exists and is valid for the style of its plot.
     *
     * @return <code>true</code> if this chart can be drawn with the actual data source, group and summary fields.
     */
    private boolean isValid() {
        // A plain plot is valid only if it has a dataset with an empty verify message for its
        // style.
        if( getPlot() instanceof AbstractPlot ) {
            AbstractPlot aplot = (AbstractPlot)getPlot();
            return getPlot().getDataset() != null && getPlot().getDataset().verify( aplot.getStyle() ).length() == 0;
        }
        // A combined plot is valid only if every sub-plot verifies. A combined plot with no
        // sub-plots counts as valid.
        if( getPlot() instanceof CombinedPlot ) {
            CombinedPlot cplot = (CombinedPlot)getPlot();
            for( int i = 0; i < cplot.size(); i++ ) {
                AbstractPlot aplot = cplot.getPlot( i );
                BaseDataset dsnew = aplot.getDataset();
                if( dsnew == null || dsnew.verify( aplot.getStyle() ).length() != 0 ) {
                    return false;
                }
            }
            return true;
        }
        // Any other plot type is never valid.
        return false;
    }

    /**
     * Refreshes the automatic titles with the current group name if the group name is used in expanded titles.
     */
    public void refreshAutoTitles() {
        plot.refreshAutoTitles( this );

        ChartRenderer.setAutoTitle( subtitle, DChartUtilities.getGroupNameSubtitle( this, false ) );
    }

    /**
     * Refreshes the automatic titles with the current group name if the group name is used in expanded titles.
     */
    private void refreshAutoTitlesForSample() {
        plot.refreshAutoTitles( this );

        ChartRenderer.setAutoTitle( subtitle, DChartUtilities.getGroupNameSubtitle( this, true ) );
    }

    /**
     * @return the localization resources for common locale-independent chart resources like Month names.
     */
    public ResourceBundle getLocalizationResources() {
        return getEngine().renderer.getChartLocalizationResources();
    }

    /**
     * Returns the current locale for this report renderer.
     *
     * @return the current locale.
     */
    public Locale getLocale() {
        return getEngine().renderer.clientLocale;
    }

    /**
     * In this Map are stored the categories Comparables and the associated colors. For each different category an own
     * color is hold in this Map.
     *
     * @return a Map maps Comparables to specified Colors.
     */
    HashMap<Comparable<?>,Color> getMapColorsToGroupValues() {
        // The map is created lazily on first use.
        if( mapColorsToGroupValues == null ) {
            mapColorsToGroupValues = new HashMap<Comparable<?>,Color>();
        }
        return mapColorsToGroupValues;
    }

    /**
     * Returns an index for providing of distinct Colors.
     *
     * @return an index for providing of distinct Colors.
     */
    int getGlobalColorIndex() {
        // The index increments after it is read, so each call returns a new value starting at 0.
        // It is never reset in this class.
        return globalColorsIndex++;
    }

    /**
     * changes all aliases in this report element.
     *
     * @throws ReportException
     */
    @Override
    void changeAllAliases( String oldAlias, String newAlias, Datasource datasource ) throws ReportException {
        List referencedObject = getReferencedObject();
        for( int i = 0; i < referencedObject.size(); i++ ) {
            if( referencedObject.get( i ) instanceof Field ) {
                ( (Field)referencedObject.get( i ) ).changeAllAliases( oldAlias, newAlias, datasource );
            } else if( referencedObject.get( i ) instanceof Group ) {
                ( (Group)referencedObject.get( i ) ).changeAllAliases( oldAlias, newAlias, datasource );
            }
        }
        super.changeAllAliases( oldAlias, newAlias, datasource );
    }

    //          Property formulas

    /**
     * Returns all formula fields which are used in properties of this report element.
     *
     * @return a list of formula fields which are used in properties of this report element.
     */
    @Override
    public List<FormulaField> getPropertyFormulas() {
        // Only formulas of type 3 are collected from fields. Groups add their direction and name
        // formulas and every specified-order formula. Every collected formula, including the
        // inherited ones, then points back to this chart.
        List formulaFields = super.getPropertyFormulas();
        for( Object object : getReferencedObject() ) {
            if( ( object instanceof FormulaField ) && ( ( (FormulaField)object ).getFormulaType() == 3 ) ) {
                formulaFields.add( (FormulaField)object );
            } else if( object instanceof Group ) {
                Group group = (Group)object;
                formulaFields.add( group.getGroupDirectionFormula() );
                formulaFields.add( group.getGroupNameFormula() );
                SpecifiedOrder specifiedOrder = group.getSpecifiedOrder();
                if( ( specifiedOrder != null ) && ( specifiedOrder.getCount() > 0 ) ) {
                    for( int i = 0; i < specifiedOrder.getCount(); i++ ) {
                        formulaFields.add( specifiedOrder.getFormulaField( i ) );
                    }
                }
            }
        }
        Iterator iterator = formulaFields.iterator();
        while( iterator.hasNext() ) {
            ( (FormulaField)iterator.next() ).referencedByProperty = this;
        }
        return formulaFields;
    }

    //          References

    /**
     * Reset the references which are used in this chart.
     */
    @Override
    public void resetReferences() {
        super.resetReferences();
        List referencedObject = getReferencedObject();
        for( int i = 0; i < referencedObject.size(); i++ ) {
            if( referencedObject.get( i ) instanceof ReferencedObject ) {
                ReferencedObject object = ( (ReferencedObject)referencedObject.get( i ) );
                // Summary fields and groups are not linked as reference holders to this chart.
                // They are still reset as holders if they are one.
                if( !( object instanceof SummaryField ) && !( object instanceof Group ) ) {
                    object.removeReferenceHolder( this );
                }
                if( object instanceof ReferenceHolder ) {
                    ( (ReferenceHolder)referencedObject.get( i ) ).resetReferences();
                }
            }
            // Specified-order formulas are reset here, but setReferences does not set them again.
            if( referencedObject.get( i ) instanceof SpecifiedOrder ) {
                SpecifiedOrder object = (SpecifiedOrder)referencedObject.get( i );
                for( int j = 0; j < object.getCount(); j++ ) {
                    object.getFormulaField( j ).resetReferences();
                }

            }
        }
    }

    /**
     * Sets the references which are used in this chart.
     */
    @Override
    public void setReferences() {
        super.setReferences();
        List referencedObject = getReferencedObject();
        for( int i = 0; i < referencedObject.size(); i++ ) {
            if( referencedObject.get( i ) instanceof ReferencedObject ) {
                ReferencedObject object = ( (ReferencedObject)referencedObject.get( i ) );
                if( !( object instanceof SummaryField ) && !( object instanceof Group ) ) {
                    object.addReferenceHolder( this );
                }
                if( object instanceof ReferenceHolder ) {
                    ( (ReferenceHolder)referencedObject.get( i ) ).setReferences();
                }
            }
        }
    }

    /**
     * Resets and then sets the references which are used in this chart.
     */
    public void updateReferences() {
        resetReferences();
        setReferences();
    }

    /**
     * The title formulas are appended to the list that the plot returns. It is called for each
     * use, so the titles are added each time.
     */
    private List<Object> getReferencedObject() {
        List<Object> referencedObject = new ArrayList<Object>();
        if( getPlot() != null ) {
            referencedObject = getPlot().getReferencedObject();
        }
        ChartTitle[] chartTitles = new ChartTitle[] { getHeaderTitle(), getSubtitle(), getFootnote() };
        for( ChartTitle ct : chartTitles ) {
            if( ( ct != null ) && ( ct.getTitleFormula() != null ) ) {
                referencedObject.add( ct.getTitleFormula() );
            }
        }
        return referencedObject;
    }

    /**
     * Write all XML information for the report element to a print writer.
     *
     * @param writer for writing XML data.
     */
    @Override
    void saveXML2( PrintWriter writer, int indent ) {
        String dent = BaseUtils.getIndent( indent );
        indent++;
        writer.print( dent + "<" + "Element"
                      + CoderXML.printParameter( "type", getTypeAsString() )
                      + CoderXML.printParameter( "subtype", "extended" )
                      + printSizeAndPosition()
                      + ">\n" );
        saveProperties( writer, indent );
        printCommonPropertiesXML2( writer, indent, Element.defaultAttributes );
        printBorderPropertiesXML2( writer, indent, Element.defaultAttributes );
        printHyperlinkPropertiesXML2( writer, indent );
        // end tag
        writer.print( dent + "<" + "/" + "Element" + ">\n" );
    }

    /**
     * Save all properties of this <code>Chart2</code> to an XML parser.
     *
     * @param writer the <code>PrintWriter</code> of the XML parser
     * @param indent the indent value for the added new lines for better reading of the XML code.
     */
    private void saveProperties( PrintWriter writer, int indent ) {
        String parentDent = BaseUtils.getIndent( indent );
        indent++;

        StringBuilder sb = new StringBuilder();
        // Orientation is written only when it is horizontal, because vertical is the default when
        // reading.
        if( getPlotOrientation().equals( PLOT_ORIENTATION_HORIZONTAL ) ) {
            XMLUtilities.writeValueToken( sb, indent, TOKEN_ORIENTATION, getPlotOrientation() );
        }
        // A title is written only when it differs from its default. On read, an absent title keeps
        // its cloned default.
        if( !headerTitle.isEqualToDefault( DEFAULT_HEADER_TITLE ) ) {
            headerTitle.saveProperties( sb, "Header", indent );
        }
        if( !footnote.isEqualToDefault( DEFAULT_FOOTNOTE_TITLE ) ) {
            footnote.saveProperties( sb, "Footnote", indent );
        }
        if( !subtitle.isEqualToDefault( DEFAULT_SUBTITLE_TITLE ) ) {
            subtitle.saveProperties( sb, "Subtitle", indent );
        }

        // save the Properties of all Chart objects
        XMLUtilities.writeExpandedToken( writer, parentDent, "Chart2Properties", null, false );
        if( sb.length() > 0 ) {
            writer.print( sb.toString() );
        }
        legend.saveProperties( writer, indent );
        plot.saveProperties( writer, indent );
        XMLUtilities.writeExpandedToken( writer, parentDent, "Chart2Properties", null, true );
    }

    /**
     * Reads all properties from the specified XML parser an stores them in this <code>Chart2</code>.
     *
     * @param in        the <code>BufferedReader</code> of the XML parser
     * @param parserXML the parer of this report
     */
    void readProperties( BufferedReader in, ParserXML parserXML ) {
        this.parserXML = parserXML;

        String propertyName = "Chart2Properties";
        DocumentBuilderFactory docFactory = BaseUtils.newDocumentBuilderFactory();
        ChartXMLReader propertiesReader = new ChartXMLReader( propertyName );
        Document doc = null;
        try {
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            doc = docBuilder.parse( new InputSource( propertiesReader.getStringReader( in ) ) );
        } catch( SAXException ex ) {
            BaseUtils.error( "Exception was occurs while parsing chart XML." );
            BaseUtils.printStackTrace( ex );
            return;
        } catch( IOException e ) {
            BaseUtils.error( "Exception was occurs while reading chart XML." );
            BaseUtils.printStackTrace( e );
            return;
        } catch( ParserConfigurationException e ) {
            BaseUtils.error( "Exception was occurs while parsing chart XML by wrong parser configuration." );
            BaseUtils.printStackTrace( e );
            return;
        }
        // On any parse error the method has already returned and the chart keeps its current
        // properties.
        readProperties( doc.getDocumentElement() );
    }

    /**
     * Reads all properties from the specified XML parser an stores them in this <code>Chart2</code>.
     *
     * @param node The node of the chart. Root node has to be 'Chart2Properties'
     */
    void readProperties( Node node ) {
        NodeList childNodes = node.getChildNodes();
        for( int i = 0; i < childNodes.getLength(); i++ ) {
            if( !( childNodes.item( i ) instanceof org.w3c.dom.Element ) ) {
                continue;
            }
            org.w3c.dom.Element el = (org.w3c.dom.Element)childNodes.item( i );
            try {
                String name = el.getNodeName();
                if( name.equals( TOKEN_ORIENTATION ) ) {
                    // An unknown orientation value is ignored and the current orientation is kept.
                    if( el.getAttribute( "value" ).equals( PLOT_ORIENTATION_HORIZONTAL ) ) {
                        setPlotOrientation( PLOT_ORIENTATION_HORIZONTAL );
                    } else if( el.getAttribute( "value" ).equals( PLOT_ORIENTATION_VERTICAL ) ) {
                        setPlotOrientation( PLOT_ORIENTATION_VERTICAL );
                    }
                }
                if( name.equals( "Header" ) ) {
                    getHeaderTitle().readProperties( el, this );
                }
                if( name.equals( "Subtitle" ) ) {
                    getSubtitle().readProperties( el, this );
                }
                if( name.equals( "Footnote" ) ) {
                    getFootnote().readProperties( el, this );
                }
                if( name.equals( "Legend" ) ) {
                    getLegend().readProperties( el );
                }
                if( name.equals( "Plot" ) ) {
                    // first we create the corresponding ChartStyle for this plot
                    String chartName = el.getAttribute( "style" );
                    // A missing style fails only this child element. The loop logs the error and
                    // continues with the next child.
                    if( chartName.length() <= 0 ) {
                        throw new IllegalArgumentException( "Chart style name missing." ); //$NON-NLS-1$
                    }
                    // the default plot is kept for the default style
                    if( !chartName.equals( BarPlot.DEFAULT_STYLE.toString() ) ) {
                        setPlot( XMLUtilities.getChartStyleByName( chartName ).getDefaultPlot() );
                    }
                    // The properties are read into the plot that is current after any replacement.
                    getPlot().readProperties( el, this );
                }
                if( name.equals( "CombinedPlot" ) ) {
                    CombinedPlot cp = new CombinedPlot();
                    // The combined plot is set before its properties are read, so the reference
                    // update runs while it is still empty.
                    setPlot( cp );
                    cp.readProperties( el, this );
                }
            } catch( IllegalArgumentException e ) {
                BaseUtils.error( "Parsing Chart2 failed!" );
                BaseUtils.error( e );
            }
        }
    }

    @Override
    public boolean isDOMParser() {
        return true;
    }

    @Override
    public void parseDOM( Node node, Map<String,Object> attributes ) throws FatalParserException {
        // The first child is expected to be the properties node. It is removed after reading, so
        // only the remaining children are parsed again.
        Node props = node.getFirstChild();
        readProperties( props );
        node.removeChild( props );

        if( node.hasChildNodes() ) {
            transformAndParseNode( node );
        }
    }

    /**
     *  Serializes the remaining nodes of the chart and parses them a second time with the ParserXML2.
     */
    private void transformAndParseNode( Node node ) {
    try {
        Transformer trans = TransformerFactory.newInstance().newTransformer();
        trans.setOutputProperty( "omit-xml-declaration", "yes" );
        trans.setOutputProperty( "indent", "yes" );
            StringWriter w = new StringWriter();
            StreamResult result = new StreamResult( w );
            trans.transform( new DOMSource( node ), result );
            String resultString = w.toString();

            String token = XMLTag.Element.name();
            if( token.equals( node.getNodeName() ) ) {
                // For an Element node the serialized start tag, with its attributes, is replaced
                // by a plain start tag before the second parse.
                int idx = resultString.indexOf( ">" );
                if( idx > 0 ) {
                    resultString = RFWriter.getStartTag( token ) + resultString.substring( idx + 1 );
                }
            }

            // The bytes use the platform default charset.
            new ParserXML2().parse( this, XMLTag.Element, resultString.getBytes() );
        } catch( TransformerException e ) {
            BaseUtils.error( "Parsing Chart2 failed!" );
        } catch( ReportException e ) {
            BaseUtils.error( "Parsing Chart2 failed!" );
    }

    }

    /**
     * The result is cached in a static flag, so after the first success the class lookups are
     * skipped. A failure is not cached and is checked again on the next call.
     */
    private static void checkVersion() throws ReportException {
        if( inetVersionFound ) {
            return;
        }

        /** 1. Check for JCommon */
        try {
            LoaderUtils.classForName( "org.jfree.JCommon" );
        } catch( java.lang.ClassNotFoundException ex ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.JCommonNotFound, new Object[] { ex } );
        }

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "JCommon: " + JCommon.INFO.getName() + " " + JCommon.INFO.getVersion() );
        }

        /** 2. Check for the original JFreeChart */
        try {
            // Finding this class is only a warning. Its absence is the expected case, so the
            // exception is ignored.
            LoaderUtils.classForName( "org.jfree.chart.JFreeChart" );
            BaseUtils.warning( "Original version of JFreeChart found in the classpath, this may cause a problem." );
        } catch( java.lang.ClassNotFoundException ex ) {
        }

        /** 3. Check for the inet JFreeChart */
        try {
            LoaderUtils.classForName( "org.jfree.chart.JFreeChart" );
        } catch( java.lang.ClassNotFoundException ex ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.JFreeChartCCNotFound, new Object[] { ex } );
        }

        /** 4. Check the name and version of the inet JFreeChart */
        if( JFreeChart.INFO.getName().equals( NAME ) && JFreeChart.INFO.getVersion().equals( VERSION ) ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "The inet version of JFreeChart found." );
            }
            inetVersionFound = true;
        } else {
            throw ReportExceptionFactory.createReportException( ErrorCode.JFreeChartWrongVersion,
                                              new Object[] { JFreeChart.INFO.getName(), JFreeChart.INFO.getVersion(), NAME, VERSION } );
        }

    }

    @Override
    public List<? extends ReportComponent> getSubComponents() {
        return null;
    }
}
