package com.inet.adhoc.base.xml;

import org.w3c.dom.Element;

/**
 * Attribute name of the AdHoc xml
 */
public enum AdHocXmlAttribute
{
    /**
     * Constant names are written verbatim as XML attribute names, so renaming one breaks reading
     * of stored XML.
     */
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
    isInit,
    isJDBC,
    user;

    /**
     * Set attribute
     * 
     * @param elem XML element
     * @param label attribute label
     * @param value value
     */
    public static void setAttribute( Element elem, AdHocXmlAttribute label, String value )
    {
        elem.setAttribute( label.name(), value );
    }

    /**
     * Get attribute
     * 
     * @param elem XML element
     * @param label attribute label
     * @return attribute value
     */
    public static String getAttribute( Element elem, AdHocXmlAttribute label )
    {
        // By the DOM contract a missing attribute yields an empty string, not null.
        return elem.getAttribute( label.name() );
    }
}
