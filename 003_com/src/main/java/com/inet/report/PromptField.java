/*
 * Models a report parameter that asks the user for a value at run time. It holds the value type,
 * whether one or many values are allowed, whether values are discrete or ranges, optional min/max
 * limits, and either static default values or a dynamic provider, plus stored-procedure and
 * subreport-link data. Values pass through checkValueType for class checks and checkRangeValue for
 * limit checks before setPromptValue stores them and sets valueSet. Default values flow back into
 * the value through refreshDefaultValue and applyDefaultsAsValue. The field saves itself with
 * writeBody and restores itself through readProperty ids or through parseElement and
 * parseEndElement, which share pending state in the parser's localData map, while reference counts
 * record which containers hold this field as a holder.
 */
package com.inet.report;

import com.inet.report.formula.Formula;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;
import com.inet.report.util.FieldValueUtils;

import java.io.PrintWriter;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Defines a field that can be used to prompt information from a user when the report is run.
 */
public class PromptField extends Field implements ReferenceHolder
{

    private static final long serialVersionUID = 1532099917556712684L;

    /**
     * Edit mask value that marks a prompt field as a password field.
     */
    final static String EDITMASK_PASSWORD = "password";

    /**
     * is <code>true</code> if a value was set.
     */
    transient boolean valueSet;

    /**
     * Skip default values when applying them as the prompt value.
     */
    static boolean skipDefaultValues;

    /**
     * the static default values of this prompt field
     */
    private ArrayList defaultValueList;

    /**
     * the provider for dynamic default values
     */
    private DynamicValueProvider defaultValueProvider;

    /**
     * name of the parameter on the stored procedure that corresponds to this param field, usually the name of the prompt
     * field but can be set separately
     */
    String sprocParameterName;

	/**
     * the table source in the data source that has the stored procedure
     */
    TableSource tableSource;

    /**
     * The text that will be displayed to the user to prompt them for the field value.
     */
    String promptText;

    /**
     * If set to <code>true</code> then this <code>PromptField</code> allows multiple values to be
     * set.
     */
    boolean allowMultipleValues;

    /**
     * Determines weather the <code>PromptField</code> allows setting only discrete values,
     * discrete and range values or only range values.
     */
    int discreteOrRangeType;

    /**
     * Determines if the min/max range limits are used
     */
    boolean range;

    /**
     * Lower limit for the values if range limits are used.
     */
    Object minRangeValue;

    /**
     * Upper limit for the values if range limits are used.
     */
    Object maxRangeValue;

    /**
     * Edit mask of the prompt field; "password" marks a password field
     */
    String editMask = "";

    boolean autoFill;

    int position;

    boolean visible;

    boolean required;

    /**
     * sort type of the dynamic value provider
     */
    int sortType;

    /**
     * Whether a user can change a value of the prompt field;
     */
    private boolean editable = true;

    /**
     * Whether only the description of the values will be shown at runtime and not the values
     */
    private boolean descriptionOnly;

    /**
     * Defines which sub report is linked.
     */
    Integer linkId;

    /**
     * Greater than 0 if this prompt field is a sub report link.
     */
    int subreportLinkLevel;

    /**
     * Stores the value of the <code>PromptField</code> which is set at run time.
     */
    Object value;

	/**
     * formula stored for this prompt field
     */
    private Formula formulaAst;

    private transient boolean formulaCompiled;

    /**
     * The discreteOrRangeType can be set to only discrete values.
     */
    public final static int DISCRETE_VALUE = 0;
    /**
     * The discreteOrRangeType can be set to only range values.
     */
    public final static int RANGE_VALUE = 1;
    /**
     * The discreteOrRangeType can be set to may be both, discrete and range values.
     */
    public final static int DISCRETE_AND_RANGE_VALUE = 2;

    /**
     * Creates a new <code>PromptField</code> for the given report context.
     * 
     * @param report context
     */
    PromptField( EngineContext report )
    {
        // The inherited type code is the same for every prompt field. Editable and visible start
        // true; every other flag starts false, the kind starts as discrete only, and there are no
        // limits.
        super.type = 16;
        super.report = report;
        editable = true;
        visible = true;
    }

    /**
     * Sets the name of the prompt field that is used to reference the prompt field within the report.
     * @param name the new name, must not be empty
     */
    @Override
    public final void setName( String name )
    {
        // Leading and trailing blanks are removed before any check, so "  a " and "a" count as the
        // same name, and a name made only of blanks is rejected as empty.
        if( name != null )
        {
            name = name.trim();
        }
        if( name == null || name.length() == 0 )
        {
            throw new IllegalArgumentException( "The name of a prompt field cannot be empty" );
        }
        // Setting the current name again does nothing, which also keeps the duplicate check below
        // from finding the field's own name.
        if( name.equals( super.name ) )
        {
            return;
        }
        // Without a report context there is nothing to check against and nothing to rename, so the
        // call returns without storing the new name.
        if( report == null )
        {
            return;
        }
        // Names must be unique across all fields of the root engine, not only among prompt fields,
        // so a clash with any kind of field raises the duplicate-name error.
        if( Fields.nameExists( report.getRootEngine(), name ) )
        {
            throw ErrorFactory.duplicateName( "PromptField", name, null );
        }
        try
        {
            // rename reports failures as a checked ReportException. The failure is rethrown as
            // IllegalArgumentException because an overriding method without a throws clause cannot
            // throw checked exceptions.
            rename( name );
        }
        catch( ReportException e )
        {
            throw new IllegalArgumentException( "Name not allowed", e );
        }
    }

    /**
     * Gets the text that will be displayed to the user when prompting for a value. This text is what you supplied in the
     * <code>setPromptText()</code> call.
     * 
     * @return Text that will be displayed to the user when prompting for a value.
     */
    public final String getPromptText()
    {
        return promptText;
    }

    /**
     * Sets the text that will be displayed to the user when prompting for a value.
     * 
     * @param promptText New prompt text.
     */
    public final void setPromptText( String promptText )
    {
        this.promptText = promptText;
    }

    /**
     * Same as getValue.
     * @return the value of this prompt field
     */
    public final Object getPromptValue()
    {
        return getValue();
    }

    /**
     * Checks a value against the min/max limits and throws PromptRequestWarning when it falls
     * outside them. FormulaRange values and Object[] arrays are unpacked, and each part is checked
     * by recursion. Because the method tests range itself, callers may invoke it without checking
     * range first.
     */
    void checkRangeValue( Object value ) throws ReportException
    {
        if( !range )
        {
            return; // min/max not set - value OK
        }
        // Limits that are switched on but never set behave the same as having no limits.
        if( ( minRangeValue == null ) && ( maxRangeValue == null ) )
        {
            return; // min/max not set - value OK
        }
        //handle range object
        if( value instanceof FormulaRange )
        {
            // Each end of a range is checked on its own, so a range from 5 to 20 fails against
            // limits 1..10 because of its upper end.
            FormulaRange fr = (FormulaRange)value;
            checkRangeValue( fr.getFrom() );
            checkRangeValue( fr.getTo() );
            return;
        }
        // handle multiple value
        if( value instanceof Object[] )
        {
            // Every element of a multi-value array is checked, and the first element out of range
            // stops the loop with the exception.
            Object[] vArray = (Object[])value;
            for( int i = 0; i < vArray.length; i++ )
            {
                checkRangeValue( vArray[i] );
            }
            return;
        }
        // handle single value
        switch( getPromptType() )
        {
            // Numeric types compare as double. With min 1 and max 10 the value 10 passes but 10.5
            // does not, and a null limit leaves that side open.
            case 6:
            case 7:
                if( value instanceof Number )
                {
                    Number n = (Number)value;
                    if( ( minRangeValue == null || n.doubleValue() >= ( (Number)minRangeValue ).doubleValue() )
                        && ( maxRangeValue == null || n.doubleValue() <= ( (Number)maxRangeValue ).doubleValue() ) )
                    {
                        return;
                    }
                }
                break;
            case 11:
                // the limits of string values are limits of the length
                if( value instanceof String )
                {
                    // With min 2 and max 5, "abc" (length 3) passes and "abcdef" (length 6) fails.
                    // The limits are read as Number even though the value is a String.
                    if( ( minRangeValue == null || ( (String)value ).length() >= ( (Number)minRangeValue ).doubleValue() )
                        && ( maxRangeValue == null || ( (String)value ).length() <= ( (Number)maxRangeValue )
                            .doubleValue() ) )
                    {
                        return;
                    }
                }
                break;
            case 15:
            case 9:
            case 10:
                // A date-like value fails only when it lies strictly before the minimum or
                // strictly after the maximum. A value equal to a limit passes because of the
                // equals tests.
                if( value instanceof Date )
                {
                    Date d = (Date)value;
                    if( ( ( ( minRangeValue != null && ( !( (Date)minRangeValue ).before( d ) ) ) && ( !minRangeValue
                        .equals( d ) ) ) || ( maxRangeValue != null && !( (Date)maxRangeValue ).after( d ) )
                        && ( !maxRangeValue.equals( d ) ) ) )
                    {
                        // out of range
                    }
                    else
                    {
                        return;
                    }
                }
                break;
            // Type 8 is never limited here, so any value returns at once.
            case 8:
                return;
        }
        // Control reaches this point when the value was out of range or was not of the class its
        // type expects, a null single value included. The message is then chosen by prompt type.
        String message;
        int errorId = ErrorCode.valueNoBetweenMinMax.getErrorCodeNumber();
        switch( getPromptType() )
        {
            case 15:
            case 9:
            case 10:
            case 6:
            case 7:
            case 11:
                message = LocalizedMessages.getMsg( "valueNoBetweenMinMax", minRangeValue, maxRangeValue, name );
                break;
            case 8:
                message = "Range limitations for ranges with boolean type make no sense.";
                break;
            default:
                message = "Unknown value type for prompt " + name;
                break;
        }
        // The warning carries the current prompt list built from the report, together with the
        // same error code whatever the message.
        throw new PromptRequestWarning( message, errorId, Engine.buildPrompts( report ) );
    }

    /**
     * Sets the value of the named prompt field. You should use <code>Engine.setPromptValue()</code>. If not, the prompt
     * value may not be checked properly.
     * @param promptValue the prompt value as object array for multiple values or null
     * @throws ReportException if something went wrong
     */
    public final void setPromptValue( final Object promptValue ) throws ReportException
    {
        // A null value is accepted whatever the multiple-value and range settings are, and it
        // still counts as a set value.
        if( promptValue == null )
        {
            this.value = promptValue;
            valueSet = true;
            return;
        }
        // With multiple values allowed, only an Object[] is accepted. A single object, even a
        // valid one, raises WrongMultipleDiscreteValue.
        if( allowMultipleValues )
        {
            if( promptValue instanceof Object[] )
            {
                Object[] promptValues = (Object[])promptValue;
                for( int i = 0; i < promptValues.length; i++ )
                {
                    // Each element is class-checked and then matched against the kind setting.
                    // Ranges are refused for DISCRETE_VALUE and plain values for RANGE_VALUE,
                    // while DISCRETE_AND_RANGE_VALUE takes both.
                    PromptField.checkValueType( promptValues[i], valueType, name, getValueTypeName() );
                    if( promptValues[i] instanceof FormulaRange )
                    {
                        if( discreteOrRangeType == DISCRETE_VALUE )
                        {
                            throw ReportExceptionFactory.createReportException( ErrorCode.WrongRangeValue, String
                                .valueOf( discreteOrRangeType ) );
                        }
                        checkRangeValue( promptValues[i] );
                    }
                    else
                    {
                        if( discreteOrRangeType == RANGE_VALUE )
                        {
                            throw ReportExceptionFactory.createReportException( ErrorCode.WrongRangeValue, String
                                .valueOf( discreteOrRangeType ) );
                        }
                        checkRangeValue( promptValues[i] );
                    }
                }
                // The array is stored only after every element has passed, so a failing element
                // leaves the previous value and valueSet untouched. The array reference itself is
                // stored.
                valueSet = true;
                this.value = promptValue;
            }
            else
            {
                throw ReportExceptionFactory.createReportException( ErrorCode.WrongMultipleDiscreteValue, String
                    .valueOf( allowMultipleValues ) );
            }
        }
        else
        {
            // A single discrete value may be neither an array nor a range. The limit check runs
            // only when limits are enabled.
            if( discreteOrRangeType == DISCRETE_VALUE )
            {
                if( promptValue instanceof Object[] || promptValue instanceof FormulaRange )
                {
                    getDiscreteOrRangeType();
                    throw ReportExceptionFactory.createReportException( ErrorCode.WrongDiscreteValue, new Object[] {
                        "Object" } );
                }
                PromptField.checkValueType( promptValue, valueType, name, getValueTypeName() );
                if( range )
                {
                    checkRangeValue( promptValue );
                }
                valueSet = true;
                value = promptValue;
            }
            else if( discreteOrRangeType == RANGE_VALUE )
            {
                // For RANGE_VALUE a single FormulaRange is required. A plain value is refused with
                // WrongDiscreteValue, which names the expected class.
                if( promptValue instanceof FormulaRange )
                {
                    PromptField.checkValueType( promptValue, valueType, name, getValueTypeName() );
                    if( range )
                    {
                        checkRangeValue( promptValue );
                    }
                    valueSet = true;
                    value = promptValue;
                }
                else
                {
                    throw ReportExceptionFactory.createReportException( ErrorCode.WrongDiscreteValue, new Object[] {
                        "FormulaRange" } );
                }
            }
            else if( discreteOrRangeType == DISCRETE_AND_RANGE_VALUE )
            {
                // Mixing discrete and range values is supported only together with multiple
                // values, so this combination always fails. Any other stored kind number leaves
                // value and valueSet unchanged without an error.
                throw ReportExceptionFactory.createReportException( ErrorCode.WrongMultipleDiscreteValue, String
                    .valueOf( allowMultipleValues ) );
            }
        }
    }

    /**
     * Sets the value to this prompt field
     * @param value value to set as string
     * @throws ReportException in case of error
     */
    public void setPromptValueAsFormula( String value ) throws ReportException
    {
        // Parsing and storing are done by the engine's applyPromptValue, which receives this field
        // and the raw text. A report context is required.
        report.getEngine().applyPromptValue( this, value );
    }

    /**
     * Gets the type of this field. You can use the value to decide which <code>set</code> method to call
     * 
     * @return the value type without the multiple value and range flags, or -1 if the type is unknown
     */
    public final int getPromptType()
    {
        // -1 marks an unknown type and is returned as is. Otherwise the remainder by 128 strips
        // the flag bits that getValueType adds; for example, 390 % 128 gives 6.
        if( valueType == -1 )
        {
            return valueType;
        }
        return valueType % 128;
    }

    /**
     * Sets the type of this field.
     * 
     * @param type one of the Field value type constants
     */
    public final void setPromptType( int type )
    {
        this.valueType = type;
        // Only the codes 6, 7, 8, 9, 10, 11, 14 and 15, or -1, are accepted once the flag bits are
        // removed. In Java, -1 % 128 stays -1, so the unknown marker survives the modulo.
        if( type % 128 != 6 && type % 128 != -1
            && type % 128 != 7 && type % 128 != 8
            && type % 128 != 9 && type % 128 != 10
            && type % 128 != 15 && type % 128 != 11
            && type % 128 != 14 )
        {
            throw new IllegalArgumentException( "illegal prompt value type " + type
                + "! Must be one of the Field value type constants!" );
        }
        // The change is reported to the report's fields container through fieldChanged, so this
        // setter needs a report context.
        report.getFields().fieldChanged( this, 2 );
    }

    /**
     * Enables or disables the min/max range limits for the values of this prompt field.
     * 
     * @param useRange If true range is used.
     */
    public final void setUseRange( boolean useRange )
    {
        // Turning limits off keeps the stored min and max, and they apply again when limits are
        // turned back on.
        range = useRange;
    }

    /**
     * Returns whether the min/max range limits are used for the values of this prompt field.
     * 
     * @return use or not use range.
     */
    public final boolean getUseRange()
    {
        return range;
    }

    /**
     * Can be used to show only the description of a prompt-field value at runtime
     * 
     * @param descriptionOnly Whether to show only the description at runtime; True means only description is shown,
     *            false means alsoe the values.
     */
    public final void setDescriptionOnly( boolean descriptionOnly )
    {
        this.descriptionOnly = descriptionOnly;
    }

    /**
     * @return only description at runtime; True means only description is shown, false means also the values
     */
    public final boolean isDescriptionOnly()
    {
        return descriptionOnly;
    }

    /**
     * Sets if this PromptField can be edited by the user.
     * 
     * @param editable flag
     */
    public final void setEditable( boolean editable )
    {
        // A password field has to stay editable, so a request to disable editing is refused for
        // it, while enabling is always allowed.
        if( !editable && isPasswordField() )
        {
            throw new UnsupportedOperationException( "password fields must be editable!" );
        }
        this.editable = editable;
    }

    /**
     * Returns whether this PromptField is editable by the user.
     * 
     * @return is editable flag
     */
    public final boolean isEditable()
    {
        return editable;
    }

    /**
     * Returns <code>true</code> if a value was set.
     * @return was set
     */
    public boolean isValueSet()
    {
        return valueSet;
    }

    /**
     * Determines whether this <code>PromptField</code> is a password field.
     * @return is password field
     */
    public final boolean isPasswordField()
    {
        // The edit mask is compared as an exact, case-sensitive string.
        return EDITMASK_PASSWORD.equals( editMask );
    }

    /**
     * Marks this <code>PromptField</code> as a password field or not.
     * @param passwordField the new state for this prompt field
     */
    public final void setPasswordField( boolean passwordField )
    {
        // editMask is set first so that the following setters already see a password field.
        // setDefaultValues(null) still succeeds because its clearing path returns before the
        // password check. The remaining calls put the field into the only state the setters allow
        // for password fields: editable, single value and discrete.
        if( passwordField )
        {
            editMask = EDITMASK_PASSWORD;
            setDefaultValues( null );
            setEditable( true );
            setAllowMultipleValues( false );
            try
            {
                setDiscreteOrRangeType( DISCRETE_VALUE );
            }
            catch( ReportException e )
            {
                // setDiscreteOrRangeType throws a ReportException only for values outside 0..2,
                // and DISCRETE_VALUE is inside that range, so the exception is only logged.
                BaseUtils.printStackTrace( e );
            }
        }
        else
        {
            // Switching password mode off only clears the mask. The settings forced above stay as
            // they are.
            editMask = "";
        }
    }

    /**
     * Accepts DISCRETE_VALUE, RANGE_VALUE and DISCRETE_AND_RANGE_VALUE (0, 1 and 2). The password
     * rule is checked first, so on a password field any non-discrete number, even an invalid one,
     * raises UnsupportedOperationException instead of the outOfRange2 ReportException.
     */
    public void setDiscreteOrRangeType( int setRange ) throws ReportException
    {
        if( setRange != DISCRETE_VALUE && isPasswordField() )
        {
            throw new UnsupportedOperationException( "A password field must have the discrete type DISCRETE_VALUE" );
        }
        if( setRange < DISCRETE_VALUE || setRange > DISCRETE_AND_RANGE_VALUE )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.outOfRange2, new Object[0] );
        }
        else
        {
            discreteOrRangeType = setRange;
        }
    }

    public int getDiscreteOrRangeType()
    {
        return discreteOrRangeType;
    }

    /**
     * Password fields may only switch multiple values off. Switching it off is allowed for every
     * field.
     */
    public void setAllowMultipleValues( boolean allow )
    {
        if( isPasswordField() && allow == true )
        {
            throw new UnsupportedOperationException( "Password Fields can not be set to allow multiple values." );
        }
        allowMultipleValues = allow;
    }

    public boolean getAllowMultipleValues()
    {
        return allowMultipleValues;
    }

    /**
     * Gets the amount of the values of the prompt field
     * @return the amount of the values of the prompt field, 0 if null, for multiple values the size of the array,
     *         otherwise 1
     */
    public int getValuesCount()
    {
        // A null value counts as 0, an Object[] counts by its length, and anything else, a
        // FormulaRange included, counts as 1. For example, {1, 2, 3} gives 3.
        if( getValue() == null )
        {
            return 0;
        }
        return getValue() instanceof Object[] ? ( (Object[])getValue() ).length : 1;
    }

    /**
     * Requires limits to be enabled. A null minimum is stored without checks; any other value is
     * validated against the current maximum by setMinMaxRangeValues. For example, a current
     * maximum of 10 and a new minimum of 20 fails with MaxLessThanMin.
     */
    public void setMinRangeValue( Object minValue ) throws ReportException
    {
        if( !range )
        {
            throw new IllegalStateException( "Range is disabled" );
        }
        if( minValue == null )
        {
            minRangeValue = null;
        }
        else
        {
            setMinMaxRangeValues( minValue, maxRangeValue );
        }
    }

    /**
     * Works like setMinRangeValue for the upper limit and validates against the current minimum.
     */
    public void setMaxRangeValue( Object maxValue ) throws ReportException
    {
        if( !range )
        {
            throw new IllegalStateException( "Range is disabled" );
        }
        if( maxValue == null )
        {
            maxRangeValue = null;
        }
        else
        {
            setMinMaxRangeValues( minRangeValue, maxValue );
        }
    }

    /**
     * Validates both limits for the current prompt type and stores them only when the whole check
     * passes, so on error the old limits stay. Limits are accepted for the numeric, string-length
     * and date/time types. Type 8, type 14, -1 and any other code are refused.
     */
    public void setMinMaxRangeValues( Object minValue, Object maxValue ) throws ReportException
    {
        if( !range )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.disabledRange, new Object[0] );
        }
        switch( getPromptType() )
        {
            // For type 11 the limits are string lengths, so they must be non-negative whole
            // numbers. -1 fails as negative, and 2.5 fails because 2.5 - floor(2.5) = 0.5 > 0,
            // while 3.0 passes. The case then falls through to the numeric order check.
            case 11:
                if( minValue instanceof Number )
                {
                    double min = ( (Number)minValue ).doubleValue();
                    if( min < 0 )
                    {
                        throw ReportExceptionFactory.createReportException( ErrorCode.MinNegativeForString, new Object[] {
                            minValue } );
                    }
                    if( min - Math.floor( min ) > 0 )
                    {
                        throw ReportExceptionFactory.createReportException( ErrorCode.StringLimitIsFractional, new Object[] {
                            minValue } );
                    }
                }
                if( maxValue instanceof Number )
                {
                    double max = ( (Number)maxValue ).doubleValue();
                    if( max < 0 )
                    {
                        throw ReportExceptionFactory.createReportException( ErrorCode.MaxNegativeForString, new Object[] {
                            maxValue } );
                    }
                    if( max - Math.floor( max ) > 0 )
                    {
                        throw ReportExceptionFactory.createReportException( ErrorCode.StringLimitIsFractional, new Object[] {
                            maxValue } );
                    }
                }
                //$FALL-THROUGH$
            case 6:
            case 7:
                // When both limits are numbers, the minimum may not exceed the maximum; equal
                // limits are allowed.
                if( minValue instanceof Number && maxValue instanceof Number )
                {
                    if( ( (Number)minValue ).doubleValue() > ( (Number)maxValue ).doubleValue() )
                    {
                        throw ReportExceptionFactory.createReportException( ErrorCode.MaxLessThanMin, new Object[] {
                            maxValue, minValue } );
                    }
                }
                else if( !( ( minValue == null && maxValue instanceof Number )
                    || ( minValue instanceof Number && maxValue == null ) || ( minValue == null && maxValue == null ) ) )
                {
                    throw ReportExceptionFactory.createReportException( ErrorCode.MinMaxNotNumber, new Object[0] );
                }
                this.minRangeValue = minValue;
                this.maxRangeValue = maxValue;
                break;
            case 8:
                throw ReportExceptionFactory.createReportException( ErrorCode.rangeOnBoolean, new Object[0] );
            case 9:
                // Type 9 needs java.sql.Date limits, compares them by epoch milliseconds, and
                // applies the same null rules as numbers.
                if( minValue instanceof java.sql.Date && maxValue instanceof java.sql.Date )
                {
                    if( ( (java.sql.Date)minValue ).getTime() > ( (java.sql.Date)maxValue ).getTime() )
                    {
                        throw ReportExceptionFactory.createReportException( ErrorCode.MaxLessThanMin, new Object[] {
                            minValue, maxValue } );
                    }
                }
                else if( !( ( minValue == null && maxValue instanceof java.sql.Date )
                    || ( minValue instanceof java.sql.Date && maxValue == null ) || ( minValue == null && maxValue == null ) ) )
                {
                    throw ReportExceptionFactory.createReportException( ErrorCode.noDateInstance, new Object[0] );
                }
                this.minRangeValue = minValue;
                this.maxRangeValue = maxValue;
                break;
            case 10:
                // Type 10 applies the same rules with java.sql.Time limits.
                if( minValue instanceof Time && maxValue instanceof Time )
                {
                    if( ( (Time)minValue ).getTime() > ( (Time)maxValue ).getTime() )
                    {
                        throw ReportExceptionFactory.createReportException( ErrorCode.MaxLessThanMin, new Object[] {
                            minValue, maxValue } );
                    }
                }
                else if( !( ( minValue == null && maxValue instanceof Time )
                    || ( minValue instanceof Time && maxValue == null ) || ( minValue == null && maxValue == null ) ) )
                {
                    throw ReportExceptionFactory.createReportException( ErrorCode.noTimeInstance, new Object[0] );
                }
                this.minRangeValue = minValue;
                this.maxRangeValue = maxValue;
                break;
            case 15:
                // Type 15 applies the same rules with java.sql.Timestamp limits.
                if( minValue instanceof Timestamp && maxValue instanceof Timestamp )
                {
                    if( ( (Timestamp)minValue ).getTime() > ( (Timestamp)maxValue ).getTime() )
                    {
                        throw ReportExceptionFactory.createReportException( ErrorCode.MaxLessThanMin, new Object[] {
                            minValue, maxValue } );
                    }
                }
                else if( !( ( minValue == null && maxValue instanceof Timestamp )
                    || ( minValue instanceof Timestamp && maxValue == null ) || ( minValue == null && maxValue == null ) ) )
                {
                    throw ReportExceptionFactory.createReportException( ErrorCode.noTimeStampInstance, new Object[0] );
                }
                this.minRangeValue = minValue;
                this.maxRangeValue = maxValue;
                break;
            default:
                throw ReportExceptionFactory.createReportException( ErrorCode.wrongPromptType, new Object[] { name } );
        }
    }

    /**
     * Returns the stored lower limit only when limits are enabled and the type supports them;
     * otherwise it throws. Callers such as duplicate therefore test getUseRange first.
     */
    public Object getMinRangeValue() throws ReportException
    {
        if( !range )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.disabledRange, new Object[0] );
        }
        switch( getPromptType() )
        {
            case 6:
            case 7:
            case 11:
                return minRangeValue;
            case 8:
                throw ReportExceptionFactory.createReportException( ErrorCode.rangeOnBoolean, new Object[0] );
            case 9:
                return minRangeValue;
            case 10:
                return minRangeValue;
            case 15:
                return minRangeValue;
            default:
                throw ReportExceptionFactory.createReportException( ErrorCode.wrongPromptType, new Object[] { name } );
        }
    }

    /**
     * Applies the same checks as getMinRangeValue, for the upper limit.
     */
    public Object getMaxRangeValue() throws ReportException
    {
        if( !range )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.disabledRange, new Object[0] );
        }
        switch( getPromptType() )
        {
            case 6:
            case 7:
            case 11:
                return maxRangeValue;
            case 8:
                throw ReportExceptionFactory.createReportException( ErrorCode.rangeOnBoolean, new Object[0] );
            case 9:
                return maxRangeValue;
            case 10:
                return maxRangeValue;
            case 15:
                return maxRangeValue;
            default:
                throw ReportExceptionFactory.createReportException( ErrorCode.wrongPromptType, new Object[] { name } );
        }
    }

    /**
     * Assigns descriptions one to one to the static default values. The array length must equal
     * getDefaultValueCount, which counts only the static list, so with only a dynamic provider
     * just an empty array passes, and it changes nothing.
     */
    public void setPromptValueDescriptions( String[] descriptions )
    {
        if( descriptions == null )
        {
            throw new NullPointerException( "description array is null" );
        }
        int valueCount = getDefaultValueCount();
        if( valueCount != descriptions.length )
        {
            throw new IllegalArgumentException( "description array's length(" + descriptions.length
                + ") does not match default value count (" + valueCount + ")" );
        }
        for( int i = 0; i < descriptions.length; i++ )
        {
            String description = descriptions[i];
            DefaultValue pv = getDefaultValue( i );
            pv.setDescription( description );
        }
    }

    /**
     * Prefers the dynamic provider and asks it for its values on every call. Without a provider it
     * reads the static list, and it returns an empty array, never null, when there is none.
     */
    public String[] getPromptValueDescriptions()
    {
        if( defaultValueProvider != null )
        {
            DefaultValue[] values = defaultValueProvider.getDefaultValues();
            String[] result = new String[values.length];
            for( int i = 0; i < values.length; i++ )
            {
                result[i] = values[i].getDescription();
            }
            return result;
        }
        if( defaultValueList == null )
        {
            return new String[0];
        }
        String[] descriptions = new String[getDefaultValueCount()];
        for( int i = 0; i < getDefaultValueCount(); i++ )
        {
            descriptions[i] = getDefaultValue( i ).getDescription();
        }
        return descriptions;
    }

    /**
     * Returns an empty array of the given size whose runtime element type is PromptField.
     */
    @Override
    Field[] getSubFields( int size )
    {
        return new PromptField[size];
    }

    /**
     * Sets the defaults for this prompt field as the value.
     * @throws ReportException if something went wrong
     */
    void applyDefaultsAsValue() throws ReportException
    {
        // The value is cleared before anything else, so when defaults are skipped or absent the
        // value ends up null while valueSet keeps its old state. skipDefaultValues is static and
        // affects every prompt field at once.
        value = null;
        int dvc = getDefaultValueCount();
        if( skipDefaultValues || defaultValueList == null || dvc == 0 )
        {
            return;
        }
        // With multiple values, all defaults become the value array. For RANGE_VALUE only
        // FormulaRange defaults are kept, so defaults [5, 1..3] give [1..3]; the other kinds keep
        // every default.
        if( allowMultipleValues )
        {
            ArrayList list = new ArrayList();
            for( int i = 0; i < dvc; i++ )
            {
                Object v = getDefaultValue( i ).getValue();
                if( v instanceof FormulaRange ||
                    getDiscreteOrRangeType() != RANGE_VALUE )
                {
                    list.add( v );
                }
            }
            // setPromptValue runs the full class, kind and limit checks, so an invalid default
            // raises ReportException here.
            setPromptValue( list.toArray() );
        }
        else
        {
            // A single discrete value takes only the first default.
            if( getDiscreteOrRangeType() == DISCRETE_VALUE )
            {
                setPromptValue( getDefaultValue( 0 ).getValue() );
            }
            else
            {
                // For the range kinds, each range default is applied in turn, so the last one
                // wins. With DISCRETE_AND_RANGE_VALUE, setPromptValue refuses single values, so
                // the first range default throws.
                for( int i = 0; i < dvc; i++ )
                {
                    Object v = getDefaultValue( i ).getValue();
                    if( v instanceof FormulaRange )
                    {
                        setPromptValue( v );
                    }
                }
            }
        }
    }

    @Override
    public int getValueType()
    {
        // Builds the external type code from the plain type plus flags. 256 marks multiple values
        // and 128 is added for non-discrete kinds, each only if FieldValueUtils does not already
        // report that flag. With type 6, multiple values and RANGE_VALUE, and neither flag
        // reported, the result is 6 + 256 + 128 = 390.
        int type = valueType;
        if( type == -1 )
        {
            return type;
        }
        if( allowMultipleValues && !FieldValueUtils.isMultipleValueType( type ) )
        {
            type += 128 * 2; // flag for multiple values
        }
        if( discreteOrRangeType != PromptField.DISCRETE_VALUE && !FieldValueUtils.isRangeValueType( type ) )
        {
            type += 128;
        }
        return type;
    }

    /**
     * This method returns a string containing all the settings values of this prompt field, useful for debugging purpose.
     * @return string with the params
     */
    @Override
    public String paramString()
    {
        // Builds debug text. It appends the stored valueType rather than the flagged code from
        // getValueType.
        StringBuffer front = new StringBuffer( super.toString() );
        front.append( "\n\tText: " ).append( promptText );
        front.append( "\n\tType: " ).append( valueType );
        front.append( "\n\tValue:" ).append( getValue() );
        front.append( "\n\tLink: " ).append( linkId );
        return front.toString();
    }

    /**
     * @see #setPromptValueAsFormula(String)
     * @return value in formula syntax
     */
    public String getPromptValueAsFormula()
    {
        // Formatting uses the stored valueType, not the flagged code from getValueType, and reads
        // the value field directly.
        return FieldValueUtils.valueToFormula( value, valueType );
    }

    /**
     * sets the dynamic value provider for this prompt
     * @param defaultValueProvider the dynamic value provider
     */
    public void setDefaultValueProvider( DynamicValueProvider defaultValueProvider )
    {
        // The cycle check runs before anything is stored, so a rejected provider leaves the field
        // unchanged.
        if( defaultValueProvider instanceof CascadingValueProvider )
        {
            if( isCircularParent( (CascadingValueProvider)defaultValueProvider ) )
            {
                throw new IllegalArgumentException(
                    "Circular dependency: this prompt is already an ancestor of the prompt being "
                        + "set as parent!" );
            }
        }
        this.defaultValueProvider = defaultValueProvider;
        // The old provider's holder registrations are dropped before the new provider's are added.
        // In the reverse order, resetReferences would remove the new registrations too.
        resetReferences();
        setReferences();
        // A provider replaces the static list. Passing null removes the provider but keeps any
        // static list.
        if( defaultValueProvider != null )
        {
            defaultValueList = null; // never both
        }
    }

    /**
     * checks that the parent of a cascading dynamic provider does not depend on this prompt field, even through several
     * levels of cascading
     * @param cascadingProvider the provider
     * @return has a circular dependency between prompt fields
     */
    private boolean isCircularParent( CascadingValueProvider cascadingProvider )
    {
        // Follows the chain of cascading parents, starting at the new provider's parent and
        // remembering each prompt visited. With this = A and a new parent B whose cascading parent
        // is A, the walk visits B, then A, and returns true. A chain that ends at a prompt without
        // a cascading provider returns false, and a chain that revisits another prompt also ends
        // and returns true.
        PromptField parent = cascadingProvider.getParent();
        ArrayList checked = new ArrayList();
        while( !checked.contains( parent ) )
        {
            checked.add( parent );
            if( parent == this )
            {
                return true;
            }
            DynamicValueProvider provider = parent.getDefaultValueProvider();
            if( !( provider instanceof CascadingValueProvider ) )
            {
                return false;
            }
            parent = ( (CascadingValueProvider)provider ).getParent();
        }
        return true;
    }

    /**
     * Gets the default value provider.
     * @return the default value provider or null if there is none
     */
    public DynamicValueProvider getDefaultValueProvider()
    {
        return defaultValueProvider;
    }

    /**
     * returns the default values for this value (including dynamic values that were generated from the provider).
     * @return the default value
     */
    public DefaultValue[] getDefaultValues()
    {
        if( defaultValueProvider != null )
        {
            DefaultValue[] values = defaultValueProvider.getDefaultValues();
            for( DefaultValue value : values )
            {
                // Every dynamic value must match the stored value type. A single mismatch discards
                // all of them, logs an error and yields an empty array.
                if( !DefaultValue.isOfValueType( value.getValue(), valueType ) )
                {
                    BaseUtils.error( "dynamic default values were not the correct type: "
                        + value.getValue().getClass().getCanonicalName() + " for value type " + this.getValueTypeName() );
                    return new DefaultValue[0];
                }
            }
            // When an SQL-based provider yields exactly 1000 values, the field is made editable,
            // so this getter can change state.
            if( defaultValueProvider instanceof SQLValueProvider )
            {
                if( values.length == 1000 )
                {
                    setEditable( true );
                }
            }
            return values;
        }
        // Without a provider or a static list this returns null, not an empty array, so callers
        // such as getDefaultPromptValuesAsString and duplicate check for null.
        if( defaultValueList == null )
        {
            return null;
        }
        return (DefaultValue[])defaultValueList.toArray( new DefaultValue[0] );
    }

    public void setDefaultValues( DefaultValue[] defaultValues )
    {
        // A null or empty array, or one whose first entry is null, clears both the static list and
        // the provider.
        if( defaultValues == null || defaultValues.length == 0 || defaultValues[0] == null )
        {
            defaultValueList = null;
            defaultValueProvider = null;
            return;
        }
        // The password check comes after the clearing path, which is what lets setPasswordField
        // clear the defaults of a password field.
        if( isPasswordField() )
        {
            throw new UnsupportedOperationException( "A password field can not have default values" );
        }
        // Both stores are replaced before the values are checked, so when a value fails the range
        // check below, the field is left with an empty list and no provider.
        defaultValueList = new ArrayList();
        defaultValueProvider = null; // never both
        for( int i = 0; i < defaultValues.length; i++ )
        {
            try
            {
                // All values are range-checked before any is added. The first failure is reported
                // as IllegalArgumentException naming that value.
                checkRangeValue( defaultValues[i].getValue() );
            }
            catch( ReportException e )
            {
                throw new IllegalArgumentException( "The default value '" + defaultValues[i].getValue()
                    + "' is not in the allowed value range." );
            }
        }
        defaultValueList.clear();
        for( int i = 0; i < defaultValues.length; i++ )
        {
            DefaultValue v = defaultValues[i];
            defaultValueList.add( v );
        }
        // May copy the new defaults into the value, depending on the conditions in
        // refreshDefaultValue.
        refreshDefaultValue();
    }

    public String getDefaultPromptValuesAsString()
    {
        DefaultValue[] values = getDefaultValues();
        // A field with neither a list nor a provider gives an empty string rather than null.
        return values == null ? "" : FieldValueUtils.formatDefaultValues( values, valueType );
    }

    public void addDefaultValue( DefaultValue defaultValue )
    {
        // This public path refreshes the value after every addition. The parser instead calls
        // addDefaultValueInternal directly and refreshes once, at the end element.
        addDefaultValueInternal( defaultValue );
        refreshDefaultValue();
    }

    private void refreshDefaultValue()
    {
        // Defaults are copied into the value when the report context has an id above 0, or when
        // the global PromptBehavior setting equals TAKE_VALUE_FROM_DEFAULT_VALUES, ignoring case.
        // Otherwise this does nothing.
        String promptBehavior = CrossTabColorUtil.settings.get( "PromptBehavior" );
        if( ( report != null && report.id > 0 )
            || ( promptBehavior != null && promptBehavior.equalsIgnoreCase( "TAKE_VALUE_FROM_DEFAULT_VALUES" ) ) )
        {
            try
            {
                applyDefaultsAsValue();
            }
            catch( ReportException e )
            {
                e.printStackTrace();
                // A failure to apply the defaults is printed and rethrown unchecked with the
                // original message. The caller's change to the defaults is already stored at that
                // point.
                throw new IllegalArgumentException( "could not set default value as prompt's value:" + e.getMessage() );
            }
        }
    }

    private void addDefaultValueInternal( DefaultValue defaultValue )
    {
        // Password prompts refuse default values before any other check.
        if( isPasswordField() )
        {
            throw new UnsupportedOperationException( "Password prompts can not have default values." );
        }
        try
        {
            // An out-of-range value is turned into an IllegalArgumentException whose message
            // includes the current limits.
            checkRangeValue( defaultValue.getValue() );
        }
        catch( ReportException e )
        {
            try
            {
                throw new IllegalArgumentException( "default value (" + defaultValue.getValue()
                    + ") was not in the allowed range (" + getMinRangeValue() + " to " + getMaxRangeValue() + ")." );
            }
            catch( ReportException e1 )
            {
                e1.printStackTrace();
            }
        }
        if( defaultValueList == null )
        {
            defaultValueList = new ArrayList();
        }
        // Adding a static value drops any dynamic provider, so only one of the two sources is
        // present.
        if( defaultValueProvider != null )
        {
            defaultValueProvider = null; // never both
        }
        defaultValueList.add( defaultValue );
    }

    public void removeDefaultValue( int index )
    {
        // Removing from a field without static defaults throws. Removing the last entry sets the
        // list back to null, so getDefaultValues then returns null instead of an empty array. The
        // value is not refreshed.
        if( defaultValueList == null )
        {
            throw new IndexOutOfBoundsException( "trying to remove a default value when there are none!" );
        }
        defaultValueList.remove( index );
        if( defaultValueList.size() == 0 )
        {
            defaultValueList = null;
        }
    }

    /**
     * Counts only the static list; values from a dynamic provider are not included.
     */
    public int getDefaultValueCount()
    {
        if( defaultValueList == null )
        {
            return 0;
        }
        return defaultValueList.size();
    }

    public void setDefaultValue( int index, DefaultValue value )
    {
        try
        {
            // The range check runs before the list and index checks, so an out-of-range value is
            // reported even for a bad index. A bad index on an existing list raises the
            // IndexOutOfBoundsException of ArrayList.
            checkRangeValue( value.getValue() );
        }
        catch( ReportException e )
        {
            throw new IllegalArgumentException( "trying to set illegal default value: " + e.getMessage() );
        }
        if( defaultValueList == null )
        {
            throw new IndexOutOfBoundsException( "" + index + " >= 0" );
        }
        defaultValueList.set( index, value );
        refreshDefaultValue();
    }

    /**
     * Applies a property read by the report reader.
     * @param id the id of the property
     * @param text the value of the property
     * @param reader the report reader
     */
    @Override
    void readProperty( int id, String text, ReportReader reader )
    {
        // Applies one property from the id-based report format, and unknown ids go to Field.
        // Values are assigned straight to the fields, bypassing the setters and their password and
        // range checks. Every Throwable, such as a NumberFormatException from bad text, is logged
        // and ignored, so one bad property does not stop reading.
        try
        {
            switch( id )
            {
                case 205:
                    sortType = Integer.parseInt( text );
                    break;
                case 206:
                    // Boolean.valueOf treats only "true", in any letter case, as true; any other
                    // text gives false.
                    allowMultipleValues = Boolean.valueOf( text );
                    break;
                case 207:
                    editable = Boolean.valueOf( text );
                    break;
                case 208:
                    discreteOrRangeType = Integer.parseInt( text );
                    break;
                case 209:
                    this.promptText = text;
                    break;
                case 210:
                    range = Boolean.valueOf( text );
                    break;
                case 214:
                    linkId = new Integer( Integer.parseInt( text ) );
                    break;
                case 215:
                    // parseRangeValue uses the prompt type known at this moment, so the type
                    // property must be read before the limits, or the limit becomes null.
                    minRangeValue = parseRangeValue( text );
                    break;
                case 216:
                    maxRangeValue = parseRangeValue( text );
                    break;
                case 221:
                    sprocParameterName = text;
                    // A blank parameter name falls back to the field name. The blank test trims,
                    // but a non-blank name is stored untrimmed.
                    if( sprocParameterName.trim().length() == 0 )
                    {
                        sprocParameterName = name;
                    }
                    if( sprocParameterName != null )
                    {
                        // When no table source has been read yet, the first table source of the
                        // first data source becomes the stored procedure's source. A later table
                        // source property overwrites it.
                        Datasource datasource = reader.engine.getEngineContext().getDatabaseTables().getDatasource( 0 );
                        if( datasource.getTableSourceCount() > 0 && tableSource == null )
                        {
                            tableSource = datasource.getTableSource( 0 );
                        }
                    }
                    break;
                case 223:
                    // Descriptions arrive one per property and are assigned in order through the
                    // reader's shared descriptionIndex, so the default values must be read first.
                    // Surplus descriptions are dropped with a warning.
                    if( reader.descriptionIndex < getDefaultValueCount() )
                    {
                        getDefaultValue( reader.descriptionIndex ).setDescription( text );
                        reader.descriptionIndex++;
                        break;
                    }
                    BaseUtils.warning( "truncated prompt descriptions for prompt field " + getName()
                        + " - the number of prompt values did not match the number of prompt descriptions!" );
                    break;
                case 228:
                    try
                    {
                        tableSource = reader.engine.getEngineContext().getDatabaseTables().getTablesource( text );
                    }
                    catch( ReportException e )
                    {
                        BaseUtils.error( e );
                    }
                    break;
                case 229:
                    descriptionOnly = Boolean.valueOf( text );
                    break;
                case 7701:
                    editMask = text;
                    break;
                default:
                    super.readProperty( id, text, reader );
                    break;
            }
        }
        catch( Throwable e )
        {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Returns the value of this prompt field.
     * @return the value
     */
    public Object getValue()
    {
        return value;
    }

    /**
     * Returns whether this prompt field is a parameter of a stored procedure.
     * @return true if a parameter name and a table source are set
     */
    public boolean isParameterOfStoredProcedure()
    {
        return sprocParameterName != null && tableSource != null;
    }

    /**
     * Returns the table source of the stored procedure of this prompt field.
     * @return the table source as array or null if there is none
     */
    public TableSource[] getTableSources()
    {
        if( tableSource == null )
        {
            return null;
        }
        return new TableSource[] { tableSource };
    }

    /**
     * Returns whether this prompt field is a sub report link.
     * @return true if it is a sub report link
     */
    public boolean isSubreportLink()
    {
        return subreportLinkLevel > 0;
    }

    @Override
    public boolean isUsed()
    {
        // The field counts as used when it is a stored procedure parameter (a table source or a
        // non-blank parameter name), when Field reports a use, or when any prompt field holding a
        // reference to it is used, such as a cascading child. The last case recurses through the
        // holders of each such prompt.
        if( tableSource == null && ( sprocParameterName == null || sprocParameterName.trim().length() <= 0 ) )
        {
            if( !super.isUsed() )
            {
                Object[] holders = getReferenceHolders();
                for( int i = 0; i < holders.length; i++ )
                {
                    if( holders[i] instanceof PromptField && ( (PromptField)holders[i] ).isUsed() )
                    {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Checks whether this prompt field is only used as parameter of the given table source.
     * @param source the table source
     * @return true if not used elsewhere and the table source is the given one
     */
    boolean isOnlyParameterOf( TableSource source )
    {
        // Any use reported by Field rules this out. Otherwise the table source is compared by
        // identity, not by equals.
        if( super.isUsed() )
        {
            return false;
        }
        if( tableSource == source )
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the default value at the given index.
     * @param index the index
     * @return the default value
     */
    public DefaultValue getDefaultValue( int index )
    {
        // Indices follow the static list, and ArrayList throws IndexOutOfBoundsException for a bad
        // index.
        if( defaultValueList == null )
        {
            throw new IndexOutOfBoundsException( "trying to retrieve a default value when there are none!" );
        }
        return (DefaultValue)defaultValueList.get( index );
    }

    /**
     * Element names of the XML format. writeBody writes constant names through name(), and
     * parseElement maps names back through valueOf. Renaming or removing a constant therefore
     * changes the stored format, and files that use the old name get that element skipped.
     */
    enum AttributeName
    {
        DefaultValue, // actual value
        Name, // prompt name
        AllowMultipleValues, // whether multiple values are allowed
        DiscreteOrRange, // discrete, range or both
        DescriptionOnly, // description or value is stored inside the prompt field
        EditMask, // password field
        PromptText, // user-visible prompt text
        UseRange, // whether min/max range limits are used
        MinRange, // minimal allowed value number or date
        MaxRange, // maximal allowed value number or date
        AllowEditing, // whether a user can edit a value of the prompt field
        /**
         * Written only for cascading and field providers.
         */
        SortType, //
        Id, // id of linked subreport
        TablesourceName, // table source to which this stored procedure parameter belongs
        SprocParameterName, // parameter name of stored procedure if this prompt field is such
        DefaultPromptValues, // element of default values
        DefaultValueProvider, // element of dynamic default values
        Query, // sql-query
        ReferenceName, // name of field with SQL query to be used if any: optional
        DataSourceName, // name of DataSourceConfiguration associated with node, optional
        Reference;
    }

    /**
     * Keys of the parser's localData map. parseElement stores the engine and the pending provider
     * under them, and parseEndElement takes the provider and removes its key.
     */
    enum ParseKey
    {
        CurrentEngine, CurrentDefaultValueProvider
    }

    @Override
    protected void writeBody( PrintWriter out, int indent )
    {
        // Writes the prompt-specific child elements into a buffer and prints it only if something
        // was added. This order is the order in which parseElement later applies the settings. It
        // matters because the password mask is applied after the multiple-value, kind and editing
        // settings.
        String indentSpaces = BaseUtils.getSpaces( indent );
        StringBuffer body = new StringBuffer();

        // allow multiple values
        ReportXmlWriter.appendValueElement( body, indent, AttributeName.AllowMultipleValues.name(), ReportXmlWriter
            .booleanToString( allowMultipleValues ) );

        // Prompt value range type
        ReportXmlWriter.appendValueElement( body, indent, AttributeName.DiscreteOrRange.name(), ReportXmlWriter
            .intToString( discreteOrRangeType ) );

        // editable
        ReportXmlWriter.appendValueElement( body, indent, AttributeName.AllowEditing.name(), ReportXmlWriter
            .booleanToString( editable ) );

        // description only
        ReportXmlWriter.appendValueElement( body, indent, AttributeName.DescriptionOnly.name(), ReportXmlWriter
            .booleanToString( descriptionOnly ) );

        // Edit mask
        ReportXmlWriter.appendValueElement( body, indent, AttributeName.EditMask.name(), editMask );

        // min and max range values
        String minS = "";
        // Limits are written per type: numbers and string lengths as double text, and the date,
        // time and timestamp types through toString, whose formats match the valueOf calls in
        // parseRangeValue. Other types and null limits write nothing, because empty text
        // suppresses the element.
        int pType = getPromptType();
        if( pType == 6 || pType == 7 || pType == 11 )
        {
            if( minRangeValue != null )
            {
                minS = ReportXmlWriter.doubleToString( ( (Number)minRangeValue ).doubleValue() );
            }
        }
        else if( pType == 9 )
        {
            if( minRangeValue != null )
            {
                minS = minRangeValue.toString();
            }
        }
        else if( pType == 10 )
        {
            if( minRangeValue != null )
            {
                minS = minRangeValue.toString();
            }
        }
        else if( pType == 15 )
        {
            if( minRangeValue != null )
            {
                minS = minRangeValue.toString();
            }
        }
        if( minS.length() != 0 )
        {
            ReportXmlWriter.appendValueElement( body, indent, AttributeName.MinRange.name(), minS );
        }
        String maxS = "";
        if( pType == 6 || pType == 7 || pType == 11 )
        {
            if( maxRangeValue != null )
            {
                maxS = ReportXmlWriter.doubleToString( ( (Number)maxRangeValue ).doubleValue() );
            }
        }
        else if( pType == 9 )
        {
            if( maxRangeValue != null )
            {
                maxS = maxRangeValue.toString();
            }
        }
        else if( pType == 10 )
        {
            if( maxRangeValue != null )
            {
                maxS = maxRangeValue.toString();
            }
        }
        else if( pType == 15 )
        {
            if( maxRangeValue != null )
            {
                maxS = maxRangeValue.toString();
            }
        }
        if( maxS.length() != 0 )
        {
            ReportXmlWriter.appendValueElement( body, indent, AttributeName.MaxRange.name(), maxS );
        }

        // prompt text
        ReportXmlWriter.appendValueElement( body, indent, AttributeName.PromptText.name(), promptText );

        // use range
        ReportXmlWriter
            .appendValueElement( body, indent, AttributeName.UseRange.name(), ReportXmlWriter.booleanToString( range ) );

        // subreport link id
        if( linkId != null )
        {
            ReportXmlWriter.appendValueElement( body, indent, AttributeName.Id.name(), ReportXmlWriter
                .intToString( linkId.intValue() ) );
        }

        // stored procedure variables
        ReportXmlWriter.appendValueElement( body, indent, AttributeName.SprocParameterName.name(), sprocParameterName );
        // The table source is stored by alias, and parseElement looks it up by that text.
        if( tableSource != null )
        {
            ReportXmlWriter.appendValueElement( body, indent, AttributeName.TablesourceName.name(), tableSource.getAlias() );
        }

        // dynamic value provider information
        if( defaultValueProvider != null )
        {
            // The provider element carries a type attribute, "sql", "cascading" or "field", which
            // parseElement uses to create the matching provider class.
            body.append( indentSpaces ).append( "<" ).append( AttributeName.DefaultValueProvider.name() );
            if( defaultValueProvider instanceof QueryValueProvider )
            {
                QueryValueProvider qvp = (QueryValueProvider)defaultValueProvider;
                ReportXmlWriter.appendAttribute( body, "type", "sql" );
                body.append( ">\n" );

                // sql
                body.append( indentSpaces );
                // \r\n line breaks in the SQL are turned into \n before writing.
                ReportXmlWriter.appendValueElement( body, indent, AttributeName.Query.name(), qvp.getSQL().replaceAll(
                    "\r\n", "\n" ) );

                // field name optional
                String refName = qvp.getFieldRefName();
                if( refName != null )
                {
                    body.append( indentSpaces );
                    ReportXmlWriter.appendValueElement( body, indent, AttributeName.ReferenceName.name(), refName );
                }

                // data source name optional
                String dsName = qvp.getDatasource().getDataSourceConfigurationName();
                if( dsName != null )
                {
                    body.append( indentSpaces );
                    ReportXmlWriter.appendValueElement( body, indent, AttributeName.DataSourceName.name(), dsName );
                }
            }
            else if( defaultValueProvider instanceof CascadingValueProvider )
            {
                ReportXmlWriter.appendAttribute( body, "type", "cascading" );
                body.append( ">\n" );
                CascadingValueProvider cvp = (CascadingValueProvider)defaultValueProvider;

                // Writing copies the provider's sort type into this field's sortType as a side
                // effect.
                this.sortType = cvp.getSortType();
                body.append( indentSpaces );
                ReportXmlWriter.appendValueElement( body, indent, AttributeName.SortType.name(), ReportXmlWriter
                    .intToString( this.sortType ) );

                body.append( indentSpaces );
                ReportXmlWriter.appendFieldReference( body, indent, cvp.getValues(), "dynamic value field" );
                if( cvp.getDescriptions() != null )
                {
                    body.append( indentSpaces );
                    ReportXmlWriter.appendFieldReference( body, indent, cvp.getDescriptions(), "dynamic description field" );
                }
                body.append( indentSpaces );
                // Only cascading providers also write a reference to their parent prompt.
                ReportXmlWriter.appendFieldReference( body, indent, cvp.getParent(), "cascading parent" );
            }
            else if( defaultValueProvider instanceof FieldValueProvider )
            {
                ReportXmlWriter.appendAttribute( body, "type", "field" );
                body.append( ">\n" );
                FieldValueProvider fvp = (FieldValueProvider)defaultValueProvider;

                this.sortType = fvp.getSortType();
                body.append( indentSpaces );
                ReportXmlWriter.appendValueElement( body, indent, AttributeName.SortType.name(), ReportXmlWriter
                    .intToString( this.sortType ) );

                body.append( indentSpaces );
                ReportXmlWriter.appendFieldReference( body, indent, fvp.getValues(), "dynamic value field" );
                if( fvp.getDescriptions() != null )
                {
                    body.append( indentSpaces );
                    ReportXmlWriter.appendFieldReference( body, indent, fvp.getDescriptions(), "dynamic description field" );
                }
            }
            else
            {
                // unknown type
                body.append( ">\n" );
                // A provider of any other class is written as an element without a type attribute,
                // for which parseElement creates no provider.
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "could not save dynamic value provider" );
                }
            }
            body.append( indentSpaces ).append( "<" ).append( "/" ).append(
                AttributeName.DefaultValueProvider.name() ).append( ">\n" );
        }
        else if( defaultValueList != null )
        {
            // Static defaults are written only when no provider exists. Each is written as a value
            // formatted by prompt type, plus an optional description; null or empty descriptions
            // are left out.
            int count = getDefaultValueCount();
            body.append( indentSpaces ).append( "<" ).append( AttributeName.DefaultPromptValues.name() ).append(
                ">\n" );
            for( int i = 0; i < count; i++ )
            {
                body.append( indentSpaces ).append( indentSpaces ).append( "<" ).append(
                    AttributeName.DefaultValue.name() );
                body.append( ReportXmlWriter.attribute( "value", FieldValueUtils.formatValue( getDefaultValue( i ).getValue(),
                    getPromptType() ) ) );
                // The description array is rebuilt from the list on every pass. With no provider
                // it always has count entries.
                String[] descs = getPromptValueDescriptions();
                if( descs != null && descs.length > i && descs[i] != null && !descs[i].equals( "" ) )
                {
                    body.append( ReportXmlWriter.attribute( "description", descs[i] ) );
                }
                body.append( "/>\n" );
            }
            body.append( indentSpaces ).append( "<" ).append( "/" ).append( AttributeName.DefaultPromptValues.name() )
                .append( ">\n" );
        }
        if( body.length() > 0 )
        {
            out.print( body );
        }
    }

    @Override
    public NodeParser parseElement( ReportElementType parent, String elementName,
                                    Attributes attrs, Map<String, Object> localData ) throws FatalParserException
    {
        // Handles one child element by name. An unknown name makes valueOf throw
        // IllegalArgumentException, which is logged along with setter errors, so the element is
        // ignored and null is returned. Only a DefaultValueProvider element returns a nested
        // parser.
        NodeParser np = null;
        PromptField promptField = this;
        try
        {
            AttributeName parseElem = AttributeName.valueOf( elementName );
            String promptFieldValue = attrs.getValue( "value" );
            switch( parseElem )
            {
                case Reference:
                    break;
                case AllowMultipleValues:
                    // Settings go through the public setters, so their password rules and value
                    // checks apply while reading.
                    promptField.setAllowMultipleValues( Boolean.valueOf( promptFieldValue ) );
                    break;
                case DiscreteOrRange:
                    promptField.setDiscreteOrRangeType( Integer.valueOf( promptFieldValue ) );
                    break;
                case AllowEditing:
                    promptField.setEditable( Boolean.valueOf( promptFieldValue ) );
                    break;
                case DefaultValue:
                    // Default values are taken only inside a DefaultPromptValues element and are
                    // added without refreshing the value. parseEndElement calls
                    // refreshDefaultValue later.
                    if( parent == ReportElementType.DefaultPromptValues )
                    {
                        promptField.addDefaultValueInternal( DefaultValue.createDefaultValueFromFormula( attrs
                            .getValue( "value" ), attrs.getValue( "description" ), report.getEngine() ) );
                    }
                    break;
                case DefaultValueProvider:
                    String type = attrs.getValue( "type" );
                    // The engine and the new provider are left in localData. The provider also
                    // becomes the nested parser, and parseEndElement installs it later. An unknown
                    // type leaves a null provider, so nothing is installed.
                    localData.put( ParseKey.CurrentEngine.name(), report.getEngine() );
                    SQLValueProvider dvp = null;
                    if( "sql".equals( type ) )
                    {
                        dvp = new QueryValueProvider();
                    }
                    else if( "cascading".equals( type ) )
                    {
                        dvp = new CascadingValueProvider();
                    }
                    else if( "field".equals( type ) )
                    {
                        dvp = new FieldValueProvider();
                    }
                    localData.put( ParseKey.CurrentDefaultValueProvider.name(), dvp );
                    np = dvp;
                    break;
                case EditMask:
                    promptField.editMask = promptFieldValue;
                    break;
                case Id:
                    promptField.linkId = Integer.valueOf( promptFieldValue );
                    break;
                case MaxRange:
                    // Limits are parsed with the prompt type known so far and assigned directly,
                    // skipping the checks of setMinMaxRangeValues.
                    promptField.maxRangeValue = parseRangeValue( promptFieldValue );
                    break;
                case MinRange:
                    promptField.minRangeValue = parseRangeValue( promptFieldValue );
                    break;
                case DescriptionOnly:
                    promptField.setDescriptionOnly( Boolean.valueOf( promptFieldValue ) );
                    break;
                case Name:
                    promptField.setName( promptFieldValue );
                    break;
                case PromptText:
                    promptField.setPromptText( promptFieldValue );
                    break;
                case UseRange:
                    promptField.setUseRange( Boolean.valueOf( promptFieldValue ) );
                    break;
                case SortType:
                    promptField.sortType = Integer.valueOf( promptFieldValue );
                    break;
                case TablesourceName:
                    try
                    {
                        // The table source must exist in the report's database tables. A failed
                        // lookup is logged and leaves tableSource as it was.
                        promptField.tableSource = report.getDatabaseTables().getTablesource(
                            promptFieldValue );
                    }
                    catch( ReportException e )
                    {
                        BaseUtils.error( e );
                    }
                    break;
                case SprocParameterName:
                    promptField.sprocParameterName = promptFieldValue;
                    // A blank parameter name falls back to the prompt's name, as in readProperty.
                    // Unlike readProperty, no table source is picked here.
                    if( promptField.sprocParameterName.trim().length() == 0 )
                    {
                        promptField.sprocParameterName = promptField.name;
                    }
                    break;
            }
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
        }
        catch( IllegalArgumentException e )
        {
            BaseUtils.printStackTrace( e ); //ignored
        }
        return np;
    }

    @Override
    public void parseEndElement( ReportElementType parent, String elementName,
                                 Map<String, Object> localData ) throws FatalParserException
    {
        // When a provider from parseElement is pending, it is installed only if complete. A
        // cascading provider needs a parent that has its own provider and a values field, a field
        // provider needs a values field, and a query provider needs SQL and a data source.
        DynamicValueProvider dvp = (DynamicValueProvider)localData.get( ParseKey.CurrentDefaultValueProvider
            .name() );
        if( dvp != null )
        {
            try
            {
                if( dvp instanceof CascadingValueProvider )
                {
                    CascadingValueProvider cvp = (CascadingValueProvider)dvp;
                    if( cvp.getParent() == null || cvp.getParent().getDefaultValueProvider() == null
                        || cvp.getValues() == null )
                    {
                        BaseUtils.warning( "could not read cascading prompt: parent - " + cvp.getParent()
                            + "; values - " + cvp.getValues() );
                        // Returning here skips the value refresh and the Field end handling below.
                        // The finally block still removes the pending provider.
                        return; // ignored
                    }
                }
                else if( dvp instanceof FieldValueProvider )
                {
                    FieldValueProvider fvp = (FieldValueProvider)dvp;
                    if( fvp.getValues() == null )
                    {
                        BaseUtils.warning( "could not read dynamic prompt: values - " + fvp.getValues() );
                        return; // ignored
                    }
                }
                else if( dvp instanceof QueryValueProvider )
                {
                    QueryValueProvider qvp = (QueryValueProvider)dvp;
                    if( qvp.getSQL() == null || qvp.getDatasource() == null )
                    {
                        BaseUtils.warning( "could not read dynamic query-based prompt: sql - " + qvp.getSQL()
                            + "; datasource - " + qvp.getDatasource() );
                        return; // ignored
                    }
                }
                // setDefaultValueProvider also runs the cycle check. Its IllegalArgumentException
                // is not caught here and leaves the method after the key is removed.
                setDefaultValueProvider( dvp );
            }
            finally
            {
                localData.remove( ParseKey.CurrentDefaultValueProvider.name() );
            }
        }
        // Copies defaults into the value when the refresh conditions hold, which also covers the
        // values added through addDefaultValueInternal during parsing.
        refreshDefaultValue();
        super.parseEndElement( parent, elementName, localData );
    }

    /**
     * Turns stored limit text into the class that setMinMaxRangeValues and checkRangeValue expect:
     * Double for types 6, 7 and 11, and java.sql Date, Time or Timestamp for the date/time types
     * via their valueOf formats (yyyy-mm-dd, hh:mm:ss, yyyy-mm-dd hh:mm:ss[.f]). Other types give
     * null. Bad text throws NumberFormatException or IllegalArgumentException to the caller.
     */
    private Object parseRangeValue( String promptFieldValue )
    {
        Object value = null;
        switch( getPromptType() )
        {
            case 6:
            case 7:
            case 11:
                value = new Double( promptFieldValue );
                break;
            case 9:
                value = java.sql.Date.valueOf( promptFieldValue );
                break;
            case 10:
                value = Time.valueOf( promptFieldValue );
                break;
            case 15:
                value = Timestamp.valueOf( promptFieldValue );
                break;
        }
        return value;
    }

    // reference counts of the objects this prompt field holds references to
    private HashMap referencedObjects = new HashMap();

    /**
     * add a reference counted pointer
     * @param referenceHolderContainer the pointer to the container
     */
    public void addReferencedObject( ReferenceHolderContainer referenceHolderContainer )
    {
        // Counts how often each container has registered this field as a holder. The first call
        // creates a count of 1 and later calls increment it, so adding X twice and Y once gives 2
        // distinct containers and a total of 3.
        ReferenceCount count = (ReferenceCount)referencedObjects.get( referenceHolderContainer );
        if( count == null )
        {
            referencedObjects.put( referenceHolderContainer, new ReferenceCount( 1 ) );
        }
        else
        {
            count.increment();
        }
    }

    /**
     * removes a reference counted pointer
     * @param referenceHolderContainer the pointer to the container
     */
    public void removeReferencedObject( ReferenceHolderContainer referenceHolderContainer )
    {
        // Decrements the count and forgets the container when it reaches 0. Unknown containers are
        // ignored, so extra removals change nothing.
        ReferenceCount count = (ReferenceCount)referencedObjects.get( referenceHolderContainer );
        if( count != null )
        {
            if( count.decrement() == 0 )
            {
                referencedObjects.remove( referenceHolderContainer );
            }
        }
    }

    /**
     * returns the number of objects that this holds references to
     * @return the number of objects
     */
    public int getReferencedObjectCount()
    {
        // Counts distinct containers, not registrations; getRealReferencedObjectCount gives the
        // total.
        return referencedObjects.size();
    }

    /**
     * returns an array of all the objects that this holds references to
     * @return the objects described above
     */
    public Object[] getReferencedObjects()
    {
        return referencedObjects.keySet().toArray();
    }

    /**
     * removes this prompt field as reference holder from all objects it holds references to.
     */
    public void resetReferences()
    {
        // Works on a snapshot of the keys because the map shrinks during the loop. For each
        // container it keeps calling removeReferenceHolder until the entry is gone, so the loop
        // ends only if each call leads back to removeReferencedObject for that container.
        Object[] keys = getReferencedObjects();
        for( int i = 0; i < keys.length; i++ )
        {
            while( referencedObjects.get( keys[i] ) != null )
            {
                ( (ReferenceHolderContainer)keys[i] ).removeReferenceHolder( this );
            }
        }
    }

    /**
     * gets the sum of the reference counts held by this
     * @return the number of references
     */
    public final int getRealReferencedObjectCount()
    {
        // Sums the counts over all containers; with X registered twice and Y once, this gives 3.
        int count = 0;
        Object[] keys = getReferencedObjects();
        for( int i = 0; i < keys.length; i++ )
        {
            count += ( (ReferenceCount)referencedObjects.get( keys[i] ) ).getValue();
        }
        return count;
    }

    /**
     * registers this prompt field as reference holder at the fields used by its default value provider.
     */
    public void setReferences()
    {
        // Registers this field at whatever the current provider depends on: the parent prompt of a
        // cascading provider, or the values field and optional description field of a field
        // provider. Query providers register nothing. A field provider must have a values field
        // here.
        DynamicValueProvider dvp = getDefaultValueProvider();
        if( dvp != null && ( dvp instanceof CascadingValueProvider ) )
        {
            ( (CascadingValueProvider)dvp ).getParent().addReferenceHolder( this );
        }
        if( dvp != null && dvp instanceof FieldValueProvider )
        {
            FieldValueProvider fvp = (FieldValueProvider)dvp;
            fvp.getValues().addReferenceHolder( this );
            DatabaseField f2 = fvp.getDescriptions();
            if( f2 != null )
            {
                f2.addReferenceHolder( this );
            }
        }
    }

    @Override
    public Field duplicate( String name )
    {
        try
        {
            // The copy is created through the report's fields container with the name, prompt text
            // and plain type. Its other settings are then applied through the public setters,
            // which run their usual checks.
            PromptField field = report.getFields().addPromptField( name, getPromptText(), getPromptType() );
            field.setAllowMultipleValues( getAllowMultipleValues() );
            field.setDescriptionOnly( isDescriptionOnly() );
            field.setDiscreteOrRangeType( getDiscreteOrRangeType() );
            field.setEditable( isEditable() );
            field.setUseRange( getUseRange() );
            // The maximum is set before the minimum. On the fresh copy, the first call validates
            // against a null minimum and the second against the copied maximum, so a pair that was
            // valid on this field also passes on the copy.
            if( getUseRange() )
            {
                field.setMaxRangeValue( getMaxRangeValue() );
                field.setMinRangeValue( getMinRangeValue() );
            }
            if( getDefaultValueProvider() == null )
            {
                // Static defaults are cloned one by one and added with addDefaultValue, so each
                // addition may refresh the copy's value.
                DefaultValue[] vals = getDefaultValues();
                if( vals != null )
                {
                    for( DefaultValue value : vals )
                    {
                        try
                        {
                            field.addDefaultValue( (DefaultValue)value.clone() );
                        }
                        catch( CloneNotSupportedException e )
                        {
                            BaseUtils.printStackTrace( e );
                        }
                    }
                }
            }
            else if( defaultValueProvider instanceof QueryValueProvider )
            {
                QueryValueProvider dp = (QueryValueProvider)getDefaultValueProvider();
                // Providers are rebuilt as new objects that reuse the same SQL and data source, or
                // the same parent and field references. setDefaultValueProvider then registers the
                // copy as a holder.
                field.setDefaultValueProvider( new QueryValueProvider( dp.getSQL(), dp.getDatasource() ) );
            }
            else if( defaultValueProvider instanceof CascadingValueProvider )
            {
                CascadingValueProvider dp = (CascadingValueProvider)getDefaultValueProvider();
                field.setDefaultValueProvider( new CascadingValueProvider( dp.getParent(), dp.getParentSource(), dp
                    .getValues(), dp.getDescriptions(), dp.getSortType() ) );
            }
            else if( defaultValueProvider instanceof FieldValueProvider )
            {
                FieldValueProvider dp = (FieldValueProvider)getDefaultValueProvider();
                field.setDefaultValueProvider( new FieldValueProvider( dp.getValues(), dp.getDescriptions(), dp
                    .getSortType() ) );
            }
            else
            {
                // A provider of any other class is not copied, and the copy has no provider.
                BaseUtils.warning( "cannot duplicate default value provider while duplicating " + getName()
                    + " - using no default value provider instead..." );
            }
            return field;
        }
        catch( ReportException e )
        {
            // Checked errors from the setters are rethrown unchecked, with the target name in the
            // message.
            throw new IllegalArgumentException( "cannot duplicate prompt field with name " + name, e );
        }
    }

    /**
     * Sets formula for the underlying prompt field
     * @param ast formula root ast
     */
    void setFormulaAst( Formula ast )
    {
        // Stores the formula tree as given; getFormulaAst returns the same object.
        formulaAst = ast;
    }

    /**
     * @return a stored formula ast for this prompt field if any
     */
    public Formula getFormulaAst()
    {
        return formulaAst;
    }

    /**
     * Checks whether the value matches the given value type.
     * 
     * @param value the value
     * @param ft field type of field
     * @param name name of Field
     * @param fieldValueTypeName the fieldValueTypeName
     * @throws ReportException if the value is not correct
     */
    static void checkValueType( Object value, int ft, String name, String fieldValueTypeName ) throws ReportException
    {
        // Checks only the class of a value against the plain type. Null always passes, and ranges
        // and arrays are checked through their parts. The flag bits are removed first, so 262 %
        // 128 = 6.
        if( value == null )
        {
            return; // everything permitted
        }
        int valueType = ft % 128;
        switch( valueType )
        {
            case 6:
            case 7:
                // For types 6 and 7 a Number passes. A range passes when both ends are numbers,
                // when either end is a String, or when either end is null.
                if( value instanceof Number )
                {
                    return;
                }
                if( value instanceof FormulaRange )
                {
                    if( ( (FormulaRange)value ).getFrom() instanceof Number
                        && ( (FormulaRange)value ).getTo() instanceof Number || ( (FormulaRange)value ).getFrom() instanceof String
                        || ( (FormulaRange)value ).getTo() instanceof String || ( (FormulaRange)value ).getFrom() == null || ( (FormulaRange)value )
                        .getTo() == null )
                    {
                        return;
                    }
                }
                else if( value instanceof Object[] )
                {
                    for( int i = 0; i < ( (Object[])value ).length; i++ )
                    {
                        // Array elements are checked recursively with the already reduced type.
                        checkValueType( ( (Object[])value )[i], valueType, name, fieldValueTypeName );
                    }
                    return;
                }
                break;
            case 8:
                // Type 8 takes Boolean values and ranges whose ends are Boolean or null.
                if( value instanceof Boolean )
                {
                    return;
                }
                if( value instanceof FormulaRange )
                {
                    if( ( ( (FormulaRange)value ).getFrom() instanceof Boolean || ( (FormulaRange)value ).getFrom() == null )
                        && ( (FormulaRange)value ).getTo() instanceof Boolean || ( (FormulaRange)value ).getTo() == null )
                    {
                        return;
                    }
                }
                else if( value instanceof Object[] )
                {
                    for( int i = 0; i < ( (Object[])value ).length; i++ )
                    {
                        checkValueType( ( (Object[])value )[i], valueType, name, fieldValueTypeName );
                    }
                    return;
                }
                break;
            case 9:
                // Type 9 accepts any java.util.Date subclass, so a Time or a Timestamp also passes
                // here. The narrower java.sql classes are enforced only for limits, in
                // setMinMaxRangeValues.
                if( value instanceof Date )
                {
                    return;
                }
                if( value instanceof FormulaRange )
                {
                    if( ( ( (FormulaRange)value ).getFrom() instanceof Date || ( (FormulaRange)value ).getFrom() == null )
                        && ( (FormulaRange)value ).getTo() instanceof Date || ( (FormulaRange)value ).getTo() == null )
                    {
                        return;
                    }
                }
                else if( value instanceof Object[] )
                {
                    for( int i = 0; i < ( (Object[])value ).length; i++ )
                    {
                        checkValueType( ( (Object[])value )[i], valueType, name, fieldValueTypeName );
                    }
                    return;
                }
                break;
            case 10:
                // Type 10 also accepts any java.util.Date subclass, not only Time.
                if( value instanceof Date )
                {
                    return;
                }
                if( value instanceof FormulaRange )
                {
                    if( ( ( (FormulaRange)value ).getFrom() instanceof Date || ( (FormulaRange)value ).getFrom() == null )
                        && ( (FormulaRange)value ).getTo() instanceof Date || ( (FormulaRange)value ).getTo() == null )
                    {
                        return;
                    }
                }
                else if( value instanceof Object[] )
                {
                    for( int i = 0; i < ( (Object[])value ).length; i++ )
                    {
                        checkValueType( ( (Object[])value )[i], valueType, name, fieldValueTypeName );
                    }
                    return;
                }
                break;
            case 11:
                // Type 11 takes strings and ranges of strings.
                if( value instanceof String )
                {
                    return;
                }
                if( value instanceof FormulaRange )
                {
                    if( ( ( (FormulaRange)value ).getFrom() instanceof String || ( (FormulaRange)value ).getFrom() == null )
                        && ( (FormulaRange)value ).getTo() instanceof String || ( (FormulaRange)value ).getTo() == null )
                    {
                        return;
                    }
                }
                else if( value instanceof Object[] )
                {
                    for( int i = 0; i < ( (Object[])value ).length; i++ )
                    {
                        checkValueType( ( (Object[])value )[i], valueType, name, fieldValueTypeName );
                    }
                    return;
                }
                break;
            case 14:
                // Type 14 accepts byte arrays.
                if( value instanceof byte[] )
                {
                    return;
                }
                break;
            case 15:
                // Type 15 accepts any java.util.Date subclass, like types 9 and 10.
                if( value instanceof Date )
                {
                    return;
                }
                if( value instanceof FormulaRange )
                {
                    if( ( ( (FormulaRange)value ).getFrom() instanceof Date || ( (FormulaRange)value ).getFrom() == null )
                        && ( (FormulaRange)value ).getTo() instanceof Date || ( (FormulaRange)value ).getTo() == null )
                    {
                        return;
                    }
                }
                else if( value instanceof Object[] )
                {
                    for( int i = 0; i < ( (Object[])value ).length; i++ )
                    {
                        checkValueType( ( (Object[])value )[i], valueType, name, fieldValueTypeName );
                    }
                    return;
                }
                break;
        }
        // Everything not accepted above ends here, including any type code not listed, such as -1.
        // The error carries the name, the value, the value's class and the type name.
        throw ReportExceptionFactory.createReportException( ErrorCode.WrongPromptData, new Object[] {
            name, value, value.getClass().getName(), fieldValueTypeName } );
    }
}
