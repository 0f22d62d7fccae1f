package com.inet.report;

import com.inet.report.list.AttributeList;
import com.inet.report.list.IntMap;
import com.inet.report.list.ObjectList;
import com.inet.report.list.ValueStack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

/**
 * This is the base class for all objects that can be added to a Section.
 * <br>
 * It holds the common, border, hyperlink and string properties of an element together with
 * the formulas that can be attached to these properties.
 */
public abstract class Element extends ReportComponent implements BorderProperties, HyperlinkProperties, GeneralProperties, Cloneable
{

    int sectionIndex = -2;

    Field dataField;

    Object previewValue;

    Object defaultValue;

    boolean inCrossTab;

    Element parentElement = null;

    boolean rendered;

    Section section;

    transient ObjectList listeners;

    transient PositionState renderCache;


    FormulaField suppressIfDuplicatedFormula;
    boolean suppressIfDuplicated;

    FormulaField horAlignFormula;
    int horAlign;

    FormulaField canGrowFormula;

    boolean canGrow;

    int canGrowCount;

    /**
     * Default values of the common properties. Properties that have these values
     * are not written to the output ( RPT file ).
     */
    static final AttributeList defaultProperties = new AttributeList();

    FormulaField closeBorderOnPageBreakFormula;
    /**
     * This starts as true to match the default for code 1007, so it is written only when set to
     * false.
     */
    boolean closeBorderOnPageBreak = true;

    FormulaField toolTipsTextFormula;
    String toolTipsText;

    int marginX;

    int marginY;

    FormulaField hyperlinkUrlFormula;
    String hyperlinkUrl = "";

    int hyperlinkType;
    private static final AttributeList hyperlinkDefaults = new AttributeList();

    FormulaField textInterpretationFormula = null;
    int textInterpretation;

    // manual format formula ( hyperlinks )
    FormulaField manualFormatFormula = null;

    /**
     * Default values of the string properties. Properties that have these values
     * are not written to the output ( RPT file ).
     */
    static final AttributeList stringDefaults = new AttributeList();


    int rowIndex;

    int columnIndex;

    String label;

    Object userData;

    int sortOrder;

    int layer = -1;

    String name = "";

    int leftLineStyle;
    FormulaField leftLineStyleFormula = null;
    int rightLineStyle;
    FormulaField rightLineStyleFormula = null;
    int topLineStyle;
    FormulaField topLineStyleFormula = null;
    int bottomLineStyle;
    FormulaField bottomLineStyleFormula = null;
    boolean dropShadow;
    boolean tightHorizontal;
    boolean keepInPlace;
    int foreColor;
    FormulaField foreColorFormula = null;

    int shadowOffset = 20;

    FormulaField tightHorizontalFormula = null;
    FormulaField dropShadowFormula = null;

    public static final int TEXT = 35;
    public static final int FIELD = 36;
    public static final int LINE = 37;
    public static final int BOX = 38;
    public static final int CHART = 42;
    public static final int PICTURE = 46;
    public static final int SUBREPORT = 39;
    public static final int DATABASE_PICTURE = 48;
    public static final int CROSSTAB = 49;
    public static final int CROSSTABROW = 51;
    public static final int CROSSTABCOLUMN = 52;
    public static final int CROSSTABCELL = 50;
    public static final int CROSSTABSECTION = 69;
    public static final int PARAGRAPH = 58;
    public static final int TEXTPART = 59;
    public static final int FIELDPART = 60;
    public static final int JAVABEAN = 68;

    ValueStack listStack = null;
    ValueStack bulletValueStack = null;


    /**
     * Writes the element to the given writer in XML format.
     */
    abstract void writeElement( PrintWriter writer, int indent ) throws ReportException;


    Element(int elementType, ReportContext report, Section section)
    {
        super(elementType, report);
        this.section = section;
    }


    Element(int elementType, ReportContext report)
    {
        this(elementType, report, null);
    }



    /**
     * Creates a copy of the current element by writing it in XML format.
     * @return The UTF-8 encoded bytes of the written element.
     */
    public Object copy() throws ReportException
    {
        try
        {
            // As a side effect of copying, the dataIndex of each of the report's groups is reset
            // to its current array position before the element is written.
            if( report.groupFields != null )
            { // number the groups by their position
                GroupField[] fields = report.groupFields;
                for( int i = 0; i < fields.length; i++ )
                {
                    GroupField group = fields[i];
                    group.dataIndex = i;
                }
            }
            // The result is the UTF-8 byte array typed as Object, not an Element. Any IOException
            // is wrapped in ReportIOException.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter( baos, "UTF8" );
            PrintWriter pw = new PrintWriter( writer );
            writeElement( pw, 0 );
            pw.flush();
            return baos.toByteArray();
        }
        catch( IOException ex )
        {
            throw new ReportIOException( ex );
        }
    }


    /**
     * Evaluates the suppress if duplicated flag.
     * @return The boolean flag; the property value, if no formula is assigned to this property.
     */
    final boolean evalSuppressIfDuplicated( ReportContext report )
    {
        return evalBoolean( report, suppressIfDuplicatedFormula, suppressIfDuplicated, dataField );
    }

    /**
     * Evaluates the keep together flag.
     */
    final boolean evaluateKeepTogether( ReportContext report )
    {
        // For sections of type 25 or 26 the result is always false. The keep-together property and
        // its formula are not consulted there.
        if( section!=null && ( section.type == 25 || section.type == 26 ) )
        { // sections of these types never keep elements together
            return false;
        }
        return evalBoolean( report, keepTogetherFormula, keepTogether, dataField );
    }

    /**
     * Evaluates the can grow flag.
     */
    final boolean evalCanGrow( ReportContext report )
    {
        // A non-zero rotation disables growing even when the property or its formula says true.
        // The TextProperties check comes first so that getTextRotation is never reached on an
        // element that does not implement it.
        if( this instanceof TextProperties && CellUtil.getTextRotation( (TextProperties)this ) != 0 )
        {
            return false; // rotated text elements can't grow
        }
        return evalBoolean( report, canGrowFormula, canGrow, dataField );
    }

    /**
     * Evaluates the horizontal alignment.
     */
    final int evalHorAlign( ReportContext report )
    {
        return evalInt( report, horAlignFormula, horAlign, dataField );
    }

    /**
     * Evaluates the suppress flag.
     * <br>
     * Default is the property value, if no formula is defined.
     */
    final boolean evaluateSuppress( ReportContext report )
    {
        return evalBoolean( report, suppressFormula, suppress, dataField );
    }

    /**
     * Get the <code>int</code> value determining the LeftLineStyle.
     * @return  LeftLineStyle; the value of the formula if one is attached.
     */
    int evalLeftLineStyle( ReportContext report )
    {
        return evalInt( report, leftLineStyleFormula, leftLineStyle, dataField );
    }


    /**
     * Get the <code>int</code> value determining the RightLineStyle.
     * @return  RightLineStyle; the value of the formula if one is attached.
     */
    int evalRightLineStyle( ReportContext report )
    {
        return evalInt( report, rightLineStyleFormula, rightLineStyle, dataField );
    }

    /**
     * Get the <code>int</code> value determining the TopLineStyle.
     * @return  TopLineStyle; the value of the formula if one is attached.
     */
    int evalTopLineStyle( ReportContext report )
    {
        return evalInt( report, topLineStyleFormula, topLineStyle, dataField );
    }

    /**
     * Get the <code>int</code> value determining the BottomLineStyle.
     * @return  BottomLineStyle; the value of the formula if one is attached.
     */
    int evalBottomLineStyle( ReportContext report )
    {
        return evalInt( report, bottomLineStyleFormula, bottomLineStyle, dataField );
    }

    /**
     * Evaluates the tight horizontal flag.
     */
    final boolean evalTightHorizontal( ReportContext report )
    {
        return evalBoolean( report, tightHorizontalFormula, tightHorizontal, dataField );
    }

    /**
     * Evaluates the drop shadow flag.
     */
    boolean evalDropShadow( ReportContext report )
    {
        return evalBoolean( report, dropShadowFormula, dropShadow, dataField );
    }

    /**
     * Returns the keep in place flag.
     */
    final boolean evalKeepInPlace( ReportContext report )
    {
        // Keep in place has no formula, so this always returns the field value.
        return evalBoolean( report, null, keepInPlace, dataField );
    }

    /**
     * Evaluates the background color.
     */
    final int evaluateBackColor( ReportContext report )
    {
        return evalInt( report, backColorFormula, getBackColor(), dataField );
    }

    /**
     * Get the <code>int</code> value determining the foreground color.
     * @return  ForeColour; the value of the formula if one is attached.
     */
    final int evalForeColor( ReportContext report )
    {
        return evalInt( report, foreColorFormula, foreColor, dataField );
    }

    final int evalShadowOffset( ReportContext report )
    {
        // Shadow offset has no formula, so this always returns the field value, 20 unless changed.
        return evalInt( report, null, shadowOffset, dataField );
    }

    /**
     * Return the tool tip text defined for the object, can be set by user text field or be a formula
     *
     * @return The tool tip text or <code>null</code> if it is empty.
     */
    final String evalToolTipsText( ReportContext report )
    {
        String text = evalString( report, toolTipsTextFormula, toolTipsText, dataField );
        // A result that is empty or only whitespace becomes null, so callers only need a null
        // check to know there is no tool tip.
        if( text != null && text.trim().length() == 0 )
        {
            text = null; // it's totally empty ...
        }
        return text;
    }


    /**
     * Return a parameter string of the element. This method is useful for
     * debug.
     */
    public String paramString()
    {
        // This is for debugging only. The type name is resolved through the engine's messages.
        return "Element"+report.getEngine().getMsg( "ofType", getTypeAsString() )+" @"+"("+xPosition+','+yPosition+
            ")"+":"+width+'x'+height;
    }

    /**
     * Evaluates a formula to a boolean. Returns the default value if no formula is set,
     * the evaluation fails or the result is not a boolean or number.
     * @param formula - the formula
     * @param defaultValue - the value to return if formula is null
     */
    static boolean evalBoolean( ReportContext report, FormulaField formula, boolean defaultValue, Field dataField )
    {
        // Every failure path returns the default. Exceptions are logged as a trace and never
        // propagate, so a broken formula can never stop rendering.
        try
        {
            if( formula == null || formula.getFormula() == null || formula.getFormula().length() <= 0 )
            {
                return defaultValue;
            }

            // The current constant is boxed and handed to the formula as its default value. If the
            // formula has no parse tree after evaluation, the constant is used and the result is
            // ignored. A null result gives false here, not the default, which differs from
            // evalInt, evalDouble and evalObject. A number counts as true when its int value is
            // non-zero, so 0.4 truncates to 0 and gives false. Any other type is logged and falls
            // back to the default.
            Object eval = formula.evaluate( report, dataField, defaultValue?Boolean.TRUE:Boolean.FALSE );
            if( formula.fmTree == null )
            {
                return defaultValue;
            }
            if( eval == null )
            {
                return false;
            }
            if( eval instanceof Boolean )
            {
                return ( (Boolean)eval );
            }
            if( eval instanceof Number )
            {
                return ( (Number)eval ).intValue() != 0;
            }
            ReportLogger.logMessage( report.getEngine().getMsg( "InvalidFormBoolean", formula, eval ) );
            return defaultValue;
        }
        catch( Exception ex )
        {
            ReportLogger.logTrace( ex ); // log but continue
        }
        return defaultValue;
    }

    /**
     * Evaluates a formula to an int. Returns the default value if no formula is set,
     * the evaluation fails or the result is not a number.
     * @param formula - the formula
     * @param defaultValue - the value to return if formula is null
     */
    static int evalInt( ReportContext report, FormulaField formula, int defaultValue, Field dataField )
    {
        try
        {
            if( formula == null || formula.getFormula() == null || formula.getFormula().length() <= 0 )
            {
                return defaultValue;
            }
            // The boxed default is passed to the formula. Null or non-number results fall back to
            // the default, and numbers are truncated with intValue. For example 2.9 gives 2.
            Object eval = formula.evaluate( report, dataField, new Integer( defaultValue ) );
            if( formula.fmTree == null )
            {
                return defaultValue;
            }
            if( eval == null )
            {
                return defaultValue;
            }
            if( !( eval instanceof Number ) )
            {
                ReportLogger.logMessage( report.getEngine().getMsg( "InvalidFormInteger", formula, eval ) );
                return defaultValue;
            }
            return ( (Number)eval ).intValue();
        }
        catch( Exception ex )
        {
            ReportLogger.logTrace( ex ); // log but continue
        }

        return defaultValue;
    }

    /**
     * Evaluates a formula to a double. Returns the default value if no formula is set,
     * the evaluation fails or the result is not a number.
     * @param formula - the formula
     * @param defaultValue - the value to return if formula is null
     */
    static double evalDouble( ReportContext report, FormulaField formula, double defaultValue, Field dataField )
    {
        try
        {
            if( formula == null || formula.getFormula() == null || formula.getFormula().length() <= 0 )
            {
                return defaultValue;
            }
            Object eval = formula.evaluate( report, dataField, new Double( defaultValue ) );
            if( formula.fmTree == null )
            {
                return defaultValue;
            }
            if( eval == null )
            {
                return defaultValue;
            }
            if( !( eval instanceof Number ) )
            {
                ReportLogger.logMessage( report.getEngine().getMsg( "InvalidFormInteger", formula, eval ) );
                return defaultValue;
            }
            return ( (Number)eval ).doubleValue();
        }
        catch( Exception ex )
        {
            ReportLogger.logTrace( ex ); // log but continue
        }

        return defaultValue;
    }

    /**
     * Evaluates a formula to a string. Returns the default value if no formula is set,
     * the evaluation fails or the result is not a string.
     * @param formula - the formula
     * @param defaultValue - the value to return if formula is null
     */
    static String evalString( ReportContext report, FormulaField formula, String defaultValue, Field dataField )
    {
        try
        {
            if( formula == null || formula.getFormula() == null || formula.getFormula().length() <= 0 )
            {
                return defaultValue;
            }
            // A null result is not a String, so it is logged like any other wrong type and the
            // default is returned.
            Object eval = formula.evaluate( report, dataField, defaultValue );
            if( formula.fmTree == null )
            {
                return defaultValue;
            }
            if( !( eval instanceof String ) )
            {
                ReportLogger.logMessage( report.getEngine().getMsg( "InvalidFormString", formula, eval ) );
                return defaultValue;
            }
            return (String)eval;
        }
        catch( Exception ex )
        {
            ReportLogger.logTrace( ex ); // log but continue
        }
        return defaultValue;
    }

    /**
     * Evaluates a formula to an Object. Returns the default
     * object if the
     * <ul>
     * <li>formula is undefined.
     * <li>evaluation throws an exception
     * <li>evaluation returns {@code null}.
     * </ul>
     */
    static Object evalObject( ReportContext report, FormulaField formula, Object defaultValue, Field dataField )
    {
        try
        {
            if( formula == null || formula.getFormula() == null || formula.getFormula().length() <= 0 )
            {
                return defaultValue;
            }
            // The default is returned when there is no formula, when evaluation fails, when the
            // parse tree is missing, or when the result is null.
            Object eval = formula.evaluate( report, dataField, defaultValue );
            if( formula.fmTree == null )
            {
                return defaultValue;
            }
            if( eval == null )
            {
                return defaultValue;
            }
            return eval;
        }
        catch( Exception ex )
        {
            ReportLogger.logTrace( ex ); // log but continue
        }
        return defaultValue;
    }

    /**
     * Evaluates a formula to an Object. Returns the default
     * object if the
     * <ul>
     * <li>formula is undefined.
     * <li>evaluation throws an exception
     * </ul>
     */
    static Object evalFormulaObject( ReportContext report, FormulaField formula, Object defaultValue, Field dataField )
    {
        try
        {
            if( formula == null || formula.getFormula() == null || formula.getFormula().length() <= 0 )
            {
                return defaultValue;
            }
            Object eval = formula.evaluate( report, dataField, defaultValue );
            // Unlike evalObject, a null result of a valid formula is returned as null rather than
            // replaced by the default.
            if( formula.fmTree == null )
            {
                return defaultValue;
            }
            return eval;
        }
        catch( Exception ex )
        {
            ReportLogger.logTrace( ex ); // log but continue
        }
        return defaultValue;
    }

    /**
     * Returns the current Field associated with this element.
     *
     * @return The current Field.
     */
    public Field getField()
    {
        return dataField;
    }


    /**
     * Sets a Field to an object. If null is passed to this method, no field
     * will be associated with this object.
     *
     * @param field The new Field to associate with this object.
     */
    public void setField( Field field )
    {
        // The old field first drops this element as a reference holder and the new one then adds
        // it, so each field's holder list stays in sync. Passing the current field removes and
        // re-adds the same reference. Passing null only detaches.
        if( dataField != null )
        {
            dataField.removeReferenceHolder( this );
        }
        this.dataField = field;
        if( dataField != null )
        {
            dataField.addReferenceHolder( this );
        }
    }


    /**
     * Returns the parent of this Element.
     *
     * @return The parent in this object hierarchy.
     */
    public Object getParent()
    {
        return section;
    }


    public Engine getEngine()
    {
        return report.getEngine();
    }


    /**
     * Returns the index of this Element within its {@link com.inet.report.Section Section}.
     *
     * @return The index of this Element within a {@link com.inet.report.Section Section}.
     */
    public int indexOf()
    {
        // This throws NullPointerException when the element has no section.
        return section.elements.indexOf( this );
    }


    /**
     * Moves this element to the given index within its section.
     */
    public void setIndex( int pos ) throws ReportException
    {
        // Positioning is delegated to the section, which must be set.
        section.insertElementAt( this, pos );
    }



    final String evalHyperlinkUrl( ReportContext p )
    {
        // The formula result is used only if it is a non-empty String. Otherwise the static URL is
        // used, if it is non-empty. The result is null when neither gives a value.
        String url = null;
        if( hyperlinkUrlFormula != null )
        {
            Object o = null;
            // Only ReportException is swallowed here. Any other exception from the formula
            // propagates to the caller.
            try
            {
                o = hyperlinkUrlFormula.evaluate( p, dataField, null );
            }
            catch( ReportException ex )
            {
                // do nothing
            }
            if( o instanceof String )
            {
                url = ReportContext.normalizeFileUrl( (String)o );
            }
        }
        if( ( url == null || url.length() == 0 ) && hyperlinkUrl != null && hyperlinkUrl.length() > 0 )
        {
            url = ReportContext.normalizeFileUrl( hyperlinkUrl );
        }
        return url;
    }


    /**
     * Returns the preferred name as a string.
     *
     * @return String containing the preferred name for the type represented
     * by the index.
     */
    public String getTypeAsString()
    {
        switch( type )
        {
            case Element.TEXT:
                return "Text";
            case Element.FIELD:
                return "FieldElement";
            case Element.LINE:
                return "Line";
            case Element.BOX:
                return "Box";
            case Element.CHART:
                return "Diagram";
            case Element.PICTURE:
                return "Picture";
            case Element.SUBREPORT:
                return "Subreport";
            case Element.DATABASE_PICTURE:
                return "BlobField";
            case Element.CROSSTAB:
                return "Crosstab";
            case Element.CROSSTABCELL:
                return "CrosstabCell";
            case Element.CROSSTABROW:
                return "CrosstabRow";
            case Element.CROSSTABCOLUMN:
                return "CrosstabColumn";
            case Element.PARAGRAPH:
                return "Paragraph";
            case Element.TEXTPART:
                return "TextPart";
            case Element.FIELDPART:
                return "FieldPart";
            case Element.JAVABEAN:
                return "JavaBean";
            default:
                return "unknown";
        }
    }


    /**
     * Return the position information as xml attributes.
     */
    final String getPositionAttributes()
    {
        return XmlUtil.attributeXml("x_position",XmlUtil.intToString(xPosition))
             + XmlUtil.attributeXml("y_position",XmlUtil.intToString(yPosition))
             + XmlUtil.attributeXml("width",XmlUtil.intToString(width))
             + XmlUtil.attributeXml("height",XmlUtil.intToString(height));
    }


    /**
     * Write all common properties of an element to a PrintWriter.
     *
     * @param pw - receives the properties in RPT format.
     * @param indent - indent level to use in xml file.
     * @param plist - list containing default values.
     */
    final void writeCommonProperties( PrintWriter pw, int indent, AttributeList plist )
    {
        String s = XmlUtil.indent( indent );
        // Child entries are indented one level deeper than the wrapper tag, which uses the
        // original indent.
        indent += 1;
        StringBuffer commonData = new StringBuffer();
        // A value is written only when it differs from the default stored in plist under the same
        // property code. Plain values go out before any formulas.
        if( !plist.equalsBoolean( 1001, suppress ) )
        {
            XmlUtil.appendAttributeElement( commonData, indent, "suppress", XmlUtil.booleanToString( suppress ) );
        }
        // This is an overridable hook. The base version writes horizontal align (1003), so
        // subclasses that override it decide whether that value is still written.
        appendCommonProperties( commonData, indent, plist );
        if( !plist.equalsBoolean( 1006, keepTogether ) )
        {
            XmlUtil.appendAttributeElement( commonData, indent, "keep together", XmlUtil.booleanToString( keepTogether ) );
        }
        if( !plist.equalsBoolean( 1007, closeBorderOnPageBreak ) )
        {
            XmlUtil.appendAttributeElement( commonData, indent, "close border on page break", XmlUtil.booleanToString( closeBorderOnPageBreak ) );
        }
        if( !plist.equalsBoolean( 1004, canGrow ) )
        {
            XmlUtil.appendAttributeElement( commonData, indent, "can grow", XmlUtil.booleanToString( canGrow ) );
        }
        // The can grow count is written only while can grow is true. A count set while can grow is
        // false is not written.
        if( canGrow && !plist.equalsInt( 1005, canGrowCount ) )
        {
            XmlUtil.appendAttributeElement( commonData, indent, "can grow count", XmlUtil.intToString( canGrowCount ) );
        }
        // The tool tip text is not compared against plist. It is written whenever it is non-empty.
        if( toolTipsText != null && toolTipsText.length() > 0 )
        {
            XmlUtil.appendAttributeElement( commonData, indent, "quick info text", toolTipsText );
        }
        if( !plist.equalsBoolean( 1002, suppressIfDuplicated ) )
        {
            // This key spelling is the same one used by setSuppressIfDuplicatedFormula and by the
            // formula written below. All uses must keep the same spelling.
            XmlUtil.appendAttributeElement( commonData, indent, "suppress if dublicated", XmlUtil.booleanToString( suppressIfDuplicated ) );
        }
        if( suppressFormula != null )
        {
            suppressFormula.appendXml( commonData, indent, "suppress" );
        }
        if( suppressIfDuplicatedFormula != null )
        {
            suppressIfDuplicatedFormula.appendXml( commonData, indent, "suppress if dublicated" );
        }
        if( horAlignFormula != null )
        {
            horAlignFormula.appendXml( commonData, indent, "horizontal align" );
        }
        if( canGrowFormula != null )
        {
            canGrowFormula.appendXml( commonData, indent, "can grow" );
        }
        if( keepTogetherFormula != null )
        {
            keepTogetherFormula.appendXml( commonData, indent, "keep together" );
        }
        if( toolTipsTextFormula != null )
        {
            toolTipsTextFormula.appendXml( commonData, indent, "quick info text" );
        }
        if( closeBorderOnPageBreakFormula != null )
        {
            closeBorderOnPageBreakFormula.appendXml( commonData, indent, "close border on page break" );
        }


        // The wrapper tag is written only if at least one property differs from its default or has
        // a formula. An element with all defaults writes nothing here.
        if( commonData.length() > 0 )
        { // some values were set for this element, write them to xml file
            pw.println( s+"<"+"CommonProperties"+">" );
            pw.print( commonData.toString() );
            pw.println( s+"<"+"/"+"CommonProperties"+">" );
        }
    }


    void appendCommonProperties( StringBuffer sb, int indent, AttributeList defList )
    {
        if( !defList.equalsInt( 1003, horAlign ) )
        {
            XmlUtil.appendAttributeElement( sb, indent, "horizontal align", XmlUtil.intToString( horAlign ) );
        }
    }


    /**
     * Write all the border properties of an element to a PrintWriter.
     *
     * @param pw - receives the properties in RPT format.
     * @param indent - indent level to use in xml file.
     * @param plist - list containing default values.
     */
    final void writeBorderProperties( PrintWriter pw, int indent, AttributeList plist )
    {
        String s = XmlUtil.indent( indent );
        indent += 1;
        StringBuffer borderData = new StringBuffer();

        // Attributes are written in this fixed order. Bottom comes before top, and the border
        // color is taken from foreColor.
        if( !plist.equalsInt( 1069, leftLineStyle ) )
        {
            XmlUtil.appendAttributeElement( borderData, indent, "left border", XmlUtil.intToString( leftLineStyle ) );
        }
        if( !plist.equalsInt( 1070, rightLineStyle ) )
        {
            XmlUtil.appendAttributeElement( borderData, indent, "right border", XmlUtil.intToString( rightLineStyle ) );
        }
        if( !plist.equalsInt( 1072, bottomLineStyle ) )
        {
            XmlUtil.appendAttributeElement( borderData, indent, "bottom border", XmlUtil.intToString( bottomLineStyle ) );
        }
        if( !plist.equalsInt( 1071, topLineStyle ) )
        {
            XmlUtil.appendAttributeElement( borderData, indent, "top border", XmlUtil.intToString( topLineStyle ) );
        }
        if( !plist.equalsBoolean( 1075, tightHorizontal ) )
        {
            XmlUtil.appendAttributeElement( borderData, indent, "eng horizontal", XmlUtil.booleanToString( tightHorizontal ) );
        }
        if( !plist.equalsBoolean( 1076, dropShadow ) )
        {
            XmlUtil.appendAttributeElement( borderData, indent, "drop shadow", XmlUtil.booleanToString( dropShadow ) );
        }
        if( !plist.equalsInt( 1074, foreColor ) )
        {
            XmlUtil.appendAttributeElement( borderData, indent, "border color", XmlUtil.intToString( foreColor ) );
        }
        // The background color goes through getBackColor and is compared against code 1073, whose
        // default is -1.
        if( !plist.equalsInt( 1073, getBackColor() ) )
        {
            XmlUtil.appendAttributeElement( borderData, indent, "background color", XmlUtil.intToString( getBackColor() ) );
        }

        if( leftLineStyleFormula != null )
        {
            leftLineStyleFormula.appendXml( borderData, indent, "left border" );
        }
        if( rightLineStyleFormula != null )
        {
            rightLineStyleFormula.appendXml( borderData, indent, "right border" );
        }
        if( topLineStyleFormula != null )
        {
            topLineStyleFormula.appendXml( borderData, indent, "top border" );
        }
        if( bottomLineStyleFormula != null )
        {
            bottomLineStyleFormula.appendXml( borderData, indent, "bottom border" );
        }
        if( backColorFormula != null )
        {
            backColorFormula.appendXml( borderData, indent, "background color" );
        }
        if( foreColorFormula != null )
        {
            foreColorFormula.appendXml( borderData, indent, "border color" );
        }
        if( tightHorizontalFormula != null )
        {
            tightHorizontalFormula.appendXml( borderData, indent, "eng horizontal" );
        }
        if( dropShadowFormula != null )
        {
            dropShadowFormula.appendXml( borderData, indent, "drop shadow" );
        }


        if( borderData.length() > 0 )
        { // some values were set for this element, write them to xml file
            pw.println( s+"<"+"BorderProperties"+">" );
            pw.print( borderData.toString() );
            pw.println( s+"<"+"/"+"BorderProperties"+">" );
        }
    }


    /**
     * Write all the hyperlink properties of an element to a PrintWriter.
     *
     * @param pw - receives the properties in RPT format.
     * @param indent - indent level to use in xml file.
     */
    final void writeHyperlinkProperties( PrintWriter pw, int indent )
    {
        String s = XmlUtil.indent( indent );
        indent += 1;

        StringBuffer linkData = new StringBuffer();
        if( !hyperlinkDefaults.equalsInt( 1096, hyperlinkType ) )
        {
            XmlUtil.appendAttributeElement( linkData, indent, "link type", XmlUtil.intToString( hyperlinkType ) );
        }
        // The URL is written only when it differs from the empty default.
        if( !hyperlinkDefaults.equalsString( 1098, hyperlinkUrl ) )
        {
            XmlUtil.appendAttributeElement( linkData, indent, "url", hyperlinkUrl );
        }
        if( hyperlinkUrlFormula != null )
        {
            hyperlinkUrlFormula.appendXml( linkData, indent, "target" );
        }
        if( manualFormatFormula != null )
        {
            manualFormatFormula.appendXml( linkData, indent, "manual format" );
        }

        if( linkData.length() > 0 )
        { // some values were set for this element, write them to xml file
            pw.println( s+"<"+"HyperlinkProperties"+">" );
            pw.print( linkData.toString() );
            pw.println( s+"<"+"/"+"HyperlinkProperties"+">" );
        }
    }


    /**
     * Write all the string properties of an element to a PrintWriter.
     *
     * @param pw - receives the properties in RPT format.
     * @param indent - indent level to use in xml file.
     */
    final void writeStringProperties( PrintWriter pw, int indent )
    {
        String s = XmlUtil.indent( indent );
        indent += 1;

        StringBuffer stringData = new StringBuffer();
        // The subclass hook runs first, so its attributes come before text interpretation.
        appendStringAttributes( stringData, indent );

        if( !stringDefaults.equalsInt( 1061, textInterpretation ) )
        {
            XmlUtil.appendAttributeElement( stringData, indent, "text interpretation", XmlUtil.intToString( textInterpretation ) );
        }
        if( textInterpretationFormula != null )
        {
            textInterpretationFormula.appendXml( stringData, indent, "text interpretation" );
        }

        if( stringData.length() > 0 )
        { // some values were set for this element, write them to xml file
            pw.println( s+"<"+"StringProperties"+">" );
            pw.print( stringData.toString() );
            pw.println( s+"<"+"/"+"StringProperties"+">" );
        }
    }


    void appendStringAttributes( StringBuffer sb, int indent )
    {
    }


    final void setMiscProperty( int id, String value )
    {
        switch( id )
        {
            case 1076:
                // Boolean.valueOf gives true only for "true" in any case. Null or any other text
                // gives false. The Integer.parseInt cases throw NumberFormatException on
                // non-numeric input.
                dropShadow = Boolean.valueOf( value );
                break;
            case 1073:
                // Code 1073 is also handled in setBorderProperty, so background color can be read
                // from either property group.
                setBackColor( Integer.parseInt( value ) );
                break;
            case 1007:
                closeBorderOnPageBreak = Boolean.valueOf( value );
                break;
            case 1103:
                // A single value sets both margins. For example "40" gives marginX = marginY = 40.
                marginX = marginY = Integer.parseInt( value );
                break;
            default:
                // nothing
        }
    }

    final void setHyperlinkProperty( int id, String value )
    {
        switch( id )
        {
            case 1096:
                hyperlinkType = Integer.parseInt( value );
                break;
            case 1098:
                hyperlinkUrl = value;
                break;
            default:
                // nothing
        }
    }


    final void setCommonProperty( int propId, String value )
    {
        switch( propId )
        {
            case 1001:
                suppress = Boolean.valueOf( value );
                break;
            case 1006:
                keepTogether = Boolean.valueOf( value );
                break;
            case 1007:
                closeBorderOnPageBreak = Boolean.valueOf( value );
                break;
            case 1003:
                horAlign = Integer.parseInt( value );
                break;
            case 1004:
                canGrow = Boolean.valueOf( value );
                break;
            case 1005:
                canGrowCount = Integer.parseInt( value );
                break;
            case 1008:
                // An empty or null value is ignored, so a previously set tool tip text is kept.
                if( value != null && value.length() > 0 )
                {
                    toolTipsText = value;
                }
                break;
            case 1002:
                suppressIfDuplicated = Boolean.valueOf( value );
                break;
            case 1009:
                // Rotation is applied only to TextProperties elements. For others the value is
                // dropped instead of reaching the base setTextRotation, which throws.
                if( this instanceof TextProperties )
                {
                    ( (TextProperties)this ).setTextRotation( Integer.parseInt( value ) );
                }
                break;
            default:
                // nothing
        }
    }

    final void setBorderProperty( int id, String value )
    {
        switch( id )
        {
            case 1071:
                topLineStyle = Integer.parseInt( value );
                break;
            case 1072:
                bottomLineStyle = Integer.parseInt( value );
                break;
            case 1069:
                leftLineStyle = Integer.parseInt( value );
                break;
            case 1070:
                rightLineStyle = Integer.parseInt( value );
                break;
            case 1073:
                setBackColor( Integer.parseInt( value ) );
                break;
            case 1074:
                foreColor = Integer.parseInt( value );
                break;
            case 1076:
                dropShadow = Boolean.valueOf( value );
                break;
            case 1075:
                tightHorizontal = Boolean.valueOf( value );
                break;
            default:
                // nothing
        }
    }


    void setStringProperty( int id, String value )
    {
        switch( id )
        {
            case 1061:
                textInterpretation = Integer.parseInt( value );
                break;
            default:
                // nothing
        }
    }


    /**
     * Set the fore color of the border of the object.
     * @param foreColor - the color to set as fore color ( color of border )
     */
    public void setForeColor( int foreColor )
    {
        this.foreColor = foreColor;
    }


    /**
     * Return the fore color value of the object.
     *
     * @return The fore color.
     */
    public int getForeColor()
    {
        return foreColor;
    }


    /**
     * Attach a formula for the fore color ( border color ).
     *
     * @param formula field that will be attached.
     */
    public void setForeColorFormula( FormulaField formula )
    {
        // The previous formula's references are cleared before the new one is attached. The code
        // 1074 and key "border color" must match the ones used in assignFormula and
        // writeBorderProperties.
        FormulaField.clearReferences( foreColorFormula );
        this.foreColorFormula = attachFormula( formula, 1074, "border color" );
    }


    /**
     * Return the formula for the fore color.
     *
     * @return The attached formula or null.
     */
    public FormulaField getForeColorFormula()
    {
        return foreColorFormula;
    }


   /**
     * Get the <code>int</code> value determining the BottomLineStyle.
     *
     * @return The actual value int that represents the bottom border style.
     */
    public int getBottomLineStyle()
    {
        return bottomLineStyle;
    }


    /**
     * Set the <code>int</code> value associated with the BottomLineStyle. Valid values are 0 to 4.
     *
     * @param newValue Sets BottomLineStyle.
     */
    public void setBottomLineStyle( int newValue )
    {
        // Only styles 0 to 4 are accepted. Any other value throws before anything changes, so no
        // event is fired. A valid call fires "bottom border" with the old and new style.
        if( newValue < 0 || newValue > 4 )
        {
            throw ExceptionFactory.invalidPropertyException( report.getEngine(), "newValue", newValue );
        }

        int oldLineStyle = bottomLineStyle;
        bottomLineStyle = newValue;

        propertyChangeSupport.firePropertyChange( "bottom border", oldLineStyle, bottomLineStyle );
    }


    /**
     * Get the formula to evaluate for the bottom line style.
     *
     * @return The formula for this property or null.
     */
    public FormulaField getBottomLineStyleFormel()
    {
        return bottomLineStyleFormula;
    }


    /**
     * Get the formula to evaluate for the bottom line style.
     *
     * @return The formula for this property or null.
     */
    public FormulaField getBottomLineStyleFormula()
    {
        return bottomLineStyleFormula;
    }


    /**
     * Attach a formula for the bottom line style.
     *
     * @param formula field that will be attached.
     */
    public void setBottomLineStyleFormula( FormulaField formula )
    {
        FormulaField.clearReferences( bottomLineStyleFormula );
        bottomLineStyleFormula = attachFormula( formula, 1072, "bottom border" );
    }


   /**
     * Get the <code>int</code> value determining the TopLineStyle.
     *
     * @return The actual value int that represents the top border style.
     */
    public int getTopLineStyle()
    {
        return topLineStyle;
    }


    /**
     * Set the <code>int</code> value associated with the TopLineStyle. Valid values are 0 to 4.
     *
     * @param newValue Sets TopLineStyle.
     */
    public void setTopLineStyle( int newValue )
    {
        if( newValue < 0 || newValue > 4 )
        {
            throw ExceptionFactory.invalidPropertyException( report.getEngine(), "newValue", newValue );
        }

        int oldLineStyle = topLineStyle;
        topLineStyle = newValue;

        propertyChangeSupport.firePropertyChange( "top border", oldLineStyle, topLineStyle );
    }


    /**
     * Get the formula to evaluate for the top line style.
     *
     * @return The formula for this property or null.
     */
    public FormulaField getTopLineStyleFormel()
    {
        return topLineStyleFormula;
    }


    /**
     * Get the formula to evaluate for the top line style.
     *
     * @return The formula for this property or null.
     */
    public FormulaField getTopLineStyleFormula()
    {
        return topLineStyleFormula;
    }


    /**
     * Attach a formula for the top line style.
     *
     * @param formula field that will be attached.
     */
    public void setTopLineStyleFormula( FormulaField formula )
    {
        FormulaField.clearReferences( topLineStyleFormula );
        topLineStyleFormula = attachFormula( formula, 1071, "top border" );
    }


    /**
     * Set the <code>int</code> value associated with the LeftLineStyle. Valid values are 0 to 4.
     *
     * @param newValue Sets LeftLineStyle.
     */
    public void setLeftLineStyle( int newValue )
    {
        if( newValue < 0 || newValue > 4 )
        {
            throw ExceptionFactory.invalidPropertyException( report.getEngine(), "newValue", newValue );
        }

        int oldLineStyle = leftLineStyle;
        leftLineStyle = newValue;

        propertyChangeSupport.firePropertyChange( "left border", oldLineStyle, leftLineStyle );
    }


    /**
     * Get the <code>int</code> value determining the LeftLineStyle.
     *
     * @return    The value determining left line style.
     */
    public int getLeftLineStyle()
    {
        return leftLineStyle;
    }


    /**
     * Attach a formula for the left line style.
     *
     * @param formula field that will be attached.
     */
    public void setLeftLineStyleFormula( FormulaField formula )
    {
        FormulaField.clearReferences( leftLineStyleFormula );
        leftLineStyleFormula = attachFormula( formula, 1069, "left border" );
    }


    /**
     * Get the formula to evaluate for the left line style.
     *
     * @return  The formula for this property or null.
     */
    public FormulaField getLeftLineStyleFormula()
    {
        return leftLineStyleFormula;
    }


    /**
     * Set the <code>int</code> value associated with the RightLineStyle. Valid values are 0 to 4.
     *
     * @param newValue Sets RightLineStyle.
     */
    public void setRightLineStyle( int newValue )
    {
        if( newValue < 0 || newValue > 4 )
        {
            throw ExceptionFactory.invalidPropertyException( report.getEngine(), "newValue", newValue );
        }

        int oldLineStyle = rightLineStyle;
        rightLineStyle = newValue;

        propertyChangeSupport.firePropertyChange( "right border", oldLineStyle, rightLineStyle );
    }


    /**
     * Get the <code>int</code> value determining the RightLineStyle.
     *
     * @return    The value determining right line style.
     */
    public int getRightLineStyle()
    {
        return rightLineStyle;
    }


    /**
     * Attach a formula for the right line style.
     *
     * @param formula field that will be attached.
     */
    public void setRightLineStyleFormula( FormulaField formula )
    {
        FormulaField.clearReferences( rightLineStyleFormula );
        rightLineStyleFormula = attachFormula( formula, 1070, "right border" );
    }


    /**
     * Get the formula to evaluate for the right line style.
     *
     * @return    The formula for this property or null.
     */
    public FormulaField getRightLineStyleFormula()
    {
        return rightLineStyleFormula;
    }


    /**
     * Set the boolean value associated with the TightHorizontal.
     *
     * @param newValue Determines if the text should be shrunk horizontally.
     */
    public void setTightHorizontal( boolean newValue )
    {
        this.tightHorizontal = newValue;
    }


    /**
     * Set the formula to determine the tight horizontal property.
     *
     * @param formula field that will be attached.
     */
    public void setTightHorizontal( FormulaField formula )
    {
        setTightHorizontalFormula( formula );
    }


    /**
     * Attach a formula to tight horizontal.
     *
     * @param newFormula field that will be attached.
     */
    public void setTightHorizontalFormula( FormulaField newFormula )
    {
        FormulaField.clearReferences( tightHorizontalFormula );
        tightHorizontalFormula = attachFormula( newFormula, 1075, "eng horizontal" );
    }


    /**
     * Determine whether the text is set to be shrunk horizontally.
     *
     * @return Whether the text object is set to be shrunk horizontally.
     */
    public boolean isTightHorizontal()
    {
        return tightHorizontal;
    }


    public boolean getTightHorizontal()
    {
        return isTightHorizontal();
    }


    /**
     * Return the formula for the tight horizontal property.
     *
     * @return  The attached formula or null.
     */
    public FormulaField getTightHorizontalFormula()
    {
        return tightHorizontalFormula;
    }


    /**
     * Combines the drop shadow (4), tight horizontal (1) and keep in place (2) flags
     * with the constant 8.
     */
    final int evalPropertyFlags( ReportContext report )
    {
        // Bit values: tight horizontal 1, keep in place 2, drop shadow 4, always plus 8. For
        // example drop shadow with keep in place gives 8+4+2 = 14. No flags gives 8, all flags
        // give 15.
        return 8 +
            ( evalDropShadow( report ) ? 4 : 0 ) +
            ( evalTightHorizontal( report ) ? 1 : 0 ) +
            ( evalKeepInPlace( report ) ? 2 : 0 );
    }

    public int getHyperlinkType()
    {
        return hyperlinkType;
    }

    public void setHyperlinkType( int hyperlinkType )
    {
        this.hyperlinkType = hyperlinkType;
    }

    /**
     * Same as {@link #getHyperlinkUrlFormula()}.
     */
    public FormulaField getWebSiteAddressFormel()
    {
        return getHyperlinkUrlFormula();
    }

    /**
     * Same as {@link #setHyperlinkUrlFormula(FormulaField)}.
     */
    public void setWebSiteAddressFormula( FormulaField formel )
    {
        setHyperlinkUrlFormula(formel);
    }

    /**
     * Return the formula used for the hyperlink.
     *
     * @return The attached formula or null.
     */
    public FormulaField getHyperlinkUrlFormula()
    {
        return hyperlinkUrlFormula;
    }

    /**
     * Attach a formula to the hyperlink.
     *
     * @param formel field that will be attached.
     */
    public void setHyperlinkUrlFormula( FormulaField formel )
    {
        FormulaField.clearReferences( hyperlinkUrlFormula );
        // The hyperlink formula is stored under code 1097 and key "target", while the static URL
        // uses code 1098 and key "url".
        hyperlinkUrlFormula = attachFormula( formel, 1097, "target" );
    }

    /**
     * Sets the hyperlink url and derives the hyperlink type from it.
     */
    public void setHyperlinkUrl(String url)
    {
        // The URL is stored before the type is derived. The drive-letter case then overwrites it
        // with a "file:"-prefixed form.
        hyperlinkUrl = url;
        if( url != null && url.length() != 0 )
        {
            int index;
            if( ( index = url.indexOf( ':' ) ) > -1 )
            {
                // An index of 0 or 1 is treated as a drive letter. A leading colon (index 0) also
                // gets the "file:" prefix.
                if( index < 2 )
                { // drive letter like c:
                    hyperlinkType = 1;
                    this.hyperlinkUrl = "file:"+url;
                    return;
                }
                String s = url.substring( 0, index );
                if( s.equalsIgnoreCase( "file" ) )
                {
                    hyperlinkType = 1;
                    return;
                }
                if( s.equalsIgnoreCase( "mailto" ) )
                {
                    hyperlinkType = 3;
                    return;
                }
            }
            hyperlinkType = 2;
        }
        else
        {
            // For a null or empty URL the type is reset to 0. The stored URL keeps the value
            // passed in, including null.
            hyperlinkType = 0;
        }
    }

    public String getHyperlinkUrl()
    {
        return hyperlinkUrl;
    }


    /**
     * Return the formula used for the manual format.
     *
     * @return The attached formula or {@code null} if this element has no such formula attached.
     */
    public FormulaField getManualFormatFormula()
    {
        return manualFormatFormula;
    }

    /**
     * Attach a Formula to the manual format part.
     *
     * @param formel field that will be attached.
     */
    public void setManualFormatFormula( FormulaField formel )
    {
        FormulaField.clearReferences( manualFormatFormula );
        manualFormatFormula = attachFormula( formel, 1010, "manual format" );
    }


    /**
     * Sets the suppressIfDuplicated property.
     *
     * @param newValue true - duplicated values are suppressed.
     */
    public void setSuppressIfDuplicated( boolean newValue )
    {
        this.suppressIfDuplicated = newValue;
    }


    /**
     * Returns the suppressIfDuplicated property.
     *
     * @return true - duplicated values are suppressed.
     */
    public boolean isSuppressIfDuplicated()
    {
        return suppressIfDuplicated;
    }

    /**
     * Same as {@link #isSuppressIfDuplicated()}.
     */
    public boolean getSuppressIfDuplicated()
    {
        return isSuppressIfDuplicated();
    }

    /**
     * Attach a Formula to the SuppressIfDuplicated flag.
     *
     * @param newFormula The new property formula that will be attached.
     */
    public void setSuppressIfDuplicatedFormula( FormulaField newFormula )
    {
        FormulaField.clearReferences( suppressIfDuplicatedFormula );
        suppressIfDuplicatedFormula = attachFormula( newFormula, 1002, "suppress if dublicated" );
    }


    public FormulaField getSuppressIfDuplicatedFormula()
    {
        return suppressIfDuplicatedFormula;
    }


    /**
     * Returns the number of rows to use by a canGrow type element.
     *
     * @return the number of rows
     */
    public final int getCanGrowCount()
    {
        return canGrowCount;
    }

    /**
     * Define the number of rows to use by a canGrow type element.
     * Note, the value must not be negative.
     *
     * @param newCount the number of rows
     */
    public void setCanGrowCount( int newCount )
    {
        // Zero is allowed. Only negative counts are rejected.
        if( newCount < 0 )
        {
            throw ExceptionFactory.negativeParamException( report.getEngine(), "newValue", newCount );
        }
        canGrowCount = newCount;
    }


    public FormulaField getHorAlignFormula()
    {
        return horAlignFormula;
    }


    public void setHorAlignFormula( FormulaField formel )
    {
        FormulaField.clearReferences( horAlignFormula );
        horAlignFormula = attachFormula( formel, 1003, "horizontal align" );
    }

    /**
     * Sets the horizontal alignment; valid values are 0 to 4.
     */
    public void setHorAlign( int align )
    {
        // Only 0 to 4 are accepted, and anything else throws. Unlike the line style setters, no
        // property change event is fired.
        switch( align )
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                horAlign = align;
                break;
            default:
                throw ExceptionFactory.invalidPropertyException( report.getEngine(), "value", align );
        }
    }


    public int getHorAlign()
    {
        return horAlign;
    }

    /**
     * Define the rotation of the content.
     * <br>Not supported by this class; throws an UnsupportedOperationException.
     */
    public void setTextRotation( int angle10 )
    {
        // The base class always throws. Subclasses that support rotation must override this
        // method.
        throw new java.lang.UnsupportedOperationException( "Function not supported for this Element: "+this );
    }


    /**
     * Get the rotation of the content.
     * <br>Not supported by this class; throws an UnsupportedOperationException.
     */
    public int getTextRotation()
    {
        // The base class always throws. Call this only on elements that support rotation.
        throw new java.lang.UnsupportedOperationException( "Function not supported for this Element: "+this );
    }


    public boolean isCanGrow()
    {
        return canGrow;
    }

    /**
     * Same as {@link #isCanGrow()}.
     */
    public boolean getCanGrow()
    {
        return isCanGrow();
    }


    public void setCanGrow( boolean newValue )
    {
        this.canGrow = newValue;
    }


    public FormulaField getCanGrowFormula()
    {
        return canGrowFormula;
    }


    public void setCanGrowFormula( FormulaField formel )
    {
        FormulaField.clearReferences( canGrowFormula );
        canGrowFormula = attachFormula( formel, 1004, "can grow" );
    }


    /**
     * Determines if the border should be closed on a page break.
     */
    public void setCloseBorderOnPageBreak( boolean newValue )
    {
        this.closeBorderOnPageBreak = newValue;
    }


    /**
     * Determines if the border should be closed on a page break.
     *
     * @return the close border on page break flag
     */
    public boolean getCloseBorderOnPageBreak()
    {
        return isCloseBorderOnPageBreak();
    }


    protected final boolean isCloseBorderOnPageBreak()
    {
        return closeBorderOnPageBreak;
    }


    /**
     * Attach a formula that determines if the border should be
     * closed on a page break.
     *
     * @param formel The field that will be attached.
     */
    public void setCloseBorderOnPageBreakFormula( FormulaField formel )
    {
        FormulaField.clearReferences( closeBorderOnPageBreakFormula );
        closeBorderOnPageBreakFormula = attachFormula( formel, 1007, "close border on page break" );
    }


    /**
     * Return the formula that determines if the border should be
     * closed on a page break.
     *
     * @return The attached formula or null.
     */
    public FormulaField getCloseBorderOnPageBreakFormula()
    {
        return closeBorderOnPageBreakFormula;
    }


    /**
     * Set the boolean value associated with the DropShadow.
     *
     * @param newValue If true there will be a drop shadow over this object.
     */
    public void setDropShadow( boolean newValue )
    {
        this.dropShadow = newValue;
    }


    /**
     * Determine the boolean value associated with the DropShadow.
     *
     * @return If true there will be a drop shadow over this object.
     */
    public boolean isDropShadow()
    {
        return dropShadow;
    }


    public boolean getDropShadow()
    {
        return isDropShadow();
    }


    /**
     * Set the formula to evaluate the boolean value associated with the DropShadow.
     *
     * @param formel The field that will be attached.
     */
    public void setDropShadowFormula( FormulaField formel )
    {
        FormulaField.clearReferences( dropShadowFormula );
        dropShadowFormula = attachFormula( formel, 1076, "drop shadow" );
    }


    /**
     * Return the formula for the drop shadow property.
     *
     * @return  The attached formula or null.
     */
    public FormulaField getDropShadowFormula()
    {
        return dropShadowFormula;
    }


    /**
     * Return the tool tip text defined for the object.
     */
    public String getToolTipsText()
    {
        return toolTipsText;
    }


    /**
     * Set the tool tip text for the object
     */
    public void setToolTipsText( String text )
    {
        toolTipsText = text;
    }


    /**
     * Return the tool tip formula for the object.
     */
    public FormulaField getToolTipsTextFormel()
    {
        return toolTipsTextFormula;
    }


    /**
     * Return the tool tip formula for the object.
     */
    public FormulaField getToolTipsTextFormula()
    {
        return toolTipsTextFormula;
    }


    /**
     * Set the tool tip formula for the object
     */
    public void setToolTipsTextFormula( FormulaField formel )
    {
        FormulaField.clearReferences( toolTipsTextFormula );
        toolTipsTextFormula = attachFormula( formel, 1008, "quick info text" );
    }


    final void fireElementRemoved()
    {
        if( listeners == null )
        {
            return;
        }
        // The size is re-read on each pass. All listeners are cleared afterwards, so each listener
        // is notified at most once per registration.
        for( int i = 0; i < listeners.size(); i++ )
        {
            ( (RDC.ElementRemoveListener)listeners.get( i ) ).remove( this );
        }
        // remove all listeners after notifying them
        listeners.clear();
    }


    /**
     * The list is created on the first registration. Adding the same listener twice means it is
     * notified twice.
     */
    public void addListener( RDC.ElementRemoveListener l )
    {
        if( listeners == null )
        {
            listeners = new ObjectList();
        }
        listeners.add( l );
    }


    public void removeListener( RDC.ElementRemoveListener l )
    {
        if( listeners == null )
        {
            return;
        }
        listeners.removeElement( l );
    }


    /**
     * Create a shallow clone of this object.
     * @return the clone or null if cloning is not supported.
     */
    final Element cloneElement()
    {
        // This is a shallow copy. Field, formulas, section, listeners and value stacks are shared
        // with the original. The result is null if cloning throws CloneNotSupportedException.
        try
        {
            return (Element)super.clone();
        }
        catch( CloneNotSupportedException ex )
        {
            // swallow
        }
        return null;
    }


    /**
     * This must stay the inverse of getTypeAsString. CROSSTABSECTION (69) is in neither, so
     * getTypeAsString returns "unknown" for it.
     */
    static void registerTypeNames( IntMap nameMap )
    {
        nameMap.put( "Text", TEXT );
        nameMap.put( "FieldElement", FIELD );
        nameMap.put( "Line", LINE );
        nameMap.put( "Box", BOX );
        nameMap.put( "Diagram", CHART );
        nameMap.put( "Picture", PICTURE );
        nameMap.put( "Subreport", SUBREPORT );
        nameMap.put( "BlobField", DATABASE_PICTURE );
        nameMap.put( "Crosstab", CROSSTAB );
        nameMap.put( "CrosstabRow", CROSSTABROW );
        nameMap.put( "CrosstabColumn", CROSSTABCOLUMN );
        nameMap.put( "CrosstabCell", CROSSTABCELL );
        nameMap.put( "Paragraph", PARAGRAPH );
        nameMap.put( "TextPart", TEXTPART );
        nameMap.put( "FieldPart", FIELDPART );
        nameMap.put( "JavaBean", JAVABEAN );
    }


    /**
     * Return the width of the top border line.
     */
    protected int getTopBorderWidth()
    {
        // Style 0 gives width 0, style 2 gives 45, and any other style gives 15. For example a top
        // style of 1 gives 15.
        int w = 0;
        if( topLineStyle != 0 )
        {
            if( topLineStyle == 2 )
            {
                w += 45;
            }
            else
            {
                w += 15;
            }
        }
        return w;
    }


    /**
     * Return the width of the bottom border line.
     */
    protected int getBottomBorderWidth()
    {
        int w = 0;
        if( bottomLineStyle != 0 )
        {
            if( bottomLineStyle == 2 )
            {
                w += 45;
            }
            else
            {
                w += 15;
            }
        }
        return w;
    }


    /**
     * Return the width of the left border line.
     */
    protected int getLeftBorderWidth()
    {
        int w = 0;
        if( leftLineStyle != 0 )
        {
            if( leftLineStyle == 2 )
            {
                w += 45;
            }
            else
            {
                w += 15;
            }
        }
        return w;
    }


    /**
     * Return the width of the right border line.
     */
    protected int getRightBorderWidth()
    {
        int w = 0;
        if( rightLineStyle != 0 )
        {
            if( rightLineStyle == 2 )
            {
                w += 45;
            }
            else
            {
                w += 15;
            }
        }
        return w;
    }


    /**
     * Passes the datasource to the field of this element and to the super class.
     */
    void applyDatasource( String tableName, String namespace, Datasource original ) throws ReportException
    {
        // The data field receives the datasource before the super class does.
        if (dataField != null)
            this.dataField.propagateDataSource( tableName, namespace, original );
        super.applyDatasource( tableName, namespace, original );
    }


    /**
     * Attach the formula to the property given by its property type code.
     */
    void assignFormula( FormulaField formel )
    {
        // Dispatch uses the property code the formula carries. Codes not handled here go to the
        // super class, so a code listed in both places is handled here only.
        switch( formel.propertyTypeCode )
        {
            case 1002:
                suppressIfDuplicatedFormula = formel;
                break;
            case 1003:
                horAlignFormula = formel;
                break;
            case 1004:
                canGrowFormula = formel;
                break;
            case 1007:
                closeBorderOnPageBreakFormula =  formel;
                break;
            case 1008:
                toolTipsTextFormula = formel;
                break;
            case 1097:
                hyperlinkUrlFormula = formel;
                break;
            case 1061:
                textInterpretationFormula = formel;
                break;
            case 1010:
                manualFormatFormula = formel;
                break;
            case 1069:
                leftLineStyleFormula = formel;
                break;
            case 1070:
                rightLineStyleFormula = formel;
                break;
            case 1071:
                topLineStyleFormula = formel;
                break;
            case 1072:
                bottomLineStyleFormula = formel;
                break;
            case 1074:
                foreColorFormula = formel;
                break;
            case 1075:
                tightHorizontalFormula = formel;
                break;
            case 1076:
                dropShadowFormula = formel;
                break;
            default:
                super.assignFormula( formel );
        }
    }


    /**
     * Registers this element as reference holder of its field.
     */
    public void setReferences()
    {
        // This re-registers the element with its field. It relies on the holder bookkeeping that
        // setField keeps.
        super.setReferences();
        if (dataField != null)
            dataField.addReferenceHolder( this );
    }


    /**
     * Returns the property formulas of this element.
     */
    public List getPropertyFormulas()
    {
        // The list returned by the super class is extended in place. Unset formulas are skipped,
        // so no null is added.
        List list = super.getPropertyFormulas();
        if (suppressIfDuplicatedFormula != null)
           list.add( suppressIfDuplicatedFormula );
        if (horAlignFormula != null)
           list.add( horAlignFormula );
        if (canGrowFormula != null)
           list.add( canGrowFormula );
        if (closeBorderOnPageBreakFormula != null)
           list.add( closeBorderOnPageBreakFormula );
        if (toolTipsTextFormula != null)
           list.add( toolTipsTextFormula );
        if (hyperlinkUrlFormula != null)
           list.add( hyperlinkUrlFormula );
        if (leftLineStyleFormula != null)
           list.add( leftLineStyleFormula );
        if (rightLineStyleFormula != null)
           list.add( rightLineStyleFormula );
        if (topLineStyleFormula != null)
           list.add( topLineStyleFormula );
        if (bottomLineStyleFormula != null)
           list.add( bottomLineStyleFormula );
        if (foreColorFormula != null)
           list.add( foreColorFormula );
        if (tightHorizontalFormula != null)
           list.add( tightHorizontalFormula );
        if (dropShadowFormula != null)
           list.add( dropShadowFormula );

        return list;
    }


    public boolean isInCrossTab()
    {
        return inCrossTab;
    }


    public final void setListStack( ValueStack listStack )
    {
        this.listStack = listStack;
    }


    public final void setBulletValueStack( ValueStack stack )
    {
        this.bulletValueStack = stack;
    }


    public final ValueStack getBulletValueStack()
    {
        // The stack is created lazily, so this getter never returns null.
        if( bulletValueStack == null )
        {
            bulletValueStack = new ValueStack();
        }
        return bulletValueStack;
    }


    public final ValueStack getListStack()
    {
        // The stack is created lazily, so this getter never returns null.
        if( listStack == null )
        {
            listStack = new ValueStack();
        }
        return listStack;
    }

    static
    {
        // These defaults match the field initialisers: keep together false, close border on page
        // break true, background color -1. A new element therefore writes none of them.
        defaultProperties.put( 1006, Boolean.FALSE );
        defaultProperties.put( 1007, Boolean.TRUE );
        defaultProperties.put( 1073, new Integer( -1 ) );
    }

    static
    {
        // An empty URL is the default, so the initial "" of hyperlinkUrl is not written.
        hyperlinkDefaults.put( 1098, "" );
    }

    static
    {
        stringDefaults.put( 121212, new Double( 1.0 ) );
        stringDefaults.put( 121213, new Integer( Integer.MIN_VALUE ) );
    }


    /**
     * {@inheritDoc}
     */
    public boolean getSuppress()
    {
        return isSuppress();
    }
}
