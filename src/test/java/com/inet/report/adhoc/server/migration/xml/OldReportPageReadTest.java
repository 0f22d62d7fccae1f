/*
 * Parses small Ad Hoc report XML strings with the migration's document builder factory and passes
 * the root element to ReportPage.readXml or ElementFactory.createNode, then checks the typed
 * objects they build. The page type decides the shape of the user choices: a Datasource page gives
 * a DriverInfo, and a Groups page gives a list node whose items are GroupingInfo objects holding
 * their field.
 */
package com.inet.report.adhoc.server.migration.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Reads pages of an old Ad Hoc report XML with the readers of the migration.
 */
public class OldReportPageReadTest {

    private static Element parse( String xml ) throws Exception {
        return XmlFactories.getDocumentBuilderFactory().newDocumentBuilder()
                        .parse( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) ).getDocumentElement();
    }

    /**
     * Each page starts empty, and readXml fills in its type and user choices from the element.
     */
    private static ReportPage readPage( String xml ) throws Exception {
        ReportPage page = new ReportPage();
        page.readXml( parse( xml ) );
        return page;
    }

    @Test
    public void datasourceAndGroupPagesAreRead() throws Exception {
        ReportPage source = readPage( "<Page><PageType>Datasource</PageType><PageAvailable>true</PageAvailable>"
                        + "<UserChoices><Datasource name=\"Sales\" driver=\"org.postgresql.Driver\"/></UserChoices></Page>" );
        assertEquals( ElementType.Datasource, source.getPageType() );
        // For a Datasource page the user choices are the driver info, and its name comes from the
        // name attribute.
        assertEquals( "Sales", ((DriverInfo)source.getUserChoices()).getName() );

        ReportPage groups = readPage( "<Page><PageType>Groups</PageType><UserChoices><VOList><Entry>"
                        + "<Group sortOrder=\"Descending\" groupingByTime=\"Month\" intervalType=\"Periodic\">"
                        + "<Field name=\"Country\" tablesourceName=\"Customers\" type2=\"11\"/></Group>"
                        + "</Entry></VOList></UserChoices></Page>" );
        // The Groups page wraps its groups in a list node; the first item is the group from the
        // single Entry.
        GroupingInfo group = (GroupingInfo)((XmlListNode<?>)groups.getUserChoices()).getItems().get( 0 );
        assertEquals( GroupingInfo.SortOrder2.Descending, group.getSortOrder() );
        assertEquals( "Country", group.getField().getName() );
        assertEquals( "Customers", group.getField().getTableSourceName() );
        // The type2 attribute becomes the field's value type, so 11 in the XML reads back as 11.
        assertEquals( 11, group.getField().getValueType() );
    }

    @Test
    public void indentedPageIsRead() throws Exception {
        // The same group as above, but with line breaks and indentation, so whitespace text nodes
        // lie between the elements; reading must skip them and still reach the field.
        ReportPage groups = readPage( "<Page>\n  <PageType>Groups</PageType>\n  <UserChoices>\n    <VOList>\n      <Entry>\n"
                        + "        <Group sortOrder=\"Descending\" groupingByTime=\"Month\" intervalType=\"Periodic\">\n"
                        + "          <Field name=\"Country\"/>\n        </Group>\n      </Entry>\n    </VOList>\n  </UserChoices>\n</Page>" );
        GroupingInfo group = (GroupingInfo)((XmlListNode<?>)groups.getUserChoices()).getItems().get( 0 );
        assertEquals( "Country", group.getField().getName() );
    }

    @Test
    public void unknownElementGivesNoNodeAndIncompleteGroupFails() throws Exception {
        // An element name that matches no node type gives null rather than an exception.
        assertNull( ElementFactory.createNode( parse( "<Unknown/>" ) ) );
        // a group needs its sort order, time grouping and interval type
        assertThrows( IllegalArgumentException.class, () -> ElementFactory.createNode( parse( "<Group><Field name=\"a\"/></Group>" ) ) );
    }
}
