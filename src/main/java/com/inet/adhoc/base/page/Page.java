package com.inet.adhoc.base.page;

import com.inet.adhoc.base.model.ModelFactory;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A page of the ad hoc wizard: its type, the choices the user made on it, the data the server offers for it and
 * whether it is available. In XML a page is a Page element with the children PageType, PageAvailable, PageData and
 * UserChoices; the last two hold the element of their value object.
 */
public class Page implements XMLSerializable {

    private static final long serialVersionUID = 1L;

    private PageType pageType;

    private VO userChoices;

    private VO pageData;

    private boolean available = true;

    /**
     * Creates an empty page, e.g. for reading it with {@link #readXMLElement(Element)}.
     */
    public Page() {
    }

    /**
     * Creates a page without choices and data.
     *
     * @param pageType the type of the page
     */
    public Page( PageType pageType ) {
        this( pageType, null, null );
    }

    /**
     * Creates a page.
     *
     * @param pageType the type of the page
     * @param userChoices the choices of the user, can be null
     * @param pageData the data the server offers for the page, can be null
     */
    public Page( PageType pageType, VO userChoices, VO pageData ) {
        this.pageType = pageType;
        this.userChoices = userChoices;
        this.pageData = pageData;
    }

    /**
     * @return the type of the page
     */
    public PageType getPageType() {
        return pageType;
    }

    /**
     * @return the choices of the user, can be null
     */
    public VO getUserChoices() {
        return userChoices;
    }

    /**
     * @param userChoices the choices of the user, can be null
     */
    public void setUserChoices( VO userChoices ) {
        this.userChoices = userChoices;
    }

    /**
     * @return the data the server offers for the page, can be null
     */
    public VO getPageData() {
        return pageData;
    }

    /**
     * @param pageData the data the server offers for the page, can be null
     */
    public void setPageData( VO pageData ) {
        this.pageData = pageData;
    }

    /**
     * @return true if the user can open the page
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * @param available true if the user can open the page
     */
    public void setAvailable( boolean available ) {
        this.available = available;
    }

    /**
     * @return a copy of the page with copies of its choices and data
     */
    public Page copy() {
        Page copy = new Page( pageType, userChoices == null ? null : userChoices.copy(), pageData == null ? null : pageData.copy() );
        copy.available = available;
        return copy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getXMLElement( Document doc, Locale locale ) {
        Element page = doc.createElement( AdHocXmlTag.Page.name() );
        if( pageType != null ) {
            Element type = doc.createElement( AdHocXmlTag.PageType.name() );
            type.setTextContent( pageType.name() );
            page.appendChild( type );
        }
        Element availableElement = doc.createElement( AdHocXmlTag.PageAvailable.name() );
        availableElement.setTextContent( Boolean.toString( available ) );
        page.appendChild( availableElement );
        appendVO( doc, locale, page, AdHocXmlTag.PageData, pageData );
        appendVO( doc, locale, page, AdHocXmlTag.UserChoices, userChoices );
        return page;
    }

    /**
     * Appends the element of a value object wrapped in an element with the given tag.
     */
    private static void appendVO( Document doc, Locale locale, Element page, AdHocXmlTag tag, VO vo ) {
        if( vo == null ) {
            return;
        }
        Element voElement = vo.getXMLElement( doc, locale );
        if( voElement != null ) {
            Element wrapper = doc.createElement( tag.name() );
            wrapper.appendChild( voElement );
            page.appendChild( wrapper );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readXMLElement( Element element ) {
        NodeList children = element.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ ) {
            Node child = children.item( i );
            if( !(child instanceof Element) ) {
                continue;
            }
            String name = child.getNodeName();
            if( AdHocXmlTag.PageType.name().equals( name ) ) {
                pageType = PageType.valueOf( child.getTextContent().trim() );
            } else if( AdHocXmlTag.PageAvailable.name().equals( name ) ) {
                available = Boolean.parseBoolean( child.getTextContent().trim() );
            } else if( AdHocXmlTag.PageData.name().equals( name ) ) {
                pageData = readVO( (Element)child );
            } else if( AdHocXmlTag.UserChoices.name().equals( name ) ) {
                userChoices = readVO( (Element)child );
            }
        }
    }

    /**
     * Reads the value object of the first element child of a wrapper element.
     */
    private static VO readVO( Element wrapper ) {
        for( Node node = wrapper.getFirstChild(); node != null; node = node.getNextSibling() ) {
            if( node instanceof Element ) {
                return ModelFactory.readVO( (Element)node );
            }
        }
        return null;
    }
}
