package com.inet.report;

import com.inet.lib.list.StringIntMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 * SpecifiedOrder retrieves or sets all formulas and corresponding names of a
 * user-specified sort order for a group. These formulas enable custom grouping
 * or ungrouping of groups (such as 1-10,11-20, 21-30).
 * <p>Specified Orders and the Containing Group</p>
 * <p>Each group in the report may have a SpecifiedOrder subtag, which defines at
 * runtime, how the previously sorted data are splitted in groups.</p>
 *
 * <p><b>XML Syntax:</b></p>
 * <pre>
 * &lt;ValueRangeList Count="<i>number</i>"&gt;<br>
 * <br>
 *   	&lt;ValueRange Name="<i>Category Name</i>" Formula="<i>formula</i>"/&gt;<br>
 *   	&lt;ValueRange Name="<i>Category Name</i>" Formula="<i>formula</i>"/&gt;<br>
 *         ...<br>
 *   	&lt;ValueRange Name="<i>Category Name</i>" Formula="<i>formula</i>"/&gt;<br>
 *   	&lt;ValueRange Name="<i>Category Name</i>" Formula="<i>formula</i>"/&gt;<br>
 *  <br>
 * &lt;Attribute name="others" value="<i>OtherRecordsAttribute</i>"/&gt;<br>
 * &lt;Attribute name="others group name" value="<i>CategoryName</i>"/&gt;<br>
 * <br>
 * &lt;/ValueRangeList&gt;
 * </pre>
 *
 * @see Group
 */
public class SpecifiedOrder implements NodeParser, Serializable {

    /**  */
    private static final long serialVersionUID = -4772352639299524062L;

    /**
     * Parallel to formulaFields: the name and formula at the same index form one value range, in
     * group order. Both start empty, so getCount is 0 for a new instance.
     */
    private String[] names = new String[0];

    private FormulaField[] formulaFields = new FormulaField[0];

    /** Cache for Formula */
    private StringBuffer formulaCache;

    /**
     * Constant for <code>setOtherType</code> and <code>getOtherType</code>
     * 
     */
    public final static int OTHER_RECORDS_GROUP_TO_OTHERS = 0;

    /**
     * Constant for <code>setOtherType</code> and <code>getOtherType</code>.
     * 
     */
    public final static int OTHER_RECORDS_DISCARD = 1;

    /**
     * Constant for <code>setOtherType</code> and <code>getOtherType</code>
     * 
     */
    public final static int OTHER_RECORDS_LEAVE_IN_OWN_GROUP = 2;

    /**
     * Attribute codes registered in registerSymbols for the "others group name" and "others"
     * attribute names.
     */
    static final int OTHERS_GROUP_NAME = 272;

    static final int OTHERS = 273;

    static final String OTHERS_GROUP_NAME_SYMBOL = "others group name";

    static final String OTHERS_SYMBOL = "others";

    /**
     * One of the OTHER_RECORDS_* constants; setOtherType does not check the range.
     */
    private int otherType = 0;

    private String otherName = "Other";

    /**
     * The FieldContainer used by the SpecifiedOrder.
     */
    private ImageFactory fieldContainer;

    /**
     * Sets the FieldContainer used by the SpecifiedOrder
     * @param fieldContainer The FieldContainer
     */
    void setFieldContainer(ImageFactory fieldContainer) {
        this.fieldContainer = fieldContainer;
    }

    /**
     * Returns the count of value ranges
     * 
     * @return count.
     */
    public final int getCount() {
        return names == null ? 0 : names.length;
    }

    /**
     * Gets the name of the group as defined in the i'th specification
     * 
     * @param index
     *            The index of the range.
     * @return The name.
     */
    public String getName(int index) {
        checkIndex(index);
        return names[index];
    }

    /**
     * Returns the formula of the i'th specified group
     * 
     * @param index The index of the range.
     * @return The formula.
     */
    public String getFormula(int index) {
        checkIndex(index);
        return formulaFields[index].getFormula();
    }

    /**
     * Append the complete Formula for the SpecifiedOrder
     */
    void appendFormula(StringBuffer text) {
        // Example: ranges with formulas a and b give " NOT (a) AND  NOT (b)", i.e. records
        // matching none of the ranges. It is built on every call; with no ranges it is empty.
        formulaCache = null;
        if (formulaCache == null) {
            formulaCache = new StringBuffer();
            for (int i = 0; i < names.length; i++) {
                formulaCache.append(" NOT (");
                formulaCache.append(formulaFields[i].getFormula());
                formulaCache.append(")");
                if (i < names.length - 1) {
                    formulaCache.append(" AND ");
                }
            }
        }
        text.append(formulaCache);
    }

    /**
     * Returns the formula of the i'th specified group as FormulaField
     * @param index The index of the range.
     * @return The FormulaField representing the formula.
     */
    public FormulaField getFormulaField(int index) {
        checkIndex(index);
        return formulaFields[index];
    }

    /**
     * Add a new specific group name and formula field.
     * 
     * @param name
     *            The name of the Band.
     * @param formula
     *            The specification for the band.
     * @return the index where the new value range definition was inserted.
     */
    public int add(String name, FormulaField formula) {
        // A null name is rejected before findName, which calls equals on it.
        if (name == null) {
            throw new IllegalArgumentException("Parameter 'name' is null.");
        } else if (formula == null) {
            throw new IllegalArgumentException("Parameter 'formula' is null.");
        } else if (formula.formulaType != 3) {
            throw new IllegalArgumentException("A property formula field is required here, but "
                    + FormulaField.getFormulaTypeName(formula.formulaType) + " found.");
        }
        if (findName(name) >= 0) {
            throw ErrorFactory.nameAlreadyExistsException("SpecifiedOrder", name, null);
        }
        // Both branches yield names.length, so the new range is always appended at the end.
        return insertEntry(names.length == 0 ? 0 : names.length, name, formula);
    }

    /**
     * Adds a new specific group name and formula.
     * 
     * @param name
     *            The name of the Band.
     * @param formula
     *            The specification for the band.
     * @return the index where the new value range definition was inserted.
     */
    public int add(String name, String formula) throws ReportException {
        // Checked before the formula field is created, so a duplicate name leaves no new formula
        // field in the container.
        if (findName(name) >= 0) {
            throw ErrorFactory.nameAlreadyExistsException("SpecifiedOrder", name, null);
        }
        // fieldContainer must have been set via setFieldContainer first. Type 3 matches the check
        // in add(String, FormulaField).
        FormulaField ff = fieldContainer.getFields().addFormulaField(name, formula, 3);
        return add(name, ff);
    }

    /**
     * Adds a new specific group name and formula.
     * 
     * @param index
     *            The insert position of the range.
     * @param name
     *            The name of the Band.
     * @param field
     *            The formula field that describes the group.
     * @return the index where the new value range definition was inserted.
     */
    private int insertEntry(int index, String name, FormulaField field) {
        // Valid positions are 0 to names.length inclusive; inserting at names.length appends.
        checkIndex(index);
        if (name == null) {
            throw ErrorFactory.invalidIntArgumentException(index, "Name is null", null);
        }
        if (index > names.length) {
            throw ErrorFactory.invalidIntArgumentException(index, "Index", null);
        }
        // to be sure that ranges are disjunct check name
        if (findName(name) >= 0) {
            throw ErrorFactory.nameAlreadyExistsException("SpecifiedOrder", name, null);
        }
        // Example: names [A, B, C], inserting X at 1 copies A, shifts B and C up one, and gives
        // [A, X, B, C].
        String[] tnames = new String[names.length + 1];
        FormulaField[] tformulas = new FormulaField[formulaFields.length + 1];

        System.arraycopy(names, 0, tnames, 0, index);
        System.arraycopy(formulaFields, 0, tformulas, 0, index);

        System.arraycopy(names, index, tnames, index + 1, names.length - index);
        System.arraycopy(formulaFields, index, tformulas, index + 1, formulaFields.length - index);

        tnames[index] = name;
        tformulas[index] = field;

        names = tnames;
        formulaFields = tformulas;
        return index;
    }

    /**
     * Find the index of the entry with the given name.
     * 
     * @return index if found; -1 if not.
     */
    public int findName(String name) {
        // Linear search returning the first match; name must not be null.
        for (int i = 0, count = getCount(); i < count; i++) {
            if (name.equals(names[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Find the entry with the given name.
     * 
     * @return the index of the found group definition
     */
    private int requireIndex(String name) {
        int index = findName(name);
        if (index < 0) {
            throw ErrorFactory.nameNotFoundException(name, null);
        }
        return index;
    }

    /**
     * assert index >=0
     * 
     * @param index
     */
    private void checkIndex(int index) {
        if (index < 0) {
            throw ErrorFactory.negativeParamException("index", index, null);
        }
    }

    /**
     * Removes the value range definition at a specified index.
     * 
     * @param index
     *            The index of the value range definition to be deleted.
     */
    public void remove(int index) {
        checkIndex(index);
        // References of the formula are reset before the entry leaves the arrays. An index at or
        // beyond getCount fails here with an array index exception.
        this.getFormulaField(index).resetReferences();
        // Example: removing index 1 from [A, B, C] gives [A, C].
        String[] tnames = new String[names.length - 1];
        FormulaField[] tformulas = new FormulaField[formulaFields.length - 1];

        System.arraycopy(names, 0, tnames, 0, index);
        System.arraycopy(formulaFields, 0, tformulas, 0, index);

        System.arraycopy(names, index + 1, tnames, index, names.length - index - 1);
        System.arraycopy(formulaFields, index + 1, tformulas, index, formulaFields.length - index - 1);

        names = tnames;
        formulaFields = tformulas;
    }

    /**
     * Removes the value range definition with a specified name
     * 
     * @param name
     *            The value range name.
     * @see #remove(int)
     */
    public void remove(String name) throws ReportException {
        int index = requireIndex(name);
        remove(index);
    }

    /**
     * Move the entry at position index by offset (may be positive or negative)
     * 
     * @param i
     *            The index of the entry that should be moved.
     * @param offset
     *            The offset of fields position in the order (may be positive or negative).
     */
    public void move(int i, int offset) {
        checkIndex(i);
        if (offset == 0) {
            return;
        }
        // The target i + offset must lie within 0 to getCount() - 1.
        if (offset + i < 0) {
            throw ErrorFactory.invalidIntArgumentException(offset, "Offset", null);
        }
        if (offset + i >= names.length) {
            throw ErrorFactory.invalidIntArgumentException(offset, "Offset", null);
        }
        String name = getName(i);
        FormulaField field = getFormulaField(i);
        // Remove then reinsert: after removal the length is one less, so the target index (at most
        // old length - 1) is still a valid insert position. Example: [A, B, C] with move(0, 2)
        // becomes [B, C] and then [B, C, A].
        remove(i);
        insertEntry(i + offset, name, field);
    }

    /**
     * Move the value range definition with a specified name and the new index.
     * 
     * @param name
     *            The name of the group.
     * @param offset
     *            The offset of fields position in the order (may be positive or negative).
     */
    public void move(String name, int offset) throws ReportException {
        int index = requireIndex(name);
        move(index, offset);
    }

    /**
     * Sets the specified group formula of the i'th specified group
     * 
     * @param index
     *            The index of the group
     * @param formula
     *            The new formula for the specified group
     */
    public void setFormula(int index, FormulaField formula) {
        // Same type 3 requirement as in add.
        if (formula == null) {
            throw new IllegalArgumentException("Parameter 'formula' is null.");
        } else if (formula.formulaType != 3) {
            throw new IllegalArgumentException("A property formula field is required here, but "
                    + FormulaField.getFormulaTypeName(formula.formulaType) + " found.");
        }
        checkIndex(index);
        if (index >= formulaFields.length) {
            throw ErrorFactory.invalidIntArgumentException(index, "Index", null);
        }
        // Replaces the entry without resetting references of the previous formula field.
        formulaFields[index] = formula;
    }

    /**
     * Sets the name of the group
     * 
     * @param index
     *            The index of the group
     * @param name
     *            The new name
     */
    public void setName(int index, String name) {
        if (name == null) {
            throw new IllegalArgumentException("Parmeter 'name' is null.");
        }
        checkIndex(index);
        // Renaming an entry to its current name is allowed; only a clash with another index fails.
        int findIndex = findName(name);
        if (findIndex >= 0 && findIndex != index) {
            throw ErrorFactory.nameAlreadyExistsException("SpecifiedOrder", name, null);
        }
        if (index >= names.length) {
            throw ErrorFactory.invalidIntArgumentException(index, "Index", null);

        }
        // Keeps the name array and the formula field name in step.
        names[index] = name;
        formulaFields[index].setName(name);
    }

    /**
     * Gets the name of the other range (when <code>setOtherType</code> is OTHER_RECORDS_GROUP_TO_OTHERS).
     */
    public String getOtherName() {
        return otherName;
    }

    /**
     * Sets the name of the other range (when setOtherType is OTHER_RECORDS_GROUP_TO_OTHERS).
     */
    public void setOtherName(String otherName) {
        // Rejects null and empty names, so otherName is never empty.
        if (otherName == null || otherName.length() == 0) {
            throw ErrorFactory.argumentEmptyException("OtherName", null);
        }
        this.otherName = otherName;
    }

    /**
     * Gets handling of other record values that do not match any specified range
     */
    public int getOtherType() {
        return otherType;
    }

    /**
     * Sets the other record values attribute
     */
    public void setOtherType(int otherType) {
        this.otherType = otherType;
    }

    /**
     * Return the parameter string of a SpecifiedOrder
     * <code>63:{{"ValueRange1Name","Formula1"},...,{"ValueRangeNName","FormulaN"}}OtherRecords</code>
     * 
     * @return the string
     */
    public String paramString() {
        // Example: one range "Low" and otherType OTHER_RECORDS_GROUP_TO_OTHERS give
        // 63:{{"Low","<formula field as string>"}}Other.
        String param = Integer.toString(63);
        param += ":";
        int length = names.length;
        param += "{";
        for (int i = 0; i < length; i++) {
            param += "{\"" + names[i] + "\",\"" + formulaFields[i] + "\"}";
            if (i < length - 1) {
                param += ",";
            }
        }
        param += "}";
        // For other types, string concatenation of null appends the literal text "null".
        param += otherType == OTHER_RECORDS_GROUP_TO_OTHERS ? otherName : null;
        return param;
    }

    /**
     * 
     * Registers special symbols
     * @param map map of symbols
     */
    static void registerSymbols(StringIntMap map) {
        map.put(SpecifiedOrder.OTHERS_GROUP_NAME_SYMBOL, SpecifiedOrder.OTHERS_GROUP_NAME);
        map.put(SpecifiedOrder.OTHERS_SYMBOL, SpecifiedOrder.OTHERS);
    }

    /**
     * Read attributes from a helper class representing the DOM tree.
     */
    void readProperties(org.w3c.dom.Element element) {
        int count = -1;
        String attrVal = element.getAttribute("count");
        // getAttribute returns an empty string for a missing attribute, so only present values are
        // parsed.
        if (attrVal.length() > 0) {
            count = Integer.parseInt(attrVal);
        }

        NodeList nodes = element.getChildNodes();
        for (int ii = 0; ii < nodes.getLength(); ii++) {
            if (nodes.item(ii) instanceof org.w3c.dom.Element) {

                org.w3c.dom.Element tag = (org.w3c.dom.Element)nodes.item(ii);
                if (tag.getNodeName().equals("ValueRange")) {
                    String name = tag.getAttribute("name");
                    String formula = tag.getAttribute("formula");
                    // Duplicate, null-named or otherwise failing ranges are skipped and the rest
                    // are still read.
                    try {
                        add(name, formula);
                    } catch (Exception e) {
                        // invalid entries are skipped
                    }
                } else if (tag.getNodeName().equals("Attribute")) {
                    String name = tag.getAttribute("name");
                    if (name.length() > 0) {

                        if (name.equals(OTHERS_SYMBOL)) {
                            String value = tag.getAttribute("value");
                            if (value.length() > 0) {
                                // A non-numeric value throws NumberFormatException out of this
                                // method.
                                setOtherType(Integer.parseInt(value));
                            }
                        } else if (name.equals(OTHERS_GROUP_NAME_SYMBOL)) {
                            String value = tag.getAttribute("value");
                            if (value != null && value.length() > 0) {
                                try {
                                    setOtherName(value);
                                } catch (Exception e) {
                                    otherName = "Other";
                                }
                            }
                        }
                    }
                    // Special parser for new xml structure only
                } else if (tag.getNodeName().equals(AttributeKind.Others.name())) {
                    String value = tag.getAttribute("value");
                    if (value.length() > 0) {
                        setOtherType(Integer.parseInt(value));
                    }
                } else if (tag.getNodeName().equals(AttributeKind.OthersGroupName.name())) {
                    String value = tag.getAttribute("value");
                    if (value.length() > 0) {
                        setOtherName(value);
                    }
                }
            }
        }
    } // readProperties(Element element)

    /**
     * Names of the elements that hold the handling and the name of the other records.
     */
    public enum AttributeKind {
        DefaultAttribute, Others, OthersGroupName
    }

    /**
     * append all values as xml text. <br/>
     * XML Syntax:
     * <pre>
     * &lt;ValueRangeList count="&lt;number&gt;"&gt; <br/>
     * <br/>
     * 	&lt;ValueRange name="&lt;Category Name 1&gt;" formula="&lt;formula&gt;"/&gt; <br/>
     *  &lt;ValueRange name="&lt;Category Name 2&gt;" formula="&lt;formula&gt;"/&gt; <br/>
     *         ... <br/>
     *  &lt;ValueRange name="&lt;Category Name n&gt;" formula="&lt;formula&gt;"/&gt; <br/>
     * <br/>
     *  (Others and OthersGroupName value elements) <br/>
     * &lt;/ValueRangeList&gt;
     * </pre>
     */
    void appendXml(StringBuffer sb, int intend) {
        String indentS = BaseUtils.getSpaces(intend);
        sb.append(indentS + "<" + com.inet.report.parser.ReportElementType.ValueRangeList.name()
                + XmlWriter.attribute("count", XmlWriter.intToString(names.length)) + ">\n" + "\n");

        for (int i = 0; i < names.length; i++) {
            sb.append(indentS + " " + " " + "<" + com.inet.report.parser.ReportElementType.ValueRange.name()
                    + XmlWriter.attribute("name", names[i]) + XmlWriter.attribute("formula", formulaFields[i].getFormula()) + "/" + ">\n" + "\n");
        }

        intend++;
        indentS = BaseUtils.getSpaces(intend);

        // Others and OthersGroupName are written one level deeper than ValueRangeList;
        // readProperties and parseElement read these element names back.
        XmlWriter.appendValueElement(sb, intend, AttributeKind.Others.name(), XmlWriter.intToString(otherType));
        XmlWriter.appendValueElement(sb, intend, AttributeKind.OthersGroupName.name(), otherName);

        intend--;
        // Restores the indentation for the closing tag.
        indentS = BaseUtils.getSpaces(intend);
        sb.append(indentS + "<" + "/" + com.inet.report.parser.ReportElementType.ValueRangeList.name() + ">\n" + "\n");
    }

    /**
     * Rename all Referenced formula against the new datasource
     * @throws ReportException
     */
    void changeAllAliases(String oldAlias, String newAlias, Datasource oldDatasource) throws ReportException {
        if (formulaFields != null && formulaFields.length > 0) {
            for (int i = 0; i < formulaFields.length; i++) {
                // Updates references in each range formula from oldAlias to newAlias.
                formulaFields[i].renameReferences(oldAlias, newAlias, oldDatasource);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SpecifiedOrder)) {
            return false;
        }
        SpecifiedOrder o = (SpecifiedOrder)obj;
        if (names.length != o.names.length) {
            return false;
        }
        // Order matters, and formulas are compared by text rather than by field identity.
        for (int i = 0; i < names.length; i++) {
            if (!names[i].equals(o.names[i])) {
                return false;
            }
            if (!formulaFields[i].getFormula().equals(o.formulaFields[i].getFormula())) {
                return false;
            }
        }
        if (otherType != o.otherType) {
            return false;
        }
        if (!otherName.equals(o.otherName)) {
            return false;
        }
        return true;
    } // equals(Object obj)

    // -Start of NodeParser interface implementation -----------------------------------

    /**
     * The element names handled by {@link #parseElement}.
     */
    enum ElementKind {
        ValueRange, Others, OthersGroupName
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDOMParser() {
        // Only the SAX-style parseElement is used, so parseDOM does nothing.
        return false;
    }

    /**
     * Parse the DOM tree from element.
     * 
     * @param element
     *            The root DOM node obhject.
     * @param attributes
     *            Attributes from the containing reportDocument that are passed
     *            to the parser.
     * @throws FatalParserException
     *             Exception wrapped around an exception that was thrown during
     *             parsing.
     */
    @Override
    public void parseDOM(Node element, Map<String, Object> attributes) throws FatalParserException {
        //don't use DOM parsing
    }

    /**
     * Parse a element of type {@link ReportElementType}.
     * 
     * @param type
     *            Type of the element.
     * @param elementID
     *            The Name of the element.
     * @param attributes
     *            Attributes of the XML file.
     * @param reportDocumentAttributes
     *            Attributes from the containing reportDocument that are passed
     *            to the parser.
     * @return always <code>null</code>.
     * @throws FatalParserException
     *             Exception wrapped around an exception that was thrown during
     *             parsing.
     */
    @Override
    public NodeParser parseElement(ReportElementType type, String elementID, Attributes attributes,
            Map<String, Object> reportDocumentAttributes) throws FatalParserException {
        try {
            // An unknown element name makes valueOf throw IllegalArgumentException, which is
            // logged below.
            ElementKind nodeType = ElementKind.valueOf(elementID);
            switch (nodeType) {
            case ValueRange:
                String name = attributes.getValue("name");
                String formula = attributes.getValue("formula");
                // Both attributes are required; a range missing either is logged and skipped.
                if (name != null && formula != null) {
                    try {
                        add(name, formula);
                    } catch (ReportException e) {
                        // print errorcode
                        BaseUtils.error("problem with ValueRange tag: [name='" + name + "', formula='" + formula + "']");
                        BaseUtils.printStackTrace(e);
                    }
                } else {
                    // print errorcode
                    BaseUtils.error("problem with ValueRange tag: [name='" + name + "', formula='" + formula + "']");
                }
                break;
            case OthersGroupName:
                setOtherName(attributes.getValue("value"));
                break;
            case Others:
                // A missing or non-numeric value throws NumberFormatException, caught and logged
                // below.
                setOtherType(Integer.valueOf(attributes.getValue("value")));
                break;
            default:
                break;
            }
        } catch (RuntimeException t) {
            BaseUtils.printStackTrace(t);
            BaseUtils.error("unknown tag: " + elementID);
        } catch (Exception e) { // Unknown element ==> just ignore it
            BaseUtils.error("unknown tag: " + elementID);
        }

        // ValueRangeList children have no children of their own, so no nested parser is returned.
        return null;
    }

    /**
     * Ends parsing of a element of type {@link ReportElementType}.
     * 
     * @param type
     *            Type of the element.
     * @param elementID
     *            The Name of the element. Only for test proposes.
     * @param rdAttr
     *            Attributes from the containing reportDocument that are passed
     *            to the parser.
     * @throws FatalParserException
     *             Exception wrapped around an exception that was thrown during
     *             parsing.
     */
    @Override
    public void parseEndElement(ReportElementType type, String elementID, Map<String, Object> rdAttr)
            throws FatalParserException {
    }

    /**
     * Method that is called for text between XML elements.
     * 
     * @param value
     *            Text between XML elements.
     * @param attributes
     *            Attributes from the containing reportDocument that are passed
     *            to the parser.
     */
    @Override
    public void parseText(String value, Map<String, Object> attributes) {
    }

    // -End of NodeParser interface implementation -----------------------------------

}
