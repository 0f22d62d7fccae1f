package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.StringIntMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 * This class holds the information about the items in a specified sort order.<br>
 * If the specified sort order is used, eg. for value ranges, this class is used to retrieve the necessary information.
 */
@PublicApi
public class SpecifiedOrder implements NodeParser, Serializable {
    /**
     * Names and formulas are parallel arrays. Index i in one always matches index i in the other,
     * and every mutator replaces both together.
     */
    private String[] names;
    private FormulaField[] formulas;
    private StringBuilder formulaText;
    private int otherType;
    private String otherName;

    /**
     * This value sorts the group for 'others' to the end of the specified order list.
     */
    public final static int OTHER_RECORDS_GROUP_TO_OTHERS = 0;

    /** The values for the 'others' group are ignored. */
    public final static int OTHER_RECORDS_DISCARD = 1;

    /** The values for the 'others' group are added as a own group, that is not related to any of the defined values. */
    public final static int OTHER_RECORDS_LEAVE_IN_OWN_GROUP = 2;

    /**
     * Starts empty with the 'others' strategy OTHER_RECORDS_GROUP_TO_OTHERS (0) and the group name
     * "Other".
     */
    public SpecifiedOrder() {
        names = new String[0];
        formulas = new FormulaField[0];
        otherType = 0;
        otherName = "Other";
    }

    private FieldRegistry fieldRegistry;

    void setFieldRegistry( FieldRegistry fr ) {
        fieldRegistry = fr;
    }

    /**
     * How many translation items are defined.
     *
     * @return int
     */
    public final int getCount() {
        // The constructor and every mutator always assign a non-null array. This guard only covers
        // an instance whose fields were never set, for example after deserialization.
        if( names == null ) {
            return 0;
        }
        return names.length;
    } // getCount()

    /**
     * Name for item at <code>index</code>.
     *
     * @param index index in specified order table
     * @return String
     */
    public String getName( int index ) {
        checkIndex( index );
        return names[index];
    } // getName()

    /**
     * Formula for item at <code>index</code>.
     *
     * @param index index in specified order table
     * @return String formula
     */
    public String getFormula( int index ) {
        checkIndex( index );
        return formulas[index].getFormula();
    } // getFormula()

    /**
     * Builds " NOT (f0) AND  NOT (f1)" for entries f0 and f1, which matches records that fall into
     * no range. The text is built on every call, so later add, remove or setFormula calls are
     * seen. With no entries, nothing is appended.
     */
    void appendFormulaExclusions( StringBuilder result ) {
        formulaText = null;
        if( formulaText == null ) {
            formulaText = new StringBuilder();
            for( int i = 0; i < names.length; i++ ) {
                formulaText.append( " NOT (" );
                formulaText.append( formulas[i].getFormula() );
                formulaText.append( ")" );
                if( i < names.length - 1 ) {
                    formulaText.append( " AND " );
                }
            }
        }
        result.append( formulaText );
    } // appendFormulaExclusions()

    /**
     * Formula for item at <code>index</code>.
     *
     * @param index index in specified order table
     * @return FormulaField
     */
    public FormulaField getFormulaField( int index ) {
        checkIndex( index );
        // Returns the stored field passed through PropertyConstants.setPropertyDefault, not
        // necessarily the raw array element.
        return PropertyConstants.setPropertyDefault( formulas[index], null, 8 );
    } // getFormulaField()

    // modification

    /**
     * Adds a new value range with <code>name</code> and <code>formula</code>.
     *
     * @param name      name of item
     * @param valueFormula formula of item
     * @return the index
     */
    public int add( String name, FormulaField valueFormula ) {
        if( name == null ) {
            throw new IllegalArgumentException( "Parameter 'name' is null." );
        }
        if( valueFormula == null ) {
            throw new IllegalArgumentException( "Parameter 'formula' is null." );
        }
        // Only formula type 3 is accepted. The String overload of add creates its field with type
        // 3 for this reason.
        if( valueFormula.formulaType != 3 ) {
            throw new IllegalArgumentException( "A property formula field is required here, but " + FormulaField.formulaTypeName( valueFormula.formulaType ) + " found." );
        }

        if( findName( name ) >= 0 ) {
            throw ReportErrorFactory.nameAlreadyExistsError( "SpecifiedOrder", name, null );
        }

        // Both branches yield names.length, so the new entry is always appended at the end.
        return insert( names.length == 0 ? 0 : names.length, name, valueFormula );
    } // add()

    /**
     * Adds a new value range with <code>name</code> and <code>formula</code>.
     *
     * @param name      name of item
     * @param valueFormula formula of item
     * @return the index
     * @throws ReportException
     */
    public int add( String name, String valueFormula ) throws ReportException {
        // The duplicate check must come before addFormulaField, or a clash would still register a
        // new formula field in the registry.
        int index = findName( name );
        if( index >= 0 ) {
            throw ReportErrorFactory.nameAlreadyExistsError( "SpecifiedOrder", name, null );
        }
        // Needs setFieldRegistry to have been called first, otherwise this throws
        // NullPointerException.
        FormulaField field = fieldRegistry.getFields().addFormulaField( name, valueFormula, 3 );
        return add( name, field );
    } // add()

    /**
     * Inserts <code>name</code> and the formula of the FormulaField at <code>index</code>.
     * To append an item, just call this method with the length of the arrays.
     *
     * @param index   index where the item is inserted. Index counts from 0 as usual.
     * @param name    name to insert
     * @param valueFormula formula to insert
     */
    private int insert( int index, String name, FormulaField valueFormula ) {
        // Only rejects negative indexes. The upper bound is checked separately below, and index ==
        // names.length is allowed so that callers can append.
        checkIndex( index );

        if( name == null ) {
            throw ReportErrorFactory.invalidIntArgument( index, "Name is null", null );
        }
        if( index > names.length ) {
            throw ReportErrorFactory.invalidIntArgument( index, "Index", null );
        }

        // Names must stay unique. move() relies on remove() running first so that reinserting the
        // same name passes this check.
        int i = findName( name );
        if( i >= 0 ) {
            throw ReportErrorFactory.nameAlreadyExistsError( "SpecifiedOrder", name, null );
        }

        // Inserting at 1 into [a,b,c] copies a, shifts b and c one place right, and puts the new
        // entry at 1, giving [a,new,b,c].
        String[] newNames = new String[names.length + 1];
        FormulaField[] newForms = new FormulaField[formulas.length + 1];
        System.arraycopy( names, 0, newNames, 0, index );
        System.arraycopy( formulas, 0, newForms, 0, index );
        System.arraycopy( names, index, newNames, index + 1, names.length - index );
        System.arraycopy( formulas, index, newForms, index + 1, formulas.length - index );
        newNames[index] = name;
        newForms[index] = valueFormula;

        names = newNames;
        formulas = newForms;

        return index;
    } // insert()

    /**
     * Returns the index of <code>name</code>.
     *
     * @param name value range name
     * @return index index to value range name.<br>
     *         -1 if name does not exist.
     */
    public int findName( String name ) {
        // Throws NullPointerException when name is null. Comparison is case-sensitive.
        for( int i = 0; i < getCount(); i++ ) {
            if( name.equals( names[i] ) ) {
                return i;
            }
        }
        return -1;
    } // findName()

    /**
     * Returns the index of <code>name</code>, that should BE in the array.<br>
     *
     * @param name value range name
     * @return index index to value range name.<br>
     * @throws ReportException when <code>name</code> does NOT exist.
     */
    private int indexOfExisting( String name ) {
        int i = findName( name );
        if( i < 0 ) {
            throw ReportErrorFactory.nameNotFoundError( name, null );
        }
        return i;
    } // indexOfExisting()

    /**
     * Checks that the <code>index</code> parameter is not negative.
     *
     * @param index index
     */
    private void checkIndex( int index ) {
        if( index < 0 ) {
            throw ReportErrorFactory.negativeParamError( "index", index, null );
        }
    } // checkIndex()

    /**
     * Removes value range at <code>index</code>.
     *
     * @param index value range index to remove
     */
    public void remove( int index ) {
        checkIndex( index );

        // References are reset before the field is dropped from the array. An index at or past the
        // end throws ArrayIndexOutOfBoundsException here, before any array is rebuilt.
        FormulaField valueFormula = getFormulaField( index );
        valueFormula.resetReferences();

        String[] newNames = new String[names.length - 1];
        FormulaField[] newForms = new FormulaField[formulas.length - 1];
        System.arraycopy( names, 0, newNames, 0, index );
        System.arraycopy( formulas, 0, newForms, 0, index );
        System.arraycopy( names, index + 1, newNames, index, names.length - index - 1 );
        System.arraycopy( formulas, index + 1, newForms, index, formulas.length - index - 1 );
        names = newNames;
        formulas = newForms;
    } // remove()

    /**
     * Removes value range with name <code>name</code>.
     *
     * @param name value range name, that is removed
     * @throws ReportException thrown, if <code>name</code> does not exist.
     */
    public void remove( String name ) throws ReportException {
        int index = indexOfExisting( name );

        remove( index );
    } // remove()

    /**
     * Moves the entry at <code>index</code> by <code>offset</code>, which
     * can be positive or negative.
     *
     * @param index  entry, which is moved
     * @param offset displacement
     */
    public void move( int index, int offset ) {
        checkIndex( index );
        if( offset == 0 ) {
            return;
        }
        // The target index + offset must lie in 0..length-1. With 3 entries, index 2 and offset -2
        // is fine, but offset +1 is rejected.
        if( offset + index < 0 ) {
            throw ReportErrorFactory.invalidIntArgument( offset, "Offset", null );
        }
        if( offset + index >= names.length ) {
            throw ReportErrorFactory.invalidIntArgument( offset, "Offset", null );
        }

        // Name and field are captured before remove() so the same objects can be reinserted.
        // Removal shortens the arrays first, so index + offset is the final position.
        String name = getName( index );
        FormulaField valueFormula = getFormulaField( index );
        remove( index );
        insert( index + offset, name, valueFormula );
    } // move()

    /**
     * Moves the entry with name <code>name</code> by <code>offset</code>,
     * which can be positive or negative.
     *
     * @param name   name of entry
     * @param offset displacement
     * @throws ReportException name does not exist
     */
    public void move( String name, int offset ) throws ReportException {
        int index = indexOfExisting( name );
        move( index, offset );
    } // move()

    /**
     * Sets the formula field for value range item at <code>index</code>. To change the
     * formula complete use {@link #remove(int)} and {@link #insert(int, String, FormulaField)}.
     *
     * @param index index in formula list
     * @param formula formula field that should replace the current field.
     */
    public void setFormula( int index, FormulaField formula ) {
        if( formula == null ) {
            throw new IllegalArgumentException( "Parameter 'formula' is null." );
        }
        if( formula.formulaType != 3 ) {
            throw new IllegalArgumentException( "A property formula field is required here, but " + FormulaField.formulaTypeName( formula.formulaType ) + " found." );
        }

        checkIndex( index );
        // Replaces only the array slot. The formula's name is left unchanged, unlike setName.
        if( index >= formulas.length ) {
            throw ReportErrorFactory.invalidIntArgument( index, "Index", null );
        }
        this.formulas[index] = formula;
    } // setFormula()

    /**
     * Sets the new <code>name</code> for value range item at <code>index</code>.
     *
     * @param index index in name list
     * @param name  new name value
     */
    public void setName( int index, String name ) {
        if( name == null ) {
            throw new IllegalArgumentException( "Parmeter 'name' is null." );
        }
        checkIndex( index );
        int i = findName( name );
        // Reusing the same name at the same index is allowed. Only a clash with a different entry
        // is rejected.
        if( i >= 0 && i != index ) {
            throw ReportErrorFactory.nameAlreadyExistsError( "SpecifiedOrder", name, null );
        }

        if( index >= names.length ) {
            throw ReportErrorFactory.invalidIntArgument( index, "Index", null );
        }

        this.names[index] = name;
        // Keeps the formula field's name in step with the entry name.
        this.formulas[index].setName( name );
    } // setName()

    /**
     * Returns the name for all 'other' value ranges
     *
     * @return String name
     */
    public String getOtherName() {
        return otherName;
    } // getOtherName()

    /**
     * Sets the name for all 'other' value ranges
     *
     * @param otherName new otherName value
     */
    public void setOtherName( String otherName ) {
        // Null and empty names are rejected, so otherName never becomes empty through this setter.
        if( otherName == null || otherName.length() == 0 ) {
            throw ReportErrorFactory.argumentEmptyError( "OtherName", null );
        }
        this.otherName = otherName;
    } // setOtherName()

    /**
     * Returns the strategy for 'others' value ranges. Valid values are
     * <code>OTHER_RECORDS_...</code>
     *
     * @return value
     * @see {@link #OTHER_RECORDS_LEAVE_IN_OWN_GROUP}
     * @see {@link #OTHER_RECORDS_DISCARD}
     */
    public int getOtherType() {
        return otherType;
    } // getOtherType()

    /**
     * Sets the strategy for 'others' value ranges.
     *
     * @param otherType new otherType value
     * @see {@link #OTHER_RECORDS_LEAVE_IN_OWN_GROUP}
     * @see {@link #OTHER_RECORDS_DISCARD}
     */
    public void setOtherType( int otherType ) {
        // The value is not range-checked. Any int is stored and also written by writeXml.
        this.otherType = otherType;
    } // setOtherType()

    // runtime

    /**
     * Return a String code to detect SpecifiedOrder changes
     *
     * @return String
     */
    public String paramString() {
        // The output has the form "63:{{\"n\",\"f\"},...}" followed by otherName, or "null" when
        // otherType is not 0. Entry order, names and formulas all affect the result.
        String s = Integer.toString( 63 );
        s += ":";

        int length = names.length;
        s += "{";
        for( int i = 0; i < length; i++ ) {
            s += "{\"" + names[i] + "\",\"" + formulas[i] + "\"}";
            if( i < length - 1 ) {
                s += ",";
            }
        }
        s += "}";

        // The group name only counts when 'others' are grouped, so renaming it under the other
        // strategies leaves the code unchanged.
        s = s + (otherType == OTHER_RECORDS_GROUP_TO_OTHERS ? otherName : null);

        return s;
    } // paramString()

    /**
     * Registers the translational items that are used in this class.
     *
     * @param ldi the LanguageID information
     */
    static void registerNames( StringIntMap ldi ) {
        ldi.put( "others group name", 272 );
        ldi.put( "others", 273 );
    } // registerNames()

    private static enum TagName {
        ValueRange,
        Others,
        OthersGroupName
    }

    public static enum AttributeKey {
        /** The attribute can not be assigned to any of defined enum. */
        DefaultAttribute,
        /** The type of the others definition */
        Others,
        /** The name of the others group/ */
        OthersGroupName,
    }

    /**
     * Accepts both the older form, which uses Attribute elements with "others" and "others group
     * name" names, and the element form that writeXml produces. The count attribute is parsed but
     * not used.
     */
    void readProperties( org.w3c.dom.Element node ) {
        String sCount = node.getAttribute( "count" );
        int nCount = 0;
        if( sCount.length() > 0 ) {
            nCount = Integer.parseInt( sCount );
        }
        NodeList childNodes = node.getChildNodes();
        for( int i = 0; i < childNodes.getLength(); i++ ) {
            if( childNodes.item( i ) instanceof org.w3c.dom.Element ) {
                org.w3c.dom.Element child = (org.w3c.dom.Element)childNodes.item( i );
                if( child.getNodeName().equals( "ValueRange" ) ) {
                    String name = child.getAttribute( "name" );
                    String formula = child.getAttribute( "formula" );
                    // A failing entry, such as a duplicate name or a registry error, is skipped
                    // without stopping the rest of the list.
                    try {
                        add( name, formula );
                    } catch( Exception e ) {
                        // just ignore
                    }
                } else if( child.getNodeName().equals( "Attribute" ) ) {
                    String name = child.getAttribute( "name" );
                    if( name.length() > 0 ) {
                        if( name.equals( "others" ) ) {
                            String val = child.getAttribute( "value" );
                            if( val.length() > 0 ) {
                                // A non-numeric value throws NumberFormatException here, which
                                // ends the whole read.
                                setOtherType( Integer.parseInt( val ) );
                            }
                        } else if( name.equals( "others group name" ) ) {
                            String val = child.getAttribute( "value" );
                            if( val != null && val.length() > 0 ) {
                                try {
                                    setOtherName( val );
                                } catch( Exception e ) {
                                    // An invalid group name falls back to the constructor's
                                    // default.
                                    otherName = "Other";
                                }
                            }
                        }
                    }
                } else if( child.getNodeName().equals( AttributeKey.Others.name() ) ) {
                    String val = child.getAttribute( "value" );
                    if( val.length() > 0 ) {
                        setOtherType( Integer.parseInt( val ) );
                    }
                } else if( child.getNodeName().equals( AttributeKey.OthersGroupName.name() ) ) {
                    String val = child.getAttribute( "value" );
                    if( val.length() > 0 ) {
                        setOtherName( val );
                    }
                }
            }
        }
    } // readProperties()

    void writeXml( StringBuilder sb, int level ) {
        String space = BaseUtils.indent( level );
        // The count attribute is written for readers. readProperties itself derives the entries
        // from the ValueRange children.
        sb.append( space + "<" + XMLTag.ValueRangeList.name() + XmlUtils.attribute( "count", XmlUtils.toIntString( names.length ) ) + ">\n" );

        sb.append( "\n" );

        for( int i = 0; i < names.length; i++ ) {
            sb.append( space + " " + " " + "<" + XMLTag.ValueRange.name() + XmlUtils.attribute( "name", names[i] ) + XmlUtils.attribute( "formula", formulas[i].getFormula() ) + "/" + ">\n" );

            sb.append( "\n" );
        }

        level++;
        space = BaseUtils.indent( level );
        // Others and OthersGroupName are written as child elements one level deeper.
        // readProperties and parseElement match these element names.
        XmlUtils.appendValueElement( sb, level, AttributeKey.Others.name(), XmlUtils.toIntString( otherType ) );
        XmlUtils.appendValueElement( sb, level, AttributeKey.OthersGroupName.name(), otherName );

        level--;
        space = BaseUtils.indent( level );
        sb.append( space + "<" + "/" + XMLTag.ValueRangeList.name() + ">\n" );

        sb.append( "\n" );
    } // writeXml()

    void changeAllAliases( String oldAlias, String newAlias, Datasource connection ) throws ReportException {
        if( formulas != null && formulas.length > 0 ) {
            for( int i = 0; i < formulas.length; i++ ) {
                formulas[i].changeAlias( oldAlias, newAlias, connection );
            } // for
        } // if
    } // changeAllAliases()

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof SpecifiedOrder) ) {
            return false;
        }
        SpecifiedOrder so = (SpecifiedOrder)o;
        if( names.length != so.names.length ) {
            return false;
        }
        for( int i = 0; i < names.length; i++ ) {
            if( !names[i].equals( so.names[i] ) ) {
                return false;
            }
            // Formulas are compared by text, not by field identity.
            if( !formulas[i].getFormula().equals( so.formulas[i].getFormula() ) ) {
                return false;
            }
        }
        if( otherType != so.otherType ) {
            return false;
        }
        if( !otherName.equals( so.otherName ) ) {
            return false;
        }
        return true;
    } // equals()

    @Override
    public boolean isDOMParser() {
        return false;
    }

    @Override
    public NodeParser parseElement( XMLTag parentName, String name, Attributes atts, Map<String, Object> data ) throws FatalParserException {
        try {
            // An unknown tag name makes valueOf throw IllegalArgumentException, which is caught
            // below and logged as an unknown tag.
            final TagName tagName = TagName.valueOf( name );
            switch( tagName ) {
                case ValueRange:
                    String fName = atts.getValue( "name" );
                    String fFormula = atts.getValue( "formula" );
                    if( fName != null && fFormula != null ) {
                        try {
                            add( fName, fFormula );
                        } catch( ReportException e ) {
                            BaseUtils.error( "problem with ValueRange tag: [name='" + fName + "', formula='" + fFormula + "']" );
                            BaseUtils.printStackTrace( e );
                        }

                    } else {
                        BaseUtils.error( "problem with ValueRange tag: [name='" + fName + "', formula='" + fFormula + "']" );
                    }
                    break;
                case Others:
                    // A missing or non-numeric value throws a RuntimeException that is logged as
                    // an unknown tag, and otherType is left unchanged.
                    setOtherType( Integer.valueOf( atts.getValue( "value" ) ).intValue() );
                    break;
                case OthersGroupName:
                    setOtherName( atts.getValue( "value" ) );
                    break;
            }
        } catch( RuntimeException e ) {
            BaseUtils.printStackTrace( e );
            BaseUtils.error( "unknown tag: " + name );
        } catch( Exception ex ) {
            BaseUtils.error( "unknown tag: " + name );
        }
        // Returning null means no nested parser handles the child elements.
        return null;
    }

    @Override
    public void parseEndElement( XMLTag parentName, String name, Map<String, Object> data ) throws FatalParserException {
        // no actions
    }

    @Override
    public void parseText( String data, Map<String, Object> obj ) {
        // no actions
    }

    @Override
    public void parseDOM( Node domNode, Map<String, Object> obj ) throws FatalParserException {
        // no actions
    }

} // class SpecifiedOrder
