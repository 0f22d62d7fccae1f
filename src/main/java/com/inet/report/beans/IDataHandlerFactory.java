package com.inet.report.beans;

import com.inet.report.Field;

import java.util.Map;

/**
 * Gives a report bean access to the data of the report that shows it: the current values of the database fields and
 * the fields themselves. A bean gets it through {@link IDataHandlerSupport}.
 */
public interface IDataHandlerFactory {

    /**
     * Returns the current value of the field with the given name.
     *
     * @param fieldName the name of the field, for example "Table.Column"
     * @return the value, null if the value is null or the field is unknown
     */
    Object getFieldValue( String fieldName );

    /**
     * Returns the database fields of the report by their names.
     *
     * @return the fields by name
     */
    Map<String, Field> getFieldsMap();
}
