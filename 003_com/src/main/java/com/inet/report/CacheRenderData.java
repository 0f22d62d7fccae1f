package com.inet.report;

import com.inet.report.ajax.AjaxSearcher;
import com.inet.report.cache.Cache;
import com.inet.report.cache.EngineFactory;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.PageOutOfRangeException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.svg.SVGUtils;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;
import com.inet.viewer.ViewerUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * RenderData implementation that gets the report page documents from the cache,
 * for viewing as well as for export.
 */
public class CacheRenderData implements RenderData {

    /**
     * One shared cache instance, taken from Cache.getCache() by both constructors; all keys and
     * pages of this object go through it.
     */
    private final Cache cache;

    /**
     * properties object corresponding to key
     */
    private final Properties properties = new Properties();

    /**
     * checker for the report properties
     */
    private final PropertiesChecker propertiesChecker;
    
    /**
     * context
     */
    private final Object context;

    /**
     * properties used in chunk export
     */
    private Properties exportProperties = new Properties();

    /**
     * title
     */
    private String title;

    /**
     * location
     */
    private String url;

    /**
     * key for retrieving the document from the cache
     */
    private ReportCacheKey cacheKey;

    /**
     * used in export to chunks
     */
    private int chunkIndex = 1;
    
    /**
     * whether the prompts are requested again on refresh
     */
    private boolean promptOnRefresh;

    /**
     * Create a CacheRenderData for the given report url & properties
     * 
     * @param reportLocation url of the report
     * @param propertiesChecker properties checker of the report
     * @param context context object that will be handover to the engine factory
     */
    public CacheRenderData( String reportLocation, PropertiesChecker propertiesChecker, Object context ) {
        cache = Cache.getCache();
        setReportLocation( reportLocation );
        this.propertiesChecker = propertiesChecker;
        this.context = context;
    }

    /**
     * Create a CacheRenderData for given properties.
     * 
     * @param properties report properties
     * @param propertiesChecker properties checker of the report
     * @param context context object that will be handover to the engine factory
     */
    public CacheRenderData( Properties properties, PropertiesChecker propertiesChecker, Object context ) {
        cache = Cache.getCache();
        this.properties.putAll( properties );
        this.propertiesChecker = propertiesChecker;
        this.context = context;
    }

    @Override
    public void setReportTitle( String title ) {
        this.title = title;
    }

    @Override
    public String getReportTitle() {
        return title;
    }

    @Override
    public void setReportLocation( String url ) {
        // Setting a location replaces all properties: they are cleared, refilled from the url's
        // parameters, then decoded. A decode failure is only logged, so the parameters stay as
        // parsed from the url.
        properties.clear();
        EngineUtils.saveParams( url, properties, false );
        try {
            ReportKeyFactory.decodeProps( properties );
        } catch( Throwable e ) {
            BaseUtils.error( "cannot decode props " + e );
        }
        this.url = url;
    }

    @Override
    public String getReportLocation() {
        return url;
    }
    
    /**
     * Creates the cache key.
     * 
     * @throws ViewerException if the key cannot be created
     */
    private void createCacheKey() throws ViewerException {
        // export_fmt is forced to "java" on every key creation, so viewer requests key on this
        // format even if setReportProperty changed it.
        properties.put( "export_fmt", "java" );
        try {
            cacheKey = cache.getKey( properties, propertiesChecker, getEngineFactory(), context );
        } catch( ReportException e ) {
            ViewerUtils.printStackTrace( e );
            throw new ViewerException( "Problem while creating key... ", e );
        }
    }

    @Override
    public byte[] getPageData( int pageIndex ) throws ViewerException {
        // The key is rebuilt on each call, so property or location changes made since the last
        // request take effect.
        createCacheKey();
        try {
            // Waits at most 10 * 60 * 1000 = 600000 ms (ten minutes) for the page. An index
            // outside the report's pages gives null instead of an exception.
            return cache.getPageAndWait( cacheKey, pageIndex, 10 * 60 * 1000 );
        } catch( PageOutOfRangeException e ) {
            return null;
        } catch( ReportException e ) {
            throw ViewerException.createViewerException( e );
        }
    }

    /**
     * Return the maximal page count for the report.
     * 
     * @return the maximal page count
     * @throws ViewerException if an error occurs
     */
    public int getPageCount() throws ViewerException {
        createCacheKey();
        try {
            return cache.getPageCountAndWait( cacheKey, 10 * 60 * 1000 );
        } catch( Exception e ) {
            throw new ViewerException( "problem with getting page count", e );
        }
    }
    
    /**
     * Returns whether the page limit of the report was exceeded.
     * 
     * @return true if the page limit was exceeded
     */
    public boolean isPageLimitExceeded() {
        createCacheKey();
        try {
            return cache.isPageLimitExceeded( cacheKey );
        } catch( Exception e ) {
            throw new ViewerException( "problem with getting page count", e );
        }
    }

    @Override
    public byte[] getNextExportChunk() throws ViewerException {
        try {
            // Chunk 0 exists only for SVG export (see getExportChunkCount) and is the viewer
            // package, not a page. Its title is the file name between the last '/' and the last
            // '.', e.g. "out/report.svg" gives "report".
            if( chunkIndex == 0 ) {
                chunkIndex++;
                String text = exportProperties.getProperty( "file" );
                String title = text.substring( text.lastIndexOf( "/" ) + 1, text.lastIndexOf( "." ) );
                return SVGUtils.getSvgViewerPackage( -1, true, title, SVGUtils.getAutoRefresh( exportProperties ) );
            } else {

                if( "svg".equals( exportProperties.getProperty( "export_fmt" ) ) ) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The name is built before chunkIndex++ is evaluated, so both refer to the
                    // same page, e.g. page 2 is written as "2.svg".
                    SVGUtils.writeSingleFileForMultiFileExport( byteArrayOutputStream, ( chunkIndex ) + ".svg", cache.getPageAndWait( cacheKey, chunkIndex++, 10 * 60 * 1000 ) );
                    return byteArrayOutputStream.toByteArray();
                } else {
                    return cache.getPageAndWait( cacheKey, chunkIndex++, 10 * 60 * 1000 );
                }
            }
        } catch( PageOutOfRangeException e ) {
            BaseUtils.error( "Chunk " + chunkIndex + " out of range..." );
            BaseUtils.printStackTrace( e );
        } catch( KeyNotFoundException e ) {
            BaseUtils.printStackTrace( e );
        } catch( ReportException e ) {
            BaseUtils.printStackTrace( e );
        } catch( IOException e ) {
            BaseUtils.printStackTrace( e );
        }
        // Any failure producing a chunk is logged and ends in null.
        return null;
    }

    @Override
    public int getExportChunkCount( Properties props ) throws ViewerException {
        // The export key comes from the report properties merged with the request's, so here the
        // request's export_fmt decides the cached format, unlike createCacheKey.
        exportProperties = EngineUtils.mergeProperties( properties, props );
        try {
            cacheKey = cache.getKey( exportProperties, propertiesChecker, getEngineFactory(), context );
        } catch( ReportException e ) {
            ViewerUtils.printStackTrace( e );
            throw new ViewerException( "Problem while creating key... ", e );
        }

        try {
            int returnValue;

            // SVG gets one extra leading chunk for the viewer package: a 5 page report gives 6
            // chunks, indices 0 to 5. Other formats start at page 1.
            if( exportProperties.getProperty( "export_fmt" ).equals( "svg" ) ) {
                chunkIndex = 0;
                returnValue = cache.getPageCountAndWait( cacheKey, 10 * 60 * 1000 ) + 1;
            } else {
                chunkIndex = 1;
                returnValue = cache.getPageCountAndWait( cacheKey, 10 * 60 * 1000 );
            }

            // A rendering failure recorded for the key is raised instead of returning a count.
            Throwable ex = cache.getFailureCause( cacheKey );
            if( ex != null ) {
                throw ViewerException.createViewerException( ex );
            }
            return returnValue;
        } catch( KeyNotFoundException e ) {
            e.printStackTrace();
        } catch( ReportException e ) {
            e.printStackTrace();
        }
        // -1 means the count could not be determined.
        return -1;
    }

    /**
     * @return the engine factory to use. Normally, just return Cache.getEngineFactory(). However, if
     *         you have to implement a special strategy to get the engine you can implement your own.
     */
    protected EngineFactory getEngineFactory() {
        return Cache.getEngineFactory();
    }

    @Override
    public byte[] getGroupTree() throws ViewerException {
        createCacheKey();
        try {
            return cache.getGroupTreeAndWait( cacheKey, -1, 3, 10 * 60 * 1000 );
        } catch( KeyNotFoundException e ) {
            e.printStackTrace();
        } catch( ReportException e ) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public byte[] refreshPageData( int pageIndex ) throws ViewerException {
        if (promptOnRefresh) {
            // The flag is removed again after this page, so later keys do not carry it.
            properties.put( "promptonrefresh", "1" );
        }                      
        try {
            return getPageData( pageIndex );
        } finally {
            if (promptOnRefresh) {
                properties.remove( "promptonrefresh" );
            }
        }
    }

    @Override
    public void setReportProperty( String name, String value ) {
        if( value == null ) {
            // A null value removes the property, as Properties cannot hold null values.
            properties.remove( name );
        } else {
            properties.setProperty( name, value );
        }
    }

    @Override
    public String getReportProperty( String name ) {
        return properties.getProperty( name );
    }

    @Override
    public Properties getProperties() {
        // This is the live object: changes to it affect the next key created.
        return properties;
    }

    @Override
    public void setPromptOnRefresh( boolean promptOnRefresh ) {
        this.promptOnRefresh = promptOnRefresh;
    }
    
    @Override
    public boolean isPromptOnRefresh() {
        return promptOnRefresh;
    }
    
    @Override
    public RenderData getCopy() {
        // The copy is rebuilt from the location, or from the properties if there is none; title
        // and prompt-on-refresh flag are not carried over.
        if( url == null ) {
            return new CacheRenderData( properties, propertiesChecker, context );
        }
        return new CacheRenderData( url, propertiesChecker, context );
    }
    
    @Override
    public void stop() {
    }

    @Override
    public byte[] search( String text, int scope, int options ) {
        try {
            return new AjaxSearcher( this ).search( text, scope, options );
        } catch( ViewerException e ) {
            return ErrorResponses.buildErrorReport( e, properties );
        }
    }
    
    @Override
    public byte[] getFontData( int fontId ) {
        try {
            // Fonts are fetched through the page call with the negated id, e.g. font 3 as index
            // -3, using the key from the last request.
            return cache.getPageAndWait( cacheKey, -fontId, 10 * 60 * 1000 );
        } catch( PageOutOfRangeException e ) {
            return null;
        } catch( ReportException e ) {
            throw ViewerException.createViewerException( e );
        }
    }

    @Override
    public void resetServerCacheTimeout() {
        // Key creation works on a clone, so changes it makes do not reach this object's
        // properties.
        final Properties props = (Properties)properties.clone();
        try {
            // Unlike the other paths, this key is built without an engine factory and without
            // forcing export_fmt.
            cacheKey  = cache.createKey( props, propertiesChecker, context );  
        } catch( ReportException e ) {
            ViewerUtils.printStackTrace( e );
            throw new ViewerException( "Problem while creating key... ", e );
        }
        // check that the key for the cached page in the cache exists
        if( !cache.exists( cacheKey ) ) {
            throw new ViewerException( "report is no longer in the cache. You should not see this error." );
        }
        
        // Only reached for an entry that exists; a missing one raised an error above.
        cache.resetCacheTimeout( cacheKey );
    }
}
