package com.inet.report.beans;

/**
 * Implemented by a report bean (a component shown by a JavaBean element) that wants to read the data of the report.
 * The element hands the bean its {@link IDataHandlerFactory} when it creates the bean.
 */
public interface IDataHandlerSupport {

    /**
     * Sets the access to the data of the report.
     *
     * @param factory the data access
     */
    void setDataHandlerFactory( IDataHandlerFactory factory );
}
