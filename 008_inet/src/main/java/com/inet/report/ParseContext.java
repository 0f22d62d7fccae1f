/*
 * Builds a report Engine from an XML report template using its own character-level scanner.
 * parseXmlBody passes each '<' to parseTag, which splits the tag name from its attributes.
 * handleTag then maps the name through XmlWriter.xmlNameCodes to a code that selects a handler.
 * The handlers share cursor fields for the open group, area, section, element and field. They also
 * share an object stack of open model objects, a context stack of codes that routes property and
 * reference tags, and indexes into arrays sized from "count" attributes. Errors are collected in
 * the root engine's loadExceptions list, and a token scanner with fallbacks reads date strings.
 */
package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.IntStack;
import com.inet.lib.list.ObjectList;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationFile;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.encode.ImageDecoder;
import com.inet.report.list.ElementList;
import com.inet.report.list.FieldList;
import com.inet.report.util.AttributeIds;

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
 * Reads a report from its XML representation.
 */
final class ParseContext {

    /**
     * The input for the report template
     */
    private BufferedReader reader;
    /**
     * Fields object of the engine being filled. Each report start gives it new element and field
     * lists, and the box and line handlers add their elements to it.
     */
    Fields fields;
    /**
     * Parser of the report currently being read. It is null until the first report tag, the root
     * parser while the main report is read, and a child parser while a nested report is open. It
     * becomes null again after the main report closes.
     */
    ReportParser parser;
    /**
     * Parser set by parseReportBody or parseSectionBody. Its engine's loadExceptions list receives
     * every recorded error, so it must be set before recordError is called.
     */
    private ReportParser rootParser;
    /**
     * Group that area, property and reference tags currently apply to. handleGroup sets it when a
     * group opens and, when the group closes, restores it from the bottom of the object stack.
     */
    private Group group;
    /**
     * Open area whose sections array is filled by the section tags that follow. It is cleared when
     * the area closes.
     */
    private Area area;
    private Section section;
    /**
     * Element being read. Handlers set it when its tag opens and clear it when the tag closes.
     * Chart, text, subreport and property code reads it while the element's child tags are parsed.
     */
    private Element element;
    /**
     * Field being read. Property tags that no context claims are applied to it, and many handlers
     * cast it to the field type their tag implies.
     */
    private Field field;
    /**
     * Join that receives conditions. It is null when no join is open or when a join was rejected
     * because a table was unknown.
     */
    private Join join;
    /**
     * Source and target names collected from the properties of older join tags. Once both are set
     * a join is created and both names are cleared.
     */
    private String joinSourceName;
    private String joinTargetName;
    /**
     * Values pushed are a tag code, a fixed routing code such as 131 or 136, or -1 when property
     * tags should fall through to the current field. Only the top value is read, by handleProperty
     * and handleFieldReference.
     */
    private final IntStack contextStack = new IntStack(); // stack for context information while lowerlevel parsing
    /**
     * Names of open tags that were not self-closing. A closing tag pops the top name; a mismatch
     * is recorded as an error and is not thrown.
     */
    private Stack tagStack = new Stack();
    /**
     * True when the tag being handled ended in "/>". Handlers then skip pushing onto objectStack
     * because no closing tag will come to pop it.
     */
    private boolean selfClosingTag = false;
    /**
     * Model objects of the open tags, innermost on top. Handlers read the top as the parent of new
     * objects, and each closing branch pops what its opening branch pushed.
     */
    private Stack objectStack = new Stack();

    // some stuff for cross tab:
    private SummaryField[] summaryFieldSlots;

    /**
     * Column names for older join tags, filled by condition property tags into arrays sized from
     * "count". Both arrays are consumed and cleared when the join-type property arrives.
     */
    private String[] fromColumns;
    private String[] toColumns;
    /**
     * Name taken from the table-source tag. A later property pairs it with its value to get or
     * create the table source.
     */
    private String tableSourceName;
    /**
     * Table source that receives SQL text, columns and input parameter names.
     */
    private TableSource tableSource;
    /**
     * Datasource used by the following table sources and value providers. It is set by creating,
     * matching or looking up a datasource, and cleared together with the value provider state.
     */
    private Datasource datasource;
    /**
     * Configuration built from nested property tags when the named configuration does not exist
     * yet. It is attached to the datasource when its tag closes and then reset.
     */
    private DataSourceConfiguration datasourceConfig;
    /**
     * Parts of a prompt's default value provider, gathered from property and field-reference tags
     * between the provider's opening and closing tags.
     */
    private String valueProviderType;
    private int valueIndex;
    private String queryName;
    private String fieldRefName;
    private DatabaseField valueField;
    private DatabaseField valueDescriptionField;
    private PromptField cascadingPromptField;
    /**
     * Connection values gathered for matching an existing datasource. The first property tag
     * creates it, and it is dropped after the match.
     */
    private Properties datasourceProperties;

    /**
     * XML format version of the report, taken from the report tag or from the engine defaults. It
     * is passed on when the database tables read their attributes.
     */
    int majorVersion;
    int minorVersion;
    /**
     * Next free slot in the report's areaPairs array; reset at each report start.
     */
    private int groupCount;
    /**
     * Next slot in the open area's sections array; reset when the area closes.
     */
    private int sectionIndex;
    /**
     * Paragraph slot of the current text element, advanced by each closing paragraph tag.
     */
    private int paragraphIndex;
    /**
     * Part slot within the current paragraph. It restarts with each paragraph and is advanced by
     * closing part tags.
     */
    private int partIndex;
    /**
     * Running counter that field-list tags reset to 0. It numbers group fields that have no id and
     * picks the next cross-tab summary slot.
     */
    private int fieldIndex;
    /**
     * Next slot in toColumns or fromColumns; reset when the condition list closes.
     */
    private int conditionIndex;
    /**
     * Slots of the open cross tab's columns, rows and cells arrays. All three are reset when the
     * cross tab closes.
     */
    private int crossTabColumnIndex;
    private int crossTabRowIndex;
    private int crossTabCellIndex;
    /**
     * Next entry of summaryFieldSlots for a field element inside a cross-tab cell. Each cell, row
     * and column start resets it to 0.
     */
    private int summarySlotIndex;
    private int elementIndex;
    /**
     * Slot of the subreport link being filled; advanced when each link tag closes.
     */
    private int subreportLinkIndex;
    /**
     * Slot in the table source's input parameter names. promptValueSubIndex counts the properties
     * within one value, so only the first property sets the name.
     */
    private int promptValueIndex;
    private int promptValueSubIndex;
    /**
     * Reset to 0 whenever a prompt description list starts.
     */
    int promptDescriptionIndex;
    /**
     * Number of groups announced for the current chart, and the chart group that order and
     * property tags apply to. The index advances when a by-summary tag inside a chart closes.
     */
    private int chartGroupCount;
    private int chartGroupIndex;
    private int specifiedOrderIndex;

    /**
     * Next slot in the query changes array; reset when that list closes.
     */
    private int defaultTableIndex;

    /**
     * Column list being collected for one table: its name, plus column names and types indexed by
     * tableColumnIndex. The arrays are null outside that tag.
     */
    private String tableName = "";
    private String[] tableColumnNames;
    private int[] tableColumnTypes;
    private int tableColumnIndex;

    /**
     * Set when an accepted XML declaration has been read; start tags before that point throw. A
     * report nested too deep clears it, so the next start tag fails.
     */
    private boolean headerSeen;

    /**
     * While skipping is true, every tag is ignored until skipDepth falls back to zero. skipKnown
     * marks a deliberate skip: it suppresses the log lines and stops parseTag from reading inline
     * text.
     */
    private int skipDepth;
    private boolean skipping;
    private boolean skipKnown;

    /**
     * File given to parseFile; the main report's URL is built from it when the report tag opens.
     */
    private java.io.File reportFile;
    /**
     * Buffer sized from "count", filled by readEmbeddedData and decoded when the embedding tag
     * closes.
     */
    private byte[] embeddedBytes;
    private String embeddedName;
    /**
     * Set by the first newer join tag. From then on, older join tags and their properties are
     * ignored.
     */
    private boolean joinsInitialized;

    /**
     * @return the root ReportParser.
     */
    ReportParser getRootParser() {
        return rootParser;
    }

    /**
     * Opens the file as UTF-8 and parses it. Any exception, ReportException included, is printed
     * and rethrown wrapped with a new Engine of the given name. The reader is closed in finally,
     * and a close failure is only printed.
     */
    private Engine parseFile( File input, String engineName ) throws ReportException {
        Engine engine;
        BufferedReader input2 = null;
        try {
            reportFile = input;
            input2 = new BufferedReader( new InputStreamReader( new FileInputStream( input ), "UTF8" ) );
            engine = parseReport( input, input2, engineName );
        } catch( Exception ex ) {
            BaseUtils.printStackTrace( ex );
            throw EngineReportExceptionFactory.createWrapException( new Engine( engineName ), ex );
        } finally {
            if( input2 != null ) {
                try {
                    input2.close();
                } catch( IOException ex ) {
                    BaseUtils.printStackTrace( ex );
                }
            }
        }
        return engine;
    }

    /**
     * Reads a report from the given reader.
     * 
     * @param path the location of the report
     * @param reader the reader to parse the data from
     * @param engineName the engine name to use
     * @return a new {@link Engine} object
     * @throws ReportException If something goes wrong reading the report
     */
    public static Engine parseReport( File path, BufferedReader reader, String engineName ) throws ReportException {
        // With null properties, parseReportWithProperties only initializes the engine's references
        // and applies no configuration.
        return parseReportWithProperties( path, reader, null, engineName );
    }

    /**
     * A null or empty engine name uses the default Engine constructor, and a null path becomes an
     * empty File whose path "" is used. The whole path is URL-encoded, separators and blanks
     * included, so "rpt/a b.xml" gives "file:rpt%2Fa+b.xml". A failure while building the URL is
     * passed to recordError instead of being thrown.
     */
    private Engine createEngine( File path, BufferedReader reader, String engineName )
            throws IOException, ReportException {

        Engine engine;
        if( engineName == null || engineName.length() <= 0 ) {
            engine = new Engine();
        } else {
            engine = new Engine( engineName );
        }

        if( path == null ) {
            path = new File( "" );
        }

        String file;
        if( path.isAbsolute() ) {
            file = path.getAbsolutePath();
        } else {
            file = path.getPath();
        }
        try {
            engine.engineState.reportUrl = new URL( "file:" + URLEncoder.encode( file, "UTF-8" ) );
        } catch( Exception ex ) {
            recordError( ex );
        }

        parseReportBody( reader, engine.engineState );

        return engine;
    }

    /**
     * The new loadExceptions list must exist before anything is recorded, because recordError
     * reaches it through rootParser. parser starts as null so that the first report tag adopts
     * rootParser instead of creating a child. Validation runs after the body, and subreport links
     * are resolved last, when every referenced field exists.
     */
    void parseReportBody( BufferedReader reader, ReportContext2 rc ) throws IOException, ReportException {
        rc.getEngine().loadExceptions = new ArrayList();
        rootParser = new ReportParser( rc );
        parser = null;
        fields = null;
        this.reader = reader;
        rc.getEngine().setLoading( true );

        parseXmlBody( rc );
        validateReport( rc );
        resolveSubreports();
    }

    /**
     * Logs every collected load error first. It then rejects a report without area pairs, one with
     * fewer than two, and a main report (subreportId 0) with fewer than three. For example, a main
     * report with count="2" fails with "InvalidRptRDC", while a subreport with two pairs passes.
     * Charts are replaced only after these checks succeed.
     */
    private void validateReport( ReportContext2 rc ) throws ReportException {
        // At least the root report must exist
        if( rc == null ) {
            throw EngineReportExceptionFactory.createReportException( null, "NoRptFile" );
        }
        if( rc.getEngine().loadExceptions != null && rc.getEngine().loadExceptions.size() > 0 ) {
            for( int i = 0; i < rc.getEngine().loadExceptions.size(); i++ ) {
                BaseUtils.logError( (Throwable)rc.getEngine().loadExceptions.get( i ) );
            }
        }
        if( rc.areaPairs == null ) {
            throw EngineReportExceptionFactory.createReportException( rc.getEngine(), "NoRptFile" );
        }
        if( rc.areaPairs.length < 2 || rc.subreportId == 0 && rc.areaPairs != null && rc.areaPairs.length < 3 ) {
            throw EngineReportExceptionFactory.createReportException( rc.getEngine(), "InvalidRptRDC" );
        }
        rc.replaceCharts();
    }

    /**
     * Reads all characters and passes every tag to the tag parser.
     * 
     * @param ctx the report context
     * @throws IOException if reading fails or the file ends unexpectedly
     * @throws ReportException
     */
    private void parseXmlBody( ReportContext2 ctx ) throws IOException, ReportException {
        try {
            char char1 = (char)reader.read();
            while( char1 != (char)-1 ) {
                if( char1 == '<' ) {
                    parseTag( ctx );
                }
                char1 = (char)reader.read();
            }

            if( tagStack.size() > 0 ) {
                if( headerSeen ) {
                    throw new IOException( "Unexpected end of file" );
                }
            }
        } catch( IOException ex ) {
            BaseUtils.printStackTrace( ex );
            throw ex;
        }
    }

    /**
     * Parses a fragment into an existing section instead of a whole report. No declaration is
     * expected, so headerSeen is set first. selfClosingTag is false on a fresh context, so the
     * section's area pair and the section are both pushed and element handlers find a Section on
     * top. Unlike a full load, the first recorded error is thrown after parsing.
     */
    void parseSectionBody( BufferedReader input, Section section ) throws Throwable {
        reader = input;
        majorVersion = Engine.getMajorVersion();
        minorVersion = Engine.getMinorVersion();
        headerSeen = true;
        this.section = section;
        rootParser = parser = new ReportParser( section.reportContext );
        parser.loadFieldLists();
        Engine engine = parser.report.getEngine();
        fields = engine.getFields();
        fields.elements = new ElementList();
        fields.fieldList = new FieldList();
        if( !selfClosingTag ) {
            objectStack.push( ( (Area)section.getParent() ).getAreaPair() );
        }
        if( !selfClosingTag ) {
            objectStack.push( section );
        }

        ArrayList messages = engine.loadExceptions = new ArrayList();
        parseXmlBody( parser.report );
        if( messages.size() > 0 ) {
            throw (Exception)messages.get( 0 );
        }
    }

    /**
     * Called after '<'. A '?' leads to the declaration and anything other than '!' to a start or
     * end tag. For '!' two more chars are read: "<!--" starts a comment, and anything else, such
     * as the "<![C" of a CDATA block, is inline text handed to readTagText unless skipKnown is
     * set.
     */
    private void parseTag( ReportContext2 ctx ) throws IOException, ReportException {
        char char1 = (char)reader.read();
        switch( char1 ) {
            case '?':
                parseXmlDeclaration();
                break;

            case '!':
                String string = new String( "<!" );
                char1 = (char)reader.read();
                string += char1;
                char1 = (char)reader.read();
                string += char1;
                if( string.equals( "<!--" ) ) {
                    skipComment();
                } else {
                    if( !skipKnown ) {
                        readTagText();
                    }
                }
                break;
            default:
                parseStartTag( ctx, char1 );
                break;
        }
    }

    /**
     * Reads through the first '>' or to end of stream. Only a string that starts with "<?xml" and
     * ends with "?>" is inspected. Its attributes are parsed with closed=true, so the trailing
     * "?>" is cut from the last value. Missing standalone, version or encoding attributes take the
     * defaults before lookup, and headerSeen is set only when all three codes equal the ones
     * checked. A rejected declaration changes nothing, so the next start tag fails.
     */
    void parseXmlDeclaration() throws IOException {
        String str = new String( "<?" );
        char chr;
        do {
            chr = (char)reader.read();
            str += chr;
        } while( chr != (char)-1 && chr != '>' );
        if( str.startsWith( "<?xml" ) && str.endsWith( "?>" ) ) {
            Properties props = new Properties();
            parseAttributes( str.substring( 5 ).trim(), props, true );
            int standalone = XmlWriter.xmlNameCodes.get( getStringProperty( props, "standalone", "yes" ) );
            int version = XmlWriter.xmlNameCodes.get( getStringProperty( props, "version", "1.0" ) );
            int encoding = XmlWriter.xmlNameCodes.get( getStringProperty( props, "encoding", "UTF-8" ) );
            if( standalone == 109 && version == 108 && encoding == 110 ) {
                headerSeen = true;
            }
        }
    }

    /**
     * Consumes characters up to and including "-->". End of stream ends it quietly, and the
     * caller's read loop then sees the end.
     */
    private void skipComment() throws IOException {
        String str = new String();
        while( !str.endsWith( "-->" ) ) {
            int chr = reader.read();
            if( chr == -1 ) {
                return;
            }
            str += (char)chr;
        }
    }

    /**
     * Called after parseTag has consumed "<![C", so the text read starts with "DATA[". For
     * "<![CDATA[a]]>" the collected string is "DATA[a]]>", and substring(5, length - 3) returns
     * "a". Carriage returns are also kept when the object stack is empty. Any failure, end of
     * stream included, is recorded, and the text after the first five chars read so far is
     * returned.
     */
    private String readCData() {
        String str = new String();
        // carriage returns are dropped, except inside field definitions
        do {
            try {
                int chr = reader.read();
                if( chr == -1 ) {
                    throw new IOException( "Unexpected end of file" );
                }
                if( !objectStack.isEmpty() && !( objectStack.peek() instanceof Field ) ) {
                    if( chr != '\r' ) {
                        str += (char)chr;
                    }
                } else {
                    str += (char)chr;
                }
            } catch( Exception ex ) {
                recordError( ex );
                return str.substring( 5 );
            }
        } while( !str.endsWith( "]]>" ) );
        return str.substring( 5, str.length() - 3 );
    }

    /**
     * Reads lines of blank-separated decimal byte values into embeddedBytes from index 0 until a
     * line contains "]]>". That marker is cut before tokenizing, so "12 -3 127]]>" stores 12, -3
     * and 127. Each token is parsed as a Byte: non-numbers and values outside -128..127 are
     * recorded and skipped without advancing the index, and tokens beyond the array size are
     * recorded as well.
     */
    private void readEmbeddedData() throws IOException {
        StringBuilder line = new StringBuilder();
        int currentByteNo = 0;
        int stopFound = 0;
        for( int i = 0; i < 5; i++ ) {
            // skip the rest of the CDATA opener
            reader.read();
        }
        do {
            line.setLength( 0 );
            char chr = (char)reader.read();
            while( chr != '\n' ) {
                if( chr != '\r' ) {
                    line.append( chr );
                }
                if( chr == '>' && line.lastIndexOf( "]]>" ) >= 0 ) {
                    stopFound = 1;
                    break;
                }
                chr = (char)reader.read();
            }
            String str;
            if( stopFound != 0 ) {
                str = line.substring( 0, line.length() - 3 );
            } else {
                str = line.toString();
            }
            StringTokenizer tok = new StringTokenizer( str, " " );
            while( tok.hasMoreTokens() ) {
                String token = tok.nextToken();
                try {
                    embeddedBytes[currentByteNo] = new Byte( token ).byteValue();
                    currentByteNo++;
                } catch( Exception ex ) {
                    recordError( ex );
                }
            }
        } while( stopFound == 0 );
    }

    /**
     * Chooses by the innermost open tag name, ignoring case. For a field, the text is formula text
     * for type 13, with parameters substituted through the alias map, or SQL text for type 17. For
     * a text element of type 35 it becomes the content of the part at paragraphIndex and
     * partIndex. Prompt values are passed to the engine and default values to the prompt field,
     * with failures recorded. Text for "Database" creates a "Query" table source when none is
     * current, while text for "Sql" needs tableSource to be set already.
     */
    private void readTagText() throws IOException {
        // fetch an optional inline String.
        // Necessary for some tags, currently unsupported for the rest.
        String tag = (String)tagStack.peek();
        if( tag.equalsIgnoreCase( "Field" ) ) {
            String sql = readCData();
            switch( field.getType() ) {
                case 13:
                    ( (FormulaField)field ).setFormula( ReportBlockReader2.substituteParameters( sql, parser.report
                            .getDatabaseTables().getAliasMap() ) );
                    break;
                case 17:
                    ( (SQLField)field ).sqlText = sql;
                    break;
                default:
                    break;
            }
        } else if( tag.equalsIgnoreCase( "Element" ) ) {
            switch( element.type ) {
                case 35:
                    String string = readCData();
                    ( (Text)element ).paragraphs[paragraphIndex].elements[partIndex].textContent = string;
                    break;
                default:
                    break;
            }
        } else if( tag.equalsIgnoreCase( "Image" ) ) {
            readEmbeddedData();
        } else if( tag.equalsIgnoreCase( "PromptValue" ) ) {
            try {
                String value = readCData();
                parser.report.getEngine().setPromptValue( (PromptField)field, value );
            } catch( Exception ex ) {
                recordError( ex );
            }
        } else if( tag.equalsIgnoreCase( "DefaultPromptValues" ) ) {
            try {
                String value = readCData();
                ( (PromptField)field ).setDefaultPromptValues( value );
            } catch( Exception ex ) {
                recordError( ex );
            }
        } else if( tag.equalsIgnoreCase( "Database" ) ) {
            if( tableSource == null ) {
                tableSource = parser.report.getDatabaseTables().getOrCreateTableSource( "Query", "Query" );
            }
            String sql = readCData();
            tableSource.setSql( sql );
        } else if( tag.equalsIgnoreCase( "Sql" ) ) {
            String sql = readCData();
            tableSource.setSql( sql );
        } else if( tag.equalsIgnoreCase( "PropertyFormula" ) ) {
            String formula = readCData();
            // Saved before setFormula and restored after it, so the field keeps the value type
            // read from its attributes.
            int valueType = ( (FormulaField)field ).valueType;
            ( (FormulaField)field ).setFormula( ReportBlockReader2.substituteParameters( formula, parser.report
                    .getDatabaseTables().getAliasMap() ) );
            ( (FormulaField)field ).valueType = valueType;
        }
        // no other tags with text
    }

    /**
     * Reads through the first '>', so a raw '>' inside an attribute value ends the tag early; end
     * of stream inside a tag throws the missing-header message. A tag is self-closing when the
     * char before '>' is '/'. The name ends at the first blank or tab, or before '>' when there is
     * none. For example, "Field id=\"3\">" gives the name "Field" and the attribute text "
     * id=\"3\">", while "/Field>" gives the name "/Field".
     */
    private void parseStartTag( ReportContext2 ctx, char chr ) throws IOException, ReportException {
        if( !headerSeen ) {
            throw new IOException( ctx.getEngine().getMsg( "MissingXmlHeader" ) );
        }
        StringBuffer buffer = new StringBuffer().append( chr );

        int nextChar;
        do {
            nextChar = reader.read();
            if( nextChar == -1 ) {
                throw new IOException( ctx.getEngine().getMsg( "MissingXmlHeader" ) );
            }

            buffer.append( (char)nextChar );
        } while( nextChar != '>' );

        selfClosingTag = buffer.charAt( buffer.length() - 2 ) == '/';

        int firstBlank = buffer.indexOf( " " );
        int firstTabulator = buffer.indexOf( "\t" );
        int endOfTagName = minPositive( firstBlank, firstTabulator );
        if( endOfTagName < 0 ) {
            endOfTagName = buffer.length() - 1;
        }
        String tagName = stripXmlPrefix( buffer.substring( 0, endOfTagName ) );

        Properties props = new Properties();
        parseAttributes( buffer.substring( endOfTagName ), props, selfClosingTag );
        handleTag( tagName, props );
    }

    /**
     * A self-closing tag has no content to skip. Otherwise skipping starts at depth 1. The tag's
     * name is already on tagStack, so handleTag keeps matching nested closing tags while it skips.
     */
    private void skipUnknownTag( String wholeTag, boolean skipKnownTag ) {
        if( !selfClosingTag ) {
            if( !skipKnownTag ) {
                BaseUtils.logInfo( "Try to skip unknown tag " + wholeTag + "." );
            }
            skipping = true;
            skipKnown = skipKnownTag; // this state may occur, if skipping a subtag of a known tag.
            skipDepth = 1;
        }
    }

    /**
     * Strips a leading '/' to detect a closing tag and keeps tagStack in step; while skipping, it
     * only counts depth. Otherwise generic codes are resolved through "type", a code of -1 starts
     * a skip, and the code selects a handler. The closing flag is passed on, so most handlers have
     * separate opening and closing branches.
     */
    private void handleTag( String wholeTag, Properties props ) throws ReportException {
        boolean closingTag = false;
        String tag = wholeTag;
        if( tag.startsWith( "/" ) ) {
            closingTag = true;
            tag = tag.substring( 1 );
        }
        if( !selfClosingTag ) {
            if( closingTag ) {
                String tmpTag;
                tmpTag = (String)tagStack.pop();
                // A mismatch is only recorded. The popped name is gone and parsing continues with
                // the next tag.
                if( !tmpTag.equals( tag ) ) {
                    reportError( "parseError: Tag " + tmpTag + " has no/wrong closing tag:" + tag );
                }
            } else {
                tagStack.push( tag );
            }
        }

        int tagCode = XmlWriter.xmlNameCodes.get( tag );

        // Example: skipping <A> whose content is <B/><C></C></A>. B is self-closing and leaves
        // depth 1, C raises it to 2 and its close lowers it to 1. </A> brings the depth to 0 and
        // ends the skip without being dispatched.
        if( skipping ) {
            if( !selfClosingTag ) {
                if( closingTag ) {
                    skipDepth--;
                    if( skipDepth == 0 ) {
                        skipping = false;
                        if( !skipKnown ) {
                            BaseUtils.logInfo( "Skipped until " + tag );
                        }
                        skipKnown = false;
                    }
                } else {
                    skipDepth++;
                }
            }
            return;
        }

        // generic tags carry their real kind in the "type" attribute
        switch( tagCode ) {
            case 23:
                tagCode = XmlWriter.xmlNameCodes.get( getStringProperty( props, "type", "Area" ) );
                break;
            case 117:
                tagCode = XmlWriter.xmlNameCodes.get( getStringProperty( props, "type", "AreaPair" ) );
                break;
            case 119:
                tagCode = XmlWriter.xmlNameCodes.get( getStringProperty( props, "type", "Section" ) );
                break;
            case 120:
                tagCode = XmlWriter.xmlNameCodes.get( getStringProperty( props, "type", "unknown" ) );
                // When the lookup yields -1, the type of the element on top of the object stack is
                // used. This gives a tag with no usable type attribute, such as a closing tag that
                // carries no attributes, the type of the element being closed.
                if( tagCode == -1 ) {
                    tagCode = ( (Element)objectStack.peek() ).type;
                }
                break;
            case 121:
                tagCode = XmlWriter.xmlNameCodes.get( getStringProperty( props, "type", "Field" ) );
                break;
            default:
                break;
        }

        // A name with no code, or a type attribute with no code, starts a logged skip of the tag
        // and its content.
        if( tagCode == -1 ) {
            skipUnknownTag( tag, false );
            return;
        }

        switch( tagCode ) {
            case 1:
                handleReport( props, closingTag );
                break;
            case 11:
                handleSummaryField( props, closingTag );
                break;
            case 12:
                handleGroupField( props, closingTag );
                break;
            case 13:
                handleFormulaField( props, closingTag );
                break;
            case 14:
                handleDatabaseField( props, closingTag );
                break;
            case 15:
                handleSortField( props, closingTag );
                break;
            case 16:
                handlePromptField( props, closingTag );
                break;
            case 17:
                handleSqlField( props, closingTag );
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
                // subType is the code of the literal tag name, which lets handleAreaOrSection tell
                // an area tag (23) from a section tag (119). The last argument is the code
                // resolved from the "type" attribute.
                handleAreaOrSection( props, XmlWriter.xmlNameCodes.get( tag ), closingTag, tagCode );
                break;
            case 24:
            case 27:
            case 30:
            case 33:
            case 117:
                handleGroup( props, closingTag, tagCode );
                break;
            case 35:
                handleText( props, closingTag );
                break;
            case 36:
                handleFieldElement( props, closingTag );
                break;
            case 37:
                handleLine( props, closingTag );
                break;
            case 38:
                handleBox( props, closingTag );
                break;
            case 39:
                handleSubreport( props, closingTag );
                break;
            case 42:
                handleChart( props, closingTag );
                break;
            case 46:
                handlePicture( props, closingTag );
                break;
            case 48:
                handleDatabasePicture( props, closingTag );
                break;
            case 49:
                handleCrossTab( props, closingTag );
                break;
            case 50:
                handleCrossTabCell( props, closingTag );
                break;
            case 51:
                handleCrossTabRow( props, closingTag );
                break;
            case 52:
                handleCrossTabColumn( props, closingTag );
                break;
            case 58:
                handleParagraph( props, closingTag );
                break;
            case 59:
                handleTextPart( props, closingTag );
                break;
            case 60:
                handleFieldPart( props, closingTag );
                break;
            case 68:
                handleJavaBean( props, closingTag );
                break;
            case 116:
                // Property values are applied only on the opening tag; a closing property tag does
                // nothing.
                if( !closingTag ) {
                    handleProperty( props );
                }
                break;
            case 121:
                // Closing a generic field tag ends the current field. A SortField on top of the
                // stack is popped through handleSortField, because that handler pushed it.
                if( closingTag ) {
                    // a sort field is closed together with its field tag
                    if( !objectStack.isEmpty() && objectStack.peek() instanceof SortField ) {
                        handleSortField( props, closingTag );
                    }
                    // When another summary field has the same name, an equal one causes this field
                    // to be removed from the list; otherwise this field gets a unique name. For
                    // example, two summaries named "s" with different settings are both kept, and
                    // the later one is renamed.
                    if( field instanceof SummaryField ) {
                        // remove an identical summary field, or rename this one if only the name is equal
                        for( int i = 0; i < parser.summaryFields.size(); i++ ) {
                            Field sf = parser.summaryFields.get( i );
                            if( sf != field && sf.getName().equals( field.getName() ) ) {
                                if( sf.equals( field ) ) {
                                    parser.summaryFields.remove( field );
                                } else {
                                    field.setName( Fields.createUniqueName( parser.summaryFields, field ) );
                                }
                            }
                        }
                    }
                    field = null;
                }
                break;
            // "fatal", "error" and unknown levels are recorded as load errors, while "warn" and
            // "info" are only logged. A "debug" message is logged only when debug logging is on;
            // otherwise it reaches the last branch and is recorded like an error.
            case 122: {
                String text = getStringProperty( props, "message", "" );
                String level = getStringProperty( props, "level", "fatal" );
                if( "fatal".equals( level ) ) {
                    reportError( level + ": " + text );
                } else if( "error".equals( level ) ) {
                    reportError( level + ": " + text );
                } else if( "warn".equals( level ) ) {
                    BaseUtils.logWarn( level + ": " + text );
                } else if( "info".equals( level ) ) {
                    BaseUtils.logInfo( level + ": " + text );
                } else if( "debug".equals( level ) && BaseUtils.isDebugEnabled() ) {
                    BaseUtils.logDebug( level + ": " + text );
                } else {
                    reportError( level + ": " + text );
                }
                break;
            }
            case 123: {
                // The opening tag creates a formula, pushes it, and pushes -1 so its property tags
                // reach the field. On close, the formula gets type 3 and both stacks are popped.
                // Its parent is the chart group at chartGroupIndex while that index is below
                // chartGroupCount; otherwise it is the object now on top of the stack, which also
                // becomes the component when it is a ReportComponent; failing that, it is the
                // current element.
                if( !closingTag ) {
                    FormulaField formula = new FormulaField( parser.report );
                    formula.readAttributes( props, this );
                    if( !selfClosingTag ) {
                        objectStack.push( formula );
                    }
                    contextStack.push( -1 );
                    field = formula;
                    break;
                }
                FormulaField formula = (FormulaField)field;
                formula.formulaType = 3;
                contextStack.pop();
                field = (Field)objectStack.pop();
                if( element instanceof Chart && chartGroupIndex < chartGroupCount ) {
                    formula.setParent( ( (Chart)element ).getGroup( chartGroupIndex ) );
                    formula.component = element;
                    break;
                }
                if( objectStack.size() > 0 ) {
                    formula.setParent( objectStack.peek() );
                    if( objectStack.peek() instanceof ReportComponent ) {
                        formula.component = (ReportComponent)objectStack.peek();
                    }
                    break;
                }
                formula.component = element;
                break;
            }
            case 124:
            case 125:
            case 126:
            case 127:
            case 128:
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
                // These codes only mark a context: the opening tag pushes the code and the closing
                // tag pops it, so that handleProperty and handleFieldReference can route the
                // property tags nested inside.
                if( !closingTag ) {
                    contextStack.push( tagCode );
                } else {
                    contextStack.pop();
                }
                break;
            case 129:
                // The top of the object stack must be a CrossTab. Its grid line list is replaced
                // with a new empty list, which property tags under this context fill.
                if( !closingTag ) {
                    contextStack.push( 129 );
                    ( (CrossTab)objectStack.peek() ).gridLineIds = new IntList();
                } else {
                    contextStack.pop();
                }
                break;
            case 130:
                if( !closingTag ) {
                    contextStack.push( 130 );
                    ( (CrossTab)objectStack.peek() ).gridLineFormats = new ObjectList();
                } else {
                    contextStack.pop();
                }
                break;
            case 140:
                // Sizes the current chart's summary array from "count". handleSummaryField places
                // each chart summary in the first free slot, and -1 routes the property tags to
                // the field.
                if( !closingTag ) {
                    fieldIndex = 0;
                    contextStack.push( -1 );
                    ( (Chart)element ).summaryFields = new SummaryField[getIntProperty( props, "count", 0 )];
                } else {
                    contextStack.pop();
                }
                break;
            case 141:
                if( !closingTag ) {
                    fieldIndex = 0;
                    // The chart field list is created only when it is missing, so entries already
                    // present are kept.
                    if( ( (Chart)element ).chartFields == null ) {
                        ( (Chart)element ).chartFields = new FieldList();
                    }
                }
                break;
            case 142:
                if( !closingTag ) {
                    fieldIndex = 0;
                }
                break;
            case 143:
                if( !closingTag ) {
                    fieldIndex = 0;
                } else {
                    // At the close of the formula list, the collected formulas are copied into the
                    // report's array. The group, summary, SQL and sort lists are written back
                    // later by storeFieldLists.
                    parser.report.formulaFields = new FormulaField[parser.formulaFields.size()];
                    parser.formulaFields.toArray( parser.report.formulaFields );
                }
                break;
            case 144:
                if( !closingTag ) {
                    fieldIndex = 0;
                    // Fields already in the report's array are added to the list first, so fields
                    // parsed now are appended after them.
                    int count = 0;
                    if( parser.report.sqlFields != null ) {
                        count = parser.report.sqlFields.length;
                    }
                    if( parser.report.sqlFields != null ) {
                        count = parser.report.sqlFields.length;
                    }
                    if( count > 0 ) {
                        parser.sqlFields.addAll( parser.report.sqlFields );
                    }
                }
                break;
            case 145:
                if( !closingTag ) {
                    fieldIndex = 0;
                } else {
                    parser.report.setPromptFields( new PromptField[parser.promptFields.size()] );
                    parser.promptFields.toArray( parser.report.getPromptFields() );
                }
                break;
            case 146:
                if( !closingTag ) {
                    fieldIndex = 0;
                }
                break;
            case 147:
                if( !closingTag ) {
                    fieldIndex = 0;
                    // Inside an open object, such as a cross tab, the count sizes the slots that
                    // the object's summaries fill in order of fieldIndex. At top level, the
                    // report's existing summaries are merged first, as for the other lists.
                    if( objectStack.size() > 0 ) {
                        summaryFieldSlots = new SummaryField[getIntProperty( props, "count", 0 )];
                        break;
                    }
                    int count = 0;
                    if( parser.report.summaryFields != null ) {
                        count = parser.report.summaryFields.length;
                    }
                    if( count > 0 ) {
                        parser.summaryFields.addAll( parser.report.summaryFields );
                    }
                }
                break;
            case 148:
                if( !closingTag ) {
                    fieldIndex = 0;
                    int count = 0;
                    if( parser.report.sortFields != null ) {
                        count = parser.report.sortFields.length;
                    }
                    if( parser.report.sortFields != null ) {
                        count = parser.report.sortFields.length;
                    }
                    if( count > 0 ) {
                        parser.sortFields.addAll( parser.report.sortFields );
                    }
                }
                break;
            case 150:
                if( !closingTag ) {
                    // The database tables read their own attributes, using the XML version taken
                    // from the report tag.
                    parser.report.getDatabaseTables().readAttributes( props, this, majorVersion, minorVersion );
                }
                break;
            case 151:
                if( !closingTag ) {
                    contextStack.push( -1 );
                    tableSourceName = getStringProperty( props, "name", "" );
                } else {
                    contextStack.pop();
                }
                break;
            case 152:
                // After a newer join tag has been seen, older join tags and their content are
                // skipped as known tags, silently. Otherwise context 131 routes their property
                // tags to join handling.
                if( joinsInitialized ) {
                    skipUnknownTag( tag, true );
                    break;
                }
                if( !closingTag ) {
                    contextStack.push( 131 );
                } else {
                    contextStack.pop();
                    join = null;
                }
                break;
            case 153:
                if( joinsInitialized ) {
                    skipUnknownTag( tag, true );
                    break;
                }
                if( !closingTag ) {
                    // A type of "to" or "from" selects which column array is sized; any other type
                    // sizes neither. The closing tag resets conditionIndex for the next list.
                    contextStack.push( 132 );
                    if( getStringProperty( props, "type", "" ).equalsIgnoreCase( "to" ) ) {
                        toColumns = new String[getIntProperty( props, "count", 0 )];
                    } else if( getStringProperty( props, "type", "" ).equalsIgnoreCase( "from" ) ) {
                        fromColumns = new String[getIntProperty( props, "count", 0 )];
                    }
                } else {
                    contextStack.pop();
                    conditionIndex = 0;
                }
                break;
            case 154:
                if( !closingTag ) {
                    handleFieldReference( props );
                }
                break;
            case 157:
                if( !closingTag ) {
                    // Sizes the subreport's link array. Each link tag fills the slot at
                    // subreportLinkIndex, and its closing tag moves on to the next slot.
                    contextStack.push( 135 );
                    subreportLinkIndex = 0;
                    ( (Subreport)element ).subreportLinks = new SubreportLink[getIntProperty( props, "count", 0 )];
                } else {
                    contextStack.pop();
                }
                break;
            case 158:
                // The new link starts with a null field id. Property and reference tags fill it
                // while subreportLinkIndex points at it.
                if( !closingTag ) {
                    ( (Subreport)element ).subreportLinks[subreportLinkIndex] = new SubreportLink( (Subreport)element );
                    ( (Subreport)element ).subreportLinks[subreportLinkIndex].setFieldId( (Integer)null );
                    break;
                }
                subreportLinkIndex++;
                break;
            case 159:
                handleEmbedding( props, closingTag );
                break;
            case 160:
                if( !closingTag && ( (PromptField)field ).multipleValues ) {
                    getIntProperty( props, "count", 0 );
                }
                break;
            case 161: {
                if( !closingTag ) {
                    // Example: count="3" with two default values logs a warning and allocates two
                    // description slots. A count of 0 allocates nothing but still resets the
                    // index.
                    int valueCount = getIntProperty( props, "count", 0 );
                    if( valueCount > 0 ) {
                        int defValueCount = ( (PromptField)field ).getDefaultValueCount();
                        if( valueCount != defValueCount ) {
                            BaseUtils.logWarn( "number of prompt descriptions (" + valueCount + ") did not fit "
                                    + "the number of prompt values (" + defValueCount + ") for prompt "
                                    + field.getName() + "!" );
                            valueCount = defValueCount;
                        }
                        ( (PromptField)field ).setPromptValueDescriptions( new String[valueCount] );
                    }
                    promptDescriptionIndex = 0;
                }
                break;
            }
            case 163:
                // The opening tag sizes the name and type arrays, which property codes 170 and 172
                // fill. The closing tag normalizes each type and adds the columns to the table
                // source looked up by the tag's name; that table source then stays current.
                if( !closingTag ) {
                    tableColumnIndex = 0;
                    tableName = getStringProperty( props, "name", "" );
                    tableColumnNames = new String[getIntProperty( props, "count", 0 )];
                    tableColumnTypes = new int[tableColumnNames.length];
                } else {
                    if( tableColumnNames != null ) {
                        tableSource = parser.report.getDatabaseTables().getTablesource( tableName );
                        for( int ii = 0; ii < tableColumnNames.length; ii++ ) {
                            tableColumnTypes[ii] = AttributeIds.normalizeType( tableColumnTypes[ii] );
                            tableSource.addColumn( tableColumnNames[ii], tableColumnTypes[ii] );
                        }
                        tableColumnNames = null;
                        tableColumnTypes = null;
                    }
                }
                break;
            case 164:
                if( !closingTag ) {
                    // The query file URL comes from "name" and is registered under "id". A failure
                    // in either step or in loadQueryDatabase is recorded. The context push happens
                    // in every case, so the closing pop stays balanced.
                    int id = getIntProperty( props, "id", 0 );
                    try {
                        URL url = new URL( getStringProperty( props, "name", "" ) );
                        parser.report.getEngine().setQueryFile( url, id );
                        loadQueryDatabase();
                    } catch( Exception ex ) {
                        recordError( ex );
                    }
                    contextStack.push( -1 );
                } else {
                    contextStack.pop();
                }
                break;
            case 165: {
                if( !closingTag ) {
                    // The specified order attaches to the current chart group while
                    // chartGroupIndex is below chartGroupCount, and to the current group
                    // otherwise. Context 136 routes its other-name and other-type properties.
                    if( element instanceof Chart && chartGroupIndex < chartGroupCount ) {
                        ( (Chart)element ).getGroup( chartGroupIndex ).specifiedOrder = new SpecifiedOrder();
                        ( (Chart)element ).getGroup( chartGroupIndex ).specifiedOrder.init( parser.report.getEngine() );
                    } else {
                        group.specifiedOrder = new SpecifiedOrder();
                        group.specifiedOrder.init( parser.report.getEngine() );
                    }
                    specifiedOrderIndex = 0;
                    contextStack.push( 136 );
                } else {
                    contextStack.pop();
                }
                break;
            }
            case 166: {
                if( !closingTag ) {
                    // Each entry is a name and a formula string. For charts it goes to the group
                    // at chartGroupIndex, otherwise to the current group.
                    String str = getStringProperty( props, "name", "" );
                    String form = getStringProperty( props, "formula", "" );
                    if( element instanceof Chart ) {
                        ( (Chart)element ).getGroup( chartGroupIndex ).specifiedOrder.add( str, form );
                    } else {
                        group.specifiedOrder.add( str, form );
                    }
                    specifiedOrderIndex++;
                }
                break;
            }
            case 167:
                if( !closingTag ) {
                    int count = getIntProperty( props, "count", 0 );
                    if( count > 0 && tableSource != null ) {
                        tableSource.setInputParameterNames( new String[count] );
                    }
                    // The context is pushed only when a closing tag will follow. The closing
                    // branch pops it and resets promptValueIndex.
                    if( !selfClosingTag ) {
                        contextStack.push( 137 );
                    }
                } else {
                    contextStack.pop();
                    promptValueIndex = 0;
                }
                break;
            case 168:
                // Closing a value moves to the next input parameter slot. Resetting the sub index
                // lets the first property of the next value set its name.
                if( closingTag ) {
                    promptValueSubIndex = 0;
                    promptValueIndex++;
                }
                break;
            case 169: {
                if( !closingTag ) {
                    contextStack.push( 138 );
                    // Each of the low six bits sets one query change flag; for example, mask 5
                    // (binary 101) sets flags 0 and 2. The changes array is sized from "count" and
                    // filled by the following property tags at defaultTableIndex.
                    int changeMask = getIntProperty( props, "mask", 0 );
                    if( ( changeMask & 1 ) > 0 ) {
                        parser.report.getDatabaseTables().getQueryChangeMask()[0] = true;
                    }
                    if( ( changeMask & 2 ) > 0 ) {
                        parser.report.getDatabaseTables().getQueryChangeMask()[1] = true;
                    }
                    if( ( changeMask & 4 ) > 0 ) {
                        parser.report.getDatabaseTables().getQueryChangeMask()[2] = true;
                    }
                    if( ( changeMask & 8 ) > 0 ) {
                        parser.report.getDatabaseTables().getQueryChangeMask()[3] = true;
                    }
                    if( ( changeMask & 16 ) > 0 ) {
                        parser.report.getDatabaseTables().getQueryChangeMask()[4] = true;
                    }
                    if( ( changeMask & 32 ) > 0 ) {
                        parser.report.getDatabaseTables().getQueryChangeMask()[5] = true;
                    }
                    parser.report.getDatabaseTables().setQueryChanges( new String[getIntProperty( props, "count", 0 )] );
                } else {
                    contextStack.pop();
                    defaultTableIndex = 0;
                }
                break;
            }
            case 300: {
                // The first newer join tag clears the join list once, so joins from older tags are
                // dropped and older join tags are skipped from then on.
                if( !joinsInitialized ) {
                    joinsInitialized = true;
                    parser.report.getDatabaseTables().getJoinList().clear();
                }
                if( !closingTag ) {
                    String to = getStringProperty( props, "to", "" );
                    String from = getStringProperty( props, "from", "" );

                    String[] validNames = parser.report.getDatabaseTables().getSqlAliasNames();
                    // check the alias names of the tables
                    boolean toTableFound = false;
                    boolean fromTableFound = false;
                    // Both aliases must be among the SQL alias names; otherwise no join is created
                    // and the error names each missing table. For example, with both missing:
                    // 'table "A"  and table "B"  not found. removing join between "A" and "B"'.
                    for( int i = 0; i < validNames.length; i++ ) {
                        if( validNames[i].equals( to ) ) {
                            toTableFound = true;
                        }
                        if( validNames[i].equals( from ) ) {
                            fromTableFound = true;
                        }
                    }
                    boolean exists = fromTableFound && toTableFound;
                    if( exists ) {
                        String type = getStringProperty( props, "type", "" );
                        join = new Join( parser.report, DatabaseTables.parseJoinType( type ), from, to );
                        parser.report.getDatabaseTables().getJoinList().add( join );
                    } else {
                        String msg = "";
                        if( !fromTableFound ) {
                            msg += "table \"" + from + "\" ";
                        }
                        if( !fromTableFound && !toTableFound ) {
                            msg += " and ";
                        }
                        if( !toTableFound ) {
                            msg += "table \"" + to + "\" ";
                        }
                        msg += " not found. removing join between \"" + from + "\" and \"" + to + "\"";
                        reportError( msg );
                    }
                } else {
                    join = null;
                }
                break;
            }
            case 301:
                if( !closingTag ) {
                    String to = getStringProperty( props, "to", "" );
                    String from = getStringProperty( props, "from", "" );
                    String type = getStringProperty( props, "type", "" );
                    // Conditions of a rejected join are dropped, because join is null at that
                    // point.
                    if( join != null ) {
                        join.addCondition( from, to, DatabaseTables.parseLinkType( type ) );
                    }
                }
                break;
            case 302: {
                if( !closingTag ) {
                    // For charts, a by-summary order is created only when the group at
                    // chartGroupIndex exists, has sort 4, and the index is in range; the local
                    // variable named group shadows the field. Closing inside a chart advances
                    // chartGroupIndex, so each such tag moves on to the next chart group.
                    if( element instanceof Chart ) {
                        Group group = ( (Chart)element ).getGroup( chartGroupIndex );
                        if( group != null && group.getSort() == 4 && chartGroupIndex < chartGroupCount ) {
                            group.setBySummaryOrder( new BySummaryOrder() );
                            group.bySummaryOrder.init( parser.report );
                        }
                    } else {
                        group.setBySummaryOrder( new BySummaryOrder() );
                        group.bySummaryOrder.init( parser.report );
                    }
                    contextStack.push( 302 );
                } else {
                    contextStack.pop();
                    if( element instanceof Chart ) {
                        chartGroupIndex++;
                    }
                }
                break;
            }
            case 516:
                if( !closingTag ) {
                    contextStack.push( -1 );
                } else {
                    contextStack.pop();
                }
                break;
            case 518:
                handleCrossTabDescription( props, closingTag );
                break;
            case 1000: {
                // The default level "Error" is not equal to "error", so a tag without a level is
                // only recorded.
                String level = getStringProperty( props, "level", "Error" );
                String text = getStringProperty( props, "message", "Unknown error while executing report reader." );
                String msg = level + ": " + text;
                // "fatal" always throws, and "error" throws unless lenient loading is on. Every
                // other level is recorded and parsing continues. A thrown exception is printed
                // first and then rethrown wrapped.
                if( !level.equals( "fatal" ) && ( ReportLoadSettings.isLenient() || !level.equals( "error" ) ) ) {
                    reportError( msg );
                    break;
                }
                ReportException ex = EngineReportExceptionFactory.createReportException( getRootParser().getEngine(), msg );
                BaseUtils.printStackTrace( ex );
                throw EngineReportExceptionFactory.createWrapException( getRootParser().getEngine(), ex );
            }
            case 5000: {
                // The password is decoded first. An empty result becomes null and does not set the
                // has-password flag. The url is set only when it is non-empty.
                if( !closingTag ) {
                    contextStack.push( tagCode );
                    String dll = getStringProperty( props, "dll", null );
                    String host = getStringProperty( props, "host", null );
                    String schema = getStringProperty( props, "schema", null );
                    String catalog = getStringProperty( props, "catalog", null );
                    String user = getStringProperty( props, "user", null );
                    String encodedPassword = getStringProperty( props, "password", null );
                    String url = getStringProperty( props, "url", null );
                    String password = BaseUtils.decodePassword( encodedPassword );
                    if( password != null && password.length() > 0 ) {
                        parser.report.getDatabaseTables().setHasPassword( true );
                    } else {
                        password = null;
                    }
                    datasource = parser.report.getDatabaseTables().createDatasource( dll, host, schema, catalog, user,
                            password );
                    if( url != null && url.length() > 0 ) {
                        datasource.setUrl( url );
                    }
                } else {
                    contextStack.pop();
                }
                break;
            }
            case 5001:
                if( !closingTag ) {
                    // The name is decoded first. An unknown configuration is rebuilt from the
                    // following property tags and attached on close. A known one is only
                    // referenced by name, and its close then does nothing.
                    String name = DataSourceConfigurationFile.decodeName( getStringProperty( props, "name", "" ) );
                    if( !DataSourceConfigurationManager.exists( name ) ) {
                        datasourceConfig = new DataSourceConfiguration( name );
                        break;
                    }
                    datasource.setDataSourceConfigurationName( name );
                    break;
                }
                if( datasourceConfig != null ) {
                    datasource.setDataSourceConfiguration( datasourceConfig );
                    datasourceConfig = null;
                }
                break;
            case 5003:
                // Used only while a configuration is being rebuilt. Name and value are decoded,
                // and a "password" value additionally goes through decodePassword.
                if( datasourceConfig != null ) {
                    String name = getStringProperty( props, "name", "" );
                    String value = getStringProperty( props, "value", "" );
                    String key = DataSourceConfigurationFile.decodeValue( name );
                    String decodedValue = DataSourceConfigurationFile.decodeValue( value );
                    if( key.equals( "password" ) ) {
                        decodedValue = BaseUtils.decodePassword( decodedValue );
                    }
                    datasourceConfig.addProperty( key, decodedValue );
                }
                break;
            case 5100: {
                if( closingTag ) {
                    break;
                }
                String alias = getStringProperty( props, "alias", "" );
                String identifier = getStringProperty( props, "databaseIdentifier", "" );
                // Needs datasource from an earlier datasource tag. The new table source becomes
                // current for the column tags that follow.
                tableSource = datasource.createTableSource( identifier, alias );
                break;
            }
            case 5110: {
                if( closingTag ) {
                    break;
                }
                String name = getStringProperty( props, "name", "" );
                int type = getIntProperty( props, "type", 0 );
                String description = getStringProperty( props, "description", "" );
                tableSource.addColumn( name, AttributeIds.normalizeType( type ), description );
                break;
            }
            case 5601:
                // readChart reads the chart body from the same reader. The tag name pushed above
                // is popped here, leaving tagStack as if the tag had closed. For a chart that is
                // not a Chart2, nothing happens.
                if( element instanceof Chart2 ) {
                    ( (Chart2)element ).readChart( reader, this );
                    tagStack.pop();
                }
                break;
            case 7702:
                if( !closingTag ) {
                    String value = getStringProperty( props, "value", "" );
                    String description = getStringProperty( props, "description", "" );
                    try {
                        ( (PromptField)field ).addDefaultValue( value, description );
                    } catch( Exception ex ) {
                        recordError( ex );
                    }
                }
                break;
            case 23047: {
                // The opening tag only pushes the context, and property tags collect
                // datasourceProperties. On close, all seven values are compared with each
                // datasource, missing values as "" and "dll" against the configuration name. The
                // last full match becomes datasource; with no match, datasource is unchanged.
                if( !closingTag ) {
                    contextStack.push( 23047 );
                    break;
                }
                String dll = getStringProperty( datasourceProperties, "dll", "" );
                String host = getStringProperty( datasourceProperties, "host", "" );
                String schema = getStringProperty( datasourceProperties, "schema", "" );
                String catalog = getStringProperty( datasourceProperties, "catalog", "" );
                String user = getStringProperty( datasourceProperties, "user", "" );
                String password = getStringProperty( datasourceProperties, "password", "" );
                String url = getStringProperty( datasourceProperties, "url", "" );
                DatabaseTables tables = parser.report.getDatabaseTables();
                for( int i = 0; i < tables.getDatasourceCount(); i++ ) {
                    Datasource ds = tables.getDatasource( i );
                    if( dll.equals( ds.getDataSourceConfigurationName() ) && host.equals( ds.getHost() )
                            && schema.equals( ds.getSchema() ) && catalog.equals( ds.getCatalog() )
                            && user.equals( ds.getUsername() ) && password.equals( ds.getPassword() )
                            && url.equals( ds.getUrl() ) ) {
                        datasource = ds;
                    }
                }
                datasourceProperties = null;
                contextStack.pop();
                break;
            }
            case 23048: {
                if( !closingTag ) {
                    String type = getStringProperty( props, "type", "" );
                    contextStack.push( 23048 );
                    valueProviderType = type;
                    break;
                }
                // Builds the provider named by the type from the parts gathered since the opening
                // tag. "field" and "cascading" use the value field, description field and index;
                // "sql" uses the query name, datasource and field reference name. An unknown type
                // sets nothing. Errors are recorded, and clearValueProvider always runs, which
                // also clears datasource.
                try {
                    if( valueProviderType.equals( "field" ) ) {
                        FieldValueProvider provider = new FieldValueProvider( valueField, valueDescriptionField, valueIndex );
                        ( (PromptField)field ).setDefaultValueProvider( provider );
                    } else if( valueProviderType.equals( "sql" ) ) {
                        QueryValueProvider provider = new QueryValueProvider( queryName, datasource );
                        provider.setFieldRefName( fieldRefName );
                        ( (PromptField)field ).setDefaultValueProvider( provider );
                    } else if( valueProviderType.equals( "cascading" ) ) {
                        CascadingValueProvider provider = new CascadingValueProvider( cascadingPromptField,
                                (CascadingSource)cascadingPromptField.getDefaultValueProvider(), valueField,
                                valueDescriptionField, valueIndex );
                        ( (PromptField)field ).setDefaultValueProvider( provider );
                    }
                } catch( Exception ex ) {
                    recordError( ex );
                }
                clearValueProvider();
                contextStack.pop();
                break;
            }
            case 100271: {
                // Starts the group cycle of a chart and pushes no context. A closing tag carries
                // no attributes, so it runs this too and sets the count to 0.
                chartGroupCount = getIntProperty( props, "count", 0 );
                chartGroupIndex = 0;
                break;
            }
            case 100292: {
                // The chart's data-axis format object goes on the object stack, so number-format
                // properties (code 512) reach ChartFormatProperties until the tag closes.
                if( !closingTag ) {
                    contextStack.push( -1 );
                    ChartFormatProperties chartFormatProps = ( (Chart)element ).getDataAxisFormatProperties();
                    objectStack.push( chartFormatProps );
                } else {
                    contextStack.pop();
                    objectStack.pop();
                }
                break;
            }
            case 100293: {
                if( !closingTag ) {
                    contextStack.push( -1 );
                    ChartFormatProperties chartFormatProps = ( (Chart)element ).getItemLabelFormatProperties();
                    objectStack.push( chartFormatProps );
                } else {
                    contextStack.pop();
                    objectStack.pop();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Resets the provider parts after each provider tag closes, so the next prompt starts empty.
     * It also clears datasource.
     */
    private void clearValueProvider() {
        valueProviderType = null;
        valueIndex = 0;
        queryName = null;
        valueField = null;
        valueDescriptionField = null;
        cascadingPromptField = null;
        datasource = null;
    }

    /**
     * The opening tag sizes the buffer from "count" for readEmbeddedData, and a name ending in
     * "-1" is replaced by a generated embedding id. The closing tag decodes the whole buffer,
     * stores it under that name in the report's embeddings, and drops the buffer.
     */
    private void handleEmbedding( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            embeddedBytes = new byte[getIntProperty( props, "count", 0 )];
            embeddedName = getStringProperty( props, "name", "" );
            if( embeddedName.endsWith( "-1" ) ) {
                embeddedName = "embedding " + Section.createEmbeddingId( parser.report );
            }
        } else {
            parser.report.getEmbeddings().put( embeddedName,
                    ImageDecoder.decode( embeddedBytes, 0, embeddedBytes.length ) );
            embeddedBytes = null;
        }
    }

    /**
     * Set by applyFieldAttributes from the field id and read by handleFormulaField: id -1 sets the
     * first flag, id -2 the second.
     */
    boolean isRecordSelection = false;
    boolean isGroupSelection = false;

    /**
     * Applies the id, name and value type common to all field tags to field, which the caller has
     * just created. Each call clears both selection flags unless the id is -1 or -2. A name
     * rejected by setName is stored directly. A missing valueType passes -1 to normalizeType, and
     * a normalized 0 becomes -1.
     */
    void applyFieldAttributes( Properties props ) {
        if( props.containsKey( "id" ) ) {
            int sequence = getIntProperty( props, "id", 0 );
            field.sequence = sequence;

            if( sequence == -1 ) {
                isRecordSelection = true;
                isGroupSelection = false;
            } else if( sequence == -2 ) {
                isRecordSelection = false;
                isGroupSelection = true;
            } else {
                isRecordSelection = false;
                isGroupSelection = false;
            }
        } else {
            isRecordSelection = false;
            isGroupSelection = false;
        }

        String name = getStringProperty( props, "name", "" );
        try {
            field.setName( name );
        } catch( ReportException e ) {
            field.name = name;
        }

        if( field.name.length() == 0 ) {
        }
        field.valueType = AttributeIds.normalizeType( getIntProperty( props, "valueType", -1 ) );
        if( field.valueType == 0 ) {
            field.valueType = -1;
        }
    }

    private void handleDatabaseField( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            // Database fields are not added to a parser list here; they only advance fieldIndex.
            field = new DatabaseField( parser.report );
            applyFieldAttributes( props );
            fieldIndex++;
        } else {
            field = null;
        }
    }

    /**
     * The top of the stack must be a ReportComponent. Under a row or column (types 51 and 52, as
     * the casts in handleFieldElement show), the formula becomes that element's unlisted value
     * field. Id -1 makes it the record selection formula named "Record_Selection" and id -2 the
     * group selection formula. Any other formula joins the formula list.
     */
    private void handleFormulaField( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            field = new FormulaField( parser.report );
            applyFieldAttributes( props );
            ReportComponent aptr = null;
            int type = 0;
            if( objectStack.size() > 0 ) {
                aptr = (ReportComponent)objectStack.peek();
                type = aptr.type;
            }
            if( type == 52 || type == 51 ) {
                ( (Element)aptr ).valueField = field;
                if( field instanceof FormulaField ) {
                    ( (FormulaField)field ).listed = false;
                }
            } else if( isRecordSelection ) {
                field.name = "Record_Selection";
                parser.report.recordSelectionFormula = (FormulaField)field;
            } else if( isGroupSelection ) {
                parser.report.groupSelectionFormula = (FormulaField)field;
            } else {
                parser.formulaFields.add( field );
                fieldIndex++;
            }
        } else {
            field = null;
        }
    }

    private void handleSqlField( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            field = new SQLField( parser.report );
            applyFieldAttributes( props );
            parser.sqlFields.add( field );
            fieldIndex++;
        } else {
            field = null;
        }
    }

    /**
     * Unlike the other field handlers, this one pushes the sort field, so the closing generic
     * field tag can find it on the stack and pop it.
     */
    private void handleSortField( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            field = new SortField( parser.report );
            applyFieldAttributes( props );
            parser.sortFields.add( field );
            fieldIndex++;
            if( !selfClosingTag ) {
                objectStack.push( field );
            }
        } else {
            objectStack.pop();
            field = null;
        }
    }

    private void handlePromptField( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            field = new PromptField( parser.report );
            applyFieldAttributes( props );
            parser.promptFields.add( field );
            fieldIndex++;
        } else {
            field = null;
        }
    }

    /**
     * To see the object below the top, the top is popped and pushed back. If that object is an
     * element of type 51 or 52, the group field becomes the value field of the top FieldElement
     * with groupNumber 1 and stays out of the group list. Otherwise it is listed, and a negative
     * id is replaced by fieldIndex.
     */
    private void handleGroupField( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            field = new GroupField( parser.report );
            applyFieldAttributes( props );
            boolean addToGroups = true;
            // group fields of cross tab rows and columns are not added to the group field list
            if( !objectStack.isEmpty() ) {
                Object tmpObj = objectStack.pop();
                if( !objectStack.isEmpty() ) {
                    Object tmpObj2 = objectStack.peek();
                    if( tmpObj2 instanceof Element ) {
                        int type = ( (Element)tmpObj2 ).type;
                        if( type == 51 || type == 52 ) {
                            ( (FieldElement)tmpObj ).valueField = field;
                            ( (FieldElement)tmpObj ).valueField.groupNumber = 1;
                            addToGroups = false;
                        }
                    }
                }
                objectStack.push( tmpObj );
            }
            if( addToGroups ) {
                parser.groupFields.add( field );
                if( field.sequence < 0 ) {
                    field.sequence = fieldIndex;
                }
                fieldIndex++;
            }
        } else {
            field = null;
        }
    }

    /**
     * Three destinations exist. When the current element has type 42, the code dispatched to
     * handleChart, the field takes the chart's first free slot. Under a component of type 49, the
     * code dispatched to handleCrossTab, it takes summaryFieldSlots at fieldIndex. Otherwise it
     * joins the summary list. Each destination sets a different summary field type.
     */
    private void handleSummaryField( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            ReportComponent component = null;
            if( !objectStack.isEmpty() ) {
                component = (ReportComponent)objectStack.peek();
            }
            field = new SummaryField( parser.report );
            applyFieldAttributes( props );

            if( element != null && element.type == 42 ) {
                ( (SummaryField)field ).setSummaryFieldType( 3 );
                int slot = findFreeSlot( ( (Chart)element ).summaryFields );
                ( (Chart)element ).summaryFields[slot] = (SummaryField)field;
            } else if( component != null && component.type == 49 ) {
                ( (SummaryField)field ).setSummaryFieldType( 1 );
                summaryFieldSlots[fieldIndex++] = (SummaryField)field;
            } else {
                ( (SummaryField)field ).setSummaryFieldType( 0 );
                parser.summaryFields.add( field );
            }
        } else {
            field = null;
        }
    }

    /**
     * Returns the first null index, or the last index when every slot is filled, in which case
     * that slot is overwritten. For example, [a, null, null] gives 1 and [a, b] gives 1.
     */
    private int findFreeSlot( SummaryField[] slots ) {
        for( int i = 0; i < slots.length; i++ ) {
            if( slots[i] == null ) {
                return i;
            }
        }
        return slots.length - 1;
    }

    /**
     * Fills the slot at partIndex of the paragraph at paragraphIndex and marks the text as having
     * field parts. The closing tag advances partIndex.
     */
    private void handleFieldPart( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            Text text2 = (Text)element;
            text2.hasFieldParts = true;
            FieldPart aptr3 = new FieldPart( text2.paragraphs[paragraphIndex], parser.report );
            text2.paragraphs[paragraphIndex].elements[partIndex] = aptr3;
            aptr3.update();
            if( !selfClosingTag ) {
                objectStack.push( aptr3 );
            }
            applyPositionAttributes( aptr3, props );
        } else {
            partIndex++;
            objectStack.pop();
        }
    }

    /**
     * Fills the same slot as a field part would, with a plain text part. The closing tag advances
     * partIndex.
     */
    private void handleTextPart( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            Text text2 = (Text)element;
            text2.paragraphs[paragraphIndex].elements[partIndex] = new TextPart( text2.paragraphs[paragraphIndex],
                    parser.report );
            if( !selfClosingTag ) {
                objectStack.push( text2.paragraphs[paragraphIndex].elements[partIndex] );
            }
            applyPositionAttributes( text2.paragraphs[paragraphIndex].elements[partIndex], props );
        } else {
            partIndex++;
            objectStack.pop();
        }
    }

    /**
     * Stores the paragraph at paragraphIndex and sizes its parts from "count". partIndex restarts
     * at 0, and the closing tag advances paragraphIndex.
     */
    private void handleParagraph( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            Text text2 = (Text)element;
            Paragraph p = new Paragraph( text2 );
            text2.paragraphs[paragraphIndex] = p;
            p.section = section;
            if( !selfClosingTag ) {
                objectStack.push( p );
            }
            p.elements = new AbstractFontElement[getIntProperty( props, "count", 0 )];
            applyPositionAttributes( p, props );
            partIndex = 0;
        } else {
            paragraphIndex++;
            objectStack.pop();
        }
    }

    /**
     * The top of the stack must be the CrossTab. The cell is stored at crossTabCellIndex, which
     * advances on close. summarySlotIndex restarts so the cell's field elements take summary slots
     * from 0.
     */
    private void handleCrossTabCell( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            CrossTab aptr = (CrossTab)objectStack.peek();

            CrossTabCell cell = new CrossTabCell( parser.report, section, aptr );
            if( !selfClosingTag ) {
                objectStack.push( cell );
            }

            applyPositionAttributes( cell, props );

            aptr.cells[crossTabCellIndex] = cell;
            summarySlotIndex = 0;
        } else {
            crossTabCellIndex++;
            objectStack.pop();
        }
    }

    /**
     * Stored at crossTabColumnIndex with a children array sized from "count". The top of the stack
     * must be the CrossTab.
     */
    private void handleCrossTabColumn( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            CrossTab aptr = (CrossTab)objectStack.peek();

            CrossTabColumn column = new CrossTabColumn( parser.report, section );
            if( !selfClosingTag ) {
                objectStack.push( column );
            }

            applyPositionAttributes( column, props );

            aptr.columns[crossTabColumnIndex] = column;
            aptr.columns[crossTabColumnIndex].children = new Element[getIntProperty( props, "count", 0 )];
            summarySlotIndex = 0;
        } else {
            // Applies to every column except the first, while this column is still on top of the
            // stack.
            if( crossTabColumnIndex > 0 ) {
                // move a formula of the column group field to the column itself
                // and let the group field use the field of its group again
                CrossTabColumn col = (CrossTabColumn)objectStack.peek();
                GroupField g = (GroupField)col.fieldElement.valueField;
                Field gf = g.getField();
                Field ggf = g.getGroup().originalField;
                if( col.valueField == null && gf instanceof FormulaField ) {
                    col.valueField = gf;
                    g.setField( ggf );
                }
            }
            crossTabColumnIndex++;
            objectStack.pop();
        }
    }

    /**
     * The cross tab's description section goes on the stack, so the picture, box, line, field and
     * text handlers attach their elements to it.
     */
    private void handleCrossTabDescription( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            CrossTabDescriptionSection cs = ( (CrossTab)objectStack.peek() ).getDescriptionSection();
            if( !selfClosingTag ) {
                objectStack.push( cs );
            }
        } else {
            objectStack.pop();
        }
    }

    private void handleCrossTabRow( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            CrossTab aptr = (CrossTab)objectStack.peek();

            CrossTabRow row = new CrossTabRow( parser.report, section );
            if( !selfClosingTag ) {
                objectStack.push( row );
            }

            applyPositionAttributes( row, props );

            aptr.rows[crossTabRowIndex] = row;
            aptr.rows[crossTabRowIndex].children = new Element[getIntProperty( props, "count", 0 )];
            summarySlotIndex = 0;
        } else {
            crossTabRowIndex++;
            objectStack.pop();
        }
    }

    /**
     * The rows, columns and cells arrays are sized from rows_count, cols_count and cells_count.
     * The row, column and cell tags fill them by indexes that are reset on close. Listeners are
     * attached only at close, when all parts exist.
     */
    private void handleCrossTab( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            element = new CrossTab( parser.report, section );
            if( !selfClosingTag ) {
                objectStack.push( element );
            }
            applyPositionAttributes( element, props );

            CrossTab aptr = (CrossTab)element;

            aptr.rows = new CrossTabRow[getIntProperty( props, "rows_count", 0 )];
            aptr.columns = new CrossTabColumn[getIntProperty( props, "cols_count", 0 )];
            aptr.cells = new CrossTabCell[getIntProperty( props, "cells_count", 0 )];
            addToSection();
        } else {
            ( (CrossTab)objectStack.peek() ).attachListeners();
            element = null;
            crossTabColumnIndex = 0;
            crossTabCellIndex = 0;
            crossTabRowIndex = 0;
            objectStack.pop();
        }
    }

    /**
     * The parent is read before the picture is pushed. A Section gets the picture appended; any
     * other parent must be a CrossTabDescriptionSection.
     */
    private void handleDatabasePicture( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            ReportComponent aptr = (ReportComponent)objectStack.peek();
            element = new DatabasePicture( parser.report, section );
            if( !selfClosingTag ) {
                objectStack.push( element );
            }
            applyPositionAttributes( element, props );

            if( aptr instanceof Section ) {
                addToSection();
            } else {
                element.inCrossTab = true;
                ( (CrossTabDescriptionSection)aptr ).attachElement( element );
            }
        } else {
            element = null;
            objectStack.pop();
        }
    }

    /**
     * Each subreport is kept in subreports so its links can be resolved after the whole document
     * has been read.
     */
    private void handleSubreport( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            element = new Subreport( parser.report, section, true );
            // remember the subreport to resolve its links after loading
            if( subreports == null ) {
                subreports = new ElementList();
            }

            subreports.add( element );

            if( !selfClosingTag ) {
                objectStack.push( element );
            }
            applyPositionAttributes( element, props );

            addToSection();
        } else {
            element = null;
            objectStack.pop();
        }
    }

    /**
     * Subreports found during this load. It is null when none were read or after they have been
     * resolved.
     */
    ElementList subreports = null;

    /**
     * Resolve the reference (field ids) of the subreport links
     */
    private void resolveSubreports() {
        // For each link, getPromptField and getSubField are called once the whole report is
        // loaded; their results are not kept here. The first failure is recorded and ends the
        // loop, leaving subreports set.
        try {
            if( subreports == null ) {
                return;
            }

            for( int i = 0; i < subreports.size(); i++ ) {
                Subreport subreport = (Subreport)subreports.get( i );
                if( subreport.subreportLinks != null ) {
                    for( int j = 0; j < subreport.subreportLinks.length; j++ ) {
                        subreport.subreportLinks[j].getPromptField();
                        subreport.subreportLinks[j].getSubField();
                    }
                }

            }
            subreports = null;
        } catch( Exception ex ) {
            recordError( ex );
        }
    }

    private void handlePicture( Properties props, boolean closingTag ) {
        // The picture is attached before it is pushed and before its position is applied. A parent
        // that is not a Section must be a CrossTabDescriptionSection.
        if( !closingTag ) {
            element = new Picture( parser.report, section );

            ReportComponent aptr = (ReportComponent)objectStack.peek();
            if( aptr instanceof Section ) {
                addToSection();
            } else {
                element.inCrossTab = true;
                ( (CrossTabDescriptionSection)aptr ).attachElement( element );
            }
            if( !selfClosingTag ) {
                objectStack.push( element );
            }
            applyPositionAttributes( element, props );
        } else {
            element = null;
            objectStack.pop();
        }
    }

    private void handleChart( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            // Subtype "extended" creates a Chart2, which reads its own body. Only plain charts are
            // registered with the report.
            if( getStringProperty( props, "subtype", "" ).equals( "extended" ) ) {
                element = new Chart2( section, parser.report.getEngine() );
            } else {
                element = new Chart( section, parser.report.getEngine() );
                parser.report.registerChart( (Chart)element );
            }
            applyPositionAttributes( element, props );
            addToSection();
            if( !selfClosingTag ) {
                objectStack.push( element );
            }
        } else {
            element = null;
            objectStack.pop();
        }
    }

    /**
     * A box is added to the fields' element list as well as to its section or description section.
     */
    private void handleBox( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            element = new Box( parser.report, section );
            ReportComponent aptr = (ReportComponent)objectStack.peek();

            fields.elements.add( element );

            applyPositionAttributes( element, props );
            if( aptr instanceof Section ) {
                addToSection();
            } else {
                element.inCrossTab = true;
                ( (CrossTabDescriptionSection)aptr ).attachElement( element );
            }
            if( !selfClosingTag ) {
                objectStack.push( element );
            }
        } else {
            element = null;
            objectStack.pop();
        }
    }

    /**
     * Like a box, a line is also listed in fields.elements. Its default line style is applied on
     * close, after all its properties have been read.
     */
    private void handleLine( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            ReportComponent aptr = (ReportComponent)objectStack.peek();
            element = new Line( parser.report, section );
            if( !selfClosingTag ) {
                objectStack.push( element );
            }
            fields.elements.add( element );

            applyPositionAttributes( element, props );
            if( aptr instanceof Section ) {
                addToSection();
            } else {
                element.inCrossTab = true;
                ( (CrossTabDescriptionSection)aptr ).attachElement( element );
            }
        } else {
            ( (Line)element ).applyDefaultLineStyle();

            element = null;
            objectStack.pop();
        }
    }

    /**
     * The parent's type decides where the element goes. A Section appends it. A cell (50) adds it,
     * links the cell, and takes the next summary slot as its value field. A row (51) or column
     * (52) holds it as its field element. A description section (69) attaches it with the
     * cross-tab flag off. update runs again on close, after the element's properties have been
     * applied.
     */
    private void handleFieldElement( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            ReportComponent aptr = (ReportComponent)objectStack.peek();
            FieldElement fe = new FieldElement( parser.report, section );
            element = fe;
            fe.update();

            applyPositionAttributes( fe, props );
            if( aptr instanceof Section ) {
                addToSection();
            } else {
                switch( aptr.type ) {
                    case 50: {
                        elementIndex = 0;
                        fe.inCrossTab = true;
                        CrossTabCell cell = (CrossTabCell)aptr;
                        cell.addFieldElement( fe );
                        fe.cell = cell;
                        fe.valueField = summaryFieldSlots[summarySlotIndex++];
                        break;
                    }
                    case 51:
                        fe.inCrossTab = true;
                        ( (CrossTabRow)aptr ).fieldElement = fe;
                        break;
                    case 52:
                        fe.inCrossTab = true;
                        ( (CrossTabColumn)aptr ).fieldElement = fe;
                        break;
                    case 69:
                        fe.inCrossTab = false;
                        ( (CrossTabDescriptionSection)aptr ).attachElement( fe );
                        break;
                    default:
                        break;
                }
            }
            if( !selfClosingTag ) {
                objectStack.push( fe );
            }
        } else {
            Element aptr = (Element)objectStack.peek();
            ( (FieldElement)element ).update();
            if( aptr.type == 50 ) {
                summarySlotIndex++;
            }
            objectStack.pop();
            element = null;
        }
    }

    /**
     * The paragraphs array is sized from "count" and paragraphIndex is reset. On close, the text
     * is popped and the new top is checked: inside a cell (50) summarySlotIndex advances, and
     * inside any other parent that is not a Section elementIndex advances.
     */
    private void handleText( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            ReportComponent aptr = (ReportComponent)objectStack.peek();
            Text tt = new Text( parser.report, section );
            element = tt;
            applyPositionAttributes( element, props );

            tt.paragraphs = new Paragraph[getIntProperty( props, "count", 0 )];
            paragraphIndex = 0;
            if( aptr instanceof Section ) {
                addToSection();
            } else {
                switch( aptr.type ) {
                    case 51:
                        element.inCrossTab = true;
                        ( (CrossTabRow)aptr ).textElement = (Text)element;
                        break;
                    case 52:
                        element.inCrossTab = true;
                        ( (CrossTabColumn)aptr ).textElement = (Text)element;
                        break;
                    case 69:
                        element.inCrossTab = true;
                        ( (CrossTabDescriptionSection)aptr ).attachElement( element );
                        break;
                    default:
                        break;
                }
            }
            if( !selfClosingTag ) {
                objectStack.push( element );
            }
        } else {
            objectStack.pop();
            ReportComponent object = (ReportComponent)objectStack.peek();
            if( !( object instanceof Section ) ) {
                if( object.type == 50 ) {
                    summarySlotIndex++;
                } else {
                    elementIndex++;
                }
            }
            element = null;
        }
    }

    /**
     * If the class cannot be set, the error is recorded and the bean becomes an error bean whose
     * "properties" bag keeps the original class name; a failure while doing that is ignored. A
     * missing paintToImage attribute gives false.
     */
    private void handleJavaBean( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            ReportComponent aptr = (ReportComponent)objectStack.peek();
            JavaBean bean = new JavaBean( parser.report, section );
            element = bean;
            try {
                bean.setBeanClassName( props.getProperty( "classname" ) );
            } catch( ReportException ex ) {
                // the bean class could not be created: use an error bean that keeps the original class name
                recordError( ex );
                try {
                    bean.setBeanClassName( "com.inet.report.beans.ErrorJavaBean" );
                    Properties prop = new Properties();
                    prop.put( "ErrorJavaBean.originalClassName", props.getProperty( "classname" ) );
                    bean.setBeanProperty( "properties", prop );
                } catch( ReportException ex2 ) {
                }
            }
            bean.setPaintToImage( Boolean.valueOf( props.getProperty( "paintToImage" ) ) );
            applyPositionAttributes( element, props );
            if( aptr instanceof Section ) {
                addToSection();
            } else {
                element.inCrossTab = true;
                ( (CrossTabDescriptionSection)aptr ).attachElement( element );
            }
            if( !selfClosingTag ) {
                objectStack.push( element );
            }
        } else {
            element = null;
            objectStack.pop();
        }
    }

    /**
     * An area tag (subType 23) builds an area with "count" section slots and attaches it to the
     * current group as header or footer according to isHeader, so a group must be open. A section
     * tag (119) fills the open area at sectionIndex and sets the section id. Closing an area
     * resets sectionIndex.
     */
    private void handleAreaOrSection( Properties props, int subType, boolean closingTag, int type ) {
        if( !closingTag ) {
            if( subType == 23 ) {
                area = new Area( type, parser.report );
                int count = getIntProperty( props, "count", 0 );

                area.sections = new Section[count];
                if( !selfClosingTag ) {
                    objectStack.push( area );
                }
                if( area.isHeader() ) {
                    group.headerArea = area;
                } else {
                    group.footerArea = area;
                }
            } else if( subType == 119 ) {
                section = new Section( type, parser.report );
                if( !selfClosingTag ) {
                    objectStack.push( section );
                }
                applyPositionAttributes( section, props );
                section.sectionId = getIntProperty( props, "id", 0 );

                area.sections[sectionIndex] = section;
                sectionIndex++;
            }
        } else {
            if( subType == 23 ) {
                area = null;
                sectionIndex = 0;
            } else if( subType == 119 ) {
                section = null;
            }
            objectStack.pop();
        }
    }

    /**
     * On open, a group takes one of three places. While no group has been stored and the type is
     * 30, it belongs to the current field. When the object just below the top is an element of
     * type 51 or 52, it becomes a type 2 group of the current field. Otherwise it takes slot
     * groupCount in areaPairs.
     */
    private void handleGroup( Properties props, boolean closingTag, int type ) {
        if( !closingTag ) {
            // this is the start of a new group. It could be one of:
            // normal group
            // row group in a CrossTab
            // column group in a CrossTab
            if( groupCount == 0 && type == 30 ) {
                group = new Group( parser.report.getEngine() );
                field.setGroup( group );
            } else if( objectStack.size() > 2
                    && ( ( (Element)objectStack.elementAt( objectStack.size() - 2 ) ).type == 51 || ( (Element)objectStack
                            .elementAt( objectStack.size() - 2 ) ).type == 52 ) ) {
                group = new Group( parser.report.getEngine() );
                group.setGroupType( 2 );
                field.setGroup( group );
            } else {
                group = new Group( parser.report.getEngine() );
                parser.report.areaPairs[groupCount] = group;
                groupCount++;
            }
            if( !selfClosingTag ) {
                objectStack.push( group );
            }
            group.setTypeCode( type );
        } else {
            // Field value types 9 and 15 get the group linked back to their field. Custom values
            // are cleared unless the group marked them as set.
            if( group.field != null && ( group.field.valueType == 9 || group.field.valueType == 15 ) ) {
                group.field.setGroup( group );
            }
            if( !group.hasCustomValues ) {
                group.customValue1 = null;
                group.customValue2 = null;
            }
            // The object at the bottom of the stack becomes the current group again, or null when
            // this group was the only open object.
            if( objectStack.size() == 1 ) {
                group = null;
            } else {
                group = (Group)objectStack.elementAt( 0 );
            }
            objectStack.pop();
        }
    }

    private void handleReport( Properties props, boolean closingTag ) throws InternalError, ReportException {
        // The opening branch handles a second report tag by first storing the main report's field
        // lists and fixing its areas, and only then starting a child parser. A first report tag
        // uses rootParser.
        if( !closingTag ) {
            if( parser != null ) {
                if( parser.report.subreportId == 0 ) {
                    parser.storeFieldLists();
                    fields.update();
                    parser.report.reportHeaderArea = parser.report.areaPairs[0].headerArea;
                    parser.report.reportFooterArea = parser.report.areaPairs[0].footerArea;
                    parser.report.pageHeaderArea = parser.report.areaPairs[1].headerArea;
                    parser.report.pageFooterArea = parser.report.areaPairs[1].footerArea;
                    parser.report.detailArea = parser.report.areaPairs[( parser.report.areaPairs.length - 1 )].headerArea;
                }
                // When the third name from the bottom of tagStack is "Report", an error is
                // recorded and no parser is started. Clearing headerSeen makes the next start tag
                // throw.
                if( tagStack.size() > 2 && ( (String)tagStack.elementAt( 2 ) ).equals( "Report" ) ) {
                    reportError( "Subreports may not contain subreports too." );
                    headerSeen = false;
                    return;
                }
                // The child context is created from the root report, so every nested report hangs
                // off the root.
                parser = new ReportParser( rootParser.report.createChild() );
            } else {
                parser = rootParser;
            }

            try {
                fields = parser.report.getEngine().getFields();
            } catch( Exception ex ) {
                fields = null;
                BaseUtils.logWarn( ex.getMessage() );
                BaseUtils.printStackTrace( ex );
            }
            // Missing version attributes default to the running engine's version.
            majorVersion = getIntProperty( props, "major_xml_version", Engine.getMajorVersion() );
            minorVersion = getIntProperty( props, "minor_xml_version", Engine.getMinorVersion() );
            parser.report.getReportInfo().setXmlMajorVersion( majorVersion );
            parser.report.getReportInfo().setXmlMinorVersion( minorVersion );

            groupCount = 0;
            fields.elements = new ElementList();
            fields.fieldList = new FieldList();

            // Group tags fill these slots in order through groupCount.
            Group[] groups = new Group[getIntProperty( props, "count", 0 )]; // area pair list
            parser.report.areaPairs = groups;
            parser.report.subreportId = getIntProperty( props, "id", 0 );
            parser.report.getReportInfo().setLoaded( true );
            parser.report.getReportInfo().setMajorVersion( getIntProperty( props, "major_version", 0 ) );
            parser.report.getReportInfo().setMinorVersion( getIntProperty( props, "minor_version", 0 ) );

            // Query change state starts fresh for each report: six false flags and two empty
            // change slots. A change-mask tag may later replace both.
            parser.report.getDatabaseTables().setQueryChangeMask( new boolean[6] );
            for( int i = 0; i < parser.report.getDatabaseTables().getQueryChangeMask().length; i++ ) {
                parser.report.getDatabaseTables().getQueryChangeMask()[i] = false;
            }

            parser.report.getDatabaseTables().setQueryChanges( new String[2] );
            parser.report.getDatabaseTables().getQueryChanges()[0] = null;
            parser.report.getDatabaseTables().getQueryChanges()[1] = null;
            parser.report.getEngine().setErrorMsg( null );

            if( parser.report.subreportId == 0 ) {
                if( reportFile != null ) {
                    try {
                        parser.report.reportUrl = reportFile.toURI().toURL();

                    } catch( Exception ex ) {
                        recordError( ex );
                    }
                }
            } else {
                if( rootParser.report.subreportContexts == null ) {
                    rootParser.report.subreportContexts = new ArrayList();
                }
                parser.report.summaryInfo.setReportTitle( props.getProperty( "name" ) );
                rootParser.report.subreportContexts.add( parser.report );
            }
        } else {
            // The closing branch needs the last area pair, because the detail area is taken from
            // it. A main report takes report header and footer from pair 0 and page areas from
            // pair 1, so with count 4, pair 2 is the only group. A subreport takes its page areas
            // from pair 0.
            if( parser.report.areaPairs == null ) {
                throw new InternalError( "currentReport.renderer.areaPairs==null" );
            }
            if( parser.report.areaPairs[parser.report.areaPairs.length - 1] == null ) {
                throw new InternalError( "currentReport.renderer.areaPairs[currentReport.renderer.areaPairs.length - 1]==null" );
            }
            if( parser.report.subreportId != 0 ) {
                parser.report.pageHeaderArea = parser.report.areaPairs[0].headerArea;
                parser.report.pageFooterArea = parser.report.areaPairs[0].footerArea;
                parser.report.detailArea = parser.report.areaPairs[( parser.report.areaPairs.length - 1 )].headerArea;
                parser.storeFieldLists();
                parser.report.getFieldRegistry().refresh();
                RDC.clearGroupElements( parser.report );
                ReportBlockReader2.keepUnlinkedFields( parser.report );
                // After a subreport, parsing continues in the main report. After the main report,
                // parser and fields become null.
                parser = rootParser;
            } else {
                parser.report.reportHeaderArea = parser.report.areaPairs[0].headerArea;
                parser.report.reportFooterArea = parser.report.areaPairs[0].footerArea;
                parser.report.pageHeaderArea = parser.report.areaPairs[1].headerArea;
                parser.report.pageFooterArea = parser.report.areaPairs[1].footerArea;
                parser.report.detailArea = parser.report.areaPairs[( parser.report.areaPairs.length - 1 )].headerArea;
                parser.storeFieldLists();
                parser.report.getFieldRegistry().refresh();
                RDC.clearGroupElements( parser.report );
                ReportBlockReader2.keepUnlinkedFields( parser.report );
                parser = null;
                fields = null;
            }
        }
    }

    /**
     * Runs only when the root engine has query files. It saves the connection values of the first
     * datasource and reads the database from this report's query file, keyed by subreportId. It
     * then writes the saved values back to the new first datasource, with the root's configuration
     * name as dll. Each step records its own failure, so the later steps still run.
     */
    private void loadQueryDatabase() {
        if( getRootParser().getEngine().queryFiles != null ) {
            String database = null;
            String dbName = null;
            String userId = null;
            String password = null;
            String dataDir = null;
            DatabaseTables dbs = parser.report.getDatabaseTables();
            try {
                Datasource db = dbs.getDatasource( 0 );
                database = db.getHost();
                dbName = db.getCatalog();
                userId = db.getUsername();
                password = db.getPassword();
                dataDir = db.getSchema();
            } catch( Exception ex ) {
                recordError( ex );
            }
            URL fileURL = (URL)getRootParser().getEngine().queryFiles.get( new Integer( parser.report.subreportId ) );
            try {
                dbs.readDbFromQuery( fileURL );
            } catch( Exception ex ) {
                recordError( ex );
            }

            Datasource newDb = parser.report.getDatabaseTables().getDatasource( 0 );
            try {
                newDb.setHost( database );
                newDb.applyCatalog( dbName );
                newDb.setUsername( userId );
                newDb.setPassword( password );
                newDb.applySchema( dataDir );
            } catch( Exception ex ) {
                recordError( ex );
            }
            try {
                newDb.setDll( rootParser.report.getDatabaseTables().getDatasource( 0 ).getDataSourceConfigurationName() );

            } catch( Exception e ) {
                recordError( e );
            }
        }
    }

    /**
     * Missing attributes give 0. Line elements also read their end points.
     */
    private void applyPositionAttributes( ReportComponent element, Properties atts ) {
        element.x = getIntProperty( atts, "x_position", 0 );
        element.y = getIntProperty( atts, "y_position", 0 );
        element.height = getIntProperty( atts, "height", 0 );
        element.width = getIntProperty( atts, "width", 0 );
        if( element instanceof AbstractLineElement ) {
            ( (AbstractLineElement)element ).x2 = getIntProperty( atts, "x2_position", 0 );
            ( (AbstractLineElement)element ).y2 = getIntProperty( atts, "y2_position", 0 );
        }
    }

    private void addToSection() {
        section.appendElement( element );
    }

    /**
     * @return propValue if entry exists in atts, or defValue otherwise.
     */
    static String getStringProperty( Properties atts, String name, String defValue ) {
        String propValue = atts.getProperty( name );
        if( propValue == null ) {
            return defValue;
        }
        return propValue;
    }

    /**
     * A missing attribute silently gives the default. A non-integer, such as width="12px", records
     * an error naming the attribute and the innermost open tag, and also gives the default.
     */
    int getIntProperty( Properties atts, String name, int defValue ) {
        String propValue = atts.getProperty( name );
        if( propValue != null ) {
            try {
                return Integer.parseInt( propValue );
            } catch( Exception ex ) {
                reportError( "Value of property " + name + " in " + (String)tagStack.peek()
                        + " does not have the type integer" );
            }
        }
        return defValue;
    }

    /**
     * Applies a property tag to the object of the current context.
     */
    private void handleProperty( Properties props ) {
        // The "name" attribute is looked up as a code and "value" is used raw. The top of the
        // context stack, or -1 when it is empty, selects a target; branches that return handle the
        // value fully. Contexts without a branch fall through to the current field and then to the
        // table-column codes below. A ReportException is recorded; other exceptions, such as a bad
        // number, propagate.
        Object currentElement;
        int propertyType;

        try {
            String xmlName = getStringProperty( props, "name", "" );
            int tagCode = XmlWriter.xmlNameCodes.get( xmlName );
            String wholePropertyValue = getStringProperty( props, "value", "" );

            currentElement = objectStack.isEmpty() ? null : objectStack.peek();

            propertyType = contextStack.isEmpty() ? -1 : contextStack.peek();

            switch( propertyType ) {
                case 124:
                    if( currentElement instanceof AbstractValueElement ) {
                        ( (AbstractValueElement)currentElement ).readDateTimeFormatProperty( tagCode, wholePropertyValue );
                    }
                    return;
                case 125:
                    if( currentElement instanceof AbstractValueElement ) {
                        ( (AbstractValueElement)currentElement ).readDateFormatProperty( tagCode, wholePropertyValue );
                    }
                    return;
                case 126:
                    if( currentElement instanceof AbstractValueElement ) {
                        ( (AbstractValueElement)currentElement ).readTimeFormatProperty( tagCode, wholePropertyValue );
                    }
                    return;
                case 127:
                    // some properties belong to the current chart group
                    if( currentElement instanceof Chart ) {
                        // Codes 205, 267 and 268 go to the chart group at chartGroupIndex and are
                        // dropped when that group is missing. All other codes go to the chart
                        // itself.
                        if( tagCode == 205 ) {
                            if( ( (Chart)currentElement ).getGroup( chartGroupIndex ) != null ) {
                                ( (Chart)currentElement ).getGroup( chartGroupIndex ).readProperty( tagCode, wholePropertyValue );
                            }
                            return;
                        }
                        if( tagCode == 267 ) {
                            if( ( (Chart)currentElement ).getGroup( chartGroupIndex ) != null ) {
                                ( (Chart)currentElement ).getGroup( chartGroupIndex ).readProperty( tagCode, wholePropertyValue );
                            }
                            return;
                        }
                        if( tagCode == 268 ) {
                            if( ( (Chart)currentElement ).getGroup( chartGroupIndex ) != null ) {
                                ( (Chart)currentElement ).getGroup( chartGroupIndex ).readProperty( tagCode, wholePropertyValue );
                            }
                            return;
                        }
                        ( (Chart)currentElement ).applyProperty( tagCode, wholePropertyValue );
                    }
                    return;
                case 128:
                    ( (CrossTab)currentElement ).setAttribute( tagCode, wholePropertyValue );
                    return;
                case 129:
                    CrossTabGridLineFormat.parseIntValue( tagCode, wholePropertyValue, ( (CrossTab)currentElement ).gridLineIds );
                    return;
                case 130:
                    CrossTabGridLineFormat.parseListValue( tagCode, wholePropertyValue, ( (CrossTab)currentElement ).gridLineFormats );
                    return;
                case 131:
                    // Properties of older join tags are ignored once a newer join tag has been
                    // seen.
                    if( joinsInitialized ) {
                        return;
                    }
                    switch( tagCode ) {
                        // The join-type property ends an older join. Collected columns are paired
                        // by index with link type 1, so from {a, b} and to {x, y} give the
                        // conditions a-x and b-y. Both arrays and join are then cleared.
                        case 172:
                            join.setJoinType( Integer.parseInt( wholePropertyValue ) );
                            if( toColumns != null && fromColumns != null ) {
                                for( int i = 0; i < toColumns.length; i++ ) {
                                    join.addCondition( fromColumns[i], toColumns[i], 1 );
                                }
                                fromColumns = null;
                                toColumns = null;
                            }
                            join = null;
                            break;
                        case 211:
                            joinSourceName = wholePropertyValue;
                            break;
                        case 212:
                            joinTargetName = wholePropertyValue;
                            break;
                        default:
                            break;
                    }
                    // Once both source and target names are known, in either order, a join of type
                    // 21 is created and added, and the names are cleared for the next join.
                    if( joinSourceName != null && joinTargetName != null ) {
                        join = new Join( parser.report, 21, joinSourceName, joinTargetName );
                        parser.report.getDatabaseTables().getJoinList().add( join );
                        joinTargetName = null;
                        joinSourceName = null;
                    }
                    return;
                case 132:
                    switch( tagCode ) {
                        case 213:
                            // toColumns takes the value whenever it is set; fromColumns receives
                            // values only while toColumns is null.
                            if( toColumns != null ) {
                                toColumns[conditionIndex] = wholePropertyValue;
                            } else {
                                fromColumns[conditionIndex] = wholePropertyValue;
                            }
                            conditionIndex++;
                            return;
                        default:
                            return;
                    }
                case 133:
                    ( (Group)currentElement ).readProperty( tagCode, wholePropertyValue );
                    return;
                case 134:
                    parser.report.getReportInfo().readProperty( tagCode, wholePropertyValue, this );
                    return;
                case 135:
                    ( (Subreport)objectStack.peek() ).subreportLinks[subreportLinkIndex].readProperty( tagCode,
                            wholePropertyValue, this );
                    return;
                case 136:
                    switch( tagCode ) {
                        case 272:
                            if( element instanceof Chart ) {
                                ( (Chart)element ).getGroup( chartGroupIndex ).specifiedOrder.setOtherName( wholePropertyValue );
                                return;
                            }
                            group.specifiedOrder.setOtherName( wholePropertyValue );
                            return;
                        case 273:
                            if( element instanceof Chart ) {
                                ( (Chart)element ).getGroup( chartGroupIndex ).specifiedOrder.setOtherType( Integer
                                        .parseInt( wholePropertyValue ) );
                                return;
                            }
                            group.specifiedOrder.setOtherType( Integer.parseInt( wholePropertyValue ) );
                            return;
                        default:
                            return;
                    }
                case 137:
                    // Only the first property of each value names the input parameter; later ones
                    // only advance the sub index.
                    if( promptValueSubIndex == 0 ) {
                        tableSource.getInputParameterNames()[promptValueIndex] = wholePropertyValue;
                    }
                    promptValueSubIndex++;
                    return;
                case 138:
                    // The literal "null" leaves its slot empty, but the index still advances, so
                    // later values keep their positions.
                    if( !wholePropertyValue.equals( "null" ) ) {
                        parser.report.getDatabaseTables().getQueryChanges()[defaultTableIndex] = wholePropertyValue;
                    }
                    defaultTableIndex++;
                    return;
                case 139:
                    ( (CrossTabCell)currentElement ).setNumericProperty( tagCode, wholePropertyValue );
                    return;
                case 302:
                    switch( tagCode ) {
                        case 372:
                            if( element instanceof Chart ) {
                                ( (Chart)element ).getGroup( chartGroupIndex ).bySummaryOrder.setOtherName( wholePropertyValue );
                                return;
                            }
                            group.bySummaryOrder.setOtherName( wholePropertyValue );
                            return;
                        case 373:
                            if( element instanceof Chart ) {
                                ( (Chart)element ).getGroup( chartGroupIndex ).bySummaryOrder.setOther( Integer
                                        .parseInt( wholePropertyValue ) );
                                return;
                            }
                            group.bySummaryOrder.setOther( Integer.parseInt( wholePropertyValue ) );
                            return;
                        case 374:
                            if( element instanceof Chart ) {
                                ( (Chart)element ).getGroup( chartGroupIndex ).bySummaryOrder.setN( Integer
                                        .parseInt( wholePropertyValue ) );
                                return;
                            }
                            group.bySummaryOrder.setN( Integer.parseInt( wholePropertyValue ) );
                            return;
                        case 375:
                            if( element instanceof Chart ) {
                                ( (Chart)element ).getGroup( chartGroupIndex ).bySummaryOrder.setSortDirection( Integer
                                        .parseInt( wholePropertyValue ) );
                                return;
                            }
                            group.bySummaryOrder.setSortDirection( Integer.parseInt( wholePropertyValue ) );
                            return;
                        case 376:
                            if( element instanceof Chart ) {
                                ( (Chart)element ).getGroup( chartGroupIndex ).bySummaryOrder.setSortType( Integer
                                        .parseInt( wholePropertyValue ) );
                                return;
                            }
                            group.bySummaryOrder.setSortType( Integer.parseInt( wholePropertyValue ) );
                            return;
                        case 100302: {
                            // An out-of-range index falls back to 0. The selected y-axis summary
                            // gets a new group built on the x-axis source at chartGroupIndex, is
                            // added to the by-summary order, and records its source index. bs is
                            // read from element, which must be a Chart.
                            int selectedIndex = Integer.parseInt( wholePropertyValue );
                            BySummaryOrder bs = ( (Chart)element ).getGroup( chartGroupIndex ).bySummaryOrder;

                            if( currentElement instanceof Chart ) {
                                Chart currentChart = (Chart)currentElement;
                                if( selectedIndex < 0 || selectedIndex >= currentChart.getYAxisSourcesCount() ) {
                                    selectedIndex = 0;
                                }
                                SummaryField summaryField = currentChart.getYAxisSource( selectedIndex );
                                Group group = new Group( parser.report.getEngine() );
                                group.field = currentChart.getXAxisSource( chartGroupIndex );
                                if( summaryField != null ) {
                                    summaryField.setGroup( group );
                                    bs.addSummaryField( summaryField );
                                    summaryField.setChartSourceIndex( selectedIndex );
                                }
                            }
                            return;
                        }
                        default:
                            return;
                    }
                case 500:
                    ( (Area)currentElement ).readProperty( tagCode, wholePropertyValue );
                    return;
                case 501:
                    ( (Section)currentElement ).readProperty( tagCode, wholePropertyValue );
                    return;
                case 502:
                    ( (Element)currentElement ).readCommonProperty( tagCode, wholePropertyValue );
                    return;
                case 503:
                    ( (Element)currentElement ).readFormatProperty( tagCode, wholePropertyValue );
                    return;
                case 504:
                    if( currentElement instanceof AbstractPictureElement ) {
                        ( (AbstractPictureElement)currentElement ).readPictureProperty( tagCode, wholePropertyValue );
                    }
                    return;
                case 505:
                    if( currentElement instanceof AbstractLineElement ) {
                        ( (AbstractLineElement)currentElement ).readLineProperty( tagCode, wholePropertyValue );
                    }
                    return;
                case 506:
                    ( (Element)currentElement ).readBorderProperty( tagCode, wholePropertyValue );
                    return;
                case 507:
                    ( (Element)currentElement ).readHyperlinkProperty( tagCode, wholePropertyValue );
                    return;
                case 508:
                    if( currentElement instanceof AbstractFontElement ) {
                        ( (AbstractFontElement)currentElement ).setPropertyValue( tagCode, wholePropertyValue );
                    }
                    return;
                case 509:
                    ( (Subreport)currentElement ).readSubreportProperty( tagCode, wholePropertyValue );
                    return;
                case 510:
                    ( (Element)currentElement ).readElementProperty( tagCode, wholePropertyValue );
                    return;
                case 511:
                    if( currentElement instanceof AbstractValueElement ) {
                        ( (AbstractValueElement)currentElement ).readBooleanFormatProperty( tagCode, wholePropertyValue );
                    }
                    return;
                case 512:
                    if( currentElement instanceof AbstractValueElement ) {
                        ( (AbstractValueElement)currentElement ).readNumberFormatProperty( tagCode, wholePropertyValue );
                        return;
                    }
                    if( currentElement instanceof ChartFormatProperties ) {
                        ( (ChartFormatProperties)currentElement ).readNumberFormatProperty( tagCode, wholePropertyValue );
                    }
                    return;
                case 513:
                    ( (CrossTabColumn)currentElement ).readCrossTabColumnProps( tagCode, wholePropertyValue );
                    return;
                case 514:
                    ( (CrossTabRow)currentElement ).setPropertyByCode( tagCode, wholePropertyValue );
                    return;
                case 515: {
                    JavaBean bean = (JavaBean)currentElement;
                    // an error bean keeps all properties of the original bean
                    if( bean.getBeanClassName().equals( "com.inet.report.beans.ErrorJavaBean" ) ) {
                        Properties prop = (Properties)bean.getBeanPropertyValue( "properties" );
                        if( prop == null ) {
                            prop = new Properties();
                        }
                        prop.put( xmlName, wholePropertyValue );
                        bean.setBeanProperty( "properties", prop );
                        return;
                    }
                    bean.setBeanProperty( xmlName, wholePropertyValue );
                    return;
                }
                case 519:
                    if( currentElement instanceof TextProperties ) {
                        TextPropertiesReader.readProperty( (TextProperties)currentElement, tagCode, wholePropertyValue );
                    }
                    return;
                case 520:
                    if( currentElement instanceof JavaBean ) {
                        ( (JavaBean)currentElement ).readBeanProperty( tagCode, wholePropertyValue );
                    }
                    return;
                case 5000:
                    switch( tagCode ) {
                        case 177:
                            AttributeIds.applyDatasourceValue( wholePropertyValue, datasource, rootParser.report.reportUrl );
                            return;
                        default:
                            return;
                    }
                case 23047:
                    // This branch ends with break rather than return, so after the value is stored
                    // it also passes through the field and table-column handling below.
                    if( datasourceProperties == null ) {
                        datasourceProperties = new Properties();
                    }
                    switch( tagCode ) {
                        case 195:
                            datasourceProperties.put( "dll", wholePropertyValue );
                            break;
                        case 196:
                            datasourceProperties.put( "catalog", wholePropertyValue );
                            break;
                        case 197:
                            datasourceProperties.put( "host", wholePropertyValue );
                            break;
                        case 198:
                            datasourceProperties.put( "user", wholePropertyValue );
                            break;
                        case 199:
                            datasourceProperties.put( "password", BaseUtils.decodePassword( wholePropertyValue ) );
                            break;
                        case 200:
                            datasourceProperties.put( "schema", wholePropertyValue );
                            break;
                        case 201:
                            datasourceProperties.put( "url", wholePropertyValue );
                            break;
                        default:
                            break;
                    }
                    break;
                case 23048:
                    switch( tagCode ) {
                        // Code 205 sets the value index. Code 230 picks the first datasource with
                        // that configuration name, or warns and creates a new Datasource of that
                        // name. 23049 and 23053 store the query name and the field reference name.
                        case 205:
                            valueIndex = Integer.parseInt( wholePropertyValue );
                            return;
                        case 230: {
                            DatabaseTables tables = parser.report.getDatabaseTables();
                            for( int i = 0; i < tables.getDatasourceCount(); i++ ) {
                                Datasource ds = tables.getDatasource( i );
                                if( ds.getDataSourceConfigurationName().equals( wholePropertyValue ) ) {
                                    datasource = ds;
                                    return;
                                }
                            }
                            BaseUtils.logWarn( "could not find data source " + wholePropertyValue + " for dynamic prompt!" );
                            datasource = new Datasource( wholePropertyValue, parser.report.getEngine() );
                            return;
                        }
                        case 23049:
                            queryName = wholePropertyValue;
                            return;
                        case 23053:
                            fieldRefName = wholePropertyValue;
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }

            // Properties no context claimed go to the current field. For database fields, the id
            // is copied to the registry's field of the same name, so both copies carry the same
            // sequence.
            if( field != null ) {
                field.applyAttribute( tagCode, wholePropertyValue, this );
                if( field instanceof DatabaseField ) {
                    // save sequence number
                    DatabaseField f2 = parser.report.getFieldRegistry().getDatabaseField( field.getName() );
                    if( f2 != null ) {
                        f2.sequence = field.sequence;
                    }
                }
            }

            // The table-column codes apply in every context that reaches this point. Code 170
            // stores the next column name. Code 172 sets the type of the last named column, so a
            // type must follow its name. Code 194 gets or creates a table source named by
            // tableSourceName and the value, and adds it to the first datasource.
            switch( tagCode ) {
                case 170:
                    tableColumnNames[tableColumnIndex] = wholePropertyValue;
                    tableColumnIndex++;
                    break;
                case 172:
                    tableColumnTypes[tableColumnIndex - 1] = Integer.parseInt( wholePropertyValue );
                    break;
                case 194:
                    tableSource = parser.report.getDatabaseTables().getOrCreateTableSource( tableSourceName,
                            wholePropertyValue );
                    parser.report.getDatabaseTables().getDatasource( 0 ).addTableSource( tableSource );
                    break;
                default:
                    break;
            }
        } catch( ReportException e ) {
            recordError( e );
        }

    }

    /**
     * Resolves the referenced field by "refname", or failing that by "id" within the list chosen
     * by "type". A database field that has a source field is replaced by that source. The top of
     * the context stack decides how the field is applied. Every exception is recorded and none is
     * thrown.
     */
    private final void handleFieldReference( Properties props ) {
        Field field1 = null;
        boolean closed;
        int subType;
        boolean isSummary = false;

        String xmlName = getStringProperty( props, "name", "" );
        int tagCode = XmlWriter.xmlNameCodes.get( xmlName );
        closed = true;
        String refName = getStringProperty( props, "refname", null );
        // if the refname is null, we'll look for the id later...
        try {
            field1 = findFieldByName( refName );
            if( field1 == null ) {
                subType = XmlWriter.xmlNameCodes.get( getStringProperty( props, "type", null ) );

                field1 = findFieldById( getIntProperty( props, "id", -1 ), subType );
            }
            if( field1 instanceof DatabaseField ) {
                DatabaseField df = (DatabaseField)field1;
                if( df.sourceField != null ) {
                    field1 = df.sourceField;
                }
            }

            switch( contextStack.isEmpty() ? -1 : contextStack.peek() ) {
                case 124: {
                    Element aptr = (Element)objectStack.peek();
                    // Code 1018 is refused with an explanatory error. Other codes set a date-time
                    // format formula, on value elements only.
                    if( tagCode == 1018 ) {
                        reportError( "The property formula \"use system default format\" is no longer in use. "
                                + "Use the time/date/number format formulas instead!" );
                        break;
                    }
                    if( aptr instanceof AbstractValueElement ) {
                        ( (AbstractValueElement)aptr ).setDateTimeFormatFormula( tagCode, field1 );
                    }
                    break;
                }
                case 125: {
                    Element aptr = (Element)objectStack.peek();
                    if( tagCode == 1018 ) {
                        reportError( "The property formula \"use system default format\" is no longer in use. "
                                + "Use the time/date/number format formulas instead!" );
                        break;
                    }
                    if( aptr instanceof AbstractValueElement ) {
                        ( (AbstractValueElement)aptr ).setDateFormatFormula( tagCode, field1 );
                    }
                    break;
                }
                case 126: {
                    Element aptr = (Element)objectStack.peek();
                    if( tagCode == 1018 ) {
                        reportError( "The property formula \"use system default format\" is no longer in use. "
                                + "Use the time/date/number format formulas instead!" );
                        break;
                    }
                    if( aptr instanceof AbstractValueElement ) {
                        ( (AbstractValueElement)aptr ).setTimeFormatFormula( tagCode, field1 );
                    }
                    break;
                }
                case 127:
                case 5601:
                    // In a chart context, codes 12 and 515 add the field to the chart's items and
                    // 214 sets it as the current field's field. Codes 433 and 434 add an x-axis
                    // source, and 433 also turns on the custom format.
                    switch( tagCode ) {
                        case 12:
                        case 515: {
                            Chart ch = (Chart)element;
                            if( ch.getItems() == null ) {
                                ch.setItems( new Vector() );
                            }
                            ( (Chart)element ).getItems().addElement( field1 );
                            break;
                        }
                        case 214: {
                            field.setField( field1 );
                            break;
                        }
                        case 433: {
                            Chart ch = (Chart)element;
                            ch.addXAxisSource( field1 );
                            ch.setCustomFormat( true );
                            break;
                        }
                        case 434: {
                            ( (Chart)element ).addXAxisSource( field1 );
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 133:
                    // isSummary is true when the fourth object from the top of the stack, counting
                    // the top as first, has type 49. group.setReference returns whether a missing
                    // field counts as a broken reference.
                    isSummary = objectStack.size() >= 4
                            && ( (Element)objectStack.elementAt( objectStack.size() - 4 ) ).type == 49;
                    closed = group.setReference( tagCode, field1, field, isSummary );
                    break;
                case 135:
                    switch( tagCode ) {
                        case 214:
                            ( (Subreport)element ).subreportLinks[subreportLinkIndex].linkField = field1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 302: {
                    // When element is a Chart and chartGroupIndex is in range, the chart group's
                    // order replaces the current group's. Only summary fields are added.
                    BySummaryOrder gr = group.bySummaryOrder;
                    if( element instanceof Chart && chartGroupIndex < chartGroupCount ) {
                        gr = ( (Chart)element ).getGroup( chartGroupIndex ).getBySummaryOrder();
                    }
                    if( field1 instanceof SummaryField ) {
                        gr.addSummaryField( (SummaryField)field1 );
                    }
                    break;
                }
                case 500:
                    // Area and section property references must be formula fields.
                    area.setPropertyFormula( tagCode, (FormulaField)field1 );
                    break;
                case 501:
                    section.setPropertyFormula( tagCode, (FormulaField)field1 );
                    break;
                case 502: {
                    // The formula records the property code and takes the element on top of the
                    // stack as its parent.
                    Element aptr = (Element)objectStack.peek();
                    FormulaField ff = (FormulaField)field1;
                    ff.propertyType = tagCode;
                    ff.setParent( aptr );
                    break;
                }
                // Picture, line and border references do nothing here beyond the broken-reference
                // check.
                case 504:
                case 505:
                case 506:
                    break;
                case 507:
                    switch( tagCode ) {
                        case 1097:
                            element.setHyperlinkUrlFormula( (FormulaField)field1 );
                            break;
                        default:
                            break;
                    }
                    break;
                case 508:
                    if( element instanceof AbstractFontElement ) {
                        ( (AbstractFontElement)element ).setFontFormula( tagCode, (FormulaField)field1 );
                    }
                    break;
                case 509:
                    switch( tagCode ) {
                        case 1084:
                            ( (Subreport)element ).setOnDemandTabLabel( (FormulaField)field1 );
                            break;
                        case 1200:
                            ( (Subreport)element ).setOnDemandLinkLabel( (FormulaField)field1 );
                            break;
                        default:
                            break;
                    }
                    break;
                case 511: {
                    Element aptr = (Element)objectStack.peek();
                    if( aptr instanceof AbstractValueElement ) {
                        ( (AbstractValueElement)aptr ).setBooleanFormatFormula( tagCode, field1 );
                    }
                    break;
                }
                case 512: {
                    Element aptr = (Element)objectStack.peek();
                    if( tagCode == 1018 ) {
                        reportError( "The property formula \"use system default format\" is no longer in use. "
                                + "Use the time/date/number format formulas instead!" );
                        break;
                    }
                    if( aptr instanceof AbstractValueElement ) {
                        ( (AbstractValueElement)aptr ).setNumberFormatFormula( tagCode, field1 );
                    }
                    break;
                }
                case 515:
                    ( (JavaBean)element ).setBeanProperty( xmlName, (FormulaField)field1 );
                    break;
                case 520: {
                    Element aptr2 = (Element)objectStack.peek();
                    if( aptr2 instanceof JavaBean ) {
                        ( (JavaBean)aptr2 ).applyFormulaField( tagCode, (FormulaField)field1 );
                    }
                    break;
                }
                case 23048:
                    // These three codes fill the value field, the description field and the
                    // cascading prompt for the provider built when the provider tag closes.
                    if( tagCode == 23050 ) {
                        valueField = (DatabaseField)field1;
                        break;
                    }
                    if( tagCode == 23051 ) {
                        valueDescriptionField = (DatabaseField)field1;
                        break;
                    }
                    if( tagCode == 23052 ) {
                        cascadingPromptField = (PromptField)field1;
                    }
                    break;
                default:
                    switch( tagCode ) {
                        // In the default context, 180 and 181 set the reset field and the change
                        // field of the current summary, converted with FormulaField.asFormula;
                        // when either is missing, no error is reported. A field of type 12 given
                        // as the change field gives the summary that field's group instead.
                        case 180:
                            if( field1 != null ) {
                                ( (SummaryField)field ).resetField = FormulaField.asFormula( field1 );
                                break;
                            }
                            closed = false;
                            break;
                        case 181:
                            if( field1 == null ) {
                                closed = false;
                                break;
                            }
                            if( field1.type == 12 ) {
                                field.setGroup( field1.getGroup() );
                                break;
                            }
                            ( (SummaryField)field ).changeField = FormulaField.asFormula( field1 );
                            break;
                        case 189: {
                            // A field element directly inside a cross-tab cell already got its
                            // value from the summary slots, so the reference is ignored and the
                            // broken-reference check is skipped too. Otherwise the element's value
                            // field is set only when it is still empty.
                            Element aptr = (Element)objectStack.peek();
                            if( aptr.type == 36 && ( (ReportComponent)objectStack.elementAt( objectStack.size() - 2 ) ).type == 50 ) {
                                return;
                            }
                            if( aptr.valueField == null ) {
                                aptr.valueField = field1;
                            }
                            break;
                        }
                        case 214:
                            field.setField( field1 );
                            break;
                        case 517:
                            ( (SummaryField)field ).secondField = field1;
                            break;
                        default:
                            break;
                    }
                    break;
            }

            if( field1 == null && closed ) {
                reportError( "Broken reference while loading report: " + xmlName + "; " + props );
            }

        } catch( Exception ex ) {
            recordError( ex );
        }
    }

    /**
     * Database fields (type 14) are matched by sequence among the report's database fields; other
     * types search the parser list of that type. A special field (10) that is not found is created
     * with the id as its special type, so such references always resolve. Unknown types give null.
     */
    private Field findFieldById( int elementId, int type ) {
        FieldList listToSearch;
        switch( type ) {
            case 10:
                listToSearch = parser.specialFields;
                break;
            case 11:
                listToSearch = parser.summaryFields;
                break;
            case 12:
                listToSearch = parser.groupFields;
                break;
            case 13:
                listToSearch = parser.formulaFields;
                break;
            case 14:
                for( int i = 0; i < parser.report.getDatabaseFields().size(); i++ ) {
                    Field field1 = parser.report.getDatabaseFields().get( i );
                    if( field1.sequence == elementId ) {
                        return field1;
                    }
                }
                listToSearch = null;
                break;
            case 15:
                listToSearch = parser.sortFields;
                break;
            case 16:
                listToSearch = parser.promptFields;
                break;
            case 17:
                listToSearch = parser.sqlFields;
                break;
            default:
                return null;
        }
        if( listToSearch == null ) {
            return null;
        }

        for( int i = 0; i < listToSearch.size(); i++ ) {
            Field obj = listToSearch.get( i );
            if( obj.sequence == elementId ) {
                return obj;
            }
        }

        if( type == 10 ) {
            SpecialField field = new SpecialField( parser.report );
            field.setSpecialType( elementId );
            return field;

        }

        return null;

    }

    /**
     * Null gives null, so the caller falls back to lookup by id. The type comes from
     * ReportContext2.getFieldTypeCode. Names other than database names are compared ignoring case:
     * a refName "xTotal" of type 13 matches a formula named "total".
     */
    Field findFieldByName( String refName ) {
        if( refName == null ) {
            return null;
        }

        int fieldType = ReportContext2.getFieldTypeCode( refName );

        // database field names keep their prefix, all other names lose their first character
        String name = fieldType == 14 ? refName : refName.substring( 1 );
        FieldList listToSearch;
        switch( fieldType ) {
            case 10:
                listToSearch = parser.specialFields;
                break;
            case 11:
                listToSearch = parser.summaryFields;
                break;
            case 12:
                listToSearch = parser.groupFields;
                break;
            case 13:
                listToSearch = parser.formulaFields;
                break;
            case 14:
                return parser.report.getDatabaseFields().getField( refName );
            case 15:
                listToSearch = parser.sortFields;
                break;
            case 16:
                listToSearch = parser.promptFields;
                break;
            case 17:
                listToSearch = parser.sqlFields;
                break;
            default:
                return null;
        }
        if( listToSearch == null ) {
            return null;
        }
        for( int i = 0; i < listToSearch.size(); i++ ) {
            Field obj = listToSearch.get( i );
            if( name.equalsIgnoreCase( obj.name ) ) {
                return obj;
            }
        }
        return null;
    }

    /** This method cuts everything from the name before (including) the colon */
    private String stripXmlPrefix( String s ) {
        // A leading '/' is kept: "/ns:Report" becomes "/Report" and "ns:Report" becomes "Report".
        // A name without ':' is returned unchanged.
        int index = s.indexOf( ':' );
        if( index != -1 ) {
            if( s.charAt( 0 ) == '/' ) {
                return '/' + s.substring( index + 1 );
            }
        } else {
            return s;
        }

        return s.substring( index + 1 );
    }

    /**
     * Picks the smaller non-negative of two indexOf results, or returns -1 when both are negative.
     * For example, (5, -1) gives 5 and (7, 3) gives 3.
     */
    private int minPositive( int a, int b ) {
        if( b < 0 ) {
            return a;
        }
        if( a < 0 ) {
            return b;
        }
        if( a < b ) {
            return a;
        }
        return b;
    }

    // handles property values in double quotes
    private void parseAttributes( String atts, Properties props, boolean closed ) {
        // The separator is searched after the second quote, so blanks inside the first value do
        // not split it. Trace for ` a="x y" b="2">`: the first piece is `a="x y"`, then `b="2">`,
        // whose final '>' is cut ("/>" when closed). After removing the quotes and unescaping,
        // this gives a=x y and b=2. Pieces without '=' are skipped.
        int spaceIndex = 0;

        while( spaceIndex != -1 ) {
            // search the separator behind the closing quote of the first value
            int quotationIndex2 = atts.indexOf( '"', atts.indexOf( '"' ) + 1 );
            int firstBlank = atts.indexOf( ' ', quotationIndex2 + 1 );
            int firstTabulator = atts.indexOf( '\t', quotationIndex2 + 1 );
            spaceIndex = minPositive( firstBlank, firstTabulator );
            String tmpStr;
            if( spaceIndex >= 0 ) {
                tmpStr = atts.substring( 0, spaceIndex ).trim();
            } else {
                tmpStr = atts.trim();
            }
            atts = atts.substring( spaceIndex + 1, atts.length() );

            if( tmpStr.length() == 0 ) {
                continue;
            }

            int xmlNameEnd = tmpStr.indexOf( '=' );
            if( xmlNameEnd == -1 ) {
                continue;
            }

            String xmlName = tmpStr.substring( 0, xmlNameEnd ).trim();
            String escapedValue;
            if( spaceIndex != -1 ) {
                escapedValue = tmpStr.substring( xmlNameEnd + 1 ).trim();
            } else {
                if( !closed ) {
                    // the last character was a '>' and needs to be cut
                    escapedValue = tmpStr.substring( xmlNameEnd + 1, tmpStr.length() - 1 ).trim();
                } else {
                    // the last characters were "/>" and need to be cut
                    escapedValue = tmpStr.substring( xmlNameEnd + 1, tmpStr.length() - 2 ).trim();
                }
            }

            // remove the quotes
            String unescapedValue = unescapeXml( escapedValue.substring( 1, escapedValue.length() - 1 ) );
            if( xmlName.indexOf( ":" ) == -1 ) {
                // ignore attributes with namespace.
                props.put( xmlName, unescapedValue );
            }
        }
    }

    /**
     * Replaces the named entities lt, gt, amp, quot and apos and the numeric forms 60, 62, 34, 38
     * and 39 in place. The loop needs four chars from the '&'; longer entities check the later
     * chars with hasCharAt. After a replacement the scan moves past the new char, so "&amp;lt;"
     * becomes "&lt;", not "<". Null or empty input gives "".
     */
    static String unescapeXml( String string ) {
        if( string == null || string.length() < 1 ) {
            return "";
        }

        StringBuffer returnString = new StringBuffer( string );

        for( int stringIndex = 0; stringIndex < ( returnString.length() - 3 ); stringIndex++ ) {
            if( returnString.charAt( stringIndex ) == '&' ) {
                if( returnString.charAt( stringIndex + 1 ) == '#' && hasCharAt( returnString, stringIndex + 4, ';' ) ) {
                    if( returnString.charAt( stringIndex + 2 ) == '6' ) {
                        // &#62;
                        if( returnString.charAt( stringIndex + 3 ) == '2' ) {
                            returnString.setCharAt( stringIndex, '>' );
                            returnString.delete( stringIndex + 1, stringIndex + 5 );
                        } else // &#60;
                        if( returnString.charAt( stringIndex + 3 ) == '0' ) {
                            returnString.setCharAt( stringIndex, '<' );
                            returnString.delete( stringIndex + 1, stringIndex + 5 );
                        }
                    } else if( returnString.charAt( stringIndex + 2 ) == '3' ) {
                        // &#34;
                        if( returnString.charAt( stringIndex + 3 ) == '4' ) {
                            returnString.setCharAt( stringIndex, '"' );
                            returnString.delete( stringIndex + 1, stringIndex + 5 );
                        } else // &#38;
                        if( returnString.charAt( stringIndex + 3 ) == '8' ) {
                            returnString.setCharAt( stringIndex, '&' );
                            returnString.delete( stringIndex + 1, stringIndex + 5 );
                        } else // &#39;
                        if( returnString.charAt( stringIndex + 3 ) == '9' ) {
                            returnString.setCharAt( stringIndex, '\'' );
                            returnString.delete( stringIndex + 1, stringIndex + 5 );
                        }
                    }
                } else if( returnString.charAt( stringIndex + 1 ) == 'a' ) {
                    // &apos;
                    if( returnString.charAt( stringIndex + 2 ) == 'p' ) {
                        if( returnString.charAt( stringIndex + 3 ) == 'o' && hasCharAt( returnString, stringIndex + 4, 's' )
                                && hasCharAt( returnString, stringIndex + 5, ';' ) ) {
                            returnString.setCharAt( stringIndex, '\'' );
                            returnString.delete( stringIndex + 1, stringIndex + 6 );
                        }
                    } else // &amp;
                    if( returnString.charAt( stringIndex + 2 ) == 'm' && returnString.charAt( stringIndex + 3 ) == 'p'
                            && hasCharAt( returnString, stringIndex + 4, ';' ) ) {
                        returnString.setCharAt( stringIndex, '&' );
                        returnString.delete( stringIndex + 1, stringIndex + 5 );
                    }
                } else // &lt;
                if( returnString.charAt( stringIndex + 1 ) == 'l' ) {
                    if( returnString.charAt( stringIndex + 2 ) == 't' && returnString.charAt( stringIndex + 3 ) == ';' ) {
                        returnString.setCharAt( stringIndex, '<' );
                        returnString.delete( stringIndex + 1, stringIndex + 4 );
                    }
                } else // &gt;
                if( returnString.charAt( stringIndex + 1 ) == 'g' ) {
                    if( returnString.charAt( stringIndex + 2 ) == 't' && returnString.charAt( stringIndex + 3 ) == ';' ) {
                        returnString.setCharAt( stringIndex, '>' );

                        returnString.delete( stringIndex + 1, stringIndex + 4 );
                    }
                } else // &quot;
                if( returnString.charAt( stringIndex + 1 ) == 'q' ) {
                    if( returnString.charAt( stringIndex + 2 ) == 'u' && returnString.charAt( stringIndex + 3 ) == 'o'
                            && hasCharAt( returnString, stringIndex + 4, 't' ) && hasCharAt( returnString, stringIndex + 5, ';' ) ) {
                        returnString.setCharAt( stringIndex, '"' );
                        returnString.delete( stringIndex + 1, stringIndex + 6 );
                    }
                }
            }
        }

        return returnString.toString();
    }

    /**
     * Bounds-checked read: an index past the end gives false instead of throwing.
     */
    private static boolean hasCharAt( StringBuffer buffer, int index, char c ) {
        return index < buffer.length() && buffer.charAt( index ) == c;
    }

    /**
     * Wraps the message in a ReportException for the root engine and records it; parsing
     * continues.
     */
    void reportError( String msg ) {
        recordError( EngineReportExceptionFactory.createReportException( getRootParser().getEngine(), msg ) );
    }

    /**
     * Adds to the root engine's loadExceptions list, which parseReportBody or parseSectionBody
     * creates. validateReport logs the entries, and parseSectionBody throws the first one.
     */
    void recordError( Exception ex ) {
        getRootParser().getMessages().add( ex );
    }

    /**
     * Token constants for the date scanner. monthIndex compares months by reference, so only these
     * instances, which monthToken returns, match a month.
     */
    static final Integer DOT = new Integer( 0 );
    static final Integer COLON = new Integer( 1 );
    static final Integer GMT = new Integer( 3 );
    static final Integer JAN = new Integer( 4 );
    static final Integer FEB = new Integer( 5 );
    static final Integer MAR = new Integer( 6 );
    static final Integer APR = new Integer( 7 );
    static final Integer MAY = new Integer( 8 );
    static final Integer JUN = new Integer( 9 );
    static final Integer JUL = new Integer( 10 );
    static final Integer AUG = new Integer( 11 );
    static final Integer SEP = new Integer( 12 );
    static final Integer OCT = new Integer( 13 );
    static final Integer NOV = new Integer( 14 );
    static final Integer DEC = new Integer( 15 );
    static final Integer SLASH = new Integer( 16 );
    static final Integer DASH = new Integer( 17 );
    static final Integer SPACE = new Integer( 18 );

    /**
     * Used in error messages. Dot, colon, 2 and slash map to their character; every other token
     * maps to a blank, so DASH and GMT appear as " ".
     */
    static final String tokenToString( Integer i ) {
        switch( i ) {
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
     * Turns the string into a token vector: digit runs as Strings, and separators, month names and
     * "GMT" as Integer constants. Blanks are dropped and any other char becomes SPACE. For
     * example, "16 Sep 1973 01:03:52 GMT" gives "16", SEP, "1973", "01", COLON, "03", COLON, "52",
     * GMT.
     */
    private String scanDateTokens( Vector result, String s ) throws ReportException {
        while( s.length() > 0 ) {
            switch( s.charAt( 0 ) ) {
                case '.':
                    s = scanDot( result, "", s );
                    break;
                case ':':
                    s = scanColon( result, "", s );
                    break;
                case 'G':
                    s = scanGmt( result, "", s );
                    break;
                case 'A':
                case 'S':
                case 'O':
                case 'N':
                case 'D':
                case 'J':
                case 'F':
                case 'M':
                    s = scanMonthName( result, "", s );
                    break;
                case '/':
                    s = scanSlash( result, "", s );
                    break;
                case '-':
                    s = scanDash( result, "", s );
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
                    s = scanDigits( result, "", s );
                    break;
                case ' ':
                    s = skipSpaces( result, "", s );
                    break;
                default:
                    s = scanOther( result, "", s );
                    break;
            }
        }
        return s;
    }

    /**
     * Returns the rest of the string after the prefix, or throws a syntax error naming the
     * expected prefix.
     */
    private String expectPrefix( String string, String prefix ) throws ReportException {
        if( string.startsWith( prefix ) ) {
            return string.substring( prefix.length() );
        }
        throw EngineReportExceptionFactory.createReportException( getRootParser().getEngine(), "Syntax error: while scanning " + string + ". "
                + prefix + " expected." );

    }

    /**
     * Consumes one unrecognized char and adds a SPACE token, which a later number or separator
     * check rejects.
     */
    private String scanOther( Vector result, String string, String string2 ) {
        result.addElement( SPACE );
        return string2.substring( 1 );
    }

    /**
     * Recurses once per leading blank and returns the string from the first non-blank char.
     */
    private String skipSpaces( Vector result, String string, String string2 ) {
        if( isSpace( string2.charAt( 0 ) ) ) {
            return skipSpaces( result, string, string2.substring( 1 ) );
        }
        return string2;
    }

    /**
     * Each single-char separator scanner checks that char, consumes it and appends its constant;
     * scanDot, scanSlash and scanDash do the same.
     */
    private String scanColon( Vector result, String string, String string2 ) throws ReportException {
        String res = expectPrefix( string2, ":" );
        result.addElement( COLON );
        return res;
    }

    private String scanDot( Vector result, String string, String string2 ) throws ReportException {
        String res = expectPrefix( string2, "." );
        result.addElement( DOT );
        return res;
    }

    private String scanSlash( Vector result, String string, String string2 ) throws ReportException {
        String res = expectPrefix( string2, "/" );
        result.addElement( SLASH );
        return res;
    }

    private String scanDash( Vector result, String string, String string2 ) throws ReportException {
        String res = expectPrefix( string2, "-" );
        result.addElement( DASH );
        return res;
    }

    /**
     * Builds a digit run by recursion and adds it as one String token. The run ends at the first
     * non-digit or at the end of the input.
     */
    private String scanDigits( Vector result, String string, String string2 ) throws ReportException {
        if( string2.length() == 0 ) {
            result.add( string );
            return string2;
        }
        char c = string2.charAt( 0 );
        if( isDigit( c ) ) {
            return scanDigits( result, string + c, string2.substring( 1 ) );
        }
        result.add( string );
        return string2;
    }

    /**
     * Adds chars one by one until they spell "GMT". Input that starts with 'G' but does not spell
     * it runs out of chars and throws.
     */
    private String scanGmt( Vector result, String string, String string2 ) throws ReportException {
        if( string.equals( "GMT" ) ) {
            result.addElement( GMT );
            return string2;
        }
        return scanGmt( result, string + string2.charAt( 0 ), string2.substring( 1 ) );
    }

    /**
     * Grows a prefix one char at a time and accepts it as soon as it is a month abbreviation. Past
     * three chars it throws, so "Sun 16" fails at "Sun ".
     */
    private String scanMonthName( Vector result, String string, String string2 ) throws ReportException {
        if( string.length() > 3 ) {
            throw EngineReportExceptionFactory.createReportException( getRootParser().getEngine(), "Syntax error: while scanning " + string + string2
                    + ". month name expected." );
        }

        Integer monthName = monthToken( string );
        if( monthName != null ) {
            result.addElement( monthName );
            return string2;
        }
        return scanMonthName( result, string + string2.charAt( 0 ), string2.substring( 1 ) );
    }

    /**
     * Only the blank counts as a space; a tab goes to scanOther and becomes a SPACE token.
     */
    private boolean isSpace( char ch ) {
        return ( ch == ' ' );
    }

    private boolean isDigit( char ch ) {
        return Character.isDigit( ch );
    }

    /**
     * Exact, case-sensitive three-letter English abbreviations. The shared constants are returned
     * so that monthIndex can compare them by reference.
     */
    private Integer monthToken( String string ) {
        if( string.equals( "Jan" ) ) {
            return JAN;
        }
        if( string.equals( "Feb" ) ) {
            return FEB;
        }
        if( string.equals( "Mar" ) ) {
            return MAR;
        }
        if( string.equals( "Apr" ) ) {
            return APR;
        }
        if( string.equals( "May" ) ) {
            return MAY;
        }
        if( string.equals( "Jun" ) ) {
            return JUN;
        }
        if( string.equals( "Jul" ) ) {
            return JUL;
        }
        if( string.equals( "Aug" ) ) {
            return AUG;
        }
        if( string.equals( "Sep" ) ) {
            return SEP;
        }
        if( string.equals( "Oct" ) ) {
            return OCT;
        }
        if( string.equals( "Nov" ) ) {
            return NOV;
        }
        if( string.equals( "Dec" ) ) {
            return DEC;
        }
        return null;
    }

    /**
     * Consumes tokens in this order: day, month, year, hour, colon, minute, colon, second, GMT.
     * The month is either a name or a number from 1 to 12, minus one. The example tokens give
     * Date.UTC(73, 8, 16, 1, 3, 52). Extra tokens at the end are ignored, and any failure becomes
     * a syntax error quoting the text.
     */
    private Date buildUtcDate( Vector result, String text ) throws ReportException {
        // expected: day month year hour:minute:second GMT
        try {
            int day = parseIntToken( result );
            int month;
            if( result.elementAt( 0 ) instanceof Integer ) {
                // we might have JAN - DEC here
                month = monthIndex( result );
            } else if( result.elementAt( 0 ) instanceof String ) {
                month = parseIntToken( result ) - 1;
            } else {
                throw EngineReportExceptionFactory.createReportException( getRootParser().getEngine(), "Syntax error: while parsing " + text
                        + "\nExpecting month between 1-12 or Jan-Dec." );
            }
            int year = parseIntToken( result );
            int h = parseIntToken( result );
            expectToken( result, COLON );
            int m = parseIntToken( result );
            expectToken( result, COLON );
            int s = parseIntToken( result );
            expectToken( result, GMT );
            return new Date( Date.UTC( year - 1900, month, day, h, m, s ) );
        } catch( Exception e ) {
            throw EngineReportExceptionFactory.createReportException( getRootParser().getEngine(), "Syntax error: while parsing " + text + "\n"
                    + e.getMessage() );
        }
    }

    /**
     * Pattern is day/month/year hour.minute in local time with 0 seconds. For example, "16/9/1973
     * 1.03" gives Date(73, 8, 16, 1, 3, 0). Only numeric months are accepted.
     */
    private Date buildSlashDate( Vector result, String text ) throws ReportException {
        try {
            int day = parseIntToken( result );
            expectToken( result, SLASH );

            int month = parseIntToken( result );
            expectToken( result, SLASH );

            int year = parseIntToken( result );

            int h = parseIntToken( result );
            expectToken( result, DOT );

            int m = parseIntToken( result );
            int s = 0;
            return new Date( year - 1900, month - 1, day, h, m, s );
        } catch( Exception e ) {
            throw EngineReportExceptionFactory.createReportException( getRootParser().getEngine(), "Syntax error: while parsing " + text + "\n"
                    + e.getMessage() );
        }
    }

    /**
     * Pattern is day-month-year hour:minute in local time with 0 seconds. For example, "16-9-1973
     * 1:03" gives Date(73, 8, 16, 1, 3, 0).
     */
    private Date buildDashDate( Vector result, String text ) throws ReportException {
        try {
            int day = parseIntToken( result );
            expectToken( result, DASH );
            int month = parseIntToken( result );
            expectToken( result, DASH );
            int year = parseIntToken( result );

            int h = parseIntToken( result );
            expectToken( result, COLON );

            int m = parseIntToken( result );
            int s = 0;
            return new Date( year - 1900, month - 1, day, h, m, s );
        } catch( Exception e ) {
            throw EngineReportExceptionFactory.createReportException( getRootParser().getEngine(), "Syntax error: while parsing " + text + "\n"
                    + e.getMessage() );
        }
    }

    /**
     * Pattern is day.month.year hour:minute in local time with 0 seconds. For example, "16.9.1973
     * 1:03" gives Date(73, 8, 16, 1, 3, 0).
     */
    private Date buildDotDate( Vector result, String text ) throws ReportException {
        try {
            int day = parseIntToken( result );
            expectToken( result, DOT );
            int month = parseIntToken( result );
            expectToken( result, DOT );
            int year = parseIntToken( result );

            int h = parseIntToken( result );
            expectToken( result, COLON );
            int m = parseIntToken( result );
            int s = 0;
            return new Date( year - 1900, month - 1, day, h, m, s );
        } catch( Exception e ) {
            throw EngineReportExceptionFactory.createReportException( getRootParser().getEngine(), "Syntax error: while parsing " + text + "\n"
                    + e.getMessage() );
        }
    }

    /**
     * Tries formats in order until one succeeds: the GMT token form, a lenient SimpleDateFormat
     * with the default locale's pattern, Date.parse, and then the slash, dot and dash forms.
     * Parsing with a ParsePosition returns null on failure instead of throwing, so the next format
     * is tried. When every format fails, the recorded error quotes the slash form's message and
     * null is returned.
     */
    Date parseDate( String text ) {
        Date eind = null;
        Vector vek = new Vector();

        try {
            scanDateTokens( vek, text );
            eind = buildUtcDate( vek, text );
            return eind;

        } catch( Exception e ) {
            // try to use a loose format:
            SimpleDateFormat dateParser = new SimpleDateFormat();
            dateParser.setLenient( true );
            Date d = dateParser.parse( text, new ParsePosition( 0 ) );
            if( d != null ) {
                return d;
            }

            try {
                // we might have an ANSI-C compatible String like
                // Sun Sep 16 01:03:52 1973
                d = new Date( Date.parse( text ) );
                if( d == null ) {
                    throw EngineReportExceptionFactory.createReportException( getRootParser().getEngine(), "Error: while reading " + text );
                }
                return d;
            } catch( Exception cppanan ) {
                // try the other formats below
            }

            try {
                vek = new Vector();
                scanDateTokens( vek, text );
                eind = buildSlashDate( vek, text );
                return eind;

            } catch( Exception spuffy ) {
                // try second format with dots
                try {
                    vek = new Vector();
                    scanDateTokens( vek, text );
                    eind = buildDotDate( vek, text );
                    return eind;

                } catch( Exception spuffy2 ) {
                    // try with "dash" as delimiter
                    try {
                        vek = new Vector();
                        scanDateTokens( vek, text );
                        eind = buildDashDate( vek, text );
                        return eind;

                    } catch( Exception spuffy22 ) {
                        reportError( "Error: while reading " + text + "\n" + spuffy.getMessage() );
                        return null;
                    }
                }
            }
        }
    }

    /**
     * Removes the first token and maps a month constant to 0-11 by reference comparison. Any other
     * token throws.
     */
    private int monthIndex( Vector result ) throws ReportException {
        Object t = result.remove( 0 );
        if( t instanceof Integer ) {
            if( ( (Integer)t ) == JAN ) {
                return 0;
            }
            if( ( (Integer)t ) == FEB ) {
                return 1;
            }
            if( ( (Integer)t ) == MAR ) {
                return 2;
            }
            if( ( (Integer)t ) == APR ) {
                return 3;
            }
            if( ( (Integer)t ) == MAY ) {
                return 4;
            }
            if( ( (Integer)t ) == JUN ) {
                return 5;
            }
            if( ( (Integer)t ) == JUL ) {
                return 6;
            }
            if( ( (Integer)t ) == AUG ) {
                return 7;
            }
            if( ( (Integer)t ) == SEP ) {
                return 8;
            }
            if( ( (Integer)t ) == OCT ) {
                return 9;
            }
            if( ( (Integer)t ) == NOV ) {
                return 10;
            }
            if( ( (Integer)t ) == DEC ) {
                return 11;
            }
            throw EngineReportExceptionFactory.createReportException( getRootParser().getEngine(), "Syntax Error: Jan-Dec required: " + t );
        }
        throw EngineReportExceptionFactory.createReportException( getRootParser().getEngine(), "Syntax Error: Jan-Dec required: " + t );
    }

    /**
     * Removes the first token; a String is parsed as an int and anything else throws. On an empty
     * vector remove itself throws, and the date builders turn that into a syntax error.
     */
    int parseIntToken( Vector result ) throws ReportException {
        Object j = result.remove( 0 );
        if( j instanceof String ) {
            return Integer.parseInt( (String)j );
        }
        throw EngineReportExceptionFactory.createReportException( getRootParser().getEngine(), "A number is required here: " + j );
    }

    /**
     * Removes the first token and compares it with the expected separator by value, unlike
     * monthIndex.
     */
    void expectToken( Vector result, Integer token ) throws ReportException {
        Object j = result.remove( 0 );
        if( !( j instanceof Integer ) || !( (Integer)j ).equals( token ) ) {
            throw EngineReportExceptionFactory.createReportException( getRootParser().getEngine(), "Syntax error: \"" + tokenToString( token )
                    + "\" required" );
        }
    }

    /**
     * Working field lists for one report being loaded: the root report gets one instance, and each
     * nested report gets its own. The find methods search these lists and the handlers add new
     * fields to them. Group, summary, SQL and sort lists go back to the report through
     * storeFieldLists; formula and prompt lists are written when their list tags close.
     */
    class ReportParser {

        // the fields are tracked through all reports within the parser object.

        private ReportContext2 report = null;
        final FieldList formulaFields = new FieldList();
        final FieldList promptFields = new FieldList();
        final FieldList groupFields = new FieldList();
        final FieldList summaryFields = new FieldList();
        final FieldList sqlFields = new FieldList();
        final FieldList sortFields = new FieldList();
        final FieldList specialFields = new FieldList();

        /**
         * The engine's special fields are created before the report's special fields are copied
         * into the search list.
         */
        ReportParser( ReportContext2 rz ) {
            report = rz;
            RDC.createSpecialFields( rz.getEngine() );
            specialFields.addAll( rz.specialFields );
        }

        /**
         * Used when a fragment is parsed into an existing report, so references can find fields
         * that are already loaded.
         */
        void loadFieldLists() {
            formulaFields.addAll( report.formulaFields );
            promptFields.addAll( report.getPromptFields() );
            groupFields.addAll( report.groupFields );
            summaryFields.addAll( report.summaryFields );
            sqlFields.addAll( report.sqlFields );
            sortFields.addAll( report.sortFields );
        }

        /**
         * Replaces the report's group, summary, SQL and sort arrays with new arrays sized to the
         * lists.
         */
        void storeFieldLists() {

            report.groupFields = new GroupField[groupFields.size()];
            groupFields.toArray( report.groupFields );
            report.summaryFields = new SummaryField[summaryFields.size()];
            summaryFields.toArray( report.summaryFields );
            report.sqlFields = new SQLField[sqlFields.size()];
            sqlFields.toArray( report.sqlFields );
            report.sortFields = new SortField[sortFields.size()];
            sortFields.toArray( report.sortFields );
        }

        ReportContext2 getReport() {
            return report;
        }

        /**
         * Gives null when no report is set.
         */
        Engine getEngine() {
            Engine result = null;
            if( report != null ) {
                result = report.getEngine();
            }
            return result;
        }

        /**
         * Returns the engine's loadExceptions list, which must exist before an error is recorded.
         */
        ArrayList getMessages() {
            return getEngine().loadExceptions;
        }

    }

    /**
     * There are four cases. With a file and a reader, the reader is parsed using the file as its
     * location. A file alone is opened, and a reader alone is parsed with an empty location. With
     * neither, an empty Engine is returned. An IOException is wrapped with code 0. Given
     * properties are applied, with loadProps true only when a file was given; without properties,
     * references are initialized when the reference state is 0.
     */
    static Engine parseReportWithProperties( File file, BufferedReader reader, Properties props, String engineName )
            throws ReportException {
        Engine engine = null;
        boolean loadProps = false;

        ParseContext parser;
        if( file != null ) {
            if( reader != null ) {
                try {
                    parser = new ParseContext();
                    engine = parser.createEngine( file, reader, engineName );
                } catch( IOException ex ) {
                    throw new ReportWrapperException( ex.getMessage(), 0, ex );
                }
            } else {
                parser = new ParseContext();
                engine = parser.parseFile( file, engineName );
            }
            loadProps = true;
        } else if( reader != null ) {
            try {
                parser = new ParseContext();
                engine = parser.createEngine( file, reader, engineName );
            } catch( IOException ex ) {
                throw new ReportWrapperException( ex.getMessage(), 0, ex );
            }
        } else {
            engine = new Engine( engineName );
        }
        if( props != null ) {
            ReportConfig.applyProperties( null, engine, props, null, null, loadProps );
        } else if( engine != null && engine.getReferenceState() == 0 ) {
            engine.initializeReferences();
        }
        return engine;
    }
}
