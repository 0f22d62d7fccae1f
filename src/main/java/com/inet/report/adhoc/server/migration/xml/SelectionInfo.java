package com.inet.report.adhoc.server.migration.xml;

import java.util.ArrayList;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stores selection statement for the report data, see class {@link ConditionInfo2}.
 */
public class SelectionInfo extends XmlElementReader
{
    /**
     * Starts as an empty list so getGroups returns a usable value when the XML has no list
     * element.
     */
    private XmlListNode<XmlListNode<ConditionInfo2>> groups = new XmlListNode<XmlListNode<ConditionInfo2>>();

    private String text;

    /**
     * Creates a selection with an empty list of groups.
     */
    public SelectionInfo()
    {
        groups.setItems( new ArrayList<XmlListNode<ConditionInfo2>>() );
    }

    /**
     * @return Returns the selection.
     */
    public XmlListNode<XmlListNode<ConditionInfo2>> getGroups()
    {
        return groups;
    }

    /** {@inheritDoc} */
    @Override
    public void parse( Element importNode )
    {
        NodeList nodes = importNode.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ )
        {
            Node n = nodes.item( i );
            if( n instanceof CDATASection )
            {
                text = ((CDATASection)n).getData();
            }
            else if( n instanceof Element )
            {
                // is supposed to be the XmlListNode if exists
                XmlNode child = ElementFactory.createNode( (Element)n );
                // Only a list child replaces groups; other element children are ignored.
                if( child instanceof XmlListNode )
                {
                    groups = (XmlListNode<XmlListNode<ConditionInfo2>>)child;
                }
            }
        }
        // groups is initialised and only replaced by a non-null child, so this is always true and
        // any CDATA text is discarded.
        if( groups != null )
        {
            text = null;
        }
    }
}
