/*
 * Builds the Request objects the client sends, one method per kind of call, each pairing an
 * AHCommand with an optional Page and a fresh property map. Page requests share
 * createRequestProperties, which records whether the call is a preview and which page type the
 * client is on; the other methods fill their own keys. Every method creates a new, non-null map,
 * so Request.getXMLElement always writes a properties element.
 */
package com.inet.adhoc.io;

import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.DatabaseVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.base.xml.XMLSerializableString;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Factory for creating Requests
 */
public class RequestFactory implements IRequestFactory
{

	/**
	 * {@inheritDoc}
	 */
	public IRequest createInitRequest(Locale locale)
	{
		HashMap<String, XMLSerializable> requestProperties = new HashMap<String, XMLSerializable>(); //Request Property
		requestProperties.put("KEY_REQUEST", new XMLSerializableString("VALUE_REQUEST_PAGE")); //request type
		// The flag is stored as the string "true" inside a string wrapper, not as a boolean
		// wrapper.
		requestProperties.put("KEY_REQUEST_FIRST_PAGE", new XMLSerializableString(Boolean.toString(true)));
		// A null locale falls back to the JVM default; the value is language, underscore, country,
		// so Locale.GERMANY gives "de_DE" and Locale.ENGLISH, which has no country, gives "en_".
		locale = (locale != null ? locale : Locale.getDefault());
		requestProperties.put("KEY_CLIENT_LOCALE", new XMLSerializableString(locale.getLanguage() + "_" + locale.getCountry()));
		return new Request(AHCommand.Init, new Page(PageType.Report), requestProperties);
	}

	/**
	 * {@inheritDoc}
	 */
	public IRequest createPageRequest(PageType pageToBeShown, PageType currentPageType, VO pageData, boolean preview)
	{
		HashMap<String, XMLSerializable> requestProperties = createRequestProperties(currentPageType, preview);
		Page page = new Page(pageToBeShown);
		page.setUserChoices(pageData);
		// With preview true the command is GetAvailablePages and the request type is
		// VALUE_REQUEST_PREVIEW; otherwise GetPage with VALUE_REQUEST_PAGE.
		return new Request(preview ? AHCommand.GetAvailablePages : AHCommand.GetPage, page, requestProperties);
	}

	private static HashMap<String, XMLSerializable> createRequestProperties(PageType currentPageType, boolean preview)
	{
		HashMap<String, XMLSerializable> requestProperties = new HashMap<String, XMLSerializable>(); //Request Property
		requestProperties.put("KEY_REQUEST", new XMLSerializableString(preview ? "VALUE_REQUEST_PREVIEW" : "VALUE_REQUEST_PAGE")); //request type
		// currentPageType must not be null, since its name() is taken here.
		requestProperties.put("KEY_REQUEST_PAGE_TYPE", new XMLSerializableString(currentPageType.name()));
		return requestProperties;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IRequest createTablesourceDetailRequest(TableSourceVO tablesource, List<TableSourceVO> existingTablesources)
	{
		HashMap<String, XMLSerializable> requestProperties = new HashMap<String, XMLSerializable>(); //Request Property
		requestProperties.put("KEY_REQUEST", new XMLSerializableString("VALUE_REQUEST_PAGE")); //request type
		DatabaseVO tablesources = new DatabaseVO("");
		tablesources.setTableSourceList(existingTablesources);
		Page page = new Page(PageType.VisualLinking, null, tablesources);
		JoinListVO joins = new JoinListVO();
		// The single table source goes in as the user choices, while the existing ones sit in the
		// page's database object.
		joins.addTableSource(tablesource);
		page.setUserChoices(joins);
		return new Request(AHCommand.GetTableSourceDetails, page, requestProperties);
	}

	/**
	 * {@inheritDoc}
	 */
	public IRequest createViewerRequest(String methodName, int selectedRenderData, XMLSerializable... parameters)
	{
		HashMap<String, XMLSerializable> requestProperties = new HashMap<String, XMLSerializable>();
		requestProperties.put("KEY_VIEWER_METHOD_NAME", new XMLSerializableString(methodName));
		// The id goes through a string and back, so 5 becomes "5" and is parsed to 5 again.
		requestProperties.put("KEY_VIEWER_RENDERDATA_ID", new XMLSerializableInteger(selectedRenderData + ""));
		if(parameters != null)
		{
			for(int i = 0; i < parameters.length; i++)
			{
				XMLSerializable param = parameters[i];
				// Parameters are keyed by position, KEY_VIEWER_METHOD_PARAM0,
				// KEY_VIEWER_METHOD_PARAM1 and so on; a null array adds none, and a null element
				// is stored as a null value.
				requestProperties.put("KEY_VIEWER_METHOD_PARAM" + i, param);
			}
		}
		return new Request(AHCommand.Preview, null, requestProperties);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IRequest createUpdateDatsourcesRequest()
	{
		HashMap<String, XMLSerializable> requestProperties = new HashMap<String, XMLSerializable>();
		// No page and an empty map: the command alone identifies this request.
		return new Request(AHCommand.GetUpdatedDatasources, null, requestProperties);
	}
	

	/**
	 * {@inheritDoc}
	 */
	public IRequest createReloadRequest(PageType pageTypeToBeReloaded)
	{
		// Reuses the non-preview page properties with the reloaded type as the current page type.
		HashMap<String, XMLSerializable> requestProperties = createRequestProperties(pageTypeToBeReloaded, false); //Request Property
		Page page = new Page(pageTypeToBeReloaded);
		return new Request(AHCommand.UpdatePage, page, requestProperties);
	}

}
