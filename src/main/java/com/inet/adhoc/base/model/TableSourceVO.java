package com.inet.adhoc.base.model;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.diff.IMatchable;
import com.inet.adhoc.base.xml.AdHocXmlAttribute;
import com.inet.adhoc.base.xml.AdHocXmlTag;
import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents a table source, which is a table, view, stored procedure or command.
 */
public class TableSourceVO extends VO implements IMatchable, XMLSerializable, Comparable<TableSourceVO> {

    /**
     * Types of table source.
     */
    /** TABLE; {@value}. */
    public static final int TABLE = 0;
    /** VIEW; {@value}. */
    public static final int VIEW = 1;
    /** STORED PROCEDURE; {@value}. */
    public static final int SP = 2;
    /** COMMAND; {@value}. */
    public static final int COMMAND = 3;

    /**
     * Names of the XML attributes and child element written by getXMLElement and read back by
     * readXMLElement; renaming a constant changes the stored format.
     */
    enum TableSourceAttribute {
        datasource, catalog, schema, name, alias, sqlStatement;
    }

    private int type;
    private String datasource;
    private String alias;
    private List<FieldVO> fieldList;
    private DatabaseEntryPath path;
    private String sqlStatement;
    private List<Parameter> parameters = new ArrayList<>();

    /**
     * Creates a new table source.
     *
     * @param type the type of the source.
     * @param datasource the name of the data source, must not be null.
     * @param dbEntryPath the path of the database entry, must not be null. For a source of type COMMAND only its name is used, as alias.
     */
    public TableSourceVO(int type, String datasource, DatabaseEntryPath dbEntryPath) {
        if (type != TABLE && type != VIEW && type != SP && type != COMMAND) {
            throw new IllegalArgumentException("illegal argument 'type' " + type);
        }
        if (datasource == null) {
            throw new IllegalArgumentException("null argument 'datasource'");
        }
        if (dbEntryPath == null) {
            throw new IllegalArgumentException("null argument 'path'");
        }
        // A command has no catalog, schema or name of its own: the path is reset to an empty name
        // and the given path's name survives only as the alias, so getName and
        // getDatabaseIdentifier return the alias for commands.
        if (type == COMMAND) {
            this.type = COMMAND;
            this.datasource = datasource;
            this.path = new DatabaseEntryPath(null, null, "");
            this.alias = dbEntryPath.getName();
            return;
        }
        // For every other type the alias starts as the path name, so a new source satisfies the
        // non-empty alias rule of setAlias as long as that name is non-empty.
        this.type = type;
        this.datasource = datasource;
        this.path = dbEntryPath;
        this.alias = dbEntryPath.getName();
    }

    /**
     * Constructor for deserialization.
     */
    public TableSourceVO() {
    }

    /**
     * Returns the type of this source, which is one of {@link #TABLE}, {@link #VIEW}, {@link #SP} or {@link #COMMAND}.
     *
     * @return the type.
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the data source.
     *
     * @return the data source.
     */
    public String getDatasource() {
        return datasource;
    }

    /**
     * Returns the database identifier. The result is the full name of the database entry path, but for commands, the alias is returned (not
     * the empty name of the path).
     *
     * @return the database identifier
     */
    public String getDatabaseIdentifier() {
        // For a COMMAND the path name is empty, so the alias is the only identifier that
        // distinguishes two commands.
        return type == COMMAND ? alias : path.getFullName();
    }

    /**
     * Sets the alias of this source.
     *
     * @param alias the alias, must not be null, must not be empty.
     */
    public void setAlias(String alias) {
        // Whitespace-only aliases are rejected too, because trim() leaves them empty; a null or
        // blank alias throws and leaves the fields and the alias unchanged.
        if (alias != null && alias.trim().length() != 0) {
            // Each FieldVO carries the alias of its table source, so renaming the source means
            // replacing every field with a new one that has the same name, value type and field
            // alias; the old FieldVO objects are not modified, and other holders of them keep the
            // old alias.
            if (fieldList != null) {
                // rebuild the fields with the new table source alias
                List<FieldVO> newFields = new ArrayList<>(fieldList.size());
                for (FieldVO field : fieldList) {
                    FieldVO newField = new FieldVO(field.getName(), alias, field.getValueType());
                    newField.setAlias(field.getAlias());
                    newFields.add(newField);
                }
                // The list is replaced, not edited in place, so a list obtained earlier from
                // getFieldList still holds the fields with the old alias.
                fieldList = newFields;
            }
            this.alias = alias;
        } else {
            throw new IllegalArgumentException("Empty alias is not allowed");
        }
    }

    /**
     * Returns the alias of this source.
     *
     * @return the alias.
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Returns the catalog of this source.
     *
     * @return the catalog, may be null.
     */
    public String getCatalog() {
        return path.getCatalog();
    }

    /**
     * Returns the schema of this source.
     *
     * @return the schema, may be null.
     */
    public String getSchema() {
        return path.getSchema();
    }

    /**
     * Returns the name of this source.
     *
     * @return the name, for commands the alias.
     */
    public String getName() {
        return type == COMMAND ? alias : path.getName();
    }

    /**
     * Returns a list of fields of this source.
     *
     * @return fields, a list of {@link FieldVO} objects.
     */
    public List<FieldVO> getFieldList() {
        // The internal list is returned as is, so changes made by the caller go straight into this
        // source.
        return fieldList;
    }

    /**
     * Sets a list of fields of this source.
     *
     * @param fieldList - a list of {@link FieldVO} objects.
     */
    public void setFieldList(List<FieldVO> fieldList) {
        this.fieldList = fieldList;
    }

    /**
     * Sets the statement for the sqlStatement property.
     *
     * @param sqlStatement is the statement.
     */
    public void setSqlStatement(String sqlStatement) {
        this.sqlStatement = sqlStatement;
    }

    /**
     * Returns the sql statement for the sqlStatement property.
     *
     * @return sqlStatement is the statement.
     */
    public String getSqlStatement() {
        return sqlStatement;
    }

    /**
     * Indicates if the source is a table.
     *
     * @return true if the table, false otherwise.
     */
    public boolean isTable() {
        return getType() == TABLE;
    }

    /**
     * Indicates if the source is a view.
     *
     * @return true if the view, false otherwise.
     */
    public boolean isView() {
        return getType() == VIEW;
    }

    /**
     * Indicates if the source is a SP.
     *
     * @return true if the SP, false otherwise.
     */
    public boolean isSp() {
        return getType() == SP;
    }

    /**
     * Indicates if the source is a command.
     *
     * @return true if a command is used, false otherwise.
     */
    public boolean isCommand() {
        return getType() == COMMAND;
    }

    /**
     * Indicates if the source has no fields.
     *
     * @return true if there are no fields, false otherwise.
     */
    public boolean isEmpty() {
        return fieldList == null || fieldList.isEmpty();
    }

    /**
     * Returns the number of fields of this source.
     *
     * @return number the number of fields.
     */
    public int getSizeOfFields() {
        return fieldList == null ? 0 : fieldList.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(TableSourceVO o) {
        // Order is alias, then data source, then type, then path; sqlStatement, fields and
        // parameters are ignored, so equals treats two sources that differ only there as the same.
        int ret = ModelFactory.compare(alias, o.alias);
        if (ret != 0) {
            return ret;
        }
        ret = ModelFactory.compare(datasource, o.datasource);
        if (ret != 0) {
            return ret;
        }
        // Here the types are unequal, so the smaller type constant sorts first, e.g. a TABLE (0)
        // before a VIEW (1).
        if (getType() != o.getType()) {
            return Integer.valueOf(getType()).compareTo(Integer.valueOf(o.getType()));
        }
        return ModelFactory.compare(path, o.path);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TableSourceVO copy() {
        // The constructor resets a COMMAND path and takes the alias from the path name, so alias
        // and sqlStatement are set afterwards to carry over the real values.
        TableSourceVO copy = new TableSourceVO(type, datasource, path.copy());
        copy.alias = alias;
        copy.sqlStatement = sqlStatement;
        copy.setFieldList(AHBaseUtils.copy(fieldList));
        copy.setParameters(AHBaseUtils.copy(parameters));
        return copy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object object) {
        // Equality is defined by compareTo; hashCode uses alias, data source and type.
        return object instanceof TableSourceVO && compareTo((TableSourceVO)object) == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Objects.hash(alias, datasource, Integer.valueOf(type));
    }

    /**
     * Returns true if the given lists are meaning full equal and not necessary in same order.
     *
     * @param list1 list 1
     * @param list2 list 2
     * @return true if equal
     */
    public static boolean equals(List<TableSourceVO> list1, List<TableSourceVO> list2) {
        // A null list counts as empty, so equals(null, emptyList) is true; the arrays are sorted
        // so that element order does not matter, and duplicates must appear equally often in both
        // lists.
        TableSourceVO[] l = list1 == null ? new TableSourceVO[0]
                : list1.toArray(new TableSourceVO[list1.size()]);
        TableSourceVO[] k = list2 == null ? new TableSourceVO[0]
                : list2.toArray(new TableSourceVO[list2.size()]);
        Arrays.sort(l);
        Arrays.sort(k);

        return Arrays.equals(l, k);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getXMLElement(Document doc, Locale locale) {
        Element c = doc.createElement(AdHocXmlTag.TableSource.name());
        AdHocXmlAttribute.setAttribute(c, AdHocXmlAttribute.type, String.valueOf(type));
        // datasource, alias and the path name are written unconditionally; catalog and schema are
        // omitted when null and read back as null.
        c.setAttribute(TableSourceAttribute.datasource.name(), datasource);
        if (path.getCatalog() != null) {
            c.setAttribute(TableSourceAttribute.catalog.name(), path.getCatalog());
        }
        if (path.getSchema() != null) {
            c.setAttribute(TableSourceAttribute.schema.name(), path.getSchema());
        }
        AdHocXmlAttribute.setAttribute(c, AdHocXmlAttribute.name, path.getName());
        c.setAttribute(TableSourceAttribute.alias.name(), alias);
        if (sqlStatement != null) {
            Element e = doc.createElement(TableSourceAttribute.sqlStatement.name());
            // The statement goes in a CDATA section so that SQL characters like '<' and '&' need
            // no escaping.
            e.appendChild(doc.createCDATASection(sqlStatement));
            c.appendChild(e);
        }
        if (fieldList != null) {
            for (FieldVO field : fieldList) {
                c.appendChild(field.getXMLElement(doc, locale));
            }
        }
        for (Parameter p : parameters) {
            c.appendChild(p.getXMLElement(doc, locale));
        }
        return c;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readXMLElement(Element element) {
        // The element must carry a numeric type, otherwise parseInt throws NumberFormatException;
        // the value is not checked against the four type constants here.
        type = Integer.parseInt(AdHocXmlAttribute.getAttribute(element, AdHocXmlAttribute.type));
        datasource = element.getAttribute(TableSourceAttribute.datasource.name());
        String cat = element.getAttribute(TableSourceAttribute.catalog.name());
        // getAttribute returns an empty string for a missing attribute, so empty is mapped back to
        // null to match what getXMLElement omitted.
        if (cat.length() == 0) {
            cat = null;
        }
        String sch = element.getAttribute(TableSourceAttribute.schema.name());
        if (sch.length() == 0) {
            sch = null;
        }
        String name = AdHocXmlAttribute.getAttribute(element, AdHocXmlAttribute.name);
        path = new DatabaseEntryPath(cat, sch, name);
        alias = element.getAttribute(TableSourceAttribute.alias.name());
        NodeList nlMetaData = element.getChildNodes();
        // Any child node, including a sqlStatement or Parameter element, creates a list here, so
        // an element with only a statement still yields an empty, non-null field list.
        if (nlMetaData.getLength() > 0) {
            fieldList = new ArrayList<>();
            for (int i = 0; i < nlMetaData.getLength(); i++) {
                Node nl = nlMetaData.item(i);
                if (TableSourceAttribute.sqlStatement.name().equals(nl.getNodeName())) {
                    // Relies on the statement element having a first child, as written by
                    // getXMLElement; an empty statement element gives a NullPointerException.
                    this.sqlStatement = nl.getFirstChild().getTextContent();
                } else if (AdHocXmlTag.Parameter.name().equals(nl.getNodeName())) {
                    Parameter p = new Parameter();
                    p.readXMLElement((Element)nl);
                    // Parameters are appended to the existing list, so reading into an instance
                    // that already has parameters adds to them.
                    this.parameters.add(p);
                } else if (nl.getNodeType() == Node.ELEMENT_NODE) {
                    // Every other child element is read as a field; text or whitespace nodes
                    // between elements are skipped.
                    FieldVO field = new FieldVO();
                    field.readXMLElement((Element)nl);
                    fieldList.add(field);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matches(VO otherVO) {
        if (!(otherVO instanceof TableSourceVO)) {
            return false;
        }
        // Matching is looser than equals: two sources with the same alias match even if their data
        // source, type or path differ.
        TableSourceVO tsVO = (TableSourceVO)otherVO;
        // only the aliases are compared
        return ModelFactory.compare(alias, tsVO.alias) == 0;
    }

    /**
     * Sets a value for the parameter list.
     *
     * @param parameters the list to set, not null
     */
    public void setParameters(List<Parameter> parameters) {
        if (parameters == null) {
            throw new IllegalArgumentException("List 'parameters' is null.");
        }
        this.parameters = parameters;
    }

    /**
     * Returns a value for the parameter list.
     *
     * @return the list, not null, maybe empty.
     */
    public List<Parameter> getParameters() {
        return parameters;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return getAlias();
    }

    /**
     * Return instance of {@link TableSourceVO} with a new data source but the same content
     * @param tableSource instance
     * @param newDatasource new data source
     * @param changeFields unused
     * @return new instance of {@link TableSourceVO}
     */
    public static TableSourceVO getInstance(TableSourceVO tableSource, String newDatasource, boolean changeFields) {
        // copy() gives a new path already; the path is then rebuilt from catalog, schema and name,
        // and the changeFields flag is not used.
        TableSourceVO result = tableSource.copy();
        result.datasource = newDatasource;
        result.path = new DatabaseEntryPath(tableSource.path.getCatalog(), tableSource.path.getSchema(), tableSource.path.getName());
        return result;
    }

    /**
     * Return instance of {@link TableSourceVO} with a new alias and SQL statement.
     * @param tableSource instance
     * @param newAlias new alias
     * @param sqlStatement the SQL statement
     * @return new instance of {@link TableSourceVO}
     */
    public static TableSourceVO getInstance(TableSourceVO tableSource, String newAlias, String sqlStatement) {
        TableSourceVO result = tableSource.copy();
        // setAlias also rebuilds the copied fields with the new alias and throws for a null or
        // blank alias.
        result.setAlias(newAlias);
        result.setSqlStatement(sqlStatement);
        return result;
    }

    /**
     * Return instance of {@link TableSourceVO} with the new type
     * @param tableSource instance
     * @param newType new type (table, view, SP, command)
     * @return new instance of {@link TableSourceVO}
     */
    public static TableSourceVO getInstance(TableSourceVO tableSource, int newType) {
        if (newType != TABLE && newType != VIEW && newType != SP && newType != COMMAND) {
            throw new IllegalArgumentException("illegal argument 'type' " + newType);
        }
        TableSourceVO result = tableSource.copy();
        // Only the type changes; a former COMMAND keeps its empty path name, and a new COMMAND
        // keeps its old path.
        result.type = newType;
        return result;
    }
}
