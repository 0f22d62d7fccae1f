package com.inet.report;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.config.font.FontPool;
import com.inet.config.ConfigKey;
import com.inet.report.database.coredata.CoreData;
import com.inet.report.formula.debug.GenericBreakPointProvider;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.parser.ParserXML2;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.RFWriter;
import com.inet.report.parser.XMLTag;
import com.inet.report.translation.TranslationsFactory;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.EventListener;
import java.util.Properties;
import java.util.Vector;

/**
 * This class provides some basic functions for loading, saving and changing of report engine, also for formating colors and fonts.
 */
public class RDC implements Serializable {

    private static final long serialVersionUID = -7299948145623704228L;

    private static final URL URL_DEFAULT_LOCATION;

    static {
        URL url = null;
        try {
            url = new URL( "file://" ); // default location for empty engine
        } catch( MalformedURLException e ) {
            BaseUtils.printStackTrace( e );
        } finally {
            URL_DEFAULT_LOCATION = url;
        }
    }

    /**
     * The two tables are inverse permutations of each other: SPECIAL_FIELD_ID_OPERATION maps a
     * parser id to an operation, and SPECIAL_FIELD_OPERATION_ID maps it back. For example, id 6
     * gives operation 10, and OPERATION_ID[10] gives 6. Both arrays must stay the same length, and
     * any edit to one must be mirrored in the other.
     */
    static final int[] SPECIAL_FIELD_OPERATION_ID = {0, 1, 2, 3, 4, 5, 13, 17, 14, 15, 6, 7, 8, 9, 10, 11, 12, 16, 18,
        19, 20, 21, 22, 23, 24, 25, 26};
    /**
     * The index is the idForXMLParser given to each special field in addAllSPFields, and the value
     * is its operation. The length of this array decides how many special fields an engine gets.
     */
    static final int[] SPECIAL_FIELD_ID_OPERATION = {0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 15, 16, 6, 8, 9, 17, 7, 18,
        19, 20, 21, 22, 23, 24, 25, 26};

    /**
     * No default instances.
     */
    private RDC() {
    }

    /**
     * Creates a easy 2D mailing label engine
     * 
     * @param engine the original engine
     * @param width width of label
     * @param height height of label
     * @param xgaps the horizontal space between two labels
     * @param ygaps the vertical space between two labels
     * @param orderG if true, the labels order is across then down. Else down then across.
     * @param fields the fields to place on the label, one section per field
     * @return the given engine
     * @throws ReportException if a field could not be added
     */
    public static Engine createMailingLabel( Engine engine, int width, int height, int xgaps, int ygaps, boolean orderG,
            Vector fields ) throws ReportException {
        RendererBase renderer = engine.renderer;
        renderer.getReportProperties().acrossThenDown = orderG;
        renderer.getReportProperties().formatWithMultipleColumns = true;
        renderer.getReportProperties().mailingLabelType1 = "User-Defined Label";
        renderer.getReportProperties().mailingLabelType2 = "User-Defined Label";
        renderer.getReportProperties().labelHeight = height;
        renderer.getReportProperties().labelWidth = width;
        renderer.getReportProperties().horizontal = xgaps;
        renderer.getReportProperties().vertikal = ygaps;
        Area detailArea = renderer.getArea( "D" );
        Section section = null;
        for( int i = 0; i < fields.size(); i++ ) {
            Field field = (Field)fields.elementAt( i );
            // Half of the vertical gap is taken from the label height, and the rest is split
            // evenly across the fields. For example, height 1000, ygaps 100 and 3 fields give
            // (1000 - 50) / 3 = 316 per section, with integer division. An empty vector adds no
            // sections and only sets the properties.
            int yLen = (height - ygaps / 2) / fields.size();
            // The detail area already has section 0 from the empty-engine setup, so the first
            // field reuses it and every later field gets a new section.
            if( i == 0 ) {
                section = detailArea.getSection( 0 );
                section.addFieldElement( field, 0, 0, width, yLen );
                section.setWidth( renderer.getReportProperties().getPaperWidth() );
            } else {
                section = detailArea.addSection();
                section.setWidth( renderer.getReportProperties().getPaperWidth() );
                section.addFieldElement( field, 0, 0, width, yLen );
            }
        }
        return engine;
    }

    /**
     * Creates a new empty engine with the character conversion table "java".
     * 
     * @return an engine, which has a detailed report without data and parameters with the current time as create datum.
     * @deprecated use {@link #createEmptyEngine(String)} instead.
     */
    @Deprecated
    public static Engine createEmptyEngine() {
        return createEmptyEngine( "java" );
    }

    /**
     * Returns a font from the {@link FontPool}.
     */
    public static final Font getFont( String name, int size, int style ) {
        return FontPool.getFont( name, size, style );
    }

    static void initEmptyEngine( Engine engine ) {
        RendererBase renderer = engine.renderer;
        try {
            String orientation = Utils.PROPERTIES.get( ConfigKey.DEFAULT_ORIENTATION.getKey(),
                ConfigKey.DEFAULT_ORIENTATION.getDefault() );
            int pageSize = Integer.parseInt( Utils.PROPERTIES.get( ConfigKey.DEFAULT_PAPERSIZE.getKey(),
                ConfigKey.DEFAULT_PAPERSIZE.getDefault() ) );
            // Orientation and paper size come from the configuration. Any failure, such as a
            // non-numeric value, only logs a message and keeps the renderer's existing paper size.
            renderer.getReportProperties().setPaperSize( Integer.parseInt( orientation ), pageSize );
        } catch( Throwable th ) {
            BaseUtils.info( "Could not read default paper size from the i-net Clear Reports configuration." );
        }

        try {
            renderer.getSummaryInfo().setCreated( new Date( System.currentTimeMillis() ) );
            renderer.grFields = null;
            // The empty main report has three area pairs: page header/footer, report header/footer
            // and detail. The detail pair has only a header link.
            renderer.setAreaPairs( new Group[3] );
            Group[] areaPairs = engine.renderer.getAreaPairs();
            areaPairs[0] = new Group( renderer );
            areaPairs[0].setAreaPairType( 24 );
            areaPairs[1] = new Group( renderer );
            areaPairs[1].setAreaPairType( 27 );
            areaPairs[2] = new Group( renderer );
            areaPairs[2].setAreaPairType( 33 );

            Section section = null;
            renderer.pageHeaderLink = new Area( 25, renderer );
            renderer.pageFooterLink = new Area( 26, renderer );
            renderer.reportHeaderLink = new Area( 28, renderer );
            renderer.reportFooterLink = new Area( 29, renderer );
            renderer.detailLink = new Area( 34, renderer );
            areaPairs[0].headerLink = renderer.pageHeaderLink;
            areaPairs[0].footerLink = renderer.pageFooterLink;
            areaPairs[1].headerLink = renderer.reportHeaderLink;
            areaPairs[1].footerLink = renderer.reportFooterLink;
            areaPairs[2].headerLink = renderer.detailLink;
            // The area links must be set before init, because init ends with initializeReferences
            // on the finished structure.
            init( engine );

            // Every existing area gets one section spanning the printable width, for example paper
            // width 12000 with margins 1000 and 1000 gives width 10000. Any exception in this
            // block is only logged, so callers may receive a partly initialised engine.
            for( int i = 0; i < engine.getAreaCount(); i++ ) {
                Area area2 = engine.getArea( i );
                if( area2 != null ) {
                    section = area2.addSection();
                    section.x = renderer.getReportProperties().getMarginLeft();
                    section.width = renderer.getReportProperties().getPaperWidth()
                        - renderer.getReportProperties().getMarginRight()
                        - renderer.getReportProperties().getMarginLeft();
                }
            }
        } catch( Throwable th ) {
            BaseUtils.printStackTrace( th );
        }
    }

    static void initEmptySubEngine( Engine subEngine, RendererBase mainRenderer ) {
        try {
            RendererBase renderer = subEngine.getRenderer();
            renderer.grFields = null;
            // A subreport has no page header or footer, so it gets only two pairs: report
            // header/footer and detail.
            renderer.setAreaPairs( new Group[2] );
            Group[] areaPairs = renderer.getAreaPairs();
            areaPairs[0] = new Group( renderer );
            areaPairs[0].setAreaPairType( 27 );
            areaPairs[1] = new Group( renderer );
            areaPairs[1].setAreaPairType( 33 );

            renderer.reportHeaderLink = new Area( 28, renderer );
            renderer.reportFooterLink = new Area( 29, renderer );
            renderer.detailLink = new Area( 34, renderer );
            areaPairs[0].headerLink = renderer.reportHeaderLink;
            areaPairs[0].footerLink = renderer.reportFooterLink;
            areaPairs[1].headerLink = renderer.detailLink;
            // The loop runs two indices past getAreaCount(). Indices with no area return null and
            // are skipped.
            for( int i = 0; i < subEngine.getAreaCount() + 2; i++ ) {
                Area area2 = subEngine.getArea( i );
                if( area2 != null ) {
                    area2.addSection();
                }
            }
            // Unlike initEmptyEngine, sections are added here before init runs.
            init( subEngine );

            // Initialize the sorts
            if( renderer.sorts == null ) {
                renderer.sorts = new SortField[0];
            }
        } catch( Throwable th ) {
            BaseUtils.printStackTrace( th );
        }
    }

    static void init( Engine engine ) throws Exception {
        engine.renderer.getReportProperties().setTemplateMajorVersion( Engine.getMajorVersion() );

        // The report has no file at the moment
        engine.renderer.reportUrl = new URL( "file://" );
        engine.setErrorMsg( null ); // error message

        addAllSPFields( engine );

        // The six flags and two strings are reset to a clean "nothing changed since last query"
        // state for the database tables.
        engine.renderer.getDbTables().setQryChanges( new boolean[6] ); // changed relationships after the last querying
        for( int i = 0; i < engine.renderer.getDbTables().getQryChanges().length; i++ ) {
            engine.renderer.getDbTables().getQryChanges()[i] = false;
        }
        engine.renderer.getDbTables().setQryChangeStrings( new String[2] );
        engine.renderer.getDbTables().getQryChangeStrings()[0] = null;
        engine.renderer.getDbTables().getQryChangeStrings()[1] = null;

        // Initialize the sorts
        engine.renderer.sorts = new SortField[0];

        engine.renderer.getSummaryInfo().setLastSaved( new Date( System.currentTimeMillis() ) );

        // This must stay last, after special fields, sorts and tables exist.
        engine.initializeReferences();
    }

    /**
     * This methode adds all special fields to an initial engine
     */
    static void addAllSPFields( Engine engine ) {
        // This returns early when the array already has the full length, so existing special
        // fields keep their identity. If the table grows, the array is rebuilt and all earlier
        // instances are replaced.
        if( ( engine.renderer.spFields != null ) && ( engine.renderer.spFields.length == SPECIAL_FIELD_ID_OPERATION.length ) ) {
            return;
        }
        SpecialField sp;
        int len = SPECIAL_FIELD_ID_OPERATION.length;
        engine.renderer.spFields = new SpecialField[len];
        for( int i = 0; i < len; i++ ) {
            sp = new SpecialField( engine.renderer );
            engine.renderer.spFields[i] = sp;
            // The array index doubles as the parser id, so the order of spFields must match
            // SPECIAL_FIELD_ID_OPERATION.
            sp.idForXMLParser = i;
            sp.operation = SPECIAL_FIELD_ID_OPERATION[i];
            setSpecialFieldValueType( sp );
        }
    }

    /**
     * Sets the appropriate value type to the special field, depending on its operation
     */
    static void setSpecialFieldValueType( SpecialField sp ) {
        // Operation 21 has no case here, so its valueType is left at whatever SpecialField set it
        // to.
        switch( sp.operation ) {
            case 0:
            case 2:
            case 4:
            case 16:
                sp.valueType = 9;
                break;

            case 1:
            case 3:
            case 5:
                sp.valueType = 10;
                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 18:
            case 19:
                sp.valueType = 6;
                break;

            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                sp.valueType = 11;
                break;
        }

    }

    /**
     * Creates an empty engine like {@link #createEmptyEngine()} but also sets the type of the character conversion table.
     * 
     * @param tableName the character conversion table
     * @return an engine, which has a detailed report without data and parameters with the current time as create datum, or
     *         <code>null</code> if it could not be created.
     */
    public static Engine createEmptyEngine( String tableName ) {
        Engine engine;
        try {
            // Any exception, including one from the Engine constructor, yields null rather than a
            // thrown exception, so callers must check for null.
            engine = new Engine( tableName );
            initEmptyEngine( engine );
            engine.renderer.getStatistics().finishLoading();
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
            return null;
        }
        return engine;
    }

    /**
     * Makes to the <code>engine</code> the modifications described by parameter <code>params</code>.
     * 
     * @param engine which is changing
     * @param params the properties of the changes
     * @param pc is used to verify the changes.
     * @param out listener who will get messages
     * @throws ReportException if the changes could not be applied
     */
    public static void setEngineParams( Engine engine, Properties params, PropertiesChecker pc, Object out )
            throws ReportException {
        Utils.setEngineParams( null, engine, params, pc, out, true );
    }

    /**
     * Saves the given engine to the given File or directory.
     * 
     * @param od the File where the engine is saved always in Crystal Clear format
     * @param engine to be saved
     * @throws ReportException if engine could not be saved
     */
    public static void saveEngine( File od, Engine engine ) throws ReportException {
        try {
            // A directory is written in the unpacked directory layout, and anything else is
            // written as a single file.
            if( od.isDirectory() ) {
                RFWriter.saveToDir( engine, od );
            } else {
                RFWriter.save( engine, od );
            }
        } catch( IOException ioe ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( ioe );
        }
        // mark saving as Crystal Clear format
        engine.getReportProperties().setCCFormat( true );
        engine.getReportProperties().setMajorXMLVersion( Engine.getMajorVersion() );
    }

    /**
     * Saves the given engine in a directory.
     * 
     * @param outdestination the directory where the engine is saved always in Crystal Clear format
     * @param engine to be saved
     * @throws ReportException if engine could not be saved
     */
    public static void saveEngineToDir( File outdestination, Engine engine ) throws ReportException {
        try {
            RFWriter.saveToDir( engine, outdestination );
        } catch( FileNotFoundException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.AccessDeniedOrFileNotExists,
                outdestination.getName() );
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        // mark saving as Crystal Clear format
        engine.getReportProperties().setCCFormat( true );
        engine.getReportProperties().setMajorXMLVersion( Engine.getMajorVersion() );
    }

    /**
     * Saves the given engine to the given stream.
     * 
     * @param outdestination the OutputStream where the engine is saved always in Crystal Clear format
     * @param engine to be saved
     * @throws ReportException if engine could not be saved
     * @throws IOException if writing to the stream fails
     */
    public static void saveEngine( OutputStream outdestination, Engine engine ) throws ReportException, IOException {
        RFWriter.save( engine, outdestination, engine.getReportFile() );

        // mark saving as Crystal Clear format
        engine.getReportProperties().setCCFormat( true );
        engine.getReportProperties().setMajorXMLVersion( Engine.getMajorVersion() );
    }

    /**
     * Loads the desired Engine.
     * 
     * @param rf is the File or directory, which is the loaded engine from.
     * @return an Engine which is the instanz of the loaded report
     * @throws ReportException if the report could not be loaded
     */
    public static Engine loadEngine( File rf ) throws ReportException {
        return loadEngineInternal( rf, null, null, null );
    }

    /**
     * Loads the desired Engine from the given directory.
     * 
     * @param dir the directory where the engine is always in Crystal Clear format
     * @return an Engine which is the instanz of the loaded report
     * @throws IOException if the directory could not be read
     * @throws ReportException if the report could not be loaded
     * @deprecated use {@link #loadEngine(File)} instead
     */
    @Deprecated
    public static Engine loadEngineFromDir( File dir ) throws IOException, ReportException {
        return loadEngineFromDirInternal( dir, null, null );
    }

    /**
     * Creates an empty Engine and inits it the same as {@link #createEmptyEngine()} and after that loads the given directory in
     * this Engine.
     * 
     * @param dir is the directory, which is the loaded engine from.
     * @param params optional - the parameters applied to the engine
     * @param encoding the character conversion table
     * @return an Engine which is the instanz of the loaded directory
     * @throws ReportException if the report could not be loaded
     * @throws IOException if the directory could not be read
     */
    private static Engine loadEngineFromDirInternal( File dir, Properties params, String encoding ) throws IOException,
            ReportException, IllegalArgumentException {
        Engine engine = createEmptyEngine( encoding );

        loadEngineFromDirInternal( engine, dir, params );

        return engine;
    }

    static void loadEngineFromDirInternal( Engine engine, File dir, Properties params ) throws IOException,
            ReportException, IllegalArgumentException {
        // A null or non-directory argument throws IllegalArgumentException before any reading
        // starts.
        if( dir == null || !dir.isDirectory() ) {
            throw new IllegalArgumentException( "parameter 'dir' is null or not a directory file" );
        }
        RFReader rfReader = null;
        try {
            rfReader = new RFReader( dir );
        } catch( FileNotFoundException fnf ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( fnf, ErrorCode.FileNotFound, dir, fnf.getMessage() );
        }
        rfReader.initSummaryInfo( engine.getSummaryInfo() );
        engine.setMetaProperties( rfReader.readMetaProperties() );
        ParserXML2 parser = ParserXML2.getInstance();
        // The parser reads the RFReader from this map while parsing, so it must be stored before
        // parse is called.
        parser.getParserMap().put( "KEY_RF_READER", rfReader );
        // The running flag is cleared in finally, so a parse exception does not leave the engine
        // marked as parsing.
        engine.setParserRunning( true );
        try {
            parser.parse( engine, XMLTag.Report, rfReader.getContent() );
        } finally {
            engine.setParserRunning( false );
        }
        byte[] thumbnail = rfReader.getThumbnail();
        if( thumbnail != null ) {
            engine.getSummaryInfo().setThumbnailData( thumbnail );
        }
        // The file is relocated after parsing, so relative links resolve against the directory
        // URL.
        engine.relocateFile( dir.toURI().toURL() );

        // load of translations
        engine.renderer.setTranslations( TranslationsFactory.load( rfReader ) );
        GenericBreakPointProvider.checkJson( engine );

        // Parameters are applied last, so they override values loaded from the report.
        if( params != null ) {
            Utils.setEngineParams( null, engine, params, null, null, true );
        }
    }

    /**
     * Loads an engine from a file, a directory or the given parameters.
     * 
     * @param rf the report file or directory, can be <code>null</code>
     * @param r the reader to read from, can be <code>null</code>
     * @param params optional - the parameters applied to the engine
     * @param encoding the character conversion table
     * @return the loaded engine
     * @throws ReportException if the report could not be loaded
     */
    private static Engine loadEngineInternal( File rf, BufferedReader r, Properties params, String encoding )
            throws ReportException {

        if( rf != null ) {
            Engine ok = null;
            try {
                // Directories are loaded eagerly. For a plain file, only the report URL is set on
                // a new Engine here.
                if( rf.isDirectory() ) {
                    ok = loadEngineFromDirInternal( rf, params, encoding );
                    return ok;
                }
            } catch( IOException e ) {
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            }

            try {
                URL url = rf.toURL();

                ok = new Engine( encoding );

                ok.setReportFile( url );

                if( params != null ) {
                    Utils.setEngineParams( null, ok, params, null, null, true );
                } else if( ok.getRCStatus() == 0 ) {
                    ok.initializeReferences();
                }

                return ok;
            } catch( MalformedURLException e ) {
                BaseUtils.printStackTrace( e );
            }
        }

        // This is reached when rf is null or its URL is malformed.
        return ParserXML.loadEngineInternal( rf, r, params, encoding );
    }

    /**
     * Loads an Engine from a stream.
     * 
     * @param reportLocation is the URL where the engine resided. It is used for images and subreports, which have relative
     *            links. If it is <code>null</code>, a default location is used.
     * @param in contains the content of the report.
     * @param encoding which is the character conversion table of the external fonts.
     * @param params optional - the parameters applied to the engine
     * @return the new loaded engine. To show the detail view etc. use {@link Engine#getRenderer()} of the returning engine.
     * @throws IOException if reading the stream fails
     * @throws ReportException if the report could not be loaded
     */
    public static Engine loadEngine( URL reportLocation, InputStream in, String encoding, Properties params )
            throws ReportException, IOException {
        if( reportLocation == null ) {
            reportLocation = URL_DEFAULT_LOCATION;
        }
        if( in == null ) {
            throw new IllegalArgumentException( "InputStream is null" );
        }
        // The stream is wrapped in a buffer so isZipFile can check the header and the same stream
        // can still be read from the start.
        BufferedInputStream bufferedIn = new BufferedInputStream( in );
        Engine ok;
        if( IOFunctions.isZipFile( bufferedIn ) ) {
            RFReader rfReader = new RFReader( bufferedIn );
            String mime = rfReader.getMimetype();
            // The check passes only if the read mimetype is a prefix of the expected type, so an
            // empty mimetype is accepted.
            if( mime == null || !"application/crystalclear.report".startsWith( mime ) ) {
                throw ReportExceptionFactory.createReportException( ErrorCode.InvalidMimeType, mime );
            }
            ok = new Engine( encoding );
            // Zip content is parsed into a fully initialised empty engine, unlike the non-zip path
            // below, where parseReport builds the engine from the raw bytes.
            initEmptyEngine( ok );
            ok.relocateFile( reportLocation );
            rfReader.initSummaryInfo( ok.getSummaryInfo() );
            ok.setMetaProperties( rfReader.readMetaProperties() );
            ParserXML2 parser = ParserXML2.getInstance();
            parser.getParserMap().put( "KEY_RF_READER", rfReader );
            ok.setParserRunning( true );
            try {
                parser.parse( ok, XMLTag.Report, rfReader.getContent() );
            } finally {
                ok.setParserRunning( false );
            }
            byte[] thumbnail = rfReader.getThumbnail();
            if( thumbnail != null ) {
                ok.getSummaryInfo().setThumbnailData( thumbnail );
            }

            // load of translations
            ok.renderer.setTranslations( TranslationsFactory.load( rfReader ) );

            // The status is set to 0 before initializeReferences, in the same way
            // loadEngineInternal requires status 0 before calling it.
            ok.setRCStatus( 0 );

            ok.initializeReferences();

            // load inner report
            if( rfReader.isContainingCoreData() ) {
                CoreData.onLoadingReportWithCoreData( ok, rfReader, reportLocation );
            }
        } else {
            byte[] b = IOFunctions.readBytes( bufferedIn );
            ok = new Engine( encoding );
            ok.relocateFile( reportLocation );
            // setup the engine
            ok.parseReport( reportLocation, b, false );
        }

        // On both paths, parameters are applied before checkJson and before loading is marked
        // finished.
        if( params != null ) {
            Utils.setEngineParams( null, ok, params, null, null, true );
        }
        GenericBreakPointProvider.checkJson( ok );
        ok.renderer.getStatistics().finishLoading();

        return ok;
    }

    /**
     * Loads the desired Engine and sets the conversion table for international characters.
     * 
     * @param rf is the File or directory, which is the loaded engine from.
     * @param encoding which is the character conversion table of the external fonts.
     * @return an Engine which is the instanz of the loaded report
     * @throws ReportException if the report could not be loaded
     */
    public static Engine loadEngine( File rf, String encoding ) throws ReportException {
        return loadEngineInternal( rf, null, null, encoding );
    }

    /**
     * Loads the desired Engine described by the given parameters. The property "export_fmt" is used as character conversion
     * table.
     * 
     * @param params the parameters applied to the engine
     * @return an Engine which is the instanz of the loaded report
     * @throws ReportException if the report could not be loaded
     */
    public static Engine loadEngine( Properties params ) throws ReportException {
        // params must not be null here, or getProperty throws a NullPointerException.
        return loadEngineInternal( null, null, params, params.getProperty( "export_fmt" ) );
    }

    /**
     * Interface to get a confirmation message
     */
    public static interface MsgListener {
        /**
         * chooser answer for manipulate confirmation
         */
        public static final int YES = 2;

        /**
         * chooser answer for manipulate confirmation
         */
        public static final int NO = 1;

        /**
         * chooser answer for manipulate confirmation
         */
        public static final int CANCEL = 0;

        /**
         * Gives a message as a value between 0 (CANCEL), 1 (NO) and 2 (YES)
         * 
         * @param msg the description, which should be answered
         * @return the answer
         */
        int query( String msg );
    }

    /**
     * To change the fields, the data fields listener, which are set to your engine, will be informed.
     */
    public static class FieldsRefreshEvent {
        Field field;

        int cause;

        Engine eng;

        /**
         * The event type for an adding for example from an external query editor.
         */
        public final static int ADD = 0;

        /**
         * The event type for an deleting for example from an external query editor.
         */
        public final static int DELETE = 1;

        /**
         * The event type for updating of data.
         */
        public final static int UPDATE = 2;

        /**
         * The event type to update all fields of the engine.
         */
        public final static int UPDATE_ALL = 3;

        /**
         * Constructor for FieldRefreshEvent
         * 
         * @param eng loaded engine, from which the changed fields get their new reference
         * @param field refresh for this field.
         * @param cause the event type
         */
        FieldsRefreshEvent( Engine eng, Field field, int cause ) {
            this.eng = eng;
            this.cause = cause;
            this.field = field;
        }

        /**
         * The index is the event cause, so paramString throws ArrayIndexOutOfBoundsException for a
         * cause outside 0 to 3.
         */
        private static final String[] VALUE = {"ADD", "DEL", "UPD", "ALL"};

        /**
         * Returns the loaded engine, from which the changed fields get their new reference
         * 
         * @return eng engine
         */
        public Engine getEngine() {
            return this.eng;
        }

        /**
         * @return the field for refresh
         */
        public Field getField() {
            return this.field;
        }

        /**
         * @return the cause of event
         */
        public int getCause() {
            return this.cause;
        }

        /**
         * @return a description with class name, field and cause of this event
         */
        public String paramString() {
            return getClass().getName() + "[" + getField() + "," + VALUE[getCause()] + "]";
        }
    }

    /**
     * Interface for the refresh events of fields.
     */
    public interface FieldsRefreshListener extends EventListener {
        /**
         * The method is called, if the adding, deleting or updating of fields is occurred.
         */
        void refresh( FieldsRefreshEvent e );
    }

    /**
     * Interface for the deleting events, which appear for example for graphic object.
     */
    public interface ElementRemoveListener {
        /**
         * The method is called, if the deleting of element is occurred.
         * 
         * @param elem element what removes.
         */
        void remove( Element elem );
    }

    /**
     * Converts a clear reports color value (BGR color as integer value) to a java Color
     */
    public static Color toJavaColor( int ccColor ) {
        return com.inet.lib.util.ColorUtils.toJavaColor( ccColor );
    }
    
    /**
     * Converts a java color to a clear reports color (BGR color as integer value)
     */
    public static int toCcColor( Color c ) {
        return com.inet.lib.util.ColorUtils.toCcColor( c );
    }

    /**
     * Gets the updateable {@link java.lang.ClassLoader} for use with Reflections and other Java Language Reflection API users.
     * 
     * @return class loader for reflections
     */
    public static ClassLoader getClassLoader() {
        return LoaderUtils.getUpdateableClassLoader();
    }

    /**
     * Sets the certificate info factory.
     * 
     */
    public static void setCertificateInfoFactory( CertificateInfoFactory certificateInfoFactory ) {
        RDC.certificateInfoFactory = certificateInfoFactory;
    }

    /**
     * @return the used certificate info factory
     */
    public static CertificateInfoFactory getCertificateFactory() {
        return certificateInfoFactory;
    }

    /** the certificate information */
    private static CertificateInfoFactory certificateInfoFactory;

    /* Colors, as BGR integer values */
    /** Aqua (RGB #00FFFF) */
    public static final int COLOR_AQUA = 0xFFFF00;

    /** Black */
    public static final int COLOR_BLACK = 0;

    /** Blue (RGB #0000FF) */
    public static final int COLOR_BLUE = 0xFF0000;

    /** Fuchsia (RGB #FF00FF) */
    public static final int COLOR_FUCHSIA = 0xFF00FF;

    /** Gray (RGB #808080) */
    public static final int COLOR_GRAY = 0x808080;

    /** Green (RGB #008000) */
    public static final int COLOR_GREEN = 0x008000;

    /** Lime (RGB #00FF00) */
    public static final int COLOR_LIME = 0x00FF00;

    /** Maroon (RGB #800000) */
    public static final int COLOR_MAROON = 0x000080;

    /** Navy (RGB #000080) */
    public static final int COLOR_NAVY = 0x800000;

    /** No color */
    public static final int COLOR_NO_COLOR = -1;

    /** Olive (RGB #808000) */
    public static final int COLOR_OLIVE = 0x008080;

    /** Purple (RGB #800080) */
    public static final int COLOR_PURPLE = 0x800080;

    /** Red (RGB #FF0000) */
    public static final int COLOR_RED = 0x0000FF;

    /** Silver (RGB #C0C0C0) */
    public static final int COLOR_SILVER = 0xC0C0C0;

    /** Teal (RGB #008080) */
    public static final int COLOR_TEAL = 0x808000;

    /** White (RGB #FFFFFF) */
    public static final int COLOR_WHITE = 0xFFFFFF;

    /** Yellow (RGB #FFFF00) */
    public static final int COLOR_YELLOW = 0x00FFFF;

    /** Pink (RGB #FFC8CB) */
    public static final int COLOR_PINK = 0xCBC8FF;

    /** Brown (RGB #A52A2A) */
    public static final int COLOR_BROWN = 0x2A2AA5;
}
