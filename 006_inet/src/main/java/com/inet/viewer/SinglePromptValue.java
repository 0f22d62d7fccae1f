/*
 * Holds one typed prompt answer, where the integer type code decides how text is parsed into the
 * value, shown to the user, written as a formula literal and converted for JDBC binding. Parsing
 * and display both go through the static formats shared in PromptValue, so any change made to
 * those formats affects every instance. Only the type-only constructor fills in a default value.
 * The other constructors either take the value as given or parse it from text.
 */
package com.inet.viewer;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.viewer.i18n.MessageBundle;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.Format;
import java.util.Calendar;
import java.util.Date;

/**
 * Class to hold the value for a single prompt.
 *
 */
@JsonData
@PublicApi
class SinglePromptValue extends PromptValue {

	private static final long serialVersionUID = 514213561173096L;

	/** the value */
	private Object value;

	/**
	 * The superclass constructor calls initValue before this class's fields are initialised.
	 * Because value has no initialiser, the default assigned there is kept.
	 */
	public SinglePromptValue(int type) {
		super(type);
	}

	public SinglePromptValue(Object value, String description, int type) {
		super(description, type);
		this.value = value;
	}

	/**
	 * An unparsable string fails construction with the ViewerException thrown by parseValue.
	 */
	SinglePromptValue(int type, String string) throws Exception {
		super("", type);
		parseValue(string);
	}

	/**
	 * Returns the value.
	 * @return the value
	 */
	@Override
	public Object getValue() {
		return value;
	}

	/**
	 * Sets the value.
	 * @param value
	 *            the value to set
	 */
	public void setValue(Object value) {
		this.value = value;
	}

	@Override
    void initValue() {
		// Types 9 and 15 default to the current moment. Type 10 keeps the current time of day on
		// 1970-01-01 with milliseconds cleared. Any other type leaves value null.
		Calendar cal = Calendar.getInstance();
		switch (getType()) {
		case 7:
		case 6:
			value = new Double(0);
			break;
		case 8:
			value = Boolean.FALSE;
			break;
		case 11:
			value = "";
			break;
		case 9:
		case 15:
			value = cal;
			break;
		case 10:
			// Set date part to 1970.01.01
			cal.set(Calendar.YEAR, 1970);
			cal.set(Calendar.MONTH, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MILLISECOND, 0);
			value = new java.sql.Time(cal.getTime().getTime());
			break;
		}
	}

	/**
	 * Parses the value from the String <code>value</code> according to the
	 * PromptValues type.
	 *
	 * @param value
	 *            String with parsable value
	 * @throws ViewerException
	 */
	void parseValue(String value) throws Exception {
		// Parse stringvalue to mixed type
		// and save the typed value!
		if (getType() != 11 && (value == null || value.length() == 0)) {
			// Null or empty text clears the value for every type except 11, where an empty string
			// is kept as a valid answer.
			this.value = null; // Set defaultValue to null
			return;
		}
		// For a type outside the switch, typename stays empty and value is left unchanged.
		String typename = "";
		try {
			switch (getType()) {
	        case 7: // fall through
			case 6:
				typename = MessageBundle.getMsg("prompt.type_number");
				// NumberFormat.parse(String) reads from the start of the text and may ignore
				// trailing characters, so "12abc" yields 12.0.
				this.value = new Double(PromptValue.NUMBERFORMAT.parse(value).doubleValue());
				break;
			case 8:
				typename = MessageBundle.getMsg("prompt.type_boolean");
				// Boolean.valueOf yields true only for "true", ignoring case; any other text
				// becomes false.
				this.value = Boolean.valueOf(value);
				break;
			case 9:
				typename = MessageBundle.getMsg("prompt.type_date");
				Calendar cal = Calendar.getInstance();
				java.util.Date date = (java.util.Date) PromptValue.DATEFORMAT.parseObject(value);
				cal.setTime(date);
				setValue(cal);
				break;
			case 15:
				typename = MessageBundle.getMsg("prompt.type_datetime");
				Calendar cal2 = Calendar.getInstance();
				java.util.Date date2 = (java.util.Date) PromptValue.DATETIMEFORMAT.parseObject(value);
				cal2.setTime(date2);
				setValue(cal2);
				break;
			case 10:
				typename = MessageBundle.getMsg("prompt.type_time");
				java.util.Date date3 = (java.util.Date) PromptValue.TIMEFORMAT.parseObject(value);
				setValue(new Time(date3.getTime()));
				break;
			case 11:
				typename = MessageBundle.getMsg("prompt.type_string");
				this.value = value;
				break;
			case 14:
				typename = MessageBundle.getMsg("prompt.type_binary");
				break;
			}
		} catch (Exception ex) {
			// Every failure, including a ClassCastException from the date casts, is wrapped with a
			// message naming the expected type.
			throw new ViewerException(
                    MessageBundle.getMsg("prompt.invalid_value") + ". " + MessageBundle.getMsg("prompt.expected_type", typename),
					ex);
		}
	}

	@Override
    public String getValueString() {
		if (getValue() == null) {
			return "";
		}
		// Only this switch reduces the type modulo 128. For example, 134 % 128 = 6 is formatted as
		// a number here, while the other switches in this class would not match 134.
		switch (getType() % 128) {
		case 6:
        case 7:
			return PromptValue.NUMBERFORMAT.format(getValue());
		case 8:
			// A non-Boolean value under type 8 is displayed as false.
			if (value instanceof Boolean) {
				if (((Boolean) value)) {
					return MessageBundle.getMsg("prompt.true");
				} else {
					return MessageBundle.getMsg("prompt.false");
				}
			} else {
				return MessageBundle.getMsg("prompt.false");
			}
		case 9:
			return PromptValue.DATEFORMAT.format(((Calendar) getValue()).getTime());
		case 15:
			Format f = PromptValue.DATETIMEFORMAT;
			// Adjust the format to current setting for seconds
            if (((Calendar) getValue()).get(Calendar.SECOND) == 0) {
                ((DateTimePattern)PromptValue.DATETIMEFORMAT).setDelegate(PromptValue.DATETIME_FOUR_DIGIT_YEAR_NO_SECONDS);
            } else {
                ((DateTimePattern)PromptValue.DATETIMEFORMAT).setDelegate(PromptValue.DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS);
            }

			// f is the same DATETIMEFORMAT instance, so it already uses the delegate chosen above.
			return f.format(((Calendar) getValue()).getTime());
		case 10:
			return PromptValue.TIMEFORMAT.format(getValue());
		default:
			return value.toString();
		}
	}

	@Override
    public String getStringRepresentation() {
		if (getValue() == null) {
			if (getType() == 11) {
				return "''";
			} else {
				return "";
			}
		}
		String ret = "";
		switch (getType()) {
		case 7: // fall through!
		case 6:
			Double dbl = (Double) getValue();
			// The infinities are written as the quoted markers '<' and '>' instead of a number.
			if (dbl.doubleValue() == Double.POSITIVE_INFINITY) {
				ret = "'<'";
			} else if (dbl.doubleValue() == Double.NEGATIVE_INFINITY) {
				ret = "'>'";
			} else { // Double
				ret = dbl.toString();
			}
			break;
		case 8:
			ret = ((Boolean) getValue()).toString();
			break;
		case 9:
			java.util.Date d = ((Calendar) getValue()).getTime();
			// The deprecated Date getters count years from 1900 and months from 0, hence the +1900
			// and +1 adjustments.
			ret = "Date(" + (d.getYear() + 1900) + "," + (d.getMonth() + 1) + "," + d.getDate() + ")";
			break;
		case 15:
			java.util.Date d1 = ((Calendar) getValue()).getTime();
			ret = "DateTime(" + (d1.getYear() + 1900) + "," + (d1.getMonth() + 1) + "," + d1.getDate() + "," + d1.getHours() + "," + d1.getMinutes()
					+ "," + d1.getSeconds() + ")";
			break;
		case 10:
			Time time = (Time) getValue();
			ret = "Time(" + time.getHours() + "," + time.getMinutes() + "," + time.getSeconds() + ")";
			break;
		case 11:
			// Single quotes are doubled before the value is wrapped in quotes, so it's becomes
			// 'it''s'.
			String value = getValueString().replaceAll("'", "''");
			ret = "'" + value + "'";
			break;
		case 14:
			ret = String.valueOf(this.value);
		}
		return ret;
	}

	/**
	 * Converts the java boxed types used into types valid for binding into the
	 * JDBC preparedStatement.<br>
	 * @return a sql typed value
	 */
	@Override
    public Object getSQLTypedValue() {
		if (value == null) {
			return value;
		}
		switch (getType()) {
		case 9:
			// Type 9 binds as a java.util.Date and type 15 as a Timestamp. Every other value is
			// returned unchanged.
			return ((Calendar) value).getTime();
		case 15:
			return new Timestamp(((Calendar) value).getTime().getTime());
		}
		return value;
	}

	@Override
	public boolean equals(Object oth) {

		// Equality compares only the value and the description; the type and the onlyDescription
		// flag are not compared.
		if (!(oth instanceof SinglePromptValue)) {
			return false;
		}

		SinglePromptValue other = (SinglePromptValue) oth;

		// same value?
		boolean ret1 = false;
		if (other.value == null) {
			ret1 = (value == null);
		} else {
			ret1 = other.value.equals(value);
		}
		// same description?
		boolean ret2 = false;
		String otherdesc = other.getDescription();
		if (otherdesc == null) {
			ret2 = (getDescription() == null);
		} else {
			ret2 = otherdesc.equals(getDescription());
		}

		return ret1 && ret2;
	}
}
