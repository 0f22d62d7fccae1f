/*
 * Carries one client request, a command, the current page and a map of named serializable
 * properties, and converts it to and from a Request XML element. getXMLElement writes the command
 * name as text, then the page, then the properties, omitting whichever is null; readXMLElement
 * dispatches on element name, so child order does not matter on read. The remote designer flag
 * travels as an attribute and, once true, is never cleared by this class.
 */
package com.inet.adhoc.io;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Ad hoc Request implements IRequest
 */
public class Request implements IRequest
{

	private AHCommand command;
	private Page page;
	private HashMap<String, XMLSerializable> properties;
	/**
	 * Only ever switched to true, by setRemoteDesignerRequest or by reading an element whose
	 * attribute parses as true.
	 */
	private boolean remoteDesigner = false;

	/**
	 * Generates a Ad hoc Request
	 * @param command the command
	 * @param page Page
	 * @param properties XMLSerializable properties
	 */
	public Request(AHCommand command, Page page, HashMap<String, XMLSerializable> properties)
	{
		this.command = command;
		this.page = page;
		// The map is stored by reference, so later changes by the caller show in this request.
		this.properties = properties;
	}

	/**
	 * Generates a Ad hoc Request
	 */
	public Request()
	{
		// nothing
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AHCommand getCommand()
	{
		return command;
	}

	/**
	 * {@inheritDoc}
	 */
	public Page getCurrentPage()
	{
		return page;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HashMap<String, XMLSerializable> getProperties()
	{
		return properties;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Element getXMLElement(Document document, Locale locale)
	{
		Element requestElement = document.createElement(AdHocXmlTag.Request.name());
		// The attribute is written only when the flag is true; on read a missing attribute leaves
		// it false.
		if (remoteDesigner)
		{
			requestElement.setAttribute(AdHocXmlAttribute.remoteDesigner.name(), Boolean.TRUE.toString());
		}
		if(command != null)
		{
			Element commandElement = document.createElement(AdHocXmlTag.Command.name());
			commandElement.setTextContent(command.name());
			requestElement.appendChild(commandElement);
		}
		if(page != null)
		{
			Element pageElement = page.getXMLElement(document, locale);
			requestElement.appendChild(pageElement);
		}
		if(properties != null)
		{
			Element ppElement = AHBaseUtils.createPropertiesElement(document, properties, locale);
			requestElement.appendChild(ppElement);
		}
		return requestElement;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void readXMLElement(Element element)
	{
		String attrStr = element.getAttribute(AdHocXmlAttribute.remoteDesigner.name());
		// A missing attribute or any text other than a case-insensitive "true" leaves the flag
		// unchanged, so reading can set it but never clear it.
		if (attrStr != null && Boolean.parseBoolean(attrStr))
		{
			remoteDesigner = true;
		}

		NodeList nodeList = element.getChildNodes();
		for(int i = 0; i < nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			// Every child node name must match an AdHocXmlTag constant, or valueOf throws
			// IllegalArgumentException; a repeated tag overwrites the value read earlier.
			AdHocXmlTag tag = AdHocXmlTag.valueOf(node.getNodeName());
			switch(tag)
			{
				case Command:
					// The text must be an exact AHCommand constant name, as written by
					// getXMLElement through name().
					command = AHCommand.valueOf(node.getTextContent());
					break;
				case Page:
					page = new Page();
					page.readXMLElement((Element)node);
					break;
				case Properties:
					properties = AHBaseUtils.readPropertiesElement((Element)node);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof Request))
		{
			return false;
		}
		Request request = (Request)obj;
		// Commands are enum constants, so identity comparison is enough; the remote designer flag
		// is not part of equality.
		if(command == request.command && (page == null ? request.page == null : page.equals(request.page)) && properties.equals(request.properties))
		{
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRemoteDesignerRequest()
	{
		return remoteDesigner;
	}

	@Override
	public void setRemoteDesignerRequest()
	{
		remoteDesigner = true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder("Ad hoc request:");
		builder.append(" Command   =").append(command.toString());
		builder.append(" Designer  =").append(remoteDesigner);
		builder.append(" Properties=");
		// Properties print as null, empty, or a bracketed list of Entry:key=value items using each
		// value's toString.
		if(properties == null)
		{
			builder.append("null");
		}
		else if(properties.size() == 0)
		{
			builder.append("empty");
		}
		else
		{
			builder.append('[');
			for(Map.Entry<String, XMLSerializable> entry : properties.entrySet())
			{
				builder.append(" Entry:").append(entry.getKey()).append('=').append(entry.getValue());
			}
			builder.append(']');
		}
		builder.append(" Page=");
		if(page == null)
		{
			builder.append("null");
		}
		else
		{
			// The page is shown as (type:data:choices).
			builder.append('(').append(page.getPageType()).append(':').append(page.getPageData()).append(':').append(page.getUserChoices())
			.append(')');
		}
		return builder.toString();
	}
}
