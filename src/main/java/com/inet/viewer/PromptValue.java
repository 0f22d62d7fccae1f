package com.inet.viewer;

import com.inet.viewer.i18n.MessageLookup;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

/**
 * A PromptValue encapsulates an object of a specific type. PromptValues offer
 * the functionality of knowing how to convert themselves to SQL statements form
 * and how to be converted into a string.
 *
 */
public abstract class PromptValue implements Serializable {

    /**
     * Number format used to convert values to a human readable string.
     */
    static public NumberFormat NUMBERFORMAT = NumberFormat.getInstance();
    /**
     * Date format used to convert values to a human readable string.
     */
    static public final FallbackFormatter DATEFORMAT = new FallbackFormatter(
            new Format[]{DateFormat.getDateInstance(DateFormat.SHORT), ensureFourDigitYear(DateFormat.getDateInstance(DateFormat.SHORT)), DateFormat.getDateInstance(DateFormat.MEDIUM)},
            ensureFourDigitYear(DateFormat.getDateInstance(DateFormat.SHORT)));
    /**
     * These are separate instances from the plain SHORT date-time formats in DATETIMEFORMAT,
     * because ensureFourDigitYear rewrites whatever it is given.
     */
    static public final Format DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS = ensureFourDigitYear(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM));
    static public final Format DATETIME_FOUR_DIGIT_YEAR_NO_SECONDS = ensureFourDigitYear(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT));
    /**
     * DateTime format used to convert values to a human readable string.
     */
    static public final FallbackFormatter DATETIMEFORMAT =
            new FallbackFormatter(new Format[]{DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM), DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS,
                        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT), DATETIME_FOUR_DIGIT_YEAR_NO_SECONDS,
                        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT),
                        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM),
                        DateFormat.getDateInstance(DateFormat.SHORT), ensureFourDigitYear(DateFormat.getDateInstance(DateFormat.SHORT)), DateFormat.getDateInstance(DateFormat.MEDIUM)
                    },
                    DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS);
    /**
     * Time format used to convert values to a human readable string.
     */
    static public final FallbackFormatter TIMEFORMAT = new FallbackFormatter(
            new Format[]{DateFormat.getTimeInstance(DateFormat.MEDIUM), DateFormat.getTimeInstance(DateFormat.SHORT)},
            DateFormat.getTimeInstance(DateFormat.MEDIUM));

    /**
     * Changes the pattern of the passed instance in place and returns that same instance. Formats
     * that are not SimpleDateFormat come back unchanged. Each caller passes its own new instance
     * from DateFormat, so the plain SHORT instance listed beside it keeps its two-digit year.
     */
    static DateFormat ensureFourDigitYear(DateFormat format) {
        if (format instanceof SimpleDateFormat) {
            String pattern = ((SimpleDateFormat)format).toPattern();
            //check if format has already a 4 digit year
            if (pattern.indexOf("yyyy") == -1) {
                // The first "yy" gets a second "yy" placed before it. For example, "M/d/yy"
                // becomes "M/d/yyyy". A pattern without "yy" is left as it is.
                int start = pattern.indexOf("yy");
                if (start != -1) {
                    String begin = pattern.substring(0, start);
                    String end = pattern.substring(start);
                    pattern = begin + "yy" + end;
                    ((SimpleDateFormat)format).applyPattern(pattern);
                }
            }
        }
        return format;
    }

    /**
     * Every constructor calls this, and it changes the shared static NUMBERFORMAT. That affects
     * every reader of NUMBERFORMAT, including the validation popup. Repeated calls give the same
     * result.
     */
    private static void configureNumberFormat() {
        // we need more than three digits for float support
        NUMBERFORMAT.setMaximumFractionDigits(99);
        NUMBERFORMAT.setMaximumIntegerDigits(99);
    }

    /**
     * Defaults to "", but setDescription accepts null. toString treats null like an empty
     * description.
     */
    private String description = "";
    private int type;
    /**
     * if true showns the value only with description
     */
    private boolean onlyDescription;

    /**
     * Creates a new PromptValue with a type.
     *
     * @param type type of the prompt
     */
    public PromptValue(int type) {
        this.type = type;
        // Only this constructor calls initialize(); the description constructor skips it. Because
        // initialize() runs inside the superclass constructor, a subclass's field initializers
        // have not run yet when it executes.
        initialize();
        configureNumberFormat();
    }

    /**
     * Creates a new PromptValue with a description and a type.
     *
     * @param description the description of the PromptValue
     * @param type type of the prompt
     */
    public PromptValue(String description, int type) {
        this.description = description;
        this.type = type;
        configureNumberFormat();
    }

    /**
     * Initializes the PromptValue after the type has been set.
     */
    abstract void initialize();

    /**
     * Returns a string describing the value that is represented by the object.
     *
     * @return a string describing the value
     */
    abstract String getValueString();

    /**
     * Describes the passed in PromptValue. The value is described by a string or
     * "none" if it is null.
     *
     * @param value the value to be described (may be null)
     * @return "none" if the value is null, otherwise a string describing the value
     */
    static String describeValue(PromptValue value) {
        // A null value is described by the localized "prompt.none" text.
        if (value == null) {
            return MessageLookup.getMessage("prompt.none");
        } else {
            return value.getValueString();
        }
    }

    /**
     * Returns the object that is represented by this PromptValue.
     *
     * @return the object, null if the object has not been set yet
     */
    public abstract Object getValue();

    /**
     * Returns a human readable string of the object contained in this PromptValue.
     *
     * @return the string
     */
    public abstract String getStringRepresentation();

    /**
     *
     * @return a string describing the value, or the description if it is set
     */
    @Override
    public String toString() {
        // Example: value "5" with description "Five" gives "5 - Five", or just "Five" when
        // onlyDescription is set. An empty or null description returns the value string alone.
        String result = getValueString();
        String separator = "";
        if (getDescription() != null && getDescription().length() > 0) {
            if (!isOnlyDescription()) {
                // Despite its name, "separator" holds the value string plus " - ", not just the
                // dash.
                separator = result + " - ";
            }
            result = separator + getDescription();
        }
        return result;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    /**
     * @return the onlyDescription
     */
    public boolean isOnlyDescription() {
        return onlyDescription;
    }

    /**
     * sets true if the value should only be shown as description
     * @param onlyDescription the onlyDescription to set
     */
    public void setOnlyDescription(boolean onlyDescription) {
        this.onlyDescription = onlyDescription;
    }

    public abstract Object getSQLTypedValue();
}
