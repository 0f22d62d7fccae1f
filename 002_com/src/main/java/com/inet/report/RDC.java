package com.inet.report;

import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.config.font.FontHelper;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.ReportWriter;
import com.inet.report.parser.XMLTag;
import com.inet.report.parser.XmlReportParser;
import com.inet.report.translation.TranslationLoader;

import java.awt.Color;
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
import java.util.EventListener;
import java.util.Properties;
import java.util.Vector;

/**
 * <p>
 * <code>RDC</code> contains color constants and static factory methods to create, load and save engines.
 * </p>
 */
public class RDC implements Serializable
{
    // empty URL
    private static final URL emptyUrl;
    static
    {
        URL emptyUrl1 = null;
        try
        {
            // some URL constants
            emptyUrl1 = new URL( "file://" );
        }
        catch( MalformedURLException ex )
        {
            BaseUtils.printStackTrace( ex );
        }
        finally
        {
            // Assigned in finally so the final field is set exactly once even when the URL
            // constructor throws; in that case emptyUrl stays null and loadEngine would pass null
            // on for a null url.
            emptyUrl = emptyUrl1;
        }
    }

    // Static and final variabeles for special fields
    static final int[] fieldOrderPrimary = new int[]{
        //
        0, 1, 2, 3, 4, 5, 13, 17,
        //
        14, 15, 6, 7, 8,
        //
        9, 10, 11, 12,
        //
        16, 18, 19,
        //
        20, 21, 22, 23,
        //
        24, 25, 26
    //
    };

    /**
     * Its length fixes the number of special fields, and the entry at index k becomes the sort of
     * the k-th special field; initSpecialFields rebuilds the array whenever the existing length
     * differs from this one.
     */
    static final int[] fieldOrderSecondary = new int[]{
        //
        0, 1, 2, 3, 4, 5,
        //
        10, 11, 12, 13, 14, 15, 16, 6, 8, 9, 17, 7,
        //
        18, 19,
        //
        20, 21, 22, 23,
        //
        24, 25, 26
    //
    };

    /**
     * Default color.
     */
    public static final int COLOR_NO_COLOR = -1;

    /**
     * Color white.
     */
    public static final int COLOR_WHITE = 0xffffff;

    /**
     * Color yellow.
     */
    public static final int COLOR_YELLOW = 0xffff;

    /**
     * Color fuchsia.
     */
    public static final int COLOR_FUCHSIA = 0xff00ff;

    /**
     * Color red.
     */
    public static final int COLOR_RED = 0xff;

    /**
     * Color silver.
     */
    public static final int COLOR_SILVER = 0xc0c0c0;

    /**
     * Color gray.
     */
    public static final int COLOR_GRAY = 0x808080;

    /**
     * Color olive.
     */
    public static final int COLOR_OLIVE = 0x8080;

    /**
     * Color purple.
     */
    public static final int COLOR_PURPLE = 0x800080;

    /**
     * Color maroon.
     */
    public static final int COLOR_MAROON = 0x80;

    /**
     * Color aqua.
     */
    public static final int COLOR_AQUA = 0xffff00;

    /**
     * Color lime.
     */
    public static final int COLOR_LIME = 0xff00;

    /**
     * Color teal.
     */
    public static final int COLOR_TEAL = 0x808000;

    /**
     * Color green.
     */
    public static final int COLOR_GREEN = 0x8000;

    /**
     * Color blue.
     */
    public static final int COLOR_BLUE = 0xff0000;

    /**
     * Color navi.
     */
    public static final int COLOR_NAVY = 0x800000;

    /**
     * Color black.
     */
    public static final int COLOR_BLACK = 0;

    /**
     * Color pink.
     */
    public static final int COLOR_PINK = 0xcbc8ff;

    /**
     * Color brown.
     */
    public static final int COLOR_BROWN = 0x2a2aa5;

    /**
     * <p>
     * MESSAGELISTENER answers are handled as integer value. These values can assigned to this constants.
     * </p>
     */
    public interface MsgListener
    {
        /**
         * <p>
         * Means CANCEL.
         * </p>
         */
        public static final int CANCEL = 0;

        /**
         * <p>
         * Means NO.
         * </p>
         */
        public static final int NO = 1;

        /**
         * <p>
         * Means YES.
         * </p>
         */
        public static final int YES = 2;

        /**
         * This method is called when a message (warning, question etc.) has to be showed ti the user. The return value
         * signalize the action of the user. The return value equals to one of the CANCEL, NO or YES constants.
         * 
         * @param message The Message String to fire the Message Event with.
         * @return Returns value with constant NO, YES or CANCEL according to user answer.
         */
        public abstract int query( String message );
    }

    /**
     * <p>
     * Defines the variable types of the field in an <code>Area</code> and a
     * <code>FieldsRefreshEvent</code>.
     * </p>
     */
    public static class FieldsRefreshEvent
    {

        /**
         * Indicates that a field was added to the <code>Area</code>.
         */
        public static final int ADD = 0;

        /**
         * Indicates that a field was deletd from the <code>Area</code>.
         */
        public static final int DELETE = 1;

        /**
         * Indicates that a field properties of a field were been changed.
         */
        public static final int UPDATE = 2;

        /**
         * Indicates that all field properties of all fields were been changed.
         */
        public static final int UPDATE_ALL = 3;

        Field field;

        int cause;

        Engine engine;

        FieldsRefreshEvent( Engine engine, Field field, int cause )
        {
            this.engine = engine;
            this.cause = cause;
            this.field = field;
        }

        /**
         * Order must match the ADD, DELETE, UPDATE and UPDATE_ALL values, which are used as
         * indexes here.
         */
        private final static String[] causeNames = { "ADD", "DEL", "UPD", "ALL" };

        /**
         * Returns the <code>Engine</code> witch causes the event.
         * 
         * @return value of the mentioned Engine by the event.
         */
        public com.inet.report.Engine getEngine()
        {
            return engine;
        }

        /**
         * Returns the <code>Field</code> that has been affected by this event.
         * 
         * @return value of the mentioned Field by the event.
         */
        public com.inet.report.Field getField()
        {
            return field;
        }

        /**
         * Returns the cause of this event, which has to be one of the constants ADD, DELETE, UPDATE, UPDATE_ALL.
         * 
         * @return value of the Cause Int
         */
        public int getCause()
        {
            return cause;
        }

        /**
         * Returns a string representing this event object.
         * 
         * @return the representation of the mentioned Event
         */
        public String paramString()
        {
            // The cause indexes causeNames directly, so only 0 to 3 are valid; any other cause
            // throws ArrayIndexOutOfBoundsException instead of printing.
            return getClass().getName() + "[" + this.getField() + "," + causeNames[this.getCause()] + "]";
        }
    }

    /**
     * This class is listening to changes in a Field object.
     */
    public interface FieldsRefreshListener extends EventListener
    {
        /**
         * Called when fields were refreshed.
         * 
         * @param fre The FieldsRefreshEvent to the FieldsRefresh
         */
        void refresh( FieldsRefreshEvent fre );
    }

    /**
     * Listener that is called when an element is removed.
     */
    public interface ElementRemoveListener
    {
        /**
         * Removes the element
         * 
         * @param elem The element, witch should be removed.
         */
        void remove( Element elem );
    }

    /**
     * The private constructor to hide the constructor.
     */
    private RDC()
    {
        // nothing to do
    }

    /**
     * Creates the a newly generated Engine with the given properties in the given Array of Fields and will be resized
     * to the given Width and Height, for example, for a label.
     * 
     * @param engine The Engine to adaptate.
     * @param width int variable for the Width of the new Engine.
     * @param height int variable for the engine height.
     * @param leftMargin The left margin.
     * @param rightMargin The right margin.
     * @param keepSize True means that the labels should keep its size.
     * @param columnFields Vector where the Fields downwards are to be placed.
     * @return The valid Engine to return.
     * @exception ReportException When an error occured.
     */
    public static Engine createMailingLabel( Engine engine, int width, int height, int leftMargin, int rightMargin,
                                             boolean keepSize, Vector columnFields ) throws ReportException
    {
        ReportContext context = engine.context;
        Area DArea;
        ReportProperties props = context.getReportProperties();
        // The label properties are written before any section is touched, so they stay changed
        // even if a later section call throws.
        props.labelKeepSize = keepSize;
        props.mailingLabel = true;
        props.labelName = "User-Defined Label";
        props.labelDescription = "User-Defined Label";
        props.labelHeight = height;
        props.labelWidth = width;
        props.labelLeftMargin = leftMargin;
        props.labelRightMargin = rightMargin;
        DArea = context.getArea( "D" );
        Section section;
        Field field;
        int k;
        // An empty vector adds no sections but still switches the report properties to mailing
        // label mode; a non-Field element fails with a ClassCastException at the cast.
        for( k = 0; k < columnFields.size(); k++ )
        {
            field = (Field)( columnFields.elementAt( k ) );
            // Integer arithmetic: rightMargin / 2 and the division by the field count both
            // truncate before the widening to double, so height 1000, rightMargin 101, 3 fields
            // gives (1000 - 50) / 3 = 316, not 316.33. The value is the same on every pass, so it
            // could be computed once before the loop.
            double columnHeight = ( height - rightMargin / 2 ) / columnFields.size();
            // The first field reuses the detail area's existing section 0, so that area must
            // already hold at least one section; every later field gets a new section appended,
            // giving one section per field, stacked in order.
            if( k == 0 )
            {
                section = DArea.getSection( 0 );
                section.addFieldElement( field, 0, 0, width, (int)columnHeight );
                section.setWidth( context.getReportProperties().getPaperWidth() );
            }
            else
            {
                section = DArea.addSection();
                section.setWidth( context.getReportProperties().getPaperWidth() );
                section.addFieldElement( field, 0, 0, width, (int)columnHeight );
            }

        }

        return engine;
    }

    /**
     * Creates a new empty <code>Engine</code>, which can be written later.
     * 
     * @deprecated use the static method with the same name, but another signature: {@link #createEmptyEngine(String)}
     * @return <code>Engine</code> with an empty report
     */
    @Deprecated
    public static Engine createEmptyEngine()
    {
        return createEmptyEngine( "java" );
    }

    /**
     * Returns the font instance specified by the font descriptor.
     * 
     * @param fontDescription the font description / font name
     * @param fontSize the font size
     * @param fontStyle the style constant for the <code>Font</code>
     * @return the font instance.
     */
    public static final java.awt.Font getFont( String fontDescription, int fontSize, int fontStyle )
    {
        return FontHelper.getFont( fontDescription, fontSize, fontStyle );
    }

    static void initDefaultLayout( Engine engine )
    {
        // init empty report with empty page layout
        ReportContext reportContext = engine.context;
        //--------------layout config
        try
        {
            // use default page layout
            String orientation = EngineInfo.config.get( ConfigKey.DEFAULT_ORIENTATION.getKey(),
                                                        ConfigKey.DEFAULT_ORIENTATION.getDefault() );
            int paperSize = Integer.parseInt( EngineInfo.config.get( ConfigKey.DEFAULT_PAPERSIZE.getKey(),
                                                                     ConfigKey.DEFAULT_PAPERSIZE.getDefault() ) );
            // The orientation config value must parse as an int as well; a bad value in either key
            // drops to the catch and leaves the engine's paper settings untouched.
            reportContext.getReportProperties().setPaperSize( Integer.parseInt( orientation ), paperSize );
        }
        catch( Throwable ex )
        {
            // Catching Throwable keeps a broken configuration from stopping engine creation; the
            // report just keeps its existing page layout.
            BaseUtils.info( "Could not read default paper size from the i-net Clear Reports configuration." );
        }
        //--------------summary info
        try
        {
            reportContext.getSummaryInfo().setCreated( new java.util.Date( System.currentTimeMillis() ) );
            reportContext.groupCache = null;
            // The group array is replaced wholesale, so the group cache is cleared first to avoid
            // stale entries for the old groups.
            reportContext.setGroups( new Group[3] );
            Group[] information = engine.context.getGroups();
            information[0] = new Group( reportContext );
            information[0].setType( 24 );
            information[1] = new Group( reportContext );
            information[1].setType( 27 );
            information[2] = new Group( reportContext );
            information[2].setType( 33 );
            Area area = null;

            //--------------the 5 definieren areas
            reportContext.firstHeaderArea = new Area( 25, reportContext );
            reportContext.firstFooterArea = new Area( 26, reportContext );
            reportContext.secondHeaderArea = new Area( 28, reportContext );
            reportContext.secondFooterArea = new Area( 29, reportContext );
            reportContext.thirdHeaderArea = new Area( 34, reportContext );
            // The third group gets a header area only; its footer is never set here.
            information[0].headerArea = reportContext.firstHeaderArea;
            information[0].footerArea = reportContext.firstFooterArea;
            information[1].headerArea = reportContext.secondHeaderArea;
            information[1].footerArea = reportContext.secondFooterArea;
            information[2].headerArea = reportContext.thirdHeaderArea;
            //--------------essential parts of an empty report definition
            resetEngineState( engine );

            // init areas with a section
            for( int k = 0; k < engine.getAreaCount(); k++ )
            {
                // getArea may return null for an index without an area, which is skipped; each
                // remaining area gets one section spanning the printable width, paper width minus
                // both margins.
                area = engine.getArea( k );
                if( area != null )
                {
                    Section section = area.addSection();
                    section.x = reportContext.getReportProperties().getMarginLeft();
                    // With paper width 12000, left margin 500 and right margin 700, the section
                    // starts at x 500 and is 10800 wide.
                    section.width = reportContext.getReportProperties().getPaperWidth()
                        - reportContext.getReportProperties().getMarginRight()
                        - reportContext.getReportProperties().getMarginLeft();
                }
            }
        }
        catch( Throwable all )
        {
            // Any failure is only logged, so the caller may get an engine whose groups or areas
            // are set up only in part.
            BaseUtils.printStackTrace( all );
        }
    }

    static void initEngineLayout( Engine engine, ReportContext oldEngine )
    {
        // init empty report with empty page layout
        try
        {
            ReportContext reportContext = engine.getContext();
            reportContext.groupCache = null;
            reportContext.setGroups( new Group[2] );
            Group[] information = reportContext.getGroups();
            information[0] = new Group( reportContext );
            information[0].setType( 27 );
            information[1] = new Group( reportContext );
            information[1].setType( 33 );
            Area area = null;

            //--------------the 3 definieren areas
            reportContext.secondHeaderArea = new Area( 28, reportContext );
            reportContext.secondFooterArea = new Area( 29, reportContext );
            reportContext.thirdHeaderArea = new Area( 34, reportContext );
            information[0].headerArea = reportContext.secondHeaderArea;
            information[0].footerArea = reportContext.secondFooterArea;
            information[1].headerArea = reportContext.thirdHeaderArea;

            // init areas with a section
            for( int k = 0; k < engine.getAreaCount() + 2; k++ )
            {
                area = engine.getArea( k );
                if( area != null )
                {
                    area.addSection();
                }
            }
            //--------------essential parts of an empty report definition
            resetEngineState( engine );
            // resetEngineState has just set sortFields to an empty array, so this test can only
            // matter if that call left it null.
            if( reportContext.sortFields == null )
            {
                reportContext.sortFields = new SortField[0];
            }
        }
        catch( Throwable all )
        {
            BaseUtils.printStackTrace( all );
        }
    }

    /**
     * Logic to reset engine instance.
     */
    static void resetEngineState( Engine engine ) throws Exception
    {
        engine.context.getReportProperties().setCreatedVersion( Engine.getMajorVersion() );
        // Each call builds a new URL; a MalformedURLException from it ends the reset before the
        // special fields, options and sort fields are touched.
        engine.context.baseUrl = new URL( "file://" );
        engine.setErrorMsg( null );
        // Existing special fields are kept when their count already matches, so their state
        // survives a reset.
        initSpecialFields( engine );
        // Six option flags and two option values are required; new Java arrays are already false
        // and null, so the loops after this only restate the defaults.
        engine.context.getOptions().setFlags( new boolean[6] );
        for( int i = 0; i < engine.context.getOptions().getFlags().length; i++ )
        {
            engine.context.getOptions().getFlags()[i] = false;
        }
        engine.context.getOptions().setValues( new String[2] );
        engine.context.getOptions().getValues()[0] = null;
        engine.context.getOptions().getValues()[1] = null;
        //--------------group sort
        engine.context.sortFields = new SortField[0];
        engine.context.getSummaryInfo().setLastSaved( new java.util.Date( System.currentTimeMillis() ) );
        // Marks the engine loaded last, after every field above has been reset.
        engine.markLoaded();
    }

    static void initSpecialFields( Engine engine )
    {
        // The array is rebuilt only when it is missing or has the wrong length; a matching array
        // is left as is, including any changed sort values.
        if( engine.context.specialFields == null || engine.context.specialFields.length != fieldOrderSecondary.length )
        {
            SpecialField field;
            int size = fieldOrderSecondary.length;
            engine.context.specialFields = new SpecialField[size];
            for( int k = 0; k < size; k++ )
            {
                field = engine.context.specialFields[k] = new SpecialField( engine.context );
                field.index = k;
                field.sort = fieldOrderSecondary[k];
                setSpecialFieldValueType( field );
            }
        }
    }

    // sets the value type that belongs to the kind of the special field
    static void setSpecialFieldValueType( SpecialField field )
    {
        // Sorts 21 and any value outside the listed cases leave valueType unchanged.
        switch( field.sort )
        {
        case 0 :
        case 2 :
        case 4 :
        case 16 :
            field.valueType = 9;
            break;
        case 1 :
        case 3 :
        case 5 :
            field.valueType = 10;
            break;
        case 6 :
        case 7 :
        case 8 :
        case 9 :
        case 18 :
        case 19 :
            field.valueType = 6;
            break;
        case 10 :
        case 11 :
        case 12 :
        case 13 :
        case 14 :
        case 15 :
        case 17 :
        case 20 :
        case 22 :
        case 23 :
        case 24 :
        case 25 :
        case 26 :
            field.valueType = 11;
            break;
        }
    }

    /**
     * Creates a new empty <code>Engine</code>, which can be written later.
     * 
     * @param exportFormat the export format
     * @return <code>Engine</code> with an empty report, or <code>null</code> if creating failed
     */
    public static Engine createEmptyEngine( String exportFormat )
    {
        Engine engine;
        try
        {
            engine = new Engine( exportFormat );
            // The change state is reset after the layout setup so that the defaults written here
            // do not count as user edits.
            initDefaultLayout( engine );
            engine.context.getChangeState().reset();
            return engine;
        }
        catch( Exception ex )
        {
            BaseUtils.printStackTrace( ex );
        }
        return null;
    }

    /**
     * Sets the given parameters into the given Engine.
     * 
     * @param engine the Engine object
     * @param beanParams the Properties where the parameter are stored in
     * @param checker the PropertiesChecker if the user have the rights for setting the flags.
     * @param extension the object with the same rights of the checker
     * @throws ReportException Thrown, if setting the parameters fails.
     */
    public static void setEngineParams( Engine engine, Properties beanParams, PropertiesChecker checker,
                                        Object extension ) throws ReportException
    {
        EngineInfo.applyParams( null, engine, beanParams, checker, extension, true );
    }

    /**
     * Saves the given Properties.
     * 
     * @param key the keys of the <code>Properties</code>.
     * @param props The <code>Properties</code> to save.
     * @param save <code>true</code> if the file should be written after settings or <code>false</code> when the file
     *        should be written later.
     */
    public static void saveParams( String key, Properties props, boolean save )
    {
        EngineInfo.saveParams( key, props, save );
    }

    /**
     * Saves the <code>Engine</code> object as file, or as directory if the file is a directory.
     * 
     * @param file file to save
     * @param engine the <code>Engine</code> to save.
     * @throws ReportException if error occurs.
     */
    public static void saveEngine( File file, Engine engine ) throws ReportException
    {
        try
        {
            if( file.isDirectory() )
            {
                ReportWriter.writeToDirectory( engine, file );
            }
            else
            {
                ReportWriter.writeToFile( engine, file );
            }
        }
        catch( IOException ex )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
        // Saved flags are set only after the write succeeds; a failed write throws first and
        // leaves them unchanged.
        engine.getReportProperties().setSaved( true );
        engine.getReportProperties().setSavedVersion( Engine.getMajorVersion() );
    }

    /**
     * Saves the <code>Engine</code> object as directory.
     * 
     * @param dir directory to save
     * @param engine engine to save
     * @throws ReportException when there are problems to save the engine
     */
    public static void saveEngineToDir( File dir, Engine engine ) throws ReportException
    {
        try
        {
            ReportWriter.writeToDirectory( engine, dir );
        }
        catch( IOException ex )
        {
            // A missing or unwritable directory becomes an error code that carries the directory
            // name; every other I/O error is wrapped plainly.
            if( ex instanceof FileNotFoundException )
            {
                throw ReportExceptionFactory.createReportExceptionWithCause( ex,
                                                                             ErrorCode.AccessDeniedOrFileNotExists,
                                                                             dir.getName() );
            }
            else
            {
                throw ReportExceptionFactory.createReportExceptionWithCause( ex );
            }
        }
        engine.getReportProperties().setSaved( true );
        engine.getReportProperties().setSavedVersion( Engine.getMajorVersion() );
    }

    /**
     * Stores an Engine into a stream. The Stream is not closed in this method, it has to be closed after this method is
     * called.
     * 
     * @param stream The Stream to store the Engine into.
     * @param engine The non-null Engine to store.
     * @exception ReportException Something is wrong with the Engine.
     * @exception IOException Throws when the Stream is not accessible.
     */
    public static void saveEngine( OutputStream stream, Engine engine ) throws ReportException, IOException
    {
        // The engine's own report file is handed to the writer together with the stream; the
        // stream is left open.
        ReportWriter.writeToStream( engine, stream, engine.getReportFile() );
        engine.getReportProperties().setSaved( true );
        engine.getReportProperties().setSavedVersion( Engine.getMajorVersion() );
    }

    /**
     * Loads the <code>Engine</code>.
     * 
     * @param file file to load
     * @return Engine
     * @throws ReportException if error occurs.
     */
    public static Engine loadEngine( File file ) throws ReportException
    {
        return createEngineFromFile( file, null, null, null );
    }

    /**
     * @deprecated use {@link #loadEngine(File)} with a directory {@link File}
     */
    @Deprecated
    public static Engine loadEngineFromDir( File dir ) throws IOException, ReportException
    {
        return createEngineFromDirectory( dir, null, null );
    }

    /**
     * @param dir the report directory
     * @param params parameters, can be <code>null</code>
     * @param context the export format
     */
    private static Engine createEngineFromDirectory( File dir, Properties params, String context )
        throws IOException, ReportException, IllegalArgumentException
    {
        Engine engine = createEmptyEngine( context );
        loadEngineFromDirectory( engine, dir, params );
        return engine;
    }

    static void loadEngineFromDirectory( Engine engine, File dir, Properties params )
        throws IOException, ReportException, IllegalArgumentException
    {
        // A null or plain file is refused before the reader is built, so the error messages only
        // ever deal with directories.
        if( dir == null || dir.isDirectory() == false )
        {
            throw new IllegalArgumentException( "parameter 'dir' is null or not a directory file" );
        }
        RFReader reader;
        try
        {
            reader = new RFReader( dir );
        }
        catch( FileNotFoundException ex )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex, ErrorCode.FileNotFound, dir,
                                                                         ex.getMessage() );
        }
        reader.initSummaryInfo( engine.getSummaryInfo() );
        engine.setMetaProperties( reader.readMetaProperties() );
        XmlReportParser xmlParser = XmlReportParser.getInstance();
        // The parser is a shared instance, and the reader is handed to it through its properties
        // map; that entry is overwritten on each load.
        xmlParser.getProperties().put( "KEY_RF_READER", reader );
        // The loading flag is reset in finally so that a parse failure does not leave the engine
        // stuck in loading mode.
        engine.setLoading( true );
        try
        {
            xmlParser.parse( engine, XMLTag.Report, reader.getContent() );
        }
        finally
        {
            engine.setLoading( false );
        }
        byte[] thumbnailData = reader.getThumbnail();
        if( thumbnailData != null )
        {
            engine.getSummaryInfo().setThumbnailData( thumbnailData );
        }
        // Relocated only after parsing, so the engine's location is the directory URL from here
        // on.
        engine.relocateFile( dir.toURI().toURL() );
        // init translations bundle from resources
        engine.context.setTranslations( TranslationLoader.load( reader ) );
        // Parameters are applied last so that they override the values just read from the report.
        if( params != null )
        {
            EngineInfo.applyParams( null, engine, params, null, null, true );
        }
    }

    private static Engine createEngineFromFile( File file, BufferedReader reader, Properties properties,
                                                String exportFormat ) throws ReportException
    {
        if( file != null )
        {
            try
            {
                // Directories are loaded at once; a plain file only has its URL recorded here, and
                // reading the content is left to later code.
                if( file.isDirectory() )
                {
                    return createEngineFromDirectory( file, properties, exportFormat );
                }
            }
            catch( IOException ex )
            {
                throw ReportExceptionFactory.createReportExceptionWithCause( ex );
            }
            try
            {
                // File.toURL is deprecated and does not escape characters such as spaces; its
                // result becomes the report file URL.
                URL url = file.toURL();
                Engine engine = new Engine( exportFormat );
                engine.setReportFile( url );
                if( properties != null )
                {
                    EngineInfo.applyParams( null, engine, properties, null, null, true );
                }
                else
                {
                    // With no parameters, an engine still in load state 0 is marked as loaded;
                    // with parameters, applyParams takes over that state.
                    if( engine.getLoadState() == 0 )
                    {
                        engine.markLoaded();
                    }
                }
                return engine;
            }
            catch( MalformedURLException e )
            {
                // A malformed URL is only logged, and control then falls through to PropertyLoader
                // with the same file.
                BaseUtils.printStackTrace( e );
            }
        }
        // Reached when file is null, as from loadEngine(Properties), or after a malformed URL.
        return PropertyLoader.load( file, reader, properties, exportFormat );
    }

    /**
     * Loads the <code>Engine</code> object.
     * @param url the location of the report, can be <code>null</code>
     * @param stream <code>InputStream</code> for loading
     * @param format export format
     * @param properties parameters to set, can be <code>null</code>
     * @return <code>Engine</code>
     * @throws ReportException if error occurs.
     * @throws IOException when the stream are not usable.
     */
    public static Engine loadEngine( URL url, InputStream stream, String format, Properties properties )
        throws ReportException, IOException
    {
        Engine engine;
        if( url == null )
        {
            url = emptyUrl;
        }
        // The stream is wrapped so the zip check can look at its leading bytes without losing them
        // for the reader that comes next.
        BufferedInputStream in = new BufferedInputStream( stream );
        if( IOFunctions.isZipFile( in ) )
        {
            // zip file
            RFReader reader = new RFReader( in );
            String type = reader.getMimetype();
            // startsWith is applied to the constant, not to the type, so any prefix of the
            // constant passes, including an empty string.
            if( type == null || "application/crystalclear.report".startsWith( type ) == false )
            {
                throw ReportExceptionFactory.createReportException( ErrorCode.InvalidMimeType, type );
            }
            engine = new Engine( format );
            // A zipped report starts from the default layout before parsing; the non-zipped path
            // skips this and leaves setup to loadReport.
            initDefaultLayout( engine );
            engine.relocateFile( url );
            reader.initSummaryInfo( engine.getSummaryInfo() );
            engine.setMetaProperties( reader.readMetaProperties() );
            XmlReportParser xmlParser = XmlReportParser.getInstance();
            xmlParser.getProperties().put( "KEY_RF_READER", reader );
            engine.setLoading( true );
            try
            {
                xmlParser.parse( engine, XMLTag.Report, reader.getContent() );
            }
            finally
            {
                engine.setLoading( false );
            }
            byte[] thumbnailData = reader.getThumbnail();
            if( thumbnailData != null )
            {
                engine.getSummaryInfo().setThumbnailData( thumbnailData );
            }
            // init translations bundle from resources
            engine.context.setTranslations( TranslationLoader.load( reader ) );
            // Report state and loaded mark are set only after parsing, thumbnail and translations
            // all succeed.
            engine.setReportState( 0 );
            engine.markLoaded();
        }
        else
        {
            // ri file
            byte[] content = IOFunctions.readBytes( in );
            engine = new Engine( format );
            engine.relocateFile( url );
            engine.loadReport( url, content, false );
        }
        if( properties != null )
        {
            EngineInfo.applyParams( null, engine, properties, null, null, true );
        }
        // Reset last so that neither loading nor the applied parameters count as unsaved changes.
        engine.context.getChangeState().reset();
        return engine;
    }

    /**
     * Loads the <code>Engine</code> object from a file with the given export format.
     */
    public static Engine loadEngine( File file, String exportFormat ) throws ReportException
    {
        return createEngineFromFile( file, null, null, exportFormat );
    }

    public static Engine loadEngine( Properties properties ) throws ReportException
    {
        // Properties must be non-null, since getProperty is called on it; a missing export_fmt key
        // passes a null format on.
        String exportFormat = properties.getProperty( "export_fmt" );
        return createEngineFromFile( null, null, properties, exportFormat );
    }

    /**
     * Encrypts the given <code>String</code>.
     * 
     * @param uncodeStrg The non-null value to encrpet.
     * @return String The coded value for the given <code>String</code>.
     */
    public static String encrypt( String uncodeStrg )
    {
        return BaseUtils.encrypt( uncodeStrg );
    }

    public static Color toJavaColor( int color )
    {
        return ColorUtils.toJavaColor( color );
    }

    public static int toCcColor( Color color )
    {
        return ColorUtils.toCcColor( color );
    }

    /**
     * Returns the updateable class loader.
     */
    public static ClassLoader getClassLoader()
    {
        return BaseUtils.getUpdateableClassLoader();
    }

    private static CertificateInfoFactory certificateInfoFactory;

    /**
     * Sets the certificate info factory.
     * 
     * @param factory The factory to store.
     */
    public static void setCertificateInfoFactory( CertificateInfoFactory factory )
    {
        RDC.certificateInfoFactory = factory;
    }

    public static CertificateInfoFactory getCertificateFactory()
    {
        return certificateInfoFactory;
    }
}
