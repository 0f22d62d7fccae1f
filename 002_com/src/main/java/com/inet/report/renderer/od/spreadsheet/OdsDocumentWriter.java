/*
 * Drives the export of a report to an OpenDocument spreadsheet package. setOutput must run first:
 * it wraps the page store in a stream and builds the package writer, the spreadsheet renderer on
 * top of it, and the capabilities that use the renderer as value formatter. Lifecycle calls, user
 * properties, page layout and metadata are then forwarded to the package writer, which owns the
 * zip output, the style caches and the meta information.
 */
package com.inet.report.renderer.od.spreadsheet;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.config.ConfigValue;
import com.inet.report.config.structure.model.ConfigKey;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Creates an open document spreadsheet file.
 */
public class OdsDocumentWriter extends com.inet.report.renderer.doc.BaseDocumentWriter
{

    /**
     * Serves both as the layout returned by getLayout and as the value formatter of the
     * capabilities.
     */
    private SpreadsheetRenderer layoutWriter;

    private com.inet.report.renderer.od.PageStoreOutputStream outputStream;

    private PackageWriter packageWriter;

    private OdsCapabilities capabilities;

    /**
     * Settings parameter for cell distribution
     */
    private static final ConfigValue<String> cellDistributionSetting = new ConfigValue<>( ConfigKey.XLS_CELLDISTRIBUTION );

    /**
     * Settings parameter for cell truncate
     */
    private static final ConfigValue<Boolean> cellTruncateSetting = new ConfigValue<>( ConfigKey.XLS_CELLTRUNCATE );

    @Override
    public void setOutput( com.inet.report.list.PageStore output ) throws ReportException
    {
        super.setOutput( output );

        // Order matters: the package writer needs the stream, and the renderer and capabilities
        // both need the package writer.
        outputStream = new com.inet.report.renderer.od.PageStoreOutputStream( output );
        packageWriter = createPackageWriter( outputStream );
        layoutWriter = createLayoutWriter( packageWriter );
        capabilities = new OdsCapabilities( packageWriter );
        capabilities.setValueFormatter( layoutWriter );
    }

    protected PackageWriter createPackageWriter( com.inet.report.renderer.od.PageStoreOutputStream output ) throws ReportException
    {
        return new PackageWriter( output );
    }

    protected SpreadsheetRenderer createLayoutWriter( PackageWriter packageWriter ) throws ReportException
    {
        return new SpreadsheetRenderer( packageWriter );
    }

    @Override
    public void startDocument() throws ReportException
    {
        super.startDocument();

        // The package writer goes first: it writes the mimetype and settings entries and switches
        // XML output to a temporary content buffer, which the renderer then writes into.
        packageWriter.startDocument();
        if( BaseUtils.isDebug() )
            BaseUtils.debug( "OdsDocumentWriter.startDocument" );
        layoutWriter.startDocument();
    }

    @Override
    public void endDocument() throws ReportException
    {
        if( BaseUtils.isDebug() )
            BaseUtils.debug( "OdsDocumentWriter.endDocument" );
        // Reverse order: the renderer finishes first, then the package writer closes the content
        // body, writes the content, styles, meta, thumbnail and manifest entries, and closes the
        // zip.
        layoutWriter.endDocument();
        packageWriter.endDocument();

        super.endDocument();
    }

    @Override
    public void setUserProperties( Properties userProps )
    {
        super.setUserProperties( userProps );
        // With null properties, none of the export options below are applied to the package
        // writer.
        if( userProps == null )
        {
            // nothing to do
            return;
        }

        // Print the user properties.
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "OdsDocument.setUserProperties" );
            for( Iterator<?> it = userProps.entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry<?, ?> e = (Map.Entry)it.next();
                BaseUtils.debug( e.getKey() + "=" + e.getValue() );
            }
        }

        // Export-Option: Chart as Image
        String exportgraphicsasimages = userProps.getProperty( "exportGraphicsAsImages" );
        if( exportgraphicsasimages != null )
        {
            boolean exporting = Boolean.valueOf( exportgraphicsasimages );
            layoutWriter.setGraphicsDisabled( exporting );
        }

        // group level
        int groupLevel = Integer.parseInt( userProps.getProperty( "grouplevel", "0" ) );
        // Defaults to 0 when absent; a non-numeric grouplevel makes parseInt throw
        // NumberFormatException, and the options after it are then not applied.
        packageWriter.setGroupLevel( groupLevel );

        // shorten cell
        String cellTruncate = userProps.getProperty( "celltruncate" );
        // An explicit celltruncate property takes precedence over the configured cell-truncate
        // setting.
        if( cellTruncate != null )
        {
            packageWriter.setCellTruncate( Boolean.parseBoolean( cellTruncate ) );
        }
        else
        {
            packageWriter.setCellTruncate( cellTruncateSetting.get() ); // default value
        }

        // 1st group shall get a separate sheets
        boolean firstGroupAsSheets = Boolean.parseBoolean( userProps.getProperty( "firstgroupassheets", "false" ) );
        packageWriter.setFirstGroupAsSheets( firstGroupAsSheets );

        // The name must match a CellLayout constant exactly, otherwise valueOf throws
        // IllegalArgumentException; the configured default is parsed the same way.
        if( userProps.getProperty( "celldistribution" ) != null )
        {
            packageWriter.setCellDistribution( com.inet.report.renderer.doc.CellLayout.valueOf( userProps.getProperty( "celldistribution" ) ) );
        }
        else
        {
            packageWriter.setCellDistribution( com.inet.report.renderer.doc.CellLayout.valueOf( cellDistributionSetting.get() ) );
        }
    }

    @Override
    public void setPageLayout( int pageWidth, int pageHeight, boolean landscape, int marginTop, int marginLeft, int marginBottom, int marginRight )
    {
        super.setPageLayout( pageWidth, pageHeight, landscape, marginTop, marginLeft, marginBottom, marginRight );
        packageWriter.setPageLayout( pageWidth, pageHeight, landscape, marginTop, marginLeft, marginBottom, marginRight );
    }

    @Override
    public void startPage() throws ReportException
    {
        super.startPage();
        if( BaseUtils.isDebug() )
            BaseUtils.debug( "OdsDocumentWriter.startPage" );
    }

    @Override
    public void endPage() throws ReportException
    {
        super.endPage();
        if( BaseUtils.isDebug() )
            BaseUtils.debug( "OdsDocumentWriter.endPage" );
    }

    @Override
    public com.inet.report.renderer.doc.RenderBase getLayout()
    {
        return layoutWriter;
    }

    @Override
    public com.inet.report.renderer.doc.FontMetricsSource getCapabilities()
    {
        return capabilities;
    }

    @Override
    public void setMetaData( com.inet.report.renderer.doc.DocumentMetaData dmd )
    {
        super.setMetaData( dmd );
        // setClientLocale also caches a default cell format for that locale and makes it the
        // package writer's default; layouts created afterwards get the client locale.
        packageWriter.setThumbnailData( dmd.getThumbnailData() );
        packageWriter.setHeaderLocale( dmd.getLocale() );
        packageWriter.setClientLocale( dmd.getPrintLocale() );
        packageWriter.setColumnWidths( dmd.getPageSizes() );

        // From here, we have all the other stuff into META.XML...
        packageWriter.setAuthor( dmd.getAuthor() );
        packageWriter.setKeywords( dmd.getKeywords2() );
        packageWriter.setComments( dmd.getComments() );

        // A missing or empty title falls back to Table1.
        String title = dmd.getTitle();
        if( title == null || title.isEmpty() )
            title = "Table1";
        packageWriter.setTitle( title );
        packageWriter.setSubject( dmd.getSubject() );
        // The modification date goes to the meta writer's creation date. The report's creation
        // date is kept by the package writer as the time for zip entries; while it is null, the
        // current time is used.
        packageWriter.setPublishDate( dmd.getModificationDate() );
        packageWriter.setCreationDate( dmd.getCreationDate() );
    }

    @Override
    public void clean()
    {
        // Null until setOutput has run; otherwise the package writer closes and deletes its
        // temporary content file.
        if( packageWriter != null )
        {
            packageWriter.clean();
        }
    }

}
