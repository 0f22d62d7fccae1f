package com.inet.report;

import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.lib.util.IOFunctions;

import java.io.PrintWriter;
import java.util.Locale;
import java.util.TimeZone;

/**
 * this is a SpecialField. SpecialFields are fields that provide values like report name, pagecount. formulafields (see
 * {@linkplain FormulaField}) offer also this functions.
 * 
 * @see DatabaseField
 * @see SQLField
 */
public class SpecialField extends Field {
    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#PrintDate}</code>
     */
    public static final int PRINT_DATE = 0;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#PrintTime}</code>
     */
    public static final int PRINT_TIME = 1;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#ModificationDate}</code>
     */
    public static final int MODIFICATION_DATE = 2;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#ModificationTime}</code>
     */
    public static final int MODIFICATION_TIME = 3;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#DataDate}</code>
     */
    public static final int DATA_DATE = 4;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#DataTime}</code>
     */
    public static final int DATA_TIME = 5;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#RecordNumber}</code>
     */
    public static final int RECORD_NUMBER = 6;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#PageNumber}</code>
     */
    public static final int PAGE_NUMBER = 7;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#GroupNumber}</code>
     */
    public static final int GROUP_NUMBER = 8;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#TotalPageCount}</code>
     */
    public static final int TOTAL_PAGE_COUNT = 9;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#ReportTitle}</code>
     */
    public static final int REPORT_TITLE = 10;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#ReportComments}</code>
     */
    public static final int REPORT_COMMENTS = 11;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#RecordSelection}</code>
     */
    public static final int RECORD_SELECTION_FORMULA = 12;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#GroupSelection}</code>
     */
    public static final int GROUP_SELECTION_FORMULA = 13;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#FileName}</code>
     */
    public static final int REPORT_FILE = 14;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#FileAuthor}</code>
     */
    public static final int REPORT_AUTHOR = 15;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#FileCreationDate}</code>
     */
    public static final int CREATION_DATE = 16;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#PageNOfM}</code>
     */
    public static final int PAGE_N_OF_M = 17;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#RecordCount}</code>
     */
    public static final int RECORD_COUNT = 18;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#HorizontalPageNumber}</code>
     */
    public static final int HORIZONTAL_PAGE_NUMBER = 19;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#CurrentUserName}</code>
     */
    public static final int CURRENT_USER_NAME = 20;

    /**
     * constant that represents the current user id
     */
    public static final int CURRENT_USER_ID = 21;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#CurrentUserTimeZone}</code>
     */
    public static final int CURRENT_USER_TIME_ZONE = 22;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#PrintTimeZone}</code>
     */
    public static final int PRINT_TIME_ZONE = 23;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#DataTimeZone}</code>
     */
    public static final int DATA_TIME_ZONE = 24;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#ContentLocale}</code>
     */
    public static final int CONTENT_LOCALE = 25;

    /**
     * constant that represents the class attribute <code>{@link SpecialFieldNames#SelectionLocale}</code>
     */
    public static final int SELECTION_LOCALE = 26;

    /**
     * Holds one of the type constants above; getValue and getOperationName switch on it.
     */
    int operation;

    /**
     * creates this special field.
     * 
     * @param container RendererBase to which this field is bound.
     */
    SpecialField( RendererBase container ) {// container must not be null
        // Renderer must not be null, since getValue dereferences it for every type.
        type = 10;
        renderer = container;
    }

    @Override
    public void setName( String name ) {
        // Special fields are identified by type only, so setting a name is always rejected.
        throw new IllegalStateException( "A special field does not have a name." );
    }

    /**
     * Returns the name of this special field.
     * 
     * @return name
     */
    public String getOperationName() {
        // CURRENT_USER_ID has no case here and yields the empty string, like any unknown type.
        switch( operation ) {
            case PRINT_DATE:
                return "PrintDate";
            case PRINT_TIME:
                return "PrintTime";
            case MODIFICATION_DATE:
                return "ModificationDate";
            case MODIFICATION_TIME:
                return "ModificationTime";
            case DATA_DATE:
                return "DataDate";
            case DATA_TIME:
                return "DataTime";
            case RECORD_NUMBER:
                return "RecordNumber";
            case PAGE_NUMBER:
                return "PageNumber";
            case GROUP_NUMBER:
                return "GroupNumber";
            case TOTAL_PAGE_COUNT:
                return "TotalPageCount";
            case REPORT_TITLE:
                return "ReportTitle";
            case REPORT_COMMENTS:
                return "ReportComments";
            case RECORD_SELECTION_FORMULA:
                return "RecordSelection";
            case GROUP_SELECTION_FORMULA:
                return "GroupSelection";
            case REPORT_FILE:
                // The returned text is "Filename" with a lowercase n, while the enum constant is
                // FileName.
                return "Filename";
            case REPORT_AUTHOR:
                return "FileAuthor";
            case CREATION_DATE:
                return "FileCreationDate";
            case PAGE_N_OF_M:
                return "PageNOfM";
            case RECORD_COUNT:
                return "RecordCount";
            case HORIZONTAL_PAGE_NUMBER:
                return "HorizontalPageNumber";
            case CURRENT_USER_NAME:
                return "CurrentUserName";
            case CURRENT_USER_TIME_ZONE:
                return "CurrentUserTimeZone";
            case PRINT_TIME_ZONE:
                return "PrintTimeZone";
            case DATA_TIME_ZONE:
                return "DataTimeZone";
            case CONTENT_LOCALE:
                return "ContentLocale";
            case SELECTION_LOCALE:
                return "SelectionLocale";
            // Unknown types give an empty name rather than an exception.
            default:
                return "";
        }
    }

    /**
     * the names of specialfields that are available.
     */
    public static enum SpecialFieldNames {
        /** constant that represents current date. */
        PrintDate( PRINT_DATE ),
        /** constant that represents current time. */
        PrintTime( PRINT_TIME ),
        /** constant that represents report modification date. */
        ModificationDate( MODIFICATION_DATE ),
        /** constant that represents report modification time. */
        ModificationTime( MODIFICATION_TIME ),
        /** constant that represents database and sql querie datasource date. */
        DataDate( DATA_DATE ),
        /** constant that represents database and sql querie datasource time. */
        DataTime( DATA_TIME ),
        /** constant that represents actual record number in table. */
        RecordNumber( RECORD_NUMBER ),
        /** constant that represents actual page number. */
        PageNumber( PAGE_NUMBER ),
        /** constant that represents actual group number. */
        GroupNumber( GROUP_NUMBER ),
        /** constant that represents total page count. */
        TotalPageCount( TOTAL_PAGE_COUNT ),
        /** constant that represents report title (set in inspector). */
        ReportTitle( REPORT_TITLE ),
        /** constant that represents report comment (set in inspector). */
        ReportComments( REPORT_COMMENTS ),
        /** constant that represents formula for record selection. */
        RecordSelection( RECORD_SELECTION_FORMULA ),
        /** constant that represents formula for group selection. */
        GroupSelection( GROUP_SELECTION_FORMULA ),
        /** constant that represents report file name. */
        FileName( REPORT_FILE ),
        /** constant that represents report author name (set in inspector). */
        FileAuthor( REPORT_AUTHOR ),
        /** constant that represents report creation date. */
        FileCreationDate( CREATION_DATE ),
        /** constant that represents page number of report i.e. 1/5. */
        PageNOfM( PAGE_N_OF_M ),
        /** constant that represents page number of report i.e. 1/5. (alternative spelling of PageNOfM) */
        PageNofM( PAGE_N_OF_M ),
        /** constant that represents the record count (table records). */
        RecordCount( RECORD_COUNT ),
        /** constant that represents the Horizontal page number */
        HorizontalPageNumber( HORIZONTAL_PAGE_NUMBER ),
        /** constant that represents the current user Name */
        CurrentUserName( CURRENT_USER_NAME ),
        /** constant that represents the current user time zone */
        CurrentUserTimeZone( CURRENT_USER_TIME_ZONE ),
        /** constant that represents the Time zone of print time */
        PrintTimeZone( PRINT_TIME_ZONE ),
        /** constant that represents the Time zone of data time */
        DataTimeZone( DATA_TIME_ZONE ),
        /** constant that represents content locale */
        ContentLocale( CONTENT_LOCALE ),
        /** constant that represents selection locale */
        SelectionLocale( SELECTION_LOCALE );

        private int id;

        /**
         * The id equals one of the int constants, tying each name to the stored operation value.
         */
        SpecialFieldNames( int type ) {
            id = type;
        }

        int getID() {
            return id;
        }
    }

    /**
     * sets the type of operation the special field will deliver .. i.e. date of printing, pagecount, .. see
     * SpecialFieldNames or consts of SpecialField.
     * 
     * @param type see consts <b>PRINT_DATE</b> <b>PRINT_TIME</b> <b>MODIFICATION_DATE</b> <b>MODIFICATION_TIME</b>
     *            <b>DATA_DATE</b> <b>DATA_TIME</b> <b>RECORD_NUMBER</b> <b>PAGE_NUMBER</b> <b>GROUP_NUMBER</b>
     *            <b>TOTAL_PAGE_COUNT</b> <b>REPORT_TITLE</b> <b>REPORT_COMMENTS</b> <b>RECORD_SELECTION_FORMULA</b>
     *            <b>GROUP_SELECTION_FORMULA</b> <b>REPORT_FILE</b> <b>REPORT_AUTHOR</b> <b>CREATION_DATE</b> <b>
     *            PAGE_N_OF_M</b> <b>RECORD_COUNT</b> <b>HORIZONTAL_PAGE_NUMBER</b> <b>CURRENT_USER_NAME</b> <b>
     *            CURRENT_USER_TIME_ZONE</b> <b>PRINT_TIME_ZONE</b> <b>DATA_TIME_ZONE</b> <b>CONTENT_LOCALE</b> <b>
     *            SELECTION_LOCALE</b>. Default value is <b>PRINT_DATE</b> = <b>0</b>.
     * @set.default <b>PRINT_DATE</b>
     */
    public void setSpecialType( int type ) {
        operation = type;
    }

    /**
     * returns the type of operation of this special field.
     * 
     * @return the type of operation, see consts of SpecialField
     * @see #setSpecialType
     */
    public int getSpecialType() {
        return operation;
    }

    @Override
    Field[] newFields( int length ) {
        return new SpecialField[length];
    }

    /**
     * saves this special field to file.
     * 
     * @param w PrintWriter to which output is written.
     * @param indent indentation in outputstream.
     */
    @Override
    protected void saveFieldXML2( PrintWriter w, int indent ) {
        StringBuilder sb = new StringBuilder();
        CoderXML.printAttributeXML2( sb, indent, "Operation", CoderXML.printInteger( operation ) );
        // The builder always receives the Operation attribute, so it is written whenever the
        // printer emits output.
        if( sb.length() > 0 ) {
            w.print( sb );
        }
    }

    @Override
    final void readFieldProps( final int name, final String value, ParserXML parser ) {
        switch( name ) {
            // Attribute token for Operation in the older XML reader, shared with SortField.
            case 176:
                operation = Integer.parseInt( value );
                break;
            default:
                super.readFieldProps( name, value, parser );
        }
    }

    @Override
    public String getRefName() {
        // The reference name includes the numeric type, for example "Specialfield:7" for
        // PAGE_NUMBER, making it unique per type.
        return "Specialfield:" + operation;
    }

    @Override
    public boolean equals( Object obj ) {
        // Two special fields match only when their types also match.
        if( ( obj instanceof SpecialField ) && super.equals( obj ) && ( operation == ( (SpecialField)obj ).operation ) ) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getName() {
        return getOperationName();
    }

    @Override
    @SuppressWarnings( "deprecation" )
    Object getValue() throws ReportException {
        ReportDataHandler server = renderer.getDataProvider();

        switch( operation ) {
            case PRINT_DATE:
                // Print date and data date both come from the renderer's current date here.
                return new java.sql.Date( renderer.getCurrentDate().getTime() );
            case PRINT_TIME:
                return new java.sql.Time( renderer.getCurrentDate().getTime() );
            case MODIFICATION_DATE:
                return new java.sql.Date( renderer.getSummaryInfo().getLastSaved().getTime() );
            case MODIFICATION_TIME:
                return new java.sql.Time( renderer.getSummaryInfo().getLastSaved().getTime() );
            case DATA_DATE:
                return new java.sql.Date( renderer.getCurrentDate().getTime() );
            case DATA_TIME:
                return new java.sql.Time( renderer.getCurrentDate().getTime() );
            case RECORD_NUMBER:
                return new Integer( server.getRowPosition() );
            case PAGE_NUMBER:
                // Page numbers are shifted by pageOffset, so with currentPage 5 and offset 2 this
                // yields 3.
                return new Integer( renderer.currentPage - renderer.pageOffset );
            case GROUP_NUMBER:
                return new Integer( server.getCurrentGroupNumber() );
            case TOTAL_PAGE_COUNT:
                if( !renderer.isRenderTotalPage() ) {
                    // Throws while the total page count is not yet available for rendering,
                    // letting the renderer defer this value.
                    throw new TotalPageException( renderer );
                }
                return new Integer( renderer.getTotalPageCount() );
            case REPORT_TITLE:
                return renderer.getSummaryInfo().getReportTitle();
            case REPORT_AUTHOR:
                return renderer.getSummaryInfo().getAuthor();
            case REPORT_COMMENTS:
                return renderer.getSummaryInfo().getComments();
            case PAGE_N_OF_M:
                return renderer.getPageNofM();
            case CREATION_DATE:
                return new java.sql.Date( renderer.getSummaryInfo().getCreated().getTime() );
            case RECORD_SELECTION_FORMULA:
                return renderer.getRecordSelectionFormula() != null ? renderer.getRecordSelectionFormula().getFormula()
                                : null;
            case GROUP_SELECTION_FORMULA:
                return renderer.getGroupSelection() != null ? renderer.getGroupSelection().getFormula() : null;
            case REPORT_FILE:
                try {
                    // Falls back to the raw URL file part when the file name cannot be extracted.
                    return IOFunctions.getFileName( renderer.reportUrl );
                } catch( IllegalArgumentException ex ) {
                    return renderer.reportUrl.getFile();
                }
            case RECORD_COUNT:
                return new Integer( server.getRowCount() );
            case HORIZONTAL_PAGE_NUMBER:
                // Horizontal page numbers aren't supported by default
                return new Integer( 1 );
            case CURRENT_USER_NAME:
                WebUserInfo webUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
                // Without a session user the name is an empty string instead of null.
                if( webUserInfo != null ) {
                    return webUserInfo.getWebUserName();
                } else {
                    return "";
                }
            case PRINT_TIME_ZONE:
            case DATA_TIME_ZONE:
                // native implementation of time zone information
                TimeZone tz = TimeZone.getDefault();
                // Daylight state is taken at the renderer's current date so the names match that
                // moment.
                boolean inDaylight = tz.inDaylightTime( renderer.getCurrentDate() );
                StringBuilder timeZone = new StringBuilder( tz.getDisplayName( inDaylight, TimeZone.SHORT,
                                                                               renderer.ressourceLocale ) );
                timeZone.append( ", " )
                                .append( tz.getDisplayName( inDaylight, TimeZone.LONG, renderer.ressourceLocale ) );
                timeZone.append( ", " ).append( tz.getID() );
                return timeZone.toString();
            case CURRENT_USER_TIME_ZONE:
                // not implemented
                return "";
            case CONTENT_LOCALE:
                return renderer.ressourceLocale;
            case SELECTION_LOCALE:
                // Falls back to the JVM default locale when no server locale is set.
                return renderer.serverLocale == null ? Locale.getDefault() : renderer.serverLocale;
            default:
                // Unknown types, including CURRENT_USER_ID, produce a text message instead of an
                // exception.
                return "Unknown SpecialField: " + operation;
        }
    }
}
