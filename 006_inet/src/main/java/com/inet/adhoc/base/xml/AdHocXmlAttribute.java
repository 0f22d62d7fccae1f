package com.inet.adhoc.base.xml;

import org.w3c.dom.Element;

/**
 * XML Attribute 
 */
public enum AdHocXmlAttribute
{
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
	user;	

	
	/**
	 * Set attribute at Element
	 * @param element Element to set the attribute
	 * @param attribute attribute to set 
	 * @param value attribute value 
	 */
	public static void setAttribute(Element element, AdHocXmlAttribute attribute, String value)
	{
		element.setAttribute(attribute.name(), value);
	}
	
	/**
	 * Get attribute from Element
	 * @param element Element to get the attribute
	 * @param attribute attribute to get 
	 */
	public static String getAttribute(Element element, AdHocXmlAttribute attribute)
	{
		return element.getAttribute(attribute.name());
	}

}
