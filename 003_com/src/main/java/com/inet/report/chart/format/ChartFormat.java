package com.inet.report.chart.format;

import java.io.Serializable;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Describes a object which can format chart points
 */
public interface ChartFormat extends Serializable
{

    /**
     * Save current properties of format in <code>propertiesBuffer</code>
     * 
     * @param propertiesBuffer Properties buffer
     * @param indent indentation
     */
    public void saveProperties( StringBuffer propertiesBuffer, int indent );

    /**
     * Read properties from element and save it in our save structure to save in xml file
     * 
     * @param child properties element
     */
    public void readProperties( Element child );

    /**
     * The clone method provides a way to create a new object that is initialized to the current state of the object on
     * which it was called.
     * 
     * @return a copy of this object
     */
    public ChartFormat clone();

    /**
     * Sets the locale.
     * 
     * @param locale The locale.
     * @see FormatingProperties
     */
    void setLocale( Locale locale );

    /**
     * Sets the formatting properties.
     * 
     * @param props the properties.
     * @see FormatingProperties
     */
    void setFormatingProperties( FormatingProperties props );

}
