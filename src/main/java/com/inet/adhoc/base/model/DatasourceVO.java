package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An user specific datasource. This contains the datasource name and the database driver.
 */
public class DatasourceVO extends VO
{

    /**
     * the name of the datasource
     */
    private String name;

    /**
     * the database driver
     */
    private String driver;

    /**
     * Default constructor, used internally only
     */
    DatasourceVO()
    {
    }

    /**
     * Standard constructor to create an user specific datasource.
     * @param name The name of the datasource. It is a unique name and the key of this datasource.
     * @param driver the name of the database driver to access
     */
    public DatasourceVO( String name, String driver )
    {
        if( name == null || name.length() == 0 )
            throw new IllegalArgumentException( "name is null" );
        this.name = name;
        // A null driver is stored as an empty string, so equals can call driver.equals without a
        // null check.
        this.driver = driver != null ? driver : "";
    }

    /**
     * Get the name of the datasource
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the driver
     * @return the driver
     */
    public String getDriver()
    {
        return driver;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getXMLElement( Document document, Locale forLocale )
    {
        Element element = document.createElement( AdHocXmlTag.Datasource.name() );
        element.setAttribute( AdHocXmlAttribute.name.name(), name );
        element.setAttribute( AdHocXmlAttribute.driver.name(), driver );
        return element;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readXMLElement( Element element )
    {
        name = element.getAttribute( AdHocXmlAttribute.name.name() );
        // A missing attribute reads as an empty string, because DOM getAttribute returns "" rather
        // than null.
        driver = element.getAttribute( AdHocXmlAttribute.driver.name() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatasourceVO copy()
    {
        return new DatasourceVO( name, driver );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object other )
    {
        if( other instanceof DatasourceVO )
        {
            DatasourceVO vo = (DatasourceVO)other;
            // Two data sources are equal only when both the name and the driver match.
            if( name.equals( vo.getName() ) == false || driver.equals( vo.getDriver() ) == false )
            {
                return false;
            }
            return true;
        }
        return false;
    }
}
