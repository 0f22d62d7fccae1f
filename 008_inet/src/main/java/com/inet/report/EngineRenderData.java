package com.inet.report;

import com.inet.report.cache.Cache;
import com.inet.report.ajax.CacheSearchHandler;
import com.inet.report.svg.SvgExporter;
import com.inet.viewer.PromptData;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * Implementation of RenderData that renders the report with a local Engine.
 */
public class EngineRenderData implements RenderData {

    /**
     * Holds the decoded report URL parameters; getProperties hands out this same object, so
     * callers and copies edit it in place.
     */
    private final Properties reportProperties = new Properties();

    private Properties exportProperties;

    /**
     * Maps the string form of a ReportKeyFactory key to an already executed Engine, so a repeated
     * request with equal properties skips report execution.
     */
    private final Hashtable engineCache = new Hashtable();

    private String reportLocation = null;

    private boolean promptOnRefresh;

    /** Indicates a report refresh; prompts before refreshing if promptOnRefresh is true */
    protected boolean isRefresh = true;

    private String reportTitle;

    // start with page 1 for normal exports and 0 for svg
    private int exportChunkIndex = 1;

    private PropertiesChecker propertiesChecker;

    /**
     * @param reportLocation the URL to the report definition file, serialized report document or XML file.
     */
    public EngineRenderData( String reportLocation ) {
        ReportConfig.init();
        setReportLocation( reportLocation );
        propertiesChecker = new PropertiesChecker() {

            @Override
            public void checkProperties( Engine engine, Properties reportProps, Object sessionData )
                    throws ReportException {
                // Do nothing
            }

            @Override
            public void checkHtmlPageProperties( Properties htmlProps ) throws ReportException {
                // Do nothing
            }

            @Override
            public void checkProperties( Properties reportProps, Object sessionData ) throws ReportException {
                // Do nothing
            }
        };
    }

    /**
     * Set the URL to the report definition file, serialized report document or XML file.
     * 
     * @param reportLocation the URL to the report definition file
     */
    public void setReportLocation( String reportLocation ) {
        // Clearing first drops every parameter of the previous location; export_fmt is reset to
        // "java" and may then be overridden by the parsed location.
        reportProperties.clear();
        reportProperties.put( "export_fmt", "java" );
        ReportConfig.parseReportLocation( reportLocation, reportProperties, false );
        try {
            // A decode failure is only logged, so the location is still applied with the undecoded
            // properties.
            ReportKeyFactory.decodeProps( reportProperties );
        } catch( Throwable t ) {
            BaseUtils.debug( "cannot decode props " + t );
        }
        this.reportLocation = reportLocation;
    }

    /**
     * Return the report location that is used for rendering.
     * 
     * @return the report location
     */
    public String getReportLocation() {
        return reportLocation;
    }

    /**
     * Clear the engine cache. Keep current report and report location
     */
    public void clearEngineCache() {
        engineCache.clear();
    }

    /**
     * Create a new Engine instance with the export format from the properties.
     *
     * @param props the properties
     * @return Engine the new engine object instance
     * @throws ReportException if the engine could not be created
     */
    protected Engine createEngine( Properties props ) throws ReportException {
        Engine engine = new Engine( props.getProperty( "export_fmt" ) );
        setEngineParams( engine, props );
        return engine;
    }

    /**
     * Returns the cached Engine for the properties, or creates and executes a new one.
     *
     * @param props Engine properties
     * @return Engine instance
     * @throws ReportException if anything fails
     */
    protected Engine checkEngine( Properties props ) throws ReportException {
        // The prompt is requested only on the first call after a refresh; clearing isRefresh here
        // makes every later call reuse the non-prompting key.
        if( isRefresh && isPromptOnRefresh() ) {
            isRefresh = false;
            props.put( "promptonrefresh", "1" );
        } else {
            props.put( "promptonrefresh", "0" );
        }
        propertiesChecker.checkProperties( props, null );
        // The key is built after promptonrefresh was set, so a prompting and a non-prompting
        // request for the same report never share an engine.
        String key = ReportKeyFactory.createKey( props ).toString();
        // A "rfsh" command drops the cached engine first, so the lookup below misses and a fresh
        // engine is created and executed.
        if( props.getProperty( "cmd", "" ).equals( "rfsh" ) ) {
            engineCache.remove( key ); // remove before getting
        }
        Engine engine = (Engine)engineCache.get( key );
        if( engine != null ) {
            return engine;
        }
        BaseUtils.info( (Object)( "new engine: " + key ) );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( (Object)( "props: " + props ) );
        }
        // The engine is executed before it is cached, so a failing execute leaves nothing in the
        // cache and the next call tries again.
        engine = createEngine( props );
        engine.execute();
        engineCache.put( key, engine );
        return engine;
    }

    /**
     * Set the Engine params from the props.
     *
     * @param engine the engine to set the params in
     * @param props the Properties with the engine configuration
     * @return Engine the engine
     */
    protected Engine setEngineParams( Engine engine, Properties props ) {
        return setEngineParams( engine, props, false );
    }

    /**
     * Set the Engine params from the props.
     * 
     * @param engine the engine to set the params in
     * @param props the Properties with the engine configuration
     * @param isPreview the preview flag passed to the engine configuration
     * @return Engine the engine
     */
    protected Engine setEngineParams( Engine engine, Properties props, boolean isPreview ) {
        try {
            ReportConfig.configureEngine( null, engine, props, propertiesChecker, null, isPreview );
        } catch( Throwable t ) {
            // retry without the prompt values
            Properties props2 = new Properties();
            Iterator it = props.keySet().iterator();
            while( it.hasNext() ) {
                String key = (String)it.next();
                if( !key.startsWith( "prompt" ) || key.equalsIgnoreCase( "promptonrefresh" ) ) {
                    props2.put( key, props.get( key ) );
                }
            }
            try {
                // The retry always passes true as the preview flag, whatever isPreview was; a
                // second failure becomes an unchecked RuntimeException.
                ReportConfig.configureEngine( null, engine, props2, propertiesChecker, null, true );
            } catch( Throwable t2 ) {
                BaseUtils.error( t2 );
                throw new RuntimeException( "Could not set engine properties, please check URL. " + t2.getMessage() );
            }
        }
        return engine;
    }

    /**
     * Sets a PropertiesChecker.
     *
     * @param propertiesChecker the PropertiesChecker
     */
    public void setPropertiesChecker( PropertiesChecker propertiesChecker ) {
        // A null checker is rejected because checkEngine and setEngineParams call it without a
        // null check.
        if( propertiesChecker == null ) {
            throw new IllegalArgumentException();
        }
        this.propertiesChecker = propertiesChecker;
    }

    /**
     * Returns the PropertiesChecker.
     *
     * @return PropertiesChecker
     */
    public PropertiesChecker getPropertiesChecker() {
        return propertiesChecker;
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getPageData( int index ) throws ViewerException {
        try {
            return checkEngine( reportProperties ).getPageData( index );
        } catch( Throwable t ) {
            throw createViewerException( t, reportProperties );
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getPageCount() throws ViewerException {
        try {
            return checkEngine( reportProperties ).getPageCount();
        } catch( Throwable t ) {
            throw createViewerException( t, reportProperties );
        }
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getNextExportChunk() throws ViewerException {
        try {
            Engine e = checkEngine( exportProperties );
            // Index 0 is set only for svg exports and stands for the index chunk sent before any
            // page.
            if( exportChunkIndex == 0 ) {
                exportChunkIndex++;
                String filename = exportProperties.getProperty( "file" );
                // Takes the name between the last "/" and the last "."; for "out/report.svg" that
                // is "report". A file property without a "." makes substring throw, which ends up
                // as a ViewerException.
                String chunkName = filename.substring( filename.lastIndexOf( "/" ) + 1, filename.lastIndexOf( "." ) );
                int svgTyp = SvgExporter.getSvgType( exportProperties );
                // After this chunk the index is 1, so svg pages are then read from page 1 on.
                byte[] ret = SvgExporter.createIndexChunk( e.cachedPages.getPageCount() - 1, true, chunkName, svgTyp );
                return ret;
            } else {
                if( exportProperties.getProperty( "export_fmt" ).equals( "svg" ) ) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The post-increment advances the page after it is read, so consecutive calls
                    // walk pages 1, 2, 3 and so on.
                    SvgExporter.writePage( baos, exportChunkIndex + ".svg", e.getPageData( exportChunkIndex++ ) );
                    return baos.toByteArray();
                }
                return e.getPageData( exportChunkIndex++ );
            }
        } catch( Throwable t ) {
            throw createViewerException( t, exportProperties );
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getExportChunkCount( Properties exportProperties ) throws ViewerException {
        try {
            // The merged properties are stored so getNextExportChunk later finds the same engine
            // through the same cache key.
            this.exportProperties = ReportConfig.mergeProperties( reportProperties, exportProperties );
            Engine e = checkEngine( this.exportProperties );
            // Svg exports report one extra chunk for the index; with 5 pages the count is 6 and
            // chunks run index, then pages 1 to 5.
            if( this.exportProperties.getProperty( "export_fmt" ).equals( "svg" ) ) {
                exportChunkIndex = 0;
                return e.getPageCount() + 1;
            } else {
                exportChunkIndex = 1;
                return e.getPageCount();
            }
        } catch( Throwable t ) {
            throw createViewerException( t, this.exportProperties );
        }
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getGroupTree() throws ViewerException {
        try {
            return checkEngine( reportProperties ).getGroupTree();
        } catch( Exception e ) {
            throw createViewerException( e, reportProperties );
        }

    }

    public byte[] refreshPageData( int pageIndex ) throws ViewerException {
        isRefresh = true;
        // Clearing the whole cache forces re-execution, and setting isRefresh lets checkEngine add
        // the prompt once when promptOnRefresh is on.
        engineCache.clear();
        return getPageData( pageIndex );
    }

    /**
     * {@inheritDoc}
     */
    public void setReportProperty( String name, String value ) {
        if( value == null ) {
            reportProperties.remove( name );
        } else {
            reportProperties.setProperty( name, value );
        }
    }

    public final String getReportProperty( String name ) {
        return reportProperties.getProperty( name );
    }

    /**
     * Controls if the prompt is shown once a new report is refreshed.
     * The default value is false.
     *
     * @param promtOnRefresh true - prompt is shown before a report is refreshed
     */
    public void setPromptOnRefresh( boolean promtOnRefresh ) {
        this.promptOnRefresh = promtOnRefresh;
    }

    /**
     * Returns the current setting if the prompt is shown once a report is refreshed.
     *
     * @return true = prompt is show before refresh
     */
    public boolean isPromptOnRefresh() {
        return promptOnRefresh;
    }

    /**
     * Creates a ViewerException from a report Throwable.
     *
     * @param t the Throwable
     * @param props the props for the report
     * @return ViewerException
     */
    private ViewerException createViewerException( Throwable t, Properties props ) {
        // A prompt request is turned into prompt data for the viewer instead of an error report.
        if( t instanceof PromptRequestWarning ) {
            PromptDescriptor[] pd = ( (PromptRequestWarning)t ).prompts;
            PromptData[] pdata = new PromptData[pd.length];
            for( int i = 0; i < pd.length; i++ ) {
                PromptDescriptor p = pd[i];
                // Placeholder prompts carry no description; the cascading parent is still set for
                // them after the branch.
                if( pd[i].placeholder ) {
                    pdata[i] = new PromptData( true );
                } else {
                    pdata[i] = new PromptData( p.name, p.getPromptText(), p.defaultValues, p.defaultDescriptions,
                                               p.valueType, p.multipleAllowed, p.discreteAllowed, p.rangeAllowed,
                                               p.changeable, p.descriptionOnly, p.editMask, p.minValue, p.maxValue,
                                               p.currentValues, p.currentDescriptions, p.sortedByDescription );
                }
                pdata[i].setCascadingParent( p.getCascadingParent() );
            }
            return new ViewerException( pdata );
        }

        int reportErrorId = 0;
        Cache cache = Cache.getCache();
        // A missing cache is reported as type -1.
        int cacheType = cache != null ? cache.getType() : -1;
        if( t instanceof ReportException ) {
            reportErrorId = ( (ReportException)t ).messageId;
        }
        return new ViewerException( reportErrorId, t.getMessage(), props.getProperty( "export_fmt" ),
                                    Engine.getVersion(), ( System.getProperty( "java.version", "" ) + "; "
                                            + System.getProperty( "java.vm.name", "" ) + "; " + System.getProperty( "java.vendor" ) ),
                                    ( System.getProperty( "os.name", "" ) + " " + System.getProperty( "os.version", "" ) ),
                                    cacheType, "2.1", t );
    }

    /**
     * {@inheritDoc}
     */
    public void setReportTitle( String title ) {
        reportTitle = title;
    }

    /**
     * {@inheritDoc}
     */
    public String getReportTitle() {
        return reportTitle;
    }

    /**
     * {@inheritDoc}
     */
    public RenderData getCopy() {
        // The copy gets the current properties on top of those parsed from the location, but none
        // of the cached engines, the checker or the export state.
        EngineRenderData erd = new EngineRenderData( reportLocation );
        erd.getProperties().putAll( getProperties() );
        erd.isRefresh = isRefresh;
        return erd;
    }

    /**
     * {@inheritDoc}
     */
    public Properties getProperties() {
        return reportProperties;
    }

    /**
     * {@inheritDoc}
     */
    public void stop() {
        // Every cached engine is stopped before the cache is emptied, so running executions do not
        // go on after stop.
        Enumeration enu = engineCache.elements();
        while( enu.hasMoreElements() ) {
            Engine engine = (Engine)enu.nextElement();
            if( engine != null ) {
                engine.stop( "API call EngineRenderData.stop()" );
            }
        }
        engineCache.clear();
    }

    public byte[] search( String limit, int minIndex, int maxIndex ) {
        try {
            return new CacheSearchHandler( this ).search( limit, minIndex, maxIndex );
        } catch( ViewerException ex ) {
            return ErrorResponse.createErrorData( ex, reportProperties );
        }
    }

    public byte[] getFontData( int index ) {
        try {
            return checkEngine( reportProperties ).getFontData( index );
        } catch( ReportException ex ) {
            return ErrorResponse.createErrorData( ex, reportProperties );
        }
    }

    @Override
    public void resetServerCacheTimeout() {
        // This class keeps no server-side cache, so the call always fails.
        throw new ViewerException(
                                   "resetting does not work for EngineRenderData. You should not see this error." );
    }

}
