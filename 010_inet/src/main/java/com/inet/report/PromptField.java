package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.config.ConfigKey;
import com.inet.report.formula.Evaluable;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.util.PromptUtils;
import com.inet.viewer.PromptValue;

import java.io.PrintWriter;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Field representing a report prompt.
 */
@PublicApi
public class PromptField extends Field implements ReferenceHolder
{

    /**
     * Whether a value has been set for this prompt.
     */
    transient boolean valueSet;

    static boolean suppressDefaults;

    private ArrayList<DefaultValue> defaultValues;

    private DynamicValueProvider defaultValueProvider;

    String storedProcedureParameterName;

    TableSource tableSource;

    String promptText;

    boolean allowMultipleValues;

    int discreteOrRangeType;

    boolean range;

    Object minRangeValue;

    Object maxRangeValue;

    String editMask = ""; // empty string means normal editing, "password" means a password edit field.

    boolean hidden;

    int sortOrder;

    boolean initialized;

    boolean required;

    private boolean editable = true;

    private boolean descriptionOnly;

    Integer linkId; // the id of the prompt

    int subreportLinkCount; // how many subreports are linked to this prompt

    Object value; // the current prompt value

    private Evaluable formulaAst;

    public static final int DISCRETE_VALUE = 0;
    public static final int RANGE_VALUE = 1;
    public static final int DISCRETE_AND_RANGE_VALUE = 2;

    /**
     * Constructor.
     *
     * @param rc the report context
     */
    PromptField( ReportContext rc )
    {
        type = 16;
        dataDefinition = rc;
        editable = true;
        initialized = true;
    }

    @Override
    public final void setName( String name )
    {
        if( name != null )
        {
            name = name.trim();
        }
        if( name == null || name.length() == 0 )
        {
            // Leading and trailing spaces are trimmed first, so a name made only of whitespace
            // also counts as empty.
            throw new IllegalArgumentException( "The name of a " + "prompt field cannot be empty" );
        }

        // A rename that changes only upper or lower case goes straight to rename. The name is
        // already in use, by this field, so the isNameUsed check would reject it.
        if( name.equals( this.name ) )
        {
            return;
        }
        else if( name.equalsIgnoreCase( this.name ) )
        {
            // change in upper and lower case
            try
            {
                rename( name );
            }
            catch( ReportException er )
            {
                throw new IllegalArgumentException( "Name not allowed", er );
            }
        }
        else if( dataDefinition == null )
        {
            return;
        }
        else if( Fields.isNameUsed( dataDefinition.getNameScope(), name ) )
        {
            throw ReportErrorFactory.nameAlreadyExistsError( "PromptField", name, null );
        }
        else
        {
            try
            {
                rename( name );
            }
            catch( ReportException er )
            {
                throw new IllegalArgumentException( "Name not allowed", er );
            }
        }
    }

    /**
     * Returns the 'Prompt Text' of this prompt.
     *
     * @return the 'Prompt Text' of this prompt
     */
    public final String getPromptText()
    {
        return promptText;
    }

    /**
     * Sets the 'Prompt Text' of this prompt.
     *
     * @param promptText the 'Prompt Text' of this prompt
     */
    public final void setPromptText( String promptText )
    {
        this.promptText = promptText;
    }

    /**
     * Returns the current value of the prompt.
     * <p>
     * Same as getValue(). Only available for compatibility.
     *
     * @return the prompt's current value
     */
    public final Object getPromptValue()
    {
        return getValue();
    }

    /**
     * Recurses into both ends of a range and into each element of an array. Null elements and null
     * ends are rejected by the casts of each type case, not by an explicit check.
     */
    void checkValueInRange( Object value ) throws ReportException
    {
        if( !range )
        {
            return;
        }
        if( minRangeValue == null && maxRangeValue == null )
        {
            return;
        }
        if( value instanceof FormulaRange )
        {
            FormulaRange range = (FormulaRange)value;
            checkValueInRange( range.getFrom() );
            checkValueInRange( range.getTo() );
            return;
        }
        if( value instanceof Object[] )
        {
            for( int i = 0; i < ( (Object[])value ).length; i++ )
            {
                checkValueInRange( ( (Object[])value )[i] );
            }
            return;
        }
        // Number types compare as doubles; for strings (11) the bounds limit the length; date and
        // time types are inclusive at both ends. Boolean (8) is never checked.
        switch( getPromptType() )
        {
            case 8:
                return;
            case 6:
            case 7:
                if( value instanceof Number && ( minRangeValue == null || ( (Number)value ).doubleValue() >= ( (Number)minRangeValue ).doubleValue() )
                    && ( maxRangeValue == null || ( (Number)value ).doubleValue() <= ( (Number)maxRangeValue ).doubleValue() ) )
                {
                    return;
                }
                break;
            // Example for the string case: with min 2 and max 5, "abc" (length 3) passes and
            // "abcdef" (length 6) fails.
            case 11:
                if( value instanceof String && ( minRangeValue == null || ( (String)value ).length() >= ( (Number)minRangeValue ).doubleValue() )
                    && ( maxRangeValue == null || ( (String)value ).length() <= ( (Number)maxRangeValue ).doubleValue() ) )
                {
                    return;
                }
                break;
            case 9:
            case 10:
            case 15:
                if( value instanceof Date && ( minRangeValue == null || ( (Date)minRangeValue ).before( (Date)value ) || minRangeValue.equals( value ) )
                    && ( maxRangeValue == null || ( (Date)maxRangeValue ).after( (Date)value ) || maxRangeValue.equals( value ) ) )
                {
                    return;
                }
                break;
            default:
                break;
        }
        int nr = ErrorCode.valueNoBetweenMinMax.getErrorCodeNumber();
        String name;
        switch( getPromptType() )
        {
            case 8:
                name = "Range limitations for ranges with boolean type make no sense.";
                break;
            case 6:
            case 7:
            case 11:
            case 9:
            case 10:
            case 15:
                name = Msg.getMsg( "valueNoBetweenMinMax", minRangeValue, maxRangeValue, this.name );
                break;
            default:
                name = "Unknown value type for prompt " + this.name;
        }
        throw new PromptRequestWarning( name, nr, Engine.ofContext( dataDefinition ) );
    }

    /**
     * Sets the new prompt value.
     * <ul>
     * <li>if {@link #allowMultipleValues} is true the value must be an array (e.g. Object[])</li>
     * <li>if {@link #allowMultipleValues} is false and the prompt is discrete, arrays and ranges are rejected</li>
     * <li>if {@link #allowMultipleValues} is false and the prompt is a range prompt, the value must be a
     * {@link FormulaRange}</li>
     * </ul>
     *
     * @param value the new prompt value
     * @throws ReportException if the value does not match the prompt type or is out of range
     */
    public final void setPromptValue( Object value ) throws ReportException
    {
        // Null is always accepted and counts as a set value, whatever the prompt's shape.
        if( value == null )
        {
            this.value = value;
            valueSet = true;
            return;
        }

        // A viewer PromptValue goes through the engine's formula path, using its string form with
        // a "formula:" prefix.
        if( value instanceof PromptValue )
        {
            setPromptValueAsFormula( "formula:" + ( (PromptValue)value ).getStringRepresentation() );
            return;
        }

        // Multiple Values Prompt
        if( allowMultipleValues )
        {
            if( value instanceof Object[] )
            {
                Object[] array = (Object[])value;

                // Verify that the list of values does not contain any Range Values in the Discrete Value Prompt
                for( int i = 0; i < array.length; i++ )
                {
                    // Each element is checked for type first, then against the range bounds.
                    checkValueType( array[i], valueType, name, getValueTypeString() );

                    if( array[i] instanceof com.inet.report.FormulaRange )
                    {
                        if( discreteOrRangeType == DISCRETE_VALUE )
                        {
                            Object[] arg = { String.valueOf( this.discreteOrRangeType ) };
                            throw ReportExceptionFactory.createReportException( ErrorCode.WrongRangeValue, arg );
                        }

                        checkValueInRange( array[i] );
                    }
                    else
                    {
                        if( discreteOrRangeType == RANGE_VALUE )
                        {
                            Object[] arg = { String.valueOf( this.discreteOrRangeType ) };
                            throw ReportExceptionFactory.createReportException( ErrorCode.WrongRangeValue, arg );
                        }
                        checkValueInRange( array[i] );
                    }
                }
                // The array is stored as given. When a check throws, the earlier value and
                // valueSet are kept.
                valueSet = true;
                this.value = value;
            }
            else
            {
                Object[] arg = { String.valueOf( this.allowMultipleValues ) };
                throw ReportExceptionFactory.createReportException( ErrorCode.WrongMultipleDiscreteValue, arg );
            }
        }
        // Single Value Prompt
        else
        {
            // Verify that the value type matches the discrete or range setting
            if( discreteOrRangeType == DISCRETE_VALUE )
            {
                if( value instanceof Object[] || value instanceof FormulaRange )
                {
                    Object[] arg = { "Object" };
                    getDiscreteOrRangeType();
                    // Discrete Type
                    throw ReportExceptionFactory.createReportException( ErrorCode.WrongDiscreteValue, arg );
                }
                checkValueType( value, valueType, name, getValueTypeString() );
                if( range )
                {
                    checkValueInRange( value );
                }
                valueSet = true;
                this.value = value;
            }
            else if( discreteOrRangeType == RANGE_VALUE )
            {
                if( !( value instanceof FormulaRange ) )
                {
                    Object[] arg = { "FormulaRange" };
                    // Discrete Type
                    throw ReportExceptionFactory.createReportException( ErrorCode.WrongDiscreteValue, arg );
                }
                checkValueType( value, valueType, name, getValueTypeString() );
                if( range )
                {
                    checkValueInRange( value );
                }
                valueSet = true;
                this.value = value;
            }
            else if( discreteOrRangeType == DISCRETE_AND_RANGE_VALUE )
            {
                Object[] arg = { String.valueOf( allowMultipleValues ) };
                throw ReportExceptionFactory.createReportException( ErrorCode.WrongMultipleDiscreteValue, arg );
            }
        }
    }

    /**
     * allows to set a prompt value by a string result like a formular string
     */
    public void setPromptValueAsFormula( String formula ) throws ReportException
    {
        dataDefinition.getEngine().setPromptValue( this, formula );
    }

    /**
     * Returns the promt type.
     *
     * @return Returns the promptType.
     */
    public final int getPromptType()
    {
        if( valueType == -1 )
        {
            return valueType; // invalid
        }
        // Only the low part is kept, so the range flag (128) is dropped. Example: 134 % 128 = 6.
        // -1 is returned unchanged, because -1 % 128 is still -1 and marks an invalid type.
        return valueType % 128;
    }

    /**
     * Sets the promt type.
     *
     * @param promptType The promptType to set.
     */
    public final void setPromptType( int promptType )
    {
        if( this.valueType == promptType )
        {
            return;
        }
        this.valueType = promptType;
        // Any old bounds belong to the previous type and could not be cast under the new one, so
        // they are cleared before the refresh event fires.
        minRangeValue = maxRangeValue = null;
        // The type is stored and the bounds are cleared before this check runs, so an illegal type
        // still leaves the field changed when the exception is thrown.
        if( promptType % 128 == 6 || promptType % 128 == -1 || promptType % 128 == 7
            || promptType % 128 == 8 || promptType % 128 == 9 || promptType % 128 == 10
            || promptType % 128 == 15 || promptType % 128 == 11 || promptType % 128 == 14 )
        {
            dataDefinition.getFields().fireRefresh( this, 2 );
        }
        else
        {
            throw new IllegalArgumentException( "illegal prompt value type " + promptType + "! Must be one of the Field value type constants!" );
        }
    }

    /**
     * Sets whether the range values of this prompt are used.
     *
     * @param useRange the new range usage state
     */
    public final void setUseRange( boolean useRange )
    {
        this.range = useRange;
    }

    /**
     * Returns whether this prompt will use the range values for validation purposes.
     *
     * @return <code>true</code> if the associated range values are used, <code>false</code> otherwise
     */
    public final boolean getUseRange()
    {
        return range;
    }

    /**
     * Select to have this prompt not visible to report users as an editable prompt.
     * <p>
     * Defaults to false.
     *
     * @param descOnly true if this prompt is described as read-only
     */
    public final void setDescriptionOnly( boolean descOnly )
    {
        this.descriptionOnly = descOnly;
    }

    /**
     * Return true if this prompt is described as read-only.
     *
     * @return true if this prompt is described as read-only
     * @see PromptField#setDescriptionOnly(boolean)
     */
    public final boolean isDescriptionOnly()
    {
        return descriptionOnly;
    }

    /**
     * Sets this prompt field to read-only, if the parameter <tt>editable</tt> is <tt>false</tt>. Otherwise, the
     * prompter will be editable. Defaults to editable. A password field can not be set to read-only.
     *
     * @param editable if <tt>true</tt>, the prompter will be editable; if <tt>false</tt> it will be read-only.
     * @throws UnsupportedOperationException if <tt>false</tt> is passed for a password field
     */
    public final void setEditable( boolean editable )
    {
        // The password mask is checked here, so a password prompt can never be made read-only.
        if( !editable && isPasswordField() )
        {
            throw new UnsupportedOperationException( "password fields must be editable!" );
        }
        this.editable = editable;
    }

    /**
     * Returns whether the prompter selected will be editable.
     *
     * @return <code>true</code> if the prompter is editable, <code>false</code> otherwise
     */
    public final boolean isEditable()
    {
        return editable;
    }

    /**
     * Returns <code>true</code> when this prompt field has been set to a value by the user or by default.
     *
     * @return <code>true</code> if the prompt is set, <code>false</code> otherwise
     */
    public boolean isValueSet()
    {
        return valueSet;
    }

    /**
     * Returns <code>true</code> when this prompt field is to be a password prompter.
     *
     * @return <code>true</code> if the prompt will be prompted with a password prompter; <code>false</code> if it will
     *         be prompted with a normal prompter
     */
    public final boolean isPasswordField()
    {
        return "password".equals( editMask );
    }

    /**
     * Sets whether this prompt field will be a password prompter. Defaults to false. When isPasswordField is set to
     * true, the following fields are automatically set as follows:
     * <ul>
     * <li>{@link #setDefaultValues(DefaultValue[])} is set to null;</li>
     * <li>{@link #setEditable setEditable} is set to true;</li>
     * <li>{@link #setAllowMultipleValues(boolean)} is set to false;</li>
     * <li>{@link #setDiscreteOrRangeType(int)} is set to DISCRETE.</li>
     * </ul>
     *
     * @param passwordField if <tt>true</tt>, this prompt will be a password prompter; if <tt>false</tt> it will not
     */
    public final void setPasswordField( boolean passwordField )
    {
        if( passwordField )
        {
            // A password prompt cannot have defaults, be read-only, take multiple values or take
            // ranges. The mask is set first, so the setters below apply these password rules.
            editMask = "password";
            setDefaultValues( null );
            setEditable( true );
            setAllowMultipleValues( false );
            setDiscreteOrRangeType( DISCRETE_VALUE );
        }
        else
        {
            this.editMask = "";
        }
    }

    /**
     * Sets whether this prompt field will accept fixed values, ranges, or both (discrete and range). The following are
     * the valid constants: DISCRETE, RANGE and DISCRETE_AND_RANGE. Defaults to DISCRETE. Password Fields will always
     * prompt with a discrete type.
     *
     * @param discreteOrRangeType This must be the constant DISCRETE_VALUE, RANGE_VALUE or DISCRETE_AND_RANGE_VALUE
     * @throws IllegalArgumentException on invalid parameter
     */
    public void setDiscreteOrRangeType( int discreteOrRangeType ) throws IllegalArgumentException
    {
        // Password prompts always stay discrete. The range of 0 to 2 matches the three
        // DISCRETE/RANGE constants.
        if( discreteOrRangeType != DISCRETE_VALUE && isPasswordField() )
        {
            throw new UnsupportedOperationException( "A password field must have the discrete type DISCRETE_VALUE" );
        }
        if( discreteOrRangeType < 0 || discreteOrRangeType > 2 )
        {
            throw ReportErrorFactory.invalidIntArgument( discreteOrRangeType, "DiscreteOrRangeType", ErrorCode.outOfRange2 );
        }
        this.discreteOrRangeType = discreteOrRangeType;
    }

    /**
     * Returns how this prompt field can accept values, as discrete, ranges, or both. Defaults to DISCRETE.
     *
     * @return an <tt>int</tt> constant indicating how values may be specified: DISCRETE, RANGE, or DISCRETE_AND_RANGE
     */
    public int getDiscreteOrRangeType()
    {
        return discreteOrRangeType;
    }

    /**
     * If you call this method with true, this prompt will contain a list of values, not just one. By default, prompt
     * fields contain only one value.
     * <p>
     * Password Fields cannot be Multiple Values Prompts.<br>
     * Setting Password Fields to Multiple Values will result in a UnSupported Operation Exception.
     *
     * @param allowMultipleValues new value for "allowMultipleValues" setting
     */
    public void setAllowMultipleValues( boolean allowMultipleValues )
    {
        if( isPasswordField() && allowMultipleValues )
        {
            throw new UnsupportedOperationException( "Password Fields can not be set to allow multiple values." );
        }
        this.allowMultipleValues = allowMultipleValues;
    }

    /**
     * Returns whether multiple values can be entered into the prompt.
     *
     * @return <code>true</code> if multiple entries are allowed, <code>false</code> otherwise
     * @see #setAllowMultipleValues(boolean)
     */
    public boolean getAllowMultipleValues()
    {
        return allowMultipleValues;
    }

    /**
     * Returns the current number of values of this prompt. If the value is an array, its length is returned, otherwise
     * 1. If no value is set the return value is 0.
     *
     * @return the current number of values of this prompt or 0
     */
    public int getValuesCount()
    {
        if( getValue() == null )
        {
            return 0;
        }
        if( getValue() instanceof Object[] )
        {
            return ( (Object[])getValue() ).length;
        }
        return 1;
    }

    /**
     * Sets the minimum value allowed for this prompt.
     *
     * @param minRangeValue the minimum value
     * @throws IllegalStateException if ranges are disabled
     * @throws ReportException if <code>minRangeValue</code> is inconsistent with the prompt's type and the prompt's
     *             maximum range value.
     * @see #getValueType()
     */
    public void setMinRangeValue( Object minRangeValue ) throws ReportException
    {
        // Bounds can be set only while ranges are enabled. A non-null value goes through
        // setMinMaxRangeValues so it is checked against the bound that is already stored.
        if( !range )
        {
            throw new IllegalStateException( "Range is disabled" );
        }
        if( minRangeValue == null )
        {
            this.minRangeValue = null;
        }
        else
        {
            // The stored maximum is passed as the other bound. The new minimum from the parameter
            // is what this call is meant to add.
            setMinMaxRangeValues( minRangeValue, maxRangeValue );
        }
    }

    /**
     * Sets the maximum value allowed for this prompt.
     *
     * @param maxRangeValue the maximum value
     * @throws IllegalStateException if ranges are disabled
     * @throws ReportException if <code>maxRangeValue</code> is inconsistent with the prompt's type and the prompt's
     *             minimum range value.
     * @see #getValueType()
     */
    public void setMaxRangeValue( Object maxRangeValue ) throws ReportException
    {
        if( !range )
        {
            throw new IllegalStateException( "Range is disabled" );
        }
        if( maxRangeValue == null )
        {
            this.maxRangeValue = null;
        }
        else
        {
            // The stored minimum is passed as the other bound. The new maximum from the parameter
            // is what this call is meant to add.
            setMinMaxRangeValues( minRangeValue, maxRangeValue );
        }
    }

    /**
     * Sets the min and max value allowed for this prompt.
     *
     * @param min the minimum value
     * @param max the maximum value
     * @throws ReportException if ranges are disabled or <code>min</code> or <code>max</code> is inconsistent with the
     *             prompt's type.
     * @see #getValueType()
     */
    public void setMinMaxRangeValues( Object min, Object max ) throws ReportException
    {
        if( range )
        {
            switch( getPromptType() )
            {
                case 8:
                    throw ReportExceptionFactory.createReportException( ErrorCode.rangeOnBoolean, new Object[] {} );
                case 6:
                case 7:
                    if( !( min instanceof Number && max instanceof Number ) )
                    {
                        // One bound may be null, meaning that side has no limit. Both bounds null
                        // clears the range.
                        if( !( min == null && max instanceof Number || min instanceof Number && max == null || min == null && max == null ) )
                        {
                            throw ReportExceptionFactory.createReportException( ErrorCode.MinMaxNotNumber, new Object[] {} );
                        }
                    }
                    else
                    {
                        if( ( (Number)min ).doubleValue() > ( (Number)max ).doubleValue() )
                        {
                            Object[] arg = { max, min };
                            throw ReportExceptionFactory.createReportException( ErrorCode.MaxLessThanMin, arg );
                        }
                    }
                    this.minRangeValue = min;
                    this.maxRangeValue = max;
                    break;
                case 11:
                    // String bounds are lengths, so they must be whole and not negative. Example:
                    // 2.5 is rejected as fractional, and -1 is rejected as negative.
                    if( min instanceof Number )
                    {
                        double minVal = ( (Number)min ).doubleValue();
                        if( minVal < 0 )
                        {
                            Object[] arg = { min };
                            throw ReportExceptionFactory.createReportException( ErrorCode.MinNegativeForString, arg );
                        }
                        if( minVal - Math.floor( minVal ) > 0 )
                        {
                            Object[] arg = { min };
                            throw ReportExceptionFactory.createReportException( ErrorCode.StringLimitIsFractional, arg );
                        }
                    }
                    if( max instanceof Number )
                    {
                        double maxVal = ( (Number)max ).doubleValue();
                        if( maxVal < 0 )
                        {
                            Object[] arg = { max };
                            throw ReportExceptionFactory.createReportException( ErrorCode.MaxNegativeForString, arg );
                        }
                        if( maxVal - Math.floor( maxVal ) > 0 )
                        {
                            Object[] arg = { max };
                            throw ReportExceptionFactory.createReportException( ErrorCode.StringLimitIsFractional, arg );
                        }
                    }
                    if( !( min instanceof Number && max instanceof Number ) )
                    {
                        if( !( min == null && max instanceof Number || min instanceof Number && max == null || min == null && max == null ) )
                        {
                            throw ReportExceptionFactory.createReportException( ErrorCode.MinMaxNotNumber, new Object[] {} );
                        }
                    }
                    else
                    {
                        if( ( (Number)min ).doubleValue() > ( (Number)max ).doubleValue() )
                        {
                            Object[] arg = { max, min };
                            throw ReportExceptionFactory.createReportException( ErrorCode.MaxLessThanMin, arg );
                        }
                    }
                    this.minRangeValue = min;
                    this.maxRangeValue = max;
                    break;
                case 9:
                    if( !( min instanceof java.sql.Date && max instanceof java.sql.Date ) )
                    {
                        if( !( min == null && max instanceof java.sql.Date || min instanceof java.sql.Date && max == null || min == null && max == null ) )
                        {
                            throw ReportExceptionFactory.createReportException( ErrorCode.noDateInstance, new Object[] {} );
                        }
                    }
                    else
                    {
                        if( ( (java.sql.Date)min ).getTime() > ( (java.sql.Date)max ).getTime() )
                        {
                            Object[] arg = { min, max };
                            throw ReportExceptionFactory.createReportException( ErrorCode.MaxLessThanMin, arg );
                        }
                    }
                    this.minRangeValue = min;
                    this.maxRangeValue = max;
                    break;
                case 10:
                    if( !( min instanceof Time && max instanceof Time ) )
                    {
                        if( !( min == null && max instanceof Time || min instanceof Time && max == null || min == null && max == null ) )
                        {
                            throw ReportExceptionFactory.createReportException( ErrorCode.noTimeInstance, new Object[] {} );
                        }
                    }
                    else
                    {
                        if( ( (Time)min ).getTime() > ( (Time)max ).getTime() )
                        {
                            Object[] arg = { min, max };
                            throw ReportExceptionFactory.createReportException( ErrorCode.MaxLessThanMin, arg );
                        }
                    }
                    this.minRangeValue = min;
                    this.maxRangeValue = max;
                    break;
                case 15:
                    if( !( min instanceof Timestamp && max instanceof Timestamp ) )
                    {
                        if( !( min == null && max instanceof Timestamp || min instanceof Timestamp && max == null || min == null && max == null ) )
                        {
                            throw ReportExceptionFactory.createReportException( ErrorCode.noTimeStampInstance, new Object[] {} );
                        }
                    }
                    else
                    {
                        if( ( (Timestamp)min ).getTime() > ( (Timestamp)max ).getTime() )
                        {
                            Object[] arg = { min, max };
                            throw ReportExceptionFactory.createReportException( ErrorCode.MaxLessThanMin, arg );
                        }
                    }
                    this.minRangeValue = min;
                    this.maxRangeValue = max;
                    break;
                default:
                    Object[] arg = { this.name };
                    throw ReportExceptionFactory.createReportException( ErrorCode.wrongPromptType, arg );
            }
        }
        else
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.disabledRange, new Object[] {} );
        }
    }

    /**
     * Returns the minimum range value of this prompt.
     *
     * @return the minimum range value, or <code>null</code> if there is no minimum value
     * @throws ReportException if ranges have been disabled for this prompt, the prompt is of boolean type or the
     *             prompt's type is not supported
     * @see #setMinRangeValue(Object)
     * @see #getUseRange()
     */
    public Object getMinRangeValue() throws ReportException
    {
        if( !range )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.disabledRange, new Object[] {} );
        }
        switch( this.getPromptType() )
        {
            case 8:
                throw ReportExceptionFactory.createReportException( ErrorCode.rangeOnBoolean, new Object[] {} );
            case 6:
            case 7:
                return minRangeValue;
            case 11:
                return minRangeValue;
            case 9:
                return minRangeValue;
            case 10:
                return minRangeValue;
            case 15:
                return minRangeValue;
            default:
                Object[] arg = { this.name };
                throw ReportExceptionFactory.createReportException( ErrorCode.wrongPromptType, arg );
        }
    }

    /**
     * Returns the maximum range value of this prompt.
     *
     * @return the maximum range value, or <code>null</code> if there is no maximum value
     * @throws ReportException if ranges have been disabled for this prompt, the prompt is of boolean type or the
     *             prompt's type is not supported
     * @see #setMaxRangeValue(Object)
     */
    public Object getMaxRangeValue() throws ReportException
    {
        if( !range )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.disabledRange, new Object[] {} );
        }
        switch( this.getPromptType() )
        {
            case 8:
                throw ReportExceptionFactory.createReportException( ErrorCode.rangeOnBoolean, new Object[] {} );
            case 6:
            case 7:
                return maxRangeValue;
            case 11:
                return maxRangeValue;
            case 9:
                return maxRangeValue;
            case 10:
                return maxRangeValue;
            case 15:
                return maxRangeValue;
            default:
                Object[] arg = { this.name };
                throw ReportExceptionFactory.createReportException( ErrorCode.wrongPromptType, arg );
        }
    }

    /**
     * Sets the descriptions of the default values.
     * <p>
     * One description for each value must be made.
     * <p>
     * <strong>Please note:</strong> Do not change values and descriptions separately! Otherwise values will have their
     * old value and new description or vice versa. Descriptions of values can be changed directly at
     * {@link DefaultValue}-Instances.
     *
     * @param descr the descriptions of the prompt values
     * @throws NullPointerException if descr is null
     * @throws IllegalArgumentException if descr length is not matching the number of default values
     * @see #getPromptValueDescriptions()
     */
    public void setPromptValueDescriptions( String descr[] )
    {
        if( descr == null )
        {
            throw new NullPointerException( "description array is null" );
        }

        // There must be exactly one description for each default value, in the same order.
        final int defaultValueCount = getDefaultValueCount();
        if( defaultValueCount != descr.length )
        {
            throw new IllegalArgumentException( "description array's length(" + descr.length + ") does not match default value count ("
                + defaultValueCount + ")" );
        }

        for( int i = 0; i < descr.length; i++ )
        {
            String element = descr[i];
            getDefaultValue( i ).setDescription( element );
        }
    }

    /**
     * Returns the value descriptions of the prompt.
     *
     * @return the descriptions of the promt values; if a dynamic value provider is installed, the descriptions of the
     *         values returned by the provider
     * @see #setPromptValueDescriptions(String[])
     */
    public String[] getPromptValueDescriptions()
    {
        // A dynamic provider takes priority over the stored list, matching the order used in
        // getDefaultValues.
        if( defaultValueProvider != null )
        {
            DefaultValue[] values = defaultValueProvider.getDefaultValues();
            String[] descr = new String[values.length];
            for( int i = 0; i < values.length; i++ )
            {
                descr[i] = values[i].getDescription();
            }
            return descr;
        }
        if( defaultValues == null )
        {
            return new String[0];
        }
        String[] retVal = new String[getDefaultValueCount()];
        for( int i = 0; i < getDefaultValueCount(); i++ )
        {
            retVal[i] = getDefaultValue( i ).getDescription();
        }
        return retVal;
    }

    @Override
    Field[] getSubFields( int length )
    {
        return new PromptField[length];
    }

    /**
     * The value is cleared before anything else, so when defaults are suppressed or missing the
     * prompt ends up with no value, not with the old one.
     */
    void setValueFromDefaults() throws ReportException
    {
        this.value = null;
        final int defaultValueCount = getDefaultValueCount();
        if( suppressDefaults || defaultValues == null || defaultValueCount == 0 )
        {
            return;
        }
        if( allowMultipleValues )
        {
            // go through all default values and filter out discrete values on range
            // valued prompts
            java.util.ArrayList<Object> list = new ArrayList<Object>();
            for( int i = 0; i < defaultValueCount; i++ )
            {
                Object value = getDefaultValue( i ).getValue();
                // On a prompt that accepts only ranges, discrete defaults are left out, because
                // setPromptValue would reject them with WrongRangeValue.
                if( value instanceof FormulaRange || getDiscreteOrRangeType() != RANGE_VALUE )
                {
                    list.add( value );
                }
            }
            setPromptValue( list.toArray() );
        }
        else if( getDiscreteOrRangeType() == DISCRETE_VALUE )
        {
            // A discrete single-value prompt takes only the first default.
            setPromptValue( getDefaultValue( 0 ).getValue() );
        }
        else
        {
            // set the range default values as value
            for( int i = 0; i < defaultValueCount; i++ )
            {
                Object value = getDefaultValue( i ).getValue();
                if( value instanceof FormulaRange )
                {
                    setPromptValue( value );
                }
            }
        }
    }

    /**
     * Sets the value type. Array and range flags are mapped to the multiple values and discrete or range settings.
     *
     * @param newType new value for setValueType(int)
     */
    @Override
    public void setValueType( int newType )
    {
        if( PromptUtils.isArray( newType ) )
        {
            // The array flag is 0x100 (256) and the range flag 0x80 (128); XOR clears each flag
            // once it has been found, so the base type reaches the superclass without them.
            // Example: 0x100 | 0x80 | 6 = 390 becomes 6, with multiple values allowed and the
            // range type set.
            newType ^= 0x100;
            setAllowMultipleValues( true );
        }
        if( PromptUtils.isRange( newType ) )
        {
            newType ^= 0x80;
            setDiscreteOrRangeType( RANGE_VALUE );
        }
        super.setValueType( newType );
    }

    /**
     * Returns the value type.
     *
     * @return the value type (range and multi value prompt are mapped to 128 and 256)
     * @see com.inet.report.Field
     */
    @Override
    public int getValueType()
    {
        // This reverses setValueType: the array and range flags are added back from
        // allowMultipleValues and discreteOrRangeType. Example: a stored 6 with multiple values
        // and a range type returns 6 + 256 + 128 = 390. The isArray/isRange guards keep a flag
        // from being added twice.
        int retValue = valueType;
        if( valueType == -1 )
        {
            return retValue;
        }
        if( allowMultipleValues && !PromptUtils.isArray( retValue ) )
        {
            retValue += 256;
        }
        if( discreteOrRangeType != DISCRETE_VALUE && !PromptUtils.isRange( retValue ) )
        {
            retValue += 128;
        }
        return retValue;
    }

    @Override
    public String paramString()
    {
        StringBuilder sb = new StringBuilder( super.toString() );
        sb.append( "\n\tText: " ).append( promptText );
        sb.append( "\n\tType: " ).append( valueType );
        sb.append( "\n\tValue:" ).append( getValue() );
        sb.append( "\n\tLink: " ).append( linkId );
        return sb.toString();
    }

    public String getPromptValueAsFormula()
    {
        return PromptUtils.defaultPrompt( value, valueType );
    }

    /**
     * Sets the provider for default values. This is useful if a query or another prompt should provide the possible
     * values for this prompt. If the provider is set to <code>null</code>, the default values are used instead.
     * <p>
     * A cyclic dependency cannot be set;(i.e. if Prompt 01 has a parent Prompt 02, Prompt 02 cannot have parent Prompt
     * 01 or Prompt 03 if Prompt 03 depends on Prompt 02. So, setting a parent's parent's parent to this prompt will
     * throw an {@link IllegalArgumentException}.
     *
     * @param provider the dynamic value provider or <code>null</code>
     * @see CascadingValueProvider
     * @see #setDefaultValues(DefaultValue[])
     */
    public void setDefaultValueProvider( DynamicValueProvider provider )
    {
        if( provider instanceof CascadingValueProvider )
        {
            if( hasCircularParent( (CascadingValueProvider)provider ) )
            {
                throw new IllegalArgumentException( "Circular dependency: this prompt is already an ancestor of" + " the prompt being set as parent!" );
            }
        }

        defaultValueProvider = provider;
        resetReferences();
        setReferences();
        // A non-null provider replaces any list of defaults. Setting null leaves an existing list
        // as it is.
        if( provider != null )
        {
            defaultValues = null; // only use one method
        }
    }

    private boolean hasCircularParent( CascadingValueProvider provider )
    {
        // The walk follows the parent chain. It stops with true when it meets this prompt or a
        // prompt it has already visited, and with false when a parent has no cascading provider.
        PromptField parent = provider.getParent(); // first, check parent
        ArrayList<PromptField> parentList = new ArrayList<PromptField>();
        while( true )
        {
            if( parentList.contains( parent ) )
            {
                return true;
            }
            parentList.add( parent );
            // If this prompt is an ancestor of the provider's parent, installing the provider
            // would close a cycle.
            if( parent == this )
            {
                return true;
            }

            DynamicValueProvider valueProvider = parent.getDefaultValueProvider();
            if( valueProvider instanceof CascadingValueProvider )
            {
                parent = ( (CascadingValueProvider)valueProvider ).getParent();
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Returns the dynamic value provider of this prompt.
     *
     * @return the dynamic value provider of this prompt, or <code>null</code>, if none is set and there is a list of
     *         default values (acquired by calling {@link #getDefaultValues()}).
     * @see #setDefaultValueProvider(DynamicValueProvider)
     */
    public DynamicValueProvider getDefaultValueProvider()
    {
        return defaultValueProvider;
    }

    /**
     * Returns the default values of this prompt. If no default values are available <code>null</code> is used. If a
     * dynamic value provider is set, the value provider is used to determine values (this always is used first).
     *
     * @return this prompt default values.
     * @see #setDefaultValues(DefaultValue[])
     * @see #setDefaultValueProvider(DynamicValueProvider)
     */
    public DefaultValue[] getDefaultValues()
    {
        if( defaultValueProvider != null )
        {
            DefaultValue[] values = defaultValueProvider.getDefaultValues();
            for( DefaultValue v : values )
            {
                // One value of the wrong type makes the whole provider result unusable. An empty
                // array is returned in place of a partial list.
                if( !DefaultValue.matchesType( v.getValue(), this.valueType ) )
                {
                    BaseUtils.error( "dynamic default values were not the correct type: "
                        + v.getValue().getClass().getCanonicalName() + " for value type " + getValueTypeString() );
                    return new DefaultValue[0]; // not the correct type of values
                }
            }

            // a SQL provider that returned 1000 values may not have returned all values, so allow editing
            if( defaultValueProvider instanceof SQLValueProvider && values.length == 1000 )
            {
                setEditable( true );
            }

            return values;
        }
        else if( defaultValues == null )
        {
            return null;
        }
        else
        {
            return defaultValues.toArray( new DefaultValue[0] );
        }
    }

    /**
     * Sets the possible values of this prompt. If a dynamic value provider is set, it is removed. This method does not
     * set the actual value of the prompt.
     *
     * @param values an array of simple or formula default values, or <code>null</code> to use no default values
     * @see #setDefaultValueProvider(DynamicValueProvider)
     */
    public void setDefaultValues( DefaultValue[] values )
    {
        // The formula fields of the old formula default values are released first, so they are not
        // left registered after the list is replaced.
        if( defaultValues != null )
        {
            for( int i = 0; i < defaultValues.size(); i++ )
            {
                Object defaultValue = defaultValues.get( i );
                if( defaultValue instanceof FormulaDefaultValue )
                {
                    FormulaField ff = ( (FormulaDefaultValue)defaultValue ).getUnderlyingFormulaField();
                    FormulaField.release( ff );
                }
            }
        }

        // A null or empty array, or a null first entry, clears both the default list and the
        // dynamic provider. A password prompt can still be cleared this way, because this check
        // comes before the password check.
        if( values == null || values.length == 0 || values[0] == null )
        {
            this.defaultValues = null;
            this.defaultValueProvider = null; // can't have both: dyn values and default values
            return;
        }

        if( isPasswordField() )
        {
            throw new UnsupportedOperationException( "A password field can not have default values" );
        }

        // All plain values are checked against the range before anything is changed. A failure
        // therefore leaves the previous defaults and provider in place. Formula values are
        // skipped because they have no value until they are evaluated.
        for( int i = 0; i < values.length; i++ )
        {
            if( !( values[i] instanceof FormulaDefaultValue ) )
            {
                try
                {
                    checkValueInRange( values[i].getValue() );
                }
                catch( ReportException e )
                {
                    throw new IllegalArgumentException( "The default value '" + values[i].getValue() + "' is not in the allowed value range." );
                }
            }
        }

        this.defaultValues = new java.util.ArrayList<DefaultValue>();
        this.defaultValueProvider = null;
        for( int i = 0; i < values.length; i++ )
        {
            DefaultValue value = values[i];
            defaultValues.add( value );
        }
        updatePromptValueFromDefaults();
        resetReferences();
        setReferences();
    }

    public String getDefaultPromptValuesAsString()
    {
        DefaultValue[] prompts = getDefaultValues();
        if( prompts == null )
        {
            return "";
        }
        return PromptUtils.parsePrompt( prompts, valueType );
    }

    /**
     * Adds a new default value for this prompt. Default value can have only values of valid ranges.
     *
     * @param newDefaultValue the new default value
     * @throws IllegalArgumentException if <code>value</code> is not in the allowed range
     * @throws UnsupportedOperationException if this is a password field
     * @see #setDefaultValues(DefaultValue[])
     * @see #getDefaultValues()
     */
    public void addDefaultValue( DefaultValue newDefaultValue )
    {
        addValidatedDefaultValue( newDefaultValue );
        updatePromptValueFromDefaults();
    }

    private void updatePromptValueFromDefaults()
    {
        // Defaults become the prompt value only when the data definition has a positive id, or
        // when the configuration explicitly asks for TAKE_VALUE_FROM_DEFAULT_VALUES.
        String val = ReportStartup.configuration.get( ConfigKey.PROMPT_BEHAVIOR.getKey() );
        if( dataDefinition != null && dataDefinition.id > 0
            || val != null && val.equalsIgnoreCase( "TAKE_VALUE_FROM_DEFAULT_VALUES" ) )
        {
            try
            {
                setValueFromDefaults();
            }
            catch( ReportException e )
            {
                BaseUtils.printStackTrace( e );
                throw new IllegalArgumentException( "could not set default value as prompt's value:" + e.getMessage() );
            }
        }
    }

    private void addValidatedDefaultValue( DefaultValue value )
    {
        if( isPasswordField() )
        {
            throw new UnsupportedOperationException( "Password prompts can not have default values." );
        }

        try
        {
            checkValueInRange( value.getValue() );
        }
        catch( ReportException e )
        {
            // The outer IllegalArgumentException is thrown inside this try, and the catch below
            // only handles ReportException. So the out-of-range error still escapes. The inner
            // catch is reached only when reading the range bounds fails.
            try
            {
                throw new IllegalArgumentException( "default value (" + value.getValue() + ") was not in the allowed range ("
                    + getMinRangeValue() + " to " + getMaxRangeValue() + ")." );
            }
            catch( ReportException ex )
            {
                BaseUtils.printStackTrace( ex );
            }
        }
        // A list can be added to while a dynamic provider is set. The provider is then dropped,
        // because the two sources are never used together.
        if( defaultValues == null )
        {
            defaultValues = new java.util.ArrayList<DefaultValue>();
        }
        if( defaultValueProvider != null )
        {
            defaultValueProvider = null;

        }
        defaultValues.add( value );

        if( value instanceof FormulaDefaultValue )
        {
            FormulaField ff = ( (FormulaDefaultValue)value ).getUnderlyingFormulaField();
            if( ff != null )
            {
                addReferencedObject( ff );
            }
        }
    }

    /**
     * Removes the default value at the given index (starting with 0). This is a convenience method for
     * <code>setDefaultValues(...)</code>.
     *
     * @param index the index of the default value to remove
     * @throws IndexOutOfBoundsException if index does not point to the index of a currently set default value or if
     *             there are no default values at all
     * @see #setDefaultValues(DefaultValue[])
     */
    public void removeDefaultValue( int index )
    {
        if( defaultValues == null )
        {
            throw new IndexOutOfBoundsException( "trying to remove a default value " + "when there are none!" );
        }
        // Removing the last value sets the list back to null, so an empty list is never stored.
        defaultValues.remove( index );
        if( defaultValues.size() == 0 )
        {
            defaultValues = null;
        }
    }

    /**
     * Returns the number of default values for this prompt.
     *
     * @return the number of default values for this prompt.
     */
    public int getDefaultValueCount()
    {
        if( defaultValues == null )
        {
            return 0;
        }
        return defaultValues.size();
    }

    /**
     * Sets the default value with the given index (starting with 0). This is a convenience method for
     * <code>setDefaultValues(...)</code>.
     *
     * @param index the index of the default value to set
     * @param defaultValue the new default value
     * @throws IndexOutOfBoundsException if index does not point to the index of a currently set default value.
     * @see #setDefaultValues(DefaultValue[])
     */
    public void setDefaultValue( int index, DefaultValue defaultValue )
    {
        try
        {
            checkValueInRange( defaultValue.getValue() );
        }
        catch( ReportException e )
        {
            throw new IllegalArgumentException( "trying to set illegal default value: " + e.getMessage() );
        }

        if( defaultValues == null )
        {
            // The range check above runs before this null check, so an out-of-range value is
            // reported even when there are no defaults.
            throw new IndexOutOfBoundsException( "" + index + " >= 0" );
        }
        defaultValues.set( index, defaultValue );
        updatePromptValueFromDefaults();
    }

    @Override
    void setAttribute( int n, String attVal, ReportXmlParser parser )
    {
        try
        {
            switch( n )
            {
                case ( 221 ):
                    // A blank stored procedure parameter name falls back to the prompt's name. The
                    // first table source of the first data source is then bound, unless one was
                    // already read.
                    storedProcedureParameterName = attVal;
                    if( storedProcedureParameterName.trim().length() == 0 )
                    {
                        storedProcedureParameterName = name;
                    }
                    if( storedProcedureParameterName != null )
                    {
                        // now read and check if table definition was read so far
                        Datasource datasource = parser.state.getRenderer().getDatabaseTables().getDatasource( 0 );
                        if( datasource.getTableSourceCount() > 0 )
                        {
                            if( tableSource == null )
                            {
                                tableSource = datasource.getTableSource( 0 );
                            }
                        }
                    }
                    break;
                case ( 223 ):
                    // Descriptions arrive one at a time, in the order of the default values.
                    // parser.promptDescriptionIndex tracks the next slot, and any extra
                    // descriptions are dropped with a warning.
                    if( parser.promptDescriptionIndex < getDefaultValueCount() )
                    {
                        getDefaultValue( parser.promptDescriptionIndex ).setDescription( attVal );
                        parser.promptDescriptionIndex++;
                    }
                    else
                    {
                        BaseUtils.warning( "truncated prompt descriptions for prompt field " + getName()
                            + " - the number of prompt values did not match the number of prompt descriptions!" );
                    }
                    break;
                case ( 228 ):
                    try
                    {
                        tableSource = parser.state.getRenderer().getDatabaseTables().getTablesource( attVal );
                    }
                    catch( ReportException e )
                    {
                        BaseUtils.error( e );
                    }
                    break;
                case ( 229 ):
                    descriptionOnly = Boolean.valueOf( attVal ).booleanValue();
                    break;
                case ( 7701 ):
                    this.editMask = attVal;
                    break;
                case ( 209 ):
                    this.setPromptText( attVal );
                    break;
                case ( 210 ):
                    this.setUseRange( Boolean.valueOf( attVal ).booleanValue() );
                    break;
                case ( 206 ):
                    this.allowMultipleValues = Boolean.valueOf( attVal ).booleanValue();
                    break;
                case ( 208 ):
                    discreteOrRangeType = Integer.parseInt( attVal );
                    break;
                case ( 215 ):
                    minRangeValue = parseRangeValue( attVal );
                    break;
                case ( 216 ):
                    maxRangeValue = parseRangeValue( attVal );
                    break;
                case ( 207 ):
                    this.editable = Boolean.valueOf( attVal ).booleanValue();
                    break;
                case ( 214 ):
                    this.linkId = new Integer( Integer.parseInt( attVal ) );
                    break;
                default:
                    super.setAttribute( n, attVal, parser );
            }
        }
        catch( Throwable t )
        {
            // catch and log values that can not be parsed
            BaseUtils.printStackTrace( t );
        }
    }

    /**
     * Numeric and string-length bounds are read as Double, and dates, times and timestamps in the
     * JDBC escape format. Any other type gives null, meaning no bound.
     */
    private Object parseRangeValue( String val )
    {
        Object retVal = null;

        switch( getPromptType() )
        {
            case 6:
            case 7:
                retVal = new Double( val );
                break;
            case 11:
                retVal = new Double( val );
                break;
            case 9:
                retVal = java.sql.Date.valueOf( val );
                break;
            case 10:
                retVal = java.sql.Time.valueOf( val );
                break;
            case 15:
                retVal = java.sql.Timestamp.valueOf( val );
                break;
            default:
                break;
        }
        return retVal;
    }

    @Override
    public Object getValue()
    {
        return value;
    }

    /**
     * Returns whether this prompt is a stored procedure parameter. It is a stored procedure parameter, if it has a
     * stored procedure parameter name and a table source.
     *
     * @return <code>true</code> if the prompt is a stored procedure parameter
     */
    public boolean isParameterOfStoredProcedure()
    {
        if( storedProcedureParameterName != null && tableSource != null )
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the table sources on which this prompt is defined.
     *
     * @return the table sources on which this prompt is defined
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
     * Returns the parameter names from the stored procedures these prompts are defined on.
     *
     * @return the parameter names from the stored procedures these prompts are defined on
     */
    public String[] getStoredProceduresParameterNames()
    {
        if( storedProcedureParameterName == null )
        {
            return null;
        }
        return new String[] { storedProcedureParameterName };
    }

    /**
     * Checks if the prompt-field is linked to one subreport-parameters.
     *
     * @return <code>true</code> if linked to one subreport-parameters
     */
    public boolean isSubreportLink()
    {
        return subreportLinkCount > 0;
    }

    /**
     * Checks if this Prompt is used in any object in the report. If it is not, it is meaningless to include this
     * prompt.
     *
     * @return true if used; false not used
     */
    @Override
    public boolean isUsed()
    {
        // A prompt that is bound to a table source or to a stored procedure parameter always
        // counts as used. Otherwise it counts as used if a prompt that refers to it is itself
        // used.
        if( tableSource == null && ( storedProcedureParameterName == null || storedProcedureParameterName.trim().length() <= 0 ) )
        {
            if( !super.isUsed() )
            {
                // maybe someone use this prompt in another prompt
                ReferenceHolder[] holders = getReferenceHolders();
                for( int i = 0; i < holders.length; i++ )
                {
                    if( holders[i] instanceof PromptField )
                    {
                        if( ( (PromptField)holders[i] ).isUsed() )
                        {
                            return true;
                        }
                    }
                }
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Checks whether the prompt field is only used by the given table source
     *
     * @param source the table source
     * @return true if the prompt is not used elsewhere and belongs to the given table source
     */
    boolean isOnlyUsedBy( TableSource source )
    {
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
     * Returns the default value with the given index (starting at 0).
     *
     * @param index the index of the default value
     * @return the default value with the given <code>index</code>
     * @throws IndexOutOfBoundsException if there is no default value with this index.
     */
    public DefaultValue getDefaultValue( int index )
    {
        if( defaultValues == null )
        {
            throw new IndexOutOfBoundsException( "trying to retrieve a default value " + "when there are none!" );
        }
        return defaultValues.get( index );
    }

    private enum PromptFieldAttribute
    {
        DefaultValue,
        Name,
        AllowMultipleValues,
        DiscreteOrRange,
        DescriptionOnly,
        EditMask,
        PromptText,
        UseRange,
        MinRange,
        MaxRange,
        AllowEditing,
        SortType,
        Id,
        TablesourceName,
        SprocParameterName,
        DefaultPromptValues,
        DefaultValueProvider,
        Query,
        ReferenceName,
        DataSourceName,
        Reference,
        BasicSyntax,
        ShortName,
    }

    enum ParserKey
    {
        CurrentEngine /* Engine */, CurrentDefaultValueProvider // DynamicValueProvider
    }

    @Override
    protected void writeContent( final PrintWriter stream, int indentation )
    {
        final String tabstrA = BaseUtils.getIndent( indentation );

        StringBuilder sb = new StringBuilder();

        XmlUtils.appendValueElement( sb, indentation, PromptFieldAttribute.AllowMultipleValues.name(), XmlUtils.printBoolean( allowMultipleValues ) );
        XmlUtils.appendValueElement( sb, indentation, PromptFieldAttribute.DiscreteOrRange.name(), XmlUtils.toIntString( discreteOrRangeType ) );
        XmlUtils.appendValueElement( sb, indentation, PromptFieldAttribute.AllowEditing.name(), XmlUtils.printBoolean( editable ) );
        XmlUtils.appendValueElement( sb, indentation, PromptFieldAttribute.DescriptionOnly.name(), XmlUtils.printBoolean( descriptionOnly ) );
        XmlUtils.appendValueElement( sb, indentation, PromptFieldAttribute.EditMask.name(), editMask );
        // Bounds are written only while ranges are enabled. Numbers go through printDouble, so
        // that parseRangeValue can read them back as Double.
        if( range )
        {
            String minRangeString = "";
            int promptType = getPromptType();
            if( ( promptType == 6 || promptType == 7
                || promptType == 11 ) && minRangeValue != null )
            {
                minRangeString = XmlUtils.printDouble( ( (Number)minRangeValue ).doubleValue() );
            }
            else if( promptType == 9 && minRangeValue != null )
            {
                minRangeString = minRangeValue.toString();
            }
            else if( promptType == 10 && minRangeValue != null )
            {
                minRangeString = minRangeValue.toString();
            }
            else if( promptType == 15 && minRangeValue != null )
            {
                minRangeString = minRangeValue.toString();
            }
            if( minRangeString.length() != 0 )
            {
                XmlUtils.appendValueElement( sb, indentation, PromptFieldAttribute.MinRange.name(), minRangeString );
            }

            String maxRangeString = "";
            if( ( promptType == 6 || promptType == 7
                || promptType == 11 ) && maxRangeValue != null )
            {
                maxRangeString = XmlUtils.printDouble( ( (Number)maxRangeValue ).doubleValue() );
            }
            else if( promptType == 9 && maxRangeValue != null )
            {
                maxRangeString = maxRangeValue.toString();
            }
            else if( promptType == 10 && maxRangeValue != null )
            {
                maxRangeString = maxRangeValue.toString();
            }
            else if( promptType == 15 && maxRangeValue != null )
            {
                maxRangeString = maxRangeValue.toString();
            }
            if( maxRangeString.length() != 0 )
            {
                XmlUtils.appendValueElement( sb, indentation, PromptFieldAttribute.MaxRange.name(), maxRangeString );
            }
        }
        XmlUtils.appendValueElement( sb, indentation, PromptFieldAttribute.PromptText.name(), promptText );
        XmlUtils.appendValueElement( sb, indentation, PromptFieldAttribute.UseRange.name(), XmlUtils.printBoolean( range ) );

        if( linkId != null )
        {
            XmlUtils.appendValueElement( sb, indentation, PromptFieldAttribute.Id.name(), XmlUtils.toIntString( linkId.intValue() ) );
        }
        XmlUtils.appendValueElement( sb, indentation, PromptFieldAttribute.SprocParameterName.name(), storedProcedureParameterName );
        if( tableSource != null )
        {
            XmlUtils.appendValueElement( sb, indentation, PromptFieldAttribute.TablesourceName.name(), tableSource.getAlias() );
        }
        if( defaultValueProvider != null )
        {
            // save dynamic value provider
            // <DefaultValueProvider type="...">
            sb.append( tabstrA ).append( "<" ).append( "DefaultValueProvider" );
            if( defaultValueProvider instanceof QueryValueProvider )
            {
                QueryValueProvider query = (QueryValueProvider)defaultValueProvider;

                XmlUtils.appendAttribute( sb, "type", "sql" );
                sb.append( ">\n" );
                // <Query>
                sb.append( tabstrA );
                XmlUtils.appendValueElement( sb, indentation, PromptFieldAttribute.Query.name(), query.getSQL().replaceAll( "\r\n", "\n" ) );

                // prompt reference
                String promptRef = query.getFieldRefName();
                if( promptRef != null )
                {
                    sb.append( tabstrA );
                    XmlUtils.appendValueElement( sb, indentation, PromptFieldAttribute.ReferenceName.name(), promptRef );
                }
                // datasource
                String dataSource = query.getDatasource().getDataSourceConfigurationName();
                if( dataSource != null )
                {
                    sb.append( tabstrA );
                    XmlUtils.appendValueElement( sb, indentation, PromptFieldAttribute.DataSourceName.name(), dataSource );
                }
            }
            else if( defaultValueProvider instanceof CascadingValueProvider )
            {
                XmlUtils.appendAttribute( sb, "type", "cascading" );
                sb.append( ">\n" );

                CascadingValueProvider cascade = (CascadingValueProvider)defaultValueProvider;

                sb.append( tabstrA );
                XmlUtils.appendValueElement( sb, indentation, PromptFieldAttribute.SortType.name(), XmlUtils.toIntString( cascade.getSortType() ) );

                sb.append( tabstrA );
                XmlUtils.writeFieldReference( sb, indentation, cascade.getValues(), "dynamic value field" );
                if( cascade.getDescriptions() != null )
                {
                    sb.append( tabstrA );
                    XmlUtils.writeFieldReference( sb, indentation, cascade.getDescriptions(), "dynamic description field" );
                }

                sb.append( tabstrA );
                XmlUtils.writeFieldReference( sb, indentation, cascade.getParent(), "cascading parent" );
            }
            else if( defaultValueProvider instanceof FieldValueProvider )
            {
                XmlUtils.appendAttribute( sb, "type", "field" );
                sb.append( ">\n" );

                FieldValueProvider field = (FieldValueProvider)defaultValueProvider;

                sb.append( tabstrA );
                XmlUtils.appendValueElement( sb, indentation, PromptFieldAttribute.SortType.name(), XmlUtils.toIntString( field.getSortType() ) );

                sb.append( tabstrA );
                XmlUtils.writeFieldReference( sb, indentation, field.getValues(), "dynamic value field" );

                if( field.getDescriptions() != null )
                {
                    sb.append( tabstrA );
                    XmlUtils.writeFieldReference( sb, indentation, field.getDescriptions(), "dynamic description field" );
                }
            }
            else
            {
                sb.append( ">\n" );
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "could not save dynamic value provider" );
                }
            }

            // </DefaultValueProvider>
            sb.append( tabstrA ).append( "<" ).append( "/" ).append( "DefaultValueProvider" ).append( ">\n" );
        }
        else if( defaultValues != null )
        {
            final int defaultValueCount = getDefaultValueCount();
            // <DefaultPromptValues>
            sb.append( tabstrA ).append( "<" ).append( "DefaultPromptValues" ).append( ">\n" );

            // if there are descriptions then write them
            final String[] descriptions = getPromptValueDescriptions();
            for( int i = 0; i < defaultValueCount; i++ )
            {
                sb.append( tabstrA ).append( tabstrA ).append( "<" ).append( "DefaultValue" );

                if( descriptions != null && descriptions.length > i && descriptions[i] != null && !descriptions[i].equals( "" ) )
                {
                    sb.append( XmlUtils.attribute( "description", descriptions[i] ) );
                }

                DefaultValue defaultValue = getDefaultValue( i );
                // This is a special case
                if( defaultValue instanceof FormulaDefaultValue )
                {
                    sb.append( ">\n" );

                    // A formula default is written as CDATA text, followed by a syntax marker:
                    // 1002 when isBasicSyntax is true, otherwise 1001.
                    sb.append( tabstrA + tabstrA + tabstrA + XmlUtils.toCDataText( ( (FormulaDefaultValue)defaultValue ).getFormulaText() ) + "\n" );
                    sb.append( tabstrA + tabstrA + tabstrA );
                    XmlUtils.appendValueElement( sb, 0, FormulaField.FormulaFieldAttribute.BasicSyntax.name(),
                        XmlUtils.toIntString( ( (FormulaDefaultValue)defaultValue ).isBasicSyntax() ? 1002
                            : 1001 ) );
                    sb.append( tabstrA ).append( tabstrA ).append( "<" ).append( "/" )
                        .append( "DefaultValue" ).append( ">\n" );
                }
                else
                {
                    sb.append( XmlUtils.attribute( "value", PromptUtils.parsePrompt( defaultValue.getValue(), getPromptType() ) ) );
                    sb.append( "/>\n" );
                }
            }
            // </DefaultPromptValues>
            sb.append( tabstrA ).append( "<" ).append( "/" ).append( "DefaultPromptValues" ).append( ">\n" );
        }
        if( sb.length() > 0 )
        {
            stream.print( sb );
        }
    }

    @Override
    public void parseText( String svalue, Map<String, Object> parserMap )
    {
        // currently the last defaultvalue text is stored in the parserMap and will be read if the defaultvalue end tag
        // is read
        if( "formula".equals( parserMap.get( "defaultvaluetype" ) ) )
        {
            parserMap.put( "defaultvalueformulatext", svalue );
        }
        else
        {
            super.parseText( svalue, parserMap );
        }
    }

    @Override
    public NodeParser parseElement( XMLTag allowedParent, String tagname, final Attributes attributes,
                                    Map<String, Object> parserMap ) throws FatalParserException
    {
        try
        {
            PromptFieldAttribute element = PromptFieldAttribute.valueOf( tagname );
            String svalue = attributes.getValue( "value" );
            switch( element )
            {
                case DefaultValue:
                {
                    if( allowedParent == XMLTag.DefaultPromptValues )
                    {
                        // value given as attribute
                        String value = attributes.getValue( "value" );
                        String desc = attributes.getValue( "description" );
                        if( value != null )
                        {
                            // When a DefaultValue has a value attribute, it is built right away.
                            // Otherwise the type and description are kept in parserMap until the
                            // element's text and end tag arrive.
                            addValidatedDefaultValue( DefaultValue.createDefaultValueFromFormula( value, desc,
                                dataDefinition.getEngine() ) );
                        }
                        else
                        {
                            parserMap.put( "defaultvaluetype", "formula" ); // we have probably to read them from the
                                                                            // content
                            parserMap.put( "defaultvaluedescription", desc ); // we have probably to read them from the
                                                                               // content
                        }
                    }
                    break;
                }
                case Name:
                    setName( svalue );
                    break;
                case PromptText:
                    setPromptText( svalue );
                    break;
                case AllowMultipleValues:
                    setAllowMultipleValues( Boolean.valueOf( svalue ).booleanValue() );
                    break;
                case DiscreteOrRange:
                    setDiscreteOrRangeType( Integer.valueOf( svalue ) );
                    break;
                case DescriptionOnly:
                    setDescriptionOnly( Boolean.valueOf( svalue ).booleanValue() );
                    break;
                case UseRange:
                    setUseRange( Boolean.valueOf( svalue ).booleanValue() );
                    break;
                case BasicSyntax:
                {
                    parserMap.put( "defaultvalueformulasyntax", Integer.valueOf( svalue ) );
                    break;
                }
                case EditMask:
                    editMask = svalue;
                    break;
                case AllowEditing:
                    setEditable( Boolean.valueOf( svalue ).booleanValue() );
                    break;
                case Id:
                    linkId = Integer.valueOf( svalue );
                    break;
                case TablesourceName:
                    try
                    {
                        tableSource = dataDefinition.getDatabaseTables().getTablesource( svalue );
                    }
                    catch( ReportException e )
                    {
                        BaseUtils.error( e );
                    }
                    break;
                // stored procedure parameter name
                case SprocParameterName:
                    storedProcedureParameterName = svalue;
                    if( storedProcedureParameterName.trim().length() == 0 )
                    {
                        storedProcedureParameterName = name;
                    }
                    break;
                case MinRange:
                    minRangeValue = parseRangeValue( svalue );
                    break;
                case MaxRange:
                    maxRangeValue = parseRangeValue( svalue );
                    break;
                case DefaultValueProvider:
                {
                    String type = attributes.getValue( "type" );
                    parserMap.put( ParserKey.CurrentEngine.name(), dataDefinition.getEngine() );
                    // An unknown type leaves provider as null. The returned null then means no
                    // sub-parser, and parseEndElement does nothing with the provider.
                    SQLValueProvider provider = null;
                    if( "sql".equals( type ) )
                    {
                        provider = new QueryValueProvider();
                    }
                    else if( "cascading".equals( type ) )
                    {
                        provider = new CascadingValueProvider();
                    }
                    else if( "field".equals( type ) )
                    {
                        provider = new FieldValueProvider();
                    }
                    parserMap.put( ParserKey.CurrentDefaultValueProvider.name(), provider );
                    return provider;
                }
            }
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
        }
        catch( IllegalArgumentException e )
        {
            // ignore invalid values
            BaseUtils.printStackTrace( e );
        }
        return null;
    }

    @Override
    public void parseEndElement( XMLTag allowedParent, String tagname, Map<String, Object> parserMap ) throws FatalParserException
    {
        // A formula default value is built only when its text, its syntax and the "formula" type
        // marker have all been read. The keys are removed afterwards so that the next DefaultValue
        // starts with a clean map.
        if( XMLTag.DefaultValue.name().equals( tagname ) )
        {
            String formulaText = (String)parserMap.get( "defaultvalueformulatext" );
            Integer formulaSyntax = (Integer)parserMap.get( "defaultvalueformulasyntax" );
            String formulaDescription = (String)parserMap.get( "defaultvaluedescription" );
            if( formulaText != null && formulaSyntax != null && "formula".equals( parserMap.get( "defaultvaluetype" ) ) )
            {
                try
                {
                    // create a new formula field, which will be used as the underlying formula for the
                    // formula-default-value
                    FormulaField formulaField = dataDefinition.getEngine().getFields().addFormulaField( "defaultvalueformula", formulaText, 3 );

                    formulaField.setSyntax( formulaSyntax );

                    addValidatedDefaultValue( DefaultValue.createFormulaFieldDefaultValueFromFormula( formulaField, formulaDescription, this.getValueType(),
                        dataDefinition.getEngine() ) );
                }
                catch( ReportException e )
                {
                    BaseUtils.printStackTrace( e );
                }
            }
            parserMap.remove( "defaultvalueformulatext" );
            parserMap.remove( "defaultvaluedescription" );
            parserMap.remove( "defaultvalueformulasyntax" );
            parserMap.remove( "defaultvaluetype" );
            super.parseEndElement( allowedParent, tagname, parserMap );
            return;
        }
        DynamicValueProvider provider = (DynamicValueProvider)parserMap.get( ParserKey.CurrentDefaultValueProvider.name() );
        if( provider != null )
        {
            try
            {
                if( provider instanceof CascadingValueProvider )
                {
                    CascadingValueProvider cascade = (CascadingValueProvider)provider;
                    // A provider that has not been read fully is dropped with a warning. The early
                    // return skips updatePromptValueFromDefaults and the super call, but the
                    // finally block still clears the map key.
                    if( cascade.getParent() == null || cascade.getParent().getDefaultValueProvider() == null
                        || cascade.getValues() == null )
                    {
                        BaseUtils.warning( "could not read cascading prompt: parent - " + cascade.getParent() + "; values - "
                            + cascade.getValues() );
                        return;
                    }
                }
                else if( provider instanceof FieldValueProvider )
                {
                    FieldValueProvider field = (FieldValueProvider)provider;
                    if( field.getValues() == null )
                    {
                        BaseUtils.warning( "could not read dynamic prompt: values - " + field.getValues() );
                        return;
                    }
                }
                else if( provider instanceof QueryValueProvider )
                {
                    QueryValueProvider sql = (QueryValueProvider)provider;
                    if( sql.getSQL() == null || sql.getDatasource() == null )
                    {
                        BaseUtils.warning( "could not read dynamic query-based prompt: sql - " + sql.getSQL() + "; datasource - "
                            + sql.getDatasource() );
                        return;
                    }
                }
                setDefaultValueProvider( provider );
            }
            finally
            {
                // clean up the parserMap so that following parser stages behave correctly
                parserMap.remove( ParserKey.CurrentDefaultValueProvider.name() );
            }
        }
        // Runs after every end tag that is not a DefaultValue, so the value follows the defaults
        // and the provider that have been read so far.
        updatePromptValueFromDefaults();
        super.parseEndElement( allowedParent, tagname, parserMap );
    }

    private ReferenceHelper referenceSupport = new ReferenceHelper( this );

    @Override
    public void addReferencedObject( ReferencedObject obj )
    {
        referenceSupport.addReferencedObject( obj );
    }

    @Override
    public void removeReferencedObject( ReferencedObject obj )
    {
        referenceSupport.removeReferencedObject( obj );
    }

    @Override
    public int getReferencedObjectCount()
    {
        return referenceSupport.getReferencedObjectCount();
    }

    @Override
    public ReferencedObject[] getReferencedObjects()
    {
        return referenceSupport.getReferencedObjects();
    }

    @Override
    public void resetReferences()
    {
        // The reference state of the underlying formula fields is cleared too, because
        // setReferences registers this prompt with those fields again.
        referenceSupport.resetReferences();
        // also reset the references of the formula default values

        if( defaultValues != null )
        {
            for( int i = 0; i < defaultValues.size(); i++ )
            {
                DefaultValue defaultValue = defaultValues.get( i );
                if( defaultValue instanceof FormulaDefaultValue )
                {
                    FormulaField formulaField = ( (FormulaDefaultValue)defaultValue ).getUnderlyingFormulaField();
                    if( formulaField != null )
                    {
                        formulaField.resetReferences();
                    }
                }
            }
        }
    }

    @Override
    public final int getRealReferencedObjectCount()
    {
        return referenceSupport.getRealReferencedObjectCount();
    }

    @Override
    public void setReferences()
    {
        // register this prompt at the fields used by the value provider
        DynamicValueProvider provider = getDefaultValueProvider();
        // Cascading prompts are registered at their parent, and field providers at their value and
        // description fields, so those objects know this prompt depends on them.
        if( provider != null && provider instanceof CascadingValueProvider )
        {
            CascadingValueProvider cascade = (CascadingValueProvider)provider;
            cascade.getParent().addReferenceHolder( this );
        }
        if( provider != null && provider instanceof FieldValueProvider )
        {
            FieldValueProvider field = (FieldValueProvider)provider;
            field.getValues().addReferenceHolder( this );
            DatabaseField fieldDesc = field.getDescriptions();
            if( fieldDesc != null )
            {
                fieldDesc.addReferenceHolder( this );
            }
        }

        // do also for the formula default values

        if( defaultValues != null )
        {
            for( int i = 0; i < defaultValues.size(); i++ )
            {
                DefaultValue defaultValue = defaultValues.get( i );
                if( defaultValue instanceof FormulaDefaultValue )
                {
                    FormulaField formulaField = ( (FormulaDefaultValue)defaultValue ).getUnderlyingFormulaField();
                    if( formulaField != null )
                    {
                        formulaField.resetReferences();
                        formulaField.setReferences();
                        formulaField.addReferenceHolder( this );
                    }
                }
            }
        }
    }

    @Override
    public Field duplicate( String fieldName )
    {
        try
        {
            PromptField fld = dataDefinition.getFields().addPromptField( fieldName, getPromptText(),
                getPromptType() );
            fld.setAllowMultipleValues( getAllowMultipleValues() );
            fld.setDescriptionOnly( isDescriptionOnly() );
            fld.setDiscreteOrRangeType( getDiscreteOrRangeType() );
            fld.setEditable( isEditable() );
            fld.setUseRange( getUseRange() );
            // Bounds are copied only when ranges are in use, because the getters throw otherwise.
            // The maximum is set first; setMinRangeValue then checks the minimum against that
            // maximum.
            if( getUseRange() )
            {
                fld.setMaxRangeValue( getMaxRangeValue() );
                fld.setMinRangeValue( getMinRangeValue() );
            }
            if( getDefaultValueProvider() == null )
            {
                DefaultValue[] defValues = getDefaultValues();
                if( defValues != null )
                {
                    // Default values are cloned, so that changing one copy does not change the
                    // other prompt's list.
                    for( DefaultValue val : defValues )
                    {
                        try
                        {
                            fld.addDefaultValue( (DefaultValue)val.clone() );
                        }
                        catch( CloneNotSupportedException e )
                        {
                            BaseUtils.printStackTrace( e );
                        }
                    }
                }
            }
            else
            {
                if( defaultValueProvider instanceof QueryValueProvider )
                {
                    QueryValueProvider provider = (QueryValueProvider)getDefaultValueProvider();
                    // Only the SQL and the data source are copied to the new query provider. The
                    // field reference name is not passed on.
                    fld.setDefaultValueProvider( new QueryValueProvider( provider.getSQL(), provider.getDatasource() ) );
                }
                else if( defaultValueProvider instanceof CascadingValueProvider )
                {
                    CascadingValueProvider provider = (CascadingValueProvider)getDefaultValueProvider();
                    fld.setDefaultValueProvider( new CascadingValueProvider( provider.getParent(), provider
                        .getParentSource(), provider.getValues(), provider.getDescriptions(), provider.getSortType() ) );
                }
                else if( defaultValueProvider instanceof FieldValueProvider )
                {
                    FieldValueProvider provider = (FieldValueProvider)getDefaultValueProvider();
                    fld.setDefaultValueProvider( new FieldValueProvider( provider.getValues(), provider
                        .getDescriptions(), provider.getSortType() ) );
                }
                else
                {
                    BaseUtils.warning( "cannot duplicate default value provider while duplicating " + getName() + " - using no default value provider instead..." );
                }
            }

            return fld;
        }
        catch( ReportException e )
        {
            throw new IllegalArgumentException( "cannot duplicate prompt field with name " + fieldName, e );
        }
    }

    void setFormulaAst( Evaluable ast )
    {
        this.formulaAst = ast;
    }

    public Evaluable getFormulaAst()
    {
        return formulaAst;
    }

    /**
     * Checks if the value is consistent with the parameter type. If it is not, the method throws a ReportException. If
     * it is consistent, the method exits silently.
     *
     * @param value the value
     * @param validType the type to check
     * @param promptField the prompt field for the generated exception
     * @param validPromptField the prompt value type for the generated exception
     * @throws ReportException if the value contained is inconsistent with the type
     */
    static void checkValueType( Object value,
                                int validType,
                                String promptField,
                                String validPromptField ) throws ReportException
    {
        if( value == null )
        {
            return;
        }

        // Array and range flags are stripped, so only the base type chooses the case. Null values,
        // null array elements and null range ends pass.
        switch( validType % 128 )
        {
            case 8:
                if( value instanceof Boolean )
                {
                    return;
                }
                else if( value instanceof FormulaRange
                    && ( ( ( (FormulaRange)value ).getFrom() instanceof Boolean || ( (FormulaRange)value ).getFrom() == null )
                        && ( (FormulaRange)value ).getTo() instanceof Boolean || ( (FormulaRange)value ).getTo() == null ) )
                {
                    return;
                }
                else if( value instanceof Object[] )
                {
                    for( int i = 0; i < ( (Object[])value ).length; i++ )
                    {
                        checkValueType( ( (Object[])value )[i], validType % 128, promptField, validPromptField );
                    }
                    return;
                }
                break;
            case 6:
            case 7:
                if( value instanceof Number )
                {
                    return;
                }
                else if( value instanceof FormulaRange
                    && ( ( ( (FormulaRange)value ).getFrom() instanceof Number && ( (FormulaRange)value ).getTo() instanceof Number
                        || ( (FormulaRange)value ).getFrom() instanceof String || ( (FormulaRange)value ).getTo() instanceof String
                        || ( (FormulaRange)value ).getFrom() == null || ( (FormulaRange)value ).getTo() == null ) ) )
                {
                    return;
                }
                else if( value instanceof Object[] )
                {
                    for( int i = 0; i < ( (Object[])value ).length; i++ )
                    {
                        checkValueType( ( (Object[])value )[i], validType % 128, promptField, validPromptField );
                    }
                    return;
                }
                break;
            case 11:
                if( value instanceof String )
                {
                    return;
                }
                else if( value instanceof FormulaRange
                    && ( ( ( (FormulaRange)value ).getFrom() instanceof String || ( (FormulaRange)value ).getFrom() == null )
                        && ( (FormulaRange)value ).getTo() instanceof String || ( (FormulaRange)value ).getTo() == null ) )
                {
                    return;
                }
                else if( value instanceof Object[] )
                {
                    for( int i = 0; i < ( (Object[])value ).length; i++ )
                    {
                        checkValueType( ( (Object[])value )[i], validType % 128, promptField, validPromptField );
                    }
                    return;
                }
                break;
            // Binary (14) accepts only byte[]. Ranges and arrays are not allowed for it.
            case 14:
                if( value instanceof byte[] )
                {
                    return;
                }
                break;
            case 9:
                if( value instanceof Date )
                {
                    return;
                }
                else if( value instanceof FormulaRange
                    && ( ( ( (FormulaRange)value ).getFrom() instanceof Date || ( (FormulaRange)value ).getFrom() == null )
                        && ( (FormulaRange)value ).getTo() instanceof Date || ( (FormulaRange)value ).getTo() == null ) )
                {
                    return;
                }
                else if( value instanceof Object[] )
                {
                    for( int i = 0; i < ( (Object[])value ).length; i++ )
                    {
                        checkValueType( ( (Object[])value )[i], validType % 128, promptField, validPromptField );
                    }
                    return;
                }
                break;
            case 10:
                if( value instanceof Date )
                {
                    return;
                }
                else if( value instanceof FormulaRange
                    && ( ( ( (FormulaRange)value ).getFrom() instanceof Date || ( (FormulaRange)value ).getFrom() == null )
                        && ( (FormulaRange)value ).getTo() instanceof Date || ( (FormulaRange)value ).getTo() == null ) )
                {
                    return;
                }
                else if( value instanceof Object[] )
                {
                    for( int i = 0; i < ( (Object[])value ).length; i++ )
                    {
                        checkValueType( ( (Object[])value )[i], validType % 128, promptField, validPromptField );
                    }
                    return;
                }
                break;
            case 15:
                if( value instanceof Date )
                {
                    return;
                }
                else if( value instanceof FormulaRange )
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
                        checkValueType( ( (Object[])value )[i], validType % 128, promptField, validPromptField );
                    }
                    return;
                }
                break;
            default:
                break;
        }
        // Every value that no case accepted ends here, with the prompt name, the value, its class
        // and the expected type in the message.
        throw ReportExceptionFactory.createReportException( ErrorCode.WrongPromptData, promptField, value, value.getClass().getName(),
            validPromptField );
    }

    /**
     * Copies the stored procedure parameter name and the table source to the given prompt field.
     *
     * @param toField the prompt field to copy to
     */
    public void copySPParametersTo( PromptField toField )
    {
        if( this.storedProcedureParameterName != null )
        {
            toField.storedProcedureParameterName = this.storedProcedureParameterName;
        }
        // The table source is looked up by alias in the target's own data definition, so the copy
        // points at a table of its own report. If nothing is found, the target's table source
        // stays as it was.
        if( this.tableSource != null )
        {
            try
            {
                TableSource tablesource = toField.dataDefinition.getDatabaseTables().getTablesource( this.tableSource.getAlias() );
                if( tablesource != null )
                {
                    toField.tableSource = tablesource;
                }
            }
            catch( ReportException er )
            {
                BaseUtils.warning( er );
            }
        }
    }
}
