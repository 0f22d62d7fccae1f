package com.inet.report;

/**
 * A source of field values during rendering, for example a report or a sub report: it gives the data provider that
 * reads the current values of its fields.
 */
public interface IFieldData {

    /**
     * Returns the data provider that reads the values of the fields of this source.
     *
     * @return the data provider
     */
    IDataProvider getDataProvider();
}
