package com.inet.adhoc.io;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.viewer.ViewerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A Error Response
 */
public class ErrorResponse implements IResponse
{
	private HashMap<String, XMLSerializable> properties;
	private Page page;

	/**
	 * Generates in Error Response
	 * @param request IRequest
	 * @param errorMessage error message 
	 */
	public ErrorResponse(IRequest request, String errorMessage)
	{
		if(errorMessage == null)
		{
			errorMessage = "Unknown Error";
		}
		fillError(request, null, errorMessage, 0);
	}

	/**
	 * Generates in Error Response
	 * @param request IRequest
	 * @param errorMessage error message
	 * @param isError flag that declares if the error message is an error or an information 
	 */
	public ErrorResponse(IRequest request, String errorMessage, boolean isError)
	{
		if(errorMessage == null)
		{
			errorMessage = "Unknown Error";
		}
		fillError(request, null, errorMessage, isError ? 1 : 0);
	}

	/**
	 * Generates in Error Response
	 * @param request IRequest
	 * @param exception Throwable
	 */
	public ErrorResponse(IRequest request, Throwable exception)
	{
		int type = 1;

		if(exception instanceof ResponseException)
		{
			type = ((ResponseException)exception).getType();
			exception = exception.getCause();
		}

		String message = null;
		if(exception != null)
		{
			if(exception.getMessage() == null)
			{
				message = exception.getClass().getName();
			}
			else
			{
				message = exception.getMessage();
			}
		}
		else
		{
			message = "Unknown error";
		}
		fillError(request, exception, message, type);
	}

	/**
	 * Generates in Error Response
	 * @param request IRequest
	 * @param exception Throwable
	 * @param errorMessage error message
	 */
	public ErrorResponse(IRequest request, Throwable exception, String errorMessage)
	{
		int type = 0;
		if(exception != null)
		{
			type = 1;
		}
		fillError(request, exception, errorMessage, type);
	}

	/**
	 * Generates in Error Response
	 * @param request IRequest
	 * @param exception Throwable
	 * @param errorCode ErrorCodes
	 * @param locale language
	 * @param arguments arguments
	 */
	public ErrorResponse(IRequest request, Throwable exception, ErrorCodes errorCode, Locale locale, Object... arguments)
	{
		String msg = Msg.getMsg(locale, errorCode.getI18nKey(), arguments);
		fillError(request, exception, msg, errorCode.isError() && exception != null ? 1 : 0);
		setErrorCode(errorCode.getErrorCode());
	}

	/**
	 * Generates in Error Response
	 * @param request IRequest
	 * @param locale language
	 * @param i18nKey msg from i18n
	 * @param arguments arguments
	 */
	public ErrorResponse(IRequest request, Locale locale, String i18nKey, Object... arguments)
	{
		if(i18nKey == null)
		{
			i18nKey = "Unknown Error";
		}
		if(locale == null)
		{
			locale = Locale.getDefault();
		}
		String errorMessage = arguments != null ? Msg.getMsg(locale, i18nKey, arguments) : Msg.getMsg(locale, i18nKey);
		fillError(request, null, errorMessage, 1);
	}

	/**
	 * Generates in Error Response
	 */
	public ErrorResponse()
	{
	}

	/**
	 * Fill a Errormessage
	 * @param request IRequest
	 * @param exception Throwable
	 * @param errorMessage error message
	 * @param type message type
	 */
	private void fillError(IRequest request, Throwable exception, String errorMessage, int type)
	{
		this.page = request.getCurrentPage();
		this.properties = request.getProperties();
		if(properties == null)
		{
			properties = new HashMap<String, XMLSerializable>();
		}
		setType(type);
		properties.put("KEY_ERROR_MESSAGE", new XMLSerializableString(errorMessage));
		if(exception != null)
		{
			if(exception instanceof RequiresPasswordException)
			{
				properties.put("KEY_PASSWORD_REQUIRED",
						new XMLSerializableString(((RequiresPasswordException) exception).getDatasourceName()));
			}

			if (exception instanceof ViewerException && ((ViewerException) exception).isNeedPrompts())
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try
				{
					ObjectOutputStream objectOutputStream = new ObjectOutputStream(bos);
					objectOutputStream.writeObject(exception);
					objectOutputStream.close();
					byte[] array = bos.toByteArray();
					String stringValue = AHBaseUtils.encodeArrayToString(array);
					properties.put("KEY_VIEWER_EXCEPTION",
							new XMLSerializableString(stringValue));
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}

			}

			StringWriter sw = new StringWriter();
			PrintWriter writer = new PrintWriter(sw);
			exception.printStackTrace(writer);
			Throwable cause = exception;
			while((cause = cause.getCause()) != null)
			{
				writer.print("Caused by: ");
				cause.printStackTrace(writer);
			}
			properties.put("KEY_ERROR_TRACE", new XMLSerializableString(sw.toString()));
		}
	}
	
	/**
	 * Set the Response type
	 * @param type message type
	 */
	public void setType(int type)
	{
		if(properties == null)
		{
			return;
		}
		String responseType = type == 1 ? "VALUE_RESPONSE_INVALID" : "VALUE_RESPONSE_MESSAGE";
		properties.put("KEY_RESPONSE", new XMLSerializableString(responseType));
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
	public HashMap<String, XMLSerializable> getProperties()
	{
		return properties;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<PageType> getEnabledPageTypes()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<PageType> getAvailablePageTypes()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public Element getXMLElement(Document document, Locale locale)
	{
		Element result = document.createElement(AdHocXmlTag.Response.name());
		if(page != null)
		{
			result.appendChild(page.getXMLElement(document, locale));
		}
		result.appendChild(AHBaseUtils.createPropertiesElement(document, properties, locale));
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public void readXMLElement(Element element)
	{
		NodeList children = element.getChildNodes();
		for(int i = 0; i < children.getLength(); i++)
		{
			Node node = children.item(i);
			AdHocXmlTag tag = AdHocXmlTag.valueOf(node.getNodeName());
			switch(tag)
			{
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
	public boolean equals(Object obj)
	{
		if(!(obj instanceof ErrorResponse))
		{
			return false;
		}
		ErrorResponse response = (ErrorResponse)obj;
		if((page == null ? response.page == null : page.equals(response.page)) && properties.equals(response.properties))
		{
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isValidResponse()
	{
		return false;
	}

	/**
	 * Mark this Response with an Error Code 
	 * @param code the Error Code
	 */
	public void setErrorCode(int code)
	{
		properties.put("ERR_CODE", new XMLSerializableInteger(code));
	}
}
