/*
 * Serves a report's pages, export chunks, group tree and font data to a viewer by looking them up
 * in the shared Cache under a ReportCacheKey. The object also acts as the EngineFactory for its
 * own keys, passing engine creation on to the IEngineCreator, which must be set before any key or
 * engine is made. The properties hold the current request. Changing one through setReportProperty
 * drops the key, and refreshKey builds a new key from the properties with a fresh timestamp. The
 * readers build a key lazily or return null when none exists. For an export, getExportChunkCount
 * prepares the properties and the key, and then getNextExportChunk is called repeatedly until it
 * returns null.
 */
package com.inet.report;

import com.inet.adhoc.server.handler.IEngineCreator;
import com.inet.adhoc.viewer.PromptException;
import com.inet.report.ajax.RenderDataSearch;
import com.inet.report.cache.Cache;
import com.inet.report.cache.EngineFactory;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.PageOutOfRangeException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.svg.SVGUtils;
import com.inet.report.util.ArchiveUtils;
import com.inet.report.util.ClassLoaderObjectInputStream;
import com.inet.viewer.PromptData;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;
import com.inet.viewer.ViewerUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Properties;

/**
 * <code>RenderData</code> implementation
 * 
 */
@SuppressWarnings("javadoc")
public class ReportRenderData implements EngineFactory, RenderData, Serializable
{
    /**
     * isSameRequest compares these keys, plus every key starting with "prompt". Two requests that
     * agree on all of them let getExportChunkCount keep the existing key.
     */
    private static final String[] compareKeys = {"subreport_ondemand", "subreport", "export_fmt", "promptonrefresh"};

    /**
     * Points to itself for an object made by the public constructor. getCopy always passes the
     * root's parent, so copies of copies still point at the same root, and createEngine tests
     * parent == this to choose its path.
     */
    private final ReportRenderData parent;

    /**
     * Holds the request settings. getProperties returns this same object, so direct edits by a
     * caller do not clear cacheKey the way setReportProperty does.
     */
    private final Properties properties = new Properties();

    private IEngineCreator engineCreator;

    private String title;

    /**
     * Null means there is no key yet. Because the field is transient, a deserialized object starts
     * without one, and readPage then builds it. setReportProperty, stop, a changed export format
     * and a lost key in readPage all reset it to null.
     */
    private transient ReportCacheKey cacheKey;

    /**
     * getKey writes this value into the "report" property. refreshKey renews it first, so each new
     * key is built from a different value.
     */
    private long reportTimestamp;

    /**
     * Index of the next export chunk, set by refreshKey to 1 minus the page offset. For svg it
     * starts at 0 (the viewer package comes first), for html at -1 (viewer page, then group tree,
     * then pages), and otherwise at 1 (pages only).
     */
    private int chunkIndex = 1;

    /**
     * When true, refreshKey adds "promptonrefresh"=true to the key properties of every new key.
     */
    private boolean promptOnRefresh = false;

    public ReportRenderData()
    {
        this.parent = this;
        reportTimestamp = System.nanoTime();
    }

    private ReportRenderData( ReportRenderData parent )
    {
        this.parent = parent;
        reportTimestamp = System.nanoTime();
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
        // The copy gets the root as parent, the same creator and the current property entries. It
        // does not get the cache key, title or promptOnRefresh, and its constructor gives it its
        // own timestamp.
        ReportRenderData copy = new ReportRenderData( this.parent );
        copy.setEngineCreator( engineCreator );
        copy.getProperties().putAll( getProperties() );
        return copy;
    }

    /**
     * refreshKey hands this factory to the cache, so overriding it changes who creates engines for
     * new keys.
     */
    protected EngineFactory getEngineFactory()
    {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Engine createEngine( Properties properties ) throws ReportException
    {
        Engine engineCreated = null;
        boolean subreport_ondemand = false;
        // A root passes the properties through unchanged. A copy takes the branch below, and
        // afterwards adopts the given properties as its own.
        if( parent == this )
        {
            engineCreated = engineCreator.createEngine( properties );
        }
        else
        {
            // For an on-demand subreport, the engine is first created without "subreport_ondemand"
            // and "subreport", and then the full set is applied to it. A failure while applying is
            // only printed, and the engine is still returned.
            subreport_ondemand = properties.containsKey( "subreport_ondemand" );
            Properties subProperties = new Properties();
            subProperties.putAll( properties );
            if( subreport_ondemand )
            {
                subProperties.remove( "subreport_ondemand" );
                subProperties.remove( "subreport" );
            }

            engineCreated = engineCreator.createEngine( subProperties );

            if( subreport_ondemand )
            {
                try
                {
                    EngineSetup.applyProperties( null, engineCreated, properties, null, null, true );
                }
                catch( Exception e )
                {
                    BaseUtils.printStackTrace( e );
                }
            }
            this.properties.clear();
            this.properties.putAll( properties );
        }
        return engineCreated;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportCacheKey getKey( Properties properties ) throws ReportException
    {
        // Writes into the caller's Properties object, so the key the creator builds also depends
        // on the current timestamp.
        properties.put( "report", Long.toString( reportTimestamp ) );
        return engineCreator.getKey( properties );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getReportLocation()
    {
        return "adhoc";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] refreshPageData( int page ) throws ViewerException
    {
        // Builds a new key with a new timestamp before reading, so the page comes from a new key
        // and not from the one used before.
        refreshKey( false );
        return getPageData( page );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getExportChunkCount( Properties properties ) throws ViewerException
    {
        // The presence of "file" marks a file export: the new properties are merged into the
        // existing ones, and the page-based chunk count is returned. Otherwise the old properties
        // are replaced and a single chunk is reported.
        boolean fileFormat = properties.containsKey( "file" );
        // Returns 0 without touching the key when the compared keys and the prompt keys match and
        // a key already exists.
        if( isSameRequest( properties, this.properties ) && cacheKey != null )
        {
            return 0;
        }
        if( !fileFormat )
        {
            this.properties.clear();
        }
        String expFormat = this.properties.getProperty( "export_fmt" );
        String newExpFormat = properties.getProperty( "export_fmt" );
        // A null-safe comparison of the old and new format. A switch, for example from "pdf" to
        // "svg", discards the old key.
        if( expFormat != null ? !expFormat.equals( newExpFormat ) : newExpFormat != null )
        {
            cacheKey = null;
        }

        this.properties.putAll( properties );
        refreshKey( false );
        if( fileFormat )
        {
            // For an html export of 5 cached pages this gives 5 + 2 = 7 chunks: the viewer page,
            // the group tree and five pages. For svg, getPageCount already adds one, so 5 pages
            // give 6 + 1.
            return getPageCount() + getPageOffset();
        }
        else
        {
            return 1;
        }
    }

    /**
     * Values of the compared keys go in even when they are null, so a key that is absent on both
     * sides matches. Prompt keys are taken from each side separately, so "prompt0" present on only
     * one side makes the maps unequal.
     */
    private boolean isSameRequest( Properties properties, Properties properties2 )
    {
        HashMap<String, Object> p1 = new HashMap<String, Object>();
        HashMap<String, Object> p2 = new HashMap<String, Object>();
        for( String s : compareKeys )
        {
            p1.put( s, properties.getProperty( s ) );
            p2.put( s, properties2.getProperty( s ) );
        }
        for( Object k : properties.keySet() )
        {
            if( k.toString().startsWith( "prompt" ) )
            {
                p1.put( k.toString(), properties.get( k ) );
            }
        }
        for( Object k : properties2.keySet() )
        {
            if( k.toString().startsWith( "prompt" ) )
            {
                p2.put( k.toString(), properties2.get( k ) );
            }
        }
        return p1.equals( p2 );
    }

    /**
     * Returns the number of export chunks that come before page 1: 1 for svg, 2 for any format
     * starting with "htm", and 0 otherwise, including when no format is set.
     */
    private int getPageOffset()
    {
        String exportFormat = properties.getProperty( "export_fmt" );
        if( "svg".equals( exportFormat ) )
        {
            return 1;
        }
        if( exportFormat != null && exportFormat.startsWith( "htm" ) )
        {
            return 2;
        }
        return 0;
    }

    /**
     * create a new cachekey
     */
    private void refreshKey( boolean isInitialKeyCreation )
    {
        // Each new key also restarts the export sequence at its first chunk.
        chunkIndex = 1 - getPageOffset();
        try
        {
            reportTimestamp = System.nanoTime();

            Properties keyProperties = new Properties();
            keyProperties.putAll( properties );
            // A first key, or one made with promptOnRefresh set, asks for prompting. In every
            // other case a "promptonrefresh" entry that came from the properties is removed from
            // the key copy.
            if( isInitialKeyCreation || promptOnRefresh )
            {
                keyProperties.setProperty( "promptonrefresh", "true" );
            }
            else
            {
                keyProperties.remove( "promptonrefresh" );
            }
            cacheKey = getCache().getKey( keyProperties, null, getEngineFactory(), null );
        }
        catch( ReportException e )
        {
            // A prompt request becomes a prompt exception. A converted exception that is a
            // ViewerException is thrown as it is; anything else is wrapped.
            Throwable convertedException = convertException( e );
            if( convertedException instanceof ViewerException )
            {
                throw (ViewerException)convertedException;
            }
            ViewerUtils.printStackTrace( e );
            throw new ViewerException( "Problem while creating key... ", e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getFontData( int charCount )
    {
        if( cacheKey == null )
        {
            return null;
        }

        try
        {
            // Font data is requested as the negative page number -charCount. A page that is out of
            // range yields null, and other cache errors are thrown as viewer exceptions.
            return getCache().getPageAndWait( cacheKey, -charCount, 600000 );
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

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getGroupTree() throws ViewerException
    {
        if( cacheKey == null )
        {
            return null;
        }
        try
        {
            // Unlike font data, every failure here is only printed, and the method returns null.
            return getCache().getGroupTreeAndWait( cacheKey, -1, 3, 600000 );
        }
        catch( KeyNotFoundException e )
        {
            BaseUtils.printStackTrace( e );
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
        }
        return null;
    }

    /**
     * Gets the next page
     * 
     * @return the next page, null if no more pages
     */
    @Override
    public byte[] getNextExportChunk() throws ViewerException
    {
        try
        {
            String fmt = properties.getProperty( "export_fmt" );
            byte[] data = null;
            // The format must already be set, which getExportChunkCount does before the first
            // chunk is requested.
            if( fmt.equals( "svg" ) )
            {
                if( chunkIndex == 0 )
                {
                    chunkIndex++;
                    String file = properties.getProperty( "file" );
                    // The title is the file name between the last "/" and the last ".", so
                    // "out/report.zip" gives "report".
                    String title = file.substring( file.lastIndexOf( "/" ) + 1, file.lastIndexOf( "." ) );
                    int type = SVGUtils.getAutoRefresh( properties );
                    return SVGUtils.getSvgViewerPackage( getCache().getPageCountAndWait( cacheKey, 600000 ),
                                                         true,
                                                         title,
                                                         type );
                }
                else
                {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Each later svg chunk is a single archive entry named "<n>.svg" that holds
                    // page n. The index moves on after it is used.
                    ArchiveUtils.writeEntry( bos, chunkIndex + ".svg", getCache().getPageAndWait( cacheKey, chunkIndex++, 600000 ) );
                    return bos.toByteArray();
                }
            }
            else if( chunkIndex > 0 )
            {
                data = getCache().getPageAndWait( cacheKey, chunkIndex++, 600000 );
            }
            else if( chunkIndex == 0 )
            {
                chunkIndex++;
                // Chunk 0 of html exports is the group tree; negative chunks are handled below.
                data = getCache().getGroupTreeAndWait( cacheKey, -1, 3 );
            }
            else
            {
                chunkIndex++;

                if( fmt.startsWith( "htm" ) )
                {
                    String file = properties.getProperty( "file" );
                    // The viewer page entry is named after the whole file name, so
                    // "dir/index.html" gives "index.html". Negative chunks of formats other than
                    // html give null.
                    String title = file.substring( file.lastIndexOf( "/" ) + 1 );
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ArchiveUtils.writeEntry( bos, title, ArchiveUtils.getViewerPage() );
                    data = bos.toByteArray();
                }
                else
                {
                    data = null;
                }
            }
            return data;
        }

        catch( PageOutOfRangeException e )
        {
            // Running past the last page is how the export ends: the failure is logged and null is
            // returned.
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
        // Cache and I/O failures are thrown to the caller; only an out-of-range chunk gives null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCount() throws ViewerException
    {
        // The key is read once into a local, so a reset of the field during the call does not
        // change which key is queried.
        ReportCacheKey keyRef = cacheKey;
        if( keyRef == null )
        {
            return -1;
        }
        Cache cache = getCache();

        try
        {
            int pageCount = cache.getPageCountAndWait( keyRef, 600000 );
            // svg counts one extra page for the viewer package chunk.
            if( properties.containsKey( "export_fmt" ) && properties.getProperty( "export_fmt" ).equals( "svg" ) )
            {
                pageCount++;
            }

            // The failure cause is checked only after the count is known, and it is thrown as a
            // viewer exception.
            Throwable cause = cache.getFailureCause( keyRef );
            if( cause != null )
            {
                throw ViewerException.createViewerException( convertException( cause ) );
            }
            return pageCount;
        }
        catch( KeyNotFoundException knfe )
        {
            // After a lost key a new one is built, and the retry queries the new key.
            refreshKey( false );
            keyRef = cacheKey;
            try
            {
                int pageCount = cache.getPageCountAndWait( keyRef, 600000 );
                if( properties.containsKey( "export_fmt" ) && properties.getProperty( "export_fmt" ).equals( "svg" ) )
                {
                    pageCount++;
                }

                Throwable cause = cache.getFailureCause( keyRef );
                if( cause != null )
                {
                    throw ViewerException.createViewerException( convertException( cause ) );
                }
                return pageCount;
            }
            catch( KeyNotFoundException knfe2 )
            {
                BaseUtils.printStackTrace( knfe );
            }
            catch( ReportException e2 )
            {
                BaseUtils.printStackTrace( knfe );
            }
        }
        catch( ReportException e2 )
        {
            BaseUtils.printStackTrace( e2 );
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPageData( int page ) throws ViewerException
    {
        return readPage( page, true );
    }

    /**
     * The flag serves as a retry switch. The first call passes true, and a lost key clears
     * cacheKey and reads once more with false, so that second failure is thrown instead of
     * retried.
     */
    private byte[] readPage( int page, boolean showErrorIfKeyNotFound ) throws ViewerException
    {
        Cache cache = getCache();
        if( cacheKey == null )
        {
            // Builds a key on demand. With empty properties this counts as the initial creation,
            // so the key asks for prompting.
            refreshKey( properties.size() == 0 );
        }
        ReportCacheKey keyRef = cacheKey;
        if( keyRef == null )
        {
            return null;
        }
        try
        {
            byte[] pageData = cache.getPageAndWait( keyRef, page, 600000 );

            // For a failed report the page bytes hold a serialized Throwable. It is read back with
            // the updateable class loader and thrown in converted form.
            if( cache.isFailedReport( keyRef ) )
            {
                try
                {
                    ObjectInputStream input =
                        new ClassLoaderObjectInputStream( new ByteArrayInputStream( pageData ), BaseUtils.getUpdateableClassLoader() );
                    Throwable error = (Throwable)input.readObject();
                    input.close();
                    throw ViewerException.createViewerException( convertException( error ) );
                }
                catch( IOException ioex )
                {
                    // This exception is raised inside the outer try, so the ReportException
                    // handler below turns it into a viewer exception.
                    throw ReportExceptionFactory.createReportExceptionWithCause( ioex,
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

            return pageData;
        }
        catch( PageOutOfRangeException e )
        {
            return null;
        }
        catch( ReportException e )
        {
            if( showErrorIfKeyNotFound && e instanceof KeyNotFoundException )
            {
                cacheKey = null;
                return readPage( page, false );
            }
            throw ViewerException.createViewerException( convertException( e ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Properties getProperties()
    {
        return properties;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getReportProperty( String name )
    {
        return properties.getProperty( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getReportTitle()
    {
        return title;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPageLimitExceeded() throws ViewerException
    {
        // Without a key, nothing has been rendered, so false is reported. Any error in the lookup
        // is wrapped.
        if( cacheKey == null )
        {
            return false;
        }

        try
        {
            return getCache().isPageLimitExceeded( cacheKey );
        }
        catch( Exception e )
        {
            throw new ViewerException( "problem while fetching the isPageLimitExceeded flag", e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPromptOnRefresh()
    {
        return promptOnRefresh;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetServerCacheTimeout()
    {
        Cache cache = getCache();
        ReportCacheKey regCacheKey = cacheKey;
        // Only a key the cache still holds has its timeout reset.
        if( regCacheKey == null || !cache.exists( regCacheKey ) )
        {
            return;
        }
        cache.resetCacheTimeout( regCacheKey );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] search( String searchText, int page, int searchFlags )
    {
        try
        {
            // Search errors are returned as error data built from the properties, not thrown.
            return new RenderDataSearch( this ).search( searchText, page, searchFlags );
        }
        catch( ViewerException e )
        {
            return RenderContext.createErrorData( e, properties );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPromptOnRefresh( boolean promptOnRefresh )
    {
        this.promptOnRefresh = promptOnRefresh;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReportLocation( String location )
    {
        // not needed
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReportProperty( String name, String value )
    {
        // Setting on-demand mode drops "subreport", so the two do not survive together. A null
        // value removes the property, and every call drops the key so that the next read builds a
        // new one.
        if( "subreport_ondemand".equals( name ) )
        {
            properties.remove( "subreport" );
        }
        if( value == null )
        {
            properties.remove( name );
        }
        else
        {
            properties.setProperty( name, value );
        }
        cacheKey = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReportTitle( String title )
    {
        this.title = title;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop()
    {
        // Deletes the cached report for the current key. A failure is only printed, and the key is
        // cleared in either case.
        Cache cache = getCache();
        ReportCacheKey keyRef = cacheKey;
        if( keyRef != null )
        {
            try
            {
                cache.delete( keyRef );
            }
            catch( ReportException e )
            {
                BaseUtils.printStackTrace( e );
            }
        }
        cacheKey = null;
    }

    private Throwable convertException( Throwable e )
    {
        String html = "";
        // The HTML error page is built only when "http_server_port" is set; otherwise the prompt
        // exception carries an empty page.
        if( properties.containsKey( "http_server_port" ) )
        {
            html = new String( PromptResponder.createErrorPage( e, properties ), Charset.forName( "UTF-8" ) );
        }

        if( e instanceof PromptRequestWarning )
        {
            Prompt[] prompts = ( (PromptRequestWarning)e ).prompts;
            PromptData[] promptDatas = new PromptData[prompts.length];
            int i = 0;
            // Produces one PromptData per prompt, in order. An unused prompt gets a placeholder
            // entry, and every entry gets the prompt's cascading parent. Any other throwable is
            // returned unchanged.
            for( Prompt prompt : prompts )
            {
                if( prompts[i].notUsed )
                {
                    promptDatas[i] = new PromptData( true );
                }
                else
                {
                    promptDatas[i] = new PromptData( prompt.getName(),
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
                promptDatas[i].setCascadingParent( prompt.getCascadingParent() );

                i++;
            }
            return new PromptException( promptDatas, html );
        }
        else
        {
            return e;
        }
    }

    private Cache getCache()
    {
        // Every cache access in this class goes through the static cache instance.
        return Cache.getCache();
    }

}
