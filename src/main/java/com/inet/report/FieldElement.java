/*
 * Represents a report element that shows the value of one field and adds paragraph, text,
 * hyperlink and line-spacing settings on top of AbstractValueElement. Each setting is held as a
 * plain value plus an optional property formula. The same integer key ties together
 * readStringProps for string properties, setPropertyFormulaNew for loaded formulas and
 * setPropertyFormulaType for registering a formula. During XML loading, parseElement routes
 * property groups to the superclass or to helper readers and resolves the field reference, and
 * parseEndElement puts in a placeholder field if none was found; saveXML2 writes the same
 * structure back. Absolute and relative line spacing exclude each other, so setting one resets the
 * other.
 */
package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.layout.CCParser;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Implements an element, which holds a field. This can be any type of field.
 * 
 */
public class FieldElement extends AbstractValueElement implements ParagraphProperties, TextProperties,
                                                      TextInterpretationProperties, ReferenceHolder, HyperlinkProperties, BorderProperties
{
    private static final long serialVersionUID = 7892409406899339772L;
    /** The glyph orientation.*/
    private int glyphOrientation = 0; 
    /** The text rotation */
    private int textRotation; 
    /** The formula which evaluates to the glyph orientation of this object. */
    private FormulaField glyphOrientationFormula = null; 
    /** The formula which evaluates to the text rotation of this object. */
    private FormulaField textRotationFormula = null;
    /** Formula which sets left indent */
    private FormulaField leftIndentFormula = null;
    /** Formula which sets right indent */
    private FormulaField rightIndentFormula = null;
    /** Formula which sets first line indent */
    private FormulaField firstLineIndentFormula = null;
    /** Formula which sets line spacing */
    private FormulaField lineSpacingAbsoluteFormula = null;
    /** Formula which sets line spacing relative */
    private FormulaField lineSpacingRelativeFormula = null;
    /** Formula which sets base url */
    private FormulaField baseUrlFormula = null;
    /** The base url */
    private String baseUrl = null;
    /** indent paragraphs on the left */
    private int leftIndent;
    /** indent first line of each paragraph */
    private int firstLineIndent;
    /** indent paragraphs on the right */
    private int rightIndent;
    /** line spacing, Integer.MIN_VALUE means natural spacing */
    private int lineSpacingAbsolute = Integer.MIN_VALUE;
    /** line spacing */
    private double lineSpacingRelative = 1d;
    /** parser of the layout */
    private transient CCParser parser = null;

    /**
     * Creates a field element.
     * 
     * @param renderer The render for this element.
     * @param section The section where the element is added.
     */
    FieldElement( RendererBase<?> renderer, Section section )
    {
        super( 36, renderer, section );
    }


    public int getFirstLineIndent()
    {
        return firstLineIndent;
    }


    public void setFirstLineIndent( int firstLineIndent )
    {
        this.firstLineIndent = firstLineIndent;
    }


    public int getLeftIndent()
    {
        return leftIndent;
    }


    public void setLeftIndent( int leftIndent )
    {
        // Negative indents are rejected before anything is stored; zero is accepted and is also
        // the value of an element whose indent was never set.
        if( leftIndent < 0 )
        {
            throw ExceptionFactory.createNegativeParameterException( "leftIndent", leftIndent, null );
        }
        this.leftIndent = leftIndent;
    }


    public int getRightIndent()
    {
        return rightIndent;
    }


    public void setRightIndent( int rightIndent )
    {
        if( rightIndent < 0 )
        {
            throw ExceptionFactory.createNegativeParameterException( "rightIndent", rightIndent, null );
        }
        this.rightIndent = rightIndent;
    }

    /**
     * Set a fixed line space in Twips.
     * Note:
     * Whenever this function is called, the relative line spacing will be reset
     *
     * @param lineSpacingAbsolute the fixed line spacing in Twips or Integer.MIN_VALUE for natural spacing.
     * 
     * @see #setLineSpacingRelative(double)
     */
    public void setLineSpacingAbsolute( int lineSpacingAbsolute )
    {
        // Integer.MIN_VALUE is the only negative value accepted, as the marker for natural
        // spacing; for example -1 throws, while 0 and 240 are stored.
        if( lineSpacingAbsolute < 0 && lineSpacingAbsolute != Integer.MIN_VALUE )
        {
            throw ExceptionFactory.createNegativeParameterException( "lineSpacingAbsolute", lineSpacingAbsolute, null );
        }
        this.lineSpacingAbsolute = lineSpacingAbsolute;
        // Keeps the relative value in step with the chosen mode: natural spacing restores the
        // factor 1, while a fixed value stores -Double.MAX_VALUE as the relative value, so
        // setLineSpacingAbsolute(240) leaves getLineSpacingRelative returning -Double.MAX_VALUE.
        if( lineSpacingAbsolute == Integer.MIN_VALUE )
        {
            lineSpacingRelative = 1d;
        }
        else
        {
            lineSpacingRelative = -Double.MAX_VALUE;
        }
    }


    public int getLineSpacingAbsolute()
    {
        return this.lineSpacingAbsolute;
    }


    /**
     * Set the relative line space or the default line spacing
     *
     * @param lineSpacingRelative the 1 to n values are for a specific and fixed lineSpacing value. Also the special value
     *            -Double.MAX_VALUE is possible, which resets the relative spacing to 1.
     */
    public void setLineSpacingRelative( double lineSpacingRelative )
    {
        // The tolerance compare treats only values within 0.001 of -Double.MAX_VALUE as the reset
        // marker; any other negative number, such as -1.5, throws, and 0 passes because it is not
        // negative.
        if( lineSpacingRelative < 0 && Math.abs( lineSpacingRelative - -Double.MAX_VALUE ) > 0.001 )
        {
            throw ExceptionFactory.createInvalidArgumentException( Double.toString( lineSpacingRelative ), "lineSpacingRelative", null );
        }
        // The marker itself is never stored here; it becomes the factor 1, so
        // getLineSpacingRelative reports 1 after a reset.
        if( Math.abs( lineSpacingRelative - -Double.MAX_VALUE ) < 0.001 )
        {
            this.lineSpacingRelative = 1d;
        }
        else
        {
            this.lineSpacingRelative = lineSpacingRelative;
        }
        // Every call switches absolute spacing back to natural, so after
        // setLineSpacingRelative(1.5) the absolute getter returns Integer.MIN_VALUE.
        lineSpacingAbsolute = Integer.MIN_VALUE;
    }


    public double getLineSpacingRelative()
    {
        return lineSpacingRelative;
    }


    public int getTextInterpretation()
    {
        return textInterpretation;
    }


    /**
     * No range check is made; the value is stored as given.
     */
    public void setTextInterpretation( int textInterpretation )
    {
        this.textInterpretation = textInterpretation;
    }


    /**
     * @see com.inet.report.TextInterpretationProperties#getTextInterpretationFormula()
     */
    @Override
    public FormulaField getTextInterpretationFormula()
    {
        // Hands the stored formula together with the plain value to
        // PropertyConstants.setPropertyDefault; every formula getter in this class follows this
        // pattern with its own value.
        return PropertyConstants.setPropertyDefault( textInterpretationFormula, getTextInterpretation() );
    }


    /**
     * @see com.inet.report.TextInterpretationProperties#setTextInterpretationFormula(FormulaField)
     */
    @Override
    public void setTextInterpretationFormula( FormulaField formulaField )
    {
        // The formula being replaced goes to resetOldFormulaReferences before the field is
        // overwritten, because afterwards this element keeps no reference to it; every formula
        // setter here keeps this order.
        FormulaField.resetOldFormulaReferences( textInterpretationFormula );
        // Key 1061 is the same key readStringProps and setPropertyFormulaNew use for text
        // interpretation, so a formula loaded under that key is routed back to this setter.
        textInterpretationFormula = setPropertyFormulaType( formulaField, 1061, "text interpretation" );
    }


    /**
     * @see HyperlinkProperties#getBaseUrl()
     */
    @Override
    public String getBaseUrl()
    {
        return baseUrl;
    }


    /**
     * @see HyperlinkProperties#getBaseUrlFormula()
     */
    @Override
    public FormulaField getBaseUrlFormula()
    {
        return PropertyConstants.setPropertyDefault( baseUrlFormula, getBaseUrl() );
    }


    /**
     * @see HyperlinkProperties#setBaseUrl(java.lang.String)
     */
    @Override
    public void setBaseUrl( String baseUrl )
    {
        this.baseUrl = baseUrl;
    }


    /**
     * @see HyperlinkProperties#setBaseUrlFormula(com.inet.report.FormulaField)
     */
    @Override
    public void setBaseUrlFormula( FormulaField fml )
    {
        FormulaField.resetOldFormulaReferences( baseUrlFormula );
        // Key 121214 is also the key under which readStringProps reads the plain base url.
        baseUrlFormula = setPropertyFormulaType( fml, 121214, "base url" );
    }


    /**
     * @see com.inet.report.AbstractValueElement#paramString()
     */
    @Override
    public String paramString()
    {
        // Starts from the superclass description and appends the field on its own indented line.
        StringBuilder sb = new StringBuilder( super.paramString() );
        sb.append( "\n\t" );
        if( field != null )
        {
            sb.append( Msg.getMsg( "withField", field.paramString() ) );
        }
        else
        {
            // Without a field, the message receives the text null from String.valueOf.
            sb.append( Msg.getMsg( "withField", String.valueOf( field ) ) );
        }
        return sb.toString();
    }


    /**
     * Get the layout parser.
     * 
     * @return The parser for the current text.
     */
    CCParser getCCParser()
    {
        // The parser is kept in a transient field, so it is not serialized and is null on a
        // deserialized element until setCCParser is called again.
        return parser;
    }


    /**
     * Set the layout parser.
     * 
     * @param parser The parser for the current text.
     */
    void setCCParser( CCParser parser )
    {
        this.parser = parser;
    }


    @Override
    public List<FormulaField> getPropertyFormulas()
    {
        // Extends the superclass list in place with nine entries, one per formula property of this
        // class, in a fixed order; each entry is whatever the matching getter returns, not
        // necessarily a formula that was set.
        List<FormulaField> f = super.getPropertyFormulas();
        f.add( getBaseUrlFormula() );
        f.add( getFirstLineIndentFormula() );
        f.add( getGlyphOrientationFormula() );
        f.add( getLeftIndentFormula() );
        f.add( getLineSpacingAbsoluteFormula() );
        f.add( getLineSpacingRelativeFormula() );
        f.add( getRightIndentFormula() );
        f.add( getTextInterpretationFormula() );
        f.add( getTextRotationFormula() );
        return f;
    }


    @Override
    public void resetReferences()
    {
        super.resetReferences();
        // Only a present field gets a refresh event; without a field the superclass reset has
        // still run, and only a warning with the element and its position is logged.
        if( getField() != null )
        {
            renderer.getFields().initiateRefreshEvent( getField(), 2 );
        }
        else
        {
            BaseUtils.warning( "Warning! " + this + " at " + getX() + ", " + getY() + " has a null field!" );
        }
    }


    /**
     * @see com.inet.report.AbstractValueElement#changeAllAliases(String, String, com.inet.report.Datasource)
     */
    @Override
    void changeAllAliases( String oldAlias, String newAlias, Datasource sd ) throws ReportException
    {
        // Applies only when the field is an SQLField and the old alias is empty; the field is then
        // looked up again under the new alias, e.g. new alias Orders and field name Amount give
        // Orders.Amount.
        if( field instanceof SQLField && oldAlias.length() == 0 )
        {
            String fullName = newAlias + "." + field.getName();
            DatabaseField newField = renderer.getEngine().getFields().getDatabaseField( fullName );
            if( newField == null )
            {
                Object[] arguments = new Object[]{ field.getName(), newAlias };
                // Thrown before the superclass call, so the element keeps its field and the
                // superclass alias change does not happen.
                throw ReportExceptionFactory.createReportException( ErrorCode.FieldReferenced, arguments );
            }
            setField( newField );
        }
        super.changeAllAliases( oldAlias, newAlias, sd );
    }


    @Override
    public int getGlyphOrientation()
    {
        return glyphOrientation;
    }


    @Override
    public void setGlyphOrientation( int glyphOrientation )
    {
        // Validation runs before the assignment, so the value is stored only after the check
        // returns.
        TextPropertiesUtils.checkGlyphOrientation( glyphOrientation );
        this.glyphOrientation = glyphOrientation;
    }


    @Override
    public void setGlyphOrientationFormula( FormulaField glyphOrientationFormula )
    {
        FormulaField.resetOldFormulaReferences( this.glyphOrientationFormula );
        // Key 1110 matches the glyph orientation case in setPropertyFormulaNew.
        this.glyphOrientationFormula = setPropertyFormulaType( glyphOrientationFormula, 1110, "glyph orientation" );
    }


    @Override
    public FormulaField getGlyphOrientationFormula()
    {
        return PropertyConstants.setPropertyDefault( glyphOrientationFormula, getGlyphOrientation() );
    }


    @Override
    public void setTextRotation( int textRotation )
    {
        // Validation runs before the assignment, so the value is stored only after the check
        // returns.
        TextPropertiesUtils.checkTextRotation( textRotation );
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
    public void setTextRotationFormula( FormulaField formulaField )
    {
        FormulaField.resetOldFormulaReferences( textRotationFormula );
        // Key 1009 matches the text rotation case in setPropertyFormulaNew.
        textRotationFormula = setPropertyFormulaType( formulaField, 1009, "text rotation" );
    }


    @Override
    public void setCanGrow( boolean canGrow )
    {
        super.setCanGrow( canGrow );
        // The value type is read after the superclass has stored the flag; for types 6 and 7 the
        // limit is then forced to 1, a value setCanGrowCount accepts.
        int type = getField().valueType;
        // number and currency fields
        if( type == 6 || type == 7 )
        {
            setCanGrowCount( 1 );
        }
    }


    @Override
    public void setCanGrowCount( int canGrowCount )
    {
        int type = getField().valueType;
        // For types 6 and 7 only the limits 0 and 1 pass, so 2 or -1 throw before anything is
        // stored; for other types every value goes to the superclass unchanged.
        if( ( type == 6 || type == 7 ) && ( canGrowCount > 1 || canGrowCount < 0 ) )
        {
            throw new IllegalArgumentException( "Number or Currency Fields can only have a 'can grow' limit of 0 or 1" );
        }
        super.setCanGrowCount( canGrowCount );
    }

    @Override
    void readStringProps( int ind, String val )
    {
        // Each key is parsed with the type its setter expects, so a non-numeric value for a
        // numeric key fails in Integer.parseInt or Double.parseDouble. Because the two
        // line-spacing setters reset each other, the key read last wins: 121212 with 1.5 followed
        // by 121213 with 240 leaves absolute 240 and relative -Double.MAX_VALUE.
        switch( ind )
        {
            case 1061:
                setTextInterpretation( Integer.parseInt( val ) );
                break;
            case 1062:
                setFirstLineIndent( Integer.parseInt( val ) );
                break;
            case 1063:
                setLeftIndent( Integer.parseInt( val ) );
                break;
            case 1064:
                setRightIndent( Integer.parseInt( val ) );
                break;
            case 121212:
                setLineSpacingRelative( Double.parseDouble( val ) );
                break;
            case 121213:
                setLineSpacingAbsolute( Integer.parseInt( val ) );
                break;
            case 121214:
                setBaseUrl( val );
                break;
            default:
                break;
        }
        // The superclass sees every key, including the ones handled above.
        super.readStringProps( ind, val );
    }


    @Override
    void readStringPropsXML2( String ind, String val )
    {
        // A name that is no StringProps constant makes valueOf throw; prop then stays
        // DefaultAttribute and the switch ignores the entry.
        StringProps prop = Element.StringProps.DefaultAttribute;
        try
        {
            prop = StringProps.valueOf( ind );
        }
        catch( IllegalArgumentException e )
        {
            // ignore
        }
        switch( prop )
        {
            case TextInterpretation:
                setTextInterpretation( Integer.parseInt( val ) );
                break;
            case BaseUrl:
                setBaseUrl( val );
                break;
            default:
                break;
        }
    }


    @Override
    void printStringPropertiesImplXML2( StringBuilder sb, int ntabs )
    {
        ParagraphPropertiesUtils.printParagraphPropertiesXML2( this, sb, ntabs );
        TextInterpretationPropertiesUtils.printTextInterpretationPropertiesXML2( this, sb, ntabs );
    }


    @Override
    void setPropertyFormulaNew( FormulaField formulaField )
    {
        // Dispatches a loaded formula by its propertyType to the setter that registers it under
        // the same key; keys not listed go to the superclass.
        switch( formulaField.propertyType )
        {
            case 1009:
                setTextRotationFormula( formulaField );
                break;
            case 1061:
                setTextInterpretationFormula( formulaField );
                break;
            case 1062:
                setFirstLineIndentFormula( formulaField );
                break;
            case 1063:
                setLeftIndentFormula( formulaField );
                break;
            case 1064:
                setRightIndentFormula( formulaField );
                break;
            case 1110:
                setGlyphOrientationFormula( formulaField );
                break;
            case 121212:
                setLineSpacingRelativeFormula( formulaField );
                break;
            case 121213:
                setLineSpacingAbsoluteFormula( formulaField );
                break;
            case 121214:
                setBaseUrlFormula( formulaField );
                break;
            default:
                super.setPropertyFormulaNew( formulaField );
                break;
        }
    }


    @Override
    public FormulaField getFirstLineIndentFormula()
    {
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
    public void setFirstLineIndentFormula( FormulaField formulaField )
    {
        FormulaField.resetOldFormulaReferences( firstLineIndentFormula );
        this.firstLineIndentFormula = setPropertyFormulaType( formulaField, 1062, "indent first line" );
    }


    @Override
    public void setLeftIndentFormula( FormulaField formulaField )
    {
        FormulaField.resetOldFormulaReferences( leftIndentFormula );
        this.leftIndentFormula = setPropertyFormulaType( formulaField, 1063, "left indent" );
    }


    @Override
    public void setLineSpacingAbsoluteFormula( FormulaField formulaField )
    {
        FormulaField.resetOldFormulaReferences( lineSpacingAbsoluteFormula );
        this.lineSpacingAbsoluteFormula =
            setPropertyFormulaType( formulaField, 121213, "line spacing absolute" );
    }


    @Override
    public void setLineSpacingRelativeFormula( FormulaField formulaField )
    {
        FormulaField.resetOldFormulaReferences( lineSpacingRelativeFormula );
        this.lineSpacingRelativeFormula = setPropertyFormulaType( formulaField, 121212, "line spacing relative" );
    }


    @Override
    public void setRightIndentFormula( FormulaField rightIndentFormula )
    {
        FormulaField.resetOldFormulaReferences( this.rightIndentFormula );
        this.rightIndentFormula = setPropertyFormulaType( rightIndentFormula, 1064, "right indent" );
        this.rightIndentFormula = rightIndentFormula;
    }

    /**
     * @see com.inet.report.AbstractValueElement#parseElement(com.inet.report.parser.XMLTag, java.lang.String, org.xml.sax.Attributes, java.util.Map)
     */
    @Override
    public NodeParser parseElement( XMLTag tag, String qName, Attributes atts, Map<String, Object> context ) throws FatalParserException
    {
        // A non-null tag means the parser is inside a property group; the groups listed first are
        // handled entirely by the superclass.
        if( tag != null )
        {
            switch( tag )
            {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                case FontProperties:
                case NumberProperties:
                case DateProperties:
                case TimeProperties:
                case DateTimeProperties:
                case BooleanProperties:
                    return super.parseElement( tag, qName, atts, context );
                case TextProperties:
                    // Inside text properties only PropertyFormula children go to the superclass;
                    // every other child is read as attributes by TextPropertiesUtils and gets no
                    // child parser.
                    if( qName.equals( XMLTag.PropertyFormula.name() ) )
                        return super.parseElement( tag, qName, atts, context );
                    TextPropertiesUtils.readTextProperties( this, qName, atts );
                    return null;
                case StringProperties:
                    if( qName.equals( XMLTag.PropertyFormula.name() ) )
                        return super.parseElement( tag, qName, atts, context );
                    // String property children without a value attribute are skipped.
                    String value = atts.getValue( "value" );
                    if( value == null )
                        return null;
                    ParagraphPropertiesUtils.readStringPropsXML2( this, qName, value );
                    return null;
                default:
                    break;
            }
        }

        // Reached when tag is null or the group is not listed above; from here on the child is
        // chosen by its own element name.
        XMLTag tagValue = XMLTag.getValueOf( qName );
        switch( tagValue )
        {
            case Field:
            {
                // group name fields inside a cross table are parsed by their group
                String fType = atts.getValue( "type" );
                if( fType != null )
                {
                    String valueType = atts.getValue( "valueType" );
                    // valueType stays -1 when the attribute is missing.
                    int inteType = -1;
                    if( valueType != null )
                    {
                        inteType = Integer.valueOf( valueType );
                    }
                    // A group name field inside a cross table gets its value type and a group
                    // number type from its parent, 1 under a CrossTabColumn and 2 under a
                    // CrossTabRow; its group is returned as the parser for the nested content.
                    if( fType.equals( "GroupNameField" ) && inCrossTable )
                    {
                        field.inCrossTable = true;
                        field.setValueType( inteType );

                        //now set group Number
                        if( parentElement instanceof CrossTabColumn )
                        {
                            field.groupNumberType = 1;
                        }
                        else if( parentElement instanceof CrossTabRow )
                        {
                            field.groupNumberType = 2;
                        }
                        return field.getGroup();
                    }
                }
                break;
            }
            case Reference:
                // Outside a cross table the referenced field replaces the current one, and this
                // element is removed as reference holder from the old field and added to the new
                // one; either field may be null.
                if( !inCrossTable )
                {
                    Field f = Fields.extractField( atts, renderer );
                    if( field != null )
                    {
                        field.removeReferenceHolder( this );
                    }
                    field = f;
                    if( field != null )
                    {
                        field.addReferenceHolder( this );
                    }
                }
                break;
            case PropertyFormula:
                try
                {
                    // The new formula gets type 3 and the text 0 only while setPropertyFormulaType
                    // registers it, then its text is emptied and it is returned as the parser for
                    // its body; any exception on the way is swallowed and null is returned.
                    FormulaField f = new FormulaField( renderer );
                    f.setFormulaType( 3 );
                    f.setFormulaWithoutParsing( "0" );
                    setPropertyFormulaType( f, 3, "" );
                    f.setFormulaWithoutParsing( "" );
                    return f;
                }
                catch( Exception e )
                {
                    // ignore
                }
                break;
            default:
                break;
        }
        return null;
    }

    @Override
    public void parseEndElement( XMLTag tag, String qName, Map<String, Object> context ) throws FatalParserException
    {
        // Guarantees a non-null field once loading ends, using an UnknownField placeholder if no
        // reference was resolved.
        if( field == null )
        {
            field = new Fields.UnknownField();
        }
        super.parseEndElement( tag, qName, context );
    }


    @Override
    public void parseText( String uri, Map<String, Object> context )
    {
        // ignore
    }


    @Override
    void saveXML2( PrintWriter pw, int ntabs )
    {
        // The post-increment gives the opening and closing tags the current indent while every
        // child is written one level deeper.
        String tabs = BaseUtils.getIndent( ntabs++ );
        pw.print( tabs + "<" + "Element" + CoderXML.printParameter( "type", getTypeAsString() ) + printSizeAndPosition() + ">\n" );

        // The cross-table flag is copied to the field first because it decides below how the field
        // is written.
        if( field != null && inCrossTable )
        {
            field.inCrossTable = true;
        }

        printCommonPropertiesXML2( pw, ntabs, defaultAttributes );
        printBorderPropertiesXML2( pw, ntabs, defaultAttributes );
        printFontPropertiesXML2( pw, ntabs );
        printFieldPropertiesXML2( pw, ntabs );
        printHyperlinkPropertiesXML2( pw, ntabs );

        TextPropertiesUtils.printTextPropertiesXML2( this, pw, ntabs );

        //save field in subtree if needed
        if( field != null && !field.inCrossTable )
        {
            // Outside a cross table only a reference to the field is written, built in a temporary
            // StringBuilder and then printed.
            StringBuilder sb = new StringBuilder();
            CoderXML.writeFieldReferenceXML2( sb, ntabs, field, "field" );
            pw.print( sb );
        }
        if( field != null && field.inCrossTable )
        {
            // Inside a cross table the field writes its full subtree, which parseElement reads
            // back through its Field case.
            field.saveXML2( pw, ntabs );
        }

        // end element
        pw.print( tabs + "<" + '/' + "Element" + ">\n" );
    }

    @Override
    public List<? extends ReportComponent> getSubComponents()
    {
        return null;
    }

}
