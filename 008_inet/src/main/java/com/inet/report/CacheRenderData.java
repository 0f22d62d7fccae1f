package com.inet.report;

import com.inet.report.ajax.CacheSearchHandler;
import com.inet.report.cache.Cache;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.PageOutOfRangeException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.svg.SvgExporter;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;
import com.inet.viewer.ViewerUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * A {@link RenderData} object that gets the report data from the {@link Cache}.
 */
public class CacheRenderData implements RenderData {

    private final Cache cache;

    private final Properties props = new Properties();
    private final PropertiesChecker checker;
    private final Object keyContext;

    private Properties exportProps = new Properties();

    private String reportTitle;
    private String reportLocation;
    private ReportCacheKey key;
    private int chunkIndex = 1;

    private boolean promptOnRefresh;

    /**
     * Constructor that needs all members of {@link RenderData} beside the title.
     *
     * @param reportLocation The report or local location to open. See {@link #setReportLocation(String)} for details.
     * @param checker the properties checker used when creating cache keys
     * @param keyContext an arbitrary context to supply along with the ReportCacheKey
     */
    public CacheRenderData( String reportLocation, PropertiesChecker checker, Object keyContext ) {
        cache = Cache.getCache();
        setReportLocation( reportLocation );
        this.checker = checker;
        this.keyContext = keyContext;
    }

    /**
     * Constructor that needs all members of {@link RenderData} beside the title.
     *
     * @param props The properties to open. See {@link #setReportLocation(String)} for details.
     * @param checker the properties checker used when creating cache keys
     * @param keyContext an arbitrary context to supply along with the ReportCacheKey
     */

    public CacheRenderData( Properties props, PropertiesChecker checker, Object keyContext ) {
        cache = Cache.getCache();
        this.props.putAll( props );
        this.checker = checker;
        this.keyContext = keyContext;
    }

    @Override
    public void setReportTitle( String reportTitle ) {
        this.reportTitle = reportTitle;
    }

    @Override
    public String getReportTitle() {
        return reportTitle;
    }

    @Override
    public void setReportLocation( String location ) {
        // Old properties are dropped. A decoding failure is only logged, so the object stays
        // usable with the undecoded properties.
        props.clear();
        ReportConfig.parseUrlParameters( location, props, false);
        try {
            ReportKeyFactory.decodeProps( props );
        } catch( Throwable t ) {
            BaseUtils.logError( "cannot decode props " + t );
        }
        reportLocation = location;
    }

    @Override
    public String getReportLocation() {
        return reportLocation;
    }


    /**
     * Makes sure the key is correctly set up each time before getting jobs / paging / groups only from the cache.
     *
     * @throws ViewerException if the key can not be created
     */
    private void updateKey() throws ViewerException {
        // export_fmt is forced to java before every key is built. Page, count and group tree
        // requests therefore always address the Java viewer format and pick up any property
        // changes made since the last call.
        props.put( "export_fmt", "java" );
        try {
            key = cache.getKey( props, checker, keyContext );
        } catch( ReportException ex ) {
            ViewerUtils.printStackTrace( ex );
            throw new ViewerException( "Problem while creating key... ", ex );
        }
    }

    @Override
    public byte[] getPageData( int pageIndex ) throws ViewerException {
        updateKey();
        try {
            // Waits up to 10 * 60 * 1000 = 600000 ms, which is ten minutes. A page past the end
            // yields null instead of an error.
            return cache.getPageAndWait( key, pageIndex, 10 * 60 * 1000 );
        } catch( PageOutOfRangeException e ) {
            return null;
        } catch( ReportException e ) {
            throw ViewerException.createViewerException( e );
        }
    }

    @Override
    public int getPageCount() throws ViewerException {
        updateKey();
        try {
            return cache.getPageCountAndWait( key, 10 * 60 * 1000 );
        } catch( Exception e ) {
            throw new ViewerException( "problem with getting page count", e );
        }
    }

    @Override
    public byte[] getNextExportChunk() throws ViewerException {
        try {
            // getExportChunkCount must run first, because it sets exportProps, key and chunkIndex.
            // For svg, chunk 0 is a viewer page named after the file property between the last '/'
            // and the last '.': "reports/sales.rpt" gives "sales". Later chunks wrap page N as
            // entry "N.svg".
            if( chunkIndex == 0 ) {
                // first chunk of an svg export, built from this.exportProps
                chunkIndex++;
                final String file = this.exportProps.getProperty( "file" );
                return SvgExporter.buildViewerPage( -1, true, file.substring( file.lastIndexOf( "/" ) + 1, file.lastIndexOf( "." ) ),
                    SvgExporter.readAutoRefresh( this.exportProps ) );

            } else if( "svg".equals( this.exportProps.getProperty( "export_fmt" ) ) ) {
                ByteArrayOutputStream barr = new ByteArrayOutputStream();
                // chunkIndex is incremented after the read, so the entry name and the page number
                // agree.
                SvgExporter.writeEntry( barr, chunkIndex + ".svg", cache.getPageAndWait( key, chunkIndex++, 10 * 60 * 1000 ) );
                return barr.toByteArray();
            } else {
                return cache.getPageAndWait( key, chunkIndex++, 10 * 60 * 1000 );
            }
        } catch( PageOutOfRangeException e ) {
            BaseUtils.logError( "Chunk " + chunkIndex + " out of range..." );
            BaseUtils.printStackTrace( e );
        } catch( KeyNotFoundException e ) {
            BaseUtils.printStackTrace( e );
        } catch( ReportException e ) {
            BaseUtils.printStackTrace( e );
        } catch( IOException e ) {
            BaseUtils.printStackTrace( e );
        }
        // Any failure ends the export with null rather than an exception.
        return null;
    }

    @Override
    public int getExportChunkCount( Properties options ) throws ViewerException {

        this.exportProps = ReportConfig.mergeProperties( props, options );
        try {
            key = cache.getKey( exportProps, checker, keyContext );
        } catch( ReportException ex ) {
            ViewerUtils.printStackTrace( ex );
            throw new ViewerException( "Problem while creating key... ", ex );
        }
        try {
            // export_fmt is the merged one. svg adds one chunk for the leading viewer page and
            // starts at chunk 0; other formats start at page 1. Cache errors give -1.
            if( this.exportProps.getProperty( "export_fmt" ).equals( "svg" ) ) {
                this.chunkIndex = 0;
                // pages + 1, as an extra chunk precedes the pages
                return cache.getPageCountAndWait( key, 10 * 60 * 1000 ) + 1;
            } else {
                this.chunkIndex = 1;
                return cache.getPageCountAndWait( key, 10 * 60 * 1000 );
            }
        } catch( KeyNotFoundException e ) {
            e.printStackTrace();
        } catch( ReportException e ) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public byte[] getGroupTree() throws ViewerException {
        updateKey();
        try {
            return cache.getGroupTreeAndWait( key, -1, 3, 10 * 60 * 1000 );
        } catch( KeyNotFoundException e ) {
            e.printStackTrace();
        } catch( ReportException e ) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public byte[] refreshPageData( int pageNumber ) throws ViewerException {
        if( promptOnRefresh ) {
            // Once set, promptOnRefresh stays in props for every later key.
            props.put( "promptOnRefresh", "1" );
        }
        return getPageData( pageNumber );
    }

    @Override
    public void setReportProperty( String key, String value ) {
        if( value == null ) {
            props.remove( key );
        } else {
            props.setProperty( key, value );
        }
    }

    @Override
    public String getReportProperty( String key ) {
        return props.getProperty( key );
    }

    @Override
    public Properties getProperties() {
        // Returns the live properties, and changes to them affect later keys.
        return props;
    }

    @Override
    public void setPromptOnRefresh( boolean prompt ) {
        promptOnRefresh = prompt;
    }

    @Override
    public boolean isPromptOnRefresh() {
        return promptOnRefresh;
    }

    @Override
    public RenderData getCopy() {
        // The copy is rebuilt from reportLocation, or from the properties if there is none, so the
        // title, the prompt flag and later property changes are not carried over.
        if( reportLocation == null ) {
            return new CacheRenderData( props, checker, keyContext );
        }
        return new CacheRenderData( reportLocation, checker, keyContext );
    }

    @Override
    public void stop() {
    }

    @Override
    public byte[] search( String text, int page, int topn ) {
        try {
            return new CacheSearchHandler( this ).search( text, page, topn );
        } catch( ViewerException e ) {
            return ErrorResponse.encodeError( e, props );
        }
    }

    /**
     * Returns font data from the cache, which is requested with the negated number as page number.
     *
     * @param i the number of the font data
     * @return The font file data
     */
    @Override
    public byte[] getFontData( int i ) {
        try {
            // Font i is requested as page -i, so font 2 is page -2. It uses whatever key the last
            // page, count or export call built.
            return cache.getPageAndWait( key, -i, 10 * 60 * 1000 );
        } catch( PageOutOfRangeException e ) {
            return null;
        } catch( ReportException e ) {
            throw ViewerException.createViewerException( e );
        }
    }

    @Override
    public void resetServerCacheTimeout() {
        // createKey gets a clone, so props keeps nothing from building this key.
        Properties p = (Properties)props.clone();
        try {
            key = cache.createKey( p, checker, keyContext );
        } catch( ReportException ex ) {
            ViewerUtils.printStackTrace( ex );
            throw new ViewerException( "Problem while creating key... ", ex );
        }
        if (!cache.exists( key )) {
            throw new ViewerException("report is no longer in the cache. You should not see this error.");
        }
        // reset the cache timeout of the report
        cache.resetCacheTimeout( key );
    }

}
