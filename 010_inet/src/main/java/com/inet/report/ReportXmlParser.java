/*
 * Reads the XML form of a report character by character and builds the report objects of a report
 * context from it. parseContent hands each '<' to parseTagStart, parseTagOpening splits a tag into
 * name and attributes, and handleTag maps the name to a symbol and calls the matching create,
 * handle or apply method, while parseElementText routes CDATA text. Shared fields hold the
 * position: stack keeps the open tag names, objectStack the objects being built, tagContext the
 * open property list, and ParseState the field lists of the current report. After the input ends
 * the report is validated and subreport links resolved, and a token scanner reads dates.
 */
package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.IntStack;
import com.inet.lib.list.ObjectList;
import com.inet.lib.util.Encryption;
import com.inet.report.beans.ErrorJavaBean;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfigurationXMLFileStore;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.util.EngineUtils;
import com.inet.report.util.ReportParsingUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class reads the XML version of a report file.
 */
final class ReportXmlParser {

    /**
     * Source of every character the parser reads. parseInto sets it before parsing starts, every
     * scanning method reads from it one character at a time, and a Chart2 element is handed the
     * same reader so it can consume its own nested XML, which moves the shared position past that
     * XML.
     */
    private BufferedReader reader;

    /** The fields of the report that is currently parsed. */
    Fields fields;

    /** The current state of the parsing process. */
    ParseState state;

    /** The root state is the main level of the parsed main report. */
    private ParseState rootState;

    /** The Group being built. */
    private Group group;

    /** The area being built. */
    private Area area;

    /** The section being built. */
    private Section section;

    /** The Element being built. */
    private Element element;

    /** The field being built. */
    private Field field;

    /** The join being built. */
    private Join join;

    /** The name of the from field. */
    private String joinFromName;

    /** The name of the to field. */
    private String joinToName;

    /**
     * Keeps track of the opening and closing XML elements of the parsed document, so that properties can be applied to
     * the right object.
     */
    private final IntStack tagContext = new IntStack();

    /**
     * Names of the open tags that have a separate closing tag, innermost on top. handleTag pushes
     * on an opening and pops on a closing, parseElementText uses the top name to decide where
     * CDATA text belongs, getIntProperty names it in warnings, and a non-empty stack at end of
     * input is reported as an unexpected end of file.
     */
    private Stack<String> stack = new Stack<String>();

    /** Set to <code>true</code> if the parsed tag is self-closing. */
    private boolean empty = false;

    /**
     * Report objects under construction, innermost on top. The top object is the usual target of
     * property values and the parent for new elements. Objects are pushed only for tags that are
     * not self-closing, because only those get a later closing call that pops them; pushing for a
     * self-closing tag would leave an entry that is never removed.
     */
    private Stack<Object> objectStack = new Stack<Object>();

    /**
     * Summary fields of the crosstab being read. The summary list tag allocates the array when an
     * object is already open, createSummaryField fills it at fieldCount, and field elements inside
     * crosstab cells take the entries in order through cellIndex.
     */
    private SummaryField[] summaryFields;

    /**
     * Crosstab grid line formats kept as a flat list of triples: draw flag, width and color index.
     * Property values fill it while tag 130 is open, and the closing of tag 128 turns each triple
     * into a CrossTabGridLineFormat.
     */
    private ObjectList gridLineFormats;

    /**
     * Crosstab grid line colors kept as a flat list of pairs, style then color, so the pair for
     * color index n sits at 2n and 2n + 1. Property values fill it while tag 129 is open.
     */
    private IntList gridLineColors;

    /**
     * Source field names of join conditions in the older join form, collected while a condition
     * list is open and paired by index with joinToNames when the join type value arrives.
     */
    private String[] joinFromNames;

    /**
     * Target field names of join conditions in the older join form; a condition value goes here
     * whenever this array exists, and it is cleared after the conditions are added.
     */
    private String[] joinToNames;

    /**
     * Name attribute of the open tag 151. A later property value of symbol 194 combines it with
     * its own value to get or create a table source on the first datasource.
     */
    private String tableFieldName;

    /**
     * Table source that SQL text, columns and input parameter names go to. It is chosen by tag
     * 5100, by the closing of a table column list or by symbol 194, and created as a default when
     * database SQL text arrives without one.
     */
    private TableSource tableSource;

    /**
     * Datasource currently being read or matched. Tag 5000 creates it, the closing of tag 23047
     * may replace it with a matching existing one, a provider's datasource name selects it, and
     * resetValueProvider clears it after each value provider.
     */
    private Datasource datasource;

    /**
     * Configuration built from the report's own property tags. It is non-null only between the
     * opening and closing of a configuration tag whose name DataSourceConfigurationManager does
     * not know, so property tags outside that window are ignored.
     */
    private DataSourceConfiguration dataSourceConfiguration;

    /**
     * Kind of default value provider being read, one of field, sql or cascading; it decides which
     * provider is built when tag 23048 closes.
     */
    private String providerType;

    /**
     * Index property of the value provider, read from symbol 205 and passed to field and cascading
     * providers.
     */
    private int providerIndex;

    /**
     * Query text of an sql value provider, read from symbol 23049.
     */
    private String providerSql;

    /**
     * Field reference name that is set on an sql value provider, read from symbol 23053.
     */
    private String providerFieldRef;

    /**
     * Key field of a field or cascading provider, resolved through a field reference of symbol
     * 23050 while the provider tag is open.
     */
    private DatabaseField keyField;

    /**
     * Value field of a field or cascading provider, resolved through a field reference of symbol
     * 23051.
     */
    private DatabaseField valueField;

    /**
     * Prompt field whose own provider a cascading provider builds on, resolved through a field
     * reference of symbol 23052.
     */
    private PromptField cascadingField;

    /**
     * Datasource attributes collected by property values while tag 23047 is open. They are
     * compared with the existing datasources when that tag closes and then cleared.
     */
    private Properties dataSourceProperties;

    /**
     * The major xml version of the parsed report.
     */
    int majorXmlVersion;

    /**
     * The minor xml version of the parsed report.
     */
    int minorXmlVersion;

    /**
     * Number of area pairs stored so far in the report's area pair array, and so the index the
     * next one goes to; handleReportRoot resets it for each report.
     */
    private int groupCount;

    /**
     * Next slot in the sections array of the open area; each section stores itself here and the
     * area's closing restarts it at 0.
     */
    private int sectionIndex;

    /**
     * Index of the paragraph being filled in the open text element. createText resets it and each
     * paragraph closing advances it.
     */
    private int paragraphIndex;

    /**
     * Index of the part being filled in the current paragraph. createParagraph resets it and each
     * part closing advances it.
     */
    private int partIndex;

    /**
     * Position within the current field list. Each field list tag resets it, the create methods
     * count up, crosstab summary fields use it as their slot, and group fields without a usable id
     * take it as their id.
     */
    private int fieldCount;

    /**
     * Next slot in the join name array being filled by symbol 213; the closing of a condition list
     * restarts it at 0.
     */
    private int joinConditionIndex;

    /**
     * Number of crosstab columns closed so far; every column after the first passes its grouped
     * field to its group on closing. Reset when the crosstab closes.
     */
    private int crossTabColumnIndex;

    /**
     * Number of crosstab rows closed so far; reset when the crosstab closes.
     */
    private int crossTabRowIndex;

    /**
     * Number of crosstab cells closed so far; reset when the crosstab closes.
     */
    private int crossTabColumnCellIndex;

    /**
     * Which collected crosstab summary field the next field element in a cell takes; reset to 0
     * when a cell, row or column opens.
     */
    private int cellIndex;

    /**
     * Counts text elements under crosstab parents other than cells; reset when a field element
     * opens in a cell.
     */
    private int textElementIndex;

    /**
     * Index of the subreport link being read; the link list opening resets it and each link
     * closing advances it.
     */
    private int subreportLinkIndex;

    /**
     * Index of the input parameter whose name is being read; advanced as each parameter tag closes
     * and reset when the parameter list closes.
     */
    private int sqlColumnIndex;

    /**
     * Number of values read for the current input parameter; only the value read while it is 0 is
     * stored as the parameter's name.
     */
    private int sqlValueIndex;

    /**
     * Number of chart groups whose sort settings follow, set by tag 100271.
     */
    private int sortGroupCount;

    /**
     * Index of the chart group whose sort settings are being read; set to 0 by tag 100271 and
     * advanced when a by-summary order closes inside a SummaryGrid.
     */
    private int sortGroupIndex;

    /**
     * Position in the prompt value descriptions; set to 0 whenever a description list opens.
     */
    int promptDescriptionIndex;

    /**
     * Counts the entries added to the specified order being read; reset when the order opens.
     */
    private int orderIndex;

    /**
     * Name of the table whose columns are being listed; when the list closes the columns are added
     * to the table source of that name.
     */
    private String tableName = "";

    /**
     * Column names of the listed table, filled in order by property values of symbol 170.
     */
    private String[] columnNames;

    /**
     * Column types parallel to columnNames; a value of symbol 172 is stored for the column whose
     * name came last, so each type must follow its name.
     */
    private int[] columnTypes;

    /**
     * Number of column names read so far, and so the next slot to fill.
     */
    private int columnIndex;

    /**
     * Set once a valid XML header was read. Tags are only parsed after that.
     */
    private boolean xmlHeaderSeen;
    /**
     * Depth inside the tag being skipped: it starts at 1, rises with each nested opening, falls
     * with each closing, and skipping ends when it reaches 0.
     */
    private int nestingDepth;
    /**
     * True while a tag and its content are skipped; tags are then only counted and CDATA sections
     * are not parsed.
     */
    private boolean skippingUnknown;
    /**
     * True when a skip was started for a whole join tag rather than an unknown one; it suppresses
     * both skip log messages.
     */
    private boolean skipUntilClosed;
    /**
     * Report file when parsing started from one; the main report takes its URL from it.
     */
    private File file;
    /**
     * Bytes of the embedded image being read; readImageBytes fills it from the CDATA and the image
     * tag's closing decodes it.
     */
    private ByteArrayOutputStream imageBytes;
    /**
     * Key under which the embedded image is stored in the report's images.
     */
    private String imageName;
    /**
     * Set by the first tag 300. From then on the joins read before are gone, tags 152 and 153 are
     * skipped with their content, and join values in context 131 are ignored.
     */
    private boolean joinsCleared;

    /**
     * Returns the state on the parse root level.
     *
     * @return ParseState the state
     */
    ParseState getRootState() {
        // reportError stores every load problem through this state, so problems found while a
        // subreport is read also end up in the main engine's list.
        return rootState;
    }

    /**
     * This method parses the file to an engine.
     *
     * @param file the rpt file to parse
     * @return the {@link Engine} with the loaded report
     * @throws ReportException if something is wrong with the report file
     */
    private Engine parseFile( File file, String lang ) throws ReportException {
        // Opens the file as UTF-8 and delegates to parseReaderWithReport; the file is kept in a
        // field so the main report's URL can be set from it. Any failure, including one from
        // opening the file, is logged and rethrown as a ReportException with the original as
        // cause.
        BufferedReader reader = null;
        try {
            this.file = file;
            reader = new BufferedReader( new InputStreamReader( new FileInputStream( file ), "UTF8" ) );
            return parseReaderWithReport( file, reader, lang );
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
            new Engine( lang ); // the created engine is not used
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        } finally {
            // The reader is closed in every case; a failure to close is only logged so it does not
            // replace the result or the original exception.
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
     * This method parses the report reader to an engine.
     *
     * @param file
     *            the rpt file from witch the reader content comes
     * @param reader
     *            the reader to parse the report
     * @return the {@link Engine} with the loaded report
     * @throws ReportException
     *             if the report has a syntaxerror or other problems
     */
    public static Engine parseReader( File file, BufferedReader reader, String lang ) throws ReportException {
        // Same as parseReaderWithProperties without report properties, so an engine still in init
        // state 0 gets its references initialised.
        return parseReaderWithProperties( file, reader, null, lang );
    }

    /**
     * This method parses the report reader to an engine.
     *
     * @param file
     *            the rpt from witch the reader was created or null
     * @param reader
     *            the reader to parse the report
     * @return the {@link Engine} with the loaded report
     * @throws ReportException
     *             if the report has a syntaxerror or other problems
     */
    private Engine parseReaderWithReport( File file, BufferedReader reader, String lang ) throws IOException,
            ReportException {

        // Creates a new engine, passing the language only when it is non-empty, sets the
        // renderer's report URL from the file path, and parses the reader into the renderer, which
        // is the main report context.
        Engine engine;
        if( (lang != null) && (lang.length() > 0) ) {
            engine = new Engine( lang );
        } else {
            engine = new Engine();
        }

        // Without a file an empty path is used, so the URL can still be built.
        if( file == null ) {
            file = new File( "" );
        }

        String filePath;
        // Absolute files give their absolute path; relative ones keep the path as given, which
        // makes the resulting URL relative too.
        if( file.isAbsolute() ) {
            filePath = file.getAbsolutePath();
        } else {
            filePath = file.getPath();
        }
        // For example C:\rep\my report.rpt with backslash separators becomes C:/rep/my report.rpt,
        // URLEncoder gives C%3A%2Frep%2Fmy+report.rpt, and restoring the slashes and turning +
        // into %20 yields file:C%3A/rep/my%20report.rpt.
        try {
            // the path is URL encoded with UTF-8
            engine.renderer.reportUrl = new URL( "file:" + URLEncoder.encode( filePath.replace( File.separatorChar, '/' ), "UTF-8" ).replace( "%2F", "/" ).replace( "+", "%20" ) );
        } catch( Exception e ) {
            reportError( e );
        }

        parseInto( reader, engine.renderer );
        return engine;
    }

    /**
     * Order matters here: the load exception list must exist before any problem is reported, state
     * starts null so the first report tag takes the root state, and subreport links are resolved
     * only after validation, when every subreport is present.
     */
    void parseInto( BufferedReader reader, ReportContext context ) throws IOException, ReportException {
        context.getEngine().loadExceptions = new ArrayList<Exception>();
        rootState = new ParseState( context );
        state = null;
        this.fields = null;

        this.reader = reader;
        context.getEngine().setReportPropertiesFlag( true );

        parseContent( context );

        validateReport( context );

        resolveSubreportLinks();
    }

    /** validate that the Report Object was correct and handle exceptions which are caught in parsing */
    void validateReport( ReportContext context ) throws ReportException {
        // A missing context fails at once; otherwise the collected problems are logged and the
        // area pair count is checked before loading is finished.
        if( context == null ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.InvalidRptRDC, "" );
        }
        // handle exception which are caught in parsing
        if( context.getEngine().loadExceptions != null && context.getEngine().loadExceptions.size() > 0 ) {
            // Problems collected while parsing are only logged here; they do not stop loading.
            for( int i = 0; i < context.getEngine().loadExceptions.size(); i++ ) {
                BaseUtils.error(context.getEngine().loadExceptions.get( i ));
            }
        }
        // A main report (id 0) needs at least three area pairs, since handleReportRoot takes
        // report header and footer from the first, page header and footer from the second and
        // details from the last; a subreport needs two. For example a main report with two pairs
        // fails with InvalidRptRDC and the report URL.
        if( context.getAreaPairs() == null
            || !(context.getAreaPairs().length >= 2 && (context.id != 0 || context.getAreaPairs().length >= 3)) ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.InvalidRptRDC, context.reportUrl );
        }
        // finishLoading runs only for a context that passed both checks.
        context.finishLoading();
    }

    private void parseContent(ReportContext context) throws IOException, ReportException {
        try {
            // Reads characters until end of input and hands each '<' to parseTagStart; all other
            // characters between tags are passed over here, since text content is read only
            // through the CDATA handlers.
            char input = (char) reader.read();
            // The cast turns the -1 end marker of read into 65535, so that value ends the loop.
            while (input != 65535) {
                if (input == '<') {
                    parseTagStart(context);
                }
                input = (char) reader.read();
            }

            // Tags still open at the end mean the document was cut off; this is only checked once
            // a valid XML header was seen.
            if (stack.size() > 0 && xmlHeaderSeen) {
                throw new IOException("Unexpected end of file");
            }

        } catch (IOException e) {
            // The failure is logged here and rethrown unchanged for the caller to wrap.
            BaseUtils.printStackTrace(e);
            throw e;
        }
    }

    private void parseTagStart(ReportContext context) throws IOException, ReportException {
        // The character after '<' decides the kind: '?' starts the XML declaration, '!' a comment
        // or CDATA section, and anything else an element tag, opening or closing.
        char input = (char) reader.read();
        switch (input) {
        case '?':
            parseXmlDeclaration();
            break;
        case '!':
            // Two more characters are read: '<!--' marks a comment, and anything else, such as the
            // '<![C' that starts a CDATA section, is taken as element text. While a tag is being
            // skipped the CDATA is not read here and its characters go through parseContent like
            // any other content.
            String tagStart = new String("<!");
            tagStart += (char) reader.read();
            tagStart += (char) reader.read();

            if (tagStart.equals("<!--")) {
                skipComment();
            } else if (!skippingUnknown) {
                parseElementText();
            }
            break;
        default:
            parseTagOpening(context, input);
            break;

        }
    }

    void parseXmlDeclaration() throws IOException {
        // Collects the whole declaration up to '>' and accepts it only if it starts with '<?xml',
        // ends with '?>' and its standalone, version and encoding attributes, with the given
        // defaults when absent, map to the expected symbols. Only then is xmlHeaderSeen set, which
        // every element tag requires.
        String tagBody = new String("<?");
        char input;
        do {
            input = (char) reader.read();
            tagBody += input;
        } while (input != 65535 && input != '>');

        if (tagBody.startsWith("<?xml") && tagBody.endsWith("?>")) {
            Properties properties = new Properties();
            // The five characters '<?xml' are cut off and the rest, ending in '?>', is parsed as
            // self-closing so two trailing characters are dropped from the last value. For example
            // version="1.0" encoding="UTF-8"?> gives version 1.0 and encoding UTF-8.
            parseAttributes(tagBody.substring(5).trim(), properties, true);

            int standalone = XmlUtils.symbols.get(getStringProperty(properties, "standalone", "yes"));
            int version = XmlUtils.symbols.get(getStringProperty(properties, "version", "1.0"));
            int encoding = XmlUtils.symbols.get(getStringProperty(properties, "encoding", "UTF-8"));

            // A declaration with other values is ignored and leaves the header unseen, so the
            // first element tag then ends parsing.
            if (standalone == 109
                && version == 108
                && encoding == 110) {
                xmlHeaderSeen = true;
            }
        }
    }

    private void skipComment() throws IOException {
        // The comment text is collected only to detect its '-->' ending and is then discarded;
        // nothing inside it is parsed.
        String tagBody = new String();
        // Reads until the comment closes or the input ends.
        int input;
        while (!tagBody.endsWith("-->") && (input = reader.read()) != -1) {
            tagBody += (char) input;
        }
    }

    /**
     * Returns the content of a CDATA section.
     *
     * @return lineString the line string.
     */
    private String getLine() {
        // parseTagStart has already read '<![C', so the five characters 'DATA[' come first and the
        // text follows up to ']]>'. For example '<![CDATA[a+b]]>' leaves 'DATA[a+b]]>' to read,
        // and cutting five characters at the front and three at the end gives 'a+b'.
        StringBuilder lineBuffer = new StringBuilder();
        do {
            try {
                // Get the next character.
                int read = reader.read();
                // End of input inside the section becomes an exception, which is stored as a load
                // problem before the text read so far is returned.
                if (read == -1) {
                    throw new IOException("Unexpected end of file");
                }
                // Carriage returns are dropped when the innermost open object is not a Field; with
                // no open object or a Field on top, every character is kept exactly as read.
                if (!objectStack.isEmpty() && !(objectStack.peek() instanceof Field)) {
                    char nextChar = (char) read;
                    // Skip CR
                    if (nextChar != '\r')
                        lineBuffer.append(nextChar);
                } else {
                    lineBuffer.append((char) read);
                }
            } catch (Exception x) {
                reportError(x);
                return lineBuffer.substring(5);
            }
        } while (lineBuffer.length() < 3 || !lineBuffer.substring(lineBuffer.length() - 3).endsWith("]]>"));

        // Skip the rest of the CDATA prefix and the suffix "]]>".
        return lineBuffer.substring(5, lineBuffer.length() - 3);
    }

    /**
     * Reads the CDATA of an embedded image line by line and appends each space-separated decimal
     * token to imageBytes as one signed byte. For example the line '12 -3 127' adds the bytes 12,
     * -3 and 127; a token that is not a number in -128..127 is stored as a load problem and
     * skipped.
     */
    private void readImageBytes() throws IOException {
        StringBuilder line = new StringBuilder();

        boolean finished = false;

        // Skip the rest of the CDATA prefix.
        for (int i = 0; i < 5; i++) {
            reader.read();
        }

        do {
            line.setLength(0);
            char nextChar = (char) reader.read();
            // A newline ends one line; end of input or a '>' that completes ']]>' ends the whole
            // image.
            while (nextChar != '\n') {
                if (nextChar == 65535) {
                    finished = true;
                    break;
                }
                if (nextChar != '\r') {
                    line.append(nextChar);
                }
                if (nextChar == '>' && line.lastIndexOf("]]>") >= 0) {
                    finished = true;
                    break;
                }
                nextChar = (char) reader.read();
            }

            String lineString;
            // Only the final line carries ']]>', which is cut off before the line is split into
            // tokens.
            if (finished && line.lastIndexOf("]]>") >= 0) {
                lineString = line.substring(0, line.length() - 3);
            } else {
                lineString = line.toString();
            }
            StringTokenizer scanner = new StringTokenizer(lineString, " ");
            while (scanner.hasMoreTokens()) {
                String value = scanner.nextToken();
                try {
                    imageBytes.write(new Byte(value));
                } catch (Exception ex) {
                    reportError(ex);
                }
            }
        } while (!finished);
    }

    /**
     * Parses the text of a CDATA section and inserts it into the structure of the report depending on which element
     * has been read.
     *
     * @throws IOException if the report file cannot be read
     */
    private void parseElementText() throws IOException {
        // The innermost open tag name, compared without case, decides which object receives the
        // CDATA text. For tag names not listed here, and for Element tags of other types, the
        // CDATA is not read and its characters later go through parseContent like any other
        // content.
        String string = stack.peek();
        if (string.equalsIgnoreCase("Field")) {
            String formula = getLine();
            // The field kind decides the target: a field of type 13 is cast to FormulaField and
            // takes the text as formula with its references reset, type 17 is cast to SQLField and
            // takes it as SQL, and for other kinds the text is read and dropped.
            switch (field.getType()) {
            case 13:
                ((FormulaField) field).setFormula( formula );
                ((FormulaField) field).resetReferences();
                break;
            case 17:
                ((SQLField) field).sql = formula;
                break;
            default:
                break;
            }
        } else if (string.equalsIgnoreCase("Element")) {
            // Only an element of type 35, cast to Text, takes text here, into the part at the
            // current paragraph and part indices that the paragraph and part tags set up.
            switch (element.type) {
            case 35:
                String text = getLine();
                ((Text) element).paragraphs[paragraphIndex].parts[partIndex].text = text;
                break;
            default:
                break;
            }
        } else if (string.equalsIgnoreCase("Image")) {
            readImageBytes();
        } else if (string.equalsIgnoreCase("PromptValue")) {
            try {
                String formula = getLine();
                // The text is handed to the engine as the value of the current prompt field; any
                // failure is stored as a load problem and parsing goes on.
                state.report.getEngine().setPromptValue((PromptField) field, formula);
            } catch (Exception ex) {
                reportError(ex);
            }
        } else if (string.equalsIgnoreCase("DefaultPromptValues")) {
            try {
                // The text is parsed with the report's formula parser; an array result gives one
                // default value per entry and any other result a single one, each typed with the
                // prompt's value type and without a description.
                PromptField promptField = (PromptField) field;
                String line = getLine();
                // the values are parsed like a formula
                Object value = state.report.getFormulaParser().parse( line, false, null, null );
                Object[] values;
                if( value instanceof Object[] ) {
                    values = (Object[]) value;
                }
                else {
                    values = new Object[] { value };
                }
                DefaultValue[] defaultValues = new DefaultValue[values.length];
                for( int i = 0; i < defaultValues.length; i++ ) {
                    Object object = values[i];
                    defaultValues[i] = new DefaultValue( object, null, promptField.getValueType() );
                }
                promptField.setDefaultValues( defaultValues );
            } catch( Exception ex ) {
                reportError( ex );
            }
        } else if (string.equalsIgnoreCase("Database")) {
            // Database SQL text with no table source selected yet creates a default one named
            // Query, so the text always has a table source to go to.
            if (tableSource == null) {
                // create a default table source for the SQL
                tableSource = state.report.getDatabaseTables().createTableSource("Query","Query");
            }
            String sql = getLine();
            tableSource.setSql(sql);

        } else if (string.equalsIgnoreCase("Sql")) {
            // Here a table source must already be selected by an earlier tag.
            String sql = getLine();
            tableSource.setSql(sql);

        } else if (string.equalsIgnoreCase("PropertyFormula")) {
            // The text becomes the formula of the current field, which must be a FormulaField.
            String formula = getLine();
            // setFormula changes the value type, so it is saved and restored.
            int valueType = ((FormulaField) field).valueType;
            ((FormulaField) field).setFormula(formula);
            ((FormulaField) field).valueType = valueType;
        }
    }

    /**
     * Reads the current XML tag with its attributes and handles it.
     * @param context The report context to set parsed values to.
     * @param input the first character of the XML tag
     * @throws ReportException if the report file is damaged
     */
    private void parseTagOpening( ReportContext context, char input ) throws IOException, ReportException {
        // Element tags before a valid XML header end parsing with an IOException; a nested
        // subreport clears the header flag to reach this same stop.
        if( !xmlHeaderSeen ) {
            throw new IOException( Msg.getMsg( "MissingXmlHeader" ) );
        }

        // The tag is read up to the first '>', starting with the character already read; end of
        // input inside a tag is reported with the same missing-header message.
        StringBuilder buffer = new StringBuilder().append( input );
        int b;
        do {
            b = reader.read();
            if( b == -1 ) {
                throw new IOException( Msg.getMsg( "MissingXmlHeader" ) );
            }
            buffer.append( (char) b );
        } while( b != '>' );

        // A '/' just before '>' marks a self-closing tag. For <Field name="x"/> the buffer is
        // Field name="x"/> and empty is true; for </Field> it is /Field>, where the slash is at
        // the front instead.
        empty = buffer.charAt( buffer.length() - 2 ) == '/';
        // The name ends at the first space or tab, and without either, as in /Field>, just before
        // the '>'. The attributes are parsed from the separator on, so a closing tag, whose
        // remaining text is only '>', always has none.
        int end = minNonNegative( buffer.indexOf( " " ), buffer.indexOf( "\t" ) );
        if( end < 0 ) {
            end = buffer.length() - 1;
        }
        String tag = stripNamespacePrefix( buffer.substring( 0, end ) );
        Properties properties = new Properties();
        parseAttributes( buffer.substring( end ), properties, empty );

        handleTag( tag, properties );
    }

    /**
     * Starts skipping the content of a tag by setting nestingDepth to 1; a self-closing tag has no
     * content, so nothing happens. With all set, as for join tags, nothing is logged.
     */
    private void skipUnknownTag( String tag, boolean all ) {
        if( !empty ) {
            if( !all ) {
                BaseUtils.info( "Try to skip unknown tag " + tag + "." );
            }
            skippingUnknown = true;
            skipUntilClosed = all;
            nestingDepth = 1;
        }
    }

    /**
     * Processes the XML tag and its properties and inserts the parsed tags into the report depending on the symbol of
     * this XML tag.
     *
     * @param tag the XML tag
     * @param properties the properties of the tag.
     * @throws ReportException if something in the report file was broken
     */
    private void handleTag( String tag, Properties properties ) throws ReportException {
        // Keeps the open-tag stack in step, then, unless a tag is being skipped, resolves the tag
        // to a symbol and calls its handler. Opening and closing tags reach the same handler, told
        // apart by the closing flag, while a self-closing tag arrives only once, as an opening
        // with empty set.
        boolean closing = false;
        if( tag.startsWith( "/" ) ) {
            closing = true;
            tag = tag.substring( 1 );
        }
        // Self-closing tags leave the stack alone since no closing tag will pop them. A mismatched
        // closing tag is only warned about, and the popped name is dropped either way.
        if( !closing && !empty ) {
            stack.push( tag );
        } else if( closing && !empty ) {
            // Check end tag:
            String lastTagOnStack = stack.pop();
            if( !lastTagOnStack.equals( tag ) ) {
                reportWarning( "parseError: Tag " + lastTagOnStack + " has no/wrong closing tag:" + tag );
            }
        }

        int tagCode = XmlUtils.symbols.get( tag );
        // While skipping, every tag still passes the stack handling above but only changes
        // nestingDepth. When the depth returns to 0 the skipped tag's own closing has been seen
        // and normal handling resumes with the next tag.
        if( skippingUnknown ) {
            if( !empty ) {
                if( closing ) {
                    nestingDepth--;
                    if( nestingDepth == 0 ) {
                        skippingUnknown = false;
                        if( !skipUntilClosed ) {
                            BaseUtils.info( "Skipped until " + tag );
                            skipUntilClosed = false;
                        }
                    }
                } else {
                    nestingDepth++;
                }
            }
            return;
        }
        // some tags get their exact meaning from the type attribute
        switch( tagCode ) {
        // The replacement symbol comes from the type attribute. Closing tags carry no attributes,
        // so for them the default name given here is looked up.
        case 23:
            tagCode = XmlUtils.symbols.get( getStringProperty( properties, "type", "Area" ) );
            break;
        case 117:
            tagCode = XmlUtils.symbols.get( getStringProperty( properties, "type", "AreaPair" ) );
            break;
        case 119:
            tagCode = XmlUtils.symbols.get( getStringProperty( properties, "type", "Section" ) );
            break;
        case 120:
            tagCode = XmlUtils.symbols.get( getStringProperty( properties, "type", "unknown" ) );
            // For a closing tag the top of objectStack is the element its opening pushed, when it
            // was pushed, so taking its type sends the closing to the same handler as the opening.
            if( tagCode == -1 ) {
                // elements without a type take the type of the enclosing element
                tagCode = ((Element) objectStack.peek()).type;
            }
            break;
        case 121:
            tagCode = XmlUtils.symbols.get( getStringProperty( properties, "type", "Field" ) );
            break;
        default:
            break;
        }
        // A name with no symbol starts skipping the tag together with its content, with a log
        // message naming it.
        if( tagCode == -1 ) {
            skipUnknownTag( tag, false );
            return;
        }
        switch( tagCode ) {
        case 1:
            handleReportRoot( properties, closing );
            break;
        case 11:
            createSummaryField( properties, closing );
            break;
        case 12:
            createGroupField( properties, closing );
            break;
        case 13:
            createFormulaField( properties, closing );
            break;
        case 14:
            createDatabaseField( properties, closing );
            break;
        case 15:
            createSortField( properties, closing );
            break;
        case 16:
            createPromptField( properties, closing );
            break;
        case 17:
            createSQLField( properties, closing );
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
            // handleArea receives the symbol of the literal tag name, which tells an area from a
            // section, and the code resolved from the type attribute, which gives the kind being
            // built.
            handleArea( properties, XmlUtils.symbols.get( tag ), closing, tagCode );
            break;
        case 24:
        case 27:
        case 30:
        case 33:
        case 117:
            handleGroup( properties, closing, tagCode );
            break;
        case 35:
            createText( properties, closing );
            break;
        case 36:
            createFieldElement( properties, closing );
            break;
        case 37:
            createLine( properties, closing );
            break;
        case 38:
            createBox( properties, closing );
            break;
        case 39:
            createSubreport( properties, closing );
            break;
        case 42:
            createChart( properties, closing );
            break;
        case 46:
            createPicture( properties, closing );
            break;
        case 48:
            createDatabasePicture( properties, closing );
            break;
        case 49:
            createCrossTab( properties, closing );
            break;
        case 50:
            createCrossTabCell( properties, closing );
            break;
        case 51:
            createCrossTabRow( properties, closing );
            break;
        case 52:
            createCrossTabColumn( properties, closing );
            break;
        case 58:
            createParagraph( properties, closing );
            break;
        case 59:
            createTextPart( properties, closing );
            break;
        case 60:
            createFieldPart( properties, closing );
            break;
        case 68:
            createJavaBean( properties, closing );
            break;
        case 116:
            // Property value tags carry name and value attributes; the property list open in
            // tagContext decides which object they apply to.
            if( !closing ) {
                applyValueProperty( properties );
            }
            break;
        case 121:
            // A generic field closing: a sort field opened through it is closed too, and a summary
            // field whose name is already used by another summary field is removed if equal to
            // that one, or otherwise renamed to its default name.
            if( closing ) {
                if( !objectStack.isEmpty() && objectStack.peek() instanceof SortField ) {
                    createSortField( properties, closing );
                }
                if( field instanceof SummaryField ) {
                    // a summary field with the name of another one is removed if equal, else renamed
                    for( int i = 0; i < state.summaryFields.size(); i++ ) {
                        Field other = state.summaryFields.get( i );
                        if( other != field && other.getName().equals( field.getName() ) ) {
                            if( other.equals( field ) ) {
                                state.summaryFields.remove( field );
                            } else {
                                ((SummaryField) field).setName( ((SummaryField) field).createDefaultName() );
                            }
                        }
                    }
                }
                // field is cleared so later property values cannot reach the closed field through
                // the default case.
                field = null;
            }
            break;
        case 122: {
            // Message tags are logged at their level. fatal, error and any level not matched
            // below, including debug when debug output is off, are also stored as load warnings;
            // warn and info are only logged.
            String message = getStringProperty( properties, "message", "" );
            String level = getStringProperty( properties, "level", "fatal" );
            if( "fatal".equals( level ) ) {
                reportWarning( level + ": " + message );
            } else if( "error".equals( level ) ) {
                reportWarning( level + ": " + message );
            } else if( "warn".equals( level ) ) {
                BaseUtils.warning( level + ": " + message );
            } else if( "info".equals( level ) ) {
                BaseUtils.info( level + ": " + message );
            } else if( "debug".equals( level ) && BaseUtils.isDebug() ) {
                BaseUtils.debug( level + ": " + message );
            } else {
                reportWarning( level + ": " + message );
            }
            break;
        }
        case 123:
            if( !closing ) {
                // A formula given inside another object is read as a property formula: it becomes
                // the current field and is pushed, and tagContext gets -1 so its own property
                // values fall to the default case of applyValueProperty and reach this field.
                FormulaField formula = new FormulaField( state.report );
                formula.readAttributes( properties, this );
                if( !empty ) {
                    objectStack.push( formula );
                }
                tagContext.push( -1 );
                field = formula;
            } else {
                // On closing the formula gets formula type 3 and an owner: the chart group at
                // sortGroupIndex while a SummaryGrid's sort groups are being read, else the object
                // now on top of objectStack, else only the current element as owner component.
                FormulaField formula = (FormulaField) field;
                formula.formulaType = 3;
                tagContext.pop();
                field = (Field) objectStack.pop();
                if( (element instanceof SummaryGrid) && (sortGroupIndex < sortGroupCount) ) {
                    formula.setOwner( ((SummaryGrid) element).getGroup( sortGroupIndex ) );
                    formula.ownerComponent = element;
                } else if( objectStack.size() > 0 ) {
                    formula.setOwner( objectStack.peek() );
                    if( objectStack.peek() instanceof ReportComponent ) {
                        formula.ownerComponent = (ReportComponent) objectStack.peek();
                    }
                } else {
                    formula.ownerComponent = element;
                }
            }
            break;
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
            // property lists: the context decides to which object the properties are applied
            if( !closing ) {
                tagContext.push( tagCode );
            } else {
                tagContext.pop();
            }
            break;
        case 128:
            if( !closing ) {
                tagContext.push( tagCode );
            } else {
                tagContext.pop();
                // The collected values become grid line formats three at a time, with a width of
                // at least 10. For example formats [true, 5, 1] and colors [s0, c0, s1, c1] give
                // width max(5, 10) = 10, style s1 and color c1; with the draw flag false the style
                // is 0.
                if( (element instanceof CrossTab) && (gridLineFormats != null) && (gridLineColors != null) ) {
                    CrossTab crossTab = (CrossTab) element;
                    int i = 0;
                    while( i < gridLineFormats.size() ) {
                        CrossTabGridLineFormat gf = new CrossTabGridLineFormat();
                        boolean drawGridLine = (Boolean) gridLineFormats.elementAt( i++ );
                        gf.width = Math.max( ((Integer) gridLineFormats.elementAt( i++ )).intValue(), 10 );
                        int colorIndex = (Integer) gridLineFormats.elementAt( i++ );
                        gf.style = drawGridLine ? gridLineColors.elementAt( colorIndex * 2 ) : 0;
                        gf.color = gridLineColors.elementAt( colorIndex * 2 + 1 );
                        crossTab.addGridLineFormat( gf );
                    }
                }
                // Both lists are cleared even when no crosstab used them, so the next grid line
                // section starts from nothing.
                gridLineFormats = null;
                gridLineColors = null;
            }
            break;
        case 129:
            if( !closing ) {
                tagContext.push( 129 );
                // A fresh list is started for each color section, and pushing the tag code sends
                // its property values to CrossTabGridLineFormat.parseIntValue.
                gridLineColors = new IntList();
            } else {
                tagContext.pop();
            }
            break;
        case 130:
            if( !closing ) {
                tagContext.push( 130 );
                gridLineFormats = new ObjectList();
            } else {
                tagContext.pop();
            }
            break;
        case 140:
            if( !closing ) {
                // The SummaryGrid receives an empty summary field array of the given count, which
                // createSummaryField later fills slot by slot.
                fieldCount = 0;
                tagContext.push( -1 );
                ((SummaryGrid) element).setSummaryFields( new SummaryField[getIntProperty( properties, "count", 0 )] );
            } else {
                tagContext.pop();
            }
            break;
        case 141:
            // Each field list tag restarts fieldCount, so positions and default ids count from 0
            // within that list.
            if( !closing ) {
                fieldCount = 0;
            }
            break;
        case 142:
            if( !closing ) {
                fieldCount = 0;
            }
            break;
        case 143:
            if( !closing ) {
                fieldCount = 0;
            } else {
                // When the formula list closes, the collected formula fields replace the report's
                // formula field array.
                state.report.formulaFields = new FormulaField[state.formulaFields.size()];
                state.formulaFields.toArray( state.report.formulaFields );
            }
            break;
        case 144:
            if( !closing ) {
                fieldCount = 0;
                // SQL fields already in the report are put at the front of the list, so the ones
                // read now are added after them when copyListsToReport writes the array.
                int count = 0;
                if( state.report.sqlFields != null ) {
                    count = state.report.sqlFields.length;
                }
                if( state.report.sqlFields != null ) {
                    count = state.report.sqlFields.length;
                }
                if( count > 0 ) {
                    Collections.addAll( state.sqlFields, state.report.sqlFields );
                }
            }
            break;
        case 145:
            if( !closing ) {
                fieldCount = 0;
            } else {
                // Closing the prompt list sets the collected prompt fields on the report.
                PromptField[] promptFields = state.promptFields.toArray( new PromptField[state.promptFields.size()] );
                state.report.setPromptFields( promptFields );
            }
            break;
        case 146:
            if( !closing ) {
                fieldCount = 0;
            }
            break;
        case 147:
            if( !closing ) {
                fieldCount = 0;
                // With an object already open the list belongs to a crosstab: an array of the
                // given count is allocated for its summary fields and the report's list is left
                // alone.
                if( objectStack.size() > 0 ) {
                    summaryFields = new SummaryField[getIntProperty( properties, "count", 0 )];
                    break;
                }
                // For the report's own list, summary fields already in the report stay at the
                // front and the new ones follow.
                int count = 0;
                if( state.report.summaryFields != null ) {
                    count = state.report.summaryFields.length;
                }
                if( count > 0 ) {
                    Collections.addAll( state.summaryFields, state.report.summaryFields );
                }
            }
            break;
        case 148:
            if( !closing ) {
                fieldCount = 0;
                // Sort fields already in the report are kept at the front of the list in the same
                // way.
                int count = 0;
                if( state.report.sortFields != null ) {
                    count = state.report.sortFields.length;
                }
                if( state.report.sortFields != null ) {
                    count = state.report.sortFields.length;
                }
                if( count > 0 ) {
                    Collections.addAll( state.sortFields, state.report.sortFields );
                }
            }
            break;
        case 150:
            if( !closing ) {
                // Database table attributes are read with the xml version that handleReportRoot
                // stored for this report.
                state.report.getDatabaseTables().readAttributes( properties, this, majorXmlVersion, minorXmlVersion );
            }
            break;
        case 151:
            if( !closing ) {
                tagContext.push( -1 );
                // tagContext -1 lets the property values inside reach the default case, where
                // symbol 194 combines this name with its value.
                tableFieldName = getStringProperty( properties, "name", "" );
            } else {
                tagContext.pop();
            }
            break;
        case 152:
            // Once the new join form was seen, old-form join tags are skipped together with their
            // content.
            if( joinsCleared ) {
                skipUnknownTag( tag, true );
            } else if( !closing ) {
                // Property values inside go to context 131, which builds the join; join is cleared
                // at the closing so later conditions cannot attach to it.
                tagContext.push( 131 );
            } else {
                tagContext.pop();
                join = null;
            }
            break;
        case 153:
            if( joinsCleared ) {
                skipUnknownTag( tag, true );
            } else if( !closing ) {
                tagContext.push( 132 );
                // The list type decides which name array is allocated, sized from count; the names
                // arrive as symbol 213 values in context 132.
                if( getStringProperty( properties, "type", "" ).equalsIgnoreCase( "to" ) ) {
                    joinToNames = new String[getIntProperty( properties, "count", 0 )];
                } else if( getStringProperty( properties, "type", "" ).equalsIgnoreCase( "from" ) ) {
                    joinFromNames = new String[getIntProperty( properties, "count", 0 )];
                }
            } else {
                tagContext.pop();
                joinConditionIndex = 0;
            }
            break;
        case 154:
            if( !closing ) {
                // A field reference links the field found by name or id to the object the open
                // property list points at.
                applyFieldReference( properties );
            }
            break;
        case 157:
            if( !closing ) {
                tagContext.push( 135 );
                // The link array is sized from count, and each following link tag fills the next
                // entry in order.
                subreportLinkIndex = 0;
                ((Subreport) element).subreportLinks = new SubreportLink[getIntProperty(
                    properties, "count", 0 )];
            } else {
                tagContext.pop();
            }
            break;
        case 158:
            // A new link for the open subreport is created at the current index with no main
            // field; its properties and sub field follow in context 135.
            if( !closing ) {
                ((Subreport) element).subreportLinks[subreportLinkIndex] = new SubreportLink( (Subreport) element );
                ((Subreport) element).subreportLinks[subreportLinkIndex].setMainField( null );
            } else {
                subreportLinkIndex++;
            }
            break;
        case 159:
            handleEmbeddedImage( properties, closing );
            break;
        case 160:
            if( !closing && ((PromptField) field).allowMultipleValues ) {
                getIntProperty( properties, "count", 0 );
            }
            break;
        case 161:
            if( !closing ) {
                // The description array is sized to the number of default values. For example
                // count 3 with 2 default values gives a warning and an array of 2; a count of 0
                // leaves the descriptions as they were.
                int attributeCount = getIntProperty( properties, "count", 0 );
                if( attributeCount > 0 ) {
                    int defaultValueCount = ((PromptField) field).getDefaultValueCount();
                    if( attributeCount != defaultValueCount ) {
                        BaseUtils.warning( "number of prompt descriptions (" + attributeCount + ") did not fit "
                            + "the number of prompt values (" + defaultValueCount + ") for prompt "
                            + field.getName() + "!" );
                        attributeCount = defaultValueCount;
                    }
                    ((PromptField) field).setPromptValueDescriptions(new String[attributeCount]);
                }
                promptDescriptionIndex = 0;
            }
            break;
        case 163:
            if( !closing ) {
                // Opening a table's column list allocates name and type arrays of the given count;
                // the names and types then arrive as property values of symbols 170 and 172 in the
                // default case.
                columnIndex = 0;

                tableName = getStringProperty( properties, "name", "" );
                columnNames = new String[getIntProperty( properties, "count", 0 )];
                columnTypes = new int[columnNames.length];
            } else if( columnNames != null ) {
                // On closing each type is normalized and every column is added to the table source
                // of that name; a closing without an open list does nothing.
                tableSource = state.report.getDatabaseTables().getTablesource(tableName);
                for( int i = 0; i < columnNames.length; i++ ) {
                    columnTypes[i] = ReportParsingUtils.normalizeReportType( columnTypes[i] );
                    tableSource.addColumn(columnNames[i], columnTypes[i]);
                }
                columnNames = null;
                columnTypes = null;
            }
            break;
        case 164:
            if( !closing ) {
                // tagContext -1 sends the property values inside straight to the current field
                // through the default case.
                tagContext.push( -1 );
            } else {
                tagContext.pop();
            }
            break;
        case 165:
            if( !closing ) {
                // The specified order goes on the chart group at sortGroupIndex while a
                // SummaryGrid's sort groups are being read, else on group; context 136 then takes
                // its other-name and other-type values.
                if( (element instanceof SummaryGrid) && (sortGroupIndex < sortGroupCount) ) {
                    ((SummaryGrid) element).getGroup( sortGroupIndex ).specifiedOrder = new SpecifiedOrder();
                    ((SummaryGrid) element).getGroup( sortGroupIndex ).specifiedOrder.setReport( state.report );
                } else {
                    group.specifiedOrder = new SpecifiedOrder();
                    group.specifiedOrder.setReport( state.report );
                }
                orderIndex = 0;
                tagContext.push( 136 );
            } else {
                tagContext.pop();
            }
            break;
        case 166:
            if( !closing ) {
                // Each entry adds a named value with its formula, to the chart group at
                // sortGroupIndex when the element is a SummaryGrid, else to group.
                String valueName = getStringProperty( properties, "name", "" );
                String formula = getStringProperty( properties, "formula", "" );
                if( element instanceof SummaryGrid ) {
                    ((SummaryGrid) element).getGroup( sortGroupIndex ).specifiedOrder.add( valueName, formula );
                } else {
                    group.specifiedOrder.add( valueName, formula );
                }
                orderIndex++;
            }
            break;
        case 167:
            if( !closing ) {
                // The parameter name array is sized from count if a table source is selected. The
                // context is pushed only for a tag that is not self-closing, because only that one
                // has a closing that pops it.
                int count = getIntProperty( properties, "count", 0 );
                if( count > 0 && tableSource != null ) {
                    tableSource.setInputParameterNames(new String[count]);
                }
                if( !empty ) {
                    tagContext.push( 137 );
                }
            } else {
                tagContext.pop();
                sqlColumnIndex = 0;
            }
            break;
        case 168:
            if( closing ) {
                // After each parameter its value count restarts and the next name slot comes into
                // use.
                sqlValueIndex = 0;
                sqlColumnIndex++;
            }
            break;
        case 169:
            if( !closing ) {
                // Context 138 makes the property values inside be ignored.
                tagContext.push( 138 );
            } else {
                tagContext.pop();
            }
            break;
        case 300:
            // The first join of the new form removes all joins known so far, so the joins come
            // only from these tags.
            if( !joinsCleared ) {
                joinsCleared = true;
                state.report.getDatabaseTables().getJoins().clear();
            }
            if( !closing ) {
                String to = getStringProperty( properties, "to", "" );
                String from = getStringProperty( properties, "from", "" );

                // The join is kept only when both table aliases exist among the report's SQL alias
                // names.
                String[] sqlAliasNames = state.report.getDatabaseTables().getSqlAliasNames();
                boolean foundTo = false;
                boolean foundFrom = false;
                for( int index = 0; index < sqlAliasNames.length; index++ ) {
                    if( sqlAliasNames[index].equals( to ) ) {
                        foundTo = true;
                    }
                    if( sqlAliasNames[index].equals( from ) ) {
                        foundFrom = true;
                    }
                }
                if( !foundFrom || !foundTo ) {
                    // one of the tables is missing, so the join is dropped
                    String description = "";

                    if( !foundFrom ) {
                        description += "table \"" + from + "\" ";
                    }
                    if( !foundFrom && !foundTo ) {
                        description += " and ";
                    }
                    if( !foundTo ) {
                        description += "table \"" + to + "\" ";
                    }
                    reportWarning( description + " not found. removing join between \"" + from + "\" and \"" + to
                        + "\"" );
                } else {
                    // The type name is mapped through DatabaseTables; the new join stays current
                    // so its condition tags can add to it.
                    String type = getStringProperty( properties, "type", "" );
                    join = new Join( state.report, DatabaseTables.getJoinType( type ), from, to );
                    state.report.getDatabaseTables().getJoins().add( join );
                }
            } else {
                join = null;
            }
            break;
        case 301:
            if( !closing ) {
                String to = getStringProperty( properties, "to", "" );
                String from = getStringProperty( properties, "from", "" );
                String type = getStringProperty( properties, "type", "" );
                // Conditions that follow a dropped join find no current join and are ignored.
                if( join != null ) {
                    join.addCondition( from, to, DatabaseTables.getLinkType( type ) );
                }
            }
            break;
        case 302:
            if( !closing ) {
                // Inside a SummaryGrid a by-summary order is set only on a chart group that sorts
                // with sort 4 and whose index is in range; outside one it goes on group.
                if( element instanceof SummaryGrid ) {
                    Group grp = ((SummaryGrid) element).getGroup( sortGroupIndex );
                    if( grp != null && grp.getSort() == 4 && sortGroupIndex < sortGroupCount ) {
                        grp.setBySummaryOrder( new BySummaryOrder() );
                        grp.bySummaryOrder.setSource( state.report.getOrderSource() );
                    }
                } else {
                    group.setBySummaryOrder( new BySummaryOrder() );
                    group.bySummaryOrder.setSource( state.report.getOrderSource() );
                }
                tagContext.push( 302 );
            } else {
                tagContext.pop();
                // Each by-summary order closed inside a SummaryGrid moves on to the next chart
                // group.
                if( element instanceof SummaryGrid ) {
                    sortGroupIndex++;
                }
            }
            break;
        case 516:
            if( !closing ) {
                tagContext.push( -1 );
            } else {
                tagContext.pop();
            }
            break;
        case 518:
            createCrossTabDescription( properties, closing );
            break;
        case 1000:
            // Error tags: fatal always, and error outside the designer, abort loading with a
            // ReportException; other levels are stored as warnings.
            String level = getStringProperty( properties, "level", "Error" );
            String msg = getStringProperty( properties, "message",
                "Unknown error while executing report reader." );
            String errorMsg = level + ": " + msg;
            if( level.equals( "fatal" ) || (!EngineUtils.isDesigner() && level.equals( "error" )) ) {
                ReportException e = ReportExceptionFactory.createReportException(ErrorCode.Parser_Misc_Warning,
                    new Object[]{errorMsg});
                BaseUtils.printStackTrace( e );
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            } else {
                reportWarning( errorMsg );
            }
            break;
        case 5000:
            if( !closing ) {
                tagContext.push( tagCode );
                // Datasource attributes; the stored password is decrypted, and an empty result is
                // treated as no password at all.
                String dll = getStringProperty( properties, "dll", null );
                String host = getStringProperty( properties, "host", null );
                String schema = getStringProperty( properties, "schema", null );
                String catalog = getStringProperty( properties, "catalog", null );
                String user = getStringProperty( properties, "user", null );
                String password = getStringProperty( properties, "password", null );
                String url = getStringProperty( properties, "url", null );
                password = Encryption.decrypt( password );
                if( (password != null) && (password.length() > 0) ) {
                    state.report.getDatabaseTables().setHasReportPassword(true);
                } else {
                    password = null;
                }
                // The created datasource stays current so later table sources and properties
                // attach to it.
                datasource = state.report.getDatabaseTables().createDatasource(dll, host, schema, catalog, user, password);
                if( (url != null) && (url.length() > 0) ) {
                    datasource.setUrl( url );
                }
            } else {
                tagContext.pop();
            }
            break;
        case 5001:
            if( !closing ) {
                // The configuration name is XML-encoded before the lookup. An unknown name gets a
                // new configuration filled by the property tags inside; a known one is only
                // referenced by name.
                String encodedName = DataSourceConfigurationXMLFileStore.xmlEncode( getStringProperty( properties, "name", "" ) );
                if( !DataSourceConfigurationManager.exists( encodedName ) ) {
                    dataSourceConfiguration = new DataSourceConfiguration( encodedName );
                } else { // the configuration exists, so only its name is set
                    datasource.setDataSourceConfigurationName( encodedName );
                }
            } else if( dataSourceConfiguration != null ) {
                // The new configuration is attached to the datasource when its tag closes, and
                // then forgotten.
                datasource.setDataSourceConfiguration( dataSourceConfiguration );
                dataSourceConfiguration = null;
            }
            break;
        case 5003:
            // only for data source configurations created from the report
            if( dataSourceConfiguration != null ) {
                // Name and value are XML-decoded, and a password is decrypted, before being added.
                String name = getStringProperty( properties, "name", "" );
                String value = getStringProperty( properties, "value", "" );
                String decodedName = DataSourceConfigurationXMLFileStore.xmlDecode( name );
                String decodedValue = DataSourceConfigurationXMLFileStore.xmlDecode( value );
                if( decodedName.equals( "password" ) ) { // stored in report encrypted
                    decodedValue = Encryption.decrypt( decodedValue );
                }
                dataSourceConfiguration.addProperty( decodedName, decodedValue );
            }
            break;
        case 5100:
            if( !closing ) {
                String alias = getStringProperty( properties, "alias", "" );
                String databaseIdentifier = getStringProperty( properties, "databaseIdentifier", "" );
                // Table sources come from the current datasource, found or created by identifier
                // and alias.
                tableSource = datasource.getOrCreateTableSource(databaseIdentifier, alias);
            }
            break;
        case 5110:
            if( !closing ) {
                String name = getStringProperty( properties, "name", "" );
                int type = getIntProperty( properties, "type", 0 );
                String description = getStringProperty( properties, "description", "" );
                // Each column is added to the current table source with its type normalized.
                tableSource.addColumn(name, ReportParsingUtils.normalizeReportType( type ), description);
            }
            break;
        case 5601:
            // Chart2 parses the rest of its own XML, including its closing tag, from the shared
            // reader, so that tag's name is popped here; left on the stack it would cause mismatch
            // warnings and the end-of-file error.
            if( element instanceof Chart2 ) {
                ((Chart2) element).readChartXml( this.reader, this );
                // the chart has read its closing tag itself
                this.stack.pop();
            }
            break;
        case 7702:
            if( !closing ) {
                String value = getStringProperty( properties, "value", "" );
                String description = getStringProperty( properties, "description", "" );
                try {
                    DefaultValue defaultValue;
                    // A prompt of value type 14 takes the value in binary form; other types read
                    // it as a formula of the prompt's value type.
                    if( field.getValueType() == 14 ) {
                        defaultValue = DefaultValue.createBinaryDefaultValue( value, description );
                    } else {
                        defaultValue = DefaultValue.createDefaultValueFromFormula(
                            value, description, field.getValueType(),
                            state.report.getEngine() );
                    }
                    ((PromptField) field).addDefaultValue( defaultValue );
                } catch( Exception ex ) {
                    reportError( ex );
                }
            }
            break;
        case 23047:
            if( !closing ) {
                tagContext.push( 23047 );
            } else {
                // On closing the collected attributes select the datasource matching all seven; if
                // several match the last one is kept, and if none match datasource keeps its
                // value.
                String dll = getStringProperty( dataSourceProperties, "dll", "" );
                String host = getStringProperty( dataSourceProperties, "host", "" );
                String schema = getStringProperty( dataSourceProperties, "schema", "" );
                String catalog = getStringProperty( dataSourceProperties, "catalog", "" );
                String user = getStringProperty( dataSourceProperties, "user", "" );
                String password = getStringProperty( dataSourceProperties, "password", "" );
                String url = getStringProperty( dataSourceProperties, "url", "" );
                DatabaseTables tables = state.report.getDatabaseTables();
                for( int i = 0; i < tables.getDatasourceCount(); i++ ) {
                    Datasource ds = tables.getDatasource( i );
                    if( dll.equals( ds.getDataSourceConfigurationName() ) && host.equals( ds.getHost() )
                        && schema.equals( ds.getSchema() ) && catalog.equals( ds.getCatalog() )
                        && user.equals( ds.getUsername() ) && password.equals( ds.getPassword() )
                        && url.equals( ds.getUrl() ) ) {
                        datasource = ds;
                    }
                }
                dataSourceProperties = null;
                tagContext.pop();
            }
            break;
        case 23048:
            if( !closing ) {
                String type = getStringProperty( properties, "type", "" );
                tagContext.push( 23048 );
                // The provider kind is kept until the closing, when the provider is built from the
                // values and field references collected in context 23048.
                providerType = type;
            } else {
                try {
                    if( providerType.equals( "field" ) ) {
                        FieldValueProvider fvp = new FieldValueProvider( keyField, valueField, providerIndex );
                        ((PromptField) field).setDefaultValueProvider( fvp );
                    } else if( providerType.equals( "sql" ) ) {
                        QueryValueProvider qvp = new QueryValueProvider( providerSql, datasource );
                        qvp.setFieldRefName( providerFieldRef );
                        ((PromptField) field).setDefaultValueProvider( qvp );
                    } else if( providerType.equals( "cascading" ) ) {
                        // A cascading provider needs the parent prompt's own provider, cast to
                        // CascadingSource.
                        CascadingValueProvider cvp = new CascadingValueProvider(
                            cascadingField, (CascadingSource) cascadingField
                                .getDefaultValueProvider(), keyField,
                            valueField, providerIndex );
                        ((PromptField) field).setDefaultValueProvider( cvp );
                    }
                } catch( Exception ex ) {
                    reportError( ex );
                }

                // reset all values
                resetValueProvider();
                tagContext.pop();
            }
            break;
        case 100271:
            // Tag 100271 sets how many chart groups follow and restarts their index; it is handled
            // the same way for opening and closing.
            sortGroupCount = getIntProperty( properties, "count", 0 );
            sortGroupIndex = 0;
            break;
        case 100292:
            if( !closing ) {
                tagContext.push( -1 );
                // The SummaryGrid's first part is pushed so the property values inside apply to
                // it; the second part tag does the same for the second part.
                SummaryGrid.Part part = ((SummaryGrid) element).getFirstPart();
                objectStack.push( part );
            } else {
                tagContext.pop();
                objectStack.pop();
            }
            break;
        case 100293:
            if( !closing ) {
                tagContext.push( -1 );
                SummaryGrid.Part part = ((SummaryGrid) element).getSecondPart();
                objectStack.push( part );
            } else {
                tagContext.pop();
                objectStack.pop();
            }
            break;
        default:
            // ignore if the tag is unknown
            break;
        }
    }

    /**
     * Clears what a value provider collected, datasource included, so the next provider starts
     * empty.
     */
    private void resetValueProvider() {
        providerType = null;
        providerIndex = 0;
        providerSql = null;
        keyField = null;
        valueField = null;
        cascadingField = null;
        datasource = null;
    }

    /**
     * A name ending in -1 gets a fresh embedding name from Section.nextEmbeddingId. The bytes read
     * from the CDATA are decoded on closing and stored under the name in the report's images.
     */
    private void handleEmbeddedImage(Properties properties, boolean closing) {
        if (!closing) {
            imageBytes = new ByteArrayOutputStream();
            imageName = getStringProperty(properties, "name", "");
            if (imageName.endsWith("-1")) {
                imageName = "embedding " + Section.nextEmbeddingId(state.report);
            }
        } else {
            byte[] data = imageBytes.toByteArray();
            state.report.getImages().put(imageName, DecoderFactory.getDecoder(data,0, data.length ));

            imageBytes = null;
        }
    }

    /**
     * Set by applyFieldAttributes from the id attribute: -1 marks the record selection formula and
     * -2 the group selection formula; any other id, or none, clears both flags.
     */
    boolean recordSelectionFlag = false;
    boolean specialFormulaFlag = false;

    /**
     * Applies id, name and value type to field, which the caller has just created. The id becomes
     * pendingValueType, which findFieldById matches when references look fields up by id.
     */
    void applyFieldAttributes( Properties properties ) {
        if( properties.containsKey( "id" ) ) {
            int id = getIntProperty( properties, "id", 0 );
            field.pendingValueType = id;
            if( id == -1 ) {
                recordSelectionFlag = true;
                specialFormulaFlag = false;
            } else if( id == -2 ) {
                recordSelectionFlag = false;
                specialFormulaFlag = true;
            } else {
                recordSelectionFlag = false;
                specialFormulaFlag = false;
            }
        } else {
            recordSelectionFlag = false;
            specialFormulaFlag = false;
        }

        // Names go through setName, which checks them; if it refuses, the name is set directly and
        // the problem stored, so loading goes on.
        String name = getStringProperty( properties, "name", "" );
        if( !(field instanceof GroupField) ) {
            if( name == null || name.length() == 0 ) {
                field.name = "";
            } else {
                try {
                    field.setName( name ); // test and check for duplicates
                } catch( ReportException re ) {
                    field.name = name;
                    reportError( re );
                } catch( IllegalArgumentException ex ) {
                    field.name = name;
                    reportError( ex );
                }
            }
        } // GroupFields keep their name

        // A missing valueType is -1 before normalizing.
        field.valueType = ReportParsingUtils.normalizeReportType(
            getIntProperty( properties, "valueType", -1 ) );
        if( field.valueType == 0 ) {
            // old versions use 0 for undefined so we set the new undefined value
            field.valueType = -1;
        }
    }

    /**
     * Database fields are only counted, not added to a list; the field stays current for its
     * property values until it closes.
     */
    private void createDatabaseField( Properties properties, boolean closing ) {
        if( !closing ) {
            field = new DatabaseField( state.report );
            applyFieldAttributes( properties );
            fieldCount++;
        } else {
            field = null;
        }
    }

    /**
     * A formula directly inside an element of type 51 or 52, the types createFieldElement casts to
     * CrossTabRow and CrossTabColumn, becomes that element's field with position checking off;
     * otherwise id -1 makes it the record selection formula, -2 the group selection formula, and
     * any other joins the formula list.
     */
    private void createFormulaField( Properties properties, boolean closing ) {
        if( !closing ) {
            field = new FormulaField( state.report );
            applyFieldAttributes( properties );
            ReportComponent target = null;
            int targetType = 0;
            if( objectStack.size() > 0 ) {
                target = (ReportComponent) objectStack.peek();
                targetType = target.type;
            }
            if( targetType == 51 ||
                targetType == 52 ) {
                ((Element) target).field = field;
                if( field instanceof FormulaField ) {
                    ((FormulaField) field).checkPosition = false;
                }
            } else if( recordSelectionFlag ) {
                field.name = "Record_Selection";
                state.report.setRecordSelectionFormula( (FormulaField) field );
            } else if( specialFormulaFlag ) {
                state.report.setGroupSelectionFormula( (FormulaField) field );
            } else {
                state.formulaFields.add( field );
                fieldCount++;
            }
        } else {
            field = null;
        }
    }

    /**
     * SQL fields are added to the report's list and counted.
     */
    private void createSQLField( Properties properties, boolean closing ) {
        if( !closing ) {
            field = new SQLField( state.report );
            applyFieldAttributes( properties );
            state.sqlFields.add( field );
            fieldCount++;
        } else {
            field = null;
        }
    }

    /**
     * Sort fields are pushed, unless self-closing, so the generic field closing can recognise them
     * on top of objectStack; the closing pops that entry.
     */
    private void createSortField( Properties properties, boolean closing ) {
        if( !closing ) {
            field = new SortField( state.report );
            applyFieldAttributes( properties );
            state.sortFields.add( field );
            fieldCount++;
            if( !empty ) {
                objectStack.push( field );
            }
        } else {
            objectStack.pop();
            field = null;
        }
    }

    /**
     * Prompt fields are added to the report's list and counted.
     */
    private void createPromptField( Properties properties, boolean closing ) {
        if( !closing ) {
            field = new PromptField( state.report );
            applyFieldAttributes( properties );
            state.promptFields.add( field );
            fieldCount++;
        } else {
            field = null;
        }
    }

    /**
     * Group fields normally join the report's list. One inside a field element whose parent is a
     * crosstab row or column becomes that element's field with group number type 1 and is not
     * counted.
     */
    private void createGroupField( Properties properties, boolean closing ) {
        if( !closing ) {
            field = new GroupField( state.report );
            applyFieldAttributes( properties );
            boolean addToFields = true;
            // group fields of crosstab rows and columns are not added to the report fields
            if( !objectStack.isEmpty() ) {
                // The group field tag sits under an element that was itself pushed. To see the
                // crosstab row or column two levels down, the top object is popped and pushed back
                // afterwards.
                Object objectOnStack = objectStack.pop();
                if( !objectStack.isEmpty() ) {
                    Object topObject = objectStack.peek();
                    if( topObject instanceof Element ) {
                        int topType = ((Element) topObject).type;
                        if( topType == 51 ||
                            topType == 52 ) {
                            ((FieldElement) objectOnStack).field = field;
                            ((FieldElement) objectOnStack).field.groupNumberType = 1;
                            addToFields = false;
                        }
                    }
                }
                objectStack.push( objectOnStack );
            }
            if( addToFields ) {
                state.groupFields.add( field );
                // A negative id is replaced by the position in the list. For example a group field
                // read while fieldCount is 2 with a negative id gets 2.
                if( field.pendingValueType < 0 ) {
                    field.pendingValueType = fieldCount;
                }
                fieldCount++;
            }
        } else {
            field = null;
        }
    }

    /**
     * The parent decides the summary type and destination: inside an element of type 42, cast to
     * SummaryGrid, type 3 and a free slot of the grid's array; inside a target of type 49, type 1
     * and the crosstab array at fieldCount; otherwise type 0 and the report's list.
     */
    private void createSummaryField( Properties properties, boolean closing ) {
        if( !closing ) {
            ReportComponent target = null;
            if( !objectStack.isEmpty() ) {
                target = ((ReportComponent) objectStack.peek());
            }
            field = new SummaryField( state.report );
            applyFieldAttributes( properties );
            if( (element != null) && (element.type == 42) ) {
                ((SummaryField) field).setSummaryFieldType( 3 );
                ((SummaryGrid) element).getSummaryFields()[findFreeSummarySlot(
                    ((SummaryGrid) element).getSummaryFields() )] = (SummaryField) field;
            } else if( target != null && target.type == 49 ) {
                ((SummaryField) field).setSummaryFieldType( 1 );
                summaryFields[fieldCount++] = (SummaryField) field;
            } else {
                ((SummaryField) field).setSummaryFieldType( 0 );
                state.summaryFields.add( field );
            }
        } else {
            field = null;
        }
    }

    /**
     * Returns the first null slot, and the last index when none is free. For example [a, null,
     * null] gives 1 and a full [a, b] also gives 1.
     */
    private int findFreeSummarySlot( SummaryField[] summaryFields ) {
        for( int i = 0; i < summaryFields.length; i++ ) {
            if( summaryFields[i] == null ) {
                return i;
            }
        }
        return summaryFields.length - 1;

    }

    /**
     * Creates a field part at the current paragraph and part index, marks the text as containing
     * fields and takes the bounds from the tag; partIndex advances only when the part closes.
     */
    private void createFieldPart( Properties properties, boolean closing ) {
        if( !closing ) {
            Text text = (Text) element;
            text.containsFields = true;
            FieldPart part = new FieldPart( text.paragraphs[paragraphIndex], state.report );
            text.paragraphs[paragraphIndex].parts[partIndex] = part;
            part.initialize();
            if( !empty ) {
                objectStack.push( part );
            }
            applyComponentBounds( part, properties );
        } else {
            partIndex++;
            objectStack.pop();
        }
    }

    /**
     * Creates a text part at the current paragraph and part index with bounds from the tag;
     * partIndex advances only when the part closes.
     */
    private void createTextPart( Properties properties, boolean closing ) {
        if( !closing ) {
            Text text = (Text) element;
            text.paragraphs[paragraphIndex].parts[partIndex] = new TextPart( text.paragraphs[paragraphIndex], state.report );
            if( !empty ) {
                objectStack.push( text.paragraphs[paragraphIndex].parts[partIndex] );
            }
            applyComponentBounds( text.paragraphs[paragraphIndex].parts[partIndex], properties );
        } else {
            partIndex++;
            objectStack.pop();
        }
    }

    /**
     * Creates a paragraph in a text element.
     * @param properties The paragraph properties.
     * @param closing true if the closing tag was reached.
     */
    private void createParagraph( Properties properties, boolean closing ) {
        // Creates the paragraph at paragraphIndex with a part array of the given count and
        // restarts partIndex. For example a text with count 2 and paragraphs of 3 and 1 parts
        // fills paragraphs[0].parts[0] to [2] and then paragraphs[1].parts[0].
        if( !closing ) {
            Text text = (Text) element;
            Paragraph paragraph = new Paragraph( text );
            text.paragraphs[paragraphIndex] = paragraph;
            paragraph.section = section;
            if( !empty ) {
                objectStack.push( paragraph );
            }
            int partCount = getIntProperty( properties, "count", 0 );
            paragraph.parts = new AbstractFontElement[partCount];
            applyComponentBounds( paragraph, properties );
            partIndex = 0;
        } else {
            paragraphIndex++;
            objectStack.pop();
        }
    }

    /**
     * Creates a cell in the body of the crosstab on top of objectStack and sets its position and
     * size; cellIndex restarts so the cell's field elements take summary fields from the first.
     */
    private void createCrossTabCell( Properties properties, boolean closing ) {
        if( !closing ) {
            CrossTabCellProxy cell = ((CrossTab) objectStack.peek()).getBody().getCells().createCell();
            if( !empty ) {
                objectStack.push( cell );
            }
            int x = getIntProperty( properties, "x_position", 0 );
            int y = getIntProperty( properties, "y_position", 0 );
            int width = getIntProperty( properties, "width", 0 );
            int height = getIntProperty( properties, "height", 0 );
            cell.setFieldSizes( x, y, width, height );
            cellIndex = 0;
        } else {
            crossTabColumnCellIndex++;
            objectStack.pop();
        }
    }

    private void createCrossTabColumn( Properties properties, boolean closing ) {
        if( !closing ) {
            // Creates a column entry of the crosstab on top of objectStack with bounds and field
            // sizes from the tag.
            CrossTabColumn column = (CrossTabColumn) ((CrossTab) objectStack.peek()).getColumns().getEntries().createEntry();
            if( !empty ) {
                objectStack.push( column );
            }
            applyComponentBounds( column, properties );
            column.setFieldSizes(
                getIntProperty( properties, "x_position", 0 ),
                getIntProperty( properties, "y_position", 0 ),
                getIntProperty( properties, "width", 0 ),
                getIntProperty( properties, "height", 0 ) );
            cellIndex = 0;
        } else {
            // Every column except the first passes the grouped field of its group field on to the
            // group itself.
            if( crossTabColumnIndex > 0 ) {
                GroupField groupField = (GroupField) ((CrossTabColumn) objectStack.peek()).getFieldElement().getField();
                Field groupedField = groupField.getField();
                groupField.getGroup().setField( groupedField );
            }
            crossTabColumnIndex++;
            objectStack.pop();
        }
    }

    private void createCrossTabDescription( Properties properties, boolean closing ) {
        if( !closing ) {
            // The description section already belongs to the crosstab; it is only pushed so its
            // elements attach to it.
            CrossTabDescriptionSection sec = ((CrossTab) objectStack.peek()).getDescriptionSection();
            if( !empty ) {
                objectStack.push( sec );
            }
        } else {
            objectStack.pop();
        }
    }

    private void createCrossTabRow( Properties properties, boolean closing ) {
        if( !closing ) {
            // Creates a row entry of the crosstab on top of objectStack with field sizes from the
            // tag.
            CrossTabRow row = (CrossTabRow) ((CrossTab) objectStack.peek()).getRows().getEntries().createEntry();
            if( !empty ) {
                objectStack.push( row );
            }
            row.setFieldSizes(
                getIntProperty( properties, "x_position", 0 ),
                getIntProperty( properties, "y_position", 0 ),
                getIntProperty( properties, "width", 0 ),
                getIntProperty( properties, "height", 0 ) );
            cellIndex = 0;
        } else {
            crossTabRowIndex++;
            objectStack.pop();
        }
    }

    private void createCrossTab( Properties properties, boolean closing ) {
        if( !closing ) {
            // A new crosstab is attached to the current section; on closing its pending grand
            // totals are applied and all crosstab counters restart.
            element = new CrossTab( state.report, section );
            if( !empty ) {
                objectStack.push( element );
            }
            applyComponentBounds( element, properties );
            CrossTab crossTab = (CrossTab) element;
            addComponentToSection();
        } else {
            ((CrossTab) objectStack.peek()).applyPendingGrandTotals();
            element = null;
            crossTabColumnIndex = 0;
            crossTabColumnCellIndex = 0;
            crossTabRowIndex = 0;
            objectStack.pop();
        }
    }

    /**
     * The picture is attached to the section, or embedded in a crosstab description section when
     * the parent is not a Section.
     */
    private void createDatabasePicture( Properties properties, boolean closing ) {
        if( !closing ) {
            ReportComponent target = (ReportComponent) objectStack.peek();
            element = new DatabasePicture( state.report, section );
            if( !empty ) {
                objectStack.push( element );
            }
            applyComponentBounds( element, properties );
            if( target instanceof Section ) {
                addComponentToSection();
            } else {
                element.embedded = true;
                ((CrossTabDescriptionSection) target).attachElement( element );
            }
        } else {
            element = null;
            objectStack.pop();
        }
    }

    /**
     * Each subreport element is also remembered so its links can be resolved after the whole
     * document is read.
     */
    private void createSubreport( Properties properties, boolean closing ) {
        if( !closing ) {
            element = new Subreport( state.report, section, true );
            if( subreports == null ) {
                subreports = new ArrayList<Element>();
            }
            subreports.add( element );
            if( !empty ) {
                objectStack.push( element );
            }
            applyComponentBounds( element, properties );
            addComponentToSection();
        } else {
            element = null;
            objectStack.pop();
        }
    }

    /**
     * Subreport elements in document order; cleared once their links are resolved.
     */
    List<Element> subreports = null;

    /**
     * resolve subreport links after the whole report was parsed
     */
    private void resolveSubreportLinks() {
        // Calls both getters of every link after parsing, when every subreport and its fields
        // exist; the results are discarded and any failure is stored as a load problem.
        try {
            if( subreports == null ) {
                return;
            }
            for( int i = 0; i < subreports.size(); i++ ) {
                Subreport subreport = (Subreport) subreports.get( i );
                if( subreport.subreportLinks != null ) {
                    for( int x = 0; x < subreport.subreportLinks.length; x++ ) {
                        subreport.subreportLinks[x].getPromptField();
                        subreport.subreportLinks[x].getSubField();
                    }
                }
            }
            subreports = null;
        } catch( Exception ee ) {
            reportError( ee );
        }
    }

    /**
     * The picture is attached to the section, or embedded in a crosstab description section when
     * the parent is not a Section.
     */
    private void createPicture( Properties properties, boolean closing ) {
        if( !closing ) {
            element = new Picture( state.report, section );
            ReportComponent target = (ReportComponent) objectStack.peek();
            if( target instanceof Section ) {
                addComponentToSection();
            } else {
                element.embedded = true;
                ((CrossTabDescriptionSection) target).attachElement( element );
            }
            if( !empty ) {
                objectStack.push( element );
            }
            applyComponentBounds( element, properties );
        } else {
            element = null;
            objectStack.pop();
        }
    }

    /**
     * Subtype extended builds a Chart2; anything else builds a SummaryGrid, which is also
     * registered with the report.
     */
    private void createChart( Properties properties, boolean closing ) {
        if( !closing ) {
            String subtype = getStringProperty( properties, "subtype", "" );
            if( subtype.equals( "extended" ) ) {
                element = new Chart2( section, state.report.getEngine() );
            } else {
                element = new SummaryGrid( section, state.report.getEngine() );
                state.report.addSummaryGrid( (SummaryGrid) element );
            }
            applyComponentBounds( element, properties );
            addComponentToSection();
            if( !empty ) {
                objectStack.push( element );
            }
        } else {
            element = null;
            objectStack.pop();
        }
    }

    /**
     * Boxes, like lines, are also collected in the fields' line element list.
     */
    private void createBox( Properties properties, boolean closing ) {
        if( !closing ) {
            element = new Box( state.report, section );
            ReportComponent target = (ReportComponent) objectStack.peek();
            fields.lineElements.add( element );

            applyComponentBounds( element, properties );

            if( target instanceof Section ) {
                addComponentToSection();
            } else {
                element.embedded = true;
                ((CrossTabDescriptionSection) target).attachElement( element );
            }
            if( !empty ) {
                objectStack.push( element );
            }
        } else {
            element = null;
            objectStack.pop();
        }
    }

    /**
     * A line is initialized when it closes, after all its property values were applied.
     */
    private void createLine( Properties properties, boolean closing ) {
        if( !closing ) {
            ReportComponent target = (ReportComponent) objectStack.peek();
            element = new Line( state.report, section );
            if( !empty ) {
                objectStack.push( element );
            }
            fields.lineElements.add( element );

            applyComponentBounds( element, properties );

            if( target instanceof Section ) {
                addComponentToSection();
            } else {
                element.embedded = true;
                ((CrossTabDescriptionSection) target).attachElement( element );
            }
        } else {
            ((Line) element).initialize();
            element = null;
            objectStack.pop();
        }
    }

    /**
     * The parent decides where the field element goes: a Section attaches it; a cell (type 50)
     * embeds it and hands it the next crosstab summary field; a row (51) or column (52) makes it
     * their field element; a description section (69) attaches it without embedding.
     */
    private void createFieldElement( Properties properties, boolean closing ) {

        if( !closing ) {
            ReportComponent target = (ReportComponent) objectStack.peek();
            FieldElement fieldElement;
            element = fieldElement = new FieldElement( state.report, section );
            fieldElement.initialize();
            applyComponentBounds( fieldElement, properties );
            if( target instanceof Section ) {
                addComponentToSection();
            } else {
                switch( target.type ) {
                case 50:
                    textElementIndex = 0;
                    fieldElement.embedded = true;
                    CrossTabCellProxy cell = (CrossTabCellProxy) target;
                    cell.addField( fieldElement );
                    fieldElement.cell = cell;
                    // cellIndex moves on for each field element in a cell, so the first takes
                    // summaryFields[0] and the next summaryFields[1].
                    fieldElement.field = summaryFields[cellIndex++];
                    break;
                case 51:
                    fieldElement.embedded = true;
                    ((CrossTabRow) target).setFieldElement( fieldElement );
                    break;
                case 52:
                    fieldElement.embedded = true;
                    ((CrossTabColumn) target).setFieldElement( fieldElement );
                    break;
                case 69:
                    fieldElement.embedded = false;
                    ((CrossTabDescriptionSection) target).attachElement( fieldElement );
                    break;
                default:
                }
            }
            if( !empty ) {
                objectStack.push( fieldElement );
            }
        } else {
            // On closing the field element is initialized again, now that its properties are set.
            Element target = (Element) objectStack.peek();
            ((FieldElement) element).initialize();
            if( target.type == 50 ) {
                cellIndex++;
            }
            objectStack.pop();
            element = null;
        }
    }

    /**
     * Creates a text element with a paragraph array sized by count; a Section attaches it, and
     * rows, columns and description sections embed it, while parents of other types do not receive
     * it.
     */
    private void createText( Properties properties, boolean closing ) {
        if( !closing ) {
            ReportComponent target = (ReportComponent) objectStack.peek();
            Text text;
            element = text = new Text( state.report, section );
            applyComponentBounds( element, properties );
            int count = getIntProperty( properties, "count", 0 );
            text.paragraphs = new Paragraph[count];
            paragraphIndex = 0;

            if( target instanceof Section ) {
                addComponentToSection();
            } else {
                switch( target.type ) {
                case 51:
                    element.embedded = true;
                    ((CrossTabRow) target).setText( (Text) element );
                    break;
                case 52:
                    element.embedded = true;
                    ((CrossTabColumn) target).setText( (Text) element );
                    break;
                case 69:
                    element.embedded = true;
                    ((CrossTabDescriptionSection) target).attachElement( element );
                    break;
                default:
                }
            }
            if( !empty ) {
                objectStack.push( element );
            }
        } else {
            // The text is popped first so its parent can be inspected: under a cell cellIndex
            // advances, under other non-section parents textElementIndex.
            objectStack.pop();
            ReportComponent target = (ReportComponent) objectStack.peek();
            if( !(target instanceof Section) ) {
                if( target.type == 50 ) {
                    cellIndex++;
                } else {
                    textElementIndex++;
                }
            }
            element = null;
        }
    }

    /**
     * If the bean class cannot be set, the error is stored and an ErrorJavaBean is used, with the
     * original class name kept in its properties.
     */
    private void createJavaBean( Properties properties, boolean closing ) {
        if( !closing ) {
            ReportComponent target = (ReportComponent) objectStack.peek();
            JavaBean bean;
            element = bean = new JavaBean( state.report, section );
            try {
                bean.setBeanClassName( properties.getProperty( "classname" ) );
            } catch( ReportException e1 ) {
                reportError( e1 );
                try {
                    bean.setBeanClassName( ErrorJavaBean.CLASS_NAME );
                    Properties props = new Properties();
                    props.put( "ErrorJavaBean.originalClassName", properties.getProperty( "classname" ) );
                    bean.setBeanProperty( "properties", props );
                } catch( ReportException e2 ) {
                    // nothing
                }
            }
            // paintToImage is true only when the attribute reads true, ignoring case.
            bean.setPaintToImage( Boolean.valueOf( properties.getProperty(
                "paintToImage" ) ) );
            applyComponentBounds( element, properties );

            if( target instanceof Section ) {
                addComponentToSection();
            } else {
                element.embedded = true;
                ((CrossTabDescriptionSection) target).attachElement( element );
            }

            if( !empty ) {
                objectStack.push( element );
            }
        } else {
            element = null;
            objectStack.pop();
        }
    }

    /**
     * An area (literal symbol 23) is created with the resolved kind and becomes the current
     * group's header or footer as Area.isHeader says; a section (literal symbol 119) is stored at
     * sectionIndex of the open area. Closing an area restarts sectionIndex.
     */
    private void handleArea( Properties properties, int localTagCode, boolean closing,
        int tagCode ) {

        if( !closing ) {
            if( localTagCode == 23 ) {
                area = new Area( tagCode, state.report );
                // The sections array is sized from count, so count must cover every section
                // inside; for example count 2 holds sections at indices 0 and 1.
                int sectioncount = getIntProperty( properties, "count", 0 );
                area.sections = new Section[sectioncount];
                if( !empty ) {
                    objectStack.push( area );
                }

                if( area.isHeader() ) {
                    group.header = area;
                } else {
                    group.footer = area;
                }
            } else if( localTagCode == 119 ) {
                section = new Section( tagCode, state.report );
                if( !empty ) {
                    objectStack.push( section );
                }
                applyComponentBounds( section, properties );
                section.setSectionIndex( getIntProperty( properties, "id", 0 ) );
                area.sections[sectionIndex] = section;
                sectionIndex++;
            }
        } else {
            if( localTagCode == 23 ) {
                area = null;
                sectionIndex = 0;
            } else if( localTagCode == 119 ) {
                section = null;
            }
            objectStack.pop();
        }
    }

    /**
     * Decides where a group comes from, pushes it unless self-closing, and sets its pair type from
     * the resolved code.
     */
    private void handleGroup( Properties properties, boolean closing, int tagCode ) {

        if( !closing ) {
            // The first pair tag of kind 30, while no area pair has been stored yet, creates a
            // group attached to the current field; it is not put into the area pair array.
            if( groupCount == 0 && tagCode == 30 ) {
                group = new Group( state.report );
                field.setGroup( group );
            } else if( (objectStack.size() > 2)
                && ((((Element) (Element) objectStack
                    .elementAt( objectStack.size() - 2 )).type == 51)
                || (((Element) (Element) objectStack.elementAt( objectStack
                    .size() - 2 )).type == 52)) ) {
                // The second object from the top is a crosstab row or column (type 51 or 52): it
                // is given a Fields.UnknownField, its own group is reused with group type 2, and
                // the current field is attached to that group.
                Element crossTabRowCol = (Element) objectStack.elementAt( objectStack.size() - 2 );
                crossTabRowCol.setField(new Fields.UnknownField());
                if( crossTabRowCol instanceof CrossTabRow ) {
                    group = ((CrossTabRow) crossTabRowCol).getGroup();
                } else {
                    group = ((CrossTabColumn) crossTabRowCol).getGroup();
                }
                group.setGroupType( 2 );
                field.setGroup( group );
            } else {
                // Otherwise the group is the next area pair of the report.
                group = new Group( state.report );
                state.report.getAreaPairs()[groupCount] = group;
                groupCount++;
            }
            if( !empty ) {
                objectStack.push( group );
            }
            group.setPairType( tagCode );
        } else {
            // Set field groups
            if( group.getField() != null ) {
                group.getField().setGroup( group );
            }
            // The parent field survives the closing only when hierarchical grouping is on.
            if( !group.hierarchicalGrouping ) {
                group.parentField = null;
            }
            // The current group falls back to the outermost object on objectStack, read as a
            // Group, or to none when this is the last object.
            if( objectStack.size() == 1 ) {
                group = null;
            } else {
                group = (Group) objectStack.elementAt( 0 );
            }
            objectStack.pop();
        }
    }

    /**
     * Opening selects the state, the root state for the first report and a new subreport state for
     * later ones, and reads the report's attributes; closing sets the area shortcuts, copies the
     * field lists and links unbound database fields.
     */
    private void handleReportRoot( Properties properties, boolean closing ) throws InternalError, ReportException {
        if( !closing ) {
            if( state != null ) {
                // a subreport starts, so the main report is finished first
                if( state.report.id == 0 ) {
                    // The main report's lists and area shortcuts are finished before switching,
                    // since state points at the subreport from here on.
                    state.copyListsToReport();
                    fields.resolveGroupsAndSections();
                    state.report.reportHeaderArea = state.report.getAreaPairs()[0].header;
                    state.report.reportFooterArea = state.report.getAreaPairs()[0].footer;
                    state.report.pageHeaderArea = state.report.getAreaPairs()[1].header;
                    state.report.pageFooterArea = state.report.getAreaPairs()[1].footer;
                    state.report.detailArea = state.report.getAreaPairs()[state.report.getAreaPairs().length - 1].header;
                }
                // A Report tag third from the bottom of the open-tag stack means a subreport
                // inside a subreport: a warning is stored and xmlHeaderSeen is cleared, so the
                // next element tag ends parsing.
                if( stack.size() > 2 && stack.elementAt( 2 ).equals( "Report" ) ) {
                    reportWarning( "Subreports may not contain subreports too." );
                    xmlHeaderSeen = false;
                    return;
                }
                state = new ParseState( rootState.report.createSubreportContext() );
            } else {
                state = rootState;
            }
            fields = state.report.getFields();

            // Store the version
            majorXmlVersion = getIntProperty( properties, "major_xml_version", Engine.getMajorVersion() );
            minorXmlVersion = getIntProperty( properties, "minor_xml_version", Engine.getMinorVersion() );
            state.report.getReportProperties().setMajorXmlVersion(majorXmlVersion);
            state.report.getReportProperties().setMinorXmlVersion(minorXmlVersion);
            groupCount = 0;
            // Each report starts with fresh line element and group field lists.
            fields.lineElements = new ArrayList<>();
            fields.groupFields = new ArrayList<>();

            // The area pair array is sized by count and filled by handleGroup; validateReport
            // later checks its length.
            Group[] groups = new Group[getIntProperty( properties, "count", 0 )];
            state.report.setAreaPairs(groups);

            state.report.id = getIntProperty( properties, "id", 0 );

            state.report.getReportProperties().setLoadedFromXml(true);
            state.report.getReportProperties().setMajorVersion(getIntProperty(properties, "major_version", 0));
            state.report.getReportProperties().setMinorVersion(getIntProperty( properties, "minor_version", 0));
            state.report.getEngine().setErrorMsg( null );
            // Only the main report takes its URL from the file; a subreport is registered with the
            // main report and titled by its name attribute.
            if( state.report.id == 0 ) {
                if( file != null ) {
                    try {
                        state.report.reportUrl = file.toURI().toURL();
                    } catch( Exception e2 ) {
                        reportError( e2 );
                    }
                }
            } else {
                if( rootState.report.subreportContexts == null ) {
                    rootState.report.subreportContexts = new ArrayList<>();
                }
                state.report.getSummaryInfo().setReportTitle( properties.getProperty( "name" ) );
                rootState.report.subreportContexts.add( state.report );
            }
        } else {
            // Closing needs the area pair array and its last entry, which supplies the detail
            // area.
            if( state.report.getAreaPairs() == null ) {
                throw new IllegalStateException( "currentReport.renderer.areaPairs==null" );
            }
            if( state.report.getAreaPairs()[state.report.getAreaPairs().length - 1] == null ) {
                throw new IllegalStateException(
                    "currentReport.renderer.areaPairs[currentReport.renderer.areaPairs.length"
                        + " - 1]==null" );
            }

            // A subreport takes page header and footer from its first pair and details from its
            // last, and state returns to the main report.
            if( state.report.id != 0 ) {
                state.report.pageHeaderArea = state.report.getAreaPairs()[0].header;
                state.report.pageFooterArea = state.report.getAreaPairs()[0].footer;
                state.report.detailArea = state.report.getAreaPairs()[state.report.getAreaPairs().length - 1].header;
                state.copyListsToReport();
                state.report.getFields().resolveGroupsAndSections();
                ReportBlockReader.linkUnboundDatabaseFields( state.report );
                state = rootState; // go back to main report
            } else {
                // The main report takes report header and footer from the first pair, page header
                // and footer from the second and details from the last; afterwards state and
                // fields are cleared.
                state.report.reportHeaderArea = state.report.getAreaPairs()[0].header;
                state.report.reportFooterArea = state.report.getAreaPairs()[0].footer;
                state.report.pageHeaderArea = state.report.getAreaPairs()[1].header;
                state.report.pageFooterArea = state.report.getAreaPairs()[1].footer;
                state.report.detailArea = state.report.getAreaPairs()[state.report.getAreaPairs().length - 1].header;
                state.copyListsToReport();
                state.report.getFields().resolveGroupsAndSections();
                ReportBlockReader.linkUnboundDatabaseFields( state.report );
                state = null;
                fields = null;
            }
        }
    }

    /**
     * Applies the X/Y coordinates to the current report component.
     *
     * @param component the component to apply the coordinates to.
     * @param properties the properties to read the coordinates from.
     */
    private void applyComponentBounds( ReportComponent component, Properties properties ) {
        // Missing coordinates default to 0.
        component.x = getIntProperty( properties, "x_position", 0 );
        component.y = getIntProperty( properties, "y_position", 0 );
        component.width = getIntProperty( properties, "width", 0 );
        component.height = getIntProperty( properties, "height", 0 );

        // Set the x2, y2 values for lines
        if( component instanceof AbstractLineElement ) {
            ((AbstractLineElement) component).setX2( getIntProperty( properties, "x2_position", 0 ) );
            ((AbstractLineElement) component).setY2( getIntProperty( properties, "y2_position", 0 ) );
        }
    }

    /**
     * Adds the current element to the current section.
     */
    private void addComponentToSection() {
        // section is set only between a section's opening and closing tags, so elements must sit
        // inside one.
        section.attachElement( element );
    }

    /**
     * Retrieves the value of a String parameter of a tag
     *
     * @param properties The list of tags
     * @param attribute The attribute to read
     * @param defaultValue The default value to be returned, if the attribute is not there
     * @return The attribute or the default value
     */
    static String getStringProperty( Properties properties, String attribute, String defaultValue ) {
        // An empty attribute value is returned as it is; only a missing one gives the default.
        String attributeString = properties.getProperty( attribute );
        return (attributeString == null) ? defaultValue : attributeString;
    }

    /**
     * Retrieves the value of an integer parameter of a tag
     *
     * @param properties The list of tags
     * @param attribute The attribute to read
     * @param defaultValue The default value to be returned, if the attribute is not there
     * @return The attribute or the default value
     */
    int getIntProperty( Properties properties, String attribute, int defaultValue ) {
        // A value that is not an integer, such as 12px, is warned about with the innermost tag
        // name, and the default is returned.
        String attributeString = properties.getProperty( attribute );
        if( attributeString == null ) {
            return defaultValue;
        }
        try {
            return Integer.parseInt( attributeString );
        } catch( Exception exception ) {
            reportWarning( "Value of property " + attribute + " in " + stack.peek()
                + " does not have the type integer" );
            return defaultValue;
        }
    }

    /**
     * Applies one name/value pair: the name becomes a symbol, the top of objectStack is the usual
     * target, and the top of tagContext, or -1 when none is open, picks the reader.
     * ReportExceptions are stored; other exceptions, such as a bad number or cast, go up to the
     * caller.
     */
    private void applyValueProperty( Properties properties ) {
        try {
            String attribute = getStringProperty( properties, "name", "" );
            int symbol = XmlUtils.symbols.get( attribute );
            String value = getStringProperty( properties, "value", "" );
            Object target = (objectStack.isEmpty() ? null : objectStack.peek());
            switch( tagContext.isEmpty() ? -1 : tagContext.peek() ) {
            case 124:
                if( target instanceof AbstractValueElement ) {
                    ((AbstractValueElement) target).readStyleProperty( symbol, value );
                }
                break;
            case 125:
                if( target instanceof AbstractValueElement ) {
                    ((AbstractValueElement) target).readFontProperty( symbol, value );
                }
                break;
            case 126:
                if( target instanceof AbstractValueElement ) {
                    ((AbstractValueElement) target).readAdvancedFontProperty( symbol, value );
                }
                break;
            case 127:
                if( target instanceof SummaryGrid ) {
                    if( symbol == 205 || symbol == 267 || symbol == 268 ) {
                        // these belong to the group of the grid
                        if( ((SummaryGrid) target).getGroup( sortGroupIndex ) != null ) {
                            ((SummaryGrid) target).getGroup( sortGroupIndex ).applyAttribute( symbol, value );
                        }
                        break;
                    }
                    ((SummaryGrid) target).readChartProperty( symbol, value );
                }
                break;
            case 128:
                ((CrossTab) target).readCrossTabProperty( symbol, value );
                break;
            case 129:
                CrossTabGridLineFormat.parseIntValue( symbol, value, gridLineColors );
                break;
            case 130:
                CrossTabGridLineFormat.parseObjectValue( symbol, value, gridLineFormats );
                break;
            case 131:
                // Old-form join values are ignored once the new form was seen.
                if( joinsCleared ) {
                    break;
                }
                switch( symbol ) {
                // Symbol 172 ends an old-form join: it sets the type and, if both name arrays were
                // collected, adds one condition per index with link type 1, then clears join.
                case 172:
                    join.setJoinType( Integer.parseInt( value ) );
                    if( joinToNames != null && joinFromNames != null ) {
                        for( int i = 0; i < joinToNames.length; i++ ) {
                            join.addCondition( joinFromNames[i], joinToNames[i], 1 );
                        }
                        joinFromNames = null;
                        joinToNames = null;
                    }
                    join = null;
                    break;
                case 211:
                    joinFromName = value;
                    break;
                case 212:
                    joinToName = value;
                    break;
                default:
                    break;
                }
                // Once a from name and a to name were read, in either order, a join of type 21
                // between them is created and becomes current, and both names are cleared for the
                // next join.
                if( joinFromName != null && joinToName != null ) {
                    join = new Join( state.report, 21, joinFromName, joinToName );
                    state.report.getDatabaseTables().getJoins().add( join );
                    joinToName = null;
                    joinFromName = null;
                }
                break;
            case 132:
                switch( symbol ) {
                // Symbol 213 fills the next slot of the to-name array when it exists, else of the
                // from-name array.
                case 213:
                    if( joinToNames != null ) {
                        joinToNames[joinConditionIndex] = value;
                    } else {
                        joinFromNames[joinConditionIndex] = value;
                    }
                    joinConditionIndex++;
                    break;
                default:
                    break;
                }
                break;
            case 133:
                ((Group) target).applyAttribute( symbol, value );
                break;
            case 134:
                state.report.getReportProperties().readReportProperty( symbol, value, this );
                break;
            case 135:
                ((Subreport) objectStack.peek()).subreportLinks[subreportLinkIndex].readLinkProperty( symbol, value, this );
                break;
            case 136:
                switch( symbol ) {
                case 272:
                    if( element instanceof SummaryGrid ) {
                        ((SummaryGrid) element).getGroup( sortGroupIndex ).specifiedOrder.setOtherName( value );
                    } else {
                        group.specifiedOrder.setOtherName( value );
                    }
                    break;
                case 273:
                    if( element instanceof SummaryGrid ) {
                        ((SummaryGrid) element).getGroup( sortGroupIndex ).specifiedOrder.setOtherType( Integer
                            .parseInt( value ) );
                    } else {
                        group.specifiedOrder.setOtherType( Integer.parseInt( value ) );
                    }
                    break;
                default:
                    break;
                }
                break;
            case 137:
                // Only the first value of each parameter is stored, as its name; later values are
                // only counted.
                if( sqlValueIndex == 0 ) {
                    tableSource.getInputParameterNames()[sqlColumnIndex] = value;
                }
                sqlValueIndex++;
                break;
            case 138:
                // Values in context 138 are ignored.
                break;
            case 139:
                ((CrossTabCellProxy) target).readCellProperty( symbol, value );
                break;
            case 302:
                switch( symbol ) {
                case 372:
                    if( element instanceof SummaryGrid ) {
                        ((SummaryGrid) element).getGroup( sortGroupIndex ).bySummaryOrder.setOtherName( value );
                    } else {
                        group.bySummaryOrder.setOtherName( value );
                    }
                    break;
                case 373:
                    if( element instanceof SummaryGrid ) {
                        ((SummaryGrid) element).getGroup( sortGroupIndex ).bySummaryOrder.setOther(
                            Integer.parseInt( value ) );
                    } else {
                        group.bySummaryOrder.setOther( Integer.parseInt( value ) );
                    }
                    break;
                case 374:
                    if( element instanceof SummaryGrid ) {
                        ((SummaryGrid) element).getGroup( sortGroupIndex ).bySummaryOrder.setN(
                            Integer.parseInt( value ) );
                    } else {
                        group.bySummaryOrder.setN( Integer.parseInt( value ) );
                    }
                    break;
                case 375:
                    if( element instanceof SummaryGrid ) {
                        ((SummaryGrid) element).getGroup( sortGroupIndex ).bySummaryOrder.setSortDirection(
                            Integer.parseInt( value ) );
                    } else {
                        group.bySummaryOrder.setSortDirection( Integer.parseInt( value ) );
                    }
                    break;
                case 376:
                    if( element instanceof SummaryGrid ) {
                        ((SummaryGrid) element).getGroup( sortGroupIndex ).bySummaryOrder.setSortType( Integer
                            .parseInt( value ) );
                    } else {
                        group.bySummaryOrder.setSortType( Integer.parseInt( value ) );
                    }
                    break;
                case 100302: {
                    // An index outside the grid's summary fields falls back to 0; for example 5
                    // with three summary fields uses field 0. The chosen field gets a new group on
                    // the grid's group field for this sort index and is then added to the order.
                    int inx = Integer.parseInt( value );
                    BySummaryOrder bySummaryOrder = ((SummaryGrid) element).getGroup( sortGroupIndex ).bySummaryOrder;
                    if( target instanceof SummaryGrid ) {
                        SummaryGrid summelement = (SummaryGrid) target;
                        if( inx < 0 || inx >= summelement.getSummaryFieldCount() ) {
                            inx = 0;
                        }
                        SummaryField ff = summelement.getSummaryField( inx );
                        Group grp3 = new Group( state.report );
                        grp3.setField( summelement.getGroupField( sortGroupIndex ) );
                        ff.setGroup( grp3 );
                        if( ff != null ) {
                            bySummaryOrder.addSummaryField( ff );
                        }
                    }
                    break;
                }
                default:
                    break;
                }
                break;
            case 500:
                ((Area) target).readAreaProperty( symbol, value );
                break;
            case 501:
                ((Section) target).readSectionProperty( symbol, value );
                break;
            case 502:
                ((Element) target).readGeneralProperty( symbol, value );
                break;
            case 503:
                ((Element) target).readBorderProperty( symbol, value );
                break;
            case 504:
                if( target instanceof AbstractPictureElement ) {
                    ((AbstractPictureElement) target).applyParsedProperty( symbol, value );
                }
                break;
            case 505:
                if( target instanceof AbstractLineElement ) {
                    ((AbstractLineElement) target).applyParsedProperty( symbol, value );
                }
                break;
            case 506:
                ((Element) target).readFormatProperty( symbol, value );
                break;
            case 507:
                ((Element) target).readHyperlinkProperty( symbol, value );
                break;
            case 508:
                if( target instanceof AbstractFontElement ) {
                    ((AbstractFontElement) target).readFontElementProperty( symbol, value );
                }
                break;
            case 509:
                ((Subreport) target).readSubreportProperty( symbol, value );
                break;
            case 510:
                ((Element) target).readSpecialProperty( symbol, value );
                break;
            case 511:
                if( target instanceof AbstractValueElement ) {
                    ((AbstractValueElement) target).readBooleanProperty( symbol, value );
                }
                break;
            case 512:
                if( target instanceof AbstractValueElement ) {
                    ((AbstractValueElement) target).readValueStyleProperty( symbol, value );
                }
                break;
            case 513:
                ((CrossTabColumn) target).readColumnProperty( symbol, value );
                break;
            case 514:
                ((CrossTabRow) target).readRowProperty( symbol, value );
                break;
            case 515:
                ((JavaBean) target).setBeanProperty( attribute, value );
                break;
            case 519:
                if( target instanceof TextProperties ) {
                    ReportElementIo.readTextProperty( (TextProperties) target, symbol, value );
                }
                break;
            case 520:
                if( target instanceof JavaBean ) {
                    ((JavaBean) target).readBeanProperty( symbol, value );
                }
                break;
            case 5000:
                switch( symbol ) {
                case 177:
                    // Symbol 177 passes the value to ReportParsingUtils together with the main
                    // report's URL.
                    ReportParsingUtils.applyDataSourceProperties( value, datasource, rootState.report.reportUrl );
                    break;
                default:
                    break;
                }
                break;
            case 23047:
                // The attribute map is created by the first value and consumed when tag 23047
                // closes.
                if( dataSourceProperties == null ) {
                    dataSourceProperties = new Properties();
                }
                switch( symbol ) {
                case 195:
                    dataSourceProperties.put( "dll", value );
                    break;
                case 196:
                    dataSourceProperties.put( "catalog", value );
                    break;
                case 197:
                    dataSourceProperties.put( "host", value );
                    break;
                case 198:
                    dataSourceProperties.put( "user", value );
                    break;
                case 199:
                    // Passwords are decrypted as they are collected, so the closing compares them
                    // in decrypted form.
                    dataSourceProperties.put( "password", Encryption.decrypt( value ) );
                    break;
                case 200:
                    dataSourceProperties.put( "schema", value );
                    break;
                case 201:
                    dataSourceProperties.put( "url", value );
                    break;
                default:
                    break;
                }
                break;
            case 23048:
                switch( symbol ) {
                case 205:
                    providerIndex = Integer.parseInt( value );
                    break;
                case 230: {
                    // find the data source with the given name
                    DatabaseTables tables = state.report.getDatabaseTables();
                    boolean found = false;
                    for( int i = 0; i < tables.getDatasourceCount(); i++ ) {
                        Datasource db = tables.getDatasource( i );
                        if( db.getDataSourceConfigurationName().equals( value ) ) {
                            datasource = db;
                            found = true;
                            break;
                        }
                    }
                    // A name without a datasource gives a warning and a new Datasource of that
                    // name.
                    if( !found ) {
                        BaseUtils.warning( "could not find data source " + value
                            + " for dynamic prompt!" );
                        datasource = new Datasource( value, state.report.getEngine() );
                    }
                    break;
                }
                case 23049:
                    providerSql = value;
                    break;
                case 23053:
                    providerFieldRef = value;
                    break;
                default:
                    break;
                }
                break;
            default:
                // Without an open property list, values go to the current field; symbol 1822 on a
                // SummaryGrid sets the grid's field value type instead.
                if( field != null ) {
                    if( symbol == 1822 && target instanceof SummaryGrid ) {
                        ((SummaryGrid) target).setFieldValueType( Integer.parseInt( value ) );
                    } else {
                        field.setAttribute( symbol, value, this );
                    }
                    if( field instanceof DatabaseField ) {
                        // A database field's id is copied to the report's field of the same name,
                        // so lookups by id find that one.
                        DatabaseField otherField = state.report.getFields().getDatabaseField( field.getName() );
                        if( otherField != null ) {
                            otherField.pendingValueType = field.pendingValueType;
                        }
                    }
                }
                // These symbols act whether or not a field is current: 170 adds a column name, 172
                // the type of the last named column, 194 selects a table source on the first
                // datasource using tableFieldName.
                switch( symbol ) {
                case 170:
                    columnNames[columnIndex] = value;
                    columnIndex++;
                    break;
                case 172:
                    columnTypes[columnIndex - 1] = Integer.parseInt( value );
                    break;
                case 194:
                    tableSource = state.report.getDatabaseTables().getDatasource( 0 ).getOrCreateTableSource( tableFieldName, value );
                    break;
                default:
                    break;
                }
                break;
            }
        } catch( ReportException e ) {
            // Errors from the readers are stored and the next tag is parsed.
            reportError( e );
        }
    }

    /**
     * Sets a referenced field to its owner. The field is searched by its name or by its type and id.
     *
     * @param properties the field reference properties
     */
    private final void applyFieldReference( Properties properties ) {
        // Finds the referenced field by refname, else by type and id, replaces a database field by
        // its parent field if it has one, and passes it to the setter the open property list
        // chooses. A reference that finds nothing is reported as broken unless a handler already
        // dealt with the miss.
        Object reference = null;
        String symbolName = getStringProperty( properties, "name", "" );
        int symbol = XmlUtils.symbols.get( symbolName );

        boolean ok = true;

        String refName = getStringProperty( properties, "refname", null );
        try {
            Field target = findFieldByName( refName );
            if( target == null ) {
                int fieldType = XmlUtils.symbols.get( getStringProperty( properties, "type", null ) );
                target = findFieldById( getIntProperty( properties, "id", -1 ), fieldType );
            }
            if( target instanceof DatabaseField ) {
                DatabaseField dbf = (DatabaseField) target;
                if( dbf.parentField != null ) {
                    target = dbf.parentField;
                }
            }

            switch( tagContext.isEmpty() ? -1 : tagContext.peek() ) {
            case 124: {
                Element e = (Element) objectStack.peek();
                // Symbol 1018 is only warned about and never applied.
                if( symbol == 1018 ) {
                    reportWarning( "The property formula \"use system default format\" is no longer in use. Use the time/date/number format formulas instead!" );
                    break;
                }
                if( e instanceof AbstractValueElement ) {
                    ((AbstractValueElement) e).setStyleFormula( symbol, target );
                }
                break;
            }
            case 125: {
                Element e = (Element) objectStack.peek();
                if( symbol == 1018 ) {
                    reportWarning( "The property formula \"use system default format\" is no longer in use. Use the time/date/number format formulas instead!" );
                    break;
                }
                if( e instanceof AbstractValueElement ) {
                    ((AbstractValueElement) e).setFontFormula( symbol, target );
                }
                break;
            }
            case 126: {
                Element e = (Element) objectStack.peek();
                if( symbol == 1018 ) {
                    reportWarning( "The property formula \"use system default format\" is no longer in use. Use the time/date/number format formulas instead!" );
                    break;
                }
                if( e instanceof AbstractValueElement ) {
                    ((AbstractValueElement) e).setAdvancedFontFormula( symbol, target );
                }
                break;
            }
            case 127:
            case 5601:
                // Symbol 214 sets the current field's field, 433 and 434 set the grid's value
                // field, and 433 also marks it as coming from the main report.
                switch( symbol ) {
                case 214:
                    field.setField( target );
                    break;
                case 433:
                    ((SummaryGrid) element).setValueField( target );
                    ((SummaryGrid) element).setValueFromMainReport( true );
                    break;
                case 434:
                    ((SummaryGrid) element).setValueField( target );
                    break;
                default:
                    break;
                }
                break;
            case 133:
                // The group decides, told whether the fourth object from the top of objectStack is
                // of type 49; a false result suppresses the broken-reference warning.
                ok = group.applyProperty( symbol, target, field,
                    objectStack.size() >= 4 && ((Element) objectStack.elementAt( objectStack.size() - 4 )).type == 49 );
                break;
            case 135:
                switch( symbol ) {
                case 214:
                    ((Subreport) element).subreportLinks[subreportLinkIndex].subField = target;
                    break;
                default:
                    break;
                }
                break;
            case 302: {
                // Starts with the current group's order and switches to the chart group's while a
                // SummaryGrid's sort groups are read; only summary fields are added.
                BySummaryOrder bySummaryOrder = group.bySummaryOrder;
                if( element instanceof SummaryGrid && sortGroupIndex < sortGroupCount ) {
                    bySummaryOrder = ((SummaryGrid) element).getGroup( sortGroupIndex ).getBySummaryOrder();
                }
                if( target instanceof SummaryField ) {
                    bySummaryOrder.addSummaryField( (SummaryField) target );
                }
                break;
            }
            case 500:
                area.setAreaFormula( symbol, (FormulaField) target );
                break;
            case 501:
                section.setSectionFormula( symbol, (FormulaField) target );
                break;
            case 502: {
                Element e = (Element) objectStack.peek();
                FormulaField formula = (FormulaField) target;
                // The referenced formula becomes a property formula of the element on top, owned
                // by it and keyed by the symbol.
                formula.propertyId = symbol;
                formula.setOwner( e );
                break;
            }
            case 504:
            case 505:
            case 506:
                break;
            case 507:
                switch( symbol ) {
                case 1097:
                    element.setHyperlinkUrlFormula( (FormulaField) target );
                    break;
                default:
                    break;
                }
                break;
            case 508:
                if( element instanceof AbstractFontElement ) {
                    ((AbstractFontElement) element).setFontElementFormula( symbol, (FormulaField) target );
                }
                break;
            case 509:
                switch( symbol ) {
                case 1084:
                    ((Subreport) element).setOnDemandTabLabel( (FormulaField) target );
                    break;
                case 1200:
                    ((Subreport) element).setOnDemandLinkLabel( (FormulaField) target );
                    break;
                default:
                    break;
                }
                break;
            case 511: {
                Element e = (Element) objectStack.peek();
                if( e instanceof AbstractValueElement ) {
                    ((AbstractValueElement) e).setBooleanFormula( symbol, target );
                }
                break;
            }
            case 512: {
                Element e = (Element) objectStack.peek();
                if( symbol == 1018 ) {
                    reportWarning( "The property formula \"use system default format\" is no longer in use. Use the time/date/number format formulas instead!" );
                    break;
                }
                if( e instanceof AbstractValueElement ) {
                    ((AbstractValueElement) e).setValueStyleFormula( symbol, target );
                }
                break;
            }
            case 515:
                ((JavaBean) element).setBeanProperty( symbolName, (FormulaField) target );
                break;
            case 520: {
                Element e = (Element) objectStack.peek();
                if( e instanceof JavaBean ) {
                    ((JavaBean) e).setBeanFormula( symbol, (FormulaField) target );
                }
                break;
            }
            case 23048:
                // Field references inside a value provider set its key, value or cascading prompt
                // field.
                if( symbol == 23050 ) {
                    keyField = (DatabaseField) target;
                } else if( symbol == 23051 ) {
                    valueField = (DatabaseField) target;
                } else if( symbol == 23052 ) {
                    cascadingField = (PromptField) target;
                }
                break;
            default:
                switch( symbol ) {
                // 180 sets the summary's reset field, wrapped as a formula; 181 sets its change
                // field, or for a target of type 12 takes over that field's group. A missing
                // target for either is not reported as broken.
                case 180:
                    if( target != null ) {
                        ((SummaryField) field).resetField = FormulaField.wrap( target );
                    } else {
                        ok = false;
                    }
                    break;
                case 181:
                    if( target == null ) {
                        ok = false;
                    } else if( target.type == 12 ) {
                        field.setGroup( target.getGroup() );
                    } else {
                        ((SummaryField) field).changeField = FormulaField.wrap( target );
                    }
                    break;
                case 189: {
                    // The element on top keeps a field it already has; the early return for cell
                    // labels also skips the broken-reference check.
                    Element parent = (Element) objectStack.peek();
                    if( parent.type == 36
                        && ((ReportComponent) objectStack.elementAt( objectStack.size() - 2 )).type == 50 ) {
                        // labels of crosstab cells are ignored
                        return;
                    }
                    if( parent.field == null ) {
                        parent.field = target;
                    }
                    break;
                }
                case 214:
                    field.setField( target );
                    break;
                case 517:
                    ((SummaryField) field).field2nd = target;
                    break;
                default:
                    break;
                }
                break;
            }
            // The warning is written only when no field was found and no handler suppressed it.
            if( target != null || !ok ) {
                return;
            }
            reportWarning( "Broken reference while loading report: " + symbolName + "; " + properties );
        } catch( Exception exception ) {
            reportError( exception );
        }
    }

    /**
     * Searches the list for the field type by pendingValueType, which holds the id read from the
     * file. Database fields are searched among the report's database fields, and a special field
     * that is not found is created with the id as its special type, so special references never
     * come back null.
     */
    private Field findFieldById( int searchId, int fieldType ) {
        List<Field> searchList;

        switch( fieldType ) {
        case 10:
            searchList = state.specialFields;
            break;
        case 11:
            searchList = state.summaryFields;
            break;
        case 12:
            searchList = state.groupFields;
            break;
        case 13:
            searchList = state.formulaFields;
            break;
        case 14:
            for( int i = 0; i < state.report.getDatabaseFields().size(); i++ ) {
                Field field = state.report.getDatabaseFields().getFieldAt( i );
                if( field.pendingValueType == searchId ) {
                    return field;
                }
            }
            searchList = null;
            break;
        case 15:
            searchList = state.sortFields;
            break;
        case 16:
            searchList = state.promptFields;
            break;
        case 17:
            searchList = state.sqlFields;
            break;
        default:
            return null;
        }

        if( searchList == null ) {
            return null;
        }
        for( int i = 0; i < searchList.size(); i++ ) {
            Field field = searchList.get( i );
            if( field.pendingValueType == searchId ) {
                return field;
            }
        }

        // special fields are created on demand
        if( fieldType == 10 ) {
            SpecialField specialField = new SpecialField( state.report );
            specialField.setSpecialType( searchId );
            return specialField;
        }
        return null;
    }

    /**
     * Searches a field in the report by its reference name.
     *
     * @param fieldName The name of the field to find
     * @return The field or null, if this field is not in the report's field collection
     */
    Field findFieldByName( String fieldName ) {
        // Names carry a one-character prefix, except database names, which are looked up whole;
        // the rest is compared without case. For example a reference xTotal whose type is not 14
        // is compared as Total, so a field named total matches.
        if( fieldName == null ) {
            return null;
        }
        int type = ReportContext.getFieldType( fieldName );
        String searchField = type == 14 ? fieldName : fieldName.substring( 1 );
        List<Field> searchList;
        switch( type ) {
        case 10:
            searchList = state.specialFields;
            break;
        case 11:
            searchList = state.summaryFields;
            break;
        case 12:
            searchList = state.groupFields;
            break;
        case 13:
            searchList = state.formulaFields;
            break;
        case 14:
            return state.report.getDatabaseFields().findField( fieldName );
        case 15:
            searchList = state.sortFields;
            break;
        case 16:
            searchList = state.promptFields;
            break;
        case 17:
            searchList = state.sqlFields;
            break;
        default:
            return null;
        }

        if( searchList == null ) {
            return null;
        }

        for( int i = 0; i < searchList.size(); i++ ) {
            Field field = searchList.get( i );
            if( searchField.equalsIgnoreCase( field.name ) ) {
                return field;
            }
        }
        return null;
    }

    private String stripNamespacePrefix( String tag ) {
        // For example ns:Tag gives Tag and /ns:Tag gives /Tag, keeping the closing slash.
        int index = tag.indexOf( ':' );
        if( index == -1 ) {
            return tag;
        }
        if( tag.charAt( 0 ) == '/' ) {
            return '/' + tag.substring( index + 1 );
        }
        return tag.substring( index + 1 );
    }

    /**
     * Returns the lower non-negative number of two. If a number is negative the other number is returned.
     */
    private int minNonNegative( int a, int b ) {
        // For example (5, 9) gives 5, (5, -1) gives 5, (-1, 9) gives 9 and (-1, -1) gives -1,
        // meaning neither was found.
        if( b < 0 ) {
            return a;
        }
        if( a < 0 ) {
            return b;
        }
        return (a < b) ? a : b;
    }

    /**
     * Parses the attributes of a tag.
     *
     * @param properties The attribute string to parse
     * @param proplist The property list to which the attributes are added.
     * @param openClose Flag saying if this tag is a self-closing one or not.
     */
    private void parseAttributes( String properties, Properties proplist, boolean openClose ) {
        // Splits the attribute text into name="value" pairs. Each pass takes text up to the first
        // space or tab after the second quote, so spaces inside a value do not split it. For
        // example ' name="a" value="b"/>' yields name a, then value="b"/> has two characters
        // dropped as self-closing, yielding value b.
        int perc = 0;
        int eq = 0;
        int sp = 0;
        while( sp != -1 ) {
            String s;
            //  Find the end of the value
            int attrEnds = properties.indexOf( '\"', properties.indexOf( '\"' ) + 1 );
            //  Check if there are more pairs
            sp = minNonNegative( properties.indexOf( ' ', attrEnds + 1 ),
                properties.indexOf( '\t', attrEnds + 1 ) );
            if( sp >= 0 ) {
                s = properties.substring( 0, sp ).trim();
            } else {
                s = properties.trim();
            }
            // When no separator is left sp is -1, so the whole remaining text is kept and the loop
            // ends after this pass.
            properties = properties.substring( sp + 1, properties.length() );
            String attr = "";
            String val = "";

            if( s.length() != 0 ) {
                eq = s.indexOf( '=' );
                // Check for key-value property
                if( eq != -1 ) {
                    attr = s.substring( 0, eq ).trim();
                    String rawValue = "";
                    // more attributes follow
                    if( sp != -1 ) {
                        rawValue = s.substring( eq + 1 ).trim();
                    }
                    // last attribute, tag ends with ">"
                    else if( !openClose ) {
                        rawValue = s.substring( eq + 1, s.length() - 1 ).trim();
                    }
                    // last attribute, tag ends with "/>" or "?>"
                    else {
                        rawValue = s.substring( eq + 1, s.length() - 2 ).trim();
                    }
                    // The attribute value without quotes
                    val = rawValue.substring( 1, rawValue.length() - 1 );
                    val = unescapeXml( val );

                    if( attr.indexOf( ":" ) == -1 ) {
                        // we do not read attributes which have a name with namespace prefix
                        proplist.put( attr, val );
                    }
                } else {
                    attr = "";
                    val = "";
                }
            }
        }
    }

    /**
     * This method replaces XML character entities in the given string with the characters they stand for.
     *
     * @param string The string that is in XML format and needs to be non-XMLified.
     * @return The converted string.
     */
    static String unescapeXml( String string ) {
        // A null or empty string gives an empty string.
        if( (string == null) || (string.length() < 1) ) {
            return "";
        }
        StringBuilder xmlString = new StringBuilder( string );
        // An entity is taken when its ';' follows the '&' by three to five characters, at the
        // place its name needs.
        for( int i = 0; i < xmlString.length() - 3; i++ ) {
            // end is the distance from '&' to the next ';': 3 for &lt; and &gt;, 4 for &amp; and
            // the numeric forms, 5 for &apos; and &quot;. For example in a&lt;b it is 3, giving
            // a<b; after a replacement scanning goes on behind it, so &amp;lt; becomes &lt;.
            int end = xmlString.charAt( i ) == '&' ? xmlString.indexOf( ";", i ) - i : -1;
            if( end >= 3 && end <= 5 ) {
                if( xmlString.charAt( i + 1 ) == '#' && end == 4 ) {
                    if( xmlString.charAt( i + 2 ) == '6' ) {
                        if( xmlString.charAt( i + 3 ) == '2' ) {
                            xmlString.setCharAt( i, '>' );
                            // Numeric entities are only recognised in the five-character forms
                            // "&#nn;", like "&#62;"; other numeric forms stay unchanged.
                            xmlString.delete( i + 1, i + 5 );
                        } else if( xmlString.charAt( i + 3 ) == '0' ) {
                            xmlString.setCharAt( i, '<' );
                            xmlString.delete( i + 1, i + 5 );
                        }
                    } else if( xmlString.charAt( i + 2 ) == '3' ) {
                        if( xmlString.charAt( i + 3 ) == '4' ) {
                            xmlString.setCharAt( i, '"' );
                            xmlString.delete( i + 1, i + 5 );
                        } else if( xmlString.charAt( i + 3 ) == '8' ) {
                            xmlString.setCharAt( i, '&' );
                            xmlString.delete( i + 1, i + 5 );
                        } else if( xmlString.charAt( i + 3 ) == '9' ) {
                            xmlString.setCharAt( i, '\'' );
                            xmlString.delete( i + 1, i + 5 );
                        }
                    }
                } else if( xmlString.charAt( i + 1 ) == 'a' ) {
                    if( xmlString.charAt( i + 2 ) == 'p' ) {
                        if( (xmlString.charAt( i + 3 ) == 'o') &&
                            (xmlString.charAt( i + 4 ) == 's') && end == 5 ) {
                            xmlString.setCharAt( i, '\'' );
                            // "&apos;" is six characters long, so six minus the kept one are
                            // deleted.
                            xmlString.delete( i + 1, i + 6 );
                        }
                    } else if( xmlString.charAt( i + 2 ) == 'm' ) {
                        // &amp;
                        if( xmlString.charAt( i + 3 ) == 'p' && end == 4 ) {
                            xmlString.setCharAt( i, '&' );
                            xmlString.delete( i + 1, i + 5 );
                        }
                    }
                } else if( xmlString.charAt( i + 1 ) == 'l' ) {
                    // &lt;
                    if( xmlString.charAt( i + 2 ) == 't' && end == 3 ) {
                        xmlString.setCharAt( i, '<' );
                        xmlString.delete( i + 1, i + 4 );
                    }
                } else if( xmlString.charAt( i + 1 ) == 'g' ) {
                    // "&gt;"
                    if( xmlString.charAt( i + 2 ) == 't' && end == 3 ) {
                        xmlString.setCharAt( i, '>' );
                        xmlString.delete( i + 1, i + 4 );
                    }
                } else if( xmlString.charAt( i + 1 ) == 'q' ) {
                    // "&quot;"
                    if( (xmlString.charAt( i + 2 ) == 'u') &&
                        (xmlString.charAt( i + 3 ) == 'o') &&
                        (xmlString.charAt( i + 4 ) == 't') && end == 5 ) {
                        xmlString.setCharAt( i, '\"' );
                        xmlString.delete( i + 1, i + 6 );
                    }
                }
            }
        }
        return xmlString.toString();
    }

    /**
     * Store a warning on the report warning list.
     *
     * @param warning
     *            the warning
     */
    void reportWarning( String warning ) {
        // Warnings are wrapped as ReportExceptions with Parser_Misc_Warning and stored like
        // errors; they do not stop loading.
        ReportException exception = ReportExceptionFactory.createReportException(
            ErrorCode.Parser_Misc_Warning, new Object[]{warning} );
        reportError( exception );
    }

    /**
     * Store a single error in the load exceptions of the engine.
     *
     * @param exception
     *            the exception to store
     */
    void reportError( Exception exception ) {
        // Stored in the root state's engine list, created by parseInto and logged by
        // validateReport at the end.
        ParseState ps = getRootState();
        List<Exception> l = ps.getErrors();
        l.add( exception );
    }

    /**
     * Token values of the date scanner. Months and separators are added as these exact Integer
     * instances, which readMonth compares by identity; digit runs are added as Strings instead.
     */
    static final Integer TOKEN_DOT = new Integer( 0 );
    static final Integer TOKEN_COLON = new Integer( 1 );
    static final Integer TOKEN_GMT = new Integer( 3 );
    static final Integer MONTH_JAN = new Integer( 4 );
    static final Integer MONTH_FEB = new Integer( 5 );
    static final Integer MONTH_MAR = new Integer( 6 );
    static final Integer MONTH_APR = new Integer( 7 );
    static final Integer MONTH_MAY = new Integer( 8 );
    static final Integer MONTH_JUN = new Integer( 9 );
    static final Integer MONTH_JUL = new Integer( 10 );
    static final Integer MONTH_AUG = new Integer( 11 );
    static final Integer MONTH_SEP = new Integer( 12 );
    static final Integer MONTH_OCT = new Integer( 13 );
    static final Integer MONTH_NOV = new Integer( 14 );
    static final Integer MONTH_DEC = new Integer( 15 );
    static final Integer TOKEN_SLASH = new Integer( 16 );
    static final Integer TOKEN_DASH = new Integer( 17 );
    static final Integer TOKEN_OTHER = new Integer( 18 );

    /**
     * Converts the token into its text.
     *
     * @param token The token to convert.
     * @return The text of the token
     */
    static final String tokenName( Integer token ) {
        // Gives the text of a separator for error messages; tokens without a case read as a space.
        switch( token ) {
        case 0:
            return ".";
        case 1:
            return ":";
        case 2:
            return ",";
        case 16:
            return "/";
        }
        return " ";
    }

    /**
     * Scans the date and adds the corresponding tokens.
     *
     * @param tokens The list of tokens to be added to
     * @param toScan The String to be scanned
     * @return The rest of the string
     * @throws ReportException If the scan fails
     */
    private String scanDateTokens( Vector tokens, String toScan ) throws ReportException {
        // Turns the whole text into tokens, choosing by its first character each time: separators
        // and GMT become constant tokens, month names their month token, digit runs one String
        // each, spaces nothing and other characters TOKEN_OTHER. The letters listed are the first
        // letters of the names in monthToken. For example 10:20 GMT gives '10', COLON, '20', GMT.
        while( toScan.length() > 0 ) {
            char c = toScan.charAt( 0 );
            switch( c ) {
            case ':':
                toScan = scanColon( tokens, "", toScan );
                break;
            case 'G':
                toScan = scanGMT( tokens, "", toScan );
                break;
            case 'J':
            case 'M':
            case 'O':
            case 'N':
            case 'D':
            case 'S':
            case 'F':
            case 'A':
                toScan = scanMonth( tokens, "", toScan );
                break;
            case '/':
                toScan = scanSlash( tokens, "", toScan );
                break;
            case '-':
                toScan = scanDash( tokens, "", toScan );
                break;
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                toScan = scanDigits( tokens, "", toScan );
                break;
            case '.':
                toScan = scanDot( tokens, "", toScan );
                break;
            case ' ':
                toScan = skipSpaces( tokens, "", toScan );
                break;
            default:
                toScan = skipOtherChar( tokens, "", toScan );
                break;
            }
        }
        return toScan;
    }

    /**
     * Strips off a matching prefix and returns the rest. If the prefix does not match an exception is thrown.
     *
     * @param toScan
     *            the String to be scanned
     * @return the string without the prefix
     * @throws ReportException
     *             if the prefix is missing
     */
    private String expectPrefix( String toScan, String prefix ) throws ReportException {
        if( toScan.startsWith( prefix ) ) {
            return toScan.substring( prefix.length() );
        }
        Object[] args = { "Syntax error: while scanning " + toScan + ". " + prefix + " expected." };
        throw ReportExceptionFactory.createReportException( ErrorCode.Parser_Misc_Warning, args );
    }

    /**
     * Adds a token for an other character and returns the rest of the string.
     *
     * @param tokens The list of tokens to be added to
     * @return The rest of the string
     */
    private String skipOtherChar( Vector tokens, String c, String toScan ) {
        tokens.addElement( TOKEN_OTHER );
        return toScan.substring( 1 );
    }

    /**
     * Skips leading spaces.
     *
     * @param tokens The list of tokens to be added to
     * @return The rest of the string
     */
    private String skipSpaces( Vector tokens, String c, String toScan ) {
        // Removes spaces one at a time by recursion.
        if( isSpace( toScan.charAt( 0 ) ) ) {
            return skipSpaces( tokens, c, toScan.substring( 1 ) );
        }
        return toScan;
    }

    /**
     * Scans a colon and adds its token, or an exception is thrown.
     *
     * @param tokens The list of tokens to be added to.
     * @return The rest of the string
     * @throws ReportException, in case the colon cannot be scanned.
     */
    private String scanColon( Vector tokens, String c, String toScan ) throws ReportException {
        toScan = expectPrefix( toScan, ":" );
        tokens.addElement( TOKEN_COLON );
        return toScan;
    }

    /**
     * Scans a dot and adds its token, or an exception is thrown.
     *
     * @param tokens The list of tokens to be added to
     * @throws ReportException If the scan fails
     */
    private String scanDot( Vector tokens, String c, String toScan ) throws ReportException {
        toScan = expectPrefix( toScan, "." );
        tokens.addElement( TOKEN_DOT );
        return toScan;
    }

    /**
     * Scans a slash and adds its token, or an exception is thrown.
     *
     * @param tokens The list of tokens to be added to.
     * @return The rest of the string
     * @throws ReportException, in case the slash cannot be scanned.
     */
    private String scanSlash( Vector tokens, String c, String toScan ) throws ReportException {
        toScan = expectPrefix( toScan, "/" );
        tokens.addElement( TOKEN_SLASH );
        return toScan;
    }

    /**
     * Scans a dash and adds its token, or an exception is thrown.
     *
     * @param tokens The list of tokens to be added to
     * @throws ReportException If the scan fails
     */
    private String scanDash( Vector tokens, String c, String toScan ) throws ReportException {
        toScan = expectPrefix( toScan, "-" );
        tokens.addElement( TOKEN_DASH );
        return toScan;
    }

    /**
     * Collects a sequence of digits and adds it as a String token.
     *
     * @return The rest of the string
     */
    private String scanDigits( Vector tokens, String c, String toScan ) throws ReportException {
        // Collects digits recursively into c; for 2000 10 it adds '2000' and returns ' 10'.
        if( toScan.length() == 0 ) {
            tokens.add( c );
            return toScan;
        }
        char ch = toScan.charAt( 0 );
        if( isDigit( ch ) ) {
            return scanDigits( tokens, c + ch, toScan.substring( 1 ) );
        }
        tokens.add( c );
        return toScan;
    }

    /**
     * Scans "GMT" and adds its token.
     *
     * @param tokens The list of tokens to be added to
     * @throws ReportException If the scan fails
     */
    private String scanGMT( Vector tokens, String c, String toScan ) throws ReportException {
        // Moves characters from the text into c one at a time until c reads GMT.
        if( c.equals( "GMT" ) ) {
            tokens.addElement( TOKEN_GMT );
            return toScan;
        }
        return scanGMT( tokens, c + toScan.charAt( 0 ), toScan.substring( 1 ) );
    }

    /**
     * Scans a month name and adds its token, or an exception is thrown.
     *
     * @param tokens The list of tokens to be added to
     * @throws ReportException If the scan fails
     */
    private String scanMonth( Vector tokens, String c, String toScan ) throws ReportException {
        // Moves characters into c until they form a name from monthToken; a fourth character means
        // no month matched and the scan fails with Parser_MonthExpected. For example Sun, fails at
        // 'Sun,', and parseDate then tries its other forms.
        if( c.length() > 3 ) {
            Object[] args = { c + toScan };
            throw ReportExceptionFactory.createReportException( ErrorCode.Parser_MonthExpected, args );
        }
        Integer token = monthToken( c );
        if( token != null ) {
            tokens.addElement( token );
            return toScan;
        }
        return scanMonth( tokens, c + toScan.charAt( 0 ), toScan.substring( 1 ) );
    }

    /**
     * @param c The character to verify
     * @return True, if c is a space
     */
    private boolean isSpace( char c ) {
        if( c == ' ' ) {
            return true;
        }
        return false;
    }

    /**
     * @param c The character to verify
     * @return True, if c is a digit
     */
    private boolean isDigit( char c ) {
        // Character.isDigit also accepts other Unicode digits, so a run that starts with an ASCII
        // digit may continue with them; Integer.parseInt reads those as well.
        return Character.isDigit( c );
    }

    /**
     * Converts the name of a month to its token.
     *
     * @param s The month to convert
     * @return The token or null.
     */
    private Integer monthToken( String s ) {
        if( s.equals( "Jan" ) ) {
            return MONTH_JAN;
        }
        if( s.equals( "Feb" ) ) {
            return MONTH_FEB;
        }
        if( s.equals( "Mar" ) ) {
            return MONTH_MAR;
        }
        if( s.equals( "Apr" ) ) {
            return MONTH_APR;
        }
        if( s.equals( "May" ) ) {
            return MONTH_MAY;
        }
        if( s.equals( "Jun" ) ) {
            return MONTH_JUN;
        }
        if( s.equals( "Jul" ) ) {
            return MONTH_JUL;
        }
        if( s.equals( "Aug" ) ) {
            return MONTH_AUG;
        }
        if( s.equals( "Sep" ) ) {
            return MONTH_SEP;
        }
        if( s.equals( "Oct" ) ) {
            return MONTH_OCT;
        }
        if( s.equals( "Nov" ) ) {
            return MONTH_NOV;
        }
        if( s.equals( "Dec" ) ) {
            return MONTH_DEC;
        }
        return null;
    }

    /**
     * Parses a date in the form 'day month year hour:minute:second GMT' from a vector of tokens.
     *
     * @param tokens The vector of the Date components
     * @param c The String which contains the formatted date
     * @return Date, the parsed Date
     */
    @SuppressWarnings("deprecation")
    private Date parseDateTime( Vector tokens, String c ) throws ReportException {
        // Expects day, month as name or number, year, hour:minute:second and GMT, and builds the
        // date in UTC; a numeric month is 1-based and reduced by one. For example year 2000 with
        // MONTH_JAN passes 100 and 0 to Date.UTC. Tokens after GMT are not checked.
        int year;
        int minute;
        int day;
        int second;
        int hour;
        int month;
        try {
            day = readNumber( tokens );
            // A month token is an Integer and a numbered month a String; anything else is
            // rejected.
            if( tokens.elementAt( 0 ) instanceof Integer ) {
                month = readMonth( tokens );
            } else if( tokens.elementAt( 0 ) instanceof String ) {
                month = readNumber( tokens ) - 1;
            } else {
                Object[] args = { "Syntax error: while parsing " + c + "\nExpecting month "
                    + "between 1-12 or Jan-Dec." };
                throw ReportExceptionFactory.createReportException( ErrorCode.Parser_Misc_Warning, args );
            }
            year = readNumber( tokens );
            hour = readNumber( tokens );
            expectToken( tokens, TOKEN_COLON );
            minute = readNumber( tokens );
            expectToken( tokens, TOKEN_COLON );
            second = readNumber( tokens );
            expectToken( tokens, TOKEN_GMT );
            return new Date( Date.UTC( year - 1900, month, day, hour, minute, second ) );
        } catch( Exception e ) {
            Object[] args = { "Syntax error: while parsing " + c + "\n" + e.getMessage() };
            throw ReportExceptionFactory.createReportException( ErrorCode.Parser_Misc_Warning, args );
        }
    }

    /**
     * Parses a date in the form 'day/month/year hour.minute' from a vector of tokens.
     *
     * @param tokens The vector of the Date components
     * @param c The String which contains the formatted date
     * @return Date, the parsed Date
     */
    @SuppressWarnings("deprecation")
    private Date parseSlashDate( Vector tokens, String c ) throws ReportException {
        // Expects day/month/year hour.minute and builds the date in local time with 0 seconds;
        // trailing tokens are not checked. For example year 2000 and month 12 become 100 and 11.
        int year;
        int month;
        int minute;
        int day;
        int hour;
        try {
            day = readNumber( tokens );
            expectToken( tokens, TOKEN_SLASH );
            month = readNumber( tokens );
            expectToken( tokens, TOKEN_SLASH );
            year = readNumber( tokens );
            hour = readNumber( tokens );
            expectToken( tokens, TOKEN_DOT );
            minute = readNumber( tokens );
            // The deprecated Date constructor reads the year as an offset from 1900 and the month
            // as 0-based.
            return new Date( year - 1900, month - 1, day, hour, minute, 0 );
        } catch( Exception e ) {
            Object[] args = { "Syntax error: while parsing " + c + "\n" + e.getMessage() };
            throw ReportExceptionFactory.createReportException( ErrorCode.Parser_Misc_Warning, args );
        }
    }

    /**
     * Parses a date in the form 'day-month-year hour:minute' from a vector of tokens.
     *
     * @param tokens The vector of the Date components
     * @param c The String which contains the formatted date
     * @return Date, the parsed Date
     */
    @SuppressWarnings("deprecation")
    private Date parseDashDate( Vector tokens, String c ) throws ReportException {
        // Expects day-month-year hour:minute and builds the date in local time with 0 seconds,
        // reducing the year by 1900 and the month by one.
        int year;
        int month;
        int minute;
        int day;
        int hour;
        try {
            day = readNumber( tokens );
            expectToken( tokens, TOKEN_DASH );
            month = readNumber( tokens );
            expectToken( tokens, TOKEN_DASH );
            year = readNumber( tokens );
            hour = readNumber( tokens );
            expectToken( tokens, TOKEN_COLON );
            minute = readNumber( tokens );
            return new Date( year - 1900, month - 1, day, hour, minute, 0 );
        } catch( Exception e ) {
            Object[] args = { "Syntax error: while parsing " + c + "\n" + e.getMessage() };
            throw ReportExceptionFactory.createReportException( ErrorCode.Parser_Misc_Warning, args );
        }
    }

    /**
     * Parses a date in the form 'day.month.year hour:minute' from a vector of tokens.
     *
     * @param tokens The vector of the Date components
     * @param c The String which contains the formatted date
     * @return Date, the parsed Date
     */
    @SuppressWarnings("deprecation")
    private Date parseDotDate( Vector tokens, String c ) throws ReportException {
        // Expects day.month.year hour:minute and builds the date in local time with 0 seconds,
        // reducing the year by 1900 and the month by one.
        int year;
        int month;
        int minute;
        int day;
        int hour;
        try {
            day = readNumber( tokens );
            expectToken( tokens, TOKEN_DOT );
            month = readNumber( tokens );
            expectToken( tokens, TOKEN_DOT );
            year = readNumber( tokens );
            hour = readNumber( tokens );
            expectToken( tokens, TOKEN_COLON );
            minute = readNumber( tokens );
            return new Date( year - 1900, month - 1, day, hour, minute, 0 );
        } catch( Exception e ) {
            Object[] args = { "Syntax error: while parsing " + c + "\n" + e.getMessage() };
            throw ReportExceptionFactory.createReportException( ErrorCode.Parser_Misc_Warning, args );
        }
    }

    /**
     * Parses a date. Several formats are tried one after the other.
     *
     * @param date The date to be parsed
     * @return Date The parsed date or null
     */
    @SuppressWarnings("deprecation")
    Date parseDate( String date ) {
        // Tries the forms in a fixed order and returns the first success: the GMT token form,
        // SimpleDateFormat's default pattern leniently, Date.parse, then the slash, dot and dash
        // forms. Only when all fail is a warning stored, with the message of the slash attempt,
        // and null returned.
        Vector tokens = new Vector();
        try {
            scanDateTokens( tokens, date );
            return parseDateTime( tokens, date );
        } catch( Exception exception ) {
            // try the next format
        }
        // parse with a ParsePosition returns null instead of throwing when the text does not fit.
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.setLenient( true );
        Date result = formatter.parse( date, new ParsePosition( 0 ) );
        if( result != null ) {
            return result;
        }
        try {
            // Date.parse throws on text it cannot read, which moves on to the next form.
            Date result1 = new Date( Date.parse( date ) );
            if( result1 == null ) {
                Object[] args = { "Error: while reading " + date };
                throw ReportExceptionFactory.createReportException( ErrorCode.Parser_Misc_Warning, args );
            }
            return result1;
        } catch( Exception exception2 ) {
            // try the next format
        }
        try {
            // Each attempt starts from a fresh token list because the parse methods remove tokens
            // as they read.
            tokens = new Vector();
            scanDateTokens( tokens, date );
            return parseSlashDate( tokens, date );
        } catch( Exception exception3 ) {
            try {
                tokens = new Vector();
                scanDateTokens( tokens, date );
                return parseDotDate( tokens, date );
            } catch( Exception any4 ) {
                try {
                    tokens = new Vector();
                    scanDateTokens( tokens, date );
                    return parseDashDate( tokens, date );
                } catch( Exception any5 ) {
                    reportWarning( "Error: while reading " + date + "\n" + exception3.getMessage() );
                    return null;
                }
            }
        }
    }

    /**
     * Reads a month token and returns the 0 based month.
     *
     * @param tokens the vector of date tokens to read from
     * @return int, 0 based month
     * @throws ReportException, if the token is not a month
     */
    private int readMonth( Vector tokens ) throws ReportException {
        // Turns a month token into 0 to 11 by identity, which works because the scanner adds these
        // same constant instances; any other token is a syntax error.
        Object objectToken = tokens.remove( 0 );
        if( objectToken instanceof Integer ) {
            Integer token = (Integer) objectToken;
            if( token == MONTH_JAN ) {
                return 0;
            }
            if( token == MONTH_FEB ) {
                return 1;
            }
            if( token == MONTH_MAR ) {
                return 2;
            }
            if( token == MONTH_APR ) {
                return 3;
            }
            if( token == MONTH_MAY ) {
                return 4;
            }
            if( token == MONTH_JUN ) {
                return 5;
            }
            if( token == MONTH_JUL ) {
                return 6;
            }
            if( token == MONTH_AUG ) {
                return 7;
            }
            if( token == MONTH_SEP ) {
                return 8;
            }
            if( token == MONTH_OCT ) {
                return 9;
            }
            if( token == MONTH_NOV ) {
                return 10;
            }
            if( token == MONTH_DEC ) {
                return 11;
            }
        }
        Object[] args = { "Syntax Error: Jan-Dec required: " + objectToken };
        throw ReportExceptionFactory.createReportException( ErrorCode.Parser_Misc_Warning, args );
    }

    /**
     * Reads and returns a number from the tokens.
     *
     * @param tokens The vector to read from.
     * @return int, the read number.
     * @throws ReportException, if the token is not a number.
     */
    int readNumber( Vector tokens ) throws ReportException {
        // Removes the first token and parses it as an integer; on an empty list remove throws,
        // which the parse methods catch.
        Object token = tokens.remove( 0 );
        if( token instanceof String ) {
            return Integer.parseInt( (String) token );
        }
        Object[] args = { "A number is required here: " + token };
        throw ReportExceptionFactory.createReportException( ErrorCode.Parser_Misc_Warning, args );
    }

    /**
     * Checks whether the next token is the expected one, or throws an exception.
     *
     * @param tokens the vector of tokens to read from
     * @param ref The token, to check with.
     * @throws ReportException If the tokens do not match.
     */
    void expectToken( Vector tokens, Integer ref ) throws ReportException {
        // Removes the first token and compares it by value with the expected one.
        Object token = tokens.remove( 0 );
        if( token instanceof Integer ) {
            if( token.equals( ref ) ) {
                return;
            }
        }
        Object[] args = { "Syntax error: \"" + tokenName( ref ) + "\" required" };
        throw ReportExceptionFactory.createReportException( ErrorCode.Parser_Misc_Warning, args );
    }

    /**
     * Holds the fields of the report that is currently parsed.
     */
    class ParseState {

        /**
         * The report that is currently parsed.
         */
        private ReportContext report = null;

        /** The formula fields. */
        final List<Field> formulaFields = new ArrayList<Field>();

        /** The prompt fields. */
        final List<Field> promptFields = new ArrayList<Field>();

        /** The group fields. */
        final List<Field> groupFields = new ArrayList<Field>();

        /** The summary fields. */
        final List<Field> summaryFields = new ArrayList<Field>();

        /** The sql fields. */
        final List<Field> sqlFields = new ArrayList<Field>();

        /** The sort fields. */
        final List<Field> sortFields = new ArrayList<Field>();

        /** The special fields. */
        final List<Field> specialFields = new ArrayList<Field>();

        /**
         * Creates the state for one report, main or sub; the report's existing special fields are
         * taken over so references to them resolve by id.
         */
        ParseState( ReportContext report ) {
            this.report = report;
            RDC.init( report.getEngine() );
            if( report.specialFields != null ) {
                Collections.addAll( specialFields, report.specialFields );
            }
        }

        /**
         * Copies the lists to the arrays of the report.
         */
        void copyListsToReport() {
            // Replaces the report's group, summary, SQL and sort arrays with the lists; formula
            // and prompt fields are set when their list tags close instead.
            report.groupFields = new GroupField[groupFields.size()];
            groupFields.toArray( report.groupFields );
            report.summaryFields = new SummaryField[summaryFields.size()];
            summaryFields.toArray( report.summaryFields );
            report.sqlFields = new SQLField[sqlFields.size()];
            sqlFields.toArray( report.sqlFields );
            report.sortFields = new SortField[sortFields.size()];
            sortFields.toArray( report.sortFields );
        }

        /**
         * Returns the report of this state.
         *
         * @return ReportContext the report.
         */
        ReportContext getReport() {
            return report;
        }

        /**
         * Null when no report is set.
         */
        Engine getEngine() {
            Engine engine = null;
            if( report != null ) {
                engine = report.getEngine();
            }
            return engine;
        }

        ArrayList<Exception> getErrors() {
            // The engine's load exception list, which parseInto creates before parsing.
            return getEngine().loadExceptions;
        }
    }

    /**
     * Parses the reader object or the file to an engine.
     *
     * @param dataFile
     *            the rpt file, null if not available
     * @param reader
     *            the reader to parse the report
     * @param reportProperties
     *            the properties for loading the report, may be null
     * @return the {@link Engine} with the loaded report
     * @throws ReportException
     *             if the report has a syntaxerror or other problems
     */
    static Engine parseReaderWithProperties( File dataFile, BufferedReader reader,
        Properties reportProperties, String lang ) throws ReportException {
        // With a file, a given reader is preferred and the file only names the report; without a
        // reader the file is opened. With only a reader there is no file, and with neither a plain
        // engine is returned. Given properties are applied, with hasTemplate true only when a file
        // was passed.
        Object context = null;
        Engine engine;
        boolean hasTemplate = false;
        if( dataFile != null ) {
            if( reader != null ) { // the reader is preferred for parsing
                try {
                    engine = new ReportXmlParser().parseReaderWithReport( dataFile, reader, lang );
                } catch( IOException ex ) {
                    // IOExceptions from reading are wrapped in ReportIOException with the original
                    // as cause.
                    throw new ReportIOException( ex.getMessage(), 0, ex );
                }
            } else {
                engine = new ReportXmlParser().parseFile( dataFile, lang );
            }
            hasTemplate = true;
        } else if( reader != null ) {
            try {
                engine = new ReportXmlParser().parseReaderWithReport( dataFile, reader, lang );
            } catch( IOException ex ) {
                throw new ReportIOException( ex.getMessage(), 0, ex );
            }
        } else {
            engine = new Engine( lang );
        }
        if( reportProperties != null ) {
            ReportStartup.applyReportProperties( null, engine, reportProperties, null, null, hasTemplate );
        } else if( (engine != null) && engine.getInitState() == 0 ) {
            engine.initReferences();
        }
        return engine;
    }
}
