package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A summary field specifies a formula which calculates its
 * value by referring to other fields of the report like additional summary fields, database fields etc.
 */
public class SummaryField extends Field implements ReferenceHolder, Validatable
{

    final static String EXECUTE_ON_DB_SYMBOL = "execute on db";

    final static int EXECUTE_ON_DB = 18273; // number above the regular tag ids

    int summaryType;
    int summaryNth;
    int operation;
    boolean executeOnDB;

    // used to find the CrossTab if the field is used for a CrossTab
    Object crossTabBackLink;

    Field field2nd;
    // index of the reset group
    int resetGroupNumber;
    // the change field
    Field changeField;
    Field resetField;

    Group resetGroup;
    private boolean showPercentVal = false;

    int groupNumber;

    private boolean hasGeneratedName = false;

    private boolean isInternalField = false;

    private FormulaField internalReference;

    /** Used when the operation is SUM, must be a numeric field */
    public static final int SUM = 0;
    /** Used when the operation is AVERAGE, must be a numeric field */
    public static final int AVERAGE = 1;
    /** Used when the operation is SAMPLE_VARIANCE, must be a numeric field */
    public static final int SAMPLE_VARIANCE = 2;
    /** Used when the operation is SAMPLE_STANDARD_DEVIATION, must be a numeric field */
    public static final int SAMPLE_STANDARD_DEVIATION = 3;
    /** Used when the operation is MAXIMUM, must be a comparable field (Number or String) */
    public static final int MAXIMUM = 4;
    /** Used when the operation is MINIMUM, must be a comparable field (Number or String) */
    public static final int MINIMUM = 5;
    /** Used when the operation is COUNT, can be a database field */
    public static final int COUNT = 6;
    /** Used when the operation is POP_VARIANCE, must be a numeric field */
    public static final int POP_VARIANCE = 7;
    /** Used when the operation is POP_STANDARD_DEVIATION, must be a numeric field */
    public static final int POP_STANDARD_DEVIATION = 8;
    /** Used when the operation is DISTINCT_COUNT, can be a database field */
    public static final int DISTINCT_COUNT = 9;
    /** Used when the operation is CORRELATION, must be a numeric field */
    public static final int CORRELATION = 10;
    /** Used when the operation is COVARIANCE, must be a numeric field */
    public static final int COVARIANCE = 11;
    /** Used when the operation is WEIGHTED_AVERAGE, must be a numeric field */
    public static final int WEIGHTED_AVERAGE = 12;
    /** Used when the operation is MEDIAN, must be a numeric field */
    public static final int MEDIAN = 13;
    /** Used when the operation is PERCENTILE, must be a numeric field */
    public static final int PERCENTILE = 14;
    /** Used when the operation is NTH_LARGEST, must be a comparable field (Number or String) */
    public static final int NTH_LARGEST = 15;
    /** Used when the operation is NTH_SMALLEST, must be a comparable field (Number or String) */
    public static final int NTH_SMALLEST = 16;
    /** Used when the operation is MODE */
    public static final int MODE = 17;
    /** Used when the operation is NTH_MOST_FREQUENT */
    public static final int NTH_MOST_FREQUENT = 18;
    /** Used when the operation is PERCENTAGE, must be a numeric field */
    public static final int PERCENTAGE = 19;

    /** Used when the operation is NoSummaryOperation, must not be a value of a field */
    public static final int NO_SUMMARY_OPERATION = 20;

    public static final int SUMMARY_REPORT = 0;
    public static final int SUMMARY_CROSSTAB = 1;
    public static final int SUMMARY_CHART = 3;

    private final static int RESET_NEVER = 0;
    private final static int RESET_ON_CHANGE_OF_FIELD = 1;
    private final static int RESET_ON_CHANGE_OF_GROUP = 2;
    private final static int RESET_USING_FORMULA = 3;
    private final static String RESET_TYPES[] =
        {
            "RESET_NEVER", "RESET_ON_CHANGE_OF_FIELD", "RESET_ON_CHANGE_OF_GROUP", "RESET_USING_FORMULA"
        };
    private final static int CHANGE_FOR_EACH_RECORD = 0;
    private final static int CHANGE_ON_CHANGE_OF_FIELD = 1;
    private final static int CHANGE_ON_CHANGE_OF_GROUP = 2;
    private final static int CHANGE_USING_FORMULA = 3;
    private static String[] CHANGE_TYPES =
        {
            "CHANGE_FOR_EACH_RECORD", "CHANGE_ON_CHANGE_OF_FIELD", "CHANGE_ON_CHANGE_OF_GROUP", "CHANGE_USING_FORMULA"
        };

    /**
     * Creates a summary field.
     * @param renderer the renderer this field belongs to
     */
    protected SummaryField( RendererBase renderer )
    {
        type = 11;
        this.renderer = renderer;
        valueType = 6;
    }

    /**
     * Sets the name of the sum field.
     *
     * @param name The name of the summary field
     */
    @Override
    public void setName( String name )
    {
        if( name == null || name.length() == 0 )
        {
            throw new IllegalArgumentException( "The name of a sum field cannot be empty." );
        }
        else if( name.equals( this.name ) )
        {
            // Returns before the duplicate check when the name is unchanged.
            return;
        }
        // Without a renderer the name is not stored and no uniqueness check is done.
        if( renderer == null )
        {
            return;
        }
        //Check that no SummaryField of the same name already exists
        if( Fields.checkNameExists( renderer.summaryFields, name ) )
        {
            throw ExceptionFactory.createNameAlreadyExistsException( "SummaryField", name, null );
        }
        try
        {
            rename( name );
        }
        catch( ReportException e )
        {
            // Rename failures become an unchecked exception that keeps the cause.
            throw new IllegalArgumentException( "Name not allowed", e );
        }
    }

    /**
     * Ensures that the sum field has a valid name. If the sum field name is empty
     * or was generated before, the method generates a new internal name for this field.
     * @return name the current name or the generated name
     */
    String findUniqueName()
    {
        // Once a name has been generated, hasGeneratedName stays true. Every later call rebuilds
        // the name from the current operation, field and group, even after setName.
        if( hasGeneratedName || name == null || name.length() == 0 )
        {
            hasGeneratedName = true;
            setName( getUniqueName() );
        }
        return getName();
    }

    /**
     * @return the unique name of the summary field.
     */
    String getUniqueName()
    {
        if( getField() != null )
        {
            // With operation SUM, field "Amount" and group field "Region", the base is "Sum
            // Amount,Region".
            String baseName = getOperationName( getSummaryOperation() ) + ' ' + getField().getName();
            Group group = getGroup();
            if( group != null )
            {
                baseName += ',' + group.getField().getName();
            }
            // Up to 50 candidates are tried: "Sum Amount,Region", then "Sum Amount,Region (1)" up
            // to "(49)".
            for( int suffix = 0; suffix < 50; suffix++ )
            {
                String uniqueName = baseName + (suffix == 0 ? "" : " (" + suffix + ")");
                if( !Fields.checkNameExists( renderer.summaryFields, uniqueName ) )
                {
                    return uniqueName;
                }
            }
        }

        for( int suffix = 0; suffix < 50; suffix++ )
        {
            // Used when there is no field or all 50 names are taken. The number is hashCode() plus
            // the suffix.
            String uniqueName = "sum Field id " + (hashCode() + suffix);
            if( !Fields.checkNameExists( renderer.summaryFields, uniqueName ) )
            {
                return uniqueName;
            }
        }
        // If all candidates are taken, the current name is returned unchanged; it may be null or
        // empty.
        return getName();
    }

    /**
     * set the summary operation used to calculate the summary field value
     * @param op one of the defined summary operations.
     */
    public final void setSummaryOperation( int op )
    {
        operation = op;
    }

    /**
     * @return summary operation used to calculate the summary field value 
     */
    public int getSummaryOperation()
    {
        return operation;
    }

    /**
     * Enumeration which defines the summary operation for a summary field.
     */
    public static enum SummaryOperations
    {
        /** Defines the summary operation SUM, must be a numeric field */
        Sum(SummaryField.SUM, "Sum"),
        /** Defines the summary operation AVERAGE, must be a numeric field */
        Average(SummaryField.AVERAGE, "Average"),
        /** Defines the summary operation SAMPLE_VARIANCE, must be a numeric field */
        Variance(SummaryField.SAMPLE_VARIANCE, "Variance"),
        /** Defines the summary operation SAMPLE_STANDARD_DEVIATION, must be a numeric field */
        StdDeviation(SummaryField.SAMPLE_STANDARD_DEVIATION, "StdDeviation"),
        /** Defines the summary operation MAXIMUM, must be a comparable field (Number or String) */
        Maximum(SummaryField.MAXIMUM, "Maximum"),
        /** Defines the summary operation MINIMUM, must be a comparable field (Number or String) */
        Minimum(SummaryField.MINIMUM, "Minimum"),
        /** Defines the summary operation COUNT, can be a database field */
        Count(SummaryField.COUNT, "Count"),
        /** Defines the summary operation POP_VARIANCE, must be a numeric field */
        PopVariance(SummaryField.POP_VARIANCE, "PopVariance"),
        /** Defines the summary operation POP_STANDARD_DEVIATION, must be a numeric field */
        PopStdVariance(SummaryField.POP_STANDARD_DEVIATION, "PopStdVariance"),
        /** Defines the summary operation DISTINCT_COUNT, can be a database field */
        DistinctCount(SummaryField.DISTINCT_COUNT, "DistinctCount"),
        /** Defines the summary operation CORRELATION, must be a numeric field */
        Correlation(SummaryField.CORRELATION, "Correlation"),
        /** Defines the summary operation COVARIANCE, must be a numeric field */
        Covariance(SummaryField.COVARIANCE, "Covariance"),
        /** Defines the summary operation WEIGHTED_AVERAGE, must be a numeric field */
        WeightedAverage(SummaryField.WEIGHTED_AVERAGE, "WeightedAverage"),
        /** Defines the summary operation MEDIAN, must be a numeric field */
        Median(SummaryField.MEDIAN, "Median"),
        /** Defines the summary operation PERCENTILE, must be a numeric field */
        Percentile(SummaryField.PERCENTILE, "Percentile"),
        /** Defines the summary operation NTH_LARGEST, must be a comparable field (Number or String) */
        NthLargest(SummaryField.NTH_LARGEST, "NthLargest"),
        /** Defines the summary operation NTH_SMALLEST, must be a comparable field (Number or String) */
        NthSmallest(SummaryField.NTH_SMALLEST, "NthSmallest"),
        /** Defines the summary operation MODE */
        Mode(SummaryField.MODE, "Mode"),
        /** Defines the summary operation NTH_MOST_FREQUENT */
        NthMostFrequent(SummaryField.NTH_MOST_FREQUENT, "NthMostFrequent"),
        /** Defines the summary operation PERCENTAGE, must be a numeric field */
        Percentage(SummaryField.PERCENTAGE, "Percentage"),
        /** Defines the summary operation NoSummaryOperation, must not be a value of a field */
        NoSummaryOperation(SummaryField.NO_SUMMARY_OPERATION, "NoSummaryOperation");

        private int id;

        private String name;

        private SummaryOperations( int id, String name )
        {
            this.id = id;
            this.name = name;
        }

        /**
         * @return the id for this operation as static field of this instance.
         */
        int getID()
        {
            return id;
        }

        /**
         * @return the name for this operation as readable text.
         */
        String getName()
        {
            return name;
        }
    };

    /**
     * Returns a human readable name for the summary operation.
     *
     * @param operation The summary operation id. Should be a value between 0 and 20.
     * @return the operation name, or an empty string
     */
    public static final String getOperationName( int operation )
    {
        // There are 21 constants, so valid ids are 0 to 20. Out-of-range ids yield
        // "NoSummaryOperation", not an empty string.
        if( operation < 0 || operation >= SummaryOperations.values().length )
        {
            return SummaryOperations.NoSummaryOperation.getName();
        }
        for( int lp = 0; lp < SummaryOperations.values().length; lp++ )
        {
            // Lookup is by position in values(), so the enum constants must stay in id order, Sum
            // = 0 through NoSummaryOperation = 20.
            SummaryOperations sOps = SummaryOperations.values()[operation];
            if( sOps.getID() == operation )
            {
                return sOps.getName();
            }
        }
        return "";
    }

    /**
     * Returns the id of the summary operation that is specified by a name.
     *
     * @param operation The name of the summary operation.
     * @return the operation id
     */
    public static final int getSummaryOperation( String operation )
    {
        try
        {
            // Matching is against the constant names, such as "Sum" or "NthLargest", and is
            // case-sensitive. Unknown names give 20. A null name throws NullPointerException from
            // Enum.valueOf, which is not caught here.
            return SummaryOperations.valueOf( operation ).getID();
        }
        catch( IllegalArgumentException exc )
        {
            // ignore.
        }
        return SummaryOperations.NoSummaryOperation.getID();
    }

    /**
     * Returns the summary field type (report/chart/crosstab).
     *
     * @return the summary field type
     */
    public int getSummaryFieldType()
    {
        return groupNumberType;
    }

    /**
     * Sets the summary field type (report/chart/crosstab).
     * @param type  summary field type
     */
    public void setSummaryFieldType( int type )
    {
        groupNumberType = type;
    }

    /**
     * set the reset type
     * @param type  the new reset type
     */
    private void setResetType( int type )
    {
        // Out-of-range codes are ignored silently and the stored code stays unchanged.
        if( type < 0 || type > 3 )
        {
            return;
        }
        // summaryType packs two codes: the change type in the low byte and the reset type in the
        // second byte. Change type 2 with reset type 1 gives 0x0102 = 258. This line keeps the low
        // byte and replaces only the reset byte.
        summaryType = (summaryType & 255) | (type << 8);
    }

    /**
     * return the reset type
     */
    private int getResetType()
    {
        // This shift returns everything above the low byte, so a raw summaryType with higher bits
        // set yields a code above 3.
        return summaryType >> 8;
    }

    /**
     * Returns the field used for resetting the sum. This method returns a <code>DatabaseField</code>, a <code>FormulaField</code>,
     * a <code>RunningTotalField</code> or a <code>SummaryField</code> depending on which field has been set as the
     * reset field.
     *
     * @return the field used to reset the sum
     */
    public Field getResetField()
    {
        switch( getResetType() )
        {
            case RESET_NEVER:
                return null;
            case RESET_ON_CHANGE_OF_FIELD:
                // can be a user field or a running total field
                if( (resetField != null) && (resetField.type == 14) )
                {
                    return resetField;
                }
                return null;
            case RESET_ON_CHANGE_OF_GROUP:
                if( resetGroup != null )
                {
                    return resetGroup.groupName;
                }
                break;
            case RESET_USING_FORMULA:
                // go to break bellow
                break;
            default:
                // Within this class, reset codes above 3 can only come from a raw summaryType read
                // from XML, because setResetType ignores them.
                throw new IllegalStateException( "Unknown resetType " + getResetType() );
        }
        // can be any field
        if( (resetField != null) && (resetField.type == 13) )
        {
            return resetField;
        }
        return null;
    }

    /**
     * Set the reset field of the SummaryField
     * @param in the field used to reset the sum, or null to never reset
     */
    public void setResetField( Field in )
    {
        if( in == null )
        {
            setResetType( RESET_NEVER );
            resetField = null;
            resetGroup = null;
            updateReferences();
            return;
        }
        switch( in.type )
        {
            // Type 12 takes its reset group from in.getGroup(). Unlisted types keep the previous
            // reset code but still replace resetField.
            case 12:
                setResetType( RESET_ON_CHANGE_OF_GROUP );
                resetGroup = in.getGroup();
                // we register it bellow
                break;
            case 13:
                setResetType( RESET_USING_FORMULA );
                // we register it bellow
                break;
            case 14:
                setResetType( RESET_ON_CHANGE_OF_FIELD );
                // we register it bellow
                break;
        }
        // The stored value is whatever convertToUserFormula returns for the argument.
        resetField = FormulaField.convertToUserFormula( in );

        // Re-applying also re-derives the change code and the group from the current change field.
        // A null change field therefore clears the group.
        setChangeField( changeField ); // If changeField is RunningTotal, then it might be outdated now.
        updateReferences();
    }

    /**
     * set the change type.
     * @param type  the type
     */
    private void setChangeType( int type )
    {
        if( type < 0 || type > 3 )
        {
            return;
        }
        // & binds tighter than |, so the reset byte is kept and only the change code is replaced.
        // For summaryType 0x0102 and type 3 the result is 0x0103.
        summaryType = summaryType & 0xff00 | type;
    }

    /**
     * return the change type
     */
    private int getChangeType()
    {
        return summaryType & 0xff;
    }

    /**
     * Returns the field used to change the sum. This method returns a <code>DatabaseField</code>, a <code>FormulaField</code>,
     * or a <code>RunningTotalField</code> depending on which field has been set as the
     * change field.
     *
     * @return the field used to change the sum
     */
    public Field getChangeField()
    {
        switch( getChangeType() )
        {
            case CHANGE_FOR_EACH_RECORD:
                return null;
            case CHANGE_ON_CHANGE_OF_FIELD:
                // For a plain summary the stored change code 1 is only the marker, so control
                // drops to the group branch and the group name field is returned. duplicate()
                // carries the group over through this.
                if( getRunningTotal() )
                {
                    if( (changeField != null) && (changeField.type == 14) )
                    {
                        return changeField;
                    }
                    return null;
                }
                break;
            case CHANGE_ON_CHANGE_OF_GROUP:
                // go to group bellow
                break;
            case CHANGE_USING_FORMULA:
                if( (changeField != null) && (changeField.type == 13) )
                {
                    return changeField;
                }
                return null;
            default:
                throw new IllegalStateException( "Unknown changeType " + getChangeType() );
        }
        if( getGroup() != null )
        {
            return getGroup().groupName;
        }
        return null;
    }

    /**
     * Set the change field of the SummaryField
     * @param in the field used to change the sum, or null
     */
    public void setChangeField( Field in )
    {
        if( in == null )
        {
            // A null change field always clears the group, whether or not this is a running total.
            setGroup( null );
            if( !getRunningTotal() )
            { // we need also the group checks here
                check();
                updateReferences();
                return;
            }
            // This branch does not return, so the code below runs as well, with a null argument.
            setChangeType( CHANGE_FOR_EACH_RECORD );
            check();
            updateReferences();
        }
        else
        {
            switch( in.type )
            {
                // Type 12 is the kind whose getGroup() gives the group to change on. Other
                // unlisted types keep the previous change code but still replace changeField.
                case 12:
                    setChangeType( CHANGE_ON_CHANGE_OF_GROUP );
                    setGroup( in.getGroup() );
                    break;
                case 13:
                    setChangeType( CHANGE_USING_FORMULA );
                    break;
                case 14:
                    setChangeType( CHANGE_ON_CHANGE_OF_FIELD );
                    // we register it bellow
                    break;
            }
        }
        changeField = FormulaField.convertToUserFormula( in );

        check();
        updateReferences();
    }

    /**
     * @return Nth value of the summary calculation.
     */
    public int getSummaryNth()
    {
        return summaryNth;
    }

    /**
     * @param nth value of the summary calculation.
     */
    public void setSummaryNth( int nth )
    {
        summaryNth = nth;
    }

    /**
     * Enables the show as percent value only valid for crosstabs.
     *
     * @param enable True enable the show as percent option.
     */
    public void setShowPercentVal( boolean enable )
    {
        showPercentVal = enable;
    }

    /**
     * Returns true if the show as percent option is enabled.
     *
     * @return True if the show as percent option is enabled.
     */
    public boolean getShowPercentVal()
    {
        return showPercentVal;
    }

    /**
     * Returns true if and only if the summary field is used as a running total
     * field. Running total calculates the sum of all fields that have been found
     * up to now.
     *
     * @return true if the summary field should be used as a running total
     */
    public boolean getRunningTotal()
    {
        // The value 1 (change code 1, reset code 0) marks a plain summary. Any other summaryType,
        // or any change field, makes this a running total. A running total that changes on a field
        // and never resets is therefore told apart from a plain summary only by its non-null
        // change field.
        return (changeField != null) || (summaryType != 1);
    }

    /**
     * Sets the summary field to be used as a running total field
     *
     * @param running_total if true than a running total calculation is
     *        set to be performed
     */
    public void setRunningTotal( boolean running_total )
    {
        if( running_total )
        {
            if( !getRunningTotal() )
            {
                // Only a plain summary is switched, to 0: change for each record, never reset. An
                // existing running-total setup is kept as it is.
                summaryType = 0;
            }
        }
        else
        {
            changeField = null;
            // Storing the marker 1 also sets the reset code back to RESET_NEVER, and the change
            // field is dropped.
            summaryType = 1;
        }
    }

    @Override
    Field[] newFields( int size )
    {
        return new SummaryField[size];
    }

    /**
     * Returns the value type of this summary field.
     *
     * @return the value type, or -1 if it is unknown or the field is wrongly configured
     */
    @Override
    public int getValueType()
    {
        try
        {
            // Any ReportException is swallowed, so -1 stands for both a missing field and a wrong
            // setup. The call also updates valueType as a side effect.
            return getValueTypeChecking();
        }
        catch( ReportException e )
        {
            return -1;
        }
    }

    /**
     * Returns the valuetype of the SummaryField and can throw exceptions, if the field is wrong configured.
     * 
     * @return the SummaryField valuetype
     * @throws ReportException if the SummaryField is wrong configured.
     */
    private int getValueTypeChecking() throws ReportException
    {
        if( getField() == null )
        {
            return -1;
        }
        switch( operation )
        {
            case AVERAGE:
                // doesn't do much sense to use an average on BigDecimal, but is allowed
                // and we take currency from field

            case SUM:
                // AVERAGE falls through to here, so it shares the SUM rules. Only the low four
                // bits of the input type are compared. The result keeps the input type, so a type
                // 7 field sums to type 7. valueType is assigned before the check, so the error
                // names the rejected type and the field keeps that type after the throw.
                valueType = getField().getValueType() & 0xF;
                if( valueType != 6 && valueType != 7 )
                {
                    Object[] args =
                        {
                            "NUMBER or CURRENCY", getValueTypeString(), paramString()
                        };
                    throw ReportExceptionFactory.createReportException( ErrorCode.WrongValueType, args );
                }
                break;

            case MEDIAN:
            case PERCENTILE:
            case SAMPLE_STANDARD_DEVIATION:
                valueType = getField().getValueType() & 0xF;
                if( valueType != 6 && valueType != 7 )
                {
                    Object[] args =
                        {
                            "NUMBER or CURRENCY", getValueTypeString(), paramString()
                        };
                    throw ReportExceptionFactory.createReportException( ErrorCode.WrongValueType, args );
                }
                break;
            case MAXIMUM: // can be also used with strings
            case MINIMUM: // can be also used with strings
            case NTH_LARGEST: // NTH_LARGEST/SMALLEST - can deal also with strings
            case NTH_SMALLEST: // NTH_LARGEST/SMALLEST - can deal also with strings
                valueType = getField().getValueType() & 0xF;
                break;
            case DISTINCT_COUNT:
            case COUNT:
                // Counts always yield type 6, whatever is counted.
                valueType = 6;
                break;
            case WEIGHTED_AVERAGE:
            case CORRELATION:
            case COVARIANCE:
                if( field2nd == null )
                {
                    // A missing second field gives -1 without an exception, so validate() does not
                    // report it as an error.
                    return -1;
                }
                int tmp1 = getField().getValueType() & 15;
                int tmp2 = field2nd.getValueType() & 15;
                // Both inputs must be 6 or 7, and the result follows the first field: inputs (7,
                // 6) give 7.
                if( tmp1 == 6 && (tmp2 == 6 || tmp2 == 7) )
                {
                    valueType = tmp1;
                }
                else if( tmp1 == 7 && (tmp2 == 6 || tmp2 == 7) )
                {
                    valueType = tmp1;
                }
                else
                {
                    // Before the throw, valueType is set to the second field's type when the first
                    // is 6, otherwise to the first. The message reports that type.
                    if( tmp1 == 6 )
                    {
                        valueType = tmp2;
                    }
                    else
                    {
                        valueType = tmp1;
                    }
                    Object[] args =
                        {
                            "NUMBER", getValueTypeString(), paramString()
                        };
                    throw ReportExceptionFactory.createReportException( ErrorCode.WrongValueType, args );
                }
                break;
            case PERCENTAGE:
                valueType = 6;
                break;
            case SAMPLE_VARIANCE:
            case POP_VARIANCE:
            case POP_STANDARD_DEVIATION:
                int temp = getField().getValueType() & 0xF;
                if( temp != 6 && temp != 7 )
                {
                    Object[] args =
                        {
                            "NUMBER", getValueTypeString(), paramString()
                        };
                    throw ReportExceptionFactory.createReportException( ErrorCode.WrongValueType, args );
                }
                // The variance family always yields type 6, even for type 7 input.
                valueType = 6;
                break;
            default:
                valueType = getField().getValueType() & 0xF;
        }
        return valueType;
    }

    @Override
    public String paramString()
    {
        StringBuilder str = new StringBuilder( getTypeAsString() );
        str.append( ":'" ).append( name ).append( '\'' );
        str.append( '{' );
        if( getField() != null )
        {
            str.append( getField().getName() );
        }
        if( getGroup() != null && getGroup().getField() != null )
        {
            str.append( ',' ).append( getGroup().getField().getName() );
        }
        str.append( "}, " );
        if( getRunningTotal() )
        {
            str.append( "RT" );
        }
        else
        {
            str.append( "SUM" );
        }
        str.append( ' ' );
        str.append( summaryTypeToString( summaryType ) );
        str.append( ", " );
        str.append( "operation: " );
        try
        {
            // Appends the numeric operation id, not its name.
            str.append( getSummaryOperation() );
        }
        catch( Exception e )
        {
            str.append( "UNK" );
        }
        str.append( ", value type: " ).append( getValueTypeString() );
        return str.toString();
    }

    /**
     * Generates the name of a new SummaryField
     * @param fieldname name of the summarized field
     * @param resetField name of the reset field, or null
     * @param operation summary operation
     * @return name
     */
    public static String generateName( String fieldname, String resetField, int operation )
    {
        return generateName( fieldname, resetField, operation, null );
    }

    /**
     * Generates the name of a new SummaryField
     * @param fieldName name of the summarized field
     * @param resetField name of the reset field, or null
     * @param operation summary operation
     * @param groupName name of the group, or null
     * @return name
     */
    public static String generateName( String fieldName, String resetField, int operation, String groupName )
    {
        // generateName("Amount", "Year", SUM, "Region") gives "Sum of Amount, Region, Year". Note
        // the different format from getUniqueName.
        String name = getOperationName( operation ) + " of " + fieldName;
        if( groupName != null )
        {
            name += ", " + groupName;
        }
        if( resetField != null )
        {
            name += ", " + resetField;
        }
        return name;
    }

    private boolean check()
    {
        return true;
    }

    /**
     * return the summary type as string
     */
    private String summaryTypeToString( int summaryType )
    {
        int index = 0;
        // Reset code from bits 8 and 9. 0x0201 renders as "CHANGE_ON_CHANGE_OF_FIELD,
        // RESET_ON_CHANGE_OF_GROUP".
        if( (summaryType & 0x0300) == 0x0300 )
        {
            index = 3;
        }
        else if( (summaryType & 0x0200) == 0x0200 )
        {
            index = 2;
        }
        else if( (summaryType & 0x0100) == 0x0100 )
        {
            index = 1;
        }
        return CHANGE_TYPES[summaryType & 0x000f] + ", " + RESET_TYPES[index];
    }

    /**
     * Returns a second field which is needed if first field is a
     * summary field based on more than one field (i.e. CORRELATION).
     */
    public Field getField2nd()
    {
        return field2nd;
    }

    /**
     * Sets a second field which is needed if first field is a
     * summary field based on more than one field (i.e. CORRELATION).
     * A warning of field2nd is a formula field referencing already summary fields
     */
    public void setField2nd( Field field2nd )
    {
        // A formula with an unsuitable evaluation time only raises a warning. It is still set.
        if( field2nd instanceof FormulaField )
        {
            String res = Utils.isValidEvaluateTime( (FormulaField)field2nd, "the sum field '" + getName() + '\'' );
            if( res != null )
            {
                BaseUtils.warning( res );
            }
        }
        this.field2nd = field2nd;
        updateReferences();
    }

    @Override
    final void readFieldProps( int tag, String value, ParserXML parser )
    {
        switch( tag )
        {
            case EXECUTE_ON_DB:
                // Any value other than "true", ignoring case, reads as false.
                executeOnDB = Boolean.valueOf( value ).booleanValue();
                break;
            case 203:
                resetGroupNumber = Integer.parseInt( value );
                break;
            case 202:
                groupNumber = Integer.parseInt( value );
                break;
            case 176:
                operation = Integer.parseInt( value );
                break;
            case 178:
                // Stored as it is, so both packed codes come straight from the file.
                summaryType = Integer.parseInt( value );
                break;
            case 220:
                showPercentVal = Boolean.valueOf( value ).booleanValue();
                break;
            case 182:
                summaryNth = Integer.parseInt( value );
                break;
            default:
                super.readFieldProps( tag, value, parser );
        }
    }

    /**
     * <b>EXPERT USERS ONLY:</b> Returns the SQL string associated with this summary field.
     *
     * @return the String for SQL execution.
     * @exception ReportException if the field can not be executed on the database
     */
    String toSql() throws ReportException
    {
        if( isExecuteOnDB() )
        {
            String opString = "";
            switch( operation )
            {
                case SummaryField.AVERAGE:
                    opString = "AVG";
                    break;
                case SummaryField.COUNT:
                    opString = "COUNT";
                    break;
                case SummaryField.MAXIMUM:
                    opString = "MAX";
                    break;
                case SummaryField.MINIMUM:
                    opString = "MIN";
                    break;
                case SummaryField.SUM:
                    opString = "SUM";
                    break;
            }
            // SUM over a field named "Amount" gives "SUM(Amount)". The field name is inserted as
            // it is.
            return opString + '(' + getField().name + ')';
        }
        Object[] args =
            {
                paramString()
            };
        throw ReportExceptionFactory.createReportException( ErrorCode.NotExecutableOnDB, args );
    }

    boolean isExecuteOnDB()
    {
        // Pushing the calculation to the database is only allowed for a total over all rows: no
        // reset field, change field, reset group or group.
        if( !executeOnDB )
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
        // Only these five operations qualify. toSql maps exactly these five to SQL aggregates, so
        // the two switches must stay in step.
        switch( operation )
        {
            case SummaryField.AVERAGE:
            case SummaryField.COUNT:
            case SummaryField.MAXIMUM:
            case SummaryField.MINIMUM:
            case SummaryField.SUM:
                return true;
            default:
                return false;
        }
    }

    /**
     * Replaces the first found table alias in the name of this field with the new alias.
     * @param oldAlias the old alias name
     * @param newAlias the new alias name
     */
    public void changeAliasName( String oldAlias, String newAlias )
    {
        DatabaseTables dbTables = renderer.getDbTables();
        String aliasName;
        int index = 0;
        int count = dbTables.getSqlAliasCount();
        while( index < count )
        {
            aliasName = dbTables.getSqlAliasNames()[index++];
            // As soon as the new alias is found in the list, the method stops. Aliases listed
            // before it may already have been matched.
            if( aliasName.equals( newAlias ) )
            {
                return;
            }
            // Matching is by plain substring. The first alias in list order that occurs anywhere
            // in the name is replaced, at its first occurrence only. Renaming t1 to t2 turns "Sum
            // of t1.Amount" into "Sum of t2.Amount". setName may throw if that name already
            // exists.
            if( getName().indexOf( aliasName ) != -1 )
            {
                setName( getName().substring( 0, getName().indexOf( aliasName ) ) + newAlias
                    + getName().substring( getName().indexOf( aliasName ) + aliasName.length() ) );
                return;
            }
        }
    }

    /**
     * The head where the reference are stored
     */
    protected DefaultReferenceHolder defaultHolder = new DefaultReferenceHolder( this );

    @Override
    public final void addReferencedObject( ReferencedObject ro )
    {
        defaultHolder.addReferencedObject( ro );
    }

    @Override
    public final ReferencedObject[] getReferencedObjects()
    {
        return defaultHolder.getReferencedObjects();
    }

    @Override
    public final int getRealReferencedObjectCount()
    {
        return defaultHolder.getRealReferencedObjectCount();
    }

    @Override
    public final int getReferencedObjectCount()
    {
        return defaultHolder.getReferencedObjectCount();
    }

    @Override
    public final void removeReferencedObject( ReferencedObject ro )
    {
        defaultHolder.removeReferencedObject( ro );
    }

    /**
     * Set references for this field
     */
    @Override
    public void setReferences()
    {
        if( getField() != null )
        {
            getField().addReferenceHolder( this );
        }
        if( getGroup() != null )
        {
            getGroup().addReferenceHolder( this );
        }
        // getChangeField and getResetField throw IllegalStateException for unknown codes. Catching
        // it here lets the reset group and the second field still be registered.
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
        if( field2nd != null )
        {
            field2nd.addReferenceHolder( this );
        }
    }

    /**
     * Reset references for this field
     */
    @Override
    public void resetReferences()
    {
        defaultHolder.resetReferences();
    }

    private final void updateReferences()
    {
        // References are rebuilt from the current fields after every change of field, group,
        // change or reset field.
        resetReferences();
        setReferences();
    }

    /**
     * set the field to calculate the summary.
     * 
     * @param field the field to calculate the summary
     */
    @Override
    public void setField( Field field )
    {
        if( field instanceof FormulaField )
        {
            // As with the second field, a warning does not stop the field from being set.
            String res = Utils.isValidEvaluateTime( (FormulaField)field, "the sum field '" + getName() + '\'' );
            if( res != null )
            {
                BaseUtils.warning( res );
            }
        }
        super.setField( field );
        updateReferences();
    }

    /**
     * Set a new group for this element
     * @param group the new group, or null
     */
    @Override
    public void setGroup( Group group )
    {
        // refresh the group name field of the old group
        if( getGroup() != null && getGroup().getGroupNameField() != null )
        {
            // This runs before super.setGroup, while getGroup() still returns the old group.
            Fields.initiateRefreshEvent( renderer, getGroup().getGroupNameField(), 2 );
        }

        super.setGroup( group );
        updateReferences();

        // and of the new one
        if( group != null && group.getGroupNameField() != null )
        {
            Fields.initiateRefreshEvent( renderer, group.getGroupNameField(), 2 );
        }
    }

    @Override
    public boolean equals( Object o )
    {
        if( o instanceof SummaryField )
        {
            SummaryField temp = (SummaryField)o;
            // Equality compares the numeric settings, showPercentVal and the name. It does not
            // compare the summarized field, the second field, or the change and reset fields.
            if( operation != temp.operation )
            {
                return false;
            }
            if( summaryType != temp.summaryType )
            {
                return false;
            }
            if( summaryNth != temp.summaryNth )
            {
                return false;
            }
            if( groupNumber != temp.groupNumber )
            {
                return false;
            }
            if( resetGroupNumber != temp.resetGroupNumber )
            {
                return false;
            }
            if( showPercentVal != temp.showPercentVal )
            {
                return false;
            }

            // Two null names count as equal.
            return (name == temp.name) || (name != null && name.equals( temp.name ));
        }
        return false;
    }

    @Override
    public NodeParser parseElement( XMLTag parentTag, String localName, Attributes attributes, Map<String, Object> stack )
        throws FatalParserException
    {
        try
        {
            XMLTag tag = XMLTag.getValueOf( localName );
            switch( tag )
            {
                case Reference :
                    extractSumFieldReference( attributes );
                    break;
                default :
                    readFieldProps( localName, attributes );
                    break;
            }
        }
        catch( ReportException e )
        {
            // A ReportException is only logged, so a bad element does not stop parsing of the
            // rest.
            BaseUtils.printStackTrace( e );
        }
        return null;
    }

    /**
     * Parse the Data XML Node
     * @param attributes XML Node attributes
     * @throws ReportException if the referenced field can not be set
     */
    private void extractSumFieldReference( Attributes attributes ) throws ReportException
    {
        String type = attributes.getValue( "name" );
        String reference = attributes.getValue( "value" );
        if( reference == null || reference.isEmpty() )
        {
            return;
        }
        // The "name" attribute selects the slot. These names match the ones saveFieldXML2 writes,
        // and unknown names are ignored.
        reference = trimAwayBrackets( reference );
        if( type.equals( "id" ) )
        {
            setField( renderer.getFieldByRefName( false, reference ) );
        }
        else if( type.equals( "2ndField" ) )
        {
            setField2nd( renderer.getFieldByRefName( false, reference ) );
        }
        else if( type.equals( "change_field" ) )
        {
            setChangeField( renderer.getFieldByRefName( false, reference ) );
        }
        else if( type.equals( "reset_field" ) )
        {
            setResetField( renderer.getFieldByRefName( false, reference ) );
        }
    }

    /**
     * Attributetags for References.
     */
    public static enum SummaryFieldAttributeTag
    {
        /** used by default */
        DefaultAttribute,

        /** THe id for Execute on DB attribute field */
        ExecuteOnDb,

        /** THe id for Reset group number attribute field */
        ResetGroupNumber,

        /** THe id for Show as percent attribute field */
        ShowAsPercentValue,

        /** THe id for group number attribute field */
        GroupNumber,

        /** THe id for operation attribute field */
        Operation,

        /** THe id for summary nth attribute field */
        SummaryNth,

        /** THe id for summary type attribute field */
        SummaryType;
    }

    @Override
    void readFieldProps( String localName, Attributes attributes ) throws ReportException
    {
        String sValue = attributes.getValue( "value" );
        if( sValue == null )
        {
            // Without a value attribute nothing is read, and the superclass is not consulted
            // either.
            return;
        }
        SummaryFieldAttributeTag valueof = SummaryFieldAttributeTag.DefaultAttribute;
        try
        {
            // Unknown local names stay DefaultAttribute and are passed to the superclass.
            valueof = SummaryFieldAttributeTag.valueOf( localName );
        }
        catch( IllegalArgumentException e )
        {
            //ignore
        }
        switch( valueof )
        {
            case ExecuteOnDb :
                executeOnDB = Boolean.valueOf( sValue ).booleanValue();
                break;
            case ResetGroupNumber :
                // A non-numeric value throws NumberFormatException, which is not caught here.
                resetGroupNumber = Integer.parseInt( sValue );
                break;
            case GroupNumber :
                groupNumber = Integer.parseInt( sValue );
                break;
            case Operation :
                operation = Integer.parseInt( sValue );
                break;
            case SummaryType :
                // Stored without a range check, so both codes are taken as written.
                summaryType = Integer.parseInt( sValue );
                break;
            case ShowAsPercentValue :
                showPercentVal = Boolean.valueOf( sValue ).booleanValue();
                break;
            case SummaryNth :
                summaryNth = Integer.parseInt( sValue );
                break;
            default :
                super.readFieldProps( localName, attributes );
                break;
        }
    }

    @Override
    protected void saveFieldXML2( PrintWriter pw, int depth )
    {
        StringBuilder buffer = new StringBuilder();
        CoderXML.printAttributeXML2( buffer, depth, SummaryFieldAttributeTag.Operation.name(), CoderXML.printInteger( operation ) );
        CoderXML.printAttributeXML2( buffer, depth, SummaryFieldAttributeTag.SummaryNth.name(), CoderXML.printInteger( summaryNth ) );
        // Written raw, so both the change code and the reset code survive a save and reload.
        CoderXML.printAttributeXML2( buffer, depth, SummaryFieldAttributeTag.SummaryType.name(), CoderXML.printInteger( summaryType ) );
        if( resetField != null )
        {
            CoderXML.writeFieldReferenceXML2( buffer, depth, resetField, "reset_field" );
        }
        if( changeField != null )
        {
            CoderXML.writeFieldReferenceXML2( buffer, depth, changeField, "change_field" );
        }
        if( getGroup() != null )
        {
            // Groups are saved by index. Reading back only restores the numbers in groupNumber and
            // resetGroupNumber.
            CoderXML.printAttributeXML2( buffer, depth, SummaryFieldAttributeTag.GroupNumber.name(), CoderXML.printInteger( getGroup()
                .indexOf() ) );
        }
        if( resetGroup != null )
        {
            CoderXML.printAttributeXML2( buffer, depth, SummaryFieldAttributeTag.ResetGroupNumber.name(), CoderXML.printInteger( resetGroup
                .indexOf() ) );
        }
        if( field2nd != null )
        {
            CoderXML.writeFieldReferenceXML2( buffer, depth, field2nd, "2ndField" );
        }
        CoderXML.printAttributeXML2( buffer, depth, FieldAttributeTag.GroupNumberType.name(), CoderXML.printInteger( groupNumberType ) );
        CoderXML.printAttributeXML2( buffer, depth, SummaryFieldAttributeTag.ShowAsPercentValue.name(), CoderXML.printBoolean( showPercentVal ) );
        CoderXML.printAttributeXML2( buffer, depth, SummaryFieldAttributeTag.ExecuteOnDb.name(), CoderXML.printBoolean( executeOnDB ) );
        if( buffer.length() > 0 )
        {
            pw.print( buffer );
        }
    }

    /**
     * Creates a copy of this SummaryField with the given name and adds it to the report.
     *
     * @param name the name of the new field
     * @return the new SummaryField
     */
    @Override
    public Field duplicate( String name )
    {
        try
        {
            SummaryField newField;
            // The two-field form is used only when a second field exists. The copy gets the same
            // field, second field, operation and the given name.
            if( getField2nd() == null )
            {
                newField = renderer.getFields().addSummaryField( getField(), getSummaryOperation(), name );
            }
            else
            {
                newField = renderer.getFields().addSummaryField( getField(), getField2nd(), getSummaryOperation(), name );
            }

            // Order matters. setResetField re-applies the current change field, so the change
            // field goes first. setRunningTotal comes after both, because passing false rewrites
            // summaryType to 1 and drops the change field, while the group set through the change
            // field stays.
            newField.setChangeField( getChangeField() );
            newField.setResetField( getResetField() );
            newField.setRunningTotal( getRunningTotal() );
            newField.setShowPercentVal( getShowPercentVal() );
            newField.setSummaryFieldType( getSummaryFieldType() );
            newField.setSummaryNth( getSummaryNth() );
            newField.setSummaryOperation( getSummaryOperation() );

            return newField;
        }
        catch( ReportException e )
        {
            throw new IllegalArgumentException( "problems duplicating SummaryField " + getName(), e );
        }
    }

    /**
     * @return true, if the SummaryField is used as an Summary field in a CrossTab or Chart. 
     */
    boolean isUsedByCrosstabOrChart()
    {
        // Any CrossTab, Chart2 or OldChart among the holders counts.
        for( ReferenceHolder ref : getReferenceHolders() )
        {
            if( ref instanceof CrossTab )
            {
                return true;
            }
            if( ref instanceof Chart2 )
            {
                return true;
            }
            if( ref instanceof OldChart )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public Validity validate()
    {
        Validity validity = null;
        if( getField() == null )
        {
            validity = (new Validity( Validity.States.ERROR, null ));
        }
        else
        {
            validity = Utils.checkFieldValidity( getField() );
        }
        // The first non-valid result is returned as it is.
        if( !validity.getState().equals( (Validity.States.VALID) ) )
        {
            return validity;
        }
        try
        {
            // Besides checking, this call refreshes valueType.
            getValueTypeChecking();
        }
        catch( ReportException e )
        {
            validity = (new Validity( Validity.States.ERROR, e ));
        }

        if( !validity.getState().equals( (Validity.States.VALID) ) )
        {
            //there is already an error on this
            return validity;
        }

        if( getField2nd() != null )
        {
            // The second field is only checked after everything else passed, and its result
            // becomes the overall result.
            validity = Utils.checkFieldValidity( getField2nd() );
        }
        return validity;
    }

    /**
     * returns the value of a sumfield
     * 
     * @return the value
     * @throws ReportException if the value can not be determined
     */
    @Override
    Object getValue() throws ReportException
    {
        ReportDataHandler values = renderer.getDataProvider();
        if( isExecuteOnDB() )
        {
            // The column index is cached in nameIdx. A negative value means it has not been looked
            // up yet.
            int idx = getNameIdx();
            if( idx < 0 )
            {
                setNameIdx( values.getColumnIdx( this ) );
                idx = getNameIdx();
            }
            return values.getObject( idx );
        }
        // Prompt fields are summarized from their own value arrays instead of the row data. This
        // applies only when the second field is absent or is also type 16.
        if( getField().type == 16
            && (getField2nd() == null || getField2nd().type == 16) )
        { // multi-value prompt fields are summarized directly
            Object[] values1 = null;
            PromptField pf = (PromptField)getField();
            // Single-value prompts give null rather than a summary.
            if( !pf.allowMultipleValues )
            {
                return null;
            }
            values1 = (Object[])pf.value;
            Object[] values2 = null;
            if( field2nd != null )
            {
                if( field2nd.type != 16 )
                {
                    return null;
                }
                pf = (PromptField)field2nd;
                if( !pf.allowMultipleValues )
                {
                    return null;
                }
                values2 = (Object[])pf.value;
            }
            // With 5 values in the first prompt and 3 in the second, end is 3, and values past the
            // shorter array are ignored.
            int end = values2 == null ? values1.length : Math.min( values1.length, values2.length );
            return renderer.getFormula().getFormulaUtils().summaryFunction( operation, values1, values2, 0, end,
                summaryNth );
        }
        // Row positions count from 1, and positions outside 1..rowCount give null. The stored
        // summary values are indexed from 0, hence the minus one.
        if( values.getRowPosition() < 1 || values.getRowPosition() > values.getRowCount() )
        {
            return null;
        }
        return values.getSummaryValue( indexOf(), values.getRowPosition() - 1 );
    }

    /**
     * Set this field as internal summary field.
     * 
     * @param isInternal whether this field is an internal summary field
     */
    void setInternalField( boolean isInternal )
    {
        isInternalField = isInternal;
    }

    /**
     * @return true, if the SummaryField is internal, but can be still used. 
     */
    public boolean isInternalField()
    {
        ArrayList<?> internalFields = renderer.getFormula().getAutomaticallyGeneratedSummaryFields();
        // Counts as internal when flagged, or when the formula engine lists it among automatically
        // generated summary fields.
        return isInternalField || (internalFields != null && internalFields.contains( this ));
    }

}
