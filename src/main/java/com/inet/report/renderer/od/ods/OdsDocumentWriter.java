/*
 * Adapts the generic document-writer lifecycle to an OpenDocument spreadsheet. setOutput wraps the
 * page list in a stream and then builds the OdsDocument, the styled layout over it and the
 * capabilities object, in that order, so every later call needs setOutput to have run first.
 * startDocument and endDocument forward to the document and the layout in mirrored order. User
 * properties and metadata are copied onto the document, with configuration values as the fallback
 * for cell truncation and cell distribution.
 */
package com.inet.report.renderer.od.ods;

import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.config.ConfigKey;
import com.inet.report.list.PagesList;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.report.renderer.od.PagesListOutputStream;

import java.util.Map;
import java.util.Properties;

 /**
 * Document writer for Open Document Spreadsheet.
 */
public class OdsDocumentWriter extends AbstractDocumentWriter
{

    /**
     * Created in setOutput; getLayout returns null until then.
     */
    private OdStyledLayout                      layout;

    /**
     * Stream over the report's page list that the document writes its output into.
     */
    private PagesListOutputStream               pagesList;

    /**
     * Shared target of almost every call here; the layout and the capabilities both hold this same
     * instance.
     */
    private OdsDocument                         document;

    private OdsDocumentWriterCapabilities       writerCapabilities;

    /**
     * Fallback used when no "celldistribution" user property is given; the value goes through
     * CellDistribution.valueOf, so it must be the exact name of an enum constant.
     */
    private static final ConfigValue<String>    CELLDISTRIBUTION     = new ConfigValue<String>(ConfigKey.XLS_CELLDISTRIBUTION);

    /**
     * Fallback used when no "celltruncate" user property is given.
     */
    private static final ConfigValue<Boolean>   CELLTRUNCATE         = new ConfigValue<Boolean>(ConfigKey.XLS_CELLTRUNCATE);

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOutput( PagesList output ) throws ReportException
    {
        super.setOutput( output );
        pagesList = new PagesListOutputStream( output );

        // The document must exist first because the layout and the capabilities are both built on
        // it.
        document = createOdsDocument( pagesList );
        layout = createOdsStyledLayout( document );
        writerCapabilities = new OdsDocumentWriterCapabilities( document );
    }

    /**
     * Creates the spreadsheet document that writes to the given stream.
     * 
     * @param pagesList the target stream
     * @return the new document
     * @throws ReportException if the document can't be created
     */
    protected OdsDocument createOdsDocument( PagesListOutputStream pagesList ) throws ReportException
    {
        return new OdsDocument( pagesList );
    }

    /**
     * Creates the layout for the given document.
     * 
     * @param document the spreadsheet document
     * @return the new layout
     * @throws ReportException if the layout can't be created
     */
    protected OdStyledLayout createOdsStyledLayout( OdsDocument document ) throws ReportException
    {
        return new OdStyledLayout( document );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startDocument() throws ReportException
    {
        super.startDocument();
        // The document is started before the layout, so the layout can rely on an open document;
        // endDocument undoes this in reverse.
        document.startDocument();
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "OdsDocumentWriter.startDocument" );
        }
        layout.startDocument();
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
        // The layout ends first, then the document, then the base class: the exact reverse of
        // startDocument.
        layout.endDocument();
        document.endDocument();
        super.endDocument();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserProperties( Properties properties )
    {
        super.setUserProperties( properties );
        // With null properties the method returns right after the base call, so none of the
        // settings below are made, not even the configuration defaults.
        if( properties == null )
        {
            return;
        }

        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "OdsDocument.setUserProperties" );
            for( Map.Entry<Object, Object> entry : properties.entrySet() )
            {
                BaseUtils.debug( entry.getKey() + "=" + entry.getValue() );
            }
        }

        // A missing value means level 0; a non-numeric value makes parseInt throw
        // NumberFormatException.
        int groupLevel = Integer.parseInt( properties.getProperty( "grouplevel", "0" ) );
        document.setGroupLevel( groupLevel );

        String cellTruncate = properties.getProperty( "celltruncate" );
        if( cellTruncate != null )
        {
            // parseBoolean gives true only for "true" in any case, so a value such as "yes" turns
            // truncation off.
            document.setCellTruncate( Boolean.parseBoolean( cellTruncate ) );
        }
        else
        {
            // default from config
            document.setCellTruncate( CELLTRUNCATE.get() );
        }

        boolean firstGroupAsSheets = Boolean.parseBoolean( properties.getProperty( "firstgroupassheets", "false" ) );
        document.setFirstGroupAsSheets( firstGroupAsSheets );

        if( properties.getProperty( "celldistribution" ) != null )
        {
            // valueOf is case-sensitive and throws IllegalArgumentException for any name that is
            // not a constant.
            CellDistribution dist = CellDistribution.valueOf( properties.getProperty( "celldistribution" ) );
            document.setCellDistribution( dist );
        }
        else
        {
            // default from config
            CellDistribution cellDistribution = CellDistribution.valueOf( CELLDISTRIBUTION.get() );
            document.setCellDistribution( cellDistribution );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageLayout( int width, int height, boolean landScape, int top, int right, int bottom, int left )
    {
        super.setPageLayout( width, height, landScape, top, right, bottom, left );
        // The base class is updated first, then the same margins and orientation are handed on
        // unchanged.
        document.setPageLayout( width, height, landScape, top, right, bottom, left );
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
    public Layout getLayout()
    {
        return layout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WriterCapabilities getCapabilities()
    {
        return writerCapabilities;
    }

    @Override
    public void setMetaData( DocumentMetaData metaData )
    {
        // metaData is dereferenced right away, so it must not be null.
        super.setMetaData( metaData );
        document.setThumbnailData( metaData.getThumbnailData() );
        document.setResourceLocale( metaData.getResourceLocale() );
        document.setClientLocale( metaData.getClientLocale() );
        document.setColumnWidths( metaData.getColumnWidths() );

        document.setAuthor( metaData.getAuthor() );
        document.setKeywords( metaData.getKeyWords() );
        document.setComments( metaData.getComments() );
        String title = metaData.getTitle();
        // A null or empty title becomes "Table1"; for example, a report with title "" gets a
        // document titled "Table1".
        if( title == null || title.isEmpty() )
        {
            title = "Table1";
        }
        document.setTitle( title );
        document.setSubject( metaData.getSubject() );
        document.setCreationTime( metaData.getCreationTime() );
        document.setPrintTime( metaData.getPrintTime() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clean()
    {
        // Guards against clean being called before setOutput has created the document.
        if( document != null )
        {
            document.clean();
        }
    }
}
