package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.list.IntBooleanMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.util.UrlResolver;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * An header of a row or column for a {@link CrossTab}.
 */
public class CrossTabHeader implements NodeParser, Serializable {

    private final CrossTab crossTab;

    private final CrossTabHeaderList headerList;

    /**
     * The group of this header.
     */
    private final Group group;

    private FieldElement fieldElement;

    private Text text;

    private boolean suppressTotal;

    private FormulaField suppressTotalFormula;

    private boolean suppressGroupLabel;

    private FormulaField suppressGroupLabelFormula;

    private int backColor = -1;

    private FormulaField backColorFormula;

    private int x;

    private int y;

    private int width;

    private int height;

    @Deprecated
    private Element element;

    /**
     * Every header gets its own group, and that group gets its own GroupField. The field element,
     * when there is one, displays the group name field, not the raw field. The "total" text is
     * always created, so getText never returns null for a header built here.
     */
    CrossTabHeader( CrossTab ct, CrossTabHeaderList headerList, Field groupField )
    {
        this.crossTab = ct;
        this.headerList = headerList;

        // The group must exist before the field element is created, because the element is bound
        // to the group name field.
        group = new CrossTabGroup( crossTab.context, ct );
        new GroupField( crossTab.context, group ).modified = true;

        if( groupField != null )
        {
            fieldElement = new FieldElement( crossTab.context, crossTab.section );
            fieldElement.modified = true;
            // The element is bound to the group name field before the group receives its field, so
            // the label follows the group as it changes.
            fieldElement.setField( group.getGroupNameField() );
            group.setField( groupField );
            fieldElement.addPropertyChangeListener( crossTab.getPropertyListener() );
        }

        // setText registers the crosstab property listener, so edits to the text element trigger a
        // layout update.
        setText( createTotalText() );

    }

    /**
     * Check if this is a row header.
     *
     * @return true if a row header, false if a column header.
     */
    public boolean isRow()
    {
        return headerList.isRow();
    }

    @Nonnull
    Element getDisplayElement()
    {
        // The field element is shown only when labels are indented or when this is the innermost
        // header, the last one in the list; every other header, including one without a field,
        // shows its text element.
        return fieldElement == null ? text
            : headerList.getIndentLabel() || headerList.get( headerList.size() - 1 ) == this ? fieldElement : text;
    }

    /**
     * @return the x position of the element.
     */
    public int getX()
    {
        return x;
    }

    /**
     * @return the y position of the element.
     */
    public int getY()
    {
        return y;
    }

    /**
     * @return the current width of the element.
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * @return the current height of the element.
     */
    public int getHeight()
    {
        return height;
    }

    /* package */void setX( int x )
    {
        this.x = x;
    }

    /* package */void setY( int y )
    {
        this.y = y;
    }

    /* package */void setWidth( int width )
    {
        this.width = width;
    }

    /* package */void setHeight( int height )
    {
        this.height = height;
    }

    /**
     * @param bounds x, y, w and h.
     */
    /* package */void setBounds( int... bounds )
    {
        x = bounds[0];
        y = bounds[1];
        width = bounds[2];
        height = bounds[3];
    }

    /**
     * Get/create the element for the API compatibility
     *
     * @return the {@link Element}.
     */
    @Deprecated
    /* package */Element getOrCreateElement()
    {
        // The wrapper is created lazily and cached until clearElement is called. Rows and columns
        // use different wrapper types, decided by which list owns this header.
        if( element == null )
        {
            if( isRow() )
            {
                element = new CrossTabRow( this, crossTab.context, crossTab.section );
            }
            else
            {
                element = new CrossTabColumn( this, crossTab.context, crossTab.section, crossTab );
            }
        }
        return element;
    }

    /**
     * Clear the element for the API compatibility
     */
    @Deprecated
    /* package */void clearElement()
    {
        element = null;
    }

    /**
     * Internal use only.
     *
     * @param element The FieldElement.
     */
    /* package */void setFieldElement( @Nonnull FieldElement element )
    {
        this.fieldElement = element;
        Field field = element.getField();
        if( field != null )
        {
            field.modified = true;
        }
        element.addPropertyChangeListener( crossTab.getPropertyListener() );
    }

    /**
     * Internal use only.
     *
     * @param text The Text element this header should have.
     */
    /* package */void setText( Text text )
    {
        this.text = text;
        text.addPropertyChangeListener( crossTab.getPropertyListener() );
    }

    /**
     * Creates the Text element for "total". The text is taken from the message with the "CTTotalText" key.
     *
     * @return the element.
     */
    private Text createTotalText()
    {
        Text text = new Text( crossTab.context, crossTab.section );
        text.modified = true;
        text.addParagraph().addTextPart( Msg.getMsg( crossTab.context.locale, "CTTotalText" ) );
        return text;
    }

    /**
     * Check if the totals of this header will be suppressed.
     *
     * @return the state of the field.
     */
    public boolean getSuppressTotal()
    {
        return suppressTotal;
    }

    /**
     * <p>
     * Get the formula for suppress the subtotals.
     * </p>
     * <p>
     * For the result "true" the subtotal will be suppressed.
     * </p>
     *
     * @return the formula or null if not set
     */
    @Nullable
    public FormulaField getSuppressTotalFormula()
    {
        return suppressTotalFormula;
    }

    /**
     * Suppress subtotals for this header.
     *
     * @param suppressTotal true suppress
     */
    public void setSuppressTotal( boolean suppressTotal )
    {
        this.suppressTotal = suppressTotal;
    }

    /**
     * <p>
     * Set the formula that calculate if the totals should be printer or not.
     * </p>
     * <p>
     * For the result "true" the subtotal will be suppressed.
     * </p>
     *
     * @param suppressTotalFormula formular that return a boolean.
     */
    public void setSuppressTotalFormula( FormulaField suppressTotalFormula )
    {
        // The previous formula is disposed before it is replaced, so a header holds at most one
        // suppress-total formula. 452 is the property type that parseProperty maps back to this
        // setter.
        FormulaField.dispose( this.suppressTotalFormula );
        this.suppressTotalFormula = Element.createPropertyFormula( suppressTotalFormula, 452,
                                                                   "suppressGroupTotal", null );
    }

    /**
     * Suppress the group label of this header.
     *
     * @param suppressGroupLabel if group label should be suppressed.
     */
    public void setSuppressGroupLabel( boolean suppressGroupLabel )
    {
        this.suppressGroupLabel = suppressGroupLabel;
    }

    /**
     * <p>
     * Set the formula for suppress the group label.
     * </p>
     * <p>
     * For the result "true" the group label will be suppressed.
     * </p>
     *
     * @param suppressGroupLabelFormula formula to he called
     */
    public void setSuppressGroupLabelFormula( FormulaField suppressGroupLabelFormula )
    {
        // Same replace-and-dispose rule as the suppress-total formula. The property type here is
        // 451.
        FormulaField.dispose( this.suppressGroupLabelFormula );
        this.suppressGroupLabelFormula = Element.createPropertyFormula( suppressGroupLabelFormula, 451,
                                                                        "suppressGroupLabel", null );
    }

    /**
     * Check if the name/group label of this row is suppressed.
     *
     * @return the state of the field.
     */
    public boolean getSuppressGroupLabel()
    {
        return suppressGroupLabel;
    }

    /**
     * <p>
     * Get the formula for suppress the group label.
     * </p>
     * <p>
     * For the result "true" the group label will be suppressed.
     * </p>
     *
     * @return the formula or null if not set
     */
    @Nullable
    public FormulaField getSuppressGroupLabelFormula()
    {
        return suppressGroupLabelFormula;
    }

    /**
     * Get the group of this header.
     *
     * @return the element or null if field is not set.
     */
    @Nullable
    public Group getGroup()
    {
        // A group without a field counts as not set, so callers get null rather than an empty
        // group.
        return group.getField() == null ? null : group;
    }

    /**
     * Get the field of this header. This is the same as <code>getGroup().getField()</code>. If the field is not set
     * this will return null.
     *
     * @return the field or null if field is not set.
     */
    @Nullable
    public Field getField()
    {
        return group.getField();
    }

    /**
     * Set the field of this header. This is the same as {@link Group#setField(Field)} of {@link #getGroup()}. After set
     * the field the {@link #getGroup()} will return not null.
     *
     * @param field the field.
     */
    public void setField( Field field )
    {
        group.setField( field );
    }

    /**
     * Get the element that show the label of the group.
     *
     * @return the element.
     */
    public Text getText()
    {
        return text;
    }

    /**
     * Get the element that show the label of the group. This can also be null if no field is set.
     *
     * @return the element or null
     */
    @Nullable
    public FieldElement getFieldElement()
    {
        // The field is refreshed before the element is returned, so callers see the current
        // binding.
        if( fieldElement != null )
        {
            fieldElement.refreshField();
        }
        return fieldElement;
    }

    /**
     * Set the background color for this header.
     *
     * @param rgb the color
     */
    public void setBackColor( int rgb )
    {
        this.backColor = rgb;
    }

    /**
     * Get the background color of this header.
     *
     * @return the color
     */
    public int getBackColor()
    {
        return backColor;
    }

    /**
     * Set formular for the background color of this header.
     *
     * @param backColorFormula formular for the background color
     */
    public void setBackColorFormula( FormulaField backColorFormula )
    {
        // The previous formula is disposed first. 1073 is also the property type used for the
        // background-colour default check in writeBorderProperties.
        FormulaField.dispose( this.backColorFormula );
        this.backColorFormula = Element.createPropertyFormula( backColorFormula, 1073,
                                                               "background color", null );
    }

    /**
     * Get formular for the background color of this header.
     *
     * @return the formula or null if not set
     */
    @Nullable
    public FormulaField getBackColorFormula()
    {
        return backColorFormula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDOMParser()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseDOM( Node node, Map<String, Object> map ) throws FatalParserException
    {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag parentTag, String qName, Attributes attributes, Map<String, Object> map )
        throws FatalParserException
    {
        // Property containers are routed to parseProperty. Hyperlink and common properties are
        // ignored on purpose, and returning null for them stops any nested parsing.
        if( parentTag != null )
            switch( parentTag )
            {
                case HyperlinkProperties:
                case CommonProperties:
                    return null; // skip
                case BorderProperties:
                case CrossTabColumnProperties:
                case CrossTabRowProperties:
                    return parseProperty( qName, attributes );
                default:
            }
        XMLTag type = XMLTag.getValueOf( qName );
        switch( type )
        {
            case Element:
                int[] bounds = UrlResolver.readBounds( attributes );
                String eType = attributes.getValue( "type" );
                // An Element tag without a type attribute is skipped entirely.
                if( eType == null )
                {
                    return null;
                }
                Element.ElementType et = Element.ElementType.defaultElementType;
                // An unknown type is logged and falls back to the default element type. That
                // default then reaches the switch below and is ignored.
                try
                {
                    et = Element.ElementType.valueOf( eType );
                }
                catch( IllegalArgumentException e )
                {
                    BaseUtils.printStackTrace( e );
                }
                switch( et )
                {
                    case Text:
                        Text text = new Text( crossTab.context, crossTab.section );
                        applyBounds( text, bounds );
                        setText( text );
                        return text;
                    case FieldElement:
                        try
                        {
                            // The element is bound to a placeholder field that is linked to this
                            // group. parseEndElement rebinds it to the group name field once the
                            // tag closes.
                            fieldElement = new FieldElement( crossTab.context, crossTab.section );
                            // set some placeholder field
                            Field placeholder = new Fields.PlaceholderField();
                            fieldElement.setField( placeholder );
                            placeholder.setGroup( group );
                            applyBounds( fieldElement, bounds );
                            fieldElement.refreshField();
                            fieldElement.addPropertyChangeListener( crossTab.getPropertyListener() );
                            return fieldElement;
                        }
                        catch( Exception e )
                        {
                            BaseUtils.printStackTrace( e );
                        }
                        break;
                    default:
                }
                break;
            default:
        }
        return null;
    }

    /**
     * Negative coordinates or sizes read from XML are clamped to zero. For example, bounds of -5,
     * 10, -1, 20 become 0, 10, 0, 20.
     */
    private void applyBounds( Element e, int[] bounds )
    {
        e.setX( Math.max( bounds[0], 0 ) );
        e.setY( Math.max( bounds[1], 0 ) );
        e.setWidth( Math.max( bounds[2], 0 ) );
        e.setHeight( Math.max( bounds[3], 0 ) );
        e.modified = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement( XMLTag parent, String qName, Map<String, Object> map ) throws FatalParserException
    {
        // At the close of an Element tag, a field element whose field is bound is rebound to the
        // group name field, replacing the placeholder set while parsing.
        if( XMLTag.getValueOf( qName ) == XMLTag.Element && fieldElement != null && fieldElement.boundField != null )
        {
            fieldElement.setField( group.getGroupNameField() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( String ch, Map<String, Object> map )
    {

    }

    /* package */NodeParser parseProperty( String qName, Attributes attributes )
    {
        String value = attributes.getValue( "value" );
        CrossTab.AttributeName name;
        try
        {
            name = CrossTab.AttributeName.valueOf( qName );
        }
        catch( IllegalArgumentException e )
        {
            name = CrossTab.AttributeName.DefaultAttribute;
        }
        // A property formula is returned as the nested parser even when its propertyType is
        // missing or unknown. In that case the formula is parsed but attached to nothing.
        if( name == CrossTab.AttributeName.PropertyFormula )
        {
            FormulaField formula = new FormulaField( crossTab.context );
            formula.setFormulaType( 3 );
            formula.valueType = -1;

            String pType = attributes.getValue( "propertyType" );
            if( pType != null )
                switch( PropertyConstants.toToken( pType ) )
                {
                    case 451:
                        setSuppressGroupLabelFormula( formula );
                        break;
                    case 452:
                        setSuppressTotalFormula( formula );
                        break;
                    case 1073:
                        setBackColorFormula( formula );
                        break;
                    default:
                }

            return formula;
        }
        // Plain properties without a value attribute are ignored. Integer.parseInt throws
        // NumberFormatException on a malformed background colour.
        if( value == null )
        {
            return null;
        }
        switch( name )
        {
            case SuppressGroupLabel:
                suppressGroupLabel = Boolean.parseBoolean( value );
                break;
            case SuppressSubTotal:
                suppressTotal = Boolean.parseBoolean( value );
                break;
            case BackgroundColor:
                backColor = Integer.parseInt( value );
                break;
            default:
        }
        return null;
    }

    /* package */void setReferences()
    {
        if( fieldElement != null )
        {
            fieldElement.setReferences();
        }
        if( text != null )
        {
            text.setReferences();
        }
        group.setReferences();
    }

    /* package */void resetReferences()
    {
        // While references are reset, a group that has no field recovers it from a GroupField
        // element. If that GroupField is empty too, a placeholder field is used and a parser
        // warning is recorded.
        if( fieldElement != null )
        {
            if( group.getField() == null )
            {
                Field field = fieldElement.getField();
                if( field instanceof GroupField )
                {
                    field = field.getField();
                    if( field == null )
                    {
                        field = new Fields.PlaceholderField();
                        ReportException ex =
                            ReportExceptionFactory.createReportException( ErrorCode.Parser_Misc_Warning,
                                                                          "Crosstab column/row field not readed." );
                        crossTab.context.addWarning( ex );
                    }
                    group.setField( field );
                }
            }
            fieldElement.resetReferences();
        }
        if( text != null )
        {
            text.resetReferences();
        }
        group.resetReferences();
    }

    /* package */void collectFormulas( @Nonnull List<FormulaField> formulas )
    {
        if( backColorFormula != null )
        {
            formulas.add( backColorFormula );
        }
        if( suppressTotalFormula != null )
        {
            formulas.add( suppressTotalFormula );
        }
        if( suppressGroupLabelFormula != null )
        {
            formulas.add( suppressGroupLabelFormula );
        }
    }

    /**
     * Write CrossTabRowProperties, CrossTabColumnProperties of this element
     *
     * @param out the PrintWriter to write XML on.
     * @param deep the level deep of the xml.
     */
    /* package */void writeProperties( PrintWriter out, int deep )
    {
        // Child properties are indented one level deeper than the container tag. The booleans are
        // always appended, so the container tag is normally written.
        String offset = BaseUtils.indent( deep++ );
        StringBuilder builder = new StringBuilder();
        XmlUtil.appendProperty( builder, deep, CrossTab.AttributeName.SuppressGroupLabel.name(), XmlUtil.printBoolean( suppressGroupLabel ) );
        if( suppressGroupLabelFormula != null )
        {
            suppressGroupLabelFormula.appendPropertyFormula( builder, deep, "suppressGroupLabel" );
        }
        XmlUtil.appendProperty( builder, deep, CrossTab.AttributeName.SuppressSubTotal.name(), XmlUtil.printBoolean( suppressTotal ) );
        if( suppressTotalFormula != null )
        {
            suppressTotalFormula.appendPropertyFormula( builder, deep, "suppressGroupTotal" );
        }

        if( builder.length() > 0 )
        {
            String type = isRow() ? "CrossTabRowProperties" : "CrossTabColumnProperties";
            out.print( offset + '<' + type + '>' + "\n" );
            out.print( builder );
            out.print( offset + '<' + '/' + type + '>' + "\n" );
        }
    }

    private String getTypeAsString()
    {
        return isRow() ? "CrosstabRow" : "CrosstabColumn";
    }

    /* package */void writeBorderProperties( PrintWriter out, int deep, IntBooleanMap defaultProperties )
    {
        String offset = BaseUtils.indent( deep++ );
        StringBuilder builder = new StringBuilder();
        // The background colour is written only when it differs from the default. The container is
        // omitted when it would be empty.
        if( !defaultProperties.isDefault( 1073, getBackColor() ) )
        {
            XmlUtil.appendProperty( builder, deep, Element.ElementProperty.BackgroundColor.name(), XmlUtil.printInt( getBackColor() ) );
        }
        if( backColorFormula != null )
        {
            backColorFormula.appendPropertyFormula( builder, deep, "background color" );
        }
        if( builder.length() > 0 )
        {
            out.print( offset + '<' + "BorderProperties" + '>' + "\n" );
            out.print( builder.toString() );
            out.print( offset + '<' + '/' + "BorderProperties" + '>' + "\n" );
        }
    }

    /* package */void writeElement( PrintWriter out, int deep )
    {
        String offset = BaseUtils.indent( deep++ );
        out.print( offset + '<' + "Element" + XmlUtil.printAttribute( "type", getTypeAsString() )
            + XmlUtil.printAttribute( "x_position", XmlUtil.printInt( getX() ) ) + XmlUtil.printAttribute( "y_position", XmlUtil.printInt( getY() ) )
            + XmlUtil.printAttribute( "width", XmlUtil.printInt( getWidth() ) ) + XmlUtil.printAttribute( "height", XmlUtil.printInt( getHeight() ) ) + '>'
            + "\n" );

        writeProperties( out, deep );
        writeBorderProperties( out, deep, CrossTab.DEFAULT_PROPERTIES );
        if( text != null )
        {
            text.writeXml( out, deep );
        }
        if( fieldElement != null )
        {
            // The field element is written one level deeper than the text element.
            fieldElement.writeXml( out, deep + 1 );
        }
        out.print( offset + '<' + '/' + "Element" + '>' + "\n" );
    }

}
