package com.inet.report;

import org.jfree.chart.JFreeChart;
import org.jfree.data.general.Dataset;
import com.inet.report.chart.ChartBuilder;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.ChartXmlUtils;
import com.inet.report.chart.Legend;
import com.inet.report.chart.LegendPlacement;
import com.inet.report.chart.XmlPreprocessor;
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
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.parser.ElementParser;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.ParserTag;
import com.inet.report.parser.ParserUtils;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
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

public class Chart2 extends Element implements HyperlinkProperties
{
    /**
     * The default chart style.
     */
    public static final ChartStyle DEFAULT_CHART_STYLE = BarStyle.BAR2D;

    private static final String TOKEN_ORIENTATION     = "Orientation";

    /**
     * The default font name.
     */
    public static final String DEFAULT_FONT_NAME = "SansSerif";

    /**
     * The default title title.
     */
    public static final ChartTitle DEFAULT_HEADER_TITLE = new ChartTitle(new Font(DEFAULT_FONT_NAME, 2, 18), 0xff);

    /**
     * The default subtitle title.
     */
    public static final ChartTitle DEFAULT_SUBTITLE_TITLE = new ChartTitle(new Font(DEFAULT_FONT_NAME, 1, 14), 0xff0000);

    /**
     * The default footnote title.
     */
    public static final ChartTitle DEFAULT_FOOTNOTE_TITLE = new ChartTitle(new Font(DEFAULT_FONT_NAME, 2, 12), 0x00);

    //the orientation of the plot
    public static final String PLOT_ORIENTATION_VERTICAL   = "PlotOrientation.VERTICAL";
    public static final String PLOT_ORIENTATION_HORIZONTAL = "PlotOrientation.HORIZONTAL";

    /** Name of Chart-Component */
    private static final String NAME = "JFreeChart for i-net Crystal-Clear";

    /** Version of Chart-Component */
    private static final String VERSION = "1.0.13.1";

    /** Set once the chart component has been verified */
    private static boolean versionChecked;

    /**
     * The orientation of the plot.
     */
    private String plotOrientation;

    /**
     * The plot.
     */
    private ChartPlot plot;

    /**
     * The main title.
     */
    private ChartTitle headerTitle;

    /**
     * The subtitle.
     */
    private ChartTitle subtitle;

    /**
     * The footnote.
     */
    private ChartTitle footnote;

    /**
     * The legend.
     */
    private Legend legend;

    /**
     * The data context kept while loading the chart
     */
    private transient AttributeContext dataContext;

    /**
    * The persistent colors of all series.
    */
    private HashMap<Comparable, Color> seriesColors;

    /**
     * Counter of this chart
     */
    private int counter;

    /**
     * Liefert einen leeren Crystal-Chart.
     *
     * @param section the section.
     * @param engine the Crystal report engine.
     */
    Chart2( Section section, Engine engine )
    {
        this( DEFAULT_CHART_STYLE, section, engine);
    }

    /**
     * Liefert einen leeren Crystal-Chart mit einem vorgegebenen Charttyp.
     *
     * @param style the chart style.
     * @param section the section.
     * @param engine the Crystal report engine.
     */
    Chart2( ChartStyle style, Section section, Engine engine )
    {
        // 42 is the element type passed to the base class; the meaning of the number is defined
        // there.
        super( 42, engine.reportContext, section );
        if(style == null)
        {
            throw ChartUtils.nullArgument( "style" );
        }

        plotOrientation = PLOT_ORIENTATION_VERTICAL;

        // The plot comes from the style, so the constructor does not need to know the concrete
        // plot class.
        plot = style.getDefaultPlot();
        // The defaults are cloned because the title objects are changed in place later, for
        // example by readProperties and by the auto title refresh.
        headerTitle = DEFAULT_HEADER_TITLE.clone();
        subtitle = DEFAULT_SUBTITLE_TITLE.clone();
        footnote = DEFAULT_FOOTNOTE_TITLE.clone();
        legend = new Legend();
        // A stock or 3D style starts with no legend; every other style keeps the default placement
        // of a new Legend.
        if( style instanceof StockStyle || style instanceof Chart3DStyle )
        {
            //by default stock and 3D charts have no legend
            legend.setLegendPlacement( LegendPlacement.NONE );
        }
    }

    /**
     * Returns the data context that was set while loading this chart.
     * @return the data context
     */
    AttributeContext getDataContext()
    {
        return dataContext;
    }

    /************************************************Anfang Chartfigur-Properties**********************************************/

    /**
     * Holt die Orientierung der Chart
     */
    public String getPlotOrientation()
    {
        return plotOrientation;
    }

    /**
     * Setzt die Orientierung der Chart
     *
     * @param plotOrientation
     */
    public void setPlotOrientation( String plotOrientation )
    {
        if(plotOrientation == null)
        {
            throw ChartUtils.nullArgument( "plotOrientation" );
        }

        // Only the two constant values are accepted; any other string is rejected, so
        // saveProperties can rely on one of them.
        if(!(plotOrientation.equals( PLOT_ORIENTATION_HORIZONTAL ) || plotOrientation.equals( PLOT_ORIENTATION_VERTICAL )))
        {
            throw new IllegalArgumentException( "Wrong plot orientation: " + plotOrientation );
        }

        this.plotOrientation = plotOrientation;
    }

    /**
     * Liefert die Kopfzeile der Chart
     * 
     * @return the header title
     */
    public ChartTitle getHeaderTitle()
    {
        return headerTitle;
    }

    /**
     * Sets the header title
     * 
     * @param headerTitle the header title
     */
    public void setHeaderTitle( ChartTitle headerTitle )
    {
        if(headerTitle == null)
        {
            throw ChartUtils.nullArgument( "headerTitle" );
        }

        this.headerTitle = headerTitle;
    }

    /**
     * Liefert den Untertitel der Chart
     * 
     * @return the subtitle
     */
    public ChartTitle getSubtitle()
    {
        return subtitle;
    }

    /**
     * Sets the subtitle
     * 
     * @param subtitle the subtitle
     */
    public void setSubtitle( ChartTitle subtitle )
    {
        if(subtitle == null)
        {
            throw ChartUtils.nullArgument( "subtitle" );
        }

        this.subtitle = subtitle;
    }

    /**
     * Liefert die Fußnote der Chart
     * 
     * @return the footnote
     */
    public ChartTitle getFootnote()
    {
        return footnote;
    }

    /**
     * Sets the footnote
     * 
     * @param footnote the footnote
     */
    public void setFootnote( ChartTitle footnote )
    {
        if(footnote == null)
        {
            throw ChartUtils.nullArgument( "footnote" );
        }

        this.footnote = footnote;
    }

    /**
     * Liefert die Figur eines AbstractPlot Objektes
     * @return the plot
     */
    public ChartPlot getPlot()
    {
        return plot;
    }

    /**
     * Setzt das AbstractPlot Objekt mit der Figur
     * @param newPlot the plot data
     */
    public void setPlot( ChartPlot newPlot )
    {
        if(newPlot == null)
        {
            throw ChartUtils.nullArgument( "plot" );
        }

        // The plot is assigned before the references are updated, so updateReferences only sees
        // the referenced objects of the new plot; those of the old plot are not unregistered.
        this.plot = newPlot;

        // update references
        updateReferences();
    }

    /**
     * Gets the legend.
     * 
     * @return the legend
     */
    public Legend getLegend()
    {
        return legend;
    }

    /**
     * Sets the legend.
     * 
     * @param newLegend the new legend
     */
    public void setLegend( Legend newLegend )
    {
        if(newLegend == null)
        {
            throw ChartUtils.nullArgument( "legend" );
        }
        this.legend = newLegend;
    }

    /************************************************Ende Chartfigur-Properties**********************************************/

    /************************************************Anfang Zeichnen**********************************************/

    /**
     * Zeichnet anhand eines übergebenen Datasets die JFreeChart.
     *
     */
    void drawWithDatasets( Graphics2D g2, Dataset[] dataset, Rectangle2D b )
    {
        ChartBuilder chartBuilder = null;
        try
        {
            //prepare the chart
            verifyJFreeChart();

            chartBuilder = new ChartBuilder( this );
            // initDatasets is told whether the chart is valid, so an invalid chart still gets a
            // builder and is painted.
            chartBuilder.initDatasets( isValid(), dataset );
        }
        catch( ReportException e )
        {
            // The graphics is disposed on failure and chartBuilder stays null, so paintChart,
            // which would dispose it a second time, is skipped.
            g2.dispose();
            BaseUtils.error( e );
        }

        if(chartBuilder != null)
        {
            // Passing true makes paintChart build the subtitle from group names, because the
            // datasets were supplied from outside.
            paintChart( g2, b, true, chartBuilder );
        }
    }

    /**
     * Zeichnet eine JFreeChart.
     * 
     */
    void draw( Graphics2D g2 ) throws ReportException
    {
        //prepare the chart
        try
        {
            verifyJFreeChart();
        }
        catch( ReportException e )
        {
            // The caller gets the exception, but the graphics is released first because
            // paintChart, which normally disposes it, is never reached.
            g2.dispose();
            throw e;
        }

        // A null bounds makes paintChart derive the drawing area from the element size.
        paintChart( g2, null, false, new ChartBuilder( this ) );

        BaseUtils.logMemory( "JFreeChart end" );

    }

    /** 
    * Draws the chart into the given graphics and disposes it afterwards.
    * 
    * @param g2 the graphics
    * @param b the bounds, or null to use the element bounds
    * @param withDatasets true if the subtitle is created with the group names
    * @param chartbuilder the chart builder
    */
    private void paintChart( Graphics2D g2, Rectangle2D b, boolean withDatasets, ChartBuilder chartbuilder )
    {
        try
        {
            // Auto titles are refreshed only for a valid chart; for an invalid one the titles keep
            // their current text.
            if(isValid())
            {
                if( withDatasets )
                {
                    refreshSubtitleWithGroup();
                }
                else
                {
                    refreshAutoTitles();
                }
            }

            if( b == null )
            {
                // Only AbstractGraphics2D is moved and clipped to the element; other graphics are
                // drawn at the origin without a clip.
                if( g2 instanceof AbstractGraphics2D )
                {
                    // translate to the element position and clip to the element bounds
                    Rectangle2D.Double clipBounds = new Rectangle2D.Double( 0, 0, width / 15d, height / 15d );
                    // The element coordinates are divided by 15, turning twips into points; for
                    // example x = 1440 with zero margin and offset gives a shift of 96.
                    AffineTransform translateTransform = AffineTransform.getTranslateInstance( (x + context.marginLeft + context.offsetLeft) / 15d,
                                                                                               (y + context.marginTop + context.offsetTop) / 15d );
                    Shape clipBoundsTransform = translateTransform.createTransformedShape( clipBounds );
                    AbstractGraphics2D ag = (AbstractGraphics2D)g2;
                    ag.transform( translateTransform );
                    ag.setUserClip( clipBoundsTransform );
                }
                // set new b for 2d drawing
                b = new Rectangle2D.Double(0, 0, width / 15d, height / 15d );
            }
            chartbuilder.draw( g2, b );
        }
        catch( Throwable e )
        {
            String msg = LocalizedMessages.getMsg( "UsingChartFailed" );
            super.getEngine().setErrorMsg( msg );
            BaseUtils.error( msg );
            BaseUtils.error( e );
        }
        finally
        {
            // The graphics is always disposed here, whether drawing succeeded or failed, so
            // callers must not use it afterwards.
            g2.dispose();
            g2 = null;
        }
    }

    /**
     * Is the chart valid
     * 
     * @return true if it is valid
     */
    private boolean isValid()
    {
        // A single plot is valid only if it has a dataset whose verify call returns an empty
        // message for the plot style.
        if(getPlot() instanceof AbstractPlot)
        {
            AbstractPlot plot = (AbstractPlot)getPlot();
            return getPlot().getDataset() != null && getPlot().getDataset().verify( plot.getStyle() ).length() == 0;
        }
        if(getPlot() instanceof CombinedPlot)
        {
            CombinedPlot combinedPlot = (CombinedPlot)getPlot();
            // A combined plot is valid only if every subplot passes the same check; one failing
            // subplot makes the whole chart invalid.
            for( int i = 0; i < combinedPlot.size(); i++ )
            {
                AbstractPlot plot = combinedPlot.getPlot( i );
                BaseDataset dataset = plot.getDataset();
                if(dataset == null || dataset.verify( plot.getStyle() ).length() != 0)
                {
                    return false;
                }
            }
            return true;
        }
        // Any other plot type, including null, is treated as invalid.
        return false;
    }

    /*
     * Aktualisiert die automatisch erzeugten Titel
     */
    public void refreshAutoTitles()
    {
        plot.refreshAutoTitles( this );
        // Versuche den Untertitel zu erzeugen, der sich aus dem Namen der
        // gruppierten Felder zusammensetzt.
        ChartBuilder.setAutoTitle( subtitle, DChartUtilities.getGroupNameSubtitle( this, false ) );
    }

    /**
     * 
     * @see #drawWithDatasets(Graphics2D, Dataset[], Rectangle2D)
     */
    private void refreshSubtitleWithGroup()
    {
        plot.refreshAutoTitles( this );
        // Versuche den Untertitel zu erzeugen, der sich aus dem Namen der
        // gruppierten Felder zusammensetzt.
        ChartBuilder.setAutoTitle( subtitle, DChartUtilities.getGroupNameSubtitle( this, true ) );
    }

    /************************************************Ende Zeichnen**********************************************/

    /************************************************Anfang Datenverknüpfung**********************************************/

    /**
     * Liefert die Ressourcen für die Erzeugung der Chart
     */
    public ResourceBundle getLocalizationResources()
    {
        return getEngine().reportContext.getResourceBundle();
    }

    /**
     * Get the locale of the report.
     * 
     * @return The locale.
     */
    public Locale getLocale()
    {
        return getEngine().reportContext.locale;
    }

    /**
     * Gets the persistent colors of the series, keyed by series key.
     * @return the colors
     */
    HashMap<Comparable, Color> getSeriesColors()
    {
        if( seriesColors == null )
        {
            // The map is created lazily on first access, so this getter never returns null.
            seriesColors = new HashMap<>();
        }
        return seriesColors;
    }

    /**
     * Gets the next counter for this chart.
     * @return the counter
     */
    int nextCounter()
    {
        // Post-increment returns the current value, so the first call gives 0, then 1, and so on.
        return counter++;
    }

    /************************************************Ende Datenverknüpfung**********************************************/

    /************************************************Anfang Referenzierung**********************************************/

    /**
     * Aktualisiert die Referenzen-Liste nach Änderung des Alias einer Quelle
     * 
     * @throws ReportException
     */
    @Override
    void changeAllAliases( String old, String thisAlias, Datasource model ) throws ReportException
    {
        // Only Field and Group entries take part in alias changes; every other referenced object
        // is skipped.
        List referenceFields = getReferencedObject();
        for( int i = 0; i < referenceFields.size(); i++ )
        {
            if(referenceFields.get( i ) instanceof Field)
            {
                ((Field)referenceFields.get( i )).changeAllAliases( old, thisAlias, model );
            }
            else
            if(referenceFields.get( i ) instanceof Group)
            {
                ((Group)referenceFields.get( i )).changeAllAliases( old, thisAlias, model );
            }
        }
    }

    /**
     * Gets all the property formulas of the chart.
     * 
     * @return all formulas fields
     */
    @Override
    public List getPropertyFormulas()
    {
        List propertyFormulas = super.getPropertyFormulas();
        return propertyFormulas;
    }

    /**
     * Remove all references on this element.
     */
    @Override
    public void resetReferences()
    {
        super.resetReferences();

        List referenceFields = getReferencedObject();
        for( int i = 0; i < referenceFields.size(); i++ )
        {
            if(referenceFields.get( i ) instanceof ReferenceHolderContainer)
            {
                ReferenceHolderContainer temp = (ReferenceHolderContainer)referenceFields.get( i );
                // do not remove the references of these type of fields.
                if(!(temp instanceof SummaryField) && !(temp instanceof Group))
                {
                    temp.removeReferenceHolder( this );
                }

                if(temp instanceof ReferenceHolder)
                {
                    ((ReferenceHolder)referenceFields.get( i )).resetReferences();
                }
            }
            if(referenceFields.get( i ) instanceof SpecifiedOrder)
            {
                SpecifiedOrder modFields = (SpecifiedOrder)referenceFields.get( i );
                // The formulas of a specified order are reset here, but setReferences does not set
                // them again.
                for( int j = 0; j < modFields.getCount(); j++ )
                {
                    FormulaField formula = modFields.getFormulaField( j );
                    formula.resetReferences();
                }
            }
        }
    }

    /**
     * Bind all objects with the chart.
     */
    @Override
    public void setReferences()
    {
        super.setReferences();

        List referenceFields = getReferencedObject();
        for( int i = 0; i < referenceFields.size(); i++ )
        {
            if(referenceFields.get( i ) instanceof ReferenceHolderContainer)
            {
                ReferenceHolderContainer temp = (ReferenceHolderContainer)referenceFields.get( i );
                // do not add the references of these type of fields.
                if(!(temp instanceof SummaryField) && !(temp instanceof Group))
                {
                    temp.addReferenceHolder( this );
                }

                if(temp instanceof ReferenceHolder)
                {
                    ((ReferenceHolder)referenceFields.get( i )).setReferences();
                }
            }
        }
    }

    /**
    * If the references has been changed then updates all references in the chart.
    */
    public void updateReferences()
    {
        // Reset must run before set, otherwise this chart would be registered twice as a holder of
        // the same objects.
        resetReferences();
        setReferences();
    }

    /**
     * Get all referenced objects
     *
     * @return a list with all reference objects.
     */
    private List getReferencedObject()
    {
        List list = new ArrayList();
        if(getPlot() != null)
        {
            // The plot's list replaces the empty default, so with no plot an empty list is
            // returned.
            list = getPlot().getReferencedObject();
        }
        return list;
    }

    /************************************************Ende Referenzierung**********************************************/

    /************************************************Anfang Crsytal-Chart-Speicheradministration**********************************************/

    /**
     * Writes the XML for chart properties
     * @param pw PrintWriter
     * @param margin int
     */
    @Override
    void writeXml( PrintWriter pw, int margin )
    {
        String spaces = BaseUtils.getSpaces( margin );
        margin++;

        // The subtype attribute marks the element as the extended chart when it is written.
        pw.print( spaces + "<" + "Element" + XmlWriter.attribute( "type", getTypeAsString() )
                         + XmlWriter.attribute( "subtype", "extended" ) + getExtraAttributes() + ">\n" );
        // The chart properties are written as the first child; parseDOM depends on this order and
        // reads only the first child as chart properties.
        saveProperties( pw, margin );
        writeCommonProperties( pw, margin, DEFAULT_FLAGS );
        writeBorderProperties( pw, margin, DEFAULT_FLAGS );
        writeHyperlinkProperties( pw, margin );
        pw.print( spaces + "<" + "/" + "Element" + ">\n" );
    }

    /**
     * Saves all the properties of the chart
     * 
     * @param pw the writer
     * @param margin the margin
     */
    private void saveProperties( PrintWriter pw, int margin )
    {
        String spaces = BaseUtils.getSpaces( margin );
        margin++;

        StringBuffer sBuff = new StringBuffer();
        // Vertical is the default orientation and is not written; loading without the tag leaves
        // the constructor default.
        if(!plotOrientation.equals( PLOT_ORIENTATION_VERTICAL ))
        {
            ChartXmlUtils.appendValueTag( sBuff, margin, TOKEN_ORIENTATION, getPlotOrientation() );
        }

        // A title equal to its default is omitted, and loading keeps the default clone in that
        // case.
        if(!headerTitle.isEqualToDefault( DEFAULT_HEADER_TITLE ))
        {
            headerTitle.saveProperties( sBuff, "Header", margin );
        }

        if(!footnote.isEqualToDefault( DEFAULT_FOOTNOTE_TITLE ))
        {
            footnote.saveProperties( sBuff, "Footnote", margin );
        }

        if(!subtitle.isEqualToDefault( DEFAULT_SUBTITLE_TITLE ))
        {
            subtitle.saveProperties( sBuff, "Subtitle", margin );
        }

        ChartXmlUtils.writeTag( pw, spaces, "Chart2Properties", null, false );
        if(sBuff.length() > 0)
        {
            pw.print( sBuff.toString() );
        }

        //Legend immer speichern
        legend.saveProperties( pw, margin );

        plot.saveProperties( pw, margin );

        ChartXmlUtils.writeTag( pw, spaces, "Chart2Properties", null, true );
    }

    /************************************************Ende Crsytal-Chart-Speicheradministration**********************************************/

    /************************************************Anfang Crsytal-Chart-Ladeadministration**********************************************/

    /**
     * Load a chart from a buffered reader.
     */
    void loadXml( BufferedReader reader, AttributeContext dc )
    {
        // The data context is stored before parsing, so plot loading can read it through
        // getDataContext.
        dataContext = dc;

        DocumentBuilderFactory factory = BaseUtils.newDocumentBuilderFactory();
        XmlPreprocessor xmlPrepare = new XmlPreprocessor( "Chart2Properties" );
        Document doc = null;
        try
        {
            //Create a new Document by parsing the prepared input
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            // The input is first passed through the preprocessor for the Chart2Properties tag and
            // only then parsed.
            doc = docBuilder.parse( new InputSource( xmlPrepare.prepare( reader ) ) );
        }
        catch( SAXException e )
        {
            BaseUtils.error( "Exception was occurs while parsing chart XML." );
            e.printStackTrace();
            // On a parse or read failure the chart keeps its current properties and nothing is
            // read.
            return;
        }
        catch( IOException e )
        {
            BaseUtils.error( "Exception was occurs while reading chart XML." );
            e.printStackTrace();
            return;
        }
        catch( ParserConfigurationException e )
        {
            BaseUtils.error( "Exception was occurs while parsing chart XML by wrong parser configuration." );
            e.printStackTrace();
            return;
        }

        readChildren( doc.getDocumentElement() );
    }

    /**
     * Reads the XML node for chart properties.
     * 
     * @param node the XML node
     */
    void readChildren( Node node )
    {
        NodeList child = node.getChildNodes();

        for( int i = 0; i < child.getLength(); ++i )
        {
            if(child.item( i ) instanceof org.w3c.dom.Element)
            {
                org.w3c.dom.Element tmp = (org.w3c.dom.Element)child.item( i );

                try
                {
                    if(tmp.getNodeName().equals( TOKEN_ORIENTATION ))
                    {
                        // An unknown orientation value is ignored, so the current orientation
                        // stays unchanged.
                        if(tmp.getAttribute( "value" ).equals( PLOT_ORIENTATION_HORIZONTAL ))
                        {
                            setPlotOrientation( PLOT_ORIENTATION_HORIZONTAL );
                        }
                        else
                        if(tmp.getAttribute( "value" ).equals( PLOT_ORIENTATION_VERTICAL ))
                        {
                            setPlotOrientation( PLOT_ORIENTATION_VERTICAL );
                        }

                    }
                    if(tmp.getNodeName().equals( "Header" ))
                    {
                        getHeaderTitle().readProperties( tmp );
                    }
                    if(tmp.getNodeName().equals( "Subtitle" ))
                    {
                        getSubtitle().readProperties( tmp );
                    }
                    if(tmp.getNodeName().equals( "Footnote" ))
                    {
                        getFootnote().readProperties( tmp );
                    }
                    if(tmp.getNodeName().equals( "Legend" ))
                    {
                        getLegend().readProperties( tmp );
                    }
                    if(tmp.getNodeName().equals( "Plot" ))
                    {
                        String className = tmp.getAttribute( "style" );
                        // A Plot tag without a style is reported and skipped; the remaining tags
                        // are still read.
                        if(className.length() <= 0)
                        {
                            throw new IllegalArgumentException( "Chart style name missing." );
                        }
                        // For the default bar style the current plot is kept and only its
                        // properties are read, without replacing it through setPlot.
                        if( !className.equals( BarPlot.DEFAULT_STYLE.toString() ) )
                        {
                            ChartPlot obj = ChartXmlUtils.getChartStyle( className ).getDefaultPlot();
                            setPlot( obj );
                        }
                        getPlot().readProperties( tmp, this );
                    }
                    if(tmp.getNodeName().equals( "CombinedPlot" ))
                    {
                        CombinedPlot combinedPlot = new CombinedPlot();
                        // The combined plot is set before its properties are read, so
                        // readProperties sees this chart already holding the new plot.
                        setPlot( combinedPlot );

                        combinedPlot.readProperties( tmp, this );
                    }
                }
                catch( IllegalArgumentException iae )
                {
                    BaseUtils.error( "Parsing Chart2 failed!" );
                    BaseUtils.error( iae );
                }
            }
        }
    }

    /**
     * True, as this parser uses XML DOM
     */
    @Override
    public boolean isDOMParser()
    {
        return true;
    }

    @Override
    public void parseDOM( Node node, Map<String, Object> refList ) throws FatalParserException
    {
        Node currentNode = node.getFirstChild();
        // Only the first child is read as chart properties; it is removed afterwards so that any
        // remaining children can be reparsed as plain element XML without seeing it again.
        readChildren( currentNode );
        node.removeChild( currentNode );
        if( node.hasChildNodes() )
        {
            // the remaining child nodes are parsed again as element XML
            reparseNode( node );
        }
    }

    /**
     * Parses a chart node via {@link TransformerFactory}. The resulting string contains the whole chart as
     * xml-string and can be added to the parser.
     * 
     * @param node the DOM node of a Chart element
     */
    private void reparseNode( Node node )
    {
        try
        {
            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transformer = transFactory.newTransformer();
            transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
            transformer.setOutputProperty( OutputKeys.INDENT, "yes" );

            StringWriter buffer = new StringWriter();
            StreamResult result = new StreamResult( buffer );

            DOMSource source = new DOMSource( node );
            transformer.transform( source, result );

            String nodeString = buffer.toString();
            String chartNodeName = ParserTag.Element.name();
            if( chartNodeName.equals( node.getNodeName() ) )
            {
                // Replaces the serialized opening tag, including all its attributes, with a bare
                // start tag of the same name, so the element parser receives the children under a
                // fresh Element tag.
                int index = nodeString.indexOf( ">" );
                if( index > 0 )
                {
                    nodeString = ParserUtils.startTag( chartNodeName ) + nodeString.substring( index + 1 );
                }
            }

            ElementParser parser = new ElementParser();
            // Parses the serialized remainder into this same chart, so common, border and
            // hyperlink properties are applied after the chart properties were read.
            parser.parse( this, ParserTag.Element, nodeString.getBytes() );
        }
        catch( TransformerException | ReportException e )
        {
            BaseUtils.error( "Parsing Chart2 failed!" );
        }
    }

    /**
     * Verifies if the correct version of JFreeChart is used. Otherwise a exception with localized error message is thrown.
     * 
     * @throws ReportException if the module JFreeChart is missing, or the correct version of JFreeChart is not used.
     */
    private static void verifyJFreeChart() throws ReportException
    {
        // The check runs at most once successfully per JVM; after a failure it is repeated on
        // every draw, because the flag is only set at the very end.
        if( versionChecked )
        {
            return;
        }
        try
        {
            // JCommon must be present before the debug block below touches JCommon.INFO; without
            // this check that access would fail with a linkage error instead of a localized report
            // exception.
            BaseUtils.classForName( "org.jfree.JCommon" );
        }
        catch( ClassNotFoundException e )
        {
            // the JCommon of jfreechart library must exist, the jfreechart library depends on it
            // stop draw JFreeChart and throw an exception with localized error message
            Object[] args = new Object[]{ e };
            throw ReportExceptionFactory.createReportException( ErrorCode.JCommonNotFound, args );
        }
        if( BaseUtils.isDebug() )
        {
            // Try to log info about JCommon
            BaseUtils.debug( "JCommon: " + JCommon.INFO.getName() + " " + JCommon.INFO.getVersion() );
        }
        // Finding the open source JFreeChart class only produces a warning; drawing continues with
        // the bundled package.
        try
        {
            // additionally check for the opensource version of jfreechart
            BaseUtils.classForName( "org.jfree.chart.JFreeChart" );
            // the opensource org.jfree.chart.JFreeChart (may be a wrong version) found in the classpath
            BaseUtils.warning( "Original version of JFreeChart found in the classpath, this may cause a problem." );
        }
        catch( ClassNotFoundException e )
        {
            // empty - correct
        }

        try
        {
            // now we have to check that the org.jfree.chart.JFreeChart is in the classpath and has the right version
            BaseUtils.classForName( "org.jfree.chart.JFreeChart" );
        }
        catch( ClassNotFoundException e )
        {
            // The org.jfree.chart.JFreeChart class is not available 
            // stop draw JFreeChart and throw an exception with localized error message
            Object[] args = new Object[]{ e };
            throw ReportExceptionFactory.createReportException( ErrorCode.JFreeChartCCNotFound, args );
        }
        // Both name and version must match exactly; a different bundled build is rejected even if
        // its classes load.
        if( !JFreeChart.INFO.getName().equals( NAME )
            || !JFreeChart.INFO.getVersion().equals( VERSION ) )
        {
            // The org.jfree.chart.JFreeChart class is in a wrong version,
            // stop draw JFreeChart and throw an exception with localized error message
            Object[] args = new Object[]{ JFreeChart.INFO.getName(), JFreeChart.INFO.getVersion(),
                    NAME, VERSION };
            throw ReportExceptionFactory.createReportException( ErrorCode.JFreeChartWrongVersion, args );
        }
        if( BaseUtils.isDebug() )
        {
            // Reached only when every check passed, so the flag below marks a fully verified
            // library.
            BaseUtils.debug( "The inet version of JFreeChart found." );
        }
        // module JFreeChart is correct
        versionChecked = true;
    }

}
