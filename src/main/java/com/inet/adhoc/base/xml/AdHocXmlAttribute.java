package com.inet.adhoc.base.xml;

import org.w3c.dom.Element;

/**
 * Attribute enumeration
 */
public enum AdHocXmlAttribute
{

    /**
     * The constant names are written verbatim as XML attribute names through name(), so renaming a
     * constant changes the serialized format and breaks reading older documents.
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
    fieldType, // for databasetables
    alias,
    pageWidth, // template page
    gapLeft, // template page
    gapRight, // template page
    minWidth, // template page
    active, // template page
    remoteDesigner, // If remote designer is used
    isOracle,
    isInit;
    
    /**
     * Set an attribute directly from the enum. Therefore the name of the enum is used as attribute name
     * 
     * @param element The Dom element to set the attribute to.
     * @param attribute The attribute.
     * @param value The value to set.
     */
    public static void setAttribute(Element element, AdHocXmlAttribute attribute, String value )
    {
        // Per DOM, an existing attribute of the same name is overwritten.
        element.setAttribute( attribute.name(), value );
    }
    
    /** 
     * Get an attribute directly from the enum. Therefore the name of the enum is used as attribute name
     * 
     * @param element The Dom element to get the attribute from.
     * @param attribute The attribute.
     * @return The string value of the given attribute
     */
    public static String getAttribute(Element element, AdHocXmlAttribute attribute )
    {
        // Per DOM, a missing attribute yields an empty string rather than null, so absent and
        // empty values look the same here.
        return element.getAttribute( attribute.name() );
    }
}
