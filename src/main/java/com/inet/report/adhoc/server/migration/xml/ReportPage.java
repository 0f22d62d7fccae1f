package com.inet.report.adhoc.server.migration.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Specifies a single pages data from layout site "crosstab" "chart" or "maps"
 *
 */
public class ReportPage implements XmlElementReader2 {

    private ElementType pageType;
    private boolean pageAvailable = true;

    private XmlNode userChoices;
    private XmlNode pageData;

    /**
     * Returns the type off the page (MAP, Crosstab or chart)
     *
     * @return the type off the page (MAP, Crosstab or chart)
     */
    public ElementType getPageType() {
        return pageType;
    }

    /**
     * Returns the user choices element for data and page type
     *
     * @return the user choices element for data and page type
     */
    public XmlNode getUserChoices() {
        return userChoices;
    }

    /**
     * Parses and builds the object from the xml element data
     */
    @Override
    public void readXml(Element element) {
        NodeList nodeList = element.getChildNodes();
        for (int j = 0; j < nodeList.getLength(); j++) {
            Node child = nodeList.item(j);
            if (child.getNodeName().equals(ElementName.PageType.name())) {
                pageType = ElementType.valueOf(child.getTextContent());
            } else if (child.getNodeName().equals(ElementName.PageAvailable.name())) {
                pageAvailable = Boolean.parseBoolean(child.getTextContent());
            } else if (child.getNodeName().equals(ElementName.PageData.name())) {
                pageData = ElementFactory.createNode(XmlListNode.firstChildElement(child));
            } else if (child.getNodeName().equals(ElementName.UserChoices.name())) {
                userChoices = ElementFactory.createNode(XmlListNode.firstChildElement(child));
            }
        }
    }

}
