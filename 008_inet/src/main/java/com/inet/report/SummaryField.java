/*
 * Models a summary or running-total report field. It holds an operation code, the summarized
 * field, an optional second field and a packed summaryType int whose low byte is the change mode
 * and second byte the reset mode. Setters for the field, group, change and reset links rebuild
 * those bytes from the linked field's type code. They then call refreshReferences, which
 * unregisters this object from every dependency and registers it again. getValueType derives the
 * result type from the operation and the source types, and isExecutableOnDb with getSqlExpression
 * decides whether the aggregate can become SQL. State is written in two XML forms (writeChildren,
 * writeContent) and read back through applyAttribute, parseAttribute and parseElement.
 */
package com.inet.report;

import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.xml.sax.Attributes;

/**
 * This class represents a summary or sub-total field.<br>
 * <br>
 * Summary operations are for example: sum, average, maximum, minimum, count,
 * distinct count, standard deviation, variance, median, percentile, nth
 * largest, nth smallest...
 */

public class SummaryField extends Field implements ReferenceHolder
{

    // low byte: change type, second byte: reset type
    int summaryType;
    // just for nth
    int summaryNth;
    /**
     * Operation code from SUM (0) to NO_SUMMARY_OPERATION (20); getValueType, isExecutableOnDb and
     * getSqlExpression all switch on it, and setSummaryOperation stores any int without a range
     * check.
     */
    int operation;

    /**
     * Contains the execute on db of the current field.
     */
    boolean executeOnDb;
    Object extraValue;
    // second field, e.g. for correlation, covariance or weighted average
    Field secondField;
    /** Contains the group index. */
    int groupIndex;
    /** Contains the reference to the change field. */
    Field changeField;
    /** Contains the reference to the reset field. */
    Field resetField;
    /** Contains the reference to the reset group. */
    Group resetGroup;
    /**
     * Persisted by both XML writers, read back by applyAttribute and parseAttribute, and compared
     * in equals.
     */
    private boolean showPercentVal = false;
    /** Read from the reset group number attribute. */
    int sortOrder;
    /**
     * -1 means no chart source index has been set; neither writeChildren nor writeContent writes
     * this value.
     */
    private int chartSourceIndex = -1;

    /**
     * Starts at 2, is written by both XML writers and is read back by applyAttribute and
     * parseAttribute.
     */
    int chartFieldSelect = 2;
    /**
     * Once generateDefaultName has run, this flag makes every later call build a fresh name even
     * though one now exists.
     */
    private boolean nameGenerated = false;

    /**
     * Operation codes; each equals the value of the SummaryOperations constant at the same
     * position, which getOperationName and getSummaryOperation(String) use to translate codes to
     * labels and back (SAMPLE_VARIANCE, for example, has the label "Variance").
     */
    public static final int SUM = 0;
    public static final int AVERAGE = 1;
    public static final int SAMPLE_VARIANCE = 2;
    public static final int SAMPLE_STANDARD_DEVIATION = 3;
    public static final int MAXIMUM = 4;
    public static final int MINIMUM = 5;
    public static final int COUNT = 6;
    public static final int POP_VARIANCE = 7;
    public static final int POP_STANDARD_DEVIATION = 8;
    public static final int DISTINCT_COUNT = 9;
    public static final int CORRELATION = 10;
    public static final int COVARIANCE = 11;
    public static final int WEIGHTED_AVERAGE = 12;
    public static final int MEDIAN = 13;
    public static final int PERCENTILE = 14;
    public static final int NTH_LARGEST = 15;
    public static final int NTH_SMALLEST = 16;
    public static final int MODE = 17;
    public static final int NTH_MOST_FREQUENT = 18;
    public static final int PERCENTAGE = 19;
    public static final int NO_SUMMARY_OPERATION = 20;
    /**
     * SUMMARY_CROSSTAB_ROW, SUMMARY_CROSSTAB_COLUMN and SUMMARY_CROSSTAB share the value 1, so the
     * value alone cannot tell them apart.
     */
    public static final int SUMMARY_REPORT = 0;
    public static final int SUMMARY_CROSSTAB_ROW = 1;
    public static final int SUMMARY_CROSSTAB_COLUMN = 1;
    public static final int SUMMARY_CROSSTAB = 1;
    public static final int SUMMARY_CHART = 3;
    /**
     * Values for setSummaryFieldType, which stores them in the inherited groupNumber.
     * FOR_EACH_RECORD (1) is also the summaryType value that getRunningTotal and setRunningTotal
     * treat as "not a running total".
     */
    public static final int ON_CHANGE_OF = 2;
    public static final int FOR_EACH_RECORD = 1;
    public static final int FOR_ALL_RECORDS = 0;

    /**
     * Sets type code 11 and value type 6 (number, as in getValueType) and no name. summaryType
     * stays 0, which means change for each record and never reset; because 0 differs from
     * FOR_EACH_RECORD, a new field already reports getRunningTotal() == true.
     */
    protected SummaryField( Report report )
    {
        type = 11;
        this.report = report;
        valueType = 6;
    }

    @Override
    public void setName( String n ) throws ReportException
    {
        // Null or empty names are rejected. An unchanged name returns before the uniqueness
        // lookup, so re-setting the current name never clashes with itself.
        if( n == null || n.length() == 0 )
        {
            throw EngineReportExceptionFactory.createReportException( report.getErrorContext(), "The name of a summary field cann't be empty" );
        }
        if( n.equals( name ) )
        {
            return;
        }
        // Without a report no uniqueness check can run, and the call returns without storing n.
        if( report == null )
        {
            return;
        }
        // Field names share one namespace in report.usedFieldNames. A clash throws, and
        // generateDefaultName relies on that exception to move on to the next candidate.
        if( Fields.isNameUsed( report.usedFieldNames, n ) )
        {
            throw ReportNameExceptionFactory.nameAlreadyExistsException(report.getErrorContext(), "SummaryField", n );
        }
        name = n;
    }

    /**
     * Generates a default name for this summary field if it has none.
     */
    String generateDefaultName()
    {
        // Runs when there is no name yet, or on any call after a first generation.
        if( nameGenerated || name == null || name.length() == 0 )
        {
            nameGenerated = true;
            if( getField() != null )
            {
                // Example: operation SUM over a field named Amount gives "Sum Amount", and with a
                // group on Region it becomes "Sum Amount,Region".
                String newName = getOperationName( getSummaryOperation() ) + " " + getField().getName();
                Group newGr = getGroup();
                if( newGr != null )
                {
                    newName += ',' + newGr.getField().getName();
                }
                // Tries the base name, then "base (1)" up to "base (49)". setName throws when a
                // name is taken, and the empty catch moves on to the next suffix.
                for( int t = 0; t < 50; t++ )
                //because this field now lives in the global namespace, we must iterate over possible name values
                {
                    String name2;
                    if( t == 0 )
                    {
                        name2 = newName;
                    }
                    else
                    {
                        name2 = newName + " (" + t + ")";
                    }
                    try
                    {
                        setName( name2 );
                        return name2;
                    }
                    catch( Exception e )
                    {
                    }
                }
            }
            // Reached when no field is summarized or all 50 candidates were taken. It falls back
            // to "sum Field " plus a random float, with up to 50 tries.
            for( int t = 0; t < 50; t++ )
            {
                try
                {
                    setName( "sum Field " + new Random().nextFloat() );
                    // setName returns without storing when report is null, so this can still
                    // return the previous name.
                    return getName();
                }
                catch( Exception e )
                {
                }
            }
        }
        // If every attempt threw, the name is left as it was and that value is returned.
        return getName();
    }

    /**
     * Set the summary operation for this summary field.
     *
     * @param op
     *            one of {@link #SUM}, {@link #AVERAGE},
     *            {@link #SAMPLE_VARIANCE}, {@link #SAMPLE_STANDARD_DEVIATION},
     *            {@link #MAXIMUM}, {@link #COUNT}, {@link #POP_VARIANCE},
     *            {@link #POP_STANDARD_DEVIATION}, {@link #DISTINCT_COUNT},
     *            {@link #CORRELATION}, {@link #COVARIANCE},
     *            {@link #WEIGHTED_AVERAGE}, {@link #MEDIAN}, {@link #PERCENTILE}
     *            {@link #NTH_LARGEST}, {@link #NTH_SMALLEST},
     *            {@link #MODE}, {@link #NTH_MOST_FREQUENT},
     *            {@link #PERCENTAGE}
     *
     */

    public final void setSummaryOperation( int op )
    {
        this.operation = op;
    }

    /**
     * Returns the operation for this summary field.
     *
     * @return one of {@link #SUM} ... {@link #PERCENTAGE}
     */
    public int getSummaryOperation()
    {
        return operation;
    }

    /**
     * Pairs each operation code with the label used in generated names.
     * getSummaryOperation(String) calls valueOf on the constant name, so each label is also the
     * constant's own name.
     */
    public static enum SummaryOperations
    {
        Sum( 0, "Sum" ),
        Average( 1, "Average" ),
        Variance( 2, "Variance" ),
        StdDeviation( 3, "StdDeviation" ),
        Maximum( 4, "Maximum" ),
        Minimum( 5, "Minimum" ),
        Count( 6, "Count" ),
        PopVariance( 7, "PopVariance" ),
        PopStdVariance( 8, "PopStdVariance" ),
        DistinctCount( 9, "DistinctCount" ),
        Correlation( 10, "Correlation" ),
        Covariance( 11, "Covariance" ),
        WeightedAverage( 12, "WeightedAverage" ),
        Median( 13, "Median" ),
        Percentile( 14, "Percentile" ),
        NthLargest( 15, "NthLargest" ),
        NthSmallest( 16, "NthSmallest" ),
        Mode( 17, "Mode" ),
        NthMostFrequent( 18, "NthMostFrequent" ),
        Percentage( 19, "Percentage" ),
        NoSummaryOperation( 20, "NoSummaryOperation" );

        private int value;

        private String label;

        private SummaryOperations( int value, String label )
        {
            this.value = value;
            this.label = label;
        }


    }

    /**
     * Get name of SummaryOperation by given int value
     *
     * @param op
     * @return Summary operation name or Empty String,
     *         if no operation with this int value found
     */
    public final static String getOperationName( int op )
    {
        // Codes below 0 or above 20 return the NoSummaryOperation label.
        if( op < 0 || op >= SummaryOperations.values().length )
        {
            return SummaryOperations.NoSummaryOperation.label;
        }
        for( int i = 0; i < SummaryOperations.values().length; i++ )
        {
            // values() is indexed by op directly. Each constant is declared at the position equal
            // to its value, so the first pass returns; the final "" is reached only if that
            // ordering is broken.
            SummaryOperations opSO = SummaryOperations.values()[op];
            if( opSO.value == op )
            {
                return opSO.label;
            }
        }
        return "";
    }

    /**
     * Get int value of SummaryOperation by given name
     *
     * @param opName
     * @return SummaryOperation integer value or 20, if no operation with this
     *         int value found
     */
    public static final int getSummaryOperation( String opName )
    {
        try
        {
            // valueOf matches constant names exactly: "Median" gives 13, while "median" falls to
            // the catch and gives 20. A null name makes valueOf throw NullPointerException, which
            // this catch does not handle.
            return SummaryOperations.valueOf( opName ).value;
        }
        catch( IllegalArgumentException e )
        {
            return SummaryOperations.NoSummaryOperation.value;
        }
    }

    /**
     * Return the type of summary field.
     * 
     *
     * @return one of =0 (for all records), ==1 (for each record), ==2 (on
     *         change of)
     */
    public
    int getSummaryFieldType()
    {
        // Kept in the inherited groupNumber, separate from summaryType, and written under "group
        // number type" or GroupNumberType.
        return groupNumber;
    }

    /**
     * Set the type of summary field.
     * 
     *
     * @param i
     *            one of =0 (for all records), ==1 (for each record), ==2 (on
     *            change of)
     */
    public
    void setSummaryFieldType( int i )
    {
        groupNumber = i;

    }

    /**
     * Values outside 0..3 are ignored. The change byte is kept and t goes into bits 8 and up; for
     * example, summaryType 0x0001 with t=2 becomes 0x0201.
     */
    private void setResetType( int t )
    {
        if( t < 0 || t > 3 )
        {
            return;
        }
        summaryType = (summaryType & 0x000000ff) | (t << 8);
    }

    private int getResetType()
    {
        // For 0x0201 this returns 2 (RESET_ON_CHANGE_OF_GROUP). Higher bits from a summaryType
        // parsed raw are kept, and any result above 3 makes getResetField throw
        // IllegalStateException.
        return summaryType >> 8;
    }
    
    /*
     * Reset types, stored from bit 8 on in the summary type.
     */
    private static final int RESET_NEVER = 0;
    /**
     * Reset type codes; each also indexes resetTypeNames.
     */
    private static final int RESET_ON_CHANGE_OF_FIELD = 1;
    private static final int RESET_ON_CHANGE_OF_GROUP = 2;
    private static final int RESET_USING_FORMULA = 3;

    /* Names of the reset types */
    private static final String resetTypeNames[] = { "RESET_NEVER", "RESET_ON_CHANGE_OF_FIELD", "RESET_ON_CHANGE_OF_GROUP", "RESET_USING_FORMULA" };

    /**
     * Returns the reset field for this summary field.<br>
     * Returns null if the reset option is RESET_NEVER or no field fits the
     * reset option.
     *
     * @return the field
     */
    public Field getResetField()
    {
        Field resetFieldFinal = null;
        // The stored link is returned only when it fits the mode: a type-14 field for change of
        // field, the reset group's nameField for change of group, or a type-13 field for the
        // formula mode. Anything else yields null.
        switch( getResetType() )
        {
        case RESET_NEVER:
            return null;

        case RESET_ON_CHANGE_OF_FIELD:
        {
            if( resetField != null && resetField.type == 14 )
            {
                resetFieldFinal = resetField;
            }
        }
            break;

        // With no resetGroup this case falls through into RESET_USING_FORMULA, so a type-13
        // resetField is returned instead.
        case RESET_ON_CHANGE_OF_GROUP:
        {
            if( resetGroup != null )
            {
                resetFieldFinal = resetGroup.nameField;
                break;
            }
        }
            // without a reset group, check for a formula reset field

        case RESET_USING_FORMULA:
        {
            if( resetField != null && resetField.type == 13 )
            {
                resetFieldFinal = resetField;
            }
        }
            break;
        default:
            throw new IllegalStateException( "Unknown resetType " + getResetType() );
        }

        return resetFieldFinal;
    }

    /**
     * Set the field to reset a summary field.<br>
     * If not set, or set to null, the summary field is never reset.
     * 
     *
     * @param f
     *            the field
     */
    public void setResetField( Field f )
    {
        if( f != null )
        {
            // The reset mode follows the field's type code. Code 12 also takes that field's group
            // as resetGroup. Other codes keep the previous reset type but still store the field.
            switch( f.type )
            {
            case 14:
                setResetType( RESET_ON_CHANGE_OF_FIELD );
                break;
            case 12:
                setResetType( RESET_ON_CHANGE_OF_GROUP );
                resetGroup = f.getGroup();
                break;
            case 13:
                setResetType( RESET_USING_FORMULA );
                break;
            default:
                break;
            }
            // The value stored is what FormulaField.resolveField returns for f.
            resetField = FormulaField.resolveField( f );
        }
        else
        {
            // Null clears the reset mode, field and group, refreshes references, and skips the
            // change-field pass below.
            setResetType( RESET_NEVER );
            resetField = null;
            resetGroup = null;
            refreshReferences();
            return;
        }
        // Re-applying the current changeField re-derives the change type, which for type 12
        // depends on getRunningTotal. When changeField is null this runs the null branch of
        // setChangeField, which clears the group and, for a running total, resets the change type
        // to CHANGE_FOR_EACH_RECORD.
        setChangeField( changeField );
        refreshReferences();
    }

    /*
     * Change types, stored in the low byte of the summary type.
     */
    private final static int CHANGE_FOR_EACH_RECORD = 0;
    /**
     * Change type codes, kept in the low byte; each also indexes changeTypeNames.
     */
    private final static int CHANGE_ON_CHANGE_OF_FIELD = 1;
    private final static int CHANGE_ON_CHANGE_OF_GROUP = 2;
    private final static int CHANGE_USING_FORMULA = 3;
    /* Names of the change types */
    private static String changeTypeNames[] = { "CHANGE_FOR_EACH_RECORD", "CHANGE_ON_CHANGE_OF_FIELD", "CHANGE_ON_CHANGE_OF_GROUP", "CHANGE_USING_FORMULA" };

    /**
     * Values outside 0..3 are ignored. Only the reset byte is kept alongside t; for example,
     * 0x0201 with t=3 becomes 0x0203.
     */
    private void setChangeType( int t )
    {
        if( t < 0 || t > 3 )
        {
            return;
        }
        summaryType = (summaryType & 0x0000ff00) | t;
    }

    private int getChangeType()
    {
        return summaryType & 0x000000ff;
    }

    /**
     * Returns the change field for this summary field.<br>
     * Returns null if the change option is CHANGE_FOR_EACH_RECORD or no field
     * fits the change option.
     *
     * @return the field
     */
    public Field getChangeField()
    {
        Field changeFieldFinal = null;
        switch( getChangeType() )
        {
        case CHANGE_FOR_EACH_RECORD:
        {
            return null;
        }

        // For a running total only a type-14 changeField qualifies. For a non-running total this
        // case falls through to the group case and returns the group's nameField.
        case CHANGE_ON_CHANGE_OF_FIELD:
        {
            if( getRunningTotal() )
            {
                if( changeField != null && changeField.type == 14 )
                {
                    changeFieldFinal = changeField;
                }
                break;
            }
        }
        case CHANGE_ON_CHANGE_OF_GROUP:
            // Reads the group set through setGroup, not changeField.
            if( getGroup() != null )
            {
                changeFieldFinal = getGroup().nameField;
            }
            break;
        case CHANGE_USING_FORMULA:
        {
            if( changeField != null && changeField.type == 13 )
            {
                changeFieldFinal = changeField;
            }
        }
            break;
        default:
            // Reached when the low byte holds 4..255, which comes only from a summaryType set
            // directly by parsing.
            throw new IllegalStateException( "Unknown changeType " + getChangeType() );
        }
        return changeFieldFinal;
    }

    /**
     * Sets the change field for this summary field.<br>
     * A group field also sets the group of this summary field.
     *
     * @param f
     *            the field
     */
    public void setChangeField( Field f )
    {
        if( f != null )
        {
            switch( f.type )
            {
            case 14:
                setChangeType( CHANGE_ON_CHANGE_OF_FIELD );
                break;
            case 12:
                // For type 12, a running total uses change of group while a plain summary stores
                // CHANGE_ON_CHANGE_OF_FIELD. Either way the field's group becomes this field's
                // group.
                setChangeType( getRunningTotal() ? CHANGE_ON_CHANGE_OF_GROUP : CHANGE_ON_CHANGE_OF_FIELD );
                setGroup( f.getGroup() );
                break;
            case 13:
                setChangeType( CHANGE_USING_FORMULA );
                break;
            default:
                break;
            }
        }
        else
        {
            // A null argument always drops the group. For a non-running total changeField is
            // already null, since getRunningTotal would otherwise be true, so it returns early
            // with the change type untouched.
            setGroup( null );
            if( !getRunningTotal() )
            {
                refresh();
                refreshReferences();
                return;
            }
            // A running total falls back to CHANGE_FOR_EACH_RECORD and then continues to the
            // shared tail below.
            setChangeType( CHANGE_FOR_EACH_RECORD );
            refresh();
            refreshReferences();
        }
        // Refreshing references after the new link is stored makes the registrations follow the
        // resolved field.
        changeField = FormulaField.resolveField( f );
        refresh();
        refreshReferences();
    }

    /**
     * Return the summary nth operation.<br>
     * See also {@link #setSummaryNth(int)}.
     *
     * @return the index
     */
    public int getSummaryNth()
    {
        return summaryNth;
    }

    /**
     * Set the n for the nth summary operations.
     *
     * @param nth
     *            index
     */
    public void setSummaryNth( int nth )
    {
        // Not validated; the value is persisted as summary_nth or SummaryNth and compared in
        // equals.
        this.summaryNth = nth;
    }

    public void setShowPercentVal( boolean b )
    {
        showPercentVal = b;
    }

    public boolean getShowPercentVal()
    {
        return showPercentVal;
    }

    /**
     * Sets the Chart field select property
     *
     * @param select the chart field select property
     */
    public void setChartFieldSelect( int select )
    {
        chartFieldSelect = select;
    }

    /**
     * Gets the Chart field select property
     *
     * @return the chart field select property
     */
    public int getChartFieldSelect()
    {
        return chartFieldSelect;
    }

    /**
     * Sets Chart source index
     * 
     *
     * @param chartSourceIndex
     *            the index of chart source
     */
    public void setChartSourceIndex( int chartSourceIndex )
    {
        this.chartSourceIndex = chartSourceIndex;
    }

    /**
     * Gets Chart source index
     * 
     *
     * @return index of chart source or -1
     */
    public int getChartSourceIndex()
    {
        return chartSourceIndex;
    }

    /**
     * Returns true if this summary field is a running total.
     *
     * @return true/false
     */
    public boolean getRunningTotal()
    {
        // The whole packed int is compared with FOR_EACH_RECORD (1). So summaryType 0 (change for
        // each record, never reset) counts as a running total, while exactly 1 (change on change
        // of field, never reset) with no changeField does not.
        return changeField != null || summaryType != FOR_EACH_RECORD;
    }

    /**
     * Sets whether this summary field is a running total.
     *
     * @param t
     *            true for a running total
     */
    public void setRunningTotal( boolean t )
    {
        // Turning it on resets summaryType to 0 only if the field is not already a running total.
        // Turning it off clears changeField and sets summaryType to 1, which drops any reset mode
        // but leaves resetField and resetGroup stored.
        if( t )
        {
            if( !getRunningTotal() )
            {
                summaryType = 0;
            }
        }
        else
        {
            changeField = null;
            summaryType = FOR_EACH_RECORD;
        }
    }

    /*
     * @see Field#getSubFields(int)
     */
    @Override
    Field[] getSubFields( int i )
    {
        // The array is typed SummaryField, so storing any other kind of Field in it throws
        // ArrayStoreException.
        return new SummaryField[i];
    }

    /*
     * @see Field#getValueType()
     */
    @Override
    public int getValueType() throws ReportException
    {
        // Returns -1 when no field is summarized. Otherwise the type is derived from the
        // operation, cached in valueType and returned.
        if( getField() == null )
        {
            return -1;
        }
        // value types: 6 = number, 7 = currency
        switch( operation )
        {
        // Counting operations and percentage always yield number (6), whatever the source type.
        case COUNT:
        case DISTINCT_COUNT:
        case PERCENTAGE:
            valueType = 6;
            break;
        case AVERAGE:
        case SUM:
        {
            // Only the low four bits of the source type are kept; for example, 0x17 & 15 = 7
            // (currency).
            int v2 = getField().getValueType() & 15;
            valueType = v2;
            if( v2 != 6 && v2 != 7 )
            {
                throw EngineReportExceptionFactory.createReportException( report.getErrorContext(), "Sum: Wrong value type.\n Expected type is NUMBER or CURRENCY but " + getValueTypeName() + " found." );
            }
        }
            break;
        case CORRELATION:
        case COVARIANCE:
        case WEIGHTED_AVERAGE:
            // Two-field operations return -1 until setField2nd supplies the second field.
            if( secondField == null )
            {
                return -1;
            }
            int v2 = getField().getValueType() & 15;
            int v3 = secondField.getValueType() & 15;
            // The result takes the first field's type when both sides are number or currency.
            // Otherwise valueType is set to the offending side's type just before getValueTypeName
            // is called for the exception message.
            if( v2 == 6 && (v3 == 6 || v3 == 7) )
            {
                valueType = v2;
            }
            else if( v2 == 7 && (v3 == 6 || v3 == 7) )
            {
                valueType = v2;
            }
            else if( v2 == 6 )
            {
                valueType = v3;
                throw EngineReportExceptionFactory.createReportException( report.getErrorContext(), "Sum: Wrong value type.\n Expected type is NUMBER but " + getValueTypeName() + " found." );
            }
            else
            {
                valueType = v2;
                throw EngineReportExceptionFactory.createReportException( report.getErrorContext(), "Sum: Wrong value type.\n Expected type is NUMBER but " + getValueTypeName() + " found." );
            }
            break;
        case SAMPLE_VARIANCE:
        case POP_STANDARD_DEVIATION:
        case POP_VARIANCE:
        {
            // Sample variance and the population measures accept number or currency but always
            // report number.
            int v22 = getField().getValueType() & 15;
            if( v22 == 6 || v22 == 7 )
            {
                valueType = 6;
                break;
            }
            throw EngineReportExceptionFactory.createReportException( report.getErrorContext(), "Sum: Wrong value type.\n Expected type is NUMBER but " + getValueTypeName() + " found." );
        }
        case SAMPLE_STANDARD_DEVIATION:
        case MEDIAN:
        case PERCENTILE:
            // Sample deviation, median and percentile keep the source's number or currency type.
            valueType = getField().getValueType() & 15;
            if( valueType == 6 || valueType == 7 )
            {
                return valueType;
            }
            throw EngineReportExceptionFactory.createReportException( report.getErrorContext(), "Sum: Wrong value type.\n Expected type is NUMBER or CURRENCY but " + getValueTypeName() + " found." );
        default:
            // Remaining operations, such as maximum, minimum, mode and the nth ones, pass the
            // source's low four bits through unchecked.
            valueType = getField().getValueType() & 15;
            return valueType;
        }
        return valueType;
    }

    @Override
    public String paramString()
    {
        // Builds a debug string such as "<class>:'name'{Amount,Region}, RT CHANGE_FOR_EACH_RECORD,
        // RESET_NEVER, operation: 0, value type: ...".
        final StringBuffer sb = new StringBuffer( getClassName() );
        sb.append( ":'" ).append( name ).append( '\'' );
        sb.append( '{' );
        if( getField() != null )
        {
            sb.append( getField().getName() );
        }
        if( getGroup() != null && getGroup().getField() != null )
        {
            sb.append( ',' ).append( getGroup().getField().getName() );
        }
        sb.append( "}, " );
        if( getRunningTotal() )
        {
            sb.append( "RT" );
        }
        else
        {
            sb.append( "SUM" );
        }
        sb.append( ' ' );
        // getTypeDescription is applied to the packed summaryType, so both the change and reset
        // modes appear.
        sb.append( getTypeDescription( summaryType ) );
        sb.append( ", " );
        sb.append( "operation: " );
        try
        {
            // The numeric operation code is appended, not its label.
            sb.append( getSummaryOperation() );
        }
        catch( Exception e )
        {
            sb.append( "UNK" );
        }
        sb.append( ", value type: " ).append( getValueTypeName() );

        return sb.toString();
    }

    /**
     * Generate a name for a summary (sub-total) field.
     *
     * @param summaryOp
     *            SummaryOperation value (e.g. {@link #AVERAGE})
     *
     * @param fieldname
     * @param temper
     */
    public static String generateName( String fieldname, String temper, int summaryOp )
    {
        return generateName( fieldname, temper, summaryOp, null );
    }

    /**
     * Generate a name for a summary (sub-total) field.
     *
     * @param sumOp
     *            SummaryOperation value (e.g. {@link #AVERAGE})
     *
     * @param fieldname
     * @param temper
     * @param optionalExtra
     *            optional text appended after the field name
     */
    public static String generateName( String fieldname, String temper, int sumOp, String optionalExtra )
    {
        // Example: ("Amount", "Region", AVERAGE, null) gives "Average of Amount, Region". When
        // both are present, optionalExtra is placed before temper.
        String result = getOperationName( sumOp ) + " of " + fieldname;
        if( optionalExtra != null )
        {
            result += ", " + optionalExtra;
        }
        if( temper != null )
        {
            result += ", " + temper;
        }

        return result;
    }

    /**
     * Refresh the field. Nothing needs to be re-computed.
     *
     * @return always true
     */
    private boolean refresh()
    {
        // Does no work; every caller ignores the result.
        return true;
    }

    /*
     * Print decoded summary reset and change descriptions
     */
    private String getTypeDescription( int st )
    {
        // Decodes the reset mode from bits 8 and 9 (768 means both are set). For example,
        // summaryType 0x0203 gives "CHANGE_USING_FORMULA, RESET_ON_CHANGE_OF_GROUP".
        int resetType = 0;
        if( (st & 768) == 768 )
        {
            resetType = 3;
        }
        else if( (st & 512) == 512 )
        {
            resetType = 2;
        }
        else if( (st & 256) == 256 )
        {
            resetType = 1;
        }
        // Only the low four bits select the change name, so values 4..15 there would throw
        // ArrayIndexOutOfBoundsException.
        return changeTypeNames[st & 0xf] + ", " + resetTypeNames[resetType];
    }

    /**
     * Return the second field for this summary field.
     *
     * @return the 2nd field or null if not set
     */
    public Field getField2nd()
    {
        return secondField;
    }

    /**
     * Sets the second field of this summary field.
     *
     * @param f
     *            the second field.
     */
    public void setField2nd( Field f )
    {
        // must warn if non-summary field used as 2nd order field
        if( f instanceof FormulaField )
        {
            // Only formula fields are checked. A warning is logged, but the field is stored either
            // way.
            String warn = FormulaErrorChecker.getWarning( (FormulaField)f, "the sum field '" + getName() + "'" );
            if( warn != null )
            {
                BaseUtils.logWarn( warn );
            }
        }
        this.secondField = f;
        // Re-registering means the new second field, and not the replaced one, holds this field as
        // a reference holder.
        refreshReferences();
    }

    @Override
    final void writeChildren( PrintWriter pw, int td )
    {
        StringBuffer sb = new StringBuffer();

        // Attribute-style output. Field links are written as references, and the group and reset
        // group as their indexOf positions.
        XmlWriterUtil.writeAttributeElement( sb, td, "operation", XmlWriterUtil.intToString( operation ) );
        XmlWriterUtil.writeAttributeElement( sb, td, "summary_nth", XmlWriterUtil.intToString( summaryNth ) );
        XmlWriterUtil.writeAttributeElement( sb, td, "summary_type", XmlWriterUtil.intToString( summaryType ) );
        XmlWriterUtil.writeAttributeElement( sb, td, "chartFieldSelect", XmlWriterUtil.intToString( chartFieldSelect ) );

        if( resetField != null )
        {
            XmlWriterUtil.writeFieldReference( sb, td, resetField, "reset_field" );
        }
        if( changeField != null )
        {
            XmlWriterUtil.writeFieldReference( sb, td, changeField, "change_field" );
        }

        if( getGroup() != null )
        {
            XmlWriterUtil.writeAttributeElement( sb, td, "group_number", XmlWriterUtil.intToString( getGroup().indexOf() ) );
        }
        if( resetGroup != null )
        {
            XmlWriterUtil.writeAttributeElement( sb, td, "reset_group_number", XmlWriterUtil.intToString( resetGroup.indexOf() ) );
        }
        if( secondField != null )
        {
            XmlWriterUtil.writeFieldReference( sb, td, secondField, "2ndField" );
        }
        // groupNumber here is the summary field type from setSummaryFieldType, not a group index.
        XmlWriterUtil.writeAttributeElement( sb, td, "group number type", XmlWriterUtil.intToString( this.groupNumber ) );

        XmlWriterUtil.writeAttributeElement( sb, td, "show as percent value", XmlWriterUtil.booleanToString( showPercentVal ) );
        XmlWriterUtil.writeAttributeElement( sb, td, "execute on db", XmlWriterUtil.booleanToString( executeOnDb ) );
        if( sb.length() > 0 )
        {
            pw.print( sb );
        }
    }

    @Override
    final void applyAttribute( int appliedAttribute, String att, ParseContext sa )
    {
        // Index values are stored as plain ints in groupIndex and sortOrder, without resolving any
        // Group. summaryType is taken raw, so both its change and reset bytes come from the file.
        // Integer.parseInt throws NumberFormatException on non-numeric text.
        switch( appliedAttribute )
        {
        case 203:
            groupIndex = Integer.parseInt( att );
            break;

        case 202:
            sortOrder = Integer.parseInt( att );
            break;

        case 176:
            operation = Integer.parseInt( att );
            break;

        case 220:
            showPercentVal = Boolean.valueOf( att ).booleanValue();
            break;

        case 178:
            summaryType = Integer.parseInt( att );
            break;

        case 182:
            summaryNth = Integer.parseInt( att );
            break;

        case 1822:
            chartFieldSelect = Integer.parseInt( att );
            break;

        case 18273:
            executeOnDb = Boolean.valueOf( att ).booleanValue();
            break;

        default:
            // Codes not handled here go to Field, so inherited attributes still load.
            super.applyAttribute( appliedAttribute, att, sa );
            // need chained call for inherited classes
            return;
        }

    }

    String getSqlExpression() throws ReportException
    {
        // isExecutableOnDb admits only the five operations this switch names, so val is never left
        // empty once the check passes. For example, SUM over a field named Amount gives
        // "SUM(Amount)".
        if( isExecutableOnDb() )
        {
            String val = "";
            switch( operation )
            {
            case SUM:
                val = "SUM";
                break;
            case AVERAGE:
                val = "AVG";
                break;
            case MAXIMUM:
                val = "MAX";
                break;
            case MINIMUM:
                val = "MIN";
                break;
            case COUNT:
                val = "COUNT";
                break;
            default:
            }
            // The summarized field's name is inserted as is, without quoting.
            return val + "(" + getField().name + ")";
        }
        else
        {
            throw EngineReportExceptionFactory.createReportException( report.getErrorContext(), "Not Exceutable on Database" );
        }
    }

    boolean isExecutableOnDb()
    {
        // Only a plain aggregate over all records qualifies. executeOnDb must be set, no reset or
        // change field, reset group or group may be linked, and the operation must be SUM,
        // AVERAGE, MAXIMUM, MINIMUM or COUNT.
        if( !executeOnDb )
        {
            return false;
        }
        if( resetField != null )
        {
            return false;
        }
        if( changeField != null )
        {
            return false;
        }
        if( resetGroup != null )
        {
            return false;
        }
        if( getGroup() != null )
        {
            return false;
        }
        switch( operation )
        {
        case SUM:
        case AVERAGE:
        case MAXIMUM:
        case MINIMUM:
        case COUNT:
            return true;
        default:
            return false;
        }
    }

    public void changeAliasName( String oldName, String newName )
    {
        int i = 0;
        DatabaseTables ddt = report.getDatabaseTablesInternal();
        // Walks the report's SQL alias names in order. Finding newName among them stops the method
        // without renaming, but only the aliases listed before it have been checked by then.
        while( i < ddt.getSqlAliasCount() )
        {
            String sqlAlias = ddt.getSqlAliasNames()[i++];
            if( sqlAlias.equals( newName ) )
            {
                return;
            }
            // A name clash thrown by setName is swallowed, and the loop continues with the next
            // alias.
            try
            {
                // The first listed alias contained anywhere in the name is replaced at its first
                // occurrence. For example, alias "T1" and newName "Orders" turn "Sum T1.Amount"
                // into "Sum Orders.Amount". oldName itself is not consulted.
                if( getName().indexOf( sqlAlias ) != -1 )
                {
                    setName( getName().substring( 0, getName().indexOf( sqlAlias ) ) + newName
                            + getName().substring( getName().indexOf( sqlAlias ) + sqlAlias.length() ) );
                    return;
                }
            }
            catch( ReportException ex1 )
            {
            }
        }
    }

    /*
     * Maps each referenced object to its reference count.
     */
    final HashMap referencedObjects = new HashMap();

    public final void addReferencedObject( ReferencedObject o )
    {
        // Counts repeated registrations of the same object, matched by HashMap key equality. The
        // first add stores 1, and later adds increment it.
        Object r = referencedObjects.get( o );
        if( r == null )
        {
            referencedObjects.put( o, new ReferenceCount( 1 ) );
        }
        else
        {
            ((ReferenceCount)r).increment();
        }
    }

    public final Object[] getReferencedObjects()
    {
        return referencedObjects.keySet().toArray();
    }

    public final int getRealReferencedObjectCount()
    {
        // Sums the counts, so an object added twice counts 2 here but only 1 in
        // getReferencedObjectCount.
        int t = 0;
        Object[] obj = getReferencedObjects();
        for( int i = 0; i < obj.length; i++ )
        {
            t += ((ReferenceCount)referencedObjects.get( obj[i] )).getValue();
        }
        return t;
    }

    public final int getReferencedObjectCount()
    {
        return referencedObjects.size();
    }

    public final void removeReferencedObject( ReferencedObject o )
    {
        // Objects not in the map are ignored. An entry is removed once its count reaches zero.
        Object r = referencedObjects.get( o );
        if( r != null )
        {
            if( ((ReferenceCount)r).decrement() == 0 )
            {
                referencedObjects.remove( o );
            }
        }
    }

    public void setReferences()
    {
        // Registers this field with each dependency. For change and reset it uses the effective
        // links from getChangeField and getResetField, so stored fields that do not fit the
        // current mode are not registered.
        if( getField() != null )
        {
            getField().addReferenceHolder( this );
        }
        if( getGroup() != null )
        {
            getGroup().addReferenceHolder( this );
        }
        // Those getters throw IllegalStateException for unknown mode codes. The exception is
        // logged, and the later registrations still run.
        try
        {
            if( getChangeField() != null )
            {
                getChangeField().addReferenceHolder( this );
            }
            if( getResetField() != null )
            {
                getResetField().addReferenceHolder( this );
            }
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
        if( resetGroup != null )
        {
            resetGroup.addReferenceHolder( this );
        }
        if( secondField != null )
        {
            secondField.addReferenceHolder( this );
        }
    }

    public void resetReferences()
    {
        // Works on a snapshot of the keys because removals change referencedObjects. The inner
        // loop runs until the key is gone, so each removeReferenceHolder call must lower the count
        // here through removeReferencedObject.
        Object[] b = getReferencedObjects();
        for( int i = 0; i < b.length; i++ )
        {
            while( referencedObjects.get( b[i] ) != null )
            {
                ((ReferencedObject)b[i]).removeReferenceHolder( this );
            }
        }
    }

    private final void refreshReferences()
    {
        // Clearing before re-adding keeps the counts matched to the current links instead of
        // accumulating duplicates.
        resetReferences();
        setReferences();
    }

    @Override
    public void setField( Field f )
    {
        // warn about problems with a formula field
        if( f instanceof FormulaField )
        {
            // The same formula warning as in setField2nd; the field is accepted even when a
            // warning is logged.
            String warn = FormulaErrorChecker.getWarning( (FormulaField)f, "the sum field '" + getName() + "'" );
            if( warn != null )
            {
                BaseUtils.logWarn( warn );
            }
        }
        super.setField( f );
        // The refresh moves the registration from the old summarized field to the new one.
        refreshReferences();
    }

    @Override
    public void setGroup( Group g )
    {
        super.setGroup( g );
        // The group is one of the registered dependencies, so changing it needs the same refresh.
        refreshReferences();
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof SummaryField )
        {
            SummaryField b = (SummaryField)obj;
            // Compares the settings and the name only. The summarized field, second field, change
            // and reset links and the chart settings do not take part.
            if( operation == b.operation //
                    && summaryType == b.summaryType //
                    && summaryNth == b.summaryNth //
                    && sortOrder == b.sortOrder //
                    && groupIndex == b.groupIndex //
                    && showPercentVal == b.showPercentVal //
                    && (name == b.name || (name != null && name.equals( b.name ))) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public NodeParser parseElement( final ReportElement parentElement, final String node_name, final Attributes attr, Map extensionMap ) throws ElementParseException
    {
        try
        {
            // A Reference node resolves a field link, and every other node is treated as a value
            // attribute. ReportExceptions are logged, not thrown, and the method always returns
            // null.
            ReportElement reportElement = ReportElement.fromName( node_name );
            switch( reportElement )
            {
            case Reference:
                parseReference2( attr );
                break;

            default:
                parseAttribute( node_name, attr );
            }
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
        }
        return null;
    }

    private void parseReference2( Attributes attr ) throws ReportException
    {
        String name = attr.getValue( "name" );
        String value = attr.getValue( "value" );
        // A missing value attribute throws ReportException. Braces are stripped before the value
        // is looked up in the report.
        if( value == null )
        {
            throw new ReportException( "Reference: value is empty ", 0 );
        }
        value = stripBraces( value );

        // Routing is by the name attribute: "id" sets the summarized field and the other names set
        // their matching links, while unknown names are ignored. These setters recompute the
        // change and reset bytes of summaryType from the field's type code, so the result depends
        // on whether SummaryType was read before or after the reference.
        if( name.equals( "id" ) )
        {
            setField( report.lookupField( false, value, false, true ) );
        }
        else if( name.equals( "2ndField" ) )
        {
            setField2nd( report.lookupField( false, value, false, true ) );
        }
        else if( name.equals( "change_field" ) )
        {
            setChangeField( report.lookupField( false, value, false, true ) );
        }
        else if( name.equals( "reset_field" ) )
        {
            setResetField( report.lookupField( false, value, false, true ) );
        }
    }

    /**
     * Enumeration for SummaryField element attribute tags
     *
     */
    public static enum SummaryFieldAttributeTag
    {
        /**
         * Constant names double as XML element names in writeContent and parseAttribute.
         * DefaultAttribute stands for any tag not listed.
         */
        DefaultAttribute,
        ExecuteOnDb,
        ResetGroupNumber,
        ShowAsPercentValue,
        GroupNumber,
        ChartFieldSelect,
        Operation,
        SummaryNth,
        SummaryType
    }

    @Override
    void parseAttribute( String tagName, Attributes attr ) throws ReportException
    {
        // all summary field elements get "value" attribute
        String value = attr.getValue( "value" );
        // Elements without a value attribute are skipped entirely, including inherited tags that
        // Field would otherwise handle.
        if( value == null )
        {
            return;
        }

        SummaryFieldAttributeTag tag = SummaryFieldAttributeTag.DefaultAttribute;
        try
        {
            // valueOf throws for unknown names, which leaves DefaultAttribute so Field handles the
            // tag.
            tag = SummaryFieldAttributeTag.valueOf( tagName );
        }
        catch( IllegalArgumentException e ) // => this is an unknown Tag, use the
        // default
        {
        }

        switch( tag )
        {
        case ExecuteOnDb:
            executeOnDb = Boolean.valueOf( value ).booleanValue();
            break;
        case ResetGroupNumber:
            // ResetGroupNumber fills sortOrder and GroupNumber fills groupIndex; no Group objects
            // are looked up here.
            sortOrder = Integer.parseInt( value );
            break;
        case GroupNumber:
            groupIndex = Integer.parseInt( value );
            break;
        case ShowAsPercentValue:
            showPercentVal = Boolean.valueOf( value ).booleanValue();
            break;
        case Operation:
            operation = Integer.parseInt( value );
            break;
        case SummaryNth:
            summaryNth = Integer.parseInt( value );
            break;
        case SummaryType:
            summaryType = Integer.parseInt( value );
            break;
        case ChartFieldSelect:
            chartFieldSelect = Integer.parseInt( value );
            break;
        case DefaultAttribute:
        default:
            super.parseAttribute( tagName, attr );
            // let the super class handle all other tags
            return;
        }
    }

    @Override
    protected void writeContent( PrintWriter pw, int td )
    {
        StringBuffer sb = new StringBuffer();

        // Writes the same content as writeChildren, but as value elements named after
        // SummaryFieldAttributeTag so parseAttribute can read them back. Field links use the names
        // parseReference2 checks.
        XmlWriterUtil.writeValueElement( sb, td, SummaryFieldAttributeTag.Operation.name(), XmlWriterUtil.intToString( operation ) );
        XmlWriterUtil.writeValueElement( sb, td, SummaryFieldAttributeTag.SummaryNth.name(), XmlWriterUtil.intToString( summaryNth ) );
        XmlWriterUtil.writeValueElement( sb, td, SummaryFieldAttributeTag.SummaryType.name(), XmlWriterUtil.intToString( summaryType ) );
        XmlWriterUtil.writeValueElement( sb, td, SummaryFieldAttributeTag.ChartFieldSelect.name(), XmlWriterUtil.intToString( chartFieldSelect ) );

        if( resetField != null )
        {
            XmlWriterUtil.writeFieldReferenceValue( sb, td, resetField, "reset_field" );
        }
        if( changeField != null )
        {
            XmlWriterUtil.writeFieldReferenceValue( sb, td, changeField, "change_field" );
        }

        if( getGroup() != null )
        {
            XmlWriterUtil.writeValueElement( sb, td, SummaryFieldAttributeTag.GroupNumber.name(), XmlWriterUtil.intToString( getGroup().indexOf() ) );
        }
        if( resetGroup != null )
        {
            XmlWriterUtil.writeValueElement( sb, td, SummaryFieldAttributeTag.ResetGroupNumber.name(), XmlWriterUtil.intToString( resetGroup.indexOf() ) );
        }
        if( secondField != null )
        {
            XmlWriterUtil.writeFieldReferenceValue( sb, td, secondField, "2ndField" );
        }
        XmlWriterUtil.writeValueElement( sb, td, Field.FieldAttributeTag.GroupNumberType.name(), XmlWriterUtil.intToString( this.groupNumber ) );

        XmlWriterUtil.writeValueElement( sb, td, SummaryFieldAttributeTag.ShowAsPercentValue.name(), XmlWriterUtil.booleanToString( showPercentVal ) );
        XmlWriterUtil.writeValueElement( sb, td, SummaryFieldAttributeTag.ExecuteOnDb.name(), XmlWriterUtil.booleanToString( executeOnDb ) );
        if( sb.length() > 0 )
        {
            pw.print( sb );
        }
    }

    @Override
    public Field duplicate( String suggestedName )
    {
        try
        {
            SummaryField newSumField;
            // The copy is created through the report's field list so it gets a name from there,
            // and then the settings are copied onto it.
            if( getField2nd() == null )
            {
                newSumField = this.report.getFieldsInternal().addSummaryField( this.getField(), this.getSummaryOperation(), suggestedName );
            }
            else
            {
                newSumField = this.report.getFieldsInternal().addSummaryField( this.getField(), this.getField2nd(), this.getSummaryOperation(), suggestedName );
            }

            // Order matters: the change link is set first, because setResetField re-applies the
            // copy's changeField. The copy receives the effective links from the getters, such as
            // a group's nameField, and rebuilds its mode bytes from their type codes.
            newSumField.setChangeField( this.getChangeField() );
            newSumField.setResetField( this.getResetField() );
            // Runs after both links are set. If the copy is already a running total, passing true
            // changes nothing.
            newSumField.setRunningTotal( this.getRunningTotal() );
            newSumField.setShowPercentVal( this.getShowPercentVal() );
            newSumField.setSummaryFieldType( this.getSummaryFieldType() );
            newSumField.setSummaryNth( this.getSummaryNth() );
            newSumField.setSummaryOperation( this.getSummaryOperation() );
            return newSumField;
        }
        catch( ReportException re )
        {
            // A ReportException from addSummaryField is rethrown unchecked as
            // IllegalArgumentException with this field's name.
            throw new IllegalArgumentException( "problems duplicating SummaryField " + this.getName(), re );
        }

    }

    /**
     * Check if the SummaryField is referenced by CrossTab or Chart elements
     *
     * @return true or false
     */
    boolean isReferencedByReport()
    {
        // Only CrossTab or Chart holders count; any other kind of reference holder leaves the
        // result false.
        Object[] refList = getReferenceHolders();
        for( Object ref : refList )
        {
            if( ref instanceof CrossTab )
            {
                return true;
            }
            if( ref instanceof Chart )
            {
                return true;
            }
        }

        return false;
    }
}
