package com.inet.report;

import java.io.PrintWriter;

/**
 * Report field whose value is selected by the numeric code in specialType rather than by a name.
 * The valid codes are the constants 0 to 25 below.
 */
public class SpecialField extends Field {

    int specialType;

    public static final int PRINT_DATE = 0;

    public static final int PRINT_TIME = 1;

    public static final int MODIFICATION_DATE = 2;

    public static final int MODIFICATION_TIME = 3;

    public static final int DATA_DATE = 4;

    public static final int DATA_TIME = 5;

    public static final int RECORD_NUMBER = 6;

    public static final int PAGE_NUMBER = 7;

    public static final int GROUP_NUMBER = 8;

    public static final int TOTAL_PAGE_COUNT = 9;

    public static final int REPORT_TITLE = 10;

    public static final int REPORT_COMMENTS = 11;

    public static final int RECORD_SELECTION_FORMULA = 12;

    public static final int GROUP_SELECTION_FORMULA = 13;

    public static final int REPORT_FILE = 14;

    public static final int REPORT_AUTHOR = 15;

    public static final int CREATION_DATE = 16;

    public static final int PAGE_N_OF_M = 17;

    public static final int RECORD_COUNT = 18;

    public static final int HORIZONTAL_PAGE_NUMBER = 19;

    public static final int CURRENT_USER_NAME = 20;

    public static final int CURRENT_USER_ID = 21;

    public static final int CURRENT_USER_TIME_ZONE = 22;

    public static final int PRINT_TIME_ZONE = 23;

    public static final int DATA_TIME_ZONE = 24;

    public static final int CONTENT_LOCALE = 25;

    SpecialField(final ReportContext report) {
        super();
        // Every special field gets the same field type code. The particular kind of special field
        // is kept separately in specialType.
        this.type = 10;
        this.report = report;
    }

    /**
     * Sets the name of this special field. Generates always an exception.
     * 
     * @param name a string object.
     * @throws ReportException always
     */
    public void setName(final String name) throws ReportException {
        // A special field has no name of its own, so this always throws. Its identity comes from
        // getOperationName() and getRefName().
        throw ReportExceptionFactory.createReportException(this.report.getEngine(),
            "A special field does not have a name.");
    }

    /**
     * Get the internal name of the special field.
     * 
     * @return the internal name of the special field.
     */
    public String getOperationName() {
        // The internal names do not always match the constant names; for example, CREATION_DATE
        // maps to "FileCreationDate" and REPORT_FILE maps to "Filename". A code outside 0 to 25
        // yields an empty string.
        switch (this.specialType) {
            case PAGE_NUMBER:
                return "PageNumber";
            case DATA_DATE:
                return "DataDate";
            case DATA_TIME:
                return "DataTime";
            case CREATION_DATE:
                return "FileCreationDate";
            case MODIFICATION_DATE:
                return "ModificationDate";
            case MODIFICATION_TIME:
                return "ModificationTime";
            case PRINT_DATE:
                return "PrintDate";
            case PRINT_TIME:
                return "PrintTime";
            case RECORD_NUMBER:
                return "RecordNumber";
            case GROUP_NUMBER:
                return "GroupNumber";
            case RECORD_SELECTION_FORMULA:
                return "RecordSelection";
            case GROUP_SELECTION_FORMULA:
                return "GroupSelection";
            case TOTAL_PAGE_COUNT:
                return "TotalPageCount";
            case REPORT_FILE:
                return "Filename";
            case REPORT_AUTHOR:
                return "FileAuthor";
            case REPORT_COMMENTS:
                return "ReportComments";
            case REPORT_TITLE:
                return "ReportTitle";
            case PAGE_N_OF_M:
                return "PageNOfM";
            case RECORD_COUNT:
                return "RecordCount";
            case HORIZONTAL_PAGE_NUMBER:
                return "HorizontalPageNumber";
            case CURRENT_USER_NAME:
                return "CurrentUserName";
            case CURRENT_USER_ID:
                return "CurrentUserID";
            case CURRENT_USER_TIME_ZONE:
                return "CurrentUserTimeZone";
            case PRINT_TIME_ZONE:
                return "PrintTimeZone";
            case DATA_TIME_ZONE:
                return "DataTimeZone";
            case CONTENT_LOCALE:
                return "ContentLocale";
            default:
                return "";
        }
    }

    /**
     * Set the type of the special field.
     * 
     * @param specialType the interger value for the type (nummer) of the special field.
     */
    public void setSpecialType(int specialType) {
        // The value is not range-checked. A code outside the constants stays stored and later
        // produces an empty operation name.
        this.specialType = specialType;
    }

    /**
     * @return the interger value for the type (nummer) of the special field.
     */
    public int getSpecialType() {
        return specialType;
    }

    final Field[] getChildFields(final int count) {
        // The array is typed as SpecialField[], so storing any other Field subtype in it throws
        // ArrayStoreException.
        return new SpecialField[count];
    }

    protected final void writeBody(final PrintWriter pw, final int indent) {
        final StringBuffer output = new StringBuffer();
        // Writes specialType as the "operation" attribute.
        XmlUtil.appendAttributeElement(output, indent, "operation", XmlUtil.intToString(specialType));
        if (output.length() > 0)
            pw.print(output);
    }

    final void applyProperty(final int code, final String value, final ReportReader r) {
        switch (code) {
            case 176:
                // Throws NumberFormatException for a non-numeric value. All other property codes
                // are handled by Field.
                specialType = Integer.parseInt(value);
                break;
            default:
                super.applyProperty(code, value, r);
        }
    }

    public String getRefName() {
        // For example, PAGE_NUMBER (7) gives "Specialfield:7".
        return "Specialfield:" + specialType;
    }

    /**
     * Compares this special field to another object. Two special fields are equal if they are equal as fields and
     * have the same special type.
     * 
     * @param obj the reference object with which to compare.
     * @return <code>true</code> if this object is the same as the obj argument; <code>false</code> otherwise.
     */
    public boolean equals(final Object obj) {
        // The Field-level comparison must also pass, so two special fields with the same code but
        // different field state are not equal.
        if (obj instanceof SpecialField && super.equals(obj)) {
            SpecialField sfobj = (SpecialField)obj;
            if (specialType == sfobj.specialType) {
                return true;
            }
        }
        return false;
    }
}
