/*
 * Holds one data source read from an old ad hoc XML element: its type, table reference, optional
 * alias, columns, SQL statement and parameters. readXml fills the fields and must run before
 * getAlias, getName or toString, which dereference the table reference it creates. Child elements
 * become FieldInfo columns unless they are the SQL statement or a Parameter element.
 */
package com.inet.report.adhoc.server.migration.xml;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The definition of a Data source
 *
 */
public class DataSourceDefinition extends XmlNode {

    /**
     * The constant names are the XML attribute and element names, read through name(), so renaming
     * a constant changes what is parsed.
     */
    enum DataSourceAttribute {
        datasource,
        catalog,
        schema,
        name,
        alias,
        sqlStatement,
        quoteStringPrompts
    }

    /**
     * Holds 0 until readXml runs, which sets 1 when the type attribute is missing or empty.
     */
    private int type = 0;
    private String datasource;
    private String alias;

    private List<FieldInfo> columns;
    private NamedRef table;

    private String sqlStatement;
    private boolean quoteStringPrompts = true;
    private List<ParameterDefinition> parameters = new ArrayList<ParameterDefinition>();

    /**
     * Alias of the data source. The data source must be registered in the <code>ReportContent</code>
     *
     * @return the alias
     */
    public String getAlias() {
        // An alias that was empty in the XML is null here, so the table name is used instead.
        return alias != null ? alias : table.getName();
    }

    /**
     * Returns the name/alias to reference the data source.
     *
     * @return the name/alias to reference the data source.
     */
    public String getName() {
        // Only type 3 is referenced by alias; other types use the table name. For example, type 1
        // with alias x and table t gives t.
        if (type == 3) {
            return getAlias();
        }
        return table.getName();
    }

    /**
     * returns the columns to import.
     *
     * @return the columns to import.
     */
    public List<FieldInfo> getColumns() {
        return columns;
    }

    /**
     * Parses the table definition
     *
     * @param element the xml element with the table definitions
     */
    @Override
    public void readXml(Element element) {
        String strType = AttributeName.getValue(element, AttributeName.type);
        if (strType != null && strType.length() > 0) {
            // A non-numeric type attribute makes parseInt throw out of readXml.
            type = Integer.parseInt(strType);
        } else {
            type = 1;
        }
        // getAttribute returns an empty string for an absent attribute, which is why catalog,
        // schema and alias turn empty values into null.
        datasource = element.getAttribute(DataSourceAttribute.datasource.name());
        String catalog = element.getAttribute(DataSourceAttribute.catalog.name());
        if (catalog.length() == 0) {
            catalog = null;
        }
        String schema = element.getAttribute(DataSourceAttribute.schema.name());
        if (schema.length() == 0) {
            schema = null;
        }
        String name = AttributeName.getValue(element, AttributeName.name);
        table = new NamedRef(catalog, schema, name);
        alias = element.getAttribute(DataSourceAttribute.alias.name());
        if (alias != null && alias.length() == 0) {
            alias = null;
        }
        String quote = element.getAttribute(DataSourceAttribute.quoteStringPrompts.name());
        // Any value other than false (case ignored), including a missing attribute, keeps prompt
        // quoting on.
        quoteStringPrompts = !"false".equalsIgnoreCase(quote);
        NodeList nodeList = element.getChildNodes();
        // Without child nodes, columns stays null, so getColumns can return null.
        if (nodeList.getLength() > 0) {
            columns = new ArrayList<FieldInfo>();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node colXml = nodeList.item(i);
                if (DataSourceAttribute.sqlStatement.name().equals(colXml.getNodeName())) {
                    // Takes only the text of the first child node of the statement element.
                    sqlStatement = colXml.getFirstChild().getTextContent();
                } else if (ElementName.Parameter.name().equals(colXml.getNodeName())) {
                    ParameterDefinition pd = new ParameterDefinition();
                    pd.readXml((Element)colXml);
                    parameters.add(pd);
                } else {
                    // Non-element children, such as whitespace text, are skipped.
                    if (colXml instanceof Element) {
                        FieldInfo columnInfo = new FieldInfo();
                        columnInfo.parse((Element)colXml);
                        columns.add(columnInfo);
                    }
                }
            }
        }
    }

    @Override
    public @Nonnull String toString() {
        return getAlias();
    }

}
