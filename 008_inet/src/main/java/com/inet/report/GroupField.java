/*
 * Models a report field that stands for a group: its field, value type and display name are all
 * read from the attached Group, and it registers itself as that group's groupField. The group is
 * passed to the first constructor, or during parsing comes from a Reference element or from a
 * group number that the parser resolves later. The XML writers emit the group-number type and the
 * group's zero-based index. They write the whole group inline when it has neither a header nor a
 * footer area. Reference counts per target live in referenceCounts, and setReferences makes the
 * group the single target.
 */
package com.inet.report;

import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;
import com.inet.report.util.AttributeIds;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This is the interface for printing group fields on reports.
 */
public class GroupField extends Field implements ReferenceHolder {
    /** reference counts of all objects referenced by this field */
    private final HashMap referenceCounts = new HashMap();

    /** the group number read from the report */
    private int fieldGroupSeq2;

    /**
     * The group must be non-null because its field is read directly; setGroup has to run before
     * setField, since setField writes into getGroup() and does nothing while no group is set.
     */
    GroupField( ReportContext2 nm_report, Group inGroup ) {
        if( nm_report == null ) {
            throw new InternalError( "no renderer" );
        }
        type = 12;
        report = nm_report;
        setGroup( inGroup );
        // Hands the group its own field back through the type routing in setField; if that field's
        // value type is 9, 15 or 10 it is also stored as the group's alternateField, otherwise
        // field is simply reassigned to itself.
        setField( inGroup.field );
        valueType = inGroup.field.valueType;
        // Back-link so the group can find this field.
        inGroup.groupField = this;
    }

    /**
     * Leaves the group unset; getValueType and getName dereference getGroup() and fail until
     * parsing supplies a group.
     */
    GroupField( ReportContext2 nm_report ) {
        if( nm_report == null ) {
            throw new InternalError( "no renderer" );
        }
        type = 12;
        report = nm_report;
    }

    /**
     * kann nicht vergeben werden
     * 
     * @param inName the name
     * @throws ReportException
     * @see com.inet.report.Field#setName(java.lang.String)
     */
    @Override
    public void setName( String inName ) throws ReportException {
        // Always throws, so a group field never gets its own name; getName derives it from the
        // group instead.
        throw EngineReportExceptionFactory.createReportException( report.getEngine(),
                "CantSetGroupFieldName" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Group getGroup() {
        return super.getGroup();
    }

    /**
     * Returns the group type.
     * 
     * @return the group type
     */
    public int getGroupType() {
        // Reads the inherited groupNumber, which is separate from fieldGroupSeq2 stored by
        // setGroupNumber.
        return groupNumber;
    }

    /**
     * liefert das summeningroup zurueck
     * 
     * @return das feld
     */
    @Override
    public Field getField() {
        if( getGroup() != null ) {
            return getGroup().field;
        }

        return null;

    }

    /**
     * liefert das summeningroup zurueck setzt das field neu
     * 
     * @param inField insert the field
     */
    @Override
    public void setField( Field inField ) {
        // With no group the call is a no-op; if getValueType throws, iFieldType stays -1 and the
        // field goes to the group's main field slot.
        int iFieldType;
        Group inGroup;

        inGroup = getGroup();

        if( inGroup != null ) {
            iFieldType = -1;
            try {
                iFieldType = inField.getValueType();
            } catch( ReportException e ) {
                BaseUtils.printStackTrace( e );
            }
            if( iFieldType == 9
                    || iFieldType == 15
                    || iFieldType == 10 ) {
                inGroup.alternateField = inField;
            } else {
                inGroup.field = inField;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Field[] getSubFields( int level ) {
        // Gives an array of length level with every entry null.
        return new GroupField[level];
    }

    /**
     * writes all properties to the xml stream
     * 
     * @param out The destination printwriter
     * @param tabs The indent level
     * @throws ReportException
     */
    @Override
    protected void writeChildren( PrintWriter out, int tabs ) throws ReportException {
        // Properties are buffered, but the group's XML goes straight to out, so any inline group
        // output appears before the buffered properties.
        StringBuffer writeXMLAll = new StringBuffer();
        XmlWriter.appendProperty( writeXMLAll, tabs, "group number type",
                XmlWriter.toXmlValue( groupNumber ) );
        if( getGroup() != null ) {
            // Index is indexOf() minus one, so a group with indexOf 1 is written as 0.
            XmlWriter.appendProperty( writeXMLAll, tabs, "group_number",
                    XmlWriter.toXmlValue( getGroup().indexOf() - 1 ) );
            if( getGroup().headerArea == null && getGroup().footerArea == null ) {
                getGroup().writeXml( out, tabs );
            }
        }
        if( writeXMLAll.length() > 0 ) {
            out.print( writeXMLAll );
        }
    }

    /**
     * writes the xml
     * 
     * @param out printwriter
     * @param tabs depth
     * @throws ReportException
     * @see com.inet.report.Field#writeContent(java.io.PrintWriter, int)
     */
    @Override
    protected void writeContent( PrintWriter out, int tabs ) throws ReportException {
        StringBuffer writeXMLAll = new StringBuffer();
        XmlWriter.appendElement( writeXMLAll, tabs, "GroupNumberType", XmlWriter.toXmlValue( groupNumber ) );
        if( getGroup() != null ) {
            // Same zero-based index as in writeChildren.
            XmlWriter.appendElement( writeXMLAll, tabs, "GroupNumber", XmlWriter.toXmlValue( getGroup().indexOf() - 1 ) );
            if( getGroup().headerArea == null && getGroup().footerArea == null ) {
                getGroup().writeNormalizedXml( out, tabs, true );
            } else {
                // A group that has areas is written only as a reference to its field named "id",
                // the form parseAttribute's Reference case reads back.
                XmlWriter.appendFieldReference( writeXMLAll, tabs, getGroup().getField(), "id" );
            }
        }
        if( writeXMLAll.length() > 0 ) {
            out.print( writeXMLAll );
        }
    }

    /**
     * sets the parameter
     * 
     * @param num The number of the summary or needed parameter
     * @param val The value
     * @param p the parsecontext
     */
    @Override
    void applyAttribute( int num, String val, ParseContext p ) {
        switch( num ) {
            case 202:
                // Only stores the number; the parser's groupFields list is where this field is
                // later matched to a group.
                setGroupNumber( Integer.parseInt( val ) );
                // register to resolve the group later
                p.parser.groupFields.add( this );
                break;
            default:
                super.applyAttribute( num, val, p );
        }
    }

    /**
     * Liefert den Wert eines gruppenfelds, welches in der Gruppe enthalten ist
     * zurueck
     * 
     * @return get value type
     */
    @Override
    public int getValueType() throws ReportException {
        return getGroup().field.valueType;
    }

    /**
     * Liefert den Namen zurueck
     * 
     * @return der name
     */
    @Override
    public String getName() {
        // Name source by mode: 0 uses the group-name database field or else the group's field, 1
        // uses the group-name field (its inner field first), 2 returns the formula text; any other
        // mode yields the fixed fallback text.
        switch( getGroup().getCustomizeGroupNameField() ) {
            case 0:
                if( getGroup().getGroupNameDbField() != null ) {
                    return getGroup().getGroupNameDbField().getName();
                }
                return getGroup().getField().getName();
            case 1:
                Field nf = getGroup().getGroupNameField();
                if( nf != null ) {
                    if( nf.getField() != null ) {
                        return nf.getField().getName();
                    }
                    return nf.getName();
                }
                // Also caches the result in the inherited name.
                return name = getField().getName();
            case 2:
                return getGroup().getGroupNameFormula().getFormula();
            default:
                break;
        }
        return "unknown group name";
    }

    /**
     * @see com.inet.report.ReferenceHolder#addReferencedObject(
     *      com.inet.report.ReferenceTarget)
     */
    public final void addReferencedObject( ReferenceTarget refObject ) {
        // Counts repeated references to one target; adding the same target twice gives one map
        // entry with count 2, so getReferencedObjectCount returns 1 and
        // getRealReferencedObjectCount returns 2.
        ReferenceCount refCount = (ReferenceCount)( referenceCounts.get( refObject ) );
        if( refCount == null ) {
            referenceCounts.put( refObject, new ReferenceCount( 1 ) );
        } else {
            refCount.increment();
        }
    }

    /**
     * @return all objects that are referenced by this reference-holder.
     * @see com.inet.report.ReferenceHolder#getReferencedObjects()
     */
    public final Object[] getReferencedObjects() {
        return referenceCounts.keySet().toArray();
    }

    /**
     * @see com.inet.report.ReferenceHolder#getRealReferencedObjectCount()
     */
    public final int getRealReferencedObjectCount() {
        int count = 0;
        Object[] rcKeys = getReferencedObjects();
        for( int i = 0; i < rcKeys.length; i++ ) {
            ReferenceCount refCount = (ReferenceCount)( referenceCounts.get( rcKeys[i] ) );
            count += refCount.getCount();
        }
        return count;
    }

    /**
     * @see com.inet.report.ReferenceHolder#getReferencedObjectCount()
     */
    public final int getReferencedObjectCount() {
        return referenceCounts.size();
    }

    /**
     * @see com.inet.report.ReferenceHolder#removeReferencedObject(
     *      com.inet.report.ReferenceTarget)
     */
    public final void removeReferencedObject( ReferenceTarget refObject ) {
        // Removing an unknown target is ignored; the entry disappears only once its count falls to
        // 0.
        ReferenceCount refCount = (ReferenceCount)referenceCounts.get( refObject );
        if( refCount != null ) {
            if( refCount.decrement() == 0 ) {
                referenceCounts.remove( refObject );
            }
        }
    }

    /**
     * @see com.inet.report.ReferenceHolder#resetReferences()
     */
    public final void resetReferences() {
        Object[] objects = getReferencedObjects();
        for( int i = 0; i < objects.length; i++ ) {
            // The loop ends only when the entry is gone, which in this class happens only through
            // removeReferencedObject, so the target's removeReferenceHolder must reach back into
            // it each pass.
            while( referenceCounts.get( objects[i] ) != null ) {
                ( (ReferenceTarget)objects[i] ).removeReferenceHolder( this );
            }
        }
    }

    /**
     * @see com.inet.report.ReferenceHolder#setReferences()
     */
    public final void setReferences() {
        // only one reference
        if( getGroup() != null ) {
            // The group is the only target this field registers with.
            getGroup().addReferenceHolder( this );
        }
    }

    protected void writeReferenceProperties( PrintWriter out, int tabs ) throws ReportException {
        StringBuffer write = new StringBuffer();

        if( getGroup() != null ) {
            // Nested output omits the group_number element and passes !nested on to the group
            // writer.
            if( !nested ) {
                XmlWriter.appendElement( write, tabs, "group_number", XmlWriter.toXmlValue( getGroup().indexOf() - 1 ) );
            }
            if( getGroup().headerArea == null && getGroup().footerArea == null ) {
                getGroup().writeNormalizedXml( out, tabs, !nested );
            }
        }
        if( write.length() > 0 ) {
            out.print( write );
        }
    }

    @Override
    public NodeParser parseElement( ReportElement element, String namespaceURI, Attributes attributes, Map parseProperties ) throws ElementParseException {
        NodeParser parser = null;
        ReportElement local = ReportElement.fromName( namespaceURI );
        switch( local ) {
            case AreaPair:
                switch( AttributeIds.getId( attributes ) ) {
                    case 30:
                        parser = getGroup();
                    default:
                        break;
                }
                break;
            case PropertyFormula:
                String propertyType = attributes.getValue( "propertyType" );
                try {
                    if( propertyType != null && propertyType.equals( "SortDirectionFormula" ) ) {
                        FormulaField ff = new FormulaField( report );
                        // The formula is created with type 3 and placeholder text, attached to the
                        // group, then its text is cleared so the parsed element body supplies the
                        // real formula.
                        ff.setFormulaType( 3 );
                        ff.setFormulaText( "0" + " // default value" );
                        propertyType = attributes.getValue( "propertyType" );
                        if( propertyType != null ) {
                            int type = PropertyConstants.toToken( propertyType );
                            ff.property = type;
                            getGroup().setPropertyFormula( type, ff, null, false );
                        }
                        ff.setFormulaText( "" );
                        parser = ff;
                    }
                } catch( ReportException re ) {
                    // On failure the exception is printed and parser stays null, so the element's
                    // content is not handled.
                    re.printStackTrace();
                }
                break;
            default:
                parseAttribute( namespaceURI, attributes );
                break;
        }
        return parser;
    }

    /**
     * Constant names must match element names exactly, because parseAttribute maps qName with
     * valueOf.
     */
    enum GroupFieldAttributeTag {
        DefaultAttribute,
        GroupNumber, Reference,
        PropertyFormula, Indentation,
    }

    /**
     * @param qName the qualified name
     * @param attributes the attributes
     **/
    @Override
    void parseAttribute( String qName, Attributes attributes ) {
        String value = attributes.getValue( "value" );
        // Elements without a value attribute are skipped entirely, Reference included.
        if( value == null ) {
            return;
        }
        GroupFieldAttributeTag tag;
        try {
            tag = GroupFieldAttributeTag.valueOf( qName );
        } catch( IllegalArgumentException e ) {
            // Unrecognised names go to the superclass parser.
            tag = GroupFieldAttributeTag.DefaultAttribute;
        }
        switch( tag ) {
            case GroupNumber:
                setGroupNumber( Integer.parseInt( value ) );
                // Keeps sequence equal to the parsed group number.
                sequence = getGroupNumber();
                break;
            case Reference:
                try {
                    if( "id".equals( attributes.getValue( "name" ) ) ) {
                        // Builds the referenced field, lets the engine create a group for it, and
                        // links both ways; the group is assigned to the new field only if it has
                        // none yet.
                        Field groupField = Fields.createField( attributes, report );
                        Group inGroup = report.getEngine().createGroup( groupField );
                        inGroup.groupField = this;
                        if( groupField.getGroup() == null ) {
                            groupField.setGroup( inGroup );
                        }
                        parseReference( attributes );
                        String value0 = attributes.getValue( "printSection" );
                        if( value0 != null ) {
                            // printSection is optional and parsed as an integer.
                            inGroup.setSectionWillBePrinted( Integer.valueOf( value0 ) );
                        }
                        setGroup( inGroup );
                    }
                } catch( ReportException e ) {
                    e.printStackTrace();
                }
                break;
            case Indentation:
                // Needs the group to exist already, for example from an earlier Reference element.
                getGroup().setIndentation( Integer.parseInt( value ) );
                break;
            case DefaultAttribute:
            default:
                try {
                    // Any exception from the superclass is dropped, so a bad attribute is ignored.
                    super.parseAttribute( qName, attributes );
                } catch( Exception e ) {
                    // skip
                }
                break;
        }
    }

    /**
     * Stores only fieldGroupSeq2; getGroupType reads groupNumber instead.
     */
    void setGroupNumber( int lgroup_no ) {
        fieldGroupSeq2 = lgroup_no;
    }

    int getGroupNumber() {
        return fieldGroupSeq2;
    }
}
