package com.inet.viewer;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.viewer.i18n.MessageBundle;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

/**
 * Abstract class to save reportinput from the prompting dialog.<br/>
 * This class holds the prompt answers persistent.<br/>
 *
 */
@JsonData
@PublicApi
public abstract class PromptValue implements Serializable {

	/**
	 * Serialization key for this class; changing it makes previously serialized prompt values
	 * unreadable.
	 */
	private static final long serialVersionUID = 1414213562373095L;

	/**
	 * Shared by every prompt value and by RealtimeValidationPopup. initFormats changes its digit
	 * limits in place whenever a PromptValue is constructed.
	 */
	public static NumberFormat NUMBERFORMAT = NumberFormat.getInstance();

	/**
	 * Built once at class load with the default locale's date formats. The second argument is the
	 * SHORT pattern widened to a four digit year.
	 */
	public final static Format DATEFORMAT = new DateTimePattern(new Format[]{DateFormat.getDateInstance(DateFormat.SHORT),
                                                                      fourDigitYear(DateFormat.getDateInstance(DateFormat.SHORT)), DateFormat.getDateInstance(DateFormat.MEDIUM)},
                                                                fourDigitYear(DateFormat.getDateInstance(DateFormat.SHORT)));

    public final static Format DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS = fourDigitYear(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM));
    public final static Format DATETIME_FOUR_DIGIT_YEAR_NO_SECONDS = fourDigitYear(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT));
    /**
     * Tries several date-time styles, then plain date styles. SinglePromptValue swaps the delegate
     * of this shared instance between the two four digit year variants.
     */
    public final static Format DATETIMEFORMAT = new DateTimePattern(new Format[] {DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM),
                                                                    DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT),
                                                                    DATETIME_FOUR_DIGIT_YEAR_NO_SECONDS, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT),
                                                                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM), DateFormat.getDateInstance(DateFormat.SHORT),
                                                                    fourDigitYear(DateFormat.getDateInstance(DateFormat.SHORT)), DateFormat.getDateInstance(DateFormat.MEDIUM)},
                                                                    DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS);

    public final static Format TIMEFORMAT = new DateTimePattern(new Format[] {DateFormat.getTimeInstance(DateFormat.MEDIUM), DateFormat.getTimeInstance(DateFormat.SHORT)}, DateFormat.getTimeInstance(DateFormat.MEDIUM));

	/**
	 * Widens a two digit year in the pattern of the given format to a four digit year.
	 */
	static DateFormat fourDigitYear(DateFormat fmt) {
	    // Formats that are not SimpleDateFormat are returned unchanged. A SimpleDateFormat is
	    // changed in place, and the same instance is returned.
	    if (fmt instanceof SimpleDateFormat) {
            String pattern = ((SimpleDateFormat)fmt).toPattern();
            if (pattern.indexOf("yyyy") == -1) {
                int yearPos = pattern.indexOf("yy");
                if (yearPos != -1) {
                    // Doubles the first "yy". For example, "M/d/yy" becomes "M/d/yyyy". A pattern
                    // that already has "yyyy", or has no "yy", is left as it is.
                    pattern = pattern.substring(0, yearPos) + "yy" + pattern.substring(yearPos);
                    ((SimpleDateFormat)fmt).applyPattern(pattern);
                }
            }
	    }
	    return fmt;
	}

	private String description = ""; // a description to the prompt value.

	private int type; // the type of this value

	/**
	 * <code>onlyDescription</code> If set only the description will be shown
	 */
	private boolean onlyDescription;

	public PromptValue(int type) {
		this.type = type;
		// initValue runs from the super constructor, before the subclass's field initializers. A
		// subclass value field with an initializer would overwrite the default set here.
		initValue();
		initFormats();
	}

	/**
	 * This constructor does not call initValue, so the value stays whatever the subclass assigns
	 * afterwards.
	 */
	public PromptValue(String description, int type) {
		this.description = description;
		this.type = type;
		initFormats();
	}

	private static void initFormats() {
		// Without these limits, NumberFormat.getInstance() shows at most 3 fraction digits, so
		// 1.23456 would show as 1.235.
		NUMBERFORMAT.setMaximumFractionDigits(99);
		NUMBERFORMAT.setMaximumIntegerDigits(99);
	}

	/**
	 * abstract method for initializing of the value
	 */
	abstract void initValue();

	/**
	 * Returns the value as String
	 * @return the value as String
	 */
	abstract String getValueString();

	/**
	 * Generates a string representation of the given prompt Value
	 *
	 * @param value
	 *            prompt value
	 * @return a string representation
	 */
	static String getValueString(PromptValue value) {
		// A missing value shows the localized "prompt.none" text instead of throwing.
		if (value == null) {
        	return MessageBundle.getMsg("prompt.none");
		}
		return value.getValueString();
	}

	/**
	 * Returns a String representation to the value
	 * @return the string representation
	 */
	public abstract String getStringRepresentation();

	/**
	 * Returns the value.
	 * @return the value
	 */
	public abstract Object getValue();

	@Override
	public String toString() {
		String result = getValueString();
		// Value 5 with description "Five" gives "5 - Five". With onlyDescription it gives "Five".
		// A null or empty description gives "5".
		if (getDescription() != null && getDescription().length() > 0) {
			if (!isOnlyDescription()) { //prepend the value String only if not onlyDescription
				result += " - ";
			} else {
				result = "";
			}
			result += getDescription();
		}
		return result;
	}

	/**
	 * Returns the description.
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description.
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the type.
	 *
	 * @return the type
	 */
	public int getType() {
		return type;
	}
	/**
	 * Return whether only the description is to show
	 * @return the onlyDescription
	 */
	public boolean isOnlyDescription() {
		return onlyDescription;
	}
	/**
	 * Sets whether only the description should be shown.
	 * @param onlyDescription the onlyDescription to set
	 */
	public void setOnlyDescription(boolean onlyDescription) {
		this.onlyDescription = onlyDescription;
	}
	public abstract Object getSQLTypedValue();
}
