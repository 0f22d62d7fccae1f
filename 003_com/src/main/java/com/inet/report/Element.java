package com.inet.report;

import com.inet.lib.list.IntStack;
import com.inet.lib.list.StringIntMap;
import com.inet.report.list.PropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 *   This is the abstract superclass of the elements. As such it defines
 * only properties and methods that are common to all elements. These include
 * the properties in the Format dialog (except the line properties) and access
 * to parent, engine etc. It also specifies a common structure for attributes
 * and formula of each element.
 */
public abstract class Element extends ReportComponent implements BorderProperties, GeneralProperties, Cloneable {

    /**
     * An element of type Text. See {@link Text}.
     */
    public final static int TEXT = 35;

    /**
     * An element of type FieldElement. See {@link FieldElement}.
     */
    public final static int FIELD = 36;

    /**
     * An element of type Line. See {@link Line}.
     */
    public final static int LINE = 37;

    /**
     * An element of type Box. See {@link Box}.
     */
    public final static int BOX = 38;

    /**
     * An element of type Diagram.
     */
    public final static int CHART = 42;

    /**
     * An element of type Picture. See {@link Picture}.
     */
    public final static int PICTURE = 46;

    /**
     * An element of type Subreport. See {@link Subreport}.
     */
    public final static int SUBREPORT = 39;

    /**
     * An element of type BlobField.
     */
    public final static int DATABASE_PICTURE = 48;

    /**
     * An element of type Crosstab. See {@link Crosstab}.
     */
    public final static int CROSSTAB = 49;
    /**
     * Crosstab part codes. Any new code needs an entry both in getTypeAsString and in
     * addTypeSymbols.
     */
    public final static int CROSSTABROW = 51;
    public final static int CROSSTABCOLUMN = 52;
    public final static int CROSSTABCELL = 50;
    public final static int CROSSTABSECTION = 69;

    /**
     * An element of type Paragraph. See {@link Paragraph}.
     */
    public final static int PARAGRAPH = 58;

    /**
     * An element of type TextPart. See {@link TextPart}.
     */
    public final static int TEXTPART = 59;

    /**
     * An element of type FieldPart. See {@link FieldPart}.
     */
    public final static int FIELDPART = 60;

    /**
     * An element of type JavaBean. See {@link JavaBean}.
     */
    public final static int JAVABEAN = 68;

    /**
     * An element of type signature.
     */
    public final static int SIGNATURE = 70;

    int id;
    Field field;
    /**
     * Transient fields are left out of Java serialization, but cloneElement still copies their
     * references.
     */
    transient Object layoutCache;
    transient Object renderCache;
    boolean inCrossTab;

    Element parentElement = null;

    boolean sized;

    Section section; // parent section

    transient ArrayList<RDC.ElementRemoveListener> removeListeners;

    transient PdfElementInfo renderState;

    transient boolean rendered;

    FormulaField suppressIfDuplicatedFormula;
    boolean suppressIfDuplicated;

    /**
     * @see #getHorAlignFormula
     * @see #setHorAlignFormula
     */
    FormulaField horAlignFormula;
    /**
     * @see #getHorAlign
     * @see #setHorAlign
     */
    int horAlign;

    /**
     * @see #setCanGrowFormula
     * @see #getCanGrowFormula
     */
    FormulaField canGrowFormula;

    /**
     * @see #isCanGrow
     * @see #setCanGrow
     */
    boolean canGrow;

    /**
     * Defines the number of lines that this object can grow.
     */
    int canGrowCount;
    /**
     * These are the defaults the write methods compare against. Token 1006 is keepTogether and
     * 1007 is closeBorderOnPageBreak, as applyCommonProperty shows. Token 1073 is the background
     * colour, as applyBorderProperty shows. closeBorderOnPageBreak starts as true, matching the
     * 1007 entry, so a fresh element writes nothing for it.
     */
    static final PropertyMap defaultProperties;
    static {
        defaultProperties = new PropertyMap();
        defaultProperties.put( 1006, Boolean.FALSE );
        defaultProperties.put( 1007, Boolean.TRUE );
        defaultProperties.put( 1073, new Integer( -1 ) );
    }
    FormulaField closeBorderOnPageBreakFormula;
    /**
     * @see #isCloseBorderOnPageBreak
     * @see #setCloseBorderOnPageBreak
     */
    boolean closeBorderOnPageBreak = true;

    FormulaField toolTipsTextFormula;
    String toolTipsText;

    int spacing;
    int spacingBefore;

    FormulaField hyperlinkUrlFormula;

    /**
     * The url the user will be directed to if he clicks on the element.
     */
    String hyperlinkUrl = "";
    FormulaField referenceFormula = null;
    int zOrder;

    FormulaField manualFormatFormula = null;

    /**
     * These are the defaults for writeHyperlinkProperties. Token 1098 is the static url, as
     * applyHyperlinkProperty shows. The url is written only when it does not match this entry.
     */
    private static final PropertyMap defaultHyperlinkProperties;
    static {
        defaultHyperlinkProperties = new PropertyMap();
        defaultHyperlinkProperties.put( 1098, "" );
    }

    static final PropertyMap defaultNumericProperties;
    static {
        defaultNumericProperties = new PropertyMap();
        defaultNumericProperties.put( 121212, new Double( 1.0 ) );
        defaultNumericProperties.put( 121213, new Integer( Integer.MIN_VALUE ) );
    }
    boolean wrapped;

    int listLevel;
    int bulletIndex;
    String text;
    Object customData2;
    boolean marked;

    int layoutIndex;

    int groupIndex = -1;
    String label = "";

    /**
     * The line style for the left side of the element.
     * @see #getLeftLineStyle
     * @see #setLeftLineStyle
     */
    int leftLineStyle;

    FormulaField leftLineStyleFormula = null;
    /**
     * The line style for the right side of the element.
     * @see #getRightLineStyle
     * @see #setRightLineStyle
     */
    int rightLineStyle;

    FormulaField rightLineStyleFormula = null;
    /**
     * The line style for the top side of the element.
     * @see #getTopLineStyle
     * @see #setTopLineStyle
     */

    int topLineStyle;

    FormulaField topLineStyleFormula = null;
    /**
     * The line style for the bottom side of the element.
     * @see #getBottomLineStyle
     * @see #setBottomLineStyle
     */
    int bottomLineStyle;

    FormulaField bottomLineStyleFormula = null;
    /**
     * Whether the borders of this element have a shadow.
     * @see #isDropShadow
     * @see #setDropShadow
     */
    boolean dropShadow;
    /**
     * Whether horizontal lines ignore vertical boundaries.
     * @see #isTightHorizontal
     * @see #setTightHorizontal
     */
    boolean tightHorizontal;
    boolean printable;

    int foreColor;

    FormulaField foreColorFormula = null;
    int minHeight = 20;
    FormulaField tightHorizontalFormula = null;
    FormulaField dropShadowFormula = null;
    transient IntStack listStack = null;
    transient IntStack bulletValueStack = null;

    /**
     * Creates a new <code>Element</code> of the specified type. Used internally only.
     * @see #TEXT
     * @see #FIELD
     * @see #LINE
     * @see #BOX
     * @see #SUBREPORT
     * @see #PICTURE
     * @see #CHART
     * @see #CROSSTAB
     */

    Element( int type, ReportRenderer engine, Section section ) {
        super( type, engine );
        // Every new element starts with id -2 rather than the field default 0.
        id = -2;
        this.section = section;
    }

    Element( int type, ReportRenderer engine ) {
        this( type, engine, null );
    }

    //**********************************************************
    // methods for cloning and XML access
    //**********************************************************

    /**
     * Returns a deep copy of this element.
     */
    public Object copy() throws ReportException {
        // The copy is the element's XML as UTF-8 bytes, not an Element object. Before writing, it
        // overwrites lastValueType on every group field of the report. The base writeContent
        // writes nothing, so a subclass must override it for the copy to hold anything.
        try {
            if( context.groupFields != null ) {
                // number the group fields by their position
                GroupField[] groupFields = context.groupFields;
                for( int i = 0; i < groupFields.length; i++ ) {
                    groupFields[i].lastValueType = i;
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter( new OutputStreamWriter( bytes, "UTF8" ) ); // XML is always UTF8
            writeContent( pw, 0 );
            // Flushing pushes the writer's buffered characters into the byte stream. Without it,
            // toByteArray may return an empty or truncated copy.
            pw.flush();
            return bytes.toByteArray();
        } catch( IOException ex ) {
            throw new ReportIOException( ex );
        }
    }

    /**
     * Returns a deep copy of this element.
     * @deprecated Use the function <code>copy()</code> instead
     */
    @Deprecated
    public Object copyXML2() throws ReportException {
        return copy();
    }

    void writeContent( PrintWriter pw, int indent ) {
    }

    boolean evaluateSuppressIfDuplicated( ReportRenderer engine2 ) {
        return FormulaEvaluator.evaluateBoolean( suppressIfDuplicatedFormula, suppressIfDuplicated, field );
    }

    /**
     * This will evaluate the formula and return the resulting boolean.
     */
    @Override
    boolean evaluateKeepTogether( ReportRenderer engine2 ) {
        // Inside sections of type 25 or 26, keep-together is always false, whatever the formula or
        // flag say.
        if( this.section != null && ( this.section.type == 25 || this.section.type == 26 ) ) {
            return false;
        }

        return FormulaEvaluator.evaluateBoolean( this.keepTogetherFormula, this.keepTogether, this.field );
    }

    @Override
    boolean evaluateSuppress( ReportRenderer engine2 ) {
        return FormulaEvaluator.evaluateBoolean( this.suppressFormula, this.suppress, this.field );
    }

    final int evaluateMinHeight( ReportRenderer engine2 ) {
        return FormulaEvaluator.evaluateInt( null, this.minHeight, this.field );
    }

    String evaluateToolTipsText( ReportRenderer engine2 ) {
        String tTips;
        tTips = FormulaEvaluator.evaluateString( this.toolTipsTextFormula, this.toolTipsText, this.field );
        // A blank or whitespace-only tooltip becomes null, so callers only need to test for null.
        // For example, "   " yields null.
        if( tTips != null && tTips.trim().length() == 0 ) {
            tTips = null;
        }

        return tTips;
    }

    @Override
    public String paramString() {
        // Example output is "Element type: Text @(10,20):100x50".
        return "Element type: " + getTypeAsString() + " @" + "(" + x + ',' + y + ")" + ":" + width + 'x' + height;
    }

    //**********************************************************
    // Template methods
    //**********************************************************

    /**
     * Returns the <code>Field</code> object that this element displays. For other
     * elements, <code>null</code> will be returned.
     * @see #setField
     */
    public Field getField() {
        return field;
    }

    /**
     * Sets the assigned field.
     * @see #getField
     * @see Datasource#getNullField()
     */
    public void setField( Field field ) {
        // The element is removed as reference holder of the old field before the new field is
        // stored. Setting the same field again removes and re-adds the holder. Passing null leaves
        // the element holding no field.
        if( this.field != null ) {
            this.field.removeReferenceHolder( this );
        }
        this.field = field;
        if( this.field != null ) {
            this.field.addReferenceHolder( this );
        }
    }

    /**
     * Returns the section that contains this element.
     */
    public Object getParent() {
        return section;
    }

    /**
     * Returns the engine that <code>this</code> element belongs to.
     */
    public Engine getEngine() {
        return context.getEngine();
    }

    /**
     * Returns the position of this element within the element list of its parent section.
     * Note that the first element of a section (table) is indexed 0 !
     */
    @Override
    public int indexOf() {
        // This requires a parent section. If section is null, a NullPointerException is thrown.
        return section.getElementList().indexOf( this );
    }

    /**
     * Changes the position of this element within the list of its parent section.
     * <br><b>Note:</b> The first element of a section (table) is indexed 0.
     * @param index
     *    the new position
     * @see #indexOf
     */
    public void setIndex( int index ) throws ReportException {
        // Like indexOf, this requires a non-null parent section.
        section.reinsertElement( this, index );
    }

    /**
     * Evaluates the formula for the hyperlink URL. Returns the URL.
     */
    String evaluateHyperlinkUrl( ReportRenderer engine2 ) {
        // A formula result takes precedence, but only when it is a String. A ReportException or a
        // non-String result counts as no value. If the formula gives null or an empty url, the
        // static hyperlinkUrl is used. If both are empty, the result is null.
        String url = null;
        if( hyperlinkUrlFormula != null ) {
            Object value = null;
            try {
                value = hyperlinkUrlFormula.evaluate( this.field, null );
            } catch( ReportException ex ) {
            }
            if( value instanceof String ) {
                // Both the formula result and the static url go through resolveFileUrl before they
                // are returned.
                url = ReportRenderer.resolveFileUrl( (String)value );
            }
        }
        if( ( url == null || url.length() == 0 ) && this.hyperlinkUrl != null && this.hyperlinkUrl.length() > 0 ) {
            url = ReportRenderer.resolveFileUrl( this.hyperlinkUrl );
        }
        return url;
    }

    /**
     * Returns the element type as string.
     */
    public String getTypeAsString() {
        // The switch must stay in step with addTypeSymbols. Types not listed here return
        // "unknown".
        switch( type ) {
            case TEXT :
                return TEXT_SYMBOL;
            case FIELD :
                return FIELD_SYMBOL;
            case LINE :
                return LINE_SYMBOL;
            case BOX :
                return BOX_SYMBOL;
            case CHART :
                return CHART_SYMBOL;
            case PICTURE :
                return PICTURE_SYMBOL;
            case SUBREPORT :
                return SUBREPORT_SYMBOL;
            case DATABASE_PICTURE :
                return DATABASE_PICTURE_SYMBOL;
            case CROSSTAB :
                return CROSSTAB_SYMBOL;
            case CROSSTABROW :
                return CROSSTABROW_SYMBOL;
            case CROSSTABCOLUMN :
                return CROSSTABCOLUMN_SYMBOL;
            case CROSSTABCELL :
                return CROSSTABCELL_SYMBOL;
            case PARAGRAPH :
                return PARAGRAPH_SYMBOL;
            case TEXTPART :
                return TEXTPART_SYMBOL;
            case FIELDPART :
                return FIELDPART_SYMBOL;
            case JAVABEAN :
                return JAVABEAN_SYMBOL;
        }
        return "unknown";
    }

    /**
     * This produces the x_position, y_position, width and height attributes, in that order.
     */
    String buildPositionXml() {
        return ReportXmlWriter.attribute( "x_position", ReportXmlWriter.intToString( x ) ) + ReportXmlWriter.attribute( "y_position", ReportXmlWriter.intToString( y ) )
                + ReportXmlWriter.attribute( "width", ReportXmlWriter.intToString( width ) ) + ReportXmlWriter.attribute( "height", ReportXmlWriter.intToString( height ) );
    }

    void appendHorAlign( StringBuffer sb, int indent, PropertyMap defaultProperties ) {
        // The alignment is written only when it differs from the 1003 entry of the given map.
        if( !defaultProperties.matchesInt( 1003, horAlign ) ) {
            ReportXmlWriter.appendValueElement( sb, indent, ElementAttribute.HorizontalAlign.name(), ReportXmlWriter.intToString( horAlign ) );
        }
    }

    void writeStringProperties( PrintWriter pw, int indent ) {
        // The indent is raised only for the child lines. The StringProperties element is written
        // only when appendExtraProperties produced something.
        String spaces = BaseUtils.getSpaces( indent );
        indent++;
        StringBuffer sb = new StringBuffer();
        appendExtraProperties( sb, indent );
        if( sb.length() > 0 ) {
            pw.print( spaces + '<' + "StringProperties" + ">\n" );
            pw.print( sb.toString() );
            pw.print( spaces + '<' + '/' + "StringProperties" + ">\n" );
        }
    }

    void appendExtraProperties( StringBuffer sb, int indent ) {
    }

    void appendAdditionalProperties( StringBuffer sb, int indent ) {
    }

    /**
     * Integer.parseInt throws NumberFormatException on non-numeric input, and that propagates to
     * the caller.
     */
    void applyLayoutProperty( int propertyToken, String xmlValue ) {
        switch( propertyToken ) {
            case 1073 :
                setBackColor( Integer.parseInt( xmlValue ) );
                break;

            case 1103 :
                // A single token sets both spacing and spacingBefore to the same value.
                spacing = spacingBefore = Integer.parseInt( xmlValue );
                break;

            case 1007 :
                closeBorderOnPageBreak = Boolean.valueOf( xmlValue ).booleanValue();
                break;

            case 1076 :
                dropShadow = Boolean.valueOf( xmlValue ).booleanValue();
                break;
        }
    }

    void applyHyperlinkProperty( int propertyToken, String xmlValue ) {
        switch( propertyToken ) {
            case 1098 :
                hyperlinkUrl = xmlValue;
                break;
        }
    }

    /**
     * Boolean.valueOf yields true only for "true" in any letter case. Any other text, including
     * null, gives false.
     */
    void applyCommonProperty( int propertyToken, String xmlValue ) {
        switch( propertyToken ) {
            case 1001 :
                suppress = Boolean.valueOf( xmlValue ).booleanValue();
                break;
            case 1002 :
                suppressIfDuplicated = Boolean.valueOf( xmlValue ).booleanValue();
                break;
            case 1003 :
                horAlign = Integer.parseInt( xmlValue );
                break;
            case 1004 :
                canGrow = Boolean.valueOf( xmlValue ).booleanValue();
                break;
            case 1005 :
                canGrowCount = Integer.parseInt( xmlValue );
                break;
            case 1006 :
                keepTogether = Boolean.valueOf( xmlValue ).booleanValue();
                break;
            case 1007 :
                closeBorderOnPageBreak = Boolean.valueOf( xmlValue ).booleanValue();
                break;
            case 1008 :
                // A null or empty value keeps the existing tooltip text instead of clearing it.
                if( xmlValue != null && xmlValue.length() > 0 ) {
                    this.toolTipsText = xmlValue;
                }
                break;
            case 1009 :
                // Rotation is applied only to elements that implement TextProperties. Other
                // elements ignore token 1009.
                if( this instanceof TextProperties ) {
                    ( (TextProperties)this ).setTextRotation( Integer.parseInt( xmlValue ) );
                }
                break;
        }
    }

    /**
     * Line styles here are stored exactly as parsed, with no 0..4 range check like the setters and
     * parseLineStyle apply. A non-numeric value throws NumberFormatException.
     */
    void applyBorderProperty( int propertyToken, String xmlValue ) {
        switch( propertyToken ) {
            case 1074 :
                foreColor = Integer.parseInt( xmlValue );
                break;

            case 1073 :
                setBackColor( Integer.parseInt( xmlValue ) );
                break;

            case 1069 :
                leftLineStyle = Integer.parseInt( xmlValue );
                break;
            case 1070 :
                rightLineStyle = Integer.parseInt( xmlValue );
                break;
            case 1071 :
                topLineStyle = Integer.parseInt( xmlValue );
                break;
            case 1072 :
                bottomLineStyle = Integer.parseInt( xmlValue );
                break;
            case 1075 :
                tightHorizontal = Boolean.valueOf( xmlValue ).booleanValue();
                break;
            case 1076 :
                dropShadow = Boolean.valueOf( xmlValue ).booleanValue();
                break;
        }
    }

    void applyExtraProperty( int propertyToken, String xmlValue ) {
    }

    /**
     * Sets the color used for the element. Which color part is handled depends on the
     * element class.
     */
    public void setForeColor( int foreColor ) {
        this.foreColor = foreColor;
    }

    /**
     * Returns the foreground color of the element.
     */
    public int getForeColor() {
        return foreColor;
    }

    /**
     * Sets the formula for the border color. The formula must evaluate to a number
     * with an integer value.
     * @see #getForeColorFormula
     */
    public void setForeColorFormula( FormulaField formulaField ) {
        // The old formula is cleared before the new one is attached. Token 1074 must stay equal to
        // the one addFormula uses for foreColorFormula.
        FormulaField.clearFormula( this.foreColorFormula );
        this.foreColorFormula = attachFormula( formulaField, 1074, "border color" );
    }

    /**
     * Returns the formula for the border color.
     * @see #setForeColorFormula
     */
    public FormulaField getForeColorFormula() {
        return foreColorFormula;
    }

    /**
     * Returns the line style of the bottom side of the element.
     * @see #setBottomLineStyle
     */
    public int getBottomLineStyle() {
        return bottomLineStyle;
    }

    /**
     * Sets the line style for the bottom of the element. The possible values are
     * the same as for left line style.
     * @see #getBottomLineStyle
     * @see #setLeftLineStyle
     * @see #setBottomLineStyleFormula
     */
    public void setBottomLineStyle( int newStyle ) {
        // Valid styles are 0 to 4 inclusive. The old value is captured first so the change event
        // carries both old and new values.
        if( newStyle < 0 || newStyle > 4 ) {
            throw ErrorFactory.invalidPropertyException( "newValue", newStyle, null );
        }
        final int oldValue = this.bottomLineStyle;
        this.bottomLineStyle = newStyle;
        propertyListeners.firePropertyChange( "bottom border", oldValue, this.bottomLineStyle );
    }

    /**
     * Returns the formula for the line style of the bottom of the element.
     * @see #setBottomLineStyleFormula
     */
    public FormulaField getBottomLineStyleFormula() {
        return bottomLineStyleFormula;
    }

    /**
     * Sets the formula for the line style of the bottom of the element.
     * The possible values are the same as for the line style.
     * @see #getBottomLineStyleFormula
     */
    public void setBottomLineStyleFormula( FormulaField formulaField ) {
        // Token 1072 must match the bottomLineStyleFormula case in addFormula.
        FormulaField.clearFormula( this.bottomLineStyleFormula );
        this.bottomLineStyleFormula = attachFormula( formulaField, 1072, "bottom border" );
    }

    /**
     * Returns the line style of the top side of the element.
     * @see #setTopLineStyle
     */
    public int getTopLineStyle() {
        return topLineStyle;
    }

    /**
     * Sets the line style for the top of the element. The possible values are
     * the same as for left line style.
     * @see #getTopLineStyle
     * @see #setLeftLineStyle
     * @see #setTopLineStyleFormula
     */
    public void setTopLineStyle( int newStyle ) {
        if( newStyle < 0 || newStyle > 4 ) {
            throw ErrorFactory.invalidPropertyException( "newValue", newStyle, null );
        }
        final int oldValue = this.topLineStyle;
        this.topLineStyle = newStyle;
        propertyListeners.firePropertyChange( "top border", oldValue, this.topLineStyle );
    }

    /**
     * Returns the formula for the line style of the top of the element.
     * @see #setTopLineStyleFormula
     */
    public FormulaField getTopLineStyleFormula() {
        return topLineStyleFormula;
    }

    /**
     * Sets the formula for the line style of the top of the element.
     * The possible values are the same as for the line style.
     * @see #getTopLineStyleFormula
     */
    public void setTopLineStyleFormula( FormulaField formulaField ) {
        FormulaField.clearFormula( this.topLineStyleFormula );
        // Token 1071 must match the topLineStyleFormula case in addFormula.
        this.topLineStyleFormula = attachFormula( formulaField, 1071, "top border" );
    }

    /**
     * Sets the line style for the left of the element. Valid values are 0 to 4.
     * @see #getLeftLineStyle
     * @see #setLeftLineStyleFormula
     */
    public void setLeftLineStyle( int newStyle ) {
        if( newStyle < 0 || newStyle > 4 ) {
            throw ErrorFactory.invalidPropertyException( "newValue", newStyle, null );
        }
        final int oldValue = this.leftLineStyle;
        this.leftLineStyle = newStyle;
        propertyListeners.firePropertyChange( "left border", oldValue, this.leftLineStyle );
    }

    /**
     * Returns the line style of the left side of the element.
     * @see #setLeftLineStyle
     * @see #setLeftLineStyleFormula
     */
    public int getLeftLineStyle() {
        return leftLineStyle;
    }

    /**
     * Sets the formula for the line style for the left of the element.
     * The possible values are the same as for the line style.
     * @see #getLeftLineStyleFormula
     */
    public void setLeftLineStyleFormula( FormulaField formulaField ) {
        FormulaField.clearFormula( this.leftLineStyleFormula );
        // Token 1069 must match the leftLineStyleFormula case in addFormula.
        this.leftLineStyleFormula = attachFormula( formulaField, 1069, "left border" );
    }

    /**
     * Returns the formula for the line style of the left of the element.
     * @see #setLeftLineStyleFormula
     */
    public FormulaField getLeftLineStyleFormula() {
        return leftLineStyleFormula;
    }

    /**
     * Sets the line style for the right of the element. The possible values are
     * the same as for left line style.
     * @see #getRightLineStyle
     * @see #setLeftLineStyle
     * @see #setRightLineStyleFormula
     */
    public void setRightLineStyle( int newStyle ) {
        if( newStyle < 0 || newStyle > 4 ) {
            throw ErrorFactory.invalidPropertyException( "newValue", newStyle, null );
        }
        final int oldValue = this.rightLineStyle;
        this.rightLineStyle = newStyle;
        propertyListeners.firePropertyChange( "right border", oldValue, this.rightLineStyle );
    }

    /**
     * Returns the line style of the right side of the element.
     * @see #setRightLineStyle
     */
    public int getRightLineStyle() {
        return rightLineStyle;
    }

    /**
     * Sets the formula for the line style for the right of the element.
     * The possible values are the same as for the line style.
     * @see #getRightLineStyleFormula
     */
    public void setRightLineStyleFormula( FormulaField formulaField ) {
        FormulaField.clearFormula( this.rightLineStyleFormula );
        // Token 1070 must match the rightLineStyleFormula case in addFormula.
        this.rightLineStyleFormula = attachFormula( formulaField, 1070, "right border" );
    }

    /**
     * Returns the formula for the line style of the right of the element.
     * @see #setRightLineStyleFormula
     */
    public FormulaField getRightLineStyleFormula() {
        return rightLineStyleFormula;
    }

    /**
     * Enables <code>TightHorizontal</code> for the calculation of the bounding rectangle.
     * @see #isTightHorizontal
     * @see #setTightHorizontalFormula
     */
    public void setTightHorizontal( boolean enable ) {
        tightHorizontal = enable;
    }

    /**
     * Sets the formula for the TightHorizontal property. This formula must evaluate to a boolean.
     * @see #getTightHorizontalFormula
     */
    public void setTightHorizontalFormula( FormulaField formulaField ) {
        FormulaField.clearFormula( this.tightHorizontalFormula );
        this.tightHorizontalFormula = attachFormula( formulaField, 1075, "eng horizontal" );
    }

    /**
     * Returns whether the line vertical position for horizontal lines is ignored.
     * @see #setTightHorizontal
     */
    public boolean isTightHorizontal() {
        return this.tightHorizontal;
    }

    public FormulaField getTightHorizontalFormula() {
        return tightHorizontalFormula;
    }

    /**
     * Not supported, always throws an <code>UnsupportedOperationException</code>.
     * @deprecated use to the properties {@link #setHyperlinkUrl(String)} and {@link #setHyperlinkUrlFormula(FormulaField)}
     */
    @Deprecated
    public int getHyperlinkType() {
        throw new UnsupportedOperationException( "Function not suppored. Please use getHyperlinkUrl() and getHyperlinkUrlFormula() instead." );
    }

    /**
     * Not supported, always throws an <code>UnsupportedOperationException</code>.
     * @deprecated use to the properties {@link #setHyperlinkUrl(String)} and {@link #setHyperlinkUrlFormula(FormulaField)}
     */
    @Deprecated
    public void setHyperlinkType( int elementID ) {
        throw new UnsupportedOperationException( "Function not suppored. Please use setHyperlinkUrl(String) and setHyperlinkUrlFormula(FormulaField) instead." );
    }

    /**
     * Gets the formula for the url of the hyperlink target, if any.
     * @see #getHyperlinkUrl
     */
    public FormulaField getHyperlinkUrlFormula() {
        return hyperlinkUrlFormula;
    }

    /**
     * Sets the formula for the url of the hyperlink target, if any. The formula has to
     * evaluate to a <code>String</code>.
     * @see #getHyperlinkUrlFormula
     */
    public void setHyperlinkUrlFormula( FormulaField formulaField ) {
        FormulaField.clearFormula( this.hyperlinkUrlFormula );
        // Token 1097 must match the hyperlinkUrlFormula case in addFormula.
        this.hyperlinkUrlFormula = attachFormula( formulaField, 1097, "target" );
    }

    /**
     * Sets the url the user will be directed to if he clicks on the element.
     * @see #getHyperlinkUrl
     */
    public void setHyperlinkUrl( String url ) {
        hyperlinkUrl = url;
    }

    /**
     * Gets the url the user will be directed to if he clicks on the element.
     * @see #setHyperlinkUrl
     */
    public String getHyperlinkUrl() {
        return hyperlinkUrl;
    }

    // methods related to suppressIfDuplicatedFormula

    /**
     * Sets whether the element is suppressed if it is duplicated.
     * @see #isSuppressIfDuplicated
     * @see #setSuppressIfDuplicatedFormula
     */
    public void setSuppressIfDuplicated( boolean enable ) {
        suppressIfDuplicated = enable;
    }

    /**
     * Returns whether the element is suppressed if it is duplicated.
     * @see #setSuppressIfDuplicated
     * @see #getSuppressIfDuplicatedFormula
     */
    public boolean isSuppressIfDuplicated() {
        return suppressIfDuplicated;
    }

    /**
     * Sets the formula for the suppress if duplicated property. The formula must evaluate to boolean.
     * @see #getSuppressIfDuplicatedFormula
     */
    public void setSuppressIfDuplicatedFormula( FormulaField formulaField ) {
        FormulaField.clearFormula( this.suppressIfDuplicatedFormula );
        // Token 1002 must match the suppressIfDuplicatedFormula case in addFormula.
        this.suppressIfDuplicatedFormula = attachFormula( formulaField, 1002, "suppress if duplicated" );
    }

    /**
     * Returns the formula (if any) that determines whether the element needs to be
     * suppressed if it is duplicated.
     * @see #setSuppressIfDuplicatedFormula
     */
    public FormulaField getSuppressIfDuplicatedFormula() {
        return suppressIfDuplicatedFormula;
    }

    /**
     * Returns the max. number of lines the object can grow.
     * @see #setCanGrowCount
     */
    public final int getCanGrowCount() {
        return canGrowCount;
    }

    /**
     * Sets the max. number of lines the object can grow.
     * @param newValue the number of lines, must not be negative
     * @see #setCanGrow
     * @see #getCanGrowCount()
     */
    public void setCanGrowCount( int newValue ) {
        // Zero is accepted. Only negative counts are rejected.
        if( newValue < 0 ) {
            throw ErrorFactory.negativeParamException( "newValue", newValue, null );
        }
        this.canGrowCount = newValue;
    }

    /**
     * Returns the horizontal alignment formula.
     * @see #setHorAlignFormula
     */
    public FormulaField getHorAlignFormula() {
        return horAlignFormula;
    }

    /**
     * Sets a formula field for the <code>horAlignFormula</code> property.
     * @param formulaField The formula to be set.
     * @see #getHorAlignFormula
     */
    public void setHorAlignFormula( FormulaField formulaField ) {
        FormulaField.clearFormula( this.horAlignFormula );
        this.horAlignFormula = attachFormula( formulaField, 1003, "horizontal align" );
    }

    /**
     * Sets the horizontal alignment. Valid values are 0 to 4.
     * @see #setHorAlignFormula
     * @see #getHorAlign
     */

    public void setHorAlign( int newValue ) {
        // Only 0 to 4 are accepted. Any other value throws, and the current alignment is left as
        // it was.
        switch( newValue ) {

            case 0 :
            case 1 :
            case 2 :
            case 3 :
            case 4 :
                break;

            default :
                throw ErrorFactory.invalidPropertyException( "value", newValue, null );
        }
        this.horAlign = newValue;
    }

    /**
     * Returns the horizontal alignment. See {@link #setHorAlign(int)}
     * @see #setHorAlign
     * @see #getHorAlignFormula
     */
    public int getHorAlign() {
        return this.horAlign;
    }

    /**
     * Returns whether the element can grow dynamically in size (e.g. if its text has
     * more lines).
     * @see #setCanGrow
     */
    public boolean isCanGrow() {
        return canGrow;
    }

    /**
     * Enables resizing the element dynamically (if necessary).
     * @see #isCanGrow
     */
    public void setCanGrow( boolean newValue ) {
        this.canGrow = newValue;
    }

    /**
     * Returns the formula (if any) that determines whether the element can grow.
     * @see #setCanGrowFormula
     */
    public FormulaField getCanGrowFormula() {
        return canGrowFormula;
    }

    /**
     * Sets the formula for the can grow property. The formula must evaluate to boolean.
     * @see #getCanGrowFormula
     */
    public void setCanGrowFormula( FormulaField formulaField ) {
        FormulaField.clearFormula( this.canGrowFormula );
        this.canGrowFormula = this.attachFormula( formulaField, 1004, "can grow" );
    }

    /**
     * Sets whether the border of the element will be closed on a page or
     * section break. If set to <i>true</i>, the borders will drawn, otherwise
     * only the top border will be drawn before the page/section break and
     * only the bottom border after that.
     * @see #isCloseBorderOnPageBreak
     * @see #setCloseBorderOnPageBreakFormula
     */
    public void setCloseBorderOnPageBreak( boolean newValue ) {
        this.closeBorderOnPageBreak = newValue;
    }

    /**
     * Returns whether the border of the element will be closed on a page or
     * section break. If <i>true</i>, the borders will drawn, otherwise
     * only the top border will be drawn before the page/section break and
     * only the bottom border after that.
     * @see #setCloseBorderOnPageBreak
     * @see #getCloseBorderOnPageBreakFormula
     */
    public boolean isCloseBorderOnPageBreak() {
        // The value is read through the protected getter, so a subclass can change what is
        // reported. The formula is not evaluated here.
        return getCloseBorderOnPageBreakValue();
    }

    protected boolean getCloseBorderOnPageBreakValue() {
        return this.closeBorderOnPageBreak;
    }

    /**
     * Sets the formula for the close border on page break property.
     * The formula must evaluate to boolean.
     * @see #isCloseBorderOnPageBreak
     * @see #setCloseBorderOnPageBreak
     */
    public void setCloseBorderOnPageBreakFormula( FormulaField formulaField ) {
        FormulaField.clearFormula( this.closeBorderOnPageBreakFormula );
        this.closeBorderOnPageBreakFormula = attachFormula( formulaField, 1007, "close border on page break" );
    }

    /**
     * Returns the formula for the close border on page break property.
     * @see #isCloseBorderOnPageBreak
     * @see #setCloseBorderOnPageBreak
     */
    public FormulaField getCloseBorderOnPageBreakFormula() {
        return this.closeBorderOnPageBreakFormula;
    }

    /**
     * Sets whether a border has a drop shadow.
     * @see #isDropShadow
     * @see #setDropShadowFormula
     */
    public void setDropShadow( boolean dropShadow ) {
        this.dropShadow = dropShadow;
    }

    /**
     * Returns whether a border has a drop shadow.
     * @see #setDropShadow
     */
    public boolean isDropShadow() {
        return this.dropShadow;
    }

    /**
     * Sets a formula field for the drop shadow property.
     * The formula must evaluate to boolean.
     * @param formulaField formula which defines the drop shadow state.
     * @see #isDropShadow
     * @see #setDropShadow
     * @see #getDropShadowFormula
     */
    public void setDropShadowFormula( FormulaField formulaField ) {
        FormulaField.clearFormula( dropShadowFormula );
        this.dropShadowFormula = attachFormula( formulaField, 1076, "drop shadow" );
    }

    /**
     * Returns the drop shadow formula.
     * @see #setDropShadowFormula
     */
    public FormulaField getDropShadowFormula() {
        return this.dropShadowFormula;
    }

    /**
     * Gets the tool tips text.
     * @see #getToolTipsTextFormula
     */
    public String getToolTipsText() {
        return toolTipsText;
    }

    /**
     * Sets tool tips text. If a tool tip text is specified for an element, the
     * text will be displayed as tooltip text if the mouse points at the element.
     * @see #getToolTipsText
     * @see #setToolTipsTextFormula
     */
    public void setToolTipsText( String text ) {
        this.toolTipsText = text;
    }

    /**
     * Returns the formula for the tooltip text.
     * If a tool tip text is specified for an element, the
     * text will be displayed as tooltip text if the mouse points at the element.
     */
    public FormulaField getToolTipsTextFormula() {
        return toolTipsTextFormula;
    }

    /**
     * Sets the formula for the tooltip text.
     * The formula must evaluate to a <code>String</code>.
     * Set <code>null</code> as formula to remove the tooltip text formula.
     * @see #getToolTipsTextFormula
     */
    public void setToolTipsTextFormula( FormulaField formulaField ) {
        FormulaField.clearFormula( this.toolTipsTextFormula );
        this.toolTipsTextFormula = attachFormula( formulaField, 1008, "quick info text" );
    }

    /**
     * Each listener is told once, in registration order. The list is then emptied, so a second
     * call notifies nobody.
     */
    void removeAllListeners() {
        if( removeListeners == null ) {
            return;
        }
        for( int i = 0; i < removeListeners.size(); i++ ) {
            RDC.ElementRemoveListener rl = removeListeners.get( i );
            rl.remove( this );
        }
        removeListeners.clear();
    }

    /**
     * Adds an ElementRemoveListener to the object. Its <code>remove</code> method is called
     * with this element when the listeners are notified.
     */
    public void addListener( RDC.ElementRemoveListener rl ) {
        // The list is created on first use. Duplicates are allowed, so a listener added twice is
        // notified twice.
        if( removeListeners == null ) {
            removeListeners = new ArrayList<RDC.ElementRemoveListener>();
        }
        removeListeners.add( rl );
    }

    /**
     * Removes an ElementRemoveListener from the object.
     */
    public void removeListener( RDC.ElementRemoveListener rl ) {
        if( removeListeners == null ) {
            return;
        }
        // ArrayList.remove drops only the first matching entry.
        removeListeners.remove( rl );
    }

    Element cloneElement() {
        Element c;
        try {
            // Object.clone makes a shallow copy. The clone shares field, section, formulas and the
            // removeListeners list with the original.
            c = (Element)super.clone();
        } catch( CloneNotSupportedException ex ) {
            return null;
        }
        return c;
    }

    /**
     * Registers the symbols of the element types with their type codes.
     */
    static void addTypeSymbols( StringIntMap map ) {
        // This is the inverse of getTypeAsString. Each symbol maps back to the code that
        // getTypeAsString turns into that symbol.
        map.put( TEXT_SYMBOL, TEXT );
        map.put( FIELD_SYMBOL, FIELD );
        map.put( LINE_SYMBOL, LINE );
        map.put( BOX_SYMBOL, BOX );
        map.put( CHART_SYMBOL, CHART );
        map.put( PICTURE_SYMBOL, PICTURE );
        map.put( SUBREPORT_SYMBOL, SUBREPORT );
        map.put( DATABASE_PICTURE_SYMBOL, DATABASE_PICTURE );
        map.put( CROSSTAB_SYMBOL, CROSSTAB );
        map.put( CROSSTABROW_SYMBOL, CROSSTABROW );
        map.put( CROSSTABCOLUMN_SYMBOL, CROSSTABCOLUMN );
        map.put( CROSSTABCELL_SYMBOL, CROSSTABCELL );
        map.put( PARAGRAPH_SYMBOL, PARAGRAPH );
        map.put( TEXTPART_SYMBOL, TEXTPART );
        map.put( FIELDPART_SYMBOL, FIELDPART );
        map.put( JAVABEAN_SYMBOL, JAVABEAN );
    }

    // Symbols
    /**
     * The symbol of a Text
     */
    final static String TEXT_SYMBOL = "Text";

    /**
     * The symbol of a Field
     */
    final static String FIELD_SYMBOL = "FieldElement";

    /**
     * The symbol of a Line
     */
    final static String LINE_SYMBOL = "Line";

    /**
     * The symbol of a Box
     */
    final static String BOX_SYMBOL = "Box";

    /**
     * The symbol of a Diagram
     */
    final static String CHART_SYMBOL = "Diagram";

    /**
     * The symbol of a Picture
     */
    final static String PICTURE_SYMBOL = "Picture";

    /**
     * The symbol of a Subreport
     */
    final static String SUBREPORT_SYMBOL = "Subreport";

    final static String DATABASE_PICTURE_SYMBOL = "BlobField";

    final static String CROSSTAB_SYMBOL = "Crosstab";

    final static String CROSSTABROW_SYMBOL = "CrosstabRow";

    final static String CROSSTABCOLUMN_SYMBOL = "CrosstabColumn";

    final static String CROSSTABCELL_SYMBOL = "CrosstabCell";

    final static String PARAGRAPH_SYMBOL = "Paragraph";

    final static String TEXTPART_SYMBOL = "TextPart";

    final static String FIELDPART_SYMBOL = "FieldPart";

    final static String JAVABEAN_SYMBOL = "JavaBean";

    /**
     * The offset depends only on the style. Style 0 gives 0, style 2 gives 45, and styles 1, 3 and
     * 4 give 15. The other three offset methods follow the same rule for their own side.
     */
    protected int getTopOffset() {
        int ret = 0;
        if( this.topLineStyle != 0 ) {
            if( this.topLineStyle == 2 ) {
                ret += 45;
            } else {
                ret += 15;
            }
        }
        return ret;
    }

    protected int getBottomOffset() {
        int ret = 0;
        if( this.bottomLineStyle != 0 ) {
            if( this.bottomLineStyle == 2 ) {
                ret += 45;
            } else {
                ret += 15;
            }
        }
        return ret;
    }

    protected int getLeftOffset() {
        int ret = 0;
        if( this.leftLineStyle != 0 ) {
            if( this.leftLineStyle == 2 ) {
                ret += 45;
            } else {
                ret += 15;
            }
        }
        return ret;
    }

    protected int getRightOffset() {
        int ret = 0;
        if( this.rightLineStyle != 0 ) {
            if( this.rightLineStyle == 2 ) {
                ret += 45;
            } else {
                ret += 15;
            }
        }
        return ret;
    }

    /**
     * The field's aliases are changed before the superclass handles its own.
     */
    @Override
    void changeAllAliases( String oldAlias, String newAlias, Datasource ds ) throws ReportException {
        if( this.field != null ) {
            this.field.changeAllAliases( oldAlias, newAlias, ds );
        }
        super.changeAllAliases( oldAlias, newAlias, ds );
    }

    @Override
    void addFormula( FormulaField formula ) {
        // This routes a loaded formula back to its field by propertyToken. Each token must equal
        // the one the matching setter passes to attachFormula, or a saved formula reloads into the
        // wrong property or reaches super. Tokens 1010 and 1061 have no setter in this class.
        switch( formula.propertyToken ) {
            case 1002 :
                suppressIfDuplicatedFormula = formula;
                break;
            case 1003 :
                horAlignFormula = formula;
                break;
            case 1004 :
                canGrowFormula = formula;
                break;
            case 1007 :
                closeBorderOnPageBreakFormula = formula;
                break;
            case 1008 :
                toolTipsTextFormula = formula;
                break;
            case 1010 :
                manualFormatFormula = formula;
                break;
            case 1061 :
                referenceFormula = formula;
                break;
            case 1069 :
                leftLineStyleFormula = formula;
                break;
            case 1070 :
                rightLineStyleFormula = formula;
                break;
            case 1071 :
                topLineStyleFormula = formula;
                break;
            case 1072 :
                bottomLineStyleFormula = formula;
                break;
            case 1074 :
                foreColorFormula = formula;
                break;
            case 1075 :
                tightHorizontalFormula = formula;
                break;
            case 1076 :
                dropShadowFormula = formula;
                break;
            case 1097 :
                hyperlinkUrlFormula = formula;
                break;
            default :
                super.addFormula( formula );
                break;
        }
    }

    @Override
    public void setReferences() {
        // The field gets this element added as holder again and its usage set to 2 in the report's
        // Fields. This runs after the superclass has set its own references.
        super.setReferences();
        if( field != null ) {
            field.addReferenceHolder( this );
            Fields fields = context.getFields();
            fields.setUsage( field, 2 );
        }
    }

    /**
     * Returns a list with all property formulas used by the object.
     * @return list holding all property formulas
     */
    @Override
    public List getPropertyFormulas() {
        // The list comes from the superclass, and this element's non-null formulas are appended to
        // it.
        List propertyFormulas = super.getPropertyFormulas();
        if( this.suppressIfDuplicatedFormula != null ) {
            propertyFormulas.add( this.suppressIfDuplicatedFormula );
        }
        if( this.horAlignFormula != null ) {
            propertyFormulas.add( this.horAlignFormula );
        }
        if( this.canGrowFormula != null ) {
            propertyFormulas.add( this.canGrowFormula );
        }
        if( this.closeBorderOnPageBreakFormula != null ) {
            propertyFormulas.add( this.closeBorderOnPageBreakFormula );
        }
        if( this.toolTipsTextFormula != null ) {
            propertyFormulas.add( this.toolTipsTextFormula );
        }
        if( this.hyperlinkUrlFormula != null ) {
            propertyFormulas.add( this.hyperlinkUrlFormula );
        }
        // Border properties
        if( this.leftLineStyleFormula != null ) {
            propertyFormulas.add( this.leftLineStyleFormula );
        }
        if( this.rightLineStyleFormula != null ) {
            propertyFormulas.add( this.rightLineStyleFormula );
        }
        if( this.topLineStyleFormula != null ) {
            propertyFormulas.add( this.topLineStyleFormula );
        }
        if( this.bottomLineStyleFormula != null ) {
            propertyFormulas.add( this.bottomLineStyleFormula );
        }
        if( this.foreColorFormula != null ) {
            propertyFormulas.add( this.foreColorFormula );
        }
        if( this.tightHorizontalFormula != null ) {
            propertyFormulas.add( this.tightHorizontalFormula );
        }
        if( this.dropShadowFormula != null ) {
            propertyFormulas.add( this.dropShadowFormula );
        }
        return propertyFormulas;
    }

    /**
     * Note: this property is for internal use only.
     * Returns true if this element is located inside
     * a crosstab.
     */
    public boolean isInCrossTab() {
        return inCrossTab;
    }

    public final void setListStack( IntStack stack ) {
        listStack = stack;
    }

    public final void setBulletValueStack( IntStack stack ) {
        bulletValueStack = stack;
    }

    /**
     * The stack is created on first use, so this getter never returns null.
     */
    public final IntStack getBulletValueStack() {
        if( bulletValueStack == null ) {
            bulletValueStack = new IntStack();
        }
        return bulletValueStack;
    }

    /**
     * The stack is created on first use, so this getter never returns null.
     */
    public final IntStack getListStack() {
        if( listStack == null ) {
            listStack = new IntStack();
        }
        return listStack;
    }

    /**
     * This class represents types of one report element. The values are only
     * used for the interplay between the XML parser and the rest of the code
     * and have no relevance otherwise.
     */
    public enum ElementType {
        /**
         * Constant names must match the "type" attribute text exactly, because valueOf is
         * case-sensitive. An unknown name falls back to defaultElementType.
         */
        defaultElementType, Line, Box, Paragraph, TextPart, Text, FieldPart, FieldElement, Picture, BlobField, Subreport, Diagram, Crosstab, JavaBean, SignatureForm;
    }

    @Override
    public NodeParser parseElement( ReportElementType parentElement, String qName, Attributes attributes, Map<String, Object> contextArgs ) throws FatalParserException {
        NodeParser parser = null;
        String value = "";
        ReportElementType reportElementType = ReportElementType.fromName( qName );

        switch( reportElementType ) {
            case Formula : {
                try {
                    // The formula is attached under token 3 with the placeholder text "0". Its
                    // text is then cleared and valueType reset to -1, so the loader fills in the
                    // real text later. The propertyType attribute, when present, replaces token 3
                    // with the real property token.
                    FormulaField ff = new FormulaField( this.context );
                    ff.setFormulaType( 3 );
                    ff.setFormulaText( "0" );
                    attachFormula( ff, 3, "" );

                    // Only PARAGRAPH, TEXTPART and FIELDPART set propertyElement. Every other type
                    // falls through into the empty default and leaves it unset.
                    switch( this.type ) {
                        case PARAGRAPH :
                        case TEXTPART :
                        case FIELDPART : {
                            ff.propertyElement = this;
                        }
                        default : {

                        }
                    }

                    ff.setFormulaText( "" );
                    ff.valueType = -1;

                    String propertyType = attributes.getValue( "propertyType" );
                    if( propertyType != null ) {
                        int propertyToken = PropertyConstants.toToken( propertyType );
                        ff.propertyToken = propertyToken;
                    }

                    return ff;
                } catch( Exception ex ) {
                    return null;
                }

            }
            case Paragraph : {
                String type = attributes.getValue( "type" );
                if( type != null ) {
                    ElementType elementType = ElementType.defaultElementType;
                    try {
                        elementType = ElementType.valueOf( type );
                    } catch( IllegalArgumentException ex ) {
                        // unknown element type
                    }
                    switch( elementType ) {
                        case TextPart : {
                            // Only a TextPart-typed Paragraph inside a Text creates a paragraph,
                            // and its parser handles the children. Every other case falls through
                            // to the property handling below.
                            if( this instanceof Text ) {
                                return ( (Text)this ).addParagraph();
                            }
                            break;
                        }
                        default : {
                            break;
                        }
                    }
                }
                break;
            }
            default : {
                break;
            }
        }

        // Every child of a property group must carry a "value" attribute. Without one the child is
        // ignored and null is returned, so no nested parser is created.
        if( parentElement != null ) {
            value = attributes.getValue( "value" );
            if( value == null ) {
                return null;
            }

            switch( parentElement ) {
                case CommonProperties : {
                    applyGeneralAttribute( qName, value );
                    break;
                }
                case BorderProperties : {
                    applyBorderAttribute( qName, value );
                    break;
                }
                case HyperlinkProperties : {
                    applyHyperlinkAttribute( qName, value );
                    break;
                }
                case ReportTextProperties :
                case TextProperties : {
                    if( parser != null ) {
                        return parser;
                    }
                }
                default : {

                }
            } // switch
        } // if

        return null;
    }

    @Override
    public void parseText( String text, Map<String, Object> contextArgs ) {
    }

    /**
     * Different attribute types for an Element
     */
    public enum ElementAttribute {
        DefaultAttribute, Suppress, SuppressIfDuplicated, CanGrow, CanGrowCount, CloseBorderOnPageBreak, KeepTogether, HorizontalAlign, VerticalAlign, QuickInfoText, TextRotation, FontColor;
    }

    /**
     * Applies the general attribute.
     * 
     * @param attName
     *            Name of the attribute
     * @param attValue
     *            Value of the attribute
     */
    private void applyGeneralAttribute( String attName, String attValue ) {
        // An unknown attribute name maps to DefaultAttribute and is ignored. Enum valueOf is
        // case-sensitive, so "suppress" is unknown while "Suppress" is recognised.
        ElementAttribute elementAttribute = ElementAttribute.DefaultAttribute;
        try {
            elementAttribute = ElementAttribute.valueOf( attName );
        } catch( IllegalArgumentException ex ) {
            // unknown element attribute
        }
        switch( elementAttribute ) {
            case Suppress : {
                setSuppress( Boolean.valueOf( attValue ).booleanValue() );
                break;
            }
            case SuppressIfDuplicated : {
                setSuppressIfDuplicated( Boolean.valueOf( attValue ).booleanValue() );
                break;
            }
            case CanGrow : {
                // For a FieldElement the field is written directly, so any override of setCanGrow
                // there does not run during loading.
                if( this instanceof FieldElement ) {
                    this.canGrow = Boolean.valueOf( attValue ).booleanValue();
                } else {
                    setCanGrow( Boolean.valueOf( attValue ).booleanValue() );
                }
                break;
            }
            case CanGrowCount : {
                // A non-numeric value makes parseInt throw. A negative count is skipped silently,
                // whereas setCanGrowCount would throw.
                int cnt = Integer.parseInt( attValue );
                if( cnt >= 0 ) {
                    if( this instanceof FieldElement ) {
                        // As with CanGrow, a FieldElement gets the field set directly instead of
                        // through setCanGrowCount.
                        this.canGrowCount = cnt;
                    } else {
                        setCanGrowCount( cnt );
                    }
                }
                break;
            }
            case KeepTogether : {
                setKeepTogether( Boolean.valueOf( attValue ).booleanValue() );
                break;
            }
            case CloseBorderOnPageBreak : {
                // Only a Box takes CloseBorderOnPageBreak from this attribute. Other elements
                // ignore it here.
                if( this instanceof Box ) {
                    ( (Box)this ).setCloseBorderOnPageBreak( Boolean.valueOf( attValue ).booleanValue() );
                }
                break;
            }
            case HorizontalAlign : {
                int horAlign = Integer.parseInt( attValue );
                // Values outside 0..4 are ignored silently, while setHorAlign would throw. A valid
                // value falls through into the empty default after being set, with no further
                // effect.
                switch( horAlign ) {
                    case 0 :
                    case 1 :
                    case 2 :
                    case 3 :
                    case 4 : {
                        setHorAlign( horAlign );
                    }
                    default : {
                        // ignore...
                    }
                }
                break;
            }
            case VerticalAlign : {
                // Vertical alignment applies only to picture elements and uses the same 0..4
                // range.
                if( this instanceof AbstractPictureElement ) {
                    int verAlign = Integer.parseInt( attValue );
                    switch( verAlign ) {
                        case 0 :
                        case 1 :
                        case 2 :
                        case 3 :
                        case 4 : {
                            ( (AbstractPictureElement)this ).setVerAlign( verAlign );
                        }
                        default : {
                            // ignore...
                        }
                    }
                }
                break;
            }
            case QuickInfoText : {
                setToolTipsText( attValue );
                break;
            }
            case TextRotation : {
                // text rotation is only applied on Text elements
                if( this instanceof Text ) {
                    // Only 0, 90, 180 and 270 are applied. Any other angle leaves the rotation
                    // unchanged.
                    int textRotation = Integer.parseInt( attValue );
                    switch( textRotation ) {
                        case 0 :
                        case 90 :
                        case 180 :
                        case 270 : {
                            ( (Text)this ).setTextRotation( textRotation );
                        }
                        default : {
                            // ignore...
                        }
                    }
                }
                break;
            }
            case FontColor : {
                if( this instanceof Paragraph ) {
                    Integer.parseInt( attValue );
                    if( ( (Paragraph)this ).getPartCount() > 0 ) {
                    }
                }
                break;
            }
            case DefaultAttribute : {
                break;
            }
            default : {
                break;
            }
        } // switch
    }

    protected enum BorderAttribute {
        DefaultAttribute, LeftBorder, RightBorder, TopBorder, BottomBorder, TightHorizontal, DropShadow, BorderColor, BackgroundColor;
    }

    /**
     * Line styles go through parseLineStyle and never throw. Colour values use Integer.parseInt,
     * which throws NumberFormatException on non-numeric text.
     */
    private void applyBorderAttribute( String attName, String attValue ) {
        if( attName == null || attValue == null ) {
            return;
        }

        BorderAttribute elementAttribute = BorderAttribute.DefaultAttribute;
        try {
            elementAttribute = BorderAttribute.valueOf( attName );
        } catch( IllegalArgumentException ex ) {
            // unknown element attribute
        }
        switch( elementAttribute ) {
            case LeftBorder : {
                leftLineStyle = parseLineStyle( attValue );
                break;
            }
            case RightBorder : {
                rightLineStyle = parseLineStyle( attValue );
                break;
            }
            case TopBorder : {
                topLineStyle = parseLineStyle( attValue );
                break;
            }
            case BottomBorder : {
                bottomLineStyle = parseLineStyle( attValue );
                break;
            }
            case TightHorizontal : {
                this.setTightHorizontal( Boolean.valueOf( attValue ).booleanValue() );
                break;
            }
            case DropShadow : {
                this.setDropShadow( Boolean.valueOf( attValue ).booleanValue() );
                break;
            }
            case BorderColor : {
                this.setForeColor( Integer.parseInt( attValue ) );
                break;
            }
            case BackgroundColor : {
                this.setBackColor( Integer.parseInt( attValue ) );
                break;
            }
            case DefaultAttribute : {
                break;
            }
            default : {
                break;
            }
        } // switch
    }

    /**
     * The result is always in 0..4. For example, "3" gives 3, while "7", "-1" and "abc" all give
     * 0.
     */
    int parseLineStyle( String attValue ) {
        int lineStyle = 0;
        try {
            lineStyle = Integer.parseInt( attValue );
            if( lineStyle < 0 || lineStyle > 4 ) {
                lineStyle = 0; // line style not supported => ignore
            }
        } catch( NumberFormatException ex ) {
            // ignore; unknown line style?
        }
        return lineStyle;
    }

    protected enum HyperlinkAttribute {
        DefaultAttribute, Url;
    }

    private void applyHyperlinkAttribute( String attName, String attValue ) {
        if( attName == null || attValue == null ) {
            return;
        }

        HyperlinkAttribute elementAttribute = HyperlinkAttribute.DefaultAttribute;
        try {
            elementAttribute = HyperlinkAttribute.valueOf( attName );
        } catch( IllegalArgumentException ex ) {
            // unknown element attribute
        }
        switch( elementAttribute ) {
            case Url : {
                this.hyperlinkUrl = attValue;
                break;
            }
            case DefaultAttribute : {
                break;
            }
            default : {
                break;
            }
        }
    }

    protected enum TextAttribute2 {
        DefaultAttribute, TextInterpretation, BaseUrl;
    }

    void applyTextAttribute( String attName, String attValue ) {
        // currently not supported for report string attributes
    }

    /**
     * The defaultProperties parameter hides the static field of the same name, so the caller's map
     * decides which values count as defaults. Values are written only when they differ from that
     * map. Formulas are always written when set. The CommonProperties wrapper is omitted entirely
     * when nothing was collected.
     */
    void writeCommonProperties( PrintWriter pw, int indent, PropertyMap defaultProperties ) {
        String spaces = BaseUtils.getSpaces( indent );
        indent++;
        StringBuffer commonPropertyElements = new StringBuffer();

        // Walk through the properties
        if( !defaultProperties.matchesBoolean( 1001, suppress ) ) {
            ReportXmlWriter.appendValueElement( commonPropertyElements, indent, ElementAttribute.Suppress.name(), ReportXmlWriter.booleanToString( suppress ) );
        }
        appendHorAlign( commonPropertyElements, indent, defaultProperties );
        if( !defaultProperties.matchesBoolean( 1006, keepTogether ) ) {
            ReportXmlWriter.appendValueElement( commonPropertyElements, indent, ElementAttribute.KeepTogether.name(), ReportXmlWriter.booleanToString( keepTogether ) );
        }
        if( !defaultProperties.matchesBoolean( 1007, closeBorderOnPageBreak ) ) {
            ReportXmlWriter.appendValueElement( commonPropertyElements, indent, ElementAttribute.CloseBorderOnPageBreak.name(), ReportXmlWriter.booleanToString( closeBorderOnPageBreak ) );
        }
        if( !defaultProperties.matchesBoolean( 1004, canGrow ) ) {
            ReportXmlWriter.appendValueElement( commonPropertyElements, indent, ElementAttribute.CanGrow.name(), ReportXmlWriter.booleanToString( canGrow ) );
        }
        // CanGrowCount is written only while canGrow is true. For example, canGrow=false with
        // canGrowCount=3 saves no count, and the element reloads with its default count.
        if( canGrow && !defaultProperties.matchesInt( 1005, canGrowCount ) ) {
            ReportXmlWriter.appendValueElement( commonPropertyElements, indent, ElementAttribute.CanGrowCount.name(), ReportXmlWriter.intToString( canGrowCount ) );
        }
        // The tooltip text bypasses the defaults map and is written whenever it is non-empty.
        if( this.toolTipsText != null && this.toolTipsText.length() > 0 ) {
            ReportXmlWriter.appendValueElement( commonPropertyElements, indent, ElementAttribute.QuickInfoText.name(), toolTipsText );
        }
        if( !defaultProperties.matchesBoolean( 1002, suppressIfDuplicated ) ) {
            ReportXmlWriter.appendValueElement( commonPropertyElements, indent, ElementAttribute.SuppressIfDuplicated.name(), ReportXmlWriter.booleanToString( suppressIfDuplicated ) );
        }
        // end defaults

        // Walk through the formulas
        if( this.suppressFormula != null ) {
            suppressFormula.saveProperty( commonPropertyElements, indent, "suppress" );
        }
        if( this.suppressIfDuplicatedFormula != null ) {
            suppressIfDuplicatedFormula.saveProperty( commonPropertyElements, indent, "suppress if dublicated" );
        }
        if( this.horAlignFormula != null ) {
            horAlignFormula.saveProperty( commonPropertyElements, indent, "horizontal align" );
        }
        if( this.canGrowFormula != null ) {
            canGrowFormula.saveProperty( commonPropertyElements, indent, "can grow" );
        }
        if( this.keepTogetherFormula != null ) {
            keepTogetherFormula.saveProperty( commonPropertyElements, indent, "keep together" );
        }
        if( this.toolTipsTextFormula != null ) {
            toolTipsTextFormula.saveProperty( commonPropertyElements, indent, "quick info text" );
        }
        if( this.closeBorderOnPageBreakFormula != null ) {
            closeBorderOnPageBreakFormula.saveProperty( commonPropertyElements, indent, "close border on page break" );
        }

        // Write to writer
        if( commonPropertyElements.length() > 0 ) {
            pw.print( spaces + '<' + "CommonProperties" + ">\n" );
            pw.print( commonPropertyElements.toString() );
            pw.print( spaces + '<' + '/' + "CommonProperties" + ">\n" );
        }
    }

    /**
     * Same scheme as writeCommonProperties. Plain values are compared with the caller's defaults
     * map, set formulas are always written, and the BorderProperties wrapper is omitted when
     * nothing was collected.
     */
    void writeBorderProperties( PrintWriter pw, int indent, PropertyMap defaultProperties ) {
        String spaces = BaseUtils.getSpaces( indent );
        indent++;
        StringBuffer borderPropertySB = new StringBuffer();

        // Walk through the properties
        if( !defaultProperties.matchesInt( 1069, leftLineStyle ) ) {
            ReportXmlWriter.appendValueElement( borderPropertySB, indent, BorderAttribute.LeftBorder.name(), ReportXmlWriter.intToString( leftLineStyle ) );
        }
        if( !defaultProperties.matchesInt( 1070, rightLineStyle ) ) {
            ReportXmlWriter.appendValueElement( borderPropertySB, indent, BorderAttribute.RightBorder.name(), ReportXmlWriter.intToString( rightLineStyle ) );
        }
        if( !defaultProperties.matchesInt( 1072, bottomLineStyle ) ) {
            ReportXmlWriter.appendValueElement( borderPropertySB, indent, BorderAttribute.BottomBorder.name(), ReportXmlWriter.intToString( bottomLineStyle ) );
        }
        if( !defaultProperties.matchesInt( 1071, topLineStyle ) ) {
            ReportXmlWriter.appendValueElement( borderPropertySB, indent, BorderAttribute.TopBorder.name(), ReportXmlWriter.intToString( topLineStyle ) );
        }
        if( !defaultProperties.matchesBoolean( 1075, tightHorizontal ) ) {
            ReportXmlWriter.appendValueElement( borderPropertySB, indent, BorderAttribute.TightHorizontal.name(), ReportXmlWriter.booleanToString( tightHorizontal ) );
        }
        if( !defaultProperties.matchesBoolean( 1076, dropShadow ) ) {
            ReportXmlWriter.appendValueElement( borderPropertySB, indent, BorderAttribute.DropShadow.name(), ReportXmlWriter.booleanToString( dropShadow ) );
        }
        if( !defaultProperties.matchesInt( 1074, foreColor ) ) {
            ReportXmlWriter.appendValueElement( borderPropertySB, indent, BorderAttribute.BorderColor.name(), ReportXmlWriter.intToString( foreColor ) );
        }
        // The background colour is read through getBackColor rather than a field of this class.
        if( !defaultProperties.matchesInt( 1073, getBackColor() ) ) {
            ReportXmlWriter.appendValueElement( borderPropertySB, indent, BorderAttribute.BackgroundColor.name(), ReportXmlWriter.intToString( getBackColor() ) );
        }
        // end defaults

        // Walk through the formulas
        if( this.leftLineStyleFormula != null ) {
            leftLineStyleFormula.saveProperty( borderPropertySB, indent, "left border" );
        }
        if( this.rightLineStyleFormula != null ) {
            rightLineStyleFormula.saveProperty( borderPropertySB, indent, "right border" );
        }
        if( this.topLineStyleFormula != null ) {
            topLineStyleFormula.saveProperty( borderPropertySB, indent, "top border" );
        }
        if( this.bottomLineStyleFormula != null ) {
            bottomLineStyleFormula.saveProperty( borderPropertySB, indent, "bottom border" );
        }
        if( this.backColorFormula != null ) {
            backColorFormula.saveProperty( borderPropertySB, indent, "background color" );
        }
        if( this.foreColorFormula != null ) {
            foreColorFormula.saveProperty( borderPropertySB, indent, "border color" );
        }
        if( this.tightHorizontalFormula != null ) {
            tightHorizontalFormula.saveProperty( borderPropertySB, indent, "eng horizontal" );
        }
        if( this.dropShadowFormula != null ) {
            dropShadowFormula.saveProperty( borderPropertySB, indent, "drop shadow" );
        }

        // Write to writer
        if( borderPropertySB.length() > 0 ) {
            pw.print( spaces + '<' + "BorderProperties" + ">\n" );
            pw.print( borderPropertySB.toString() );
            pw.print( spaces + '<' + '/' + "BorderProperties" + ">\n" );
        }
    }

    /**
     * This always compares against the static hyperlink defaults, never a caller's map.
     * manualFormatFormula is saved inside the HyperlinkProperties group as well.
     */
    void writeHyperlinkProperties( PrintWriter pw, int indent ) {
        String spaces = BaseUtils.getSpaces( indent );
        indent++;
        StringBuffer hyperlinkPropertySB = new StringBuffer();
        // Walk through the properties
        if( !defaultHyperlinkProperties.matchesString( 1098, this.hyperlinkUrl ) ) {
            ReportXmlWriter.appendValueElement( hyperlinkPropertySB, indent, HyperlinkAttribute.Url.name(), this.hyperlinkUrl );
        }
        // end defaults

        // Walk through the formulas
        if( this.hyperlinkUrlFormula != null ) {
            hyperlinkUrlFormula.saveProperty( hyperlinkPropertySB, indent, "target" );
        }
        if( manualFormatFormula != null ) {
            manualFormatFormula.saveProperty( hyperlinkPropertySB, indent, "manual format" );
        }

        // Write to writer
        if( hyperlinkPropertySB.length() > 0 ) {
            pw.print( spaces + '<' + "HyperlinkProperties" + ">\n" );
            pw.print( hyperlinkPropertySB.toString() );
            pw.print( spaces + '<' + '/' + "HyperlinkProperties" + ">\n" );
        }
    }
}
