package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.authentication.WebUserInfo;
import com.inet.authentication.base.WebUserInfoFactory;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;

import java.io.PrintWriter;
import java.sql.Date;
import java.sql.Time;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A class which reflects the special field. Special fields can be added to
 * <code>Report</code> files as field objects. There are
 * <code>Special Fields</code> that do not get their values from the database
 * or another source, but contain important information about the report, e.g.
 * title, date (modification date, date printed) time, page etc.
 * 
 * @see Report
 * @inet.api
 */
@PublicApi
public class SpecialField extends Field {

    /**
     * Gets the date the runtime engine read the Report document.
     * 
     * @inet.api
     */
    public static final int PRINT_DATE = 0;
    /**
     * Gets the time at which the runtime engine read the report document.
     * 
     * @inet.api
     */
    public static final int PRINT_TIME = 1;
    /**
     * Gets the most recent date the report was modified (or saved) before it
     * was printed.
     * 
     * @inet.api
     */
    public static final int MODIFICATION_DATE = 2;
    /**
     * Gets the most recent time the report was modified (or saved) before it
     * was printed.
     * 
     * @inet.api
     */
    public static final int MODIFICATION_TIME = 3;
    /**
     * Gets the date the data were selected.
     * 
     * @inet.api
     */
    public static final int DATA_DATE = 4;
    /**
     * Gets the time the data were selected.
     * 
     * @inet.api
     */
    public static final int DATA_TIME = 5;
    /**
     * Gets the number of the current Record.
     * 
     * @inet.api
     */
    public final static int RECORD_NUMBER = 6;
    /**
     * Gets the number of the page being printed.
     * 
     * @inet.api
     */
    public final static int PAGE_NUMBER = 7;
    /**
     * Gets the number of the group being printed.
     * 
     * @inet.api
     */
    public final static int GROUP_NUMBER = 8;

    /**
     * Gets the total number of pages in the report.
     * 
     * @inet.api
     */
    public final static int TOTAL_PAGE_COUNT = 9;
    /**
     * Gets the report's title from the summary info.
     * 
     * @inet.api
     */
    public final static int REPORT_TITLE = 10;
    /**
     * Gets the report's comments from the summary info.
     * 
     * @inet.api
     */
    public final static int REPORT_COMMENTS = 11;
    /**
     * Gets the current record selection formula. If no record selection formula
     * has been defined, returns null.
     * 
     * @inet.api
     */
    public final static int RECORD_SELECTION_FORMULA = 12;
    /**
     * Gets the current group selection formula. If no group selection formula
     * has been defined, returns null.
     * 
     * @inet.api
     */
    public final static int GROUP_SELECTION_FORMULA = 13;
    /**
     * Gets the name of the file where this report is stored. It is NOT the report title.
     * 
     * @inet.api
     */
    public final static int REPORT_FILE = 14;
    /**
     * Gets the name of the report's creator from the summary info.
     * 
     * @inet.api
     */
    public final static int REPORT_AUTHOR = 15;
    /**
     * Gets the date the report was created.
     * 
     * @inet.api
     */
    public final static int CREATION_DATE = 16;
    /**
     * Gets the string with the current page of the total pages e.g Page 1 of 17
     *
     * @inet.api
     */
    public final static int PAGE_N_OF_M = 17;

    /**
     * Gets the number of processed records.
     * 
     * @inet.api
     */
    public final static int RECORD_COUNT = 18;

    /**
     * The current horizontal page number.
     * 
     * @inet.api
     */
    public final static int HORIZONTAL_PAGE_NUMBER = 19;

    /**
     * The name of the current logged on user
     * 
     * @inet.api
     */
    public final static int CURRENT_USER_NAME = 20;

    /**
     * The user ID of the current logged on user
     * 
     * @inet.api
     */
    public final static int CURRENT_USER_ID = 21;

    /**
     * Time Zone of the client that request the report from the server.
     * 
     * @inet.api
     */
    public final static int CURRENT_USER_TIME_ZONE = 22;

    /**
     * Time Zone of the server on which the report is printed.
     * 
     * @inet.api
     */
    public final static int PRINT_TIME_ZONE = 23;

    /**
     * Time Zone of the source where the data was loaded.
     * 
     * @inet.api
     */
    public final static int DATA_TIME_ZONE = 24;

    /**
     * Locale used to create the Content of the report.
     *
     * @inet.api
     */
    public final static int CONTENT_LOCALE = 25;

    /**
     * Locale used to show e.g. percent or error dialogs to the user.
     *
     * @inet.api
     */
    public final static int SELECTION_LOCALE = 26;

    /**
     * <code>PRINT_DATE</code>, <code>PRINT_TIME</code>, <code> MODIFICATION_DATE</code>, <code> MODIFICATION_TIME</code>, <code>DATA_DATE</code>, <code>DATA_TIME</code>,
     * <code>RECORD_NUMBER</code>, <code>PAGE_NUMBER</code>, <code>GROUP_NUMBER</code>,
     * <code>TOTAL_PAGE_COUNT</code>, <code> REPORT_TITLE</code>, <code>REPORT_COMMENTS</code>, <code> RECORD_SELECTION_FORMULA</code>, <code> GROUP_SELECTION_FORMULA</code>, <code>REPORT_FILE</code>
     * <code> REPORT_AUTHOR</code> or <code>CREATION_DATE</code>.
     */
    int specialType;

    /**
     * Creates a special field for the given renderer.
     * 
     * @param renderer The renderer to which this object belongs.
     */
    SpecialField( ReportRenderer renderer ) {
        this.type = 10;
        this.renderer = renderer;
    }

    /**
     * A special field has no name, so this always throws.
     * 
     * @param newName The new name of the field.
     * @throws IllegalStateException always
     */
    @Override
    public void setName( String newName ) {
        // Special fields are identified by their type alone; the name comes from getOperationName.
        throw new IllegalStateException( "A special field does not have a name." );
    }

    /**
     * This function is used to be able to show the name of the operation to the
     * user. It is not localized, and so is in English.
     * 
     * @return the operation name
     */
    public String getOperationName() {
        switch ( specialType ) {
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
            // Types without a case here, such as CURRENT_USER_ID, get an empty name, and getName
            // returns that.
            default:
                return "";
        }
    }

    /**
     * Enumeration of the special field kinds with their special type IDs.
     *
     */
    public static enum SpecialFieldKind {
        PrintDate( PRINT_DATE ),
        PrintTime( PRINT_TIME ),
        ModificationDate( MODIFICATION_DATE ),
        ModificationTime( MODIFICATION_TIME ),
        DataDate( DATA_DATE ),
        DataTime( DATA_TIME ),
        RecordNumber( RECORD_NUMBER ),
        PageNumber( PAGE_NUMBER ),
        GroupNumber( GROUP_NUMBER ),
        TotalPageCount( TOTAL_PAGE_COUNT ),
        ReportTitle( REPORT_TITLE ),
        ReportComments( REPORT_COMMENTS ),
        RecordSelection( RECORD_SELECTION_FORMULA ),
        GroupSelection( GROUP_SELECTION_FORMULA ),
        FileName( REPORT_FILE ),
        FileAuthor( REPORT_AUTHOR ),
        FileCreationDate( CREATION_DATE ),
        PageNOfM( PAGE_N_OF_M ),
        /**
         * Both spellings map to PAGE_N_OF_M so either name resolves; a lookup by id finds PageNOfM
         * first.
         */
        PageNofM( PAGE_N_OF_M ),
        RecordCount( RECORD_COUNT ),
        HorizontalPageNumber( HORIZONTAL_PAGE_NUMBER ),
        CurrentUserName( CURRENT_USER_NAME ),
        CurrentUserTimeZone( CURRENT_USER_TIME_ZONE ),
        PrintTimeZone( PRINT_TIME_ZONE ),
        DataTimeZone( DATA_TIME_ZONE ),
        ContentLocale( CONTENT_LOCALE ),
        SelectionLocale( SELECTION_LOCALE );

        private int id;

        SpecialFieldKind( int id ) {
            this.id = id;
        }

        int getID() {
            return id;
        }
    }

    /**
     * Sets the special type of this object to the special field (e.g.
     * <code>PRINT_DATE</code>). The function is only used internally. Do not
     * externally change this (unless you know what you are doing) or you'll
     * create a big mess!
     * 
     * @param r_specialType One of <code>PRINT_DATE</code>,
     * <code>PRINT_TIME</code>, etc.
     */
    public void setSpecialType( int r_specialType ) {
        // The value is not checked; an unknown type gives an empty name and an "Unknown
        // SpecialField" value.
        this.specialType = r_specialType;
    }

    /**
     * Gets the special type of a Special Field. It must be one of the special
     * type constants of this class, e.g.:<br>
     * 
     * PRINT_DATE <br>
     * PRINT_TIME<br>
     * MODIFICATION_DATE<br>
     * MODIFICATION_TIME<br>
     * DATA_DATE<br>
     * DATA_TIME<br>
     * RECORD_NUMBER<br>
     * GROUP_NUMBER PAGE_NUMBER<br>
     * REPORT_TITLE<br>
     * REPORT_COMMENTS<br>
     * RECORD_SELECTION_FORMULA<br>
     * GROUP_SELECTION_FORMULA<br>
     * REPORT_FILE<br>
     * REPORT_AUTHOR<br>
     * CREATION_DATE
     * 
     * @return A special ID.
     */
    public int getSpecialType() {
        return specialType;
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unused")
    Field[] getSubFields( int count ) {
        return new SpecialField[count];
    }

    /** {@inheritDoc} */
    @Override
    protected void writeContent( PrintWriter out, int level ) {
        StringBuilder xml = new StringBuilder();
        // <Operation>
        XmlUtils.appendValueElement( xml, level, "Operation", XmlUtils.toIntString( specialType ) );

        if ( xml.length() > 0 ) {
            out.print( xml );
        }
    }

    /** {@inheritDoc} */
    @SuppressWarnings("fallthrough")
    @Override
    final void setAttribute( int id, String value, ParserState state ) {
        switch ( id ) {
            case 176:
                // Stored as parsed, without checking it against the type constants.
                specialType = Integer.parseInt( value );
                break;
            default:
                super.setAttribute( id, value, state );
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRefName() {
        // The reference name is built from the type number. Example: PAGE_NUMBER gives
        // "Specialfield:7".
        return "Specialfield:" + specialType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object object ) {
        // Two special fields are equal only if the type matches as well.
        return ( object instanceof SpecialField && super.equals( object )
            && specialType == ( (SpecialField)object ).specialType );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // The name is derived from the special type, which is why setName cannot change it.
        return getOperationName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object getValue() throws ReportException {
        // Fetched once up front, although only the record and group cases use it.
        RecordSet rs = renderer.getReportData();
        switch ( specialType ) {
            case PRINT_DATE:
            // Print and data date both come from the same report date, so they always show the
            // same value; the time cases below do the same.
            case DATA_DATE:
                return new Date( renderer.getReportDate().getTime() );

            case PRINT_TIME:
            case DATA_TIME:
                return new Time( renderer.getReportDate().getTime() );

            case MODIFICATION_DATE:
                return new Date( renderer.getSummaryInfo().getLastSaved().getTime() );

            case MODIFICATION_TIME:
                return new Time( renderer.getSummaryInfo().getLastSaved().getTime() );

            case RECORD_NUMBER:
                return Integer.valueOf( rs.getCurrentRowIndex() );

            case GROUP_NUMBER:
                return Integer.valueOf( rs.getGroupLevel() );

            case PAGE_NUMBER:
                return Integer.valueOf( renderer.pageWidth - renderer.pageHeight );

            case TOTAL_PAGE_COUNT:
                // Until the header is drawn the total is not returned; callers must handle
                // TotalPageCountException instead of a count.
                if ( !renderer.isHeaderDrawn() ) {
                    throw new TotalPageCountException( renderer );
                }
                return Integer.valueOf( renderer.getPageIndex() );

            case REPORT_TITLE:
                return renderer.getSummaryInfo().getReportTitle();

            case REPORT_COMMENTS:
                return renderer.getSummaryInfo().getComments();

            case RECORD_SELECTION_FORMULA:
                return renderer.getRecordSelectionFormula() != null ? renderer.getRecordSelectionFormula().getFormula() : null;

            case GROUP_SELECTION_FORMULA:
                return renderer.getGroupSelectionFormula() != null ? renderer.getGroupSelectionFormula().getFormula() : null;

            case REPORT_FILE:
                String protocol = renderer.baseUrl.getProtocol();
                // The file name depends on the URL protocol: "file" gives only the name without
                // the path, "repo" and "jndi" the decoded path, anything else the full URL text.
                switch ( protocol ) {
                    case "file": // return only the file name without the path
                        return IOFunctions.getFileName( renderer.baseUrl );
                    case "repo":
                    case "jndi":
                        return EncodingFunctions.decodeUrlPath( renderer.baseUrl.getPath() );
                    default:
                        return renderer.baseUrl.toString();
                }

            case REPORT_AUTHOR:
                return renderer.getSummaryInfo().getAuthor();

            case CREATION_DATE:
                return new Date( renderer.getSummaryInfo().getCreated().getTime() );

            case PAGE_N_OF_M:
                return renderer.getPageOfText();

            case RECORD_COUNT:
                return Integer.valueOf( rs.getRowCount() );

            case HORIZONTAL_PAGE_NUMBER:
                return Integer.valueOf( 1 ); // Eben nur eine Seite...
            case CURRENT_USER_NAME:
                final WebUserInfo userInfo = WebUserInfoFactory.getSessionWebUserInfo();
                // Without a session user this gives an empty string rather than null.
                return userInfo != null ? userInfo.getWebUserName() : "";

            case CURRENT_USER_TIME_ZONE:
                // The client time zone is never resolved here; this always yields an empty string.
                return "";
            case PRINT_TIME_ZONE:
            case DATA_TIME_ZONE:
                // The zone is the server's default, not the client's; daylight time is decided at
                // the report date and names use the client locale. Example: "CEST, Central
                // European Summer Time, Europe/Berlin".
                TimeZone tz = TimeZone.getDefault();
                boolean isDayLight = tz.inDaylightTime( renderer.getReportDate() );
                StringBuilder tzBuf = new StringBuilder( tz.getDisplayName( isDayLight, TimeZone.SHORT, renderer.clientLocale ) );
                tzBuf.append( ", " ).append( tz.getDisplayName( isDayLight, TimeZone.LONG, renderer.clientLocale ) );
                tzBuf.append( ", " ).append( tz.getID() );
                return tzBuf.toString();
            case CONTENT_LOCALE:
                return renderer.clientLocale;
            case SELECTION_LOCALE:
                // Falls back to the JVM default locale when the renderer has no locale set.
                return renderer.locale != null ? renderer.locale : Locale.getDefault();
            default:
                // Unlisted types, such as CURRENT_USER_ID, yield this text instead of throwing.
                // Example: type 21 gives "Unknown SpecialField: 21".
                return "Unknown SpecialField: " + specialType;
        }
    }
}
