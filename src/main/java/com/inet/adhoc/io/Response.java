/*
 * Holds one response: the current page, the enabled and available page types, and a property map.
 * getXMLElement and readXMLElement convert it to and from an XML element. isValidResponse judges
 * success from a status property.
 */
package com.inet.adhoc.io;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Response implements IResponse {

    private List<PageType> availablePageTypes;

    private Page currentPage;

    private List<PageType> enabledPageTypes;

    private HashMap<String, XMLSerializable> properties;

    public Response( List<PageType> availablePageTypes, Page currentPage, List<PageType> enabledPageTypes, HashMap<String, XMLSerializable> properties ) {
        super();
        this.availablePageTypes = availablePageTypes;
        this.currentPage = currentPage;
        this.enabledPageTypes = enabledPageTypes;
        this.properties = properties;
    }

    public Response() {
    }

    @Override
    public List<PageType> getAvailablePageTypes() {
        return availablePageTypes;
    }

    @Override
    public Page getCurrentPage() {
        return currentPage;
    }

    @Override
    public List<PageType> getEnabledPageTypes() {
        return enabledPageTypes;
    }

    @Override
    public HashMap<String, XMLSerializable> getProperties() {
        return properties;
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale ) {
        // Child order: an optional Page, a Properties element written on every call, then one
        // element per enabled type and one per available type, each holding the enum name.
        Element elem = doc.createElement( AdHocXmlTag.Response.name() );
        if( currentPage != null ) {
            elem.appendChild( currentPage.getXMLElement( doc, locale ) );
        }

        elem.appendChild( AHBaseUtils.createPropertiesElement( doc, properties, locale ) );

        if( enabledPageTypes != null ) {
            for( PageType pageType : enabledPageTypes ) {
                Element e = doc.createElement( AdHocXmlTag.EnabledPageType.name() );
                e.setTextContent( pageType.name() );
                elem.appendChild( e );
            }
        }

        if( availablePageTypes != null ) {
            for( PageType pageType : availablePageTypes ) {
                Element e = doc.createElement( AdHocXmlTag.AvailablePageType.name() );
                e.setTextContent( pageType.name() );
                elem.appendChild( e );
            }
        }

        return elem;
    }

    @Override
    public void readXMLElement( Element source ) {
        // Both lists start empty. The page and properties are replaced only when their elements
        // appear, so an instance that is read twice keeps old values otherwise.
        enabledPageTypes = new ArrayList<PageType>();
        availablePageTypes = new ArrayList<PageType>();

        NodeList nodes = source.getChildNodes();

        for( int i = 0; i < nodes.getLength(); i++ ) {
            Node item = nodes.item( i );

            // Every child node name must be an AdHocXmlTag constant; AdHocXmlTag.valueOf throws
            // IllegalArgumentException for any other name. Other constants fall into the default
            // case.
            switch( AdHocXmlTag.valueOf( item.getNodeName() ) ) {
                case Page :
                    currentPage = new Page();
                    currentPage.readXMLElement( (Element)item );
                    break;

                case Properties :
                    properties = AHBaseUtils.readPropertiesElement( (Element)item );
                    break;

                case EnabledPageType :
                    // The text must match a PageType name exactly, or valueOf throws
                    // IllegalArgumentException.
                    enabledPageTypes.add( PageType.valueOf( item.getTextContent() ) );
                    break;

                case AvailablePageType :
                    availablePageTypes.add( PageType.valueOf( item.getTextContent() ) );
                    break;

                default :
                    // ignore
                    break;
            }

        }

    }

    @Override
    public boolean equals( Object obj ) {
        // Compares the available types, page, enabled types and properties in that order,
        // returning false at the first mismatch.
        if( !( obj instanceof Response ) ) {
            return false;
        }
        Response response = (Response)obj;
        if( !availablePageTypes.equals( response.availablePageTypes ) ) {
            return false;
        }
        if( !currentPage.equals( response.currentPage ) ) {
            return false;
        }
        if( !enabledPageTypes.equals( response.enabledPageTypes ) ) {
            return false;
        }
        if( !properties.equals( response.properties ) ) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isValidResponse() {
        // Without properties the response counts as valid. The "KEY_RESPONSE" entry is cast to
        // XMLSerializableString. If that entry is absent, the response is valid; if it holds any
        // value but "VALUE_RESPONSE_OK", the response is invalid.
        if( properties == null ) {
            return true;
        }
        XMLSerializableString status = (XMLSerializableString)properties.get( "KEY_RESPONSE" );
        if( status != null && !"VALUE_RESPONSE_OK".equals( status.getValue() ) ) {
            return false;
        }
        return true;
    }

}
