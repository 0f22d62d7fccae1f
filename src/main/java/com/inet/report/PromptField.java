package com.inet.report;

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
import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This class represents a prompt field of a report. A prompt field holds a value that is requested
 * from the user, optionally with default values, a value range and a default value provider.
 */
public class PromptField extends Field implements ReferenceHolder {

    /**
     * Serial version id.
     */
    private static final long serialVersionUID = 1532099917556712684L;

    /**
     * Enum to handle string constants for the parser map.
     */
    enum PromptFieldMapConstants {
        /**
         * the engine of the prompt currently parsed
         */
        CurrentEngine,
        /**
         * the default value provider currently parsed
         */
        CurrentDefaultValueProvider;

    }

    /**
     * Describes the entities allowed as PromptField attributes, although only
     * those explicitly looked for in the parsing code will be used.
     */
    private enum PromptFieldAttributes {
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
        ShortName;
    }
    /**
     * An edit mask equal to this string is what marks a password field. isPasswordField compares
     * the mask to it.
     */
    static final String EDITMASK_PASSWORD = "password";

    // transient to exclude from the serialization
    transient boolean valueSet;

    /**
     * When true, setValuesFromDefaults never copies default values into the prompt value. It is
     * shared by all prompts.
     */
    static boolean showPromptDialogIfDefaultValue = false;

    /**
     * the static default values of this prompt
     */
    private ArrayList<DefaultValue> defaultValues;

    private DynamicValueProvider provider;

    String sprocName;

    TableSource storedProcedure;

    String promptText;

    boolean allowMultipleValues;

    int discreteAndRangeType;

    boolean range;

    Object minValue;

    Object maxValue;

    String editMask = "";

    boolean placeInParameterGroup;

    int parameterGroupNumber;

    boolean groupIsExclusive;

    boolean displayValueAndDesc;

    /**
     * the flag, whether the prompt field can be changed in the UI
     */
    private boolean editable = true;

    private boolean descOnly;

    Integer linkID;

    /**
     * the number of links to fields in subreports
     */
    int subReportLinkCount;

    Object value;

    private Evaluable formulaAst;

    /**
     * The prompt takes discrete values. This is the default.
     * @see #setDiscreteOrRangeType(int)
     */
    public static final int DISCRETE_VALUE = 0;

    /**
     * @see #setDiscreteOrRangeType(int)
     */
    public static final int RANGE_VALUE = 1;

    /**
     * @see #DISCRETE_VALUE
     * @see #setDiscreteOrRangeType(int)
     */
    public static final int DISCRETE_AND_RANGE_VALUE = 2;
    
    /*
     * parser map constants for the default value
     */
    private static final String PARSER_MAP_KEY_DEFAULT_VALUE_TYPE = "defaultvaluetype";
    private static final String PARSER_MAP_KEY_DEFAULT_VALUE_FORMULA = "defaultvalueformulatext";
    private static final String PARSER_MAP_KEY_DEFAULT_VALUE_SYNTAX = "defaultvalueformulasyntax";
    private static final String PARSER_MAP_KEY_DEFAULT_VALUE_DESCRIPTION = "defaultvaluedescription";
    private static final String PARSER_MAP_VALUE_DEFAULT_VALUE_TYPE_FORMULA = "formula";


    PromptField(RendererBase renderer) {
        // The constructor makes the prompt editable and its group exclusive. All other flags start
        // false and the value type starts unset.
        type = 16;
        this.renderer = renderer;
        this.editable = true;
        groupIsExclusive = true;
    }

    /**
     * {@inheritDoc}
     */
    public final void setName(String val) {
        // Leading and trailing blanks are removed before all checks, so a name of only blanks
        // counts as empty.
        if (val != null)
            val = val.trim();
        if (val == null || val.length() == 0) {
            throw new IllegalArgumentException("The name of a prompt field cannot be empty");
        } else if (val.equals(name)) {
            // name is unchanged
        } else if (val.equalsIgnoreCase(name)) {
            // Only the letter case differs from the current name. The existence check is skipped
            // so that a prompt can change the case of its own name.
            try {
                rename(val);
            } catch (ReportException e) {
                throw new IllegalArgumentException("Name not allowed", e);
            }
        } else if (renderer == null) {
            // without a renderer the name is not changed
        } else if (Fields.checkNameExists(renderer.getPrompts(), val)) {
            throw ExceptionFactory.createNameAlreadyExistsException("PromptField", val, null);
        } else {
            try {
                rename(val);
            } catch (ReportException e) {
                throw new IllegalArgumentException("Name not allowed", e);
            }
        }
    }

    /**
     * Gets the Text for this promptfield which is displayed as caption
     * in any promptdialog window that shall be created for this field.
     * @return the caption.
     */
    public final String getPromptText() {
        return promptText;
    }

    /**
     * Sets the Text inside PromptField which is displayed in any promptdialog
     * that shall be created for this field.
     * 
     * @param text the new caption to be used for this field in any promptdialogs for this field.
     */
    public final void setPromptText(String text) {
        promptText = text;
    }

    /**
     * Returns the value of this prompt.
     * @return the prompt's value
     */
    public final Object getPromptValue() {
        return getValue();
    }

    /**
     * Test whether a certain value is within the ranges specified in this prompt's attributes.
     * @param val <code>minValue <= val <= maxValue</code>. 
     * @throws ReportException Thrown if the value is not within the specified range.
     */
    void checkRanges(Object val) throws ReportException {
        // Nothing is checked unless ranges are enabled, and a value with no limit on either side
        // always passes.
        if (!range) return;

        if (minValue == null && maxValue == null) return;

        // For a range, each bound is checked on its own, so both ends must lie within the limits.
        if (val instanceof FormulaRange) {
            FormulaRange fr = (FormulaRange) val;
            checkRanges(fr.getFrom());
            checkRanges(fr.getTo());
            return;
        }
        // Every element of an array value must lie within the limits, and the first failing
        // element throws.
        if (val instanceof Object[]) {
            for (int i = 0; i < (((Object[]) val)).length; i++) {
                checkRanges((((Object[]) val))[i]);
            }
            return;
        }
        switch (getPromptType()) {
        // This type (boolean, per the message below) is never range-checked. setMinMaxRangeValues
        // refuses limits for it.
        case 8:
            return;
        case 11:
            // for strings the range limits the length
            if (val instanceof String && (minValue == null || ((String) val).length() >= ((Number) minValue).doubleValue()) && (maxValue == null || ((String) val).length() <= ((Number) maxValue).doubleValue())) {
                return;
            }
            //$FALL-THROUGH$
        case 6:
        case 7:
            if (val instanceof Number) {
                final Number value = (Number) val;
                if ((minValue == null || value.doubleValue() >= ((Number) minValue).doubleValue()) && (maxValue == null || value.doubleValue() <= ((Number) maxValue).doubleValue()))
                    return;
            }
            break;
        case 9:
        case 10:
        case 15:
            if (val instanceof java.util.Date) {
                final java.util.Date value = (java.util.Date) val;
                // Both bounds are inclusive: before/after plus equals covers the equal case.
                if ((minValue == null || ((java.util.Date) minValue).before(value) || minValue.equals(value)) && (maxValue == null || ((java.util.Date) maxValue).after(value) || maxValue.equals(value)))
                    return;
            }
            break;
        }
        final int errorNumber = ErrorCode.valueNoBetweenMinMax.getErrorCodeNumber();
        final String message;
        switch (getPromptType()) {
        case 6:
        case 7:
        case 9:
        case 10:
        case 11:
        case 15:
            message = Msg.getMsg("valueNoBetweenMinMax", minValue, maxValue, name);
            break;
        case 8:
            message = "Range limitations for ranges with boolean type make no sense.";
            break;
        default:
            message = "Unknown value type for prompt " + name;
        }
        // Out-of-range values are reported as a PromptRequestWarning, which carries the
        // serializable prompts of the renderer.
        throw new PromptRequestWarning(message, errorNumber, Engine.createSerializablePrompts(renderer));
    }

    /**
     * Set a new prompt value. A <code>PromptValue</code> object is set via its string representation as formula.
     * @param val the new value the prompt field shall hold, which must match the prompt field's type,
     * or null.
     * @throws ReportException When the value is not of the type of this prompt, when the multiple value or
     * discrete/range settings do not match the value, or when the value is out of range.
     */
    public final void setPromptValue(Object val) throws ReportException {
        // Null clears the value but still counts as set, so isValueSet returns true afterwards.
        if (val == null) {
            value = null;
            this.valueSet = true;
        } else if (val instanceof PromptValue) {
             // A PromptValue is not stored directly. Its string form is parsed again as a formula
             // through the engine, so it is validated like typed-in formula text.
             setPromptValueAsFormula("formula:" + (((PromptValue) val).getStringRepresentation()));
        } else if (allowMultipleValues) {
            // When multiple values are allowed, the value must be an array, even for a single
            // entry.
            if (!(val instanceof Object[])) {
                throw ReportExceptionFactory.createReportException(ErrorCode.WrongMultipleDiscreteValue, new Object[] { String.valueOf(allowMultipleValues) });
            }
            for (int i = 0; i < (((Object[]) val)).length; i++) {
                PromptField.checkPromptDataType((((Object[]) val))[i], this.valueType, this.name, getValueTypeString());
                if ((((Object[]) val))[i] instanceof FormulaRange) {
                    // Inside an array, a range element needs a type other than DISCRETE_VALUE, and
                    // a discrete element needs a type other than RANGE_VALUE.
                    // DISCRETE_AND_RANGE_VALUE accepts both.
                    if (this.discreteAndRangeType == DISCRETE_VALUE) {
                        throw ReportExceptionFactory.createReportException(ErrorCode.WrongRangeValue, new Object[] { String.valueOf(this.discreteAndRangeType) });
                    }
                    // Range elements are checked against the limits here. Discrete elements
                    // of an array are range-checked below.
                    checkRanges((((Object[]) val))[i]);
                } else if (this.discreteAndRangeType == RANGE_VALUE) {
                    throw ReportExceptionFactory.createReportException(ErrorCode.WrongRangeValue, new Object[] { String.valueOf(this.discreteAndRangeType) });
                } else {
                    checkRanges((((Object[]) val))[i]);
                }
            }
            // valueSet and value change only after every element has passed, so a failing array
            // leaves the previous value in place.
            this.valueSet = true;
            value = val;
        } else if (discreteAndRangeType == DISCRETE_VALUE) {
            // A single discrete prompt takes neither an array nor a range.
            if ((val instanceof Object[]) || (val instanceof FormulaRange)) {
                throw ReportExceptionFactory.createReportException(ErrorCode.WrongDiscreteValue, new Object[] { "Object" });
            }
          
            PromptField.checkPromptDataType(val, this.valueType, this.name, getValueTypeString());
            if (range) {
                checkRanges(val);
            }
            this.valueSet = true;
            value = val;
        } else if (discreteAndRangeType == RANGE_VALUE) {
            if (!(val instanceof FormulaRange)) {
                throw ReportExceptionFactory.createReportException(ErrorCode.WrongDiscreteValue, new Object[] { "FormulaRange" });
            }
            PromptField.checkPromptDataType(val, this.valueType, this.name, getValueTypeString());
            if (range) {
                checkRanges(val);
            }
            this.valueSet = true;
            value = val;
         } else if (discreteAndRangeType == DISCRETE_AND_RANGE_VALUE) {
            throw ReportExceptionFactory.createReportException(ErrorCode.WrongMultipleDiscreteValue, new Object[] { String.valueOf(allowMultipleValues) });
        }
    }

    /**
     * Sets a single or array prompt value given in formula syntax.
     *
     * @param formulaText the new value in formula syntax the promptfield shall hold, which must match
     * the promptfield type assigned to this prompt field.
     * @throws ReportException When the value can not be set.
     */
    public void setPromptValueAsFormula(String formulaText) throws ReportException {
        renderer.getEngine().setPrompt(this, formulaText);
    }

    /**
     * Returns the value type of this prompt without the range and array flags.
     * @return the value type of this prompt
     */
    public final int getPromptType() {
        // -1 is passed through. A plain modulo would also return -1, but the flags are only
        // stripped from real types, e.g. 134 % 128 == 6.
        if (valueType == -1)
            return valueType;
        else
            return valueType % 128;
    }

    /**
     * Sets the datatype of a prompt. The minimum and maximum range values are reset.
     * @param type The type of this PromptField.
     * @exception IllegalArgumentException When the type is not allowed for prompts.
     * @see com.inet.report.Field#setValueType(int)
     */
    public final void setPromptType(int type) {
        if (this.valueType == type) {
            return;
        }
        // Changing the type clears both range limits, because limits of the old type (numbers
        // versus java.sql dates) would not compare with values of the new one.
        this.valueType = type;
        minValue = null;
        maxValue = null;
        // The check is done on the type without flags, so array or range variants of an allowed
        // base type pass.
        if (type % 128 != 6 && type % 128 != -1 && type % 128 != 7 && type % 128 != 8 && type % 128 != 9 && type % 128 != 10 && type % 128 != 15 && type % 128 != 11 && type % 128 != 14) {
            throw new IllegalArgumentException("illegal prompt value type " + type + "! Must be one of the Field value type constants!");
        }
        // Listeners of the field list are told about the type change. An equal type returns early
        // above, so no event is fired then.
        renderer.getFields().initiateRefreshEvent(this, 2);
    }

    /**
     * Sets the flag, which indicates whether the values of this prompt field are limited
     * by a minimum and maximum value. The default value is false.
     * 
     * @param range
     *            true means that the values are limited by the min and max values
     */
    public final void setUseRange(boolean range) {
        this.range = range;
    }

    /**
     * Returns true when this <code>PromptField</code> defines a range of values.
     * 
     * @return true means that the values are limited by the min and max values
     */
    public final boolean getUseRange() {
        return range;
    }

    /**
     * Sets the flag, which indicates whether only the descriptions of the values have to be 
     * displayed in any promptdialogs for this field. The default value is <tt>false</tt>.
     * 
     * @param descriptionOnly
     *            if set to <tt>false</tt>, both value and description shall be 
     * 							displayed in any promptdialogs.
     */
    public final void setDescriptionOnly(boolean descriptionOnly) {
        this.descOnly = descriptionOnly;
    }

    /**
     * Returns a flag, which indicates whether only the description of the values shall 
     * be displayed in the prompt-dialog.
     * 
     * @return <tt>true</tt> means only the prompt's description has to be displayed, 
     * 			otherwise it's the Value itself
     */
    public final boolean isDescriptionOnly() {
        return descOnly;
    }

    /**
     * Sets the flag that indicates whether this <code>PromptField</code> shall be changeable on the UI dialog
     * or not. The default value is set to <tt>true</tt>.<br/>
     * <b>Note:</b> Password fields must be editable.
     * @param editable
     *            The new editable value
     */
    public final void setEditable(final boolean editable) {
        // A password field cannot be made read-only. Turning editing on is always allowed.
        if ((!editable) && (isPasswordField())) {
            throw new UnsupportedOperationException("password fields must be editable!");
        }
        this.editable = editable;
    }

    /**
     * Returns a flag indicating whether this prompt field should be changeable in 
     * the UI dialog.
     * 
     * @return <tt>true</tt>(default case) means the UI components of the specific 
     * prompt field shall be changeable
     */
    public final boolean isEditable() {
        return editable;
    }

    /**
     * @return true if a value was set for this prompt
     */
    public boolean isValueSet() {
        return valueSet;
    }

    /**
     * Tests whether this prompt field is a password field, which means that no default values are allowed.
     * @return <code>true</code> if this is a password field
     */
    public final boolean isPasswordField() {
        return EDITMASK_PASSWORD.equals(editMask);
    }

    /**
     * Sets this prompt field to a password field, which means that 
     * entered text will not be visible at runtime. The default value for <tt>isPasswordField</tt> is <tt>false</tt>.
     * 
     * @param passwordField flag indicating whether this is a password field.
     */
    public final void setPasswordField(final boolean passwordField) {
        // The mask is set first, so the setters below already see a password field. Each is called
        // with the only value a password field allows.
        if (passwordField) {
            editMask = EDITMASK_PASSWORD;

            // password prompts may not have default values
            setDefaultValues(null);

            // password prompts field must be editable
            setEditable(true);

            // password prompts may not take multiple values
            setAllowMultipleValues(false);

            // password prompts may not take a range of values
            setDiscreteOrRangeType(DISCRETE_VALUE);

        } else {
            editMask = "";
        }
    }

    /**
     * Define discrete values or one of the three kind of ranges values.
     * 
     * @param discreteRangeType 
     *      on of the three possible value types: 
     *      {@link #DISCRETE_VALUE}, {@link #RANGE_VALUE}, or {@link #DISCRETE_AND_RANGE_VALUE}.
     * @exception IllegalArgumentException
     *                If <tt>discreteAndRangeType</tt> is not one of the above values.
     * @exception UnsupportedOperationException
     *                If the prompt field is a password field and <tt>discreteAndRangeType</tt> is not
     *                set to <tt>DISCRETE_VALUE</tt>.
     */
    public void setDiscreteOrRangeType(int discreteRangeType) throws IllegalArgumentException {
        // A password field accepts only DISCRETE_VALUE. This is checked before the range check of
        // the argument.
        if (discreteRangeType != DISCRETE_VALUE && isPasswordField()) {
            throw new UnsupportedOperationException("A password field must have the discrete type DISCRETE_VALUE");
        }
        if (discreteRangeType < DISCRETE_VALUE || discreteRangeType > DISCRETE_AND_RANGE_VALUE) {
            throw ExceptionFactory.createInvalidArgumentException(discreteRangeType, "DiscreteOrRangeType", ErrorCode.outOfRange2);
        }
        this.discreteAndRangeType = discreteRangeType;
    }

    /**
     * Get the type {@link #DISCRETE_VALUE}, {@link #RANGE_VALUE} or {@link #DISCRETE_AND_RANGE_VALUE}.
     * @return the discrete or range type of this promptfield.
     */
    public int getDiscreteOrRangeType() {
        return discreteAndRangeType;
    }

    /**
     * Sets whether this <code>PromptField</code> allows more than one value.
     * 
     * @param allowMultipleValues
     *            true means the prompt takes an array of values.
     *            Default value is <code>false</code>.
     * @exception UnsupportedOperationException When this is a password field and multiple values shall be allowed.
     */
    public void setAllowMultipleValues(boolean allowMultipleValues) {
        if (isPasswordField() && allowMultipleValues) {
            throw new UnsupportedOperationException("Password Fields can not be set to allow multiple values.");
        }
        this.allowMultipleValues = allowMultipleValues;
    }

    /**
     * Returns whether this <code>PromptField</code> allows multiple values {@link #setAllowMultipleValues}.
     * 
     * @return <code>allowMultipleValues</code>.
     */
    public boolean getAllowMultipleValues() {
        return allowMultipleValues;
    }

    /**
     * Returns the number of values in this prompt. An array of one value also yields 1, not 0. 0 means "null" or "unset".
     * @return The count.
     */
    public int getValuesCount() {
        // An array counts its elements. An empty array therefore gives 0, just like null.
        if (getValue() == null) {
            return 0;
        }
        if (getValue() instanceof Object[]) {
            return ((Object[]) getValue()).length;
        }
        return 1;
    }

    /**
     * Sets the <code>PromptField</code> objects' minimum range value, <code>minValue</code>. 
     * <p>
     * Note: If <code>minValue</code> is set to <tt>null</tt>, then a minimal value will not be taken into 
     * consideration. By default, the value of <code>minValue</code>&nbsp;is set to <tt>null</tt>.
     * </p>
     * @param min
     *            The number representing a minimum value
     * @throws ReportException if the value does not fit the prompt type or the maximum value
     */
    public void setMinRangeValue(Object min) throws ReportException {
        // Range limits can only be set while setUseRange(true) is active. A null clears just this
        // limit, without the type check.
        if (!range) {
            throw new IllegalStateException("Range is disabled");
        }
        if (min == null) {
            minValue = null;
        } else {
            // The new minimum is validated together with the current maximum, so it cannot exceed
            // it.
            setMinMaxRangeValues(min, maxValue);
        }
    }

    /**
     * Assigns a maximum range value.
     * <p>
     * <b>Note:</b> If <tt>max</tt> is set to <tt>null</tt>, then a maximum value 
     * will not be taken into consideration. By default, the value of <code>maxValue</code> is set to 
     * <tt>null</tt>.
     * </p>
     * @param max
     *            The number representing the maximum value
     * @throws ReportException if the value does not fit the prompt type or the minimum value
     */
    public void setMaxRangeValue(Object max) throws ReportException {
        if (!range) {
            throw new IllegalStateException("Range is disabled");
        }
        if (max == null) {
            maxValue = null;
        } else {
            // The new maximum is validated together with the current minimum.
            setMinMaxRangeValues(minValue, max);
        }
    }

    /**
     * Sets the minimum and maximum values for this prompt field.
     * <p>
     * Note: If <tt>min</tt> and/or <tt>max</tt> are set to <tt>null</tt>, then a 
     * minimal/maximum value will not be taken into 
     * consideration. By default, the value of <code>minValue</code> and <code>maxValue</code> is set to 
     * <tt>null</tt>.
     * </p>
     * @param min
     *            The minimum value
     * @param max
     *            The maximum value
     * @throws ReportException if the range is disabled or the values do not fit the prompt type
     */
    public void setMinMaxRangeValues(Object min, Object max) throws ReportException {
        if (!range) throw ReportExceptionFactory.createReportException(ErrorCode.disabledRange, new Object[0]);
        switch (getPromptType()) {

        // String limits are lengths, so they must be whole, non-negative numbers. For example, 3.5
        // or -1 is rejected. After these checks they go through the numeric min/max comparison
        // below.
        case 11:
            if (min instanceof Number) {
                double minS = ((Number) min).doubleValue();
                if (minS < 0) throw ReportExceptionFactory.createReportException(ErrorCode.MinNegativeForString, new Object[]{min});
                if (minS - Math.floor(minS) > 0) throw ReportExceptionFactory.createReportException(ErrorCode.StringLimitIsFractional, new Object[]{min});
            }
            if (max instanceof Number) {
                double maxS = ((Number) max).doubleValue();
                if (maxS < 0) throw ReportExceptionFactory.createReportException(ErrorCode.MaxNegativeForString, new Object[]{max});
                if (maxS - Math.floor(maxS) > 0) throw ReportExceptionFactory.createReportException(ErrorCode.StringLimitIsFractional, new Object[]{max});
            }
            //$FALL-THROUGH$
        case 6:
        case 7:
            // Two numbers must satisfy min <= max. Otherwise each limit must be a number or null,
            // and both may be null.
            if ((min instanceof Number) && (max instanceof Number)) {
                if (((Number) min).doubleValue() > ((Number) max).doubleValue()) throw ReportExceptionFactory.createReportException(ErrorCode.MaxLessThanMin, new Object[]{max, min});
            } else if (!((min == null && max instanceof Number) || (min instanceof Number && max == null) || (min == null && max == null))) {
                throw ReportExceptionFactory.createReportException(ErrorCode.MinMaxNotNumber, new Object[0]);
            }
            minValue = min;
            maxValue = max;
            break;

        // A boolean prompt cannot have range limits.
        case 8:
            throw ReportExceptionFactory.createReportException(ErrorCode.rangeOnBoolean, new Object[0]);

        case 9:
            // These date types must be given as java.sql.Date, java.sql.Timestamp or java.sql.Time
            // respectively, and the limits are compared by getTime().
            if ((min instanceof java.sql.Date) && (max instanceof java.sql.Date)) {
                if (((java.sql.Date) min).getTime() > ((java.sql.Date) max).getTime()) throw ReportExceptionFactory.createReportException(ErrorCode.MaxLessThanMin, new Object[]{min, max});
            } else if (!((min == null && max instanceof java.sql.Date) || (min instanceof java.sql.Date && max == null) || (min == null && max == null))) {
                throw ReportExceptionFactory.createReportException(ErrorCode.noDateInstance, new Object[0]);
            }
            minValue = min;
            maxValue = max;
            break;

        case 15:
            if ((min instanceof java.sql.Timestamp) && (max instanceof java.sql.Timestamp)) {
                if (((java.sql.Timestamp) min).getTime() > ((java.sql.Timestamp) max).getTime()) throw ReportExceptionFactory.createReportException(ErrorCode.MaxLessThanMin, new Object[]{min, max});
            } else if (!((min == null && max instanceof java.sql.Timestamp) || (min instanceof java.sql.Timestamp && max == null) || (min == null && max == null))) {
                throw ReportExceptionFactory.createReportException(ErrorCode.noTimeStampInstance, new Object[0]);
            }
            minValue = min;
            maxValue = max;
            break;

        case 10:
            if ((min instanceof java.sql.Time) && (max instanceof java.sql.Time)) {
                if (((java.sql.Time) min).getTime() > ((java.sql.Time) max).getTime()) throw ReportExceptionFactory.createReportException(ErrorCode.MaxLessThanMin, new Object[]{min, max});
            } else if (!((min == null && max instanceof java.sql.Time) || (min instanceof java.sql.Time && max == null) || (min == null && max == null))) {
                throw ReportExceptionFactory.createReportException(ErrorCode.noTimeInstance, new Object[0]);
            }
            minValue = min;
            maxValue = max;
            break;

        default:
            throw ReportExceptionFactory.createReportException(ErrorCode.wrongPromptType, new Object[]{name});
        }
    }

    /**
     * returns the minimal range value.
     * @return the minimal range value
     * @throws ReportException if the range is disabled or the prompt type does not support ranges
     */
    public Object getMinRangeValue() throws ReportException {
        // Reading a limit also requires ranges to be enabled, and it throws for boolean and
        // unsupported types, even when a value is stored.
        if (!range) throw ReportExceptionFactory.createReportException(ErrorCode.disabledRange, new Object[0]);

        switch (getPromptType()) {
        case 6:
        case 7:
        case 11:
            return minValue;

        case 8:
            throw ReportExceptionFactory.createReportException(ErrorCode.rangeOnBoolean, new Object[0]);

        case 9:
            return minValue;

        case 15:
            return minValue;

        case 10:
            return minValue;

        default:
            throw ReportExceptionFactory.createReportException(ErrorCode.wrongPromptType, new Object[]{name});
        }
    }

    /**
     * returns the maximal range value.
     * @return the maximal range value
     * @throws ReportException if the range is disabled or the prompt type does not support ranges
     */
    public Object getMaxRangeValue() throws ReportException {
        if (!range) throw ReportExceptionFactory.createReportException(ErrorCode.disabledRange, new Object[0]);

        switch (getPromptType()) {
        case 6:
        case 7:
        case 11:
            return maxValue;

        case 8:
            throw ReportExceptionFactory.createReportException(ErrorCode.rangeOnBoolean, new Object[0]);

        case 9:
            return maxValue;

        case 15:
            return maxValue;

        case 10:
            return maxValue;

        default:
            throw ReportExceptionFactory.createReportException(ErrorCode.wrongPromptType, new Object[]{name});
        }
    }

    /**
     * Sets the descriptions of the default values. The number of descriptions must match the number of
     * default values.
     * @param description
     *            The array of strings to be used as description of the values
     */
    public void setPromptValueDescriptions(String[] description) {
        // The descriptions are matched one to one with the static default values, by index. The
        // count must be equal, otherwise nothing is changed.
        if (description == null) throw new NullPointerException("description array is null");

        final int cnt = getDefaultValueCount();
        if (cnt != description.length) throw new IllegalArgumentException("description array's length(" + description.length + ") does not match default value count (" + cnt + ")");
        for (int i = 0; i < description.length; i++) {
            String desc = description[i];
            getDefaultValue(i).setDescription(desc);
        }

    }

    /**
     * Returns an <code>String</code> array of descriptions.
     * 
     * @return description
     */
    public String[] getPromptValueDescriptions() {
        // With a provider, the descriptions come from the values it produces now, not from the
        // static list.
        if (provider != null) {
            DefaultValue[] res = provider.getDefaultValues();
            String[] ret = new String[res.length];
            for (int i = 0; i < res.length; i++) {
                ret[i] = res[i].getDescription();
            }
            return ret;
        }
        if (defaultValues == null) {
            return new String[0];
        } else {
            String[] ret = new String[getDefaultValueCount()];
            for (int i = 0; i < getDefaultValueCount(); i++) {
                ret[i] = getDefaultValue(i).getDescription();
            }
            return ret;
        }
    }

    Field[] newFields(int length) {
        return new PromptField[length];
    }

    void setValuesFromDefaults() throws ReportException {
        value = null;

        final int cnt = getDefaultValueCount();
        // Nothing is taken over when the static flag asks for the dialog, or when there are no
        // static defaults. The value stays null after the reset above.
        if (showPromptDialogIfDefaultValue || defaultValues == null || cnt == 0) {
            return;
        }
        // For a RANGE_VALUE prompt with multiple values, discrete defaults are skipped. Only range
        // defaults form the array, which may end up empty.
        if (allowMultipleValues) {
            ArrayList<Object> vec = new ArrayList<Object>();
            for (int i = 0; i < cnt; i++) {
                Object val = getDefaultValue(i).getValue();

                if ((!(val instanceof FormulaRange)) && getDiscreteOrRangeType() == PromptField.RANGE_VALUE) {
                    continue;
                }
                vec.add(val);
            }
            setPromptValue(vec.toArray());
        } else {
            // In a single-valued range prompt, each range default is set in turn, so the last one
            // is the value that remains.
            if (getDiscreteOrRangeType() != PromptField.DISCRETE_VALUE) {
                for (int i = 0; i < cnt; i++) {
                    Object val = getDefaultValue(i).getValue();
                    if (!(val instanceof FormulaRange)) continue;
                    setPromptValue(val);
                }
            } else {
                // A single discrete prompt takes the first default value.
                setPromptValue(getDefaultValue(0).getValue());
            }
        }
    }

    /**
     * set the valuetype of the prompt
     */
    public void setValueType(int newType) {
        boolean isArray = PromptUtils.isArray(newType);
        if (isArray) {
            // XOR clears the array flag, which PromptUtils.isArray reported as set. Only the plain
            // type, with the range flag, reaches the next check. The flag is kept as
            // allowMultipleValues instead, so getValueType can add it back.
            newType = newType ^ 0x100;
            setAllowMultipleValues(true);
        }
        boolean isRange = PromptUtils.isRange(newType);
        if (isRange) {
            // For example, 390 ^ 0x100 = 134 and 134 ^ 0x80 = 6. Field.setValueType therefore only
            // ever sees the base type.
            newType = newType ^ 0x80;
            setDiscreteOrRangeType(PromptField.RANGE_VALUE);
        }
        super.setValueType(newType);
    }

    /**
     * get the valuetype of the prompt fields. In contrary to {@link Field#getValueType} the
     * valuetype contains the array and range flags.
     * @return the prompt type, using ARRAY and RANGE flags
     */
    public int getValueType() {
        // The stored valueType holds no flags. The array (256) and range (128) flags are added
        // here from allowMultipleValues and discreteAndRangeType. For example, base 6 with
        // multiple values and a range type gives 6 + 256 + 128 = 390.
        int newType = this.valueType;
        // -1 is returned unchanged, with no flags added.
        if (newType == -1) return newType;

        // The isArray and isRange checks stop a flag from being added twice when valueType already
        // carries it.
        if (allowMultipleValues && !PromptUtils.isArray(newType)) {
            newType += 256;
        }
        // Both RANGE_VALUE and DISCRETE_AND_RANGE_VALUE set the range flag.
        if (discreteAndRangeType != DISCRETE_VALUE && !PromptUtils.isRange(newType)) {
            newType += 128;
        }
        return newType;
    }

    /**
     * Get a descriptive, multi-line string describing this object.
     * 
     * @return the descriptive string
     */
    public String paramString() {
        StringBuilder buf = new StringBuilder(super.toString());
        buf.append("\n\tText: ").append(promptText);
        buf.append("\n\tType: ").append(valueType);
        buf.append("\n\tValue:").append(getValue());
        buf.append("\n\tLink: ").append(linkID);
        return buf.toString();
    }

    /**
     * Returns the value of this prompt field as a String that can be parsed to an object.
     * @return the string representation of the actual parametervalue.
     */
    public String getPromptValueAsFormula() {
        return PromptUtils.defaultPrompt(value, valueType);
    }

    /**
     * Set the object providing the default value(s) for this prompt. Setting a provider removes the
     * static default values.<br/>
     * Setting a cascading provider whose parent chain contains this prompt is not allowed and will throw an 
     * <code>IllegalArgumentException</code>
     * @param provider the default value provider to use or null.
     */
    public void setDefaultValueProvider(DynamicValueProvider provider) {
        // check "circular dependency" restriction
        if (provider instanceof CascadingValueProvider) {
            // A cascading parent chain that leads back to this prompt is refused before anything
            // is changed.
            if (isCascadingAncestorOf((CascadingValueProvider) provider)) {
                throw new IllegalArgumentException("Circular dependency: this prompt is already an " + "ancestor of the prompt being set as parent!");
            }
        }
        this.provider = provider;
        // References are rebuilt so that this prompt is registered as a holder of the new parent
        // or the new fields.
        resetReferences();
        setReferences();
        // A provider replaces the static defaults. A null provider leaves the static defaults as
        // they are.
        if (provider != null) {
            defaultValues = null;
        }
    }

    private boolean isCascadingAncestorOf(CascadingValueProvider provider) {
        PromptField promptField = provider.getParent();

        // The visited list stops the walk if the parent chain already contains a loop. A loop that
        // does not pass through this prompt also yields true, so such a provider is refused.
        ArrayList<PromptField> circle = new ArrayList<>();
        while (!circle.contains(promptField)) {
            circle.add(promptField);
            if (promptField == this) {
                return true;
            }
            DynamicValueProvider p = promptField.getDefaultValueProvider();
            if (p instanceof CascadingValueProvider) {
                promptField = ((CascadingValueProvider) p).getParent();
            } else {
                // The chain ends at a prompt that has no cascading provider, so this prompt is not
                // among the ancestors.
                return false;
            }
        }
        return true;
    }

    /**
     * Get the default value provider, if one is set for this prompt. If not, null is returned.
     * @return the default value provider or null 
     */
    public DynamicValueProvider getDefaultValueProvider() {
        return provider;
    }

    /**
     * Returns the default values for this prompt. The default values are taken from the default value provider
     * if it exists, otherwise the default values given via {@link #setDefaultValues} are returned.
     * @return the default values, or null if there are none
     */
    public DefaultValue[] getDefaultValues() {
        if (provider != null) {
            DefaultValue[] results = provider.getDefaultValues();
            for (int i = 0; i < results.length; i++) {
                // If any value from the provider fails the type check, all results are discarded
                // and an empty array is returned, not null.
                if (!DefaultValue.checkValueType(results[i].getValue(), valueType)) {
                    BaseUtils.error("dynamic default values were not the correct type: " + results[i].getValue().getClass().getCanonicalName() + " for value type " + getValueTypeString());
                    return new DefaultValue[0];
                }
            }
            // keep the prompt editable when the provider returned exactly 1000 values
            if (provider instanceof SQLValueProvider && results.length == 1000) setEditable(true);
            return results;
        }
        // Without a provider and without static defaults, null is returned. Callers such as
        // getDefaultPromptValuesAsString map that to "".
        if (defaultValues == null) return null;
        return defaultValues.toArray(new DefaultValue[0]);
    }

    /**
     * Set the default values this prompt has. 
     * A default value provider set with {@link #setDefaultValueProvider} is removed here.
     * Depending on the prompt behavior, the new default values may be taken as prompt values.
     * @param values the default values for this prompt or null to reset defaults
     */
    public void setDefaultValues(DefaultValue[] values) {
        // The formula references of the old default values are released first, before the list is
        // replaced or cleared.
        if (defaultValues != null) {
            for (int i = 0; i < defaultValues.size(); i++) {
                DefaultValue val = defaultValues.get(i);
                if (val instanceof FormulaDefaultValue) {
                    FormulaField ff = ((FormulaDefaultValue) val).getUnderlyingFormulaField();
                    FormulaField.resetOldFormulaReferences(ff);
                }
            }
        }
        // Null, an empty array or a null first entry removes both the static defaults and the
        // provider.
        if (values == null || values.length == 0 || values[0] == null) {
            defaultValues = null;
            provider = null;
            return;
        }
        // The password check comes after the clearing branch, so a password field can still have
        // its defaults cleared.
        if (isPasswordField()) {
            throw new UnsupportedOperationException("A password field can not have default values");
        }

        // Formula defaults are not range-checked here because their value is computed. Every other
        // value must pass checkRanges before the list is touched.
        for (int i = 0; i < values.length; i++) {
            if (!(values[i] instanceof FormulaDefaultValue)) {
                try {
                    checkRanges(values[i].getValue());
                } catch (ReportException e) {
                    throw new IllegalArgumentException("The default value '" + values[i].getValue() + "' is not in the allowed value range.");
                }
            }
        }
        defaultValues = new ArrayList<DefaultValue>();
        provider = null;
        for (int i = 0; i < values.length; i++) {
            DefaultValue val = values[i];
            defaultValues.add(val);
        }
        // The defaults may become the value right away (see setValuesFromDefaultsIfNecessary).
        // References are then rebuilt for the new formula defaults.
        setValuesFromDefaultsIfNecessary();
        resetReferences();
        setReferences();
    }

    /**
     * Return the default values for the prompt field as a string, without descriptions.
     * @return A string representing all of the default values for this prompt field
     */
    public String getDefaultPromptValuesAsString() {
        DefaultValue[] res = getDefaultValues();
        if (res == null) return "";
        return PromptUtils.parsePrompt(res, valueType);
    }

    /**
     * Add a single default value to this prompt's list of default values 
     * (appends it to the end of the list). A default value provider set with
     * {@link #setDefaultValueProvider} is removed here.
     * @param value the default value to add
     */
    public void addDefaultValue(DefaultValue value) {
        addDefaultValueInternal(value);
        setValuesFromDefaultsIfNecessary();
    }

    private void setValuesFromDefaultsIfNecessary() {
        // take the default values as values if the renderer has an id or the prompt behavior is configured so
        final String name = Utils.PROPERTIES.get(ConfigKey.PROMPT_BEHAVIOR.getKey());
        // Defaults are copied into the value when the renderer has a positive id, or when the
        // configured prompt behavior is TAKE_VALUE_FROM_DEFAULT_VALUES, compared ignoring case.
        if ((renderer != null && renderer.id > 0) || (name != null && name.equalsIgnoreCase("TAKE_VALUE_FROM_DEFAULT_VALUES"))) {
            try {
                setValuesFromDefaults();
            } catch (ReportException e) {
                BaseUtils.printStackTrace(e);
                // A failure is turned into an unchecked IllegalArgumentException, so the public
                // setters that call this need no throws clause.
                throw new IllegalArgumentException("could not set default value as prompt's value:" + e.getMessage());
            }
        }
    }

    private void addDefaultValueInternal(DefaultValue value) {
        if (isPasswordField()) {
            throw new UnsupportedOperationException("Password prompts can not have default values.");
        }
        try {
            // An out-of-range value is reported only through the nested catch. When the min/max
            // getters can be read, the IllegalArgumentException is thrown and the value is not
            // added.
            checkRanges(value.getValue());
        } catch (ReportException e) {
            try {
                throw new IllegalArgumentException("default value (" + value.getValue() + ") was not in the allowed range (" + getMinRangeValue() + " to " + getMaxRangeValue() + ").");
            } catch (ReportException e1) {
                BaseUtils.printStackTrace(e1);
            }
        }
        if (defaultValues == null) {
            defaultValues = new ArrayList<DefaultValue>();
        }
        // Adding a static default removes any provider, so the two never exist at the same time.
        if (provider != null) {
            provider = null;
        }
        defaultValues.add(value);
        if (value instanceof FormulaDefaultValue) {
            FormulaField f = ((FormulaDefaultValue) value).getUnderlyingFormulaField();
            // The formula field behind a formula default is registered as referenced, so it counts
            // as used by this prompt.
            if (f != null) addReferencedObject(f);
        }
    }

    /**
     * Remove the default value from the list of default values for this prompt. The index of the 
     * values array is zero-based, similar to all other specifications of array offsets.
     * @param index the index of the default value to remove
     * @throws IndexOutOfBoundsException if there are no default values or the index is invalid
     */
    public void removeDefaultValue(int index) {
        if (defaultValues == null) {
            throw new IndexOutOfBoundsException("trying to remove a default value when there are none!");
        }
        defaultValues.remove(index);
        // An emptied list goes back to null, which is how "no static defaults" is represented
        // elsewhere (getDefaultValues, saveFieldXML2).
        if (defaultValues.size() == 0) {
            defaultValues = null;
        }
    }

    /**
     * Get the number of default values this prompt has. 0 means it is a typed in field without default values. 
     * @return the number of defaults values of this prompt, or zero if it has none or value provider.
     */
    public int getDefaultValueCount() {
        if (defaultValues == null) return 0;
        return defaultValues.size();
    }

    /**
     * Set the default value at the position <code>index</code>. The index of the values array is zero-based.
     * @param index the zero-based array index where to set into
     * @param value the value to set
     * @throws IndexOutOfBoundsException if there are no default values or the index is invalid
     */
    public void setDefaultValue(final int index, final DefaultValue value) {
        try {
            // The value is range-checked first, so a failing value leaves the list untouched.
            checkRanges(value.getValue());
        } catch (ReportException e) {
            throw new IllegalArgumentException("trying to set illegal default value: " + e.getMessage());
        }
        if (defaultValues != null) {
            defaultValues.set(index, value);
        } else {
            // With no static defaults, every index is out of bounds.
            throw new IndexOutOfBoundsException("" + index + " >= 0");
        }
        setValuesFromDefaultsIfNecessary();
    }

    /**
     * Parse the prompt field attributes, not the default values. They are parsed via parseElement+parseEndElement
     */
    void readFieldProps(int prop, String val, ParserXML parser) {
        try {
            // The prop numbers are parser property codes. Unknown codes go to
            // Field.readFieldProps.
            switch (prop) {
            case 206:
                allowMultipleValues = Boolean.valueOf(val).booleanValue();
                break;
            case 207:
                editable = Boolean.valueOf(val).booleanValue();
                break;
            case 208:
                discreteAndRangeType = Integer.parseInt(val);
                break;
            case 209:
                promptText = val;
                break;
            case 210:
                range = Boolean.valueOf(val).booleanValue();
                break;
            case 214:
                linkID = new Integer(Integer.parseInt(val));
                break;
            case 215:
                minValue = convertToObject(val);
                break;
            case 216:
                maxValue = convertToObject(val);
                break;
            case 221:
                sprocName = val;
                // A blank parameter name falls back to the prompt name.
                if (sprocName.trim().length() == 0) sprocName = name;
                // assume the first table source of the first datasource is the stored procedure
                if (sprocName != null) {
                    Datasource ds = (parser.currentReport.getRenderer().getDbTables().getDatasource(0));
                    // Without an explicit table source, the first table source of the first
                    // datasource is taken as the stored procedure. A table source already set is
                    // kept.
                    if (ds.getTableSourceCount() > 0 && storedProcedure == null) {
                        storedProcedure = ds.getTableSource(0);
                    }
                }
                break;
            case 223:
                // Descriptions arrive one per property, in the order of the default values. The
                // parser keeps the running index, and extra descriptions are dropped with a
                // warning.
                if (parser.promptValueDescIdx < getDefaultValueCount()) {
                    getDefaultValue(parser.promptValueDescIdx).setDescription(val);
                    ++parser.promptValueDescIdx;
                } else {
                    BaseUtils.warning("truncated prompt descriptions for prompt field " + getName() + " - the number of prompt values did not match the number of prompt descriptions!");
                }
                break;
            case 228:
                try {
                    storedProcedure = parser.currentReport.getRenderer().getDbTables().getTablesource(val);
                } catch (ReportException e) {
                    BaseUtils.error(e);
                }

                break;
            case 229:
                descOnly = Boolean.valueOf(val).booleanValue();
                break;
            case 7701:
                editMask = val;
                break;
            default:
                super.readFieldProps(prop, val, parser);
                break;
            }
        } catch (Throwable t) {
            BaseUtils.printStackTrace(t);
        }
    }

    private Object convertToObject(String val) {
        Object obj = null;
        switch (getPromptType()) {
        case 6:
        case 7:
        case 11:
            // All numeric and string-length limits are stored as Double. The other types parse the
            // java.sql text forms, and unknown types give null. Bad text throws, and the callers
            // catch that.
            obj = new Double(val);
            break;

        case 9:
            obj = java.sql.Date.valueOf(val);
            break;

        case 15:
            obj = java.sql.Timestamp.valueOf(val);
            break;

        case 10:
            obj = java.sql.Time.valueOf(val);
            break;

        default:
        }
        return obj;
    }

    /**
     * Get the value of the field.
     * @return the value
     *  
     */
    public Object getValue() {
        return value;
    }

    /**
     * true if this prompt is a parameter of a stored procedure
     */
    public boolean isParameterOfStoredProcedure() {
        // Both the parameter name and the table source must be present. isUsed needs only one of
        // them.
        return sprocName != null && storedProcedure != null;
    }

    /**
     * Returns the stored procedure this prompt is a parameter of.
     * @return the table sources this prompt is used in, or null
     */
    public TableSource[] getTableSources() {
        if (storedProcedure == null) {
            return null;
        }
        return new TableSource[] { storedProcedure };
    }

    /**
     * true if this field is referenced in a table link in a subreport
     */
    public boolean isSubreportLink() {
        return subReportLinkCount > 0;
    }

    /**
     * true if this prompt is a stored procedure parameter, is used in the report or is referenced by a used prompt
     */
    public boolean isUsed() {
        // A stored procedure parameter always counts as used, even when the report does not use
        // it.
        if (storedProcedure != null || (sprocName != null && sprocName.trim().length() > 0)) return true;
        if (!super.isUsed()) {
            // Otherwise the prompt counts as used when a prompt that is itself used holds a
            // reference to it, for example a cascading child.
            ReferenceHolder[] rh = getReferenceHolders();
            for (int i = 0; i < rh.length; i++) {
                if (rh[i] instanceof PromptField && ((PromptField) rh[i]).isUsed()) return true;
            }
            return false;
        }
        return true;
    }

    /**
     * True only when nothing else in the report uses the prompt and it belongs to exactly this
     * table source.
     */
    boolean isUsedBySPOnly(TableSource ts) {
        if (super.isUsed()) {
            return false;
        }
        if (storedProcedure == ts) {
            return true;
        }
        return false;
    }

    /**
     * Gets the i-th default value defined for this PromptField.
     * 
     * @param index The index of an element in the array.
     * @return the i-th default value
     */
    public DefaultValue getDefaultValue(int index) {
        if (defaultValues == null) {
            throw new IndexOutOfBoundsException("trying to retrieve a default value when there are none!");
        }
        return defaultValues.get(index);
    }

    protected void saveFieldXML2(PrintWriter pw, int indent) {
        String tabs = BaseUtils.getIndent(indent);
        StringBuilder sb = new StringBuilder();

        // The allowed Attributes are listed in the enum.
        CoderXML.printAttributeXML2(sb, indent, PromptFieldAttributes.AllowMultipleValues.name(), CoderXML.printBoolean(allowMultipleValues));
        CoderXML.printAttributeXML2(sb, indent, PromptFieldAttributes.DiscreteOrRange.name(), CoderXML.printInteger(discreteAndRangeType));
        CoderXML.printAttributeXML2(sb, indent, PromptFieldAttributes.AllowEditing.name(), CoderXML.printBoolean(editable));
        CoderXML.printAttributeXML2(sb, indent, PromptFieldAttributes.DescriptionOnly.name(), CoderXML.printBoolean(descOnly));
        CoderXML.printAttributeXML2(sb, indent, PromptFieldAttributes.EditMask.name(), editMask);

        // Limits are written only while ranges are enabled, and each only when it is not null.
        // Numeric and string types are written as doubles, and the date types use java.sql
        // toString, which is the form convertToObject reads back.
        if (range) {
            String theValue = "";
            
            int type = getPromptType();
            if ((type == 6 ||
                 type == 7 ||
                 type == 11) && minValue != null
               ) {
                theValue = CoderXML.printDouble(((Number) minValue).doubleValue());
            } else if (type == 9 && minValue != null) {
                theValue = minValue.toString();
            } else if (type == 10 && minValue != null) {
                theValue = minValue.toString();
            } else if (type == 15 && minValue != null) {
                theValue = minValue.toString();
            }
            if (theValue.length() != 0) {
                CoderXML.printAttributeXML2(sb, indent, PromptFieldAttributes.MinRange.name(), theValue);
            }

            theValue = "";
            if ((type == 6 ||
                    type == 7 ||
                    type == 11) && maxValue != null
                   ) {
                theValue = CoderXML.printDouble(((Number) maxValue).doubleValue());
            } else if (type == 9 && maxValue != null) {
                theValue = maxValue.toString();
            } else if (type == 10 && maxValue != null) {
                theValue = maxValue.toString();
            } else if (type == 15 && maxValue != null) {
                theValue = maxValue.toString();
            }
            if (theValue.length() != 0) {
                CoderXML.printAttributeXML2(sb, indent, PromptFieldAttributes.MaxRange.name(), theValue);
            }
        }
        CoderXML.printAttributeXML2(sb, indent, PromptFieldAttributes.PromptText.name(), promptText);
        CoderXML.printAttributeXML2(sb, indent, PromptFieldAttributes.UseRange.name(), CoderXML.printBoolean(range));
        if (linkID != null) {
            CoderXML.printAttributeXML2(sb, indent, PromptFieldAttributes.Id.name(), CoderXML.printInteger(linkID.intValue()));
        }
        CoderXML.printAttributeXML2(sb, indent, PromptFieldAttributes.SprocParameterName.name(), sprocName);
        
        if (storedProcedure != null) {
            CoderXML.printAttributeXML2(sb, indent, PromptFieldAttributes.TablesourceName.name(), storedProcedure.getAlias());
        }

        // default prompt values
        if (provider != null) {
            sb.append(tabs).append("<").append(PromptFieldAttributes.DefaultValueProvider.name());
            if (provider instanceof QueryValueProvider) {
                ///////////////////////////////////////////////////////////////////////////
                // Query Value Provider                                                  //
                ///////////////////////////////////////////////////////////////////////////
                QueryValueProvider qvp = (QueryValueProvider) provider;

                CoderXML.printParameter(sb, "type", "sql");
                sb.append(">\n");
                sb.append(tabs);

                // Windows line breaks in the SQL are normalized to \n before writing.
                CoderXML.printAttributeXML2(sb, indent, PromptFieldAttributes.Query.name(), qvp.getSQL().replaceAll("\r\n", "\n"));
                String str = qvp.getFieldRefName();
                if (str != null) {
                    sb.append(tabs);
                    CoderXML.printAttributeXML2(sb, indent, PromptFieldAttributes.ReferenceName.name(), str);
                }

                str = qvp.getDatasource().getDataSourceConfigurationName();
                if (str != null) {
                    sb.append(tabs);
                    CoderXML.printAttributeXML2(sb, indent, PromptFieldAttributes.DataSourceName.name(), str);
                }

            } else if (provider instanceof CascadingValueProvider) {
                ///////////////////////////////////////////////////////////////////////////
                // Cascading Value Provider                                              //
                ///////////////////////////////////////////////////////////////////////////
                CoderXML.printParameter(sb, "type", "cascading");
                sb.append(">\n");

                CascadingValueProvider cvp = (CascadingValueProvider) provider;
                sb.append(tabs);
                CoderXML.printAttributeXML2(sb, indent, PromptFieldAttributes.SortType.name(), CoderXML.printInteger(cvp.getSortType()));
                
                sb.append(tabs);
                CoderXML.writeFieldReferenceXML2(sb, indent, cvp.getValues(), "dynamic value field");

                if (cvp.getDescriptions() != null) {
                    sb.append(tabs);
                    CoderXML.writeFieldReferenceXML2(sb, indent, cvp.getDescriptions(), "dynamic description field");
                }

                sb.append(tabs);
                CoderXML.writeFieldReferenceXML2(sb, indent, cvp.getParent(), "cascading parent");

            } else if (provider instanceof FieldValueProvider) {
                ///////////////////////////////////////////////////////////////////////////
                // Field Value Provider                                                  //
                ///////////////////////////////////////////////////////////////////////////
                CoderXML.printParameter(sb, "type", "field");
                sb.append(">\n");

                FieldValueProvider fvp = (FieldValueProvider) provider;
                sb.append(tabs);
                CoderXML.printAttributeXML2(sb, indent, PromptFieldAttributes.SortType.name(), CoderXML.printInteger(fvp.getSortType()));
                
                sb.append(tabs);
                CoderXML.writeFieldReferenceXML2(sb, indent, fvp.getValues(), "dynamic value field");

                if (fvp.getDescriptions() != null) {
                    sb.append(tabs);
                    CoderXML.writeFieldReferenceXML2(sb, indent, fvp.getDescriptions(), "dynamic description field");
                }

            } else {
                sb.append(">\n");
                if (BaseUtils.isDebug()) BaseUtils.debug("could not save dynamic value provider");
            }

            sb.append(tabs).append("<").append("/").append(PromptFieldAttributes.DefaultValueProvider.name()).append(">\n");

        } else { // no default value provider
            if (defaultValues != null) {
                ///////////////////////////////////////////////////////////////////////////
                // Static Default Values                                                 //
                ///////////////////////////////////////////////////////////////////////////
                int size = getDefaultValueCount();
                sb.append(tabs).append("<").append(PromptFieldAttributes.DefaultPromptValues.name()).append(">\n");
                String[] desc = getPromptValueDescriptions();

                for (int k = 0; k < size; k++) {
                    sb.append(tabs).append(tabs).append("<").append(PromptFieldAttributes.DefaultValue.name());

                    // The description attribute is only written when it is not empty.
                    if (desc != null && desc.length > k && desc[k] != null && !desc[k].equals("")) {
                        sb.append(CoderXML.printParameter("description", desc[k]));
                    }

                    DefaultValue def = (getDefaultValue(k));
                    // A formula default is written as element text plus its syntax, and parseText
                    // and parseEndElement read it back. A plain value is written as a value
                    // attribute, which parseElement reads directly.
                    if (def instanceof FormulaDefaultValue) {
                        // write formula
                        sb.append(">\n");
                        sb.append(tabs + tabs + tabs + CoderXML.printTextData(((FormulaDefaultValue) def).getFormulaText()) + "\n");
                        
                        sb.append(tabs + tabs + tabs);
                        // The written number depends on isBasicSyntax. parseElement stores it
                        // under BasicSyntax, and parseEndElement passes it to setSyntax.
                        CoderXML.printAttributeXML2(sb, 0, FormulaField.FormulaAttributes.BasicSyntax.name(), CoderXML.printInteger(((FormulaDefaultValue)def).isBasicSyntax() ?
                                1002 : 1001));

                        sb.append(tabs).append(tabs).append("<").append("/").append(PromptFieldAttributes.DefaultValue.name()).append(">\n");
                    } else {
                        // static value as attribute
                        sb.append(CoderXML.printParameter("value", PromptUtils.parsePrompt(def.getValue(), getPromptType())));

                        sb.append("/>\n"); // EndElement DefaultValue
                    }
                }
                sb.append(tabs).append("<").append("/").append(PromptFieldAttributes.DefaultPromptValues.name()).append(">\n");
            }
        }

        if (sb.length() > 0) pw.print(sb);
    }

    public void parseText(String text, Map<String, Object> renderer) {
        // Text is taken as the formula of a default value only while parseElement has marked the
        // current DefaultValue as a formula.
        if(PARSER_MAP_VALUE_DEFAULT_VALUE_TYPE_FORMULA.equals(renderer.get(PARSER_MAP_KEY_DEFAULT_VALUE_TYPE))) {
            renderer.put(PARSER_MAP_KEY_DEFAULT_VALUE_FORMULA, text);
        } else {
            super.parseText(text, renderer);
        }
    }

    public NodeParser parseElement(XMLTag elementType, String name, Attributes atts, Map<String, Object> renderer) throws FatalParserException {
        try {
            // valueOf throws IllegalArgumentException for unknown element names. The catch below
            // prints it and returns null.
            PromptFieldAttributes rfn = PromptFieldAttributes.valueOf(name);

            String value = atts.getValue("value");

            SQLValueProvider dvp = null;

            switch (rfn) {

            case DefaultValue:
                // Only a DefaultValue inside DefaultPromptValues is a static default. With a value
                // attribute it is added at once. Without one, the formula follows as text, and the
                // parser map keeps type and description until parseEndElement.
                if (elementType == XMLTag.DefaultPromptValues) {
                    String formula = atts.getValue("value");
                    String description = atts.getValue("description");
                    if (formula != null) {
                        // addDefaultValueInternal is used, not addDefaultValue, so values are not
                        // copied into the prompt value while parsing. That is done once in
                        // parseEndElement.
                        addDefaultValueInternal(DefaultValue.createDefaultValueFromFormula(formula, description, this.renderer.getEngine()));
                        return null;
                    }
                    // the formula follows as text of the element
                    renderer.put(PARSER_MAP_KEY_DEFAULT_VALUE_TYPE, PARSER_MAP_VALUE_DEFAULT_VALUE_TYPE_FORMULA);
                    renderer.put(PARSER_MAP_KEY_DEFAULT_VALUE_DESCRIPTION, description);
                }
                return null;

            case BasicSyntax:
                renderer.put(PARSER_MAP_KEY_DEFAULT_VALUE_SYNTAX, Integer.valueOf(value));
                return null;
            
            case Name:
                setName(value);
                break;

            case PromptText:
                setPromptText(value);
                break;

            case AllowMultipleValues:
                setAllowMultipleValues(Boolean.valueOf(value).booleanValue());
                break;

            case DiscreteOrRange:
                setDiscreteOrRangeType(Integer.valueOf(value).intValue());
                break;

            case DescriptionOnly:
                setDescriptionOnly(Boolean.valueOf(value).booleanValue());
                break;

            case UseRange:
                setUseRange(Boolean.valueOf(value).booleanValue());
                break;

            case EditMask:
                // The edit mask is assigned directly rather than through setPasswordField, so the
                // defaults and other flags read from the file are not reset.
                editMask = value;
                break;

            case AllowEditing:
                setEditable(Boolean.valueOf(value).booleanValue());
                break;

            case Id:
                linkID = Integer.valueOf(value);
                break;

            case TablesourceName:
                try {
                    storedProcedure = this.renderer.getDbTables().getTablesource(value);
                } catch (ReportException e) {
                    BaseUtils.error(e);
                }
                break;

            case SprocParameterName:
                sprocName = value;
                // A blank parameter name falls back to the prompt name, as in readFieldProps.
                if (sprocName.trim().length() == 0) sprocName = this.name;
                break;

            case MinRange:
                minValue = convertToObject(value);
                break;

            case MaxRange:
                maxValue = convertToObject(value);
                break;

            case DefaultValueProvider:
                /**
                 * The engine and the new default value provider are stored in the parser map
                 * and are evaluated in parseEndElement.
                 */
                value = atts.getValue("type");
                // The engine and the new provider are kept in the parser map. The provider is
                // returned as the node parser, so the nested elements fill it in.
                renderer.put(PromptFieldMapConstants.CurrentEngine.name(), this.renderer.getEngine());

                // An unknown or missing type leaves the provider null. Then nothing is stored for
                // it in parseEndElement.
                if ("sql".equals(value)) {
                    dvp = new QueryValueProvider();
                } else if ("cascading".equals(value)) {
                    dvp = new CascadingValueProvider();
                } else if ("field".equals(value)) {
                    dvp = new FieldValueProvider();
                }
                renderer.put(PromptFieldMapConstants.CurrentDefaultValueProvider.name(), dvp);

                break;

            default:
                return null;
            }

            return dvp;

        } catch (ReportException e) {
            BaseUtils.printStackTrace(e);
        } catch (IllegalArgumentException e) {
            BaseUtils.printStackTrace(e);
        }

        return null;
    }

    public void parseEndElement(XMLTag elementType, String name, Map<String, Object> renderer) throws FatalParserException {
        if (XMLTag.DefaultValue.name().equals(name)) {
            String formula = (String) renderer.get(PARSER_MAP_KEY_DEFAULT_VALUE_FORMULA);
            Integer syntax = (Integer) renderer.get(PARSER_MAP_KEY_DEFAULT_VALUE_SYNTAX);
            String description = (String) renderer.get(PARSER_MAP_KEY_DEFAULT_VALUE_DESCRIPTION);
            // A formula default is built only when the text, the syntax and the formula marker are
            // all present. It becomes a separate formula field whose syntax is taken from the
            // file.
            if (formula != null && syntax != null && PARSER_MAP_VALUE_DEFAULT_VALUE_TYPE_FORMULA.equals(renderer.get(PARSER_MAP_KEY_DEFAULT_VALUE_TYPE))) {
                try {
                    FormulaField ff = this.renderer.getEngine().getFields().addFormulaField("defaultvalueformula", formula, 3);
                    ff.setSyntax(syntax);
                    addDefaultValueInternal(DefaultValue.createFormulaFieldDefaultValueFromFormula(ff, description, getValueType(), this.renderer.getEngine()));
                } catch (ReportException e) {
                    BaseUtils.printStackTrace(e);
                }
            }
            // The map keys are cleared after every DefaultValue, so the next default does not
            // inherit a formula, description or syntax.
            renderer.remove(PARSER_MAP_KEY_DEFAULT_VALUE_FORMULA);
            renderer.remove(PARSER_MAP_KEY_DEFAULT_VALUE_DESCRIPTION);
            renderer.remove(PARSER_MAP_KEY_DEFAULT_VALUE_SYNTAX);
            renderer.remove(PARSER_MAP_KEY_DEFAULT_VALUE_TYPE);
            super.parseEndElement(elementType, name, renderer);
            return;
        }
        /**
         * If there is a dynamic default value provider, validate it and set it to the prompt.
         */
        DynamicValueProvider dvp = (DynamicValueProvider) renderer.get(PromptFieldMapConstants.CurrentDefaultValueProvider.name());
        if (dvp != null) { // Does this field have a dynamic value provider?
            try {
                if (dvp instanceof CascadingValueProvider) {
                    CascadingValueProvider cvp = (CascadingValueProvider) dvp;
                    // An incomplete provider is dropped with a warning, and the prompt keeps no
                    // provider. The finally block still removes it from the parser map. The early
                    // return also skips setValuesFromDefaultsIfNecessary and the parent end
                    // handling.
                    if (cvp.getParent() == null || cvp.getParent().getDefaultValueProvider() == null || cvp.getValues() == null) {
                        BaseUtils.warning("could not read cascading prompt: parent - " + cvp.getParent() + "; values - " + cvp.getValues());
                        return;
                    }
                } else if (dvp instanceof FieldValueProvider) {
                    FieldValueProvider fvp = (FieldValueProvider) dvp;
                    if (fvp.getValues() == null) {
                        BaseUtils.warning("could not read dynamic prompt: values - " + fvp.getValues());
                        return;
                    }
                } else if (dvp instanceof QueryValueProvider) {
                    QueryValueProvider qvp = (QueryValueProvider) dvp;
                    if (qvp.getSQL() == null || qvp.getDatasource() == null) {
                        BaseUtils.warning("could not read dynamic query-based prompt: sql - " + qvp.getSQL() + "; datasource - " + qvp.getDatasource());
                        return;
                    }
                }
                // setDefaultValueProvider also checks for circular cascading and rebuilds
                // references, so a loop read from a file throws here.
                this.setDefaultValueProvider(dvp);
            } finally {
                renderer.remove(PromptFieldMapConstants.CurrentDefaultValueProvider.name());
            }
        }
        // This runs once per closing element, after the provider or defaults are in place, and may
        // copy the defaults into the value.
        setValuesFromDefaultsIfNecessary();

        super.parseEndElement(elementType, name, renderer);
    }

    /**
     * All ReferenceHolder calls are delegated to this holder. Formula defaults and the provider
     * are handled in resetReferences and setReferences.
     */
    private DefaultReferenceHolder defaultHolder = new DefaultReferenceHolder(this);

    /**
     * {@inheritDoc}
     */
    public void addReferencedObject(ReferencedObject ro) {
        defaultHolder.addReferencedObject(ro);
    }

    /**
     * {@inheritDoc}
     */
    public void removeReferencedObject(ReferencedObject ro) {
        defaultHolder.removeReferencedObject(ro);
    }

    /**
     * {@inheritDoc}
     */
    public int getReferencedObjectCount() {
        return defaultHolder.getReferencedObjectCount();
    }

    /**
     * {@inheritDoc}
     */
    public ReferencedObject[] getReferencedObjects() {
        return defaultHolder.getReferencedObjects();
    }

    /**
     * {@inheritDoc}
     */
    public void resetReferences() {
        // The references held by the formula fields of formula defaults are released along with
        // this prompt's own.
        defaultHolder.resetReferences();
        if (defaultValues != null) {
            for (int i = 0; i < defaultValues.size(); i++) {
                DefaultValue val = defaultValues.get(i);
                if (val instanceof FormulaDefaultValue) {
                    FormulaField ff = ((FormulaDefaultValue) val).getUnderlyingFormulaField();
                    if (ff != null) ff.resetReferences();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public final int getRealReferencedObjectCount() {
        return defaultHolder.getRealReferencedObjectCount();
    }

    /**
     * {@inheritDoc}
     */
    public void setReferences() {

        // A cascading provider registers this prompt as a holder of its parent prompt. That link
        // is how isUsed and the parent see the dependency.
        DynamicValueProvider dvp = getDefaultValueProvider();
        if (dvp != null) {
            if (dvp instanceof CascadingValueProvider) {
                ((CascadingValueProvider) dvp).getParent().addReferenceHolder(this);
            }
        }

        if (dvp != null) {
            if (dvp instanceof FieldValueProvider) {
                FieldValueProvider fvp = ((FieldValueProvider) dvp);
                fvp.getValues().addReferenceHolder(this);
                DatabaseField desc = fvp.getDescriptions();
                if (desc != null) {
                    desc.addReferenceHolder(this);
                }
            }
        }

        if (defaultValues != null) {
            for (int i = 0; i < defaultValues.size(); i++) {
                DefaultValue val = defaultValues.get(i);
                if (val instanceof FormulaDefaultValue) {
                    FormulaField ff = ((FormulaDefaultValue) val).getUnderlyingFormulaField();
                    if (ff != null) {
                        // Each formula default first rebuilds its own references, then registers
                        // this prompt as its holder.
                        ff.resetReferences();
                        ff.setReferences();
                        ff.addReferenceHolder(this);
                    }
                }
            }
        }
    }

    public Field duplicate(String newName) {
        try {
            // The copy gets the base type only. Flags and settings are applied separately below.
            PromptField f = renderer.getFields().addPromptField(newName, getPromptText(), getPromptType());
            f.setAllowMultipleValues(getAllowMultipleValues());
            f.setDescriptionOnly(isDescriptionOnly());
            f.setDiscreteOrRangeType(getDiscreteOrRangeType());
            f.setEditable(isEditable());
            // Ranges must be enabled before the limits are copied, because the limit setters throw
            // otherwise. The maximum is set first while the new minimum is still null, then the
            // minimum is checked against it.
            f.setUseRange(getUseRange());
            if (getUseRange()) {
                f.setMaxRangeValue(getMaxRangeValue());
                f.setMinRangeValue(getMinRangeValue());
            }
            if (getDefaultValueProvider() == null) {
                DefaultValue[] dv = getDefaultValues();
                if (dv != null) {
                    // Static defaults are cloned and added through addDefaultValue, so the copy
                    // may also take them as its value.
                    for (DefaultValue element : dv) {
                        try {
                            f.addDefaultValue((DefaultValue) element.clone());
                        } catch (CloneNotSupportedException e) {
                            BaseUtils.printStackTrace(e);
                        }
                    }
                }
            } else if (provider instanceof QueryValueProvider) {
                QueryValueProvider dvp = (QueryValueProvider) getDefaultValueProvider();
                // Only the SQL and the datasource are carried into the new query provider.
                f.setDefaultValueProvider(new QueryValueProvider(dvp.getSQL(), dvp.getDatasource()));
            } else if (provider instanceof CascadingValueProvider) {
                CascadingValueProvider dvp = (CascadingValueProvider) getDefaultValueProvider();
                f.setDefaultValueProvider(new CascadingValueProvider(dvp.getParent(), dvp.getParentSource(), dvp.getValues(), dvp.getDescriptions(), dvp.getSortType()));
            } else if (provider instanceof FieldValueProvider) {
                FieldValueProvider dvp = (FieldValueProvider) getDefaultValueProvider();
                f.setDefaultValueProvider(new FieldValueProvider(dvp.getValues(), dvp.getDescriptions(), dvp.getSortType()));
            } else {
                BaseUtils.warning("cannot duplicate default value provider while duplicating " + getName() + " - using no default value provider instead...");
            }
            return f;
        } catch (ReportException re) {
            throw new IllegalArgumentException("cannot duplicate prompt field with name " + newName, re);
        }
    }

    void setFormulaAst(final Evaluable ast) {
        formulaAst = ast;
    }

    /**
     * Returns the formula AST of this prompt.
     */
    public Evaluable getFormulaAst() {
        return formulaAst;
    }

    static void checkPromptDataType(Object value, int promptType, String ffname, String requiredType) throws ReportException {
        // A null value is accepted without any check, so a null element inside an array also
        // passes. Any type not listed below falls through to the WrongPromptData exception.
        if (value == null) return; // not checked here
        // Only the low seven bits of the type are compared, so the array flag (256) and the range
        // flag (128) do not matter. For example, 390 % 128 == 6.
        switch (promptType % 128) {
        case 6:
        case 7:
            if (value instanceof java.lang.Number) {
                return;
            } else if (value instanceof FormulaRange) {
                // A range whose bounds are strings or null is accepted for these numeric types.
                if (((FormulaRange) value).getFrom() instanceof java.lang.Number && ((FormulaRange) value).getTo() instanceof java.lang.Number || ((FormulaRange) value).getFrom() instanceof String || ((FormulaRange) value).getTo() instanceof String || (((FormulaRange) value).getFrom() == null) || (((FormulaRange) value).getTo() == null)) {
                    return;
                }
            } else if (value instanceof Object[]) {
                // Arrays are checked element by element by recursion, so nested arrays and ranges
                // inside arrays follow the same rules as single values.
                for (int i = 0; i < (((Object[]) value)).length; i++) {
                    checkPromptDataType((((Object[]) value))[i], promptType, ffname, requiredType);
                }
                return;
            }
            break;
        case 11:
            if (value instanceof java.lang.String) return;
            else if (value instanceof FormulaRange) {
                if ((((FormulaRange) value).getFrom() instanceof String || ((FormulaRange) value).getFrom() == null) && ((FormulaRange) value).getTo() instanceof String || ((FormulaRange) value).getTo() == null) return;
            } else if (value instanceof Object[]) {
                for (int i = 0; i < (((Object[]) value)).length; i++) {
                    checkPromptDataType((((Object[]) value))[i], promptType, ffname, requiredType);
                }
                return;
            }
            break;
        case 9:
            if (value instanceof java.util.Date) return;
            else if (value instanceof FormulaRange) {
                if ((((FormulaRange) value).getFrom() instanceof java.util.Date || ((FormulaRange) value).getFrom() == null) && ((FormulaRange) value).getTo() instanceof java.util.Date || ((FormulaRange) value).getTo() == null) return;
            } else if (value instanceof Object[]) {
                for (int i = 0; i < (((Object[]) value)).length; i++) {
                    checkPromptDataType((((Object[]) value))[i], promptType, ffname, requiredType);
                }
                return;
            }
            break;
        case 10:
            if (value instanceof java.util.Date) return;
            else if (value instanceof FormulaRange) {
                if ((((FormulaRange) value).getFrom() instanceof java.util.Date || ((FormulaRange) value).getFrom() == null) && ((FormulaRange) value).getTo() instanceof java.util.Date || ((FormulaRange) value).getTo() == null) return;
            } else if (value instanceof Object[]) {
                for (int i = 0; i < (((Object[]) value)).length; i++) {
                    checkPromptDataType((((Object[]) value))[i], promptType, ffname, requiredType);
                }
                return;
            }
            break;
        case 15:
            if (value instanceof java.util.Date) return;
            else if (value instanceof FormulaRange) {
                // Unlike the other branches, this one is written as a rejection test. It breaks
                // out to the exception and otherwise accepts the range.
                if (((((FormulaRange) value).getFrom() instanceof java.util.Date == false && ((FormulaRange) value).getFrom() != null) || ((FormulaRange) value).getTo() instanceof java.util.Date == false) && ((FormulaRange) value).getTo() != null) break;

                return;
            } else if (value instanceof Object[]) {
                for (int i = 0; i < (((Object[]) value)).length; i++) {
                    checkPromptDataType((((Object[]) value))[i], promptType, ffname, requiredType);
                }
                return;
            }
            break;

        case 8:
            if (value instanceof java.lang.Boolean) return;
            else if (value instanceof FormulaRange) {
                if (((((FormulaRange) value).getFrom() instanceof java.lang.Boolean) || (((FormulaRange) value).getFrom() == null)) && ((FormulaRange) value).getTo() instanceof java.lang.Boolean || ((FormulaRange) value).getTo() == null) return;
            } else if (value instanceof Object[]) {
                for (int i = 0; i < (((Object[]) value)).length; i++) {
                    checkPromptDataType((((Object[]) value))[i], promptType, ffname, requiredType);
                }
                return;
            }
            break;
        case 14:
            // This type accepts only a raw byte array. A range or an array of it is rejected.
            if (value instanceof byte[]) return;
            break;
        }

        throw ReportExceptionFactory.createReportException(ErrorCode.WrongPromptData, new Object[]{ffname, value, value.getClass().getName(), requiredType});
    }

    /**
     * Copies the SP parameter attributes to the given prompt
     */
    public void copySPParametersTo(PromptField prompt) {
        // Only non-null settings are copied. The table source is looked up by alias in the target
        // prompt's own renderer and is kept only if found there.
        if (sprocName != null) {
            prompt.sprocName = sprocName;
        }
        if (storedProcedure != null) {
            TableSource c;
            try {
                c = prompt.renderer.getDbTables().getTablesource(storedProcedure.getAlias());
                if (c != null) {
                    prompt.storedProcedure = c;
                }

            } catch (ReportException e) {
                BaseUtils.warning(e);
            }
        }
    }
}
