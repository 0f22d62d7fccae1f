package com.inet.report;

import com.inet.lib.util.IOFunctions;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.parser.NodeNameHelper;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.ReportElement;
import com.inet.report.parser.XmlNodeHandler;
import com.inet.report.pool.FontPool;
import com.inet.report.translation.TranslationFactory;
import com.inet.report.util.ColorUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.EventListener;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Utility class to handle Crystal-Clear objects
 */
public class RDC
    implements Serializable
{

    private static final URL defaultUrl;

    static
    {
        URL defaultUrl_ = null;
        try
        {
            // The try/finally assigns the final field exactly once. If building the URL fails,
            // defaultUrl stays null.
            defaultUrl_ = new URL ("file://");
        }
        catch ( MalformedURLException e )
        {
            BaseUtils.printStackTrace ( e );
        }
        finally
        {
            defaultUrl = defaultUrl_;
        }
    }

    // colors in the Crystal-Clear format (blue in the high byte, red in the low byte)
    public static final int COLOR_AQUA = 16776960;
    /**
     * These constants have an alpha byte of 0, which toJavaColor turns into an opaque Java color.
     * For example, COLOR_RED is 0x0000FF and COLOR_BLUE is 0xFF0000.
     */
    public static final int COLOR_BLACK = 0;
    public static final int COLOR_BLUE = 16711680;
    public static final int COLOR_FUCHSIA = 16711935;
    public static final int COLOR_GRAY = 8421504;
    public static final int COLOR_GREEN = 32768;
    public static final int COLOR_LIME = 65280;
    public static final int COLOR_MAROON = 128;
    public static final int COLOR_NAVY = 8388608;
    /**
     * -1 sets every byte, including the alpha byte. toCcColor returns this value for a null Color.
     */
    public static final int COLOR_NO_COLOR = -1;
    public static final int COLOR_OLIVE = 32896;
    public static final int COLOR_PURPLE = 8388736;
    public static final int COLOR_RED = 255;
    public static final int COLOR_SILVER = 12632256;
    public static final int COLOR_TEAL = 8421376;
    public static final int COLOR_WHITE = 16777215;
    public static final int COLOR_YELLOW = 65535;
    public static final int COLOR_PINK = 13355263;
    public static final int COLOR_BROWN = 2763429;

    /**
     * listener interface to query the user for information through
     * dialogs. Depending on the type of the dialog, there are up to three
     * possible choices : YES, NO and CANCEL. The caller should return
     * one of these options, depending on the choice of the user.
     */
    public interface MsgListener
    {
        /** @see #query */
        public static final int YES = 2;

        /** @see #query */
        public static final int NO = 1;

        /** @see #query */
        public static final int CANCEL = 0;

        /**
         * queries for information
         * @param msg query string
         * @return YES, NO or CANCEL
         */
        public int query ( String msg );
    }

    /**
     * order of the specialfields
     */
    static final int[] specialFieldOrder =
        {
            0, 1,
            2, 3, 4, 5,
            13, 17, 14, 15,
            6, 7,8,9,10,11,12,16, 18,19,20,21,22,23,24,25,26
            };

    /**
     * kinds of the specialfields, indexed by their sequence
     */
    static final int[] specialFieldKinds =
        {
            0, 1,
            2, 3, 4, 5,
            10, 11, 12, 13, 14, 15, 16,
            6, 8, 9, 17, 7,
            18, 19, 20, 21, 22, 23, 24, 25, 26
            };

    /**
     * Only groups whose element has valueType 9 or 15 lose their element. Groups without an
     * element, or with another valueType, are left unchanged. The cast selects the FieldElement
     * overload of setElement for a null argument.
     */
    static void clearGroupElements ( Report report )
    {
        for ( int i = 0; i < report.groups.length; i++ )
        {
            Group g = report.groups[ i ];
            if ( g.element != null &&
                ( g.element.valueType == 9 || g.element.valueType == 15 ) )
                g.setElement ( (FieldElement) null );
        }
    }

    /*
     * private constructor, do not instantiate helper class
     */
    private RDC ()
    {
    }

    /** internal use only */
    public static Engine createMailingLabel ( Engine engine,
                                                     int labelWidth,
                                                     int labelHeight,
                                                     int leftMargin,
                                                     int rightMargin,
                                                     boolean metricFlag,
                                                     Vector fields )
        throws ReportException
    {
        engine.engineState.reportProperties.labelFlag = metricFlag;
        engine.engineState.reportProperties.labelsEnabled = true;
        engine.engineState.reportProperties.labelName = "User-Defined Label";
        engine.engineState.reportProperties.labelType = "User-Defined Label";
        engine.engineState.reportProperties.labelHeight = labelHeight;
        engine.engineState.reportProperties.labelWidth = labelWidth;
        engine.engineState.reportProperties.labelMarginX = leftMargin;
        // The right margin is stored as the spacing between labels.
        engine.engineState.reportProperties.labelSpacing = rightMargin;
        Area body_area = engine.getArea ( "D" );
        Section detail_section = null;
        Field f = null;
        for(int i=0; i<fields.size(); i++)
        {
            f = (Field)fields.elementAt(i);
            // Every field gets the same height: the label height minus half the spacing, divided
            // among the fields in integer arithmetic. With labelHeight 1440, rightMargin 200 and 3
            // fields, each field is (1440 - 100) / 3 = 446 high. An empty vector skips the loop,
            // so only the label properties are set.
            int fieldHeight = (labelHeight-rightMargin/2) / fields.size();
            if(i == 0)
            {
                // The first field goes into the existing first detail section. Every further field
                // gets a new section of its own, and all fields sit at position 0,0.
                detail_section = body_area.getSection(0);

                detail_section.addFieldElement(f, 0,0,  labelWidth,fieldHeight );
                detail_section.setWidth(engine.getReportProperties().getPaperWidth());
            }
            else
            {
                detail_section = body_area.addSection();
                detail_section.setWidth(engine.getReportProperties().getPaperWidth());
                detail_section.addFieldElement(f, 0,0,  labelWidth, fieldHeight);
            }
        }
        return engine;
    }

    /**
     * creates an empty report engine (class Engine)
     * @return engine is the created report engine
     */
    public static Engine createEmptyEngine ()
    {
        return createEmptyEngine ( "java" );
    }

    /**
     * reloads the configuration
     * @return always <code>null</code>
     */
    public static URL getCrystalClearPropertyPath ()
        throws ReportException
    {
        ReportConfig.reloadConfiguration ();
        // This only reloads the configuration; the return value is always null.
        return null;
    }

    /**
     * gets a Font object
     * @param name the name of the font
     * @param style Font.PLAIN, Font.BOLD, or Font.ITALIC
     * @param size the size of the font
     * @return the created font
     */
    public static final Font getFont ( String name, int style, int size )
    {
        return FontPool.createFont ( name, style, size );
    }

    static void initDefaults ( Engine ce )
    {
        try
        {
            // apply the default paper size from the configuration first
            try
            {
                // Missing keys fall back to orientation "1" and paper size "9". A non-numeric
                // value is only logged, and setup continues without changing the paper size.
                String orientation = ReportConfig.configuration.get ( "default_Orientation", "1" );
                int type = Integer.parseInt ( ReportConfig.configuration.get ( "default_PaperSize", "9" ) );
                ce.engineState.reportProperties.setPaperSize ( Integer.parseInt ( orientation ),
                                                                             type );
            }
            catch ( Throwable e )
            {
                BaseUtils.logInfo ( "Could not read default paper size from the i-net Crystal-Clear configuration." );
            }

            // create an empty default state
            ce.engineState.summaryInfo.setCreated ( new Date ( System.currentTimeMillis () ) );
            ce.engineState.groupFields = null;

            // create an empty list of groups
            ce.engineState.groups = new Group[ 3 ];
            ce.engineState.groups[ 0 ] = new Group ( ce );
            ce.engineState.groups[ 0 ].setLevel ( 24 );
            ce.engineState.groups[ 1 ] = new Group ( ce );
            ce.engineState.groups[ 1 ].setLevel ( 27 );
            ce.engineState.groups[ 2 ] = new Group ( ce );
            ce.engineState.groups[ 2 ].setLevel ( 33 );

            // create areas in order of appearance
            Area a;

            ce.engineState.pageHeaderArea = new Area ( 25, ce.engineState );
            ce.engineState.reportHeaderArea = new Area ( 26, ce.engineState );
            ce.engineState.reportFooterArea = new Area ( 28, ce.engineState );
            ce.engineState.pageFooterArea = new Area ( 29, ce.engineState );
            ce.engineState.detailArea = new Area ( 34, ce.engineState );

            // assign headers and footers
            ce.engineState.groups[ 0 ].headerArea = ce.engineState.pageHeaderArea;
            ce.engineState.groups[ 0 ].footerArea = ce.engineState.reportHeaderArea;
            ce.engineState.groups[ 1 ].headerArea = ce.engineState.reportFooterArea;
            ce.engineState.groups[ 1 ].footerArea = ce.engineState.pageFooterArea;
            ce.engineState.groups[ 2 ].headerArea = ce.engineState.detailArea;

            // resetEngine runs once the groups and areas exist, and the sections are added after
            // it.
            resetEngine ( ce );

            // finally, every area must have at least one section
            for ( int i = 0; i < ce.getAreaCount (); ++i )
            {
                a = ce.getArea ( i );
                if ( a != null )
                {
                    Section s = a.addSection ();
                    // set the sections position to the printable width of the paper
                    s.leftMargin = ce.engineState.reportProperties.getMarginLeft ();
                    // The content width is the paper width minus both margins. With a paper width
                    // of 12000 and margins of 1000 each, a section gets a content width of 10000.
                    s.contentWidth =
                        ce.getReportProperties ().getPaperWidth () -
                        ce.engineState.reportProperties.getMarginRight () -
                        ce.engineState.reportProperties.getMarginLeft ();
                }
            }
        }
        catch ( Throwable e )
        {
            // Any failure is only printed, so the engine may be left partly initialized.
            BaseUtils.printStackTrace ( e );
        }
    }

    static void initGroupsAndAreas ( Engine ce, Report report )
    {
        try
        {
            // create an empty list of groups
            ce.engineState.groupFields = null;
            // Only two groups are created here, not three as in initDefaults, and the page and
            // report header areas are not recreated.
            ce.engineState.groups = new Group[2];
            ce.engineState.groups[0] = new Group(ce);
            ce.engineState.groups[0].setLevel(27);
            ce.engineState.groups[1] = new Group(ce);
            ce.engineState.groups[1].setLevel(33);

            // create areas in order of appearance
            Area a;

            ce.engineState.reportFooterArea = new Area ( 28, ce.engineState );
            ce.engineState.pageFooterArea = new Area ( 29, ce.engineState );
            ce.engineState.detailArea = new Area ( 34, ce.engineState );

            // assign headers and footers
            ce.engineState.groups[0].headerArea = ce.engineState.reportFooterArea;
            ce.engineState.groups[0].footerArea = ce.engineState.pageFooterArea;
            ce.engineState.groups[1].headerArea = ce.engineState.detailArea;

            // finally, every area must have at least one section
            for ( int i = 0; i < ce.getAreaCount () + 2; ++i )
            {
                // The loop runs two past getAreaCount, and any index for which getArea returns
                // null is skipped.
                a = ce.getArea ( i );
                if ( a != null )
                {
                    a.addSection ();
                }
            }
            // Here resetEngine runs after the sections are added, which is the reverse of the
            // order in initDefaults.
            resetEngine ( ce );
            if(ce.engineState.sortFields == null)
            {
                ce.engineState.sortFields = new SortField[0];
            }
        }
        catch ( Throwable e )
        {
            BaseUtils.printStackTrace ( e );
        }
    }

    /*
     * resetEngine
     */
    static void resetEngine ( Engine ce )
       throws Exception
    {
        ce.engineState.reportProperties.setDbmsType(8);
        // The base URL is reset on every call, discarding any earlier report location. new URL can
        // throw MalformedURLException, which is why this method declares throws Exception.
        ce.engineState.baseUrl = new URL ( "file://" );

        ce.setErrorMsg ( null );
        createSpecialFields ( ce );

        ce.engineState.getParameterState().setFlags(new boolean[6]);
        for ( int i = 0; i < ce.engineState.getParameterState().getFlags().length; i++ )
            ce.engineState.getParameterState().getFlags()[ i ] = false;

        ce.engineState.getParameterState().setNames(new String[2]);

        ce.engineState.getParameterState().getNames()[ 0 ] = null;

        ce.engineState.getParameterState().getNames()[ 1 ] = null;

        // Any existing sort fields are discarded.
        ce.engineState.sortFields = new SortField[ 0 ];

        // current date time
        ce.engineState.summaryInfo.setLastSaved ( new Date ( System.currentTimeMillis () ) );

        // References are initialized only after all of the state above has been replaced.
        ce.initializeReferences ();
    }

    /*
     * createSpecialFields
     */
    static void createSpecialFields ( Engine ce )
    {
        // The array is rebuilt only when it is missing or its length differs from
        // specialFieldKinds. An existing array of the right length is kept unchanged. A rebuild
        // replaces every SpecialField object, so earlier instances are dropped.
        if ( ce.engineState.specialFields != null && ce.engineState.specialFields.length == specialFieldKinds.length )
            return;

        int specialCount = specialFieldKinds.length;
        ce.engineState.specialFields = new SpecialField[ specialCount ];

        SpecialField sf;
        for ( int i = 0; i < specialCount; i++ )
        {
            sf = new SpecialField ( ce.engineState );
            ce.engineState.specialFields[ i ] = sf;
            // Each field's sequence equals its array index, and its specialType is
            // specialFieldKinds at that index.
            sf.sequence = i;
            sf.specialType = specialFieldKinds[ i ];
            assignSpecialFieldType(sf);
        }
    }

    /*
     * assignSpecialFieldType
     */
    static void assignSpecialFieldType ( SpecialField sf )
    {
        // Kinds without a case, such as 21, leave valueType at whatever the SpecialField
        // constructor set.
        switch ( sf.specialType )
        {
        case 0:
        case 2:
        case 4:
        case 16:
            sf.valueType = 9;
            break;
        case 1:
        case 3:
        case 5:
            sf.valueType = 10;
            break;
        case 6:
        case 7:
        case 8:
        case 9:
        case 18:
        case 19:
            sf.valueType = 6;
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
            sf.valueType = 11;
            break;
        default:
            break;
         }
    }

    /**
     * Convenience method with specified dbms parameter
     */
    public static Engine createEmptyEngine ( String dbmsparam )
    {
        try
        {
            Engine ce;
            // A null or empty dbms parameter uses the no-argument Engine constructor.
            if ( dbmsparam == null || dbmsparam.length () == 0 )
            {
                ce = new Engine();
            }
            else
            {
                ce = new Engine( dbmsparam );
            }
            // apply default settings
            initDefaults ( ce );
            return ce;
        }
        catch ( Exception e )
        {
            // Any Exception is printed and null is returned instead of being thrown.
            BaseUtils.printStackTrace ( e );
            return null;
        }
    }

    /**
     * Applies properties to engine settings.
     * @param engine engine instance to apply properties to.
     * @param properties properties instance to use for property retrieval.
     * @param connectCheck connection checker instance to use.
     * @param urlParts url parts to use.
     * @throws ReportException if anything fails.
     */
    public static void setEngineParams ( Engine engine,
                                  Properties properties,
                                  PropertiesChecker connectCheck,
                                  Object urlParts )
       throws ReportException
    {
        ReportConfig.applyProperties ( null, engine, properties, connectCheck, urlParts, true);
    }

    /**
     * parses params from the given url and save them in the given
     * Properties object
     *
     * @param urlParams http parameter string
     * @param params k/v parameter set for entity mapping
     * @param expHyphen true sets a hyphen if parameter value is empty or missing
     */
    public static void saveParams ( String urlParams, Properties params, boolean expHyphen )
    {
        ReportConfig.parseUrlParameters ( urlParams, params, expHyphen );
    }

    /**
     * saves the report to xml file
     * @param reportFile define the path and filename where the engine
     *   information should be written
     * @throws ReportException at writing errors of the report.
     */
    public static void saveEngine (File reportFile, Engine engine )
        throws ReportException
    {
        if (useNewParser())
        {
            try
            {
                NodeNameHelper.saveReportToFile( engine, reportFile );
            }
            catch ( IOException e )
            {
                throw ReportExceptions.wrapExceptionNoContext( e );
            }
        }
        else
        {
            XmlWriter.writeReportToFile ( reportFile, engine );
        }
        // The saved flag and version are set only after the write returns. If the write throws,
        // they stay unchanged.
        engine.getReportProperties().setSaved(true);
        engine.getReportProperties().setVersion(Engine.getMajorVersion());
    }

    public static void saveEngineToDir( File destination, Engine engine ) throws ReportException
    {
        try
        {
            NodeNameHelper.exportToDirectory( engine, destination );
            engine.getReportProperties().setSaved(true);
            engine.getReportProperties().setVersion(Engine.getMajorVersion());
        }
        catch ( IOException e )
        {
            throw ReportExceptions.wrapExceptionNoContext( e );
        }
    }

    /**
     * saves the report to xml format
     * @param writer define the writer, where the engine information should be stored
     * @throws ReportException at writing errors of the report
     */
    public static void saveEngine (PrintWriter writer, Engine engine )
        throws ReportException
    {
        // Unlike the other saveEngine overloads, this one always uses XmlWriter and leaves the
        // saved flag and version unchanged.
        XmlWriter.writeReportXml ( writer, engine );
    }

    /**
     * saves the report to a stream
     * @param destination destination stream
     * @throws ReportException if anything fails
     * @throws IOException if anything fails
     * @see #loadEngine(URL, InputStream, String, Properties)
     */
    public static void saveEngine ( OutputStream destination, Engine engine )
        throws ReportException, IOException
    {
        if (useNewParser())
        {
            NodeNameHelper.saveReport( engine, destination, engine.getReportFile() );
        }
        else
        {
            XmlWriter.writeReportToStream ( destination, engine );
        }
        engine.getReportProperties().setSaved(true);
        engine.getReportProperties().setVersion(Engine.getMajorVersion());
    }


    /**
     * Convenience method for loading a report file without reader, properties and dbms parameter.
     * @see #loadEngine(File,BufferedReader,String)
     * @param reportFile the report file
     * @return the Engine representing the report
     * @throws ReportException
     */
    public static Engine loadEngine ( File reportFile )
        throws ReportException
    {
        return openEngine ( reportFile, null, null, null );
    }

    /**
     * Loads all data from an exploded dir.
     * @param dir the directory from which the report is loaded
     * @return the Engine instance
     * @throws IOException if there is an error reading files
     * @throws ReportException if there is an error transforming the report
     */
    public static Engine loadEngineFromDir( File dir ) throws IOException, ReportException
    {
        // A null argument or a non-directory is rejected with IllegalArgumentException, not
        // ReportException.
        if ( (dir == null) || !dir.isDirectory() )
        {
            throw new IllegalArgumentException("parameter 'dir' is null or not a directory file");
        }
        Engine engine = createEmptyEngine();
        RFReader reader = new RFReader(dir);
        reader.initSummaryInfo(engine.getSummaryInfo());
        XmlNodeHandler parser = XmlNodeHandler .create();
        parser.getContextMap().put("KEY_RF_READER", reader);
        parser.parseDocument(engine, ReportElement .Report, reader.getContent());

        byte[] thumbnail = reader.getThumbnail();
        if (thumbnail != null)
        {
            // ImageIO.read returns null when no reader recognizes the bytes, and setThumbnail then
            // receives null.
            BufferedImage preview = ImageIO.read(new ByteArrayInputStream( thumbnail ));
            engine.getSummaryInfo().setThumbnail( preview);
        }

        // Translations are read from the same RFReader after the document has been parsed.
        engine.engineState.setTranslations(TranslationFactory.createFrom(reader));

        return engine;
    }

    /*
     * openEngine
     */
    private static Engine openEngine (File reportFile, BufferedReader reader, Properties params,
                          String dbms
                          )
        throws ReportException
    {
        // When a file is given, the engine only receives its URL here; the file content is not
        // read in this method. Properties are applied if given. Otherwise, references are
        // initialized if their state is still 0.
        if ( reportFile != null )
        {
            try
            {
                URL reportUrl = reportFile.toURL();
                Engine engine;
                engine = new Engine( dbms );
                engine.setReportFile( reportUrl );
                if(params != null)
                    ReportConfig.applyProperties ( null, engine, params, null, null, true );
                else 
                    if(engine != null && engine.getReferenceState() == 0)
                        engine.initializeReferences();
                return engine;
            }
            catch ( MalformedURLException e )
            {
                // A malformed URL is only printed, and the call falls through to
                // ParseContext.loadEngine with the same arguments, just as a null file does.
                BaseUtils.printStackTrace ( e );
            }
        }
        return com.inet.report.ParseContext.loadEngine(reportFile, reader, params, dbms);
    }

    /**
     * Load Engine from an InputStream.
     * @param destination destination url that is used to resolve relative references
     * @param effectiveStream stream that holds the effective data
     * @param dbms dbms param
     * @param props additional definitions, may be null
     * @throws ReportException if anything fails
     * @throws IOException if anything fails
     * @see #saveEngine(OutputStream, Engine)
     */
    public static Engine loadEngine( URL destination, InputStream effectiveStream, String dbms, Properties props ) throws ReportException, IOException
    {
        if (destination == null)
        {
            destination = defaultUrl;
        }

        // lenient input handling by just wrapping
        BufferedInputStream newIn = new BufferedInputStream(effectiveStream);
        
        // The wrapper gives the stream mark and reset support, which raw input streams do not
        // always have.
        if (IOFunctions.isZipFile(newIn))
        {
            // a zip archive
            RFReader reader = new RFReader(newIn);
            // Only the mimetype application/crystalclear is accepted. Any other zip content throws
            // ReportException naming the mimetype.
            if ("application/crystalclear".equals(reader.getMimetype()))
            {
                Engine engine = new Engine( dbms );
                initDefaults(engine);
                engine.relocateFile( destination );
                
                if (reader != null)
                {
                    reader.initSummaryInfo(engine.getSummaryInfo());
                }
                
                XmlNodeHandler parser = 
                    XmlNodeHandler .create();
                parser.getContextMap().put("KEY_RF_READER", reader);
                parser.parseDocument( engine, ReportElement .Report, reader.getContent() );
                // Properties are applied after parsing, so they override values read from the
                // archive.
                if (props != null) 
                    ReportConfig.applyProperties ( null, engine, props, null, null, true );
                engine.engineState.setTranslations(TranslationFactory.createFrom(reader));
                return engine;
            }
            throw new ReportException( "unknown mimetype: " + reader.getMimetype(), 0 ) ;
        }
        else
        {
            // not a zip archive, pass the raw content to the engine
            byte[] content = IOFunctions.readBytes( newIn );
            // Non-zip input is read fully into memory before the engine receives it.
            Engine engine = new Engine( dbms );
            engine.relocateFile( destination );
            engine.loadReportContent(destination, content);
            if (props != null) 
                ReportConfig.applyProperties ( null, engine, props, null, null, true );
            return engine;
        }
    }

    /**
     * creates Engine instance with a report.
     *
     * @param reportFile report file entity
     * @param dbmsParam dbms param (null if default should be used)
     * @throws ReportException if anything fails
     * @see com.inet.report.Engine
     * @see #createEmptyEngine()
     */
    public static Engine loadEngine ( File reportFile, String dbmsParam )
     throws ReportException
    {
        return openEngine ( reportFile, null, null, dbmsParam );
    }

    /**
     * creates Engine instance with a report.
     *
     * @param params additional definitions
     * @throws ReportException if anything fails
     * @see com.inet.report.Engine
     * @see #createEmptyEngine()
     */
    public static Engine loadEngine(Properties params) throws ReportException
    {
        // params must not be null. export_fmt doubles as the dbms parameter, and because no file
        // is passed, loading goes through ParseContext.
        return openEngine ( null, null, params, params.getProperty("export_fmt") );
    }

    /**
     * creates Engine instance with a report.
     *
     * @param reportFile report file entity
     * @param reader report reader
     * @throws ReportException if anything fails
     * @see com.inet.report.Engine
     * @see #createEmptyEngine()
     */
    public static Engine loadEngine ( File reportFile,
                                      BufferedReader reader )
        throws ReportException
    {
        return openEngine ( reportFile, reader, null, null );
    }

    /**
     * creates Engine instance with a report.
     *
     * @param reportFile report file entity
     * @param reader report reader
     * @param params additional definitions
     * @throws ReportException if anything fails
     * @see com.inet.report.Engine
     * @see #createEmptyEngine()
     */
    public static Engine loadEngine ( File reportFile,
                                      BufferedReader reader,
                                      Properties params
                                      )
        throws ReportException
    {
        return openEngine ( reportFile, reader, params, params != null ? params.getProperty("export_fmt") : null );
    }

    /**
     * creates Engine instance with a report.
     *
     * @param reportFile report file entity
     * @param reader report reader
     * @param dbmsParam dbms param (null if default should be used)
     * @throws ReportException if anything fails
     * @see com.inet.report.Engine
     * @see #createEmptyEngine()
     */
    public static Engine loadEngine ( File reportFile,
                              BufferedReader reader,
                              String dbmsParam
                              )
     throws ReportException
    {
        return openEngine ( reportFile, reader, null, dbmsParam );
    }

    /**
     * Sets the Crystal Clear config properties.
     * @param properties The properties to set as new config.
     * @throws IllegalArgumentException if properties are null.
     */
    public static void setConfigurationProperties( Properties properties )
    {
        if( properties == null )
        {
            throw new IllegalArgumentException( "null is not a valid properties object." );
        }
        ConfigurationManager cm = ConfigurationManager.getInstance();
        final String configName = "<temp copy>";
        // Any earlier copy with the same scope and name is deleted first, so create starts empty
        // and keys from a previous call do not carry over.
        if( cm.get( 4, configName ) != null )
        {
            cm.delete( 4, configName );
        }
        Configuration c = cm.create( 4, configName );
        c.putAll( properties, true );

        ColumnNames.setOverrideFlag( false );

        Configuration currentConfig = cm.getCurrent();
        Configuration newConfig = cm.get( 4, configName );

        // The current configuration is read before setCurrent switches to the copy. That way these
        // keys record the configuration that was active before this call, not the copy itself.
        newConfig.put( "originalConfigName", currentConfig.getName() );
        newConfig.put( "originalConfigScope", "" + currentConfig.getScope() );
        cm.setCurrent( newConfig );

        // The reload runs last, after the copy has become current, so ReportConfig reads the new
        // values.
        ReportConfig.reloadConfiguration();
    }

    /**
     * Gets the Crystal Clear config properties.
     * @throws ReportException if the properties could not be read
     */
    public static Properties getConfigurationProperties() throws ReportException
    {
        return ReportConfig.configuration.getProperties();
    }

    /**
     * Encrypts the given string.
     * @param value the string to encrypt
     * @return the encrypted string
     */
    public static String encrypt( String value )
    {
        return BaseUtils.encrypt( value );
    }

    /**
     * Listener interface to listen for changes on fields
     */
    public interface FieldsRefreshListener
        extends EventListener
    {

        /**
         * throws a FieldsRefreshEvent
         * @param event the event that holds the information about the field change
         */
        public void refresh ( FieldsRefreshEvent event );
    }

    /**
     * Listener interface to listen for removing of elements.
     */
    public interface ElementRemoveListener
    {
        /**
         * Event will occur before the element is removed recursively.
         * @param element the element wich will be removed.
         */
        public void remove(Element element);

    }

    /**
     * The event holds the information if a field has been changed,
     * added or deleted (for metadata)
     *
     */
    public static class FieldsRefreshEvent
    {

        Field field;
        int cause;
        Engine engine;

        /** Field has been added */
        public static final int ADD = 0;
        /** Field has been deleted */
        public static final int DELETE = 1;
        /** Field has been changed */
        public static final int UPDATE = 2;
        /** All fields have been changed */
        public static final int UPDATE_ALL = 3;

        FieldsRefreshEvent( Engine engine, Field field, int cause )
        {
            this.engine = engine;
            this.cause = cause;
            this.field = field;
        }

        /**
         * Entries match ADD, DELETE, UPDATE and UPDATE_ALL by index.
         */
        private static final String[] causeNames =
            { "ADD", "DEL", "UPD", "ALL" };

        /**
         * get the engine this FieldsRefreshEvent belongs to
         */
        public Engine getEngine()
        {
            return engine;
        }

        /**
         * get the field this FieldsRefreshEvent holds the information for
         */
        public Field getField()
        {
            return field;
        }

        /**
         * get the cause for this event
         */
        public int getCause()
        {
            return cause;
        }

        /**
         * set attributes into a readable strings
         */
        public String paramString()
        {
            StringBuffer sb = new StringBuffer( getClass().getName() );
            // The cause indexes causeNames directly, so a cause outside 0 to 3 throws
            // ArrayIndexOutOfBoundsException.
            sb.append( "[").append( getField() ).append( "," ).append( causeNames[ getCause() ] ).append( "]" );
            return sb.toString();
        }

    }

    /**
     * Converts a crystal clear color to a java.awt.Color object.
     * @param newCcColor color to convert
     * @return java.awt.Color instance with transparency information, or null if fully transparent.
     */
    public static Color toJavaColor ( int newCcColor )
    {
        // A Crystal-Clear color keeps red in the low byte and blue in the third byte, and its top
        // byte is the inverse of Java's alpha. When ColorUtil.getTransparency reports 0x00, this
        // returns null instead of a transparent Color, so callers must handle null.
        if ( ColorUtil.getTransparency( newCcColor ) == 0x00 )
            return null;

        // swap red and blue, invert the alpha byte
        return new Color (
            (( newCcColor & 0x000000FF ) << 16) |
            (newCcColor & 0x0000FF00) |
            (( newCcColor & 0x00FF0000 ) >> 16)
            | ( ~newCcColor & 0xff000000 ),
            true);
    }

    /**
     * Converts a java.awt.Color to a crystal clear color.
     * @param newJavaColor java.awt.Color to convert
     * @return crystal clear color
     */
    public static int toCcColor ( Color newJavaColor )
    {
        // A null color maps to COLOR_NO_COLOR (-1), not to a packed value.
        if ( newJavaColor == null )
            return COLOR_NO_COLOR;
        int rgb = newJavaColor.getRGB();
        // This is the inverse of toJavaColor: the alpha byte is inverted and red and blue swap
        // places. Opaque Color.BLUE has getRGB 0xFF0000FF, which becomes 0x00FF0000 = 16711680 =
        // COLOR_BLUE. Opaque red, 0xFFFF0000, becomes 255 = COLOR_RED.
        return ( ~rgb & 0xff000000 ) | (
            // red
            ((rgb & 0x000000FF) << 16) +
            // green
            (rgb & 0x0000FF00) +
            // blue
            ((rgb & 0x00FF0000) >> 16 ) );
    }

    /** returns best classloader to load classes dynamically. */
    public static ClassLoader getClassLoader()
    {
        return BaseUtils.getClassLoader();
    }

    public static boolean useNewParser()
    {
        // Only the exact value "false" selects the XmlWriter path. An unset property or any other
        // value selects the NodeNameHelper path.
        return !"false".equals( System.getProperty( "usenewparser" ) );
    }

    /**
     * The field is static, so one factory is shared by every caller of this class. It stays null
     * until setCertificateInfoFactory is called.
     */
    private static CertificateInfoFactory certificateFactory;

    public static void setCertificateInfoFactory( CertificateInfoFactory newFactory )
    {
        certificateFactory = newFactory;
    }
    
    /**
     * returns the {@link CertificateInfoFactory} if set.
     * @return CertificateInfoFactory if set otherwise null
     */
    public static CertificateInfoFactory getCertificateFactory()
    {
        return certificateFactory;
    }
    
}
