package com.inet.report;

import com.inet.lib.list.IntStack;
import com.inet.lib.list.StringIntMap;
import com.inet.report.list.IntPropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Class for the report elements which can be placed at any position in a section. <br>
 *  <br>
 * There are position and size attributes for these elements. This class is a wrapper of the concrete classes
 * FieldElement, Text, Line, Box and Picture.<br>
 * The direct subclasses of the Element are: <br>
 * -StructureElement <br>
 * -DataPart <br>
 * -AbstractText <br>
 * -Field <br>
 * -Line <br>
 * -Box <br>
 * -AbstractGraphic <br>
 * -Cross Tab
 *
 * @see StructureElement
 */
public abstract class Element extends ReportComponent implements GeneralProperties, Cloneable {


    /**
     * Defines a type of elements that will be printed as text: Parts of the text are stored in TextParts, and they are
     * stored together in Text elements.
     * 
     * The text could include the following fields: <br>
     * -TextPart <br>
     * -FieldPart <br>
     * -SQLPart <br>
     * Text has an interface which is a little bit different to the interface of a
     * Field/Line/Box/Picture/Subreport/Cross Tab, because its inner parts can be separately defined.
     */
    public static final int TEXT = 35;

    /**
     * Defines a type of elements that will be printed as Field. Fieldettings are: <br>
     * -source <br>
     * -format
     */
    public static final int FIELD = 36;

    /**
     * Defines a type of elements that will be printed as Line. In a line the type and strength have to be set. A line
     * can be horizontal or vertical. Direction of the line will be expressed, though a <code>ReportException</code>
     * will be raised if the line is diagonal.
     */
    public static final int LINE = 37;

    /**
     * Defines a type of elements that will be printed as Box. Box is a rectangle, that has a special shape. X+Y position
     * and X+Y size (substitute of X+Y end position) of the rectangle will be expressed. AbstractGraphic boxes are frame
     * only. Box authorizes that it is possible to change the width of Box lines and to draw a drop shadow.
     */
    public static final int BOX = 38;

    /**
     * Defines a type of elements that will be printed as bar chart, pie chart, line chart or area chart. The component
     * can be a high-low chart, a stock chart or a maps.
     */
    public static final int CHART = 42;

    /**
     * Defines a type of elements that will be printed as a picture.
     */
    public static final int PICTURE = 46;

    /**
     * Defines a type of elements that will be printed as subreport. A connection between a Report object and the
     * subreport must be noted.
     */
    public static final int SUBREPORT = 39;

    /**
     * Defines a type of elements that will be printed as database picture. Allows to print binary data from a table
     * cell.
     */
    public static final int DATABASE_PICTURE = 48;

    /**
     * Defines a type of elements that will be printed as a cross table.
     */
    public static final int CROSSTAB = 49;
    /**
     * Defines a type of elements that will be printed as a cross table row.
     * @deprecated use {@link #CROSSTABSECTION}.
     */
    @Deprecated
    public static final int CROSSTABROW = 51;
    /**
     * Defines a type of elements that will be printed as a cross table column.
     * @deprecated use {@link #CROSSTABSECTION}.
     */
    @Deprecated
    public static final int CROSSTABCOLUMN = 52;
    /**
     * Defines a type of elements that will be printed as a cross table cell.
     * @deprecated use {@link #CROSSTABSECTION}.
     */
    @Deprecated
    public static final int CROSSTABCELL = 50;
    /**
     * Defines a type of elements that will be printed as a crosstab section.
     */
    public static final int CROSSTABSECTION = 69;

    /**
     * Defines a type of elements that can include only Textelements(Also Chart for reason to high height values).
     * Paragraphs can have aligning features.
     */
    public static final int PARAGRAPH = 58;

    /**
     * Defines a type of elements that can not include  paragraphs. A TextPart may be a SimpleText or a FieldPart. A
     * TextPart is fit in a paragraph or a text.
     */
    public static final int TEXTPART = 59;

    /**
     * Defines a type of elements that will be printed as Field. Inherits from TextPart and implements only the Field
     * variant of the GeneralProperties and the Field interfaces.
     */
    public static final int FIELDPART = 60;

    /**
     * Defines a type of elements that will be printed as a Java bean.
     */
    public static final int JAVABEAN = 68;
    
    /**
     * Defines a type of elements that will be printed as a signature rectangle with signature picture and optional alias name.
     */
    public static final int SIGNATURE = 70;
    
    /**
     * Defines a type of elements that support user interactions during runtime.
     */
    public static final int FORMFIELD = 71;
    
    /**
     * Defines a type of elements that is used for the sort function in the html viewer.
     */
    public static final int INTERACTIVE_SORTING = 72;


    final static String TEXT_SYMBOL = "Text";
    final static String FIELD_SYMBOL = "FieldElement";
    final static String LINE_SYMBOL = "Line";
    final static String BOX_SYMBOL = "Box";
    final static String CHART_SYMBOL = "Diagram";
    final static String PICTURE_SYMBOL = "Picture";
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

    int id; // id to identify recreated elements for the report cache
    Field field;
    transient Object lastValue;
    transient Object secondLastValue;

    boolean inCrossTable;
    Element parentElement = null;


    /**
     * True if the element has an own <code>setField</code> method.
     */
    boolean isInit;

    Section parentSection;

    transient ArrayList<RDC.ElementRemoveListener> listeners;

    // classes for holding elements alive until they are completely written
    transient PageBreakInfo pageBreakInfo;
    transient boolean writeNotFinish; // only has to be stored to make sure that the element is not replaced by an element with the same ID

    /** {@link GeneralProperties} **/
    FormulaField suppressIfDuplicatedFormula;
    /**
     * Suppress element if occurring twice one after the other.
     */
    boolean suppressIfDuplicated;
    /** {@link GeneralProperties} **/
    FormulaField alignFormula;
    /**
     * Horizontal aling of an element: left:1, center:2, right:3
     */
    int align;
    /** {@link GeneralProperties} **/
    FormulaField canGrowFormula;
    boolean canGrow; // readable by subclasses for direct access

    int canGrowCount;

    static final IntPropertyMap defaultAttributes = new IntPropertyMap();
    static {
        defaultAttributes.put( 1006, Boolean.FALSE );
        defaultAttributes.put( 1007, Boolean.TRUE );
        defaultAttributes.put( 1073, new Integer( -1 ) );
    }

    /** {@link GeneralProperties} **/
    FormulaField closeBorderOnPageBreakFormula;
    boolean closeBorderOnPageBreak = true;
    /** {@link GeneralProperties} **/
    FormulaField toolTipsTextFormula;
    String toolTipsText;

    int cornerEllipseHeight;
    int cornerEllipseWidth;

    /** {@link GeneralProperties} **/
    FormulaField hyperlinkUrlFormula;
    String hyperlinkUrl = ""; //$NON-NLS-1$

    private static final IntPropertyMap defaultHyperlinkAttributes = new IntPropertyMap();
    static {
        defaultHyperlinkAttributes.put( 1098, "" ); //$NON-NLS-1$
    }

    // other formulas
    FormulaField textInterpretationFormula = null;
    int textInterpretation; // one of the TEXTINTERPRETATION_.. - constants
    FormulaField manualFormatFormula = null;

    static final IntPropertyMap defaultStringAttributes = new IntPropertyMap();
    static {
        defaultStringAttributes.put( 121212, new Double( 1 ) );
        defaultStringAttributes.put( 121213, new Integer( Integer.MIN_VALUE ) ); // use the value from the font
    }

    boolean dyn;
    int codePage;
    int lineCount;
    String text;
    Object refObject;

    boolean suppressEmbeddedFieldBlankLines;

    /* see Section.sectionId */
    int sectionId;
    int sectionIdx = -1;

    String fieldName = ""; //$NON-NLS-1$

    /**
     * @see #setLeftLineStyle(int)
     */
    int leftLineStyle;
    FormulaField leftLineStyleFormula = null;
    /**
     * @see #setRightLineStyle(int)
     */
    int rightLineStyle;
    FormulaField rightLineStyleFormula = null;
    /**
     * @see #setTopLineStyle(int)
     */
    int topLineStyle;
    FormulaField topLineStyleFormula = null;
    /**
     * @see #setBottomLineStyle(int)
     */
    int bottomLineStyle;
    FormulaField bottomLineStyleFormula = null;

    boolean dropShadow;
    boolean tightHorizontal;

    boolean tightVertical;

    /**
     * @see #setForeColor(int)
     */
    int foreColor;
    FormulaField foreColorFormula = null;

    /**
     * the line width in twips (1/20mm)
     */
    int lineWidth = 1 * 20;
    FormulaField tightHorizontalFormula = null;
    FormulaField dropShadowFormula = null;

    transient IntStack listStack = null; // a elementwise list stack to check if any of its parents is a list
    transient IntStack bulletValueStack = null;

    /**
     * Creates a new report element.
     *
     * @param rendE RendererEngine
     */
    Element( int type, RendererBase rendE, Section parentSection ) {
        super( type, rendE );
        id = -2;
        this.parentSection = parentSection;
    }

    protected Element( int type, RendererBase rendE ) {
        this( type, rendE, null );
    }

    /**
     * Return a copy of this element. It is safe to use this copy in other documents, like this document. <br>
     * All components like formulas or fields to other components will be copied too. One exception is the back
     * reference to the section. This reference will be set to null and must be added manually by the caller.
     *
     * @return the copied element, the same type as this element and a deep copy of this element.
     * @throws ReportException if the copy can't be made
     */
    public Object copy() throws ReportException {
        try {
            // Group fields are renumbered 0..n-1 before saving so that references written into the
            // XML use their current array positions; with no group fields this step is skipped.
            if( renderer.grFields != null ) { // if fields was set
                // this id was only important for the xml saving.
                final GroupField[] grFields = renderer.grFields;
                int i = 0;
                for( int size = grFields.length; i < size; i++ ) {
                    final GroupField gf = grFields[i];
                    gf.idForXMLParser = i;
                }
            }
            // The element is serialized with saveXML2 into an in-memory UTF-8 buffer; the bytes of
            // that XML are what is returned, not an Element instance.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final OutputStreamWriter osw = new OutputStreamWriter( baos, "UTF8" );
            final PrintWriter out = new PrintWriter( osw );
            saveXML2( out, 0 );
            // Flushing pushes the buffered characters through the writer into the byte buffer;
            // without it toByteArray could return an incomplete document.
            out.flush();
            return baos.toByteArray();
        } catch( IOException e ) {
            throw new ReportIOException( e );
        }
    }

    /**
     * Saves the xml data for the element.
     *
     * @param orb the output stream
     * @param indentLevel The indent level
     */
    void saveXML2( final PrintWriter orb, int indentLevel ) {
    }

    @Override
    boolean getKeepTogether( final RendererBase render ) {
        // Elements in sections of type 25 or 26 never keep together, whatever the property or its
        // formula says.
        if( parentSection != null
            && ( parentSection.type == 25 || parentSection.type == 26 ) ) {
            return false;
        }
        // Otherwise the keep-together formula, if present, is evaluated against this element's
        // field, falling back to the plain keepTogether flag.
        return PropertiesUtils.evalBooleanProperty( keepTogetherFormula, keepTogether, field );
    }

    @Override
    public String paramString() {
        String typ = getTypeAsString();
        final StringBuilder sb = new StringBuilder();
        sb.append( "Element type: " );
        sb.append( typ );
        sb.append( " @" ).append( "(" ).append( x ).append( ',' ).append( y ).append( ")" ).append( ":" )
            .append( width ).append( 'x' ).append( height );
        return sb.toString();
    }

    /**
     * Return the element field.
     *
     * @return the field the must have a value for this report element.
     */
    public Field getField() {
        return field;
    }

    /**
     * Sets the connection of this element to a report field. The parameter may be null.
     *
     * @param f the new field of this element. If <code>null</code> then the current field will be removed
     */
    public void setField( final Field f ) {
        // The old field drops this element as reference holder before the new one is stored, so a
        // field never keeps a stale back reference; passing null just detaches.
        if( field != null ) {
            field.removeReferenceHolder( this );
        }
        field = f;
        if( field != null ) {
            field.addReferenceHolder( this );
        }
    }

    /**
     * {@inheritDoc}
     */
    public Object getParent() {
        return parentSection;
    }

    /**
     * Return the engine of this element.
     *
     * @return the report engine.
     */
    public Engine getEngine() {
        return renderer.getEngine();
    }

    /**
     * Returns the index of this element in the parent element.
     *
     * @return the index.
     */
    @Override
    public int indexOf() {
        // Throws if the element has no parent section; returns -1 if the section does not list it.
        return parentSection.getElementList().indexOf( this );
    }

    /**
     * Set the index of this element in the parent element.
     *
     * @param index the new index. 0 is on the first index (top) inside of the document, the lowest index.
     *          1 is behind of the element with index 1. <code>index</code> must be inside
     *          the range [0,parent.getElementCount()-1] otherwise an exception will be thrown.
     * @throws ReportException if the parameter <code>index</code> is invalid.
     */
    public void setIndex( final int index ) throws ReportException {
        // Range checking of the new z-position is done by the section.
        parentSection.setZPosition( this, index );
    }

    /**
     * Returns the type of the element as a <code>String</code>. The type equals the name of the class, where the
     * element is implemented.
     *
     * @return the name of the class
     */
    public String getTypeAsString() {
        // Deprecated cross-tab row, column and cell types still map to their own names so older
        // reports round-trip; SIGNATURE, FORMFIELD and CROSSTABSECTION are not listed and report
        // "unknown".
        switch( type ) {
            case TEXT:
                return TEXT_SYMBOL;
            case FIELD:
                return FIELD_SYMBOL;
            case LINE:
                return LINE_SYMBOL;
            case BOX:
                return BOX_SYMBOL;
            case CHART:
                return CHART_SYMBOL;
            case PICTURE:
                return PICTURE_SYMBOL;
            case SUBREPORT:
                return SUBREPORT_SYMBOL;
            case DATABASE_PICTURE:
                return DATABASE_PICTURE_SYMBOL;
            case CROSSTAB:
                return CROSSTAB_SYMBOL;
            case CROSSTABROW:
                return CROSSTABROW_SYMBOL;
            case CROSSTABCOLUMN:
                return CROSSTABCOLUMN_SYMBOL;
            case CROSSTABCELL:
                return CROSSTABCELL_SYMBOL;
            case PARAGRAPH:
                return PARAGRAPH_SYMBOL;
            case TEXTPART:
                return TEXTPART_SYMBOL;
            case FIELDPART:
                return FIELDPART_SYMBOL;
            case JAVABEAN:
                return JAVABEAN_SYMBOL;
            case INTERACTIVE_SORTING:
                // Interactive sorting has no symbol constant and uses the enum constant name
                // instead.
                return ElementTypes.InteractiveSorting.name();
        }
        return "unknown";//$NON-NLS-1$
    }

    String printSizeAndPosition() {
        final StringBuilder ret = new StringBuilder();
        ret.append( CoderXML.printParameter( "x_position", CoderXML.printInteger( x ) ) );
        ret.append( CoderXML.printParameter( "y_position", CoderXML.printInteger( y ) ) );
        ret.append( CoderXML.printParameter( "width", CoderXML.printInteger( width ) ) );
        ret.append( CoderXML.printParameter( "height", CoderXML.printInteger( height ) ) );
        return ret.toString();
    }

    void printCommonAlignProperty_XML2( StringBuilder attributes, final int indentLevel, IntPropertyMap defaultValues ) {
        // Alignment is written only when it differs from the default stored under 1003 in the
        // supplied map.
        if( !defaultValues.checkInteger( 1003, align ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, CommonProperties.HorizontalAlign.name(), CoderXML
                .printInteger( align ) );
        }
    }

    void printStringPropertiesXML2( final PrintWriter orb, int indentLevel ) {
        StringBuilder attributes;
        final String indent = BaseUtils.getIndent( indentLevel );
        attributes = new StringBuilder();
        printStringPropertiesImplXML2( attributes, indentLevel + 1 );
        // The StringProperties wrapper is emitted only when a subclass actually wrote something,
        // so elements without string properties leave no empty tag.
        if( attributes.length() > 0 ) {
            orb.print( indent + "<" + "StringProperties" + ">\n" );
            orb.print( attributes.toString() );
            orb.print( indent + "<" + "/" + "StringProperties" + ">\n" );
        }
    }

    void printStringPropertiesImplXML2( StringBuilder attributes, int indentLevel ) {
    }

    /**
     * Legacy numeric property ids; 1073 and 1076 are also handled by readBorderProps, so either
     * reader sets the same fields.
     */
    void readBoxProps( int name, String value ) {
        switch( name ) {
            case 1007:
                closeBorderOnPageBreak = Boolean.valueOf( value ).booleanValue();
                break;
            case 1073:
                setBackColor( Integer.parseInt( value ) );
                break;
            case 1076:
                dropShadow = Boolean.valueOf( value ).booleanValue();
                break;
            case 1103:
                // A single value sets both corner radii, so rounded corners read this way are
                // always circular.
                cornerEllipseHeight = cornerEllipseWidth = Integer.parseInt( value );
                break;
        }
    }

    void readHyperlinkProps( int name, String value ) {
        switch( name ) {
            case 1098:
                hyperlinkUrl = value;
                break;
        }
    }

    /**
     * Unknown ids are silently ignored. Integer ids throw NumberFormatException on non-numeric
     * text, and Boolean.valueOf yields false for anything but "true" ignoring case.
     */
    void readCommonProps( int name, String value ) {
        switch( name ) {
            case 1001:
                suppress = Boolean.valueOf( value ).booleanValue();
                break;
            case 1002:
                suppressIfDuplicated = Boolean.valueOf( value ).booleanValue();
                break;
            case 1003:
                align = Integer.parseInt( value );
                break;
            case 1004:
                canGrow = Boolean.valueOf( value ).booleanValue();
                break;
            case 1005:
                canGrowCount = Integer.parseInt( value );
                break;
            case 1006:
                keepTogether = Boolean.valueOf( value ).booleanValue();
                break;
            case 1007:
                closeBorderOnPageBreak = Boolean.valueOf( value ).booleanValue();
                break;

            case 1008:
                // An empty or null tooltip leaves any earlier value untouched instead of clearing
                // it.
                if( value != null && value.length() > 0 ) {
                    toolTipsText = value;
                }
                break;
            case 1009:
                // Rotation is applied only to elements that implement TextProperties; for others
                // the value is dropped.
                if( this instanceof TextProperties ) {
                    ( (TextProperties)this ).setTextRotation( Integer.parseInt( value ) );
                }
                break;
        }
    }

    /**
     * Fields are assigned directly, so the 0..4 range checks of the public line style setters and
     * their change events are bypassed.
     */
    void readBorderProps( int name, String value ) {
        switch( name ) {
            case 1069:
                leftLineStyle = Integer.parseInt( value );
                break;
            case 1070:
                rightLineStyle = Integer.parseInt( value );
                break;
            case 1071:
                topLineStyle = Integer.parseInt( value );
                break;
            case 1072:
                bottomLineStyle = Integer.parseInt( value );
                break;
            case 1073:
                setBackColor( Integer.parseInt( value ) );
                break;
            case 1074:
                foreColor = Integer.parseInt( value );
                break;
            case 1075:
                tightHorizontal = Boolean.valueOf( value ).booleanValue();
                break;
            case 1076:
                dropShadow = Boolean.valueOf( value ).booleanValue();
                break;
        }
    }

    void readStringProps( int name, String value ) {
    }

    /**
     * Set the foreground color of the element. The foreground color will be used to draw text, line on the element.
     * <code>fore</code> must be a ARGB color, every possible 32-bit value will be allowed.
     *
     * @param fore The ARGB value to set as foreground color.
     * @see java.awt.Color
     */
    public void setForeColor( int fore ) {
        foreColor = fore;
    }

    /**
     * See <code>setForeColor(fore)</code>.
     *
     * @return The current ARGB value of the foreground color.
     * @see #setForeColor(int fore)
     */
    public int getForeColor() {
        return foreColor;
    }


    /**
     * Sets a formula for the foreground color.
     *
     * @param f The formula
     * @see #getForeColorFormula()
     */
    public void setForeColorFormula( FormulaField f ) {
        FormulaField.resetOldFormulaReferences( foreColorFormula );
        // The previous formula's references are released first, then the new one is tagged with
        // property id 1074 so the loader can route it back through setPropertyFormulaNew.
        foreColorFormula = setPropertyFormulaType( f, 1074, "border color" );
    }

    /**
     * Retrieves the formula for foreground color.
     *
     * @return The formula for foreground color.
     * @see #setForeColorFormula(FormulaField)
     */
    public FormulaField getForeColorFormula() {
        // When no formula is set this returns a formula carrying the plain fore color as default,
        // per PropertyConstants.setPropertyDefault.
        return PropertyConstants.setPropertyDefault( foreColorFormula, foreColor );
    }

    /**
     * Returns the current style object for the bottom line.
     *
     * @return int One of the following values: <br>
     *         0 = no border <br>
     *         1 = single line <br>
     *         2 = double line <br>
     *         3 = dash-dot linee <br>
     *         4 = dotted line <br>
     * @see #setBottomLineStyle(int)
     */
    public int getBottomLineStyle() {
        return this.bottomLineStyle;
    }

    /**
     * Sets the bottom line style for the field. The following values are valid: <br>
     * 0 = no border <br>
     * 1 = single line <br>
     * 2 = double line <br>
     * 3 = dash-dot line <br>
     * 4 = dotted line <br>
     * 
     * @param style An int that specifies the new style for the bottom border lines.
     */
    public void setBottomLineStyle( int style ) {
        // Only 0 to 4 are accepted; anything else throws before the old value is touched, so no
        // change event fires.
        if( style < 0 || style > 4 ) {
            throw ExceptionFactory.createInvalidPropertyArgumentException( "newValue", style, null ); //$NON-NLS-1$
        }
        int old = this.bottomLineStyle;
        this.bottomLineStyle = style;
        // A change event is fired even when the new style equals the old; PropertyChangeSupport
        // suppresses it for equal values.
        propertyChangeSupport.firePropertyChange( "bottom border", old, this.bottomLineStyle );
    }

    /**
     * Retrieves the current style formula for the bottom line.
     *
     * @return The current formula for the bottom line style.
     * @see #setBottomLineStyleFormula(FormulaField)
     * @see #setBottomLineStyle(int)
     */
    public FormulaField getBottomLineStyleFormula() {
        return PropertyConstants.setPropertyDefault( bottomLineStyleFormula, bottomLineStyle );
    }

    /**
     * Sets the current style formula for the bottom line.
     *
     * @param f Sets the formula for the bottom line style.
     * @see #getBottomLineStyleFormula()
     * @see #setBottomLineStyle(int)
     */
    public void setBottomLineStyleFormula( FormulaField f ) {
        FormulaField.resetOldFormulaReferences( bottomLineStyleFormula );
        bottomLineStyleFormula = setPropertyFormulaType( f, 1072, "bottom border" );
    }

    /**
     * Returns the current style object for the top line.
     *
     * @return <code>int</code> One of the following values: <br>
     *         0 = no border <br>
     *         1 = single line <br>
     *         2 = double line <br>
     *         3 = dash-dot line <br>
     *         4 = dotted line <br>
     * @see #setTopLineStyle(int)
     */
    public int getTopLineStyle() {
        return this.topLineStyle;
    }

    /**
     * Sets the top line style for the field. The following values are valid: <br>
     * 0 = no border <br>
     * 1 = single line <br>
     * 2 = double line <br>
     * 3 = dash-dot line <br>
     * 4 = dotted line <br>
     * 
     * @param style An <code>int</code> that specifies the new style for the top border lines.
     */
    public void setTopLineStyle( int style ) {
        if( style < 0 || style > 4 ) {
            throw ExceptionFactory.createInvalidPropertyArgumentException( "newValue", style, null ); //$NON-NLS-1$
        }
        int old = this.topLineStyle;
        this.topLineStyle = style;
        propertyChangeSupport.firePropertyChange( "top border", old, this.topLineStyle );
    }

    /**
     * Retrieves the current style formula for the top line.
     *
     * @return The current formula for the top line style.
     * @see #setTopLineStyleFormula(FormulaField)
     * @see #setTopLineStyle(int)
     */
    public FormulaField getTopLineStyleFormula() {
        return PropertyConstants.setPropertyDefault( topLineStyleFormula, topLineStyle );
    }

    /**
     * Sets the current style formula for the top line.
     *
     * @param f Sets the formula for the top line style.
     * @see #getTopLineStyleFormula()
     * @see #setTopLineStyle(int)
     */
    public void setTopLineStyleFormula( FormulaField f ) {
        FormulaField.resetOldFormulaReferences( topLineStyleFormula );
        topLineStyleFormula = setPropertyFormulaType( f, 1071, "top border" );
    }

    /**
     * Sets the border style for the left vertical line.
     *
     * @param style An <code>int</code> that specifies the new style for the left border lines.
     * @see #setBottomLineStyle(int)
     * @see #setTopLineStyle(int)
     * @see #setRightLineStyle(int)
     * @see #getLeftLineStyle()
     */
    public void setLeftLineStyle( int style ) {
        if( style < 0 || style > 4 ) {
            throw ExceptionFactory.createInvalidPropertyArgumentException( "newValue", style, null ); //$NON-NLS-1$
        }
        int old = this.leftLineStyle;
        this.leftLineStyle = style;
        propertyChangeSupport.firePropertyChange( "left border", old, this.leftLineStyle );
    }

    /**
     * Retrieves the current style for the border of the left line.
     *
     * @return The current style object for the left line.
     * @see #setLeftLineStyle(int)
     * @see #setBottomLineStyle(int)
     * @see #setTopLineStyle(int)
     * @see #setRightLineStyle(int)
     */
    public int getLeftLineStyle() {
        return this.leftLineStyle;
    }

    /**
     * Sets a formula for the left line.
     *
     * @param f Sets a formula for the left line.
     * @see #setLeftLineStyle(int)
     * @see #getLeftLineStyleFormula()
     */
    public void setLeftLineStyleFormula( FormulaField f ) {
        FormulaField.resetOldFormulaReferences( leftLineStyleFormula );
        leftLineStyleFormula = setPropertyFormulaType( f, 1069, "left border" );
    }

    /**
     * Retrieves the current style formula for the left line.
     *
     * @return The current formula for the left line style.
     * @see #setLeftLineStyle(int)
     */
    public FormulaField getLeftLineStyleFormula() {
        return PropertyConstants.setPropertyDefault( leftLineStyleFormula, leftLineStyle );
    }

    /**
     * Sets the border style for the right vertical line.
     *
     * @param style An <code>int</code> that specifies the new style for the right border lines.
     * @see #setBottomLineStyle(int)
     * @see #setTopLineStyle(int)
     * @see #setLeftLineStyle(int)
     */
    public void setRightLineStyle( int style ) {
        if( style < 0 || style > 4 ) {
            throw ExceptionFactory.createInvalidPropertyArgumentException( "newValue", style, null ); //$NON-NLS-1$
        }
        int old = this.rightLineStyle;
        this.rightLineStyle = style;
        propertyChangeSupport.firePropertyChange( "right border", old, this.rightLineStyle );
    }

    /**
     * Retrieves the current style object for the right line.
     *
     * @return The current style for the right border line.
     * @see #setLeftLineStyle(int)
     * @see #setBottomLineStyle(int)
     * @see #setTopLineStyle(int)
     */
    public int getRightLineStyle() {
        return this.rightLineStyle;
    }

    /**
     * Sets a formula for the right line.
     *
     * @param f Sets a formula for the right line.
     * @see #setRightLineStyle(int)
     * @see #getRightLineStyleFormula()
     */
    public void setRightLineStyleFormula( FormulaField f ) {
        FormulaField.resetOldFormulaReferences( rightLineStyleFormula );
        rightLineStyleFormula = setPropertyFormulaType( f, 1070, "right border" );
    }

    /**
     * Retrieves the current style formula for the right line.
     *
     * @return The current formula for the right line style.
     * @see #setRightLineStyle(int)
     */
    public FormulaField getRightLineStyleFormula() {
        return PropertyConstants.setPropertyDefault( rightLineStyleFormula, rightLineStyle );
    }

    /**
     * Sets whether horizontal spacing is tightened.
     *
     * @param tightHorizontal Whether horizontal spacing is tightened.
     * @see #isTightHorizontal()
     */
    public void setTightHorizontal( boolean tightHorizontal ) {
        this.tightHorizontal = tightHorizontal;
    }

    /**
     * Sets the formula for the tight horizontal property.
     *
     * @param f Sets the formula for the tight horizontal property.
     * @see #getTightHorizontalFormula()
     * @see #isTightHorizontal()
     */
    public void setTightHorizontalFormula( FormulaField f ) {
        FormulaField.resetOldFormulaReferences( tightHorizontalFormula );
        // Tagged with id 1075, the same id readBorderProps and setPropertyFormulaNew use for tight
        // horizontal.
        tightHorizontalFormula = setPropertyFormulaType( f, 1075, "eng horizontal" );
    }

    /**
     * Returns whether horizontal spacing is tightened.
     *
     * @return Whether horizontal spacing is tightened.
     * @see #setTightHorizontal(boolean)
     */
    public boolean isTightHorizontal() {
        return tightHorizontal;
    }

    /**
     * Returns the formula for the tight horizontal property.
     *
     * @return the formula for the tight horizontal property.
     * @see #setTightHorizontalFormula(FormulaField)
     * @see #isTightHorizontal()
     */
    public FormulaField getTightHorizontalFormula() {
        return PropertyConstants.setPropertyDefault( tightHorizontalFormula, tightHorizontal );
    }

    /**
     * Retrieves the current hyperlink formula.
     *
     * @return The current formula for the hyperlink URL.
     * @see #setHyperlinkUrlFormula(FormulaField)
     */
    public FormulaField getHyperlinkUrlFormula() {
        return PropertyConstants.setPropertyDefault( hyperlinkUrlFormula, hyperlinkUrl );
    }

    /**
     * Sets the current hyperlink formula.
     *
     * @param f Sets the formula for the hyperlink URL.
     * @see #getHyperlinkUrlFormula()
     */
    public void setHyperlinkUrlFormula( FormulaField f ) {
        FormulaField.resetOldFormulaReferences( hyperlinkUrlFormula );
        // The hyperlink formula uses id 1097 while the plain URL attribute is stored under 1098.
        hyperlinkUrlFormula = setPropertyFormulaType( f, 1097, "target" );
    }

    /**
     * Sets the hyperlink to a specified URL.
     *
     * @param in The new URL for the hyperlink.
     */
    public void setHyperlinkUrl( String in ) {
        // No validation; null is accepted and getHyperlinkUrl may then return null although the
        // field starts as an empty string.
        hyperlinkUrl = in;
    }

    /**
     * Retrieves the hyperlink URL of the field element as <code>String</code>.
     *
     * @return the hyperlinkUrl <code>String</code>, maybe null.
     */
    public String getHyperlinkUrl() {
        return hyperlinkUrl;
    }

    /**
     * Set indicator if the element will only be printed if the value of the field is changed. If the field value is
     * duplicated one after the other (two times equal) then this element with this value will be suppressed.
     *
     * @param suppressIfDuplicated if true the field element will be suppressed on printout if the the value is
     *          duplicated one after the other.
     * @see #setSuppressIfDuplicatedFormula(FormulaField)
     *      GeneralProperties
     */
    @Override
    public void setSuppressIfDuplicated(final boolean suppressIfDuplicated) {
        this.suppressIfDuplicated = suppressIfDuplicated;
    }

    /**
     * Retrieves the specification of whether this line won't rendered when the field value duplicated occurs one after
     * the other.
     *
     * @return true if the element will only printed when the field value is changed.
     * @see GeneralProperties
     */
    @Override
    public boolean isSuppressIfDuplicated() {
        return suppressIfDuplicated;
    }

    /**
     * Set an engine formula for the suppression if duplicated property. If the formula results to true then the
     * suppression of the column is enabled for the current row, else disabled. This suppression is valid only for the
     * current row.
     *
     * @param f the formula to set
     * @see #setSuppressIfDuplicated(boolean)
     *      GeneralProperties
     */
    @Override
    public void setSuppressIfDuplicatedFormula( final FormulaField f ) {
        FormulaField.resetOldFormulaReferences( suppressIfDuplicatedFormula );
        suppressIfDuplicatedFormula = setPropertyFormulaType( f, 1002, "suppress if duplicated" );
    }

    /**
     * Retrieves the current suppression formula if duplicated.
     *
     * @return the formula for the suppress if duplicated property.
     * @see #setSuppressIfDuplicatedFormula(FormulaField)
     *      GeneralProperties
     */
    @Override
    public FormulaField getSuppressIfDuplicatedFormula() {
        return PropertyConstants.setPropertyDefault( suppressIfDuplicatedFormula, suppressIfDuplicated );
    }

    /**
     * Sets the maximum number of lines that the element can grow with respect to the default size settings in the
     * Report module.
     *
     * @param newValue new maximum number of lines.
     */
    @Override
    public void setCanGrowCount( int newValue ) {
        // Zero is allowed; negatives throw. The XML reader skips negative counts instead of
        // calling this.
        if( newValue < 0 ) {
            throw ExceptionFactory.createNegativeParameterException( "newValue", newValue, null ); //$NON-NLS-1$
        }
        canGrowCount = newValue;
    }

    /**
     * Retrieves the maximum number of lines that the element can grow with respect to the default size settings in the
     * Report module.
     *
     * @return the maximum number of lines
     */
    @Override
    public final int getCanGrowCount() {
        return this.canGrowCount;
    }

    /**
     * Returns a formula defining the horizontal alignment of the element. This is an alternative to
     * <code>setHorizontalAlign()/getHorizontalAlign()</code> which sets/gets a directly assigned value.
     *
     * @return Returns the formula for the horizontal alignment of the field.
     * @see #setHorAlignFormula(FormulaField)
     *      setHorAlign(int)
     * @see #getHorAlign()
     */
    @Override
    public FormulaField getHorAlignFormula() {
        return PropertyConstants.setPropertyDefault( alignFormula, align );
    }

    /**
     * Sets a formula expression to define the horizontal alignment for this text item.
     *
     * @param f the formula wih a result value any of GeneralProperties#ALIGN_NONE,
     *         ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT.
     * @see #setHorAlign(int newAlign)
     * @see #getHorAlignFormula()
     */
    @Override
    public void setHorAlignFormula( final FormulaField f ) {
        FormulaField.resetOldFormulaReferences( alignFormula );
        alignFormula = setPropertyFormulaType( f, 1003, "horizontal align" );
    }

    /**
     * Sets the horizontal alignment for this element. Possible values are GeneralProperties#ALIGN_NONE
     * ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT, ALIGN_BLOCK.
     *
     * @param newAlign new value of the horizontal alignment of the field
     * @see com.inet.report.GeneralProperties#getHorAlign()
     * @see com.inet.report.GeneralProperties#setHorAlignFormula(FormulaField)
     * @see com.inet.report.GeneralProperties#getHorAlignFormula()
     */
    @Override
    public void setHorAlign( int newAlign ) {
        // Accepts 0 through 4, one more than the alignment list in getHorAlign's description;
        // other values throw and leave the alignment unchanged.
        switch( newAlign ) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                this.align = newAlign;
                break;
            default:
                throw ExceptionFactory.createInvalidPropertyArgumentException( "value", newAlign, null );
        }
    }

    /**
     * Gets the horizontal alignment for this text item. Possible values are GeneralProperties#ALIGN_NONE
     * ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT.
     *
     * @return the horizontal alignment for this text item.
     * @see #setHorAlignFormula(FormulaField)
     * @see #setHorAlign(int newAlign)
     * @see #getHorAlignFormula()
     */
    @Override
    public int getHorAlign() {
        return this.align;
    }

    /**
     * Retrieves an indicator if this item can grow to fit its contents. The default is false.
     *
     * @return Returns true if the size of the field can grow to fit output, else false.
     * @see #setCanGrow(boolean)
     */
    @Override
    public boolean isCanGrow() {
        return this.canGrow;
    }

    /**
     * Sets an indicator, if this item can grow in its vertical size to contain its text.
     *
     * @param newValue new value for the indicator if this item can grow vertically.
     * @see #isCanGrow()
     */
    @Override
    public void setCanGrow( final boolean newValue ) {
        this.canGrow = newValue;
    }

    /**
     * Retrieves a formula specifying whether this item can grow to fit its contents.
     *
     * @return the formula for the can grow property.
     * @see #setCanGrowFormula(FormulaField)
     * @see #setCanGrow(boolean newValue)
     * @see #isCanGrow()
     */
    @Override
    public FormulaField getCanGrowFormula() {
        return PropertyConstants.setPropertyDefault( canGrowFormula, canGrow );
    }

    /**
     * <p>
     * Sets a formula expression which evaluates to <b>true</b> or <b>false</b> depending on whether this element
     * can grow vertically to fit the contents of a field.
     * </p>
     * <p>
     * Call the method <code>setCanGrow(boolean newValue)</code> to specify whether or not this element can grow if the
     * size of the field is filled to 100 % . Set the indicator <code>canGrowCount</code> will defines the maximum
     * number of lines that the element can grow with respect to the default size settings in the Report module.
     * </p>
     * 
     * @param f The formula that specifies whether this element can grow vertically to fit the contents of the
     *          field when it renders.
     * @see #isCanGrow()
     * @see #setCanGrow(boolean newValue)
     * @see #setCanGrowCount(int )
     * @see #getCanGrowFormula()
     */
    @Override
    public void setCanGrowFormula( final FormulaField f ) {
        FormulaField.resetOldFormulaReferences( canGrowFormula );
        canGrowFormula = setPropertyFormulaType( f, 1004, "can grow" );
    }

    /**
     * Retrieves whether enclosing <code>Box</code> might have a bottom border when page breaks at this element. If this
     * property is <code>true</code>, then any enclosing and existing <code>Box</code> will have a bottom border as well
     * (if it does not do already). Thus a possible page break is shown with a <code>Box</code>.
     *
     * @return true, if an enclosing <code>Box</code> will have a bottom border if the current page break occurs inside
     *         it; false, otherwise.
     * @see #setCloseBorderOnPageBreak(boolean newValue)
     */
    public boolean isCloseBorderOnPageBreak() {
        // Routed through the protected hook so subclasses can override how the value is derived.
        return isCloseBorderOnPageBreakInternal();
    }

    /**
     * Sets whether enclosing <code>Box</code> might have a bottom border when page breaks at this element. If this
     * property is set <code>true</code>, then any enclosing and existing <code>Box</code> will have a bottom border as
     * well (if it does not do already). Thus a possible page break is shown with a <code>Box</code>. The default value
     * ist <code>true</code>.
     *
     * @param newValue true, if an enclosing <code>Box</code> might get a bottom border if the current page break occurs
     *          inside it; false, otherwise.
     * @see #isCloseBorderOnPageBreak()
     */
    public void setCloseBorderOnPageBreak( final boolean newValue ) {
        this.closeBorderOnPageBreak = newValue;
    }

    /**
     * Returns whether enclosing <code>Box</code> might have a bottom border .
     *
     * @return true, if an enclosing <code>Box</code> will have a bottom border if the current page break occurs inside
     *         it; false, otherwise.
     */
    protected boolean isCloseBorderOnPageBreakInternal() {
        return this.closeBorderOnPageBreak;
    }

    /**
     * Sets a formula indicating whether bottom border might be closed if the current point is the first printed
     * point right after a page break.
     *
     * @param f the new formula
     */
    public void setCloseBorderOnPageBreakFormula( final FormulaField f ) {
        FormulaField.resetOldFormulaReferences( closeBorderOnPageBreakFormula );
        closeBorderOnPageBreakFormula = setPropertyFormulaType( f, 1007, "close border on page break" );
    }

    /**
     * Returns a formula indicating whether bottom border might be closed if the current point is the first
     * printed point right after a page break.
     *
     * @return the formula
     */
    public FormulaField getCloseBorderOnPageBreakFormula() {
        return PropertyConstants.setPropertyDefault( closeBorderOnPageBreakFormula, closeBorderOnPageBreak );
    }

    /**
     * Sets whether this box have a drop shadow
     *
     * @param newValue if it's true, this box will have a drop shadow, however, it's not if it's false.
     */
    public void setDropShadow( boolean newValue ) {
        this.dropShadow = newValue;
    }

    /**
     * Retrieves if this box have a drop shadow.
     *
     * @return If it's true, this will have the drop shadow.
     */
    public boolean isDropShadow() {
        return this.dropShadow;
    }

    /**
     * Set a formula for the drop shadow property. If the result of the formula is true then the drop
     * shadow will be shown, otherwise it won't.
     *
     * @param f The formula to set for boolean result of the drop shadow property of the box element.
     * @see #setDropShadow(boolean newValue)
     */
    public void setDropShadowFormula( final FormulaField f ) {
        FormulaField.resetOldFormulaReferences( dropShadowFormula );
        dropShadowFormula = setPropertyFormulaType( f, 1076, "drop shadow" );
    }

    /**
     * Retrieves the formula for the drop shadow property.
     *
     * @return the formula for the drop shadow setting.
     * @see #setDropShadowFormula(FormulaField)
     * @see #isDropShadow()
     * @see #setDropShadow(boolean newValue)
     */
    public FormulaField getDropShadowFormula() {
        return PropertyConstants.setPropertyDefault( dropShadowFormula, dropShadow );
    }

    /**
     * Retrieves the text in the quick info as <code>String</code>.
     *
     * @return the toolTipsText <code>String</code>, maybe null.
     */
    @Override
    public String getToolTipsText() {
        return this.toolTipsText;
    }

    /**
     * Sets the text value for the quick info.
     *
     * @param newValue the tooltip <code>String</code>.
     */
    @Override
    public void setToolTipsText( String newValue ) {
        this.toolTipsText = newValue;
    }

    /**
     * Retrieves the currently set formula for the quick info property.
     *
     * @return the formula for the quick info property.
     */
    @Override
    public FormulaField getToolTipsTextFormula() {
        return PropertyConstants.setPropertyDefault( toolTipsTextFormula, toolTipsText );
    }

    /**
     * Sets a formula for the text of the quick info.
     *
     * @param newValue the formula to set for the quick info text.
     * @see com.inet.report.GeneralProperties#setToolTipsText(String newValue)
     */
    @Override
    public void setToolTipsTextFormula( final FormulaField newValue ) {
        FormulaField.resetOldFormulaReferences( toolTipsTextFormula );
        toolTipsTextFormula = setPropertyFormulaType( newValue, 1008, "quick info text" );
    }

    /**
     * Notifies all listeners
     */
    void initiateRemoveEvent() {
        // Lazily created list; no listeners means nothing to notify.
        if( listeners == null ) {
            return;
        }
        // Each listener is told once, then the list is cleared so a second remove event notifies
        // nobody.
        for( int i = 0; i < listeners.size(); i++ ) {
            final Object listener = listeners.get( i );
            ( (RDC.ElementRemoveListener)listener ).remove( this );
        }
        listeners.clear();
    }

    /**
     * Adds a new listener to this element, that listens on changes of this element
     *
     * @param listener the listener
     */
    public void addListener( RDC.ElementRemoveListener listener ) {
        // The list is created on first registration, which keeps elements without listeners free
        // of the allocation.
        if( listeners == null ) {
            listeners = new ArrayList<RDC.ElementRemoveListener>();
        }
        this.listeners.add( listener );
    }

    /**
     * Removes a listener from this element
     *
     * @param listener to be removed
     */
    public void removeListener( RDC.ElementRemoveListener listener ) {
        if( listeners == null ) {
            return;
        }
        listeners.remove( listener );
    }

    Element cloneElement() {
        try {
            // Shallow copy: field, formulas, listeners and parent references are shared with the
            // original.
            return (Element)super.clone();
        } catch( CloneNotSupportedException e ) {
            // does not happen
            return null;
        }
    }

    /**
     * Returns a <code>StringIntMap</code> that contains all string and their values.
     *
     * @param map a <code>StringIntMap</code> for symbols.
     */
    static void symbols( StringIntMap map ) {
        // Inverse of getTypeAsString for the types that have symbol constants; the two must be
        // kept in step when a type is added.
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


    /**
     * {@inheritDoc}
     */
    @Override
    void changeAllAliases( final String oldAlias, final String newAlias, final Datasource ds ) throws ReportException {
        // The element's own field is updated before the base class handles the remaining
        // references.
        if( field != null ) {
            field.changeAllAliases( oldAlias, newAlias, ds );
        }
        super.changeAllAliases( oldAlias, newAlias, ds );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void setPropertyFormulaNew( final FormulaField formula ) {
        // Dispatch on the property id the formula was tagged with; ids not handled here fall
        // through to the base class.
        switch( formula.propertyType ) {
            case 1002:
                suppressIfDuplicatedFormula = formula;
                break;
            case 1003:
                alignFormula = formula;
                break;
            case 1004:
                canGrowFormula = formula;
                break;
            case 1007:
                closeBorderOnPageBreakFormula = formula;
                break;
            case 1008:
                toolTipsTextFormula = formula;
                break;
            case 1097:
                hyperlinkUrlFormula = formula;
                break;
            case 1010:
                manualFormatFormula = formula;
                break;
            case 1061:
                textInterpretationFormula = formula;
                break;
            case 1069:
                leftLineStyleFormula = formula;
                break;
            case 1070:
                rightLineStyleFormula = formula;
                break;
            case 1071:
                topLineStyleFormula = formula;
                break;
            case 1072:
                bottomLineStyleFormula = formula;
                break;
            case 1075:
                tightHorizontalFormula = formula;
                break;
            case 1076:
                dropShadowFormula = formula;
                break;
            case 1074:
                foreColorFormula = formula;
                break;
            default:
                super.setPropertyFormulaNew( formula );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferences() {
        super.setReferences();
        if( field != null ) {
            field.addReferenceHolder( this );
            // After re-registering as reference holder the field list is told to refresh this
            // field.
            renderer.getFields().initiateRefreshEvent( field, 2 );
        }
    }

    @Override
    public List<FormulaField> getPropertyFormulas() {
        // Getters are used instead of raw fields so that unset properties contribute their
        // default-value formula.
        List<FormulaField> formulas = super.getPropertyFormulas();
        formulas.add( getSuppressIfDuplicatedFormula() );
        formulas.add( getHorAlignFormula() );
        formulas.add( getCanGrowFormula() );
        formulas.add( getCloseBorderOnPageBreakFormula() );
        formulas.add( getToolTipsTextFormula() );
        formulas.add( getHyperlinkUrlFormula() );
        formulas.add( getLeftLineStyleFormula() );
        formulas.add( getRightLineStyleFormula() );
        formulas.add( getTopLineStyleFormula() );
        formulas.add( getBottomLineStyleFormula() );
        formulas.add( getForeColorFormula() );
        formulas.add( getTightHorizontalFormula() );
        formulas.add( getDropShadowFormula() );
        return formulas;
    }

    /**
     * @return true if the Element inside a Crosstable.
     */
    public boolean isInCrossTab() {
        return inCrossTable;
    }

    /**
     * @param listStack the list stack to set.
     */
    public final void setListStack( IntStack listStack ) {
        this.listStack = listStack;
    }

    /**
     * @param bulletValueStack the bullet value stack to set.
     */
    public final void setBulletValueStack( IntStack bulletValueStack ) {
        this.bulletValueStack = bulletValueStack;
    }

    /**
     * @return the bulletValueStack
     */
    public final IntStack getBulletValueStack() {
        // Created on first access, so callers always get a non-null stack.
        if( bulletValueStack == null ) {
            bulletValueStack = new IntStack();
        }
        return bulletValueStack;
    }

    /**
     * @return the listStack
     */
    public final IntStack getListStack() {
        if( listStack == null ) {
            listStack = new IntStack();
        }
        return listStack;
    }

    /**
     * Report element type {@link Element}
     * 
     */
    public enum ElementTypes {
        defaultElementType,
        Line,
        Box,
        Paragraph,
        TextPart,
        Text,
        FieldPart,
        FieldElement,
        Picture,
        BlobField,
        Subreport,
        Diagram,
        Crosstab,
        JavaBean,
        SignatureForm,
        FormFieldElement,
        InteractiveSorting
    }

    @Override
    public NodeParser parseElement( XMLTag parentTag, String name, Attributes attributes, Map<String, Object> context )
            throws FatalParserException {
        NodeParser ret = null;
        String val = "";

        XMLTag tag = XMLTag.getValueOf( name );
        switch( tag ) {

            case Element:
                // Only a nested Paragraph element is handled here, and only inside a Text; unknown
                // type names map to defaultElementType and are skipped.
                String elementType = attributes.getValue( "type" );
                if( elementType != null ) {
                    ElementTypes type = ElementTypes.defaultElementType;
                    try {
                        type = ElementTypes.valueOf( elementType );
                    } catch( IllegalArgumentException iae ) {
                    }
                    switch( type ) {
                        case Paragraph:
                            if( this instanceof Text ) {
                                return ( (Text)this ).addParagraph();
                            }
                            break;
                    }
                }
                break;
            case PropertyFormula:
                try {
                    FormulaField f = new FormulaField( renderer );
                    // A placeholder formula "0" is set first so setPropertyFormulaType can accept
                    // it, then emptied; the actual text and property id arrive with later parser
                    // callbacks.
                    f.setFormulaType( 3 );
                    f.setFormulaWithoutParsing( "0" ); //$NON-NLS-1$
                    setPropertyFormulaType( f, 3, "" );
                    switch( type ) {
                        case PARAGRAPH:
                        case TEXTPART:
                        case FIELDPART:
                            // Paragraphs and text parts record themselves as the formula's owner.
                            f.referencedByProperty = this;
                    }
                    f.setFormulaWithoutParsing( "" ); //$NON-NLS-1$ 
                    f.valueType = -1;
                    val = attributes.getValue( "propertyType" );
                    if( val != null ) {
                        f.propertyType = PropertyConstants.toToken( val );
                    }
                    return f;
                } catch( Exception ex ) {
                    return null;
                }
        }

        if( parentTag != null ) {
            // check for property
            val = attributes.getValue( "value" );
            // Properties without a value attribute are skipped.
            if( val == null ) {
                return null;
            }
            switch( parentTag ) {
                case CommonProperties:
                    readCommonProps( name, val );
                    break;
                case BorderProperties:
                    readBorderProps( name, val );
                    break;
                case HyperlinkProperties:
                    readHyperlinkProps( name, val );
                    break;
                case NumberProperties:
                case LineProperties:
                    // ret is always null at this point, so number and line properties yield
                    // nothing here.
                    if( ret != null ) {
                        return ret;
                    }
            }
        }
        return null;
    }

    @Override
    public void parseText( String text, Map<String, Object> context ) {
    }

    /**
     * Common property IDs which must be unique in scope of the current element type. Allowed values is limited by the
     * actual element type.
     * 
     * 
     */
    public enum CommonProperties {
        DefaultAttribute,
        Suppress,
        SuppressIfDuplicated,
        CanGrow,
        CanGrowCount,
        CloseBorderOnPageBreak,
        KeepTogether,
        HorizontalAlign,
        VerticalAlign,
        QuickInfoText,
        TextRotation,
        FontColor;
    }

    /**
     * Names not in CommonProperties map to DefaultAttribute and are ignored.
     */
    private void readCommonProps( final String name, final String value ) {
        CommonProperties property = CommonProperties.DefaultAttribute;
        try {
            property = CommonProperties.valueOf( name );
        } catch( IllegalArgumentException e ) {
        }

        int tmp;
        switch( property ) {
            case Suppress:
                setSuppress( Boolean.valueOf( value ).booleanValue() );
                break;
            case SuppressIfDuplicated:
                setSuppressIfDuplicated( Boolean.valueOf( value ).booleanValue() );
                break;
            case CanGrow:
                // Field elements get canGrow and canGrowCount written directly, bypassing any
                // overriding setter.
                if( this instanceof FieldElement ) {
                    canGrow = Boolean.valueOf( value ).booleanValue();
                } else {
                    setCanGrow( Boolean.valueOf( value ).booleanValue() );
                }
                break;
            case CanGrowCount:
                tmp = Integer.parseInt( value );
                // Negative counts are ignored instead of letting setCanGrowCount throw.
                if( tmp >= 0 ) {
                    if( this instanceof FieldElement ) {
                        canGrowCount = tmp;
                    } else {
                        setCanGrowCount( tmp );
                    }
                }
                break;
            case CloseBorderOnPageBreak:
                // Only boxes read this flag; other element types keep their current value.
                if( this instanceof Box ) {
                    ( (Box)this ).setCloseBorderOnPageBreak( Boolean.valueOf( value ).booleanValue() );
                }
                break;
            case KeepTogether:
                setKeepTogether( Boolean.valueOf( value ).booleanValue() );
                break;
            case HorizontalAlign:
                tmp = Integer.parseInt( value );
                // Out-of-range alignments are dropped silently, unlike setHorAlign which would
                // throw.
                switch( tmp ) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        setHorAlign( tmp );
                        break;
                }
                break;
            case VerticalAlign:
                if( this instanceof AbstractPictureElement ) {
                    tmp = Integer.parseInt( value );
                    switch( tmp ) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            ( (AbstractPictureElement)this ).setVerAlign( tmp );
                            break;
                    }
                }
                break;
            case QuickInfoText:
                setToolTipsText( value );
                break;
            case TextRotation:
                if( this instanceof Text ) {
                    tmp = Integer.parseInt( value );
                    // Only right-angle rotations are accepted; other angles are ignored.
                    switch( tmp ) {
                        case 0:
                        case 90:
                        case 180:
                        case 270:
                            ( (Text)this ).setTextRotation( tmp );
                            break;
                    }
                }
                break;
            case FontColor:
                // The parsed color is not applied anywhere.
                if( this instanceof Paragraph ) {
                    tmp = Integer.parseInt( value );
                    int count = ( (Paragraph)this ).getPartCount();
                    if( count > 0 ) {
                    }
                }
                break;
        }
    }

    /**
     * Border property IDs which must be unique in scope of the current element type. Allowed values is limited by the
     * actual element type.
     * 
     * 
     */
    protected enum BorderProps {
        DefaultAttribute,
        LeftBorder,
        RightBorder,
        TopBorder,
        BottomBorder,
        TightHorizontal,
        DropShadow,
        BorderColor,
        BackgroundColor;
    }

    private void readBorderProps( final String name, final String value ) {
        // A missing name or value leaves all border properties unchanged.
        if( name == null || value == null ) {
            return;
        }
        BorderProps property = BorderProps.DefaultAttribute;
        try {
            property = BorderProps.valueOf( name );
        } catch( IllegalArgumentException e ) {
        }
        switch( property ) {
            case LeftBorder:
                leftLineStyle = getLineStyle( value );
                break;
            case RightBorder:
                rightLineStyle = getLineStyle( value );
                break;
            case TopBorder:
                topLineStyle = getLineStyle( value );
                break;
            case BottomBorder:
                bottomLineStyle = getLineStyle( value );
                break;
            case TightHorizontal:
                setTightHorizontal( Boolean.valueOf( value ).booleanValue() );
                break;
            case DropShadow:
                // Lines never take a drop shadow; a warning is logged and the value dropped.
                if( this instanceof Line ) {
                    BaseUtils.warning( "Encountered a line with a drop shadow while reading the report. Drop shadows are not supported for lines and will be ignored." );
                } else {
                    setDropShadow( Boolean.valueOf( value ).booleanValue() );
                }
                break;
            case BorderColor:
                setForeColor( Integer.parseInt( value ) );
                break;
            case BackgroundColor:
                setBackColor( Integer.parseInt( value ) );
                break;
        }

    }

    /**
     * Non-numeric text and values outside 0..4 both give 0, so reading never fails on a bad style.
     * Example: "7" gives 0, "3" gives 3.
     */
    int getLineStyle( String value ) {
        int line = 0;
        try {
            line = Integer.parseInt( value );
            if( line < 0 || line > 4 ) {
                return 0;
            }
        } catch( NumberFormatException nfe ) {
        }
        return line;
    }

    /**
     * Hyperlink property IDs which must be unique in scope of the current element type. Allowed values is limited by
     * the actual element type.
     * 
     * 
     */
    @SuppressWarnings("hiding")
    protected enum HyperlinkProps {
        DefaultAttribute,
        Url
    }

    /**
     * Names other than Url are ignored.
     */
    private void readHyperlinkProps( final String name, final String value ) {
        if( name == null || value == null ) {
            return;
        }
        HyperlinkProps property = HyperlinkProps.DefaultAttribute;
        try {
            property = HyperlinkProps.valueOf( name );
        } catch( IllegalArgumentException e ) {
        }

        switch( property ) {
            case Url:
                hyperlinkUrl = value;
                break;
        }
    }

    /**
     * String property IDs which must be unique in scope of the current element type.
     * Allowed values is limited by the actual element type.
     * 
     * 
     */
    @SuppressWarnings("hiding")
    protected enum StringProps {
        DefaultAttribute,
        TextInterpretation,
        BaseUrl
    }

    void readStringPropsXML2( String attrName, String value ) {
    }

    /**
     * Each property is written only if it differs from the default in the given map, and the
     * CommonProperties block is omitted entirely when nothing was written.
     */
    void printCommonPropertiesXML2( PrintWriter orb, int indentLevel, IntPropertyMap defaultValues ) {
        StringBuilder attributes;
        final String indent = BaseUtils.getIndent( indentLevel );
        attributes = new StringBuilder();
        indentLevel++;
        if( !defaultValues.checkBoolean( 1001, suppress ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, CommonProperties.Suppress.name(), CoderXML
                .printBoolean( suppress ) );
        }

        printCommonAlignProperty_XML2( attributes, indentLevel, defaultValues );

        if( !defaultValues.checkBoolean( 1006, keepTogether ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, CommonProperties.KeepTogether.name(), CoderXML
                .printBoolean( keepTogether ) );
        }

        if( !defaultValues.checkBoolean( 1007, closeBorderOnPageBreak ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, CommonProperties.CloseBorderOnPageBreak.name(),
                CoderXML.printBoolean( closeBorderOnPageBreak ) );
        }

        if( !defaultValues.checkBoolean( 1004, canGrow ) ) {
            CoderXML
                .printAttributeXML2( attributes, indentLevel, CommonProperties.CanGrow.name(), CoderXML.printBoolean( canGrow ) );
        }
        // The grow count is written only when growing is enabled, so a count set on a non-growing
        // element is lost on save.
        if( canGrow && !defaultValues.checkInteger( 1005, canGrowCount ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, CommonProperties.CanGrowCount.name(), CoderXML
                .printInteger( canGrowCount ) );
        }

        // An empty tooltip is never written, matching the reader, which ignores empty values.
        if( toolTipsText != null && toolTipsText.length() > 0 ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, CommonProperties.QuickInfoText.name(), toolTipsText );
        }

        if( !defaultValues.checkBoolean( 1002, suppressIfDuplicated ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, CommonProperties.SuppressIfDuplicated.name(), CoderXML
                .printBoolean( suppressIfDuplicated ) );
        }

        if( suppressFormula != null ) {
            suppressFormula.savePropertyFormulaXML2( attributes, indentLevel, "suppress" );
        }
        if( suppressIfDuplicatedFormula != null ) {
            suppressIfDuplicatedFormula.savePropertyFormulaXML2( attributes, indentLevel, "suppress if dublicated" );
        }
        if( alignFormula != null ) {
            alignFormula.savePropertyFormulaXML2( attributes, indentLevel, "horizontal align" );
        }
        if( canGrowFormula != null ) {
            canGrowFormula.savePropertyFormulaXML2( attributes, indentLevel, "can grow" );
        }
        if( keepTogetherFormula != null ) {
            keepTogetherFormula.savePropertyFormulaXML2( attributes, indentLevel, "keep together" );
        }
        if( toolTipsTextFormula != null ) {
            toolTipsTextFormula.savePropertyFormulaXML2( attributes, indentLevel, "quick info text" );
        }
        if( closeBorderOnPageBreakFormula != null ) {
            closeBorderOnPageBreakFormula.savePropertyFormulaXML2( attributes, indentLevel, "close border on page break" );
        }

        if( attributes.length() > 0 ) {
            orb.print( indent + "<" + XMLTag.CommonProperties.name() + ">\n" );
            orb.print( attributes.toString() );

            orb.print( indent + "<" + "/" + XMLTag.CommonProperties.name() + ">\n" );
        }
    }

    void printBorderPropertiesXML2( PrintWriter orb, int indentLevel, IntPropertyMap defaultValues ) {
        StringBuilder attributes;
        final String indent = BaseUtils.getIndent( indentLevel );
        attributes = new StringBuilder();
        indentLevel++;
        if( !defaultValues.checkInteger( 1069, leftLineStyle ) ) {
            CoderXML
                .printAttributeXML2( attributes, indentLevel, BorderProps.LeftBorder.name(), CoderXML.printInteger( leftLineStyle ) );
        }
        if( !defaultValues.checkInteger( 1070, rightLineStyle ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, BorderProps.RightBorder.name(), CoderXML
                .printInteger( rightLineStyle ) );
        }
        if( !defaultValues.checkInteger( 1072, bottomLineStyle ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, BorderProps.BottomBorder.name(), CoderXML
                .printInteger( bottomLineStyle ) );
        }
        if( !defaultValues.checkInteger( 1071, topLineStyle ) ) {
            CoderXML
                .printAttributeXML2( attributes, indentLevel, BorderProps.TopBorder.name(), CoderXML.printInteger( topLineStyle ) );
        }
        if( !defaultValues.checkBoolean( 1075, tightHorizontal ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, BorderProps.TightHorizontal.name(), CoderXML
                .printBoolean( tightHorizontal ) );
        }
        if( !defaultValues.checkBoolean( 1076, dropShadow ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, BorderProps.DropShadow.name(), CoderXML
                .printBoolean( dropShadow ) );
        }
        if( !defaultValues.checkInteger( 1074, foreColor ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, BorderProps.BorderColor.name(), CoderXML
                .printInteger( foreColor ) );
        }
        // The background color is compared via getBackColor, which lives in the base class.
        if( !defaultValues.checkInteger( 1073, getBackColor() ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, BorderProps.BackgroundColor.name(), CoderXML
                .printInteger( getBackColor() ) );
        }

        if( leftLineStyleFormula != null ) {
            leftLineStyleFormula.savePropertyFormulaXML2( attributes, indentLevel, "left border" );
        }
        if( rightLineStyleFormula != null ) {
            rightLineStyleFormula.savePropertyFormulaXML2( attributes, indentLevel, "right border" );
        }
        if( topLineStyleFormula != null ) {
            topLineStyleFormula.savePropertyFormulaXML2( attributes, indentLevel, "top border" );
        }
        if( bottomLineStyleFormula != null ) {
            bottomLineStyleFormula.savePropertyFormulaXML2( attributes, indentLevel, "bottom border" );
        }
        if( backColorFormula != null ) {
            backColorFormula.savePropertyFormulaXML2( attributes, indentLevel, "background color" );
        }
        if( foreColorFormula != null ) {
            foreColorFormula.savePropertyFormulaXML2( attributes, indentLevel, "border color" );
        }
        if( tightHorizontalFormula != null ) {
            tightHorizontalFormula.savePropertyFormulaXML2( attributes, indentLevel, "eng horizontal" );
        }
        if( dropShadowFormula != null ) {
            dropShadowFormula.savePropertyFormulaXML2( attributes, indentLevel, "drop shadow" );
        }

        if( attributes.length() > 0 ) {
            orb.print( indent + "<" + XMLTag.BorderProperties.name() + ">\n" );
            orb.print( attributes.toString() );
            orb.print( indent + "<" + "/" + XMLTag.BorderProperties.name() + ">\n" );
        }
    }

    void printHyperlinkPropertiesXML2( PrintWriter orb, int indentLevel ) {
        StringBuilder attributes;
        final String indent = BaseUtils.getIndent( indentLevel );
        attributes = new StringBuilder();
        indentLevel++;
        // The URL is written only when it differs from the empty-string default.
        if( !defaultHyperlinkAttributes.checkString( 1098, hyperlinkUrl ) ) {
            CoderXML.printAttributeXML2( attributes, indentLevel, HyperlinkProps.Url.name(), hyperlinkUrl );
        }

        if( hyperlinkUrlFormula != null ) {
            hyperlinkUrlFormula.savePropertyFormulaXML2( attributes, indentLevel, "target" );
        }
        // The manual-format formula is saved in the hyperlink block, not in a block of its own.
        if( manualFormatFormula != null ) {
            manualFormatFormula.savePropertyFormulaXML2( attributes, indentLevel, "manual format" );
        }

        if( attributes.length() > 0 ) {
            orb.print( indent + "<" + XMLTag.HyperlinkProperties.name() + ">\n" );
            orb.print( attributes.toString() );

            orb.print( indent + "<" + "/" + XMLTag.HyperlinkProperties.name() + ">\n" );
        }
    }
}
