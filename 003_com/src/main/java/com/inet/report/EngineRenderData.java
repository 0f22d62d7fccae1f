/*
 * Serves viewer requests (pages, page count, group tree, fonts, search and export chunks) by
 * rendering a report with Engine objects that are built from a property set and cached under a key
 * made from those properties. setReportLocation fills reportProperties for viewing, while
 * getExportChunkCount merges them with the caller's properties into exportProperties, which
 * getNextExportChunk then reads, so the count call must come first. checkEngine builds the key
 * through getKey, which also stamps the prompt-on-refresh flag and runs the PropertiesChecker,
 * then returns the cached engine or creates, executes and stores a new one. Failures are turned
 * into ViewerException, which carries prompt definitions when the engine asks for prompt values.
 */
package com.inet.report;

import com.inet.report.ajax.AjaxSearcher;
import com.inet.report.cache.Cache;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.svg.SVGUtils;
import com.inet.viewer.PromptData;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * RenderData implementation that renders a report with locally created and cached engines.
 */
public class EngineRenderData implements RenderData
{
    /**
     * Properties used for viewing; cleared and refilled by each setReportLocation, and handed out
     * live by getProperties, so callers can change them directly.
     */
    private final Properties reportProperties = new Properties();
    /**
     * Merged report and export properties, set by getExportChunkCount and read by
     * getNextExportChunk.
     */
    private Properties exportProperties;
    /**
     * Maps the key string from getKey to an executed Engine; checkEngine looks up and inserts
     * while synchronized on this table.
     */
    private final Hashtable engineCache = new Hashtable();
    private String url = null;
    private boolean promptOnRefresh;
    /**
     * Set until a key is built while prompt-on-refresh is on; refreshPageData sets it again so
     * that the next key asks for prompts.
     */
    protected boolean isRefresh = true;
    /**
     * the report title.
     */
    private String title;
    /**
     * Next page number to export, where 0 means the SVG package file comes first;
     * getExportChunkCount resets it.
     */
    private int exportChunkIndex = 1;
    /**
     * Not null after construction: the constructor installs a checker that does nothing, and
     * setPropertiesChecker rejects null.
     */
    private PropertiesChecker propertiesChecker;

    /**
     * creates EngineRenderData for report under location. Throws no exceptions because the propertiesChecker
     * is initialized with a dummy. The desired propertiesChecker must be added after calling the constructor.
     * @param reportLocation the location of the report.
     */
    public EngineRenderData( String reportLocation )
    {
        // ensure initialization
        EngineUtils.initialize();
        // Runs after initialize because it parses the location through EngineUtils.
        setReportLocation( reportLocation );
        propertiesChecker = new PropertiesChecker()
        {
            // Each check accepts any properties, so the object works before setPropertiesChecker
            // is called.
            @Override
            public void checkProperties( Properties props, Object srcObj ) throws ReportException
            {
            }

            @Override
            public void checkProperties( Engine engineObj, Properties props, Object srcObj ) throws ReportException
            {
            }

            @Override
            public void checkHtmlPageProperties( Properties props ) throws ReportException
            {
            }
        };
    }

    /** assign a new report. */
    public void setReportLocation( String location )
    {
        // Clearing first keeps properties of the previous report out of the new one; export_fmt is
        // put in before the location's parameters are saved into the same table.
        reportProperties.clear();
        reportProperties.put( "export_fmt", "java" );
        EngineUtils.saveParams( location, reportProperties, false );
        try
        {
            // A decode failure is only logged; the properties stay as parsed and url is still
            // updated below.
            ReportKeyFactory.decodeProps( reportProperties );
        }
        catch( Throwable e )
        {
            BaseUtils.error( "cannot decode props " + e );
        }
        url = location;
    }

    /** @return the report location. */
    public String getReportLocation()
    {
        return url;
    }

    /**
     * Remove all engines from cache. No change on report properties.
     */
    public void clearEngineCache()
    {
        // The next checkEngine call builds and executes engines again.
        engineCache.clear();
    }

    /**
     * create engine
     * @param props the report properties of engine (required: export_fmt)
     * @return the new Engine
     */
    protected Engine createEngine( Properties props ) throws ReportException
    {
        // The engine is only configured here; checkEngine runs execute on it.
        Engine engine = new Engine( props.getProperty( "export_fmt" ) );
        setEngineParams( engine, props );
        return engine;
    }

    protected String getKey( Properties props ) throws ReportException
    {
        // Only the first key built after a refresh request gets promptonrefresh=1, because
        // isRefresh is cleared here, and later keys get 0. The flag is written into props itself,
        // which for viewing is reportProperties. A key with 1 differs from one with 0, so the two
        // map to separate cached engines.
        if( isRefresh && isPromptOnRefresh() )
        {
            isRefresh = false;
            props.put( "promptonrefresh", "1" );
        }
        else
        {
            props.put( "promptonrefresh", "0" );
        }
        // The checker may throw ReportException, which ends the request before any engine is
        // looked up.
        propertiesChecker.checkProperties( props, null );
        // The key joins every property name and value, so a change to any property leads to a
        // different cached engine.
        return ReportKeyFactory.concatKeysAndValues( props ).toString();
    }

    /**
     * Returns null when nothing is cached under the key and never creates an engine.
     */
    protected Engine getEngine( String cacheKey )
    {
        return (Engine)engineCache.get( cacheKey );
    }

    /**
     * check cache for already created(up to date) engine.
     * @param props the report properties of engine
     * @return the cached engine or new engine
     */
    protected Engine checkEngine( Properties props ) throws ReportException
    {
        // Building the key, looking it up, creating and executing the engine all run under one
        // lock, so equal properties yield only one engine, but other requests wait while an engine
        // executes.
        synchronized( engineCache )
        {
            String engineKey = getKey( props );
            // cmd=rfsh drops the cached engine for this key so that a fresh one is built below.
            if( props.getProperty( "cmd", "" ).equals( "rfsh" ) )
            {
                engineCache.remove( engineKey );
            }
            Engine returnValue = (Engine)engineCache.get( engineKey );
            if( returnValue != null )
            {
                return returnValue;
            }
            BaseUtils.info( "new engine: " + engineKey );
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "props: " + props );
            }
            returnValue = createEngine( props );
            // Executing before put means a failing execute leaves nothing in the cache.
            returnValue.execute();
            engineCache.put( engineKey, returnValue );
            return returnValue;
        }
    }

    /**
     * set the parameter of the given engine with the given properties.
     * @param engine the engine to configure
     * @param props the properties to apply
     * @return input engine.
     */
    protected Engine setEngineParams( Engine engine, Properties props )
    {
        return setEngineParams( engine, props, false );
    }

    /**
     * keepSettings applies only to the first attempt; the retry always passes true.
     */
    protected Engine setEngineParams( Engine engine, Properties props, boolean keepSettings )
    {
        try
        {
            EngineUtils.applyEngineProperties( null, engine, props, propertiesChecker, null, keepSettings );
        }
        catch( Throwable e )
        {
            // A FeatureForbidden error is rethrown unchecked with no retry.
            if( e instanceof ReportException
                    && ((ReportException)e).getErrorCode() == ErrorCode.FeatureForbidden.getErrorCodeNumber() )
            {
                throw new RuntimeException( e.getMessage() );
            }
            BaseUtils.printStackTrace( e );
            // retry without the prompt values
            Properties p = new Properties();
            Iterator iter = props.keySet().iterator();
            while( iter.hasNext() )
            {
                String prop = (String)iter.next();
                // Drops keys starting with "prompt" (case-sensitive) but keeps promptonrefresh
                // (any case). For example, prompt0=5 is dropped while promptonrefresh=1 and
                // export_fmt=pdf are kept.
                if( !(prop.startsWith( "prompt" ) && !prop.equalsIgnoreCase( "promptonrefresh" )) )
                {
                    p.put( prop, props.get( prop ) );
                }
            }
            try
            {
                // The retry keeps the engine's existing settings.
                EngineUtils.applyEngineProperties( null, engine, p, propertiesChecker, null, true );
            }
            catch( Throwable e1 )
            {
                BaseUtils.printStackTrace( e1 );
                // The second failure ends the call; callers such as checkEngine's users catch
                // Throwable and convert it through toViewerException.
                throw new RuntimeException( "Could not set engine properties, please check URL. " + e1.getMessage() );
            }
        }

        return engine;
    }

    /**
     * used by {@link #setEngineParams(Engine, Properties properties)} to check the properties.
     *
     * @param propertiesChecker the propertiesChecker implementation which has the necessary feature set.
     */
    public void setPropertiesChecker( PropertiesChecker propertiesChecker )
    {
        // Rejecting null keeps the checker usable in getKey and setEngineParams.
        if( propertiesChecker == null )
        {
            throw new IllegalArgumentException();
        }
        this.propertiesChecker = propertiesChecker;
    }

    /**
     * @return the PropertiesChecker which was set or the empty implementation.
     */
    public PropertiesChecker getPropertiesChecker()
    {
        return propertiesChecker;
    }

    // Viewer Data

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPageData( int pageNo ) throws ViewerException
    {
        try
        {
            // Reuses the engine cached for the current properties or builds and executes one.
            return checkEngine( reportProperties ).getPageData( pageNo );
        }
        catch( Throwable e )
        {
            throw toViewerException( e, reportProperties );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCount() throws ViewerException
    {
        try
        {
            return checkEngine( reportProperties ).getPageCount();
        }
        catch( Throwable e )
        {
            throw toViewerException( e, reportProperties );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPageLimitExceeded() throws ViewerException
    {
        try
        {
            // Looks only in the cache, so it answers false when no engine exists yet instead of
            // rendering; getKey still updates the prompt flag.
            Engine e = getEngine( getKey( reportProperties ) );
            return e != null && e.isPageLimitExceeded();
        }
        catch( Throwable e )
        {
            throw toViewerException( e, reportProperties );
        }
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getNextExportChunk() throws ViewerException
    {
        try
        {
            Engine engine = checkEngine( exportProperties );
            // Index 0 only occurs after an SVG count: the first chunk is the viewer package, built
            // from the page count and the file name without directory and extension, e.g.
            // "reports/sales.rpt" gives "sales".
            if( exportChunkIndex == 0 )
            {
                exportChunkIndex++;
                String file = exportProperties.getProperty( "file" );
                file = file.substring( file.lastIndexOf( "/" ) + 1, file.lastIndexOf( "." ) );
                int refreshTime = SVGUtils.getAutoRefresh( exportProperties );
                return SVGUtils.getSvgViewerPackage( engine.cachedPages.getPageCount(), true, file, refreshTime );
            }
            // For SVG each page is wrapped as its own file named after the page number, e.g. page
            // 3 becomes "3.svg".
            if( exportProperties.getProperty( "export_fmt" ).equals( "svg" ) )
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                SVGUtils.writeSingleFileForMultiFileExport( out, exportChunkIndex + ".svg",
                                                            engine.getPageData( exportChunkIndex++ ) );
                return out.toByteArray();
            }
            // Post-increment moves each call one page ahead.
            return engine.getPageData( exportChunkIndex++ );
        }
        catch( Throwable e )
        {
            throw toViewerException( e, exportProperties );
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getExportChunkCount( Properties p ) throws ViewerException
    {
        try
        {
            // The merged properties are stored for the later getNextExportChunk calls and keyed
            // separately from viewing engines.
            exportProperties = EngineUtils.mergeProperties( reportProperties, p );
            Engine engine = checkEngine( exportProperties );
            // Reads export_fmt from the merged properties, so p may leave it to the defaults.
            if( exportProperties.getProperty( "export_fmt" ).equals( "svg" ) )
            {
                // starting with the index before the first page, to export the package file first.
                exportChunkIndex = 0;
                // Example: an SVG export of 5 pages gives 6 chunks, the package plus pages 1 to 5.
                return engine.getPageCount() + 1;
            }
            // Other formats start at page 1 with one chunk per page.
            exportChunkIndex = 1;
            return engine.getPageCount();
        }
        catch( Throwable e )
        {
            throw toViewerException( e, exportProperties );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getGroupTree() throws ViewerException
    {
        try
        {
            // Only Exception is converted here; other throwables pass through unchanged.
            return checkEngine( reportProperties ).getGroupTree();
        }
        catch( Exception e )
        {
            throw toViewerException( e, reportProperties );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] refreshPageData( int pageNo ) throws ViewerException
    {
        // Clearing every engine and setting isRefresh makes the next key carry promptonrefresh=1
        // when prompting is on.
        isRefresh = true;
        engineCache.clear();
        return getPageData( pageNo );
    }

    /**
     * set a report property
     * @param key the property name
     * @param value the property value, null removes the property
     */
    public void setReportProperty( String key, String value )
    {
        if( value == null )
        {
            reportProperties.remove( key );
        }
        else
        {
            // A changed property changes the cache key, so the next request builds a new engine;
            // older engines stay cached until cleared.
            reportProperties.setProperty( key, value );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getReportProperty( String key )
    {
        return reportProperties.getProperty( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPromptOnRefresh( boolean refresh )
    {
        promptOnRefresh = refresh;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPromptOnRefresh()
    {
        return promptOnRefresh;
    }

    // end of Viewer Data

    /**
     * Converts the given throwable into a ViewerException, with prompt data for a prompt request.
     */
    private ViewerException toViewerException( Throwable ex, Properties props )
    {
        // A prompt request is reported as prompt data rather than as an error.
        if( ex instanceof PromptRequestWarning )
        {
            Prompt[] exPrompt = ((PromptRequestWarning)ex).prompts;
            PromptData[] promptData = new PromptData[exPrompt.length];
            for( int i = 0; i < exPrompt.length; i++ )
            {
                Prompt prompt = exPrompt[i];
                // Unused prompts become placeholder entries, so the array index still matches the
                // prompt's position.
                if( exPrompt[i].notUsed )
                {
                    promptData[i] = new PromptData( true );
                }
                else
                {
                    promptData[i] = new PromptData( prompt.getName(), prompt.getDisplayName(),
                                                    prompt.getSubreportName(), prompt.promptText, prompt.defaultValues,
                                                    prompt.descs, prompt.valueTypeNewProt, prompt.discrete,
                                                    prompt.range, prompt.multi, prompt.isEditable, prompt.onlyDescs,
                                                    prompt.informixPrompt, prompt.editMask, prompt.minValue,
                                                    prompt.maxValue );
                }
                // The cascading parent is set for placeholder and full entries alike.
                promptData[i].setCascadingParent( prompt.getCascadingParent() );
            }
            return new ViewerException( promptData );
        }
        // Stays 0 unless the throwable is a ReportException.
        int error = 0;
        Cache cache = Cache.getCache();
        // -1 means no cache is available.
        int cacheType = cache != null ? cache.getType() : -1;
        if( ex instanceof ReportException )
        {
            error = ((ReportException)ex).messageId;
        }
        // Adds the export format, engine version, Java runtime and OS description and the cache
        // type to the message and cause.
        return new ViewerException( error, ex.getMessage(), props.getProperty( "export_fmt" ), Engine.getVersion(),
                                    System.getProperty( "java.version", "" ) + "; "
                                        + System.getProperty( "java.vm.name", "" ) + "; "
                                        + System.getProperty( "java.vendor" ),
                                    System.getProperty( "os.name", "" ) + " "
                                        + System.getProperty( "os.version", "" ), cacheType,
                                    "2.1", ex );
    }

    /**
     * @see com.inet.viewer.RenderData#setReportTitle(java.lang.String)
     */
    @Override
    public void setReportTitle( String reportTitle )
    {
        this.title = reportTitle;
    }

    /**
     * @see com.inet.viewer.RenderData#getReportTitle()
     */
    @Override
    public String getReportTitle()
    {
        return title;
    }

    /**
     * @see com.inet.viewer.RenderData#getCopy()
     */
    @Override
    public RenderData getCopy()
    {
        // The copy gets its own engine cache and the no-op checker; title, prompt-on-refresh and
        // the checker are not carried over.
        EngineRenderData result = new EngineRenderData( url );
        // Current properties are laid over those the constructor parsed from the location, so
        // changes made since then survive.
        result.getProperties().putAll( getProperties() );
        result.isRefresh = isRefresh;
        return result;
    }

    /**
     * @see com.inet.viewer.RenderData#getProperties()
     */
    @Override
    public Properties getProperties()
    {
        return reportProperties;
    }

    @Override
    public void stop()
    {
        // Stops each cached engine before emptying the cache, so later requests build new ones.
        Enumeration<Engine> el = engineCache.elements();
        while( el.hasMoreElements() )
        {
            Engine engine = el.nextElement();
            if( engine != null )
            {
                engine.stop( "API call EngineRenderData.stop()" );
            }
        }
        engineCache.clear();
    }

    @Override
    public byte[] search( String expression, int startPage, int totalPages )
    {
        try
        {
            // Errors from the search come back as an error response byte array instead of an
            // exception.
            AjaxSearcher searcher = new AjaxSearcher( this );
            return searcher.search( expression, startPage, totalPages );
        }
        catch( ViewerException e )
        {
            return ErrorResponses.createErrorResponse( e, reportProperties );
        }
    }

    @Override
    public byte[] getFontData( int fontNo )
    {
        try
        {
            // Only ReportException becomes an error response; unchecked errors propagate.
            return checkEngine( reportProperties ).getFontData( fontNo );
        }
        catch( ReportException e )
        {
            return ErrorResponses.createErrorResponse( e, reportProperties );
        }
    }

    @Override
    public void resetServerCacheTimeout()
    {
        // Throws on every call.
        throw new ViewerException(
                                   "resetting does not work for EngineRenderData. You should not see this error." );
    }

}
