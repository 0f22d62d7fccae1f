/*
 * Holds the request properties, title and cache key of an ad hoc report and serves its pages,
 * fonts, group tree and export chunks from the shared Cache. refreshCacheKey asks the Cache for a
 * key and passes this object as the EngineFactory, so createEngine and getKey delegate to the
 * IEngineCreator; setEngineCreator must be called before either of them runs. An instance from the
 * public constructor is its own root, and copies made by getCopy point back to that root. Setting
 * a property clears cacheKey, and the next page request then builds a new one. Report failures go
 * through convertException, which turns prompt requests into a PromptException for the viewer.
 */
package com.inet.report;

import com.inet.adhoc.server.handler.IEngineCreator;
import com.inet.adhoc.viewer.PromptException;
import com.inet.report.ajax.AjaxSearcher;
import com.inet.report.cache.Cache;
import com.inet.report.cache.EngineFactory;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.PageOutOfRangeException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.svg.SVGUtils;
import com.inet.report.util.ClassResolvingObjectInputStream;
import com.inet.viewer.PromptData;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;
import com.inet.viewer.ViewerUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

/**
 * A RenderData container for an ad hoc report.
 */
public class ReportRenderData
    implements EngineFactory, RenderData, Serializable
{
    /**
     * When present, createEngine on a copy builds the engine without this key and the drilldown
     * key, then applies them afterwards.
     */
    public static final String KEY_ON_DEMAND = "subreport_ondemand";

    public static final String KEY_DRILLDOWN = "subreport";

    /**
     * The value "svg" changes chunk numbering and adds a viewer package chunk.
     */
    public static final String KEY_EXPORT_FORMAT = "export_fmt";

    /**
     * The key for the special ID for the cached report.
     */
    public static final String KEY_CACHE_KEY = "report";

    /**
     * refreshCacheKey adds this key when prompting is forced or enabled and removes it otherwise.
     */
    public static final String KEY_PROMPT_ON_REFRESH = "promptonrefresh";

    public static final String KEY_PRINT_TIME = "printtime";

    /**
     * This object for an instance from the public constructor, otherwise the top-level object it
     * was copied from; createEngine takes a different path when root is not this object.
     */
    private final ReportRenderData root;

    private final Properties properties = new Properties();

    /**
     * getKey writes this value into the properties under KEY_CACHE_KEY, and refreshCacheKey renews
     * it just before it asks the Cache for a key.
     */
    private long creationTime;

    private String title;

    /**
     * Not serialized; null means the key must be rebuilt, which getPageWithRetry does before it
     * fetches a page.
     */
    private transient ReportCacheKey cacheKey;

    /**
     * Index of the next page that getNextExportChunk fetches; refreshCacheKey sets it to 1, or to
     * 0 for svg so that the first chunk is the viewer package.
     */
    private int chunkIndex = 1;

    private boolean promptOnRefresh = false;

    private IEngineCreator engineCreator;

    public ReportRenderData()
    {
        this.root = this;
        creationTime = System.nanoTime();
    }

    private ReportRenderData( ReportRenderData root )
    {
        // Copies keep the given root, so createEngine treats them as copies.
        this.root = root;
        creationTime = System.nanoTime();
    }

    public void setEngineCreator( IEngineCreator engineCreator )
    {
        this.engineCreator = engineCreator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RenderData getCopy()
    {
        // The copy gets the root of this object, so a copy of a copy still points to the top-level
        // object; the property entries are copied with putAll.
        ReportRenderData result = new ReportRenderData( root );
        result.setEngineCreator( engineCreator );
        result.getProperties().putAll( getProperties() );
        return result;
    }

    IEngineCreator getEngineCreator()
    {
        return engineCreator;
    }

    protected EngineFactory getEngineFactory()
    {
        return this;
    }

    @Override
    public Engine createEngine( Properties properties ) throws ReportException
    {
        Engine engine;
        // The root passes the request properties through unchanged.
        if( root == this )
        {
            engine = engineCreator.createEngine( properties );
        }
        else
        {
            // For an on-demand subreport, both subreport keys are taken out before the engine is
            // created and are applied afterwards with the full properties.
            boolean ondemand = properties.containsKey( KEY_ON_DEMAND );
            Properties tmpProperties = new Properties();
            tmpProperties.putAll( properties );
            if( ondemand )
            {
                tmpProperties.remove( KEY_ON_DEMAND );
                tmpProperties.remove( KEY_DRILLDOWN );
            }
            engine = engineCreator.createEngine( tmpProperties );
            if( ondemand )
            {
                try
                {
                    // Failures here are only printed, and the engine is returned anyway.
                    EngineConfigurator.applyProperties( null, engine, properties, null, null, true );
                }
                catch( Exception e )
                {
                    BaseUtils.printStackTrace( e );
                }
            }
            // A copy keeps the last properties it built an engine for, so later requests compare
            // against them.
            this.properties.clear();
            this.properties.putAll( properties );
        }
        return engine;
    }

    protected Object deepCopy( Object parent ) throws Exception
    {
        // Writes the object to a byte buffer and reads it back through the RDC class loader; the
        // object graph must be Serializable.
        ByteArrayOutputStream bos = new ByteArrayOutputStream( 1024 );
        new ObjectOutputStream( bos ).writeObject( parent );
        return new ClassResolvingObjectInputStream( new ByteArrayInputStream( bos.toByteArray() ),
                                                    RDC.getClassLoader() ).readObject();
    }

    @Override
    public ReportCacheKey getKey( Properties properties ) throws ReportException
    {
        // The caller's properties object is changed: it receives the current creationTime as the
        // cache report ID.
        properties.put( KEY_CACHE_KEY, Long.toString( creationTime ) );
        return engineCreator.getKey( properties );
    }

    @Override
    public String getReportLocation()
    {
        return "adhoc";
    }

    @Override
    public byte[] refreshPageData( int index ) throws ViewerException
    {
        // KEY_PROMPT_ON_REFRESH is set only if prompt on refresh is enabled.
        refreshCacheKey( false );
        return getPageData( index );
    }

    @Override
    public int getExportChunkCount( Properties properties ) throws ViewerException
    {
        // Returns 0 when the request matches the stored one and a key exists, the page count for
        // file exports and 1 for other exports; a file export merges into the stored properties,
        // any other export replaces them.
        boolean fileExport = properties.containsKey( "file" );
        if( isSameRequest( properties, this.properties ) && cacheKey != null )
        {
            return 0;
        }
        if( !fileExport )
        {
            this.properties.clear();
        }
        String oldFormat = this.properties.getProperty( KEY_EXPORT_FORMAT );
        String newFormat = properties.getProperty( KEY_EXPORT_FORMAT );
        // The formats differ when exactly one is null or both are set and unequal; for example,
        // "pdf" then "svg" drops the key.
        if( oldFormat != null ? !oldFormat.equals( newFormat ) : newFormat != null )
        {
            // reset cachekey if the format should be different
            cacheKey = null;
        }
        this.properties.putAll( properties );
        refreshCacheKey( false );
        if( fileExport )
        {
            return getPageCount();
        }
        return 1;
    }

    /**
     * Request keys that are always compared, even when absent, in which case both sides map to
     * null.
     */
    private static final String[] compareKeys = new String[] {KEY_ON_DEMAND, KEY_DRILLDOWN, KEY_EXPORT_FORMAT, KEY_PROMPT_ON_REFRESH};

    /**
     * Compare important parts from two property set to detect if two request are the same
     * 
     * @param a the properties of the new request
     * @param b the properties of the current request
     * @return true if the requests for the report a and b are the same
     */
    private boolean isSameRequest( Properties a, Properties b )
    {
        // Each map holds the four fixed keys plus every key starting with "prompt"; for example,
        // if a has prompt0=5 and b has no prompt0, the maps differ and the result is false.
        HashMap<String, Object> aMap = new HashMap<String, Object>();
        HashMap<String, Object> bMap = new HashMap<String, Object>();
        for( String key : compareKeys )
        {
            aMap.put( key, a.getProperty( key ) );
            bMap.put( key, b.getProperty( key ) );
        }
        for( Object key : a.keySet() )
        {
            if( key.toString().startsWith( "prompt" ) )
            {
                aMap.put( key.toString(), a.get( key ) );
            }
        }
        for( Object key : b.keySet() )
        {
            if( key.toString().startsWith( "prompt" ) )
            {
                bMap.put( key.toString(), b.get( key ) );
            }
        }
        return aMap.equals( bMap );
    }

    private void refreshCacheKey( boolean force )
    {
        // For svg, chunk 0 is kept for the viewer package, so page chunks start at 1 after it.
        if( properties.containsKey( KEY_EXPORT_FORMAT ) && properties.getProperty( KEY_EXPORT_FORMAT ).equals( "svg" ) )
        {
            chunkIndex = 0;
        }
        else
        {
            chunkIndex = 1;
        }
        try
        {
            creationTime = System.nanoTime();
            Properties itemProperties = new Properties();
            itemProperties.putAll( properties );
            // ensure prompts again on refresh
            if( force || promptOnRefresh )
            {
                itemProperties.setProperty( KEY_PROMPT_ON_REFRESH, "true" );
            }
            else
            {
                itemProperties.remove( KEY_PROMPT_ON_REFRESH );
            }
            // The properties copy, not the stored properties, carries the prompt flag into the key
            // request.
            cacheKey = Cache.getCache().getKey( itemProperties, null, getEngineFactory(), null );
        }
        catch( ReportException e )
        {
            // A converted ViewerException is rethrown as it is; anything else is printed and
            // wrapped.
            Throwable e2 = convertException( e );
            if( e2 instanceof ViewerException )
            {
                throw (ViewerException)e2;
            }
            ViewerUtils.printStackTrace( e );
            throw new ViewerException( "Problem while creating key... ", e );
        }
    }

    @Override
    public byte[] getFontData( int index )
    {
        try
        {
            // Fonts are stored under negative page indexes, so font 2 is read as page -2; an index
            // outside the range gives null.
            return Cache.getCache().getPageAndWait( cacheKey, -index, 600000 );
        }
        catch( PageOutOfRangeException e )
        {
            return null;
        }
        catch( ReportException e )
        {
            throw ViewerException.createViewerException( convertException( e ) );
        }
    }

    @Override
    public byte[] getGroupTree() throws ViewerException
    {
        try
        {
            // Any cache failure is printed and null is returned instead of being thrown.
            byte[] data = Cache.getCache().getGroupTreeAndWait( cacheKey, -1, 3, 600000 );
            return data;
        }
        catch( KeyNotFoundException e )
        {
            e.printStackTrace();
        }
        catch( ReportException e )
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each call returns the next chunk and moves chunkIndex on. An out-of-range chunk gives null,
     * which ends the export; other failures are thrown.
     */
    @Override
    public byte[] getNextExportChunk() throws ViewerException
    {
        try
        {
            if( chunkIndex == 0 )
            {
                chunkIndex++;
                // The title is the file name between the last "/" and the last "."; for example,
                // "out/report.svg" gives "report". The "file" property must be set when chunk 0 is
                // requested.
                String title = properties.getProperty( "file" );
                return SVGUtils.getSvgViewerPackage( -1, true, title.substring( title.lastIndexOf( "/" ) + 1, title.lastIndexOf( "." ) ), SVGUtils.getAutoRefresh( properties ) );
            }
            if( "svg".equals( properties.getProperty( KEY_EXPORT_FORMAT ) ) )
            {
                ByteArrayOutputStream zipOut = new ByteArrayOutputStream();
                // The entry name uses chunkIndex before it is incremented by the page fetch, so
                // page 1 becomes entry "1.svg" and the next call fetches page 2.
                SVGUtils.writeSingleFileForMultiFileExport( zipOut, chunkIndex + ".svg", Cache.getCache().getPageAndWait( cacheKey, chunkIndex++, 600000 ) );
                return zipOut.toByteArray();
            }
            else
            {
                byte[] chunk = Cache.getCache().getPageAndWait( cacheKey, chunkIndex++, 600000 );
                return chunk;
            }
        }
        catch( PageOutOfRangeException e )
        {
            // chunkIndex has already moved on, so a failure on page 5 logs chunk 6; returning null
            // afterwards ends the export.
            BaseUtils.error( "Chunk " + chunkIndex + " out of range..." );
            BaseUtils.printStackTrace( e );
        }
        catch( KeyNotFoundException e )
        {
            BaseUtils.printStackTrace( e );
            throw ViewerException.createViewerException( convertException( e ) );
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
            throw ViewerException.createViewerException( convertException( e ) );
        }
        catch( IOException e )
        {
            BaseUtils.printStackTrace( e );
            throw ViewerException.createViewerException( convertException( e ) );
        }
        return null;
    }

    @Override
    public int getPageCount() throws ViewerException
    {
        Cache riCache = Cache.getCache();
        try
        {
            // Waits until the page count is known, then reports a stored failure cause before
            // returning the count.
            int pageCountAndWait = riCache.getPageCountAndWait( cacheKey, 600000 );
            // the svg export needs one item more for the viewer package
            if( properties.containsKey( KEY_EXPORT_FORMAT ) && properties.getProperty( KEY_EXPORT_FORMAT ).equals( "svg" ) )
            {
                pageCountAndWait++;
            }
            Throwable e = riCache.getFailureCause( cacheKey );
            if( e != null )
            {
                throw ViewerException.createViewerException( convertException( e ) );
            }
            return pageCountAndWait;
        }
        catch( KeyNotFoundException e )
        {
            // One last retry
            refreshCacheKey( false );
            try
            {
                int pageCountAndWait = riCache.getPageCountAndWait( cacheKey, 600000 );
                // the svg export needs one item more for the viewer package
                if( properties.containsKey( KEY_EXPORT_FORMAT ) && properties.getProperty( KEY_EXPORT_FORMAT ).equals( "svg" ) )
                {
                    pageCountAndWait++;
                }
                Throwable throwable = riCache.getFailureCause( cacheKey );
                if( throwable != null )
                {
                    throw ViewerException.createViewerException( convertException( throwable ) );
                }
                return pageCountAndWait;
            }
            catch( KeyNotFoundException e1 )
            {
                e1.printStackTrace();
            }
            catch( ReportException e1 )
            {
                e1.printStackTrace();
            }
        }
        catch( ReportException e )
        {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public byte[] getPageData( int index ) throws ViewerException
    {
        // A missing cache key is retried once before the error reaches the caller.
        return getPageWithRetry( index, true );
    }

    private byte[] getPageWithRetry( final int index, boolean retry ) throws ViewerException
    {
        Cache riCache = Cache.getCache();
        if( cacheKey == null )
        {
            // With no properties set at all, the key is built with the prompt flag forced on.
            refreshCacheKey( properties.size() == 0 );
        }
        try
        {
            byte[] ret = riCache.getPageAndWait( cacheKey, index, 600000 );
            // For a failed report, the page bytes hold a serialized Throwable, which is read back
            // and thrown as a ViewerException.
            if( riCache.isFailedReport( cacheKey ) )
            {
                try
                {
                    ObjectInputStream oi = new ClassResolvingObjectInputStream( new ByteArrayInputStream( ret ),
                                                                                BaseUtils.getUpdateableClassLoader() );
                    Throwable t = (Throwable)oi.readObject();
                    oi.close();

                    throw ViewerException.createViewerException( convertException( t ) );
                }
                catch( IOException e )
                {
                    // Read failures become a ReportException, which the handler below converts for
                    // the viewer.
                    throw ReportExceptionFactory.createReportExceptionWithCause( e,
                                                                                 ErrorCode.Cache_getFailureCause,
                                                                                 cacheKey.getReport() );
                }
                catch( ClassNotFoundException e )
                {
                    throw ReportExceptionFactory.createReportExceptionWithCause( e,
                                                                                 ErrorCode.Cache_getFailureCause,
                                                                                 cacheKey.getReport() );
                }
            }
            return ret;
        }
        catch( final PageOutOfRangeException e )
        {
            // A page outside the report gives null rather than an error.
            return null;
        }
        catch( ReportException e )
        {
            if( retry && e instanceof KeyNotFoundException )
            {
                // The key is cleared so the second call rebuilds it; retry=false stops a second
                // round.
                cacheKey = null;
                return getPageWithRetry( index, false );
            }
            throw ViewerException.createViewerException( convertException( e ) );
        }
    }

    private Throwable convertException( Throwable e )
    {
        // With an HTTP server port set, an error page text is rendered and attached to a prompt
        // exception; this also adds "p" to the stored properties.
        String text = "";
        if( properties.containsKey( "http_server_port" ) )
        {
            properties.put( "p", "p" );
            text = new String( page.createErrorPage( e, properties ) );
        }
        if( e instanceof PromptRequestWarning )
        {
            com.inet.report.Prompt[] prompts = ( (PromptRequestWarning)e ).prompts;
            PromptData[] newPrompts = new PromptData[prompts.length];
            for( int i = 0; i < prompts.length; i++ )
            {
                Prompt prompt = prompts[i];
                if( prompts[i].notUsed )
                {
                    // Unused prompts become placeholder entries, so the result keeps the same
                    // length and order as the prompts.
                    newPrompts[i] = new PromptData( true );
                }
                else
                {
                    newPrompts[i] = new PromptData( prompt.getName(),
                                                    prompt.getDisplayName(),
                                                    prompt.getSubreportName(),
                                                    prompt.promptText,
                                                    prompt.defaultValues,
                                                    prompt.descs,
                                                    prompt.valueTypeNewProt,
                                                    prompt.discrete,
                                                    prompt.range,
                                                    prompt.multi,
                                                    prompt.isEditable,
                                                    prompt.onlyDescs,
                                                    prompt.informixPrompt,
                                                    prompt.editMask,
                                                    prompt.minValue,
                                                    prompt.maxValue );
                }
                // The cascading parent is copied for every prompt, placeholders included.
                newPrompts[i].setCascadingParent( prompt.getCascadingParent() );
            }
            return new PromptException( newPrompts, text );
        }
        // Throwables other than prompt requests are returned unchanged.
        return e;
    }

    @Override
    public Properties getProperties()
    {
        // The live object is returned, so changes made through it alter this object's request
        // state.
        return properties;
    }

    @Override
    public String getReportProperty( String name )
    {
        return properties.getProperty( name );
    }

    @Override
    public String getReportTitle()
    {
        return title;
    }

    @Override
    public boolean isPageLimitExceeded() throws ViewerException
    {
        try
        {
            // Any failure, including a null key, is wrapped in a ViewerException.
            return Cache.getCache().isPageLimitExceeded( cacheKey );
        }
        catch( Exception e )
        {
            throw new ViewerException( "problem while fetching the isPageLimitExceeded flag", e );
        }
    }

    @Override
    public boolean isPromptOnRefresh()
    {
        return promptOnRefresh;
    }

    public void resetServerCacheTimeout()
    {
        Properties p = (Properties)properties.clone();
        Cache riCache = Cache.getCache();
        try
        {
            // The key is built from a clone of the properties and no engine factory, replacing the
            // current key.
            cacheKey = riCache.createKey( p, null, null );
        }
        catch( ReportException e )
        {
            ViewerUtils.printStackTrace( e );
            throw new ViewerException( "Problem while creating key... ", e );
        }

        // The timeout is reset only for a report still in the cache; otherwise an exception is
        // thrown.
        if( !riCache.exists( cacheKey ) )
        {
            // should not occur!
            throw new ViewerException( "report is no longer in the cache. You should not see this error." );
        }
        riCache.resetCacheTimeout( cacheKey );
    }

    public byte[] search( String searchText, int startPage, int pageCount )
    {
        try
        {
            // Search errors are turned into an error response body instead of being thrown.
            return new AjaxSearcher( this ).search( searchText, startPage, pageCount );
        }
        catch( ViewerException e )
        {
            return ErrorResponses.createErrorResponse( e, properties );
        }
    }

    @Override
    public void setReportLocation( String location )
    {
        // the location is fixed
    }

    @Override
    public void setReportProperty( String name, String value )
    {
        // Setting the on-demand key removes any drilldown key.
        if( KEY_ON_DEMAND.equals( name ) )
        {
            properties.remove( KEY_DRILLDOWN );
        }
        if( value == null )
        {
            properties.remove( name );
        }
        else
        {
            properties.setProperty( name, value );
        }
        // Any change drops the key, so the next page request builds a new one from the changed
        // properties.
        cacheKey = null;
    }

    @Override
    public void setPromptOnRefresh( boolean promptOnRefresh )
    {
        // refreshCacheKey reads this flag on every key rebuild.
        this.promptOnRefresh = promptOnRefresh;
    }

    @Override
    public void setReportTitle( String title )
    {
        this.title = title;
    }

    @Override
    public void stop()
    {
        // do nothing
    }

}
