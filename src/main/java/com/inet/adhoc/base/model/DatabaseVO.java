package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One data source for this AdHoc report.
 */
public class DatabaseVO extends VO implements IEmptyCheck
{

    /**
     * this is a serialized unique key
     */
    private String datasourceName;

    /**
     * Internal check if the instance is initialised (is not an empty Object)
     */
    private boolean initialized;

    /**
     * This is on a oracle database.
     */
    private boolean oracle;

    /**
     * The list of the table source of this data source.
     * <p>
     * The database source is empty, if it has no table source.
     */
    private List<TableSourceVO> tableSourceList = new ArrayList<TableSourceVO>();

    /**
     * Default constructor, used internally only
     */
    DatabaseVO()
    {
    }

    /**
     * The standard constructor to create a default data source.
     * @param datasourceName the datasource name
     */
    public DatabaseVO( String datasourceName )
    {
        // A data source built from only a name counts as initialized.
        this( datasourceName, true );
    }

    /**
     * Internal constructor.
     * @param datasourceName the datasource name
     * @param initialized is this object initialized
     */
    public DatabaseVO( String datasourceName, boolean initialized )
    {
        if( datasourceName == null )
            throw new IllegalArgumentException( "name is null" );
        this.datasourceName = datasourceName;
        this.initialized = initialized;
    }

    /**
     * The list of table sources.
     * @return the list of table sources. Never null.
     */
    public List<TableSourceVO> getTableSourceList()
    {
        return tableSourceList;
    }

    /**
     * The list of the table source of this data source.
     * <p>
     * The database source is empty, if it has no table source.
     * @param tableSourceList set the new table source list. Never null.
     */
    public void setTableSourceList( List<TableSourceVO> tableSourceList )
    {
        if( tableSourceList == null )
            throw new IllegalArgumentException( "Parameter 'tableSourceList' is null." );
        this.tableSourceList = tableSourceList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseVO copy()
    {
        // This constructor always sets initialized to true, so the real flag is copied over right
        // after.
        DatabaseVO copyInstance = new DatabaseVO( datasourceName );
        copyInstance.initialized = initialized;
        copyInstance.oracle = oracle;

        // The table sources are deep-copied, so changing the copy does not touch this instance.
        copyInstance.tableSourceList = AHBaseUtils.copy( tableSourceList );
        return copyInstance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object other )
    {
        if( !( other instanceof DatabaseVO ) )
            return false;
        DatabaseVO otherDatabase = (DatabaseVO)other;
        // Equality uses only the data source name; the flags and the table sources are ignored.
        return getDatasourceName().equals( otherDatabase.getDatasourceName() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getXMLElement( Document documentFactory, Locale forLocale )
    {
        Element result = documentFactory.createElement( AdHocXmlTag.Database.name() );
        AdHocXmlAttribute.setAttribute( result, AdHocXmlAttribute.name, datasourceName );
        AdHocXmlAttribute.setAttribute( result, AdHocXmlAttribute.isInit, Boolean.toString( initialized ) );
        AdHocXmlAttribute.setAttribute( result, AdHocXmlAttribute.isOracle, Boolean.toString( oracle ) );
        // add child elements
        for( TableSourceVO currentSource : tableSourceList )
        {
            result.appendChild( currentSource.getXMLElement( documentFactory, forLocale ) );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readXMLElement( Element node )
    {
        datasourceName = AdHocXmlAttribute.getAttribute( node, AdHocXmlAttribute.name );
        // A missing or unreadable attribute parses as false.
        initialized = Boolean.parseBoolean( AdHocXmlAttribute.getAttribute( node, AdHocXmlAttribute.isInit ) );
        setOracle( Boolean.parseBoolean( AdHocXmlAttribute.getAttribute( node, AdHocXmlAttribute.isOracle ) ) );
        // initialize
        tableSourceList = new ArrayList<TableSourceVO>();
        NodeList list = node.getChildNodes();
        for( int i = 0; i < list.getLength(); i++ )
        {
            // Text or whitespace child nodes are skipped; only elements are read.
            if( !( list.item( i ) instanceof Element ) )
                continue;
            Element item = (Element)list.item( i );
            if( item.getNodeName().equals( AdHocXmlTag.TableSource.name() ) )
            {
                // found table source tag
                TableSourceVO tableSource = new TableSourceVO();
                tableSource.readXMLElement( item );
                tableSourceList.add( tableSource );
            }
        }
    }

    /**
     * Return the initialized status of this backend data source.
     * @return the initialized status
     */
    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Return if this is an Oracle database.
     * @return if this is an Oracle database
     */
    public boolean isOracle()
    {
        return oracle;
    }

    /**
     * Set if this is an Oracle database.
     * @param oracle if this is an Oracle database
     */
    public void setOracle( boolean oracle )
    {
        this.oracle = oracle;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEmpty()
    {
        // Empty means there are no table sources; the name and the flags do not count.
        if( tableSourceList.size() == 0 )
        {
            return true;
        }
        return false;
    }

    /**
     * Get the name of the datasource
     * @return the name
     */
    public String getDatasourceName()
    {
        return datasourceName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return getDatasourceName();
    }
}
