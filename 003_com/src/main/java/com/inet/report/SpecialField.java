package com.inet.report;

import java.io.PrintWriter;

/**
 * A field defined by Crystal Reports or dynamically calculated
 * from a Crystal Reports report document and not by the user.
 */
public class SpecialField extends Field {

    /**
     * Print Date
     */
    public final static int PRINT_DATE = 0;

    /**
     * Print Time
     */
    public final static int PRINT_TIME = 1;

    /**
     * Modification Date
     */
    public final static int MODIFICATION_DATE = 2;

    /**
     * Modification Time
     */
    public final static int MODIFICATION_TIME = 3;

    /**
     * Data Date
     */
    public final static int DATA_DATE = 4;

    /**
     * Data Time
     */
    public final static int DATA_TIME = 5;

    /**
     * Record Number
     */
    public final static int RECORD_NUMBER = 6;

    /**
     * Page Number
     */
    public final static int PAGE_NUMBER = 7;

    /**
     * Group Number
     */
    public final static int GROUP_NUMBER = 8;

    /**
     * Total Page Count
     */
    public final static int TOTAL_PAGE_COUNT = 9;

    /**
     * Report Title
     */
    public final static int REPORT_TITLE = 10;

    /**
     * Report Comments
     */
    public final static int REPORT_COMMENTS = 11;

    /**
     * Record Selection Formula
     */
    public final static int RECORD_SELECTION_FORMULA = 12;

    /**
     * Group Selection Formula
     */
    public final static int GROUP_SELECTION_FORMULA = 13;

    /**
     * Report File
     */
    public final static int REPORT_FILE = 14;

    /**
     * Report Author
     */
    public final static int REPORT_AUTHOR = 15;

    /**
     * Creation Date
     */
    public final static int CREATION_DATE = 16;

    /**
     * Page N of M
     */
    public final static int PAGE_N_OF_M = 17;

    /**
     * Record Count
     */
    public final static int RECORD_COUNT = 18;

    /**
     * Horizontal Page Number
     */
    public final static int HORIZONTAL_PAGE_NUMBER = 19;

    /**
     * Current User Name
     */
    public final static int CURRENT_USER_NAME = 20;

    /**
     * Current User ID
     */
    public final static int CURRENT_USER_ID = 21;

    /**
     * Current UserTime Zone
     */
    public final static int CURRENT_USER_TIME_ZONE = 22;

    /**
     * Time Zone of the Print
     */
    public final static int PRINT_TIME_ZONE = 23;

    /**
     * Time Zone of the Data Source
     */
    public final static int DATA_TIME_ZONE = 24;

    /**
     * Content Locale of the Report
     */
    public final static int CONTENT_LOCALE = 25;

    /**
     * Selection Locale of the Report
     */
    public final static int SELECTION_LOCALE = 26;

    /**
     * Holds one of the int constants of this class (0 to 26); it is not range-checked when set.
     */
    int specialType;

    /**
     * Creates a new, empty special field.
     * @param report the report to which this special field belongs.
     */
    SpecialField(ReportRenderer report) {
        super();
        // Field type code for special fields, set before the report reference.
        type = 10;
        this.report = report;
    }

    /**
     * Sets the name of the field. This method is only to implement
     * our field framework and throws an Exception because Special fields
     * do not have a name.
     * @param name
     */
    @Override
    public void setName(String name) {
        // The name of a special field comes from its special type (see getName), so it cannot be
        // set directly.
        throw new IllegalStateException("A special field does not have a name.");
    }

    /**
     * This enumeration contains all possible operation kinds of a SpecialField.
     * Details of the possible kinds of operations are described in the enum constants.
     */
    public enum OperationKind {
        /**
         * Enum constants mirror the int constants above; both PageNOfM and PageNofM carry id 17,
         * so an id does not pick out a single constant.
         */
        PrintDate(0), // Print Date
        PrintTime(1), // Print Time
        ModificationDate(2), // Modification Date
        ModificationTime(3), // Modification Time
        DataDate(4), // Data Date
        DataTime(5), // Data Time
        RecordNumber(6), // Record Number
        PageNumber(7), // Page Number
        GroupNumber(8), // Group Number
        TotalPageCount(9), // Total Page Count
        ReportTitle(10), // Report Title
        ReportComments(11), // Report Comments
        RecordSelection(12), // Record Selection
        GroupSelection(13), // Group Selection
        FileName(14), // Filename
        FileAuthor(15), // File Author
        FileCreationDate(16), // File Creation Date
        PageNOfM(17), // Page N Of M
        PageNofM(17), // Page Nof M (typo)
        RecordCount(18), // Record Count
        HorizontalPageNumber(19), // Horizontal Page Number
        CurrentUserName(20), // Current User Name
        CurrentUserTimeZone(22), // Current User Time Zone
        PrintTimeZone(23), // Print Time Zone
        DataTimeZone(24), // Data Time Zone
        ContentLocale(25), // Content Locale
        SelectionLocale(26); // Selection Locale

        private int id;

        OperationKind(int id) {
            this.id = id;
        }

        int getID() {
            return id;
        }
    }

    /**
     * Set the special type
     * @param value is type
     */
    public void setSpecialType(int value) {
        specialType = value;
    }

    /**
     * Returns the special type of this field.
     * @return The special type
     */
    public int getSpecialType() {
        return specialType;
    }

    /*
    * (non-Javadoc)
    * @see com.inet.report.Field#getSubFields(int)
    */
    @Override
    Field[] getSubFields(int len) {
        // Returns an array of length len whose entries are all null; the caller fills it.
        return new SpecialField[len];
    }

    @Override
    protected void writeBody(PrintWriter out, int intend) {
        StringBuffer sb = new StringBuffer();
        // Writes the special type as its plain integer, e.g. PAGE_NUMBER as "7".
        XmlWriter.appendValueElement(sb, intend, "Operation", XmlWriter.intToString(specialType));
        // Prints only if appendValueElement actually appended something.
        if (sb.length() > 0) {
            out.print(sb);
        }
    }

    /* (non-Javadoc)
     * @see com.inet.report.Field#applyAttribute(int, java.lang.String, com.inet.report.AttributeContext)
     */
    @Override
    final void applyAttribute(int code, String value, AttributeContext ac) {
        switch (code) {
        // Attribute code 176 carries the special type; a non-numeric value throws
        // NumberFormatException.
        case 176: // special type
            specialType = Integer.parseInt(value);
            break;
        default:
            super.applyAttribute(code, value, ac);
        }
    }

    /* (non-Javadoc)
     * @see com.inet.report.Field#getRefName()
     */
    @Override
    public String getRefName() {
        // Example: a page number field yields "Specialfield:7".
        return "Specialfield:" + specialType;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object object) {
        // Equal only when the Field state and the special type both match.
        if (object instanceof SpecialField && super.equals(object) && specialType == ((SpecialField)object).specialType) {
            return true;
        }
        return false;
    }

    @Override
    public String getName() {
        // The name is derived from the special type, which is why setName refuses to change it.
        return getOperationName();
    }

    //get a human readable operation name.
    public String getOperationName() {
        // Values without a case, such as 21 (CURRENT_USER_ID) or anything outside 0 to 26, fall
        // through to the default and yield an empty string.
        switch (specialType) {
        case SpecialField.PRINT_DATE:
            return "PrintDate";
        case SpecialField.PRINT_TIME:
            return "PrintTime";
        case SpecialField.MODIFICATION_DATE:
            return "ModificationDate";
        case SpecialField.MODIFICATION_TIME:
            return "ModificationTime";
        case SpecialField.DATA_DATE:
            return "DataDate";
        case SpecialField.DATA_TIME:
            return "DataTime";
        case SpecialField.RECORD_NUMBER:
            return "RecordNumber";
        case SpecialField.PAGE_NUMBER:
            return "PageNumber";
        case SpecialField.GROUP_NUMBER:
            return "GroupNumber";
        case SpecialField.TOTAL_PAGE_COUNT:
            return "TotalPageCount";
        case SpecialField.REPORT_TITLE:
            return "ReportTitle";
        case SpecialField.REPORT_COMMENTS:
            return "ReportComments";
        case SpecialField.RECORD_SELECTION_FORMULA:
            return "RecordSelection";
        case SpecialField.GROUP_SELECTION_FORMULA:
            return "GroupSelection";
        case SpecialField.REPORT_FILE:
            return "Filename";
        case SpecialField.REPORT_AUTHOR:
            return "FileAuthor";
        case SpecialField.CREATION_DATE:
            return "FileCreationDate";
        case SpecialField.PAGE_N_OF_M:
            return "PageNOfM";
        case SpecialField.RECORD_COUNT:
            return "RecordCount";
        case SpecialField.HORIZONTAL_PAGE_NUMBER:
            return "HorizontalPageNumber";
        case SpecialField.CURRENT_USER_NAME:
            return "CurrentUserName";
        case SpecialField.CURRENT_USER_TIME_ZONE:
            return "CurrentUserTimeZone";
        case SpecialField.PRINT_TIME_ZONE:
            return "PrintTimeZone";
        case SpecialField.DATA_TIME_ZONE:
            return "DataTimeZone";
        case SpecialField.CONTENT_LOCALE:
            return "ContentLocale";
        case SpecialField.SELECTION_LOCALE:
            return "SelectionLocale";
        default:
            return "";
        }
    }
}
