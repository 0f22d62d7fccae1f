package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.error.BaseErrorCode;
import com.inet.font.FontPool;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.report.certificate.CertificateFactoryImpl;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.database.coredata.CoreDataUtils;
import com.inet.report.formula.debug.GenericBreakPointProvider;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.parser.ReportArchive;
import com.inet.report.parser.ReportElementType;
import com.inet.report.parser.ReportWriter;
import com.inet.report.parser.ReportXmlParser;
import com.inet.report.translation.TranslationReader;

import java.awt.Color;
import java.awt.Font;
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
import java.util.List;
import java.util.Properties;

/**
 * Contains static helper methods to create, load and save report engines.
 */
@PublicApi
public class RDC implements Serializable {

    /**
     * Practical Empty URL for the clear report engine.
     */
    private static final URL emptyUrl;

    static {
        // The finally block assigns the final field exactly once on every path. If the URL cannot
        // be built, emptyUrl stays null.
        URL tmpUrl = null;
        try {
            tmpUrl = new URL("file://");
        } catch (MalformedURLException me) {
            BaseUtils.printStackTrace(me);
        } finally {
            emptyUrl = tmpUrl;
        }
    }

    /**
     * This holds static helpers only, so no instances are created.
     */
    private RDC() {
    }

    /**
     * A report change listener can be added to an engine. <br>
     * The listener is called whenever an element was added to the report,
     * whenever it has changed or it has deleted .
     */
    public static interface ReportChangeListener extends EventListener {

        /**
         * Called whenever an element was added to the report, whenever it has
         * changed or it has deleted .
         *
         * @param rc the report change
         */
        void onChange( ReportChange rc );
    }

    /**
     * an action to remove an element from the engine
     */
    public static interface ElementRemover {
        /**
         * remove element from the engine
         *
         * @param element the element
         */
        public void remove( Element element );
    }

    /**
     * a class of this type describes a change made to the report.
     */
    public static class ReportChange {

        /**
         * the engine that was changed
         */
        Engine engine;

        /**
         * the type of change (one of ADD, DEL, UPD, ALL)
         */
        int changeType;

        /**
         * the field bound to the changed element or <code>null</code>
         */
        Field field;

        /**
         * creates a new report change
         *
         * @param engine the engine that was changed
         * @param field the field bound to the changed element or
         *        <code>null</code>
         * @param changeType the type of change (one of ADD, DEL, UPD, ALL)
         */
        ReportChange( Engine engine, Field field, int changeType ) {
            // The changeType value is one of the four codes listed in changeTypeNames (ADD, DEL,
            // UPD, ALL) and is stored as given.
            this.engine = engine;
            this.changeType = changeType;
            this.field = field;
        }

        /**
         * readable names of the change types
         */
        private static final String[] changeTypeNames = { "ADD", "DEL", "UPD", "ALL" };

    }

    /**
     * a marker interface
     */
    public static interface Marker {
    }

    /**
     * Configures the given engine for printing mailing labels.
     *
     * @param eng - The engine to use as a template
     * @param LabelWidth - The width of the label
     * @param LabelHeight - The height of the label
     * @param LabelHorizontalDistance - The Distance between two labels in x
     * @param LabelVerticalDistance - The Distance between two labels in y
     * @param AcrossThenDown - true if the label order ist across then down
     * @param fa - The List of the fields
     * @return Engine with new Settings
     * @throws ReportException if creating is failed
     */
    public static Engine createMailingLabel( Engine eng, int LabelWidth, int LabelHeight,
                                             int LabelHorizontalDistance, int LabelVerticalDistance,
                                             boolean AcrossThenDown, List<Field> fa ) throws ReportException {
        // This changes the passed engine in place and returns the same instance. No copy is made.
        ReportContext2 fc = eng.controller;
        ReportProperties pro = fc.getReportProperties();
        // These label properties are written before any section is touched, so they are set even
        // when fa is empty.
        pro.acrossThenDown = AcrossThenDown;
        pro.formatWithMultipleColumns = true;
        pro.labelType1 = "User-Defined Label";
        pro.labelType2 = "User-Defined Label";
        pro.labelHeight = LabelHeight;
        pro.labelWidth = LabelWidth;
        pro.labelHorizontal = LabelHorizontalDistance;
        pro.labelVertical = LabelVerticalDistance;
        Area dA = fc.getArea( "D" );

        // If fa is empty the loop never runs, and only the label properties above are applied.
        Section s = null;
        for( int row = 0; row < fa.size(); row++ ) {
            Field f = fa.get( row );
            // Each field gets an equal share of the label height after half the vertical gap is
            // removed, using integer division. For example, a height of 300, a gap of 40 and 3
            // fields give (300 - 20) / 3 = 93 per row. The size is read inside the loop, so an
            // empty list never divides by zero.
            int i = (LabelHeight - LabelVerticalDistance / 2) / fa.size();
            // The first field reuses the existing first section of the detail area. Each later
            // field adds a new section, giving one section per field.
            if( row == 0 ) {
                s = dA.getSection( 0 );
                s.addFieldElement( f, 0, 0, LabelWidth, i );
                s.setWidth( pro.getPaperWidth() );
            } else {
                s = dA.addSection();
                s.setWidth( pro.getPaperWidth() );
                s.addFieldElement( f, 0, 0, LabelWidth, i );
            }
        }

        return eng;
    }

    /**
     * Create an empty engine with an empty template and export format jused.
     *
     * @return an empty engine
     * @deprecated this method is marked as deprecated to show that it is
     *             recommended to use {@link #createEmptyEngine(String)}
     */
    @Deprecated
    public static Engine createEmptyEngine() {
        // This logs a deprecation notice and then behaves like the "java" export format variant.
        LogManager.deprecatedMessage();
        return createEmptyEngine( "java" );
    }

    /**
     * Return a Font which name and style is similar to the requested one.
     *
     * @param name The requested face name
     * @param style The font style
     * @param size The font size
     * @return the font
     */
    public final static Font getFont( String name, int style, int size ) {
        return FontPool.getFont( name, style, size );
    }

    /**
     * Initializes a new engine with default settings.
     *
     * @param eng the engine to init.
     */
    static void initNewEngineDefaults( Engine eng ) {
        // This sets up a fresh engine with three groups and one section per area. Any failure
        // after the paper size step is only logged, which can leave the engine partly initialized.
        ReportContext2 fco = eng.controller;

        try {
            // A missing or unreadable configuration only logs a message. The engine then keeps the
            // paper size it already had.
            int orientation = ReportProperties.defaultPaperOrientation.get();
            int size = ReportProperties.defaultPaperSize.get();
            fco.getReportProperties().setPaperSize( orientation, size );
        } catch( Throwable e ) {
            BaseUtils.info(
                            "Could not read default paper size from the i-net Clear Reports configuration." );
        }

        try {
            fco.getSummaryInfo().setCreated( new Date( System.currentTimeMillis() ) );
            // Clearing the cached state ensures no stale state survives the rebuild.
            fco.cachedState = null;

            // Three groups are created, with types 24, 27 and 33. Their header and footer areas
            // are assigned below. The innermost group gets a header area only.
            fco.setGroups( new Group[3] );
            Group[] g = eng.controller.getGroups();
            g[0] = new Group( fco );
            g[0].setType( 24 );
            g[1] = new Group( fco );
            g[1].setType( 27 );

            g[2] = new Group( fco );
            g[2].setType( 33 );
            Area gha1 = null, gha2 = null, gfa1 = null, gfa2 = null;

            fco.outerHeaderArea = new Area( 25, fco );
            fco.outerFooterArea = new Area( 26, fco );
            fco.middleHeaderArea = new Area( 28, fco );
            fco.middleFooterArea = new Area( 29, fco );
            fco.innerHeaderArea = new Area( 34, fco );

            g[0].headerArea = fco.outerHeaderArea;
            g[0].footerArea = fco.outerFooterArea;
            g[1].headerArea = fco.middleHeaderArea;
            g[1].footerArea = fco.middleFooterArea;
            g[2].headerArea = fco.innerHeaderArea;
            // Defaults are applied before the sections are created, so the margins and paper width
            // read below already hold their final values.
            applyEngineDefaults( eng );

            // Each existing area gets one section that spans the printable width. For example, a
            // paper width of 12240 with left and right margins of 1000 gives x = 1000 and width =
            // 10240.
            for( int i = 0; i < eng.getAreaCount(); i++ ) {
                Area area = eng.getArea( i );
                if( area != null ) {
                    Section sect = area.addSection();
                    sect.x = fco.getReportProperties().getMarginLeft();
                    sect.width = fco.getReportProperties().getPaperWidth()
                                    - fco.getReportProperties().getMarginRight()
                                    - fco.getReportProperties().getMarginLeft();
                }
            }

        } catch( Throwable e ) {
            // All throwables are swallowed here, and the caller receives the engine as it stands.
            BaseUtils.printStackTrace( e );
        }

    }

    /**
     * init engine which is a copy of another engine.
     *
     * @param eng the copied engine
     * @param fco the controller of the original engine
     */
    static void initCopiedEngine( Engine eng, ReportContext2 fco ) {
        try {
            // A copied engine gets only two groups, types 27 and 33, with their header and footer
            // areas. It has no outer group like a new engine does.
            ReportContext2 ctrl = eng.getController();
            ctrl.cachedState = null;

            ctrl.setGroups( new Group[2] );
            Group[] g = ctrl.getGroups();
            g[0] = new Group( ctrl );
            g[0].setType( 27 );
            g[1] = new Group( ctrl );
            g[1].setType( 33 );
            Area gfa1 = null, gfa2 = null;

            ctrl.middleHeaderArea = new Area( 28, ctrl );
            ctrl.middleFooterArea = new Area( 29, ctrl );
            ctrl.innerHeaderArea = new Area( 34, ctrl );

            g[0].headerArea = ctrl.middleHeaderArea;
            g[0].footerArea = ctrl.middleFooterArea;
            g[1].headerArea = ctrl.innerHeaderArea;

            for( int i = 0; i < eng.getAreaCount() + 2; i++ ) {
                Area area = eng.getArea( i );
                if( area != null ) {
                    area.addSection();
                }
            }

            // Here defaults are applied after the sections are added, unlike the new-engine path,
            // so these sections do not take their bounds from the margins.
            applyEngineDefaults( eng );

            if( ctrl.sortFields == null )
                ctrl.sortFields = new SortField[0];
        } catch( Throwable e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * @param eng the engine that should be inited.
     * @throws Exception
     */
    static void applyEngineDefaults( Engine eng )
                    throws Exception {
        // The steps run in this order: version, base URL, error message, special fields, sort
        // fields, save date, and finally references. References are built last so they can see the
        // fields created before them.
        eng.controller.getReportProperties().setMajorVersion( Engine.getMajorVersion() );
        // The base URL is reset to an empty file URL. Loaders call relocateFile afterwards to
        // point it at the real location.
        eng.controller.baseUrl = new URL( "file://" ); // an empty URL
        eng.setErrorMsg( null );

        initSpecialFields( eng );

        // This always replaces any existing sort fields with an empty array.
        eng.controller.sortFields = new SortField[0];
        eng.controller.getSummaryInfo().setLastSaved( new Date( System.currentTimeMillis() ) );

        // init the report references.
        eng.initReferences();
    }

    /**
     * fields that are field independant are called now field constants. this
     * method creates a field for each possible field constant.
     *
     * @param eng the engine used for the fields.
     */
    static void initSpecialFields( Engine eng ) {
        // create the field constants only once
        if( eng.controller.specialFields != null
                        && eng.controller.specialFields.length == specialFieldKinds.length )
            return;
        // This runs only when the special fields are missing or their count differs from
        // specialFieldKinds, so repeated calls keep the existing field objects. Position i holds
        // kind specialFieldKinds[i]. The index is the position, not the kind.
        int nrFC = specialFieldKinds.length;
        SpecialField[] fc = eng.controller.specialFields = new SpecialField[nrFC];
        for( int i = 0; i < nrFC; i++ ) {
            fc[i] = new SpecialField( eng.controller );
            fc[i].index = i;
            fc[i].kind = specialFieldKinds[i];
            setSpecialFieldValueType( fc[i] );
        }
    }

    /**
     * This is the inverse of specialFieldKinds, so specialFieldKinds[sortedFieldOrder[k]] == k for
     * every k. For example, sortedFieldOrder[6] = 13 and specialFieldKinds[13] = 6, and
     * sortedFieldOrder[16] = 12 and specialFieldKinds[12] = 16. Both arrays must stay permutations
     * of 0..26 with matching length, or the lookup breaks.
     */
    static final int[] sortedFieldOrder = new int[] { 0, 1, 2, 3, 4, 5, 13, 17, 14, 15, 6, 7, 8, 9, 10, 11, 12, 16,
                                                      18, 19, 20, 21, 22, 23, 24, 25, 26 };

    /**
     * The length of this array sets how many special fields each engine gets, and it also drives
     * the "already initialized" check above.
     */
    static final int[] specialFieldKinds = new int[] { 0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 15, 16, 6, 8, 9, 17, 7,
                                                       18, 19, 20, 21, 22, 23, 24, 25, 26 };

    /**
     * sets the proper value type of this field (depending on the field kind)
     *
     * @param field the field that should be updated.
     */
    static void setSpecialFieldValueType( SpecialField field ) {

        // Kinds not listed here, such as 21, fall to the default branch and keep whatever
        // valueType the field already had.
        switch( field.kind ) {
        case 0:
        case 2:
        case 4:
        case 16:
            field.valueType = 9;
            break;
        case 1:
        case 3:
        case 5:
            field.valueType = 10;
            break;
        case 6:
        case 7:
        case 8:
        case 9:
        case 18:
        case 19:
            field.valueType = 6;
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
            field.valueType = 11;
            break;
        default:
            break;
        }
    }

    /**
     * Creates an empty engine with the given export format.
     *
     * @param export_fmt the export format of the engine
     * @return the new Engine or <code>null</code> if it could not be created.
     */
    public static Engine createEmptyEngine( String export_fmt ) {
        // This returns null instead of throwing when construction or initialization fails. Callers
        // must check the result.
        try {
            Engine eng = new Engine( export_fmt );

            initNewEngineDefaults( eng );

            // New engines do not save their data source unless this flag is changed later.
            eng.controller.getReportProperties().setSaveDatasource( false );
            eng.controller.getDatasources().initialize();

            return eng;
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
        return null;
    }

    /**
     * Sets new values of the engine.
     *
     * @param eng the engine to change.
     * @param newParams new values
     * @param logger a property checker for property checking.
     * @param userContext user context object, can be <code>null</code>.
     * @throws ReportException if there was an error setting the properties
     */
    public static void setEngineParams( Engine eng, Properties newParams, PropertiesChecker logger,
                                        Object userContext )
                    throws ReportException {
        // The params are applied with a null first argument and the final flag set to true, the
        // same way the loaders apply properties.
        EngineSupport.applyParams( null, eng, newParams, logger, userContext, true );
    }

    /**
     * Saves a Report into a file or a directory.
     *
     * @param file - the fle to store the report
     * @param eng - the engine with the report
     * @throws ReportException if writing the report was not successful
     */
    public static void saveEngine( File file, Engine eng )
                    throws ReportException {
        try {
            // A directory target is written unzipped. Any other path is written as a single file.
            if( file.isDirectory() ) {
                ReportWriter.writeDirectory( eng, file );
            } else {
                ReportWriter.writeFile( eng, file );
            }
        } catch( IOException ex ) {
            // If writing fails, the format and version flags below are left unchanged.
            throw ReportExceptionFactory.createReportExceptionWithCause(ex);
        }
        // The format and version flags are updated only after a successful write, so they describe
        // what was actually saved.
        eng.getReportProperties().setCCFormat( true );
        eng.getReportProperties().setXMLMajorVersion( Engine.getMajorVersion() );
    }

    /**
     * Save a report to the file system without zip.
     *
     * @param dir the target directory
     * @param eng engine
     * @throws ReportException if write is not successful
     */
    public static void saveEngineToDir( File dir, Engine eng )
                    throws ReportException {
        try {
            ReportWriter.writeDirectory( eng, dir );
        } catch( FileNotFoundException ex ) {
            // A missing or inaccessible target becomes a report exception that carries the
            // directory name.
            throw ReportExceptionFactory.createReportExceptionWithCause(ex, BaseErrorCode.AccessDeniedOrFileNotExists, dir.getName());
        } catch( IOException ex ) {
            throw ReportExceptionFactory.createReportExceptionWithCause(ex);
        }
        eng.getReportProperties().setCCFormat( true );
        eng.getReportProperties().setXMLMajorVersion( Engine.getMajorVersion() );
    }

    /**
     * Saves a Report into a outputstream.
     *
     * @param out the OutputStream in which the report should be saved.
     * @param eng the engine that should be saved.
     * @throws ReportException
     * @throws IOException if an I/O error occurs While writing the report.
     */
    public static void saveEngine( OutputStream out, Engine eng )
                    throws ReportException, IOException {
        // The report file URL is passed along, presumably so the writer can resolve resources
        // relative to it.
        ReportWriter.writeStream( eng, out, eng.getReportFile() );
        eng.getReportProperties().setCCFormat( true );
        eng.getReportProperties().setXMLMajorVersion( Engine.getMajorVersion() );
    }

    /**
     * Create a new Engine which contains the report definition located in the given file.
     *
     * @param reportFileIn the report to load.
     * @return the engine that represents the read report.
     * @throws ReportException
     */
    public static Engine loadEngine( File reportFileIn )
                    throws ReportException {
        return loadEngineFromFile( reportFileIn, null, null, null );
    }

    /**
     * Creates a new Engine containing a loaded report from a directory.
     *
     * @param dir the File object describing the location of the report
     * @param params properties that should be applied to the engine
     * @param exportFormat the export format of the engine
     * @return the created and initialized engine
     * @throws IOException
     * @throws ReportException
     * @throws IllegalArgumentException if the given {@link File} in
     *             <code>dir</code> is <code>null</code> or not a directory.
     */
    private static Engine loadDirectoryEngine( File dir, Properties params, String exportFormat )
                    throws IOException, ReportException, IllegalArgumentException {
        // If createEmptyEngine returns null, the following call receives a null engine.
        Engine eng = createEmptyEngine( exportFormat );
        loadDirectoryInto( eng, dir, params );
        return eng;
    }

    /**
     * Loads the report data and properties from a directory.
     *
     * @param eng the engine to read into
     * @param dir the directory to read from
     * @param params optional properties that are applied to the engine
     * @throws IOException
     * @throws ReportException
     * @throws IllegalArgumentException if the given {@link File} in
     *             <code>dir</code> is <code>null</code> or not a directory.
     */
    static void loadDirectoryInto( Engine eng, File dir, Properties params )
                    throws IOException, ReportException, IllegalArgumentException {

        // Precondition: dir must be an existing directory. This is checked before any archive
        // access.
        if( dir == null || !dir.isDirectory() ) {
            throw new IllegalArgumentException(
                            "parameter 'dir' is null or not a directory file" );
        }

        ReportArchive reportArchive = null;
        try {
            reportArchive = new ReportArchive( dir );
        } catch( FileNotFoundException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e, com.inet.report.i18n.ReportErrorCode.FileNotFound, dir, e.getMessage());
        }
        // The summary information and meta properties are read before parsing, so the parse
        // already sees them.
        reportArchive.readSummaryInfo( eng.getSummaryInfo() );
        eng.setMetaProperties( reportArchive.getMetaProperties() );

        // parse the xml file.
        ReportXmlParser parser = ReportXmlParser.createParser();
        // The parser reads resources stored inside the archive through this key.
        parser.getParameters().put( "KEY_RF_READER", reportArchive );

        // Automatic field updating is on only while parsing. The finally block turns it off even
        // when parsing throws.
        eng.setFieldsAutoUpdate( true );
        try {
            parser.parse( eng, ReportElementType.Report, reportArchive.getContentXml() );
        } finally {
            eng.setFieldsAutoUpdate( false );
        }

        byte[] thumbnail = reportArchive.getThumbnail();
        if( thumbnail != null ) {
            eng.getSummaryInfo().setThumbnailData( thumbnail );
        }

        // The engine is relocated after parsing, so its base URL becomes the directory itself.
        eng.relocateFile( dir.toURI().toURL() );

        // apply translations if available
        eng.controller.setTranslations( TranslationReader.readTranslations( reportArchive ) );

        // Breakpoints are set up after translations and before params.
        GenericBreakPointProvider.initBreakPoints( eng );

        // Params are applied last, so they override the values loaded from the directory.
        if( params != null ) {
            EngineSupport.applyParams( null, eng, params, null, null, true );
        }
    }

    /**
     * Creates a new engine from a report file, a directory or a reader.
     *
     * @param reportFileIn - the report to load.
     * @param dataIn - the report to load.
     * @param props - the properties used by the engine
     * @param exportFmt - the default exportformat - typically "java".
     * @return the engine that represents the read report.
     * @throws ReportException
     */

    private static Engine loadEngineFromFile( File reportFileIn, BufferedReader dataIn, Properties props, String exportFmt )
                    throws ReportException {
        // Directories are loaded completely here. A plain file only produces an engine that holds
        // its URL. The content is not read in this method.
        if( reportFileIn != null ) {
            try {
                if( reportFileIn.isDirectory() ) {
                    return loadDirectoryEngine( reportFileIn, props, exportFmt );
                }
            } catch(IOException ex) {
                throw ReportExceptionFactory.createReportExceptionWithCause(ex);
            }
            try {
                URL reportURL = IOFunctions.getFileURL( reportFileIn );
                Engine eng = new Engine( exportFmt );
                eng.setReportFile( reportURL );
                // Properties take precedence. References are initialized here only when no
                // properties are given and the reference state is 0.
                if( props != null ) {
                    EngineSupport.applyParams( null, eng, props, null, null, true );
                } else if( eng.getReferencesState() == 0 ) {
                    eng.initReferences();
                }
                return eng;
            } catch( MalformedURLException me ) {
                // A malformed file URL is logged and the call falls through to the fallback
                // loader. A null file goes there directly.
                BaseUtils.printStackTrace( me );
            }
        }
        return FallbackEngineLoader.loadEngine( reportFileIn, dataIn, props, exportFmt );
    }

    /**
     * Creates a new engine by reading a report from the given <code>InputStream</code>.
     *
     * @param reportURLIn - gives the report a directory name.
     * @param dataIn - the report to load.
     * @param expFmt - the default exportformat - typically "java".
     * @param props - properties used by the engine if needed for the
     *            datasource.
     * @return a report engine that represents the read report.
     * @throws ReportException in case initialization of the report failed
     * @throws IOException if reading fails
     */
    public static Engine loadEngine( URL reportURLIn, InputStream dataIn, String expFmt, Properties props )
                    throws ReportException, IOException {

        Engine eng;

        URL reportURL = reportURLIn;
        // A null URL is replaced by the shared empty URL, which can itself be null if it failed to
        // build.
        if( reportURL == null ) {
            reportURL = emptyUrl;
        }

        if( dataIn == null ) {
            throw new IllegalArgumentException( "InputStream is null" );
        }

        // The stream is wrapped once, so the zip check and the following reads use the same
        // buffered stream.
        FastBufferedInputStream reportIn = new FastBufferedInputStream( dataIn );
        if( IOFunctions.isZipFile( reportIn ) ) {
            ReportArchive reportArchive = new ReportArchive( reportIn );
            String mimetype = reportArchive.getMimeType();

            // Throws an exception if the meimtype is not supported.
            if( mimetype == null || !"application/crystalclear.report".startsWith( mimetype ) ) {
                throw ReportExceptionFactory.createReportException(ReportErrorCode.InvalidMimeType, mimetype);
            }

            eng = new Engine( expFmt );
            // The engine gets new-engine defaults first, and the archive content is then parsed
            // over them.
            initNewEngineDefaults( eng );

            eng.relocateFile( reportURL );

            // Parse summaryinfo.properties
            reportArchive.readSummaryInfo( eng.getSummaryInfo() );
            eng.setMetaProperties( reportArchive.getMetaProperties() );

            // Parse the xml file.
            ReportXmlParser parser = ReportXmlParser.createParser();
            parser.getParameters().put( "KEY_RF_READER", reportArchive );

            eng.setFieldsAutoUpdate( true );
            try {
                parser.parse( eng, ReportElementType.Report, reportArchive.getContentXml() );
            } finally {
                eng.setFieldsAutoUpdate( false );
            }

            byte[] thumbnail = reportArchive.getThumbnail();
            if( thumbnail != null ) {
                eng.getSummaryInfo().setThumbnailData( thumbnail );
            }

            // apply translations if available
            eng.controller.setTranslations( TranslationReader.readTranslations( reportArchive ) );

            // The reference state is reset so initReferences rebuilds the references from the
            // freshly parsed content.
            eng.setReferencesState( 0 );
            eng.initReferences();

            // Core data user properties are applied only when the archive contains core data, and
            // they are resolved against the report URL.
            if( reportArchive.hasCoreData() ) {
                CoreDataUtils.applyUserProperties( eng, reportArchive, reportURL );
            }
        } else {
            // A non-zip input is read fully into memory and handed to the engine as raw report
            // data.
            byte[] data = IOFunctions.readBytes( reportIn );
            eng = new Engine( expFmt );
            eng.relocateFile( reportURL );
            eng.loadReportData( reportURL, data, false );
        }
        // Properties are applied after loading on both branches, so they override the loaded
        // values.
        if( props != null ) {
            EngineSupport.applyParams( null, eng, props, null, null, true );
        }

        GenericBreakPointProvider.initBreakPoints( eng );

        // Data sources are initialized last, after the params have been applied.
        eng.controller.getDatasources().initialize();

        return eng;
    }

    /**
     * Creates a new Engine from the given report file with the given export format.
     *
     * @param reportFileIn the report to load.
     * @param expFmt the export format of the engine
     * @return the engine that represents the read report.
     * @throws ReportException
     */
    public static Engine loadEngine( File reportFileIn, String expFmt )
                    throws ReportException {
        return loadEngineFromFile( reportFileIn, null, null, expFmt );
    }

    /**
     * Create a new clearreports engine from user properties.
     *
     * @param props the properties
     * @return the engine
     * @throws ReportException
     */
    public static Engine loadEngine( Properties props )
                    throws ReportException {
        // props must not be null. A missing "export_fmt" key passes null as the export format.
        return loadEngineFromFile( null, null, props, props.getProperty( "export_fmt" ) );
    }

    /**
     * encrypt a string by an unknown proprietary method
     *
     * @param source the string to encrypt
     * @return the encrypted string
     */
    public static String encrypt( String source ) {
        // This delegates to the shared encryption helper. The result depends only on that helper.
        return Encryption.encrypt( source );
    }

    /**
     * Converts an i-net ColorManager color to a java awt Color color.
     *
     * @param color the int color to convert
     * @return java awt color
     */
    public static Color toJavaColor( int color ) {
        return ColorUtils.toJavaColor( color );
    }

    /**
     * Converts a java awt Color color to a i-net ColorManager color.
     *
     * @param color the awt color to convert
     * @return the i-net ColorManager color
     */
    public static int toCcColor( Color color ) {
        return ColorUtils.toCcColor( color );
    }

    /** CC Color.*/
    public final static int COLOR_AQUA    = 16776960;
    /** CC Color.*/
    public final static int COLOR_BLACK   = 0;
    /** CC Color.*/
    public final static int COLOR_BLUE    = 16711680;
    /** CC Color.*/
    public final static int COLOR_FUCHSIA = 16711935;
    /** CC Color.*/
    public final static int COLOR_GRAY    = 8421504;
    /** CC Color.*/
    public final static int COLOR_GREEN   = 32768;
    /** CC Color.*/
    public final static int COLOR_LIME    = 65280;
    /** CC Color.*/
    public final static int COLOR_MAROON  = 128;
    /** CC Color.*/
    public final static int COLOR_NAVY    = 8388608;
    /** CC Color.*/
    public final static int COLOR_NO_COLOR= -1;
    /** CC Color.*/
    public final static int COLOR_OLIVE   = 32896;
    /** CC Color.*/
    public final static int COLOR_PURPLE  = 8388736;
    /** CC Color.*/
    public final static int COLOR_RED     = 255;
    /** CC Color.*/
    public final static int COLOR_SILVER  = 12632256;
    /** CC Color.*/
    public final static int COLOR_TEAL    = 8421376;
    /** CC Color.*/
    public final static int COLOR_WHITE   = 16777215;
    /** CC Color.*/
    public final static int COLOR_YELLOW  = 65535;
    /** CC Color.*/
    public final static int COLOR_PINK    = 13355263;
    /** CC Color.*/
    public final static int COLOR_BROWN   = 2763429;

    /**
     * the factory to get the {@link CertificateInfo}
     */
    private static CertificateInfoFactory certificateFactory;

    /** true if the signing of pdf documents is enabled */
    private static final ConfigValue<Boolean> signPdfEnabled = new ConfigValue<Boolean>( ConfigKey.SIGN_PDF_ENABLED ) {
        @Override
        protected void setValue( String reference ) throws IllegalArgumentException {
            // The base setter runs first, so get() below returns the new value.
            super.setValue( reference );
            if( get() ) {
                // A custom factory installed through the setter is kept. Only a null factory or
                // the default implementation is replaced.
                if( certificateFactory == null || certificateFactory instanceof CertificateFactoryImpl ) {
                    try {
                        // this is the default if nothing else is set
                        certificateFactory = new CertificateFactoryImpl( ConfigurationManager.getInstance().getCurrent() );
                    } catch( Throwable t ) {
                        BaseUtils.printStackTrace( t );
                    }
                }
            } else {
                // Disabling clears only the default implementation. A custom factory survives.
                if( certificateFactory instanceof CertificateFactoryImpl ) {
                    certificateFactory = null;
                }
            }
        };
    };

    /**
     * @param certificateInfoFactory the factory for the certificates used for pdf signatures
     */
    public static void setCertificateInfoFactory( CertificateInfoFactory certificateInfoFactory ) {
        // This overrides whatever the configuration installed. A later change to enable the
        // setting keeps this factory unless it is the default type.
        RDC.certificateFactory = certificateInfoFactory;
    }

    /**
     * @return the factory to get the certificate
     */
    public static CertificateInfoFactory getCertificateFactory() {
        return certificateFactory;
    }

}
