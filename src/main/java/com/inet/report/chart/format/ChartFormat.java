package com.inet.report.chart.format;

import com.inet.annotations.PublicApi;

import java.io.Serializable;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * API to handle the formatting of chart textfields.<br>
 * The class <CODE>StringFormat</CODE> formats a <CODE>String</CODE> object; the class
 * <CODE>NumberFormat</CODE> formats a number; and the class <CODE>DateFormat</CODE> formats a date
 * field type. ChartFormat is the common interface of the different formats.
 */
@PublicApi
public interface ChartFormat extends Serializable {

    /**
     * Saves all relevant properties for this property into the given StringBuilder. This method
     * activity is supposed to keep in sync with {@link #readProperties(Element)} .
     *
     * @param buf
     * @param indent
     */
    public void saveProperties(StringBuilder buf, int indent);

    /**
     * Allows to read in the properties using the given XML element. This method activity is supposed
     * to keep in sync with saveProperties.
     * 
     * @param currentElement
     *            a XML element containing the properties for this object.
     */
    public void readProperties(Element currentElement);

    /**
     * Returns a deep-copy of the instances format settings.
     * 
     * @return a copy with same settings.
     */
    public ChartFormat clone();

    /**
     * Set the locale for the formatter.
     * 
     * @param locale
     *            {@code java.util.Locale}
     * @deprecated use {@link #setFormatingProperties(FormatingProperties)}
     */
    @Deprecated
    public void setLocale(Locale locale);

    /**
     * @param props
     */
    public void setFormatingProperties(FormatingProperties props);

}
