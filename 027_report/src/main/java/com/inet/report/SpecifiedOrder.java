package com.inet.report;

import com.inet.report.list.IntMap;

import java.io.Serializable;

import org.w3c.dom.NodeList;

/**
 * Ordered list of named value ranges. names[i] and formulas[i] form one range, both arrays always
 * have the same length, and names are unique. The order of the list is the order in which the
 * ranges are listed.
 */
public class SpecifiedOrder implements Serializable
/***************************************************/
{
    /**
     * @y.exclude
     */
    private String[] names  = new String[0];

    /**
     * Holds only property formula fields (formulaType 3). Every mutation replaces or updates names
     * and formulas together so the indexes stay paired.
     */
    private FormulaField[] formulas = new FormulaField[0];

    /**
     * Expected to be one of the OTHER_RECORDS_* constants. setOtherType and readProperties store
     * any integer without checking it.
     */
    private int otherType = 0;

    private String otherName = "Other";

    /**
     * @y.exclude
     */
    ReportContext owner;

    /**
     * The others group is to be created at the top of the sorting order
     */
    public static final int OTHER_RECORDS_GROUP_TO_OTHERS            = 0;

    /**
     * The others values are to be discarded, i.e. they are not included in the output section
     */
    public static final int OTHER_RECORDS_DISCARD                    = 1;

    /**
     * The others group is to be created at the place where it would fit normally
     */
    public static final int OTHER_RECORDS_LEAVE_IN_OWN_GROUP         = 2;

    /**
     * buffers all negated formulas connected by AND-operators
     */
    private StringBuffer negatedFormulas;

    /**
     * Returns the number of predefined value ranges
     * 
     * @return number of value ranges
     */
    public final int getCount()
    { 
        // names starts as an empty array and is only ever replaced by new arrays, but this guard
        // keeps the count at 0 if it is null.
        if ( names == null )
        {        	
        	return 0;
        }
        return names.length;
    }

    /**
     * Returns the name of the predefined value range with the specified index
     * 
     * @param index index of the value range
     * @return name of the value range
     * @throws ArrayIndexOutOfBoundsException if index is negative or not less than the current predefined value range count
     */
    public String getName(int index)
    {
        // checkIndex rejects only negative values. An index at or past the end fails on the array
        // access with ArrayIndexOutOfBoundsException.
        checkIndex(index);

        return names[index];
    }

    /**
     * Returns the formula of the predefined value range with the specified index
     * 
     * @param index index of the value range
     * @return string representation of the formula of the value range
     * @throws ArrayIndexOutOfBoundsException if index is negative or not less than the current predefined value range count
     */
    public String getFormula(int index)
    {
        checkIndex(index);
        return formulas[index].getFormula();
    }

    /**
     * Appends the conjunction of all negated range formulas. For ranges with formulas A and B,
     * this gives " NOT (A) AND  NOT (B)". With no ranges, nothing is appended.
     */
    final void appendNotFormulas( StringBuffer query )
    /***********************************************/
    {
        // The text is built on every call, so later changes through add, remove, move or
        // setFormula alter what is appended.
        negatedFormulas = null;
        if ( negatedFormulas == null )
        {
            negatedFormulas = new StringBuffer();

            for (int i=0; i<names.length; i++)
            {
                negatedFormulas.append( " NOT (" );
                negatedFormulas.append( formulas[i].getFormula() );
                negatedFormulas.append( ")" );

                // " AND " goes only between terms, so there is no trailing operator after the last
                // one.
                if ( i<names.length-1 )
                {
                    negatedFormulas.append( " AND " );
                }
            }
        }
 
        query.append( negatedFormulas );
    }

    /**
     * Returns the database field corresponding to the predefined value range with the specified index
     * 
     * @param index index of the value range
     * @return corresponding database field
     * @throws ArrayIndexOutOfBoundsException if index is negative or not less than the current predefined value range count
     * @see Field
     * @see DatabaseField
     */
    public FormulaField getFormulaField(int index)
    {
        checkIndex(index);
        return formulas[index];
    }

    /**
     * Adds an another predefined value range to the current list of value ranges.
     * 
     * @param name name of the new value range
     * @param formula the database field made of the formula associated with the new value range
     * @return index of the new value range
     * @see Field
     * @see DatabaseField
     */
    public int add(String name, FormulaField formula)
    {
        // Only property formula fields are accepted. The name check follows, so a wrong type is
        // reported even for a duplicate name.
        if (formula.formulaType != 3)
            throw new IllegalArgumentException("A property formula field is required here, but "
                + FormulaField.formulaTypeName(formula.formulaType) + " found.");
        if (findName(name) >= 0)
            throw ExceptionFactory.nameAlreadyExistsException(owner.getEngine(), "SpecifiedOrder", name);

        // Both branches evaluate to names.length, so the new range is always appended at the end.
        return insert((names.length==0) ? 0 : names.length, name, formula);
    }

    /**
     * Adds another predefined value range to the current list of value ranges.
     * 
     * @param name name of the new value range
     * @param term formula (in the report engine's term language) associated with the new prefined value range
     * @return index of the new value range
     * @throws ReportException if numeric or string term is invalid or a name passed is already in use
     */
    public int add(String name, String term) throws ReportException
    {
        // The duplicate check comes first so that no formula field is created in the engine for a
        // name that will be rejected.
        if (findName(name) >= 0)
            throw ExceptionFactory.nameAlreadyExistsException(owner.getEngine(), "SpecifiedOrder", name);

        // The formula field is created with type 3 and named after the range, which satisfies the
        // type check in add(String, FormulaField).
        return add( name, owner.getEngine().getFields().addFormulaField( name, term, 3 ) );
    }

    /**
     * Valid positions run from 0 to names.length inclusive; names.length means append. Elements at
     * and after index shift up by one: inserting x at 1 into [a,b,c] gives [a,x,b,c].
     */
    private int insert(int index, String name, FormulaField formula)
    {
        checkIndex(index);

        // Null must be rejected before findName, which calls name.equals.
        if (name == null)
        {
            throw ExceptionFactory.invalidIntArgumentException(owner.getEngine(), index, "Name is null");
        }
        if (index > names.length)
        {
            throw ExceptionFactory.invalidIntArgumentException(owner.getEngine(), index, "Index");
        }
        // In move() the element has already been removed, so its own name does not count as a
        // duplicate here.
        if (findName(name) >= 0)
            throw ExceptionFactory.nameAlreadyExistsException(owner.getEngine(), "SpecifiedOrder", name);

        String[] nameBuf = new String[names.length+1];
        FormulaField[] formulaBuf = new FormulaField[formulas.length+1];

        System.arraycopy(names, 0, nameBuf, 0, index);
        System.arraycopy(formulas, 0, formulaBuf, 0, index);
        // Copies the tail, from index to the old end, one slot higher to leave a gap at index.
        System.arraycopy(names, index, nameBuf, index+1, names.length-index);
        System.arraycopy(formulas, index, formulaBuf, index+1, formulas.length-index);

        nameBuf[index] = name;
        formulaBuf[index] = formula;

        names = nameBuf;
        formulas = formulaBuf;

        return index;
    }

    /**
     * Searches for a value range with the specified name and returns the position where the first value range
     * was found or -1 if the name was not found.
     * 
     * @param name name of the value range which is to be searched for
     * @return position of the value range or -1 if not found
     */
    public int findName(String name)
    {
        int i;

        // Returns the first match. A null name throws NullPointerException once the list is
        // non-empty.
        for (i=0; i<getCount(); i++)
        {
            if (name.equals(names[i]))
                return i;
        }

        return -1;
    }

    private int indexOfName(String name)
    {
        int pos = findName(name);
        if (pos < 0)
            throw ExceptionFactory.nameNotFoundException(owner.getEngine(), name);
        return pos;
    }

    /**
     * Checks only the lower bound. Callers that need an upper bound check it themselves or rely on
     * the array access.
     */
    private void checkIndex(int index)
    {
        if (index < 0)
            throw ExceptionFactory.negativeParamException(owner.getEngine(), "index", index);
    }

    /**
     * Removes the predefined value range with the specified index from the current list of
     * predefined value ranges
     * 
     * @param index index of the predefined value range that is to be removed
     * @throws ArrayIndexOutOfBoundsException if index is negative or not less than the current value range count
     */
    public void remove(int index)
    {
        // An index at or past the end is not checked here. With an empty list, new String[-1]
        // throws NegativeArraySizeException; otherwise the array copies throw.
        checkIndex(index);

        String[] nameBuf = new String[names.length-1];
        FormulaField[] formulaBuf = new FormulaField[formulas.length-1];

        System.arraycopy(names, 0, nameBuf, 0, index);
        System.arraycopy(formulas, 0, formulaBuf, 0, index);
        // Moves the elements after index one slot down: removing index 1 from [a,b,c,d] gives
        // [a,c,d].
        System.arraycopy(names, index+1, nameBuf, index, names.length-index-1);
        System.arraycopy(formulas, index+1, formulaBuf, index, formulas.length-index-1);

        names = nameBuf;
        formulas = formulaBuf;
    }

    /**
     * Removes the predefined value range with the specified name from the current list of
     * predefined value ranges
     * 
     * @param name name of the predefined value range that is to be removed
     * @throws ReportException if there is no object defined for specified name
     * @see #remove(int)
     */
    public void remove(String name) throws ReportException
    {
        remove(indexOfName(name));
    }

    /**
     * Changes the position of the predefined value range with the specified index within
     * its list by the specified offset. Positive offset means the value range is moved towards
     * higher indexes; negative offset means the value range is moved towards lower indexes.
     * Exceeding the current range of indexes is not allowed.
     * 
     * @param index index of the value range that is to be moved
     * @param offset offset by which the value range is to be moved its list
     * @throws ReportException if the value range cannot be moved by the specified offset
     * @throws ArrayIndexOutOfBoundsException if index is negative or not less than the current value range count
     */
    public void move(int index, int offset) throws ReportException
    {
        checkIndex(index);
        if (offset == 0)
            return;
        // The target position index + offset must lie in 0 to names.length - 1. With 4 ranges,
        // move(1, 2) is allowed and move(1, 3) is rejected.
        if (offset + index < 0)
            throw ExceptionFactory.invalidIntArgumentException(owner.getEngine(), offset, "Offset");
        if (offset + index >= names.length)
            throw ExceptionFactory.invalidIntArgumentException(owner.getEngine(), offset, "Offset");

        String name = getName(index);
        FormulaField dbf = getFormulaField(index);

        // Removing first shortens the list by one, and the target is still at most the new length,
        // so insert accepts it. For example, [a,b,c,d] with move(1, 2) becomes [a,c,d] and then
        // [a,c,d,b].
        remove(index);
        insert(index + offset, name, dbf);
    }

    /**
     * Changes the position of the predefined value range with the specified name within
     * its list by the specified offset. Positive offset means the value range is moved towards
     * higher indexes; negative offset means the value range is moved towards lower indexes.
     * Exceeding the current range of indexes is not allowed.
     * 
     * @param name name of the value range that is to be moved
     * @param offset offset by which the value range is to be moved its list
     * @throws ReportException if the value range cannot be moved by the specified offset
     * @throws ReportException if there is no object defined for specified name
     */
    public void move(String name, int offset) throws ReportException
    {
        move(indexOfName(name), offset);
    }

    public void setFormula(int index, FormulaField field)
    {
        // The formula type is checked before the index, so a wrong type is reported even for an
        // invalid index.
        if (field.formulaType != 3)
            throw new IllegalArgumentException("A property formula field is required here, but "
                + FormulaField.formulaTypeName(field.formulaType) + " found.");
        checkIndex(index);
        if (index >= formulas.length)
            throw ExceptionFactory.invalidIntArgumentException(owner.getEngine(), index, "Index");
        formulas[index] = field;
    }

    /**
     * Changes the name of the predefined value range with the specified index.
     * 
     * @param index index of the value range
     * @param name new name of the value range
     * @throws ReportException if name passed is already aused for another value range
     */
    public void setName(int index, String name)
    {
        checkIndex(index);

        int pos = findName(name);

        // Keeping the same name at the same index is allowed. Only a clash with a different range
        // is rejected.
        if (pos >= 0 && pos != index) // Search if Name already exist
            throw ExceptionFactory.nameAlreadyExistsException(owner.getEngine(), "SpecifiedOrder", name);
        // The upper bound is checked after the duplicate check, so an out-of-range index with a
        // taken name reports the name clash.
        if (index >= names.length)
            throw ExceptionFactory.invalidIntArgumentException(owner.getEngine(), index, "Index");

        names[index] = name;
    }

    public String getOtherName()
    {
        return otherName;
    }

    /**
     * @throws ReportException if specified name is null or empty
     */
    public void setOtherName(String name)
    {
        // The others group name must be non-empty. Its default is "Other".
        if (name == null || name.length() == 0)
            throw ExceptionFactory.argumentIsEmptyException(owner.getEngine(), "OtherName");
        else
            this.otherName = name;
    }

    /**
     * Returns a value indicating how values that are not in any value range are handled.
     * 
     * @return how values not being in any value range are handled
     */
    public int getOtherType()
    {
        return otherType;
    }

    /**
     * Sets a value indicating how values that are not in any value range are handled.
     * 
     * @param value how values not being in any value range are handled
     */
    public void setOtherType(int value)
    {
        otherType = value;
    }

    public String paramString()
    {
                // Example: one range named "a" with otherType 0 gives 63:{{"a","<formula>"}}Other.
                // For any other otherType, the tail is the text "null", because a null reference
                // is concatenated.
                String s = Integer.toString(63);
                s = s + ":";
                int n = names.length;
                s = s + "{";
                for (int j=0; j<n; j++)
                {
                    s = s + "{";
                    s = s + "\"" + names[j] + "\"";
                    s = s + ",";
                    // This concatenates the FormulaField object itself, so its toString() appears
                    // here rather than getFormula().
                    s = s + "\"" + formulas[j] + "\"";
                    s = s + "}";
                    if (j < n - 1)
                        s = s + ",";
                }
                s = s + "}";
                s = s + (otherType == OTHER_RECORDS_GROUP_TO_OTHERS ? otherName : null);

        return s;
    }

    static void registerNames(IntMap tab)
    /*********************************/
    {
        // These are the same attribute names that writeValueRanges writes for otherType and
        // otherName.
        tab.put( "others group name", 272 );
        tab.put( "others", 273 );
    }

    /**
     * write the valueranges to a string buffer, needed for datadefinition
     * @param buff StringBuffer
     * @param indent int
     */
    final void writeValueRanges(StringBuffer buff, int indent)
    /******************************************************/
    {
        String indstr = XmlUtil.indent(indent);
        buff.append( indstr + "<" + "ValueRangeList" + XmlUtil.attributeXml("count", XmlUtil.intToString(names.length)) + ">" + "\n" );
        for (int s=0; s<names.length; s++)
        {
            buff.append( indstr + " "+ " " + "<" + "ValueRange" + XmlUtil.attributeXml("name", names[s]) + XmlUtil.attributeXml("formula", formulas[s].getFormula())  + "/" + ">" + "\n" );
        }
        // The Attribute elements are written one level deeper than the ValueRange lines, and the
        // indentation is restored for the closing tag.
        indent ++;
        indstr = XmlUtil.indent(indent);
        XmlUtil.appendAttributeElement(buff, indent, "others", XmlUtil.intToString( otherType ));
        XmlUtil.appendAttributeElement(buff, indent, "others group name", otherName );
        indent --;
        indstr = XmlUtil.indent(indent);
        buff.append( indstr + "<" + "/" + "ValueRangeList" + ">" + "\n" );
    }

    /**
     * reads the valueranges from a xml list element
     * @param list Element
     */
    public void readProperties(org.w3c.dom.Element list)
    {
        String count = list.getAttribute("count");
        if (count.length() > 0) {
            int ivc = Integer.parseInt(count);
        }
        NodeList values = list.getChildNodes();
        for (int v = 0; v < values.getLength(); v++) {
            if (values.item(v) instanceof org.w3c.dom.Element) {
                org.w3c.dom.Element value = (org.w3c.dom.Element) values.item(v);
                if (value.getNodeName().equals("ValueRange")) {
                    String name = value.getAttribute("name");
                    String formula = value.getAttribute("formula");
                    try {
                        // Goes through add(String, String), so every range read creates a formula
                        // field in the engine. Ranges that fail, including duplicate names and
                        // invalid formulas, are dropped without notice.
                        add(name, formula);
                    } catch (Exception e) {
                        // invalid value ranges are skipped
                    }
                } else if (value.getNodeName().equals("Attribute")) {
                    String nameA = value.getAttribute("name");
                    if (nameA.length() > 0) {
                        if (nameA.equals("others")) {
                            String val = value.getAttribute("value");
                            // A non-numeric value throws NumberFormatException out of this method,
                            // because it is not caught here.
                            if (val.length() > 0)
                                setOtherType(Integer.parseInt(val));
                        } else if (nameA.equals("others group name")) {
                            String val = value.getAttribute("value");
                            if (val != null && val.length() > 0) {
                                try {
                                    setOtherName(val);
                                } catch (Exception e) {
                                    // Any failure restores the default group name instead of
                                    // aborting the read.
                                    otherName = "Other";
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    final void bindFormulas(String tablename, String reportname, Datasource datasource) throws ReportException
    /******************************************************************************************************/
    {
        // With no ranges there is nothing to bind.
        if ( formulas == null || formulas.length <=0 )
        {
            return;
        }
        for ( int f=0; f<formulas.length; f++ )
        {
            // Each range formula is bound to the same table, report name and data source.
            formulas[f].bindDatasource( tablename, reportname, datasource );
        }
    }
}
