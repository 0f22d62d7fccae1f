/*
 * Serves viewer requests for one report from the shared report cache. Report properties, either
 * parsed from a location or copied from given properties, are turned into a cache key together
 * with the properties checker and the HTTP request. Page, page count and group tree requests
 * rebuild that key first, then block on the cache for up to 10 minutes. Export takes two steps:
 * getExportChunkCount builds the key from the merged export properties and sets the chunk cursor,
 * and each getNextExportChunk call then returns the next chunk. getFontData and the export methods
 * reuse whatever key was built last.
 */
package com.inet.report;

import com.inet.report.cache.Cache;
import com.inet.report.cache.EngineFactory;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.PageOutOfRangeException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.svg.SVGUtils;
import com.inet.report.util.RenderDataUtils;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;
import com.inet.viewer.ViewerUtils;
import com.inet.viewer.archive.search.SearchHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * RenderData implementation that fetches the report data from the report cache.
 */
public class CacheRenderData implements RenderData {

    private final Cache cache;
    /**
     * The viewer's properties. getProperties hands out this live object, so outside changes affect
     * the next key.
     */
    private final Properties reportProperties = new Properties();
    private final PropertiesChecker checker;
    private final Object httpRequest;
    private Properties exportProperties = new Properties();
    private String title;
    private String url;
    private ReportCacheKey key;
    /**
     * Export cursor: the page number of the next chunk, or 0 (SVG) or -1 (HTML) for the viewer
     * file that comes before the pages.
     */
    private int chunkCount = 1;
    private boolean promptOnRefresh;

    /**
     * Creates a CacheRenderData for this report location.
     *
     * @param reportfile
     *            the location of the report including its parameters
     */
    public CacheRenderData( String reportfile, PropertiesChecker checker, Object httpRequest )
    {
        this.cache = Cache.getCache();
        // setReportLocation runs before checker is assigned; it does not use checker.
        setReportLocation( reportfile );
        this.checker = checker;
        this.httpRequest = httpRequest;
    }


    /**
     * Creates a CacheRenderData using the given report properties.
     *
     * @param props
     *            the report properties
     */
    public CacheRenderData( Properties props, PropertiesChecker checker, Object httpRequest )
    {
        this.cache = Cache.getCache();
        reportProperties.putAll( props );
        this.checker = checker;
        this.httpRequest = httpRequest;
    }


    public void setReportTitle( String title )
    {
        this.title = title;
    }


    public String getReportTitle()
    {
        return title;
    }


    public void setReportLocation( String location )
    {
        reportProperties.clear();
        // Parses the location's parameters into the properties. A decode failure is only logged
        // and leaves the parsed values in place.
        Utils.saveParams( location, reportProperties, false );
        try
        {
            ReportKeyFactory.decodeProps( reportProperties );
        }
        catch( Throwable t )
        {
            BaseUtils.error( "cannot decode props " + t );
        }
        this.url = location;
    }


    public String getReportLocation()
    {
        return url;
    }


    private void initProps() throws ViewerException
    {
        // Forces the java format on every call, so a key built here always addresses the viewer
        // rendering, whatever export_fmt held before.
        reportProperties.put( "export_fmt", "java" );
        try
        {
            key = getKey( reportProperties );
        }
        catch( ReportException e )
        {
            ViewerUtils.printStackTrace( e );
            throw new ViewerException( "Problem while creating key... ", e );
        }
    }


    /**
     * Generates the report key from the given properties
     *
     * @param props
     *            the properties of on report
     * @return the report key of this report
     * @throws ReportException
     *             if the key cannot be created
     */
    protected ReportCacheKey getKey( Properties props ) throws ReportException
    {
        return cache.getKey( props, checker, getEngineFactory(), httpRequest );
    }


    /**
     * get the data for the given page
     *
     * @return the data for the given page
     * @throws ViewerException
     *             if an error occurs.
     */
    public byte[] getPageData( int page ) throws ViewerException
    {
        initProps();
        try
        {
            // 10 * 60 * 1000 ms is a 10 minute wait. An out-of-range page gives null rather than
            // an error.
            return cache.getPageAndWait( key, page, 10 * 60 * 1000 );
        }
        catch( PageOutOfRangeException e )
        {
            return null;
        }
        catch( ReportException e )
        {
            throw ViewerException.createViewerException( e );
        }
    }


    public int getPageCount() throws ViewerException
    {
        initProps();
        try
        {
            return cache.getPageCountAndWait( key, 10 * 60 * 1000 );
        }
        catch (Exception e)
        {
            throw new ViewerException( "problem with getting page count", e );
        }
    }


    public boolean isPageLimitExceeded()
    {
        initProps();
        try
        {
            // Exceptions here are rethrown as ViewerException, which this method does not declare,
            // so that exception type is unchecked.
            return cache.isPageLimitExceeded( key );
        }
        catch( Exception e )
        {
            throw new ViewerException( "problem with getting page count", e );
        }
    }


    // AWT:ignore start
    public byte[] getNextExportChunk() throws ViewerException
    {
        try
        {
            // For SVG, chunk 0 is the viewer package and chunks 1 to n are pages. For HTML, the
            // cursor starts at -1: the first call returns the viewer file, then pages follow from
            // 0 on. For any other format, pages are returned from 1 on.
            String fileType = exportProperties.getProperty( "export_fmt" );
            if( fileType.equals( "svg" ) )
            {
                if( chunkCount == 0 )
                {
                    chunkCount++;
                    String filename = exportProperties.getProperty( "file" );
                    // The package name is the file's base name, e.g. "out/report.svg" gives
                    // "report".
                    return SVGUtils.getSvgViewerPackage( -1, true, filename.substring( filename.lastIndexOf( "/" ) + 1, filename.lastIndexOf( "." ) ), SVGUtils.getAutoRefresh( exportProperties ) );
                }
                else
                {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    // The name is built before the increment, so cursor 1 writes page 1 as "1.svg"
                    // and leaves the cursor at 2.
                    RenderDataUtils.writeFileData( bout, chunkCount + ".svg", cache.getPageAndWait( key, chunkCount++, 10 * 60 * 1000 ) );
                    return bout.toByteArray();
                }
            }
            else if( chunkCount >= 0 )
            {
                return cache.getPageAndWait( key, chunkCount++, 10 * 60 * 1000 );
            }
            else
            {
                chunkCount++;
                if( fileType.startsWith( "htm" ) )
                {
                    String filename = exportProperties.getProperty( "file" );
                    filename = filename.substring( filename.lastIndexOf( "/" ) + 1 );
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    RenderDataUtils.writeFileData( bout, filename, RenderDataUtils.getHtmlViewerData() );
                    return bout.toByteArray();
                }
                else
                {
                    return null;
                }
            }
        }
        catch( PageOutOfRangeException e )
        {
            // Errors are logged, and the call returns null, the same as running past the end.
            BaseUtils.error( "Chunk " + chunkCount + " out of range..." );
            BaseUtils.printStackTrace( e );
        }
        catch( KeyNotFoundException e )
        {
            BaseUtils.printStackTrace( e );
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
        }
        catch( IOException e )
        {
            BaseUtils.printStackTrace( e );
        }
        return null;
    }


    // AWT:ignore end

    // AWT:ignore start
    public int getExportChunkCount( Properties props ) throws ViewerException
    {
        // Export properties are the report properties merged with the export request's properties.
        // The key built here replaces the viewer key until initProps runs again.
        exportProperties = Utils.copyReportProperties( reportProperties, props );
        try
        {
            key = getKey( exportProperties );
        }
        catch( ReportException e )
        {
            ViewerUtils.printStackTrace( e );
            throw new ViewerException( "Problem while creating key... ", e );
        }
        try
        {
            String exportfmt = exportProperties.getProperty( "export_fmt" );
            int rc;
            if( exportfmt.equals( "svg" ) )
            {
                chunkCount = 0;
                // The counts match the cursor rules in getNextExportChunk. With n pages there are
                // n + 1 SVG chunks, n + 2 HTML chunks (the viewer file plus pages 0 to n), and n
                // chunks for other formats.
                rc = cache.getPageCountAndWait( key, 10 * 60 * 1000 ) + 1;
            }
            else if( exportfmt.startsWith( "htm" ) )
            {
                chunkCount = -1;
                rc = cache.getPageCountAndWait( key, 10 * 60 * 1000 ) + 2;
            }
            else
            {
                chunkCount = 1;
                rc = cache.getPageCountAndWait( key, 10 * 60 * 1000 );
            }
            // A rendering failure recorded by the cache is raised even though a page count was
            // returned.
            Throwable exception = cache.getFailureCause( key );
            if( exception != null )
            {
                throw ViewerException.createViewerException( exception );
            }
            return rc;
        }
        catch( KeyNotFoundException e )
        {
            ViewerUtils.printStackTrace( e );
        }
        catch( ReportException e )
        {
            ViewerUtils.printStackTrace( e );
        }
        // -1 signals that the key was not found or that a report error occurred; both are only
        // logged.
        return -1;
    }


    // AWT:ignore end

    protected EngineFactory getEngineFactory() {
        return Cache.getEngineFactory();
    }


    public byte[] getGroupTree() throws ViewerException
    {
        initProps();
        try
        {
            return cache.getGroupTreeAndWait( key, -1, 3, 10 * 60 * 1000 );
        }
        catch( KeyNotFoundException e )
        {
            ViewerUtils.printStackTrace( e );
        }
        catch( ReportException e )
        {
            ViewerUtils.printStackTrace( e );
        }
        return null;
    }


    public byte[] refreshPageData( int page ) throws ViewerException
    {
        // The flag is present only while this one request builds its key, and the finally block
        // removes it even if getPageData throws.
        if(promptOnRefresh)
        {
            reportProperties.put( "promptonrefresh", "1" );
        }
        try
        {
            return getPageData( page );
        }
        finally
        {
            if(promptOnRefresh)
            {
                reportProperties.remove( "promptonrefresh" );
            }
        }
    }

    public void setReportProperty( String key, String value )
    {
        if( value == null )
        {
            reportProperties.remove( key );
        }
        else
        {
            reportProperties.setProperty( key, value );
        }
    }


    public String getReportProperty( String key )
    {
        return reportProperties.getProperty( key );
    }


    public Properties getProperties()
    {
        return reportProperties;
    }


    public void setPromptOnRefresh( boolean promptOnRefresh )
    {
        this.promptOnRefresh = promptOnRefresh;
    }


    public boolean isPromptOnRefresh()
    {
        return promptOnRefresh;
    }


    public RenderData getCopy()
    {
        // A copy made from a location re-parses that location. Properties set since via
        // setReportProperty, the title and the prompt-on-refresh flag are not carried over.
        if( url == null )
        {
            return new CacheRenderData( reportProperties, checker, httpRequest );
        }
        return new CacheRenderData( url, checker, httpRequest );
    }


    public void stop()
    {

    }

    public byte[] search( String string, int start, int end )
    {
        try
        {
            SearchHandler searchHandler = new SearchHandler( this );
            return searchHandler.search( string, start, end );
        }
        catch( ViewerException e )
        {
            return RendererJava2.getErrorData( e, reportProperties );
        }
    }


    public byte[] getFontData( int index )
    {
        try
        {
            // Font data is fetched as a negative page number, e.g. index 3 asks the cache for page
            // -3. This relies on the key from an earlier page or export call.
            return cache.getPageAndWait( key, -index, 10 * 60 * 1000 );
        }
        catch( PageOutOfRangeException e )
        {
            return null;
        }
        catch( ReportException e )
        {
            throw ViewerException.createViewerException( e );
        }
    }


    public void resetServerCacheTimeout()
    {
        // createKey gets a copy, so whatever it does to the properties does not reach
        // reportProperties.
        Properties reportPropertiesClone = (Properties)reportProperties.clone();
        try
        {
            key = cache.createKey( reportPropertiesClone, checker, httpRequest );
        }
        catch( ReportException e )
        {
            ViewerUtils.printStackTrace( e );
            throw new ViewerException( "Problem while creating key... ", e );
        }
        // If the report has left the cache, this throws instead of rendering it again; only an
        // existing entry gets its timeout reset.
        if( !cache.exists( key ))
        {
            throw new ViewerException( "report is no longer in the cache. You should not see this error." );
        }
        cache.resetCacheTimeout( key );
    }
}
