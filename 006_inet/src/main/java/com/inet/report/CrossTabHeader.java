package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.FieldValueMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.util.ReportUtilities;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * A header element of a {@link CrossTab}. There can be multiple headers in a row/column (Total headers or Group
 * headers).
 * <br>
 * A header consists of a {@link Group}, a {@link Text} and maybe a {@link FieldElement}.
 *
 * @see CrossTab
 * @see CrossTabHeaderList
 */
@PublicApi
public class CrossTabHeader implements NodeParser, Serializable {

    /**
     * The {@link CrossTab} owning this header.
     */
    private final CrossTab crossTab;

    /**
     * The list of headers (rows, columns) containing this header.
     */
    private final CrossTabHeaderList headerList;

    /**
     * Group entry of this header containing the field for this header.
     */
    private final Group group;

    /**
     * Optional element to display the header summary/field.
     */
    private FieldElement fieldElement;

    /**
     * Element containing the descriptive text of the header.
     */
    private Text text;

    /**
     * Suppress the summary information if this header contains a total.
     */
    private boolean suppressTotal;

    /**
     * Formula for {@link #suppressTotal}.
     */
    private FormulaField suppressTotalFormula;

    /**
     * Suppress the label information if this header contains a total.
     */
    private boolean suppressGroupLabel;

    /**
     * Formula for {@link #suppressGroupLabel}.
     */
    private FormulaField suppressGroupLabelFormula;

    /**
     * The background color for this header.
     */
    private int backColor = -1;

    /**
     * Formula for {@link #backColor}.
     */
    private FormulaField backColorFormula;

    /**
     * Values for setting bounds.
     */
    private int posX, posY, width, height;

    /**
     * Cached element.
     *
     * @deprecated Should not be used
     */
    @Deprecated
    private Element cachedElement;

    /**
     * Create a new header row/column.
     *
     * @param crossTab The {@link CrossTab} owning this header.
     * @param headers The list of headers (rows, columns) containing this header.
     * @param field field entry of this header containing the field for this header.
     */
    CrossTabHeader( CrossTab crossTab, CrossTabHeaderList headers, Field field ) {
        this.crossTab = crossTab;
        this.headerList = headers;
        // The group is always created, even without a field, so group-based getters never see
        // null; getGroup() instead reports null while the group has no field.
        group = new HeaderGroup( crossTab.report, crossTab );
        GroupField groupField = new GroupField( crossTab.report, group );
        // Marking the group field explicit keeps it part of the header definition rather than a
        // derived value.
        groupField.explicit = true;

        // A null field builds a text-only header, such as the grand total made by addHeaderRaw();
        // such a header has no field element.
        if( field != null ) {
            fieldElement = new FieldElement( crossTab.report, crossTab.settings );
            fieldElement.explicit = true;
            // The element shows the group name field of the header's own group, not the raw field,
            // so it follows the group's naming and sorting.
            fieldElement.setField( group.getGroupNameField() );
            // set field reference for group
            group.setField( field );
            fieldElement.addPropertyChangeListener( crossTab.getChangeListener() );
        }

        // Every header starts with the localized total text; parsing may replace it later with a
        // Text read from XML.
        setText( createTotalText() );
    }

    /**
     * Check if this header belongs to the rows of the {@link CrossTab}.
     *
     * @return true for a row header, false for a column header.
     */
    public boolean isRow() {
        return headerList.isRow();
    }

    /**
     * Get the visible (relevant for table position) element.
     *
     * @return the visible element.
     */
    @Nonnull
    Element getVisibleElement() {
        // Without a field element the text is the visible element. With one, the field element is
        // visible when labels are indented or this is the last header in the list; otherwise the
        // text is. Moving a header can therefore change which of its elements is visible.
        return fieldElement == null ? text : ( headerList.getIndentLabel() || headerList.get( headerList.size() - 1 ) == this ) ? fieldElement : text;
    }

    /**
     * Get the x position of this header.
     *
     * @return the x position.
     */
    public int getX() {
        return posX;
    }

    /**
     * Get the y position of this header.
     *
     * @return the y position.
     */
    public int getY() {
        return posY;
    }

    /**
     * Get the width of this header.
     *
     * @return the width.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get the height of this header.
     *
     * @return the height.
     */
    public int getHeight() {
        return height;
    }

    void setX( int x ) {
        posX = x;
    }

    void setY( int y ) {
        posY = y;
    }

    void setWidth( int width ) {
        this.width = width;
    }

    void setHeight( int height ) {
        this.height = height;
    }

    /**
     * Set x, y, width and height in this order.
     *
     * @param bounds the new bounds.
     */
    void setBounds( int... bounds ) {
        // Needs at least four values in the order x, y, width, height; fewer throw
        // ArrayIndexOutOfBoundsException.
        posX = bounds[0];
        posY = bounds[1];
        width = bounds[2];
        height = bounds[3];
    }

    /**
     * Get the cached element representing this header, creating it if needed.
     *
     * @return the element.
     * @deprecated Should not be used.
     */
    @Deprecated
    Element ensureElement() {
        // The element is created lazily and kept until clearElement(); a header moved between rows
        // and columns keeps the old element type until it is cleared.
        if( cachedElement == null ) {
            if( isRow() ) {
                cachedElement = new CrossTabRowHeader( this, crossTab.report, crossTab.settings );
            } else {
                cachedElement = new ColumnHeaderElement( this, crossTab.report, crossTab.settings, crossTab );
            }
        }
        return cachedElement;
    }

    /**
     * Remove cached element.
     *
     * @deprecated Should not be used.
     */
    @Deprecated
    void clearElement() {
        this.cachedElement = null;
    }

    /**
     * Set the {@link FieldElement} to display the header summary/field.
     *
     * @param newFieldElement The {@link FieldElement}.
     */
    void setFieldElement( @Nonnull FieldElement newFieldElement ) {
        this.fieldElement = newFieldElement;
        Field field = newFieldElement.getField();
        if( field != null ) {
            // The field is marked explicit so it stays part of the header definition; a field
            // element without a field is accepted unchanged.
            field.explicit = true;
        }
        // Listener registration lets changes to the element trigger cross tab layout updates.
        newFieldElement.addPropertyChangeListener( crossTab.getChangeListener() );
    }

    /**
     * Set the {@link Text} as description for this header.
     *
     * @param text The {@link Text}.
     */
    void setText( Text text ) {
        this.text = text;
        // Text must not be null; the listener call dereferences it.
        text.addPropertyChangeListener( crossTab.getChangeListener() );
    }

    /**
     * Create a {@link Text} element containing the localized total text.
     *
     * @return a {@link Text} object.
     */
    private Text createTotalText() {
        Text text = new Text( crossTab.report, crossTab.settings );
        text.explicit = true;
        // The label comes from the report locale, so a report built in another locale carries that
        // locale's total text.
        text.addParagraph().addTextPart( Msg.getMsg( crossTab.report.locale, "CTTotalText" ) );
        return text;
    }

    /**
     * Get the condition for suppressing the summary fields (if this header is a total).
     *
     * @return The condition.
     */
    public boolean getSuppressTotal() {
        return suppressTotal;
    }

    /**
     * Get a formula expression for {@link #getSuppressTotal()}.
     *
     * @return The formula expression for the property or null.
     */
    @Nullable
    public FormulaField getSuppressTotalFormula() {
        // Returns the formula with the current boolean as its default value, so callers see the
        // plain property even when no formula was set.
        return PropertyConstants.setPropertyDefault(suppressTotalFormula, getSuppressTotal());
    }

    /**
     * Set the condition for suppressing the summary fields (if this header is a total).
     *
     * @param suppressEmpty The new condition.
     */
    public void setSuppressTotal( boolean suppressEmpty ) {
        this.suppressTotal = suppressEmpty;
    }

    /**
     * Set a formula expression for {@link #setSuppressTotal(boolean)}.
     *
     * @param newFormula The formula expression for the property or null.
     */
    public void setSuppressTotalFormula( FormulaField newFormula ) {
        FormulaField.release( suppressTotalFormula );
        // The previous formula is released before the new one is created; 452 and
        // "suppressGroupTotal" must match the token and name used by parseProperty and
        // writeProperties.
        suppressTotalFormula = Element.createFormula( newFormula, 452, "suppressGroupTotal", null );
    }

    /**
     * Set the condition for suppressing the label of the summary fields (if this header is a total).
     *
     * @param suppressEmpty The new condition.
     */
    public void setSuppressGroupLabel( boolean suppressEmpty ) {
        this.suppressGroupLabel = suppressEmpty;
    }

    /**
     * Set a formula expression for {@link #setSuppressGroupLabel(boolean)}.
     *
     * @param newFormula The formula expression for the property or null.
     */
    public void setSuppressGroupLabelFormula( FormulaField newFormula ) {
        FormulaField.release( suppressGroupLabelFormula );
        // Token 451 and the name "suppressGroupLabel" must match parseProperty and
        // writeProperties, or the formula is lost on a save and reload cycle.
        suppressGroupLabelFormula = Element.createFormula( newFormula, 451, "suppressGroupLabel", null );
    }

    /**
     * Get the condition for suppressing the label of the summary fields (if this header is a total).
     *
     * @return The condition.
     */
    public boolean getSuppressGroupLabel() {
        return suppressGroupLabel;
    }

    /**
     * Get a formula expression for {@link #getSuppressGroupLabel()}.
     *
     * @return The formula expression for the property or null.
     */
    @Nullable
    public FormulaField getSuppressGroupLabelFormula() {
        return PropertyConstants.setPropertyDefault(suppressGroupLabelFormula, getSuppressGroupLabel());
    }

    /**
     * The {@link Group} used in this header.
     *
     * @return the {@link Group} or null if no group is set.
     */
    @Nullable
    public Group getGroup() {
        // The header counts as having a group only once a field is assigned, although the group
        // object itself always exists.
        return group.getField() == null ? null : group;
    }

    /**
     * Get the {@link Field} used for this header.
     *
     * @return the {@link Field} or null if no field is set.
     */
    @Nullable
    public Field getField() {
        return group.getField();
    }

    /**
     * Set a new {@link Field} for this header.
     *
     * @param field the {@link Field}.
     */
    public void setField( Field field ) {
        group.setField( field );
    }

    /**
     * Get the descriptive text element of the header.
     *
     * @return the text.
     */
    public Text getText() {
        return text;
    }

    /**
     * Get the field/summary element bound to this header (may be null if the header only contains text e.g. Total-text).
     *
     * @return the field element or null.
     */
    @Nullable
    public FieldElement getFieldElement() {
        if( fieldElement != null ) {
            // Resolving before returning keeps the element's field references current for every
            // caller.
            fieldElement.resolve();
        }
        return fieldElement;
    }

    /**
     * Set the background color for the header.
     *
     * @param backColor The new color.
     * @see Element#setBackColor(int)
     */
    public void setBackColor( int backColor ) {
        this.backColor = backColor;
    }

    /**
     * Get the background color for this header.
     *
     * @return The color.
     * @see Element#getBackColor()
     */
    public int getBackColor() {
        return backColor;
    }

    /**
     * Set a formula expression for the background color.
     *
     * @param backColorFormula The formula expression.
     * @see Element#setBackColorFormula(FormulaField)
     */
    public void setBackColorFormula( FormulaField backColorFormula ) {
        FormulaField.release( this.backColorFormula );
        // Token 1073 and "background color" must match parseProperty and writeBorderProperties.
        this.backColorFormula = Element.createFormula( backColorFormula, 1073, "background color", null );
    }

    /**
     * Get the formula expression for the background color.
     *
     * @return The formula expression for the property or null.
     */
    @Nullable
    public FormulaField getBackColorFormula() {
        return PropertyConstants.setPropertyDefault(backColorFormula, getBackColor());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDOMParser() {
        return false;
    }

    /**
     * DOM-parsing not supported. Empty implementation.
     * Use {@link #parseElement(XMLTag, String, Attributes, Map)} instead.
     */
    @Override
    public void parseDOM( Node node, Map<String, Object> parserMap ) throws FatalParserException {
        // DOM parsing is not supported
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag parentTag, String tagName, Attributes attributes, Map<String, Object> parserMap ) throws FatalParserException {
        if(parentTag != null) {
            // Property tags are handled by their parent tag; hyperlink and common properties are
            // ignored here, and other parents fall through to element parsing.
            switch( parentTag ) {
                case HyperlinkProperties:
                    return null;
                case BorderProperties:
                    return parseProperty( tagName, attributes );
                case CrossTabColumnProperties:
                case CrossTabRowProperties:
                    return parseProperty( tagName, attributes );
                case CommonProperties: // not relevant here
                    return null;
                default:
                    // do nothing
            }
        }
        XMLTag tag = XMLTag.getValueOf( tagName );
        switch( tag ) {
        case Element:
            // Bounds are read before the type is known so either element kind can apply them.
            int[] bounds = ReportUtilities.readBounds( attributes );
            String type = attributes.getValue( "type" );
            if( type != null ) {
                // An unknown type falls back to the default type, which matches neither case
                // below, so nothing is created and null is returned.
                Element.ElementType elementType = Element.ElementType.defaultElementType;
                try {
                    elementType = Element.ElementType.valueOf( type );
                } catch( IllegalArgumentException e ) {
                    // use default type if type attribute cannot be mapped to a ElementType enum
                    BaseUtils.printStackTrace( e );
                }
                switch( elementType ) {
                case Text:
                    Text text = new Text( crossTab.report, crossTab.settings );
                    applyBounds( text, bounds );
                    setText( text );
                    return text;
                case FieldElement:
                    try {
                        fieldElement = new FieldElement( crossTab.report, crossTab.settings );
                        // A placeholder field lets the element resolve during parsing;
                        // parseEndElement swaps in the group name field.
                        Field field = new Fields.PlainField();
                        // Dummy field which gets replaced in parseEndElement()
                        fieldElement.setField( field );
                        // Linking the placeholder to this header's group ties it to the right
                        // group until it is replaced.
                        field.setGroup( group );
                        applyBounds( fieldElement, bounds );
                        fieldElement.resolve();
                        fieldElement.addPropertyChangeListener( crossTab.getChangeListener() );
                        return fieldElement;
                    } catch( Exception e ) {
                        // A failed field element creation is only logged; parsing goes on and this
                        // element is skipped.
                        BaseUtils.printStackTrace( e );
                    }
                    break;
                default:
                    break;
                }
            }
            break;
        default:
            break;
        }
        return null;
    }

    private void applyBounds( Element element, int[] bounds ) {
        // Negative coordinates or sizes from the file are clamped to 0, e.g. a width of -5 becomes
        // 0.
        element.setX( Math.max( bounds[0], 0 ) );
        element.setY( Math.max( bounds[1], 0 ) );
        element.setWidth( Math.max( bounds[2], 0 ) );
        element.setHeight( Math.max( bounds[3], 0 ) );
        element.explicit = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement( XMLTag tag, String tagName, Map<String, Object> parserMap ) throws FatalParserException {
        // Swaps the placeholder only when an element end tag closes and a field element with a
        // field exists; text-only headers are left alone.
        if( XMLTag.getValueOf( tagName ) == XMLTag.Element && fieldElement != null && fieldElement.field != null ) {
            // use the group name field of this header
            fieldElement.setField( group.getGroupNameField() );
        }
    }

    /**
     * Not used. Empty implementation.
     */
    @Override
    public void parseText( String text, Map<String, Object> parserMap ) {
        // not used
    }

    /**
     * Create {@link FormulaField} for the formula provided by the attributes. This method sets the formula on members of
     * this instance.
     *
     * @param tagName The name of the property tag (also name for formula).
     * @param attributes The {@link Attributes} from the property tag.
     * @return The new {@link FormulaField} instance or null.
     */
    private NodeParser parseProperty( String tagName, Attributes attributes ) {

        String value = attributes.getValue( "value" );
        CrossTab.PropertyName pn;
        try {
            pn = CrossTab.PropertyName.valueOf( tagName );
        } catch( IllegalArgumentException x ) {
            // Unknown tag names map to DefaultAttribute, which sets nothing and returns null.
            pn = CrossTab.PropertyName.DefaultAttribute;
        }
        switch( pn ) {
            case PropertyFormula:
                FormulaField f = new FormulaField( crossTab.report );
                // Formula type 3 and value type -1 are set before the formula is handed to the
                // setters below.
                f.setFormulaType( 3 );
                f.valueType = -1;
                String propertyType = attributes.getValue( "propertyType" );
                if( propertyType != null ) {
                    // The property type token picks the target formula; unknown tokens leave the
                    // formula unattached, though it is still returned for parsing its content.
                    switch ( PropertyConstants.toToken( propertyType )) {
                        case 451:
                            setSuppressGroupLabelFormula( f );
                            break;
                        case 452:
                            setSuppressTotalFormula( f );
                            break;
                        case 1073:
                            setBackColorFormula( f );
                            break;
                    }
                }
                return f;
            default:
                // Value properties without a value attribute are ignored, so missing attributes
                // keep the defaults.
                if( value == null ) {
                    return null;
                }
                switch( pn ) {
                    case SuppressSubTotal:
                        suppressTotal = Boolean.parseBoolean( value );
                        break;
                    case SuppressGroupLabel:
                        suppressGroupLabel = Boolean.parseBoolean( value );
                        break;
                    case BackgroundColor:
                        // A non-numeric color value throws NumberFormatException to the caller.
                        backColor = Integer.parseInt( value );
                        break;
                    default:
                        break;
                }
        }
        return null;
    }

    /**
     * Insure that each instance used in this instance is replaced with an identical instance stored in the object
     * cache.
     */
    void setReferences() {
        if( fieldElement != null ) {
            fieldElement.setReferences();
        }
        if( text != null ) {
            text.setReferences();
        }
        group.setReferences();
    }

    /**
     * Insure that each instance used in this instance is a new instance not cached in the object cache.
     */
    void resetReferences() {
        if( fieldElement != null ) {
            // A header whose group field was not read is rebuilt from its field element's group
            // field; if that is empty too, a placeholder is used and a parser warning is added to
            // the report.
            if( group.getField() == null ) { // the crosstab field was not read
                Field f = fieldElement.getField();
                if( f instanceof GroupField ) {
                    Field field = f.getField();
                    if( field == null ) {
                        field = new Fields.PlainField();
                        ReportException ex = ReportExceptionFactory.createReportException( ReportErrorCode.Parser_Misc_Warning,
                            "Crosstab column/row field not readed." );
                        crossTab.report.addError( ex );
                    }
                    group.setField( field );
                }
            }
            // This runs after the group repair so the field element resets against the final group
            // field.
            fieldElement.resetReferences();
        }
        if( text != null ) {
            text.resetReferences();
        }
        group.resetReferences();
    }

    /**
     * Collect all global formulas in this instance.
     *
     * @param formulaList The list of formulas to add to.
     */
    void collectFormulas( @Nonnull List<FormulaField> formulaList ) {
        // Formulas are added via their getters, so each entry carries the current plain value as
        // its default.
        formulaList.add( getBackColorFormula() );
        formulaList.add( getSuppressTotalFormula() );
        formulaList.add( getSuppressGroupLabelFormula() );

        if( group != null ) {
            formulaList.add( group.getGroupNameFormula() );
            formulaList.add( group.getGroupDirectionFormula() );
            SpecifiedOrder so = group.getSpecifiedOrder();
            // Each formula of the specified order is collected so its global references are found
            // too.
            if( so != null && so.getCount() > 0 ) {
                for( int i = 0; i < so.getCount(); i++ ) {
                    formulaList.add( so.getFormulaField( i ) );
                }
            }
        }
    }

    /**
     * Write the row/column properties of the {@link CrossTabHeader} instance.
     *
     * @param writer The writer to write the information to.
     * @param level The indention level for this element.
     */
    private void writeProperties( PrintWriter writer, int level ) {
        String indent0 = BaseUtils.getIndent( level );
        level++;

        StringBuilder buffer = new StringBuilder();

        // The label flag is always written, even when false, so the properties block is never
        // empty.
        XmlWriteUtil.appendProperty( buffer, level, CrossTab.PropertyName.SuppressGroupLabel.name(),
            XmlWriteUtil.booleanValue( suppressGroupLabel ) );

        if( suppressGroupLabelFormula != null ) {
            suppressGroupLabelFormula.writeFormula( buffer, level, "suppressGroupLabel" );
        }

        XmlWriteUtil.appendProperty( buffer, level, CrossTab.PropertyName.SuppressSubTotal.name(),
            XmlWriteUtil.booleanValue( suppressTotal ) );

        if( suppressTotalFormula != null ) {
            suppressTotalFormula.writeFormula( buffer, level, "suppressGroupTotal" );
        }

        if( buffer.length() > 0 ) {
            // The wrapper tag depends on the owning list and must match the parent tags accepted
            // in parseElement.
            String property = isRow() ? "CrossTabRowProperties" : "CrossTabColumnProperties";
            writer.print( indent0 + "<" + property + ">\n" );
            writer.print( buffer );
            writer.print( indent0 + "<" + "/" + property + ">\n" );
        }
    }

    /**
     * The type of element for {@link #writeElement(PrintWriter, int)}.
     */
    private String getTypeAsString() {
        return isRow() ? "CrosstabRow" : "CrosstabColumn";
    }

    /**
     * Write the background color property of the element.
     *
     * @param writer The writer to write the information to.
     * @param level The indention level for this element.
     * @param props Fields and their default values to be skipped while writing.
     */
    private void writeBorderProperties( PrintWriter writer, int level, FieldValueMap props ) {
        String indent0 = BaseUtils.getIndent( level );
        level++;

        StringBuilder buffer = new StringBuilder();
        // The background color is written only when it differs from the default in props.
        if( !props.matchesInt( 1073, getBackColor() ) ) {
            XmlWriteUtil.appendProperty( buffer, level, Element.Attribute.BackgroundColor.name(),
                XmlWriteUtil.intValue( getBackColor() ) );
        }
        if( backColorFormula != null ) {
            backColorFormula.writeFormula( buffer, level, "background color" );
        }

        // Nothing is written unless a color or formula was added, so defaults produce no
        // BorderProperties block.
        if( buffer.length() > 0 ) {
            String property = "BorderProperties";
            writer.print( indent0 + "<" + property + ">\n" );
            writer.print( buffer.toString() );
            writer.print( indent0 + "<" + "/" + property + ">\n" );
        }
    }

    /**
     * Write the header as XML.
     *
     * @param writer The writer to write the information to.
     * @param level The level of indention.
     */
    void writeElement( PrintWriter writer, int level ) {
        String indent0 = BaseUtils.getIndent( level );
        level++;

        // The type attribute reflects whether this is a row or column header, taken from the
        // owning list.
        writer.print( indent0 + "<" + "Element" + XmlWriteUtil.attribute( "type", getTypeAsString() )
            + XmlWriteUtil.attribute( "x_position", XmlWriteUtil.intValue( getX() ) )
            + XmlWriteUtil.attribute( "y_position", XmlWriteUtil.intValue( getY() ) )
            + XmlWriteUtil.attribute( "width", XmlWriteUtil.intValue( getWidth() ) )
            + XmlWriteUtil.attribute( "height", XmlWriteUtil.intValue( getHeight() ) ) + ">\n" );

        writeProperties( writer, level );
        writeBorderProperties( writer, level, CrossTab.DEFAULT_PROPERTIES );

        if( text != null ) {
            text.writeElement( writer, level );
        }
        if( fieldElement != null ) {//write the Group/Field of this row/column....
            // The field element is written one level deeper than the text.
            fieldElement.writeElement( writer, level + 1 );
        }

        writer.print( indent0 + "<" + "/" + "Element" + ">\n" );
    }
}
