package com.inet.report;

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
 * Ordered list of named value ranges, each paired with a property formula field, plus the rule for
 * records that match none of them. The names and fields arrays always have the same length, and
 * index i in one belongs to index i in the other.
 */
public class SpecifiedOrder implements Serializable, NodeParser {

    private static final long serialVersionUID = -4772352639299524062L;

    private String[] names = new String[0];

    private FormulaField[] fields = new FormulaField[0];
    private StringBuilder otherFormula;
    /**
     * One of the OTHER_RECORDS_* constants: 0 groups the rest under othersGroupName, 1 discards
     * them, and 2 leaves them in their own groups. The setter stores any int without checking it.
     */
    private int others = 0;
    private String othersGroupName = "Other";

    private Report report;
    
    public static final int OTHER_RECORDS_GROUP_TO_OTHERS = 0;
    public static final int OTHER_RECORDS_DISCARD = 1;
    public static final int OTHER_RECORDS_LEAVE_IN_OWN_GROUP = 2;

    static final int OTHERS_GROUP_NAME    = 272;
    static final int OTHERS               = 273;

    static final String OTHERS_GROUP_NAME_SYMBOL = "others group name";
    static final String OTHERS_SYMBOL            = "others";

    void setReport( Report report ) {
        this.report = report;
    }

    /**
     * Returns the number of Valueranges
     * @return the Number of Valuerages
     */
    public final int getCount() {
        if( names == null ) {
            return 0;
        }
        return names.length;
    }

    /**
     * Returns Name of the Valuerange for RangeNr
     * @param rangeNr the number of the wish rangerenge
     * @return the Name of the Valuerange for RangeNr
     */
    public String getName( int rangeNr ) {
        checkIndex( rangeNr );
        return names[rangeNr];
    }

    /**
     * Returns the Formula of the specified Range.
     * @param rangeNr the Number of the wish rangerenge.
     * @return the Formula of the specified Range.
     */
    public String getFormula( int rangeNr ) {
        checkIndex( rangeNr );
        return fields[rangeNr].getFormula();
    }

    /**
     * Appends the formula string for records, which dont use any valuerange.
     * 
     * @param builder the builder to which the formula which builds the others group is appended.
     */
    void addOtherFormula( StringBuilder builder ) {

        // Built on every call from the ranges present at that moment. For ranges with formulas A
        // and B the text is " NOT (A) AND  NOT (B)". With no ranges it is empty.
        otherFormula = null;
        if( otherFormula == null ) {
            otherFormula = new StringBuilder();
            for( int i = 0; i < names.length; i++ ) {
                otherFormula.append( " NOT (" );
                otherFormula.append( fields[i].getFormula() );
                otherFormula.append( ")" );
                if( i < names.length - 1 ) {
                    otherFormula.append( " AND " );
                }
            }
        }
        builder.append( otherFormula );
    }

    public FormulaField getFormulaField( int rangeNr ) {
        checkIndex( rangeNr );
        return PropertyConstants.setPropertyDefault( fields[rangeNr], null, 8 );
    }

    /**
     * insert a specific Valuerange in to the List
     * @param name the name of the Valuerange wich will be insert.
     * @param field The FormulaField of this Valuerange.
     * @return the index of the new Valuerange.
     */
    public int add( String name, FormulaField field ) {
        if( name == null ) {
            throw new IllegalArgumentException( "Parameter 'name' is null." );
        } else if( field == null ) {
            throw new IllegalArgumentException( "Parameter 'formula' is null." );
        } else if( field.formulaType != 3 ) {
            throw new IllegalArgumentException( "A property formula field is required here, but "
                    + FormulaField.formulaTypeToString( field.formulaType ) + " found." );
        }
        int index = findName( name );
        if( index >= 0 ) {
            throw ExceptionFactory.createNameAlreadyExistsException( "SpecifiedOrder", name, null );
        }

        // Appends at the end, so the new index equals the count before the call.
        return insert( names.length == 0 ? 0 : names.length, name, field );
    }

    /**
     * insert a specific Valuerange in to the List
     * @param name the name of the Valuerange wich will be insert.
     * @param formula The formula of this Valuerange.
     * @return the index of the new Valuerange.
     */
    public int add( String name, String formula ) throws ReportException {
        // The name is checked before the field is created, so a duplicate name registers no
        // formula field with the report.
        if( findName( name ) >= 0 ) {
            throw ExceptionFactory.createNameAlreadyExistsException( "SpecifiedOrder", name, null );
        }
        // The report must have been set through setReport before this call. The field is
        // registered under the range name as a property formula (type 3).
        FormulaField field = report.getFields().addFormulaField( name, formula, 3 );
        return add( name, field );
    }

    /**
     * insert a Valuerange in to the List.
     * @param rangeNr the number for thes Range.
     * @param name the name of the Valuerange
     * @param field the FormulaField of the Valuerange wich will be insert.
     * @return the number for this Valuerange
     */
    private int insert( int rangeNr, String name, FormulaField field ) {
        // checkIndex rejects only negative values. An index equal to the current count is allowed
        // and appends.
        checkIndex( rangeNr );
        if( name == null ) {
            throw ExceptionFactory.createInvalidArgumentException( rangeNr, "Name is null", null );
        }

        if( rangeNr > names.length ) {
            throw ExceptionFactory.createInvalidArgumentException( rangeNr, "Index", null );
        }

        int index = findName( name );
        if( index >= 0 ) {
            throw ExceptionFactory.createNameAlreadyExistsException( "SpecifiedOrder", name, null );
        }
        // Both arrays grow by one, and the entries from rangeNr onward shift right by one.
        // Inserting "x" at 1 into [a,b,c] gives [a,x,b,c].
        String[] names2 = new String[names.length + 1];
        FormulaField[] fields2 = new FormulaField[fields.length + 1];
        // copy all into temp arrays (append one null entry)
        System.arraycopy( names, 0, names2, 0, rangeNr );
        System.arraycopy( fields, 0, fields2, 0, rangeNr );
        System.arraycopy( names, rangeNr, names2, rangeNr + 1, names.length - rangeNr );
        System.arraycopy( fields, rangeNr, fields2, rangeNr + 1, fields.length - rangeNr );

        // insert the new entry
        names2[rangeNr] = name;
        fields2[rangeNr] = field;
        // replace the arrays
        this.names = names2;
        this.fields = fields2;
        return rangeNr;
    }

    /**
     * finde the entence number for a named Valuerage,
     * @param name
     * @return the Entenrance number of the Name.
     */
    public int findName( String name ) {
        for( int i = 0; i < getCount(); i++ ) {
            // A null name fails here with a NullPointerException, not with a not-found result.
            if( name.equals( names[i] ) ) {
                return i;
            }
        }
        return -1;
    }

    private int findNameAndThrow( String name ) {
        int index = findName( name );
        if( index < 0 ) {
            throw ExceptionFactory.createNameNotFound( name, null );
        }
        return index;
    }

    private void checkIndex( int rangeNr ) {
        // Only the lower bound is checked here. Callers compare against the length themselves
        // where they need an upper bound.
        if( rangeNr < 0 ) {
            throw ExceptionFactory.createNegativeParameterException( "index", rangeNr, null );
        }

    }

    /**
     *  delete an range from the List and layout order.
     * @param rangeNr the aktual number of ths Range that will be deletet.
     */
    public void remove( int rangeNr ) {
        // The field references are reset while rangeNr still addresses the old arrays, which the
        // shrinking below replaces.
        checkIndex( rangeNr );
        // then remove the formula field
        getFormulaField( rangeNr ).resetReferences();
        // must be the last operation, to avoid ArrayOutOfIndex-Exceptions
        String[] names2 = new String[names.length - 1];
        FormulaField[] fields2 = new FormulaField[fields.length - 1];
        // copy all but the removed entry into temp arrays
        System.arraycopy( names, 0, names2, 0, rangeNr );
        System.arraycopy( fields, 0, fields2, 0, rangeNr );
        System.arraycopy( names, rangeNr + 1, names2, rangeNr, names.length - rangeNr - 1 );
        System.arraycopy( fields, rangeNr + 1, fields2, rangeNr, fields.length - rangeNr - 1 );

        // replace the arrays
        names = names2;
        fields = fields2;
    }

    public void remove( String name ) throws ReportException {
        remove( findNameAndThrow( name ) );
    }

    /**
     * change the position of AND Valuerange in the List.
     * @param index the number of position for the aktual Valuerange.
     * @param offset number one for every staps, you want to change the position of the Valuerages.
     */
    public void move( int index, int offset ) {
        checkIndex( index );
        if( offset == 0 ) {
            return;
        }

        // The target position index+offset must lie in 0..count-1. For example, index 2 with
        // offset -1 targets 1.
        if( offset + index < 0 ) {
            throw ExceptionFactory.createInvalidArgumentException( offset, "Offset", null );
        }

        if( offset + index >= names.length ) {
            throw ExceptionFactory.createInvalidArgumentException( offset, "Offset", null );
        }

        // Name and field are read before remove, because removal shifts the later entries. Insert
        // then works on the shortened list. move(0,2) on [a,b,c] removes a to give [b,c], then
        // inserts at 2 to give [b,c,a].
        String name = getName( index );
        FormulaField field = getFormulaField( index );

        remove( index );
        // Moving removes and re-inserts the same field object, so remove also calls
        // resetReferences on it.
        insert( index + offset, name, field );
    }

    /**
     * Change the position of the given Valuerage name in the List.
     * @param name the name of the Valuerage that shall be moved.
     * @param offset the number of going staps for the position in the List.
     */
    public void move( String name, int offset ) throws ReportException {
        move( findNameAndThrow( name ), offset );
    }

    /**
     * change the Formula of this Valuerage.
     * @param index the position of this Valuerage.
     * @param field the new Formula for this Valuerage.
     */
    public void setFormula( int index, FormulaField field ) {
        if( field == null ) {
            throw new IllegalArgumentException( "Parameter 'formula' is null." );
        } else if( field.formulaType != 3 ) {
            throw new IllegalArgumentException( "A property formula field is required here, but "
                    + FormulaField.formulaTypeToString( field.formulaType ) + " found." );
        }
        checkIndex( index );

        // Only existing slots can be replaced. This setter never appends.
        if( index >= fields.length ) {
            throw ExceptionFactory.createInvalidArgumentException( index, "Index", null );
        }
        fields[index] = field;
    }

    /**
     * Change the Name for this range.
     * @param rangeNr the position number for this Valuerage.
     * @param name the new Name for this Valuerage.
     */
    public void setName( int rangeNr, String name ) {
        if( name == null ) {
            throw new IllegalArgumentException( "Parmeter 'name' is null." );
        }
        checkIndex( rangeNr );
        int index = findName( name );
        // Renaming a range to the name it already has is allowed. Only a clash with another range
        // is rejected.
        if( index >= 0 && index != rangeNr ) {
            throw ExceptionFactory.createNameAlreadyExistsException( "SpecifiedOrder", name, null );
        }
        if( rangeNr >= names.length ) {
            throw ExceptionFactory.createInvalidArgumentException( rangeNr, "Index", null );
        }
        names[rangeNr] = name;
        // The formula field's name is kept in step with the range name.
        fields[rangeNr].setName( name );
    }

    public String getOtherName() {
        return othersGroupName;
    }

    public void setOtherName( String name ) {
        // An empty or null name is rejected, so othersGroupName never becomes empty through this
        // setter.
        if( name == null || name.length() == 0 ) {
            throw ExceptionFactory.createArgumentIsEmptyException( "OtherName", null );
        }
        othersGroupName = name;
    }

    public int getOtherType() {
        return others;
    }

    public void setOtherType( int b ) {
        others = b;
    }

    public String paramString() {

        // The result looks like 63:{{"a","<field>"},{"b","<field>"}}Other when others is 0. For
        // any other others value, the text "null" is appended instead of the group name.
        String s = Integer.toString( 63 ) + ':';

        int len = names.length;

        s = s + "{";

        for( int i = 0; i < len; i++ ) {
            s = s + "{\"" + names[i] + "\",\"" + fields[i] + "\"}";
            if( i < len - 1 ) {
                s = s + ',';
            }
        }
        s = s + "}";
        return s + (others == 0? othersGroupName : null);
    }

    static void symbols( StringIntMap g ) {
        g.put( OTHERS_GROUP_NAME_SYMBOL, OTHERS_GROUP_NAME );
        g.put( OTHERS_SYMBOL, OTHERS );
    }

    void readProperties( org.w3c.dom.Element e ) {

        // The count value is parsed only as a format check. A non-numeric value throws
        // NumberFormatException. The ranges themselves are counted from the child elements.
        String s = e.getAttribute( "count" );
        if( s.length() > 0 ) {
            Integer.parseInt( s );
        }

        NodeList nodes = e.getChildNodes();
        org.w3c.dom.Element e2;
        String aName;
        String aFormula;
        SpecifiedOrder spFOrder = this;
        for( int ii = 0; ii < nodes.getLength(); ii++ ) {
            if( nodes.item( ii ) instanceof org.w3c.dom.Element ) {
                e2 = (org.w3c.dom.Element)nodes.item( ii );
                if( e2.getNodeName().equals( "ValueRange" ) ) {
                    aName = e2.getAttribute( "name" );
                    aFormula = e2.getAttribute( "formula" );

                    // A range that cannot be added, for example because of a duplicate name or a
                    // missing report, is skipped without a message.
                    try {
                        spFOrder.add( aName, aFormula );
                    } catch( Exception e1 ) { // NOPMD
                    }
                } else if( e2.getNodeName().equals( "Attribute" ) ) {
                    s = e2.getAttribute( "name" );
                    if( s.length() > 0 ) {
                        if( s.equals( OTHERS_SYMBOL ) ) {
                            s = e2.getAttribute( "value" );
                            if( s.length() > 0 ) {
                                this.setOtherType( Integer.parseInt( s ) );
                            }
                        } else if( s.equals( OTHERS_GROUP_NAME_SYMBOL ) ) {
                            s = e2.getAttribute( "value" );
                            // A blank value keeps the current name. The catch restores the default
                            // "Other" if setting fails.
                            if( s != null && s.length() > 0 ) {
                                try {
                                    this.setOtherName( s );
                                } catch( Exception ex ) {
                                    this.othersGroupName = "Other";
                                }

                            }
                        }
                    }
                } else {
                    // attributes written as own tags
                    if( e2.getNodeName().equals( AttributeTag.Others.name() ) ) {
                        // Older files store attributes as "Attribute" elements, and newer files
                        // store them as tags named after AttributeTag. Both forms are read here.
                        s = e2.getAttribute( "value" );
                        if( s.length() > 0 ) {
                            this.setOtherType( Integer.parseInt( s ) );
                        }
                    } else if( e2.getNodeName().equals( AttributeTag.OthersGroupName.name() ) ) {
                        s = e2.getAttribute( "value" );
                        if( s.length() > 0 ) {
                            // Unlike the Attribute form above, a failure here is not caught and
                            // propagates to the caller.
                            this.setOtherName( s );
                        }
                    }
                }
            }
        }
    }

    public static enum AttributeTag {
        DefaultAttribute,
        /**
         * The Others Attribute stands for all other records that are not in the named attributes
         */
        Others,
        /**
         * The OthersGroupName Attribute is the name of the corresponding other group in the layout.
         */
        OthersGroupName;
    }

    /**
     * saves the SpecifiedOrder Properties in XML format to a StringBuilder
     * @param sb the StringBuilder to write to
     * @param XMLRoll the actual roll for the XMLFormat
     */
    void saveXML2( StringBuilder sb, int XMLRoll ) {
        // ValueRangeList
        String indent = BaseUtils.getIndent( XMLRoll );
        // Writes the opening tag with the range count, then one self-closing ValueRange tag per
        // range, then the two attribute tags one indent level deeper. readProperties and
        // parseElement read this layout back.
        sb.append( indent + "<" + XMLTag.ValueRangeList.name() + CoderXML.printParameter( "count",
                CoderXML.printInteger( names.length ) ) + ">" + "\n" );
        sb.append( "\n" );
        // all ValueRanges
        for( int i = 0; i < names.length; i++ ) {
            sb.append( indent + " " + " " + "<" + XMLTag.ValueRange.name()
                    + CoderXML.printParameter( "name", names[i] )
                    + CoderXML.printParameter( "formula", fields[i].getFormula() ) + "/" + ">" + "\n" );
            sb.append( "\n" );
        }
        // default Attribute
        XMLRoll++;
        indent = BaseUtils.getIndent( XMLRoll );
        // XMLRoll is raised only for these two attribute tags and lowered again before the closing
        // tag.
        CoderXML.printAttributeXML2( sb, XMLRoll, AttributeTag.Others.name(), CoderXML.printInteger( others ) );
        // other group Name
        CoderXML.printAttributeXML2( sb, XMLRoll, AttributeTag.OthersGroupName.name(), othersGroupName );
        XMLRoll--;

        // close Value Range List
        indent = BaseUtils.getIndent( XMLRoll );
        sb.append( indent + "<" + "/" + XMLTag.ValueRangeList.name() + ">" + "\n" );
        sb.append( "\n" );
    }
    
    /**
     * replaces all alias names in the fields. This is because an alias just was changed in the database and
     * accordingly the dbFields has a new alias. The fields has now be adjusted.
     * 
     * @param oldAlias the old alias name that has to be changed
     * @param newAlias the new alias name
     * @param datasources the datasources that is the new context
     * @throws ReportException if the new set formula has errors
     */
    void changeAllAliases( String oldAlias, String newAlias, Datasource datasources ) throws ReportException {
        // now change all aliases within the fields if necessary
        if( fields != null && fields.length > 0 ) {
            // Each field rewrites its own formula. A ReportException from one field stops the loop
            // and leaves the later fields unchanged.
            for( int i = 0; i < fields.length; i++ ) {
                fields[i].changeAliasName( oldAlias, newAlias, datasources );
            }
        }
    }

    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof SpecifiedOrder) ) {
            return false;
        }
        SpecifiedOrder other = (SpecifiedOrder)obj;
        // Fields are compared by formula text, not by identity. Two orders built in different
        // reports can therefore be equal.
        if( this.names.length != other.names.length ) {
            return false;
        }
        for( int i = 0; i < this.names.length; i++ ) {
            if( !this.names[i].equals( other.names[i] ) ) {
                return false;
            }
            if( !this.fields[i].getFormula().equals( other.fields[i].getFormula() ) ) {
                return false;
            }
        }
        if( this.others != other.others ) {
            return false;
        }
        if( !this.othersGroupName.equals( other.othersGroupName ) ) {
            return false;
        }
        return true;
    }

    /**
     * An enum of the xml node names of a specified order.
     */
    private enum SpecifiedOrderAttributes {
        /**
         * range tag
         */
        ValueRange, /**
         * others tag
         */
        Others, /**
         * others group name tag
         */
        OthersGroupName
    }

    /**
     * parse specified order
     * 
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag xmlTag, String tagname, Attributes attributes, Map<String, Object> parsedObjects )
            throws FatalParserException {
        try {
            // An unknown tag name makes valueOf throw IllegalArgumentException, which the
            // RuntimeException handler below logs as an unknown tag.
            SpecifiedOrderAttributes symbolTag = SpecifiedOrderAttributes.valueOf( tagname );
            switch( symbolTag ) {
                case ValueRange:
                    String name = attributes.getValue( "name" );
                    String formula = attributes.getValue( "formula" );
                    if( name == null || formula == null ) {
                        BaseUtils.error( "problem with ValueRange tag: [name='" + name + "', formula='" + formula + "']" );
                    } else {
                        try {
                            // Only ReportException is handled here. A runtime failure from add
                            // reaches the outer handler and is logged as an unknown tag.
                            add( name, formula );
                        } catch( ReportException e ) {
                            BaseUtils.error( "problem with ValueRange tag: [name='" + name + "', formula='" + formula
                                    + "']" );
                            BaseUtils.printStackTrace( e );
                        }
                    }
                    break;
                case OthersGroupName:
                    // A missing value attribute makes setOtherName throw, and the outer handler
                    // catches that.
                    setOtherName( attributes.getValue( "value" ) );
                    break;
                case Others:
                    // A missing or non-numeric value throws NumberFormatException, which the outer
                    // handler catches. The others type then stays unchanged.
                    setOtherType( Integer.valueOf( attributes.getValue( "value" ) ) );
                    break;
            }
        } catch( RuntimeException t ) {
            BaseUtils.printStackTrace( t );
            BaseUtils.error( "unknown tag: " + tagname );
        } catch( Exception e ) {
            BaseUtils.error( "unknown tag: " + tagname );
        }
        // Returns null because child elements need no nested parser. All data comes from the tag
        // attributes.
        return null;
    }

    /**
     * ignore, nothing to do
     * 
     * {@inheritDoc}
     */
    @Override
    public void parseText( String text, Map<String, Object> parsedObjects ) {}

    /**
     * ignore, finished
     * 
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement( XMLTag xmlTag, String tagname, Map<String, Object> parsedObjects ) throws FatalParserException {}

    /**
     * we aren't a DOM parser
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean isDOMParser() {
        return false;
    }

    /**
     * void method, this is no DOM parser
     * 
     * {@inheritDoc}
     */
    @Override
    public void parseDOM( Node node, Map<String, Object> parsedObjects ) throws FatalParserException {}

}
