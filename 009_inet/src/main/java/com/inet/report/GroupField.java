package com.inet.report;

import com.inet.report.Validity.States;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XmlTag;
import com.inet.report.util.AttributeHelper;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A pseudo field containing group specific informations. Unlike other field
 * types this field can't contain any data but behaves as a field in a details
 * band. It can be used to display the group number or a custom string for
 * example for the group name.
 *
 */
public class GroupField extends Field implements ReferenceHolder, Validatable {


    /**
     * Maps each ReferencedObject to a ReferenceCount, so the same object can be added several
     * times and is only dropped when its count returns to zero.
     */
    private final HashMap referencedObjects = new HashMap();

    private static final long serialVersionUID = -6090858177252624617L;

    /**
     * Filled from attribute 202 in applyAttribute or from a PropertyFormula element in
     * parseAttribute; parseAttribute also copies it into sortIndex.
     */
    private int sortOrder;

    /**
     * The ReportContext is an internal structure containing all the
     * information about a report. It is required to access information about
     * the report or gather information while the report is build.
     *
     * @param context
     *            the ReportContext
     * @param group
     *            the Group the new GroupField should reference
     */
    GroupField( ReportContext context, Group group ) {
        // A null context is rejected before any field is set, so a GroupField never exists without
        // a context.
        if( context != null ) {
            type = 12;
            this.context = context;
            // Linking runs both ways: the field points to the group and the group's groupField
            // points back here. group must not be null here, or the back link throws a
            // NullPointerException.
            setGroup( group );
            group.groupField = this;
        }
        else {
            throw new IllegalStateException( "no renderer" ); //$NON-NLS-1$
        }
    }

    /**
     * The ReportContext is an internal structure containing all the
     * information about a report. It is required to access information about
     * the report or gather information while the report is build.
     *
     * @param context
     *            the ReportContext
     */
    GroupField( ReportContext context ) {
        // This form leaves the group unset; parseAttribute's Reference case sets the group and the
        // back link later.
        if( context != null ) {
            type = 12;
            this.context = context;
        }
        else {
            throw new IllegalStateException( "no renderer" ); //$NON-NLS-1$
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.report.Field#setName(java.lang.String)
     */
    @Override
    public void setName( String name ) throws ReportException {
        // The name of a group field comes from its group (see getName), so setting it directly
        // always throws.
        throw ReportExceptionFactory.createReportException( ErrorCode.CantSetGroupFieldName );
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.report.Field#getGroup()
     */
    @Override
    public Group getGroup() {
        return super.getGroup();
    }

    /**
     * Returns the group type of this field.
     *
     * @return the group type
     */
    public int getGroupType() {
        return groupType;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.report.Field#getField()
     */
    @Override
    public Field getField() {
        // Delegates to the group's field, so a GroupField without a group has no field, and
        // setField without a group does nothing.
        if( getGroup() != null ) {
            return getGroup().getField();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.report.Field#setField(com.inet.report.Field)
     */
    @Override
    public void setField( Field field ) {
        Group g = getGroup();
        if( g != null ) {
            g.setField( field );
        }
    }

    @Override
    Field[] newArray( int size ) {
        return new GroupField[size];
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.Field#writeGroupProperties(java.io.PrintWriter,
     * int)
     */
    @Override
    protected void writeGroupProperties( PrintWriter out, int indentLevel ) {
        StringBuffer line = new StringBuffer();
        // The group number is written zero-based: indexOf() - 1, so a group with index 1 is
        // written as 0.
        ReportWriter.appendProperty( line, indentLevel, "GroupNumberType", ReportWriter.formatInt( groupType ) );
        if( getGroup() != null ) {
            ReportWriter.appendProperty( line, indentLevel, "GroupNumber", ReportWriter.formatInt( getGroup().indexOf() - 1 ) );
            // A group defined or referenced elsewhere is written only as a field reference by id;
            // otherwise its full definition is written inline.
            if( getGroup().externalDefinition != null || getGroup().externalReference != null ) {
                ReportWriter.appendFieldReference( line, indentLevel, getGroup().getField(), "id" );
            }
            else {
                getGroup().writeDefinition( out, indentLevel, true );
            }
        }
        // Properties are collected in a buffer and printed after any definition that
        // writeDefinition has already written straight to out.
        if( line.length() > 0 ) {
            out.print( line );
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.Field#applyAttribute(int, java.lang.String, com.inet.report.RenderState)
     */
    @Override
    void applyAttribute( int type2, String value, RenderState state ) {
        switch( type2 ) {
        case 202:
            // Besides storing the order, the field registers itself with the engine's
            // groupFieldRegistry. A value that is not a number throws NumberFormatException.
            setSortOrder( Integer.parseInt( value ) );
            state.engineState.groupFieldRegistry.register( this );
            break;
        default:
            super.applyAttribute( type2, value, state );
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.Field#getValueType()
     */
    @Override
    public int getValueType() {
        // Assumes a group with a field; either being null throws a NullPointerException.
        return getGroup().getField().valueType;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.inet.report.Field#getName()
     */
    @Override
    public String getName() {
        // 0 uses the group-name database field, or else the group field's own name; 1 uses the
        // group-name field; 2 returns the group-name formula text. Any other value gives a fixed
        // placeholder.
        switch( getGroup().getCustomizeGroupNameField() ) {
        case 0:
            if( getGroup().getGroupNameDbField() != null ) {
                return getGroup().getGroupNameDbField().getName();
            }
            else {
                return getGroup().getField().getName();
            }
        case 1: {
            Field name = getGroup().getGroupNameField();
            if( name != null ) {
                if( name.getField() != null ) {
                    return name.getField().getName();
                }
                else {
                    return name.getName();
                }
            }
            // When no group-name field is set, the name of the grouped field is also cached in
            // this.name.
            return this.name = getField().getName();
        }
        case 2:
            return getGroup().getGroupNameFormula().getFormula();
        }
        return "unknown group name"; //$NON-NLS-1$
    }

    /**
     * Each call adds one to the count for obj, so every add must be paired with one
     * removeReferencedObject.
     */
    public final void addReferencedObject( ReferencedObject obj ) {
        ReferenceCount count = (ReferenceCount)referencedObjects.get( obj );
        if( count == null ) {
            referencedObjects.put( obj, new ReferenceCount( 1 ) );
        }
        else {
            count.increment();
        }
    }

    /**
     *
     * Returns the ReferencedObjects which are referenced from this object.
     *
     * @return A Array of ReferencedObjects which are referenced from the
     *         object.
     * @see com.inet.report.ReferenceHolder#getReferencedObjects()
     */
    public final Object[] getReferencedObjects() {
        return referencedObjects.keySet().toArray();
    }
    /**
     * {@inheritDoc}
     *
     * @see com.inet.report.ReferenceHolder#getRealReferencedObjectCount()
     */
    public final int getRealReferencedObjectCount() {
        int result = 0;
        Object[] allObjects = getReferencedObjects();
        for( int i = 0; i < allObjects.length; i++ ) {
            // Adds up the counts of all referenced objects: two objects referenced 3 and 1 times
            // give 4, while getReferencedObjectCount gives 2.
            result += ( (ReferenceCount)referencedObjects.get( allObjects[i] ) ).getValue();
        }
        return result;
    }
    /**
     * {@inheritDoc}
     *
     * @see com.inet.report.ReferenceHolder#getReferencedObjectCount()
     */
    public final int getReferencedObjectCount() {
        return referencedObjects.size();
    }

    /**
     *
     * It is used if the ReferencedObject isn't important anymore or got
     * deleted. If the reference counter of the ReferencedObject is 0 after
     * deleting the reference, then its s also released so that the memory
     * occupied by the ReferencedObject is freed.
     *
     * @see com.inet.report.ReferenceHolder#removeReferencedObject(com.inet.report.ReferencedObject)
     */
    public final void removeReferencedObject( ReferencedObject ro ) {
        ReferenceCount count = (ReferenceCount)referencedObjects.get( ro );
        if( count != null && count.decrement() == 0 ) {
            referencedObjects.remove( ro );
        }
    }

    /**
     *
     * Its sets all references of the ReferencedObjects that it uses to null.
     *
     * @see com.inet.report.ReferenceHolder#resetReferences()
     */
    public final void resetReferences() {
        Object[] allObjects = getReferencedObjects();
        for( int i = 0; i < allObjects.length; i++ ) {
            // Loops until the entry is gone, assuming each removeReferenceHolder call leads to one
            // removeReferencedObject on this holder; otherwise this never ends.
            while( referencedObjects.get( allObjects[i] ) != null ) {
                ( (ReferencedObject)allObjects[i] ).removeReferenceHolder( this );
            }
        }
    }

    /**
     *
     * Sets the references of the ReferencedObjects that it uses.
     *
     * @see com.inet.report.ReferenceHolder#setReferences()
     */
    public final void setReferences() {
        // The only object this field registers with is its group.
        if( getGroup() != null ) {
            getGroup().addReferenceHolder( this );
        }
    }

    /**
     * Writes the group number and, if the group is not defined elsewhere, the
     * group definition.
     *
     * @param out the target writer
     * @param indentLevel the indent level
     */
    protected void writeGroupNumber( PrintWriter out, int indentLevel ) {
        StringBuffer line = new StringBuffer();
        if( getGroup() != null ) {
            // suppressGroupNumber leaves out the number and is also passed on to the group
            // definition.
            if( !suppressGroupNumber ) {
                ReportWriter.appendProperty( line, indentLevel, "group_number", ReportWriter.formatInt( getGroup().indexOf() - 1 ) );
            }
            if( getGroup().externalDefinition == null && getGroup().externalReference == null ) {
                getGroup().writeDefinition( out, indentLevel, !suppressGroupNumber );
            }
        }
        if( line.length() > 0 ) {
            out.print( line );
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.Field#parseElement(com.inet.report.parser.XmlTag,
     *      java.lang.String, org.xml.sax.Attributes, java.util.Map)
     */
    @Override
    public NodeParser parseElement( XmlTag context, String localName, Attributes attributes, Map<String, Object> data ) throws FatalParserException {
        NodeParser result = null;
        XmlTag type = XmlTag.fromName( localName );
        switch( type ) {
        case Parameter:
            // Type token 30 hands parsing of this element to the group itself.
            if( AttributeHelper.readTypeToken( attributes ) == 30 ) {
                // this field will be build from groups
                result = getGroup();
            }
            break;
        case Field:
                String property = attributes.getValue( "propertyType" );
                try {
                    // A SortDirectionFormula gets a formula of type 3 with placeholder text while
                    // it is registered on the group; then the text is cleared and the parser fills
                    // it from the element content.
                    if( property != null && property.equals( "SortDirectionFormula" ) ) {
                        FormulaField value = new FormulaField( this.context );
                        value.setFormulaType( 3 );
                        value.setFormulaText( "0 // default value" );
                        // Reads the same attribute again, so it is still non-null here.
                        property = attributes.getValue( "propertyType" );
                        if( property != null ) {
                            value.propertyToken = PropertyConstants.toToken( property );
                            getGroup().setPropertyFormula( value.propertyToken, value, null, false );
                        }
                        value.setFormulaText( "" );
                        result = value;
                    }
                }
                catch( IllegalStateException e ) {
                    e.printStackTrace();
                }
            break;
        default:
            parseAttribute( localName, attributes );
            break;
        }
        return result;
    }

    enum GroupFieldAttribute{
        DefaultAttribute, 
        GroupNumber, 
        Reference, 
        PropertyFormula,
        Indentation
    }
    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.Field#parseAttribute(java.lang.String,
     *      org.xml.sax.Attributes)
     */
    @Override
    void parseAttribute( String localName, Attributes attributes ) {
        // Elements without a "value" attribute are ignored, including Reference elements.
        String property = attributes.getValue( "value" );
        if( property == null ) {
            return;
        }
        GroupFieldAttribute localNameA = GroupFieldAttribute.DefaultAttribute;
        try{
            // Element names that are not GroupFieldAttribute constants fall back to
            // DefaultAttribute and go to the superclass.
            localNameA = GroupFieldAttribute.valueOf( localName );
        } catch( IllegalArgumentException e ) {
            // keine enum wert
        }
        switch( localNameA ) {
        case Reference: {
            try {
                if( "id".equals( attributes.getValue( "name" ) ) ) {
                    Field link = Fields.createField( attributes, this.context );
                    // The referenced field is resolved to the group that uses it, and the back
                    // link is set before any attribute that needs the group.
                    Group group = this.context.getEngine().findGroup( link );
                    group.groupField = this;
                    if( link.getGroup() == null ) {
                        link.setGroup( group );
                    }
                    readFieldAttributes( attributes );
                    String fieldName = attributes.getValue("printSection");
                    if( fieldName != null ) {
                        // printSection must be an integer, or Integer.valueOf throws
                        // NumberFormatException, which is not caught here.
                        group.setSectionWillBePrinted( Integer.valueOf(fieldName) );
                    }
                    this.setGroup( group );
                }
            }
            catch( ReportException e ) {
                e.printStackTrace();
            }
            break;
        }
        case PropertyFormula:
            this.setSortOrder( Integer.parseInt( property ) );
            this.sortIndex = getSortOrder();
            break;
        case Indentation:
            // Needs the group to be set already, so Indentation must follow the Reference element.
            this.getGroup().setIndentation( Integer.parseInt( property ) );
            break;
        default:
            try {
                // Exceptions from the superclass are swallowed, so an unreadable attribute is
                // skipped and parsing goes on.
                super.parseAttribute( localName, attributes );
            }
            catch( Exception e ) {
                // nicht kritisch
            }
        }
    }

    void setSortOrder( int order ) {
        this.sortOrder = order;
    }

    int getSortOrder() {
        return this.sortOrder;
    }

    /* (non-Javadoc)
     * @see com.inet.report.Validatable#validate()
     */
    @Override
    public Validity validate() {

        Validity supervalidity = null;
        Group g = getGroup();

        //ein groupfield ohne group kann es nicht geben
        if( g == null ) {
            supervalidity = new Validity( States.ERROR, null );
            return supervalidity;
        }

        if( getField() == null ) {
            supervalidity = new Validity( States.ERROR, null );
        } else {
            supervalidity = ReportSettings.validateField( getField() );
        }
        if( !supervalidity.getState().equals( States.VALID ) ) {
            return supervalidity;
        }

        // Hierarchical groups also need their parent field to be valid.
        if( g.getHierarchicalGrouping() ) {
            supervalidity = ReportSettings.validateField( g.getParentField() );
            if( !supervalidity.getState().equals( States.VALID ) ) {
                return supervalidity;
            }
        }

        return supervalidity;

    }
}
