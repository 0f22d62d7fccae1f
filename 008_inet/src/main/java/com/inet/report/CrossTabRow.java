/*
 * Models one row header of a crosstab whose parent must be a CrossTab. The header is either a
 * FieldElement bound to a new Group through a GroupField, or a Text element. The row also holds
 * label and subtotal suppression flags, each of which may have a formula, plus four insets. It
 * writes itself as an XML "Element" in two forms, one with property names and one with
 * CrossTab.CTAttributeTag names. It reads itself back in a set order: parseElement builds the
 * child header and parses property tags through parseAttributeTag, then parseEndElement copies the
 * field out of the parsed GroupField into the row.
 */
package com.inet.report;

import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;
import com.inet.report.util.AttributeIds;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Its children array is written only by writeXml, yet both writers put its length in the "count"
 * attribute of the opening tag.
 */
public class CrossTabRow extends Element {

    /**
     * Starts as null. createFieldElement and the Reference branch of parseElement both dereference
     * it, so it must be assigned before either runs.
     */
    Engine             engine               = null;
    /**
     * Set only by createFieldElement. Its field is a GroupField, and getGroup reaches the row's
     * Group through that field.
     */
    FieldElement       fieldElement;
    /**
     * Set only by createTextElement. When both headers exist, the writers emit this one before the
     * field element.
     */
    Text               textElement;
    Element[]          children;

    /**
     * Static suppression flags, written under the names "suppressGroupLabel" and
     * "suppressGroupTotal". Each is passed together with its formula of the same name to
     * evaluateBooleanProperty.
     */
    private boolean    suppressSubTotal;
    private boolean    suppressGroupLabel;
    private FormulaField suppressSubTotalFormula;
    private FormulaField suppressGroupLabelFormula;

    /**
     * Inset values are written only when greater than zero, so zero and negative insets are never
     * written out.
     */
    int                leftInset            = 0;
    int                rightInset           = 0;
    int                topInset             = 0;
    int                bottomInset          = 0;

    int spareCount = 0;
    HashMap cache;

    CrossTabRow( ReportContext2 ec, Section s )
    {
        super( 51, ec, s );
    }

    /**
     * Makes the given field this row's field, then builds a FieldElement with unit 1 and the given
     * bounds. It registers the parent CrossTab's rowListener and vetoListener on it, and throws
     * ClassCastException if the parent is not a CrossTab. The field is wrapped in a new Group, and
     * the element gets a GroupField on that group. It uses engine.engineState for that GroupField,
     * while the group's own groupField is built from reportContext.
     */
    FieldElement createFieldElement( int x, int y, int w, int h, Field field )
    {
        setField( field );
        fieldName = field.name;

        FieldElement fe = new FieldElement( this.reportContext, section );
        fe.unit = 1;
        fe.x = x;
        fe.y = y;
        fe.width = w;
        fe.height = h;

        // The new element replaces any earlier fieldElement. The old element's listeners are not
        // removed here.
        this.fieldElement = fe;
        this.fieldElement.parent = this;
        this.fieldElement.addPropertyChangeListener(( (CrossTab)this.parent).rowListener );
        this.fieldElement.addVetoableChangeListener(( (CrossTab)this.parent).vetoListener );

        Group group = new Group( field, this.engine, 2 );
        fe.setField( new GroupField( engine.engineState, group ) );
        // The element's GroupField gets group number 1, and its Group receives a second GroupField
        // that points back to the same group.
        fe.field.groupNumber = 1;
        fe.field.getGroup().groupField = new GroupField( this.reportContext, group );
        return fe;
    }

    /**
     * Same setup as createFieldElement, but with no field and no group. The parent must again be a
     * CrossTab for the listener casts to succeed.
     */
    Text createTextElement( int x, int y, int w, int h )
    {
        Text te = new Text( this.reportContext , this.section );
        te.unit = 1;
        te.x = x;
        te.y = y;
        te.width = w;
        te.height = h;
        this.textElement = te;
        this.textElement.parent = this;

        this.textElement.addPropertyChangeListener(( (CrossTab)this.parent).rowListener );
        this.textElement.addVetoableChangeListener(( (CrossTab)this.parent).vetoListener );

        return te;
    }

    public boolean getSuppressSubTotal()
    {
        return suppressSubTotal;
    }

    /**
     * Returns the {@link FormulaField} that decides if this subtotal should be suppressed.
     * @return a {@link FormulaField} that returns a boolean value
     */
    public FormulaField getSuppressSubTotalFormula()
    {
        return suppressSubTotalFormula;
    }

    public void setSuppressSubTotal( boolean b )
    {
        suppressSubTotal = b;
    }

    /**
     * Defines the {@link FormulaField} that decides if this total should be suppressed.
     * @param suppressSubTotalFormula a {@link FormulaField} with a boolean return value
     */
    public void setSuppressSubTotalFormula( FormulaField suppressSubTotalFormula )
    {
        // The old formula is released before the new one is set up. The code 452 and the name
        // "suppressGroupTotal" are the same ones that setPropertyByCode, addPropertyFormula and
        // writeRowProperties use for the subtotal.
        FormulaField.release( this.suppressSubTotalFormula );
        this.suppressSubTotalFormula = initPropertyFormula( suppressSubTotalFormula, 452, "suppressGroupTotal" );
    }

    public void setSuppressGroupLabel( boolean b )
    {
        suppressGroupLabel = b;
    }

    /**
     * Defines the {@link FormulaField} that decides if this group label should be suppressed.
     * @param suppressGroupLabelFormula a {@link FormulaField} with a boolean return value
     */
    public void setSuppressGroupLabelFormula( FormulaField suppressGroupLabelFormula )
    {
        // Code 451 and the name "suppressGroupLabel" pair this formula with the label flag in the
        // same way.
        FormulaField.release( this.suppressGroupLabelFormula );
        this.suppressGroupLabelFormula = initPropertyFormula( suppressGroupLabelFormula, 451, "suppressGroupLabel" );
    }

    public boolean getSuppressGroupLabel()
    {
        return suppressGroupLabel;
    }

    /**
     * Returns the {@link FormulaField} that decides if this group label should be suppressed.
     * @return a {@link FormulaField} with a boolean return value
     */
    public FormulaField getSuppressGroupLabelFormula()
    {
        return suppressGroupLabelFormula;
    }

    /**
     * Returns null instead of throwing when there is no field element or when it has no field.
     */
    public Group getGroup()
    {
        if( fieldElement == null ) return null;
        if( fieldElement.field == null ) return null;
        return fieldElement.field.getGroup();
    }

    public Text getTextElement()
    {
        return textElement;
    }

    /**
     * Calls updateField on every call, so callers always receive an element that has just been
     * refreshed.
     */
    public FieldElement getFieldElement()
    {
        if( fieldElement != null )
        {
            fieldElement.updateField();
        }
        return fieldElement;
    }

    /**
     * Passes both the formula, which may be null, and the static flag. evaluateBooleanProperty
     * decides which of them gives the result.
     */
    boolean evaluateSuppressGroupLabel( ReportContext2 context )
    {
        return evaluateBooleanProperty( context, suppressGroupLabelFormula, suppressGroupLabel, null );
    }

    boolean evaluateSuppressSubTotal( ReportContext2 context )
    {
        return evaluateBooleanProperty( context, suppressSubTotalFormula, suppressSubTotal, null );
    }

    /**
     * Empty on purpose, so the row's own position cannot be changed through these setters. Child
     * positions are set directly by the create methods.
     */
    @Override
    public void setX( int x )
    {

    }

    @Override
    public void setY( int y )
    {
    }

    /**
     * Order of output: opening tag, row properties, common and border properties, text element,
     * field element one level deeper, additional properties, the row's field, children, closing
     * tag. A FormulaField read through the Reference tag has writeDefinedFormula set to false, so
     * it is skipped here.
     */
    @Override
    void writeXml( PrintWriter writer, int indent ) throws ReportException
    {
        String tab = BaseUtils.getIndent( indent );
        indent++;
        writer.print( tab + "<" + "Element" + XmlWriter.attribute( "type", getTypeAsString() ) + XmlWriter.attribute( "count", children == null ? XmlWriter.toValue( 0 ) : XmlWriter.toValue( children.length ) ) + getXmlAttributes() + ">\n" );

        // Sonstige Row-Eigenschaften
        writeRowProperties( writer, indent );

        // Default-Attribut-Writing.
        this.writeCommonProperties( writer, indent, defaults );
        this.writeBorderProperties( writer, indent, defaults );

        if( textElement != null )
        {
            // inCrossTab is set on the row and the child just before each child writes itself.
            this.inCrossTab = true;
            textElement.inCrossTab = true;
            textElement.writeXml( writer, indent );
        }

        if( fieldElement != null )
        {
            this.inCrossTab = true;
            fieldElement.inCrossTab = true;
            fieldElement.writeXml( writer, indent + 1 );
        }

        if( additionalProperties != null )
        {
            writer.print( tab + XmlWriter.toXml( additionalProperties ) + "\n" );
        }

        // Feld schreiben
        if( field != null && ( !( field instanceof FormulaField ) || ((FormulaField)field).writeDefinedFormula ) )
        {
            StringBuffer buff;
            buff = new StringBuffer();
            XmlWriter.appendField( buff, indent, field, "field" );
            writer.print( buff );
        }

        if( children != null )
        {
            for( int i = 0; i < children.length; i++ )
            {
                children[i].writeXml( writer, indent );
            }
        }
        writer.print( tab + "<" + "/" + "Element" + ">\n" );
    }

    /**
     * Both suppression flags are always appended, followed by their formulas when present. The
     * wrapping CrossTabRowProperties tag is printed only if something was appended to the buffer.
     */
    void writeRowProperties( PrintWriter writer, int indent )
    {
        String tab = BaseUtils.getIndent( indent );
        int xml_indent = indent + 1;
        StringBuffer buff = new StringBuffer();
        XmlWriter.appendProperty( buff, xml_indent, "suppressGroupLabel", XmlWriter.toValue( suppressGroupLabel ) );
        if (suppressGroupLabelFormula != null)
        {
            suppressGroupLabelFormula.writeProperty( buff, xml_indent, "suppressGroupLabel" );
        }
        XmlWriter.appendProperty( buff, xml_indent, "suppressGroupTotal", XmlWriter.toValue( suppressSubTotal ) );
        if (suppressSubTotalFormula != null)
        {
            suppressSubTotalFormula.writeProperty( buff, xml_indent, "suppressGroupTotal" );
        }
        if( leftInset > 0 )
        {
            XmlWriter.appendProperty( buff, xml_indent, "leftInset", XmlWriter.toValue( leftInset ) );
        }
        if( rightInset > 0 )
        {
            XmlWriter.appendProperty( buff, xml_indent, "rightInset", XmlWriter.toValue( rightInset ) );
        }
        if( topInset > 0 )
        {
            XmlWriter.appendProperty( buff, xml_indent, "topInset", XmlWriter.toValue( topInset ) );
        }
        if( bottomInset > 0 )
        {
            XmlWriter.appendProperty( buff, xml_indent, "bottomInset", XmlWriter.toValue( bottomInset ) );
        }
        if( buff.length() > 0 )
        {
            writer.print( tab + "<" + "CrossTabRowProperties" + ">\n" );
            writer.print( buff );
            writer.print( tab + "<" + "/" + "CrossTabRowProperties" + ">\n" );
        }
    }

    /**
     * Codes not listed here are ignored. Boolean.valueOf returns true only for "true" in any
     * letter case, so null or any other text gives false. parseInt throws NumberFormatException
     * for null or non-numeric text, and then leaves the inset unchanged.
     */
    void setPropertyByCode( int propCode, String value )
    {
        switch( propCode )
        {
            case 451:
                    suppressGroupLabel = Boolean.valueOf( value ).booleanValue();
                    break;
            case 452:
                    suppressSubTotal = Boolean.valueOf( value ).booleanValue();
                    break;
            case 470:
                    leftInset = Integer.parseInt( value );
                    break;
            case 471:
                    rightInset = Integer.parseInt( value );
                    break;
            case 472:
                    topInset = Integer.parseInt( value );
                    break;
            case 473:
                    bottomInset = Integer.parseInt( value );
                    break;
        }
    }

    @Override
    void addPropertyFormula( FormulaField formula )
    {
        // Only property types 451 and 452 are kept on the row. Every other type goes to Element.
        switch (formula.propertyType) {
            case 451: suppressGroupLabelFormula = formula; break;
            case 452: suppressSubTotalFormula = formula; break;
            default: super.addPropertyFormula( formula );
        }
    }

    @Override
    public List getPropertyFormulas()
    {
        // Adds the subtotal formula and then the label formula to the end of the list returned by
        // the superclass, skipping whichever is null.
        List <FormulaField>list = super.getPropertyFormulas();
        if( suppressSubTotalFormula != null ) list.add( this.suppressSubTotalFormula );
        if( suppressGroupLabelFormula != null ) list.add( this.suppressGroupLabelFormula );
        return list;
    }

    /**
     * Links in this order: the row itself, the field element, the group behind its field, the
     * row's formula field, and finally the text element.
     */
    @Override
    public void setReferences()
    {
        super.setReferences();
        if( fieldElement != null )
        {
            fieldElement.setReferences();
            if( fieldElement.field.getGroup() != null ) fieldElement.field.getGroup().setReferences();
        }
        if( this.field != null && this.field instanceof FormulaField ) ( (FormulaField)this.field ).setReferences();
        if( textElement != null ) textElement.setReferences();
    }

    @Override
    public void resetReferences()
    {
        super.resetReferences();
        if( fieldElement != null )
        {
            fieldElement.resetReferences();
            // The instanceof GroupField test also excludes a null field before getGroup is called.
            if( fieldElement.field instanceof GroupField && fieldElement.field.getGroup() != null ) fieldElement.field.getGroup().resetReferences();
        }
        if( this.field != null && this.field instanceof FormulaField ) ( (FormulaField)this.field ).resetReferences();
        if( textElement != null ) textElement.resetReferences();
    }

    @Override
    void replaceFieldReference( String ds_old, String ds_new, Datasource ds )
            throws ReportException
    {
        // The group's field references are replaced before those of the superclass, and only when
        // getGroup returns a group.
        Group group = this.getGroup();
        if( group != null ) this.getGroup().replaceFieldReference( ds_old, ds_new, ds );
        super.replaceFieldReference( ds_old, ds_new, ds );
    }

    /**
     * First stage: when a tagId is given, common, border and hyperlink tags go to Element, and row
     * property tags go to parseAttributeTag. Second stage: the tag name decides. An "Element" tag
     * creates the child header, and a "Reference" tag sets the row field. Every other outcome
     * returns null.
     */
    @Override
    public NodeParser parseElement( ReportElement tagId, String name, Attributes attributes, Map attributeMap ) throws ElementParseException
    {
        NodeParser nodeParser = null;

        if( tagId != null )
        {
            switch( tagId )
            {
                case CommonProperties:
                {
                    return super.parseElement( tagId, name, attributes, attributeMap );
                }
                case BorderProperties:
                {
                    return super.parseElement( tagId, name, attributes, attributeMap );
                }
                case HyperlinkProperties:
                {
                    return super.parseElement( tagId, name, attributes, attributeMap );
                }
                case CrossTabRowProperties:
                {
                    return parseAttributeTag( name, attributes );
                }
                default:
                    break;
            }
        }

        ReportElement tag = ReportElement.fromName( name );
        switch( tag )
        {
            case Element:
            {
                // The four values are used as x, y, width and height, in the order the create
                // methods expect.
                int[] ev = AttributeIds.getBounds( attributes );
                String singleElementType = attributes.getValue( "type" );
                if( singleElementType != null )
                {
                    Element.ElementTypes elementTagId = Element.ElementTypes.defaultElementType;
                    try
                    {
                        // A type name that is not known leaves defaultElementType in place. That
                        // type reaches the default branch, and no child is created.
                        elementTagId = Element.ElementTypes.valueOf( singleElementType );
                    } catch( IllegalArgumentException e )
                    {
                        // bleibt defaultElementType
                    }
                    switch( elementTagId )
                    {
                        case FieldElement:
                        {
                            try
                            {
                                // Adds a formula field named "Error: Field" to the engine's fields
                                // and uses it as the row's starting field. parseEndElement later
                                // overwrites the row field with the field found inside the parsed
                                // GroupField. Any exception in this branch makes the method return
                                // null.
                                FormulaField tmpField = reportContext.getEngine().getFields().addFormulaField( "Error: Field", "123", 3 );

                                FieldElement fieldElementClone = createFieldElement( ev[0], ev[1], ev[2], ev[3], tmpField );
                                fieldElementClone.inCrossTab = true;
                                // update with a temporary value type of 255, then restore the original one
                                int type = fieldElementClone.field.valueType;
                                fieldElementClone.field.valueType = 255;
                                fieldElementClone.updateField();
                                fieldElementClone.field.valueType = type;

                                return fieldElementClone;
                            } catch( Exception e )
                            {
                                break;
                            }
                        }
                        case Text:
                        {
                            // The returned element becomes the node parser for the nested content
                            // of this tag.
                            Text textElementClone = createTextElement( ev[0], ev[1], ev[2], ev[3] );
                            textElementClone.inCrossTab = true;
                            return textElementClone;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case Reference:
            {
                Field field = null;
                try
                {
                    // If parsing fails, the stack trace is printed and field stays null, so the
                    // row's field is left unchanged.
                    field = Fields.fromAttributes( attributes, this.engine.engineState );
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }
                if( field != null )
                {
                    // Clearing writeDefinedFormula stops writeXml from writing this formula again
                    // as part of the row.
                    if( field instanceof FormulaField ){ (( FormulaField)field).writeDefinedFormula = false; }
                    setField( field );
                }
                break;
            }
        }

        return nodeParser;
    }


    @Override
    public void parseEndElement( ReportElement tagId, String name, java.util.Map attributeMap ) throws ElementParseException
    {
        // Runs on each closing "Element" tag. It does nothing unless a field element with a field
        // exists.
        if( ReportElement.fromName( name ) == ReportElement.Element )
        {
            if( this.fieldElement != null && this.fieldElement.field != null )
            {
                // Copies the field held by the element's GroupField to the row, replacing the
                // field set in parseElement.
                this.field = this.fieldElement.field.getField();

                Group vfGroup = this.getField().getGroup();
                if( vfGroup != null && vfGroup.sortField != null )
                {
                    // Gruppenverweis von FormulaField auf Sortierfeld umbiegen
                    int type = vfGroup.sortField.valueType;
                    // When the group field is a formula and the sort field has value type 9, 15 or
                    // 10, the group's field is replaced by its sort field.
                    if( vfGroup.field instanceof FormulaField &&
                       ( type == 9 || type == 15 || type == 10 ) )
                    {
                        vfGroup.field = vfGroup.sortField;
                    }
                }
                // The element is marked initialized only after the row field and the group field
                // have been settled.
                this.fieldElement.initialized = true;
            }
        }
    }

    /**
     * Maps the tag name to a CTAttributeTag, and an unknown name becomes DefaultAttribute, which
     * returns null. Every value tag updates one row field and returns null, so it has no nested
     * parser. Only PropertyFormula returns an object.
     */
    NodeParser parseAttributeTag( String name, Attributes attp ) {
        String value = attp.getValue( "value" );
        CrossTab.CTAttributeTag attrId = CrossTab.CTAttributeTag.DefaultAttribute;
        try
        {
            attrId = CrossTab.CTAttributeTag.valueOf( name );
        } catch( IllegalArgumentException e )
        {
            //defaultAttributeType bleibt
        }
        // A value tag with no "value" attribute is skipped and leaves the row unchanged.
        // PropertyFormula is exempt because it does not read "value".
        if( !attrId.equals( CrossTab.CTAttributeTag.PropertyFormula ) && value == null )
        {
            return null;
        }

        switch( attrId )
        {
            case SuppressGroupLabel:
            {
                suppressGroupLabel = Boolean.valueOf( value ).booleanValue();
                break;
            }
            case SuppressSubTotal:
            {
                suppressSubTotal = Boolean.valueOf( value ).booleanValue();
                break;
            }
            case LeftInset:
            {
                // Non-numeric text throws NumberFormatException, which is not caught here.
                leftInset = Integer.parseInt( value );
                break;
            }
            case RightInset:
            {
                rightInset = Integer.parseInt( value );
                break;
            }
            case TopInset:
            {
                topInset = Integer.parseInt( value );
                break;
            }
            case BottomInset:
            {
                bottomInset = Integer.parseInt( value );
                break;
            }
            case PropertyFormula:
            {
                try
                {
                    // The formula text is "0" only while initPropertyFormula runs, and it is empty
                    // when the formula is returned. Any exception along the way gives null.
                    FormulaField formulaField = new FormulaField( this.reportContext );
                    formulaField.setFormulaType( 3 );
                    formulaField.setFormulaString( "0" );
                    initPropertyFormula( formulaField, 3, "" );
                    formulaField.setFormulaString( "" );
                    
                    String formulaSource = attp.getValue( "propertyType" );//$NON-NLS-1$
                    if( formulaSource != null )
                    {
                        // Without a "propertyType" attribute, the formula keeps the property type
                        // that initPropertyFormula gave it.
                        formulaField.propertyType = PropertyConstants.toToken( formulaSource );
                    }
                    return formulaField;
                }
                catch( Exception e )
                {
                    return null;
                }
            }
            default:
                break;
        }
        return null;
    }

    /**
     * Same content and conditions as writeRowProperties, but property names come from
     * CrossTab.CTAttributeTag constants. parseAttributeTag maps those names back with valueOf. The
     * formulas still use the names "suppressGroupLabel" and "suppressGroupTotal".
     */
    void writeRowPropertiesByTag( PrintWriter writer, int indent )
    {
        String tab = BaseUtils.getIndent( indent );
        int xml_indent = indent + 1;
        StringBuffer buff = new StringBuffer();
        XmlWriter.appendPropertyByTag( buff, xml_indent, CrossTab.CTAttributeTag.SuppressGroupLabel.name(), XmlWriter.toValue( suppressGroupLabel ) );
        if (suppressGroupLabelFormula != null)
        {
            suppressGroupLabelFormula.writePropertyByTag( buff, xml_indent, "suppressGroupLabel" );
        }
        XmlWriter.appendPropertyByTag( buff, xml_indent, CrossTab.CTAttributeTag.SuppressSubTotal.name(), XmlWriter.toValue( suppressSubTotal ) );
        if (suppressSubTotalFormula != null)
        {
            suppressSubTotalFormula.writePropertyByTag( buff, xml_indent, "suppressGroupTotal" );
        }
        if( leftInset > 0 )
        {
            XmlWriter.appendPropertyByTag( buff, xml_indent, CrossTab.CTAttributeTag.LeftInset.name(), XmlWriter.toValue( leftInset ) );
        }
        if( rightInset > 0 )
        {
            XmlWriter.appendPropertyByTag( buff, xml_indent, CrossTab.CTAttributeTag.RightInset.name(), XmlWriter.toValue( rightInset ) );
        }
        if( topInset > 0 )
        {
            XmlWriter.appendPropertyByTag( buff, xml_indent, CrossTab.CTAttributeTag.TopInset.name(), XmlWriter.toValue( topInset ) );
        }
        if( bottomInset > 0 )
        {
            XmlWriter.appendPropertyByTag( buff, xml_indent, CrossTab.CTAttributeTag.BottomInset.name(), XmlWriter.toValue( bottomInset ) );
        }
        if( buff.length() > 0 )
        {
            writer.print( tab + "<" + "CrossTabRowProperties" + ">\n" );
            writer.print( buff );
            writer.print( tab + "<" + "/" + "CrossTabRowProperties" + ">\n" );
        }
    }

    /**
     * Same layout as writeXml, except that additional properties come before the child headers.
     * Neither the row's own field nor the children entries are written here, although "count"
     * still reports how many children there are.
     */
    @Override
    void writeXmlByTag( PrintWriter writer, int indent ) throws ReportException
    {
        String tab = BaseUtils.getIndent( indent );
        indent++;
        writer.print( tab + "<" + "Element" + XmlWriter.attribute( "type", getTypeAsString() ) + XmlWriter.attribute( "count", children == null ? XmlWriter.toValue( 0 ) : XmlWriter.toValue( children.length ) ) + getXmlAttributes() + ">\n" );

        writeRowPropertiesByTag( writer, indent );

        this.writeCommonPropertiesByTag( writer, indent, defaults );
        this.writeBorderPropertiesByTag( writer, indent, defaults );
        this.writeAdditionalPropertiesByTag( writer, indent );

        if( textElement != null )
        {
            this.inCrossTab = true;
            textElement.inCrossTab = true;
            textElement.writeXmlByTag( writer, indent );
        }
        if( fieldElement != null )
        {
            this.inCrossTab = true;
            fieldElement.inCrossTab = true;
            fieldElement.writeXmlByTag( writer, indent + 1 );
        }

        writer.print( tab + "<" + "/" + "Element" + ">\n" );
    }
}
