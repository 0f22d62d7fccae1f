package com.inet.adhoc.base.model;

import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class for AdHoc to store information about the Document Output
 * <p>
 * 
 * <pre>
 * KEY                   | expected Value
 * ----------------------------------------
 * KEY_REPORT_TITLE      | String
 * KEY_AUTOR             | String
 * KEY_COMMENT           | String
 * KEY_DATE              | Boolean
 * KEY_TIME              | Boolean
 * KEY_PAGE_NUMBER       | Boolean
 * KEY_RECORD_NUMBER     | Boolean
 * </pre>
 */
public class DocumentVO extends VO
{

    /**
     * the report title entry. Expected: String
     */
    public static final String KEY_REPORT_TITLE = "KEY_REPORT_TITLE";

    /**
     * The name of the author. Expected: String
     */
    public static final String KEY_AUTOR = "KEY_AUTOR";

    /**
     * A single comment. Expected: String
     */
    public static final String KEY_COMMENT = "KEY_COMMENT";

    /**
     * Flag for the date on export. Expected: Boolean
     */
    public static final String KEY_DATE = "KEY_DATE";

    /**
     * Flag for the time on export. Expected: Boolean
     */
    public static final String KEY_TIME = "KEY_TIME";

    /**
     * Flag for the page number on export. Expected: Boolean
     */
    public static final String KEY_PAGE_NUMBER = "KEY_PAGE_NUMBER";

    /**
     * Flag for the record number on export. Expected: Boolean
     */
    public static final String KEY_RECORD_NUMBER = "KEY_RECORD_NUMBER";

    /**
     * The map of document key. The set of registered keys should be named as public constants
     */
    private HashMap<String, Object> values = new DocumentVOClosure( this, 7 );

    /**
     * Checks if this documents contains a value for this key.
     * @param key the key
     * @return true, if this contains a value for the key
     */
    public boolean contains( String key )
    {
        return values.containsKey( key );
    }

    /**
     * the report title
     * @param reportTitle the report title to set, as a string format
     */
    public void setReportTitle( String reportTitle )
    {
        values.put( KEY_REPORT_TITLE, reportTitle );
    }

    /**
     * return the report title
     * @param forLocale the current locale
     * @return the report title; <code>null</code> if report title is not set
     */
    public String getReportTitle( Locale forLocale )
    {
        return (String)values.get( KEY_REPORT_TITLE );
    }

    /**
     * The name of the author
     * @param docAuthor the author of a document
     */
    public void setAuthor( String docAuthor )
    {
        values.put( KEY_AUTOR, docAuthor );
    }

    /**
     * The name of the author
     * @return the author of a document. Data stored in KEY_AUTOR
     */
    public String getAuthor()
    {
        return (String)values.get( KEY_AUTOR );
    }

    /**
     * A single comment.
     * @param comment a document comment. Data stored in KEY_COMMENT
     */
    public void setComment( String comment )
    {
        values.put( KEY_COMMENT, comment );
    }

    /**
     * A single comment.
     * @param forLocale the current locale
     * @return comment a document comment from KEY_COMMENT
     */
    public String getComment( Locale forLocale )
    {
        return (String)values.get( KEY_COMMENT );
    }

    /**
     * Flag for the date on export
     * @param show date to show
     */
    public void setDate( boolean show )
    {
        values.put( KEY_DATE, Boolean.valueOf( show ) );
    }

    /**
     * Flag for the date on export
     * @return date to show
     */
    public boolean getDate()
    {
        Boolean ret = (Boolean)values.get( KEY_DATE );
        if( ret != null && ret == true )
        {
            return true;
        }
        return false;
    }

    /**
     * Flag for the time on export
     * @param show time to show
     */
    public void setTime( boolean show )
    {
        values.put( KEY_TIME, Boolean.valueOf( show ) );
    }

    /**
     * Flag for the time on export
     * @return time to show
     */
    public boolean getTime()
    {
        Boolean ret = (Boolean)values.get( KEY_TIME );
        if( ret != null && ret == true )
        {
            return true;
        }
        return false;
    }

    /**
     * Flag for the page number on export
     * @param show page number to show
     */
    public void setPageNumber( boolean show )
    {
        values.put( KEY_PAGE_NUMBER, Boolean.valueOf( show ) );
    }

    /**
     * Flag for the page number on export
     * @return page number to show
     */
    public boolean getPageNumber()
    {
        Boolean ret = (Boolean)values.get( KEY_PAGE_NUMBER );
        if( ret != null && ret == true )
        {
            return true;
        }
        return false;
    }

    /**
     * Flag for the record number on export
     * @param show record number to show
     */
    public void setRecordNumber( boolean show )
    {
        values.put( KEY_RECORD_NUMBER, Boolean.valueOf( show ) );
    }

    /**
     * Flag for the record number on export
     * @return record number to show
     */
    public boolean getRecordNumber()
    {
        Boolean ret = (Boolean)values.get( KEY_RECORD_NUMBER );
        if( ret != null && ret == true )
        {
            return true;
        }
        return false;
    }

    /**
     * True if no data are in this VO.
     * @return if there is no document entry
     */
    public boolean isEmpty()
    {
        return values.isEmpty();
    }

    @Override
    public DocumentVO copy()
    {
        // The map entries are copied into a new map; the values are shared, which is fine because
        // they are Strings and Booleans.
        DocumentVO checkData = new DocumentVO();
        for( Map.Entry<String, Object> entry : values.entrySet() )
        {
            checkData.values.put( entry.getKey(), entry.getValue() );
        }
        return checkData;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof DocumentVO ) )
            return false;
        DocumentVO other = (DocumentVO)obj;
        // Equality compares the stored entries, so a flag that was never set differs from a flag
        // set to false.
        return values.equals( other.values );
    }

    @Override
    public Element getXMLElement( Document documentFactory, Locale forLocale )
    {
        Element root = documentFactory.createElement( AdHocXmlTag.Document.name() );
        // Only keys that were set are written, so reading the XML back gives the same set of keys
        // and the same equals result.
        if( contains( KEY_REPORT_TITLE ) )
        {
            Element element = documentFactory.createElement( AdHocXmlAttribute.reportTitle.name() );
            element.setTextContent( getReportTitle( forLocale ) );
            root.appendChild( element );
        }
        if( contains( KEY_RECORD_NUMBER ) )
        {
            Element element = documentFactory.createElement( AdHocXmlAttribute.showRecordNumber.name() );
            element.setTextContent( formatFlag( KEY_RECORD_NUMBER ) );
            root.appendChild( element );
        }
        if( contains( KEY_PAGE_NUMBER ) )
        {
            Element element = documentFactory.createElement( AdHocXmlAttribute.showPageNumber.name() );
            element.setTextContent( formatFlag( KEY_PAGE_NUMBER ) );
            root.appendChild( element );
        }
        if( contains( KEY_DATE ) )
        {
            Element element = documentFactory.createElement( AdHocXmlAttribute.showExecutionDate.name() );
            element.setTextContent( formatFlag( KEY_DATE ) );
            root.appendChild( element );
        }
        if( contains( KEY_TIME ) )
        {
            Element element = documentFactory.createElement( AdHocXmlAttribute.showExecutionTime.name() );
            element.setTextContent( formatFlag( KEY_TIME ) );
            root.appendChild( element );
        }
        if( contains( KEY_COMMENT ) )
        {
            Element element = documentFactory.createElement( AdHocXmlAttribute.comment.name() );
            element.setTextContent( getComment( forLocale ) );
            root.appendChild( element );
        }
        if( contains( KEY_AUTOR ) )
        {
            Element element = documentFactory.createElement( AdHocXmlAttribute.author.name() );
            // The author is read straight from the map rather than through a locale-aware getter.
            element.setTextContent( (String)values.get( KEY_AUTOR ) );
            root.appendChild( element );
        }
        return root;
    }

    /**
     * Returns the flag stored for the key as text.
     * @param key the key of a boolean entry
     * @return the flag as string; <code>null</code> if not set
     */
    private String formatFlag( String key )
    {
        // The cast assumes the key holds a Boolean, as the flag setters store it.
        Boolean val = (Boolean)values.get( key );
        if( val == null )
        {
            return null;
        }
        return val.toString();
    }

    @Override
    public void readXMLElement( Element element )
    {
        NodeList nodeList = element.getChildNodes();
        for( int i = 0; i < nodeList.getLength(); i++ )
        {
            Node item = nodeList.item( i );
            String itemName = item.getNodeName();
            if( AdHocXmlAttribute.reportTitle.name().equals( itemName ) )
            {
                // Unknown child nodes, including whitespace text nodes, are ignored.
                setReportTitle( item.getTextContent() );
            }
            else if( AdHocXmlAttribute.comment.name().equals( itemName ) )
            {
                setComment( item.getTextContent() );
            }
            else if( AdHocXmlAttribute.author.name().equals( itemName ) )
            {
                setAuthor( item.getTextContent() );
            }
            else if( AdHocXmlAttribute.showRecordNumber.name().equals( itemName ) )
            {
                putFlag( item.getTextContent(), KEY_RECORD_NUMBER );
            }
            else if( AdHocXmlAttribute.showPageNumber.name().equals( itemName ) )
            {
                putFlag( item.getTextContent(), KEY_PAGE_NUMBER );
            }
            else if( AdHocXmlAttribute.showExecutionDate.name().equals( itemName ) )
            {
                putFlag( item.getTextContent(), KEY_DATE );
            }
            else if( AdHocXmlAttribute.showExecutionTime.name().equals( itemName ) )
            {
                putFlag( item.getTextContent(), KEY_TIME );
            }
        }
    }

    /**
     * Stores the parsed flag for the key, if a text is present.
     * @param node the text of the node
     * @param key the key to store the flag under
     */
    private void putFlag( String node, String key )
    {
        if( node != null )
        {
            // Any text other than "true" (case ignored) becomes false.
            values.put( key, Boolean.valueOf( node ) );
        }
    }
}
