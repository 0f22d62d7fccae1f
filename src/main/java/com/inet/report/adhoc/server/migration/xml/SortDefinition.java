package com.inet.report.adhoc.server.migration.xml;

import org.w3c.dom.Element;

/**
 * Represents the sorting data.
 *
 */
public class SortDefinition extends XmlNode {

    private FieldInfo source;
    private GroupingInfo.SortOrder2 sortOrder;

    SortDefinition() {
    }

    /**
     * Returns the definition of the field to sort.
     *
     * @return the definition of the field to sort.
     */
    public FieldInfo getSource() {
        return source;
    }

    /**
     * Returns the sort order
     *
     * @return the sort order
     */
    public GroupingInfo.SortOrder2 getSortOrder() {
        return sortOrder;
    }

    /**
     * Parses and builds the definion from the xml node
     */
    @Override
    public void readXml(Element element) {
        sortOrder = GroupingInfo.SortOrder2.valueOf(element.getAttribute(AttributeName.sortOrder.name()));
        source = new FieldInfo();
        source.parse(XmlListNode.firstChildElement(element));
    }

}
