/*
 * Serves a viewer with report pages, the group tree, fonts and export chunks by running Engine
 * instances built from properties parsed out of a report URL. Executed engines are cached in a
 * table under a key that ReportKeyFactory builds from the properties, so repeated requests with
 * the same parameter set reuse one engine, and a refresh or stop empties the cache. An export is a
 * two-step protocol: getExportChunkCount must run first because it fixes exportProperties, the
 * chunkCount cursor and, for multi-page images, a zip stream. getNextExportChunk is then called
 * repeatedly, and each call advances that cursor. Every failure leaves as a ViewerException, and a
 * prompt request becomes an array of PromptData.
 */
package com.inet.report;

import com.inet.lib.util.StringFunctions;
import com.inet.report.cache.Cache;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.prompt.Prompt;
import com.inet.report.svg.SVGUtils;
import com.inet.report.util.ClearReportsUtils;
import com.inet.report.util.RenderDataUtils;
import com.inet.error.HasErrorCode;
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
 * RenderData implementation for the ReportEngine.
 */
public class EngineRenderData implements RenderData {

    /**
     * Holds the URL parameters plus any changes from setReportProperty. Page, group tree and font
     * requests use it, and it is the base for exportProperties. getProperties hands out this same
     * object, so outside edits change the engine key.
     */
    private final Properties reportProperties = new Properties();

    /**
     * Stays null until getExportChunkCount runs; getNextExportChunk reads it on every call.
     */
    private Properties exportProperties;

    /**
     * Maps the key string from getKey to an Engine that has already been executed.
     */
    private final Hashtable engines = new Hashtable();

    private String url = null;

    private boolean promptOnRefresh;

    /**
     * Starts true and is set again by refreshPageData. getKey uses it up once when promptOnRefresh
     * is set, and checkEngine reads its earlier value to decide whether to delete the cached
     * report key.
     */
    protected boolean isRefresh = true;

    private String title;

    /**
     * Export cursor whose meaning depends on the format: -1 means the HTML viewer file comes next,
     * 0 means the group tree or the SVG viewer package comes next, and n >= 1 means page n comes
     * next.
     */
    private int chunkCount = 1;//Counter of chunk creation

    private PropertiesChecker propChecker;

    /**
     * Exists only during a multi-page image export; it zips the pages into chunkFactory and is set
     * back to null once it is closed.
     */
    private ZipOutputStream zos;

    private ChunkFactory chunkFactory;

    /**
     * @param url
     *            the url the report is read from.
     */
    public EngineRenderData( String url ) {
        Utils.initClearReports();
        setReportLocation( url );
        // The default checker accepts every property; setPropertiesChecker replaces it.
        propChecker = new PropertiesChecker() {
            @Override
            public void checkProperties(Properties properties, Object obj) throws ReportException {
                // accepts all properties
            }


            public void checkProperties(Engine engine, Properties properties, Object obj) throws ReportException {

            }


            public void checkHtmlPageProperties(Properties properties) throws ReportException {

            }
        };
    }

    public void setReportLocation(String url) {
        // Cleared so that parameters from an earlier URL do not survive; export_fmt is seeded with
        // java before the URL parameters are saved.
        reportProperties.clear();
        reportProperties.put( "export_fmt", "java");
        Utils.saveParams( url, reportProperties, false );
        // A decoding failure is only logged, and the properties stay as parsed.
        try {
            ReportKeyFactory.decodeProps(reportProperties);
        } catch (Throwable t) {
            BaseUtils.error("cannot decode props " + t);
        }
        this.url = url;
    }

    /**
     * {@inheritDoc}
     */
    public String getReportLocation() {
        return url;
    }

    /**
     * Clears the cache of engines.
     */
    public void clearEngineCache() {
        engines.clear();
    }

    /**
     * Creates a new engine set the report properties and returns it.
     * @param props the report properties
     * @return the new engine.
     * @throws ReportException can not set report parameters.
     */
    protected Engine createEngine( Properties props ) throws ReportException {
        // The engine format comes from export_fmt, which setReportLocation seeds with java.
        Engine engine =  new Engine(props.getProperty( "export_fmt"));
        setEngineParams( engine, props );
        return engine;
    }

    /**
     * Gets a key which identifies an report, with its parameters.
     * @param props the report properties.
     * @return the key
     * @throws ReportException can not create key.
     */
    protected String getKey(Properties props) throws ReportException {
        // Changes props as well as the isRefresh flag. With promptOnRefresh set, only the first
        // key after a refresh carries promptonrefresh=1, and every later key carries 0.
        if (isRefresh && isPromptOnRefresh()) {
            isRefresh = false;  // promptOnRefresh is only important for the first getKey requests, if the report is refreshed
            props.put("promptonrefresh", "1");
        } else {
            props.put("promptonrefresh", "0");  // promptOnRefresh must not be included in the key if not used.
        }
        // The checker runs before the key is built; a ReportException from it reaches the caller
        // of getKey.
        propChecker.checkProperties(props, null);
        return ReportKeyFactory.getKey(props).toString();
    }

    /**
     * Gets an already existing engine from the internal cache.
     * @param key to the engine.
     * @return the found engine or null.
     */
    protected Engine getEngine( String key ) {
        return (Engine) engines.get( key );
    }

    /**
     * Gets the existing or creates a new engine.
     * @param props the report properties.
     * @return the cached or created engine.
     * @throws ReportException can not initializes the engine with the passed properties.
     */
    protected Engine checkEngine( Properties props ) throws ReportException {
        synchronized(engines) {
            // Read before getKey, because getKey may reset isRefresh.
            boolean isRef = isRefresh;
            String key = getKey( props );
            Engine engine = (Engine) engines.get( key );
            // Lookup, creation and execution all happen under the lock, so two threads with the
            // same key do not both build an engine.
            if( engine == null ) {
                BaseUtils.info("new engine: "+key);
                if(BaseUtils.isDebug()) {
                    BaseUtils.debug("props: "+props);
                }
                engine = createEngine( props );
                // Only the first engine created after a refresh (or after construction) deletes
                // the data provider's cached report key before it executes.
                if(isRef) {
                    Utils.getRenderer(engine).getDataProvider().deleteCacheReportKey();
                }
                // The engine runs before it is cached, so if execute throws, nothing is stored and
                // the next request tries again.
                engine.execute();
                engines.put( key, engine );
            }
            return engine;
        }
    }

    /**
     * Sets the properties to the engine. If this failed the properties are decomposed an a second execution with a
     * basic setting set in is tried.
     * @param engine to set the properties to.
     * @param props the properties containing the settings
     * @return the passed engine.
     */
    protected Engine setEngineParams( Engine engine, Properties props ) {
        return setEngineParams( engine, props, false );
    }

    /**
     * Sets the properties to the engine. If this failed the properties are decomposed an a second execution with a
     * basic setting set in is tried.
     * @param engine to set the properties to.
     * @param props the properties containing the settings
     * @param initExport passed on to the first attempt of setting the engine parameters.
     * @return the passed engine.
     */
    protected Engine setEngineParams( Engine engine, Properties props, boolean initExport ) {
        try {
            // The clone keeps the caller's properties out of reach of Utils.setEngineParams.
            // Because props is reassigned, the fallback and the error message below both use the
            // clone.
            props = (Properties)props.clone();
            Utils.setEngineParams( null, engine, props, propChecker, null, initExport );
        } catch ( Throwable t ) {
            // A forbidden feature is reported at once, without the fallback attempt.
            if(t instanceof ReportException && ((ReportException)t).getErrorCode() == ErrorCode.FeatureForbidden.getErrorCodeNumber()) {
                throw wrapException( t, props );
            }
            BaseUtils.printStackTrace( t );
            // The fallback keeps every key that does not start with "prompt", plus
            // promptonrefresh, and retries with initExport true. For example, prompt0 and
            // promptTitle are dropped while export_fmt stays. The startsWith test is
            // case-sensitive, while the exception test ignores case.
            Properties p = new Properties();
            Iterator it = props.keySet().iterator();
            while( it.hasNext() ) {
                String key = (String)it.next();
                if( !key.startsWith( "prompt" ) || key.equalsIgnoreCase("promptonrefresh")) {
                    p.put( key, props.get( key ) );
                }
            }
            try {
                Utils.setEngineParams( null, engine, p, propChecker, null, true );
            } catch ( Throwable e ) {
                BaseUtils.printStackTrace( e );
                throw wrapException( "Could not set engine properties, please check URL.\n"+e.getMessage(), e, props );
            }
        }
        return engine;
    }

    /**
     * {@inheritDoc}
     */
    public void setPropertiesChecker( PropertiesChecker propChecker ) {
        // getKey calls the checker without a null test, so null is refused here.
        if( propChecker == null ) {
            throw new IllegalArgumentException();
        }
        this.propChecker = propChecker;
    }

    /**
     * {@inheritDoc}
     */
    public PropertiesChecker getPropertiesChecker() {
        return propChecker;
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getPageData( int pageNr ) throws ViewerException {
        try {
            // Each page request finds or builds the engine for the current reportProperties.
            return checkEngine( reportProperties ).getPageData( pageNr );
        } catch ( Throwable t ) {
            throw wrapException( t, reportProperties );
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getPageCount() throws ViewerException {
        try {
            return checkEngine( reportProperties ).getPageCount();
        } catch ( Throwable t ) {
            throw wrapException( t, reportProperties );
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isPageLimitExceeded() throws ViewerException {
        try {
            // Only looks in the cache and never creates an engine, so the answer is false while
            // none exists. getKey can still use up the isRefresh flag here.
            Engine eng = getEngine( getKey(reportProperties));
            return eng != null && eng.isPageLimitExceeded();
        } catch ( Throwable t ) {
            throw wrapException( t, reportProperties );
        }
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getNextExportChunk() throws ViewerException {
        try {
            // getExportChunkCount must have run already, since it sets exportProperties and the
            // cursor.
            Engine engine = checkEngine(exportProperties);
            String fmt = exportProperties.getProperty("export_fmt");
            byte[] result = null;
            switch ( fmt ) {
                case "png":
                case "gif":
                case "bmp":
                case "jpeg":
                case "jpg":
                    if(chunkFactory != null) {
                        int pages = engine.getPageCount();
                        // Writes pages, starting at chunkCount, until some zip bytes reach the
                        // factory or the pages run out. Because of the 4096-byte
                        // BufferedOutputStream in front of it, the factory receives nothing until
                        // that buffer flushes, so one call may write several pages.
                        while(chunkFactory.chunkCount() == 0 && chunkCount <= pages) {
                            ZipEntry entry = new ZipEntry(chunkCount+"."+fmt);
                            zos.putNextEntry(entry);
                            zos.write(engine.getPageData(chunkCount++));
                            zos.closeEntry();
                        }
                        // After the last page, closing the zip flushes the remaining bytes and the
                        // archive trailer into the factory. Nulling zos makes sure it is closed
                        // only once; later calls only drain the chunks and then get null.
                        if(chunkCount > pages && zos != null) {
                            zos.close();
                            zos = null;
                        }
                        return chunkFactory.getNextChunk();
                    }
                    // without a chunkFactory only one image exists, which is sent directly
                    break;
                case "svg":
                    // The first SVG call returns the viewer package. Its base name is the part of
                    // file between the last '/' and the last '.', so "out/report.svg" gives
                    // "report".
                    if( chunkCount == 0 ) {
                        chunkCount++;
                        String file = exportProperties.getProperty( "file" ).toString();
                        String baseName = file.substring( file.lastIndexOf("/")+1, file.lastIndexOf(".") )  ;
                        int autoRefesh = SVGUtils.getAutoRefresh( exportProperties );
                        return SVGUtils.getSvgViewerPackage( engine.pages.getPageCount(), true, baseName, autoRefesh );
                    }
                    // Each later SVG call wraps page n as a file named "n.svg".
                    ByteArrayOutputStream temp = new ByteArrayOutputStream();
                    RenderDataUtils.writeFileData(temp, chunkCount + ".svg", engine.getPageData(chunkCount++));
                    return temp.toByteArray();
                default:
                    break;
            }


            // Generic sequence: cursor > 0 returns that page and moves to the next, 0 returns the
            // group tree, and -1 returns the HTML viewer file. For htm with 3 pages, that is -1,
            // 0, 1, 2, 3, which is 5 chunks, matching getExportChunkCount.
            if( chunkCount > 0 ) {
                result = engine.getPageData( chunkCount++ );
            } else if( chunkCount == 0 ) {
                chunkCount++;
                result = engine.getGroupTree();
            } else {
                chunkCount++;
                if (fmt.startsWith("htm")) {
                    String file = exportProperties.getProperty( "file" ).toString();
                    // Here the base name keeps its extension: "out/index.html" gives "index.html".
                    String baseName = file.substring( file.lastIndexOf("/")+1 )  ;
                    ByteArrayOutputStream temp = new ByteArrayOutputStream();
                    RenderDataUtils.writeFileData(temp, baseName, RenderDataUtils.getHtmlViewerData() );
                    result = temp.toByteArray();
                }
            }
            return result;
        } catch ( Throwable t ) {
            throw wrapException( t, exportProperties );
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getExportChunkCount( Properties props) throws ViewerException {
        try {
            // Export properties merge the report properties with the passed ones and are set
            // before checkEngine, so the export gets its own key and engine.
            exportProperties = Utils.copyReportProperties(reportProperties, props);
            Engine engine = checkEngine(exportProperties);
            String fmt = exportProperties.getProperty("export_fmt");
            int ret = 0;
            switch ( fmt ) {
                // For SVG the count is the viewer package plus one chunk per page, with the cursor
                // at 0.
                case "svg":
                    chunkCount = 0;
                    ret = engine.getPageCount() + 1;
                    return ret;
                case "png":
                case "gif":
                case "bmp":
                case "jpeg":
                case "jpg":
                    int pageCount = engine.getPageCount();
                    // For several image pages the zip size is not known beforehand, so 0 is
                    // returned, and getNextExportChunk produces chunks until it returns null.
                    if (pageCount > 1) {
                        chunkCount = 1;
                        chunkFactory = new ChunkFactory();
                        zos = new ZipOutputStream(new BufferedOutputStream(chunkFactory, 4096));
                        return 0;
                    } else {
                        //IF only 1 page, no Zip container is needed
                        chunkFactory = null;
                    }
                    //no break, because single images are sent directly
            }

            // For htm the count is pages + 2, for the viewer file and the group tree, with the
            // cursor at -1; 4 pages give 6. Every other format, a single image included, starts at
            // page 1 with count = pages.
            if (fmt.startsWith("htm")) {
                chunkCount = -1;
                ret = engine.getPageCount() + 2;
            } else {
                chunkCount = 1;
                ret = engine.getPageCount();
            }
            return ret;
        } catch ( Throwable t ) {
            throw wrapException( t, exportProperties );
        }
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getGroupTree() throws ViewerException {
        try {
            // Only Exception is caught here, so an Error escapes without being wrapped.
            return checkEngine( reportProperties ).getGroupTree();
        } catch ( Exception e ) {
            throw wrapException( e, reportProperties );
        }
    }

    /**
     * {@inheritDoc}
     */
    public byte[] refreshPageData( int pageNr ) throws ViewerException {
        // The cache is dropped and the refresh flag set before getPageData, so a new engine is
        // built and run.
        isRefresh = true;
        engines.clear();
        return getPageData( pageNr );
    }

    /**
     * {@inheritDoc}
     */
    public void setReportProperty( String key, String value ) {
        // Properties refuses null values, so null means that the key is removed.
        if( value == null ) {
            reportProperties.remove( key );
        } else {
            reportProperties.setProperty( key, value );
        }
    }

    /**
     * {@inheritDoc}
     */
    public final String getReportProperty( String key ) {
        return reportProperties.getProperty( key );
    }

    /**
     * {@inheritDoc}
     */
    public void setPromptOnRefresh( boolean promptOnRefresh ) {
        this.promptOnRefresh = promptOnRefresh;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isPromptOnRefresh() {
        return promptOnRefresh;
    }

    // create ViewerException with the given properties
    private ViewerException wrapException(Throwable t, Properties props) {
        return wrapException(StringFunctions.getUserFriendlyErrorMessage(t), t, props);
    }

    // create ViewerException with the given properties
    private ViewerException wrapException(String userFriendlyMessage, Throwable t, Properties props) {
        // Each prompt becomes one PromptData at the same index; an unused prompt gets the
        // placeholder PromptData(true). Both kinds receive the cascading parent.
        if( t instanceof PromptRequestWarning ) {
            Prompt[] prompts = ((PromptRequestWarning)t).getPrompts();
            PromptData[] list = new PromptData[prompts.length];
            for( int index=0; index < prompts.length; index++ ) {
                Prompt prompt = prompts[index];
                if( prompts[index].isNotUsed() ) {
                    list[index] = new PromptData( true );
                } else {
                    list[index] = new PromptData( prompt.getName(),
                                                  prompt.getDisplayName(),
                                                  prompt.getSubreportName(),
                                                  prompt.getPromptText(),
                                                  prompt.getDefaultValues(),
                                                  prompt.getDescs(),
                                                  prompt.getValueTypeNewProt(),
                                                  prompt.isDiscrete(),
                                                  prompt.isRange(),
                                                  prompt.isMulti(),
                                                  prompt.isEditable(),
                                                  prompt.isOnlyDescs(),
                                                  prompt.isInformixPrompt(),
                                                  prompt.getEditMask(),
                                                  prompt.getMinValue(),
                                                  prompt.getMaxValue() );
                }
                list[index].setCascadingParent(prompt.getCascadingParent());
            }
            return new ViewerException( list );
        }
        // An existing ViewerException is returned unchanged rather than wrapped a second time.
        if( t instanceof ViewerException ) {
            return (ViewerException)t;
        }
        // The error code stays 0 unless the throwable has one, and the cache type is -1 when no
        // cache exists.
        int errorCode = 0;
        Cache cache = Cache.getCache();
        int cacheType = (cache != null) ? cache.getType() : -1;
        if(t instanceof HasErrorCode) {
            errorCode = ((HasErrorCode)t).getErrorCode();
        }
        return new ViewerException( errorCode, userFriendlyMessage, props.getProperty( "export_fmt" ),
                Engine.getVersion(), System.getProperty( "java.version", "" )+"; "+System.getProperty( "java.vm.name", "" )+"; "+System.getProperty( "java.vendor" ),
                System.getProperty( "os.name", "" )+" "+System.getProperty( "os.version", "" ), cacheType, "2.1", t, ClearReportsUtils.SUPPORT_EMAIL.get() );
    }

    /**
     * {@inheritDoc}
     */
    public void setReportTitle( String title ) {
        this.title = title;
    }

    /**
     * {@inheritDoc}
     */
    public String getReportTitle() {
        return title;
    }

    /**
     * {@inheritDoc}
     */
    public RenderData getCopy() {
        // The copy parses the same URL again, then takes over the current properties and the
        // refresh flag. The engine cache, title, promptOnRefresh and custom checker are not
        // copied, so the copy has the default checker.
        EngineRenderData clone = new EngineRenderData( url );
        clone.getProperties().putAll( getProperties() );
        clone.isRefresh = isRefresh;
        return clone;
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
        // Stops every cached engine, then empties the cache, so the next request builds new ones.
        Enumeration elements = engines.elements();
        while(elements.hasMoreElements()) {
            Engine engine = (Engine)elements.nextElement();
            if(engine != null) {
                engine.stop("API call EngineRenderData.stop()");
            }
        }
        engines.clear();
    }

    /**
     * {@inheritDoc}
     */
    public byte[] search( String text, int pageNr, int offset ) {
        try {
            // A search failure is returned as error data bytes instead of being thrown.
            return new SearchHandler( this ).search( text, pageNr, offset );
        } catch( ViewerException e ) {
            return RendererJava2.getErrorData( e, reportProperties );
        }
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getFontData( int fontIndex ) {
        try {
            // A failure to build the engine is also returned as error data rather than thrown.
            Engine engine = checkEngine( reportProperties );
            return engine.getFontData( fontIndex );
        } catch( ReportException e ) {
            return RendererJava2.getErrorData( e, reportProperties );
        }
    }

    /**
     * Not supported for a {@link EngineRenderData}; always throws a ViewerException.
     */
    @Override
    public void resetServerCacheTimeout() {
        throw new ViewerException("resetting does not work for EngineRenderData. You should not see this error.");
    }

    /**
     * Internal class to split the chunks if more than 1 file must be send
     */
    private static class ChunkFactory extends OutputStream {
        /**
         * Each write call stores one array, and getNextChunk hands them out in the order they were
         * written.
         */
        private final ArrayList<byte []> chunks = new ArrayList<byte []>();

        @Override
        public void write( int b ) throws IOException {
            // A single-byte write becomes a one-byte chunk.
            chunks.add(new byte [] {(byte)b});
        }

        @Override
        public void write( byte[] buf, int off, int len ) throws IOException {
            // Copies the range because BufferedOutputStream reuses its buffer after each flush.
            byte[] ret = new byte[len];
            System.arraycopy( buf, off, ret, 0, len );
            chunks.add(ret);
        }

        int chunkCount() {
            return chunks.size();
        }

        byte[] getNextChunk() {
            if (chunks.size()>0) {
                // Removes the oldest chunk, and returns null once all chunks have been taken.
                return chunks.remove(0);
            }
            return null;
        }
    }
}
