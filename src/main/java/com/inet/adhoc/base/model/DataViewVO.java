package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Entities for DataViews
 */
public class DataViewVO extends BoundVO
{

    /**
     * unique key for data views
     */
    private String name;

    /**
     * name of this data view to display
     */
    private String displayName;

    /**
     * description of the data view
     */
    private String description;

    /**
     * external data views may have an external URL
     */
    private URL url;

    /**
     * list of (database) fields for this data view
     */
    private List<FieldVO> fields = new ArrayList<FieldVO>();

    /**
     * default constructor, used internally only
     */
    DataViewVO()
    {
    }

    /**
     * Create a new data view with an external URL
     * @param name internal (unique) name of the data view
     * @param description the description of the data view
     * @param url the URL of the data view
     */
    public DataViewVO( String name, String description, URL url )
    {
        // The two-argument constructor runs first, so a null or empty name is rejected before the
        // url check.
        this( name, description );
        if( url == null )
            throw new IllegalArgumentException( "url is null" );
        this.url = url;
    }

    /**
     * Create a new data view
     * @param name internal (unique) name of the data view
     * @param description the description of the data view
     */
    public DataViewVO( String name, String description )
    {
        if( name == null || name.length() == 0 )
            throw new IllegalArgumentException( "name is null" );

        this.name = name;
        // A null description is stored as an empty string, so the getters never return null for a
        // data view built through this constructor.
        this.description = description != null ? description : "";
    }

    /**
     * Get name of data view
     * @return name of data view
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * return localized name of data view
     * @param loc the locale
     * @return localized name for data view
     */
    public String getDisplayName( Locale loc )
    {
        // The locale is not used; the same display name is returned for every locale, and it stays
        // null unless read from XML.
        return displayName;
    }

    /**
     * return localized description of data view
     * @param loc the locale
     * @return localized description for data view
     */
    public String getDisplayDescription( Locale loc )
    {
        // The locale is not used; the stored description is returned unchanged.
        return description;
    }

    /**
     * Get XML representation of data view
     * @param factory the document factory
     * @param forLocale the locale to get the localized name and description
     * @return the data view XML representation
     */
    @Override
    public Element getXMLElement( Document factory, Locale forLocale )
    {
        Element result = factory.createElement( AdHocXmlTag.DataView.name() );
        result.setAttribute( AdHocXmlAttribute.name.name(), getName() );
        result.setAttribute( AdHocXmlAttribute.displayname.name(), getDisplayName( forLocale ) );
        // store url attribute
        if( getURL() != null )
            result.setAttribute( AdHocXmlAttribute.url.name(), getURL().toString() );
        // add description as CDATA section, if present
        String description = getDisplayDescription( forLocale );
        // A description that is only whitespace is not written, so it reads back as an empty
        // string.
        if( description != null && description.trim().length() > 0 )
            result.appendChild( factory.createCDATASection( description ) );
        // add fields
        for( FieldVO next : fields )
        {
            result.appendChild( next.getXMLElement( factory, forLocale ) );
        }
        return result;
    }

    /**
     * read data view from XML representation
     * @param element the XML representation of the data view
     */
    @Override
    public void readXMLElement( Element element )
    {
        // The description is reset first because it is only overwritten when a CDATA child is
        // found.
        description = "";
        name = element.getAttribute( AdHocXmlAttribute.name.name() );
        displayName = element.getAttribute( AdHocXmlAttribute.displayname.name() );
        try
        {
            // read attribute
            String value = AdHocXmlAttribute.getAttribute( element, AdHocXmlAttribute.url );
            // An empty url attribute leaves the current url untouched, so it is not cleared.
            if( value.length() > 0 )
            {
                url = new URL( value );
            }
        }
        catch( MalformedURLException e )
        {
            // A malformed url is logged and skipped, and reading goes on with the url left as it
            // was.
            AHBaseUtils.printStackTrace( e );
        }

        // read child elements (fields, CDATA sections)
        NodeList children = element.getChildNodes();
        // The field list is cleared in place, so any list handed in through setFields is emptied
        // as well.
        fields.clear();
        for( int x = 0; x < children.getLength(); x++ )
        {
            Node next = children.item( x );
            if( next instanceof CDATASection )
            {
                // If there are several CDATA sections, the last one wins.
                description = ( (CDATASection)next ).getData();
            }
            else if( AdHocXmlTag.Field.name().equals( next.getNodeName() ) )
            {
                FieldVO newField = new FieldVO();
                newField.readXMLElement( (Element)next );
                fields.add( newField );
            }
        }
    }

    /**
     * get a deep copy of this instance
     * @return deep copy
     */
    @Override
    public DataViewVO copy()
    {
        DataViewVO result;
        if( url == null )
        {
            // The display name is not passed to the constructor; it is set on the copy below.
            result = new DataViewVO( name, description );
        }
        else
        {
            result = new DataViewVO( name, description, url );
        }
        result.displayName = displayName;
        result.setFields( AHBaseUtils.copy( fields ) );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o )
    {
        if( !( o instanceof DataViewVO ) )
            return false;
        DataViewVO other = (DataViewVO)o;
        // Equality uses the name, the url and the fields; the description and the display name are
        // ignored.
        if( !name.equals( other.getName() ) )
            return false;
        if( url != null )
        {
            if( !url.equals( other.getURL() ) )
                return false;
        }
        else
        {
            if( other.getURL() != null )
                return false;
        }
        // No hashCode override is shown next to this equals.
        return fields != null ? fields.equals( other.fields ) : other.fields == null;
    }

    /**
     * get the URL of an external data view
     * @return the URL of an external data view; <code>null</code> if data view is internal
     */
    @Override
    public URL getURL()
    {
        return url;
    }

    /**
     * get the fields included in this data view <br>
     * NOTE: the resulting list may be empty
     * @return data fields
     */
    public List<FieldVO> getFields()
    {
        return fields;
    }

    /**
     * set the fields included in this data view
     * @param fields the data fields
     */
    public void setFields( List<FieldVO> fields )
    {
        if( fields == null )
            throw new IllegalArgumentException( "Parameter 'fields' is null" );
        // The list is stored as given, not copied, so later changes by the caller show up here.
        this.fields = fields;
    }

    /**
     * get a single field
     * @param ccName formatted name of the field, like "TABLENAME.COLUMNNAME"
     * @return the field; <code>null</code> if field does not exist
     */
    public FieldVO getField( String ccName )
    {
        for( FieldVO next : fields )
        {
            // The lookup compares the cross combination name, for example "TABLE.COLUMN" for a
            // database field, or "@name" for a formula field.
            if( next.getCCName().equals( ccName ) )
                return next;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getKey()
    {
        return getName();
    }
}
