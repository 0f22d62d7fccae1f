/*
 * Supplies a report viewer with pages, page counts, group trees, fonts and export chunks, all read
 * from the shared report cache. Report properties come from a parsed location string or from a
 * copied Properties set, and each request builds a cache key from them before waiting up to 600000
 * ms for the result. The export flow is stateful. getExportChunkCount must run first, because it
 * sets exportProps, the key and the starting chunkIndex. getNextExportChunk then returns one chunk
 * per call. getFontData reuses whichever key was built last.
 */
package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.cache.Cache;
import com.inet.report.cache.EngineFactory;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.PageOutOfRangeException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.java.FontBlockMarkers;
import com.inet.report.svg.SvgWriter;
import com.inet.report.util.ViewerResources;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;
import com.inet.viewer.ViewerUtils;
import com.inet.viewer.archive.search.SearchHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Implementation of RenderData which is based on the ReportCache It manages the
 * keys to the ReportCache.
 */
@PublicApi
public class CacheRenderData implements RenderData
{

    /**
     * Fetched once per instance. Every key, page, count and timeout call goes through this cache.
     */
    private final Cache cache;

    /**
     * Final, but cleared and refilled by setReportLocation. getProperties hands out this same
     * object, so outside changes affect every later key.
     */
    private final Properties reportProps = new Properties();

    private final PropertiesChecker checker;

    private final Object req;

    /**
     * Replaced by getExportChunkCount with reportProps merged with the caller's properties.
     * getNextExportChunk reads export_fmt and file from it.
     */
    private Properties exportProps = new Properties();

    private String reportTitle;

    /**
     * Stays null when the Properties constructor was used; getCopy depends on that.
     */
    private String url;

    /**
     * Overwritten by prepareKey, getExportChunkCount and resetServerCacheTimeout. It is null until
     * one of them succeeds.
     */
    private ReportCacheKey key;

    /**
     * Next export chunk to produce. getExportChunkCount resets it to 0 for svg, -1 for htm formats
     * and 1 otherwise.
     */
    private int chunkIndex = 1;

    private boolean promptOnRefresh = false;

    /**
     * Erzeugt ein RenderData Objekt, welches die gerenderten Daten im
     * inetReport Cache ablegt und die Anzahl der Seiten, etc. liefern kann.
     *
     * @param srcString
     *            ein beliebiger Sring, welcher den Report identifiziert
     * @param checker
     *            PropertiesChecker
     * @param request
     *            Request
     */
    public CacheRenderData( String srcString, PropertiesChecker checker, Object request )
    {
        this.cache = Cache.getCache();
        setReportLocation( srcString );
        this.checker = checker;
        this.req = request;
    }

    /**
     * Erzeugt ein RenderData Objekt, welches die gerenderten Daten im
     * inetReport Cache ablegt und die Anzahl der Seiten, etc. liefern kann.
     *
     * @param reportProps
     *            report properties
     * @param checker
     *            PropertiesChecker
     * @param request
     *            Request
     */
    public CacheRenderData( Properties reportProps, PropertiesChecker checker, Object request )
    {
        this.cache = Cache.getCache();
        // Entries are copied, so later changes to the caller's Properties are not seen here, and
        // url stays null.
        this.reportProps.putAll( reportProps );
        this.checker = checker;
        this.req = request;
    }

    @Override
    public void setReportTitle( String title )
    {
        reportTitle = title;
    }

    @Override
    public String getReportTitle()
    {
        return reportTitle;
    }

    @Override
    public void setReportLocation( String srcString )
    {
        reportProps.clear();
        EngineSupport.parseProperties( srcString, reportProps, false );
        try
        {
            // A decode failure is only logged; reportProps keeps the values as parsed.
            ReportKeyFactory.decodeProps( reportProps );
        }
        catch( Throwable th )
        {
            BaseUtils.error( "cannot decode props " + th );
        }
        url = srcString;
    }

    @Override
    public String getReportLocation()
    {
        return url;
    }

    private void prepareKey() throws ViewerException
    {
        // Written into reportProps itself, so export_fmt=java persists and shows up in
        // getProperties and in every later key.
        reportProps.put( "export_fmt", "java" );

        try
        {
            key = getKey( reportProps );
        }
        catch( ReportException e )
        {
            ViewerUtils.printStackTrace( e );
            throw new ViewerException( "Problem while creating key... ", e );
        }
    }

    /**
     * Protected so a subclass can change how keys are built; every key except the one in
     * resetServerCacheTimeout comes from here.
     */
    protected ReportCacheKey getKey( Properties properties ) throws ReportException
    {
        return cache.getKey( properties, checker, getEngineFactory(), req );
    }

    @Override
    public byte[] getPageData( int page ) throws ViewerException
    {
        prepareKey();
        try
        {
            // Waits at most 600000 ms (ten minutes). A page past the end yields null instead of an
            // exception.
            return cache.getPageAndWait( key, page, 600000 );
        }
        catch( PageOutOfRangeException pEx )
        {
            return null;
        }
        catch( ReportException e )
        {
            throw ViewerException.createViewerException( e );
        }
    }

    @Override
    public int getPageCount() throws ViewerException
    {
        prepareKey();
        try
        {
            // Any failure, including a timeout, is wrapped in a ViewerException.
            return cache.getPageCountAndWait( key, 600000 );
        }
        catch( Exception e )
        {
            throw new ViewerException( "problem with getting page count", e );
        }
    }

    @Override
    public boolean isPageLimitExceeded()
    {
        prepareKey();
        try
        {
            return cache.isPageLimitExceeded( key );
        }
        catch( Exception e )
        {
            throw new ViewerException( "problem with getting page count", e );
        }
    }

    @Override
    public byte[] getNextExportChunk() throws ViewerException
    {
        try
        {
            String exportFormat = exportProps.getProperty( "export_fmt" );
            // export_fmt must be present in exportProps, which means getExportChunkCount has to
            // run first.
            if( exportFormat.equals( "svg" ) )
            {
                if( chunkIndex == 0 )
                {
                    chunkIndex++;
                    String title = exportProps.getProperty( "file" );
                    // Keeps the name between the last "/" and the last ".". For example,
                    // "out/report.svg" gives the title "report".
                    title = title.substring( title.lastIndexOf( "/" ) + 1, title.lastIndexOf( "." ) );
                    return SvgWriter.buildViewerPage( -1, true, title, SvgWriter.readAutoRefreshSeconds( exportProps ) );
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Page n is wrapped as the entry "n.svg". With chunkIndex 1 the entry is "1.svg",
                // and chunkIndex becomes 2.
                ViewerResources.writeEntry( out, chunkIndex + ".svg", cache.getPageAndWait( key, chunkIndex++, 600000 ) );
                return out.toByteArray();
            }
            else if( chunkIndex >= 0 )
            {
                return cache.getPageAndWait( key, chunkIndex++, 600000 );
            }
            else
            {
                // Only reached with chunkIndex -1. A non-htm format falls through and returns null
                // for this call.
                chunkIndex++;
                if( exportFormat.startsWith( "htm" ) )
                {
                    String id = exportProps.getProperty( "file" );
                    id = id.substring( id.lastIndexOf( "/" ) + 1 );
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ViewerResources.writeEntry( out, id, ViewerResources.getViewerPage() );
                    return out.toByteArray();
                }
            }

        }
        catch( PageOutOfRangeException pEx )
        {
            // Every listed failure is logged and the method returns null rather than throwing.
            BaseUtils.error( "Chunk " + chunkIndex + " out of range..." );
            BaseUtils.printStackTrace( pEx );
        }
        catch( KeyNotFoundException knEx )
        {
            BaseUtils.printStackTrace( knEx );
        }
        catch( ReportException rEx )
        {
            BaseUtils.printStackTrace( rEx );
        }
        catch( IOException e )
        {
            BaseUtils.printStackTrace( e );
        }
        return null;
    }

    @Override
    public int getExportChunkCount( Properties colReportProps ) throws ViewerException
    {
        // This key is built from the merged export properties, without the export_fmt=java that
        // prepareKey forces.
        exportProps = EngineSupport.mergeProperties( reportProps, colReportProps );

        try
        {
            key = getKey( exportProps );
        }
        catch( ReportException e )
        {
            ViewerUtils.printStackTrace( e );
            throw new ViewerException( "Problem while creating key... ", e );
        }

        try
        {
            String exportFormat = exportProps.getProperty( "export_fmt" );
            int pageCount = -1;
            if( exportFormat.equals( "svg" ) )
            {
                chunkIndex = 0;
                // One extra chunk for the viewer page at index 0. For example, 5 pages give 6
                // chunks, numbered 0 to 5.
                pageCount = cache.getPageCountAndWait( key, 600000 ) + 1;
            }
            else if( exportFormat.startsWith( "htm" ) )
            {
                chunkIndex = -1;
                // Two extra chunks: the viewer page at -1 plus indices 0 through 5. For example, 5
                // pages give 7 chunks.
                pageCount = cache.getPageCountAndWait( key, 600000 ) + 2;
            }
            else
            {
                chunkIndex = 1;
                pageCount = cache.getPageCountAndWait( key, 600000 );
            }

            // A failure the cache recorded for this key is thrown instead of returning a count.
            Throwable cause = cache.getFailureCause( key );
            if( cause != null )
            {
                throw ViewerException.createViewerException( cause );
            }
            return pageCount;
        }
        catch( KeyNotFoundException kEx )
        {
            ViewerUtils.printStackTrace( kEx );
        }
        catch( ReportException rEx )
        {
            ViewerUtils.printStackTrace( rEx );
        }
        // -1 signals that the key was not found or a report error occurred; both are only logged.
        return -1;
    }

    /**
     * Returns the factory used to create report engines.
     * 
     * @return the Factory with which a ReportEngine is created
     */
    protected EngineFactory getEngineFactory()
    {
        return Cache.getEngineFactory();
    }

    @Override
    public byte[] getGroupTree() throws ViewerException
    {
        prepareKey();
        try
        {
            // Uses the same ten-minute wait. A lookup or report error is logged and gives null.
            return cache.getGroupTreeAndWait( key, -1, 3, 600000 );
        }
        catch( KeyNotFoundException kEx )
        {
            ViewerUtils.printStackTrace( kEx );
        }
        catch( ReportException rEx )
        {
            ViewerUtils.printStackTrace( rEx );
        }
        return null;
    }

    @Override
    public byte[] refreshPageData( int page ) throws ViewerException
    {
        if( promptOnRefresh )
        {
            // Removed again after this page, so later page requests do not carry it.
            reportProps.put( "promptonrefresh", "1" );
        }
        try
        {
            // This page request carries promptonrefresh only when the flag is set.
            return getPageData( page );
        }
        finally
        {
            // Inside finally, so the property is removed even when getPageData throws.
            if( promptOnRefresh )
            {
                reportProps.remove( "promptonrefresh" );
            }
        }
    }

    @Override
    public void setReportProperty( String property, String value )
    {
        // A null value removes the entry, because Properties, being a Hashtable, rejects null
        // values.
        if( value == null )
        {
            reportProps.remove( property );
        }
        else
        {
            reportProps.setProperty( property, value );
        }
    }

    @Override
    public String getReportProperty( String s )
    {
        return reportProps.getProperty( s );
    }

    @Override
    public Properties getProperties()
    {
        // Returns the live object, not a copy.
        return reportProps;
    }

    @Override
    public void setPromptOnRefresh( boolean b )
    {
        promptOnRefresh = b;
    }

    @Override
    public boolean isPromptOnRefresh()
    {
        return promptOnRefresh;
    }

    @Override
    public RenderData getCopy()
    {
        // The copy reparses only the location string, so properties set afterwards are not
        // carried over. Without a location (Properties constructor) the current properties are copied.
        if( url == null )
        {
            // Without a location, the current properties are copied through the Properties
            // constructor.
            return new CacheRenderData( reportProps, checker, req );
        }
        return new CacheRenderData( url, checker, req );
    }

    @Override
    public void stop()
    {
    }

    @Override
    public byte[] search( String str, int pageIndex, int searchMode )
    {
        try
        {
            // The handler reads data back through this instance. A ViewerException becomes error
            // data built with reportProps instead of being thrown.
            SearchHandler sh = new SearchHandler( this );
            return sh.search( str, pageIndex, searchMode );
        }
        catch( ViewerException e )
        {
            return FontBlockMarkers.getErrorData( e, reportProps );
        }
    }

    @Override
    public byte[] getFontData( int fontId )
    {
        try
        {
            // Font ids are passed as negative page numbers, so fontId 3 requests page -3. No
            // prepareKey runs, so the key from the last request is used.
            return cache.getPageAndWait( key, -fontId, 600000 );
        }
        catch( PageOutOfRangeException pEx )
        {
            return null;
        }
        catch( ReportException e )
        {
            throw ViewerException.createViewerException( e );
        }
    }

    @Override
    public void resetServerCacheTimeout()
    {
        // createKey works on a clone, so reportProps itself is not handed to it.
        Properties createProps = (Properties)reportProps.clone();
        try
        {
            // Built with createKey rather than getKey, so no engine factory is supplied.
            key = cache.createKey( createProps, checker, req );
        }
        catch( ReportException e )
        {
            ViewerUtils.printStackTrace( e );
            throw new ViewerException( "Problem while creating key... ", e );
        }

        // If the entry has already been evicted, the error is thrown and the timeout is not reset.
        if( !cache.exists( key ) )
        {
            throw new ViewerException( "report is no longer in the cache. You should not see this error." );
        }

        cache.resetCacheTimeout( key );
    }
}
