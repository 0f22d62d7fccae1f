package com.inet.report;

import com.inet.report.i18n.Msg;

import java.io.PrintWriter;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * PromptField represents prompt fields in a report.
 */
public class PromptField extends Field implements ReferenceHolder {

    /**
     * true once a prompt value has been set
     */
    transient boolean valueSet;
    /**
     * Static, so it suppresses defaults for every prompt at once.
     */
    static boolean suppressDefaults = false;
    private ArrayList<DefaultValue> defaultValues;
    private DynamicValueProvider dynamicValueProvider;
    String sprocParameterName;
    TableSource tableSource;
    String promptText;
    boolean allowMultipleValues;
    /**
     * flag for Discrete, Range values or both
     */
    int discreteOrRangeType;
    boolean useRange;
    Object minRangeValue;
    Object maxRangeValue;
    String editMask = "";
    int sortType;
    Integer linkId;
    /**
     * Number of fields linked from the subreport parameters.
     */
    int subreportLinkCount;
    Object promptValue;
    private boolean descriptionOnly;
    private boolean editable = true;

    /**
     * flag for use of discrete values only
     */
    public final static int DISCRETE_VALUE = 0;
    /**
     * flag for use of range values only
     */
    public final static int RANGE_VALUE = 1;
    /**
     * flag for use Discrete and Range Values
     */
    public final static int DISCRETE_AND_RANGE_VALUE = 2;

    /**
     * list of objects which reference this prompt. type: ReferenceTarget -> ReferenceCount (how often
     * referenced)
     */
    private HashMap<ReferenceTarget, ReferenceCount> referencedObjects = new HashMap<>();

    PromptField(ReportModel report) {
        super();
        this.type = 16;
        this.report = report;
        // Prompts start out editable; the other flags keep their Java defaults, which means
        // discrete mode (0), a single value and no range.
        editable = true;
    }


    /**
     * sets the identifier of the prompt field.
     *
     * @param name the identifier
     * @throws ReportException if the name is null or empty or another prompt already has this name
     */
    @Override
    public final void setName(String name) throws ReportException {
        // Empty names are refused even while no report is attached yet.
        if (name == null || name.length() == 0) {
            throw ReportExceptionFactory.createReportException(report.getEngine(), "The name of a prompt field cannot be empty");
        }

        // Setting the current name again returns before the duplicate check.
        if (name.equals(this.name)) {
            return;
        }
        // Without a report, nothing is renamed and no duplicate check runs.
        if (report == null) {
            return; // happens at load-time when report is not set to prompt yet
        } else {
            if (Fields.containsName(report.fieldList, name)) {
                throw ExceptionFactory.nameAlreadyExistsException(report.getEngine(), "PromptField", name);
            }
        }
        rename(name);
    }


    /**
     * gets the prompttext
     *
     * @return prompttext
     */
    public final String getPromptText() {
        return promptText;
    }


    /**
     * sets the prompttext
     *
     * @param promptText prompttext
     */
    public final void setPromptText(String promptText) {
        this.promptText = promptText;
    }


    /**
     * returns the value of this prompt
     */
    public final Object getPromptValue() {
        return getValue();
    }

    /**
     * Check if a value is in the range of minRangeValue and maxRangeValue
     *
     * @param value the value
     * @throws ReportException if the value is not comparable with minRangeValue or maxRangeValue or
     *             is not in the specified range
     */
    final void checkRange(Object value) throws ReportException {
        // Nothing is checked unless range restriction is on and at least one bound is set. A
        // missing bound leaves that side open.
        if (!useRange) {
            return;
        }
        if (minRangeValue == null && maxRangeValue == null) {
            return;
        }

        // A range is checked at both ends and an array element by element, recursively, so an
        // array of ranges has every end checked.
        if (value instanceof FormulaRange) {
            FormulaRange r = (FormulaRange) value;
            checkRange(r.getFrom());
            checkRange(r.getTo());
            return;
        } else if (value instanceof Object[]) {
            for (int i = 0; i < ((Object[]) value).length; i++) {
                checkRange(((Object[]) value)[i]);
            }
            return;
        }

        // Except for boolean prompts, a null value or one whose class does not match the prompt
        // type fails every case below and is reported as out of range. Types without a case here
        // also end in the error.
        switch (getPromptType()) {
            case 11: // string, the length is checked against the range

                // For strings the bounds limit the length, not the text: with min 2 and max 5,
                // "abc" passes and "abcdef" fails. If this test fails, control falls through into
                // the number cases; a String is no Number, so it reaches the error below.
                if (value instanceof String && (minRangeValue == null || ((String) value).length() >= ((Number) minRangeValue).doubleValue()) &&
                        (maxRangeValue == null || ((String) value).length() <= ((Number) maxRangeValue).doubleValue())) {
                    return;
                }

            case 6: // number types
            case 7:

                if (value instanceof Number) {
                    Number promptValue = (Number) value;
                    if ((minRangeValue == null || promptValue.doubleValue() >= ((Number) minRangeValue).doubleValue()) &&
                            (maxRangeValue == null || promptValue.doubleValue() <= ((Number) maxRangeValue).doubleValue())) {
                        return;
                    }
                }
                break;
            case 8: // boolean
                // range limits do not apply to boolean values
                return;
            case 9: // date, time and timestamp
            case 10:
            case 15:
                if (value instanceof Date) {
                    Date dateValue = (Date) value;
                    // Date bounds are inclusive, so a value equal to either bound passes.
                    // java.sql.Date, Time and Timestamp are all java.util.Date, so one test covers
                    // types 9, 10 and 15.
                    if ((minRangeValue == null || ((Date) minRangeValue).before(dateValue) || minRangeValue.equals(dateValue)) &&
                            (maxRangeValue == null || ((Date) maxRangeValue).after(dateValue) || maxRangeValue.equals(dateValue))) {
                        return;
                    }
                }
                break;
        }

        int msgnr = Msg.getMsgNumber("valueNoBetweenMinMax");

        String msg;
        switch (getPromptType()) {
            case 6:
            case 7:
            case 11:
                msg = report.getEngine().getMsg("valueNoBetweenMinMax", minRangeValue, maxRangeValue, name);
                break;
            case 8:
                // not reached, boolean values return above
                msg = "Range limitations for ranges with boolean type make no sense.";
                break;
            case 9:
                msg = report.getEngine().getMsg("valueNoBetweenMinMax", minRangeValue, maxRangeValue, name);
                break;
            case 10:
                msg = report.getEngine().getMsg("valueNoBetweenMinMax", minRangeValue, maxRangeValue, name);
                break;
            case 15:
                msg = report.getEngine().getMsg("valueNoBetweenMinMax", minRangeValue, maxRangeValue, name);
                break;
            default:
                msg = new StringBuffer().append("Unknown value type for prompt ").append(name).toString();
        }

        // The failure is raised as a PromptRequestWarning carrying the engine instance for this
        // report.
        throw new PromptRequestWarning(msg, msgnr, Engine.getInstance(report));
    }

    /**
     * sets the prompt value; the value is checked against the prompt type
     */
    public final void setPromptValue(Object value) throws ReportException {
        // null clears the value in every mode and still counts as set.
        if (value == null) {
            promptValue = value;
            valueSet = true;
            return;
        }

        // In multi-value mode the value must be an Object[] and each element is type-checked.
        // Range elements are rejected in DISCRETE_VALUE mode and discrete elements in RANGE_VALUE
        // mode; DISCRETE_AND_RANGE_VALUE accepts both.
        if (allowMultipleValues) {
            if (value instanceof Object[]) {
                Object[] values = (Object[]) value;
                for (int i = 0; i < values.length; i++) {
                    report.getEngine().checkPromptType(values[i], valueType, name, getValueTypeName());
                    if (values[i] instanceof FormulaRange) {
                        if (discreteOrRangeType == DISCRETE_VALUE) {
                            throw ReportExceptionFactory.createReportException("WrongRangeValue",
                                    new Object[] {String.valueOf(discreteOrRangeType)}, report.getEngine().getMsg());
                        }
                        checkRange(values[i]);
                    } else if (discreteOrRangeType == RANGE_VALUE) {
                        throw ReportExceptionFactory.createReportException("WrongRangeValue",
                                new Object[] {String.valueOf(discreteOrRangeType)}, report.getEngine().getMsg());
                    } else {
                        checkRange(values[i]);
                    }
                }
                // The array is stored only after every element has passed, so a failing element
                // leaves the previous value in place.
                valueSet = true;
                promptValue = value;
                return;
            } else {
                throw ReportExceptionFactory.createReportException("WrongMultipleDiscreteValue",
                        new Object[] {String.valueOf(allowMultipleValues)}, report.getEngine().getMsg());
            }
        } else if (discreteOrRangeType == DISCRETE_VALUE) {
            // Single discrete mode accepts neither an array nor a range.
            if (!(value instanceof Object[]) && !(value instanceof FormulaRange)) {
                // check if the value has the valuetype of the promptfield
                report.getEngine().checkPromptType(value, valueType, name, getValueTypeName());
                if (useRange) {
                    checkRange(value);
                }
                valueSet = true;
                promptValue = value;
                return;
            } else {
                Object[] params = {"Object"};
                getDiscreteOrRangeType();
                throw ReportExceptionFactory.createReportException("WrongDiscreteValue", params, report.getEngine().getMsg());
            }
        } else if (discreteOrRangeType == RANGE_VALUE) {
            // Single range mode needs exactly one FormulaRange.
            if (value instanceof FormulaRange) {
                report.getEngine().checkPromptType(value, valueType, name, getValueTypeName());
                if (useRange) {
                    checkRange(value);
                }
                valueSet = true;
                promptValue = value;
                return;
            } else {
                throw ReportExceptionFactory.createReportException("WrongDiscreteValue", new Object[] {"FormulaRange"},
                        report.getEngine().getMsg());
            }
        } else if (discreteOrRangeType == DISCRETE_AND_RANGE_VALUE) {
            // Without multiple values, the mixed mode accepts no non-null value.
            throw ReportExceptionFactory.createReportException("WrongMultipleDiscreteValue",
                    new Object[] {String.valueOf(allowMultipleValues)}, report.getEngine().getMsg());
        }
    }

    /**
     * Sets the type and one prompt value in a special formula string. This is to easen the
     * implementation of a web gui.
     *
     * @param value special formula string
     * @throws ReportException if the value is not in a supported formate or the FormulaRange type
     *             does not match the prompt type
     */
    public final void setPromptValueAsFormula(String value) throws ReportException {
        report.getEngine().setPromptValue(this, value);
    }


    /**
     * returns the type of Field
     *
     * @return type of Field
     */
    public final int getPromptType() {
        // -1 passes through unchanged. Otherwise the remainder by 128 drops the flag bits that
        // getValueType adds: 390 (6 + 128 + 256) and 134 both give 6.
        if (valueType == -1) {
            return valueType;
        }
        return (valueType % 128);
    }


    /**
     * sets the type of the prompt
     *
     * @param valueType the type
     */
    public final void setPromptType(int valueType) {
        // The type is stored before the change notification. A failing notification is only
        // logged, so the new type stays.
        this.valueType = valueType;

        try {
            report.getEngine().getFields().notifyChange(this, 2);
            return;
        } catch (ReportException ex) {
            if (ReportLogger.isErrorEnabled()) {
                ReportLogger.logException(ex);
            }
        }

    }

    /**
     * sets if it is a range prompt or a discrete prompt
     *
     * @param useRange if true it is a range prompt
     */
    public final void setUseRange(final boolean useRange) {
        this.useRange = useRange;
    }

    /**
     * returns if the prompt is a range prompt
     *
     * @return range prompt
     */
    public final boolean getUseRange() {
        return useRange;
    }

    /**
     * sets the description only flag of this prompt
     */
    public final void setDescriptionOnly(boolean descriptionOnly) {
        this.descriptionOnly = descriptionOnly;
    }

    /**
     * @return the description only flag of this prompt
     */
    public final boolean isDescriptionOnly() {
        return descriptionOnly;
    }

    /**
     * if a PromptField's editable flag is set to true, the prompt value is user-editable. Otherwise
     * the prompt value can only be chosen via the DefaultValues, if there are any.
     *
     **/
    public final void setEditable(boolean editable) {
        // Password fields must stay editable; turning the flag on is always allowed.
        if (!editable && isPasswordField()) {
            throw new UnsupportedOperationException("password fields must be editable!");
        }
        this.editable = editable;
    }

    /**
     * Check if the prompt is user-editable.
     *
     * @return true if the prompt value is user-editable
     */
    public final boolean isEditable() {
        return editable;
    }


    /**
     * Check if this prompt is used for passwords.
     *
     * @return true if this prompt is used for passwords; otherwise false
     */
    public final boolean isPasswordField() {
        // The mask is compared without regard to case, so "PASSWORD" also marks a password field.
        return editMask.equalsIgnoreCase("password");
    }

    /**
     * Configure this prompt field to be a password prompt or a normal prompt. If you enable the
     * password prompt, some restrictions to this prompt will be applied: - the prompt will be
     * editable - the prompt will not allow multiple values - discrete value type will be used -
     * no default values can be used
     *
     * @param enable if true a password prompt will be activated
     */
    public final void setPasswordField(boolean enable) {
        // editMask is set first so that isPasswordField is already true for the calls below. Each
        // of these calls is allowed on a password field, while the opposite settings would throw.
        if (enable) {
            editMask = "password";
            setDefaultValues(null);
            setEditable(true);
            setAllowMultipleValues(false);

            try {
                setDiscreteOrRangeType(DISCRETE_VALUE);
            } catch (ReportException ex) {
                ReportLogger.logTrace(ex); // cannot fail for DISCRETE_VALUE
            }
        } else {
            // Turning password mode off only clears the mask; defaults, the editable flag and the
            // value mode keep their current state.
            editMask = "";
        }
    }

    /**
     * Set the discrete or range flag.
     *
     * @param discreteOrRangeType DISCRETE_VALUE (0), RANGE_VALUE (1) or DISCRETE_AND_RANGE_VALUE (2)
     * @throws ReportException if discreteOrRangeType is not within the range of possible values
     */
    public void setDiscreteOrRangeType(int discreteOrRangeType) throws ReportException {
        // The password check comes first, so a password field given 5 gets
        // UnsupportedOperationException rather than the range ReportException.
        if (discreteOrRangeType != 0 && isPasswordField()) {
            throw new UnsupportedOperationException("A password field must have the discrete type DISCRETE_VALUE");
        }

        if (discreteOrRangeType < 0 || discreteOrRangeType > 2) {
            throw ReportExceptionFactory.createReportException(report.getEngine(), "outOfRange2");
        }

        this.discreteOrRangeType = discreteOrRangeType;
    }

    /**
     * Get the discrete or range flag.
     *
     * @return DISCRETE_VALUE (0), RANGE_VALUE (1) or DISCRETE_AND_RANGE_VALUE (2)
     */
    public int getDiscreteOrRangeType() {
        return discreteOrRangeType;
    }

    /**
     * If allowMultipleValues is set to true, then the prompt will allow multiple values in discrete
     * or range mode.
     */
    public void setAllowMultipleValues(boolean allowMultipleValues) {
        // Password fields are limited to a single value; switching multiple values off is always
        // allowed.
        if (isPasswordField() && allowMultipleValues) {
            throw new UnsupportedOperationException("Password Fields can not be set to allow multiple values.");
        }
        this.allowMultipleValues = allowMultipleValues;
    }

    /**
     * Check if this prompt allows multiple values.
     *
     * @return true if the prompt allows multiple values
     */
    public boolean getAllowMultipleValues() {
        return allowMultipleValues;
    }

    /**
     * returns the number of values for the prompt
     *
     * @return number of values for the prompt
     */
    public int getValuesCount() {
        // A single FormulaRange counts as one value.
        if (getValue() == null) {
            return 0;
        } else if (getValue() instanceof Object[]) {
            return ((Object[]) getValue()).length;
        } else {
            return 1;
        }
    }

    /**
     * sets the minimun value for a range restriction
     *
     * @param value the min value
     * @throws ReportException if the report is no range report, or the value is no instance of
     *             Number/Date/Time according to the prompt type or the min value would be greater
     *             than the max value
     */
    public void setMinRangeValue(Object value) throws ReportException {
        // null clears only the minimum, without any check. A non-null value is validated together
        // with the current maximum: with max 10, setting min 20 on a number prompt gives
        // MaxLessThanMin.
        if (useRange == false) {
            throw ReportExceptionFactory.createReportException(report.getEngine(), "Range is disabled");
        } else {
            if (value == null) {
                minRangeValue = null;
                return;
            } else {
                setMinMaxRangeValues(value, maxRangeValue);
            }
        }
    }

    /**
     * sets the maximun value for a range restriction
     *
     * @param value the max value
     * @throws ReportException if the report is no range report, or the value is no instance of
     *             Number/Date/Time according to the prompt type or the min value would be greater
     *             than the max value
     */
    public void setMaxRangeValue(Object value) throws ReportException {
        // null clears only the maximum, without any check. A non-null value is validated together
        // with the current minimum.
        if (useRange == false) {
            throw ReportExceptionFactory.createReportException(report.getEngine(), "Range is disabled");
        } else {
            if (value == null) {
                maxRangeValue = null;
                return;
            } else {
                setMinMaxRangeValues(minRangeValue, value);
            }
        }
    }

    /**
     * Validates a pair of bounds against the prompt type and stores both only when all checks
     * pass. null on either side means that side is open. Range mode must be on.
     */
    public void setMinMaxRangeValues(Object min, Object max) throws ReportException {
        if (useRange == false) {
            throw ReportExceptionFactory.createReportException(report.getEngine(), "Range is disabled");
        } else {
            switch (getPromptType()) {
                // String bounds are lengths and may not be negative. With no break, they then go
                // through the number checks below as well.
                case 11:
                    if (min instanceof Number) {
                        if (((Number) min).doubleValue() < 0) {
                            throw ReportExceptionFactory.createReportException(report.getEngine(), "MinNegativeForString", min);
                        }
                    }
                    if (max instanceof Number) {
                        if (((Number) max).doubleValue() < 0) {
                            throw ReportExceptionFactory.createReportException(report.getEngine(), "MaxNegativeForString", max);
                        }
                    }
                case 6:
                case 7:
                    if ((min instanceof Number) && (max instanceof Number)) {
                        // Number bounds may be equal (min 5, max 5 is accepted), whereas the date,
                        // time and timestamp cases below need min strictly before max.
                        if (((Number) min).doubleValue() > ((Number) max).doubleValue()) {
                            throw ReportExceptionFactory.createReportException(report.getEngine(), "MaxLessThanMin", min, max);
                        }
                    } else if (!((min == null && max instanceof Number)
                            || (min instanceof Number && max == null)
                            || (min == null && max == null))) {
                        throw ReportExceptionFactory.createReportException(report.getEngine(),
                                "Prompt value type is NUMBER, CURRENCY or STRING but min or max are not instance of Number.");
                    }
                    minRangeValue = min;
                    maxRangeValue = max;
                    break;
                case 8:
                    throw ReportExceptionFactory.createReportException(report.getEngine(), "rangeOnBoolean");
                case 9:
                    // Both bounds must be java.sql.Date instances; a Timestamp is not one, so it
                    // is refused here.
                    if ((min instanceof java.sql.Date) && (max instanceof java.sql.Date)) {
                        if ((((java.sql.Date) min).getTime()) >= ((java.sql.Date) max).getTime()) {
                            throw ReportExceptionFactory.createReportException(report.getEngine(), "MaxLessThanMin", min, max);
                        }
                    } else if (!((min == null && max instanceof java.sql.Date)
                            || (min instanceof java.sql.Date && max == null)
                            || (min == null && max == null))) {
                        throw ReportExceptionFactory.createReportException(report.getEngine(), "noDateInstance");
                    }
                    minRangeValue = min;
                    maxRangeValue = max;
                    break;
                case 10:
                    if ((min instanceof Time) && (max instanceof Time)) {
                        if ((((Time) min).getTime()) >= ((Time) max).getTime()) {
                            throw ReportExceptionFactory.createReportException(report.getEngine(), "MaxLessThanMin", min, max);
                        }
                    } else if (!((min == null && max instanceof Time)
                            || (min instanceof Time && max == null)
                            || (min == null && max == null))) {
                        throw ReportExceptionFactory.createReportException(report.getEngine(), "noTimeInstance");
                    }
                    minRangeValue = min;
                    maxRangeValue = max;
                    break;
                case 15:
                    if ((min instanceof Timestamp) && (max instanceof Timestamp)) {
                        if ((((Timestamp) min).getTime()) >= ((Timestamp) max).getTime()) {
                            throw ReportExceptionFactory.createReportException(report.getEngine(), "MaxLessThanMin", min, max);
                        }
                    } else if (!((min == null && max instanceof Timestamp)
                            || (min instanceof Timestamp && max == null)
                            || (min == null && max == null))) {
                        throw ReportExceptionFactory.createReportException(report.getEngine(), "noTimeStampInstance");
                    }
                    minRangeValue = min;
                    maxRangeValue = max;
                    break;
                default:
                    throw ReportExceptionFactory.createReportException(report.getEngine(), "wrongPromptType", name);
            }
        }
    }

    /**
     * returns the minimum range value
     *
     * @return minRangeValue
     * @throws ReportException if the report is no range report, or the report type allowes no range
     *             min and max values (i.e. Boolean prompts)
     */
    public Object getMinRangeValue() throws ReportException {
        // Reading a bound requires range mode and a type that has bounds. Boolean and unknown
        // types throw even when nothing is stored.
        if (useRange) {
            switch (getPromptType()) {
                case 6:
                case 7:
                case 11:
                    return minRangeValue;
                case 8:
                    throw ReportExceptionFactory.createReportException(report.getEngine(), "rangeOnBoolean");
                case 9:
                    return minRangeValue;
                case 10:
                    return minRangeValue;
                case 15:
                    return minRangeValue;
                default:
                    throw ReportExceptionFactory.createReportException(report.getEngine(), "wrongPromptType", name);
            }
        } else {
            throw ReportExceptionFactory.createReportException(report.getEngine(), "disabledRange");
        }
    }

    /**
     * returns the maximum range value
     *
     * @return maxRangeValue
     * @throws ReportException if the report is no range report, or the report type allowes no range
     *             min and max values (i.e. Boolean prompts)
     */
    public Object getMaxRangeValue() throws ReportException {
        if (useRange) {
            switch (getPromptType()) {
                case 6:
                case 7:
                case 11:
                    return maxRangeValue;
                case 8:
                    throw ReportExceptionFactory.createReportException(report.getEngine(), "rangeOnBoolean");
                case 9:
                    return maxRangeValue;
                case 10:
                    return maxRangeValue;
                case 15:
                    return maxRangeValue;
                default:
                    throw ReportExceptionFactory.createReportException(report.getEngine(), "wrongPromptType", name);
            }
        } else {
            throw ReportExceptionFactory.createReportException(report.getEngine(), "disabledRange");
        }
    }


    /**
     * Assigns descriptive labels to this <tt>Prompt</tt>'s default values. The i-th String is
     * assumed to describe the i-th default value (0 &le; i &le; <tt>getDefaultValueCount()</tt>
     * <tt>-1</tt>.)
     *
     * @param descriptions the descriptive labels to these PromptField's default values.
     * @throws NullPointerException if <tt>descriptions</tt> is <tt>null</tt>
     * @throws IllegalArgumentException if the <tt>descriptions</tt> array's length does not match
     *             the number of default values of this prompt.
     */
    public void setPromptValueDescriptions(String[] descriptions) {
        if (descriptions == null) {
            throw new NullPointerException("description array is null");
        }

        int defaultCount = 0;

        // Only the static list is labelled; with no static defaults, only an empty array is
        // accepted.
        if ((defaultCount = getDefaultValueCount()) != descriptions.length) {
            throw new IllegalArgumentException(new StringBuffer().append("description array's length(")
                    .append(descriptions.length)
                    .append(") does not match default value count (")
                    .append(defaultCount)
                    .append(")")
                    .toString());
        }

        for (int i = 0; i < descriptions.length; i++) {
            String description = descriptions[i];
            getDefaultValue(i).setDescription(description);
        }
    }


    /**
     * Same as getPromptValueDescriptions().
     *
     * @return the descriptive labels of this <tt>Prompt</tt>'s default values
     */
    public String[] getPromptValueDesciptions() {
        return getPromptValueDescriptions();
    }

    /**
     * gets the descriptive labels of this <tt>Prompt</tt>'s default values. The i-th String is
     * assumed to describe the i-th default value (0 &le; i &le; <tt>getDefaultValueCount()</tt>
     * <tt>-1</tt>.) If a dynamic value provider is set, the descriptions of its default values are
     * returned.
     *
     * @return the descriptive labels of this <tt>Prompt</tt>'s default values.
     *         Never <tt>null</tt>, but some Strings in the array might be null.
     */
    public String[] getPromptValueDescriptions() {
        String[] result = null;

        // The provider takes precedence over static defaults. The result is never null, and is an
        // empty array when there are no defaults.
        if (dynamicValueProvider != null) {
            DefaultValue[] defaults = dynamicValueProvider.getDefaultValues();
            result = new String[defaults.length];

            for (int i = 0; i < defaults.length; i++) {
                result[i] = defaults[i].getDescription();
            }
        } else if (defaultValues == null) {
            result = new String[0];
        } else {
            result = new String[getDefaultValueCount()];

            for (int i = 0; i < getDefaultValueCount(); i++) {
                result[i] = getDefaultValue(i).getDescription();
            }
        }

        return result;
    }

    /**
     * create the Array for the Childfields of this field.
     *
     * @param length the size of the array
     * @return the array with child fields
     */
    final Field[] getChildFields(int length) {
        // The array's runtime type is PromptField[], so storing another kind of Field in it throws
        // ArrayStoreException.
        return new PromptField[length];
    }

    /**
     * Apply the default values to the prompt value. With multiple values all fitting default values
     * are set, otherwise the first default value or the range default values.
     *
     * @throws ReportException the prompt value can not be applied
     */
    final void applyDefaultValues() throws ReportException {
        // The value is cleared first, so with suppressed or missing defaults the prompt ends with
        // no value. valueSet is not changed here.
        promptValue = null; // reset value
        int count = getDefaultValueCount();

        // Never use any defaultvalue if suppress Property is set!!
        if (!suppressDefaults && defaultValues != null && count != 0) {
            // With multiple values, all range defaults and, unless in RANGE_VALUE mode, all
            // discrete ones are gathered into one array. setPromptValue checks that array as a
            // whole and stores nothing if one entry does not fit.
            if (allowMultipleValues) {
                // set the whole Array
                ArrayList<Object> resultList = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    Object dv = getDefaultValue(i).getValue();

                    // just add it
                    if (dv instanceof FormulaRange) {
                        resultList.add(dv);
                    } else if (getDiscreteOrRangeType() != RANGE_VALUE) {
                        resultList.add(dv);
                    }
                }
                setPromptValue(resultList.toArray());
            } else {
                // Each range default in turn replaces the value, so the last range default wins;
                // if there is none, the value stays null. In discrete mode only the first default
                // is used, however many exist.
                if (getDiscreteOrRangeType() != DISCRETE_VALUE) {
                    // check if there are range values
                    for (int i = 0; i < count; i++) {
                        Object dv = getDefaultValue(i).getValue();

                        // set each range value
                        if (dv instanceof FormulaRange) {
                            setPromptValue(dv);
                        }
                    }
                } else {
                    // just set the first value
                    setPromptValue(getDefaultValue(0).getValue());
                }
            }
        }
    }

    /**
     * Returns the type of the prompt, i.e STRING, NUMBER, ..., combined with some bits for
     * multiple values and limited to certain values.
     *
     * @return int the type, i.e STRING, NUMBER, ..., combined with some bits
     */
    public int getValueType() throws ReportException {
        // The stored valueType may lack the flag bits, so they are derived here from the current
        // settings. Example: type 6 with multiple values and a range mode gives 6 + 256 + 128 =
        // 390. A bit that hasFlagBit256 or hasFlagBit128 already reports is not added again.
        int result = valueType;

        if (result == -1) { // nothing to do
            return result;
        }

        if (allowMultipleValues && !ReportLogger.hasFlagBit256(result)) {
            result = result + 256;
        }
        if (discreteOrRangeType != 0 && !ReportLogger.hasFlagBit128(result)) {
            result = result + 128;
        }

        return result;
    }

    /**
     * returns a string representation of this object
     */
    public String paramString() {
        StringBuffer result = new StringBuffer(super.toString());
        result.append("\n\tText: ").append(promptText);
        result.append("\n\tType: ").append(valueType);
        result.append("\n\tValue:").append(getValue());
        result.append("\n\tLink: ").append(linkId);
        return result.toString();
    }

    /**
     * Gets a special formula string that represents the values of the prompt field. This is to
     * easen the implementation of a web gui.
     *
     * @return special formula string as <tt>String</tt> representing the prompt values
     */
    public String getPromptValueAsFormula() {
        // Uses the stored valueType, without the flag bits that getValueType would add.
        return ReportLogger.toFormula(promptValue, valueType);
    }


    /**
     * Writes the xml representation of the body of a prompt field.
     *
     * @param outWriter output writer
     * @param indentLevel indent level
     */
    protected final void writeBody(PrintWriter outWriter, int indentLevel) {
        String indentStr = XmlUtil.indent(indentLevel);
        StringBuffer result = new StringBuffer();

        XmlUtil.appendAttributeElement(result, indentLevel, "allow_multiple_values", XmlUtil
                .booleanToString(allowMultipleValues));
        XmlUtil.appendAttributeElement(result, indentLevel, "discrete_or_range",
                XmlUtil.intToString(discreteOrRangeType));
        XmlUtil.appendAttributeElement(result, indentLevel, "allow editing", XmlUtil.booleanToString(editable));
        XmlUtil.appendAttributeElement(result, indentLevel, "description_only", XmlUtil
                .booleanToString(descriptionOnly));
        XmlUtil.appendAttributeElement(result, indentLevel, "edit mask", editMask);

        // Number, currency and string bounds are written as doubles, and date, time and timestamp
        // bounds by toString; the min and max tokens in applyProperty parse them back. An absent
        // bound produces an empty string and no element.
        String value = "";
        int type = getPromptType();
        if ((type == 11 || type == 6 || type == 7) && minRangeValue != null) {
            value = XmlUtil.doubleToString(((Number) minRangeValue).doubleValue());
        } else if ((type == 9) && minRangeValue != null) {
            value = minRangeValue.toString();
        } else if ((type == 10) && minRangeValue != null) {
            value = minRangeValue.toString();
        } else if ((type == 15) && minRangeValue != null) {
            value = minRangeValue.toString();
        }
        if (value.length() != 0) {
            XmlUtil.appendAttributeElement(result, indentLevel, "min range", value);
        }

        value = "";
        if ((type == 11 || type == 6 || type == 7) && maxRangeValue != null) {
            value = XmlUtil.doubleToString(((Number) maxRangeValue).doubleValue());
        } else if ((type == 9) && maxRangeValue != null) {
            value = maxRangeValue.toString();
        } else if ((type == 10) && maxRangeValue != null) {
            value = maxRangeValue.toString();
        } else if ((type == 15) && maxRangeValue != null) {
            value = maxRangeValue.toString();
        }
        if (value.length() != 0) {
            XmlUtil.appendAttributeElement(result, indentLevel, "max range", value);
        }

        XmlUtil.appendAttributeElement(result, indentLevel, "prompt_text", promptText);
        XmlUtil.appendAttributeElement(result, indentLevel, "use_range", XmlUtil.booleanToString(useRange));
        if (linkId != null) {
            XmlUtil.appendAttributeElement(result, indentLevel, "id", XmlUtil.intToString(linkId.intValue()));
        }

        XmlUtil.appendAttributeElement(result, indentLevel, "sproc parameter name", sprocParameterName);
        if (tableSource != null) {
            XmlUtil.appendAttributeElement(result, indentLevel, "Tablesource name", tableSource.getAlias());
        }

        // A dynamic provider is written instead of static defaults. setDefaultValueProvider clears
        // the static list, so normally only one of them exists.
        if (dynamicValueProvider != null) {
            result.append(indentStr).append("<").append("DefaultValueProvider");
            if (dynamicValueProvider instanceof QueryValueProvider) {
                QueryValueProvider qvp = (QueryValueProvider) dynamicValueProvider;
                XmlUtil.appendAttribute(result, "type", "sql");
                result.append(">").append("\n");
                result.append(indentStr);
                XmlUtil.appendAttributeElement(result, indentLevel, "query", ((QueryValueProvider) dynamicValueProvider)
                        .getSQL());
                String s = qvp.getFieldRefName();
                if (s != null) {
                    result.append(indentStr);
                    XmlUtil.appendAttributeElement(result, indentLevel, "reference name", s);
                }

                result.append(indentStr).append(indentStr).append("<").append("DatabaseProperties")
                        .append(">").append("\n");

                Datasource ds = qvp.getDatasource();
                int totalIndent = indentLevel + indentStr.length();
                appendProperty(result, totalIndent, "dll", ds.getDll());
                appendProperty(result, totalIndent, "host", ds.getHost());
                appendProperty(result, totalIndent, "schema", ds.getSchema());
                appendProperty(result, totalIndent, "catalog", ds.getCatalog());
                appendProperty(result, totalIndent, "user", ds.getUsername());
                appendProperty(result, totalIndent, "password", ReportLogger.encodeValue(ds
                        .getPassword()));

                indentStr.length();

                result.append(indentStr).append(indentStr).append("<").append("/").append("DatabaseProperties")
                        .append(">").append("\n");
            } else if (dynamicValueProvider instanceof CascadingValueProvider) {
                XmlUtil.appendAttribute(result, "type", "cascading");

                result.append(">").append("\n");

                CascadingValueProvider ldvp = (CascadingValueProvider) dynamicValueProvider;

                // Writing copies the provider's sort type into this prompt's sortType.
                this.sortType = ldvp.getSortType();
                result.append(indentStr);
                XmlUtil.appendAttributeElement(result, indentLevel, "sort_type", XmlUtil.intToString(this.sortType));
                result.append(indentStr);
                XmlUtil.writeFieldReference(result, indentLevel, ldvp.getValues(), "dynamic value field");
                if (ldvp.getDescriptions() != null) {
                    result.append(indentStr);
                    XmlUtil.writeFieldReference(result, indentLevel, ldvp.getDescriptions(), "dynamic description field");
                }
                result.append(indentStr);
                XmlUtil.writeFieldReference(result, indentLevel, ldvp.getParent(), "cascading parent");
            } else if (dynamicValueProvider instanceof FieldValueProvider) {
                XmlUtil.appendAttribute(result, "type", "field");
                result.append(">").append("\n");
                FieldValueProvider fldp = (FieldValueProvider) dynamicValueProvider;
                this.sortType = fldp.getSortType();
                result.append(indentStr);
                XmlUtil.appendAttributeElement(result, indentLevel, "sort_type", XmlUtil.intToString(this.sortType));
                result.append(indentStr);
                XmlUtil.writeFieldReference(result, indentLevel, fldp.getValues(), "dynamic value field");
                if (fldp.getDescriptions() != null) {
                    result.append(indentStr);
                    XmlUtil.writeFieldReference(result, indentLevel, fldp.getDescriptions(), "dynamic description field");
                }
            } else {
                // An unknown provider type produces an empty element and a debug message.
                result.append(">").append("\n");
                ReportLogger.logDebug((Object) "could not save dynamic value provider");
            }
            result.append(indentStr).append("<").append("/").append("DefaultValueProvider").append(
                    ">").append("\n");
        } else if (defaultValues != null) {
            int count = getDefaultValueCount();

            result.append(indentStr).append("<").append("DefaultPromptValues").append(">");

            for (int i = 0; i < count; i++) {
                result.append("\n").append(indentStr).append(indentStr).append("<").append("DefaultValue");
                result.append(XmlUtil.attributeXml("value", ReportLogger.formatValue(getDefaultValue(i).getValue(),
                        getPromptType())));

                // Descriptions are rebuilt for each entry, and the length check guards against an
                // array shorter than the value list. Empty descriptions are left out.
                String[] descs = getPromptValueDescriptions();
                if (descs != null && descs.length > i && descs[i] != null && !descs[i].equals("")) {
                    result.append(XmlUtil.attributeXml("description", descs[i]));
                }
                result.append("/>");
            }
            result.append("\n").append(indentStr).append("<").append("/").append("DefaultPromptValues").append(
                    ">").append("\n");
        }

        if (result.length() > 0) {
            outWriter.print(result);
        }
    }

    /**
     * Utility method to append a simple element value.
     * <p>
     * If the value is null or empty it is not serialized.
     *
     * @param xml <tt>StringBuffer</tt> to be appended
     * @param indentlevel What level to indent to this object at
     * @param tag XML tag that should be added
     * @param value Element Value.
     */
    private static void appendProperty(StringBuffer xml, int indentlevel, String tag, String value) {
        // Null or empty properties produce no element at all.
        if (value != null && value.length() > 0) {
            XmlUtil.appendAttributeElement(xml, indentlevel, tag, value);
        }
    }

    /**
     * Set a dynamic value provider for this prompt. Warning: setDefaultValues(), addDefaultValue()
     * and setDefaultPromptValues() reset any dynamic provider, so they have to be set before the
     * dynamic provider!
     *
     * @throws IllegalArgumentException if the provider's parent chain leads back to this prompt
     *             (circular dependency)
     */
    public void setDefaultValueProvider(DynamicValueProvider defvp) {
        // The cycle check runs before anything is changed, so a refused provider leaves the prompt
        // as it was.
        if (defvp instanceof CascadingValueProvider) {
            if (isCircularParent((CascadingValueProvider) defvp)) {
                throw new IllegalArgumentException(
                        "Circular dependency: this prompt is already an ancestor of the prompt being set as parent!");
            }
        }
        dynamicValueProvider = defvp;

        // Drops this prompt from every target it is registered with, then registers it with the
        // new cascading parent, if there is one.
        resetReferences();
        setReferences();

        // Static defaults are dropped only for a non-null provider; passing null keeps them.
        if (defvp != null) {
            defaultValues = null;
        }
    }


    /**
     * Find out whether the parent chain of a CascadingValueProvider leads to this prompt, which
     * would create a cyclic relation.
     *
     * @param cvp CascadingValueProvider, that is associated with this prompt.
     *
     * @return boolean whether the parent chain leads to this prompt or contains a cycle.
     */
    private boolean isCircularParent(CascadingValueProvider cvp) {
        // Walks the parent chain starting from the provider's parent. The visited list stops the
        // walk on a loop that does not pass through this prompt, and such a loop also counts as
        // circular. Example: if A's parent is B and B's parent is A, setting a provider with
        // parent A on C returns true once A is revisited.
        PromptField tmpPrompt = cvp.getParent();
        ArrayList<PromptField> visitedParents = new ArrayList<>();
        while (!visitedParents.contains(tmpPrompt)) {
            visitedParents.add(tmpPrompt);
            // this prompt is part of the parent chain
            if (tmpPrompt == this) {
                return true;
            } else {
                DynamicValueProvider tmpProvider = tmpPrompt.getDefaultValueProvider();
                if (tmpProvider instanceof CascadingValueProvider) {
                    tmpPrompt = ((CascadingValueProvider) tmpProvider).getParent();
                } else {
                    return false; // end of the parent chain, no cycle
                }
            }
        }

        return true; // a cycle was found in the parent chain
    }

    public DynamicValueProvider getDefaultValueProvider() {
        return dynamicValueProvider;
    }

    /**
     * Get an array of all default values. <br>
     * <b>Note:</b> This method also returns the default values that are received at runtime from a
     * database - see setDefaultValueProvider for that.
     *
     * @return Array of all default values
     */
    public DefaultValue[] getDefaultValues() {
        // A dynamic provider takes precedence over the static list; with neither, the result is
        // null.
        if (dynamicValueProvider != null) {
            DefaultValue[] result = dynamicValueProvider.getDefaultValues();
            return result;
        } else if (defaultValues == null) {
            return null;
        } else {
            return defaultValues.toArray(new DefaultValue[0]);
        }
    }


    /**
     * Returns the default values of the prompt field. NOTE: This method also returns the default
     * values that are received at runtime from a database - see setDefaultValueProvider() for that.
     *
     * @return Object[] the default values.
     */
    public Object[] getDefaultPromptValues() {
        int count = getDefaultValueCount();
        Object[] result = null;
        result = new Object[count];
        // A provider, when set, replaces the static list. The count above covers only the static
        // list, so the array is rebuilt with the provider's length.
        if (dynamicValueProvider != null) {
            DefaultValue[] vals = dynamicValueProvider.getDefaultValues();
            result = new Object[vals.length];
            for (int i = 0; i < vals.length; i++) {
                result[i] = vals[i].getValue();
            }
        } else if (defaultValues == null) {
            // With no defaults of either kind the result is null, not an empty array.
            return null;
        } else {
            for (int i = 0; i < count; i++) {
                result[i] = getDefaultValue(i).getValue();
            }
        }
        return result;

    }

    /**
     * Sets the DefaultValues of this prompt. It won't work with DynamicDefaultValues. You can only
     * set static DefaultValues that won't change over time.
     * <p>
     * Warning: When using this method any previously set dynamic default values will be reset to
     * null.
     *
     * @param defVals Array of defaultvalues.
     */
    public void setDefaultValues(DefaultValue[] defVals) {
        // null, an empty array or a null first entry clears both the static defaults and the
        // provider.
        if (defVals == null || defVals.length == 0 || defVals[0] == null) {
            defaultValues = null;
            dynamicValueProvider = null;
        } else {
            if (isPasswordField()) {
                throw new UnsupportedOperationException("A password field can not have default values");
            }

            // The range checks run before the provider and the old list are dropped, so when a
            // check fails the previous defaults stay.
            for (int i = 0; i < defVals.length; i++) {
                try {
                    // A range failure is rethrown as an IllegalArgumentException naming the index.
                    checkRange(defVals[i].getValue());
                } catch (ReportException re) {
                    throw new IllegalArgumentException("value of the default value with the index #" + i +
                            " was not in the allowed range");
                }
            }

            defaultValues = new ArrayList<>();
            dynamicValueProvider = null;
            for (int i = 0; i < defVals.length; i++) {
                DefaultValue dv = defVals[i];
                defaultValues.add(dv);
            }
        }
    }


    /**
     * Sets default prompt values. No descriptions/or dynamic prompt values possible.
     * <p>
     * This method checks if the values are in the required Range/Discretevalue bounds.
     * <p>
     * Warning: any dynamic value provider will be set to null and the whole list of defaultvalues
     * will be replaced with the provided array of values!
     *
     * @param values the new default values.
     */
    public void setDefaultPromptValues(Object[] values) throws ReportException {
        // Unlike setDefaultValues, this empty branch keeps any dynamic provider.
        if (values == null || values.length == 0 || values[0] == null) {
            defaultValues = null;
        } else {
            // All values are range-checked before anything changes, so a failure leaves the old
            // defaults in place.
            for (int i = 0; i < values.length; i++) {
                checkRange(values[i]);
            }
            if (defaultValues == null) {
                defaultValues = new ArrayList<>();
            }
            if (dynamicValueProvider != null) {
                dynamicValueProvider = null;
            }

            defaultValues.clear();
            for (int i = 0; i < values.length; i++) {
                // Each value is wrapped with no description and the raw valueType.
                defaultValues.add(new DefaultValue(values[i], null, valueType));
            }


            // Just apply new default values to the current PromptValue.
            // We do that at this point (directly after the user has added these values).
            String useDefProperty = ReportLogger.configProperties.getProperty("PromptBehavior");
            // Defaults are copied into the prompt value at once when the report asks for it or the
            // PromptBehavior property is TAKE_VALUE_FROM_DEFAULT_VALUES, in any case. A
            // ReportException from that is thrown after the list has already been replaced.
            if (report.defaultValueBehavior > 0 ||
                    (useDefProperty != null && useDefProperty.equalsIgnoreCase("TAKE_VALUE_FROM_DEFAULT_VALUES"))) {
                applyDefaultValues();
            }
        }
    }


    /**
     * gets the defaults values as string.
     *
     * @return the default values as string, or an empty string if there are none
     */
    public String getDefaultPromptValuesAsString() {
        Object[] vals = getDefaultPromptValues();
        if (vals == null) {
            return "";
        }
        return ReportLogger.formatValue(vals, valueType);
    }


    /**
     * adds a default value given as string with a description.
     *
     * @param value the value as formula string
     * @param desc the description
     */
    public void addDefaultValue(String value, String desc) throws Exception {
        DefaultValue dval;
        if (getPromptType() == 14) {
            dval = DefaultValue.createBinaryDefaultValue(value, desc);
        } else {
            dval = DefaultValue.createDefaultValueFromFormula(value, desc, getPromptType(), report.getEngine());
        }

        addDefaultValue(dval);
    }


    /**
     * Adds a DefaultValue to this Prompt's default values. Just like {@link
     * #setDefaultValues(DefaultValue[])}, default prompt values specified this way are STATIC
     * DefaultValues, i.e. that can't be changed at RUNTIME (either by user interaction or
     * programmatically).
     *
     * @param value new DefaultValue to be added to this Prompt default values; must not be null.
     */
    public void addDefaultValue(DefaultValue value) {
        // Password prompts take no default values, whether static or dynamic.
        if (isPasswordField()) {
            throw new UnsupportedOperationException("Password prompts can not have default values.");
        }
        try {
            // The error message reads both bounds through the getters, which succeed only in range
            // mode with a bounded type.
            checkRange(value.getValue());
        } catch (ReportException ex) {
            try {
                throw new IllegalArgumentException("default value (" + value.getValue() + ") was not in the allowed range (" +
                        getMinRangeValue() + " to " + getMaxRangeValue() + ").");
            } catch (ReportException re) {
                re.printStackTrace();
            }
        }
        if (defaultValues == null) {
            defaultValues = new ArrayList<>();
        }

        // Adding a static value drops any dynamic provider.
        if (dynamicValueProvider != null) {
            dynamicValueProvider = null;
        }
        defaultValues.add(value);

        // Just apply new default values to the current PromptValue.
        // We do that at this point (directly after the user has added these values).
        String useDefProperty = ReportLogger.configProperties.getProperty("PromptBehavior");
        // Same rule as in setDefaultPromptValues, but a failure is turned into an
        // IllegalArgumentException after the value has already been added.
        if (report.defaultValueBehavior > 0 ||
                (useDefProperty != null && useDefProperty.equalsIgnoreCase("TAKE_VALUE_FROM_DEFAULT_VALUES"))) {
            try {
                applyDefaultValues();
            } catch (ReportException re) {
                re.printStackTrace();
                throw new IllegalArgumentException("could not set default value as prompt's value:" + re.getMessage());
            }
        }

    }

    public void addDefaultValue(Object value, String description) throws Exception {
        addDefaultValue(new DefaultValue(value, description, valueType));
    }

    /**
     * Removes the DefaultValue at index <code>index</code>.
     *
     * @param index index of the value to remove
     */
    public void removeDefaultValue(int index) {
        if (defaultValues == null) {
            throw new IndexOutOfBoundsException("trying to remove a default value when there are none!");
        }
        // ArrayList.remove throws IndexOutOfBoundsException for an index outside the list.
        defaultValues.remove(index);
        // The list is never kept empty: removing the last entry sets it to null, so
        // getDefaultValues and getDefaultPromptValues then return null.
        if (defaultValues.size() == 0) {
            defaultValues = null;
        }
    }

    /**
     * Returns the number of DefaultValues for this Prompt.
     *
     * @return the number of DefaultValues
     */
    public int getDefaultValueCount() {
        if (defaultValues == null) {
            return 0;
        }
        return defaultValues.size();
    }

    /**
     * Sets a DefaultValue for this Prompt.
     *
     * @param index index where value is to be set; must be &gt;=0.
     * @param value new defaultValue to be set at index <code>index</code>; must not be null.
     */
    public void setDefaultValue(int index, DefaultValue value) {
        // The value is checked before the list is tested. The index must lie inside the current
        // list, since ArrayList.set does not grow it.
        try {
            checkRange(value.getValue());
        } catch (ReportException re) {
            throw new IllegalArgumentException("trying to set illegal default value: " + re.getMessage());
        }
        if (defaultValues == null) {
            throw new IndexOutOfBoundsException(index + " >= 0");
        }
        defaultValues.set(index, value);
    }


    /**
     * same as setDefaultValue(int index, DefaultValue value), but directly uses Value and
     * description as parameter not as defaultvalue
     */
    public void setDefaultValue(int index, Object value, String description) {
        setDefaultValue(index, new DefaultValue(value, description, valueType));
    }


    /**
     * sets the defaultvalue for a given prompt using the toString-representation e.g. from the XML.
     */
    public void setDefaultPromptValues(String defvalsXML) throws ReportException, Exception {

        // A single parsed value is wrapped in a one-element array.
        Object result = report.formulaParser.parse(defvalsXML, false, null, null);
        Object[] values = null;
        if (result instanceof Object[]) {
            values = (Object[]) result;
        } else {
            values = new Object[1];
            values[0] = result;
        }
        setDefaultPromptValues(values);

    }

    /**
     * Applies one property read from a report file by token. Values go straight into the fields
     * without the setter checks, such as the password and range-mode limits.
     */
    final void applyProperty(int token, String tmpString, ReportReader reader) {
        switch (token) {
            case 205:
                sortType = Integer.parseInt(tmpString);
                break;
            case 206:
                allowMultipleValues = Boolean.valueOf(tmpString).booleanValue();
                break;
            case 207:
                editable = Boolean.valueOf(tmpString).booleanValue();
                break;
            case 208:
                discreteOrRangeType = Integer.parseInt(tmpString);
                break;
            case 209:
                promptText = tmpString;
                break;
            case 210:
                useRange = Boolean.valueOf(tmpString).booleanValue();
                break;
            case 214:
                linkId = new Integer(Integer.parseInt(tmpString));
                break;
            case 215: // min range
                // The min and max tokens are parsed according to the current prompt type, so the
                // value type must already be applied when they arrive. For a type outside these
                // cases the bound is not stored.
                switch (getPromptType()) {
                    case 6:
                    case 7:
                    case 11:
                        // Number, currency and string bounds are stored as Double, matching the
                        // doubleToString form that writeBody writes.
                        minRangeValue = Double.valueOf(tmpString);
                        break;
                    case 9:
                        // java.sql.Date.valueOf reads the yyyy-mm-dd form that
                        // java.sql.Date.toString writes in writeBody, so the bound round-trips.
                        // Time and Timestamp pair valueOf with toString in the same way.
                        minRangeValue = java.sql.Date.valueOf(tmpString);
                        break;
                    case 10:
                        minRangeValue = Time.valueOf(tmpString);
                        break;
                    case 15:
                        minRangeValue = Timestamp.valueOf(tmpString);
                        break;
                }
                break;
            case 216: // max range
                switch (getPromptType()) {
                    case 6:
                    case 7:
                    case 11:
                        maxRangeValue = Double.valueOf(tmpString);
                        break;
                    case 9:
                        maxRangeValue = java.sql.Date.valueOf(tmpString);
                        break;
                    case 10:
                        maxRangeValue = Time.valueOf(tmpString);
                        break;
                    case 15:
                        maxRangeValue = Timestamp.valueOf(tmpString);
                        break;
                }
                break;
            case 221:
                sprocParameterName = tmpString; // here sproc parameter name is filled

                // A blank name falls back to the field name.
                if (sprocParameterName.trim().length() == 0) {
                    sprocParameterName = name;
                }

                // A prompt with a sproc parameter name but no table source is tied to the first
                // table source of the first datasource, when one exists.
                if (sprocParameterName != null) {
                    Datasource datasource = reader.parser.report.databaseTables.getDatasource(0);
                    if (datasource.getTableSourceCount() > 0 && tableSource == null) {
                        tableSource = datasource.getTableSource(0);
                    }
                }
                break;
            case 223:
                // Descriptions are matched to default values in file order through the reader's
                // counter, so the default values must be read first. Surplus descriptions are
                // logged and dropped.
                if (reader.promptValueIndex < getDefaultValueCount()) {
                    getDefaultValue(reader.promptValueIndex).setDescription(tmpString);
                    ++reader.promptValueIndex;
                } else {
                    ReportLogger.logError("truncated prompt descriptions for prompt field " + getName() +
                            " - the number of prompt values did not match the number of prompt descriptions!");
                }
                break;

            case 228:
                try {
                    tableSource = reader.parser.report.databaseTables.getTablesource(tmpString);
                } catch (ReportException re) {
                    ReportLogger.logException(re);
                }
                break;

            case 229:
                descriptionOnly = Boolean.valueOf(tmpString).booleanValue();
                break;

            case 7701:
                editMask = tmpString;
                break;

            default:
                super.applyProperty(token, tmpString, reader);
                break;
        }
    }


    /**
     * gets the fieldValue
     *
     * @return the fieldValue
     */
    public Object getValue() {
        return promptValue;
    }

    /**
     * Checks whether this prompt is a parameter of a stored procedure.
     *
     * @return true if a sproc parameter name or a table source is set
     */
    public boolean isParameterOfStoredProcedure() {
        // A blank sproc parameter name counts here, unlike in isUsed.
        if (this.sprocParameterName != null ||
                this.tableSource != null) {
            return true;
        }
        return false;
    }


    /**
     * returns all tablesources which are used by this prompt
     *
     * @return the table sources, or null if there are none
     */
    public TableSource[] getTableSources() {
        if (tableSource == null) {
            return null;
        }
        return new TableSource[] {tableSource};
    }

    /**
     * Returns true, if <tt>PromptField</tt> is used to receive values from SubreportLinks. All used
     * PromptFields of Subreports must not be deleteable.
     *
     * @return true if at least one field is used in a SubreportLink as actual parameter.
     */
    public boolean isSubreportLink() {
        if (subreportLinkCount > 0) {
            return true;
        }
        return false;
    }


    /**
     * Returns if this Object is used in the report. We also call a Prompt used, when it isn't used
     * directly (there is no field in the report with this Prompt as Criteria), but if it is used by
     * a DefaultValueProvider for another Prompt.
     *
     * @return true if this prompt is used
     */
    public boolean isUsed() {
        // A prompt counts as used when it is bound to a table source or a non-blank sproc
        // parameter, when it is used directly, or when a prompt that is itself used references it,
        // checked recursively.
        if (this.tableSource != null || (this.sprocParameterName != null && this.sprocParameterName.trim().length() > 0)) {
            return true;
        } else if (super.isUsed()) {
            return true;
        } else {
            Object[] references = getReferenceHolders();
            for (int i = 0; i < references.length; i++) {
                if (references[i] instanceof PromptField && ((PromptField) references[i]).isUsed()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Calculates if there is a dependency on a table source
     *
     * @param tableSource the table source to search for
     * @return true, if the prompt is not used otherwise and belongs to the table source
     */
    final boolean usesTableSource(TableSource tableSource) {
        // True only when the prompt has no other use and its table source is this very instance.
        if (super.isUsed()) {
            return false;
        }
        if (this.tableSource == tableSource) {
            return true;
        }
        return false;
    }

    /**
     * Get a default prompt value for a specific index.
     *
     * @param index index of th value to fetch
     * @return a DefaultValue
     */
    public DefaultValue getDefaultValue(int index) {
        // Having no list at all throws the same exception type as a bad index.
        if (defaultValues == null) {
            throw new IndexOutOfBoundsException("trying to retrieve a default value when there are none!");
        } else return (DefaultValue) defaultValues.get(index);
    }

    /**
     * adds a reference from a reportobject (method or field, ...) to this promptfield.
     *
     * @param reportObj the reportobject that refers to this promptfield
     */
    public void addReferencedObject(ReferenceTarget reportObj) {
        // Keeps one entry per target together with a count. getReferencedObjectCount gives the
        // number of distinct targets and getRealReferencedObjectCount gives the sum: A added twice
        // and B once gives 2 and 3.
        ReferenceCount refCount = (ReferenceCount) referencedObjects.get(reportObj);
        if (refCount == null) {
            referencedObjects.put(reportObj, new ReferenceCount(1));
        } else {
            refCount.increment();
        }
    }

    /**
     * removes a reference from a reportobject (method or field, ...) from this promptfield.
     *
     * @param reportObj the reportobject that no longer refers to this promptfield
     */
    public void removeReferencedObject(ReferenceTarget reportObj) {
        ReferenceCount refCount = (ReferenceCount) referencedObjects.get(reportObj);
        if (refCount != null) {
            int newCount = refCount.decrement();
            // An entry is removed when its count reaches zero, so the map never holds zero counts.
            // Removing an unknown target does nothing.
            if (newCount == 0) {
                referencedObjects.remove(reportObj);
            }
        }
    }

    /**
     * gets the current referenceCount for this promptfield
     *
     * @return referenceCount
     */
    public int getReferencedObjectCount() {
        return referencedObjects.size();
    }


    /**
     * returns all referenced objects
     *
     * @return the referenced objects
     */
    public Object[] getReferencedObjects() {
        return referencedObjects.keySet().toArray();
    }

    /** Removes any references to the current <tt>ReferenceHolder</tt>. */
    public void resetReferences() {
        Object[] refObjects = getReferencedObjects();
        for (int i = 0; i < refObjects.length; i++) {

            // This loop ends only if removeReferenceHolder lowers this prompt's count for that
            // target, so it repeats once per counted reference.
            while (referencedObjects.get(refObjects[i]) != null) {
                ((ReferenceTarget) refObjects[i]).removeReferenceHolder(this);
            }
        }
    }

    /**
     * get the real number of references based on the value of the ReferenceCount, not only on the
     * number of objects in the hashmap
     *
     * @return int
     */
    public final int getRealReferencedObjectCount() {
        int count = 0;

        Object[] refObjects = getReferencedObjects();
        for (int i = 0; i < refObjects.length; i++) {
            count = count + ((ReferenceCount) referencedObjects.get(refObjects[i])).getValue();
        }

        return count;
    }

    /** Sets the references for this <tt>ReferenceHolder</tt>.<br> */
    public void setReferences() {
        // register this prompt as reference holder of the cascading parent
        DynamicValueProvider dvp = null;
        // Only cascading providers create a reference here, and their parent must be non-null at
        // this point.
        if ((dvp = getDefaultValueProvider()) != null && (dvp instanceof CascadingValueProvider)) {
            PromptField parent = ((CascadingValueProvider) dvp).getParent();
            parent.addReferenceHolder(this);
        }
    }
}
