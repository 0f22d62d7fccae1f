package com.inet.report;

import com.inet.report.layout.LayoutListener;
import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Field element in a report. This element is used for displaying all types of values
 *
 */
public class FieldElement extends AbstractValueElement implements ParagraphProperties, TextProperties, TextInterpretationProperties, ReferenceHolder, HyperlinkProperties {

    /**
     * Starts at 0; setGlyphOrientation validates through TextMetrics before storing, but
     * setGlyphOrientationFormula stores any formula unchecked.
     */
    private int glyphOrientation = 0;

    private int textRotation;

    private FormulaField glyphOrientationFormula = null;

    private FormulaField textRotationFormula = null;

    /**
     * All three are in pixels. Left and right reject negative values in their setters, while the
     * first line indent accepts any int, including negatives.
     */
    private int leftIndent, firstLineIndent, rightIndent;

    //setting one of the line spacings disables the other one
    private int lineSpacingAbsolute = Integer.MIN_VALUE; //# Pixels

    /**
     * Paired with lineSpacingAbsolute. When absolute spacing is active this holds
     * -Double.MAX_VALUE, and when absolute is Integer.MIN_VALUE this is a real factor (1 by
     * default).
     */
    private double lineSpacingRelative = 1; //Factor

    private FormulaField leftIndentFormula = null, rightIndentFormula = null, firstLineIndentFormula = null, lineSpacingAbsoluteFormula = null,
        lineSpacingRelativeFormula = null, baseUrlFormula = null;

    private String baseUrl = null;

    /**
     * Transient, so after deserialization this is null until setLayout is called again.
     */
    private transient LayoutListener layout = null; //not serialized

    /**
     * Creates a new field element
     * 
     * @param report the report the element belongs to
     * @param section the section the element belongs to
     */
    FieldElement( Report report, Section section ) {
        super( 36, report, section );
    }

    /**
     * Returns the first line indent in pixels
     * 
     * @return first line indent in pixels
     */
    public int getFirstLineIndent() {
        return firstLineIndent;
    }

    /**
     * Sets the indent for the first line of this paragraph
     * 
     * @param firstLineIndent the indent in pixels
     */
    public void setFirstLineIndent( int firstLineIndent ) {
        this.firstLineIndent = firstLineIndent;
    }

    /**
     * Returns the indent in pixels
     * 
     * @return the indent in pixels
     */
    public int getLeftIndent() {
        return leftIndent;
    }

    /**
     * Sets the left indent of this paragraph
     * 
     * @param leftIndent the left indent in pixels. Must not be negative
     */
    public void setLeftIndent( int leftIndent ) {
        if( leftIndent < 0 ) {
            throw ArgumentExceptions.negativeParamException( report.getEngine(), "leftIndent", leftIndent );
        }
        this.leftIndent = leftIndent;
    }

    /**
     * Returns the indent in pixels
     * 
     * @return the indent in pixels
     */
    public int getRightIndent() {
        return rightIndent;
    }

    /**
     * Sets the right indent of this paragraph
     * 
     * @param rightIndent the right indent in pixels. Must not be negative
     */
    public void setRightIndent( int rightIndent ) {
        if( rightIndent < 0 ) {
            throw ArgumentExceptions.negativeParamException( report.getEngine(), "rightIndent", rightIndent );
        }
        this.rightIndent = rightIndent;
    }

    /**
     * Sets the line spacing in pixels and disables the relative line spacing.
     * To disable absolute line spacing set it to Integer.MIN_VALUE, this also
     * resets the relative line spacing to 1.
     * 
     * @param lineSpacingAbsolute the desired absolute line spacing; must not be
     *            negative except Integer.MIN_VALUE
     */
    public void setLineSpacingAbsolute( int lineSpacingAbsolute ) {
        // Integer.MIN_VALUE is the only negative value accepted; it means "no absolute spacing".
        if( lineSpacingAbsolute < 0 && lineSpacingAbsolute != Integer.MIN_VALUE ) {
            throw ArgumentExceptions.negativeParamException( report.getEngine(), "lineSpacingAbsolute", lineSpacingAbsolute );
        }
        this.lineSpacingAbsolute = lineSpacingAbsolute;
        // Keeps the pair consistent. For example, setLineSpacingAbsolute(12) gives absolute 12 and
        // relative -Double.MAX_VALUE, and setLineSpacingAbsolute(Integer.MIN_VALUE) gives absolute
        // MIN_VALUE and relative 1.
        if( lineSpacingAbsolute == Integer.MIN_VALUE ) {
            lineSpacingRelative = 1;
        } else {
            lineSpacingRelative = -Double.MAX_VALUE;
        }
    }

    /**
     * the line spacing in pixels. If not set it returns Integer.MIN_VALUE
     * 
     * @return the desired absolute line spacing or Integer.MIN_VALUE
     */
    public int getLineSpacingAbsolute() {
        return lineSpacingAbsolute;
    }

    /**
     * Sets the relative line spacing and disables the absolute line spacing.
     * Setting it to -Double.MAX_VALUE resets it to 1.
     * 
     * @param lineSpacingRelative the desired relative line spacing
     */
    public void setLineSpacingRelative( double lineSpacingRelative ) {
        // Every negative except -Double.MAX_VALUE is rejected, and 0 is accepted. A plain
        // subtraction works for the test: for -1 the difference rounds to Double.MAX_VALUE, far
        // above 0.001.
        if( lineSpacingRelative < 0 && Math.abs( lineSpacingRelative - -Double.MAX_VALUE ) > 0.001 ) {
            throw ArgumentExceptions.invalidArgumentException( report.getEngine(), Double.toString( lineSpacingRelative ), "lineSpacingRelative" );
        }
        if( Math.abs( lineSpacingRelative - -Double.MAX_VALUE ) < 0.001 ) { //-Double.MAX_VALUE is the stop convention
            this.lineSpacingRelative = 1;
        } else {
            this.lineSpacingRelative = lineSpacingRelative;
        }
        // Runs in both branches, so passing -Double.MAX_VALUE returns both spacings to their
        // defaults (relative 1, absolute unset).
        lineSpacingAbsolute = Integer.MIN_VALUE;
    }

    /**
     * Gets the relative line spacing. It is -Double.MAX_VALUE while an
     * absolute line spacing is set
     * 
     * @return the desired relative line spacing
     * 
     */
    public double getLineSpacingRelative() {
        return lineSpacingRelative;
    }

    /**
     * Not supported, the line spacing is set via lineSpacingAbsolute.
     *
     * @return always 0
     */
    public int getLineSpacing() {
        // A value set through setLineSpacing is read back through getLineSpacingAbsolute, not
        // here.
        return 0;
    }

    /**
     * Sets the absolute line spacing.
     *
     * @param value the line spacing in pixels; must not be negative except Integer.MIN_VALUE
     */
    public void setLineSpacing( int value ) {
        // Same range rule as setLineSpacingAbsolute; checked here so the error names the parameter
        // "value".
        if( value < 0 && value != Integer.MIN_VALUE ) {
            throw ArgumentExceptions.negativeParamException( report.getEngine(), "value", value );
        }
        setLineSpacingAbsolute( value );
    }

    /**
     * Not supported, the line spacing is set via lineSpacingAbsolute.
     *
     * @return always 0
     */
    public int getLineSpacingType() {
        return 0;
    }

    /**
     * Not supported, does nothing.
     *
     * @param value ignored
     */
    public void setLineSpacingType( int value ) {
    }

    /**
     * Returns the current text interpretation mode specified for the field.
     * 
     * @return the text interpretation mode specified using one of the
     *         constants.
     */
    public int getTextInterpretation() {
        return textInterpretation;
    }

    /**
     * (re-)sets the field text interpretation mode. Note that this method
     * doesn't modify the FormulaField reference that has been set via
     * setTextInterpretationFormula().
     * 
     * @param textInterpretation the mode
     */
    public void setTextInterpretation( int textInterpretation ) {
        this.textInterpretation = textInterpretation;
    }

    /**
     * Return the current FormulaField object used as dynamic text enabler or
     * null if not specified.
     * 
     * @return the FormulaField object
     */
    public FormulaField getTextInterpretationFormula() {
        return textInterpretationFormula;
    }

    /**
     * Sets a fieldFormula as the dynamic text enabler to enable setting
     * text/html value dynamic at run time via a formula.
     * 
     * @param fieldFormula the formula that replaces the previous one
     */
    public void setTextInterpretationFormula( FormulaField fieldFormula ) {
        // The old formula is released before the new one is bound. 1061 is the same property code
        // that applyAttribute and assignFormula map to text interpretation.
        FormulaField.release( textInterpretationFormula );
        textInterpretationFormula = bindPropertyFormula( fieldFormula, 1061, "text interpretation" );
    }

    /**
     * Gets the base URL
     * 
     * @return the base URL as String or null
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Gets the FormulaField if the base URL defined from a formula field otherwise null
     * 
     * @return the FormulaField
     */
    public FormulaField getBaseUrlFormula() {
        return baseUrlFormula;
    }

    /**
     * Sets the base URL
     * 
     * @param baseUrl the base URL
     */
    public void setBaseUrl( String baseUrl ) {
        this.baseUrl = baseUrl;
    }

    /**
     * Sets the base URL
     * 
     * @param baseUrlFormula the base URL as FormulaField
     */
    public void setBaseUrlFormula( FormulaField baseUrlFormula ) {
        // Stored as given with no release or binding. The static baseUrl and this formula are
        // independent, and setting one does not clear the other.
        this.baseUrlFormula = baseUrlFormula;
    }

    @Override
    public String paramString() {
        StringBuffer sb = new StringBuffer( super.paramString() );
        sb.append( "\n\t" );
        // With no field the message gets the text "null" from string concatenation.
        if( valueField != null ) {
            sb.append( report.getEngine().getMsg( "withField", valueField.paramString() ) );
        } else {
            sb.append( report.getEngine().getMsg( "withField", "" + valueField ) );
        }
        return sb.toString();
    }

    @Override
    void writeElement( PrintWriter p, int indent ) throws ReportException {
        String wstr = BaseUtils.getSpaces( indent );
        indent++;
        p.print( wstr + "<" + "Element" + XmlWriterUtil.attributeString( "type", getTypeAsString() )
            + getAdditionalAttributes() + ">\n" );
        // For inline fields the flag is forced on before writing. It stays set on the field
        // afterwards, and both branches below read it.
        if( valueField != null ) {
            if( inlineField ) { //write usual fields not as reference
                valueField.writeAsSubElement = true;
            }
        }
        writeCommonProperties( p, indent, defaults );
        writeBorderProperties( p, indent, defaults );
        writeFontProperties( p, indent );
        writeLegacyProperties( p, indent );
        writeHyperlinkProperties( p, indent );
        TextMetrics.writeProperties( this, p, indent );
        // Exactly one of reference or subelement is written, because both tests read the same
        // writeAsSubElement flag.
        if( valueField != null ) {
            if( !valueField.writeAsSubElement ) { //write a reference to the field
                StringBuffer sb = new StringBuffer();
                XmlWriterUtil.writeFieldReference( sb, indent, valueField, "field" );
                p.print( sb );
            }
        }
        if( valueField != null ) {
            if( valueField.writeAsSubElement ) { //write usual fields as subelement
                valueField.writeXml( p, indent );
            }
        }
        p.print( wstr + "<" + "/" + "Element" + ">\n" );
    }

    @Override
    void resolveDatabaseField( String tableAlias, String fieldName, Datasource db ) throws ReportException {
        // SQL fields are re-looked-up under a qualified name. For example, fieldName "Orders" and
        // field name "Total" give "Orders.Total". setField runs before super, so the superclass
        // sees the replacement.
        if( valueField instanceof SQLField ) {
            String newFieldName = fieldName + "." + valueField.getName();
            //try and find a field with the new name:
            setField( report.getEngine().getFields().getDatabaseField( newFieldName ) );
        }
        super.resolveDatabaseField( tableAlias, fieldName, db );
    }

    final int getEffectiveMode( Report report ) {
        // The formula value wins over the static textInterpretation. Mode 3 falls back to 2 when
        // the report cannot paint.
        int theMode = getFormulaInt( report, textInterpretationFormula, textInterpretation, valueField );
        if( theMode == 3 ) {
            if( !report.canPaint() ) {
                theMode = 2;
            }
        }
        return theMode;
    }

    /**
     * Returns the layout component that was set for this element.
     * 
     * @return the layout component or null
     */
    LayoutListener applyDefaultsForType() {
        // Returns only what setLayout stored: null before that call or after deserialization.
        return layout;
    }

    /**
     * Sets the layout component that renders this element
     * 
     * @param l the layout component to render this
     */
    void setLayout( LayoutListener l ) {
        layout = l;
    }

    /**
     * Returns all formulas specified by this element.
     * 
     * @return a List of FormulaField objects.
     */
    @Override
    public List getPropertyFormulas() {
        // Appends to the list from the superclass. A null text interpretation formula is not
        // added.
        List ret = super.getPropertyFormulas();
        if( textInterpretationFormula != null ) {
            ret.add( textInterpretationFormula );
        }
        return ret;
    }

    /**
     * Resets the references of this element
     */
    @Override
    public void resetReferences() {
        // A missing field is only logged, and a ReportException from updateReference is logged
        // rather than thrown, so the reset never fails here.
        super.resetReferences();
        try {
            if( getField() != null ) {
                getEngine().getFields().updateReference( getField(), 2 );
            } else {
                BaseUtils.logWarn( "Warning! " + this + " at " + getX() + ", " + getY() + " has a null field!" );
            }
        } catch( ReportException ex ) {
            BaseUtils.logError( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getGlyphOrientation() {
        return this.glyphOrientation;
    }

    /**
     * {@inheritDoc}
     */
    public void setGlyphOrientation( int orientation ) {
        // The check runs before the assignment, so an invalid orientation leaves the previous
        // value in place.
        TextMetrics.checkGlyphOrientation( report, orientation );
        this.glyphOrientation = orientation;
    }

    /**
     * {@inheritDoc}
     */
    public void setGlyphOrientationFormula( FormulaField formulaField ) {
        this.glyphOrientationFormula = formulaField;
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getGlyphOrientationFormula() {
        return this.glyphOrientationFormula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTextRotation( int rotation ) {
        // The check runs before the assignment, so an invalid rotation leaves the previous value
        // in place.
        TextMetrics.checkTextRotation( report, rotation );
        this.textRotation = rotation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTextRotation() {
        return this.textRotation;
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getTextRotationFormula() {
        return this.textRotationFormula;
    }

    /**
     * {@inheritDoc}
     */
    public void setTextRotationFormula( FormulaField formulaField ) {
        this.textRotationFormula = formulaField;
    }

    /**
     * Sets if Element can grow. If the field element contain currency or number value the growing is enabled by one line
     * 
     * @param canGrow true if the element can grow vertical
     */
    @Override
    public void setCanGrow( boolean canGrow ) {
        super.setCanGrow( canGrow );
        // getField() must not be null here. For value types 6 and 7 the count is set to 1 whether
        // canGrow is true or false.
        final int fieldValueType = getField().valueTypeCode;
        if( fieldValueType == 6 || fieldValueType == 7 ) {
            setCanGrowCount( 1 );
        }
    }

    /**
     * Sets how many times element can grow. By currency and number fields that can grow maximal one time.
     * 
     * @param lines The growing line count
     * @throws IllegalArgumentException if the element can not grow for given line count.
     */
    @Override
    public void setCanGrowCount( int lines ) {
        final int fieldValueType = getField().valueTypeCode;
        // Value types 6 and 7 allow only 0 or 1; every other type passes any count on to the
        // superclass.
        if( (fieldValueType == 6 || fieldValueType == 7) && (lines > 1 || lines < 0) ) {
            throw new IllegalArgumentException( "Number or Currency Fields can only have a 'can grow' limit of 0 or 1" );
        }
        super.setCanGrowCount( lines );
    }

    /**
     * Applies an attribute from formword xml file
     * 
     * @param code the code of the id
     * @param attr the content as String
     */
    @Override
    void applyAttribute( int code, String attr ) {
        // Known codes set the matching property, but every code, handled or not, is still passed
        // to the superclass. Parse failures throw NumberFormatException.
        switch( code ) {
            case 1061:
                setTextInterpretation( Integer.parseInt( attr ) );
                break;
            case 1062:
                setFirstLineIndent( Integer.parseInt( attr ) );
                break;
            case 1063:
                setLeftIndent( Integer.parseInt( attr ) );
                break;
            case 1064:
                setRightIndent( Integer.parseInt( attr ) );
                break;

            // Relative and absolute spacing disable each other, so whichever of 121212 and 121213
            // is applied last decides the spacing.
            case 121212:
                setLineSpacingRelative( Double.parseDouble( attr ) );
                break;
            case 121213:
                setLineSpacingAbsolute( Integer.parseInt( attr ) );
                break;
            case 121214:
                setBaseUrl( attr );
                break;
        }

        super.applyAttribute( code, attr );
    }

    @Override
    void applyStringProperty( String prop, String value ) {
        // Unknown names fall back to DefaultAttribute, which matches no case and is neither
        // applied nor passed on.
        Element.StringProps prop2 = Element.StringProps.DefaultAttribute;
        try {
            prop2 = Element.StringProps.valueOf( prop );
        } catch( IllegalArgumentException e ) {
            //unknown property, keep the default
        }
        switch( prop2 ) {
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
    void appendProperties( StringBuffer sb, int indent ) {
        ParagraphUtils.describeWithNames( this, sb, indent );
        TextInterpretationWriter.writeTextInterpretationProps( this, sb, indent );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void appendDetails( StringBuffer sb, int indent ) {
        ParagraphUtils.describe( this, sb, indent );
        TextInterpretationWriter.writeTextInterpretationPlain( this, sb, indent );
    }

    @Override
    void assignFormula( FormulaField field ) {
        // Only the base URL case also reaches the superclass. Every other listed property is
        // handled here alone.
        switch( field.propertyId ) {
            case 1009:
                setTextRotationFormula( field );
                break;
            case 1061:
                setTextInterpretationFormula( field );
                break;
            case 1062:
                setFirstLineIndentFormula( field );
                break;
            case 1063:
                setLeftIndentFormula( field );
                break;
            case 1064:
                setRightIndentFormula( field );
                break;
            case 1110:
                setGlyphOrientationFormula( field );
                break;
            case 121212:
                setLineSpacingRelativeFormula( field );
                break;
            case 121213:
                setLineSpacingAbsoluteFormula( field );
                break;
            case 121214:
                setBaseUrlFormula( field );
                //falls through, the formula is also passed to the super class

            default:
                super.assignFormula( field );
                break;
        }

    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getFirstLineIndentFormula() {
        return firstLineIndentFormula;
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getLeftIndentFormula() {
        return leftIndentFormula;
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getLineSpacingAbsoluteFormula() {
        return lineSpacingAbsoluteFormula;
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getLineSpacingRelativeFormula() {
        return lineSpacingRelativeFormula;
    }

    /**
     * {@inheritDoc}
     */
    public FormulaField getRightIndentFormula() {
        return rightIndentFormula;
    }

    /**
     * {@inheritDoc}
     */
    public void setFirstLineIndentFormula( FormulaField formulaField ) {
        this.firstLineIndentFormula = formulaField;
    }

    /**
     * {@inheritDoc}
     */
    public void setLeftIndentFormula( FormulaField formulaField ) {
        this.leftIndentFormula = formulaField;
    }

    /**
     * {@inheritDoc}
     */
    public void setLineSpacingAbsoluteFormula( FormulaField formulaField ) {
        this.lineSpacingAbsoluteFormula = formulaField;
    }

    /**
     * {@inheritDoc}
     */
    public void setLineSpacingRelativeFormula( FormulaField formulaField ) {
        this.lineSpacingRelativeFormula = formulaField;
    }

    /**
     * {@inheritDoc}
     */
    public void setRightIndentFormula( FormulaField formulaField ) {
        this.rightIndentFormula = formulaField;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( ReportElement enclosingReportElement, String qname, Attributes atts, Map refResolve ) throws ElementParseException {
        // Property groups are dispatched by the enclosing element. Groups not listed fall through
        // to the name-based handling below.
        if( enclosingReportElement != null ) {
            switch( enclosingReportElement ) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                case FontProperties:
                case NumberProperties:
                case DateProperties:
                case TimeProperties:
                case DateTimeProperties:
                case BooleanProperties:
                    return super.parseElement( enclosingReportElement, qname, atts, refResolve );
                case TextProperties:
                    if( qname.equals( ReportElement.PropertyFormula.name() ) ) {
                        return super.parseElement( enclosingReportElement, qname, atts, refResolve );
                    }
                    // Non-formula text properties are applied here and have no sub-nodes, hence
                    // null.
                    TextMetrics.parseAttribute( this, qname, atts );
                    return null;
                case StringProperties:
                    if( qname.equals( ReportElement.PropertyFormula.name() ) ) {
                        return super.parseElement( enclosingReportElement, qname, atts, refResolve );
                    }
                    final String value = atts.getValue( "value" );
                    // A string property without a "value" attribute is ignored.
                    if( value == null ) {
                        return (null);
                    }
                    ParagraphUtils.setAttribute( this, qname, value );
                    return null;
            }
        }

        // elements that are not handled as properties above

        final ReportElement element = ReportElement.fromName( qname );
        switch( element ) {
            case Field:
                String fieldType = atts.getValue( "type" );
                if( fieldType != null ) {
                    // A missing valueType leaves -1, and a non-numeric one throws
                    // NumberFormatException.
                    String valueType = atts.getValue( "valueType" );
                    int type = -1;
                    if( valueType != null ) {
                        type = Integer.valueOf( valueType );
                    }
                    if( fieldType.equals( "GroupNameField" ) ) {
                        if( inlineField ) { //group name fields are written inline
                            //the group of the field handles the following sub nodes
                            valueField.writeAsSubElement = true;
                            valueField.setValueType( type );
                            // The container decides the cross tab group type: 1 for a column, 2
                            // for a row, unchanged otherwise.
                            if( container instanceof CrossTabColumn ) {
                                valueField.crossTabGroupType = 1;
                            } else if( container instanceof CrossTabRow ) {
                                valueField.crossTabGroupType = 2;
                            }
                            // The group becomes the parser for the field's sub-nodes.
                            return valueField.getGroup();
                        }
                    }
                }
                break;
            case Reference:
                if( !inlineField ) { //we have also the field element with a field subelement -> ignore the field reference
                    setField( Fields.readReference( atts, report ) );
                }
                break;

            case PropertyFormula:
                try {
                    // Binding runs while the text is "0". The text is then emptied, so the
                    // returned parser starts from empty text.
                    FormulaField field = new FormulaField( report );
                    field.setFormulaType( 3 );
                    field.setFormulaText( "0" );

                    bindPropertyFormula( field, 3, "" );
                    field.setFormulaText( "" );
                    return field;
                } catch( Exception e ) {
                }
                // Any failure while creating or binding the formula is swallowed, and the formula
                // node is skipped.
                return null;
        }

        //no sub-elements will be processed
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement( ReportElement enclosingFormwordElement, String qname, Map refResolve ) throws ElementParseException {
        // After parsing, valueField is never null; an element without a field gets an
        // UnknownField.
        if( valueField == null ) { // no field was read
            valueField = new Fields.UnknownField();
        }
        super.parseEndElement( enclosingFormwordElement, qname, refResolve );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( String textPart, Map refResolve ) {
        // FieldElements contain values from a database and text is ignored
    }

    @Override
    void writeDetailed( PrintWriter p, int indent ) throws ReportException {
        String wstr = BaseUtils.getSpaces( indent );
        indent++;
        p.print( wstr + "<" + "Element" + XmlWriterUtil.attributeString( "type", getTypeAsString() )
            + getAdditionalAttributes() + ">\n" );
        // For inline fields the flag is forced on before writing and stays set, so the branches
        // below write either a reference or a subelement, never both.
        if( valueField != null ) {
            if( inlineField ) { //write usual fields not as reference
                valueField.writeAsSubElement = true;
            }
        }
        writeCommonPropertiesDetailed( p, indent, defaults );
        writeBorderPropertiesDetailed( p, indent, defaults );
        writeFontPropertiesDetailed( p, indent );
        writeProperties( p, indent );
        writeHyperlinkPropertiesDetailed( p, indent );
        TextMetrics.writeTaggedProperties( this, p, indent );
        if( valueField != null ) {
            if( !valueField.writeAsSubElement ) { //write a reference to the field
                StringBuffer sb = new StringBuffer();
                XmlWriterUtil.writeFieldReferenceValue( sb, indent, valueField, "field" );
                p.print( sb );
            }
        }
        if( valueField != null ) {
            if( valueField.writeAsSubElement ) { //write usual fields as subelement
                valueField.writeXmlDetailed( p, indent );
            }
        }
        p.print( wstr + "<" + "/" + "Element" + ">\n" );
    }
}
