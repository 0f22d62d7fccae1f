/*
 * Holds a report element that shows one value field, together with its paragraph and text
 * settings: indents, line spacing, glyph orientation, text rotation, base URL and text
 * interpretation. Each setting has a plain value and an optional property formula, keyed by a
 * numeric property id. The same ids route string values through setPropertyValue and formulas
 * through applyFormula. During XML reading, parseElement keeps a FormulaField from a Field child
 * in pendingFormula until the following Reference child resolves it, and parseEndElement leaves a
 * placeholder if no field was read. The copying flag is true only inside copy(), and writeXml
 * reads it to also write a formula value field inline.
 */
package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.error.ErrorCode;
import com.inet.report.i18n.MessageBundle;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.layout.ElementLayout;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A field element displays a field from the database on the report.<br>
 */
@PublicApi
public class FieldElement extends AbstractValueElement implements BorderProperties, HyperlinkProperties,
                                                      ParagraphProperties, TextInterpretationProperties, TextProperties,
                                                      ReferencingObject
{

    /**
     * Current glyph orientation; setGlyphOrientation only stores values that pass
     * TextPropertiesHandler.checkGlyphOrientation.
     */
    private int m_glyphOrientation = 0;

    /**
     * Current text rotation; setTextRotation only stores values that pass
     * TextPropertiesHandler.checkTextRotation.
     */
    private int m_textRotation;

    //Formulas
    private FormulaField m_glyphOrientationFormula = null;

    private FormulaField m_textRotationFormula     = null;

    private FormulaField firstLineIndentFormula    = null;

    private FormulaField leftIndentFormula         = null;

    private FormulaField lineSpacingAbsoluteFormula = null;

    private FormulaField lineSpacingRelativeFormula = null;

    private FormulaField rightIndentFormula        = null;

    private FormulaField baseUrlFormula            = null;

    //values
    private String       baseUrl                  = null;

    private int          leftIndent;

    private int          firstLineIndent;

    private int          rightIndent;

    /**
     * Integer.MIN_VALUE means no absolute spacing is set, so lineSpacingRelative is the one in
     * effect.
     */
    private int          lineSpacingAbsolute      = Integer.MIN_VALUE;

    /**
     * Relative line spacing factor, 1 by default; it holds -Double.MAX_VALUE while an absolute
     * spacing is in effect.
     */
    private double       lineSpacingRelative      = 1.;

    /**
     * Transient, so it is not serialized; it is set only while a layout is being built for this
     * element.
     */
    private transient ElementLayout layout = null;

    /**
     * True only during copy(); writeXml checks it to write a formula value field inline.
     */
    private transient boolean   copying;

    /**
     * Parse state: a FormulaField created for a Field child of type FormulaField, waiting for the
     * next Reference child to decide whether it replaces the referenced field.
     */
    private transient FormulaField pendingFormula;

    /**
     * Creates a new field element.
     *
     * @param engine the report engine
     * @param sec the section the field is assigned to
     */
    FieldElement( ReportContext2<?> engine, Section sec )
    {
        super( 36, engine, sec );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized Object copy() throws ReportException
    {
        try
        {
            // The flag is set before the base copy runs so that any writeXml call made during the
            // copy sees it.
            copying = true;
            return super.copy();
        }
        finally
        {
            // Resetting in finally clears the flag even when the copy throws; the method is
            // synchronized so concurrent copies cannot clear each other's flag.
            copying = false;
        }
    }

    @Override
    public int getFirstLineIndent()
    {
        return firstLineIndent;
    }

    @Override
    public void setFirstLineIndent( int newValue )
    {
        // Unlike the left and right indents, any value is accepted here, including negatives.
        firstLineIndent = newValue;
    }

    @Override
    public int getLeftIndent()
    {
        return leftIndent;
    }

    @Override
    public void setLeftIndent( int newLeftIndent )
    {
        // Negative left indents are rejected with an exception, and the old value is kept.
        if( newLeftIndent < 0 )
        {
            throw FieldExceptions.invalidValue( "leftIndent", newLeftIndent, null );
        }

        leftIndent = newLeftIndent;
    }

    @Override
    public int getRightIndent()
    {
        return rightIndent;
    }

    @Override
    public void setRightIndent( int newRightIndent )
    {
        // Negative right indents are rejected the same way as negative left indents.
        if( newRightIndent < 0 )
        {
            throw FieldExceptions.invalidValue( "rightIndent", newRightIndent, null );
        }

        rightIndent = newRightIndent;
    }

    @Override
    public void setLineSpacingAbsolute( int lineSpacingAbsolute )
    {
        // The only negative value allowed is the Integer.MIN_VALUE "unset" marker; for example, -5
        // throws but Integer.MIN_VALUE is accepted.
        if( lineSpacingAbsolute < 0 && lineSpacingAbsolute != Integer.MIN_VALUE )
        {
            throw FieldExceptions.invalidValue( "lineSpacingAbsolute", lineSpacingAbsolute, null );
        }

        this.lineSpacingAbsolute = lineSpacingAbsolute;

        // Absolute and relative spacing exclude each other. Clearing the absolute value with
        // MIN_VALUE restores relative spacing to 1, while a real value such as 240 sets relative
        // spacing to the -Double.MAX_VALUE marker.
        if( lineSpacingAbsolute == Integer.MIN_VALUE )
        {
            //Default
            lineSpacingRelative = 1.f;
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
    public void setLineSpacingRelative( double lineSpacingRelative )
    {
        // Negative factors are rejected unless they equal the -Double.MAX_VALUE default marker
        // within 0.001. For example, -0.5 throws, but -Double.MAX_VALUE passes.
        if( lineSpacingRelative < 0 && Math.abs( lineSpacingRelative - ( -Double.MAX_VALUE ) ) > 0.001 )
        {
            throw FieldExceptions.invalidParameter( (Object)Double.toString( lineSpacingRelative ), "lineSpacingRelative", (ErrorCode)null );
        }

        // The marker is mapped back to the real default of 1, so the getter never returns the
        // marker after this setter has run.
        if( Math.abs( lineSpacingRelative - ( -Double.MAX_VALUE ) ) < 0.001 ) // Abfrage auf Double Default
        {
            this.lineSpacingRelative = 1;
        }
        else
        {
            this.lineSpacingRelative = lineSpacingRelative;
        }

        // Any relative setting turns off absolute spacing. For example,
        // setLineSpacingRelative(1.5) leaves relative at 1.5 and absolute at Integer.MIN_VALUE.
        lineSpacingAbsolute = Integer.MIN_VALUE;
    }

    @Override
    public double getLineSpacingRelative()
    {
        return lineSpacingRelative;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTextInterpretation()
    {
        return textInterpretation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTextInterpretation( int interpretation )
    {
        textInterpretation = interpretation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getTextInterpretationFormula()
    {
        // Combines the stored formula with the current integer value through ReportSymbols, rather
        // than returning the field directly.
        return ReportSymbols.formulaForInt( textInterpretationFormula, getTextInterpretation() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTextInterpretationFormula( FormulaField newFormula )
    {
        // The previous formula is released before the new one is prepared and stored.
        FormulaField.release( textInterpretationFormula );
        // Id 1061 is the same text-interpretation id that applyFormula and setPropertyValue
        // dispatch on.
        textInterpretationFormula = preparePropertyFormula( newFormula, 1061, "text interpretation" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getBaseUrl()
    {
        return baseUrl;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getBaseUrlFormula()
    {
        return ReportSymbols.formulaForString( baseUrlFormula, getBaseUrl() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBaseUrl( String base )
    {
        baseUrl = base;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBaseUrlFormula( FormulaField newFormula )
    {
        FormulaField.release( baseUrlFormula );
        // Id 121214 ties this formula to the base URL in applyFormula and setPropertyValue.
        baseUrlFormula = preparePropertyFormula( newFormula, 121214, "base url" );
    }

    /**
     * Returns a String of all parameters and their values for the FieldElement
     *
     * @return The parameter string for this ReportComponent.
     */
    @Override
    public String paramString()
    {
        StringBuilder strBuf = new StringBuilder( super.paramString() );
        strBuf.append( "\n\t" );
        // Both branches build the same "withField" message; with no field, the text is the string
        // "null".
        if( valueField != null )
        {
            strBuf.append( MessageBundle.getMessage( "withField", valueField.paramString() ) );
        }
        else
        {
            strBuf.append( MessageBundle.getMessage( "withField", String.valueOf( valueField ) ) );
        }

        return strBuf.toString();
    }

    /**
     * Returns the layout pointer for this element, which is only held during a layout creation.
     *
     * @return the layout pointer
     */
    ElementLayout getLayout()
    {
        return layout;
    }

    /**
     * Sets the layout pointer.
     *
     * @param layout The layout pointer
     */
    void setLayout( ElementLayout layout )
    {
        this.layout = layout;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public List<FormulaField> getPropertyFormulas()
    {
	// Extends the base list with this element's nine text and paragraph formulas, each obtained
	// through its getter, so stored formulas are combined with the current values.
	List<FormulaField> lff = super.getPropertyFormulas();
	lff.add( getBaseUrlFormula() );
	lff.add( getFirstLineIndentFormula() );
	lff.add( getGlyphOrientationFormula() );
	lff.add( getLeftIndentFormula() );
	lff.add( getLineSpacingAbsoluteFormula() );
	lff.add( getLineSpacingRelativeFormula() );
	lff.add( getRightIndentFormula() );
	lff.add( getTextInterpretationFormula() );
	lff.add( getTextRotationFormula() );
	return lff;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetReferences()
    {
        super.resetReferences();
        // Registers the value field with the context's field registry under code 2. A missing
        // field only logs a warning with the element's position, and no exception is thrown.
        if( getField() != null )
        {
            context.getFields().registerField( getField(), 2 );
        }
        else
        {
            BaseUtils.warning( "Warning! " + this + " at " + getX() + ", " + getY() + " has a null field!" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    /**
     * Sets all missing aliases if a alias within the field reference changes.
     *
     * @param oldAlias the new table name with the fields wrong alias
     * @param newAlias the new table name with the fields correct alias
     * @param dc the datasecontroller to handle the data
     * @throws ReportException if the new alias could not be found
     */
    @Override
    void changeAllAliases( String oldAlias, String newAlias, Datasource dc ) throws ReportException
    {
        // Only SQL fields whose old alias is empty are re-resolved here; all other cases go
        // straight to the base implementation.
        if( valueField instanceof SQLField && oldAlias.length() == 0 )
        {
            // Builds a qualified name from the new alias and the field name; for example, alias
            // "Orders" and field "Id" give "Orders.Id".
            String fieldName = newAlias + '.' + valueField.getName();
            DatabaseField dbf = context.getEngine().getFields().getDatabaseField( fieldName );
            if( dbf != null )
            {
                setField( dbf );
            }
            else
            {
                Object[] parameters = new Object[]
                {
                  valueField.getName(), newAlias
                };
                // No database field with the qualified name exists, so the error reports the field
                // name and the alias.
                throw ReportExceptionFactory.createReportException( ReportErrorCode.FieldReferenced, parameters );
            }
        }
        // Reached after a successful rebind, or when this element's special case does not apply.
        super.changeAllAliases( oldAlias, newAlias, dc );
    }

    /**
     * @return the glyphOrientation
     */
    @Override
    public int getGlyphOrientation()
    {
        return m_glyphOrientation;
    }

    /**
     * @param glyphOrientation the glyphOrientation to set
     */
    @Override
    public void setGlyphOrientation( int glyphOrientation )
    {
        // Validation runs before assignment, so an invalid value never overwrites the stored
        // orientation.
        TextPropertiesHandler.checkGlyphOrientation( glyphOrientation );
        m_glyphOrientation = glyphOrientation;
    }

    /**
    {@inheritDoc}
     */
    @Override
    public void setGlyphOrientationFormula( FormulaField formula )
    {
        FormulaField.release( m_glyphOrientationFormula );
        m_glyphOrientationFormula = preparePropertyFormula( formula, 1110, "glyph orientation" );
    }

    /**
    {@inheritDoc}
     */
    @Override
    public FormulaField getGlyphOrientationFormula()
    {
        return ReportSymbols.formulaForInt( m_glyphOrientationFormula, getGlyphOrientation() );
    }

    /**
     * @param textRotation the textRotation to set
     */
    @Override
    public void setTextRotation( int textRotation )
    {
        // Validation runs before assignment, so an invalid rotation leaves the previous one in
        // place.
        TextPropertiesHandler.checkTextRotation( textRotation );
        m_textRotation = textRotation;
    }

    /**
     * @return the textRotation
     */
    @Override
    public int getTextRotation()
    {
        return m_textRotation;
    }

    /**
    {@inheritDoc}
     */
    @Override
    public FormulaField getTextRotationFormula()
    {
        return ReportSymbols.formulaForInt( m_textRotationFormula, getTextRotation() );
    }

    /**
    {@inheritDoc}
     */
    @Override
    public void setTextRotationFormula( FormulaField formula )
    {
        FormulaField.release( m_textRotationFormula );
        m_textRotationFormula = preparePropertyFormula( formula, 1009, "text rotation" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCanGrow( boolean canGrow )
    {
        // For value types 6 and 7 (the exception text below calls these number and currency),
        // turning growth on also caps the grow count at 1.
        super.setCanGrow( canGrow );
        int type = getField().valueType;
        if( type == 6 || type == 7 )
        {
            setCanGrowCount( 1 );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCanGrowCount( int count )
    {
        int type = getField().valueType;
        // For those value types only 0 or 1 is accepted; for example, 2 or -1 throws before the
        // base class stores anything.
        if( (type == 6 || type == 7) && ( count > 1 || count < 0 ) )
        {
            throw new IllegalArgumentException( "Number or Currency Fields can only have a 'can grow' limit of 0 or 1" ); //$NON-NLS-1$
        }
        super.setCanGrowCount( count );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void setPropertyValue( int code, String value )
    {
        // Decodes stored string values by property id; non-numeric text for a numeric id makes
        // parseInt or parseDouble throw NumberFormatException.
        switch( code )
        {
            case 1061:
                setTextInterpretation( Integer.parseInt( value ) );
                break;
            case 1062:
                setFirstLineIndent( Integer.parseInt( value ) );
                break;
            case 1063:
                setLeftIndent( Integer.parseInt( value ) );
                break;
            case 1064:
                setRightIndent( Integer.parseInt( value ) );
                break;
            case 121212:
                setLineSpacingRelative( Double.parseDouble( value ) );
                break;
            case 121213:
                setLineSpacingAbsolute( Integer.parseInt( value ) );
                break;
            case 121214:
                setBaseUrl( value );
                break;
        }

        // Called for every code, including those handled above, so the base class also sees each
        // value.
        super.setPropertyValue( code, value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void applyAttribute( String name, String value )
    {
        // Unknown attribute names make valueOf throw, and they fall back to DefaultAttribute,
        // which the switch ignores.
        Element.AttributeType e = Element.AttributeType.DefaultAttribute;
        try
        {
            e = Element.AttributeType.valueOf( name );
        }
        catch( IllegalArgumentException ex )
        {
            //ignore exception
        }

        // Only text interpretation and base URL are applied; no other attribute is handled here,
        // and the base class is not called.
        switch( e )
        {
            case TextInterpretation:
                setTextInterpretation( Integer.parseInt( value ) );
                break;
            case BaseUrl:
                setBaseUrl( value );
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void appendPropertiesXml( StringBuilder stringBuffer, int indent )
    {
        // String properties are appended first, then the general properties.
        StringPropertiesHandler.appendStringProperties( this, stringBuffer, indent );
        PropertiesAppender.appendProperties( this, stringBuffer, indent );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void applyFormula( FormulaField formula )
    {
        // Routes each formula to its setter by the id that setter prepares it with; ids not listed
        // here go to the base class.
        switch( formula.propertyId )
        {
            case 1009:
                setTextRotationFormula( formula );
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
            case 1110:
                setGlyphOrientationFormula( formula );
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

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getFirstLineIndentFormula()
    {
        // Like the other formula getters, pairs the stored formula with the current value through
        // ReportSymbols.
        return ReportSymbols.formulaForInt( firstLineIndentFormula, getFirstLineIndent() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getLeftIndentFormula()
    {
        return ReportSymbols.formulaForInt( leftIndentFormula, getLeftIndent() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getLineSpacingAbsoluteFormula()
    {
        return ReportSymbols.formulaForInt( lineSpacingAbsoluteFormula, getLineSpacingAbsolute() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getLineSpacingRelativeFormula()
    {
        return ReportSymbols.formulaForDouble( lineSpacingRelativeFormula, getLineSpacingRelative() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getRightIndentFormula()
    {
        return ReportSymbols.formulaForInt( rightIndentFormula, getRightIndent() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFirstLineIndentFormula( FormulaField formula )
    {
        // Releases the old formula before storing the newly prepared one under id 1062.
        FormulaField.release( this.firstLineIndentFormula );
        this.firstLineIndentFormula = preparePropertyFormula( formula, 1062, "indent first line" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLeftIndentFormula( FormulaField formula )
    {
        FormulaField.release( this.leftIndentFormula );
        leftIndentFormula = preparePropertyFormula( formula, 1063, "left indent" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLineSpacingAbsoluteFormula( FormulaField formula )
    {
        FormulaField.release( this.lineSpacingAbsoluteFormula );
        lineSpacingAbsoluteFormula = preparePropertyFormula( formula, 121213, "line spacing absolute" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLineSpacingRelativeFormula( FormulaField formula )
    {
        FormulaField.release( this.lineSpacingRelativeFormula );
        lineSpacingRelativeFormula = preparePropertyFormula( formula, 121212, "line spacing relative" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRightIndentFormula( FormulaField formula )
    {
        FormulaField.release( this.rightIndentFormula );
        rightIndentFormula = preparePropertyFormula( formula, 1064, "right indent" );
        rightIndentFormula = formula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( ReportElementType group, String name, Attributes attributes,
                                    Map<String, Object> parserMap ) throws FatalParserException
    {
        // With a group set, shared property groups go to the base class. Text and string groups
        // are handled locally, except for their PropertyFormula children; any other group falls
        // through to the child-name dispatch below.
        if( group != null )
        {
            switch( group )
            {
                case CommonProperties: // fall through
                case BorderProperties:
                case HyperlinkProperties:
                case FontProperties:
                case NumberProperties:
                case DateProperties:
                case TimeProperties:
                case DateTimeProperties:
                case BooleanProperties:
                    return super.parseElement( group, name, attributes, parserMap );
                case TextProperties:
                {
                    if( name.equals( ReportElementType.PropertyFormula.name() ) )
                    {
                        return super.parseElement( group, name, attributes, parserMap ); // fall through to PropertyFormula
                    }
                    // Text properties are applied directly to this element, and no nested parser
                    // is needed.
                    TextPropertiesHandler.parseTextProperty( this, name, attributes );
                    return null;
                }
                case StringProperties:
                {
                    if( name.equals( ReportElementType.PropertyFormula.name() ) )
                    {
                        return super.parseElement( group, name, attributes, parserMap ); // fall through to PropertyFormula
                    }
                    // A string property without a "value" attribute is skipped silently.
                    String value = attributes.getValue( "value" );
                    if( value == null )
                    {
                        return null;
                    }
                    StringPropertiesHandler.parseStringProperty( this, name, value );
                    return null;
                }
                default:
                    // fall through
            }
        }
        // Without a matching group, dispatch is by the child element's own name.
        ReportElementType childElementType = ReportElementType.fromName( name );
        switch( childElementType )
        {
            case Field:
            {
                String type = attributes.getValue( "type" );
                if( type != null )
                {
                    String typeString = attributes.getValue( "valueType" );
                    // Stays -1 when no valueType attribute is present; a non-numeric attribute
                    // makes Integer.valueOf throw NumberFormatException.
                    int valueType = -1;
                    if( typeString != null )
                    {
                        valueType = Integer.valueOf( typeString ).intValue();
                    }
                    switch( type )
                    {
                        case "GroupNameField":
                            // Group-name fields are set up only for embedded elements.
                            // groupNameMode becomes 1 in a group header and 2 in a group footer,
                            // and the field's group is returned so it parses the nested content.
                            if( embedded )
                            {
                                valueField.embedded = true;
                                valueField.setValueType( valueType );
                                if( parentSection instanceof GroupHeaderSection )
                                {
                                    valueField.groupNameMode = 1;
                                }
                                else if( parentSection instanceof GroupFooterSection )
                                {
                                    valueField.groupNameMode = 2;
                                }
                                return valueField.getGroup();
                            }
                            break;
                        case "FormulaField":
                        {
                            // The new formula parses the Field child itself; it is kept until the
                            // following Reference child is handled.
                            pendingFormula = new FormulaField( context );
                            return pendingFormula;
                        }
                    }
                }
                break;
            }
            case Reference:
                // Embedded elements ignore references, because their field was read inline.
                if( !embedded )
                {
                    Field field = Fields.readReference( attributes, context );
                    if( pendingFormula != null )
                    {
                        // The pending formula replaces the reference only when the reference
                        // resolved to a placeholder. In that case it is added to the context's
                        // formula array and registered under code 0. In every case it is cleared,
                        // so it cannot carry over to a later reference.
                        if( field instanceof Fields.PlaceholderField )
                        {
                            context.formulas = (FormulaField[])Fields.addToArray( context.formulas, pendingFormula );
                            context.getFields().registerField( pendingFormula, 0 );
                            field = pendingFormula;
                        }
                        pendingFormula = null;
                    }
                    
                    if( valueField != null )
                    {
                        // Moves this element's holder registration from the old field to the new
                        // one, so the old field no longer lists this element.
                        valueField.removeReferenceHolder( this );
                    }

                    valueField = field;
                    
                    if( valueField != null )
                    {
                        valueField.addReferenceHolder( this );
                    }
                }
                break;
            case PropertyFormula:
                try
                {
                    // Creates a formula of type 3 that the parser fills from the child's content.
                    // Its text is set to "0" only for preparation and then emptied before the
                    // formula is returned.
                    FormulaField text = new FormulaField( context );
                    text.setFormulaType( 3 );
                    text.setFormulaText( "0" ); //$NON-NLS-1$
                    preparePropertyFormula( text, 3, "" );
                    text.setFormulaText( "" ); //$NON-NLS-1$
                    return text;
                }
                catch( Exception e )
                {
                    // Any failure while creating or preparing the formula is swallowed, and the
                    // child element is not parsed.
                    return null;
                }
            default:
                break;
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement( ReportElementType group, String name, Map<String, Object> parserMap ) throws FatalParserException
    {
        // After parsing, the field is never null: a placeholder stands in when no reference or
        // embedded field was read.
        if( valueField == null )
        {
            valueField = new Fields.PlaceholderField();
        }

        super.parseEndElement( group, name, parserMap );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( String text, Map<String, Object> parserMap )
    {
        // empty implementation
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeXml( PrintWriter ps, int childIndent )
    {
        String parentIndent = BaseUtils.getIndent( childIndent );
        childIndent++;
    
        // Writes the opening Element tag with its type and attributes; the matching closing tag is
        // written at the end.
        ps.print( parentIndent + "<" + "Element" + XmlHelper.attribute( "type", getTypeAsString() ) + getXmlAttributes() + ">\n" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // Marks the value field as embedded when this element is embedded, so the branches below
        // write it inline instead of as a reference.
        if( valueField != null && embedded )
        {
            valueField.embedded = true;
        }
        // During copy(), a formula value field is written inline ahead of the styling, so the copy
        // carries the formula itself.
        if( copying && valueField instanceof FormulaField )
        {
            valueField.writeXml( ps, childIndent );
        }
        //Styling
        writeStyling( ps, childIndent, styleInfo );
        //style
        writeStyle( ps, childIndent, styleInfo );
        writeBaseProperties( ps, childIndent );
        writeProperties( ps, childIndent );
        writeExtendedProperties( ps, childIndent );
    
        TextPropertiesHandler.writeTextProperties( this, ps, childIndent );
    
        // A field that is not embedded is written only as a "field" reference.
        if( valueField != null && !valueField.embedded )
        {
            StringBuilder sbXML = new StringBuilder();
            XmlHelper.appendReference( sbXML, childIndent, valueField, "field" );
            ps.print( sbXML );
        }
        // An embedded field writes its full XML inside this element.
        if( valueField != null && valueField.embedded )
        {
            valueField.writeXml( ps, childIndent );
        }
    
        ps.print( parentIndent + "<" + '/' + "Element" + ">\n" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        // This element has no child components.
        return null;
    }
}
