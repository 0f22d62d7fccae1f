package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A field that calculates a summary operation such as a sum, an average or a count over another field
 * (the summary target). The summary can be grouped. As a running total it can also have a change field
 * and a reset field.
 */
@PublicApi
public class SummaryField extends Field implements ReferenceHolder, Validatable {

    /**
     * The summary operations with their ids and names.
     */
    public enum SummaryOperation
    {
        Sum(0, "Sum"),
        Average(1, "Average"),
        Variance(2, "Variance"),
        StdDeviation(3, "StdDeviation"),
        Maximum(4, "Maximum"),
        Minimum(5, "Minimum"),
        Count(6, "Count"),
        PopVariance(7, "PopVariance"),
        PopStdVariance(8, "PopStdVariance"),
        DistinctCount(9, "DistinctCount"),
        Correlation(10, "Correlation"),
        Covariance(11, "Covariance"),
        WeightedAverage(12, "WeightedAverage"),
        Median(13, "Median"),
        Percentile(14, "Percentile"),
        NthLargest(15, "NthLargest"),
        NthSmallest(16, "NthSmallest"),
        Mode(17, "Mode"),
        NthMostFrequent(18, "NthMostFrequent"),
        Percentage(19, "Percentage"),
        NoSummaryOperation(20, "NoSummaryOperation");

        private int id;

        private String name;

        SummaryOperation(int id, String name){
            this.id = id;
            this.name = name;
        }
    };

    /**
     * Returns the name of the summary operation.
     *
     * @param summaryOperation The summary operation identifier.
     * @return The name of the summary operation.
     */
    public final static String getOperationName ( int summaryOperation )
    {
        if(summaryOperation <0 || summaryOperation >= SummaryOperation.values().length){
            return SummaryOperation.NoSummaryOperation.name;
        }

        for(int i =0;i<SummaryOperation.values().length;i++){
            SummaryOperation operation = SummaryOperation.values()[summaryOperation];
            if(operation.id == summaryOperation){
                return operation.name;
            }
        }
        return "";
    }

    /**
     * @param name The name of the summary operation.
     * @return The summary operation identifier.
     */
    public final static int getSummaryOperation ( String name )
    {
        try{
            return SummaryOperation.valueOf(name).id;
        }catch(IllegalArgumentException e){
            return SummaryOperation.NoSummaryOperation.id;
        }
    }

    /**
     * Returns the summary field type, one of the SUMMARY_XXX values that this class defines.
     */
    public int getSummaryFieldType()
    {
        return groupNumberType;
    }

    /**
     * setter for the summary field type.
     * one of {@link #SUMMARY_CHART}, {@link #SUMMARY_CROSSTAB} or {@link #SUMMARY_REPORT}
     * @param summaryFieldType the type of the summary field
     */
    public void setSummaryFieldType(final int summaryFieldType)
    {
        this.groupNumberType = summaryFieldType;
    }

    /**
     * The change type in the low byte and the reset type in the second byte.
     */
    int changeResetType;

    /**
     * Used to change the behaviour of the N-th operations on a summary
     */
    int summaryNth;

    /**
     * the summary operation of this field
     */
    int summaryOperation;

    public final static int SUM                    = 0;
    public final static int AVERAGE                = 1;
    public final static int SAMPLE_VARIANCE        = 2;
    public final static int SAMPLE_STANDARD_DEVIATION   = 3;
    public final static int MAXIMUM                = 4;
    public final static int MINIMUM                = 5;
    public final static int COUNT                  = 6;
    public final static int POP_VARIANCE           = 7;
    public final static int POP_STANDARD_DEVIATION = 8;
    public final static int DISTINCT_COUNT         = 9;
    public final static int CORRELATION            = 10;
    public final static int COVARIANCE             = 11;
    public final static int WEIGHTED_AVERAGE       = 12;
    public final static int MEDIAN                 = 13;
    public final static int PERCENTILE             = 14;
    public final static int NTH_LARGEST            = 15;
    public final static int NTH_SMALLEST           = 16;
    public final static int MODE                   = 17;
    public final static int NTH_MOST_FREQUENT      = 18;
    public final static int PERCENTAGE             = 19;
    public final static int NO_SUMMARY_OPERATION   = 20;

    /**
     * setter for the summary operation
     *
     * @param summaryOperation the operation to use. Use one of
     * {@link #SUM}, {@link #AVERAGE},
     * {@link #SAMPLE_VARIANCE},
     * {@link #SAMPLE_STANDARD_DEVIATION},
     * {@link #MAXIMUM}, {@link #MINIMUM},
     * {@link #COUNT}, {@link #POP_VARIANCE},
     * {@link #POP_STANDARD_DEVIATION},
     * {@link #DISTINCT_COUNT}, {@link #CORRELATION},
     * {@link #COVARIANCE}, {@link #WEIGHTED_AVERAGE},
     * {@link #MEDIAN}, {@link #PERCENTILE},
     * {@link #NTH_LARGEST}, {@link #NTH_SMALLEST},
     * {@link #MODE}, {@link #NTH_MOST_FREQUENT},
     * @see SummaryOperation
     */
    public final void setSummaryOperation(final int summaryOperation)
    {
        this.summaryOperation = summaryOperation;
    }

    /**
     * getter for the summary operation
     *
     * @return the operation in use. One of
     * {@link #SUM}, {@link #AVERAGE},
     * {@link #SAMPLE_VARIANCE},
     * {@link #SAMPLE_STANDARD_DEVIATION},
     * {@link #MAXIMUM}, {@link #MINIMUM},
     * {@link #COUNT}, {@link #POP_VARIANCE},
     * {@link #POP_STANDARD_DEVIATION},
     * {@link #DISTINCT_COUNT}, {@link #CORRELATION},
     * {@link #COVARIANCE}, {@link #WEIGHTED_AVERAGE},
     * {@link #MEDIAN}, {@link #PERCENTILE},
     * {@link #NTH_LARGEST}, {@link #NTH_SMALLEST},
     * {@link #MODE}, {@link #NTH_MOST_FREQUENT},
     * @see SummaryOperation
     */
    public int getSummaryOperation()
    {
        return summaryOperation;
    }

    //////////////////////////
    //
    //   Summary reset and change properties
    //
    /**
     * the summary field types
     */
    public final static int SUMMARY_REPORT = 0;
    public final static int SUMMARY_CROSSTAB = 1;
    public final static int SUMMARY_CHART  = 3;

    private final static String[] resetTypeNames= {"RESET_NEVER","RESET_ON_CHANGE_OF_FIELD","RESET_ON_CHANGE_OF_GROUP","RESET_USING_FORMULA"};
    private static String[] changeTypeNames= {"CHANGE_FOR_EACH_RECORD", "CHANGE_ON_CHANGE_OF_FIELD", "CHANGE_ON_CHANGE_OF_GROUP","CHANGE_USING_FORMULA"};

    /**
     * Sets the reset type (0 to 3) in the second byte of changeResetType:
     * never, on change of field, on change of group or using a formula.
     */
    private void setResetType ( int resetType )
    {
        if( resetType>=0 && resetType<=3 ){
            // This keeps the change byte and replaces only the reset byte. For example, 0x0102
            // with resetType 3 becomes 0x0302. Values outside 0..3 are ignored and leave the
            // packed value unchanged.
            changeResetType = (changeResetType & 0xFF) + (resetType<<8);
        }
    }

    private int getResetType()
    {
        // This is a shift with no mask. Any bits above the second byte would show up in the result
        // and reach the IllegalStateException in getResetField.
        return changeResetType>>8;
    }

    public Field getResetField()
    {
        int resetType = getResetType();
        switch( resetType )
        {
            case 0:
                return null;
            case 1:
                // A reset "on change of field" applies only when the stored field has type 14. Any
                // other stored field type reads back as no reset field.
                if( resetField == null || resetField.type != 14 )
                return null;
                return resetField;
            case 2:
                if( resetGroup != null )
                return resetGroup.groupNameField;
                return null;
            case 3:
                // A reset "using formula" applies only when the stored field has type 13.
                if( resetField == null || resetField.type != 13 )
                return null;
                return resetField;
        }
        // This is reached when the reset byte holds a value other than 0 to 3, which can only come
        // from a parsed SummaryType or attribute 178.
        throw new IllegalStateException("Unknown resetType " + resetType );
    }

    public void setResetField(Field resetField)
    {
        if( resetField == null )
        {
            setResetType(0);
            this.resetField   = null;
            this.resetGroup   = null;
            updateReferences();
            return;
        }
        switch( resetField.type )
        {
            case 12:
                setResetType(2);
                resetGroup = resetField.getGroup();
                break;
            case 13:
                setResetType(3);
                break;
            case 14:
                setResetType(1);
                break;
            default:
        }
        // The field type picks the reset type; other types leave the current reset type as it is.
        // The field is always stored in resolved form.
        this.resetField   = FormulaField.resolveField(resetField);
        // Calling setChangeField again with the current change field recomputes the change type
        // and group, and refreshes references, after the reset has changed.
        setChangeField(changeField);
        updateReferences();
    }

    /**
     * Sets the change type (0 to 3) in the low byte of changeResetType:
     * for each record, on change of field, on change of group or using a formula.
     */
    private void setChangeType ( int changeType )
    {
        if( changeType>=0 && changeType<=3 ){
            // This keeps the reset byte and replaces only the change byte. Out-of-range values are
            // ignored.
            changeResetType = (changeResetType & 0xFF00) + changeType;
        }
    }

    private int getChangeType()
    {
        return (changeResetType & 0xFF);
    }

    public Field getChangeField()
    {
        int changeType = getChangeType();
        switch( changeType )
        {
            case 0:
                return null;
            case 1:
                // For a running total, change-of-field uses the stored field of type 14. For a
                // plain summary, type 1 falls through and is treated like change-of-group.
                if( getRunningTotal() )
                {
                    if( changeField == null || changeField.type != 14 )
                    return null;
                    return changeField;
                }
                // fall through to the group name field
            case 2:
                if( getGroup() != null )
                return getGroup().groupNameField;
                return null;
            case 3:
                if( changeField == null || changeField.type != 13 )
                return null;
                return changeField;
        }
        throw new IllegalStateException("Unknown changeType " + changeType);
    }

    public void setChangeField(Field changeField)
    {
        if( changeField == null )
        {
            // Clearing the change field always clears the group. For a plain summary it returns
            // here, so changeResetType and changeField stay as they were.
            this.setGroup(null);
            if( !getRunningTotal() )
            {
                check();
                updateReferences();
                return;
            }
            setChangeType(0);
            check();
            updateReferences();
        }
        else
        {
            switch( changeField.type )
            {
                case 12:
                    setChangeType(2);
                    this.setGroup(changeField.getGroup());
                    break;
                case 13:
                    setChangeType(3);
                    this.setGroup(null);
                    break;
                case 14:
                    setChangeType(1);
                    this.setGroup(null);
                    break;
                default:
            }
        }
        // For field types other than 12, 13 and 14, the change type is not touched, but the field
        // is still stored.
        this.changeField =  FormulaField.resolveField(changeField);
        check();
        updateReferences();
    }

    /**
     * Used to change the behaviour of the N-th operations on a summary
     *
     * @return The N-th parameter of the summary.
     */
    public int getSummaryNth()
    {
        return summaryNth;
    }

    /**
     * Used to change the behaviour of the N-th operations on a summary
     *
     * @param summaryNth Used to change the behaviour of the
     * N-th operations on a summary
     */
    public void setSummaryNth ( int summaryNth )
    {
        this.summaryNth = summaryNth;
    }

    public void setShowPercentVal(boolean showPercentVal)
    {
        this.showPercentVal = showPercentVal;
    }

    public boolean getShowPercentVal()
    {
        return showPercentVal;
    }

    public boolean getRunningTotal()
    {
        // A changeResetType of exactly 1 with no change field marks a plain, non-running summary.
        // Any other value, or any change field, counts as a running total.
        return changeField != null || changeResetType != 1;
    }

    public void setRunningTotal(boolean isRunningTotal)
    {
        if( isRunningTotal )
        {
            // This resets to 0 only when the field currently counts as plain, so existing
            // running-total settings are kept.
            if( !getRunningTotal() )
                changeResetType = 0;
        }
        else
        {
            changeField = null;
            resetField = null;
            // The value 1 is the marker that getRunningTotal reads as "not a running total".
            // Change and reset fields are cleared with it.
            changeResetType = 1;
        }
    }

    @Override
    Field[] createArray(int size)
    {
        return new SummaryField[size];
    }

    @Override
    public int getValueType()
    {
        try
        {
            // Errors in the value type are reported as -1 here. validate() calls computeValueType
            // directly so that the exception comes through.
            return computeValueType();
        }
        catch( ReportException ex )
        {
            return -1;
        }
    }

    /**
     * Determines the value type from the summary operation and the summarized fields.
     * @throws ReportException if the summarized fields have a wrong value type
     */
    private int computeValueType() throws ReportException
    {
        if( getField() == null )
            return -1;
        switch( summaryOperation )
        {
            case 0:
            case 1:
                // The & 0xf keeps only the low four bits of the target's value type. For Sum and
                // Average, 6 and 7 (NUMBER or CURRENCY) pass through unchanged, so a Sum over
                // CURRENCY stays CURRENCY.
                valueType = getField().getValueType() & 0xf;
                if( valueType != 6 && valueType != 7 )
                {
                    Object[] params = {"NUMBER or CURRENCY", getValueTypeString(), paramString()};
                    throw ReportExceptionFactory.createReportException(ErrorCode.WrongValueType, params);
                }
                return valueType;
            case 2:
            case 7:
            case 8:
            {
                int fieldType = getField().getValueType() & 0xf;
                if( fieldType != 6 && fieldType != 7 )
                {
                    Object[] params = {"NUMBER", getValueTypeString(), paramString()};
                    throw ReportExceptionFactory.createReportException(ErrorCode.WrongValueType, params);
                }
                // Variance and the population operations always give 6, even for a CURRENCY (7)
                // target.
                valueType = 6;
                return 6;
            }
            case 3:
            case 13:
            case 14:
                valueType = getField().getValueType() & 0xf;
                if( valueType != 6 && valueType != 7 )
                {
                    Object[] params = {"NUMBER or CURRENCY", getValueTypeString(), paramString()};
                    throw ReportExceptionFactory.createReportException(ErrorCode.WrongValueType, params);
                }
                return valueType;
            case 6:
            case 9:
                // Count and DistinctCount always give 6, whatever the target's type, so they are
                // never rejected here.
                valueType = 6;
                return 6;
            case 10:
            case 11:
            case 12:
            {
                // The two-field operations cannot be typed until field2nd is set. They return -1
                // without an error.
                if( field2nd == null )
                    return -1;
                int fieldType = getField().getValueType() & 0xf;
                int fieldType2nd = field2nd.getValueType() & 0xf;
                if( fieldType == 6 && (fieldType2nd == 6 || fieldType2nd == 7) )
                {
                    valueType = fieldType;
                    return fieldType;
                }
                if( fieldType == 7 && (fieldType2nd == 6 || fieldType2nd == 7) )
                {
                    valueType = fieldType;
                    return fieldType;
                }
                if( fieldType == 6 )
                    valueType = fieldType2nd;
                else
                    valueType = fieldType;
                Object[] params = {"NUMBER", getValueTypeString(), paramString()};
                throw ReportExceptionFactory.createReportException(ErrorCode.WrongValueType, params);
            }
            case 19:
                valueType = 6;
                return 6;
            default:
                // Operations with no case here, such as Maximum, Minimum, Mode and the N-th ones,
                // take the target's type as it is, without checks.
                return valueType = getField().getValueType() & 0xf;
        }
    }

    @Override
    public String paramString()
    {
        StringBuilder builder = new StringBuilder(getTypeAsString());
        builder.append(":'").append(name).append('\'');
        builder.append('{');
        if( getField() != null )
            builder.append(getField().getName());
        if( getGroup() != null && getGroup().getField() != null )
            builder.append(',').append(getGroup().getField().getName());
        builder.append("}, ");
        if( getRunningTotal() )
            builder.append("RT");
        else
            builder.append("SUM");
        builder.append(' ');
        builder.append(describeChangeAndReset(changeResetType));
        builder.append(", ");
        builder.append("operation: ");
        try
        {
            builder.append(getSummaryOperation());
        }
        catch( Exception ex )
        {
            builder.append("UNK");
        }
        builder.append(", value type: ").append(getValueTypeString());
        return builder.toString();
    }

    /**
     * the group number as read from the report file
     */
    transient int groupNumber;

    /**
     * the reset group number as read from the report file
     */
    transient int resetGroupNumber;

    /**
     * the group that the summary is reset on
     */
    Group         resetGroup;

    /**
     * the field on whose change or formula the summary is reset. Null if no reset field is set.
     */
    Field       resetField;

    /**
     * The field object that is the 2nd field summarized. If null means that the field 2nd object
     * has not been set.
     */
    Field       field2nd;
    /**
     * the field that the summary should monitor when a value changes.
     */
    Field       changeField;

    /**
     * a cached summary value
     */
    Object cachedValue;

    /**
     * Set that the summary should be shown in percent
     */
    private boolean showPercentVal = false;
    //
    //////////////////////////

    protected SummaryField( ReportContext dataDefinition)
    {
        super();
        // The value 11 is the type code that marks a summary field. It is set before anything else
        // reads the type.
        type = 11; // <- SummaryField, nicht Field
        this.dataDefinition = dataDefinition;
        valueType = 6;
    }

    private boolean nameGenerated = false;

    /**
     * Sets the name of this sum field.
     *
     * @param name a name for the summary field
     * @throws IllegalArgumentException if the name is empty or not allowed
     */
    @Override
    public void setName(String name)
    {
        // A null or empty name is always rejected. With no data definition a new name is silently
        // ignored, so names can only be set once the field is attached.
        if( name!=null && name.length()!=0 )
        {
            if(name.equals( this.name )){
                return;
            }else if( dataDefinition == null )
            return;
            else if( Fields.containsName( dataDefinition.fields, name ))
            throw ReportErrorFactory.nameAlreadyExistsError("SummaryField", name, null);

            try{
                rename( name );
                nameGenerated = false;
            }catch( ReportException ex)
            {
                throw new IllegalArgumentException( "Name not allowed", ex );
            }
        }
        else
            throw new IllegalArgumentException("The name of a sum field cannot be empty.");
    }

    /** Generates a name if the field has none or its name was generated before. */
    String ensureName()
    {
        // A generated name is generated again on every call, so it follows changes to the
        // operation, target or group. A name set by the user stays as it is.
        if( nameGenerated || name == null || name.length() == 0)
        {
            setName(generateDefaultName());
            nameGenerated = true;
        }
        return getName();
    }

    String generateDefaultName()
    {
        if( getField() != null )
        {
            String newName = getOperationName(getSummaryOperation());
            newName += " ";
            newName += getField().getName();
            Group group = getGroup();
            if(group != null)
            {
                newName += ',';
                newName += (group.getField().getName());
            }

            // This tries "name", then "name (1)" up to "name (49)". If all of these are taken, it
            // falls back to the hash-based names below.
            for( int n = 0; n < 50; n++ )
            {
                String candidate = n == 0 ? newName : newName + " (" + n + ")";
                if( !Fields.containsName(dataDefinition.fields, candidate) )
                return candidate;
            }
        }
        for( int n = 0; n < 50; n++ )
        {
            String newName;
            // Hash-based candidates are hashCode() plus 0 to 49. If all are taken, the current
            // name is kept.
            newName = "sum Field id " + (hashCode() + n);

            if( !Fields.containsName(dataDefinition.fields, newName) )
            return newName;
        }
        return getName();
    }


    /**
     * @param targetFieldName The name of the field to be summarized
     * @param groupFieldName The name of the group field, or null
     * @param operation The summary operation (see {@link #setSummaryOperation setSummaryOperation()})
     * @return A name generated for the summary
     */
    public static String generateName(String targetFieldName, String groupFieldName, int operation)
    {
        return generateName(targetFieldName, groupFieldName, operation, null);
    }

    /**
     * @param targetFieldName 1st The name of the field to be summarized
     * @param groupFieldName The name of the group field, or null
     * @param operation The summary operation (see {@link #setSummaryOperation setSummaryOperation()})
     * @param field2ndName 2nd the name of the field to be summarized
     * @return A name generated for the summary
     */
    public static String generateName(String targetFieldName, String groupFieldName, int operation, String field2ndName )
    {
        String newName = getOperationName(operation);
        newName += " of ";
        newName += targetFieldName;
        if(field2ndName != null)
        {
            newName += ", ";
            newName += field2ndName;

        }
        if(groupFieldName != null)
        {
            newName += ", ";
            newName += groupFieldName;
        }
        return newName;
    }

    private boolean check ( )
    {
        return true;
    }

    /* Describes the change and reset type for the parameter string */
    private String describeChangeAndReset( int changeResetType )
    {
        int resetType;
        // These are checked from the highest value down, because 0x300 contains the bits of both
        // 0x200 and 0x100.
        if( (changeResetType & 0x300) == 0x300 )
        resetType = 3;
        else if( (changeResetType & 0x200) == 0x200 )
        resetType = 2;
        else if( (changeResetType & 0x100) == 0x100 )
        resetType = 1;
        else
        resetType = 0;
        // The change index uses only the low four bits as an array index. A change byte above 3
        // would throw ArrayIndexOutOfBoundsException.
        return changeTypeNames[changeResetType & 0xF] + ", " + SummaryField.resetTypeNames[resetType];
    }


    public Field getField2nd()
    {
        return this.field2nd;
    }

    public void setField2nd(Field field2nd)
    {
        // Formula fields only produce a warning from getWhilePrintingError here. The field is
        // still set.
        if( field2nd instanceof FormulaField )
        {
            String msg = ReportStartup.getWhilePrintingError((FormulaField)field2nd, "the sum field '"+getName()+"'" );
            if( msg != null )
            BaseUtils.warning( msg );
        }
        this.field2nd = field2nd;
        this.updateReferences();
    }

    // attribute ids of the binary report format
    @Override
    final void setAttribute ( int id,String value,ParserState parserState)
    {
        switch( id )
        {
            case 176:
                this.summaryOperation = Integer.parseInt (value);
                break;
            case 182:
                this.summaryNth = Integer.parseInt (value);
                break;
            case 202:
                this.groupNumber = Integer.parseInt (value);
                break;
            case 203:
                this.resetGroupNumber = Integer.parseInt (value);
                break;
            case 178:
                this.changeResetType = Integer.parseInt (value);
                break;
            case 220:
                this.showPercentVal = Boolean.valueOf( value).booleanValue();
                break;
            // Attribute 18273 is read and ignored.
            case 18273:
                break;
            default:
                super.setAttribute( id, value, parserState);
        }
    }

    /** Replaces an alias in the name of this summary field. */
    public void changeAliasName( String APrevAlias, String ANewAlias )
    {
      DatabaseTables db = dataDefinition.getDatabaseTables();
      // The loop stops at the first alias that equals the new alias, or at the first one found in
      // the name. Only the first occurrence of that alias is replaced. The APrevAlias argument is
      // overwritten by the loop.
      for ( int i = 0; i < db.getSqlAliasCount(); i++ )
      {
          APrevAlias = db.getSqlAliasNames()[i];
          if (APrevAlias.equals( ANewAlias )) // already added? Do nothing
          {
              break;
          }
          if (getName().indexOf( APrevAlias ) != -1) // alias detected? Change it and leave.
          {
              setName( getName().substring( 0, getName().indexOf( APrevAlias ) ) + ANewAlias + getName().substring( getName().indexOf( APrevAlias ) + APrevAlias.length() ) );
              break;
          }
      }
    }

    protected ReferenceHelper references = new ReferenceHelper(this);

    @Override
    public final void addReferencedObject(ReferencedObject obj)
    {
        references.addReferencedObject(obj);
    }

    @Override
    public final ReferencedObject[] getReferencedObjects()
    {
        return references.getReferencedObjects();
    }

    @Override
    public final int getRealReferencedObjectCount()
    {
        return references.getRealReferencedObjectCount();
    }

    @Override
    public final int getReferencedObjectCount()
    {
        return references.getReferencedObjectCount();
    }

    @Override
    public final void removeReferencedObject(ReferencedObject o)
    {
        references.removeReferencedObject(o);
    }

    @Override
    public void setReferences()
    {
        if( getField() != null )
        getField().addReferenceHolder(this);
        if( getGroup() != null )
        getGroup().addReferenceHolder(this);
        // getChangeField and getResetField throw IllegalStateException for bytes out of range.
        // That is caught here so the other references are still registered.
        try
        {
            if( getChangeField() != null )
            getChangeField().addReferenceHolder(this);
            if( getResetField() != null )
            getResetField().addReferenceHolder(this);
        }
        catch( Exception ex )
        {
            BaseUtils.printStackTrace(ex);
        }
        if( resetGroup != null )
        resetGroup.addReferenceHolder(this);
        if( field2nd != null )
        field2nd.addReferenceHolder(this);
    }

    @Override
    public void resetReferences()
    {
        references.resetReferences();
    }

    private final void updateReferences()
    {
        // References are rebuilt from scratch on every change, so holders from the old field,
        // group or change field are dropped before the new ones are added.
        resetReferences();
        setReferences();
    }

    @Override
    public void setField(Field field)
    {
        if( field instanceof FormulaField )
        {
            String msg = ReportStartup.getWhilePrintingError((FormulaField)field, "the sum field '"+getName()+"'" );
            if( msg != null )
            BaseUtils.warning( msg );
        }
        super.setField(field);
        updateReferences();
    }

    @Override
    public void setGroup(Group group)
    {
        // Both the old group's name field and the new one are updated, because moving the summary
        // changes what each of them depends on.
        if( getGroup() != null && getGroup().getGroupNameField() != null )
        Fields.updateField( dataDefinition, getGroup().getGroupNameField(), 2 );
        super.setGroup(group);
        updateReferences();
        if( group != null && group.getGroupNameField() != null )
        Fields.updateField( dataDefinition, group.getGroupNameField(), 2 );
        // A self-reference from parsing (an empty change_field) is replaced once a group is known.
        // It is replaced with the group's name field.
        if( changeField == this )
        {
            changeField = null;
            if( group != null )
                setChangeField(group.getGroupNameField());
        }
    }

    @Override
    public boolean equals( Object o)
    {
        if( o instanceof SummaryField )
        {
            SummaryField sf = (SummaryField) o;
            // Target fields, field2nd and groups are not compared. Only numbers, flags and the
            // name decide equality.
            return summaryOperation == sf.summaryOperation
                   && changeResetType == sf.changeResetType
                   && summaryNth == sf.summaryNth
                   && groupNumber == sf.groupNumber
                   && resetGroupNumber == sf.resetGroupNumber
                   && showPercentVal == sf.showPercentVal
                   && (name == sf.name || name != null && name.equals( sf.name) );
        }
        return false;
    }

    @Override
    public NodeParser parseElement( XMLTag parent, String tag, Attributes attributes, Map<String,Object> namespace )
    throws FatalParserException
    {
        try
        {
            switch( XMLTag.getValueOf( tag ) ) {

                case  Reference:
                    String name =  attributes.getValue( "name" );
                    String value =  attributes.getValue( "value" );
                    // An empty value means the change field is this field itself. setGroup
                    // replaces it later.
                    if(value==null || value.isEmpty()) {
                        // an empty change field refers to this field itself
                        if( name.equals( "change_field" ))
                            changeField= this;
                    }
                    else
                    {
                        value = stripBraces( value );
                        if(name.equals("id")) {
                            setField(dataDefinition.findField(false, value));
                        } else if( name.equals("2ndField")) {
                            setField2nd(dataDefinition.findField(false, value));
                        } else if( name.equals("change_field")) {
                            setChangeField(dataDefinition.findField(false, value));
                        } else if( name.equals("reset_field")) {
                            setResetField(dataDefinition.findField(false, value));
                        }
                    }
                    break;

                default:
                    applyAttribute (tag, attributes);
                    break;
            }
        }
        catch ( ReportException ex )
        {
            BaseUtils.printStackTrace( ex);
        }

        return null;
    }

    /**
     * Attribute types for SummaryField.
     *
     */
    public enum SummaryAttribute
    {
        DefaultAttribute,
        ExecuteOnDb,
        ResetGroupNumber,
        ShowAsPercentValue,
        GroupNumber,
        Operation,
        SummaryNth,
        SummaryType
    };
    @Override
    void applyAttribute(String attributeName, Attributes attributes) throws ReportException
    {
        String value = attributes.getValue( "value" );
        if(value==null) return;

        SummaryAttribute attribute = SummaryAttribute.DefaultAttribute;

        try
        {
            attribute = SummaryAttribute.valueOf( attributeName );
        }
        catch( IllegalArgumentException iax2 )
        {

        }

        switch( attribute )
        {
            case ExecuteOnDb:
                break;
            case GroupNumber:
                groupNumber = Integer.parseInt (value);
                break;
            case ResetGroupNumber:
                resetGroupNumber = Integer.parseInt (value);
                break;
            case ShowAsPercentValue:
                this.showPercentVal = Boolean.valueOf( value).booleanValue();
                break;
            case Operation:
                summaryOperation = Integer.parseInt (value);
                break;
            case SummaryNth:
                summaryNth = Integer.parseInt (value);
                break;
            case SummaryType:
                changeResetType = Integer.parseInt (value);
                break;
            default:
                super.applyAttribute(attributeName, attributes);
        }
    }

    @Override
    protected void writeContent(PrintWriter os, int indent)
    {
        StringBuilder sb = new StringBuilder();

        XmlUtils.appendAttribute( sb, indent, SummaryAttribute.Operation.name(), XmlUtils.toIntString(summaryOperation));
        XmlUtils.appendAttribute( sb, indent, SummaryAttribute.SummaryNth.name(), XmlUtils.toIntString(summaryNth));
        XmlUtils.appendAttribute( sb, indent, SummaryAttribute.SummaryType.name(), XmlUtils.toIntString(this.changeResetType));
        if( this.resetField != null )
        {
            XmlUtils.writeFieldReference( sb, indent, resetField, "reset_field");
        }
        if( this.changeField != null )
        {
            XmlUtils.writeFieldReference( sb, indent, changeField, "change_field");
        }
        if( this.getGroup() != null )
        {
            XmlUtils.appendAttribute( sb, indent, SummaryAttribute.GroupNumber.name(), XmlUtils.toIntString(this.getGroup().indexOf()));
        }
        if( this.resetGroup != null )
        {
            XmlUtils.appendAttribute( sb, indent, SummaryAttribute.ResetGroupNumber.name(), XmlUtils.toIntString(this.resetGroup.indexOf()));
        }
        if( this.field2nd != null )
        {
            XmlUtils.writeFieldReference( sb, indent, field2nd, "2ndField");
        }
        XmlUtils.appendAttribute( sb, indent, Field.AttributeName.GroupNumberType.name(), XmlUtils.toIntString(groupNumberType));
        XmlUtils.appendAttribute( sb, indent, SummaryAttribute.ShowAsPercentValue.name(), XmlUtils.printBoolean((showPercentVal)));

        if( sb.length()>0 )
        os.print( sb );
    }

    @Override
    public Field duplicate(String name)
    {
        try
        {
            SummaryField result;
            if( this.getField2nd() == null )
                result = dataDefinition.getFields().addSummaryField(getField(), getSummaryOperation(), name);
            else
                result = dataDefinition.getFields().addSummaryField(getField(), getField2nd(), getSummaryOperation(), name);
            // Change and reset are copied before setRunningTotal. Setting a plain summary
            // afterwards clears both again. Setting the operation last overrides any change made
            // by the setters before it.
            result.setChangeField(this.getChangeField());
            result.setResetField(this.getResetField());
            result.setRunningTotal(this.getRunningTotal());
            result.setShowPercentVal(this.getShowPercentVal());
            result.setSummaryFieldType(this.getSummaryFieldType());
            result.setSummaryNth(this.getSummaryNth());
            result.setSummaryOperation(this.getSummaryOperation());
            return result;
        }
        catch( ReportException ex )
        {
            throw new IllegalArgumentException( "problems duplicating SummaryField "+getName(), ex );
        }
    }

    boolean isUsedByCrossTabOrChart()
    {
        for( ReferenceHolder holder : getReferenceHolders() )
        {
            if( holder instanceof CrossTab )
                return true;
            if( holder instanceof Chart2 )
                return true;
            if( holder instanceof SummaryGrid )
                return true;
        }
        return false;
    }

    @Override
    public Validity validate()
    {
        Validity valid;
        if( getField() == null )
            valid = new Validity(Validity.States.ERROR, null );
        else
            valid = ReportStartup.validateField(getField());
        // Each check returns on its first non-valid result, so later checks only run on a valid
        // target.
        if( !valid.getState().equals(Validity.States.VALID) )
            return valid;
        try
        {
            computeValueType();
        }
        catch( ReportException ex )
        {
            valid = new Validity(Validity.States.ERROR,ex);
        }
        if( !valid.getState().equals(Validity.States.VALID) )
            return valid;
        if( getField2nd() != null )
            valid = ReportStartup.validateField( getField2nd() );
        return valid;
    }

    /**
     * Returns the summary value of the current row, or null if there is none.
     */
    @Override
    Object getValue() throws ReportException
    {
        GroupedRowSource source = dataDefinition.getRowSource();
        // Type 16 fields with multiple values are summarized directly over the prompt arrays. With
        // two fields, the shorter length is used: 5 and 3 values use 3 pairs.
        if( getField().type == 16
           && (getField2nd() == null || getField2nd().type == 16 ))
        {
            PromptField prompt = (PromptField) getField();
            if( !prompt.allowMultipleValues )
                return null;
            Object[] promptValues = (Object[])prompt.value;
            Object[] promptValues2=null;
            if( field2nd != null )
            {
               if( field2nd.type != 16 )
                   return null;
                 if( !((PromptField)field2nd).allowMultipleValues )
                return null;
                promptValues2 = (Object[])((PromptField)field2nd).value;
            }
            return dataDefinition.getEngine().getSummaryCalculator().calculate(
                    summaryOperation, promptValues,promptValues2, 0,
                    promptValues2 == null ? promptValues.length : Math.min( promptValues.length, promptValues2.length ), summaryNth);
        }
        // The row index is 1-based, while stored summaries are 0-based, so row 1 reads index 0.
        // Rows outside 1..rowCount give null.
        if( source.getCurrentRow() < 1 || source.getCurrentRow() > source.getRowCount( ))
           return null;
        Object value = source.getSummaryValue( indexOf(), source.getCurrentRow()-1);
        return value;
    }

    private boolean internalField = false;

    void setInternalField(final boolean internalField){
        this.internalField = internalField;
    }

    public boolean isInternalField(){
        ArrayList internalSummaryFields= dataDefinition.getEngine().getInternalSummaryFields();
         // A field counts as internal if its flag is set or if the engine lists it among its
         // internal summary fields.
         return internalField || (internalSummaryFields!=null && internalSummaryFields.contains(this));
    }
}
