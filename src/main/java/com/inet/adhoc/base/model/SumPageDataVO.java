package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.xml.AdHocXmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Designer Options for the report summaries
 */
public class SumPageDataVO extends VO implements IEmptyCheck {

    /**
     * Both lists start empty and the setters turn null into an empty list, so the loops below need
     * no null checks.
     */
    private List<FieldVO> fields = new ArrayList<>();

    private List<GroupVO> groups = new ArrayList<>();

    /**
     * a list of fields to show in the summary properties
     *
     * @param fields a list of fields, <code>null</code> is replaced by an empty list
     */
    public void setFields( List<FieldVO> fields )
    {
        if( fields == null )
        {
            fields = new ArrayList<FieldVO>();
        }
        this.fields = fields;
    }

    /**
     * list of fields to show in the summary properties dialog
     *
     * @return fields a list of fields
     */
    public List<FieldVO> getFields()
    {
        return fields;
    }

    /**
     * list of user defined groups
     *
     * @return groups the user defined groups
     */
    public List<GroupVO> getGroups()
    {
        return groups;
    }

    /**
     * sum / average groups
     *
     * @param groups user defined sum / average groups, <code>null</code> is replaced by an empty list
     */
    public void setGroups( List<GroupVO> groups )
    {
        if( groups == null )
        {
            groups = new ArrayList<GroupVO>();
        }
        this.groups = groups;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VO copy()
    {
        SumPageDataVO copy = new SumPageDataVO();
        // setFields and setGroups replace a null result with an empty list.
        copy.setFields( AHBaseUtils.copy( fields ) );
        copy.setGroups( AHBaseUtils.copy( groups ) );
        return copy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element elemSumsPageData = doc.createElement( AdHocXmlTag.SumsPageData.name() );

        for( FieldVO field : fields )
        {
            elemSumsPageData.appendChild( field.getXMLElement( doc, locale ) );
        }

        for( GroupVO group : groups )
        {
            elemSumsPageData.appendChild( group.getXMLElement( doc, locale ) );
        }
        return elemSumsPageData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readXMLElement( Element elem )
    {
        // Clears the current lists in place, so any list passed to a setter is emptied too.
        fields.clear();
        groups.clear();
        Node node;
        NodeList list = elem.getChildNodes();
        for( int i = 0; i < list.getLength(); i++ )
        {
            node = list.item( i );
            // Children other than Field and Group, such as whitespace text, are skipped.
            if( AdHocXmlTag.Field.name().equals( node.getNodeName() ) )
            {
                FieldVO field = new FieldVO();
                field.readXMLElement( (Element)node );
                fields.add( field );
            }
            else if( AdHocXmlTag.Group.name().equals( node.getNodeName() ) )
            {
                GroupVO group = new GroupVO();
                group.readXMLElement( (Element)node );
                groups.add( group );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty()
    {
        // Only fields count toward emptiness; groups alone still leave this empty.
        if (fields == null || fields.size() == 0)
        {
            return true;
        }
        return false;
    }
}
