package com.inet.adhoc.io;

import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * IResponse declare a Response of Ad hoc
 */
public interface IResponse extends XMLSerializable
{
	/**
	 * Get the current Page from the frontend
	 * @return the current Page
	 */
	Page getCurrentPage();

	/**
	 * Get the Response Properties
	 * @return the properties
	 */
	HashMap<String, XMLSerializable> getProperties();

	/**
	 * Gets the Enabled PageTypes
	 * @return the Enabled PageTypes
	 */
	List<PageType> getEnabledPageTypes();

	/**
	 * Get the Available PageTypes
	 * @return the available PageTypes
	 */
	List<PageType> getAvailablePageTypes();
	
	/**
	 * Check if a Response is valid
	 * @return true if the Response is valid
	 */
	boolean isValidResponse();
	
	/**
	 * {@inheritDoc}
	 */
	Element getXMLElement(Document document, Locale locale);
	
	/**
	 * {@inheritDoc}
	 */
	void readXMLElement(Element element);
	
}
