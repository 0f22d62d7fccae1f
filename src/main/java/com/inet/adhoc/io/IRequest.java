package com.inet.adhoc.io;

import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * IRequest declare a Request of Ad hoc
 */
public interface IRequest extends XMLSerializable
{

	/**
	 * Get the Command for this Request
	 * @return the command
	 */
	AHCommand getCommand();

	/**
	 * Get the Request Properties
	 * @return the properties
	 */
	HashMap<String, XMLSerializable> getProperties();

	/**
	 * Get the current Page from the frontend
	 * @return the current Page
	 */
	Page getCurrentPage();

	/**
	 * {@inheritDoc}
	 */
	Element getXMLElement(Document document, Locale locale);
	
	/**
	 * {@inheritDoc}
	 */
	void readXMLElement(Element element);
	
	/**
	 * Check if this is a remote designer request
	 * @return true if this is a request from the remote designer
	 */
	boolean isRemoteDesignerRequest();

	/**
	 * Marks this as a remote designer request. After this flag is set you can't unset it.
	 */
	void setRemoteDesignerRequest();
}
