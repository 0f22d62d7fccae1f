package com.inet.report.adhoc.server.migration.xml;

/**
 * An operator of a condition in an old Ad Hoc report XML.
 */
public interface OperatorType {

    /**
     * Returns the numeric id of the operator as stored in the XML.
     *
     * @return the id
     */
    int getId();

    /**
     * Returns the symbol of the operator, like "=" or "AND".
     *
     * @return the symbol
     */
    String getSymbol();
}
