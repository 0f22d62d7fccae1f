/*
 * Represents a report element that shows one field's value and carries its own paragraph,
 * text-direction, text-interpretation and base-URL settings. Most of these settings have a plain
 * value plus an optional FormulaField, and each getter for a formula passes both to
 * PropertyConstants.setPropertyDefault. Loading arrives in three ways: parsed tag values go to
 * applyParsedValue, property formulas go to applyFormula, and XML elements go to parseElement,
 * where a numeric code routes each one to its setter. writeXml writes the element back, either as
 * a reference to its field or with the nested field written inline. The absolute and relative line
 * spacing settings exclude each other, and every setter keeps exactly one of them active.
 */
package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.layout.LayoutProcessor;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * An Element that shows the value of a field.
 */
@PublicApi
public class FieldElement extends AbstractValueElement
        implements BorderProperties, HyperlinkProperties, ParagraphProperties,
        ReferenceHolder, TextInterpretationProperties, TextProperties
{
    /**
     * Starts at 0 and is only changed through setGlyphOrientation, which has TextPropertyUtils
     * check the value first.
     */
    private int glyphOrientation = 0;
    private int textRotation;
    /**
     * A null formula means no formula is set, and the plain value applies on its own.
     */
    private FormulaField glyphOrientationFormula = null;
    private FormulaField textRotationFormula = null;

    // --- paragraph properties ---
    private FormulaField leftIndentFormula = null;
    private FormulaField rightIndentFormula = null;
    private FormulaField firstLineIndentFormula = null;
    private FormulaField lineSpacingAbsoluteFormula = null;
    private FormulaField lineSpacingRelativeFormula = null;
    private FormulaField baseUrlFormula = null;
    private String baseUrl = null;
    private int leftIndent;
    private int firstLineIndent;
    private int rightIndent;
    /**
     * Integer.MIN_VALUE marks absolute spacing as unset, so the relative value of 1.0 applies.
     * Once absolute spacing is set, lineSpacingRelative holds -Double.MAX_VALUE instead.
     */
    private int lineSpacingAbsolute = Integer.MIN_VALUE;
    private double lineSpacingRelative = 1.0;

    /**
     * Transient, so it is not serialized. It is filled only through the package-private setLayout.
     */
    transient private LayoutProcessor layout = null;

    /**
     * Class constructor
     *
     * @param renderer the renderer of the report
     * @param section the section that holds this element
     */
    FieldElement( RendererBase<?> renderer, Section section )
    {
        // Passes the element type code on to the superclass and binds the element to its renderer
        // and section.
        super( 36, renderer, section );
    }

    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    // --- paragraph methods ---
    @Override
    public int getFirstLineIndent()
    {
        return firstLineIndent;
    }

    @Override
    public void setFirstLineIndent( int value )
    {
        // Unlike the left and right indents, no range check is done here, so negative values are
        // stored as given.
        firstLineIndent = value;
    }

    @Override
    public int getLeftIndent()
    {
        return leftIndent;
    }

    @Override
    public void setLeftIndent( int leftIndent )
    {
        // Zero is allowed, and only values below zero throw.
        if( leftIndent < 0 )
        {
            throw ArgumentErrors.negativeParamError( "leftIndent", leftIndent, null );
        }
        this.leftIndent = leftIndent;
    }

    @Override
    public int getRightIndent()
    {
        return rightIndent;
    }

    @Override
    public void setRightIndent( int rightIndent )
    {
        if( rightIndent < 0 )
        {
            throw ArgumentErrors.negativeParamError( "rightIndent", rightIndent, null );
        }
        this.rightIndent = rightIndent;
    }

    @Override
    public void setLineSpacingAbsolute( int lineSpacingAbsolute )
    {
        // Integer.MIN_VALUE is the only negative value accepted, because it marks the setting as
        // unset.
        if( lineSpacingAbsolute < 0 && lineSpacingAbsolute != Integer.MIN_VALUE )
        {
            throw ArgumentErrors.negativeParamError( "lineSpacingAbsolute", lineSpacingAbsolute, null );
        }
        this.lineSpacingAbsolute = lineSpacingAbsolute;
        // Keeps the two modes exclusive: clearing absolute spacing restores relative spacing 1.0,
        // while setting it (for example to 240) stores the -Double.MAX_VALUE marker in the
        // relative field.
        if( lineSpacingAbsolute == Integer.MIN_VALUE )
        {
            lineSpacingRelative = 1.0;
        }
        else
        {
            lineSpacingRelative = -Double.MAX_VALUE;
        }
    }

    @Override
    public int getLineSpacingAbsolute()
    {
        return lineSpacingAbsolute;
    }

    @Override
    public void setLineSpacingRelative( double relative )
    {
        // -Double.MAX_VALUE, matched within 0.001, is the only negative value accepted. Any other
        // negative value, such as -0.5, throws, while 0 and 1.5 pass.
        if( relative < 0 && Math.abs( relative - (-Double.MAX_VALUE) ) > 0.001 )
        {
            throw ArgumentErrors.invalidArgument( Double.toString( relative ), "lineSpacingRelative", null );
        }
        // The marker is mapped back to the default of 1.0, so the relative value never stays
        // negative here.
        if( Math.abs( relative - (-Double.MAX_VALUE) ) < 0.001 )
        {
            lineSpacingRelative = 1.0;
        }
        else
        {
            lineSpacingRelative = relative;
        }
        // Setting relative spacing in any form always switches absolute spacing off.
        lineSpacingAbsolute = Integer.MIN_VALUE;
    }

    @Override
    public double getLineSpacingRelative()
    {
        return lineSpacingRelative;
    }

    @Override
    public int getTextInterpretation()
    {
        // Reads the textInterpretation field inherited from the superclass.
        return textInterpretation;
    }

    @Override
    public void setTextInterpretation( int textInterpretation )
    {
        this.textInterpretation = textInterpretation;
    }

    @Override
    public FormulaField getTextInterpretationFormula()
    {
        return PropertyConstants.setPropertyDefault( textInterpretationFormula, getTextInterpretation() );
    }

    @Override
    public void setTextInterpretationFormula( FormulaField textInterpretationFormula )
    {
        // The old formula is disposed before the new one is built. Code 1061 is the same code that
        // applyFormula and applyParsedValue use to route text interpretation.
        FormulaField.dispose( this.textInterpretationFormula );
        this.textInterpretationFormula = createPropertyFormula( textInterpretationFormula, 1061, "text interpretation" );
    }

    @Override
    public String getBaseUrl()
    {
        return baseUrl;
    }

    @Override
    public FormulaField getBaseUrlFormula()
    {
        return PropertyConstants.setPropertyDefault( baseUrlFormula, getBaseUrl() );
    }

    @Override
    public void setBaseUrl( String baseUrl )
    {
        this.baseUrl = baseUrl;
    }

    @Override
    public void setBaseUrlFormula( FormulaField baseUrlFormula )
    {
        FormulaField.dispose( this.baseUrlFormula );
        // Uses code 121214, the code under which applyParsedValue and applyFormula handle the base
        // URL.
        this.baseUrlFormula = createPropertyFormula( baseUrlFormula, 121214, "base url" );
    }

    @Override
    public String paramString()
    {
        StringBuilder buf = new StringBuilder( super.paramString() );

        buf.append( "\n\t" );
        // With a field, its own paramString is used. Without one, String.valueOf prints "null".
        if( field != null )
        {
            buf.append( Msg.getMsg( "withField", field.paramString() ) );
        }
        else
        {
            buf.append( Msg.getMsg( "withField", String.valueOf( field ) ) );
        }

        return buf.toString();
    }

    /**
     * @return the layout
     */
    LayoutProcessor getLayout()
    {
        return layout;
    }

    void setLayout( LayoutProcessor layout )
    {
        this.layout = layout;
    }

    @Override
    public List<FormulaField> getPropertyFormulas()
    {
        // Appends this element's nine property formulas to the list from the superclass, so that
        // list must be mutable. Each entry comes through its getter, so the plain value is passed
        // along with the formula.
        List<FormulaField> list = super.getPropertyFormulas();
        list.add( getBaseUrlFormula() );
        list.add( getFirstLineIndentFormula() );
        list.add( getGlyphOrientationFormula() );
        list.add( getLeftIndentFormula() );
        list.add( getLineSpacingAbsoluteFormula() );
        list.add( getLineSpacingRelativeFormula() );
        list.add( getRightIndentFormula() );
        list.add( getTextInterpretationFormula() );
        list.add( getTextRotationFormula() );
        return list;
    }

    @Override
    public void resetReferences()
    {
        super.resetReferences();
        // Registers the field with the renderer's field list under code 2. A null field only logs
        // a warning and registers nothing.
        if( getField() != null )
        {
            renderer.getFields().updateReferences( getField(), 2 );
        }
        else
        {
            BaseUtils.warning( "Warning! " + this + " at " + getX() + ", " + getY() + " has a null field!" );
        }
    }

    @Override
    void changeAllAliases( String oldTableAlias, String newTableAlias, Datasource ds )
            throws ReportException
    {
        // Only an SQLField whose old alias is empty is rewritten. For new alias "Orders" and field
        // "Id" it looks up "Orders.Id" in the engine's fields, and if nothing is found it throws a
        // FieldReferenced error with the field name and the alias.
        if( field instanceof SQLField && oldTableAlias.length() == 0 )
        {
            String fieldName = newTableAlias + "." + field.getName();
            DatabaseField newField = renderer.getEngine().getFields().getDatabaseField( fieldName );
            if( newField == null )
            {
                Object[] params = new Object[] {field.getName(), newTableAlias};
                ReportException ex = ReportExceptionFactory.createReportException( ErrorCode.FieldReferenced, params );
                throw ex;
            }
            // fix the reference in the element
            setField( newField );
        }
        // Runs in every case that does not throw, so the superclass also gets to rename its own
        // alias references.
        super.changeAllAliases( oldTableAlias, newTableAlias, ds );
    }

    @Override
    public int getGlyphOrientation()
    {
        return glyphOrientation;
    }

    @Override
    public void setGlyphOrientation( int glyphOrientation )
    {
        // TextPropertyUtils checks the value before it is stored, so a rejected value leaves the
        // old one in place.
        TextPropertyUtils.checkGlyphOrientation( glyphOrientation );
        this.glyphOrientation = glyphOrientation;
    }

    @Override
    public void setGlyphOrientationFormula( FormulaField formula )
    {
        FormulaField.dispose( glyphOrientationFormula );
        glyphOrientationFormula = createPropertyFormula( formula, 1110, "glyph orientation" );
    }

    @Override
    public FormulaField getGlyphOrientationFormula()
    {
        return PropertyConstants.setPropertyDefault( glyphOrientationFormula, getGlyphOrientation() );
    }

    @Override
    public void setTextRotation( int textRotation )
    {
        TextPropertyUtils.checkTextRotation( textRotation );
        this.textRotation = textRotation;
    }

    @Override
    public int getTextRotation()
    {
        return textRotation;
    }

    @Override
    public FormulaField getTextRotationFormula()
    {
        return PropertyConstants.setPropertyDefault( textRotationFormula, getTextRotation() );
    }

    @Override
    public void setTextRotationFormula( FormulaField formula )
    {
        FormulaField.dispose( textRotationFormula );
        textRotationFormula = createPropertyFormula( formula, 1009, "text rotation" );
    }

    @Override
    public void setCanGrow( boolean canGrow )
    {
        // The superclass handles the flag first. For value types 6 and 7 the limit is then forced
        // to 1, which setCanGrowCount accepts.
        super.setCanGrow( canGrow );
        // number or currency field
        if( getField().valueType == 6 || getField().valueType == 7 )
        {
            setCanGrowCount( 1 );
        }
    }

    @Override
    public void setCanGrowCount( int canGrowCount )
    {
        // number or currency field
        if( getField().valueType == 6 || getField().valueType == 7 )
        {
            // For these value types only 0 and 1 are allowed, and anything else throws. Other
            // types pass any count to the superclass unchecked.
            if( canGrowCount > 1 || canGrowCount < 0 )
            {
                throw new IllegalArgumentException( "Number or Currency Fields can only have a 'can grow' limit of 0 or 1" );
            }
        }
        super.setCanGrowCount( canGrowCount );
    }

    @Override
    void applyParsedValue( int tag, String value )
    {
        // Numbers are parsed with Integer.parseInt or Double.parseDouble, so malformed text throws
        // NumberFormatException. Unknown tags are skipped here, and the superclass is always
        // called afterwards, even when a tag was handled.
        switch( tag )
        {
            case 1061:
                setTextInterpretation( Integer.parseInt( value ) );
                break;
            case 1062:
                setFirstLineIndent( Integer.parseInt(value) );
                break;
            case 1063:
                setLeftIndent( Integer.parseInt(value) );
                break;
            case 1064:
                setRightIndent( Integer.parseInt(value) );
                break;
            case 121212:
                setLineSpacingRelative( Double.parseDouble(value) );
                break;
            case 121213:
                setLineSpacingAbsolute( Integer.parseInt(value) );
                break;
            case 121214:
                setBaseUrl(value);
                break;
            default:
                break;
        }

        super.applyParsedValue( tag, value );
    }

    @Override
    void applyAttribute( String name, String value )
    {
        // Names that are not constants of the enum cause valueOf to throw. That is caught, leaving
        // DefaultAttribute, so such names fall through to the default case and change nothing.
        Element.ElementAttribute attribute = Element.ElementAttribute.DefaultAttribute;
        try
        {
            attribute = Element.ElementAttribute.valueOf( name );
        }
        catch( IllegalArgumentException ex )
        {
            // ignore
        }


        switch( attribute )
        {
            case TextInterpretation:
                setTextInterpretation( Integer.parseInt( value ) );
                break;
            case BaseUrl:
                setBaseUrl(value);
                break;
            default:
                break;
        }
    }

    @Override
    void appendDetails( StringBuilder buf, int pHorRes )
    {
        // Delegates to helpers: the paragraph indent attributes are added first and then the text
        // attributes.
        ParagraphIndents.appendAttributes( this, buf, pHorRes );
        TextAttributes.appendAttributes( this, buf, pHorRes );
    }

    @Override
    void applyFormula( FormulaField formula )
    {
        // Routes by formula type using the same codes as applyParsedValue, plus 1009 for text
        // rotation and 1110 for glyph orientation. Any other type goes to the superclass.
        switch( formula.formulaType )
        {
            case 1009:
                setTextRotationFormula( formula );
                break;
            case 1110:
                setGlyphOrientationFormula( formula );
                break;
            case 1061:
                setTextInterpretationFormula( formula );
                break;
            case 1062:
                setFirstLineIndentFormula( formula );
                break;
            case 1063:
                setLeftIndentFormula( formula );
                break;
            case 1064:
                setRightIndentFormula( formula );
                break;
            case 121212:
                setLineSpacingRelativeFormula( formula );
                break;
            case 121213:
                setLineSpacingAbsoluteFormula( formula );
                break;
            case 121214:
                setBaseUrlFormula( formula );
                break;
            default:
                super.applyFormula( formula );
                break;
        }
    }

    @Override
    public FormulaField getFirstLineIndentFormula()
    {
        // Like the other formula getters, passes the stored formula, which may be null, and the
        // current plain value to setPropertyDefault.
        return PropertyConstants.setPropertyDefault( firstLineIndentFormula, getFirstLineIndent() );
    }

    @Override
    public FormulaField getLeftIndentFormula()
    {
        return PropertyConstants.setPropertyDefault( leftIndentFormula, getLeftIndent() );
    }

    @Override
    public FormulaField getLineSpacingAbsoluteFormula()
    {
        return PropertyConstants.setPropertyDefault( lineSpacingAbsoluteFormula, getLineSpacingAbsolute() );
    }

    @Override
    public FormulaField getLineSpacingRelativeFormula()
    {
        return PropertyConstants.setPropertyDefault( lineSpacingRelativeFormula, getLineSpacingRelative() );
    }

    @Override
    public FormulaField getRightIndentFormula()
    {
        return PropertyConstants.setPropertyDefault( rightIndentFormula, getRightIndent() );
    }

    @Override
    public void setFirstLineIndentFormula( FormulaField firstLineIndentFormula )
    {
        // Each formula setter disposes the previous formula and then builds the new one through
        // createPropertyFormula under its routing code and a readable name.
        FormulaField.dispose( this.firstLineIndentFormula );
        this.firstLineIndentFormula = createPropertyFormula( firstLineIndentFormula, 1062, "indent first line" );
    }

    @Override
    public void setLeftIndentFormula( FormulaField leftIndentFormula )
    {
        FormulaField.dispose( this.leftIndentFormula );
        this.leftIndentFormula = createPropertyFormula( leftIndentFormula, 1063, "left indent" );
    }

    @Override
    public void setLineSpacingAbsoluteFormula( FormulaField lineSpacingAbsoluteFormula )
    {
        FormulaField.dispose( this.lineSpacingAbsoluteFormula );
        this.lineSpacingAbsoluteFormula = createPropertyFormula( lineSpacingAbsoluteFormula, 121213, "line spacing absolute" );
    }

    @Override
    public void setLineSpacingRelativeFormula( FormulaField lineSpacingRelativeFormula )
    {
        FormulaField.dispose( this.lineSpacingRelativeFormula );
        this.lineSpacingRelativeFormula = createPropertyFormula( lineSpacingRelativeFormula, 121212, "line spacing relative" );
    }

    @Override
    public void setRightIndentFormula( FormulaField rightIndentFormula )
    {
        FormulaField.dispose( this.rightIndentFormula );
        this.rightIndentFormula = createPropertyFormula( rightIndentFormula, 1064, "right indent" );
        this.rightIndentFormula = rightIndentFormula;
    }

    /**
     * Character data between tags is ignored for this element.
     */
    @Override
    public void parseText( String data, Map<String, Object> data2 )
    {
        // do nothing
    }

    @Override
    public NodeParser parseElement( XMLTag parentTag, String name, Attributes atts, Map<String, Object> data )
            throws FatalParserException
    {
        // Property groups listed here go straight to the superclass. Text and string properties
        // are handled locally unless the tag is a PropertyFormula. Any other parent, or a null
        // parent, falls through to the handling by tag name below.
        if( parentTag != null ) switch( parentTag )
        {
            // only those parent tags we are interested in
            case BooleanProperties:
            case BorderProperties:
            case CommonProperties:
            case DateProperties:
            case DateTimeProperties:
            case FontProperties:
            case HyperlinkProperties:
            case NumberProperties:
            case TimeProperties:
                return super.parseElement( parentTag, name, atts, data );
            case TextProperties:
            {
                if( name.equals( XMLTag.PropertyFormula.name() ) )
                {
                    return super.parseElement( parentTag, name, atts, data );
                }
                TextPropertyUtils.parseProperty( this, name, atts );
                return null;
            }
            case StringProperties:
            {
                if( name.equals( XMLTag.PropertyFormula.name() ) )
                {
                    return super.parseElement( parentTag, name, atts, data );
                }
                // A string property without a "value" attribute is ignored. Otherwise
                // ParagraphIndents applies it by its tag name.
                String value = atts.getValue( "value" );
                if( value == null )
                {
                    return null;
                }
                ParagraphIndents.setAttribute( this, name, value );
                return null;
            }
            default:
                break;
        }

        XMLTag tag = XMLTag.getValueOf( name );
        switch( tag )
        {
            case Field:
            {
                // Acts only for a nested element whose field tag has type "GroupNameField". The
                // valueType attribute defaults to -1 when absent, and a non-numeric one throws
                // NumberFormatException.
                String typ = atts.getValue( "type" );
                if( typ != null )
                {
                    String strValueType = atts.getValue( "valueType" );
                    int valueType = -1;
                    if( strValueType != null )
                    {
                        valueType = Integer.valueOf( strValueType );
                    }
                    if( typ.equals( "GroupNameField" ) && nested )
                    {
                        field.nested = true;
                        field.setValueType( valueType );
                        // A parent of type ColumnHeaderElement sets the group number type to 1,
                        // and a RowHeaderElement sets it to 2. The field's group is returned as
                        // the parser for the child tags.
                        if( parentComponent instanceof ColumnHeaderElement )
                        {
                            field.groupNumberType = 1;
                        }
                        else if( parentComponent instanceof RowHeaderElement )
                        {
                            field.groupNumberType = 2;
                        }
                        return field.getGroup();
                    }
                }
                break;
            }
            case Reference:
            {
                // Nested elements ignore Reference tags. Otherwise the holder registration moves
                // from the old field to the new one, so the old field no longer lists this
                // element. If readField yields null, the field stays null until parseEndElement
                // replaces it.
                if( !nested )
                {
                    Field newField = Fields.readField( atts, renderer );
                    if( field != null )
                    {
                        field.removeReferenceHolder( this );
                    }
                    field = newField;
                    if( field != null )
                    {
                        field.addReferenceHolder( this );
                    }
                }
                break;
            }
            case PropertyFormula:
            {
                try
                {
                    // The new formula gets type 3 and the temporary text "0", goes through
                    // createPropertyFormula with type 3, has its text cleared, and is returned as
                    // the parser for the tag body. Any exception breaks out, and the method
                    // returns null.
                    FormulaField formulaField = new FormulaField( renderer );

                    formulaField.setFormulaType( 3 );
                    formulaField.setFormulaText( "0" );

                    createPropertyFormula( formulaField, 3, "" );
                    formulaField.setFormulaText( "" ); // clear the temporary formula value
                    return formulaField;
                }
                catch( Exception ex )
                {
                    break;
                }
            }
            default:
                break;
        }
        return null;
    }

    @Override
    public void parseEndElement( XMLTag parentTag, String name, Map<String, Object> data )
            throws FatalParserException
    {
        // Makes sure the field is never null once parsing ends by using an UnknownField in its
        // place, before the superclass finishes.
        if( field == null )
        {
            field = new Fields.UnknownField();
        }
        super.parseEndElement( parentTag, name, data );
    }

    @Override
    void writeXml( PrintWriter writer, int indent )
    {
        String ind = BaseUtils.getIndentString( indent );

        // Child tags are written one level deeper than the Element tag, and the closing tag uses
        // the original indent.
        indent++;

        writer.print( ind + "<" + "Element" + XmlUtils.attribute( "type", getTypeAsString() ) + getAttributeText() + ">\n" );

        // The element's nested state is copied to the field before writing. The two checks below
        // depend on it to choose between a field reference and an inline field.
        if( field != null && nested )
        {
            field.nested = true;
        }
        writeBorders( writer, indent, formatting );
        writeHyperlinks( writer, indent, formatting );
        writeFontProperties( writer, indent );
        writeNumberFormat( writer, indent );
        writeDateFormat( writer, indent );
        TextPropertyUtils.writeProperties( this, writer, indent );

        // A field that is not nested is written as a reference named "field". A null field writes
        // neither form.
        if( field != null && field.nested == false )
        {
            StringBuilder sb = new StringBuilder();
            XmlUtils.writeFieldReference( sb, indent, field, "field" );
            writer.print( sb );
        }

        if( field != null && field.nested )
        {
            // A nested field writes its own XML inside this element.
            field.writeXml( writer, indent );
        }

        writer.print( ind + "<" + "/" + "Element" + ">\n" );
    }
}
