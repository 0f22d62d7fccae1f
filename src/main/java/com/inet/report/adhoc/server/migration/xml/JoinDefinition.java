/*
 * Reads one join element from XML into a join type and a list of JoinCondition objects. parse maps
 * the type attribute to a join type code, then turns each Link child into a condition. The
 * operation comes either from a numeric operation attribute or from a textual type. The two fields
 * come either from nested child elements or from from/to attributes. The source name getters read
 * the first condition, so they only work after parse has added at least one.
 */
package com.inet.report.adhoc.server.migration.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents the definition of a single join.
 *
 */
public class JoinDefinition extends XmlElementReader {
    /**
     * One of 21-24 for the recognized names and codes, otherwise the parsed number itself.
     */
    private int joinType;

    private List<JoinCondition> conditions = new ArrayList<JoinCondition>();

    JoinDefinition() {
    }

    /**
     * Throws IndexOutOfBoundsException when there are no conditions, because it reads element 0.
     */
    public String getFirstSourceName() {
        return conditions.get(0).getFirstField().getTableSourceName();
    }

    public String getSecondSourceName() {
        return conditions.get(0).getSecondField().getTableSourceName();
    }

    /**
     * Returns a new array each call, so changes to it do not alter the stored list.
     */
    public JoinCondition[] getConditions() {
        return conditions.toArray(new JoinCondition[0]);
    }

    public int getJoinType() {
        return this.joinType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parse(Element element) {
        // Clearing first means parsing the same instance again replaces the old conditions instead
        // of appending to them.
        this.conditions.clear();
        String type = AttributeName.getValue(element, AttributeName.type);
        // short names and the numeric codes 0-3 are mapped to the join types 21-24
        if (type.equalsIgnoreCase("inn") || type.equalsIgnoreCase(String.valueOf(0))) {
            this.joinType = 21;
        } else if (type.equalsIgnoreCase("foj") || type.equalsIgnoreCase(String.valueOf(3))) {
            this.joinType = 24;
        } else if (type.equalsIgnoreCase("loj") || type.equalsIgnoreCase(String.valueOf(1))) {
            this.joinType = 23;
        } else if (type.equalsIgnoreCase("roj") || type.equalsIgnoreCase(String.valueOf(2))) {
            this.joinType = 22;
        } else {
            // any other value is taken as the join type itself
            this.joinType = Integer.parseInt(type);
        }

        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            // Only children named Link become conditions; text, comments and other elements are
            // skipped.
            if (ElementName.Link.name().equals(node.getNodeName())) {

                Element element2 = (Element)node;

                // operations: 1 '=', 2 '>', 3 '>=', 4 '<', 5 '<=', 6 '!='
                int operation = 1;

                String op = AttributeName.getValue(element2, AttributeName.operation);
                if (op.length() > 0) {
                    // The numeric code is shifted up by one, e.g. 2 becomes 3 and 5 becomes 6;
                    // codes outside 0-5 keep the default 1.
                    int v = Integer.parseInt(op);
                    if (v == 0) {
                        operation = 1;
                    } else if (v == 5) {
                        operation = 6;
                    } else if (v == 2) {
                        operation = 3;
                    } else if (v == 1) {
                        operation = 2;
                    } else if (v == 4) {
                        operation = 5;
                    } else if (v == 3) {
                        operation = 4;
                    }
                } else {
                    // Used only when no numeric operation is given; an unknown or missing type
                    // keeps the default 1.
                    String linkType = AttributeName.getValue(element2, AttributeName.type);
                    if ("EQ".equalsIgnoreCase(linkType)) {
                        operation = 1;
                    } else if ("NE".equalsIgnoreCase(linkType)) {
                        operation = 6;
                    } else if ("GE".equalsIgnoreCase(linkType)) {
                        operation = 3;
                    } else if ("GT".equalsIgnoreCase(linkType)) {
                        operation = 2;
                    } else if ("LE".equalsIgnoreCase(linkType)) {
                        operation = 5;
                    } else if ("LT".equalsIgnoreCase(linkType)) {
                        operation = 4;
                    }
                }

                Element first = XmlListNode.firstChildElement(element2);
                FieldInfo fieldInfo1;
                FieldInfo fieldInfo2;
                // Nested form: the first two child elements hold the two fields; whitespace
                // between them is skipped.
                if (first != null) {
                    fieldInfo1 = new FieldInfo();
                    fieldInfo1.parse(first);

                    Node second = first.getNextSibling();
                    while (second != null && !(second instanceof Element)) {
                        second = second.getNextSibling();
                    }
                    fieldInfo2 = new FieldInfo();
                    fieldInfo2.parse((Element)second);
                } else {
                    // Flat form: the field names come from the Link's own from/to attributes,
                    // while the table names come from the enclosing join element's from/to
                    // attributes.
                    String fieldName0 = element2.getAttribute("from");
                    String fieldName1 = element2.getAttribute("to");
                    String tableName0 = element.getAttribute("from");
                    String tableName1 = element.getAttribute("to");

                    fieldInfo1 = new FieldInfo(fieldName0, tableName0, -1);
                    fieldInfo2 = new FieldInfo(fieldName1, tableName1, -1);
                }

                // The JoinCondition constructor throws IllegalArgumentException here when both
                // fields carry the same table source name, which aborts the whole parse.
                this.conditions.add(new JoinCondition(fieldInfo1, fieldInfo2, operation, this));
            }
        }

    }
}
