package com.inet.report.adhoc.server.migration.xml;

import org.w3c.dom.Element;

/**
 * The attribute names of an old Ad Hoc report XML. The constant names are the attribute names of the old format.
 */
public enum AttributeName {
    datasetState,
    chartType,
    row,
    column,
    driver,
    reportTitle,
    showRecordNumber,
    showPageNumber,
    showExecutionTime,
    showExecutionDate,
    comment,
    author,
    tablesourceName,
    operator,
    expression,
    format,
    sortOrder,
    groupingByTime,
    intervalType,
    width,
    height,
    hgap,
    vgap,
    unitType,
    isRightDown,
    marginTop,
    marginBottom,
    marginRight,
    marginLeft,
    value,
    id,
    url,
    order,
    nth,
    operation,
    type,
    type2,
    name,
    displayname,
    horizontal,
    path,
    description,
    fieldType,
    alias,
    pageWidth,
    gapLeft,
    gapRight,
    minWidth,
    active,
    remoteDesigner,
    isOracle,
    isInit;

    /**
     * Returns the value of the given attribute of the element.
     *
     * @param element the element to read from
     * @param attribute the attribute
     * @return the value, an empty string if the element has no such attribute
     */
    public static String getValue( Element element, AttributeName attribute ) {
        return element.getAttribute( attribute.name() );
    }

    /**
     * Reads the given attribute of the element.
     *
     * @param element the element to read from
     * @param attribute the attribute
     * @return the value, an empty string if the element has no such attribute
     */
    public static String readAttribute( Element element, AttributeName attribute ) {
        return getValue( element, attribute );
    }
}
