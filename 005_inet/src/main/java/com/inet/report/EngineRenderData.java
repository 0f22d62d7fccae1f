package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.error.HasErrorCode;
import com.inet.lib.util.StringFunctions;
import com.inet.report.cache.Cache;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.prompt.Prompt;
import com.inet.report.renderer.java.FontBlockMarkers;
import com.inet.report.svg.SvgWriter;
import com.inet.report.util.SupportInfo;
import com.inet.report.util.ViewerResources;
import com.inet.viewer.PromptData;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;
import com.inet.viewer.archive.search.SearchHandler;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * RenderData implementation that renders the report with local Engine instances.
 */
@PublicApi
public class EngineRenderData implements RenderData {

    private final Properties properties = new Properties();

    private Properties exportProperties;

    /**
     * Keys come from createCacheKey and values are Engine instances. Lookup, creation and
     * insertion in getEngine happen under this table's lock.
     */
    private final Hashtable engineCache = new Hashtable();

    private String url = null;

    private boolean promptOnRefresh;

    /**
     * Whether the next newly created engine should request the prompts.
     */
    protected boolean promptOnNextRun = true;

    private String reportTitle;

    /**
     * Index of the next export chunk.
     */
    private int chunkIndex = 1;

    private PropertiesChecker propertiesChecker;

    private ZipOutputStream zipOutput;

    private ZipChunkStream zipChunks;

    /**
     * Creates a render data for the given report location.
     */
    public EngineRenderData( String sURL )
    {
        EngineSupport.init();
        setReportLocation( sURL );

        // The default checker accepts everything. setPropertiesChecker replaces it and rejects
        // null.
        propertiesChecker = new PropertiesChecker() {
            @Override
            public void checkHtmlPageProperties( Properties props ) throws ReportException
            {
            }

            @Override
            public void checkProperties( Properties properties, Object userObject ) throws ReportException
            {
            }

            @Override
            public void checkProperties( Engine engine, Properties properties, Object userObject )
                                                                                                           throws ReportException
            {
            }
        };
    }

    /**
     * Set URL for a RPT report.
     *
     * @param rptUrl URL for a RPT report
     */
    @Override
    public void setReportLocation( String rptUrl )
    {
        // All earlier properties are dropped. The default "java" is set before parsing so the
        // location can override it. A decoding failure is only logged, and the url is stored
        // anyway.
        properties.clear();
        properties.put( "export_fmt", "java" );
        EngineSupport.parseReportLocation( rptUrl, properties, false );
        try {
            ReportKeyFactory.decodeProps( properties );
        } catch( Throwable e ) {
            BaseUtils.error( "cannot decode props " + e );
        }
        url = rptUrl;
    }

    /**
     * Gets back the report name which correspond with this instance.
     *
     * @return The report name
     */
    @Override
    public String getReportLocation()
    {
        return url;
    }

    /**
     * Clears the internal cache of used <code>Engine</code> instances. When the instance is reused for another report
     * this should be called for saving memory.
     */
    public void clearEngineCache()
    {
        engineCache.clear();
    }

    /**
     * Internal method. Creates an empty Engine. <br>
     * May be used by subclasses to create engines for other, related output formats.
     *
     * @param properties The properties.
     * @return Engine The newly created Engine.
     * @throws ReportException if an error occurs in the engine.
     */
    protected Engine createEngine( Properties properties ) throws ReportException
    {
        Engine engine = new Engine( properties.getProperty( "export_fmt" ) );
        setEngineProperties( engine, properties );
        return engine;
    }

    /**
     * Creates a String representation of <code> properties</code> <br>
     * May be used by subclasses to create cache keys. <br>
     * It is only correct this way, if
     * <code>createEngine(Properties properties1)</code> produces an equal Engine instance for two equal property
     * instances.
     *
     * @param properties The properties.
     * @return The created String.
     */
    protected String createCacheKey( Properties properties ) throws ReportException
    {
        // This has side effects. It changes the passed properties, and it uses up promptOnNextRun
        // when prompting on refresh is enabled. Because "promptonrefresh" is part of the key, a
        // prompting run gets a different engine than a normal one.
        if( promptOnNextRun && isPromptOnRefresh() ) {
            promptOnNextRun = false;
            properties.put( "promptonrefresh", "1" );
        } else {
            properties.put( "promptonrefresh", "0" );
        }
        propertiesChecker.checkProperties( properties, null );
        return ReportKeyFactory.createKey( properties ).toString();
    }

    /**
     * Returns a cached engine if present.
     *
     * @param cacheKey The cache key string.
     * @return The cached engine, may be null.
     */
    protected Engine getCachedEngine( String cacheKey )
    {
        return (Engine)engineCache.get( cacheKey );
    }

    /**
     * Return the Engine instance for this RPT report and export format properties. A new Engine instance is created if
     * required.
     *
     * @param originalProperties the properties that should be used for this engine.
     * @return the engine
     */
    protected Engine getEngine( Properties originalProperties ) throws ReportException
    {
        // The lookup, creation and execution all hold the lock, so two callers with the same key
        // never run the report twice. A long execution blocks every other lookup meanwhile.
        synchronized( engineCache ) {

            // This is read before createCacheKey, which may clear the flag.
            boolean thisRun = promptOnNextRun;

            String cacheKey = createCacheKey( originalProperties );
            Engine eng = (Engine)engineCache.get( cacheKey );
            if( eng != null ) {
                return eng;
            }
            BaseUtils.info( "new engine: " + cacheKey );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "props: " + originalProperties );
            }

            Engine newEng = createEngine( originalProperties );
            if( thisRun ) {
                // the prompts are requested on this run
                promptOnNextRun = false;
                EngineSupport.getController( newEng ).getApiController().forcePrompts();
            }
            // Execution happens before caching, so a failing run leaves no entry and the next call
            // tries again.
            newEng.execute();

            // put new engine in cache and return it:
            engineCache.put( cacheKey, newEng );
            return newEng;
        }
    }

    /**
     * Sets the engine properties, if newly creates an Engine should start working.
     *
     * @param engine The Engine to use.
     * @return Engine the engine.
     */
    protected Engine setEngineProperties( Engine engine, Properties elementRenderData )
    {
        return applyProperties( engine, elementRenderData, false );
    }

    /**
     * Applies the properties to the engine. If that fails, the properties are applied again without the prompt values
     * and the error is only logged.
     */
    protected Engine applyProperties( Engine engine, Properties elementRenderData, boolean isParameter )
    {
        try {
            // Work on a copy so the caller's Properties object is not changed here.
            elementRenderData = (Properties)elementRenderData.clone();
            EngineSupport.applyEngineProperties( null, engine, elementRenderData, propertiesChecker, null, isParameter );
        } catch( Throwable e ) {
            // A forbidden feature fails at once and is not retried without prompt values.
            if( e instanceof ReportException && ((ReportException)e).getErrorCode() == ReportErrorCode.FeatureForbidden
                .getErrorCodeNumber() ) {
                    throw toViewerException( e, elementRenderData );
                }
            BaseUtils.printStackTrace( e );
            try {
                // Without a first area there is nothing to retry on, so the original error is
                // reported.
                Area area = engine.getArea( 0 );
                if( area == null ) {
                    throw toViewerException( e, elementRenderData );
                }
            } catch( ReportException ex ) {
                BaseUtils.printStackTrace( ex );
            }
            Properties copy = new Properties();
            for( Iterator<Object> iter = elementRenderData.keySet().iterator(); iter.hasNext(); ) {
                String key = (String)iter.next();
                // retry without the prompt values
                if( key.startsWith( "prompt" ) && !key.equalsIgnoreCase( "promptonrefresh" ) ) {
                    continue;
                }
                copy.put( key, elementRenderData.get( key ) );
            }
            try {
                engine.getArea( 0 );
                EngineSupport.applyEngineProperties( null, engine, copy, propertiesChecker, null, true );
            } catch( Throwable x ) {
                BaseUtils.printStackTrace( x );
                String errorMessage = "Could not set engine properties, please check URL.\n" + x.getMessage();
                throw toViewerException( errorMessage, x, elementRenderData );
            }
        }
        return engine;
    }

    /**
     * Sets the Checkers instance permissions
     *
     * @param checker
     */
    public void setPropertiesChecker( PropertiesChecker checker )
    {
        if( checker == null ) {
            throw new IllegalArgumentException();
        }
        this.propertiesChecker = checker;
    }

    /**
     * @return the PropertiesCheckers instance
     */
    public PropertiesChecker getPropertiesChecker()
    {
        return propertiesChecker;
    }

    /**
     * Method to retrieve the data of specified pages. The data of the pages is retrieved as a byte array.
     *
     * @param pageNumber The page number to retrieve as byte[] array.
     * @return byte[] The page data as byte array.
     * @throws ViewerException if an error occurs in the viewer
     * @see RenderData#getPageData(int)
     */
    @Override
    public byte[] getPageData( int pageNumber ) throws ViewerException
    {
        try {
            return getEngine( properties ).getPageData( pageNumber );
        } catch( Throwable t ) {
            throw toViewerException( t, properties );
        }
    }

    /**
     * Returns the number of pages in the document or the number of pages that will be generated before the engine is
     * stopped.
     *
     * @return The page count.
     * @throws ViewerException if an error occurs in the viewer
     */
    @Override
    public int getPageCount() throws ViewerException
    {
        try {
            return getEngine( properties ).getPageCount();
        } catch( Throwable t ) {
            throw toViewerException( t, properties );
        }
    }

    @Override
    public boolean isPageLimitExceeded() throws ViewerException
    {
        try {
            Engine engine = getCachedEngine( createCacheKey( properties ) );
            // Only an engine that is already cached is consulted; with none, the result is false
            // and no report runs.
            return engine != null && engine.isPageLimitExceeded();
        } catch( Throwable t ) {
            throw toViewerException( t, properties );
        }
    }

    /**
     * Returns then next data junk. The data could be depending of the previous calls and the users {@link RenderData}
     * implementation. <br>
     * To prevent problems if two clients (threads) use the same EngineRenderData the clients should use this method with
     * serialized access.
     *
     * @return byte[] the chunk data
     * @throws ViewerException if an error occurs in the viewer
     */
    @Override
    public byte[] getNextExportChunk() throws ViewerException
    {
        try {
            Engine engine = getEngine( exportProperties );
            String format = exportProperties.getProperty( "export_fmt" );
            switch( format ) {
                case "svg":
                    // For svg, chunkIndex 0 is the viewer page and 1..n are the pages. This
                    // matches the count of pageCount + 1 set in getExportChunkCount. The file name
                    // loses its path and extension, so "a/b/report.rpt" gives "report". A name
                    // with no '.' after the last '/' makes substring throw.
                    if( chunkIndex == 0 ) {
                        chunkIndex++;
                        String reportName = exportProperties.getProperty( "file" );
                        reportName = reportName.substring( reportName.lastIndexOf( "/" ) + 1, reportName.lastIndexOf( "." ) );
                        int time = SvgWriter.readAutoRefreshSeconds( exportProperties );
                        return SvgWriter.buildViewerPage( engine.documentOutput.getPageCount(), true, reportName, time );
                    } else {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The entry name is evaluated before the increment, so the name and the
                        // page data use the same page number.
                        ViewerResources.writeEntry( baos, chunkIndex + ".svg", engine.getPageData( chunkIndex++ ) );
                        return baos.toByteArray();
                    }
                case "png":
                case "jpeg":
                case "jpg":
                case "gif":
                case "bmp":
                    // Image exports of several pages are zipped into one stream. Each call writes
                    // pages until at least one chunk has reached the chunk stream, because the
                    // 4096-byte buffer may hold a whole page back. The caller reads until null,
                    // since the count was given as 0. A single page leaves zipChunks null and
                    // falls through to plain page data.
                    if( zipChunks != null ) {
                        int pageCount = engine.getPageCount();
                        while( zipChunks.chunkCount() == 0 && chunkIndex <= pageCount ) {
                            ZipEntry entry = new ZipEntry( (chunkIndex) + "." + format );
                            zipOutput.putNextEntry( entry );
                            zipOutput.write( engine.getPageData( chunkIndex++ ) );
                            zipOutput.closeEntry();
                        }
                        // Closing once flushes the rest of the buffer and the zip directory. Later
                        // calls only drain the remaining chunks.
                        if( chunkIndex > pageCount && zipOutput != null ) {
                            zipOutput.close();
                            zipOutput = null;
                        }
                        return zipChunks.nextChunk();
                    }
            }
            // chunkIndex encodes the chunk kind: above 0 is a page number, 0 is the group tree,
            // and negative is the html viewer page. For html with 3 pages, the 5 chunks are -1, 0,
            // 1, 2 and 3.
            if( chunkIndex > 0 ) {
                return engine.getPageData( chunkIndex++ );
            } else if( chunkIndex == 0 ) {
                chunkIndex++;
                return engine.getGroupTree();
            } else {
                chunkIndex++;
                // an html export starts with the viewer page
                if( !format.startsWith( "htm" ) ) {
                    return null;
                }
                String reportName = exportProperties.getProperty( "file" );
                // Unlike svg, the viewer page entry keeps the file extension.
                reportName = reportName.substring( reportName.lastIndexOf( "/" ) + 1 );
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ViewerResources.writeEntry( baos, reportName, ViewerResources.getViewerPage() );
                return baos.toByteArray();
            }
        } catch( Throwable t ) {
            throw toViewerException( t, exportProperties );
        }
    }

    /**
     * Returns the number of data junks returned through {@link #getNextExportChunk()}. <br>
     * To prevent problems if two clients (threads) use the same EngineRenderData the clients should use this method with
     * serialized access.
     *
     * @param format the format to export.
     * @return the number of chunks
     */
    @Override
    public int getExportChunkCount( Properties format ) throws ViewerException
    {
        try {
            // This must run before getNextExportChunk, which reads the exportProperties and
            // chunkIndex set here.
            exportProperties = EngineSupport.mergeProperties( properties, format );
            Engine engine = getEngine( exportProperties );
            // The format is read from the merged properties. A missing "export_fmt" there makes
            // the switch throw, and the exception is turned into a ViewerException.
            String outputFmt = exportProperties.getProperty( "export_fmt" );
            switch( outputFmt ) {
                case "svg":
                    chunkIndex = 0;
                    return engine.getPageCount() + 1;
                case "png":
                case "jpeg":
                case "jpg":
                case "gif":
                case "bmp":
                    // Only several pages are zipped; the count of 0 means the number of chunks is
                    // not known in advance.
                    if( engine.getPageCount() > 1 ) {
                        chunkIndex = 1;
                        zipChunks = new ZipChunkStream();
                        zipOutput = new ZipOutputStream( new BufferedOutputStream( zipChunks, 4096 ) );
                        return 0;
                    } else {
                        zipChunks = null;
                    }
            }
            if( outputFmt.startsWith( "htm" ) ) {
                chunkIndex = -1;
                return engine.getPageCount() + 2;
            } else {
                chunkIndex = 1;
                return engine.getPageCount();
            }
        } catch( Throwable t ) {
            throw toViewerException( t, exportProperties );
        }
    }

    /**
     * Get the group tree data.
     *
     * @return byte[] group tree data
     * @throws ViewerException if an error occurs in the viewer
     * @see RenderData#getGroupTree()
     */
    @Override
    public byte[] getGroupTree() throws ViewerException
    {
        try {
            return getEngine( properties ).getGroupTree();
        } catch( Exception e ) {
            throw toViewerException( e, properties );
        }
    }

    /**
     * The same as {@link RenderData#getPageData(int)} except that the cached engines are dropped and the report is
     * rerun.
     *
     * @param page The page number.
     * @return byte[] the page data.
     * @throws ViewerException if an error occurs in the viewer
     * @see RenderData#refreshPageData(int)
     */
    @Override
    public byte[] refreshPageData( int page ) throws ViewerException
    {
        // The flag is set and the cache cleared before reading, so a new engine is built and
        // prompts are requested again if prompting on refresh is enabled.
        promptOnNextRun = isPromptOnRefresh();
        engineCache.clear();
        return getPageData( page );
    }

    /**
     * Method to set properties for report generation.
     *
     * @param property The property name.
     * @param value The property value, <code>null</code> removes the property.
     */
    @Override
    public void setReportProperty( String property, String value )
    {
        if( value == null ) {
            properties.remove( property );
        } else {
            properties.setProperty( property, value );
        }
    }

    /**
     * Returns the value of a specified report property.
     *
     * @param property The property.
     * @see #setReportProperty(String, String)
     * @return The property value.
     */
    @Override
    public final String getReportProperty( String property )
    {
        return properties.getProperty( property );
    }

    /**
     * Sets whether the prompts should be requested again when the report is refreshed.
     * <p>
     * By default this is <code>false</code>.
     */
    @Override
    public void setPromptOnRefresh( boolean b )
    {
        promptOnRefresh = b;
    }

    /**
     * @see #setPromptOnRefresh(boolean)
     */
    @Override
    public boolean isPromptOnRefresh()
    {
        return promptOnRefresh;
    }

    /**
     * This method creates a ViewerException from the given Throwable and adds some useful information.
     * <p/>
     * It adds general product information, like engine-version and host system info as well as the used export
     * format.
     *
     * @param t the throwable to create the exception from. If the given Throwable already is a ViewerException, then it
     *            is simply returned again.
     * @param props the properties to extract the export format from
     * @return a ViewerException containing all the information from the throwable (mostly just passing it through) plus
     *         simple meta-information about the product, like JVM-version, engine-version, etc.
     */
    private ViewerException toViewerException( Throwable t, Properties props )
    {
        return toViewerException( StringFunctions.getUserFriendlyErrorMessage( t ), t, props );
    }

    private ViewerException toViewerException( String message, Throwable t, Properties props )
    {
        // A prompt request becomes a ViewerException carrying prompt data. Unused prompts become
        // placeholders so positions still match the prompt array.
        if( t instanceof PromptRequestException ) {
            Prompt[] prompts = ((PromptRequestException)t).getPrompts();
            PromptData[] datas = new PromptData[prompts.length];
            for( int i = 0; i < prompts.length; i++ ) {
                Prompt prompt = prompts[i];
                if( prompts[i].isNotUsed() ) {
                    datas[i] = new PromptData( true );
                } else {
                    datas[i] = new PromptData( prompt.getName(), prompt.getDisplayName(), prompt.getSubreportName(), prompt
                        .getPromptText(), prompt.getDefaultValues(), prompt.getDescs(), prompt.getValueTypeNewProt(),
                        prompt.isDiscrete(), prompt.isRange(), prompt.isMulti(), prompt.isEditable(), prompt.isOnlyDescs(),
                        prompt.isInformixPrompt(), prompt.getEditMask(), prompt.getMinValue(), prompt.getMaxValue() );
                }
                datas[i].setCascadingParent( prompt.getCascadingParent() );
            }
            return new ViewerException( datas );
        }
        // An existing ViewerException passes through unchanged, and the message argument is
        // ignored.
        if( t instanceof ViewerException ) {
            return (ViewerException)t;
        }
        int errorcode = 0;
        Cache cache = Cache.getCache();
        // -1 stands for no cache present.
        int cacheType = cache != null ? cache.getType() : -1;
        if( t instanceof HasErrorCode ) {
            errorcode = ((HasErrorCode)t).getErrorCode();
        }
        return new ViewerException( errorcode, message, props.getProperty( "export_fmt" ),
            Engine.getVersion(),
            System.getProperty( "java.version", "" ) + "; " + System.getProperty( "java.vm.name", "" ) + "; "
                + System.getProperty( "java.vendor" ),
            System.getProperty( "os.name", "" ) + " " + System.getProperty( "os.version", "" ), cacheType, "2.1", t,
            SupportInfo.getSupportEmail() );
    }

    /**
     * @see RenderData#setReportTitle(String)
     */
    @Override
    public void setReportTitle( String srparttitle )
    {
        this.reportTitle = srparttitle;
    }

    /**
     * @see RenderData#getReportTitle()
     */
    @Override
    public String getReportTitle()
    {
        return reportTitle;
    }

    @Override
    public RenderData getCopy()
    {
        // The copy parses the url again and then takes over the current properties, so values set
        // later survive. The engine cache, checker, title and promptOnRefresh are not copied.
        EngineRenderData cpy = new EngineRenderData( url );
        cpy.getProperties().putAll( getProperties() );
        cpy.promptOnNextRun = promptOnNextRun;
        return cpy;
    }

    /**
     * Returns all properties.
     *
     * @return the properties
     */
    @Override
    public Properties getProperties()
    {
        return properties;
    }

    /**
     * Stop all running engines in this instance.
     */
    @Override
    public void stop()
    {
        // The engines are stopped and then dropped, so the next request builds new ones.
        for( Enumeration en = engineCache.elements(); en.hasMoreElements(); ) {
            Engine engine = (Engine)en.nextElement();
            if( engine != null ) {
                engine.stop( "API call EngineRenderData.stop()" );
            }
        }
        engineCache.clear();
    }

    /**
     * @see RenderData#search(String, int, int)
     */
    @Override
    public byte[] search( String text, int page, int nMatchcase )
    {
        try {
            SearchHandler sh = new SearchHandler( this );
            return sh.search( text, page, nMatchcase );
        } catch( ViewerException e ) {
            // Search errors are returned as error data instead of being thrown.
            return FontBlockMarkers.getErrorData( e, properties );
        }
    }

    /**
     * Get unicode font file as data.
     *
     * @param fontID The font id for the font that should be returned.
     * @return the unicode font file.
     * @see RenderData#getFontData(int)
     */
    @Override
    public byte[] getFontData( int fontID )
    {
        try {
            return getEngine( properties ).getFontData( fontID );
        } catch( ReportException ex ) {
            // Only ReportException is turned into error data; other exceptions propagate.
            return FontBlockMarkers.getErrorData( ex, properties );
        }
    }

    /**
     * Not supported for this render data, always throws a ViewerException.
     */
    @Override
    public void resetServerCacheTimeout()
    {
        throw new ViewerException( "resetting does not work for EngineRenderData. You should not see this error." );
    }

    /**
     * Each write becomes one chunk, handed out first in, first out. A single-byte write becomes a
     * one-byte chunk.
     */
    private static class ZipChunkStream extends OutputStream {
        private final ArrayList<byte[]> chunks = new ArrayList<byte[]>();

        @Override
        public void write( int b ) throws IOException
        {
            chunks.add( new byte[]{(byte)b} );
        }

        @Override
        public void write( byte[] b, int off, int len ) throws IOException
        {
            // The bytes are copied because BufferedOutputStream reuses its buffer after each
            // flush.
            byte[] temp = new byte[len];
            System.arraycopy( b, off, temp, 0, len );
            chunks.add( temp );
        }

        int chunkCount()
        {
            return chunks.size();
        }

        byte[] nextChunk()
        {
            if( chunks.size() > 0 ) {
                return chunks.remove( 0 );
            }
            return null;
        }
    }

}
