/*
 * Turns the generic document-renderer lifecycle into OpenDocument spreadsheet output by handing
 * the work to three collaborators built in setOutput. An OdsXmlWriter owns the zip package and the
 * XML writing, an OdsRenderer receives the layout calls, and an OdsCapabilities answers font and
 * feature queries through that same XML writer. setOutput must run before the other overrides,
 * because they dereference those fields. User properties, page layout and metadata are copied onto
 * the XML writer, and startDocument and endDocument place the layout writer's output between the
 * XML writer's document start and end.
 */
package com.inet.report.renderer.od.ods;

import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.config.ConfigKey;
import com.inet.report.list.PagesList;
import com.inet.report.renderer.doc.AbstractDocumentRenderer;
import com.inet.report.renderer.doc.CellLayout;
import com.inet.report.renderer.doc.DocumentInfo;
import com.inet.report.renderer.doc.FontMetricsProvider;
import com.inet.report.renderer.doc.LayoutSink;
import com.inet.report.renderer.od.PageBufferStream;

import java.util.Map;
import java.util.Properties;

/**
 * Document renderer which writes the report as an OpenDocument spreadsheet (.ods).
 */
public class OdsDocumentWriter extends AbstractDocumentRenderer
{

    /**
     * The layout writer for the ODS file.
     */
    private OdsRenderer layoutWriter;

    /**
     * The stream used by this renderer for writing output.
     */
    private PageBufferStream renderOutput;

    /**
     * The document handles all writing of the XML code, style attributes etc.
     */
    private OdsXmlWriter odsDocument;

    /**
     * Signals the capabilities of this renderer.
     */
    private OdsCapabilities capabilities;

    /**
     * Constructs an OdsWriter object.
     */
    public OdsDocumentWriter()
    {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOutput( PagesList output ) throws ReportException
    {
        // The superclass sees the output first; the PagesList is then wrapped so the zip package
        // is written into it.
        super.setOutput( output );
        this.renderOutput = new PageBufferStream( output );
        // The order matters: the XML writer is built from the stream, and the layout writer and
        // the capabilities are then given that one instance, so all three share it.
        this.odsDocument = createOdsDocument( this.renderOutput );
        this.layoutWriter = createLayoutWriter( this.odsDocument );
        this.capabilities = new OdsCapabilities( this.odsDocument );
    }

    /**
     * Creates and returns an {@link OdsXmlWriter}.
     * 
     * @param output
     *            The PageBufferStream with the rendering information.
     * @return The {@link OdsXmlWriter}.
     * @throws ReportException
     *             is an error occurs.
     */
    protected OdsXmlWriter createOdsDocument( PageBufferStream output ) throws ReportException
    {
        // Overridable factory; whatever it returns also feeds createLayoutWriter and
        // OdsCapabilities in setOutput.
        return new OdsXmlWriter( output );
    }

    /**
     * Creates and returns an {@link OdsRenderer}.
     * 
     * @param document
     *            The {@link OdsXmlWriter}.
     * @return The {@link OdsRenderer}.
     * @throws ReportException
     *             is an error occurs.
     */
    protected OdsRenderer createLayoutWriter( OdsXmlWriter document ) throws ReportException
    {
        return new OdsRenderer( document );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startDocument() throws ReportException
    {
        super.startDocument();
        // The XML writer starts before the layout writer, so the mimetype and settings entries
        // exist and output is redirected to the temporary file before any layout output is
        // produced.
        this.odsDocument.startDocument();
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "OdsDocumentWriter.startDocument" );
        }

        this.layoutWriter.startDocument();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endDocument() throws ReportException
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "OdsDocumentWriter.endDocument" );
        }

        // This is the reverse of startDocument: the layout writer finishes its content before the
        // XML writer assembles the remaining package parts and closes the zip stream.
        this.layoutWriter.endDocument();
        this.odsDocument.endDocument();

        super.endDocument();
    }

    /**
     * {@inheritDoc}}
     */
    @Override
    public void setUserProperties( Properties props )
    {
        super.setUserProperties( props );
        // The superclass has already received the original value; a null set is replaced by an
        // empty one so that every default below applies.
        if( props == null )
        {
            props = new Properties();
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "OdsDocument.setUserProperties" );
            for( Object element : props.entrySet() )
            {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>)element;
                BaseUtils.debug( entry.getKey() + "=" + entry.getValue() );
            }
        }
        // grouplevel defaults to 0, and non-numeric text makes Integer.parseInt throw
        // NumberFormatException.
        String txt = props.getProperty( "grouplevel", "0" );
        int groupLevel = Integer.parseInt( txt );
        this.odsDocument.setGroupLevel( groupLevel );
        // An explicit celltruncate property wins, and the configured value is used only when it is
        // absent; Boolean.parseBoolean reads any text other than a case-insensitive true as false.
        txt = props.getProperty( "celltruncate" );
        if( txt != null )
        {
            this.odsDocument.setCellTruncate( Boolean.parseBoolean( txt ) );
        }
        else
        {
            this.odsDocument.setCellTruncate( (boolean) cellTruncateConfig.get() );
        }
        txt = props.getProperty( "firstgroupassheets", "false" );
        boolean firstGroupAsSheets = Boolean.parseBoolean( txt );
        this.odsDocument.setFirstGroupAsSheets( firstGroupAsSheets );
        // celldistribution falls back to the configured value, and the text must match a
        // CellLayout constant name exactly, otherwise valueOf throws IllegalArgumentException.
        txt = props.getProperty( "celldistribution", cellDistributionConfig.get() );
        this.odsDocument.setCellDistribution( CellLayout.valueOf( txt ) );
    }
    
    @Override
    public void setPageLayout( int width, int height, boolean landscape, int marginTop, int marginLeft, int marginBottom, int marginRight )
    { 
        // The superclass and the XML writer each keep their own copy of the page size and margins.
        super.setPageLayout( width, height, landscape, marginTop, marginLeft, marginBottom, marginRight );
        this.odsDocument.setPageLayout( width, height, landscape, marginTop, marginLeft, marginBottom, marginRight );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startPage() throws ReportException
    {
        super.startPage();
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "OdsDocumentWriter.startPage" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endPage() throws ReportException
    {
        super.endPage();
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "OdsDocumentWriter.endPage" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LayoutSink getLayout()
    {
        return this.layoutWriter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FontMetricsProvider getCapabilities()
    {
        return this.capabilities;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMetaData( DocumentInfo metaData )
    {
        super.setMetaData( metaData );
        // metaData is dereferenced right away, so it must not be null; each value is copied onto
        // the XML writer.
        this.odsDocument.setThumbnailData( metaData.getThumbnailData() );
        this.odsDocument.setLocale( metaData.getLocale() );
        // The format locale also becomes the locale the XML writer hands to every cell it creates.
        this.odsDocument.setClientLocale( metaData.getFormatLocale() );
        this.odsDocument.setColumnWidths( metaData.getPageNumbers() );
        this.odsDocument.setAuthor( metaData.getAuthor() );
        this.odsDocument.setKeywords( metaData.getKeywords2() );
        this.odsDocument.setComments( metaData.getComments() );
        String title = metaData.getTitle();
        // A missing or empty title becomes Table1, so the XML writer always receives a non-empty
        // title.
        if( title == null || title.isEmpty() )
        {
            title = "Table1";
        }
        this.odsDocument.setTitle( title );
        this.odsDocument.setSubject( metaData.getSubject() );
        this.odsDocument.setModificationDate( metaData.getCreationDate() );
        this.odsDocument.setCreationDate( metaData.getModificationDate() );
    }

    @Override
    public void clean()
    {
        // odsDocument stays null until setOutput has run; the check lets clean be called before
        // that without failing.
        if( this.odsDocument != null )
        {
            this.odsDocument.clean();
        }
    }

    /**
     * The config value of the cell distribution.
     */
    private static final com.inet.config.ConfigValue<String>  cellDistributionConfig = new com.inet.config.ConfigValue<String>( ConfigKey.XLS_CELLDISTRIBUTION );

    /**
     * Config fallback for celltruncate, read by setUserProperties only when the property is
     * absent; cellDistributionConfig plays the same role for celldistribution.
     */
    private static final com.inet.config.ConfigValue<Boolean> cellTruncateConfig     = new com.inet.config.ConfigValue<Boolean>( ConfigKey.XLS_CELLTRUNCATE );
}
