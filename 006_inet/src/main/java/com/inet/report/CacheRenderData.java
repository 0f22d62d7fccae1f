package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.cache.Cache;
import com.inet.report.cache.EngineFactory;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.PageOutOfRangeException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.java.JavaErrorData;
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
 * RenderData holds all information a viewer needs to render a report.
 */
@PublicApi
public class CacheRenderData implements RenderData
{

    /**
     * The cache is obtained once per instance. Every key lookup and page fetch below goes through
     * this same cache object.
     */
    private final Cache cache;

    private final Properties reportProperties = new Properties(); // all report properties

    private final PropertiesChecker checker;

    private final Object request;

    private Properties exportProperties = new Properties(); // all report export properties

    private String reportTitle; // report title

    private String url; // report url

    private ReportCacheKey cacheKey; // current cachekey for report generation

    /**
     * Chunk cursor for export, set by getExportChunkCount. -1 is the HTML viewer page and 0 is the
     * SVG viewer package or the first HTML chunk. 1 and up are report pages.
     */
    private int nextChunk = 1;

    private boolean promptOnRefresh; // request if prompts should be asked on refresh, only changed in setPromptOnRefresh

    /**
     * Creates a RenderData for given report. The report is identified by its URL. &lt;br&gt;
     * Example use:<br>
     * <pre class="prettyprint">
     * String fileName="/C:/Tomcat/webapps/AppServer/WEB-INF/Northwind/orders.rpt";
     * RenderData rd=new RenderData("db_filetype=xtreme&db_localfile=" + fileName + "&file=/orders.rpt");
     * Viewer formViewer = Viewer.createViewer("form_test", rd);
     * </pre>
     * <br>
     *
     * @param url initial report URL
     */
    public CacheRenderData( String url, PropertiesChecker checker, Object request )
    {
        this.cache = Cache.getCache();
        setReportLocation( url );
        this.checker = checker;
        this.request = request;
    }

    /**
     * Creates a RenderData for given report. The report is identified by its URL. &lt;br&gt;
     *
     * @param props initial report config
     */
    public CacheRenderData( Properties props, PropertiesChecker checker, Object request )
    {
        this.cache = Cache.getCache();
        reportProperties.putAll( props );
        this.checker = checker;
        this.request = request;
    }

    /**
     * Sets the report title.
     * <br>
     *
     * @param title report title
     */
    @Override
    public void setReportTitle( String title )
    {
        reportTitle = title;
    }

    /**
     * Returns the report title.
     * <br>
     *
     * @return report title or null if no title is set
     */
    @Override
    public String getReportTitle()
    {
        return reportTitle;
    }

    /**
     * Sets the location of the report. A report can be located on a web server or on the local file system.
     * <code>setReportLocation</code> sets all report properties to the defaults by parsing the url. If a previous
     * report location was specified with properties set individual report properties (setReportProperty) those properties
     * are reset to the default value if no value is set for this property in the new report url.
     * <br>
     * Example: Set report properties developed with eclipse<br>
     * Report name: orderDetails<br>
     * WebApp root: MyTestApp<br>
     * Report root: \Northwind<br><br>
     * <pre class="prettyprint">
     * rd.setReportLocation(&quot;db_filetype=xtreme&quot; +
     *    &quot;&db_localfile=c:/Eclipse/workspace/MyTest/report/Northwind/orderDetails.rpt&quot; +
     *    &quot;&quot;db_tomcat=true&quot; +
     *    &quot;&db_tomcat_webinf=/MyTestApp/WEB-INF&quot; +
     *    &quot;&db_relativedir=existing&quot; +
     *    &quot;&file=\Northwind\orderDetails&quot; );
     * </pre>
     * <br>
     *
     * @param name location of the report
     */
    @Override
    public void setReportLocation( String name )
    {
        // Cleared first so that properties from a previous location or from setReportProperty do
        // not outlive the new URL.
        reportProperties.clear();
        ReportServerSetup.parseQueryString( name, reportProperties, false );
        try
        {
            // A decoding failure is only logged. The URL is still stored and the parsed but
            // undecoded properties stay in effect.
            ReportKeyFactory.decodeProps( reportProperties );
        }
        catch( Throwable e )
        {
            BaseUtils.error( "cannot decode props " + e );
        }
        this.url = name;
    }

    /**
     * Returns the report url.
     * <br>
     *
     * @return String the report url
     */
    @Override
    public String getReportLocation()
    {
        return url;
    }

    private void prepareKey() throws ViewerException
    {
        // prepare the properties for the key
        Properties reqProps = reportProperties;
        // reqProps is the same object as reportProperties, so export_fmt=java stays in the report
        // properties after this call.
        reqProps.put( "export_fmt", "java" );
        try
        {
            // The key is rebuilt on every call, so property changes made since the last call take
            // effect.
            cacheKey = getKey( reqProps );
        }
        catch( ReportException e )
        {
            ViewerUtils.printStackTrace( e );
            throw new ViewerException( "Problem while creating key... ", e );
        }
    }

    /**
     * Get the key from the report properties
     *
     * @param props report properties
     * @return the report cache key
     * @throws ReportException cannot create key
     */
    protected ReportCacheKey getKey( Properties props ) throws ReportException
    {
        return cache.getKey( props, checker, getEngineFactory(), request );
    }

    /**
     * Get the data of a single page from the report. Properties are provided by RenderData. This method waits until
     * the new report is finished or the given page is generated.
     * <br>
     *
     * @param page page number
     * @return byte[] page data
     */
    @Override
    public byte[] getPageData( int page ) throws ViewerException
    {
        prepareKey();
        try
        {
            // The timeout is in milliseconds: 10 * 60000 = 600000, which is ten minutes. The same
            // value is used for every wait in this class.
            return cache.getPageAndWait( cacheKey, page, 10 * 60000 );
        }
        catch( PageOutOfRangeException e )
        {
            // A page past the end is reported as null rather than as an error.
            return null;
        }
        catch( ReportException e )
        {
            throw ViewerException.createViewerException( e );
        }
    }

    /**
     * Get the pagecount of the report.
     * <br>
     *
     * @return the page count
     */
    @Override
    public int getPageCount() throws ViewerException
    {
        prepareKey();
        try
        {
            return cache.getPageCountAndWait( cacheKey, 10 * 60000 );
        }
        catch( Exception e )
        {
            // Every exception is wrapped here, including a ViewerException thrown by the cache.
            throw new ViewerException( "problem with getting page count", e );
        }
    }

    /**
     * Get information if the page count limit is exceeded
     *
     * @return {@code true} if the page count limit is exceeded.
     * @throws ViewerException canot get page count limit exceeded information
     */
    @Override
    public boolean isPageLimitExceeded()
    {
        prepareKey();
        try
        {
            return cache.isPageLimitExceeded( cacheKey );
        }
        catch( Exception e )
        {
            throw new ViewerException( "problem with getting page count", e );
        }
    }

    /**
     * Get the next chunk of report data. Each chunk contains a file of report data.<br>
     * Properties are provided by the RenderData after export of report.<br>
     * <br>
     *
     * @return byte[] with chunk data
     */
    @Override
    public byte[] getNextExportChunk() throws ViewerException
    {
        try
        {
            // getExportChunkCount must run first. It sets exportProperties and cacheKey. Until
            // then export_fmt is missing and exportFmt is null.
            String exportFmt = exportProperties.getProperty( "export_fmt" );
            if( exportFmt.equals( "svg" ) )
            {
                if( nextChunk == 0 )
                {
                    nextChunk++;
                    String file = exportProperties.getProperty( "file" );
                    // The viewer id is the file name without its directory and extension. For
                    // example, "/out/report.svg" gives "report".
                    String viewerId = file.substring( file.lastIndexOf( "/" ) + 1, file.lastIndexOf( "." ) );
                    return SVGUtils.getSvgViewerPackage( -1, true, viewerId, SVGUtils.getAutoRefresh( exportProperties ) );
                }
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The post-increment advances the cursor before the page is fetched, so a failed
                // fetch is not retried on the next call. Each page is packed as a file named after
                // its number, for example "3.svg".
                RenderDataUtils.writeFileData( os, nextChunk + ".svg", cache.getPageAndWait( cacheKey, nextChunk++, 10 * 60000 ) );
                return os.toByteArray();
            }
            else if( nextChunk >= 0 )
            {
                // Non-SVG chunks are the raw page bytes. For HTML, chunk 0 is the auxiliary page.
                return cache.getPageAndWait( cacheKey, nextChunk++, 10 * 60000 );
            }
            else
            {
                // The negative chunk is used only once. For formats not starting with "htm", this
                // call returns null.
                nextChunk++;
                if( exportFmt.startsWith( "htm" ) ) // any format name starting with "htm"
                {
                    String file = exportProperties.getProperty( "file" );
                    file = file.substring( file.lastIndexOf( "/" ) + 1 );

                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    RenderDataUtils.writeFileData( os, file, RenderDataUtils.getHtmlViewerData() );
                    return os.toByteArray();
                }
            }
        }
        catch( PageOutOfRangeException e )
        {
            // Export errors are logged and turn into a null chunk instead of an exception.
            BaseUtils.error( "Chunk " + nextChunk + " out of range..." );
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

    /**
     * Get the total number of chunks.<br>
     * Properties are provided by RenderData.<br>
     * <br>
     *
     * @param expProps export properties
     * @return number of chunks.
     */
    @Override
    public int getExportChunkCount( Properties expProps ) throws ViewerException
    {
        // merge report properties and the given export properties
        exportProperties = ReportServerSetup.mergeProperties( reportProperties, expProps );
        try
        {
            cacheKey = getKey( exportProperties );
        }
        catch( ReportException e )
        {
            ViewerUtils.printStackTrace( e );
            throw new ViewerException( "Problem while creating key... ", e );
        }
        // wait for the report to finish before providing the data
        try
        {
            int retCount = -1;
            // The format is read from the merged properties, so a missing key in expProps falls
            // back to the report properties.
            String exportFmt = exportProperties.getProperty( "export_fmt" );
            if( exportFmt.equals( "svg" ) )
            {
                nextChunk = 0;
                // For example, 5 report pages give 6 chunks: the viewer package (chunk 0) and
                // pages 1 to 5.
                retCount = cache.getPageCountAndWait( cacheKey, 10 * 60000 ) + 1; // SVG has 0 page and empty viewer page
            }
            else if( exportFmt.startsWith( "htm" ) )
            {
                nextChunk = -1; // viewer page
                // For example, 5 report pages give 7 chunks: the viewer page (-1), the auxiliary
                // page (0) and pages 1 to 5.
                retCount = cache.getPageCountAndWait( cacheKey, 10 * 60000 ) + 2; // HTML has 1 auxiliary page and the viewer page
            }
            else
            {
                nextChunk = 1;
                retCount = cache.getPageCountAndWait( cacheKey, 10 * 60000 );
            }
            // This is checked after waiting, so a report that ended with an error raises an
            // exception even though a page count was returned.
            Throwable failure = cache.getFailureCause( cacheKey );
            if( failure != null )
            {
                throw ViewerException.createViewerException( failure );
            }
            return retCount;
        }
        catch( KeyNotFoundException e )
        {
            ViewerUtils.printStackTrace( e );
        }
        catch( ReportException e )
        {
            ViewerUtils.printStackTrace( e );
        }
        // -1 signals that the key was not found or the report failed.
        return -1;
    }

    protected EngineFactory getEngineFactory()
    {
        return Cache.getEngineFactory();
    }

    /**
     * Get the group tree data
     *
     * @return the group tree data
     */
    @Override
    public byte[] getGroupTree() throws ViewerException
    {
        prepareKey();
        try
        {
            return cache.getGroupTreeAndWait( cacheKey, -1, 3, 10 * 60000 );
        }
        catch( KeyNotFoundException e )
        {
            ViewerUtils.printStackTrace( e );
        }
        catch( ReportException e )
        {
            ViewerUtils.printStackTrace( e );
        }
        // A missing key or a report error is logged and gives null.
        return null;
    }

    /**
     * Get the provided report page
     *
     * @return report page, null if page does not exist
     */
    @Override
    public byte[] refreshPageData( int page ) throws ViewerException
    {
        if( promptOnRefresh )
        {
            // The flag is removed again after this page, so later keys built from these properties do not carry it.
            reportProperties.put( "promptonrefresh", "1" );
        }
        try
        {
            return getPageData( page );
        }
        finally
        {
            if( promptOnRefresh )
            {
                reportProperties.remove( "promptonrefresh" );
            }
        }
    }

    @Override
    public void setReportProperty( String key, String value )
    {
        // A null value removes the property, because Properties cannot store null values.
        if( value == null )
        {
            reportProperties.remove( key );
        }
        else
        {
            reportProperties.setProperty( key, value );
        }
    }

    @Override
    public String getReportProperty( String propertyKey )
    {
        return reportProperties.getProperty( propertyKey );
    }

    @Override
    public Properties getProperties()
    {
        // This returns the live object. Changes made through it affect the next key that is built.
        return reportProperties;
    }

    /**
     * Indicates that during the next page a prompt dialog should be opened.
     */
    @Override
    public void setPromptOnRefresh( boolean promptOnRefresh )
    {
        this.promptOnRefresh = promptOnRefresh;
    }

    /**
     * Is request to ask for prompts on the next page.
     */
    @Override
    public boolean isPromptOnRefresh()
    {
        return promptOnRefresh;
    }

    /**
     * @return a copy of this RenderData object
     */
    @Override
    public RenderData getCopy()
    {
        // The copy is rebuilt by parsing url only, so properties set individually are not copied.
        // Without url (Properties constructor) the current properties are copied.
        if( url == null )
        {
            return new CacheRenderData( reportProperties, checker, request );
        }
        return new CacheRenderData( url, checker, request );
    }

    /**
     * stop report processing
     * RenderData created from cache is not stoppable
     */
    @Override
    public void stop()
    {
        // nothing to do here
    }

    /**
     * Search for string.
     *
     * @param text       to search for
     * @param startPage  start searching from this page on
     * @param searchMode combination of flags for search
     * @return search result data or null
     */
    @Override
    public byte[] search( String text, int startPage, int searchMode )
    {
        try
        {
            return new SearchHandler( this ).search( text, startPage, searchMode );
        }
        catch( ViewerException e )
        {
            // Search failures are returned as error data instead of being thrown.
            return JavaErrorData.getErrorData( e, reportProperties );
        }
    }

    /**
     * Get the data of a single font
     *
     * @return byte[] font data, null if font does not exists
     */
    @Override
    public byte[] getFontData( int chunk )
    {
        try
        {
            // Font chunks are requested as negative page numbers, for example chunk 2 as page -2.
            // This uses the current cacheKey without rebuilding it, so a key must already exist
            // from an earlier call.
            return cache.getPageAndWait( cacheKey, -chunk, 10 * 60000 );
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

    /**
     * Resets the remaining time for which the processed report data will be held in the server cache.
     * <br>
     */
    @Override
    public void resetServerCacheTimeout()
    {
        // A clone is passed so that key creation cannot alter the report properties.
        Properties reqProps = (Properties)reportProperties.clone();
        try
        {
            cacheKey = cache.createKey( reqProps, checker, request );
        }
        catch( ReportException e )
        {
            ViewerUtils.printStackTrace( e );
            throw new ViewerException( "Problem while creating key... ", e );
        }
        if( !cache.exists( cacheKey ) )
        {
            // Resetting the timeout requires that the report is still cached. Otherwise this
            // throws instead of recreating it.
            throw new ViewerException( "report is no longer in the cache. You should not see this error." );
        }
        cache.resetCacheTimeout( cacheKey );
    }

}
