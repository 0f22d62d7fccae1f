package com.inet.report;

import java.io.PrintWriter;

/**
 * <p>
 * This class handles one report field of the type SPECIAL. <br>
 * A special field is used to print information about the report, for example the page
 * number or the report title. It is very different from a field used to print content
 * information. For example, special fields don't have a name.
 * </p>
 * 
 * <p>
 * The kind of information a special field prints is set by its special type, which is
 * one of the constants of this class (see {@link #setSpecialType(int)}).
 * </p>
 */
public class SpecialField extends Field  {

  /**
   * This enum lists all available values of the SpecialField class.
   */
  public enum SpecialFieldNames {

    /**
     * The date when this report gets loaded into memory for evaluation.
     */
    PrintDate( 0 ),
    /**
     * The time when this report gets loaded into memory for evaluation.
     */
    PrintTime( 1 ),
    /**
     * The modification date of the datafiles.
     */
    ModificationDate( 2 ),
    /**
     * The modification time of the datafiles.
     */
    ModificationTime( 3 ),
    /**
     * The date of the data.
     */
    DataDate( 4 ),
    /**
     * The time of the data.
     */
    DataTime( 5 ),
    /**
     * A cumulative counter number when the report gets generated.
     */
    RecordNumber( 6 ),
    /**
     * The actual page number of the report.
     */
    PageNumber( 7 ),
    /**
     * The current group number.
     */
    GroupNumber( 8 ),
    /**
     * The total page count of the report in current state.
     */
    TotalPageCount( 9 ),
    /**
     * The report title of a <code>Report</code>.
     */
    ReportTitle( 10 ),
    /**
     * The report comments of a <code>Report</code>.
     */
    ReportComments( 11 ),
    /**
     * The expression used to select records.
     */
    RecordSelection( 12 ),
    /**
     * The expression used to select groups.
     */
    GroupSelection( 13 ),
    /**
     * Name of report file.
     */
    FileName( 14 ),
    /**
     * The report author string stored in the properties.
     */
    FileAuthor( 15 ),
    /**
     * The creation date of the report file.
     */
    FileCreationDate( 16 ),
    /**
     * The page number together with the total page count ("Page N of M").
     */
    PageNOfM(
        17 ),
    /**
     * The page number together with the total page count ("Page N of M").
     */
    PageNofM( 17 ),
    /**
     * A cumulative counter for all details sections of the report.
     */
    RecordCount( 18 ),
    /**
     * The page number of the current horizontal page.
     */
    HorizontalPageNumber( 19 ),
    /**
     * The full user name of the current user.
     */
    CurrentUserName( 20 ),
    /**
     * The current time zone, typically the users time zone.
     */
    CurrentUserTimeZone( 22 ),

    /**
     * The current time zone from the report.
     */
    PrintTimeZone( 23 ),

    /**
     * The time zone of the data from the report.
     */
    DataTimeZone( 24 ),

    /**
     * The locale of the report.
     */
    ContentLocale( 25 ),

    /**
     * The locale used for language dependent messages.
     */
    SelectionLocale( 26 );

    /**
     * Must equal the matching int constant of SpecialField, for example PageNumber 7 ==
     * PAGE_NUMBER. PageNOfM and PageNofM share code 17, so a lookup from code to constant is not
     * unique. No constant carries code 21 (CURRENT_USER_ID).
     */
    private int code;

    SpecialFieldNames( int type ) {
      code = type;
    }

    int getCode() {
      return code;
    }
  }

  /**
   * The date when this report gets loaded into memory for evaluation.
   */
  public final static int PRINT_DATE = 0;

  /**
   * The time when this report gets loaded into memory for evaluation.
   */
  public final static int PRINT_TIME = 1;

  /**
   * The modification date of the datafiles.
   */
  public final static int MODIFICATION_DATE = 2;

  /**
   * The modification time of the datafiles.
   */
  public final static int MODIFICATION_TIME = 3;

  /**
   * The date of the data.
   */
  public final static int DATA_DATE = 4;

  /**
   * The time of the data.
   */
  public final static int DATA_TIME = 5;

  /**
   * A cumulative counter number when the report gets generated.
   */
  public final static int RECORD_NUMBER = 6;

  /**
   * The actual page number of the report.
   */
  public final static int PAGE_NUMBER = 7;

  /**
   * The current group number.
   */
  public final static int GROUP_NUMBER = 8;

  /**
   * The total page count of the report in current state.
   */
  public final static int TOTAL_PAGE_COUNT = 9;

  /**
   * The report title of a <code>Report</code>.
   */
  public final static int REPORT_TITLE = 10;

  /**
   * The report comments of a <code>Report</code>.
   */
  public final static int REPORT_COMMENTS = 11;

  /**
   * The expression used to select records.
   */
  public final static int RECORD_SELECTION_FORMULA = 12;

  /**
   * The expression used to select groups.
   */
  public final static int GROUP_SELECTION_FORMULA = 13;

  /**
   * Name of report file.
   */
  public final static int REPORT_FILE = 14;

  /**
   * The report author string stored in the properties.
   */
  public final static int REPORT_AUTHOR = 15;

  /**
   * The creation date of the report file.
   */
  public final static int CREATION_DATE = 16;

  /**
   * The page number together with the total page count ("Page N of M").
   */
  public final static int PAGE_N_OF_M = 17;

  /**
   * A cumulative counter for all details sections of the report.
   */
  public final static int RECORD_COUNT = 18;

  /**
   * The page number of the current horizontal page.
   */
  public final static int HORIZONTAL_PAGE_NUMBER = 19;

  /**
   * The full user name of the current user.
   */
  public final static int CURRENT_USER_NAME = 20;

  /**
   * The id of the current user.
   */
  public final static int CURRENT_USER_ID = 21;

  /**
   * The current time zone, typically the users time zone.
   */
  public final static int CURRENT_USER_TIME_ZONE = 22;

  /**
   * The current time zone from the report.
   */
  public final static int PRINT_TIME_ZONE = 23;

  /**
   * The time zone of the data from the report.
   */
  public final static int DATA_TIME_ZONE = 24;

  /**
   * The locale of the report.
   */
  public final static int CONTENT_LOCALE = 25;

  /**
   * The locale used for language dependent messages.
   */
  public final static int SELECTION_LOCALE = 26;

  /**
   * Holds one of the int constants above. Nothing range checks it, so setSpecialType and parsed
   * XML can store any int. It defaults to 0, which is PRINT_DATE.
   */
  int specialType;

  /**
   * Creates a special field.
   * 
   * @param report the parent report
   */
  SpecialField( Report report ) {
    // The field type code 10 marks this field as SPECIAL. The report is kept because setName needs
    // its engine to build the exception.
    type = 10; // field type of special fields
    this.report = report;
  }

  /**
   * A special field can not have a name. It throws a <code>ReportException</code>
   * when called.
   */
  @Override
  public void setName( String name ) throws ReportException {
    // Always throws, whatever the argument, so a special field never gets a name.
    throw EngineReportExceptionFactory.createReportException( report.getEngine(), "A special field does not have a name." );
  }

  /**
   * Returns a representation name for the different special field types.
   * 
   * @return the operation name of the special type, or an empty string if the type has
   *         no operation name.
   */
  public String getOperationName() {
    // Starts empty, so CURRENT_USER_ID (21) and any unknown type fall through to the empty default
    // and return an empty string.
    String operation = "";
    switch( specialType ) {
      case PRINT_DATE: {
        operation = "PrintDate";
        break;
      }
      case PRINT_TIME: {
        operation = "PrintTime";
        break;
      }
      case MODIFICATION_DATE: {
        operation = "ModificationDate";
        break;
      }
      case MODIFICATION_TIME: {
        operation = "ModificationTime";
        break;
      }
      case DATA_DATE: {
        operation = "DataDate";
        break;
      }
      case DATA_TIME: {
        operation = "DataTime";
        break;
      }
      case RECORD_NUMBER: {
        operation = "RecordNumber";
        break;
      }
      case PAGE_NUMBER: {
        operation = "PageNumber";
        break;
      }
      case GROUP_NUMBER: {
        operation = "GroupNumber";
        break;
      }
      case TOTAL_PAGE_COUNT: {
        operation = "TotalPageCount";
        break;
      }
      case REPORT_TITLE: {
        operation = "ReportTitle";
        break;
      }
      case REPORT_COMMENTS: {
        operation = "ReportComments";
        break;
      }
      case RECORD_SELECTION_FORMULA: {
        operation = "RecordSelection";
        break;
      }
      case GROUP_SELECTION_FORMULA: {
        operation = "GroupSelection";
        break;
      }
      case REPORT_FILE: {
        // Spelled with a lowercase n, unlike the enum constant FileName.
        operation = "Filename";
        break;
      }
      case REPORT_AUTHOR: {
        operation = "FileAuthor";
        break;
      }
      case CREATION_DATE: {
        operation = "FileCreationDate";
        break;
      }
      case PAGE_N_OF_M: {
        // Both enum spellings PageNOfM and PageNofM map to this one code, 17.
        operation = "PageNOfM";
        break;
      }
      case RECORD_COUNT: {
        operation = "RecordCount";
        break;
      }
      case HORIZONTAL_PAGE_NUMBER: {
        operation = "HorizontalPageNumber";
        break;
      }
      case CURRENT_USER_NAME: {
        operation = "CurrentUserName";
        break;
      }
      case CURRENT_USER_TIME_ZONE:
        operation = "CurrentUserTimeZone";
        break;
      case PRINT_TIME_ZONE:
        operation = "PrintTimeZone";
        break;
      case DATA_TIME_ZONE:
        operation = "DataTimeZone";
        break;
      case CONTENT_LOCALE:
        operation = "ContentLocale";
        break;
      case SELECTION_LOCALE:
        operation = "SelectionLocale";
        break;
      default:
    }
    return operation;
  }

  /**
   * The type for the special field. The different types are described in this class.
   * 
   * @param specialType The <code>specialType</code> to set.
   */
  public void setSpecialType( int specialType ) {
    // The value is stored without validation. An int outside the constants only shows up as an
    // empty getOperationName().
    this.specialType = specialType;
  }

  /**
   * The type for the special field. The different types are described in this class.
   * 
   * @return Returns the <code>specialType</code>.
   */
  public int getSpecialType() {
    return specialType;
  }

  /**
   * Creates an empty array of this field type.
   * @param k is the size of the array.
   */
  @Override
  Field[] getSubFields(int k) {
    // Returns a typed SpecialField array, so callers can store only special fields in it. A size
    // of 0 is allowed.
    return new SpecialField[k];
  }

  /**
   * Write the attributes part. A field attribute is represented as an
   * <code>Attribute</code> element with a <i>name</i> and a <i>value</i> attribute.
   * 
   * @param writer the writer for the xml output.
   * @param level the indention level of this entry
   */
  @Override
  protected void writeChildren( PrintWriter writer, int level ) {
    StringBuffer buffer = new StringBuffer();
    // The type is written under the "operation" attribute. applyAttribute reads it back under
    // attribute code 176.
    XmlWriter.writeAttributeElement( buffer, level, "operation", XmlWriter
        .intToString( specialType ) );
    // Prints only if the writer produced something.
    if( buffer.length() > 0 ) {
      writer.print( buffer );
    }
  }

  /**
   * Writes the special type as an <code>Operation</code> value element.
   */
  @Override
  protected void writeContent(PrintWriter writer, int indent) {
    StringBuffer xml = new StringBuffer();
    // This is the element form of the same value that writeChildren writes as the "operation"
    // attribute.
    XmlWriter.writeValueElement(xml, indent, "Operation", XmlWriter.intToString(specialType));
    if (xml.length() > 0) {
      writer.print(xml);
    }
  }

  /**
   * Reset the value of an attribute.
   * 
   * @param attributeName The code of the attribute to set
   * @param attributeValue The value string
   * @param context the context with the central part of the information to evaluate
   *            the attributes
   */
  @Override
  final void applyAttribute( int attributeName, String attributeValue,
      ParseContext context ) {
    switch( attributeName ) {
      case 176: { // operation
        // A non-numeric value throws NumberFormatException. Any number is accepted without a range
        // check.
        specialType = Integer.parseInt( attributeValue );
        break;
      }
      default: {
        // attributes common to all fields
        super.applyAttribute( attributeName, attributeValue, context );
      }
    }
  }

  /**
   * Return a string describing this field to link to this field directly.<br>
   * For a <code>SpecialField</code> this is the specialfield type incorporated in
   * this refering string, e.g. "Specialfield:1".
   * 
   * @return The refering String for this field.
   */
  @Override
  public String getRefName() {
    // For example, a page number field (type 7) yields "Specialfield:7".
    return "Specialfield:" + specialType;
  }

  /**
   * Return true if the field and this field are equal.
   * 
   * @param obj Object which is compared to this field.
   * @return true if the object is equal to this field
   */
  @Override
  public boolean equals( Object obj ) {
    // Equality needs a SpecialField, equal base field state and the same special type. Two special
    // fields of different types are never equal.
    if( obj instanceof SpecialField && super.equals( obj )
        && specialType == ( (SpecialField)obj ).specialType ) {
      return true;
    }
    return false;
  }
}
