/*
 * Loads a report engine from the XML report format by reading the character stream by hand instead
 * of through an XML library. parse pulls characters one at a time, readXmlTag separates the
 * declaration, comments and CDATA sections from element tags, and readElementTag turns each
 * element tag into a name plus a Properties map that parseElements dispatches by its numeric
 * symbol id from CoderXML.symbols. All handlers share mutable state: a stack of open tag names, an
 * object stack of the layout objects being filled, a stack of attribute contexts that decides
 * where Attribute and link tags are applied, and current report, group, area, section, element and
 * field pointers with running indices. Start tags create and push objects and end tags pop and
 * finish them, while an empty tag gets only the start call. Most problems are collected through
 * storeException into the engine's load exception list rather than thrown, and check and
 * linkSubreportsWhenFinish run only after the whole stream has been read.
 */
package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.IntStack;
import com.inet.lib.list.ObjectList;
import com.inet.report.beans.ErrorJavaBean;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfigurationXMLFileStore;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.list.ElementList;
import com.inet.report.list.FieldList;
import com.inet.report.util.ParserUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Main to handle the XML - File.
 */
final class ParserXML {

    // current working reader
    private BufferedReader in;

    /**
     * All read fields in the current report are listed here.
     */
    Fields fields;

    /**
     * The report to which the fields, groups and areapairs currently read belong.
     */
    ReportParser currentReport;

    /**
     * Reference to the parser of the main report
     */
    private ReportParser mainReport;

    /**
     * Current group when reading gheader/gfooter
     */
    private Group currentGroup;

    /**
     * Current area
     */
    private Area currentArea;

    /**
     * Current section
     */
    private Section currentSection;

    /**
     * Current element when creating a new element
     */
    private Element currentElement;

    /**
     * Current field or property which currently is read. Only one field at once is possible.
     */
    private Field currentField;

    /**
     * Current join while it reading
     */
    private Join currentJoin;

    /**
     * While reading an old style join the source table.
     */
    private String currentJoinSourceTable;

    /**
     * While reading an old style join the target table.
     */
    private String currentJoinTargetTable;

    /**
     * current context
     */
    private final IntStack currentAttributeContext = new IntStack();

    /**
     * Stack of the names of the currently open tags.
     */
    private Stack<String> stack = new Stack<String>();

    /**
     * is the current element empty
     */
    private boolean empty = false;

    /**
     * Stack to save the layout objects currently in work. For Example when we process a text-layout we put this to the
     * stack to get a reference for the Paragraph etc. which we currently in work.
     */
    private Stack<Object> objectStack = new Stack<Object>();

    /**
     * The summary fields of the crosstab currently read, in the order in which they are assigned to the cells.
     */
    private SummaryField[] sumFields;

    /**
     * Informations about a crosstab-cells and the format properties (used by CrossTabGridLineFormat).
     */
    private ObjectList gridLineStyle;

    /**
     * Informations about a crosstab-cells and the format properties (used by CrossTabGridLineFormat).
     */
    private IntList gridLineFormat;

    /**
     * The source columns of an old style join.
     */
    private String[] currentJoinColsSource;

    /**
     * The target columns of an old style join.
     */
    private String[] currentJoinColsTarget;

    /**
     * current tablename
     */
    private String currentTableName;

    /**
     * The table to where columns are added when parsing the tag column.
     */
    private TableSource currentTableSource;

    /**
     * The datasource to create a tablesource of.
     */
    private Datasource currentDatasource;

    /**
     * Configuration built for a data source configuration tag whose name is not yet known
     * globally; its property tags fill it, and its end tag hands it to currentDatasource and
     * clears this field again.
     */
    private DataSourceConfiguration currentDatasourceCongiguration;

    /**
     * The provider type for dynamic prompt
     */
    private String currentProviderType;

    /**
     * The sort type for static and query dynamic prompt value provider.
     */
    private int currentSortType;

    /**
     * The query text for query dynamic prompt value provider.
     */
    private String currentQuery;

    /**
     * The ref name for query dynamic prompt value provider.
     */
    private String currentRefName;

    /**
     * The values field for field dynamic prompt value provider.
     */
    private DatabaseField currentValuesField;

    /**
     * The descriptions field for field dynamic prompt value provider.
     */
    private DatabaseField currentDescriptionsField;

    /**
     * The cascading parent of current prompt.
     */
    private PromptField currentCascadingParent;

    /**
     * The current properties of a data-source-profile.
     */
    private Properties currentDatasourceProperties;

    /**
     * Major version of the XML file.
     */
    int majorVersionOfXMLFile;

    /**
     * Minor version of the XML file.
     */
    int minorversionOfXMLFile;

    // a collection of ints for all which reading isIterative
    private int groupIdx, sectionIdx;

    /**
     * paraIdx is the slot of the paragraph inside the current text element and partIdx the slot of
     * the part inside the current paragraph; parseTextElement resets paraIdx, parseParagraph
     * resets partIdx, and each matching end tag advances them.
     */
    private int paraIdx, partIdx;

    /**
     * fieldIdx counts the fields read in the current field list and is reset by every list tag;
     * inside a crosstab it is also the write position into sumFields. joinColsIdx is the write
     * position into the old-style join column arrays.
     */
    private int fieldIdx, joinColsIdx;

    /**
     * Running positions inside crosstab rows, columns and cells, subreport links, stored procedure
     * parameters and old chart groups; most chart-group handling checks chartGroupIdx <
     * chartGroupCount before touching a chart group.
     */
    private int colIdx, rowIdx, cellIdx, elementsCTIdx, subIdx, subrepLinkIdx, sprocIdx, sprocParamIdx, chartGroupCount,
            chartGroupIdx;

    /**
     * Position for the next prompt value description; it is reset to 0 whenever a descriptions tag
     * opens.
     */
    int promptValueDescIdx;

    /**
     * rangeIdx counts specified order ranges; qryIdx is the write position into the query change
     * strings array filled by attribute context 138.
     */
    private int rangeIdx, qryIdx;

    // temp data while reading columns
    private String alias = "";

    /**
     * Column names collected for the table alias of the current columns tag; sized from that tag's
     * count attribute and released when it closes.
     */
    private String[] cols;

    /**
     * Type codes parallel to cols; each is passed through ParserUtils.mapSeagateValueTypeToCC when
     * the columns tag closes.
     */
    private int[] types;

    /**
     * Number of names stored in cols so far. A type attribute is written to the slot before this
     * position, so every type attribute has to follow the name it belongs to.
     */
    private int colsIdx;

    /**
     * true, if it is a valid XML_File
     */
    private boolean valid;

    /**
     * the current level to use while skipping tags. The level is raised on every starttag. On end Tag it is lowered.
     */
    private int skipTagLevel;

    /**
     * are we currently searching for a specific end tag
     */
    private boolean skipTag;

    /**
     * When true, the end of a skip is not logged; copied from the quiet argument of skipTag.
     */
    private boolean skipQuiet;

    /**
     * the file from where we loaded the engine
     */
    private File reportFile;

    /**
     * while reading a property in the structs section, this buffer holds the data, in order to decode it when it is
     * complete
     */
    private byte[] puffer;

    /**
     * the key by which the struct entry must be stored in the engines struct map, as soon as it is decoded from the
     * puffer
     */
    private String pufferKey;

    /**
     * Should the old style joins elememts be skipped. Will be true when detecting a new style join.
     */
    private boolean skipOldJoin;

    /**
     * Get the parser of the main report.
     * 
     * @return the mainParser
     */
    ReportParser getMainParser() {
        return mainReport;
    }

    /**
     * Lets a caller choose the parser whose engine receives collected problems, because
     * storeException always reports through getMainParser.
     */
    void setMainParser( ReportParser mainParser ) {
        this.mainReport = mainParser;
    }

    /**
     * Load a report engine parsing a XML file.
     * 
     * @param file
     *            The the java.io.File file that is requested
     * @param threadName
     *            The name for the engine. May be null.
     * @return the engine for this file
     * @throws ReportException
     *             if loading fails. The reason contains detailed information
     */
    private Engine loadEngineImpl( File file, String threadName ) throws ReportException {
        BufferedReader reader = null;
        try {
            reportFile = file;
            // create a reader of the file including the encoding
            reader = new BufferedReader( new InputStreamReader( new FileInputStream( file ), "UTF8" ) );
            // Delegates to the static entry point, which builds its own parser instance for the
            // given reader.
            return loadEngine( file, reader, threadName );
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
            new Engine( threadName );
            // Any failure, including I/O and parse errors, is printed and rethrown wrapped as a
            // ReportException; the finally block still closes the reader in every case.
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        } finally {
            // Errors while closing are only printed, so they cannot replace the result or the
            // exception of the load itself.
            if( reader != null ) {
                try {
                    reader.close();
                } catch( IOException e ) {
                    BaseUtils.printStackTrace( e );
                }
            }
        }
    }

    /**
     * Load a report engine parsing a XML file. The file is only used to find dependent files.
     * 
     * @param file
     *            The the java.io.File file that is requested. This is only used to detect a path for load of other files
     *            if necessary.
     * @param reader
     *            The the java.io.BufferedReader for the report engine
     * @param threadName
     *            The name for the engine. May be null.
     * @return the engine for this file
     * @throws ReportException
     *             if loading fails. The reason contains detailed information
     */
    public static Engine loadEngine( File file, BufferedReader reader, String threadName ) throws ReportException {
        // No engine properties are passed, so loadEngineInternal calls initializeReferences on the
        // loaded engine instead of applying parameters, provided its RC status is 0.
        return loadEngineInternal( file, reader, null, threadName );
    }

    /**
     * This method executes the loading of the xml. It creates the engine and sets the correct location.
     * 
     * @param file
     *            The the java.io.File file that is requested. This is only used to detect a path for load of other files
     *            if necessary.
     * @param reader
     *            The the java.io.BufferedReader for the report engine
     * @param threadName
     *            The name for the engine. May be null.
     * @return the new engine instance
     * @throws IOException
     *             if an I/O error occurs
     * @throws ReportException
     *             if parsing fails
     */
    private Engine loadEngineImpl( File file, BufferedReader reader, String threadName ) throws IOException,
            ReportException {
        Engine engine;
        // An empty thread name is treated like null and the default Engine constructor is used.
        if( threadName != null && threadName.length() > 0 ) {
            engine = new Engine( threadName );
        } else {
            engine = new Engine();
        }

        // get the file and create the URL
        if( file == null ) {
            // no file that requested
            file = new File( "" );
        }

        // Set the location
        String location;
        // A null file has been replaced by new File(""), whose path is empty, so the report URL
        // then becomes just "file:". Absolute files use their absolute path and relative files
        // keep the path as given.
        if( file.isAbsolute() ) {
            location = file.getAbsolutePath();
        } else {
            location = file.getPath();
        }

        // create an URL out of the location
        try {
            engine.renderer.reportUrl = new URL( "file:" + location );
        } catch( Exception e ) {
            storeException( e );
        }

        // Parsing fills engine.renderer in place; the engine is returned even when the XML
        // contained recoverable problems, which remain in its load exception list.
        loadRenderer( reader, engine.renderer );
        return engine;
    }

    void loadRenderer( BufferedReader reader, RendererBase renderer ) throws IOException, ReportException {
        // collect the problems found while loading
        renderer.getEngine().loadExceptions = new ArrayList<Exception>();

        // mainReport has to be set before parsing starts, because storeException appends every
        // problem to the load exception list of the main parser's engine, which was just replaced
        // by an empty list.
        mainReport = new ReportParser( renderer );
        // currentReport stays null until the first report tag; parseReport uses this to tell the
        // main report from a subreport.
        currentReport = null;
        fields = null;

        // Every read helper of this parser pulls its characters from this reader.
        this.in = reader;

        // tell Engine that it can expect an XML file
        renderer.getEngine().setXml( true );

        // now parse
        parse( renderer );

        // check the file and register all internal stuff to the renderer
        check( renderer );
        // Subreport links are resolved only after check, when parseReport has finished every
        // report and its field lists.
        linkSubreportsWhenFinish();
    }

    /**
     * The last stage on loading an engine by a XML parser is to check the elements.
     * 
     * @param renderer
     *            The current renderer to check.
     * 
     * @throws ReportException
     *             if the checking fails, corrupted layout or something else is wrong
     */
    void check( RendererBase renderer ) throws ReportException {
        // check if loading successfully
        if( renderer == null ) {
            // A null renderer means nothing could be loaded at all.
            throw ReportExceptionFactory.createReportException( ErrorCode.InvalidRptRDC, "" );
        }

        // Collected problems are only logged here; they do not fail the load.
        if( renderer.getEngine().loadExceptions != null && renderer.getEngine().loadExceptions.size() > 0 ) {
            for( int i = 0; i < renderer.getEngine().loadExceptions.size(); i++ ) {
                BaseUtils.error( renderer.getEngine().loadExceptions.get( i ) );
            }
        }

        // The area pairs array is created by the report tag, so a null array means no report tag
        // was read.
        if( renderer.getAreaPairs() == null ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.InvalidRptRDC, renderer.reportUrl );
        }
        // Because && binds tighter than ||, this rejects any renderer with fewer than two area
        // pairs and the main report (id 0) with fewer than three. parseReport reads the page
        // header and footer of the main report from index 0, its report header and footer from
        // index 1 and the detail from the last pair. Example: a main report with count 2 fails
        // here, a subreport with count 2 passes.
        if( renderer.getAreaPairs().length < 2 || renderer.id == 0 && renderer.getAreaPairs().length < 3 ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.InvalidRptRDC, renderer.reportUrl );
        }

        // Charts are converted only for a layout that passed the checks above.
        renderer.convertCharts();
    }

    /**
     * The parse method. Supports the main - report as wel as sub reports.
     */
    private void parse( RendererBase engine )
            throws IOException, ReportException {
        try {
            // Characters outside tags are ignored; only '<' starts work, and each tag handler then
            // consumes the rest of its tag from the same reader before the loop continues.
            int ch = in.read();

            while( ch != -1 ) {
                if( ch == '<' ) {
                    readXmlTag( engine );
                }
                ch = in.read();
            }
            // Tags still open at the end of the stream mean the document was cut off; this is only
            // an error when the document's header was accepted.
            if( stack.size() > 0 && valid ) {
                throw new IOException( "Unexpected end of file" );
            }
        } catch( IOException e ) {
            // I/O failures are printed and rethrown unchanged.
            BaseUtils.printStackTrace( e );
            throw e;
        }
    }

    /**
     * Parse an external element from its xml.
     * 
     * @param reader
     *            the reader for reading the element properties
     * @param section
     *            the section the element belongs to
     * @throws Throwable
     *             if loading fails
     */
    void parseExternalElement( BufferedReader reader, Section section ) throws Throwable {
        // Reads a fragment for a single element into an existing section; such a fragment has no
        // XML declaration, so the versions are taken from the running engine and valid is set
        // directly.
        this.in = reader;
        majorVersionOfXMLFile = Engine.getMajorVersion();
        minorversionOfXMLFile = Engine.getMinorVersion();
        valid = true;
        currentSection = section;

        // The section's renderer serves as both main and current report, and importFieldLists
        // copies the renderer's existing fields into the parser's lists so link tags in the
        // fragment can resolve against them.
        mainReport = currentReport = new ReportParser( section.renderer );
        currentReport.importFieldLists();

        RendererBase renderer = currentReport.renderer;

        Engine engine = renderer.getEngine();

        fields = renderer.getFields();
        // Fresh lists for line and box elements and for pending group links, as parseReport
        // creates them for a whole report.
        fields.redLines = new ElementList();
        fields.linkGroupWhenFinish = new FieldList();
        if( !empty ) {
            // The parent area's group and then the section itself are pushed, so the element
            // handlers find a Section on top of objectStack just as they do inside a full report.
            objectStack.push( ((Area)section.getParent()).getGroup() );
        }
        if( !empty ) {
            objectStack.push( section );
        }
        // fetch errors with an own list
        ArrayList<Exception> loadExceptions = engine.loadExceptions = new ArrayList<Exception>();

        // now parse
        parse( renderer );

        // Unlike a full load, the first collected problem is thrown, so a faulty fragment fails as
        // a whole.
        if( loadExceptions.size() > 0 ) {
            throw loadExceptions.get( 0 );
        }
    }

    /**
     * called from parse. read the xml-tag
     */
    private void readXmlTag( RendererBase engine ) throws IOException, ReportException {
        // get Character to check if it is a tag
        char ch = (char)in.read();

        // The character after '<' picks the construct: '?' for the XML declaration, '!' for a
        // comment or a CDATA section, and anything else for an element start or end tag.
        switch( ch ) {
            case '?':
                readQuestionMarkTag();
                break;
            case '!':
                // Two more characters are read to tell "<!--" apart from other "<!" constructs;
                // for a CDATA section this consumes "[C", leaving "DATA[" in the stream for
                // getLine and getPuffer to skip.
                String tempString = new String( "<!" );
                ch = (char)in.read();
                tempString += ch;
                ch = (char)in.read();
                tempString += ch;
                if( tempString.equals( "<!--" ) ) {
                    readComment();
                } else {
                    // While tags are being skipped, no handler reads CDATA content.
                    if( !skipTag ) {
                        readCDATA();
                    }
                }
                break;
            default:
                // elements
                readElementTag( engine, ch );
        }
    }

    /**
     * reads the XML declaration and checks it
     */
    void readQuestionMarkTag() throws IOException {
        String tempString = new String( "<?" );
        char ch;

        do {
            ch = (char)in.read();
            tempString += ch;
        } while( ch != '\uffff' && ch != '>' );

        // check if the header is ok and pars the parameters
        if( tempString.startsWith( "<?xml" ) && tempString.endsWith( "?>" ) ) {
            // Only a declaration of the form <?xml ... ?> is inspected; substring(5) drops
            // "<?xml", and passing true as the end flag makes readXmlParameter strip the trailing
            // "?>" from the last attribute.
            Properties properties = new Properties();

            // get the part between
            readXmlParameter( tempString.substring( 5 ).trim(), properties, true );

            // Missing attributes take the defaults "yes", "1.0" and "UTF-8", so a declaration
            // without attributes is checked with those values.
            int standalone = CoderXML.symbols.get( getStringProperty( properties, "standalone", "yes" ) );
            int version = CoderXML.symbols.get( getStringProperty( properties, "version", "1.0" ) );
            int encoding = CoderXML.symbols.get( getStringProperty( properties, "encoding", "UTF-8" ) );

            // Only this exact combination of symbol ids marks the document as valid; otherwise
            // valid stays false for a full load and the first element tag fails with
            // MissingXmlHeader.
            if( standalone == 109 && version == 108 && encoding == 110 ) {
                valid = true;
            }
        }
    }

    /**
     * standard comment read
     */
    private void readComment() throws IOException {
        String tempString = new String( "" );
        int c;

        // Characters are consumed until the text read so far ends in "-->" or the stream ends; the
        // comment itself is discarded.
        do {
            c = in.read();
            tempString += (char)c;
        } while( c != -1 && !tempString.endsWith( "-->" ) );
    }

    /**
     * Reads the content of a CDATA section up to the closing "]]>". Carriage returns are dropped unless the current
     * object is a field.
     */
    private String getLine() {
        // Expects readXmlTag to have consumed "<![C", so the first five characters read are
        // "DATA[", which the returned substring drops together with the closing "]]>". Example:
        // for "<![CDATA[x]]>" the buffer holds "DATA[x]]>" and the result is "x".
        StringBuilder puffer = new StringBuilder();
        char ch;

        try {
            do {
                int read = in.read();
                if( read == -1 ) {
                    throw new IOException( "Unexpected end of file" );
                }
                // Formula and SQL text keeps its carriage returns when the current object is a
                // Field or nothing has been pushed; inside layout objects every '\r' is dropped,
                // so "\r\n" becomes "\n".
                if( objectStack.isEmpty() || objectStack.peek() instanceof Field ) {
                    puffer.append( (char)read );
                } else {
                    ch = (char)read;
                    if( ch != '\r' ) {
                        puffer.append( ch );
                    }
                }
            } while( puffer.length() < 3 || !puffer.substring( puffer.length() - 3 ).endsWith( "]]>" ) );
        } catch( Exception ex ) {
            // eof
            storeException( ex );
            // At the end of the stream the exception is collected and the text read so far is
            // returned without removing a trailer, so a cut-off section still yields its partial
            // content.
            return puffer.substring( 5 );
        }

        return puffer.substring( 5, puffer.length() - 3 );
    }

    /**
     * reads the next bytes and stores them as byte values in the puffer instance variable
     */
    private void getPuffer() throws IOException {
        // Decodes the CDATA content read for an Image tag: decimal byte values separated by
        // spaces, on one or more lines, written into the byte array that parseStructure sized from
        // its count attribute.
        StringBuilder puffer = new StringBuilder();
        char ch;
        int idx = 0;
        boolean end = false;
        // Skips "DATA[", which remains after readXmlTag consumed "<![C".
        for( int i = 0; i < 5; i++ ) {
            in.read();
        }
        do {
            puffer.setLength( 0 );
            ch = (char)in.read();
            // read up to hitting a new line
            while( ch != '\n' ) {
                // The end of the stream inside this section is an IOException here, unlike
                // getLine, which returns partial content.
                if( ch == '\uffff' ) {
                    throw new IOException( "Unexpected end of file" );
                }
                if( ch != '\r' ) {
                    puffer.append( ch );
                }
                // The closing "]]>" may sit on the same line as data; that line is then cut before
                // it and the outer loop ends after its tokens.
                if( ch == '>' && puffer.lastIndexOf( "]]>" ) >= 0 ) {
                    end = true;
                    break;
                }
                ch = (char)in.read();
            }
            String line;
            if( end ) {
                line = puffer.substring( 0, puffer.length() - 3 );
            } else {
                line = puffer.toString();
            }
            // cut the line into the token to interpret as numbers
            // each byte separated by a space
            StringTokenizer tokenizer = new StringTokenizer( line, " " );
            // Example: the line "12 -7 0" stores the bytes 12, -7 and 0 at consecutive positions;
            // idx continues across lines, so several lines fill one array.
            while( tokenizer.hasMoreTokens() ) {
                String value = tokenizer.nextToken();
                // A token that is not a byte value, such as "300", and a token beyond the declared
                // count are collected as problems and skipped without advancing idx.
                try {
                    this.puffer[idx] = Byte.valueOf( value ).byteValue();
                    idx++;
                } catch( Exception e ) {
                    storeException( e );
                }
            }
        } while( !end );
    }

    /**
     * read all valued in the next rows
     */
    private void readCDATA() throws IOException {
        // The innermost open tag name, compared without regard to case, decides where the CDATA
        // text goes; CDATA under any other tag is not read here.
        String name = stack.peek();
        if( name.equalsIgnoreCase( "Field" ) ) {
            String result = getLine();

            // A field's CDATA is its expression: for a formula field, query names in the text are
            // rewritten through the query mapping of the current report's tables before it is set
            // and resetReferences is called; for an SQL field the text is stored as is.
            switch( currentField.getType() ) {
                case 13: // formula field
                    ((FormulaField)currentField).setFormula( Parser7.replaceQueryNames( result,
                            currentReport.renderer.getDbTables().getQueryMapping() ) );
                    ((FormulaField)currentField).resetReferences();
                    break;
                case 17: // SQL field
                    ((SQLField)currentField).expression = result;
                    break;
                default:
                    break;
            }
        } else if( name.equalsIgnoreCase( "Element" ) ) {
            // Text content is written into the part at paraIdx and partIdx of the current text
            // element, the slot that the currently open part occupies.
            switch( currentElement.type ) {
                case 35: { // text
                    String result = getLine();
                    ((Text)currentElement).elements[paraIdx].elements[partIdx].text = result;
                    break;
                }
                default:
                    break;
            }
        } else if( name.equalsIgnoreCase( "Image" ) ) {
            // Image content is byte data, decoded into puffer instead of being returned as text.
            getPuffer();
        } else if( name.equalsIgnoreCase( "PromptValue" ) ) {
            // the value of the prompt
            try {
                String result = getLine();
                // The value text is handed to the engine through setPrompt for the current prompt
                // field; a failure is collected instead of thrown.
                currentReport.renderer.getEngine().setPrompt( (PromptField)currentField, result );
            } catch( Exception e ) {
                storeException( e );
            }
        } else if( name.equalsIgnoreCase( "DefaultPromptValues" ) ) {
            // the default values of the prompt
            try {
                PromptField currentPrompt = (PromptField)currentField;
                String result = getLine();
                // The CDATA holds an expression that is evaluated without type check; an array
                // result gives one default value per entry, any other result a single default
                // value. Each value gets the prompt's value type and no description.
                Object parsedValue = currentReport.renderer.getFormula().parseCmpEvalNoTypeCheck( result, false,
                        null, null );
                Object[] values;
                if( parsedValue instanceof Object[] ) {
                    values = (Object[])parsedValue;
                } else {
                    values = new Object[] { parsedValue };
                }
                DefaultValue[] defaultValues = new DefaultValue[values.length];
                for( int i = 0; i < defaultValues.length; i++ ) {
                    defaultValues[i] = new DefaultValue( values[i], null, currentPrompt.getValueType() );
                }
                currentPrompt.setDefaultValues( defaultValues );
            } catch( Exception e ) {
                storeException( e );
            }
        } else if( name.equalsIgnoreCase( "Database" ) ) {
            // A database CDATA without a table source read before creates one named "Query" with
            // the alias "Query" to hold the SQL text.
            if( currentTableSource == null ) {
                currentTableSource = currentReport.renderer.getDbTables().createTableSource( "Query", "Query" );
            }
            String result = getLine();
            currentTableSource.setSql( result );
        } else if( name.equalsIgnoreCase( "Sql" ) ) {
            // Unlike the database case, this requires currentTableSource to have been set by an
            // earlier tag of the same report.
            String result = getLine();
            currentTableSource.setSql( result );
        } else if( name.equalsIgnoreCase( "PropertyFormula" ) ) {
            String result = getLine();
            // The value type read from the tag's attributes is saved and restored around
            // setFormula, so that type is what remains after the formula is set.
            int type = ((FormulaField)currentField).valueType;
            ((FormulaField)currentField).setFormula( Parser7.replaceQueryNames( result,
                    currentReport.renderer.getDbTables().getQueryMapping() ) );
            ((FormulaField)currentField).valueType = type;
        }
    }

    /**
     * read element
     */
    private void readElementTag( RendererBase engine, char ch )
            throws IOException, ReportException {
        // Any element tag before an accepted XML declaration fails with MissingXmlHeader.
        if( valid ) {
            // save first c
            StringBuilder puffer = new StringBuilder().append( ch );
            int read;
            // The tag is read up to the first '>', so a literal '>' inside an attribute value has
            // to be written as an entity, which decodeXML turns back into '>'.
            do {
                read = in.read();

                if( read == -1 ) {
                    throw new IOException( Msg.getMsg( "MissingXmlHeader" ) );
                }

                puffer.append( (char)read );
            } while( read != '>' );

            // A tag ending in "/>" is empty: its handler runs only once with end false and no end
            // call follows, which is why handlers push onto the stacks only when empty is false.
            empty = puffer.charAt( puffer.length() - 2 ) == '/';

            // cut endelement
            int len = minIdx( puffer.indexOf( " " ), puffer.indexOf( "\t" ) );
            // The name ends at the first space or tab; a tag without attributes has its name run
            // to just before '>'. Example: "/Field>" gives len 6 and the name "/Field".
            if( len < 0 ) {
                len = puffer.length() - 1;
            }
            // element name
            String elementName = getElementName( puffer.substring( 0, len ) );
            // properties
            Properties properties = new Properties();

            // get the part between
            readXmlParameter( puffer.substring( len ), properties, empty );

            // parse the element
            parseElements( elementName, properties );
        } else {
            throw new IOException( Msg.getMsg( "MissingXmlHeader" ) );
        }
    }

    /**
     * skip the following xml tags until this end tag occurs.
     * 
     * @param endTag
     *            the tag, that ends skipping
     * @param quiet
     *            if skipping is unexpectet and should not be reported
     */
    private void skipTag( String endTag, boolean quiet ) {
        // An empty tag has no content to skip and no end tag to wait for, so nothing changes for
        // it.
        if( !empty ) {
            if( !quiet ) {
                BaseUtils.info( "Try to skip unknown tag " + endTag + "." );
            }
            // Level 1 stands for the tag itself; parseElements raises the level on every nested
            // start tag and lowers it on every end tag, and skipping stops when it reaches 0.
            // Example: skipping <A><B></B></A> goes 1, 2, 1 and ends at 0 with </A>.
            skipTag = true;
            skipQuiet = quiet;
            skipTagLevel = 1;
        }
    }

    /**
     * Parser to get the content of the current element and put it to a suitable place.
     */
    private void parseElements( String elementName, Properties properties ) throws ReportException {
        String nameInternal = null;
        boolean end = false;

        // End tags arrive with a leading '/', which is stripped so start and end tags map to the
        // same symbol id.
        if( elementName.startsWith( "/" ) ) {
            end = true;
            elementName = elementName.substring( 1 );
        }

        // Only non-empty start tags are pushed; end tags pop and are compared with the popped
        // name, and a mismatch is collected while parsing continues.
        if( !end && !empty ) {
            // start of a tag
            stack.push( elementName );
        } else if( end && !empty ) {
            // End of a tag
            nameInternal = stack.pop();
            if( !nameInternal.equals( elementName ) ) {
                storeException( "parseError: Tag " + nameInternal + " has no/wrong closing tag:" + elementName );
            }
        }

        // A result of -1 is treated below as an unknown tag.
        int xmlId = CoderXML.symbols.get( elementName );

        // The tag-name stack is updated before this check, so it stays balanced while tags are
        // skipped; no handler runs until the tag that started the skip has closed.
        if( skipTag ) {
            if( !empty ) {
                if( end ) {
                    // decrease skip tag level
                    skipTagLevel--;
                    if( skipTagLevel == 0 ) {
                        // stop skipping
                        skipTag = false;
                        if( !skipQuiet ) {
                            BaseUtils.info( "Skipped until " + elementName );
                            skipQuiet = false;
                        }
                    }
                } else {
                    // increase skip tag level, to react on multiple endtags
                    skipTagLevel++;
                }
            }
            return;
        }

        // some tags carry their real kind in the type attribute
        switch( xmlId ) {
            // For these ids the handler is chosen by the type attribute, with a default name used
            // when the attribute is missing. Example: a tag whose name has id 23 and whose type
            // maps to 25 continues as 25, while parseAreaSection still receives the raw id 23 as
            // its type.
            case 23:
                xmlId = CoderXML.symbols.get( getStringProperty( properties, "type", "Area" ) );
                break;
            case 117:
                xmlId = CoderXML.symbols.get( getStringProperty( properties, "type", "AreaPair" ) );
                break;
            case 119:
                xmlId = CoderXML.symbols.get( getStringProperty( properties, "type", "Section" ) );
                break;
            case 120:
                xmlId = CoderXML.symbols.get( getStringProperty( properties, "type", "unknown" ) );
                // An unknown type on this tag inherits the type of the element on top of
                // objectStack.
                if( xmlId == -1 ) {
                    // use the type of the parent element
                    xmlId = ((Element)objectStack.peek()).type;
                }
                break;
            case 121:
                xmlId = CoderXML.symbols.get( getStringProperty( properties, "type", "Field" ) );
                break;
            default:
                break;
        }

        // Tags with unknown ids are skipped with all their content and a log message.
        if( xmlId == -1 ) {
            skipTag( elementName, false );
            return;
        }
        switch( xmlId ) {
            case 1:
                parseReport( properties, end );
                break;
            case 11:
                parseSumField( properties, end );
                break;
            case 12:
                parseGroupField( properties, end );
                break;
            case 13:
                parseFmField( properties, end );
                break;
            case 14:
                parseDbField( properties, end );
                break;
            case 15:
                parseSortField( properties, end );
                break;
            case 16:
                parsePromptField( properties, end );
                break;
            case 17:
                parseSqlField( properties, end );
                break;
            case 23:
            case 25:
            case 26:
            case 28:
            case 29:
            case 31:
            case 32:
            case 34:
            case 119:
                // The raw id of the tag name decides between area and section, and the remapped id
                // is passed as the area pair type.
                parseAreaSection( properties, CoderXML.symbols.get( elementName ), end, xmlId );
                break;
            case 24:
            case 27:
            case 30:
            case 33:
            case 117:
                // The remapped id becomes the area pair type of the group.
                parseGroup( properties, end, xmlId );
                break;
            case 35:
                parseTextElement( properties, end );
                break;
            case 36:
                parseFieldElement( properties, end );
                break;
            case 37:
                parseLineElement( properties, end );
                break;
            case 38:
                parseBoxElement( properties, end );
                break;
            case 39:
                parseSubreportElement( properties, end );
                break;
            case 42:
                parseChartElement( properties, end );
                break;
            case 46:
                parseOleElement( properties, end );
                break;
            case 48:
                parseBlobFieldElement( properties, end );
                break;
            case 49:
                parseCrosstabElement( properties, end );
                break;
            case 50:
                parseCrosstabCell( properties, end );
                break;
            case 51:
                parseCrosstabRow( properties, end );
                break;
            case 52:
                parseCrosstabColumn( properties, end );
                break;
            case 58:
                parseParagraph( properties, end );
                break;
            case 59:
                parseTextPart( properties, end );
                break;
            case 60:
                parseFieldPart( properties, end );
                break;
            case 68:
                parseJavaBean( properties, end );
                break;
            case 116:
                if( !end ) {
                    // An attribute tag carries one name/value pair, applied to the target chosen
                    // by the innermost attribute context.
                    readXmlAttribute( properties );
                }
                break;
            case 121:
                // When a generic field tag closes, a sort field on top of objectStack is closed
                // through parseSortField. A summary field whose name repeats another one in the
                // summary list is removed when equals reports both as the same, and otherwise
                // renamed with getUniqueName.
                if( end ) {
                    if( !objectStack.isEmpty() ) {
                        if( objectStack.peek() instanceof SortField ) {
                            parseSortField( properties, end );
                        }
                    }
                    if( currentField instanceof SummaryField ) {
                        // search for fields with the same name, in order to
                        // get a new unique name out of them.
                        for( int i = 0; i < currentReport.sumFieldList.size(); i++ ) {
                            Field field = currentReport.sumFieldList.elementAt( i );
                            if( field != currentField && field.getName().equals( currentField.getName() ) ) {
                                if( field.equals( currentField ) ) {
                                    // when the currentFild has the same
                                    // properties, then remove it from the list
                                    currentReport.sumFieldList.removeElement( currentField );
                                } else {
                                    ((SummaryField)currentField).setName( ((SummaryField)currentField).getUniqueName() );
                                }
                            }
                        }
                    }
                    // currentField is cleared after the field tag closes, so later attributes no
                    // longer reach the field.
                    currentField = null;
                }
                break;
            case 122: {
                // Message tags are sorted by level: fatal, error and unrecognised levels are
                // collected as problems, while warn and info are only logged.
                String message = getStringProperty( properties, "message", "" );
                String level = getStringProperty( properties, "level", "fatal" );
                if( "fatal".equals( level ) ) {
                    storeException( level + ": " + message );
                } else if( "error".equals( level ) ) {
                    storeException( level + ": " + message );
                } else if( "warn".equals( level ) ) {
                    BaseUtils.warning( level + ": " + message );
                } else if( "info".equals( level ) ) {
                    BaseUtils.info( level + ": " + message );
                } else if( "debug".equals( level ) && BaseUtils.isDebug() ) {
                    BaseUtils.debug( level + ": " + message );
                } else {
                    storeException( level + ": " + message );
                }
                break;
            }
            case 123: { // property formula
                if( !end ) {
                    // A property formula is created, filled from the tag's attributes and made
                    // current; context -1 sends the attributes inside it to readFieldProps through
                    // the field fallback of readXmlAttribute.
                    FormulaField formula = new FormulaField( currentReport.renderer );
                    formula.parsePropertyFormula( properties, this );
                    if( !empty ) {
                        objectStack.push( formula );
                    }
                    currentAttributeContext.push( -1 );
                    currentField = formula;
                } else {
                    FormulaField formula = (FormulaField)currentField;
                    formula.formulaType = 3;
                    currentAttributeContext.pop();
                    currentField = (Field)objectStack.pop();
                    // The finished formula is attached to the current old-chart group while chart
                    // groups remain; otherwise to the object now on top of objectStack, which also
                    // becomes referencedByProperty when it is a ReportComponent; with an empty
                    // stack only the current element is recorded as the referencing component.
                    if( currentElement instanceof OldChart && chartGroupIdx < chartGroupCount ) {
                        formula.addToElementOrGroup( ((OldChart)currentElement).getGroup( chartGroupIdx ) );
                        formula.referencedByProperty = currentElement;
                    } else if( objectStack.size() > 0 ) {
                        formula.addToElementOrGroup( objectStack.peek() );
                        if( objectStack.peek() instanceof ReportComponent ) {
                            formula.referencedByProperty = (ReportComponent)objectStack.peek();
                        }
                    } else {
                        formula.referencedByProperty = currentElement;
                    }
                }
                break;
            }
            case 124:
            case 125:
            case 126:
            case 127:
            case 133:
            case 134:
            case 139:
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
            case 507:
            case 508:
            case 509:
            case 510:
            case 511:
            case 512:
            case 513:
            case 514:
            case 515:
            case 519:
            case 520:
                // property groups: the attributes are read in this context
                if( !end ) {
                    // Property group tags only switch the context, so the attribute tags inside
                    // are read by the matching read method of the object on top of objectStack, or
                    // by a parser-held list for the grid line contexts.
                    currentAttributeContext.push( xmlId );
                } else {
                    currentAttributeContext.pop();
                }
                break;
            case 128:
                if( !end ) {
                    currentAttributeContext.push( xmlId );
                } else {
                    currentAttributeContext.pop();
                    // When the grid line block closes, the style list is consumed three entries at
                    // a time: a Boolean row flag, a width and an index into the format list, which
                    // holds style and color pairs. Example: style entries (true, 5, 1) give width
                    // max(5, 10) = 10, the style at format index 2 and the color at format index
                    // 3; a column line gets style 0.
                    if( currentElement instanceof CrossTab && gridLineStyle != null && gridLineFormat != null ) {
                        CrossTab ct = (CrossTab)currentElement;
                        for( int i = 0; i < gridLineStyle.size(); ) {
                            CrossTabGridLineFormat format = new CrossTabGridLineFormat();
                            boolean rowLine = ((Boolean)gridLineStyle.elementAt( i++ )).booleanValue();
                            format.width = Math.max( ((Integer)gridLineStyle.elementAt( i++ )).intValue(), 10 );
                            int idx = ((Integer)gridLineStyle.elementAt( i++ )).intValue();
                            format.style = rowLine ? gridLineFormat.elementAt( idx * 2 ) : 0;
                            format.color = gridLineFormat.elementAt( idx * 2 + 1 );
                            ct.addGridLineFormat( format );
                        }
                    }
                    // Both lists are dropped so the next crosstab starts without them.
                    gridLineStyle = null;
                    gridLineFormat = null;
                }
                break;
            case 129: {
                if( !end ) {
                    // A format block starts a new list, filled by
                    // CrossTabGridLineFormat.readFormat from the attributes in context 129.
                    currentAttributeContext.push( 129 );
                    // new format
                    gridLineFormat = new IntList();
                } else {
                    currentAttributeContext.pop();
                }
                break;
            }
            case 130: {
                if( !end ) {
                    // A style block starts a new list, filled by CrossTabGridLineFormat.readStyle
                    // from the attributes in context 130.
                    currentAttributeContext.push( 130 );
                    // new list
                    gridLineStyle = new ObjectList();
                } else {
                    currentAttributeContext.pop();
                }
                break;
            }
            case 140:
                if( !end ) {
                    // Sizes the chart's source array from the count attribute; summary fields
                    // inside are placed into it by getNextFreePosition.
                    fieldIdx = 0;
                    currentAttributeContext.push( -1 );
                    ((OldChart)currentElement).setSources( new SummaryField[getIntegerProperty( properties, "count",
                            0 )] );
                } else {
                    currentAttributeContext.pop();
                }
                break;
            // These field list tags only reset fieldIdx, which counts the fields read in the list.
            case 141:
                if( !end ) {
                    fieldIdx = 0;
                }
                break;
            case 142:
                if( !end ) {
                    fieldIdx = 0;
                }
                break;
            case 143:
                if( !end ) {
                    fieldIdx = 0;
                } else {
                    // The formula list becomes the renderer's array when its list tag closes,
                    // because finishReport does not copy formula fields.
                    currentReport.renderer.fmFields = new FormulaField[currentReport.fmFieldList.size()];
                    currentReport.fmFieldList.toArray( currentReport.renderer.fmFields );
                }
                break;
            case 144:
                if( !end ) {
                    // SQL fields the renderer already holds are put into the list ahead of the
                    // fields read now, so finishReport keeps them.
                    fieldIdx = 0;
                    // keep the SQL fields already known to the renderer
                    if( currentReport.renderer.sqlFields != null && currentReport.renderer.sqlFields.length > 0 ) {
                        currentReport.sqlFieldList.addAll( currentReport.renderer.sqlFields );
                    }
                }
                break;
            case 145:
                if( !end ) {
                    fieldIdx = 0;
                } else {
                    // Prompts are copied to the renderer here, since finishReport does not copy
                    // them either.
                    currentReport.renderer.setPrompts( new PromptField[currentReport.pmtFieldList.size()] );
                    currentReport.pmtFieldList.toArray( currentReport.renderer.getPrompts() );
                }
                break;
            case 146:
                if( !end ) {
                    fieldIdx = 0;
                }
                break;
            case 147:
                if( !end ) {
                    fieldIdx = 0;
                    // Inside a crosstab, where objectStack is not empty, the count sizes
                    // sumFields, which parseSumField fills in order and parseFieldElement hands
                    // out to cell field elements; at report level the renderer's existing summary
                    // fields are kept in the list instead.
                    if( objectStack.size() > 0 ) {
                        // summary fields of a crosstab
                        sumFields = new SummaryField[getIntegerProperty( properties, "count", 0 )];
                    } else if( currentReport.renderer.summaryFields != null
                            && currentReport.renderer.summaryFields.length > 0 ) {
                        currentReport.sumFieldList.addAll( currentReport.renderer.summaryFields );
                    }
                }
                break;
            case 148:
                if( !end ) {
                    fieldIdx = 0;
                    // Sort fields the renderer already holds are kept ahead of the new ones.
                    if( currentReport.renderer.sorts != null && currentReport.renderer.sorts.length > 0 ) {
                        currentReport.sortFieldList.addAll( currentReport.renderer.sorts );
                    }
                }
                break;
            case 150:
                if( !end ) {
                    // The database tag is read by DatabaseTables.load, which receives this file's
                    // version numbers.
                    currentReport.renderer.getDbTables().load( properties, this, majorVersionOfXMLFile,
                            minorversionOfXMLFile );
                }
                break;
            case 151:
                if( !end ) {
                    currentAttributeContext.push( -1 );
                    // Remembered for the table source created when an attribute with id 194
                    // follows inside this tag.
                    currentTableName = getStringProperty( properties, "name", "" );
                } else {
                    currentAttributeContext.pop();
                }
                break;
            // Old-style join tags are skipped once a new-style join has been seen; since the first
            // new-style join also clears the joins read so far, the two formats never mix in one
            // report.
            case 152: {
                // old style join
                if( skipOldJoin ) {
                    skipTag( elementName, true );
                    break;
                }
                if( !end ) {
                    // Attributes inside an old-style join go to context 131 of readXmlAttribute.
                    currentAttributeContext.push( 131 );
                } else {
                    currentAttributeContext.pop();
                    currentJoin = null;
                }
                break;
            }
            case 153: {
                // columns of an old style join
                if( skipOldJoin ) {
                    skipTag( elementName, true );
                    break;
                }
                if( !end ) {
                    currentAttributeContext.push( 132 );
                    // The type attribute picks which column array the count sizes; context 132
                    // fills the arrays, and they are paired into conditions when the join type
                    // attribute arrives.
                    if( getStringProperty( properties, "type", "" ).equalsIgnoreCase( "to" ) ) {
                        currentJoinColsTarget = new String[getIntegerProperty( properties, "count", 0 )];
                    } else if( getStringProperty( properties, "type", "" ).equalsIgnoreCase( "from" ) ) {
                        currentJoinColsSource = new String[getIntegerProperty( properties, "count", 0 )];
                    }
                } else {
                    currentAttributeContext.pop();
                    // Resets the write position for the next column list.
                    joinColsIdx = 0;
                }
                break;
            }
            case 154: {
                if( !end ) {
                    // A link tag resolves a field reference and assigns it according to the
                    // current attribute context.
                    linkField( properties );
                }
                break;
            }
            case 157: {
                if( !end ) {
                    currentAttributeContext.push( 135 );
                    // The links array is sized from count and filled with one SubreportLink per
                    // link tag at subrepLinkIdx.
                    subrepLinkIdx = 0;
                    int size = getIntegerProperty( properties, "count", 0 );
                    ((Subreport)currentElement).links = new SubreportLink[size];
                } else {
                    currentAttributeContext.pop();
                }
                break;
            }
            case 158: {
                if( !end ) {
                    ((Subreport)currentElement).links[subrepLinkIdx] = new SubreportLink( (Subreport)currentElement );
                    ((Subreport)currentElement).links[subrepLinkIdx].setSubFieldId( null );
                } else {
                    // Advancing only at the end tag keeps the attributes and link tags inside one
                    // link pointed at its own slot.
                    subrepLinkIdx++;
                }
                break;
            }
            case 159:
                // Structure tags collect byte data that is decoded and stored when they close.
                parseStructure( properties, end );
                break;
            case 160:
                if( !end && ((PromptField)currentField).allowMultipleValues ) {
                    getIntegerProperty( properties, "count", 0 );
                }
                break;
            case 161:
                if( !end ) {
                    // A description count that differs from the number of default values is logged
                    // as a warning and replaced by that number. Example: count 3 with 2 default
                    // values gives an array of length 2.
                    int descCount = getIntegerProperty( properties, "count", 0 );
                    if( descCount > 0 ) {
                        int valueCount = ((PromptField)currentField).getDefaultValueCount();
                        if( descCount != valueCount ) {
                            BaseUtils.warning( "number of prompt descriptions (" + descCount + ") did not fit "
                                    + "the number of prompt values (" + valueCount + ") for prompt "
                                    + currentField.getName() + "!" );
                            descCount = valueCount; // to be able to safely set
                            // the descriptions
                        }
                        ((PromptField)currentField).setPromptValueDescriptions( new String[descCount] );
                    }
                    promptValueDescIdx = 0;
                }
                break;
            case 163:
                if( !end ) {
                    // Opens a column list for the table alias in name; attributes 170 and 172 fill
                    // cols and types while it is open.
                    colsIdx = 0;
                    alias = getStringProperty( properties, "name", "" );
                    cols = new String[getIntegerProperty( properties, "count", 0 )];
                    types = new int[cols.length];
                } else {
                    // column-elements complete
                    if( cols != null ) {
                        // At the end tag the columns are added to the table source of the alias,
                        // each type mapped on the way, and the temporary arrays are released.
                        // Example: count 2 with attributes name A, type x, name B, type y adds A
                        // with mapped x and B with mapped y.
                        currentTableSource = currentReport.renderer.getDbTables().getTablesource( alias );
                        for( int i = 0; i < cols.length; i++ ) {
                            types[i] = ParserUtils.mapSeagateValueTypeToCC( types[i] );
                            currentTableSource.addColumn( cols[i], types[i] );
                        }
                        // clean up temp data
                        cols = null;
                        types = null;
                    }
                }
                break;
            case 164: {
                if( !end ) {
                    // The name attribute has to be the URL of a query file; it is registered with
                    // the engine under the id and then read by readQuery. A failure is collected,
                    // and the context is pushed regardless so the pop at the end tag stays
                    // balanced.
                    int id = getIntegerProperty( properties, "id", 0 );
                    try {
                        URL sqlPath = new URL( getStringProperty( properties, "name", "" ) );
                        currentReport.renderer.getEngine().setQueryFile( sqlPath, id );
                        readQuery();
                    } catch( Exception e ) {
                        storeException( e );
                    }
                    currentAttributeContext.push( -1 );
                } else {
                    currentAttributeContext.pop();
                }
                break;
            }
            case 165: {
                if( !end ) {
                    // The specified order goes to the current old-chart group while chart groups
                    // remain, otherwise to the current group, and it receives the current report's
                    // renderer.
                    if( currentElement instanceof OldChart && chartGroupIdx < chartGroupCount ) {
                        ((OldChart)currentElement).getGroup( chartGroupIdx ).specifiedOrder = new SpecifiedOrder();
                        ((OldChart)currentElement).getGroup( chartGroupIdx ).specifiedOrder
                                .setReport( currentReport.renderer );
                    } else {
                        currentGroup.specifiedOrder = new SpecifiedOrder();
                        currentGroup.specifiedOrder.setReport( currentReport.renderer );
                    }
                    rangeIdx = 0;
                    currentAttributeContext.push( 136 );
                } else {
                    currentAttributeContext.pop();
                }
                break;
            }
            case 166: {
                if( !end ) {
                    // Each range tag passes its name and formula attributes to add of that order.
                    String min = getStringProperty( properties, "name", "" );
                    String max = getStringProperty( properties, "formula", "" );
                    if( currentElement instanceof OldChart ) {
                        ((OldChart)currentElement).getGroup( chartGroupIdx ).specifiedOrder.add( min, max );
                    } else {
                        currentGroup.specifiedOrder.add( min, max );
                    }
                    rangeIdx++;
                }
                break;
            }
            case 167: {
                if( !end ) {
                    // Sizes the stored procedure's parameter array when the current table source
                    // exists; context 137 is pushed only for a non-empty tag, because an empty tag
                    // gets no end call that could pop it.
                    int size = getIntegerProperty( properties, "count", 0 );
                    if( size > 0 && currentTableSource != null ) {
                        currentTableSource.setDefinedInputParameter( new String[size] );
                    }
                    if( !empty ) {
                        currentAttributeContext.push( 137 );
                    }
                } else {
                    currentAttributeContext.pop();
                    sprocIdx = 0;
                }
                break;
            }
            case 168: {
                if( end ) {
                    // Each parameter's end tag moves to the next parameter and resets the value
                    // counter, which context 137 uses to store one value per parameter.
                    sprocParamIdx = 0;
                    sprocIdx++;
                }
                break;
            }
            case 169: {
                if( !end ) {
                    currentAttributeContext.push( 138 );
                    // Each of the six low bits of mask sets the query change flag at the same
                    // position. Example: mask 5 (bits 0x0001 and 0x0004) sets flags 0 and 2. The
                    // count attribute then resizes the query change strings array that context 138
                    // fills.
                    int bitmask = getIntegerProperty( properties, "mask", 0x0000 );
                    if( (bitmask & 0x0001) > 0 ) {
                        currentReport.renderer.getDbTables().getQryChanges()[0] = true;
                    }
                    if( (bitmask & 0x0002) > 0 ) {
                        currentReport.renderer.getDbTables().getQryChanges()[1] = true;
                    }
                    if( (bitmask & 0x0004) > 0 ) {
                        currentReport.renderer.getDbTables().getQryChanges()[2] = true;
                    }
                    if( (bitmask & 0x0008) > 0 ) {
                        currentReport.renderer.getDbTables().getQryChanges()[3] = true;
                    }
                    if( (bitmask & 0x0010) > 0 ) {
                        currentReport.renderer.getDbTables().getQryChanges()[4] = true;
                    }
                    if( (bitmask & 0x0020) > 0 ) {
                        currentReport.renderer.getDbTables().getQryChanges()[5] = true;
                    }
                    currentReport.renderer.getDbTables().setQryChangeStrings(
                            new String[getIntegerProperty( properties, "count", 0 )] );
                } else {
                    currentAttributeContext.pop();
                    qryIdx = 0;
                }
                break;
            }
            case 300: {
                // Remove all old join syntax if a new style join was detected
                if( !skipOldJoin ) {
                    // The first new-style join clears every join read so far and turns skipOldJoin
                    // on for the rest of the load.
                    skipOldJoin = true;
                    currentReport.renderer.getDbTables().getJoins().clear();
                }
                if( !end ) {
                    String toTableAlias = getStringProperty( properties, "to",
                            "" );
                    String fromTableAlias = getStringProperty( properties, "from",
                            "" );
                    String[] tableNames = currentReport.renderer.getDbTables()
                            .getSqlAliasNames();
                    boolean toTableFound = false;
                    boolean fromTableFound = false;
                    // Both aliases must be among the SQL alias names of the tables; otherwise the
                    // missing aliases are collected in a message and no join is created for this
                    // tag.
                    for( int i = 0; i < tableNames.length; i++ ) {
                        if( tableNames[i].equals( toTableAlias ) ) {
                            toTableFound = true;
                        }
                        if( tableNames[i].equals( fromTableAlias ) ) {
                            fromTableFound = true;
                        }
                    }
                    if( fromTableFound && toTableFound ) {
                        String joinType = getStringProperty( properties,
                                "type", "" );
                        currentJoin = new Join( currentReport.renderer,
                                DatabaseTables.getJoinType( joinType ),
                                fromTableAlias, toTableAlias );
                        currentReport.renderer.getDbTables().getJoins().addElement(
                                currentJoin );
                    } else {
                        String message = "";
                        if( !fromTableFound ) {
                            message += "table \"" + fromTableAlias + "\" ";
                        }
                        if( !fromTableFound && !toTableFound ) {
                            message += " and ";
                        }
                        if( !toTableFound ) {
                            message += "table \"" + toTableAlias + "\" ";
                        }
                        storeException( message + " not found. "
                                + "removing join between \"" + fromTableAlias
                                + "\" and \"" + toTableAlias + "\"" );
                    }

                } else {
                    currentJoin = null;
                }
                break;
            }
            case 301: {
                if( !end ) {
                    String joinToField = getStringProperty( properties,
                            "to", "" );
                    String joinFromField = getStringProperty( properties,
                            "from", "" );
                    String joinLinkCondition = getStringProperty(
                            properties, "type", "" );
                    // Condition tags without a current join are dropped.
                    if( currentJoin != null ) {
                        currentJoin.addCondition( joinFromField, joinToField,
                                DatabaseTables.getJoinLinkType( joinLinkCondition ) );
                    }
                }
                break;
            }
            case 302: {
                if( !end ) {
                    // For a chart, only an existing group within chartGroupCount whose sort is 4
                    // gets an order by summary.
                    if( currentElement instanceof OldChart ) {
                        Group group = ((OldChart)currentElement).getGroup( chartGroupIdx );
                        // only groups sorted by summarized values get an order by summary
                        if( group != null && group.getSort() == 4
                                && chartGroupIdx < chartGroupCount ) {
                            group.setBySummaryOrder( new BySummaryOrder() );
                            group.bySummaryOrder.setRowSourceBase( currentReport.renderer.getDataProvider() );
                        }
                    } else {
                        currentGroup.setBySummaryOrder( new BySummaryOrder() );
                        currentGroup.bySummaryOrder.setRowSourceBase( currentReport.renderer.getDataProvider() );
                    }
                    currentAttributeContext.push( 302 );
                } else {
                    currentAttributeContext.pop();
                    // Each order-by-summary block of a chart belongs to one chart group, so
                    // chartGroupIdx advances here.
                    if( currentElement instanceof OldChart ) {
                        chartGroupIdx++;
                    }
                }
                break;
            }
            case 516: {
                if( !end ) {
                    // Context -1 sends the attributes inside this tag to the field fallback of
                    // readXmlAttribute.
                    currentAttributeContext.push( -1 );
                } else {
                    currentAttributeContext.pop();
                }
                break;
            }
            case 518:
                parseCrosstabDescriptionSection( properties, end );
                break;
            case 1000: {
                // A fatal level always aborts loading with a ReportException; error aborts unless
                // isDesigner() returns true; any other level is only collected as a problem.
                String level = getStringProperty( properties, "level", "Error" );
                String message = getStringProperty( properties, "message",
                        "Unknown error while executing report reader." );
                String text = level + ": " + message;
                if( !level.equals( "fatal" )
                        && (LicenseKeyChecker.getInstance().isDesigner() || !level.equals( "error" )) ) {
                    storeException( text );
                    break;
                }
                Object[] args = { text };
                ReportException e = ReportExceptionFactory.createReportException( ErrorCode.Parser_Misc_Warning, args );
                BaseUtils.printStackTrace( e );
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            }
            case 5000: {
                if( !end ) {
                    currentAttributeContext.push( 5000 );
                    // The connection values come from the tag's attributes. The password attribute
                    // is passed through BaseUtils.decrypt; a non-empty result marks the password
                    // as saved, and an empty result becomes null.
                    String dll = getStringProperty( properties, "dll", null );
                    String host = getStringProperty( properties, "host", null );
                    String schema = getStringProperty( properties, "schema", null );
                    String catalog = getStringProperty( properties, "catalog", null );
                    String user = getStringProperty( properties, "user", null );
                    String password = getStringProperty( properties, "password", null );
                    String url = getStringProperty( properties, "url", null );
                    //
                    // Decrypt password
                    //
                    password = BaseUtils.decrypt( password );
                    if( password != null && password.length() > 0 ) {
                        currentReport.renderer.getDbTables().setSavePasswordIntern( true );
                    } else {
                        password = null; // be sure to have null if the String was null or empty
                    }
                    // The new data source becomes the target of table source tags and of context
                    // 5000 attributes.
                    currentDatasource = currentReport.renderer.getDbTables().createDatasource( dll, host, schema,
                            catalog, user, password );
                    if( url != null && url.length() > 0 ) {
                        currentDatasource.setUrl( url );
                    }
                } else {
                    currentAttributeContext.pop();
                }
                break;
            }
            case 5001: {
                if( !end ) {
                    String name = getStringProperty( properties, "name", "" );
                    // Names are compared in XML-encoded form. An unknown name starts a local
                    // configuration that property tags fill; a known name is only referenced from
                    // the data source.
                    name = DataSourceConfigurationXMLFileStore.xmlEncode( name );
                    if( !DataSourceConfigurationManager.exists( name ) ) {
                        currentDatasourceCongiguration = new DataSourceConfiguration( name );
                    } else {
                        currentDatasource.setDataSourceConfigurationName( name ); // use the same global name
                    }
                } else {
                    // The collected configuration is attached to the data source when its tag
                    // closes.
                    if( currentDatasourceCongiguration != null ) {
                        currentDatasource.setDataSourceConfiguration( currentDatasourceCongiguration );
                        currentDatasourceCongiguration = null;
                    }
                }
                break;
            }
            case 5003: {
                // Property tags outside a new configuration are ignored; keys and values are
                // XML-decoded, and a value named password is then decrypted.
                if( currentDatasourceCongiguration != null ) {
                    String key = getStringProperty( properties, "name", "" );
                    String value = getStringProperty( properties, "value", "" );
                    key = DataSourceConfigurationXMLFileStore.xmlDecode( key );
                    value = DataSourceConfigurationXMLFileStore.xmlDecode( value );
                    if( key.equals( "password" ) ) {
                        value = BaseUtils.decrypt( value );
                    }
                    currentDatasourceCongiguration.addProperty( key, value );
                }
                break;
            }
            case 5100: {
                if( !end ) {
                    String alias = getStringProperty( properties, "alias", "" );
                    String dbAlias = getStringProperty( properties, "databaseIdentifier", "" );
                    // Creates the table source on the current data source without alias checking;
                    // the column tags that follow add their columns to it.
                    currentTableSource = currentDatasource.createTableSourceWithoutAliasChecking( dbAlias, alias );
                }
                break;
            }
            case 5110: {
                if( !end ) {
                    String columnName = getStringProperty( properties, "name", "" );
                    int type = getIntegerProperty( properties, "type", 0 );
                    String description = getStringProperty( properties, "description", "" );
                    // Column types pass through the same mapping as in the older columns format,
                    // and the description is kept.
                    currentTableSource.addColumn( columnName, ParserUtils.mapSeagateValueTypeToCC( type ), description );
                }
                break;
            }
            // The extended chart reads its own properties directly from the reader; the name
            // pushed for this tag is then popped here, because no end call for it follows.
            case 5601:
                // handled by the chart directly from the xml data
                if( currentElement instanceof Chart2 ) {
                    ((Chart2)currentElement).readProperties( in, this );
                    // use close tag
                    stack.pop();
                }
                break;
            case 7702: {
                if( !end ) {
                    // Default value tags are added in document order. For value type 14 the value
                    // is read by createBinaryDefaultValue, for any other type it is evaluated as a
                    // formula of the prompt's value type; a failing value is collected and
                    // skipped.
                    String value = getStringProperty( properties, "value", "" );
                    String desc = getStringProperty( properties, "description", "" );
                    try {
                        DefaultValue dv;
                        if( currentField.getValueType() == 14 ) {
                            dv = DefaultValue.createBinaryDefaultValue( value, desc );
                        } else {
                            dv = DefaultValue.createDefaultValueFromFormula( value, desc, currentField.getValueType(),
                                    currentReport.renderer.getEngine() );
                        }
                        // the default value will be added in the order of the nodes in the xml
                        ((PromptField)currentField).addDefaultValue( dv );
                    } catch( Exception exc ) {
                        storeException( exc );
                    }
                }
                break;
            }
            case 23047: {
                if( !end ) {
                    // Attributes inside this block are collected into currentDatasourceProperties
                    // by context 23047.
                    currentAttributeContext.push( 23047 );
                } else {
                    // try to resolve an existing data source from properties
                    String dll = getStringProperty( currentDatasourceProperties, "dll", "" );
                    // At the end, any existing data source whose configuration name, host, schema,
                    // catalog, user, password and URL all equal the collected values becomes
                    // current; missing values compare as empty strings. The loop does not stop at
                    // a match, so the last matching data source wins.
                    String host = getStringProperty( currentDatasourceProperties, "host", "" );
                    String schema = getStringProperty( currentDatasourceProperties, "schema", "" );
                    String catalog = getStringProperty( currentDatasourceProperties, "catalog", "" );
                    String user = getStringProperty( currentDatasourceProperties, "user", "" );
                    String password = getStringProperty( currentDatasourceProperties, "password", "" );
                    String url = getStringProperty( currentDatasourceProperties, "url", "" );
                    DatabaseTables tables = currentReport.renderer.getDbTables();
                    for( int i = 0; i < tables.getDatasourceCount(); i++ ) {
                        Datasource datasource = tables.getDatasource( i );
                        if( !dll.equals( datasource.getDataSourceConfigurationName() ) ) {
                            continue;
                        }
                        if( !host.equals( datasource.getHost() ) ) {
                            continue;
                        }
                        if( !schema.equals( datasource.getSchema() ) ) {
                            continue;
                        }
                        if( !catalog.equals( datasource.getCatalog() ) ) {
                            continue;
                        }
                        if( !user.equals( datasource.getUsername() ) ) {
                            continue;
                        }
                        if( !password.equals( datasource.getPassword() ) ) {
                            continue;
                        }
                        if( !url.equals( datasource.getUrl() ) ) {
                            continue;
                        }
                        // equal
                        currentDatasource = datasource;
                    }
                    // we can always release the properties
                    currentDatasourceProperties = null;
                    currentAttributeContext.pop();
                }
                break;
            }
            case 23048: {
                if( !end ) {
                    // The provider type stored here decides at the end tag which provider is built
                    // from the values gathered by context 23048 and by the link tags inside.
                    String type = getStringProperty( properties, "type", "" );
                    currentAttributeContext.push( 23048 );
                    currentProviderType = type;
                } else {
                    try {
                        // field builds a FieldValueProvider, sql a QueryValueProvider on the
                        // selected data source with the reference name, and cascading a
                        // CascadingValueProvider whose source is the parent prompt's own provider;
                        // any other type sets no provider. Failures are collected.
                        if( currentProviderType.equals( "field" ) ) {
                            FieldValueProvider provider = new FieldValueProvider( currentValuesField,
                                    currentDescriptionsField, currentSortType );
                            ((PromptField)currentField).setDefaultValueProvider( provider );
                        } else if( currentProviderType.equals( "sql" ) ) {
                            QueryValueProvider provider = new QueryValueProvider( currentQuery, currentDatasource );
                            provider.setFieldRefName( currentRefName );
                            ((PromptField)currentField).setDefaultValueProvider( provider );
                        } else if( currentProviderType.equals( "cascading" ) ) {
                            CascadingValueProvider provider = new CascadingValueProvider( currentCascadingParent,
                                    (CascadingSource)currentCascadingParent.getDefaultValueProvider(),
                                    currentValuesField, currentDescriptionsField, currentSortType );
                            ((PromptField)currentField).setDefaultValueProvider( provider );
                        }
                    } catch( Exception exc ) {
                        storeException( exc );
                    }
                    // The gathered type, sort type, query, fields, cascading parent and current
                    // data source are cleared so they do not carry over into the next prompt.
                    resetDefaultValueProviderAttributes();
                    currentAttributeContext.pop();
                }
                break;
            }
            case 100271:
                // Sets how many chart groups follow and restarts at the first one; chart-group
                // handling compares chartGroupIdx with this count.
                chartGroupCount = getIntegerProperty( properties, "count", 0 );
                chartGroupIdx = 0;
                break;
            case 100292:
                if( !end ) {
                    // The chart's format property object is pushed so nested tags find it on top
                    // of objectStack, and popped at the end tag.
                    currentAttributeContext.push( -1 );
                    OldChart.ChartFormatProperties format = ((OldChart)currentElement).getDataAxisFormatProperties();
                    objectStack.push( format );
                } else {
                    currentAttributeContext.pop();
                    objectStack.pop();
                }
                break;
            case 100293:
                if( !end ) {
                    currentAttributeContext.push( -1 );
                    OldChart.ChartFormatProperties format = ((OldChart)currentElement).getItemLabelFormatProperties();
                    objectStack.push( format );
                } else {
                    currentAttributeContext.pop();
                    objectStack.pop();
                }
                break;
            default:
                break;
        }
    }

    private void resetDefaultValueProviderAttributes() {
        currentProviderType = null;
        currentSortType = 0;
        currentQuery = null;
        currentValuesField = null;
        currentDescriptionsField = null;
        currentCascadingParent = null;
        currentDatasource = null;
    }

    /**
     * parse the struct tag and prepare for reading its data. The data is decoded when the end tag is reached.
     * 
     * @param properties
     *            the properties of the tag
     * @param end
     *            true if this is an end tag
     */
    private void parseStructure( Properties properties, boolean end ) {
        // Sizes puffer from the count attribute; getPuffer fills it when an Image CDATA section is
        // read inside.
        if( !end ) {
            // read the count of bytes that should be read
            puffer = new byte[getIntegerProperty( properties, "count", 0 )];
            pufferKey = getStringProperty( properties, "name", "" );
            // A key ending in "-1" is replaced by "embedding " followed by the renderer's next
            // structures id, so several embedded reports get distinct keys.
            if( pufferKey.endsWith( "-1" ) ) {
                // this is a report that is embedded in the parent report
                pufferKey = "embedding " + Section.nextStructuresId( currentReport.renderer );
            }
        } else {
            // decode the data
            currentReport.renderer.getStructures().put( pufferKey, DecoderFactory.getDecoder( puffer, 0, puffer.length ) );
            // The decoder has been stored under pufferKey, so this parser drops its own reference
            // to the bytes.
            puffer = null;
        }
    }

    //
    // Helper to report if a <Field defines an RSF or GSF field
    //
    boolean isRsf = false, isGsf = false;

    void parseFieldParams( Properties properties ) {
        // The id attribute becomes idForXMLParser, by which link tags find the field; ids -1 and
        // -2 set isRsf or isGsf, which parseFmField checks right after this call. Without an id
        // both flags are cleared.
        if( properties.containsKey( "id" ) ) {
            int id = getIntegerProperty( properties, "id", 0 );
            currentField.idForXMLParser = id;
            if( id == -1 ) {
                isRsf = true;
                isGsf = false;
            } else if( id == -2 ) {
                isRsf = false;
                isGsf = true;
            } else {
                isRsf = false;
                isGsf = false;
            }
        } else {
            isRsf = false;
            isGsf = false;
        }

        String name = getStringProperty( properties, "name", "" );
        // Group fields take no name from the tag. An empty name is stored as ""; a name that
        // setName rejects is stored directly and the error collected, so the field still loads.
        if( !(currentField instanceof GroupField) ) {
            if( name == null || name.length() == 0 ) {
                currentField.name = "";
            } else {
                try {
                    currentField.setName( name );
                } catch( ReportException ex ) {
                    currentField.name = name;
                    storeException( ex );
                } catch( IllegalArgumentException ex ) {
                    // keep the name so that the field can still be displayed
                    currentField.name = name;
                    storeException( ex );
                }
            }
        }

        // A missing valueType sends -1 through the mapping; a mapped result of 0 is stored as -1.
        currentField.valueType = ParserUtils.mapSeagateValueTypeToCC( getIntegerProperty( properties, "valueType",
                -1 ) );
        if( currentField.valueType == 0 ) { // no type
            currentField.valueType = -1;
        }
    }

    /**
     * parse the database field.
     */
    private void parseDbField( Properties properties, boolean end ) {
        if( !end ) {
            currentField = new DatabaseField( currentReport.renderer );
            parseFieldParams( properties );

            ++fieldIdx;
        } else {
            currentField = null;
        }
    }

    /**
     * parse the formula field.
     */
    private void parseFmField( Properties properties, boolean end ) {
        if( !end ) {
            currentField = new FormulaField( currentReport.renderer );
            parseFieldParams( properties );

            // The object on top of objectStack decides where the formula goes; with an empty stack
            // it is treated as a report-level formula.
            ReportComponent activeContainer = null;
            int activeContainerType = 0;
            if( objectStack.size() > 0 ) {
                activeContainer = (ReportComponent)objectStack.peek();
                activeContainerType = activeContainer.type;
            }
            // Inside a crosstab row or column the formula is not added to the report's formula
            // list, and saveToXML is turned off for it.
            if( activeContainerType == 52 || activeContainerType == 51 ) {
                // field of a crosstab row or column
                ((Element)activeContainer).field = currentField;
                if( currentField instanceof FormulaField ) {
                    ((FormulaField)currentField).saveToXML = false;
                }
            } else {
                // At report level, id -1 makes the formula the record selection formula named
                // "Record_Selection" and id -2 the group selection formula; neither goes into
                // fmFieldList or advances fieldIdx.
                if( isRsf ) {
                    currentField.name = "Record_Selection";
                    currentReport.renderer.setRecordSelectionFormula( (FormulaField)currentField );
                } else if( isGsf ) {
                    currentReport.renderer.setGroupSelection( (FormulaField)currentField );
                } else {
                    currentReport.fmFieldList.addElement( currentField );
                    ++fieldIdx;
                }
            }
        } else {
            currentField = null;
        }
    }

    /**
     * parse the SQL field.
     */
    private void parseSqlField( Properties properties, boolean end ) {
        if( !end ) {
            currentField = new SQLField( currentReport.renderer );
            parseFieldParams( properties );

            currentReport.sqlFieldList.addElement( currentField );
            ++fieldIdx;
        } else {
            currentField = null;
        }
    }

    /**
     * parse the sort field.
     */
    private void parseSortField( Properties properties, boolean end ) {
        if( !end ) {
            currentField = new SortField( currentReport.renderer );
            parseFieldParams( properties );

            currentReport.sortFieldList.addElement( currentField );
            ++fieldIdx;
            // Pushed so the attributes inside reach the sort field and the end tag can pop it
            // again.
            if( !empty ) {
                objectStack.push( currentField );
            }
        } else {
            // the sort field was pushed on the object stack
            objectStack.pop();
            currentField = null;
        }
    }

    /**
     * parse the prompt field.
     */
    private void parsePromptField( Properties properties, boolean end ) {
        if( !end ) {
            currentField = new PromptField( currentReport.renderer );
            parseFieldParams( properties );

            // Prompts are collected in pmtFieldList and copied to the renderer when the prompt
            // list tag closes.
            currentReport.pmtFieldList.addElement( currentField );
            ++fieldIdx;
        } else {
            currentField = null;
        }
    }

    /**
     * parse the group field.
     */
    private void parseGroupField( Properties properties, boolean end ) {
        if( !end ) {
            currentField = new GroupField( currentReport.renderer );
            parseFieldParams( properties );

            boolean addToGroupFieldList = true;
            // The top object is popped to look at the one below and pushed back afterwards. When
            // the object below is a crosstab row or column (types 51 or 52), the top is its field
            // element, which takes this group field with groupNumberType 1, and the field stays
            // out of the group field list.
            if( !objectStack.isEmpty() ) {
                // check if we should add the field as groupnumber
                Object peekExtern = objectStack.pop();
                if( !objectStack.isEmpty() ) {
                    Object peekIntern = objectStack.peek();
                    if( peekIntern instanceof Element ) {
                        final int type = ((Element)peekIntern).type;
                        if( type == 51 || type == 52 ) {
                            // set the field into the fieldElement
                            ((FieldElement)peekExtern).field = currentField;
                            ((FieldElement)peekExtern).field.groupNumberType = 1;
                            addToGroupFieldList = false;
                        }
                    }
                }
                objectStack.push( peekExtern );
            }
            if( addToGroupFieldList ) {
                currentReport.grFieldList.addElement( currentField );
                // A negative idForXMLParser is replaced by the running fieldIdx. Example: a group
                // field without a usable id read when fieldIdx is 2 gets idForXMLParser 2, so
                // links by id can still find it.
                if( currentField.idForXMLParser < 0 ) {
                    currentField.idForXMLParser = fieldIdx;
                }
                ++fieldIdx;
            }
        } else {
            currentField = null;
        }
    }

    /**
     * parse the summary field.
     */
    private void parseSumField( Properties properties, boolean end ) {
        if( !end ) {
            ReportComponent activeContainer = null;
            if( !objectStack.isEmpty() ) {
                activeContainer = (ReportComponent)objectStack.peek();
            }
            currentField = new SummaryField( currentReport.renderer );
            parseFieldParams( properties );

            // Chart summaries (element type 42), crosstab summaries (container type 49) and report
            // summaries get summary field types 3, 1 and 0 respectively.
            if( currentElement != null && currentElement.type == 42 ) {
                // summary field of a chart
                ((SummaryField)currentField).setSummaryFieldType( 3 );
                ((OldChart)currentElement).getSources()[getNextFreePosition( ((OldChart)currentElement).getSources() )] = (SummaryField)currentField;
            } else if( activeContainer != null && activeContainer.type == 49 ) {
                // summary field of a crosstab
                ((SummaryField)currentField).setSummaryFieldType( 1 );
                // sumFields must have been sized by the enclosing summary list tag; the order here
                // is the order in which cell field elements later take the summaries.
                sumFields[fieldIdx++] = (SummaryField)currentField;
            } else {
                ((SummaryField)currentField).setSummaryFieldType( 0 );
                currentReport.sumFieldList.addElement( currentField );
            }
        } else {
            currentField = null;
        }
    }

    private int getNextFreePosition( SummaryField[] array ) {
        // Returns the first null slot; when every slot is taken it returns the last index, so the
        // next source replaces the last one. Example: [a, null] gives 1, and [a, b] also gives 1.
        for( int i = 0; i < array.length; i++ ) {
            if( array[i] == null ) {
                return i;
            }
        }
        return array.length - 1;
    }

    /**
     * Parse the field part
     */
    private void parseFieldPart( Properties properties, boolean end ) {
        if( !end ) {
            // Creates the field part at paraIdx and partIdx of the current text element and marks
            // the text with dyn; the slot index advances only when the part's end tag arrives.
            Text currentText = (Text)currentElement;

            currentText.dyn = true;

            // init the field part and set the dimension
            currentText.elements[paraIdx].elements[partIdx] = new FieldPart( currentText.elements[paraIdx],
                    currentReport.renderer );
            ((FieldPart)currentText.elements[paraIdx].elements[partIdx]).initProperties();
            if( !empty ) {
                objectStack.push( ((FieldPart)currentText.elements[paraIdx].elements[partIdx]) );
            }

            // set the size
            readSizeAndPosition( (FieldPart)currentText.elements[paraIdx].elements[partIdx], properties );
        } else {
            // second index
            partIdx++;
            objectStack.pop();
        }
    }

    /**
     * Parse the text part.
     */
    private void parseTextPart( Properties properties, boolean end ) {
        // Creates the text part in the current slot; CDATA inside it is written into this same
        // slot by readCDATA before partIdx advances at the end tag.
        if( !end ) {
            Text currentText = (Text)currentElement;
            // init the text part and set the dimension
            currentText.elements[paraIdx].elements[partIdx] = new TextPart( currentText.elements[paraIdx],
                    currentReport.renderer );
            if( !empty ) {
                objectStack.push( currentText.elements[paraIdx].elements[partIdx] );
            }
            // set the size
            readSizeAndPosition( ((TextPart)currentText.elements[paraIdx].elements[partIdx]), properties );
        } else {
            // second index
            partIdx++;
            objectStack.pop();
        }
    }

    /**
     * parse the paragraph
     */
    private void parseParagraph( Properties properties, boolean end ) {
        if( !end ) {
            // The paragraph's parts array is sized from count and partIdx restarts at 0, so the
            // count has to cover every part tag inside. Example: count 3 expects parts in slots 0,
            // 1 and 2.
            Text currentText = (Text)currentElement;
            // initialize the paragraph
            currentText.elements[paraIdx] = new Paragraph( currentText );
            // Paragraphs take the current section as their parent section.
            currentText.elements[paraIdx].parentSection = currentSection;
            if( !empty ) {
                objectStack.push( currentText.elements[paraIdx] );
            }

            // get the count of the subelements and set the size
            currentText.elements[paraIdx].elements = new AbstractFontElement[getIntegerProperty( properties, "count",
                    0 )];
            readSizeAndPosition( currentText.elements[paraIdx], properties );
            partIdx = 0;
        } else {
            paraIdx++;
            objectStack.pop();
        }
    }

    /**
     * Parse the cross table cell.
     */
    private void parseCrosstabCell( Properties properties, boolean end ) {
        if( !end ) {
            // Requires the crosstab on top of objectStack; the cell is created by the crosstab,
            // gets its bounds from the tag, and elementsCTIdx restarts at 0 for the elements
            // inside it.
            CrossTab ct = (CrossTab)objectStack.peek();

            //
            // Initialize CrossTabCell
            //
            CrossTabCell cell = ct.addCrossTabCell();
            if( !empty ) {
                objectStack.push( cell );
            }

            // Set the size and position
            cell.setBounds( getIntegerProperty( properties, "x_position", 0 ), getIntegerProperty( properties,
                    "y_position", 0 ), getIntegerProperty( properties, "width", 0 ), getIntegerProperty( properties,
                    "height", 0 ) );

            elementsCTIdx = 0;
        } else {
            cellIdx++;
            objectStack.pop();
        }
    }

    /**
     * Parse the cross table column.
     */
    private void parseCrosstabColumn( Properties properties, boolean end ) {
        if( !end ) {
            // Requires the crosstab on top of objectStack; the column's bounds are read and then
            // set again through setBounds, and elementsCTIdx restarts for its elements.
            CrossTab ct = (CrossTab)objectStack.peek();

            //
            // Initialize the column
            //
            CrossTabColumn column = ct.addCrossTabColumn();
            if( !empty ) {
                objectStack.push( column );
            }
            readSizeAndPosition( column, properties );
            // Set the size and position
            column.setBounds( getIntegerProperty( properties, "x_position", 0 ), getIntegerProperty( properties,
                    "y_position", 0 ), getIntegerProperty( properties, "width", 0 ), getIntegerProperty( properties,
                    "height", 0 ) );

            elementsCTIdx = 0;
        } else {
            // for all but the first column: set the grouped field to the group of the column
            if( colIdx > 0 ) {
                // This requires the column's field element to hold a GroupField by the time the
                // column closes.
                GroupField gf = (GroupField)((CrossTabColumn)objectStack.peek()).getFieldElement().getField();
                Field f = gf.getField();
                Group g = gf.getGroup();
                g.setField( f );
            }

            colIdx++;
            objectStack.pop();
        }
    }

    /**
     * Parse the cross table description section.
     */
    private void parseCrosstabDescriptionSection( Properties properties, boolean end ) {
        if( !end ) {
            // The description section belongs to the crosstab; pushing it lets the element tags
            // inside add themselves to it.
            CrossTab ct = (CrossTab)objectStack.peek();
            //
            // Initialize the description section
            //
            CrossTabDescriptionSection cds = ct.getDescriptionSection();
            if( !empty ) {
                objectStack.push( cds );
            }
        } else {
            objectStack.pop();
        }
    }

    /**
     * Parse the cross table row.
     */
    private void parseCrosstabRow( Properties properties, boolean end ) {
        if( !end ) {
            // Requires the crosstab on top of objectStack; the row is created by the crosstab and
            // gets its bounds from the tag.
            CrossTab ct = (CrossTab)objectStack.peek();

            //
            // Initialize the row
            //
            CrossTabRow row = ct.addCrossTabRow();
            if( !empty ) {
                objectStack.push( row );
            }

            // Set the size and position
            row.setBounds( getIntegerProperty( properties, "x_position", 0 ), getIntegerProperty( properties,
                    "y_position", 0 ), getIntegerProperty( properties, "width", 0 ), getIntegerProperty( properties,
                    "height", 0 ) );

            elementsCTIdx = 0;
        } else {
            rowIdx++;
            objectStack.pop();
        }
    }

    /**
     * Parse the cross table element.
     */
    private void parseCrosstabElement( Properties properties, boolean end ) {
        if( !end ) {
            // A crosstab is placed into the current section and pushed, so its rows, columns and
            // cells find it on top of objectStack.
            currentElement = new CrossTab( currentReport.renderer, currentSection );
            if( !empty ) {
                objectStack.push( currentElement );
            }
            readSizeAndPosition( currentElement, properties );

            putElement();
        } else {
            ((CrossTab)objectStack.peek()).initCrossTab();
            // After initCrossTab has run on the finished crosstab, the per-crosstab counters are
            // reset for the next one.
            currentElement = null;
            colIdx = cellIdx = rowIdx = 0;
            objectStack.pop();
        }
    }

    /**
     * The subreports whose links must be resolved when loading is finished.
     */
    ElementList linkSubreportsWhenFinish = null;

    /**
     * parse the blob element.
     */
    private void parseBlobFieldElement( Properties properties, boolean end ) {
        if( !end ) {
            // The container is read before the new element is pushed: a Section receives it
            // through putElement, anything else has to be a crosstab description section, and then
            // the element is flagged inCrossTable.
            ReportComponent rParent = (ReportComponent)objectStack.peek();

            currentElement = new DatabasePicture( currentReport.renderer, currentSection );
            if( !empty ) {
                objectStack.push( currentElement );
            }
            readSizeAndPosition( ((DatabasePicture)currentElement), properties );

            if( rParent instanceof Section ) {
                // put the Element into the section
                putElement();
            } else {
                currentElement.inCrossTable = true;
                ((CrossTabDescriptionSection)rParent).addElement( currentElement );
            }
        } else {
            currentElement = null;
            objectStack.pop();
        }
    }

    /**
     * parse the subreport element.
     */
    private void parseSubreportElement( Properties properties, boolean end ) {
        if( !end ) {
            // initialize the subreport
            currentElement = new Subreport( currentReport.renderer, currentSection, true );

            // Every subreport is remembered so its links can be resolved after the whole document
            // has been read.
            if( linkSubreportsWhenFinish == null ) {
                linkSubreportsWhenFinish = new ElementList();
            }

            linkSubreportsWhenFinish.addElement( currentElement );

            if( !empty ) {
                objectStack.push( currentElement );
            }
            readSizeAndPosition( ((Subreport)currentElement), properties );

            // put the Element into the collection
            putElement();
        } else {
            currentElement = null;
            objectStack.pop();
        }
    }

    private void linkSubreportsWhenFinish() {
        try {
            if( linkSubreportsWhenFinish == null ) {
                return;
            }

            // Walks every remembered subreport and calls getPromptField and getSubField on each of
            // its links once all reports are read.
            for( int i = 0; i < linkSubreportsWhenFinish.size(); i++ ) {
                Subreport subreport = (Subreport)linkSubreportsWhenFinish.elementAt( i );

                if( subreport.links != null ) {
                    for( int j = 0; j < subreport.links.length; j++ ) {
                        // find from
                        subreport.links[j].getPromptField();

                        // find to
                        subreport.links[j].getSubField();
                    }
                }
            }

            // Cleared so a second call does nothing.
            linkSubreportsWhenFinish = null;

        } catch( Exception e ) {
            // A failure here is collected instead of failing the load.
            storeException( e );
        }
    }

    /**
     * parse the Ole Element.
     */
    private void parseOleElement( Properties properties, boolean end ) {
        if( !end ) {
            // Creates a Picture; placement follows the other simple elements, except that the
            // element is added to its container before it is pushed.
            currentElement = new Picture( currentReport.renderer, currentSection );
            ReportComponent activeContainer = ((ReportComponent)objectStack.peek());
            if( activeContainer instanceof Section ) {
                // put the Element into the section
                putElement();
            } else {
                currentElement.inCrossTable = true;
                ((CrossTabDescriptionSection)activeContainer).addElement( currentElement );
            }

            if( !empty ) {
                objectStack.push( currentElement );
            }
            readSizeAndPosition( ((Picture)currentElement), properties );
        } else {
            currentElement = null;
            objectStack.pop();
        }
    }

    /**
     * parse the chart element.
     */
    private void parseChartElement( Properties properties, boolean end ) {
        // Charts are always put into the current section, never into a crosstab part, and the
        // subtype attribute decides between Chart2 and OldChart.
        if( !end ) {
            // initialize the chart
            if( getStringProperty( properties, "subtype", "" ).equals( "extended" ) ) {
                // extended chart
                currentElement = new Chart2( currentSection, currentReport.renderer.getEngine() );
            } else {
                // old chart
                currentElement = new OldChart( currentSection, currentReport.renderer.getEngine() );
                // add old charts to renderers list, to lookup and link formulas later.
                currentReport.renderer.addOldChart( (OldChart)currentElement );
            }
            // Bounds are read before the chart is placed and pushed.
            readSizeAndPosition( currentElement, properties );

            // put the Element into the collection
            putElement();

            if( !empty ) {
                objectStack.push( currentElement );
            }
        } else {
            currentElement = null;
            objectStack.pop();
        }
    }

    /**
     * parse the box element.
     */
    private void parseBoxElement( Properties properties, boolean end ) {
        if( !end ) {
            // initialize the box
            currentElement = new Box( currentReport.renderer, currentSection );
            ReportComponent activeContainer = ((ReportComponent)objectStack.peek());

            // Boxes and lines are also collected in fields.redLines of the current report.
            fields.redLines.addElement( currentElement );
            readSizeAndPosition( ((Box)currentElement), properties );

            // put the Element into the section
            if( activeContainer instanceof Section ) {
                putElement();
            } else {
                currentElement.inCrossTable = true;
                ((CrossTabDescriptionSection)activeContainer).addElement( currentElement );
            }

            if( !empty ) {
                objectStack.push( currentElement );
            }
        } else {
            currentElement = null;
            objectStack.pop();
        }
    }

    /**
     * parse the line element.
     */
    private void parseLineElement( Properties properties, boolean end ) {
        if( !end ) {
            // initialize the line
            ReportComponent activeContainer = (ReportComponent)objectStack.peek();
            currentElement = new Line( currentReport.renderer, currentSection );
            if( !empty ) {
                objectStack.push( currentElement );
            }
            fields.redLines.addElement( currentElement );
            readSizeAndPosition( ((Line)currentElement), properties );

            // put the Element into the section
            if( activeContainer instanceof Section ) {
                putElement();
            } else {
                currentElement.inCrossTable = true;
                ((CrossTabDescriptionSection)activeContainer).addElement( currentElement );
            }
        } else {
            ((Line)currentElement).initProperties();
            // The line's properties were initialised just above, after all its attribute tags had
            // been read.
            currentElement = null;
            objectStack.pop();
        }
    }

    /**
     * parse the field element.
     */
    private void parseFieldElement( Properties properties, boolean end ) {
        if( !end ) {
            // initialize
            ReportComponent activeContainer = (ReportComponent)objectStack.peek();
            // The field element's properties are initialised before its attributes are read and
            // again when its end tag arrives.
            currentElement = new FieldElement( currentReport.renderer, currentSection );
            ((FieldElement)currentElement).initProperties();

            readSizeAndPosition( ((FieldElement)currentElement), properties );

            // put the Element into the section or into the crosstab part
            if( activeContainer instanceof Section ) {
                putElement();
            } else {
                // Inside crosstab parts the element is attached by the container's type. A cell's
                // field element takes sumFields[elementsCTIdx] and advances the index; example:
                // the first field element of a cell takes sumFields[0]. Only in the description
                // section is inCrossTable set to false.
                switch( activeContainer.type ) {
                    case 51: // crosstab row
                        currentElement.inCrossTable = true;
                        ((CrossTabRow)activeContainer).setFieldElement( (FieldElement)currentElement );
                        break;
                    case 52: // crosstab column
                        currentElement.inCrossTable = true;
                        ((CrossTabColumn)activeContainer).setFieldElement( (FieldElement)currentElement );
                        break;
                    case 50: // crosstab cell
                        subIdx = 0;
                        currentElement.inCrossTable = true;
                        ((CrossTabCell)activeContainer).addFieldElement( (FieldElement)currentElement );
                        ((FieldElement)currentElement).parentElement = (CrossTabCell)activeContainer;

                        ((FieldElement)currentElement).field = sumFields[elementsCTIdx++];
                        break;
                    case 69: // description section
                        currentElement.inCrossTable = false;
                        ((CrossTabDescriptionSection)activeContainer).addElement( currentElement );
                        break;
                    default:
                        break;
                }
            }

            if( !empty ) {
                objectStack.push( currentElement );
            }
        } else {
            // The object on top is inspected before it is popped.
            Element obj = (Element)objectStack.peek();
            ((FieldElement)currentElement).initProperties();
            if( obj.type == 50 ) {
                elementsCTIdx++;
            }
            objectStack.pop();
            currentElement = null;
        }
    }

    /**
     * parse the text element in which text parts and field parts must be added.
     */
    private void parseTextElement( Properties properties, boolean end ) {
        if( !end ) {
            // initialize the text element with textparts and
            // fieldparts being addable
            ReportComponent activeContainer = (ReportComponent)objectStack.peek();
            // The paragraph array is sized from count and paraIdx restarts, so paragraph tags
            // inside fill slots 0 to count-1.
            currentElement = new Text( currentReport.renderer, currentSection );
            readSizeAndPosition( ((Text)currentElement), properties );
            ((Text)currentElement).elements = new Paragraph[getIntegerProperty( properties, "count", 0 )];
            paraIdx = 0; // represent position in paragraph array

            // put the Element into the section or into the crosstab part
            if( activeContainer instanceof Section ) {
                putElement();
            } else {
                switch( activeContainer.type ) {
                    case 51: // crosstab row
                        currentElement.inCrossTable = true;
                        ((CrossTabRow)activeContainer).setTextElement( ((Text)currentElement) );
                        break;
                    case 52: // crosstab column
                        currentElement.inCrossTable = true;
                        ((CrossTabColumn)activeContainer).setTextElement( ((Text)currentElement) );
                        break;
                    case 69: // description section
                        currentElement.inCrossTable = true;
                        ((CrossTabDescriptionSection)activeContainer).addElement( currentElement );
                        break;
                    default:
                        break;
                }
            }
            if( !empty ) {
                objectStack.push( currentElement );
            }
        } else {
            // After the text element pops itself, the container below decides which counter
            // advances: elementsCTIdx inside a crosstab cell, subIdx inside other crosstab parts,
            // none inside a section.
            objectStack.pop();
            ReportComponent activeContainer = ((ReportComponent)objectStack.peek());
            if( !(activeContainer instanceof Section) ) {
                if( activeContainer.type == 50 ) {
                    elementsCTIdx++;
                } else {
                    subIdx++;
                }
            }
            currentElement = null;
        }
    }

    /**
     * parse the JavaBean element.
     */
    private void parseJavaBean( Properties properties, boolean end ) {
        if( !end ) {
            // initialize the java bean class
            ReportComponent activeContainer = (ReportComponent)objectStack.peek();
            // A bean class that cannot be set is replaced by ErrorJavaBean, with the original
            // class name kept in its properties under "ErrorJavaBean.originalClassName", so the
            // report still loads; the failure is collected.
            currentElement = new JavaBean( currentReport.renderer, currentSection );
            try {
                ((JavaBean)currentElement).setBeanClassName( properties.getProperty( "classname" ) );
            } catch( ReportException e ) {
                storeException( e );
                try {
                    ((JavaBean)currentElement).setBeanClassName( ErrorJavaBean.CLASS_NAME );
                    Properties prop = new Properties();
                    prop.put( "ErrorJavaBean.originalClassName", properties.getProperty( "classname" ) );
                    ((JavaBean)currentElement).setBeanProperty( "properties", prop );
                } catch( ReportException ex ) {
                    // IGNORE
                }
            }
            ((JavaBean)currentElement).setPaintToImage( Boolean.valueOf( properties.getProperty( "paintToImage" ) ) );
            // paintToImage above is false when the attribute is missing, since
            // Boolean.valueOf(null) returns false.
            readSizeAndPosition( ((JavaBean)currentElement), properties );

            // put the Element into the section
            if( activeContainer instanceof Section ) {
                putElement();
            } else {
                currentElement.inCrossTable = true;
                ((CrossTabDescriptionSection)activeContainer).addElement( currentElement );
            }

            if( !empty ) {
                objectStack.push( currentElement );
            }
        } else {
            currentElement = null;
            objectStack.pop();
        }
    }

    /**
     * parse an area or a section
     */
    private void parseAreaSection( Properties properties, int type,
            boolean end, int pairType ) {
        if( !end ) {
            // type is the raw id of the tag name and pairType the id after the type attribute. An
            // area gets its sections array from count and becomes the header or footer link of the
            // current group, depending on isHeader.
            if( type == 23 ) {
                // initialize the area
                currentArea = new Area( pairType, currentReport.renderer );
                currentArea.sections = new Section[getIntegerProperty( properties, "count", 0 )];

                if( !empty ) {
                    objectStack.push( currentArea );
                }

                if( currentArea.isHeader() ) {
                    currentGroup.headerLink = currentArea;
                } else {
                    currentGroup.footerLink = currentArea;
                }
            } else if( type == 119 ) {
                // initialize the section
                currentSection = new Section( pairType, currentReport.renderer );
                if( !empty ) {
                    objectStack.push( currentSection );
                }

                readSizeAndPosition( currentSection, properties );

                currentSection.setSecIdx( getIntegerProperty( properties, "id", 0 ) );

                // put the Section to the area
                currentArea.sections[sectionIdx] = currentSection;
                // Sections fill the area in document order; sectionIdx restarts when the area
                // closes.
                sectionIdx++;
            }
        } else {
            if( type == 23 ) {
                currentArea = null;
                sectionIdx = 0;
            } else if( type == 119 ) {
                currentSection = null;
            }
            objectStack.pop();
        }
    }

    /**
     * parse the group tag.
     */
    private void parseGroup( Properties properties, boolean end, int pairType ) {
        if( !end ) {
            // Three cases: with no area pair placed yet and pair type 30, the group belongs to the
            // current field; when the second object from the top of objectStack is a crosstab row
            // or column (51 or 52), that element's own group is reused as group type 2 and its
            // field is replaced by an UnknownField; otherwise a new group takes the next slot of
            // the area pairs array.
            if( (groupIdx == 0) && (pairType == 30) ) {
                currentGroup = new Group( currentReport.renderer );
                currentField.setGroup( currentGroup );
            } else if( (objectStack.size() > 2)
                    && ((((Element)objectStack.elementAt( objectStack.size() - 2 )).type == 51)
                    || (((Element)objectStack.elementAt( objectStack.size() - 2 )).type == 52)) ) {
                // initialize a crosstab row or column group
                Element row = (Element)objectStack.elementAt( objectStack.size() - 2 );
                row.setField( new Fields.UnknownField() );

                if( row instanceof CrossTabRow ) {
                    currentGroup = ((CrossTabRow)row).getGroup();
                } else {
                    currentGroup = ((CrossTabColumn)row).getGroup();
                }
                currentGroup.setGroupType( 2 );

                currentField.setGroup( currentGroup );
            } else {
                // It must be the standard case of a group
                currentGroup = new Group( currentReport.renderer );
                (currentReport.renderer.getAreaPairs())[groupIdx] = currentGroup;
                groupIdx++;
            }
            if( !empty ) {
                objectStack.push( currentGroup );
            }

            // Every group records the pair type it was opened with.
            currentGroup.setAreaPairType( pairType );
        } else {
            // At the end tag the group's field is pointed back at the group, and parentField is
            // cleared unless hierarchical grouping is on.
            if( currentGroup.getField() != null ) {
                currentGroup.getField().setGroup( currentGroup );
            }
            if( !currentGroup.hierarchicalGrouping ) {
                currentGroup.parentField = null;
            }

            // When the group was the only object on the stack, nothing is current afterwards;
            // otherwise currentGroup returns to the bottom object of objectStack, which has to be
            // a Group.
            if( objectStack.size() == 1 ) {
                currentGroup = null;
            } else {
                currentGroup = (Group)objectStack.elementAt( 0 );
            }
            // close the group
            objectStack.pop();
        }
    }

    /**
     * Get a new or the last report. Handling for subreports.
     */
    private void parseReport( Properties properties, boolean end ) throws InternalError, ReportException {
        if( !end ) {
            // check which report must be initialized
            if( currentReport != null ) {
                // A report tag while the main report (id 0) is current starts a subreport: the
                // main report is finished first, so its field arrays, links and area links are
                // complete before any subreport field is read.
                if( currentReport.renderer.id == 0 ) {
                    // the main report is followed by a subreport, finish the main report
                    currentReport.finishReport();
                    fields.linkWhenFinish();
                    currentReport.renderer.pageHeaderLink = currentReport.renderer.getAreaPairs()[0].headerLink;
                    currentReport.renderer.pageFooterLink = currentReport.renderer.getAreaPairs()[0].footerLink;
                    currentReport.renderer.reportHeaderLink = currentReport.renderer.getAreaPairs()[1].headerLink;
                    currentReport.renderer.reportFooterLink = currentReport.renderer.getAreaPairs()[1].footerLink;
                    currentReport.renderer.detailLink = currentReport.renderer
                            .getAreaPairs()[currentReport.renderer.getAreaPairs().length - 1].headerLink;
                }

                // A report tag found as the third open tag counts as a subreport inside a
                // subreport; it is refused and valid is cleared, so the next element tag fails
                // with MissingXmlHeader.
                if( stack.size() > 2 && stack.elementAt( 2 ).equals( "Report" ) ) {
                    storeException( "Subreports may not contain subreports too." );
                    valid = false;
                    return;
                }
                // Subreports get a renderer created by the main renderer.
                currentReport = new ReportParser( mainReport.renderer.createSubRenderer() );
            } else {
                // else if not reference set, it must be the main report
                currentReport = mainReport;
            }
            fields = currentReport.renderer.getFields();
            // Version attributes default to the running engine's version; they are stored in the
            // report properties and later passed to DatabaseTables.load.
            majorVersionOfXMLFile = getIntegerProperty( properties, "major_xml_version", Engine.getMajorVersion() );
            minorversionOfXMLFile = getIntegerProperty( properties, "minor_xml_version", Engine.getMinorVersion() );
            currentReport.renderer.getReportProperties().setMajorXMLVersion( majorVersionOfXMLFile );
            currentReport.renderer.getReportProperties().setMinorXMLVersion( minorversionOfXMLFile );

            groupIdx = 0;
            fields.redLines = new ElementList();
            fields.linkGroupWhenFinish = new FieldList();

            // initialize an Array for the groups and areapairs
            Group[] array = new Group[getIntegerProperty( properties, "count", 0 )];
            // The count attribute fixes the number of area pairs, which parseGroup fills in order.
            currentReport.renderer.setAreaPairs( array );

            currentReport.renderer.id = getIntegerProperty( properties, "id", 0 );

            currentReport.renderer.getReportProperties().setCCFormat( true );

            currentReport.renderer.getReportProperties().setTemplateMajorVersion(
                    getIntegerProperty( properties, "major_version", 0 ) );
            currentReport.renderer.getReportProperties().setTemplateMinorVersion(
                    getIntegerProperty( properties, "minor_version", 0 ) );

            // init the qryChanges
            currentReport.renderer.getDbTables().setQryChanges( new boolean[6] );
            // Six query change flags and two query change strings start cleared; a later mask tag
            // can set flags and resize the strings array.
            for( int i = 0; i < currentReport.renderer.getDbTables().getQryChanges().length; i++ ) {
                currentReport.renderer.getDbTables().getQryChanges()[i] = false;
            }

            currentReport.renderer.getDbTables().setQryChangeStrings( new String[2] );
            currentReport.renderer.getDbTables().getQryChangeStrings()[0] = null;
            currentReport.renderer.getDbTables().getQryChangeStrings()[1] = null;

            currentReport.renderer.getEngine().setErrorMsg( null );

            if( currentReport.renderer.id == 0 ) {
                // set the main reports data
                if( reportFile != null ) {
                    try {
                        // The main report's URL is taken from the file it was loaded from, when
                        // one is known.
                        currentReport.renderer.reportUrl = reportFile.toURI().toURL();
                    } catch( Exception e ) {
                        storeException( e );
                    }
                }
            } else {
                //
                // This is a subreport. Register it at the main report and
                // create the list of sub reports if necessary.
                //
                if( mainReport.renderer.subReports == null ) {
                    mainReport.renderer.subReports = new ArrayList<RendererBase>();
                }
                // Subreports take their title from the name attribute and are registered in the
                // main renderer's subreport list.
                currentReport.renderer.getSummaryInfo().setReportTitle( properties.getProperty( "name" ) );
                mainReport.renderer.subReports.add( currentReport.renderer );
            }
        } else {
            // The last area pair has to exist, because its header link becomes the detail link.
            if( currentReport.renderer.getAreaPairs() == null ) {
                throw new IllegalStateException( "currentReport.renderer.areaPairs==null" );
            }
            if( currentReport.renderer.getAreaPairs()[currentReport.renderer.getAreaPairs().length - 1] == null ) {
                throw new IllegalStateException(
                        "currentReport.renderer.areaPairs[currentReport.renderer.areaPairs.length - 1]==null" );
            }
            // finish the last report
            if( currentReport.renderer.id != 0 ) {
                // finish the subreport
                currentReport.renderer.reportHeaderLink = currentReport.renderer.getAreaPairs()[0].headerLink;
                currentReport.renderer.reportFooterLink = currentReport.renderer.getAreaPairs()[0].footerLink;
                currentReport.renderer.detailLink = currentReport.renderer
                        .getAreaPairs()[currentReport.renderer.getAreaPairs().length - 1].headerLink;

                // finishReport copies the collected field lists into the renderer before fields
                // are linked and replaced database fields are removed.
                currentReport.finishReport();
                // and get all fields linked
                currentReport.renderer.getFields().linkWhenFinish();
                Parser7.removeReplacedDbFields( currentReport.renderer );

                // Control returns to the main report for the tags that follow the subreport.
                currentReport = mainReport;
            } else {
                // finish the main report
                currentReport.renderer.pageHeaderLink = currentReport.renderer.getAreaPairs()[0].headerLink;
                currentReport.renderer.pageFooterLink = currentReport.renderer.getAreaPairs()[0].footerLink;
                currentReport.renderer.reportHeaderLink = currentReport.renderer.getAreaPairs()[1].headerLink;
                currentReport.renderer.reportFooterLink = currentReport.renderer.getAreaPairs()[1].footerLink;
                currentReport.renderer.detailLink = currentReport.renderer
                        .getAreaPairs()[currentReport.renderer.getAreaPairs().length - 1].headerLink;

                currentReport.finishReport();

                // and get all fields linked
                currentReport.renderer.getFields().linkWhenFinish();
                Parser7.removeReplacedDbFields( currentReport.renderer );

                // With the main report done, currentReport and fields are cleared, so a later
                // report tag would start over as a main report.
                currentReport = null;
                fields = null;
            }
        }
    }

    /**
     * Reads the database definition of a sub query file and keeps the connection data of the current data source.
     */
    private void readQuery() {
        // Runs only when the engine has sub query files. The connection data of the first data
        // source is saved, the table definition is read from the query file registered for this
        // renderer's id, and the saved host, catalog, user, password and schema are then written
        // back, with the configuration name of the main report's first data source as dll. Each
        // step collects its own failure so the later steps still run.
        if( getMainParser().getEngine().subQueryFiles != null ) {
            // get the connection data of the current database
            String host = null;
            String catalog = null;
            String user = null;
            String password = null;
            String schema = null;
            DatabaseTables dbTables = currentReport.renderer.getDbTables();
            try {
                Datasource source = dbTables.getDatasource( 0 );
                host = source.getHost();
                catalog = source.getCatalog();
                user = source.getUsername();
                password = source.getPassword();
                schema = source.getSchema();
            } catch( Exception e ) {
                storeException( e );
            }
            URL url = (URL)getMainParser().getEngine().subQueryFiles.get( new Integer( currentReport.renderer.id ) );
            try {
                dbTables.readDbFromQuery( url );
            } catch( Exception e ) {
                storeException( e );
            }
            // redirect to the original Database
            Datasource source = currentReport.renderer.getDbTables().getDatasource( 0 );
            try {
                source.setHost( host );
                source.setCatalogInternal( catalog );
                source.setUsername( user );
                source.setPassword( password );
                source.setSchemaInternal( schema );
            } catch( Exception e ) {
                storeException( e );
            }

            try {
                source
                        .setDll( mainReport.renderer.getDbTables().getDatasource( 0 ).getDataSourceConfigurationName() );
            } catch( Exception e ) {
                storeException( e );
            }
        }
    }

    /**
     * method to read the position and dimension out of a xml tag
     */
    private void readSizeAndPosition( ReportComponent element,
            Properties properties ) {
        // Missing coordinates default to 0; line-type elements also read their end point from
        // x2_position and y2_position.
        element.x = getIntegerProperty( properties, "x_position", 0 );
        element.y = getIntegerProperty( properties, "y_position", 0 );
        element.width = getIntegerProperty( properties, "width", 0 );
        element.height = getIntegerProperty( properties, "height", 0 );
        if( element instanceof AbstractLineElement ) {
            ((AbstractLineElement)element).setX2( getIntegerProperty( properties, "x2_position", 0 ) );
            ((AbstractLineElement)element).setY2( getIntegerProperty( properties, "y2_position", 0 ) );
        }
    }

    /**
     * method to put an element into the section
     */
    private void putElement() {
        // add the element to the section
        currentSection.add( currentElement );
    }

    static String getStringProperty( Properties properties, String key,
            String def ) {
        // def is returned only for an absent key; an empty value is returned as it is.
        String s = properties.getProperty( key );
        return (s == null) ? def : s;
    }

    int getIntegerProperty( Properties properties, String key, int def ) {
        String s;

        // A missing key gives def silently; a value that is not an integer, such as "12px", is
        // collected as a problem naming the innermost open tag, and def is returned.
        if( (s = properties.getProperty( key )) == null ) {
            return def;
        }

        try {
            return Integer.parseInt( s );
        } catch( Exception e ) {
            storeException( "Value of property " + key + " in " + stack.peek() + " does not have the type integer" );
            return def;
        }
    }

    /**
     * Reads an attribute out of a xml notation and sets it to the object of the current context.
     */
    private void readXmlAttribute( Properties properties ) {
        try {
            //
            // Read value for current property
            //
            String name = getStringProperty( properties, "name", "" );
            // The attribute's name becomes a symbol id while the value stays raw text; the object
            // on top of objectStack is the usual target.
            int id = CoderXML.symbols.get( name );
            String value = getStringProperty( properties, "value", "" );
            Object param = objectStack.isEmpty() ? null : objectStack.peek();
            //
            // Set value to current object
            //
            switch( currentAttributeContext.isEmpty() ? -1 : currentAttributeContext.peek() ) {
                // The innermost attribute context picks the reader. Most contexts return at once;
                // the others fall through to the field handling and column handling after this
                // switch.
                case 124:
                    if( param instanceof AbstractValueElement ) {
                        ((AbstractValueElement)param).readDatetimeProps( id, value );
                    }
                    return;
                case 125:
                    if( param instanceof AbstractValueElement ) {
                        ((AbstractValueElement)param).readDateProps( id, value );
                    }
                    return;
                case 126:
                    if( param instanceof AbstractValueElement ) {
                        ((AbstractValueElement)param).readTimeProps( id, value );
                    }
                    return;
                case 127:
                    // Ids 205, 267 and 268 go to the chart's current group, when that group
                    // exists; all other ids go to the chart itself.
                    if( param instanceof OldChart ) {
                        if( id == 205 ) {
                            if( ((OldChart)param).getGroup( chartGroupIdx ) != null ) {
                                ((OldChart)param).getGroup( chartGroupIdx ).readGroupProps( id, value );
                            }
                        } else if( id == 267 ) {
                            if( ((OldChart)param).getGroup( chartGroupIdx ) != null ) {
                                ((OldChart)param).getGroup( chartGroupIdx ).readGroupProps( id, value );
                            }
                        } else if( id == 268 ) {
                            if( ((OldChart)param).getGroup( chartGroupIdx ) != null ) {
                                ((OldChart)param).getGroup( chartGroupIdx ).readGroupProps( id, value );
                            }
                        } else {
                            ((OldChart)param).readProperty( id, value );
                        }
                    }
                    return;
                case 128:
                    ((CrossTab)param).applyProperty( id, value );
                    return;
                case 129:
                    // Values are appended to the list created by the format block.
                    CrossTabGridLineFormat.readFormat( id, value, gridLineFormat );
                    return;
                case 130:
                    CrossTabGridLineFormat.readStyle( id, value, gridLineStyle );
                    return;
                // Old-style join attributes: 211 and 212 name the source and target table, and
                // once both are known a join of type 21 is created and added; 172 then sets its
                // type, pairs the column arrays into conditions with link type 1 and clears the
                // join.
                case 131:
                    // old style join
                    if( skipOldJoin ) {
                        return;
                    }
                    switch( id ) {
                        case 172:
                            // create the join
                            currentJoin.setJoinType( Integer.parseInt( value ) );
                            // add the join columns read before as conditions
                            if( currentJoinColsTarget != null && currentJoinColsSource != null ) {
                                // Example: source columns [a, b] and target columns [x, y] give
                                // the conditions a to x and b to y.
                                for( int i = 0; i < currentJoinColsTarget.length; i++ ) {
                                    currentJoin.addCondition( currentJoinColsSource[i], currentJoinColsTarget[i], 1 );
                                }
                                currentJoinColsSource = null;
                                currentJoinColsTarget = null;
                            }
                            currentJoin = null;
                            break;
                        case 211:
                            currentJoinSourceTable = value;
                            break;
                        case 212:
                            currentJoinTargetTable = value;
                            break;
                        default:
                            break;
                    }
                    if( currentJoinSourceTable != null && currentJoinTargetTable != null ) {
                        currentJoin = new Join( currentReport.renderer, 21, currentJoinSourceTable,
                                currentJoinTargetTable );
                        currentReport.renderer.getDbTables().getJoins().addElement( currentJoin );
                        currentJoinTargetTable = null;
                        currentJoinSourceTable = null;
                    }
                    return;
                case 132:
                    switch( id ) {
                        case 213:
                            // A column name is written at joinColsIdx into the target array when
                            // that array exists, otherwise into the source array.
                            if( currentJoinColsTarget != null ) {
                                currentJoinColsTarget[joinColsIdx] = value;
                            } else {
                                currentJoinColsSource[joinColsIdx] = value;
                            }
                            joinColsIdx++;
                            return;
                        default:
                            return;
                    }
                // Group properties go to the group on top of objectStack.
                case 133:
                    ((Group)param).readGroupProps( id, value );
                    return;
                case 134:
                    // Report-wide properties are read by the report properties, which also receive
                    // this parser.
                    currentReport.renderer.getReportProperties().readProperties( id, value, this );
                    return;
                // Link properties go to the link at subrepLinkIdx of the subreport on top of
                // objectStack.
                case 135:
                    ((Subreport)objectStack.peek()).links[subrepLinkIdx].readProperties( id, value,
                            this );
                    return;
                case 136:
                    switch( id ) {
                        // Ids 272 and 273 set the other name and other type of the specified
                        // order, on the current chart group while a chart is current, otherwise on
                        // the current group.
                        case 272:
                            if( currentElement instanceof OldChart ) {
                                ((OldChart)currentElement).getGroup( chartGroupIdx ).specifiedOrder.setOtherName( value );
                            } else {
                                currentGroup.specifiedOrder.setOtherName( value );
                            }
                            return;
                        case 273:
                            if( currentElement instanceof OldChart ) {
                                ((OldChart)currentElement).getGroup( chartGroupIdx ).specifiedOrder.setOtherType( Integer.parseInt( value ) );
                            } else {
                                currentGroup.specifiedOrder.setOtherType( Integer.parseInt( value ) );
                            }
                            return;
                        default:
                            return;
                    }
                case 137:
                    // only the first value of a stored procedure parameter is used
                    if( sprocParamIdx == 0 ) {
                        // sprocParamIdx is reset by each parameter's end tag, so only the value
                        // arriving first is stored at sprocIdx.
                        currentTableSource.getDefinedInputParameter()[sprocIdx] = value;
                    }
                    sprocParamIdx++;
                    return;
                case 138:
                    // The literal text "null" leaves the slot null; every value still advances
                    // qryIdx.
                    if( !value.equals( "null" ) ) {
                        currentReport.renderer.getDbTables().getQryChangeStrings()[qryIdx] = value;
                    }
                    qryIdx++;
                    return;
                case 139:
                    ((CrossTabCell)param).readCrossTabCellProps( id, value );
                    return;
                case 302:
                    // Order-by-summary attributes go to the current chart group while a chart is
                    // current, otherwise to the current group.
                    switch( id ) {
                        case 372:
                            if( currentElement instanceof OldChart ) {
                                ((OldChart)currentElement).getGroup( chartGroupIdx ).bySummaryOrder.setOtherName( value );
                            } else {
                                currentGroup.bySummaryOrder.setOtherName( value );
                            }
                            return;
                        case 373:
                            if( currentElement instanceof OldChart ) {
                                ((OldChart)currentElement).getGroup( chartGroupIdx ).bySummaryOrder.setOther( Integer.parseInt( value ) );
                            } else {
                                currentGroup.bySummaryOrder.setOther( Integer.parseInt( value ) );
                            }
                            return;
                        case 374:
                            if( currentElement instanceof OldChart ) {
                                ((OldChart)currentElement).getGroup( chartGroupIdx ).bySummaryOrder.setN( Integer.parseInt( value ) );
                            } else {
                                currentGroup.bySummaryOrder.setN( Integer.parseInt( value ) );
                            }
                            return;
                        case 375:
                            if( currentElement instanceof OldChart ) {
                                ((OldChart)currentElement).getGroup( chartGroupIdx ).bySummaryOrder.setSortDirection( Integer.parseInt( value ) );
                            } else {
                                currentGroup.bySummaryOrder.setSortDirection( Integer.parseInt( value ) );
                            }
                            return;
                        case 376:
                            if( currentElement instanceof OldChart ) {
                                ((OldChart)currentElement).getGroup( chartGroupIdx ).bySummaryOrder.setSortType( Integer.parseInt( value ) );
                            } else {
                                currentGroup.bySummaryOrder.setSortType( Integer.parseInt( value ) );
                            }
                            return;
                        case 100302: {
                            // The value selects a y-axis source; an index outside 0 to count-1
                            // falls back to 0. Example: 5 with three sources uses source 0. That
                            // source gets a new group on the chart's x-axis source for this group
                            // index and is added to the order.
                            int ySpx = Integer.parseInt( value );
                            BySummaryOrder bySummaryOrder = ((OldChart)currentElement).getGroup( chartGroupIdx ).bySummaryOrder;
                            if( param instanceof OldChart ) {
                                OldChart elem = (OldChart)param;
                                if( ySpx < 0 || ySpx >= elem.getYAxisSourcesCount() ) {
                                    ySpx = 0;
                                }
                                SummaryField field = elem.getYAxisSource( ySpx );
                                Group dummyGroup = new Group( currentReport.renderer );
                                dummyGroup.setField( elem.getXAxisSource( chartGroupIdx ) );
                                if( field != null ) {
                                    field.setGroup( dummyGroup );
                                    bySummaryOrder.addSummaryField( field );
                                }
                            }
                            return;
                        }
                        default:
                            return;
                    }
                // Contexts 500 to 520 route to the matching read method of the object on top of
                // objectStack; some check its class first, others cast directly.
                case 500:
                    ((Area)param).readSectionProps( id, value );
                    return;
                case 501:
                    ((Section)param).readSectionProps( id, value );
                    return;
                case 502:
                    ((Element)param).readCommonProps( id, value );
                    return;
                case 503:
                    ((Element)param).readBorderProps( id, value );
                    return;
                case 504:
                    if( param instanceof AbstractPictureElement ) {
                        ((AbstractPictureElement)param).readPictureProps( id, value );
                    }
                    return;
                case 505:
                    if( param instanceof AbstractLineElement ) {
                        ((AbstractLineElement)param).readLineProps( id, value );
                    }
                    return;
                case 506:
                    ((Element)param).readBoxProps( id, value );
                    return;
                case 507:
                    ((Element)param).readHyperlinkProps( id, value );
                    return;
                case 508:
                    if( param instanceof AbstractFontElement ) {
                        ((AbstractFontElement)param).readFontProps( id, value );
                    }
                    return;
                case 509:
                    ((Subreport)param).readSubreportProps( id, value );
                    return;
                case 510:
                    ((Element)param).readStringProps( id, value );
                    return;
                case 511:
                    if( param instanceof AbstractValueElement ) {
                        ((AbstractValueElement)param).readBooleanProps( id, value );
                    }
                    return;
                case 512:
                    if( param instanceof AbstractValueElement ) {
                        ((AbstractValueElement)param).readNumberProps( id, value );
                    }
                    return;
                case 513:
                    ((CrossTabColumn)param).readCrossTabColumnProps( id, value );
                    return;
                case 514:
                    ((CrossTabRow)param).readCrossTabRowProps( id, value );
                    return;
                case 515:
                    ((JavaBean)param).setBeanProperty( name, value );
                    return;
                case 519:
                    if( param instanceof TextProperties ) {
                        TextPropertiesUtils.readTextProperies( (TextProperties)param, id, value );
                    }
                    return;
                case 520:
                    if( param instanceof JavaBean ) {
                        ((JavaBean)param).readGeneralJavaBeanProps( id, value );
                    }
                    return;
                case 5000:
                    switch( id ) {
                        case 177:
                            // Attribute 177 on a data source triggers special setup relative to
                            // the main report's URL.
                            ParserUtils.setupDataSourceSpecialCases( value, currentDatasource,
                                    mainReport.renderer.reportUrl );
                            return;
                        default:
                            return;
                    }
                // Values are collected by name for matching when the block closes; the password is
                // decrypted before it is stored.
                case 23047:
                    // properties of the data source of a dynamic prompt
                    if( currentDatasourceProperties == null ) {
                        currentDatasourceProperties = new Properties();
                    }
                    switch( id ) {
                        case 195:
                            currentDatasourceProperties.put( "dll", value );
                            break;
                        case 196:
                            currentDatasourceProperties.put( "catalog", value );
                            break;
                        case 197:
                            currentDatasourceProperties.put( "host", value );
                            break;
                        case 198:
                            currentDatasourceProperties.put( "user", value );
                            break;
                        case 199:
                            currentDatasourceProperties.put( "password", BaseUtils.decrypt( value ) );
                            break;
                        case 200:
                            currentDatasourceProperties.put( "schema", value );
                            break;
                        case 201:
                            currentDatasourceProperties.put( "url", value );
                            break;
                        default:
                            break;
                    }
                    break;
                case 23048:
                    // dynamic prompt value provider
                    switch( id ) {
                        case 205:
                            currentSortType = Integer.parseInt( value );
                            return;
                        case 230: {
                            // look for an already existing datasource with this name
                            DatabaseTables dbTables = currentReport.renderer.getDbTables();
                            // A data source with the same configuration name is reused; otherwise
                            // a warning is logged and a new data source is made for the provider
                            // alone.
                            for( int i = 0; i < dbTables.getDatasourceCount(); i++ ) {
                                Datasource source = dbTables.getDatasource( i );
                                if( source.getDataSourceConfigurationName().equals( value ) ) {
                                    currentDatasource = source;
                                    return;
                                }
                            }
                            BaseUtils.warning( "could not find data source " + value + " for dynamic prompt!" );
                            // the datasource is not added to the report
                            currentDatasource = new Datasource( value, currentReport.renderer.getEngine() );
                            return;
                        }
                        case 23049:
                            currentQuery = value;
                            return;
                        case 23053:
                            currentRefName = value;
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
            // Fallback: the attribute reaches the current field, except id 1822 on an old chart,
            // which sets the chart's summary type.
            if( currentField != null ) {
                if( id == 1822 && param instanceof OldChart ) {
                    ((OldChart)param).setSummaryType( Integer.parseInt( value ) );
                } else {
                    currentField.readFieldProps( id, value, this );
                }
                // For database fields the id is also copied to the renderer's field of the same
                // name, so a lookup by id finds the field the renderer keeps.
                if( currentField instanceof DatabaseField ) {
                    DatabaseField dbField = currentReport.renderer.getFields().getDatabaseField( currentField.getName() );
                    if( dbField != null ) {
                        dbField.idForXMLParser = currentField.idForXMLParser;
                    }
                }
            }
            // Ids 170, 172 and 194 are handled here for every attribute that got this far: 170
            // appends a column name, 172 sets the type of the last name, and 194 creates a table
            // source on the first data source with currentTableName and the value as its two
            // names.
            switch( id ) {
                case 170:
                    cols[colsIdx] = value;
                    colsIdx++;
                    break;
                case 172:
                    types[colsIdx - 1] = Integer.parseInt( value );
                    break;
                case 194:
                    currentTableSource = currentReport.renderer.getDbTables().getDatasource( 0 )
                            .createTableSourceWithoutAliasChecking( currentTableName, value );
                    break;
                default:
                    break;
            }
        } catch( ReportException re ) {
            // Only ReportException is caught; a NumberFormatException from Integer.parseInt leaves
            // the method.
            storeException( re );
        }
    }

    /**
     * Resolves the field referenced by a link tag and sets it to the object of the current context.
     * 
     * @param aPropertiesOfFormulaCard
     *            the properties of the link tag
     */
    private final void linkField( Properties aPropertiesOfFormulaCard ) {
        Field paramField = null;
        boolean reportBrokenLink = true;

        // The name attribute, as a symbol id, is the property the link fills; refname names the
        // referenced field.
        String name = getStringProperty( aPropertiesOfFormulaCard, "name", "" );
        int tagId = CoderXML.symbols.get( name );

        String refName = getStringProperty( aPropertiesOfFormulaCard, "refname", null );
        try {
            //
            // Find the referenced field by its reference name, else by its type and id
            //
            paramField = getField( refName );
            if( paramField == null ) {
                String fieldTypeName = getStringProperty( aPropertiesOfFormulaCard, "type", null );
                // convert the field type name into the field type id
                int fieldTypeId = CoderXML.symbols.get( fieldTypeName );
                int fieldXMLParserId = getIntegerProperty( aPropertiesOfFormulaCard, "id", -1 );
                // fetch the correct field by help of the field type and id
                paramField = getField( fieldXMLParserId, fieldTypeId );
            }
            // use the field which replaces a database field
            if( paramField instanceof DatabaseField ) {
                // A database field that was replaced by another field is swapped for its
                // replacement.
                DatabaseField dbfp = (DatabaseField)paramField;
                if( dbfp.replacedBy != null ) {
                    paramField = dbfp.replacedBy;
                }
            }
            //
            // Now lets set the Field reference to the object of the current context
            //
            switch( currentAttributeContext.isEmpty() ? -1 : currentAttributeContext.peek() ) {
                case 124: {
                    Element elem = (Element)objectStack.peek();
                    // Id 1018 is refused with a message in each of the format contexts.
                    if( tagId == 1018 ) {
                        storeException( "The property formula \"use system default format\" is no longer in use. Use the time/date/number format formulas instead!" );
                        break;
                    }
                    if( elem instanceof AbstractValueElement ) {
                        ((AbstractValueElement)elem).readDateTimeFormulas( tagId, paramField );
                    }
                    break;
                }
                case 125: {
                    Element elem = (Element)objectStack.peek();
                    if( tagId == 1018 ) {
                        storeException( "The property formula \"use system default format\" is no longer in use. Use the time/date/number format formulas instead!" );
                        break;
                    }
                    if( elem instanceof AbstractValueElement ) {
                        ((AbstractValueElement)elem).readDateFormulas( tagId, paramField );
                    }
                    break;
                }
                case 126: {
                    Element elem = (Element)objectStack.peek();
                    if( tagId == 1018 ) {
                        storeException( "The property formula \"use system default format\" is no longer in use. Use the time/date/number format formulas instead!" );
                        break;
                    }
                    if( elem instanceof AbstractValueElement ) {
                        ((AbstractValueElement)elem).readTimeFormulas( tagId, paramField );
                    }
                    break;
                }
                case 127:
                case 5601:
                    // In chart contexts 214 sets the field of the current field, while 433 and 434
                    // add an x-axis source to the current chart, and 433 also calls
                    // resetXSourceV(true).
                    switch( tagId ) {
                        case 214:
                            currentField.setField( paramField );
                            break;
                        case 433:
                            ((OldChart)currentElement).addXAxisSource( paramField );
                            ((OldChart)currentElement).resetXSourceV( true );
                            break;
                        case 434:
                            ((OldChart)currentElement).addXAxisSource( paramField );
                            break;
                        default:
                            break;
                    }
                    break;
                case 133:
                    // readGroupPropsFormulas decides whether a missing field counts as broken; its
                    // last argument tells whether the object four places from the top of
                    // objectStack is of type 49.
                    reportBrokenLink = currentGroup.readGroupPropsFormulas( tagId, paramField,
                            currentField, objectStack.size() >= 4 && ((Element)objectStack
                                            .elementAt( objectStack.size() - 4 )).type == 49 );
                    break;
                case 135:
                    switch( tagId ) {
                        case 214:
                            ((Subreport)currentElement).links[subrepLinkIdx].from = paramField;
                            break;
                        default:
                            break;
                    }
                    break;
                case 302: {
                    // Only summary fields are added to the order; the chart group's order is used
                    // while chart groups remain.
                    BySummaryOrder bySummaryOrder = currentGroup.bySummaryOrder;
                    if( currentElement instanceof OldChart && chartGroupIdx < chartGroupCount ) {
                        bySummaryOrder = ((OldChart)currentElement).getGroup( chartGroupIdx ).getBySummaryOrder();
                    }
                    if( paramField instanceof SummaryField ) {
                        bySummaryOrder.addSummaryField( (SummaryField)paramField );
                    }
                    break;
                }
                case 500:
                    currentArea.readAreaFormulas( tagId, (FormulaField)paramField );
                    break;
                case 501:
                    currentSection.readAreaFormulas( tagId, (FormulaField)paramField );
                    break;
                case 502: {
                    // Common property formulas record the property id and are attached to the
                    // element on top of objectStack.
                    Element elem = (Element)objectStack.peek();
                    FormulaField formula = (FormulaField)paramField;
                    formula.propertyType = tagId;
                    formula.addToElementOrGroup( elem );
                    break;
                }
                case 504:
                case 505:
                case 506:
                    // Picture, line and box formula links are accepted without effect.
                    break;
                case 507:
                    switch( tagId ) {
                        case 1097:
                            currentElement.setHyperlinkUrlFormula( (FormulaField)paramField );
                            break;
                        default:
                            break;
                    }
                    break;
                case 508:
                    if( currentElement instanceof AbstractFontElement ) {
                        ((AbstractFontElement)currentElement).readFontFormulas( tagId, (FormulaField)paramField );
                    }
                    break;
                case 509:
                    switch( tagId ) {
                        case 1084:
                            ((Subreport)currentElement).setOnDemandTabLabel( (FormulaField)paramField );
                            break;
                        case 1200:
                            ((Subreport)currentElement).setOnDemandLinkLabel( (FormulaField)paramField );
                            break;
                        default:
                            break;
                    }
                    break;
                case 511: {
                    Element elem = (Element)objectStack.peek();
                    if( elem instanceof AbstractValueElement ) {
                        ((AbstractValueElement)elem).readBooleanFormulas( tagId, paramField );
                    }
                    break;
                }
                case 512: {
                    Element elem = (Element)objectStack.peek();
                    if( tagId == 1018 ) {
                        storeException( "The property formula \"use system default format\" is no longer in use. Use the time/date/number format formulas instead!" );
                        break;
                    }
                    if( elem instanceof AbstractValueElement ) {
                        ((AbstractValueElement)elem).readNumberFormulas( tagId, paramField );
                    }
                    break;
                }
                case 515:
                    ((JavaBean)currentElement).setBeanProperty( name, (FormulaField)paramField );
                    break;
                case 520: {
                    Element elem = (Element)objectStack.peek();
                    if( elem instanceof JavaBean ) {
                        ((JavaBean)elem).readGeneralJavaBeanFormulas( tagId, (FormulaField)paramField );
                    }
                    break;
                }
                case 23048:
                    // fields of a dynamic prompt value provider
                    if( tagId == 23050 ) {
                        currentValuesField = (DatabaseField)paramField;
                    } else if( tagId == 23051 ) {
                        currentDescriptionsField = (DatabaseField)paramField;
                    } else if( tagId == 23052 ) {
                        currentCascadingParent = (PromptField)paramField;
                    }
                    break;
                default:
                    switch( tagId ) {
                        // Default context: 180 and 181 set the reset and change fields of a
                        // summary field, converted to user formulas; for 181 a group field sets
                        // the summary's group instead. A missing field for either is not reported
                        // as broken.
                        case 180:
                            if( paramField != null ) {
                                ((SummaryField)currentField).resetField = FormulaField.convertToUserFormula( paramField );
                            } else {
                                reportBrokenLink = false;
                            }
                            break;
                        case 181:
                            if( paramField == null ) {
                                reportBrokenLink = false;
                            } else if( paramField.type == 12 ) {
                                currentField.setGroup( paramField.getGroup() );
                            } else {
                                ((SummaryField)currentField).changeField = FormulaField.convertToUserFormula( paramField );
                            }
                            break;
                        case 189: {
                            // Field elements in crosstab cells already got their summary field
                            // from sumFields, so the link is ignored and not checked; elsewhere
                            // the field is set only when none is set yet.
                            Element elem = (Element)objectStack.peek();
                            // field elements of crosstab cells already have their field
                            if( elem.type == 36
                                    && ((ReportComponent)objectStack.elementAt( objectStack.size() - 2 )).type == 50 ) {
                                return;
                            }
                            if( elem.field == null ) {
                                elem.field = paramField;
                            }
                            break;
                        }
                        case 214:
                            currentField.setField( paramField );
                            break;
                        case 517:
                            ((SummaryField)currentField).field2nd = paramField;
                            break;
                        default:
                            break;
                    }
                    break;
            }
            // An unresolved reference is collected with the link's name and all its attributes,
            // unless the target accepted a missing field.
            if( paramField != null || !reportBrokenLink ) {
                return;
            }
            storeException( "Broken reference while loading report: " + name + "; "
                    + aPropertiesOfFormulaCard );
        } catch( Exception e ) {
            storeException( e );
        }
    }

    /**
     * Finds the field in the list of its type by its id.
     * 
     * @param objId
     *            The id of the field in the report
     * @param fieldTypeId
     *            the type of the field
     * @return The found field or null if no such field exists
     */
    private Field getField( int objId, int fieldTypeId ) {
        FieldList table;
        // Selects the per-report list for the type id and searches it by idForXMLParser; unknown
        // type ids give null.
        switch( fieldTypeId ) {
            case 10:
                table = currentReport.spFieldList;
                break;
            case 11:
                table = currentReport.sumFieldList;
                break;
            case 12:
                table = currentReport.grFieldList;
                break;
            case 13:
                table = currentReport.fmFieldList;
                break;
            case 14:
                // Database fields are searched in the renderer's own list and returned from there.
                for( int i = 0; i < currentReport.renderer.getDbFields().size(); i++ ) {
                    Field field = currentReport.renderer.getDbFields().elementAt( i );
                    if( field.idForXMLParser == objId ) {
                        return field;
                    }
                }
                table = null;
                break;
            case 15:
                table = currentReport.sortFieldList;
                break;
            case 16:
                table = currentReport.pmtFieldList;
                break;
            case 17:
                table = currentReport.sqlFieldList;
                break;
            default:
                return null;
        }
        if( table == null ) {
            return null;
        }
        for( int i = 0; i < table.size(); i++ ) {
            Field field = table.elementAt( i );
            if( field.idForXMLParser == objId ) {
                return field;
            }
        }
        // Example: special field id 7 not found in the list gives a new SpecialField with special
        // type 7.
        if( fieldTypeId == 10 ) {
            // special fields are created on demand
            SpecialField sp = new SpecialField( currentReport.renderer );
            sp.setSpecialType( objId );
            return sp;
        }
        return null;
    }

    /**
     * Use the reference name of a field to find it.
     * 
     * @return The found field or null if no such field exists
     * @param refName
     *            The reference name of the field in the report
     */
    Field getField( final String refName ) {
        if( refName == null ) {
            return null;
        }
        // The field type is derived from the reference name. Example: a non-database reference
        // "Xsum" is searched as "sum" in the list of its type, ignoring case.
        int aType = RendererBase.getFieldTypeByName( refName );
        // all but database field names start with a prefix character
        String name = (aType == 14) ? refName : refName.substring( 1 );
        FieldList table;

        switch( aType ) {
            case 10:
                table = currentReport.spFieldList;
                break;
            case 11:
                table = currentReport.sumFieldList;
                break;
            case 12:
                table = currentReport.grFieldList;
                break;
            case 13:
                table = currentReport.fmFieldList;
                break;
            case 14:
                // Database fields are looked up by the full reference name in the renderer.
                return currentReport.renderer.getDbFields().get( refName );
            case 15:
                table = currentReport.sortFieldList;
                break;
            case 16:
                table = currentReport.pmtFieldList;
                break;
            case 17:
                table = currentReport.sqlFieldList;
                break;
            default:
                return null;
        }
        if( table == null ) {
            return null;
        }
        for( int i = 0; i < table.size(); i++ ) {
            Field field = table.elementAt( i );
            if( name.equalsIgnoreCase( field.name ) ) {
                return field;
            }
        }
        return null;
    }

    /**
     * Removes a namespace prefix (ended with ':') from the element name.
     * 
     * @param anInputText
     *            the element name, possibly starting with '/'
     * @return The element name without prefix
     */
    private String getElementName( String anInputText ) {
        // Example: "ns:Field" gives "Field" and "/ns:Field" gives "/Field".
        int start = anInputText.indexOf( ':' );

        if( start == -1 ) {
            return anInputText;
        } else if( anInputText.charAt( 0 ) == '/' ) {
            return "/" + anInputText.substring( start + 1 );
        } else {
            return anInputText.substring( start + 1 );
        }
    }

    /**
     * To get the position of a valid parameter splitter space or tab
     * 
     * @param i1
     *            the first position or -1
     * @param i2
     *            the second position or -1
     * @return The smaller found position or -1 when there is no valid splitter.
     */
    private int minIdx( int i1, int i2 ) {
        // Example: minIdx(7, -1) is 7, minIdx(7, 4) is 4, and two negative values give -1.
        if( i2 < 0 ) {
            return i1;
        } else if( i1 < 0 ) {
            return i2;
        } else {
            // the smallest index
            return (i1 < i2) ? i1 : i2;
        }
    }

    /**
     * read the properties of an element. The input text is the complete tag without the element name.
     */
    private void readXmlParameter( String text, Properties properties, boolean end ) {
        int idx = 0;

        // Each round cuts one name="value" pair. The split point is the first space or tab after
        // the closing quote of the first quoted value, so spaces inside values survive. Example:
        // for ' a="x y" b="z"/>' the first round yields a="x y" and leaves b="z"/> for the next
        // round.
        while( idx != -1 ) {
            // skip behind the end of the next quoted value
            int start = text.indexOf( '"', text.indexOf( '"' ) + 1 );
            idx = minIdx( text.indexOf( ' ', start + 1 ), text.indexOf( '\t', start + 1 ) );

            // cut the name="value" pair
            String pair;
            if( idx >= 0 ) {
                pair = text.substring( 0, idx ).trim();
            } else {
                pair = text.trim();
            }

            // cut the rest
            text = text.substring( idx + 1, text.length() );

            if( pair.length() != 0 ) {
                int eq = pair.indexOf( '=' );
                if( eq != -1 ) {
                    String name = pair.substring( 0, eq ).trim();
                    String value;
                    // Only the last pair carries the end of the tag: one character '>' for a start
                    // tag, two for "/>" or "?>", and these are cut before the quotes are removed.
                    if( idx != -1 ) {
                        value = pair.substring( eq + 1 ).trim();
                    } else if( !end ) {
                        // the last pair ends with '>'
                        value = pair.substring( eq + 1, pair.length() - 1 ).trim();
                    } else {
                        // the last pair ends with '/>' or '?>'
                        value = pair.substring( eq + 1, pair.length() - 2 ).trim();
                    }
                    // remove the quotes
                    value = ParserXML.decodeXML( value.substring( 1, value.length() - 1 ) );
                    // The value is decoded, and attributes with a namespace prefix in their name
                    // are dropped.
                    if( name.indexOf( ":" ) == -1 ) {
                        properties.put( name, value );
                    }
                }
            }
        }
    }

    static String decodeXML( String content ) {
        // Null or empty input gives an empty string.
        if( content == null || content.length() < 1 ) {
            return "";
        } else {
            StringBuilder buffer;
            buffer = new StringBuilder( content );
            // An entity is only considered when the first ';' after the '&' lies 3 to 5 characters
            // later; the '&' is overwritten with the decoded character and the rest of the entity
            // deleted, so scanning continues right after it. Example: "a&lt;b" becomes "a<b" and
            // "&#62;" becomes ">".
            for( int i = 0; i < buffer.length() - 3; i++ ) {
                if( buffer.charAt( i ) == '&' && buffer.indexOf( ";", i ) >= i + 3 && buffer.indexOf( ";", i ) <= i + 5 ) {
                    // we could find an encoding symbol
                    if( buffer.charAt( i + 1 ) == '#' ) {
                        // now we search for known special symbols from the XML standard
                        if( buffer.charAt( i + 2 ) == '6' ) {
                            if( buffer.charAt( i + 3 ) == '2' ) {
                                // '>'
                                buffer.setCharAt( i, '>' );
                                buffer.delete( i + 1, i + 5 );
                            } else if( buffer.charAt( i + 3 ) == '0' ) {
                                // '<'
                                buffer.setCharAt( i, '<' );
                                buffer.delete( i + 1, i + 5 );
                            }
                        } else if( buffer.charAt( i + 2 ) == '3' ) {
                            if( buffer.charAt( i + 3 ) == '4' ) {
                                // '"'
                                buffer.setCharAt( i, '"' );
                                buffer.delete( i + 1, i + 5 );
                            } else if( buffer.charAt( i + 3 ) == '8' ) {
                                // '&'
                                buffer.setCharAt( i, '&' );
                                buffer.delete( i + 1, i + 5 );
                            } else if( buffer.charAt( i + 3 ) == '9' ) {
                                // apostrophe
                                buffer.setCharAt( i, '\'' );
                                buffer.delete( i + 1, i + 5 );
                            }
                        }
                    } else if( buffer.charAt( i + 1 ) == 'a' ) {
                        if( buffer.charAt( i + 2 ) == 'p' ) {
                            if( buffer.charAt( i + 3 ) == 'o' && buffer.charAt( i + 4 ) == 's' ) {
                                buffer.setCharAt( i, '\'' );
                                buffer.delete( i + 1, i + 6 );
                            }
                        } else if( buffer.charAt( i + 2 ) == 'm' && buffer.charAt( i + 3 ) == 'p' ) {
                            buffer.setCharAt( i, '&' );
                            buffer.delete( i + 1, i + 5 );
                        }
                    } else if( buffer.charAt( i + 1 ) == 'l' ) {
                        if( buffer.charAt( i + 2 ) == 't' ) {
                            buffer.setCharAt( i, '<' );
                            buffer.delete( i + 1, i + 4 );
                        }
                    } else if( buffer.charAt( i + 1 ) == 'g' ) {
                        if( buffer.charAt( i + 2 ) == 't' ) {
                            buffer.setCharAt( i, '>' );
                            buffer.delete( i + 1, i + 4 );
                        }
                    } else if( buffer.charAt( i + 1 ) == 'q' && buffer.charAt( i + 2 ) == 'u'
                            && buffer.charAt( i + 3 ) == 'o' && buffer.charAt( i + 4 ) == 't' ) {
                        buffer.setCharAt( i, '"' );
                        buffer.delete( i + 1, i + 6 );
                    }
                }
            }
            return buffer.toString();
        }
    }

    /**
     * Stores a warning with the given message.
     */
    void storeException( String iPartOneOfTheExceptionMessage ) {
        // Wraps the message as a Parser_Misc_Warning ReportException.
        Object[] parameter = { iPartOneOfTheExceptionMessage };
        storeException( ReportExceptionFactory.createReportException(
                ErrorCode.Parser_Misc_Warning, parameter ) );
    }

    void storeException( Exception anException ) {
        // Problems from subreports go to the same list of the main parser's engine, so mainReport
        // and that list must be set before parsing starts.
        getMainParser().getLoadExceptions().add( anException );
    }

    // ---------------------------------------------------------------------------------------

    static final Integer DOT_TOKEN = new Integer( 0 );

    static final Integer DDOT_TOKEN = new Integer( 1 );

    static final Integer GMT_TOKEN = new Integer( 3 );

    static final Integer JAN_TOKEN = new Integer( 4 );

    static final Integer FEB_TOKEN = new Integer( 5 );

    static final Integer MAR_TOKEN = new Integer( 6 );

    static final Integer APR_TOKEN = new Integer( 7 );

    static final Integer MAY_TOKEN = new Integer( 8 );

    static final Integer JUN_TOKEN = new Integer( 9 );

    static final Integer JUL_TOKEN = new Integer( 10 );

    static final Integer AUG_TOKEN = new Integer( 11 );

    static final Integer SEP_TOKEN = new Integer( 12 );

    static final Integer OCT_TOKEN = new Integer( 13 );

    static final Integer NOV_TOKEN = new Integer( 14 );

    static final Integer DEC_TOKEN = new Integer( 15 );

    static final Integer SLASH_TOKEN = new Integer( 16 );

    static final Integer MINUS_TOKEN = new Integer( 17 );

    static final Integer ILLEGAL_TOKEN = new Integer( 18 );

    /**
     * Gives the text of a separator token for error messages; all other tokens print as a space.
     */
    static final String printToken( Integer token ) {
        switch( token ) {
            case 0:
                return ".";
            case 1:
                return ":";
            case 2:
                return ",";
            case 16:
                return "/";
            default:
                return " ";
        }
    }

    /**
     * Splits the input into tokens in buffer: digit runs as String tokens, separators, GMT and
     * month names as Integer tokens, spaces dropped, and any other character as ILLEGAL_TOKEN.
     * Example: "12:30" gives "12", DDOT_TOKEN and "30".
     */
    private String scan( Vector buffer, String input ) throws ReportException {
        while( input.length() > 0 ) {
            switch( input.charAt( 0 ) ) {
                case ' ':
                    input = scanLayout( buffer, "", input );
                    break;
                case '/':
                    input = scanSlash( buffer, "", input );
                    break;
                case '-':
                    input = scanMinus( buffer, "", input );
                    break;
                case '.':
                    input = scanDot( buffer, "", input );
                    break;
                case ':':
                    input = scanDDot( buffer, "", input );
                    break;
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '0':
                    input = scanNumber( buffer, "", input );
                    break;
                case 'G':
                    input = scanGMT( buffer, "", input );
                    break;
                case 'A':
                case 'D':
                case 'F':
                case 'J':
                case 'M':
                case 'N':
                case 'O':
                case 'S':
                    input = scanMonthName( buffer, "", input );
                    break;
                default:
                    input = scanIllegal( buffer, "", input );
                    break;
            }
        }
        return input;
    }

    /**
     * Removes an expected prefix, or throws a syntax error naming the expected text.
     */
    private String shift( String input, String prefix ) throws ReportException {
        if( input.startsWith( prefix ) ) {
            return input.substring( prefix.length() );
        }
        Object[] param = { "Syntax error: while scanning " + input + ". " + prefix + " expected." };
        throw ReportExceptionFactory.createReportException(
                ErrorCode.Parser_Misc_Warning, param );
    }

    private String scanIllegal( Vector buffer, String charsRead, String input ) {
        buffer.addElement( ILLEGAL_TOKEN );
        return input.substring( 1 );
    }

    /**
     * Skips consecutive spaces.
     */
    private String scanLayout( Vector buffer, String charsRead, String input ) {
        if( isLayout( input.charAt( 0 ) ) ) {
            return scanLayout( buffer, charsRead, input.substring( 1 ) );
        } else {
            return input;
        }
    }

    private String scanDDot( Vector buffer, String charsRead, String input )
            throws ReportException {
        String rest = shift( input, ":" );
        buffer.addElement( DDOT_TOKEN );
        return rest;
    }

    private String scanDot( Vector buffer, String charsRead, String input )
            throws ReportException {
        String rest = shift( input, "." );
        buffer.addElement( DOT_TOKEN );
        return rest;
    }

    private String scanSlash( Vector buffer, String charsRead, String input )
            throws ReportException {
        String rest = shift( input, "/" );
        buffer.addElement( SLASH_TOKEN );
        return rest;
    }

    private String scanMinus( Vector buffer, String charsRead, String input )
            throws ReportException {
        String rest = shift( input, "-" );
        buffer.addElement( MINUS_TOKEN );
        return rest;
    }

    /**
     * Collects digits recursively into charsRead and adds them as one String token once a
     * non-digit or the end of the input is reached.
     */
    private String scanNumber( Vector buffer, String charsRead, String input )
            throws ReportException {
        if( input.length() == 0 ) {
            buffer.add( charsRead );
            return input;
        } else {
            char arrow = input.charAt( 0 );
            if( isDigit( arrow ) ) {
                return scanNumber( buffer, charsRead + arrow, input.substring( 1 ) );
            } else {
                buffer.add( charsRead );
                return input;
            }
        }
    }

    private String scanGMT( Vector buffer, String charsRead, String input )
            throws ReportException {
        // Consumes characters one at a time until the three collected characters are "GMT".
        if( charsRead.equals( "GMT" ) ) {
            buffer.addElement( GMT_TOKEN );
            return input;
        } else {
            return scanGMT( buffer, charsRead + input.charAt( 0 ), input
                    .substring( 1 ) );
        }
    }

    private String scanMonthName( Vector buffer, String charsRead, String input )
            throws ReportException {
        // Grows charsRead one character at a time until it names a month; more than three
        // characters is an error. Example: "Sat 1" is tried as "", "S", "Sa" and "Sat", and fails
        // when "Sat " would be tried.
        if( charsRead.length() > 3 ) {
            Object[] param = { charsRead + input };
            throw ReportExceptionFactory.createReportException(
                    ErrorCode.Parser_MonthExpected, param );
        } else {
            Integer monthToken = getMonthToken( charsRead );
            if( monthToken != null ) {
                buffer.addElement( monthToken );
                return input;
            } else {
                return scanMonthName( buffer, charsRead + input.charAt( 0 ),
                        input.substring( 1 ) );
            }
        }
    }

    private boolean isLayout( char c ) {
        return c == ' ';
    }

    private boolean isDigit( char c ) {
        return Character.isDigit( c );
    }

    /**
     * Only three-letter abbreviations with a capital first letter match.
     */
    private Integer getMonthToken( String c ) {
        if( c.equals( "Jan" ) ) {
            return JAN_TOKEN;
        } else if( c.equals( "Feb" ) ) {
            return FEB_TOKEN;
        } else if( c.equals( "Mar" ) ) {
            return MAR_TOKEN;
        } else if( c.equals( "Apr" ) ) {
            return APR_TOKEN;
        } else if( c.equals( "May" ) ) {
            return MAY_TOKEN;
        } else if( c.equals( "Jun" ) ) {
            return JUN_TOKEN;
        } else if( c.equals( "Jul" ) ) {
            return JUL_TOKEN;
        } else if( c.equals( "Aug" ) ) {
            return AUG_TOKEN;
        } else if( c.equals( "Sep" ) ) {
            return SEP_TOKEN;
        } else if( c.equals( "Oct" ) ) {
            return OCT_TOKEN;
        } else if( c.equals( "Nov" ) ) {
            return NOV_TOKEN;
        } else if( c.equals( "Dec" ) ) {
            return DEC_TOKEN;
        } else {
            return null;
        }
    }

    // -----------------------------------------------------------------------------------------------

    private Date parseGMTDate( Vector symbols, String originalInput )
            throws ReportException {
        try {
            // Expects day, month as name or number, year, then hours:minutes:seconds and GMT;
            // numeric months are 1-based and shifted to 0-based. Date.UTC counts years from 1900,
            // so 1900 is subtracted first.
            int day = parseInt( symbols );
            int month;
            if( symbols.elementAt( 0 ) instanceof Integer ) {
                month = parseMonthname( symbols );
            } else if( symbols.elementAt( 0 ) instanceof String ) {
                month = parseInt( symbols ) - 1;
            } else {
                Object[] param = { "Syntax error: while parsing " + originalInput
                        + "\nExpecting month between 1-12 or Jan-Dec." };
                throw ReportExceptionFactory.createReportException(
                        ErrorCode.Parser_Misc_Warning, param );
            }
            int year = parseInt( symbols );
            int hours = parseInt( symbols );
            shift( symbols, DDOT_TOKEN );
            int minutes = parseInt( symbols );
            shift( symbols, DDOT_TOKEN );
            int seconds = parseInt( symbols );
            shift( symbols, GMT_TOKEN );
            return new Date( Date.UTC( year - 1900, month, day, hours, minutes,
                    seconds ) );
        } catch( Exception e ) {
            // Any failure, including running out of tokens, becomes a syntax error that names the
            // input.
            Object[] param = { "Syntax error: while parsing " + originalInput
                    + "\n" + e.getMessage() };
            throw ReportExceptionFactory.createReportException(
                    ErrorCode.Parser_Misc_Warning, param );
        }
    }

    private Date parseUSDate( Vector symbols, String originalInput )
            throws ReportException {
        try {
            // Reads three numbers separated by '/', taken as day, month and year, then hours '.'
            // minutes; the Date constructor works in local time, counts years from 1900 and months
            // from 0, and seconds are 0.
            int day = parseInt( symbols );
            shift( symbols, SLASH_TOKEN );
            int month = parseInt( symbols );
            shift( symbols, SLASH_TOKEN );
            int year = parseInt( symbols );
            int hours = parseInt( symbols );
            shift( symbols, DOT_TOKEN );
            int minutes = parseInt( symbols );

            return new Date( year - 1900, month - 1, day, hours, minutes, 0 );
        } catch( Exception e ) {
            Object[] param = { "Syntax error: while parsing " + originalInput
                    + "\n" + e.getMessage() };
            throw ReportExceptionFactory.createReportException(
                    ErrorCode.Parser_Misc_Warning, param );
        }
    }

    private Date parseUSAltDate( Vector symbols, String originalInput )
            throws ReportException {
        try {
            // Same layout as the slash form, but with '-' between the date parts and ':' in the
            // time.
            int day = parseInt( symbols );
            shift( symbols, MINUS_TOKEN );
            int month = parseInt( symbols );
            shift( symbols, MINUS_TOKEN );
            int year = parseInt( symbols );
            int hours = parseInt( symbols );
            shift( symbols, DDOT_TOKEN );
            int minutes = parseInt( symbols );

            return new Date( year - 1900, month - 1, day, hours, minutes, 0 );
        } catch( Exception e ) {
            Object[] param = { "Syntax error: while parsing " + originalInput
                    + "\n" + e.getMessage() };
            throw ReportExceptionFactory.createReportException(
                    ErrorCode.Parser_Misc_Warning, param );
        }
    }

    private Date parseEUDate( Vector symbols, String originalInput )
            throws ReportException {
        try {
            // Same layout, with '.' between the date parts and ':' in the time.
            int day = parseInt( symbols );
            shift( symbols, DOT_TOKEN );
            int month = parseInt( symbols );
            shift( symbols, DOT_TOKEN );
            int year = parseInt( symbols );
            int hours = parseInt( symbols );
            shift( symbols, DDOT_TOKEN );
            int minutes = parseInt( symbols );

            return new Date( year - 1900, month - 1, day, hours, minutes, 0 );
        } catch( Exception e ) {
            Object[] param = { "Syntax error: while parsing " + originalInput
                    + "\n" + e.getMessage() };
            throw ReportExceptionFactory.createReportException(
                    ErrorCode.Parser_Misc_Warning, param );
        }
    }

    Date parseDate( String originalInput ) {

        // Tries the layouts in turn: the token-based GMT form, SimpleDateFormat with its default
        // pattern and lenient parsing, Date.parse, then the '/', '.' and '-' forms. Each
        // token-based attempt rescans the input, because parsing removes tokens from the vector.
        Vector buffer = new Vector();
        try {
            scan( buffer, originalInput );
            return parseGMTDate( buffer, originalInput );
        } catch( Exception gmt ) {
            // first try to let the system date detection do the work
            SimpleDateFormat einParser = new SimpleDateFormat();
            einParser.setLenient( true );
            // With a ParsePosition, parse returns null instead of throwing when the text does not
            // match.
            Date myDate = einParser.parse( originalInput, new ParsePosition( 0 ) );
            if( myDate != null ) {
                return myDate;
            }

            try {
                myDate = new Date( Date.parse( originalInput ) );
                if( myDate != null ) {
                    return myDate;
                } else {
                    Object[] params = { "Error: while reading " + originalInput };
                    throw ReportExceptionFactory.createReportException( ErrorCode.Parser_Misc_Warning, params );
                }
            } catch( Exception java5dateParseException ) {
                // try to parse the date in US syntax
                try {
                    buffer.clear();
                    scan( buffer, originalInput );
                    return parseUSDate( buffer, originalInput );
                } catch( Exception usDateException ) {
                    // then in EU syntax
                    try {
                        buffer.clear();
                        scan( buffer, originalInput );
                        return parseEUDate( buffer, originalInput );
                    } catch( Exception eu ) {
                        // then in the alternative US syntax
                        try {
                            buffer.clear();
                            scan( buffer, originalInput );
                            return parseUSAltDate( buffer, originalInput );
                        } catch( Exception altDateException ) {
                            // When every layout fails, the message of the '/' attempt is collected
                            // and null is returned.
                            storeException( "Error: while reading " + originalInput + "\n"
                                    + usDateException.getMessage() );
                            return null;
                        }
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------------

    private int parseMonthname( Vector symbols ) throws ReportException {
        // Removes the next token and maps month tokens to 0-based month numbers; example:
        // MAR_TOKEN gives 2.
        Object obj = symbols.remove( 0 );

        if( obj instanceof Integer ) {
            if( ((Integer)obj).intValue() == JAN_TOKEN.intValue() ) {
                return 0;
            } else if( ((Integer)obj).intValue() == FEB_TOKEN.intValue() ) {
                return 1;
            } else if( ((Integer)obj).intValue() == MAR_TOKEN.intValue() ) {
                return 2;
            } else if( ((Integer)obj).intValue() == APR_TOKEN.intValue() ) {
                return 3;
            } else if( ((Integer)obj).intValue() == MAY_TOKEN.intValue() ) {
                return 4;
            } else if( ((Integer)obj).intValue() == JUN_TOKEN.intValue() ) {
                return 5;
            } else if( ((Integer)obj).intValue() == JUL_TOKEN.intValue() ) {
                return 6;
            } else if( ((Integer)obj).intValue() == AUG_TOKEN.intValue() ) {
                return 7;
            } else if( ((Integer)obj).intValue() == SEP_TOKEN.intValue() ) {
                return 8;
            } else if( ((Integer)obj).intValue() == OCT_TOKEN.intValue() ) {
                return 9;
            } else if( ((Integer)obj).intValue() == NOV_TOKEN.intValue() ) {
                return 10;
            } else if( ((Integer)obj).intValue() == DEC_TOKEN.intValue() ) {
                return 11;
            } else {
                Object[] param = { "Syntax Error: Jan-Dec required: " + obj };
                throw ReportExceptionFactory.createReportException(
                        ErrorCode.Parser_Misc_Warning, param );
            }
        } else {
            Object[] param = { "Syntax Error: Jan-Dec required: " + obj };
            throw ReportExceptionFactory.createReportException(
                    ErrorCode.Parser_Misc_Warning, param );
        }
    }

    int parseInt( Vector symbols ) throws ReportException {
        // Consumes one token, which has to be a digit String; an empty vector makes remove(0)
        // throw.
        Object obj = symbols.remove( 0 );
        if( obj instanceof String ) {
            return Integer.parseInt( (String)obj );
        } else {
            Object[] param = { "A number is required here: " + obj };
            throw ReportExceptionFactory.createReportException(
                    ErrorCode.Parser_Misc_Warning, param );
        }
    }

    void shift( Vector symbols, Integer specificObject )
            throws ReportException {
        // Consumes one token and requires it to be the given separator token.
        Object obj = symbols.remove( 0 );
        if( !(obj instanceof Integer && ((Integer)obj).equals( specificObject )) ) {

            Object[] param = { "Syntax error: \"" + printToken( specificObject ) + "\" required" };
            throw ReportExceptionFactory.createReportException(
                    ErrorCode.Parser_Misc_Warning, param );
        }
    }

    // -----------------------------------------------------------------------------------------------
    /**
     * To store the current report parser
     */
    class ReportParser {

        /**
         * Renderer the collected field lists belong to.
         */
        private RendererBase renderer = null;

        /**
         * Fields for the current report. Needed when processing a subreport to get the fields of the current report
         * and not for the complete parser
         */
        final FieldList fmFieldList;

        final FieldList pmtFieldList;

        final FieldList grFieldList;

        final FieldList sumFieldList;

        final FieldList sqlFieldList;

        final FieldList sortFieldList;

        final FieldList spFieldList;

        /**
         * Constructor to create a new parser
         * 
         * @param renderer
         *            The current renderer
         */
        ReportParser( RendererBase renderer ) {

            // The engine's special fields are registered first and copied into spFieldList, so
            // link lookups by id find an existing special field before a new one is created.
            fmFieldList = new FieldList();
            pmtFieldList = new FieldList();
            grFieldList = new FieldList();
            sumFieldList = new FieldList();
            sqlFieldList = new FieldList();
            sortFieldList = new FieldList();
            spFieldList = new FieldList();

            this.renderer = renderer;
            RDC.addAllSPFields( renderer.getEngine() );
            spFieldList.addAll( renderer.spFields );
        }

        /**
         * Copies the renderer's existing fields into the lists, so a fragment parsed into a loaded
         * report can link to them.
         */
        void importFieldLists() {
            fmFieldList.addAll( renderer.fmFields );
            pmtFieldList.addAll( renderer.getPrompts() );
            grFieldList.addAll( renderer.grFields );
            sumFieldList.addAll( renderer.summaryFields );
            sqlFieldList.addAll( renderer.sqlFields );
            sortFieldList.addAll( renderer.sorts );
        }

        void finishReport() {
            // Copies the group, summary, SQL and sort lists into renderer arrays; formula fields
            // and prompts are copied when their list tags close.
            renderer.grFields = new GroupField[grFieldList.size()];
            grFieldList.toArray( renderer.grFields );

            renderer.summaryFields = new SummaryField[sumFieldList.size()];
            sumFieldList.toArray( renderer.summaryFields );

            renderer.sqlFields = new SQLField[sqlFieldList.size()];
            sqlFieldList.toArray( renderer.sqlFields );

            renderer.sorts = new SortField[sortFieldList.size()];
            sortFieldList.toArray( renderer.sorts );
        }

        /**
         * @return the renderer
         */
        RendererBase getRenderer() {
            return renderer;
        }

        Engine getEngine() {
            Engine engine = null;

            if( renderer != null ) {
                engine = renderer.getEngine();
            }

            return engine;
        }

        /**
         * The list storeException appends to.
         */
        ArrayList<Exception> getLoadExceptions() {
            return getEngine().loadExceptions;
        }
    }

    /**
     * Static method to load a report engine from a file or a reader.
     * 
     * @param file
     *            the file to read from
     * @param reader
     *            the reader to read data from
     * @param properties
     *            the engine parameters to set, may be null
     * @param threadName
     *            the name for the engine, may be null
     * @return a Engine engine
     * @throws ReportException
     *             when a error occurs, reason is detailed
     */
    static Engine loadEngineInternal( File file, BufferedReader reader,
            Properties properties, String threadName ) throws ReportException {
        Engine engine = null;
        Object xmlConf = null;
        boolean fileName = false;
        // With a file and a reader, the reader is parsed and the file only gives the location;
        // with only a file, it is opened as UTF-8; with only a reader, the location is empty; with
        // neither, an empty engine is returned.
        if( file != null ) {
            if( reader != null ) {
                try {
                    ParserXML parser = new ParserXML();
                    engine = parser.loadEngineImpl( file, reader, threadName );
                } catch( IOException e ) {
                    // I/O failures are wrapped as ReportIOException.
                    throw new ReportIOException( e.getMessage(), 0, e );
                }
            } else {
                // have file
                ParserXML parser = new ParserXML();
                engine = parser.loadEngineImpl( file, threadName );
            }
            fileName = true;
        } else if( reader != null ) {
            try {
                // have no file, but reader
                ParserXML parser = new ParserXML();
                engine = parser.loadEngineImpl( file, reader, threadName );
            } catch( IOException e ) {
                throw new ReportIOException( e.getMessage(), 0, e );
            }
        } else {
            engine = new Engine( threadName );
        }
        // Given properties are applied through Utils.setEngineParams; otherwise references are
        // initialised when the engine's RC status is 0.
        if( properties != null ) {
            Utils.setEngineParams( null, engine, properties, null, null, fileName );
        } else if( engine != null && engine.getRCStatus() == 0 ) {
            engine.initializeReferences();
        }
        return engine;
    }

}
