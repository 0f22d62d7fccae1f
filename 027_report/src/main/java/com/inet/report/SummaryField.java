package com.inet.report;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Random;

/**
 * This class provides everything needed for a Report SummaryField-Field to be
 * save and easily modified.
 * A SummaryField-Field is a field that can contain a value that is a summary of
 * other fields.
 * A SummaryField-Field is a <b>container</b> for this summarized value.
 */
public class SummaryField extends Field
    implements ReferenceHolder
{
//  Public Final Variables  ---------------------------------------------------
    public final static int SUM = 0;
    public final static int AVERAGE = 1;
    public final static int SAMPLE_VARIANCE = 2;
    public final static int SAMPLE_STANDARD_DEVIATION = 3;
    /*
     * Computes the maximum of n values
     */
    public final static int MAXIMUM = 4;
    /*
     * Computes the minimum of n values
     */
    public final static int MINIMUM = 5;


    /*
     * Counts the number of records.
     */
    public final static int COUNT = 6;

    public final static int POP_VARIANCE = 7;

    public final static int POP_STANDARD_DEVIATION = 8;

    public final static int DISTINCT_COUNT = 9;

    public final static int CORRELATION = 10;

    public final static int COVARIANCE = 11;

    public final static int WEIGHTED_AVERAGE = 12;

    public final static int MEDIAN = 13;
 /*
  * calculates a percentile
  */
    public final static int PERCENTILE = 14;
 /*
  * calculates the nth largest value
  */
    public final static int NTH_LARGEST = 15;
 /*
  * calculates the nth smallest value
  */
    public final static int NTH_SMALLEST = 16;
 /*
  * calculates the mode
  */
    public final static int MODE = 17;
 /*
  * calculates the nth most frequent value
  */
    public final static int NTH_MOST_FREQUENT = 18;

    public final static int PERCENTAGE = 19;

 /*
  * a field is of type Summary, but it does not summarize another field
  * use original type
  */

    public final static int NO_SUMMARY_OPERATION = 20;

//  Public Final Subtype Variables  -------------------------------------------
    public final static int SUMMARY_REPORT = 0;
    public final static int SUMMARY_CROSSTAB_ROW = 1;
    public final static int SUMMARY_CROSSTAB_COLUMN = 1;
    public final static int SUMMARY_CROSSTAB = 1;
    public final static int SUMMARY_CHART = 3;
//  Private Final Class Variables  --------------------------------------------
    private static final String[] resetTypeNames = { "RESET_NEVER",
            "RESET_ON_CHANGE_OF_FIELD",
            "RESET_ON_CHANGE_OF_GROUP",
            "RESET_USING_FORMULA" };

    private static String[] changeTypeNames = { "CHANGE_FOR_EACH_RECORD",
            "CHANGE_ON_CHANGE_OF_FIELD",
            "CHANGE_ON_CHANGE_OF_GROUP",
            "CHANGE_USING_FORMULA" };

    /**
     * Specifies when the SummaryField-Field is reseted: For all records.
     */
    public static final int FOR_ALL_RECORDS = 0;
    /**
     * Specifies when the SummaryField-Field is reseted: For each record.
     */
    public static final int FOR_EACH_RECORD = 1;
    /**
     * Specifies when the SummaryField-Field is reseted: On a change of a field.
     */
    public static final int ON_CHANGE_OF = 2;

//  Private Instance Variables  -----------------------------------------------
    // change type in the low byte, reset type in the high byte
    int typeFlags;
    // the n of the nth based summary operations
    int summaryNth;
    int summaryOperation;
    boolean executeOnDb;
    Object customValue;

    // use two references because we need two fields to get a correlation or a covariance
    Field field2nd;
    int extraIndex;
    int rawIndex;

    /**
     * We have to save the reference to the field that causes an update of this
     * field here. This is only nessasary, when a field should only be changed
     * if a user defined field has changed or at change of a specific group.
     */
    Field changeField;
    /**
     * We have to save the reference to the field that causes a reset of this
     * field here. This is only nessasary, when a field should only be reseted
     * when a user defined field has changed.
     */
    Field resetField;
    /**
     * This group is only used on the case that the user has "on change of group"
     * as a reset option.
     */
    Group resetGroup;
    /**
     * Determines whether percent value or original value should be show.
     * This will only used for the Chart field.
     */
    private boolean showPercentVal = false;
    private int chartSourceIndex = -1;
    /**
     * The name of the summary field could be set manually or by accident.
     * But nevertheless the name should be a unique identifier of the summary field therefore
     * there is a automatic generator for the name.
     */
    private boolean nameAssigned = false;

/////////////////////////////////////////////////////////////////////////////////
// Constructor of the class  ////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     * @param report the report,
     */
    protected SummaryField(ReportContext report)
    {
        // The field type code 11 marks this as a summary field; other places test type codes such
        // as 12, 13 and 14 for group, formula and user-defined fields.
        type = 11;
        this.report = report;
        // set the default value to number.
        valueType = 6;
    }

    /**
     * Sets the name of the Field. The name must not be null, and it has to be unique within
     * all names of all other fields.
     * @param name the unique name of the field.
     * @exception ReportException if the name is null or empty.
     */
    public void setName(String name) throws ReportException
    {
        // the name has a special naming convention
        // but the user shold be able to assign it himself
        if (name == null || name.length() == 0) {
            // A null or empty name is always rejected, even before a report is attached.
            throw ReportExceptionFactory.createReportException(report.getExceptionContext(), "The name of a summary field cann't be empty");
        }
        // Re-setting the current name returns early, so the uniqueness check cannot fail against
        // this field's own entry in the summary field list.
        if (name.equals(this.name)) {
            return;
        }
        // Without a report there is no summary field list to check against, so the name is left
        // unchanged rather than stored unchecked.
        if (report == null) {
            return;
        }
        // Uniqueness is checked only among the report's summary fields, not among other field
        // kinds.
        if (Fields.containsName(report.summaryFields, name)) {
            throw ExceptionFactory.nameAlreadyExistsException(report.getExceptionContext(), "SummaryField", name);
        }
        this.name = name;
    }

//////////////////////////////////////////////////////////////////////////////////////////////////
// All getter and setter methods of the class  ///////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the name of the SummaryField-Field. If no name is set, or a name was
     * generated before, a name is generated from the settings of the field.
     * @return the name of the field.
     */
    final String ensureName()
    {
        // once a name was generated, it is generated again on every call
        if (!nameAssigned && name != null && name.length() != 0) {
            // A name that was set explicitly and never generated is returned as it stands; once
            // nameAssigned is true, every later call regenerates the name from the current
            // settings.
            return getName();
        }
        nameAssigned = true;
        if (getField() != null) {
            // For example, SUM over a field "amount" grouped by "CarName" gives the base name "Sum
            // amount,CarName".
            String baseName = getOperationName(getSummaryOperation()) + " " + getField().getName();
            Group group = getGroup();
            if (group != null) {
                baseName += ',';
                baseName += group.getField().getName();
            }
            // Up to 50 variants are tried, "Sum amount", "Sum amount (1)" and so on, because
            // setName throws when the name is already used.
            for (int i = 0; i < 50; i++) {
                String name2 = (i == 0) ? baseName : baseName + " (" + i + ")";
                try {
                    setName(name2);
                    return name2;
                } catch (Exception e) {
                    // try the next name
                }
            }
        }
        // The fixed seed makes the fallback names the same sequence on every call, so the same
        // candidates are tried in the same order each time.
        Random random = new Random(1000000L);
        for (int i = 0; i < 50; i++) {
            try {
                setName("sum Field " + random.nextFloat());
                return getName();
            } catch (Exception e) {
                // try the next name
            }
        }
        // If all 100 attempts fail, the previous name, possibly null, is returned unchanged.
        return getName();
    }

    /**
     * Sets the operation that should be used to summarize. Possible operations
     * are - among others - on of the following or some more of the <i>final</i>
     * static class members:
     * <code>SUM</code>, <code>AVERAGE</code>, <code>MAXIMUM</code>,
     * <code>MINIMUM</code>, <code>COUNT</code> and so on.
     * @param summaryOperation an int representing a summary operation.
     */
    public final void setSummaryOperation(int summaryOperation)
    {
        this.summaryOperation = summaryOperation;
    }

    /**
     * Gets the summary operation that has been set for this SummaryField.
     * @return an int representing a summary operation.
     */
    public final int getSummaryOperation()
    {
        return summaryOperation;
    }

    /**
     * Returns a String representation for the specified Summary Operation.
     * @param type one of the summary type flags representation a summary operation
     *         e.g. SUM, AVERAGE, COUNT, ...
     * @return a string that represets the operation for the specified type.
     */
    public final static String getOperationName(int type)
    {
        switch (type) {
            case SUM:
                return "Sum";
            case AVERAGE:
                return "Average";
            case SAMPLE_VARIANCE:
                return "Variance";
            case SAMPLE_STANDARD_DEVIATION:
                return "StdDeviation";
            case MAXIMUM:
                return "Maximum";
            case MINIMUM:
                return "Minimum";
            case COUNT:
                return "Count";
            case POP_VARIANCE:
                return "PopVariance";
            case POP_STANDARD_DEVIATION:
                return "PopStdVariance";
            case DISTINCT_COUNT:
                return "DistinctCount";
            case CORRELATION:
                return "Correlation";
            case COVARIANCE:
                return "Covariance";
            case WEIGHTED_AVERAGE:
                return "WeightedAverage";
            case MEDIAN:
                return "Median";
            case PERCENTILE:
                return "Percentile";
            case NTH_LARGEST:
                return "NthLargest";
            case NTH_SMALLEST:
                return "NthSmallest";
            case MODE:
                return "Mode";
            case NTH_MOST_FREQUENT:
                return "NthMostFrequent";
            case PERCENTAGE:
                return "Percentage";
            default:
                return "NoSummaryOperation";
        }
    }

    /**
     * Returns the type of a  SummaryField-Field.
     */
    public int getSummaryFieldType()
    {
        // The summary field type is stored in the inherited fieldLength slot and is written as the
        // "group number type" property.
        return fieldLength;
    }

    /**
     * Sets the type of the SummaryField-Field.
     */
    public void setSummaryFieldType(int value)
    {
        fieldLength = value;
    }

    //---------CALCULATION GROUPS---------
    /**
     * Sets the reset type, which is stored in the high byte of the type flags.
     * Values outside of 0 to 3 are ignored.
     * @param resetType the reset type
     */
    private void setResetType(int resetType)
    {
        if (resetType < 0 || resetType > 3) {
            return;
        }
        // Example: typeFlags 0x0001 with resetType 2 gives 0x0201; the change type in the low byte
        // is kept.
        typeFlags = (typeFlags & 0x00FF) | (resetType << 8);
    }

    /**
     * Gets the reset type of the Summary field.
     * @return the reset type
     */
    private int getResetType()
    {
        // The shift assumes nothing is stored above the reset byte; typeFlags read from a file are
        // not masked.
        return typeFlags >> 8;
    }

    public Field getResetField()
    {
        int resetType = getResetType();
        switch (resetType) {
            case 0: // RESET_NEVER
                return null;
            case 1: // RESET_ON_CHANGE_OF_FIELD
                // Only a field of type 14 is returned for a field-based reset; any other stored
                // reset field yields null.
                if (resetField != null && resetField.type == 14) {
                    return resetField;
                } else {
                    return null;
                }
            case 2: // RESET_ON_CHANGE_OF_GROUP
                // A group reset without a group falls through to the formula case, so a stored
                // formula field of type 13 is still returned.
                if (resetGroup != null) {
                    return resetGroup.groupNameField;
                }
                // fall-through intended
            case 3: // RESET_USING_FORMULA
                if (resetField != null && resetField.type == 13) {
                    return resetField;
                } else {
                    return null;
                }
            default: // should never happen
                // Reached only when typeFlags holds a reset value above 3, which setResetType
                // never writes but applyProperty can.
                throw new IllegalStateException("Unknown resetType " + resetType);
        }
    }

    /**
     * Sets the ReferenceField used for the reset this SummaryField.
     * @param resetReferenceField the Field which causes the reset of this
     * SummaryField. If it is a group field, the reset is done on change of its group.
     */
    public void setResetField(Field resetReferenceField)
    {
        if (resetReferenceField == null) {
            // A null reset field clears the reset type, the reset field and the reset group
            // together, so no stale reset reference stays registered.
            setResetType(0);
            this.resetField = null;
            resetGroup = null;
            refreshReferences();
            return;
        }

        // The reset type follows the field type: 12 means group, 13 formula, 14 user-defined
        // field; any other type keeps the previous reset type.
        switch (resetReferenceField.type) {
            case 12:
                setResetType(2);
                resetGroup = resetReferenceField.getGroup();
                break;
            case 13:
                setResetType(3);
                break;
            case 14:
                setResetType(1);
                break;
            default:
                ;
        }
        resetField = FormulaField.resolveNameConflict(resetReferenceField);

        // The change field is applied again so the change type and the flag combination are
        // re-validated against the new reset type.
        setChangeField(this.changeField);
        refreshReferences();
    }

    private void setChangeType(int changeType)
    {
        if (changeType < 0 || changeType > 3) {
            return;
        }
        // Example: typeFlags 0x0200 with changeType 3 gives 0x0203; the reset type in the high
        // byte is kept.
        typeFlags = (typeFlags & 0xFF00) | changeType;
    }

    private int getChangeType()
    {
        return typeFlags & 0x00FF;
    }

    public Field getChangeField()
    {
        int changeType = getChangeType();
        switch (changeType) {
            case 0: // CHANGE_FOR_EACH_RECORD
                return null;
            case 1: // CHANGE_ON_CHANGE_OF_FIELD
                // For a non-running-total summary a field-based change falls through to the group
                // case, so the summary's own group supplies the change field.
                if (getRunningTotal()) {
                    if (changeField != null && changeField.type == 14) {
                        return changeField;
                    } else {
                        return null;
                    }
                }
                // fall trough intended
            case 2: // CHANGE_ON_CHANGE_OF_GROUP
                if (getGroup() != null) {
                    return getGroup().groupNameField;
                }
                return null;
            case 3: // CHANGE_USING_FORMULA
                if (changeField != null && changeField.type == 13) {
                    return changeField;
                } else {
                    return null;
                }
            default: // should never happen
                throw new IllegalStateException("Unknown changeType " + changeType);
        }
    }

    /**
     * Sets the changeField for this SummaryField.
     * @param changeField a Field. If it is a group field, the group of this
     * SummaryField is set to its group.
     */
    public void setChangeField(Field changeField)
    {
        if (changeField == null) {
            // Clearing the change field also clears the group, because a group change field is
            // what sets the group.
            setGroup((Group)null);
            // A plain summary keeps its type flags; only a running total drops back to change for
            // each record.
            if (!getRunningTotal()) {
                validateSummaryType();
                refreshReferences();
                return;
            }
            setChangeType(0);
            validateSummaryType();
            refreshReferences();
        } else {
            switch (changeField.type) {
                case 12:
                    // A group field means "change on group" for a running total, but type 1 for a
                    // plain summary, which getChangeField then treats as a group change as well.
                    setChangeType(!getRunningTotal() ? 1
                            : 2);
                    setGroup(changeField.getGroup());
                    break;
                case 13:
                    setChangeType(3);
                    break;
                case 14:
                    setChangeType(1);
                    break;
                default:
                    ;
            }
        }
        // Stored after the switch, so getRunningTotal, which tests changeField, still sees the
        // previous field while the change type is chosen.
        this.changeField = FormulaField.resolveNameConflict(changeField);
        // On an unsupported combination this throws after clearing reset, change and group
        // settings.
        validateSummaryType();
        refreshReferences();
    }
    //------------------------------------

    /**
     * Gets the n used by the nth based summary operations like
     * <code>NTH_LARGEST</code> or <code>NTH_SMALLEST</code>.
     */
    public int getSummaryNth()
    {
        return summaryNth;
    }

    /**
     * Sets the n used by the nth based summary operations like
     * <code>NTH_LARGEST</code> or <code>NTH_SMALLEST</code>.
     */
    public void setSummaryNth(int value)
    {
        summaryNth = value;
    }

    public void setShowPercentVal(boolean b)
    {
        showPercentVal = b;
    }
    /**
     * Determines whether percent value or original value should be show.
     * This will only used for the Chart field.
     */
    public boolean getShowPercentVal()
    {
        return showPercentVal;
    }

    /**
     * sets the refLevel for selecting the field in a chart
     */
    public void setChartFieldSelect(int flag)
    {
        refLevel = flag;
    }
    /**
     * gets the refLevel for selecting the field in a chart
     */
    public int getChartFieldSelect()
    {
        return refLevel;
    }

    public void setChartSourceIndex(int chartSourceIndex)
    {
        this.chartSourceIndex = chartSourceIndex;
    }

    public int getChartSourceIndex()
    {
        return chartSourceIndex;
    }

    public boolean getRunningTotal()
    {
        // the running total state is derived from the changeField and the type flags
        if (changeField != null) {
            // Any change field makes this a running total regardless of the type flags.
            return true;
        }
        // Only the exact value 1 (change on field, reset never) counts as a plain summary; any
        // other flag value, 0 included, means running total.
        if (typeFlags == FOR_EACH_RECORD) {
            return false;
        }
        return true;
    }

    public void setRunningTotal(boolean enable)
    {
        if (enable) {
            if (getRunningTotal()) {
                return;
            }
            // when changing from a non-rt summary to a rt-summary
            // set this summary to ForAllRecords
            typeFlags = SUMMARY_REPORT;
            return;
        }
        // The change field must be cleared first, since getRunningTotal returns true while any
        // change field is set.
        changeField = null;
        // when changing from a rt summary to a non-rt
        // set this summary to ForEachRecord
        typeFlags = FOR_EACH_RECORD;
    }

    final Field[] getChildFields(int level)
    {
        // The array has level empty slots; no fields are filled in.
        Field[] fields = new SummaryField[level];
        return fields;
    }

/////////////////////////////////////////////////////////////////////////////////////////////////
// All important methods of the class  //////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Gets the "value type" of the Summary field.
     * @return an int specifying the value type of the Summary field.
     */
    public int getValueType() throws ReportException
    {
        if (getField() == null) {
            // Without a source field the value type is unknown and -1 is returned instead of
            // throwing.
            return -1;
        }

        // 6 and 7 are the number and currency value types
        switch (summaryOperation) {
            case SUM:
            case AVERAGE:
                // The low four bits hold the base value type; 6 is number and 7 is currency, as
                // the default set in the constructor shows.
                valueType = getField().getValueType() & 0xf;
                // the result is a number if the source field is a number
                if (valueType != 6 && valueType != 7) {
                    throw ReportExceptionFactory
                            .createReportException(report.getExceptionContext(), "Sum: Wrong value"
                                    + " type.\n Expected type is NUMBER or CURRENCY"
                                    + " but " + getValueTypeName() + " found.");
                } else {
                    break;
                }
            case MEDIAN:
            case PERCENTILE:
            case SAMPLE_STANDARD_DEVIATION:
                valueType = getField().getValueType() & 0xf;
                // the result is a number if the source field is a number
                if (valueType != 6 && valueType != 7) {
                    throw ReportExceptionFactory
                            .createReportException(report.getExceptionContext(), "Sum: Wrong value"
                                    + " type.\n Expected type is NUMBER or CURRENCY"
                                    + " but " + getValueTypeName() + " found.");
                } else {
                    break;
                }
            case SAMPLE_VARIANCE:
            case POP_VARIANCE:
            case POP_STANDARD_DEVIATION: {
                int sourceType = getField().getValueType() & 0xf;
                if (sourceType != 6 && sourceType != 7) {
                    throw ReportExceptionFactory
                            .createReportException(report.getExceptionContext(), "Sum: Wrong value"
                                    + " type.\n Expected type is NUMBER"
                                    + " but " + getValueTypeName() + " found.");
                }
                // Variance-type results are always numbers, even for a currency source.
                valueType = 6;
                break;
            }
            case DISTINCT_COUNT:
                // fall trough intended
            case COUNT:
                // Counts are always numbers, whatever the source type.
                valueType = 6;
                break;
            case WEIGHTED_AVERAGE:
                case COVARIANCE:
                case CORRELATION:
                // Two-field operations need a second field; without it -1 is returned.
                if (field2nd != null) {
                    int t = getField().getValueType() & 0xf;
                    int t2 = field2nd.getValueType() & 0xf;
                    // the result is a number if the source field is a number
                    if (t == 6
                            && (t2 == 6 || t2 == 7)) {
                        // A number first field keeps the number type when the second field is a
                        // number or currency.
                        valueType = t; // NUMBER;
                        break;
                    }
                    if (t == 7
                            && (t2 == 6 || t2 == 7)) {
                        valueType = t; // CURRENCY
                        break;
                    }
                    // The offending type is stored before throwing so the error message names it.
                    if (t == 6) {
                        valueType = t2;
                    } else {
                        valueType = t;
                    }
                    throw ReportExceptionFactory.createReportException(report.getExceptionContext(),
                            "Sum: Wrong value type.\n Expected type is NUMBER"
                            + " but " + getValueTypeName() + " found.");
                }
                return -1;
            case PERCENTAGE:
                valueType = 6;
                break;
            default:
                // Other operations such as maximum, minimum or mode keep the source field's type,
                // whatever it is.
                valueType = getField().getValueType() & 0xf;
                break;
        }
        return valueType;
    }

    public String paramString()
    {
        StringBuffer sb = new StringBuffer(getTypeName());
        sb.append(":'").append(name).append('\'');
        sb.append('{');
        if (getField() != null) {
            sb.append(getField().getName());
        }
        if (getGroup() != null && getGroup().getField() != null) {
            sb.append(',').append(getGroup().getField().getName());
        }
        sb.append("}, ");
        if (getRunningTotal()) {
            sb.append("RT");
        } else {
            sb.append("SUM");
        }

        sb.append(' ');
        sb.append(describeSummaryType(typeFlags));
        sb.append(", ");
        sb.append("operation: ");
        try {
            // This prints the value type, not the operation number; a type error is printed as
            // "UNK" so the description never throws.
            sb.append(getValueType());
        } catch (Exception e) {
            sb.append("UNK");
        }
        sb.append(", value type: ").append(getValueTypeName());
        return sb.toString();
    }

    /**
     * Gets the "default name" for the Summary field.
     * The generated name for the summary field is e.g.
     * <pre>
     * Sum of amount, CarName
     * </pre>
     * @param fieldName the name of the primary field
     * @param sourceFieldName the name of the referenceField the summary is reseted
     * @param operation the operation type of the summary
     * @return a String with the generated name
     */
    public static String generateName(String fieldName, String sourceFieldName, int operation)
    {
        return generateName(fieldName, sourceFieldName, operation, null);
    }

    public static String generateName(String fieldName, String sourceFieldName, int operation, String secondFieldName)
    {
        // Example: generateName("amount", "CarName", SUM, null) gives "Sum of amount, CarName".
        String s = getOperationName(operation) + " of " + fieldName;
        if (secondFieldName != null) {
            s = s + ", " + secondFieldName;
        }
        if (sourceFieldName != null) {
            s = s + ", " + sourceFieldName;
        }
        return s;
    }

    /**
     * Validates the combination of the change type (low byte) and the reset type
     * (high byte) in <code>typeFlags</code>. On an invalid combination the reset
     * and change settings are cleared.
     * @throws IllegalArgumentException if the combination of the bits in
     * <code>typeFlags</code> contains in valid combinations.
     */
    private boolean validateSummaryType()
    {
        try {
            // Allowed combinations: any change type with reset never or reset on group, and only
            // change-for-each-record or formula change with formula reset; field resets allow only
            // change-for-each-record.
            switch (typeFlags) {
                case 0x0000:
                    break;
                case 0x0001:
                    break;
                case 0x0002:
                    break;
                case 0x0003:
                    break;
                case 0x0100:
                    break;
                case 0x0101:
                    throw new IllegalArgumentException("Unsupported summary type: "
                            + describeSummaryType(typeFlags));
                case 0x0102:
                    throw new IllegalArgumentException("Unsupported summary type: "
                            + describeSummaryType(typeFlags));
                case 0x0103:
                    throw new IllegalArgumentException("Unsupported summary type: "
                            + describeSummaryType(typeFlags));
                case 0x0200:
                    break;
                case 0x0201:
                    break;
                case 0x0202:
                    break;
                case 0x0203:
                    break;
                case 0x0300:
                    break;
                case 0x0301:
                    throw new IllegalArgumentException("Unsupported summary type: "
                            + describeSummaryType(typeFlags));
                case 0x0302:
                    throw new IllegalArgumentException("Unsupported summary type: "
                            + describeSummaryType(typeFlags));
                case 0x0303:
                    break;
                default:
                    throw new IllegalArgumentException("Unkown summary type: "
                            + describeSummaryType(typeFlags));
            }
        } catch (IllegalArgumentException ex) {
            // On an invalid combination every reset and change setting is cleared before
            // rethrowing, so the field is never left with an unsupported state.
            resetField = null;
            resetGroup = null;
            typeFlags = FOR_ALL_RECORDS;
            changeField = null;
            setGroup((Group)null);
            throw ex;
        }
        return true;
    }

    private static String describeSummaryType(int flags)
    {
        int reset = 0;
        // The reset bits are tested from highest value down, so 0x0300 is read as 3 and not as 1
        // or 2.
        if ((flags & 0x0300) == 0x0300) {
            reset = 3;
        } else if ((flags & 0x0200) == 0x0200) {
            reset = 2;
        } else if ((flags & 0x0100) == 0x0100) {
            reset = 1;
        }
        // Only the low nibble indexes the change names; a change value above 3 there would fail
        // with an index error.
        return changeTypeNames[flags & 0x000F]
                + ", "
                + resetTypeNames[reset];
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Additional Getter and Setter methods of the class ///////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Gets the second field used in this SummaryField.
     * @return the second field
     */

    public Field getField2nd()
    {
        return field2nd;
    }

    /**
     * Sets the second field used in this SummaryField.
     * @param field the second field
     */
    public void setField2nd(Field field)
    {
        this.field2nd = field;
        refreshReferences();
    }

/////////////////////////////////////////////////////////////////////////////////////////////////
// The safe writeBody method of the class  //////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////////////////
    final void writeBody(PrintWriter out, int level)
    {
        StringBuffer sb = new StringBuffer();
        XmlWriter.writeProperty(sb, level, "operation", XmlWriter.formatInt(summaryOperation));
        XmlWriter.writeProperty(sb, level, "summary_nth", XmlWriter.formatInt(summaryNth));
        XmlWriter.writeProperty(sb, level, "summary_type", XmlWriter.formatInt(typeFlags));
        // The chart field selection is kept in the inherited refLevel slot.
        XmlWriter.writeProperty(sb, level, "chartFieldSelect", XmlWriter.formatInt(refLevel));
        if (resetField != null) {
            XmlWriter.writeField(sb, level, resetField, "reset_field");
        }
        if (changeField != null) {
            XmlWriter.writeField(sb, level, changeField, "change_field");
        }
        if (getGroup() != null) {
            XmlWriter.writeProperty(sb, level, "group_number", XmlWriter.formatInt(getGroup().indexOf()));
        }
        if (resetGroup != null) {
            XmlWriter.writeProperty(sb, level, "reset_group_number", XmlWriter.formatInt(resetGroup.indexOf()));
        }
        if (field2nd != null) {
            XmlWriter.writeField(sb, level, field2nd, "2ndField");
        }
        XmlWriter.writeProperty(sb, level, "group number type", XmlWriter.formatInt(fieldLength));
        XmlWriter.writeProperty(sb, level, "show as percent value", XmlWriter.formatBoolean(showPercentVal));
        XmlWriter.writeProperty(sb, level, "execute on db", XmlWriter.formatBoolean(executeOnDb));

        // Nothing is printed when no property was written.
        if (sb.length() > 0) {
            out.print(sb);
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////
// Superclass enforced methods  /////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////
    final void applyProperty(int type, String value, ReportReader reader)
    {

        switch (type) {
            case 178:
                // Type flags are read as given without range checks; an out-of-range value shows
                // up later in getResetType or getChangeType.
                typeFlags = Integer.parseInt(value);
                return;
            case 176:
                summaryOperation = Integer.parseInt(value);
                return;
            case 182:
                summaryNth = Integer.parseInt(value);
                return;
            case 203:
                extraIndex = Integer.parseInt(value);
                return;
            case 202:
                rawIndex = Integer.parseInt(value);
                return;
            case 220:
                showPercentVal = Boolean.valueOf(value).booleanValue();
                return;
            case 1822:
                refLevel = Integer.parseInt(value);
                return;
            case 18273:
                executeOnDb = Boolean.valueOf(value).booleanValue();
                return;

            default:
                // Unknown property codes are passed to Field so shared properties are still
                // applied.
                super.applyProperty(type, value, reader);
                return;
        }
    }

    final String getDatabaseExpression() throws ReportException
    {
        if (isExecutableOnDatabase()) {
            String prefix = "";
            switch (summaryOperation) {
                case SUM:
                    prefix = "SUM";
                    break;
                case AVERAGE:
                    prefix = "AVG";
                    break;
                case MAXIMUM:
                    prefix = "MAX";
                    break;
                case MINIMUM:
                    prefix = "MIN";
                    break;
                case COUNT:
                    // COUNT falls into the default break, which is harmless here since the prefix
                    // is already set.
                    prefix = "COUNT";
                default:
                    break; // explicitly intended
            }
            // Example: a SUM over field "amount" gives "SUM(amount)".
            return prefix + "(" + getField().name + ")";
        }
        throw ReportExceptionFactory.createReportException(report.getExceptionContext(), "Not Exceutable on Database");
    }

    final boolean isExecutableOnDatabase()
    {
        // Database execution is off unless explicitly enabled, and any reset, change or group
        // setting forces local evaluation.
        if (!executeOnDb) {
            return false;
        }

        if (resetField != null) {
            return false;
        }

        if (changeField != null) {
            return false;
        }

        if (resetGroup != null) {
            return false;
        }

        if (getGroup() != null) {
            return false;
        }

        switch (summaryOperation) {
            case SUM:
                // fall-throug intended
            case AVERAGE:
                // fall-throug intended
            case MAXIMUM:
                // fall-throug intended
            case MINIMUM:
                // fall-throug intended
            case COUNT:
                return true;
            default:
                return false;
        }
    }

    public void changeAliasName(String oldName, String proxy)
    {
        final DatabaseTables tables = report.databaseTables;
        for (int i = 0; i < tables.getSqlAliasCount(); i++) {
            String sAliasName = tables.getSqlAliasNames()[i];

            // The loop stops as soon as the new alias itself is among the current aliases, even if
            // earlier aliases were not found in the name.
            if (sAliasName.equals(proxy)) {
                return;
            }

            // replace the first alias found in the name
            try {
                // Only the first occurrence of the first matching alias is replaced; a name clash
                // from setName leaves the name unchanged and tries the next alias.
                if (getName().indexOf(sAliasName) != -1) {
                    setName(getName().substring(0, getName().indexOf(sAliasName))
                            + proxy
                            + getName().substring(getName().indexOf(sAliasName)
                                    + sAliasName.length()));
                    return;
                }
            } catch (ReportException e) {
                // ignore
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
// Handle referencing  //////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////
    private final HashMap referencedObjects = new HashMap();

    public final void addReferencedObject(ReferenceTarget target)
    {

        ReferenceCount count;
        // Each target is counted per registration, so the same target can be held several times
        // and must be removed as many times.
        if ((count = (ReferenceCount)referencedObjects.get(target)) == null) {
            referencedObjects.put(target, new ReferenceCount(1));
        } else {
            count.increment();
        }
    }

    public final Object[] getReferencedObjects()
    {
        return referencedObjects.keySet().toArray();
    }

    /**
     * Returns the number of referenced objects of this object. Unlike
     * getReferencedObjectCount this methods counts the real count of referenced objects
     * and not one per referenced object.
     * @return the number of referenced objects.
     */
    public final int getRealReferencedObjectCount()
    {
        int real = 0;
        Object[] objects = getReferencedObjects();
        for (int i = 0; i < objects.length; i++) {
            ReferenceCount count = (ReferenceCount)referencedObjects.get(objects[i]);
            real += count.getCount();
        }
        return real;
    }

    /**
     * Returns the number of referenced objects of this object. It returns always one
     * per referenced object.
     * @return the number of referenced objects.
     */
    public final int getReferencedObjectCount()
    {
        return referencedObjects.size();
    }

    public final void removeReferencedObject(ReferenceTarget target)
    {

        ReferenceCount count;
        if ((count = (ReferenceCount)referencedObjects.get(target)) != null) {
            // The entry is dropped only when its count reaches zero.
            if (count.decrement() == 0) {
                referencedObjects.remove(target);
            }
        }
    }

    public final void setReferences()
    {
        if (getField() != null) {
            getField().addReferenceHolder(this);
        }
        if (getGroup() != null) {
            getGroup().addReferenceHolder(this);
        }
        // Change and reset field lookups can throw on an unknown type byte; that failure is logged
        // so the other references are still registered.
        try {
            if (getChangeField() != null) {
                getChangeField().addReferenceHolder(this);
            }
            if (getResetField() != null) {
                getResetField().addReferenceHolder(this);
            }
        } catch (Exception e) {
            ReportViewerSupport.logException(e);
        }
        if (resetGroup != null) {
            resetGroup.addReferenceHolder(this);
        }
        if (field2nd != null) {
            field2nd.addReferenceHolder(this);
        }
    }

    public final void resetReferences()
    {
        Object[] it = getReferencedObjects();
        for (int i = 0; i < it.length; i++) {
            // Each removeReferenceHolder call is expected to call back removeReferencedObject
            // once; the loop repeats until the count drops to zero.
            while (referencedObjects.get(it[i]) != null) {
                ((ReferenceTarget)it[i]).removeReferenceHolder(this);
            }
        }
    }

    private final void refreshReferences()
    {
        // Old references are dropped before new ones are set, so a replaced field or group no
        // longer counts this summary as a holder.
        resetReferences();
        setReferences();
    }

    public void setField(Field field)
    {

        super.setField(field);
        refreshReferences();
    }

    public void setGroup(Group group)
    {

        super.setGroup(group);
        refreshReferences();
    }

////////////////////////////////////////////////////////////////////////////
// equals method
////////////////////////////////////////////////////////////////////////////
    public boolean equals(Object o)
    {
        // Equality adds only the operation to the Field comparison; type flags, second field and
        // nth value are not compared.
        if (o instanceof SummaryField
                && super.equals(o)
                && summaryOperation == ((SummaryField)o).summaryOperation) {
            return true;
        } else {
            return false;
        }
    }
///////////////////////////////////////////////////////////////
/////// implementation of the clone method  //////////////////
///////////////////////////////////////////////////////////////
    protected Object clone()
    {
        SummaryField newField = new SummaryField(report);
        newField.setField(getField());
        newField.setField2nd(getField2nd());
        newField.setSummaryOperation(getSummaryOperation());
        // The reset type is copied before the change and reset fields, because setChangeField
        // validates against the reset byte.
        newField.setResetType(getResetType());
        newField.setSummaryNth(getSummaryNth());
        newField.executeOnDb = executeOnDb;
        newField.customValue = customValue;
        newField.setGroup(getGroup());
        newField.extraIndex = extraIndex;
        newField.rawIndex = rawIndex;
        newField.fieldLength = fieldLength;
        // The getters return only fields that match the current type, so a stored field of another
        // type is not copied.
        newField.setChangeField(getChangeField());
        newField.setResetField(getResetField());
        newField.setShowPercentVal(getShowPercentVal());
        newField.setChartSourceIndex(getChartSourceIndex());
        newField.setChartFieldSelect(getChartFieldSelect());
        // Applied last because setting the change and reset fields can change whether the copy
        // counts as a running total.
        newField.setRunningTotal(getRunningTotal());
        return newField;
    }
}
