/*
 * Reads one database parameter from an old ad hoc XML element: column name, column and data types,
 * remarks, an optional serialized Java value, and whether a value was set. The value is stored as
 * text listing signed byte values, which readXml turns into a byte array and deserializes through
 * VALUE_FILTER.
 */
package com.inet.report.adhoc.server.migration.xml;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The definition of a database parameter
 *
 */
public class ParameterDefinition extends XmlNode {

    private enum ParameterAttribute {
        columnName,
        columnType,
        dataType,
        remarks,
        value,
        isSetValue
    }

    /**
     * The filter admits classes in the java.lang, java.math, java.util and java.sql packages and
     * rejects all others through !*.
     */
    private static final ObjectInputFilter VALUE_FILTER =
            ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.util.*;java.sql.*;!*"); //$NON-NLS-1$

    private String columnName;
    private int columnType;
    private int dataType;
    private String remarks;

    private Object value;
    private boolean setValue;

    @Override
    public @Nonnull String toString() {
        return columnName + " " + columnType + " " + dataType + " " + remarks;
    }

    /**
     * Parses the xml element and build the parameter.
     *
     * @param element The parameter xml element
     */
    @Override
    public void readXml(Element element) {
        this.columnName = element.getAttribute(ParameterAttribute.columnName.name());
        // An absent attribute reads as an empty string, so parseInt throws for a missing
        // columnType or dataType.
        this.columnType = Integer.parseInt(element.getAttribute(ParameterAttribute.columnType.name()));
        this.dataType = Integer.parseInt(element.getAttribute(ParameterAttribute.dataType.name()));
        this.remarks = element.getAttribute(ParameterAttribute.remarks.name());
        Node textNode = element.getFirstChild();
        if (textNode != null) {
            String valueStr = textNode.getTextContent();
            if (valueStr != null && valueStr.trim().length() > 0) {
                // Drops the first and last character and splits the rest on commas and spaces. For
                // example, [1, -2] becomes the bytes 1 and -2.
                valueStr = valueStr.substring(1);
                valueStr = valueStr.substring(0, valueStr.length() - 1);
                StringTokenizer st = new StringTokenizer(valueStr, ", ");
                byte[] to = new byte[st.countTokens()];
                int i = 0;
                while (st.hasMoreElements()) {
                    String subS = (String)st.nextElement();
                    // Byte.parseByte runs before the try block, so a token outside -128 to 127
                    // throws out of readXml.
                    to[i++] = Byte.parseByte(subS);
                }
                try {
                    ByteArrayInputStream bin = new ByteArrayInputStream(to);
                    ObjectInputStream in = new ObjectInputStream(bin);
                    in.setObjectInputFilter(VALUE_FILTER);
                    // Any failure, including a class the filter rejects, leaves value null.
                    value = in.readObject();
                    in.close();
                } catch (Exception e) {
                    // ignore unreadable values
                }
            }
        }
        // parseBoolean gives false for a missing attribute.
        this.setValue = Boolean.parseBoolean(element.getAttribute(ParameterAttribute.isSetValue.name()));
    }
}
