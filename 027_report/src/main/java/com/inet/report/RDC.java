package com.inet.report;

import com.inet.report.pool.FontMetricsPool;
import com.inet.report.util.ColorUtil;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.EventListener;
import java.util.Properties;
import java.util.Vector;

public class RDC implements Serializable
{

    public static final int COLOR_AQUA = 16776960;


    public static final int COLOR_BLACK = 0;


    public static final int COLOR_BLUE = 16711680;

    public static final int COLOR_FUCHSIA = 16711935;

    public static final int COLOR_GRAY = 8421504;

    public static final int COLOR_GREEN = 32768;

    public static final int COLOR_LIME = 65280;

    public static final int COLOR_MAROON = 128;

    public static final int COLOR_NAVY = 8388608;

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

    static final int alternateFieldTypes[] = {
            0, 1, 2, 3, 4, 5, 13, 17, 14, 15, 6, 7, 8, 9, 10, 11, 12, 16, 18, 19, 20, 21, 22, 23, 24, 25
    };

    /**
     * The kinds of the special fields, indexed by their data index.
     */
    static final int specialFieldTypes[] = {
            0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 15, 16, 6, 8, 9, 17, 7, 18, 19, 20, 21, 22, 23, 24, 25
    };

    /**
     * default constructor
     */
    private RDC()
    {
        // nothing to do
    }

    /**
     * Helper method to initialize the report settings for a user defined label.
     * The given fields are placed one below the other in the details area.
     *
     * @param rpt         a normal report object with none or basic settings
     * @param labelWidth  the width of the placed field elements
     * @param labelHeight the height of the label
     * @param fieldWidth  the label width stored in the page settings
     * @param mleWidth    the gap between the labels
     * @param labelIsMLE  whether the label settings are enabled
     * @param fields      the list of fields to place in the label for printing
     * @return a normal report now initialized as a label report
     * @throws ReportException if the report could not be changed
     */
    public static Engine createMailingLabel(Engine rpt, int labelWidth, int labelHeight, int fieldWidth, int mleWidth, boolean labelIsMLE, Vector fields) throws ReportException
    {
        rpt.reportState.pageSettings.labelEnabled = labelIsMLE;
        rpt.reportState.pageSettings.customSize = true;
        rpt.reportState.pageSettings.paperName = "User-Defined Label";
        rpt.reportState.pageSettings.paperDescription = "User-Defined Label";

        rpt.reportState.pageSettings.labelHeight = labelHeight;
        rpt.reportState.pageSettings.fieldWidth = labelWidth;
        rpt.reportState.pageSettings.labelWidth = fieldWidth;
        rpt.reportState.pageSettings.gap = mleWidth;

        Area detailsArea = rpt.getArea("D");
        Section sect = null;
        for (int i = 0; i < fields.size(); i++)
        {
            Field fld = (Field) fields.elementAt(i);
            int v = (labelHeight - mleWidth / 2) / fields.size();

            if (i == 0)
            {
                sect = detailsArea.getSection(0);
                sect.addFieldElement(fld, 0, 0, labelWidth, v);
                sect.setWidth(rpt.reportState.pageWidth);
            }
            else
            {
                sect = detailsArea.addSection();
                sect.setWidth(rpt.reportState.pageWidth);
                sect.addFieldElement(fld, 0, 0, labelWidth, v);
            }
        }

        return rpt;
    }

    /**
     * Creates a new reportobject with no connection to any databases or datafiles.
     *
     * @return the edited reportobject or <CODE>null</CODE> if an error occurred
     */
    public static Engine createEmptyEngine()
    {
        return createEmptyEngine("java");
    }

    /**
     * Returns the URL to the CrystalClear properties file. The report engine is
     * initialized first if this has not happened yet.
     *
     * @return the URL of the properties file
     * @throws ReportException if the URL could not be determined
     * @see #setConfigurationProperties(Properties)
     */
    public static URL getCrystalClearPropertyPath() throws ReportException
    {
        if (!ReportEngine.isInitialized())
        {
            ReportEngine.initialize();
        }
        return ReportEngine.getPropertiesUrl();
    }

    /**
     * Returns a Font object of the given font name, font style and fontsize.
     *
     * @param name name of the font
     * @param style attribute for the font
     * @param size the sized for the font
     *
     * @return the font instance for the given string representation
     *
     * @see java.awt.Font#getFont(String)
     */
    public static final Font getFont( String name, int style, int size )
    {
        return FontMetricsPool.getFont( name, style, size );
    }

    /**
     * Set the default properties, initialise the default groups and the default areas
     * <p/>
     *
     * @param rpt the reportobject to initialize
     */
    static void initializeEngine(Engine rpt)
    {
        //first read the paper defaults from the config file
        String orientation;
        int paperSize;
        try
        {
            orientation = ReportEngine.configProperties.getProperty("default_Orientation");
            paperSize = Integer.parseInt(ReportEngine.configProperties.getProperty("default_PaperSize"));
            rpt.reportState.pageSettings.setPaperSize(Integer.parseInt(orientation), paperSize);
        }
        catch (Throwable s1)
        {
            ReportEngine.logMessage("Could not read default paper size from crystalclear.properties.");
        }
        //initialising groups and areas
        try
        {
            rpt.reportState.reportInfo.setCreated(new Date(System.currentTimeMillis()));

            rpt.reportState.rootGroup = null;
            rpt.reportState.groups = new Group[3];
            rpt.reportState.groups[0] = new Group(rpt);
            rpt.reportState.groups[0].setAreaType(24);
            rpt.reportState.groups[1] = new Group(rpt);
            rpt.reportState.groups[1].setAreaType(27);
            rpt.reportState.groups[2] = new Group(rpt);
            rpt.reportState.groups[2].setAreaType(33);

            rpt.reportState.group1Header = new Area(25, rpt.reportState);
            rpt.reportState.group1Footer = new Area(26, rpt.reportState);
            rpt.reportState.group2Header = new Area(28, rpt.reportState);
            rpt.reportState.group2Footer = new Area(29, rpt.reportState);
            rpt.reportState.group3Header = new Area(34, rpt.reportState);
            rpt.reportState.groups[0].header = rpt.reportState.group1Header;
            rpt.reportState.groups[0].footer = rpt.reportState.group1Footer;
            rpt.reportState.groups[1].header = rpt.reportState.group2Header;
            rpt.reportState.groups[1].footer = rpt.reportState.group2Footer;
            rpt.reportState.groups[2].header = rpt.reportState.group3Header;

            Area area;
            Section section;
            for (int i = 0; i < (rpt.getAreaCount()); i++)
            {
                area = rpt.getArea(i);
                if (area != null)
                {
                    section = area.addSection();
                    section.xPosition = rpt.reportState.leftMargin;
                    section.width = rpt.reportState.pageWidth - rpt.reportState.rightMargin - rpt.reportState.leftMargin;
                }
            }

            RDC.resetEngineState(rpt);
        }
        catch (Throwable t)
        {
            ReportEngine.logStackTrace(t);
        }
    }

    /**
     * Initialises the default and special fields and props, initialise the default groups and the default areas
     * <p/>
     *
     * @param rpt the reportobject to initialize
     */
    static void initializeEngineTwoGroups(Engine rpt)
    {
        try
        {
            rpt.reportState.rootGroup = null;
            rpt.reportState.groups = new Group[2];
            rpt.reportState.groups[0] = new Group(rpt);
            rpt.reportState.groups[0].setAreaType(27);
            rpt.reportState.groups[1] = new Group(rpt);
            rpt.reportState.groups[1].setAreaType(33);

            rpt.reportState.group2Header = new Area(28, rpt.reportState);
            rpt.reportState.group2Footer = new Area(29, rpt.reportState);
            rpt.reportState.group3Header = new Area(34, rpt.reportState);
            rpt.reportState.groups[0].header = rpt.reportState.group2Header;
            rpt.reportState.groups[0].footer = rpt.reportState.group2Footer;
            rpt.reportState.groups[1].header = rpt.reportState.group3Header;

            Area area;
            for (int i = 0; i < (rpt.getAreaCount() + 2); i++)
            {
                area = rpt.getArea(i);
                if (area != null)
                {
                    area.addSection();
                }
            }

            RDC.resetEngineState(rpt);

            if (rpt.reportState.sortFields == null)
            {
                rpt.reportState.sortFields = new SortField[0];
            }
        }
        catch (Throwable t)
        {
            ReportEngine.logStackTrace(t);
        }
    }

    /**
     * Clears all necessary members for clean initialization
     *
     * @param rpt some report object
     * @throws Exception if something unexpected happens
     */
    static void resetEngineState(Engine rpt) throws Exception
    {
        rpt.reportState.reportType = 8;
        rpt.reportState.reportUrl = new URL("file://");
        rpt.setErrorMsg(null);

        initializeSpecialFields(rpt);

        rpt.reportState.state.flags = new boolean[6];
        for (int i = 0; i < rpt.reportState.state.flags.length; i++)
        {
            rpt.reportState.state.flags[i] = false;
        }
        rpt.reportState.state.names = new String[2];
        rpt.reportState.state.names[0] = null;
        rpt.reportState.state.names[1] = null;

        rpt.reportState.sortFields = new SortField[0];

        rpt.reportState.reportInfo.setLastSaved(new Date(System.currentTimeMillis()));

        rpt.initializeReferences();
    }

    /**
     * Initialize the special fields for a report
     *
     * @param rpt the report that might need its special fields initialized
     */
    static void initializeSpecialFields(Engine rpt)
    {
        // already initialized
        if (rpt.reportState.specialFields != null && rpt.reportState.specialFields.length == specialFieldTypes.length)
        {
            return;
        }
        int count = specialFieldTypes.length;
        SpecialField[] fields = rpt.reportState.specialFields = new SpecialField[count];
        for (int i = 0; i < count; i++)
        {
            fields[i] = new SpecialField(rpt.reportState);

            SpecialField field = fields[i];

            field.dataIndex = i;
            field.kind = specialFieldTypes[i];
            assignSpecialFieldKind(field);
        }
    }

    /**
     * Sets the value type of a special field from its kind
     *
     * @param field the field whose value type is assigned
     */
    static void assignSpecialFieldKind(SpecialField field)
    {
        switch (field.kind)
        {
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
            case 21:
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
                field.valueType = 11;
                break;
            default:
                break;
        }

    }

    /**
     * Creates a new reportobject with no connection to any databases or datafiles.
     *
     * @param sqlServer the name passed to the engine; <code>null</code> or an empty
     *                  string creates a default engine
     * @return the edited reportobject or <CODE>null</CODE> if an error occured
     */
    public static Engine createEmptyEngine(String sqlServer)
    {
        if (sqlServer == null)
        {
            sqlServer = "";
        }
        try
        {
            Engine rpt = null;
            if (sqlServer.length() == 0)
            {
                rpt = new Engine();
            }
            else
            {
                rpt = new Engine(sqlServer);
            }

            initializeEngine(rpt);
            return rpt;
        }
        catch (Exception e)
        {
            ReportEngine.logStackTrace(e);
        }
        return null;
    }

    /**
     * Applies the given parameters to the engine.
     */
    public static void setEngineParams(Engine engine, Properties parameters, PropertiesChecker propChecker, Object context) throws ReportException
    {
        ReportEngine.applyProperties(null, engine, parameters, propChecker, context, true);
    }

    /**
     * Parses the url parameter string into the given properties.
     *
     * @param s the url parameter string
     * @param p receives the settings
     */
    public static void saveParams(String s, Properties p, boolean parseRight)
    {
        ReportEngine.parseReportUrlParams(s, p, parseRight);
    }

    /**
     * Saves an Engine to a file.
     *
     * @param outString the outputfile
     * @param eng the engine to save
     * @throws ReportException if the saving is unsuccessful
     */
    public static void saveEngine( File outString, Engine eng ) throws ReportException
    {
        XmlWriter.write( outString, eng );
    }

    /**
     * Saves an Engine to a PrintWriter.
     *
     * @param pw the PrintWriter to write to
     * @param eng the engine to save
     *
     * @throws ReportException if the saving is unsuccessful
     */
    public static void saveEngine( PrintWriter pw, Engine eng ) throws ReportException
    {
        XmlWriter.write( pw, eng );
    }

    /**
     * Loads a ReportEngine from the given location.
     *
     * @param report the report path
     *
     * @return the loaded Engine
     *
     * @throws ReportException is loading is unsuccessful
     */
    public static Engine loadEngine( File report ) throws ReportException
    {
        return loadEngineInternal( report, null, null, null );
    }

    /**
     * Loads a ReportEngine from the given location.
     *
     * @param report the report path
     * @param exportFormat The export format for the export page
     *
     * @return the loaded Engine
     *
     * @throws ReportException is loading is unsuccessful
     */
    public static Engine loadEngine( File report, String exportFormat ) throws ReportException
    {
        return loadEngineInternal( report, null, null, exportFormat );
    }

    /**
     * Loads a ReportEngine as described by the given properties. The export format is taken
     * from the property "export_fmt".
     *
     * @param properties The properties with the parameters.
     *
     * @return the loaded Engine
     *
     * @throws ReportException is loading is unsuccessful
     */
    public static Engine loadEngine( Properties properties ) throws ReportException
    {
        return loadEngineInternal( null, null, properties, properties.getProperty( "export_fmt" ) );
    }

    /**
     * Loads a ReportEngine from the given location.
     *
     * @param report The virtual filename of the report.
     * @param reportData The engine definition. This parameter can be null.
     *
     * @return the loaded Engine
     *
     * @throws ReportException is loading is unsuccessful
     */
    public static Engine loadEngine( File report, BufferedReader reportData ) throws ReportException
    {
        return loadEngineInternal( report, reportData, null, null );
    }

    /**
     * Loads a ReportEngine from the given location.
     *
     * @param report The virtual filename of the report.
     * @param reportData The engine definition. This parameter can be null.
     * @param properties The report parameters
     *
     * @return the loaded Engine
     *
     * @throws ReportException is loading is unsuccessful
     */
    public static Engine loadEngine( File report, BufferedReader reportData, Properties properties ) throws ReportException
    {
        return loadEngineInternal( report, reportData, properties, properties != null ? properties.getProperty( "export_fmt" ) : null );
    }

    /**
     * Loads a ReportEngine from the given location.
     *
     * @param report the report path
     * @param reader The engine definition. This parameter can be null
     * @param exportFormat The export format for the export page
     *
     * @return the loaded Engine
     *
     * @throws ReportException is loading is unsuccessful
     */
    public static Engine loadEngine( File report, BufferedReader reader, String exportFormat ) throws ReportException
    {
        return loadEngineInternal( report, reader, null, exportFormat );
    }

    /**
     * Internal method for report loading.
     *
     * @param report virtual or physical report file
     * @param bufferedReader the report definition
     * @param properties the properties with the report parameter
     * @param exportFormat the specific export format
     *
     * @return the loaded Engine
     *
     * @throws ReportException if something goes wrong
     */
    private static Engine loadEngineInternal( File report, BufferedReader bufferedReader, Properties properties, String exportFormat ) throws ReportException
    {
        return ReportReader.openEngine( report, bufferedReader, properties, exportFormat );
    }

    /**
     * Replaces the configuration properties with the given ones and reinitializes the report engine.
     *
     * @param ps Properties obejct containing the new configuration properties
     * @exception IllegalArgumentException if the given property object is <code>null</code>
     */
    public static void setConfigurationProperties(Properties ps)
    {
        if (ps == null)
        {
            throw new IllegalArgumentException("null is not a valid properties object.");
        }

        ReportEngine.configProperties.clear();
        ReportEngine.configProperties.putAll(ps);
        try
        {
            ReportEngine.setPropertiesUrl(new URL("file://"));
        }
        catch (Throwable t)
        {
        }

        ReportEngine.setStarted( false );

        ReportEngine.initialize();
    }

    /**
     * Returns all runtime properties known by CrystalReport as clone of the original
     * Properties.
     *
     * @return A new Properties object containing the properties of CrystalReport
     */
    public static Properties getConfigurationProperties() throws ReportException
    {
        return (Properties) ReportEngine.configProperties.clone();
    }

    /**
     * Does nothing.
     *
     * @param engine the engine to garbage collect
     */
    public static void gc(Engine engine) throws ReportException
    {
    }

    /**
     * Encodes a string value.
     * <p/>
     *
     * @param string
     *            string to encode
     * @return the encoded string
     */
    public static String encrypt(String string)
    {
        return ReportEngine.encodeValue(string);
    }

    /**
     * Helper method to reset the group name field elements of the groups whose
     * field has the value type 9 or 15.
     *
     * @param rpt the source report
     */
    static void clearGroupFieldElements(ReportContext rpt)
    {
        for (int i = 0; i < rpt.groups.length; i++)
        {
            Group group = rpt.groups[i];

            if (group.field != null && (group.field.valueType == 9 || group.field.valueType == 15))
            {
                group.createGroupNameField((FieldElement) null);
            }
        }
    }

    /**
     * Converts color integer to a java color object.
     *
     * @param ccColor The color
     * @return the java color object
     */
    public static Color toJavaColor(int ccColor)
    {
        if (ColorUtil.getFlags(ccColor) == 0)
        {
            return null;
        }
        // swap the red and blue
        java.awt.Color c = new java.awt.Color(~ccColor & 0xFF000000 | (ccColor & 0xFF) << 16 | ccColor & 0xFF00 | (ccColor & 0xFF0000) >> 16, true);
        return c;
    }

    /**
     * Converts java color to a crystal color integer.
     *
     * @param c The color
     * @return the color integer
     */
    public static int toCcColor(Color c)
    {
        // no color
        if (c == null)
        {
            return -1;
        }
        int rgb = c.getRGB();
        // swap the red and blue
        return ~rgb & 0xFF000000 | ((rgb & 0xFF) << 16) + (rgb & 0xFF00) + ((rgb & 0xFF0000) >> 16);
    }
    /**
     * Returns the class loader used by the report engine.
     *
     * @return the class loader used by the report engine
     */
    public static ClassLoader getClassLoader()
    {
        return ReportEngine.getClassLoader();
    }

    /**
     * This listener is told, when some field was changed.
     */
    public static interface FieldsRefreshListener extends EventListener
    {
        /**
         * Tells, when some field was changed. The desription of the cause
         * and the reference to the field is contained.
         */
        public void refresh( RDC.FieldsRefreshEvent e );
    }
    /**
     * This listener is told, when some element is about to be removed from engine.
     */
    public static interface ElementRemoveListener
    {
        /**
         * Tells, when some Elementis going to be removed.
         */
        public void remove(Element el);
    }

    /**
     * Event that informs about an added, deleted or changed field.
     */
    public static class FieldsRefreshEvent
    {
        Field field;
        int cause;
        Engine engine;

        /**
         * The "field added" event.
         */
        public static final int ADD = 0;
        /**
         * The "field deleted" event.
         */
        public static final int DELETE = 1;
        /**
         * The "field changed" event.
         */
        public static final int UPDATE = 2;
        /**
         * The "update all fields" event.
         */
        public static final int UPDATE_ALL = 3;

        private static final String[] CAUSE_NAMES = {
                "ADD",
                "DEL",
                "UPD",
                "ALL"
            };

        /**
         * Constructs the Event with the engine, field and cause.
         */
        FieldsRefreshEvent( Engine engine, Field field, int cause )
        {
            this.engine = engine;
            this.cause = cause;
            this.field = field;
        }

        /**
         * Returns a reference on Engine where event has occured.
         */
        public Engine getEngine()
        {
            return engine;
        }

        /**
         * Returns a reference on Field that was removed or changed.
         */
        public Field getField()
        {
            return field;
        }

        /**
         * Returns a cause for event.
         */
        public int getCause()
        {
            return cause;
        }


        /**
         * Returns a parameter string of the event.
         *
         * @return    String  A string representation of the event
         */
        public String paramString()
        {
            return getClass().getName() + "[" + getField() + "," + CAUSE_NAMES[getCause()] + "]";
        }
    }

    /**
     * Listener that answers questions.
     */
    public interface MsgListener
    {
        /** The answer is not, but maybe later. */
        public final int CANCEL = 0;

        /** The answer is no. */
        public final int NO = 1;

        /** The answer is yes. */
        public final int YES = 2;

        /**
         * Sends a question to the listener.
         *
         * @param mess the question
         * @return the answer: 0 not answered, 1 no, 2 yes
         */
        public abstract int query(String mess);
    }
}
