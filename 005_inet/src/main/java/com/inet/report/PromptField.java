package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaBase;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;
import com.inet.report.util.ValueFormatter;
import com.inet.viewer.PromptValue;

import java.io.PrintWriter;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This class represents a prompt field.
 * <ul>
 * <li>A prompt field can contain one value (not array), or an array of values.</li>
 * <li>It is either used as a single value, or as an member of an array.</li>
 * <li>A prompt field is inherited from Field.</li>
 * </ul>
 */
@PublicApi
public class PromptField extends Field implements ReferencingObject
{

    /**
     * Default value of {@link PromptField#getDiscreteOrRangeType()}. It means that the field can be filled only with
     * the discrete value.
     */
    public static final int DISCRETE_VALUE = 0;

    /**
     * Value of {@link PromptField#getDiscreteOrRangeType()}. It means that the field can be filled only with the range
     * value.
     */
    public static final int RANGE_VALUE = 1;

    /**
     * Value of {@link PromptField#getDiscreteOrRangeType()}. Indicates that the field can be filled with discrete
     * and range values.
     */
    public static final int DISCRETE_AND_RANGE_VALUE = 2;

    /**
     * @see #setUseRange(boolean)
     */
    boolean range;

    /**
     * @see #setMinRangeValue(Object)
     */
    Object minRangeValue;

    /**
     * @see #setMaxRangeValue(Object)
     */
    Object maxRangeValue;

    /**
     * The text displayed by viewer
     */
    String promptText;

    /**
     * Value of the prompt field.
     */
    Object value;

    /**
     * Whether multiple values are allowed.
     * @see #setAllowMultipleValues(boolean)
     */
    boolean allowMultipleValues;

    /**
     * One of {@link #DISCRETE_VALUE}, {@link #RANGE_VALUE} or {@link #DISCRETE_AND_RANGE_VALUE}.
     */
    int discreteOrRangeType;

    /**
     * The link id of this prompt, saved as the Id property.
     */
    Integer linkId;

    /**
     * The stored procedure parameter that this prompt is linked to, together with the table source
     */
    String sprocParameterName;

    /**
     * The table source that has a stored procedure linked to this prompt
     */
    TableSource tableSource;

    /**
     * If the prompt is a description-only one, it is generally not shown at all.
     */
    private boolean descOnly;

    /**
     * Sets whether user is allowed to enter any values - including default ones.
     * If {@code false} user must use list of values (even if it is empty)
     */
    private boolean editable = true;

    /**
     * Whether a value has been set for this prompt.
     */
    transient boolean valueSet;

    /**
     * <ul>
     * <li>(Password field = "password")</li>
     * </ul>
     */
    String editMask = ""; //$NON-NLS-1$

    boolean pendingFlag;

    int pendingCount;

    boolean displayable;

    boolean dirty;

    /**
     * This value provides a list of available default values.
     */
    private ArrayList<DefaultValue> defaultValueList;

    /**
     * This is the data providing worker for the default value list.
     */
    private DynamicValueProvider valueProvider;

    /**
     * The number of subreport links.
     */
    int subreportLinkCount;

    /**
     * This is the AST for formulas used as value of prompts.
     */
    private Expression formulaAst;

    /**
     * Create the prompt field.
     *
     * @param context container with the prompt field
     */
    PromptField(ReportContext2 context)
    {
        // This constructor does not validate the type value; setPromptType validates on later
        // changes.
        type = 16;
        this.context = context;
        editable = true;
        displayable = true;
    }

    /**
     * Sets new name for prompt field.
     *
     * @param name name of field
     */
    @Override
    public final void setName(String name)
    {
        // The name is trimmed first, so "  a " and "a" count as the same name. A name that is
        // empty after trimming is rejected.
        if (name != null)
        {
            name = name.trim();
        }
        if (name != null && name.length() != 0)
        {
            if (name.equals(this.name))
            {
                return;
            }
            else if (name.equalsIgnoreCase(this.name))
            {
                try
                {
                    rename(name);
                }
                catch (ReportException e)
                {
                    throw new IllegalArgumentException("Name not allowed", e); //$NON-NLS-1$
                }
                return;
            }

            // Without a context, a changed name is silently ignored and not applied.
            if (context == null)
            {
                return;
            }
            if (Fields.nameExists(context.getFieldPool(), name))
            {
                throw ErrorFactory.createNameExistsException("PromptField", name, null); //$NON-NLS-1$
            }
            try
            {
                rename(name);
            }
            catch (ReportException e)
            {
                throw new IllegalArgumentException("Name not allowed", e); //$NON-NLS-1$
            }
        }
        else
        {
            throw new IllegalArgumentException("The name of a prompt field cannot be empty"); //$NON-NLS-1$
        }
    }

    /**
     * Returns the prompt messages of the Field. It describes what data should be entered.
     *
     * @return String text of prompt
     */
    public final String getPromptText()
    {
        return promptText;
    }

    /**
     * Sets the prompt messages of the Field. It should describes what data should be entered.
     *
     * @param promptText String text of prompt
     */
    public final void setPromptText(String promptText)
    {
        this.promptText = promptText;
    }

    /**
     * Gets value was entered.
     *
     * @return the entered value
     */
    public final Object getPromptValue()
    {
        return getValue();
    }

    /**
     * checks if a value is in this field's allowed range.
     *
     * @param val the value to check
     * @throws ReportException if the range value check fails
     */
    void checkRange(Object val) throws ReportException
    {
        if (!range)
        {
            return;
        }

        // With range enabled but neither bound set, every value passes, including values of the
        // wrong type.
        if (minRangeValue == null && maxRangeValue == null)
        {
            return;
        }

        // Ranges and arrays are checked element by element through recursion, so every endpoint
        // and every member must fall inside the min and max. A null element falls through to the
        // type switch and fails for every type except boolean.
        if (val instanceof FormulaRange)
        {
            FormulaRange r = (FormulaRange)val;
            checkRange(r.getFrom());
            checkRange(r.getTo());
            return;
        }

        if (val instanceof Object[])
        {
            Object[] oa = (Object[])val;
            for (int i = 0; i < oa.length; i++)
            {
                checkRange(oa[i]);
            }
            return;
        }

        boolean isOk = false;

        // Only booleans pass unconditionally. Any other prompt type, or a value whose class does
        // not match the type, leaves isOk false and raises a PromptRequestException.
        switch (getPromptType())
        {
            case 8: // boolean
                return;
            case 6: // numeric types
            case 7:
                if (val instanceof Number)
                {
                    Number number = (Number)val;
                    if ((minRangeValue == null || number.doubleValue() >= ((Number)minRangeValue).doubleValue())
                        && (maxRangeValue == null || number.doubleValue() <= ((Number)maxRangeValue).doubleValue()))
                    {
                        isOk = true;
                    }
                }
                break;
            case 9: // date, time and timestamp
            case 10:
            case 15:
                if (val instanceof Date)
                {
                    Date date = (Date)val;
                    // Both bounds are inclusive. "before or equals" is used because Date has no
                    // less-than-or-equal test.
                    if ((minRangeValue == null || ((Date)minRangeValue).before(date) || minRangeValue.equals(date))
                        && (maxRangeValue == null || ((Date)maxRangeValue).after(date) || maxRangeValue.equals(date)))
                    {
                        isOk = true;
                    }
                }
                break;
            // For strings the bounds limit the length, not the text. For example, min 2 and max 5
            // accept "abc" but reject "a".
            case 11: // string, the range limits the length
                if (val instanceof String)
                {
                    if ((minRangeValue == null || (((String)val).length() >= ((Number)minRangeValue).doubleValue()))
                        && (maxRangeValue == null || (((String)val).length() <= ((Number)maxRangeValue).doubleValue())))
                    {
                        isOk = true;
                    }
                }
                break;
            default:
                break;
        }
        if (!isOk)
        {
            ReportErrorCode errorCode;
            String msg;
            switch (getPromptType())
            {
                case 15:
                case 10:
                case 9:
                case 6:
                case 7:
                {
                    // Numeric and date messages format the bounds as formula text. This needs a
                    // live context, and a null bound is formatted as well.
                    FormulaBase formulaBase = context.getFormulaContext().getFormulaBase();
                    errorCode = ReportErrorCode.valueNoBetweenMinMax;
                    msg = errorCode.getMsg(formulaBase.toFormulaText(minRangeValue, true),
                        formulaBase.toFormulaText(maxRangeValue, true));
                    break;
                }
                case 8:
                    errorCode = ReportErrorCode.rangeOnBoolean;
                    msg = errorCode.getMsg();
                    break;
                case 11:
                    errorCode = ReportErrorCode.valueNoBetweenMinMaxLength;
                    msg = errorCode.getMsg(minRangeValue, maxRangeValue);
                    break;
                default:
                    errorCode = ReportErrorCode.wrongPromptType;
                    msg = errorCode.getMsg(getPromptType());
                    break;
            }
            int errorNr = errorCode.getErrorCodeNumber();
            // The exception carries the full prompt list built from the context, so the caller can
            // ask for the values again.
            throw new PromptRequestException(msg, errorNr, Engine.buildPrompts(context));
        }

    }

    /**
     * Sets the prompt value.
     *
     * @param value value to set as value of the field.
     * @throws ReportException if a value that is unacceptable for the prompt was entered.
     */
    public final void setPromptValue(Object value) throws ReportException
    {

        // Null skips all type and discrete/range checks. It is checked against the range only, so
        // it fails when a non-boolean range with a bound is active.
        if (value == null)
        {
            checkRange(value);
            this.value = value;
            valueSet = true;
            return;
        }

        // A viewer PromptValue is not stored directly. It is turned into "formula:" text and
        // parsed by the engine, which applies its own checks.
        if (value instanceof PromptValue)
        {
            String formula = "formula:" + ((PromptValue)value).getStringRepresentation(); //$NON-NLS-1$
            setPromptValueAsFormula(formula);
            return;
        }

        if (allowMultipleValues)
        {
            if (value instanceof Object[])
            {
                Object[] oa = (Object[])value;
                for (int i = 0; i < oa.length; i++)
                {
                    Object object = oa[i];
                    checkValueType(object, valueType, name, getValueTypeName());
                    // Each element must match the discrete/range setting. A range element is
                    // rejected under DISCRETE_VALUE, and a discrete element is rejected under
                    // RANGE_VALUE. DISCRETE_AND_RANGE_VALUE accepts both.
                    boolean range = object instanceof FormulaRange;
                    if (range)
                    {
                        if (discreteOrRangeType == PromptField.DISCRETE_VALUE)
                        {
                            throw ReportExceptionFactory.createReportException(
                                ReportErrorCode.WrongRangeValue, String.valueOf(discreteOrRangeType));
                        }
                        checkRange(object);
                    }
                    else
                    {
                        if (discreteOrRangeType == PromptField.RANGE_VALUE)
                        {
                            throw ReportExceptionFactory.createReportException(
                                ReportErrorCode.WrongRangeValue, String.valueOf(discreteOrRangeType));
                        }
                        checkRange(object);
                    }
                }
                // An empty array is tested like a null value, so an empty selection fails when a
                // bound is active.
                if (oa.length == 0)
                {
                    checkRange(null);
                }
                valueSet = true;
                this.value = value;
            }
            else
            {
                // When multiple values are allowed, the value must be an array, even if it has
                // only one entry.
                throw ReportExceptionFactory.createReportException(
                    ReportErrorCode.WrongMultipleDiscreteValue, String.valueOf(allowMultipleValues));
            }
        }
        else
        {
            if (discreteOrRangeType == PromptField.DISCRETE_VALUE)
            {
                if (value instanceof Object[] || value instanceof FormulaRange)
                {
                    // Cannot set an Object[] or FormulaRange to a type that
                    // isn't "Multiple Values"
                    throw ReportExceptionFactory.createReportException(
                        ReportErrorCode.WrongDiscreteValue, "Object"); //$NON-NLS-1$
                }
                checkValueType(value, valueType, name, getValueTypeName());
                checkRange(value);
                valueSet = true;
                this.value = value;
            }
            else if (discreteOrRangeType == PromptField.RANGE_VALUE)
            {
                if (value instanceof FormulaRange)
                {
                    checkValueType(value, valueType, name, getValueTypeName());
                    checkRange(value);
                    valueSet = true;
                    this.value = value;
                }
                else
                {
                    throw ReportExceptionFactory.createReportException(
                        ReportErrorCode.WrongDiscreteValue, "FormulaRange"); //$NON-NLS-1$
                }
            }
            else if (discreteOrRangeType == PromptField.DISCRETE_AND_RANGE_VALUE)
            {
                throw ReportExceptionFactory.createReportException(
                    ReportErrorCode.WrongMultipleDiscreteValue, String.valueOf(allowMultipleValues));
            }
        }
    }

    /**
     * Sets the prompt value from its formula representation.
     *
     * @param value the string representation of a value to set.
     * @throws ReportException if a value that is unacceptable for the prompt was entered, or the syntax was wrong
     */
    public void setPromptValueAsFormula(String value) throws ReportException
    {
        context.getEngine().applyPromptValue(this, value);
    }

    /**
     * Gets prompt field value type without the multiple value and range flags.
     *
     * @return {@link #getValueType()} but without multi value or range flags
     */
    public final int getPromptType()
    {
        // Values of 128 and above carry the range (128) and multiple-values (256) flags, so the
        // remainder keeps only the base type; for example 6 + 128 + 256 = 390 gives 390 % 128 = 6.
        // The value -1 is passed through unchanged.
        return valueType == -1 ? valueType : valueType % 128;
    }

    /**
     * Sets the type of the values allowed for the prompt. The prompt type does not relate to the
     * {@link #setAllowMultipleValues(boolean) allow multiple values} and {@link #setDiscreteOrRangeType(int) single
     * value, range or both} option.
     *
     * @param promptType the field type
     */
    public final void setPromptType(int promptType)
    {
        // Setting the same type again returns early and keeps the range bounds. A real change
        // clears both bounds before it is validated.
        if (valueType == promptType)
        {
            return;
        }
        valueType = promptType;
        minRangeValue = null;
        maxRangeValue = null;
        // The check runs after the field has already been changed. An invalid type therefore stays
        // stored with its bounds cleared, even though the call throws.
        if ((valueType % 128) != 6 && (valueType % 128) != -1
            && (valueType % 128) != 7
            && (valueType % 128) != 8 && (valueType % 128) != 9
            && (valueType % 128) != 10 && (valueType % 128) != 15
            && (valueType % 128) != 11 && (valueType % 128) != 14)
        {
            throw new IllegalArgumentException("illegal prompt value type " + promptType //$NON-NLS-1$
                + "! Must be one of the Field value type constants!"); //$NON-NLS-1$
        }
        // Fields are notified only after validation passes.
        context.getFields().updateField(this, 2);
    }

    /**
     * Defines whether the range is used.
     *
     * @param newValue {@code true} if the range is used, {@code false} otherwise
     */
    public final void setUseRange(boolean newValue)
    {
        range = newValue;
    }

    /**
     * Gets if the range is used.
     *
     * @return <code>true</code> if the range is used, <code>false</code> otherwise
     */
    public final boolean getUseRange()
    {
        return range;
    }

    /**
     * Define if the prompt should be only a description.
     *
     * @param descOnly if {@code true} the given prompt field is defined as a description only field
     */
    public final void setDescriptionOnly(boolean descOnly)
    {
        this.descOnly = descOnly;
    }

    /**
     * Returns if this prompt should only be as a description and not as value prompt.
     *
     * @return <code>true</code> if a prompt field is only description,
     * <code>false</code> otherwise
     */
    public final boolean isDescriptionOnly()
    {
        return descOnly;
    }

    /**
     * Define if the prompt can be edited, or should only contain its a default value provider
     *
     * @param editable if {@code false} the user cannot set the prompt value directly.
     */
    public final void setEditable(boolean editable)
    {
        // Password prompts must stay editable, because they can never have default values to
        // choose from.
        if (!editable && isPasswordField())
        {
            throw new UnsupportedOperationException("password fields must be editable!");
        }
        this.editable = editable;
    }

    /**
     * Returns if the user can set the prompt value directly.
     *
     * @return {@code false} if the user should not be able to set the prompt value directly, {@code true} otherwise
     */
    public final boolean isEditable()
    {
        return editable;
    }

    public boolean isValueSet()
    {
        return valueSet;
    }

    /**
     * Checks whether this prompt should be used for a password and thus get a hidden string mask.
     *
     * @return {@code true} if this prompt is a password prompt, {@code false} otherwise
     */
    public final boolean isPasswordField()
    {
        return "password".equals(editMask); //$NON-NLS-1$
    }

    /**
     * Defines if this prompt field should be used for a password or not. If {@code true}, {@link #editMask} is set to
     * "password", so that the string will be displayed as a hidden string within the viewer prompt page. If false,
     * {@link #editMask} is reset.
     *
     * @param isPasswordField {@code true} for password fields
     */
    public final void setPasswordField(boolean isPasswordField)
    {
        // Turning on password mode first sets editMask, so the setters that follow already see a
        // password field. Default values, multiple values and any non-discrete type are cleared or
        // forced to the allowed values. Turning it off restores none of these.
        if (isPasswordField)
        {
            editMask = "password"; //$NON-NLS-1$
            setDefaultValues(null);
            setEditable(true);
            setAllowMultipleValues(false);
            setDiscreteOrRangeType(PromptField.DISCRETE_VALUE);
        }
        else
        {
            editMask = ""; //$NON-NLS-1$
        }
    }

    /**
     * Defines whether the field uses discrete or range value.
     *
     * @param newValue {@link #DISCRETE_VALUE} or {@link #RANGE_VALUE} or {@link #DISCRETE_AND_RANGE_VALUE}
     * @throws IllegalArgumentException if the given number is negative or greater than 2
     */
    public void setDiscreteOrRangeType(int newValue) throws IllegalArgumentException
    {
        if (newValue != PromptField.DISCRETE_VALUE && isPasswordField())
        {
            throw new UnsupportedOperationException(
                "A password field must have the discrete type DISCRETE_VALUE");
        }
        if ((newValue < 0) || (newValue > 2))
        {
            throw ErrorFactory.createOutOfRangeException(newValue, "DiscreteOrRangeType", ReportErrorCode.outOfRange2);
        }
        discreteOrRangeType = newValue;
    }

    /**
     * Gets if the field uses discrete or range value.
     *
     * @return <code>DISCRETE_VALUE</code>, <code>RANGE_VALUE</code> or <code>DISCRETE_AND_RANGE_VALUE</code>
     */
    public int getDiscreteOrRangeType()
    {
        return discreteOrRangeType;
    }

    /**
     * Defines if this field can contain multiple values.
     *
     * @param newValue <code>true</code> if multiple values are allowed,
     * <code>false</code> if only one value can be used
     * @throws UnsupportedOperationException if the "allow multiple values" property is set to "true" for a password
     * field
     */
    public void setAllowMultipleValues(boolean newValue)
    {
        if (isPasswordField() && newValue == true)
        {
            throw new UnsupportedOperationException(
                "Password Fields can not be set to allow multiple values.");
        }
        allowMultipleValues = newValue;
    }

    /**
     * Gets if the field can contain multiple values.
     *
     * @return <code>true</code> if multiple values are allowed,
     * <code>false</code> if only one value can be used
     */
    public boolean getAllowMultipleValues()
    {
        return allowMultipleValues;
    }

    /**
     * Retrieve the number of values that are contained in this prompt.
     *
     * @return 0 if nothing is stored, 1 if something is stored but not in an array, or array.length otherwise.
     */
    public int getValuesCount()
    {
        if (getValue() == null)
        {
            return 0;
        }
        else if (getValue() instanceof Object[])
        {
            return ((Object[])getValue()).length;
        }
        else
        {
            return 1;
        }
    }

    /**
     * Sets the smallest accepted value.
     *
     * @param min value to set as minimal value of the field.
     * @throws IllegalStateException if ranges are not used
     * @throws ReportException if the range value check fails
     */
    public void setMinRangeValue(Object min) throws ReportException
    {
        if (range)
        {
            if (min == null)
            {
                minRangeValue = null;
            }
            else
            {
                // A non-null bound goes through setMinMaxRangeValues together with the current
                // opposite bound, so order and type are checked. A null bound is cleared directly
                // with no check.
                setMinMaxRangeValues(min, maxRangeValue);
            }
        }
        else
        {
            throw new IllegalStateException("Range is disabled");
        }
    }

    /**
     * Sets the greatest accepted value.
     *
     * @param max value to set as maximal value of the field.
     * @throws IllegalStateException if ranges are not used
     * @throws ReportException if the range value check fails
     */
    public void setMaxRangeValue(Object max) throws ReportException
    {
        if (range)
        {
            if (max == null)
            {
                maxRangeValue = null;
            }
            else
            {
                setMinMaxRangeValues(minRangeValue, max);
            }
        }
        else
        {
            throw new IllegalStateException("Range is disabled");
        }
    }

    /**
     * Set minimal and maximal range values.
     *
     * @param min first argument in comparation
     * @param max second argument in comparation
     * @throws ReportException if one of arguments are not number or min > max
     */
    public void setMinMaxRangeValues(Object min, Object max) throws ReportException
    {
        if (range)
        {
            switch (getPromptType())
            {
                case 8: // boolean
                {
                    Object[] options = new Object[0];
                    throw ReportExceptionFactory.createReportException(
                        ReportErrorCode.rangeOnBoolean, options);
                }
                // String length limits must be whole numbers of zero or more. For example, 2.5 is
                // rejected as fractional. The case then falls through into the numeric check so
                // that min is not greater than max.
                case 11: // string, the range limits the length
                    if (min instanceof Number)
                    {
                        double minD = ((Number)min).doubleValue();
                        if (minD < 0)
                        {
                            Object[] options = new Object[] { min };
                            throw ReportExceptionFactory.createReportException(
                                ReportErrorCode.MinNegativeForString, options);
                        }
                        else if (minD - Math.floor(minD) > 0)
                        {
                            Object[] options = new Object[] { min };
                            throw ReportExceptionFactory.createReportException(
                                ReportErrorCode.StringLimitIsFractional, options);
                        }
                    }
                    if (max instanceof Number)
                    {
                        double maxD = ((Number)max).doubleValue();
                        if (maxD < 0)
                        {
                            Object[] options = new Object[] { max };
                            throw ReportExceptionFactory.createReportException(
                                ReportErrorCode.MaxNegativeForString, options);
                        }
                        else if (maxD - Math.floor(maxD) > 0)
                        {
                            Object[] options = new Object[] { max };
                            throw ReportExceptionFactory.createReportException(
                                ReportErrorCode.StringLimitIsFractional, options);
                        }
                    }
                    // the length limits are numbers as well
                case 7:
                case 6:
                    if (min instanceof Number && max instanceof Number)
                    {
                        if (((Number)min).doubleValue() > ((Number)max).doubleValue())
                        {
                            Object[] options = new Object[] { max, min };
                            throw ReportExceptionFactory.createReportException(
                                ReportErrorCode.MaxLessThanMin, options);
                        }
                    }
                    else if (!((min == null && max instanceof Number)
                        || (min instanceof Number && max == null) || (min == null && max == null)))
                    {
                        Object[] options = new Object[] {};
                        throw ReportExceptionFactory.createReportException(
                            ReportErrorCode.MinMaxNotNumber, options);
                    }
                    minRangeValue = min;
                    maxRangeValue = max;
                    break;
                case 9: // date
                    // A date range needs java.sql.Date, not a general java.util.Date. Time and
                    // timestamp ranges likewise need their java.sql types.
                    if (min instanceof java.sql.Date && max instanceof java.sql.Date)
                    {
                        if (((java.sql.Date)min).getTime() > ((java.sql.Date)max).getTime())
                        {
                            Object[] options = new Object[] { min, max };
                            throw ReportExceptionFactory.createReportException(
                                ReportErrorCode.MaxLessThanMin, options);
                        }
                    }
                    else if (!((min == null && max instanceof java.sql.Date)
                        || (min instanceof java.sql.Date && max == null) || (min == null && max == null)))
                    {
                        Object[] options = new Object[] {};
                        throw ReportExceptionFactory.createReportException(
                            ReportErrorCode.noDateInstance, options);
                    }
                    minRangeValue = min;
                    maxRangeValue = max;
                    break;
                case 10: // time
                    if (min instanceof Time && max instanceof Time)
                    {
                        if (((Time)min).getTime() > ((Time)max).getTime())
                        {
                            Object[] options = new Object[] { min, max };
                            throw ReportExceptionFactory.createReportException(
                                ReportErrorCode.MaxLessThanMin, options);
                        }
                    }
                    else if (!((min == null && max instanceof Time)
                        || (min instanceof Time && max == null) || (min == null && max == null)))
                    {
                        Object[] options = new Object[] {};
                        throw ReportExceptionFactory.createReportException(
                            ReportErrorCode.noTimeInstance, options);
                    }
                    minRangeValue = min;
                    maxRangeValue = max;
                    break;
                case 15: // timestamp
                    if (min instanceof Timestamp && max instanceof Timestamp)
                    {
                        if (((Timestamp)min).getTime() > ((Timestamp)max).getTime())
                        {
                            Object[] options = new Object[] { min, max };
                            throw ReportExceptionFactory.createReportException(
                                ReportErrorCode.MaxLessThanMin, options);
                        }
                    }
                    else if (!((min == null && max instanceof Timestamp)
                        || (min instanceof Timestamp && max == null) || (min == null && max == null)))
                    {
                        Object[] options = new Object[] {};
                        throw ReportExceptionFactory.createReportException(
                            ReportErrorCode.noTimeStampInstance, options);
                    }
                    minRangeValue = min;
                    maxRangeValue = max;
                    break;
                default:
                {
                    Object[] options = new Object[] { name };
                    throw ReportExceptionFactory.createReportException(
                        ReportErrorCode.wrongPromptType, options);
                }
            }
        }
        else
        {
            Object[] options = new Object[] {};
            throw ReportExceptionFactory.createReportException(ReportErrorCode.disabledRange,
                options);
        }
    }

    /**
     * Gets the smallest value allowed in entered range.
     *
     * @throws ReportException for other types of fields
     * @return the smallest range value.
     */
    public Object getMinRangeValue() throws ReportException
    {
        if (range)
        {
            switch (getPromptType())
            {
                case 8: // boolean
                {
                    Object[] options = new Object[] {};
                    throw ReportExceptionFactory.createReportException(
                        ReportErrorCode.rangeOnBoolean, options);
                }
                case 7:
                case 6:
                    return minRangeValue;
                case 9:
                    return minRangeValue;
                case 10:
                    return minRangeValue;
                case 15:
                    return minRangeValue;
                case 11:
                    return minRangeValue;
                default:
                {
                    Object[] options = new Object[] { name };
                    throw ReportExceptionFactory.createReportException(
                        ReportErrorCode.wrongPromptType, options);
                }
            }
        }
        else
        {
            Object[] options = new Object[] {};
            throw ReportExceptionFactory.createReportException(ReportErrorCode.disabledRange,
                options);
        }
    }

    /**
     * Gets the greatest value allowed in entered range.
     *
     * @throws ReportException when the prompt type is boolean
     * @return the biggest range value.
     */
    public Object getMaxRangeValue() throws ReportException
    {
        if (range)
        {
            switch (getPromptType())
            {
                case 8: // boolean
                {
                    Object[] options = new Object[] {};
                    throw ReportExceptionFactory.createReportException(
                        ReportErrorCode.rangeOnBoolean, options);
                }
                case 7:
                case 6:
                    return maxRangeValue;
                case 9:
                    return maxRangeValue;
                case 10:
                    return maxRangeValue;
                case 15:
                    return maxRangeValue;
                case 11:
                    return maxRangeValue;
                default:
                {
                    Object[] options = new Object[] { name };
                    throw ReportExceptionFactory.createReportException(
                        ReportErrorCode.wrongPromptType, options);
                }
            }
        }
        else
        {
            Object[] options = new Object[] {};
            throw ReportExceptionFactory.createReportException(ReportErrorCode.disabledRange,
                options);
        }
    }

    /**
     * Sets descriptions for default prompt values. All prompt values need to be set, using {@link #setDefaultValues}
     * before.
     *
     * @param descriptions the descriptions to use
     * @throws NullPointerException when the array is <code>null</code>
     * @throws IllegalArgumentException when the array length does not match the number of default values
     */
    public void setPromptValueDescriptions(String[] descriptions)
    {
        // The descriptions must match the static default values one to one, by count and by index.
        if (descriptions == null)
        {
            throw new NullPointerException("description array is null");
        }

        int valueCount = getDefaultValueCount();
        if (valueCount != descriptions.length)
        {
            throw new IllegalArgumentException("description array's length("
                + descriptions.length + ") does not match default value count (" + valueCount + ")");
        }

        for (int i = 0; i < descriptions.length; i++)
        {
            String curDescr = descriptions[i];
            getDefaultValue(i).setDescription(curDescr);
        }

    }

    /**
     * Gets descriptions for default prompt values
     *
     * @return list of descriptions to use.
     */
    public String[] getPromptValueDescriptions()
    {
        // Descriptions come from the provider when one is set, otherwise from the static list.
        if (valueProvider != null)
        {
            final DefaultValue[] defaultValues = valueProvider.getDefaultValues();
            final String[] result = new String[defaultValues.length];
            for (int i = 0; i < defaultValues.length; i++)
            {
                result[i] = defaultValues[i].getDescription();
            }
            return result;
        }
        else
        {
            if (defaultValueList == null)
            {
                return new String[0];
            }
            else
            {
                String[] res = new String[getDefaultValueCount()];
                for (int i = 0; i < getDefaultValueCount(); i++)
                {
                    res[i] = getDefaultValue(i).getDescription();
                }
                return res;
            }
        }
    }

    /**
     * Creates an array of prompt fields with the given size.
     *
     * @param size the array length
     * @return the new array
     */
    @Override
    Field[] createArray(int size)
    {
        return new PromptField[size];
    }

    /**
     * Writes the prompt specific properties.
     *
     * @hidden
     */
    @Override
    protected void writeProperties(PrintWriter out, int indent)
    {
        String ind = BaseUtils.getIndent(indent);
        StringBuilder sb = new StringBuilder();

        AttributeWriter.writeProperty(sb, indent, PromptAttribute.AllowMultipleValues.name(),
            AttributeWriter.formatBoolean(allowMultipleValues));
        AttributeWriter.writeProperty(sb, indent, PromptAttribute.DiscreteOrRange.name(),
            AttributeWriter.formatInt(discreteOrRangeType));
        AttributeWriter.writeProperty(sb, indent, PromptAttribute.AllowEditing.name(),
            AttributeWriter.formatBoolean(editable));
        AttributeWriter.writeProperty(sb, indent, PromptAttribute.DescriptionOnly.name(),
            AttributeWriter.formatBoolean(descOnly));
        AttributeWriter.writeProperty(sb, indent, PromptAttribute.EditMask.name(), editMask);

        // Bounds are written only while the range is enabled. Numbers and string lengths go out
        // through formatDouble, and dates, times and timestamps through toString, which parseValue
        // reads back with the matching valueOf. Null bounds are left out.
        if (range)
        {
            // numbers and string length limits are written as double, dates etc. as string
            int promptType = getPromptType();

            //minRange
            {
                String val = ""; //$NON-NLS-1$

                if ((promptType == 6 || promptType == 7 || promptType == 11) && minRangeValue != null)
                {
                    val = AttributeWriter.formatDouble(((Number)minRangeValue).doubleValue());
                }
                else if (promptType == 9 && minRangeValue != null)
                {
                    val = minRangeValue.toString();
                }
                else if (promptType == 10 && minRangeValue != null)
                {
                    val = minRangeValue.toString();
                }
                else if (promptType == 15 && minRangeValue != null)
                {
                    val = minRangeValue.toString();
                }

                // An empty result means no bound, or a type without range support, so no MinRange
                // element is written.
                if (val.length() != 0)
                {
                    AttributeWriter.writeProperty(sb, indent, PromptAttribute.MinRange.name(), val);
                }
            }

            //maxRange
            {
                String val = ""; //$NON-NLS-1$

                if ((promptType == 6 || promptType == 7 || promptType == 11) && maxRangeValue != null)
                {
                    val = AttributeWriter.formatDouble(((Number)maxRangeValue).doubleValue());
                }
                else if (promptType == 9 && maxRangeValue != null)
                {
                    val = maxRangeValue.toString();
                }
                else if (promptType == 10 && maxRangeValue != null)
                {
                    val = maxRangeValue.toString();
                }
                else if (promptType == 15 && maxRangeValue != null)
                {
                    val = maxRangeValue.toString();
                }

                if (val.length() != 0)
                {
                    AttributeWriter.writeProperty(sb, indent, PromptAttribute.MaxRange.name(), val);
                }
            }
        }

        AttributeWriter.writeProperty(sb, indent, PromptAttribute.PromptText.name(), promptText);

        //useRange
        AttributeWriter.writeProperty(sb, indent, PromptAttribute.UseRange.name(), AttributeWriter.formatBoolean(range));

        //linkId
        if (linkId != null)
        {
            AttributeWriter.writeProperty(sb, indent, PromptAttribute.Id.name(), AttributeWriter.formatInt(linkId.intValue()));
        }

        //stored procedure parameter
        AttributeWriter.writeProperty(sb, indent, PromptAttribute.SprocParameterName.name(), sprocParameterName);

        //table source (if tableSource != null)
        if (tableSource != null)
        {
            AttributeWriter.writeProperty(sb, indent, PromptAttribute.TablesourceName.name(), tableSource.getAlias());
        }

        // A value provider takes priority over static default values; only one of the two is ever
        // saved.
        if (valueProvider != null)
        {
            sb.append(ind).append("<").append("DefaultValueProvider"); //$NON-NLS-1$ //$NON-NLS-2$
            if (valueProvider instanceof QueryValueProvider)
            {
                QueryValueProvider provider = (QueryValueProvider)valueProvider;
                AttributeWriter.writeAttribute(sb, "type", "sql"); //$NON-NLS-1$ //$NON-NLS-2$
                sb.append(">\n"); //$NON-NLS-1$
                sb.append(ind);
                //query
                AttributeWriter.writeProperty(sb, indent, PromptAttribute.Query.name(),
                    provider.getQuery().replaceAll("\r\n", "\n")); //$NON-NLS-1$ //$NON-NLS-2$
                //reference name (if set)
                String rField = provider.getFieldRefName();
                if (rField != null)
                {
                    sb.append(ind);
                    AttributeWriter.writeProperty(sb, indent, PromptAttribute.ReferenceName.name(), rField);
                }
                //datasource name (if set)
                String dataSourceName = provider.getDatasource().getDataSourceConfigurationName();
                if (dataSourceName != null)
                {
                    sb.append(ind);
                    AttributeWriter.writeProperty(sb, indent, PromptAttribute.DataSourceName.name(), dataSourceName);
                }
                //cascading parent
                PromptField parent = provider.getParent();
                if (parent != null)
                {
                    AttributeWriter.writeFieldReference(sb, indent, parent, "cascading parent"); //$NON-NLS-1$
                }
            }
            else if (valueProvider instanceof CascadingValueProvider)
            {
                AttributeWriter.writeAttribute(sb, "type", "cascading"); //$NON-NLS-1$ //$NON-NLS-2$
                sb.append(">\n"); //$NON-NLS-1$
                CascadingValueProvider provider = (CascadingValueProvider)valueProvider;
                sb.append(ind);
                //sort type
                AttributeWriter.writeProperty(sb, indent, PromptAttribute.SortType.name(),
                    AttributeWriter.formatInt(provider.getSortType()));
                sb.append(ind);
                //value field
                AttributeWriter.writeFieldReference(sb, indent, provider.getValues(), "dynamic value field"); //$NON-NLS-1$
                //description value field
                if (provider.getDescriptions() != null)
                {
                    sb.append(ind);
                    AttributeWriter.writeFieldReference(sb, indent, provider.getDescriptions(),
                        "dynamic description field"); //$NON-NLS-1$
                }
                sb.append(ind);
                //cascading parent
                AttributeWriter.writeFieldReference(sb, indent, provider.getParent(), "cascading parent"); //$NON-NLS-1$
            }
            else if (valueProvider instanceof FieldValueProvider)
            {
                AttributeWriter.writeAttribute(sb, "type", "field"); //$NON-NLS-1$ //$NON-NLS-2$
                sb.append(">\n"); //$NON-NLS-1$
                FieldValueProvider provider = (FieldValueProvider)valueProvider;
                sb.append(ind);
                //sort type
                AttributeWriter.writeProperty(sb, indent, PromptAttribute.SortType.name(),
                    AttributeWriter.formatInt(provider.getSortType()));
                sb.append(ind);
                //value field
                AttributeWriter.writeFieldReference(sb, indent, provider.getValues(), "dynamic value field"); //$NON-NLS-1$
                //description value field
                if (provider.getDescriptions() != null)
                {
                    sb.append(ind);
                    AttributeWriter.writeFieldReference(sb, indent, provider.getDescriptions(),
                        "dynamic description field"); //$NON-NLS-1$
                }
            }
            else
            {
                sb.append(">\n"); //$NON-NLS-1$
                if (BaseUtils.isDebug())
                {
                    BaseUtils.debug("could not save dynamic value provider"); //$NON-NLS-1$
                }
            }
            sb.append(ind).append("<").append('/').append("DefaultValueProvider").append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        else if (defaultValueList != null)
        {
            int valueCount = getDefaultValueCount();

            sb.append(ind).append("<").append("DefaultPromptValues").append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            String[] prompts = getPromptValueDescriptions();

            for (int i = 0; i < valueCount; i++)
            {
                sb.append(ind).append(ind).append("<").append("DefaultValue"); //$NON-NLS-1$ //$NON-NLS-2$
                // write description only if it was set
                if (prompts != null && prompts.length > i && prompts[i] != null
                    && !prompts[i].equals("")) //$NON-NLS-1$
                {
                    sb.append(AttributeWriter.attribute("description", prompts[i])); //$NON-NLS-1$
                }
                DefaultValue curr = getDefaultValue(i);
                if (curr instanceof FormulaDefaultValue)
                {
                    sb.append(">\n"); //$NON-NLS-1$
                    sb.append(ind).append(ind).append(ind).append(
                        AttributeWriter.escapeText(((FormulaDefaultValue)curr).getFormulaText())).append(
                            '\n');
                    sb.append(ind).append(ind).append(ind);
                    // The formula syntax is saved as 1002 or 1001, depending on isFormulaSyntax.
                    AttributeWriter.writeProperty(sb, 0, FormulaField.Attribute.BasicSyntax.name(),
                        AttributeWriter.formatInt(((FormulaDefaultValue)curr).isFormulaSyntax()
                            ? 1002 : 1001));
                    sb.append(ind).append(ind).append("<").append('/').append("DefaultValue").append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                else
                {
                    sb.append(AttributeWriter.attribute("value", //$NON-NLS-1$
                        ValueFormatter.formatValue(curr.getValue(), getPromptType())));
                    sb.append("/>\n"); //$NON-NLS-1$
                }
            }
            sb.append(ind).append("<").append('/').append("DefaultPromptValues").append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        if (sb.length() > 0)
        {
            out.print(sb);
        }
    }

    /**
     * The names of the elements that are used to save and parse the prompt properties.
     */
    private enum PromptAttribute
    {
        DefaultValue, Name, AllowMultipleValues, DiscreteOrRange, DescriptionOnly, EditMask, PromptText, UseRange, MinRange, MaxRange, AllowEditing,
        SortType,
        Id,
        TablesourceName, SprocParameterName,
        DefaultPromptValues, DefaultValueProvider, Query, ReferenceName, DataSourceName, Reference,
        BasicSyntax, ShortName
    }

    enum ParserKey
    {
        CurrentEngine, CurrentDefaultValueProvider
    }

    /**
     * Stores the character data as formula text of a default value, if a formula default value is read.
     *
     * @hidden
     */
    @Override
    public void parseText(String text, Map<String, Object> parserMap)
    {
        Object state = parserMap.get("defaultvaluetype"); //$NON-NLS-1$
        if ("formula".equals(state)) //$NON-NLS-1$
        {
            parserMap.put("defaultvalueformulatext", text); //$NON-NLS-1$
        }
        else
        {
            super.parseText(text, parserMap);
        }
    }

    /**
     * Interprets the event of an opening tag.
     *
     * @param objectGroup the group of the parent element
     * @param name tag name, e.g. "datasource"
     * @param attributes contained inside tag
     * @param parserMap the map with the parser state
     * @return a child parser for the child elements
     * @throws FatalParserException
     * @hidden
     */
    @Override
    public NodeParser parseElement(ReportElementType objectGroup, String name, Attributes attributes,
                                   Map<String, Object> parserMap)
        throws FatalParserException
    {
        try
        {

            // valueOf throws IllegalArgumentException for an unknown element name. The catch below
            // turns that into a logged stack trace, and the element is ignored.
            PromptAttribute attribute = PromptAttribute.valueOf(name);
            switch (attribute)
            {
                case DefaultValue:
                    if (objectGroup == ReportElementType.DefaultPromptValues)
                    {
                        final String formulaText = attributes.getValue("value"); //$NON-NLS-1$
                        final String valueDescription = attributes.getValue("description"); //$NON-NLS-1$
                        // A value attribute means a direct default value. Without it, the formula
                        // text comes later as character data and is collected in the parser map
                        // until parseEndElement.
                        if (formulaText != null)
                        {
                            // direct value!
                            addDefaultValueChecked(DefaultValue.createDefaultValueFromFormula(
                                formulaText, valueDescription, context.getEngine()));
                        }
                        else
                        {
                            // potential formula: remember description, and look
                            // for character data with the formula text!
                            parserMap.put("defaultvaluetype", "formula"); //$NON-NLS-1$ //$NON-NLS-2$
                            parserMap.put("defaultvaluedescription", valueDescription); //$NON-NLS-1$
                            // continued in parseEndElement()
                        }
                    }
                    break;
                case BasicSyntax:
                    parserMap.put("defaultvalueformulasyntax", Integer.valueOf(attributes.getValue("value"))); //$NON-NLS-1$ //$NON-NLS-2$
                    break;
                case Name:
                    setName(attributes.getValue("value")); //$NON-NLS-1$
                    break;
                case PromptText:
                    setPromptText(attributes.getValue("value")); //$NON-NLS-1$
                    break;
                case AllowMultipleValues:
                    setAllowMultipleValues(Boolean.valueOf(attributes.getValue("value"))); //$NON-NLS-1$
                    break;
                case DiscreteOrRange:
                    setDiscreteOrRangeType(Integer.valueOf(attributes.getValue("value"))); //$NON-NLS-1$
                    break;
                case DescriptionOnly:
                    setDescriptionOnly(Boolean.valueOf(attributes.getValue("value"))); //$NON-NLS-1$
                    break;
                case UseRange:
                    setUseRange(Boolean.valueOf(attributes.getValue("value"))); //$NON-NLS-1$
                    break;
                case EditMask:
                    // The edit mask is assigned directly, bypassing setPasswordField, so the side
                    // effects that setter applies are not applied here.
                    editMask = attributes.getValue("value"); //$NON-NLS-1$
                    break;
                case AllowEditing:
                    setEditable(Boolean.valueOf(attributes.getValue("value"))); //$NON-NLS-1$
                    break;
                case Id:
                    linkId = Integer.valueOf(attributes.getValue("value")); //$NON-NLS-1$
                    break;
                case TablesourceName:
                    try
                    {
                        tableSource = context.getDatabaseTables().getTablesource(attributes.getValue("value")); //$NON-NLS-1$
                    }
                    catch (ReportException e)
                    {
                        // a table source that is not found is only logged
                        BaseUtils.error(e);
                    }
                    break;
                case SprocParameterName:
                    sprocParameterName = attributes.getValue("value"); //$NON-NLS-1$
                    // an empty parameter name falls back to the name of the prompt
                    if (sprocParameterName.trim().length() == 0)
                    {
                        sprocParameterName = this.name;
                    }
                    break;
                // Bounds are parsed according to the current prompt type, so the type has to be
                // known before MinRange and MaxRange are read. For any other type, the bound
                // becomes null.
                case MinRange:
                    minRangeValue = parseValue(attributes.getValue("value")); //$NON-NLS-1$
                    break;
                case MaxRange:
                    maxRangeValue = parseValue(attributes.getValue("value")); //$NON-NLS-1$
                    break;
                case DefaultValueProvider:
                    final String type = attributes.getValue("type"); //$NON-NLS-1$
                    parserMap.put(ParserKey.CurrentEngine.name(), context.getEngine());
                    SQLValueProvider provider = null;
                    // An unknown provider type leaves the provider null, and a null child parser
                    // is returned.
                    if ("sql".equals(type)) //$NON-NLS-1$
                    {
                        provider = new QueryValueProvider();
                    }
                    else if ("cascading".equals(type)) //$NON-NLS-1$
                    {
                        provider = new CascadingValueProvider();
                    }
                    else if ("field".equals(type)) //$NON-NLS-1$
                    {
                        provider = new FieldValueProvider();
                    }
                    parserMap.put(ParserKey.CurrentDefaultValueProvider.name(), provider);
                    return provider;
                default:
                    break;
            }
            return null;
        }
        catch (ReportException e)
        {
            BaseUtils.printStackTrace(e);
        }
        catch (IllegalArgumentException e)
        {
            BaseUtils.printStackTrace(e);
        }
        return null;
    }

    /**
     * Interprets the event of a closing tag.
     *
     * @param objectGroup the group of the parent element
     * @param name tag name, e.g. "datasource"
     * @param parserMap the map with the parser state
     * @throws FatalParserException
     * @hidden
     */
    @Override
    public void parseEndElement(ReportElementType objectGroup, String name, Map<String, Object> parserMap)
        throws FatalParserException
    {
        if (ReportElementType.DefaultValue.name().equals(name))
        {
            final String formulaText = (String)parserMap.get("defaultvalueformulatext"); //$NON-NLS-1$
            final Integer basicSyntax = (Integer)parserMap.get("defaultvalueformulasyntax"); //$NON-NLS-1$
            final String valueDescription = (String)parserMap.get("defaultvaluedescription"); //$NON-NLS-1$
            // A formula default value is created only when the text, the syntax and the "formula"
            // marker are all present. The four parser keys are removed afterward, so they do not
            // leak into the next DefaultValue.
            if (formulaText != null && basicSyntax != null
                && "formula".equals(parserMap.get("defaultvaluetype"))) //$NON-NLS-1$ //$NON-NLS-2$
            {
                try
                {
                    FormulaField fld = context.getEngine().getFields().addFormulaField(
                        "defaultvalueformula", formulaText, 3); //$NON-NLS-1$
                    fld.setSyntax(basicSyntax.intValue());
                    addDefaultValueChecked(DefaultValue.createFormulaFieldDefaultValueFromFormula(
                        fld, valueDescription, getValueType(), context.getEngine()));
                }
                catch (ReportException e)
                {
                    BaseUtils.printStackTrace(e);
                }
            }
            parserMap.remove("defaultvalueformulatext"); //$NON-NLS-1$
            parserMap.remove("defaultvaluedescription"); //$NON-NLS-1$
            parserMap.remove("defaultvalueformulasyntax"); //$NON-NLS-1$
            parserMap.remove("defaultvaluetype"); //$NON-NLS-1$
            super.parseEndElement(objectGroup, name, parserMap);
            return;
        }
        final DynamicValueProvider provider =
            (DynamicValueProvider)parserMap.get(ParserKey.CurrentDefaultValueProvider.name());
        if (provider != null)
        {
            try
            {
                if (provider instanceof CascadingValueProvider)
                {
                    CascadingValueProvider cascading = (CascadingValueProvider)provider;
                    // An incomplete provider is only logged and returned early. That skips
                    // applyDefaultsIfNeeded and the super call for this element, while finally
                    // still removes the parser key.
                    if (cascading.getParent() == null
                        || cascading.getParent().getDefaultValueProvider() == null
                        || cascading.getValues() == null)
                    {
                        BaseUtils.warning("could not read cascading prompt: parent - " //$NON-NLS-1$
                            + cascading.getParent() + "; values - " + cascading.getValues()); //$NON-NLS-1$
                        return;
                    }
                }
                else if (provider instanceof FieldValueProvider)
                {
                    FieldValueProvider dynamic = (FieldValueProvider)provider;
                    if (dynamic.getValues() == null)
                    {
                        BaseUtils.warning("could not read dynamic prompt: values - " //$NON-NLS-1$
                            + dynamic.getValues());
                        return;
                    }
                }
                else if (provider instanceof QueryValueProvider)
                {
                    QueryValueProvider query = (QueryValueProvider)provider;
                    if (query.getQuery() == null || query.getDatasource() == null)
                    {
                        BaseUtils.warning("could not read dynamic query-based prompt: sql - " //$NON-NLS-1$
                            + query.getQuery() + "; datasource - " + query.getDatasource()); //$NON-NLS-1$
                        return;
                    }
                }
                setDefaultValueProvider(provider);
            }
            finally
            {
                parserMap.remove(ParserKey.CurrentDefaultValueProvider.name());
            }
        }
        applyDefaultsIfNeeded();
        super.parseEndElement(objectGroup, name, parserMap);
    }

    private Object parseValue(String v)
    {
        Object value = null;
        switch (getPromptType())
        {
            case 6:
            case 7:
            case 11:
                // Number types and string lengths are all stored as Double. Date, time and
                // timestamp text must follow the java.sql valueOf formats, for example
                // "2001-02-03", "10:20:30" or "2001-02-03 10:20:30.0".
                value = new Double(v);
                break;
            case 9:
                value = java.sql.Date.valueOf(v);
                break;
            case 10:
                value = Time.valueOf(v);
                break;
            case 15:
                value = Timestamp.valueOf(v);
                break;
            default:
                break;
        }

        return value;
    }

    /**
     * Returns the value which the user chose in the input prompt.<br>
     * Might be a String, a Number, a Date/Time?, a boolean or an array of those objects. The latter can contain
     * otherwise not allowed values because of legacy code but these values should not be used.
     *
     * @return Object This can be of one type, one array with one of these types or an array with objects. If the prompt
     * represents a range, this object is a {@link FormulaRange} and has to be handled seperately.
     */
    @Override
    public Object getValue()
    {
        return value;
    }

    /**
     * returns true if this prompt is used a parameter of a stored procedure
     *
     * @return true if the prompt is used as a stored procedure parameter
     */
    public boolean isParameterOfStoredProcedure()
    {
        return sprocParameterName != null && tableSource != null;
    }

    /**
     * returns the table source that is used for a stored procedure parameter (if any)
     *
     * @return Tablesource or null if this prompt is no stored procedure parameter
     */
    public TableSource[] getTableSources()
    {
        if (tableSource == null)
        {
            return null;
        }
        else
        {
            return new TableSource[] { tableSource };
        }
    }

    /**
     * returns the stored procedure parameter name that is used for a stored procedure parameter (if any)
     *
     * @return String or null if this prompt is no stored procedure parameter
     */
    public String[] getStoredProceduresParameterNames()
    {
        if (sprocParameterName == null)
        {
            return null;
        }
        else
        {
            return new String[] { sprocParameterName };
        }
    }

    /**
     * Returns <code>true</code> if this prompt is used for a subreport link and should be ignored.
     *
     * @return <code>true</code>, if the prompt is used for a subreport link
     */
    public boolean isSubreportLink()
    {
        return subreportLinkCount > 0;
    }

    /**
     * Check the prompt field reference state by all database field which are not parameter of a stored procedure.
     *
     * @return <code>true</code>, if the field is used by other elements (formula, views ...)
     */
    @Override
    public boolean isUsed()
    {
        // A table source, or a non-blank stored procedure parameter name, counts as a use by
        // itself.
        if (tableSource != null
            || (sprocParameterName != null && sprocParameterName.trim().length() > 0))
        {
            return true;
        }
        if (super.isUsed())
        {
            return true;
        }
        ReferencingObject[] holders = getReferenceHolders();
        for (int i = 0; i < holders.length; i++)
        {
            // Another prompt that references this one makes it count as used only if that prompt
            // is used itself, checked recursively.
            if (holders[i] instanceof PromptField)
            {
                if (((PromptField)holders[i]).isUsed())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check the prompt field reference state by the given {@link TableSource}. Do not check the state by other
     * database fields.
     *
     * @param ts The table source which can be linked to this prompt field.
     * @return <code>true</code>, if the field is used for the given table source
     */
    boolean isUsedByTableSource(TableSource ts)
    {
        // If the base class already reports a use, this returns false, so only a use by the table
        // source alone gives true.
        if (super.isUsed())
        {
            return false;
        }
        return tableSource == ts;
    }

    /**
     * Retrieves the default value at the index provided.
     *
     * @param index Integer index value of the default value to retrieve.
     * @return DefaultValue the default value at the provided index value.
     * @see DefaultValue
     * @see #getDefaultValues()
     */
    public DefaultValue getDefaultValue(int index)
    {
        if (defaultValueList == null)
        {
            throw new IndexOutOfBoundsException("trying to retrieve a default value when there are none!"); //$NON-NLS-1$
        }
        return defaultValueList.get(index);
    }

    /**
     * Defines the default value provider for the prompt.<br>
     * Setting a provider removes the static default values.
     *
     * @param vp either a CascadingValueProvider or a SQLValueProvider, or {@code null} to fall back to static default
     * values
     * @see #setDefaultValues(DefaultValue[])
     * @see FieldValueProvider
     * @see CascadingValueProvider
     */
    public void setDefaultValueProvider(DynamicValueProvider vp)
    {
        if (vp instanceof CascadingValueProvider)
        {
            if (isCircularDependency((CascadingValueProvider)vp))
            {
                throw new IllegalArgumentException(
                    "Circular dependency: this prompt is already an ancestor of the prompt being set as parent!"); //$NON-NLS-1$
            }
        }

        // The references are rebuilt for the new provider. A non-null provider drops the static
        // default values without disposing their formulas, while null keeps them.
        valueProvider = vp;
        resetReferences();
        setReferences();
        if (vp != null)
        {
            defaultValueList = null;
        }
    }

    /**
     * Check, if the prompt is already a parent in the given prompt tree.
     *
     * @param newChild cascading prompt config, where the parent is checked
     * @return true, if the new parent is already a child of the prompt.
     */
    private boolean isCircularDependency(CascadingValueProvider newChild)
    {
        // If the provider has no parent, the first step calls a method on null.
        PromptField startPrompt = newChild.getParent();
        ArrayList<PromptField> l = new ArrayList<PromptField>();
        PromptField check = startPrompt;
        // This walks the cascading parent chain upward. The visited list stops the walk if the
        // chain already loops among other prompts, and that loop is also reported as circular.
        // Reaching this prompt means the new parent is already a descendant.
        while (l.contains(check) == false)
        {
            l.add(check);
            if (check == this)
            {
                return true;
            }
            DynamicValueProvider defaultValueProvider = check.getDefaultValueProvider();
            if (!(defaultValueProvider instanceof CascadingValueProvider))
            {
                return false;
            }
            check = ((CascadingValueProvider)defaultValueProvider).getParent();
        }
        return true;
    }

    /**
     * Return the default value provider for the current field or {@code null} for static default values.
     *
     * @return the {@link DynamicValueProvider} instance.
     */
    public DynamicValueProvider getDefaultValueProvider()
    {
        return valueProvider;
    }

    /**
     * Returns a list of the current default values.<br>
     * An array is chosen to make sure they are not changed (call by reference!). If you want to implement a truly
     * dynamic provider, please use {@link #setDefaultValueProvider(DynamicValueProvider)} with a special
     * implementation.
     *
     * @return DefaultValue[] array of default values.
     * @see #setDefaultValues(DefaultValue[])
     * @see DefaultValue
     * @see #getDefaultPromptValuesAsString()
     */
    public DefaultValue[] getDefaultValues()
    {
        if (valueProvider != null)
        {
            final DefaultValue[] defaultValues = valueProvider.getDefaultValues();
            for (DefaultValue val : defaultValues)
            {
                // If even one dynamic value has the wrong type, the whole list is discarded and an
                // empty array is returned.
                if (!ValueFormatter.isCompatible(val.getValue(), valueType))
                {
                    BaseUtils.error("Dynamic default values were not the correct type: " + val.getValue().getClass().getCanonicalName() //$NON-NLS-1$
                        + " for value type " + getValueTypeName()); //$NON-NLS-1$
                    return new DefaultValue[] {};
                }
            }

            // 1000 values from a query: the user must also be able to enter other values
            if (valueProvider instanceof SQLValueProvider && defaultValues.length == 1000)
            {
                setEditable(true);
            }
            return defaultValues;
        }
        else
        {
            if (defaultValueList == null)
            {
                return null;
            }
            return defaultValueList.toArray(new DefaultValue[0]);
        }
    }

    /**
     * Sets the default value list.<br>
     * An array is chosen to make sure, that changes are not recognised to the instance that called this method
     * (referencing). Removes all previously set values, while setting the value provider to <code>null</code>.
     *
     * @param newValues array of default values.
     * @throws IllegalArgumentException when there are default values that are out of the allowed range.
     */
    public void setDefaultValues(DefaultValue[] newValues)
    {
        // Formula fields of the old default values are disposed before they are replaced, even if
        // the new array is rejected further down.
        if (defaultValueList != null)
        {
            for (int i = 0; i < defaultValueList.size(); i++)
            {
                Object o = defaultValueList.get(i);
                if (o instanceof FormulaDefaultValue)
                {
                    FormulaField.disposeFormula(((FormulaDefaultValue)o).getFormulaField());
                }
            }
        }
        // A null array, an empty array, or a null first entry clears both the static list and the
        // provider.
        if (newValues == null || newValues.length == 0 || newValues[0] == null)
        {
            defaultValueList = null;
            valueProvider = null;
            return;
        }
        if (isPasswordField())
        {
            throw new UnsupportedOperationException(
                "A password field can not have default values");
        }
        // Formula default values skip the range check, because their value is not fixed here.
        for (int i = 0; i < newValues.length; i++)
        {
            // Every value is checked before anything is changed. One failing value therefore
            // leaves the previous defaults in place.
            if (!(newValues[i] instanceof FormulaDefaultValue))
            {
                try
                {
                    checkRange(newValues[i].getValue());
                }
                catch (ReportException e)
                {
                    throw new IllegalArgumentException("The default value '" + newValues[i].getValue() //$NON-NLS-1$
                        + "' is not in the allowed value range."); //$NON-NLS-1$
                }
            }
        }
        defaultValueList = new ArrayList<DefaultValue>();
        valueProvider = null;
        for (int i = 0; i < newValues.length; i++)
        {
            defaultValueList.add(newValues[i]);
        }
        applyDefaultsIfNeeded();
        resetReferences();
        setReferences();
    }

    /**
     * Returns the default values as a string.
     *
     * @return a string representation of the default values, or an empty string if no default values exist
     */
    public String getDefaultPromptValuesAsString()
    {
        String result = ""; //$NON-NLS-1$
        DefaultValue[] promptValues = getDefaultValues();
        if (promptValues == null)
        {
            return result;
        }

        result = ValueFormatter.formatValue(promptValues, valueType);

        return result;
    }

    /**
     * Add a default value to the list. If a {@link DynamicValueProvider} was set, it is removed.
     *
     * @param newValue the new value to add.
     * @see #setDefaultValues(DefaultValue[])
     * @see #getDefaultValues()
     * @see DefaultValue
     */
    public void addDefaultValue(DefaultValue newValue)
    {
        addDefaultValueChecked(newValue);
        applyDefaultsIfNeeded();
    }

    /**
     * Apply the default values as value of the prompt, if the report is running or the setting is enabled.
     */
    private void applyDefaultsIfNeeded()
    {
        // Default values become the prompt value once the report has run at least once, or when
        // the global setting is on. A failure is rethrown unchecked.
        if ((context != null && context.executionCount > 0) || ((Boolean)ReportSettings.APPLY_DEFAULT_VALUES.get()).booleanValue())
        {
            try
            {
                applyDefaultValues();
            }
            catch (ReportException e)
            {
                BaseUtils.printStackTrace(e);
                throw new IllegalArgumentException(
                    "could not set default value as prompt's value:" + e.getMessage()); //$NON-NLS-1$
            }
        }
    }

    private void addDefaultValueChecked(DefaultValue newValue)
    {
        if (isPasswordField())
        {
            throw new UnsupportedOperationException(
                "Password prompts can not have default values.");
        }
        try
        {
            checkRange(newValue.getValue());
        }
        catch (ReportException e)
        {
            // A range failure here is only turned into IllegalArgumentException if the min and max
            // can be read. That exception also escapes this try, because only ReportException is
            // caught. If the bounds cannot be read, the error is only printed and the value is
            // still added.
            try
            {
                throw new IllegalArgumentException(
                    "default value (" + newValue.getValue() + ") was not in the allowed range (" //$NON-NLS-1$ //$NON-NLS-2$
                        + getMinRangeValue() + " to " + getMaxRangeValue() + ")."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            catch (ReportException e1)
            {
                BaseUtils.printStackTrace(e1);
            }
        }
        if (defaultValueList == null)
        {
            defaultValueList = new ArrayList<DefaultValue>();
        }
        // Adding a static value drops any provider.
        if (valueProvider != null)
        {
            valueProvider = null;
        }
        defaultValueList.add(newValue);
        if (newValue instanceof FormulaDefaultValue)
        {
            FormulaField base = ((FormulaDefaultValue)newValue).getFormulaField();
            if (base != null)
            {
                addReferencedObject(base);
            }
        }
    }

    /**
     * Remove the element number [index] from the default value list. If the list becomes empty, set to <code>null</code>.
     *
     * @param index the index for the default value list.
     * @see #addDefaultValue(DefaultValue)
     * @see #setDefaultValues(DefaultValue[])
     */
    public void removeDefaultValue(int index)
    {
        if (defaultValueList == null)
        {
            throw new IndexOutOfBoundsException(
                "trying to remove a default value when there are none!"); //$NON-NLS-1$
        }
        // An emptied list goes back to null, so that getDefaultValues returns null and not an
        // empty array.
        defaultValueList.remove(index);
        if (defaultValueList.size() == 0)
        {
            defaultValueList = null;
        }
    }

    /**
     * Get the number of the default values in the list.
     *
     * @return the number of default values.
     * @see #removeDefaultValue(int)
     * @see DefaultValue
     */
    public int getDefaultValueCount()
    {
        if (defaultValueList == null)
        {
            return 0;
        }
        return defaultValueList.size();
    }

    /**
     * Sets a value at [index] to the given DefaultValue.<br>
     * If the index is greater than the number of entered values, an <code>IndexOutOfBounds</code> occurs.
     *
     * @param index position of value to set.
     * @param value the default value to put at that position.
     * @see DefaultValue
     * @see #addDefaultValue(DefaultValue)
     * @see #setDefaultValues(DefaultValue[])
     */
    public void setDefaultValue(int index, DefaultValue value)
    {
        try
        {
            checkRange(value.getValue());
        }
        catch (ReportException e)
        {
            throw new IllegalArgumentException("trying to set illegal default value: " //$NON-NLS-1$
                + e.getMessage());
        }
        if (defaultValueList == null)
        {
            // A null list always throws here, whatever the index.
            throw new IndexOutOfBoundsException("" + index + " >= 0"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        defaultValueList.set(index, value);
        applyDefaultsIfNeeded();
    }

    /**
     * Parses an attribute
     *
     * @param id the id of the found attribute
     * @param value the value of the attribute
     * @param engine the loader that reads the report
     * @hidden
     */
    @Override
    void parseAttribute(int id, String value, FallbackEngineLoader engine)
    {
        try
        {
            switch (id)
            {
                case 206:
                    allowMultipleValues = Boolean.valueOf(value).booleanValue();
                    break;
                case 207:
                    editable = Boolean.valueOf(value).booleanValue();
                    break;
                case 208:
                    discreteOrRangeType = Integer.parseInt(value);
                    break;
                case 209:
                    promptText = value;
                    break;
                case 210:
                    range = Boolean.valueOf(value).booleanValue();
                    break;
                case 214:
                    linkId = new Integer(Integer.parseInt(value));
                    break;
                case 215:
                    minRangeValue = parseValue(value);
                    break;
                case 216:
                    maxRangeValue = parseValue(value);
                    break;
                case 221:
                    sprocParameterName = value;
                    // an empty parameter name falls back to the name of the prompt
                    if (sprocParameterName.trim().length() == 0)
                    {
                        sprocParameterName = name;
                    }

                    // Setting a parameter name links the prompt to the first table source of the
                    // first datasource, unless a table source is already set.
                    if (sprocParameterName != null)
                    {
                        final Datasource currentDatasource =
                            engine.reportEngine.getController().getDatabaseTables().getDatasource(0);

                        if (currentDatasource.getTableSourceCount() > 0 && tableSource == null)
                        {
                            tableSource = currentDatasource.getTableSource(0);
                        }
                    }
                    break;
                case 223:
                    // Descriptions are matched to the default values in order, using the loader's
                    // shared counter. Any extra descriptions are dropped with a warning.
                    if (engine.descriptionIndex < getDefaultValueCount())
                    {
                        getDefaultValue(engine.descriptionIndex).setDescription(value);
                        engine.descriptionIndex++;
                    }
                    else
                    {
                        BaseUtils
                            .warning("truncated prompt descriptions for prompt field " //$NON-NLS-1$
                                + getName()
                                + " - the number of prompt values did not match the number of prompt descriptions!"); //$NON-NLS-1$
                    }
                    break;
                case 228:
                    try
                    {
                        tableSource =
                            engine.reportEngine.getController().getDatabaseTables().getTablesource(value);
                    }
                    catch (ReportException e)
                    {
                        // a table source that is not found is only logged
                        BaseUtils.error(e);
                    }
                    break;
                case 229:
                    descOnly = Boolean.valueOf(value).booleanValue();
                    break;
                case 7701:
                    editMask = value;
                    break;
                default:
                    super.parseAttribute(id, value, engine);
                    break;
            }
        }
        catch (Throwable t)
        {
            // this basically means that something is wrong with the
            // savefile:
            BaseUtils.printStackTrace(t);
        }
    }

    /**
     * In case there are default values, the value of the prompt is set to the default values.
     *
     * @throws ReportException if the default values could not be set as value of the prompt.
     */
    void applyDefaultValues() throws ReportException
    {
        // The current value is cleared first. When there are no default values, the prompt ends up
        // with no value and valueSet false.
        value = null;
        valueSet = false;
        int defaultValueCount = getDefaultValueCount();
        if (defaultValueList != null && defaultValueCount != 0)
        {
            if (allowMultipleValues)
            {
                ArrayList<Object> actualDefaultPromptValues = new ArrayList<Object>();
                for (int i = 0; i < defaultValueCount; i++)
                {
                    Object val = getDefaultValue(i).getValue();
                    // With multiple values and RANGE_VALUE, only range defaults are kept.
                    // Otherwise every default is kept.
                    if (val instanceof FormulaRange || getDiscreteOrRangeType() != PromptField.RANGE_VALUE)
                    {
                        actualDefaultPromptValues.add(val);
                    }
                }
                setPromptValue(actualDefaultPromptValues.toArray());
            }
            else
            {
                switch (getDiscreteOrRangeType())
                {
                    case DISCRETE_VALUE:
                        setPromptValue(getDefaultValue(0).getValue());
                        break;
                    case RANGE_VALUE:
                    case DISCRETE_AND_RANGE_VALUE:
                    default:
                        // Each range default is set in turn, so the last range wins. If no default
                        // is a range, the value stays null.
                        for (int i = 0; i < defaultValueCount; i++)
                        {
                            Object val = getDefaultValue(i).getValue();
                            if (val instanceof FormulaRange)
                            {
                                setPromptValue(val);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Interpret old prompt types, and empty prompts.
     *
     * @see Field#setValueType(int)
     * @param newValue the valueType
     */
    @Override
    public void setValueType(int newValue)
    {
        // The flags are removed with XOR before the base type is stored, so getPromptType and
        // valueType hold the plain type. They are then expressed through allowMultipleValues and
        // discreteOrRangeType instead.
        if (ValueFormatter.isFlag256Set(newValue))
        {
            newValue ^= 0x100;
            setAllowMultipleValues(true);
        }
        if (ValueFormatter.isFlag128Set(newValue))
        {
            newValue ^= 0x80;
            // A range flag in an older type only ever maps to RANGE_VALUE, never to
            // DISCRETE_AND_RANGE_VALUE. This call throws for a password field.
            setDiscreteOrRangeType(PromptField.RANGE_VALUE);
        }
        super.setValueType(newValue);
    }

    /**
     * The overwritten method {@link #setValueType(int)} interprets the valueType parameter in a special way, so that
     * the additional properties of a field prompt can be set. This method does the opposite thing and returns the type,
     * which can be set as a normal type. Meaning, that values greater than 128 are used to flag allowMultipleValues and
     * range.
     *
     * @see com.inet.report.Field#getValueType()
     * @return int the value type. Negative values are returned as they are. Positive values are added with 256 for
     * multiple values and 128 for range values.
     */
    @Override
    public int getValueType()
    {
        int addI = 0;
        if (valueType == -1)
        {
            return valueType;
        }

        // The 256 flag is added only when the stored type does not already carry it, so a type set
        // before the flags were split out is not counted twice. For example, a base type of 6 with
        // multiple values and a range type gives 6 + 256 + 128 = 390.
        if (allowMultipleValues && !ValueFormatter.isFlag256Set(valueType))
        {
            addI += 256;
        }
        // Any type other than DISCRETE_VALUE (so RANGE_VALUE or DISCRETE_AND_RANGE_VALUE) sets the
        // 128 flag. The test includes addI because adding 256 never changes bit 128.
        if (discreteOrRangeType != PromptField.DISCRETE_VALUE
            && !ValueFormatter.isFlag128Set(valueType + addI))
        {
            addI += 128;
        }
        return valueType + addI;
    }

    /**
     * This method returns the <code>String</code> representation of the object's parameters. It is used for debugging purpose.
     *
     * @return <code>String</code> representation of the object's parameters.
     */
    @Override
    public String paramString()
    {
        StringBuilder writer = new StringBuilder(super.toString());
        writer.append("\n\tText: ").append(promptText); //$NON-NLS-1$
        writer.append("\n\tType: ").append(valueType); //$NON-NLS-1$
        writer.append("\n\tValue:").append(getValue()); //$NON-NLS-1$
        writer.append("\n\tLink: ").append(linkId); //$NON-NLS-1$
        return writer.toString();
    }

    /**
     * Returns the value of the prompt as a formula string.
     *
     * @return String representation of the value
     */
    public String getPromptValueAsFormula()
    {
        return ValueFormatter.formatOrDefault(value, valueType);
    }

    /**
     * This method makes a partial copy of this prompt, which means, that prompt text and name a copied over and various
     * other properties, but not all! Especially the value fields and the linkage to subreports is not copied!
     *
     * @param name the name of the new prompt
     * @return the duplicated prompt field. Value fields are not set.
     */
    @Override
    public Field duplicate(String name)
    {
        try
        {
            // The type passed here is the base type. The flags are carried over through the
            // setters that follow.
            PromptField newOne = context.getFields().addPromptField(name, getPromptText(), getPromptType());
            newOne.setAllowMultipleValues(getAllowMultipleValues());
            newOne.setDescriptionOnly(isDescriptionOnly());
            newOne.setDiscreteOrRangeType(getDiscreteOrRangeType());
            newOne.setEditable(isEditable());
            newOne.setUseRange(getUseRange());
            // Max is set before min. Each call checks against the bound already copied, so order
            // can fail a valid pair only when the target starts with leftover bounds.
            if (getUseRange())
            {
                newOne.setMaxRangeValue(getMaxRangeValue());
                newOne.setMinRangeValue(getMinRangeValue());
            }

            // Static default values are cloned one by one. Providers are rebuilt with the same
            // parent, datasource and fields, so those objects are shared, not copied.
            if (getDefaultValueProvider() == null)
            {
                DefaultValue[] dva = getDefaultValues();
                if (dva != null)
                {
                    for (DefaultValue dv : dva)
                    {
                        try
                        {
                            newOne.addDefaultValue((DefaultValue)dv.clone());
                        }
                        catch (CloneNotSupportedException e)
                        {
                            BaseUtils.printStackTrace(e);
                            // not cloneable -> ignore
                        }
                    }
                }
            }
            else
            {
                if (valueProvider instanceof QueryValueProvider)
                {
                    QueryValueProvider query = (QueryValueProvider)getDefaultValueProvider();
                    newOne.setDefaultValueProvider(new QueryValueProvider(query.getQuery(),
                        query.getDatasource()));
                }
                else if (valueProvider instanceof CascadingValueProvider)
                {
                    CascadingValueProvider casc = (CascadingValueProvider)getDefaultValueProvider();
                    newOne.setDefaultValueProvider(new CascadingValueProvider(casc.getParent(), casc
                        .getParentSource(), casc.getValues(), casc.getDescriptions(),
                        casc.getSortType()));
                }
                else if (valueProvider instanceof FieldValueProvider)
                {
                    FieldValueProvider dynamic =
                        (FieldValueProvider)getDefaultValueProvider();
                    newOne.setDefaultValueProvider(new FieldValueProvider(dynamic.getValues(),
                        dynamic.getDescriptions(), dynamic.getSortType()));
                }
                else
                {
                    BaseUtils
                        .warning("cannot duplicate default value provider while duplicating " //$NON-NLS-1$
                            + getName() + " - using no default value provider instead..."); //$NON-NLS-1$
                }
            }
            return newOne;
        }
        catch (ReportException e)
        {
            throw new IllegalArgumentException("cannot duplicate prompt field with name " + name, e); //$NON-NLS-1$
        }
    }

    /**
     * Manages the objects referenced by this prompt.
     */
    private ReferenceHelper referenceHelper = new ReferenceHelper(this);

    /**
     * Add a reference to this prompt.
     *
     * @see com.inet.report.ReferenceHelper#addReferencedObject(ReferenceHolder)
     * @see com.inet.report.PromptField#getReferencedObjects()
     * @param object to be added to this referenceholder
     * @hidden
     */
    @Override
    public void addReferencedObject(ReferenceHolder object)
    {
        referenceHelper.addReferencedObject(object);
    }

    /**
     * Removes a reference for this field.
     *
     * @see com.inet.report.ReferenceHelper#removeReferencedObject(ReferenceHolder)
     * @see com.inet.report.PromptField#getReferencedObjects()
     * @param object to be removed from this referenceholder
     * @hidden
     */
    @Override
    public void removeReferencedObject(ReferenceHolder object)
    {
        referenceHelper.removeReferencedObject(object);
    }

    /**
     * Gets the number of references
     *
     * @see com.inet.report.ReferenceHelper#getReferencedObjectCount()
     * @see com.inet.report.PromptField#getReferencedObjects()
     * @return int The number of referenced objects
     * @hidden
     */
    public int getReferencedObjectCount()
    {
        return referenceHelper.getReferencedObjectCount();
    }

    /**
     * Gets the referenced objects of this holder.
     *
     * @return the referenced objects
     * @see ReferencingObject
     * @hidden
     */
    @Override
    public ReferenceHolder[] getReferencedObjects()
    {
        return referenceHelper.getReferencedObjects();
    }

    /**
     * Removes all references.
     *
     * @hidden
     */
    @Override
    public void resetReferences()
    {
        referenceHelper.resetReferences();
        if (defaultValueList != null)
        {
            for (int i = 0; i < defaultValueList.size(); i++)
            {
                Object o = defaultValueList.get(i);
                if (o instanceof FormulaDefaultValue)
                {
                    FormulaField bf = ((FormulaDefaultValue)o).getFormulaField();
                    if (bf != null)
                    {
                        bf.resetReferences();
                    }
                }
            }
        }
    }

    /**
     * Gets the number of real references.
     *
     * @return int The number of referenced objects
     * @hidden
     */
    public final int getRealReferencedObjectCount()
    {
        return referenceHelper.getRealReferencedObjectCount();
    }

    /**
     * Registers this prompt as reference holder at the fields used by its default value provider and default value
     * formulas.
     *
     * @hidden
     */
    @Override
    public void setReferences()
    {
        DynamicValueProvider provider = getDefaultValueProvider();
        // A cascading prompt registers as a holder on its parent. The parent must not be null.
        if (provider != null && provider instanceof CascadingValueProvider)
        {
            CascadingValueProvider casc = (CascadingValueProvider)provider;
            casc.getParent().addReferenceHolder(this);
        }
        if (provider != null && provider instanceof FieldValueProvider)
        {
            FieldValueProvider dvp = (FieldValueProvider)provider;
            dvp.getValues().addReferenceHolder(this);
            DatabaseField desc = dvp.getDescriptions();
            if (desc != null)
            {
                desc.addReferenceHolder(this);
            }
        }
        if (defaultValueList != null)
        {
            for (int i = 0; i < defaultValueList.size(); i++)
            {
                Object o = defaultValueList.get(i);
                if (o instanceof FormulaDefaultValue)
                {
                    FormulaField bf = ((FormulaDefaultValue)o).getFormulaField();
                    if (bf != null)
                    {
                        // Each formula default value rebuilds its own references, and then records
                        // this prompt as its holder.
                        bf.resetReferences();
                        bf.setReferences();
                        bf.addReferenceHolder(this);
                    }
                }
            }
        }
    }

    /**
     * Sets the AST of the formula used as value of the prompt.
     *
     * @param ast the expression for the prompt field.
     * @hidden
     */
    void setFormulaAst(Expression ast)
    {
        formulaAst = ast;
    }

    /**
     * Return the expression for this prompt field if its value was set as formula.
     *
     * @return the expression or <code>null</code>
     */
    public Expression getFormulaAst()
    {
        return formulaAst;
    }

    /**
     * Checks if a passed object is instanceof the expected type of Field.setValueType(type)
     *
     * @param object to check for valid type
     * @param type the expected prompt type
     * @param debug the name of the prompt, used in the error message
     * @param oldFormulaType the type name, used in the error message
     * @throws ReportException if the object is not valid to the type
     * @see Field#setValueType(int)
     * @hidden
     */
    static void checkValueType(Object object, int type, String debug, String oldFormulaType)
        throws ReportException
    {
        if (object == null)
        {
            //type doesn't matter here
            return;
        }

        // Flags are removed with a remainder so that flagged type values still match their base
        // type.
        type = type % 128;

        switch (type)
        {
            case 14: // binary
                if (object instanceof byte[])
                {
                    return;
                }
                break;
            case 8: // boolean
                if (object instanceof Boolean)
                {
                    return;
                }
                else if (object instanceof FormulaRange
                    && ((((FormulaRange)object).getFrom() instanceof Boolean || ((FormulaRange)object).getFrom() == null)
                        && ((FormulaRange)object).getTo() instanceof Boolean || ((FormulaRange)object).getTo() == null))
                {
                    return;
                }
                else if (object instanceof Object[])
                {
                    // Multiple values
                    for (int i = 0; i < ((Object[])object).length; i++)
                    {
                        checkValueType(((Object[])object)[i], type, debug, oldFormulaType);
                    }
                    return;
                }
                break;
            case 11: // string
                if (object instanceof String)
                {
                    return;
                }
                else if (object instanceof FormulaRange
                    && ((((FormulaRange)object).getFrom() instanceof String || ((FormulaRange)object).getFrom() == null)
                        && ((FormulaRange)object).getTo() instanceof String || ((FormulaRange)object).getTo() == null))
                {
                    return;
                }
                else if (object instanceof Object[])
                {
                    // Multiple values
                    for (int i = 0; i < ((Object[])object).length; i++)
                    {
                        checkValueType(((Object[])object)[i], type, debug, oldFormulaType);
                    }
                    return;
                }
                break;
            case 6: // numeric types
            case 7:
                if (object instanceof Number)
                {
                    return;
                }
                else if (object instanceof FormulaRange
                    && (((FormulaRange)object).getFrom() instanceof Number && ((FormulaRange)object).getTo() instanceof Number
                        || ((FormulaRange)object).getFrom() instanceof String
                        || ((FormulaRange)object).getTo() instanceof String
                        || ((FormulaRange)object).getFrom() == null
                        || ((FormulaRange)object).getTo() == null))
                {
                    return;
                }
                else if (object instanceof Object[])
                {
                    // Multiple values
                    for (int i = 0; i < ((Object[])object).length; i++)
                    {
                        checkValueType(((Object[])object)[i], type, debug, oldFormulaType);
                    }
                    return;
                }
                break;
            case 9: // date
                if (object instanceof Date)
                {
                    return;
                }
                else if (object instanceof FormulaRange
                    && ((((FormulaRange)object).getFrom() instanceof Date || ((FormulaRange)object).getFrom() == null)
                        && ((FormulaRange)object).getTo() instanceof Date || ((FormulaRange)object).getTo() == null))
                {
                    return;
                }
                else if (object instanceof Object[])
                {
                    // Multiple values
                    for (int i = 0; i < ((Object[])object).length; i++)
                    {
                        checkValueType(((Object[])object)[i], type, debug, oldFormulaType);
                    }
                    return;
                }
                break;
            case 10: // time
                if (object instanceof Date)
                {
                    return;
                }
                else if (object instanceof FormulaRange
                    && ((((FormulaRange)object).getFrom() instanceof Date || ((FormulaRange)object).getFrom() == null)
                        && ((FormulaRange)object).getTo() instanceof Date || ((FormulaRange)object).getTo() == null))
                {
                    return;
                }
                else if (object instanceof Object[])
                {
                    // Multiple values
                    for (int i = 0; i < ((Object[])object).length; i++)
                    {
                        checkValueType(((Object[])object)[i], type, debug, oldFormulaType);
                    }
                    return;
                }
                break;
            case 15: // timestamp
                if (object instanceof Date)
                {
                    return;
                }
                else if (object instanceof FormulaRange)
                {
                    // A timestamp range passes when its end is null, or when both ends are Dates
                    // or null.
                    if ((!(((FormulaRange)object).getFrom() instanceof Date) && ((FormulaRange)object).getFrom() != null
                        || !(((FormulaRange)object).getTo() instanceof Date)) && ((FormulaRange)object).getTo() != null)
                    {
                        break;
                    }
                    return;
                }
                else if (object instanceof Object[])
                {
                    // Multiple values
                    for (int i = 0; i < ((Object[])object).length; i++)
                    {
                        checkValueType(((Object[])object)[i], type, debug, oldFormulaType);
                    }
                    return;
                }
                break;
            default :
                break;
        }
        // This is reached for a mismatched value and for types outside the switch. The message
        // names the prompt, the value, its class and the type name.
        throw ReportExceptionFactory.createReportException(ReportErrorCode.WrongPromptData, debug,
            object, object.getClass().getName(), oldFormulaType);
    }

    /**
     * Copy stored procedure parameter to other field.
     *
     * @param toField The target field.
     */
    public void copySPParametersTo(PromptField toField)
    {
        if (sprocParameterName != null)
        {
            toField.sprocParameterName = sprocParameterName;
        }
        if (tableSource != null)
        {
            try
            {
                // The table source is looked up again by alias in the target's own report. If it
                // is not found there, the target keeps its previous table source.
                TableSource toTableSource = toField.context.getDatabaseTables().getTablesource(tableSource.getAlias());
                if (toTableSource != null)
                {
                    toField.tableSource = toTableSource;
                }
            }
            catch (ReportException e)
            {
                BaseUtils.warning(e);
            }
        }
    }

}
