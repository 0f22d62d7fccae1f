package com.inet.report.adhoc.server.migration.xml;

import org.w3c.dom.Element;

/**
 * Creates the node objects for the elements of an old Ad Hoc report XML by the element name and lets them read their
 * element.
 */
public class ElementFactory {

    /**
     * Creates the node for the given element and reads the element into it.
     *
     * @param element the element, can be null
     * @return the read node or null if the element is null or has a name without a node class
     */
    public static XmlNode createNode( Element element ) {
        if( element == null ) {
            return null;
        }
        ElementName name;
        try {
            name = ElementName.valueOf( element.getNodeName() );
        } catch( IllegalArgumentException e ) {
            return null;
        }
        XmlNode node;
        switch( name ) {
            case Operation:
            case Number:
                node = new NumberValue();
                break;
            case Expression:
                node = new ConditionInfo2();
                break;
            case Field:
                node = new FieldInfo();
                break;
            case Filter:
                node = new SelectionInfo();
                break;
            case Datasource:
                node = new DriverInfo();
                break;
            case Database:
                node = new TableSourcesInfo();
                break;
            case TableSource:
                node = new DataSourceDefinition();
                break;
            case Join:
                node = new JoinDefinition();
                break;
            case Column:
                node = new ColumnListInfo();
                break;
            case Sort:
                node = new SortDefinition();
                break;
            case Document:
                node = new ReportProperties2();
                break;
            case Group:
                node = new GroupingInfo();
                break;
            case DataView:
                node = new DatasetInfo();
                break;
            case Chart:
                node = new ChartInfo();
                break;
            case MailingLabel:
                node = new MailingLabelPreset();
                break;
            case Sum:
                node = new SummaryDefinition();
                break;
            case CrossTab:
                node = new CrossTabInfo();
                break;
            case VOList:
                node = new XmlListNode<XmlNode>();
                break;
            case FormattedField:
                node = new FormatInfo();
                break;
            case Layout:
                node = new PageLayout();
                break;
            case Parameter:
                node = new ParameterDefinition();
                break;
            default:
                return null;
        }
        node.readXml( element );
        return node;
    }

    /**
     * Creates the node for the given element and reads the element into it, if its node class parses elements.
     *
     * @param element the element, can be null
     * @return the read node or null if there is no parsing node class for the element
     */
    public static XmlElementReader create( Element element ) {
        XmlNode node = createNode( element );
        return node instanceof XmlElementReader ? (XmlElementReader)node : null;
    }
}
