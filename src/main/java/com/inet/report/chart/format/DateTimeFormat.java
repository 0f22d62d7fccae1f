package com.inet.report.chart.format;

import com.inet.annotations.PublicApi;
import com.inet.report.ChartUtils;
import com.inet.report.chart.XMLUtilities;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A date format described by a pattern constant for the date part and one for the time part. The
 * style constants (full, long, medium, short) are resolved with the locale of the formatting
 * properties; any other value is used directly as a SimpleDateFormat pattern.
 */
@PublicApi
public class DateTimeFormat extends DateFormat implements ChartFormat {

    /**
     * "DateTimeFormat.PATTERN_FULL"<br>
     * The locale-dependent pattern of the full date/time style.
     */
    public static final String PATTERN_CONSTANT_FULL = "DateTimeFormat.PATTERN_FULL";

    /**
     * "DateTimeFormat.PATTERN_LONG"<br>
     * The locale-dependent pattern of the long date/time style.
     */
    public static final String PATTERN_CONSTANT_LONG = "DateTimeFormat.PATTERN_LONG";

    /**
     * "DateTimeFormat.PATTERN_MEDIUM"<br>
     * The locale-dependent pattern of the medium date/time style.
     */
    public static final String PATTERN_CONSTANT_MEDIUM = "DateTimeFormat.PATTERN_MEDIUM";

    /**
     * "DateTimeFormat.PATTERN_SHORT"<br>
     * The locale-dependent pattern of the short date/time style.
     */
    public static final String PATTERN_CONSTANT_SHORT = "DateTimeFormat.PATTERN_SHORT";

    /**<code>d. MMMM yyyy</code>, e.g. <b>"1. January 2003"</b> */
    public static final String PATTERN_CONSTANT_DATE_D_MMMM_YYYY = "d. MMMM yyyy";

    /**<code>yyyy</code>, e.g. <b>"2003"</b> */
    public static final String PATTERN_CONSTANT_DATE_YYYY = "yyyy";

    /**<code>MMMM yyyy</code>, e.g. <b>"March 2003"</b> */
    public static final String PATTERN_CONSTANT_DATE_MMMM_YYYY = "MMMM yyyy";

    /**<code>MMM yy</code>, e.g. <b>"Mar 03"</b> */
    public static final String PATTERN_CONSTANT_DATE_MMM_YY = "MMM yy";

    /** <code>MMMM</code> e.g. <b>"March"</b> */
    public static final String PATTERN_CONSTANT_DATE_MMMM = "MMMM";

    /** <code>EEEE</code>, e.g. <b>"Monday"</b> */
    public static final String PATTERN_CONSTANT_DATE_EEEE = "EEEE";

    /** <code>mm</code> (minutes) */
    public static final String PATTERN_CONSTANT_TIME_MM = "mm";

    /** <code>ss</code> (seconds) */
    public static final String PATTERN_CONSTANT_TIME_SS = "ss";

    private FormatingProperties formatingProperties = new FormatingProperties();

    /**
     * Both parts default to the locale's short style. Either part may become null after
     * readProperties, and null means that part is omitted.
     */
    private String datePatternConstant = PATTERN_CONSTANT_SHORT, timePatternConstant = PATTERN_CONSTANT_SHORT;

    /**
     * A lazily built formatter. Every setter that affects the pattern or locale must reset it to
     * null, or format keeps using the stale pattern.
     */
    private SimpleDateFormat cachedFormat;

    /**
     * Returns a constant that represents a pattern for the date part of this format, e.g.
     * "DateTimeFormat.PATTERN_SHORT".
     * 
     * @return a string containing the date pattern constant.
     */
    public String getDatePatternConstant() {
        return datePatternConstant;
    }

    /**
     * Sets the constant to be used to represent a pattern for the date part of this format, e.g.
     * "DateTimeFormat.PATTERN_SHORT". A value that is not one of the style constants is used
     * directly as a SimpleDateFormat pattern.
     * 
     * @param dstr
     *            the constant.
     */
    public void setDatePatternConstant(String dstr) {
        datePatternConstant = dstr;
        cachedFormat = null;
    }

    /**
     * Returns a constant that represents a pattern for the time part of this format, e.g.
     * "DateTimeFormat.PATTERN_SHORT".
     * 
     * @return a string containing the time pattern constant.
     */
    public String getTimePatternConstant() {
        return timePatternConstant;
    }

    /**
     * Sets the constant to be used to represent a pattern for the time part of this format, e.g.
     * "DateTimeFormat.PATTERN_SHORT". A value that is not one of the style constants is used
     * directly as a SimpleDateFormat pattern.
     * 
     * @param tstr
     *            a String containing the time string.
     */
    public void setTimePatternConstant(String tstr) {
        timePatternConstant = tstr;
        cachedFormat = null;
    }

    /**
     * Set the locale for the formatter, keeping the time zone and numeral language of the current
     * formatting properties.
     * 
     * @param locale
     * @deprecated use setFormatingProperties(new FormatingProperties(locale));
     */
    @Override
    public void setLocale(Locale locale) {
        if (locale == null) {
            throw ChartUtils.createNullParameterException("locale");
        }
        // Only the locale changes; the time zone and numeral language are carried over from the
        // current properties.
        setFormatingProperties(new FormatingProperties(formatingProperties.getTimeZone(), locale, formatingProperties
                .getNumeralLanguage()));
    }

    @Override
    public void setFormatingProperties(FormatingProperties props) {
        if (props == null) {
            throw new IllegalArgumentException("Parameter 'properties' is null.");
        }
        formatingProperties = props;
        cachedFormat = null;
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        if (cachedFormat == null) {
            // The locale and the time zone held in the formatting properties are applied to this
            // formatter.
            cachedFormat = new SimpleDateFormat(getPattern(), formatingProperties.getLocale());
            if (formatingProperties.getTimeZone() != null) {
                cachedFormat.setTimeZone(formatingProperties.getTimeZone());
            }
        }
        return cachedFormat.format(date, toAppendTo, fieldPosition);
    }

    private String getPattern() {
        StringBuilder pattern = new StringBuilder();
        // -1 means the value is not a style constant. It is then either null (the part is omitted)
        // or a literal SimpleDateFormat pattern.
        int dateStyle = patternConstantToStyle(datePatternConstant);
        int timeStyle = patternConstantToStyle(timePatternConstant);
        if (dateStyle != -1) {
            pattern.append(((SimpleDateFormat) DateFormat.getDateInstance(dateStyle, formatingProperties.getLocale()))
                    .toPattern());
            // A separating space is added only when a time part follows. For example, date "yyyy"
            // with a null time part gives "yyyy", while both parts set give "yyyy HH:mm".
            if (timeStyle != -1 || timePatternConstant != null) {
                pattern.append(' ');
            }
        }
        else if (datePatternConstant != null) {
            pattern.append(datePatternConstant);
            if (timeStyle != -1 || timePatternConstant != null) {
                pattern.append(' ');
            }
        }
        if (timeStyle != -1) {
            pattern.append(((SimpleDateFormat) DateFormat.getTimeInstance(timeStyle, formatingProperties.getLocale()))
                    .toPattern());
        }
        else if (timePatternConstant != null) {
            pattern.append(timePatternConstant);
        }
        return pattern.toString();
    }

    /**
     * Maps a pattern constant to the DateFormat style values FULL, LONG, MEDIUM or SHORT. Null and
     * any other string return -1.
     */
    private static int patternConstantToStyle(String pconst) {
        if (pconst == null) {
            return -1;
        }
        if (pconst.equals(PATTERN_CONSTANT_FULL)) {
            return FULL;
        }
        if (pconst.equals(PATTERN_CONSTANT_LONG)) {
            return LONG;
        }
        if (pconst.equals(PATTERN_CONSTANT_MEDIUM)) {
            return MEDIUM;
        }
        if (pconst.equals(PATTERN_CONSTANT_SHORT)) {
            return SHORT;
        }
        return -1;
    }

    /* (non-Javadoc)
     * @see java.text.DateFormat#parse(java.lang.String, java.text.ParsePosition)
     */
    @Override
    public Date parse(String source, ParsePosition pos) {
        // Formatting is one-way. Any parse call, including those through DateFormat.parse(String),
        // throws.
        throw new RuntimeException("Method not implemented.");
    }

    @Override
    public void saveProperties(StringBuilder buf, int indent) {
        // Written as a Format element whose type comes from getName, so subclasses save under
        // their own name. Null parts are not written, and readProperties restores them as null.
        XMLUtilities.writeExpandedToken(buf, indent, "Format", "type", getName());

        if (getDatePatternConstant() != null) {
            XMLUtilities.writeValueToken(buf, indent + 1, "DatePatternConstant", getDatePatternConstant());
        }
        if (getTimePatternConstant() != null) {
            XMLUtilities.writeValueToken(buf, indent + 1, "TimePatternConstant", getTimePatternConstant());
        }
        XMLUtilities.writeExpandedToken(buf, indent, "Format", null, true);
    }

    @Override
    public void readProperties(Element currentElement) {
        NodeList children = currentElement.getChildNodes();

        // Locals start as null, so tags that are missing or empty clear the corresponding part
        // instead of keeping the default short style.
        String datePatternConstant = null, timePatternConstant = null;

        for (int i = 0; i < children.getLength(); ++i) {
            if (children.item(i) instanceof Element) {
                Element e = (Element) children.item(i);
                if (e.getNodeName().equals("DatePatternConstant")) {
                    String val = e.getAttribute("value");
                    if (val.length() > 0) {
                        datePatternConstant = val;
                    }
                }
                else if (e.getNodeName().equals("TimePatternConstant")) {
                    String val = e.getAttribute("value");
                    if (val.length() > 0) {
                        timePatternConstant = val;
                    }
                }
            }
        }
        // The setters are used rather than direct field writes so that the cached formatter is
        // invalidated.
        setDatePatternConstant(datePatternConstant);
        setTimePatternConstant(timePatternConstant);
    }

    /**
     * Utility method to get the name of the format.
     * 
     * @return the name of the format used in the configuration.
     */
    protected String getName() {
        return "DateTimeFormat";
    }

    @Override
    public DateTimeFormat clone() {
        // The clone starts with no cached formatter and builds its own on first use. The
        // formatting properties are cloned, not shared.
        DateTimeFormat newdf = new DateTimeFormat();
        newdf.datePatternConstant = datePatternConstant;
        newdf.timePatternConstant = timePatternConstant;
        newdf.formatingProperties = (FormatingProperties) formatingProperties.clone();
        return newdf;
    }

}
