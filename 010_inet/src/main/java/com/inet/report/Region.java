package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.list.ListHelper;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * An abstract region on the report.
 *
 * @web.omit
 */
@PublicApi
public abstract class Region extends ReportComponent
{
    /** A pageheader region. */
    public static final int PAGE_HEADER = 1;

    /** A pagefooter region. */
    public static final int PAGE_FOOTER = 4;

    /** A reportheader region. */
    public static final int REPORT_HEADER = 0;

    /** A reportfooter region. */
    public static final int REPORT_FOOTER = 3;

    /** A group header region. */
    public static final int GROUP_HEADER = 5;

    /** A group footer region. */
    public static final int GROUP_FOOTER = 6;

    /** A default/detail region. */
    public static final int DETAIL = 2;

    /**
     * Each flag below has an optional formula, bound under the property code its setter passes to
     * attachFormula: 1088 new page before, 1089 new page after, 1090 reset page number, 1091
     * bottom of page, 1092 drill down.
     */
    private boolean newPageBefore;

    private FormulaField newPageBeforeFormula;

    private boolean newPageAfter;

    private FormulaField newPageAfterFormula;

    private boolean resetPageNumber;

    private FormulaField resetPageNumberFormula;

    private boolean atBottomOfPage;

    private FormulaField atBottomOfPageFormula;

    private boolean suppressOnDrillDown;

    private FormulaField suppressOnDrillDownFormula;

    /**
     * Defaults used by appendProperties: a value equal to its default here is not written.
     * Background color (1073) defaults to -1, the initial backColor, and drill-down suppression
     * (1092) defaults to false.
     */
    private static final ListHelper propertyDefaults = new ListHelper();
    static
    {
        propertyDefaults.put( 1073, new Integer( -1 ) );
        propertyDefaults.put( 1092, Boolean.FALSE );
    }

    /**
     * These are transient caches for isSuppressed and isDrillDownSuppressed. The first call
     * evaluates and stores the result, and later calls return it until resetSuppressCache clears
     * the flags. Changing a suppress value or formula does not clear them.
     */
    private transient boolean suppressCached;

    private transient boolean suppressResult;

    private transient boolean drillDownCached;

    private transient boolean drillDownResult;

    /**
     * Constructs an region of a certain type.
     *
     * @param type the region type
     * @param renderer the renderer
     */
    Region( int type, ReportContext renderer )
    {
        super( type, renderer );
    }

    /**
     * Sets whether to begin a new page before printing the region
     *
     * @param newValue true if printing should begin on a next page before, otherwise false
     */
    public void setNewPageBefore( boolean newValue )
    {
        newPageBefore = newValue;
    }

    /**
     * Detects whether to begin a new page before printing the region
     *
     * @return true if printing should begin on a next page before, otherwise false
     */
    public boolean isNewPageBefore()
    {
        return newPageBefore;
    }

    /**
     * Sets a formula that evaluates to a boolean.
     *
     * If selected, printing begin on a new page before printing the region.
     *
     * @param newFormula a formula that evaluates to a boolean. May be null.
     */
    public void setNewPageBeforeFormula( FormulaField newFormula )
    {
        // The old formula is cleared before the new one is attached. attachFormula returns null
        // for a null or blank formula, so passing either removes the formula. A formula that is
        // not a property formula throws IllegalArgumentException.
        FormulaField.clearFormulaField( newPageBeforeFormula );
        newPageBeforeFormula =
            attachFormula( newFormula, 1088, "new page before" );
    }

    public FormulaField getNewPageBeforeFormula()
    {
        return PropertyConstants.setPropertyDefault( newPageBeforeFormula, newPageBefore );
    }

    /**
     * Sets whether to begin a new page after printing the region
     *
     * @param newValue true if printing should begin on a next page after, otherwise false
     */
    public void setNewPageAfter( boolean newValue )
    {
        newPageAfter = newValue;
    }

    /**
     * Detects whether to begin a new page after printing the region
     *
     * @return true if printing should begin on a next page after, otherwise false
     */
    public boolean isNewPageAfter()
    {
        return newPageAfter;
    }

    /**
     * Sets a formula that evaluates to a boolean.
     *
     * If selected, printing begin on a new page after printing the region.
     *
     * @param newFormula a formula that evaluates to a boolean. May be null.
     */
    public void setNewPageAfterFormula( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( newPageAfterFormula );
        newPageAfterFormula =
            attachFormula( newFormula, 1089, "new page after" );
    }

    public FormulaField getNewPageAfterFormula()
    {
        return PropertyConstants.setPropertyDefault( newPageAfterFormula, newPageAfter );
    }

    /**
     * Detect whether to print area at the bottom of the page.
     *
     * @return true if print area is at the bottom of the page
     */
    public boolean isAtBottomOfPage()
    {
        return atBottomOfPage;
    }

    /**
     * Sets whether to print area at the bottom of the page.
     *
     * @param atBottomOfPage true to print area at the bottom of the page
     */
    public void setAtBottomOfPage( boolean atBottomOfPage )
    {
        this.atBottomOfPage = atBottomOfPage;
    }

    /**
     * Sets a formula that evaluates to a boolean.
     *
     * If selected, prints flush against the bottom of the page.
     *
     * @param newFormula a formula that evaluates to a boolean. May be null.
     */
    public void setAtBottomOfPageFormula( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( atBottomOfPageFormula );
        atBottomOfPageFormula =
            attachFormula( newFormula, 1091, "print at bottom of page" );
    }

    public FormulaField getAtBottomOfPageFormula()
    {
        return PropertyConstants.setPropertyDefault( atBottomOfPageFormula, atBottomOfPage );
    }

    /**
     * Detect whether to reset page number after printing of the region.
     *
     * @return true if page number is reset after printing of the region
     */
    public boolean isResetPageNumber()
    {
        return resetPageNumber;
    }

    /**
     * Sets whether to reset page number after printing of the region.
     *
     * @param resetPageNumber true to reset page number after printing of the region
     */
    public void setResetPageNumber( boolean resetPageNumber )
    {
        this.resetPageNumber = resetPageNumber;
    }

    /**
     * Sets a formula that evaluates to a boolean.
     *
     * If selected, page number is reset after printing of the region.
     *
     * @param newFormula a formula that evaluates to a boolean. May be null.
     */
    public void setResetPageNumberFormula( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( resetPageNumberFormula );
        resetPageNumberFormula =
            attachFormula( newFormula, 1090,
                           "reset pagenumber after" );
    }

    public FormulaField getResetPageNumberFormula()
    {
        return PropertyConstants.setPropertyDefault( resetPageNumberFormula, resetPageNumber );
    }

    /**
     * Sets whether to suppress the report section when on drill down.
     *
     * @param newValue true if the report section suppress on drill down, otherwise false
     */
    public void setSuppressOnDrillDown( boolean newValue )
    {
        suppressOnDrillDown = newValue;
    }

    /**
     * Detect whether to suppress the report section when on drill down.
     *
     * @return true if the report section suppress on drill down, otherwise false
     */
    public boolean isSuppressOnDrillDown()
    {
        return suppressOnDrillDown;
    }

    /**
     * Sets a formula that evaluates to a boolean.
     *
     * The report section is suppressed on drill down and selected.
     *
     * @param newFormula a formula that evaluates to a boolean. May be null.
     */
    public void setSuppressOnDrillDownFormula( FormulaField newFormula )
    {
        FormulaField.clearFormulaField( suppressOnDrillDownFormula );
        suppressOnDrillDownFormula =
            attachFormula( newFormula, 1092, "drill down" );
    }

    public FormulaField getSuppressOnDrillDownFormula()
    {
        return PropertyConstants.setPropertyDefault( suppressOnDrillDownFormula, suppressOnDrillDown );
    }

    /**
     * Returns the type of the Area.
     *
     * @see ReportComponent#getType
     *
     * @return The region type is one of the following values:
     *         <table>
     *         <tr>
     *         <td>REPORT_HEADER</td>
     *         <td>PAGE_HEADER</td>
     *         <td>PAGE_FOOTER</td>
     *         <td>REPORT_FOOTER</td>
     *         <td>GROUP_HEADER</td>
     *         <td>GROUP_FOOTER</td>
     *         <td>DETAIL</td>
     * </tr><tr> <td>28</td> <td>25</td> <td>26</td> <td>29</td> <td>31</td> <td>32</td> <td>34</td> </tr>
     *         </table>
     */
    @Override
    public int getType()
    {
        // Translates the internal component code into the public region constants. For example, 25
        // becomes PAGE_HEADER (1) and 34 becomes DETAIL (2). Any other code yields -1, including
        // 23, which getTypeAsString names "Area".
        if( type == 25 )
        {
            return PAGE_HEADER;
        }
        if( type == 26 )
        {
            return PAGE_FOOTER;
        }
        if( type == 28 )
        {
            return REPORT_HEADER;
        }
        if( type == 29 )
        {
            return REPORT_FOOTER;
        }
        if( type == 34 )
        {
            return DETAIL;
        }
        if( type == 31 )
        {
            return GROUP_HEADER;
        }
        if( type == 32 )
        {
            return GROUP_FOOTER;
        }
        return -1;
    }

    /**
     * Appends properties in XML format with the specified indentation to the StringBuilder.
     *
     * @param sb the StringBuilder
     * @param indent the indent
     */
    void appendProperties( StringBuilder sb, int indent )
    {
        // Only values that differ from propertyDefaults are written. Element names come from
        // Area.AreaAttribute, so parseAttribute can read them back. All plain values are written
        // first, then the formulas.
        if( !propertyDefaults.equalsBoolean( 1092, suppressOnDrillDown ) )
        {
            XmlUtils.appendValueElement( sb, indent, Area.AreaAttribute.DrillDown.name(),
                                         XmlUtils.printBoolean( suppressOnDrillDown ) );
        }
        if( !propertyDefaults.equalsBoolean( 1001, suppress ) )
        {
            XmlUtils.appendValueElement( sb, indent, Area.AreaAttribute.Suppress.name(),
                                         XmlUtils.printBoolean( suppress ) );
        }
        if( !propertyDefaults.equalsBoolean( 1091, atBottomOfPage ) )
        {
            XmlUtils.appendValueElement( sb, indent, Area.AreaAttribute.PrintAtBottomOfPage.name(),
                                         XmlUtils.printBoolean( atBottomOfPage ) );
        }
        if( !propertyDefaults.equalsBoolean( 1088, newPageBefore ) )
        {
            XmlUtils.appendValueElement( sb, indent, Area.AreaAttribute.NewPageBefore.name(),
                                         XmlUtils.printBoolean( newPageBefore ) );
        }
        if( !propertyDefaults.equalsBoolean( 1089, newPageAfter ) )
        {
            XmlUtils.appendValueElement( sb, indent, Area.AreaAttribute.NewPageAfter.name(),
                                         XmlUtils.printBoolean( newPageAfter ) );
        }
        if( !propertyDefaults.equalsBoolean( 1090, resetPageNumber ) )
        {
            XmlUtils.appendValueElement( sb, indent, Area.AreaAttribute.ResetPageNumberAfter.name(),
                                         XmlUtils.printBoolean( resetPageNumber ) );
        }
        if( !propertyDefaults.equalsBoolean( 1006, keepTogether ) )
        {
            XmlUtils.appendValueElement( sb, indent, Area.AreaAttribute.KeepTogether.name(),
                                         XmlUtils.printBoolean( keepTogether ) );
        }
        if( !propertyDefaults.equalsInt( 1073, getBackColor() ) )
        {
            XmlUtils.appendValueElement( sb, indent, Area.AreaAttribute.BackgroundColor.name(),
                                         XmlUtils.toIntString( getBackColor() ) );
        }
        // Each formula is saved under the same name its setter binds it with, so these names must
        // stay in step with the setters.
        if( newPageBeforeFormula != null )
        {
            newPageBeforeFormula.savePropertyFormula( sb, indent, "new page before" );
        }
        if( newPageAfterFormula != null )
        {
            newPageAfterFormula.savePropertyFormula( sb, indent, "new page after" );
        }
        if( resetPageNumberFormula != null )
        {
            resetPageNumberFormula.savePropertyFormula( sb, indent, "reset pagenumber after" );
        }
        if( atBottomOfPageFormula != null )
        {
            atBottomOfPageFormula.savePropertyFormula( sb, indent, "print at bottom of page" );
        }
        if( backColorFormula != null )
        {
            backColorFormula.savePropertyFormula( sb, indent, "background color" );
        }
        if( suppressOnDrillDownFormula != null )
        {
            suppressOnDrillDownFormula.savePropertyFormula( sb, indent, "drill down" );
        }
        if( suppressFormula != null )
        {
            suppressFormula.savePropertyFormula( sb, indent, "suppress" );
        }
        if( keepTogetherFormula != null )
        {
            keepTogetherFormula.savePropertyFormula( sb, indent, "keep together" );
        }
    }

    /**
     * Restores a plain value by property code. Boolean.valueOf gives true only for "true" in any
     * case, so any other text, including null, sets the flag to false. Background color goes
     * through Integer.parseInt, which throws NumberFormatException on non-numeric text. Unknown
     * codes are ignored.
     */
    void setPropertyValue( int propertyId, String value )
    {
        switch( propertyId )
        {
            case 1092:
                suppressOnDrillDown = Boolean.valueOf( value ).booleanValue();
                break;
            case 1001:
                suppress = Boolean.valueOf( value ).booleanValue();
                break;
            case 1091:
                atBottomOfPage = Boolean.valueOf( value ).booleanValue();
                break;
            case 1088:
                newPageBefore = Boolean.valueOf( value ).booleanValue();
                break;
            case 1089:
                newPageAfter = Boolean.valueOf( value ).booleanValue();
                break;
            case 1090:
                resetPageNumber = Boolean.valueOf( value ).booleanValue();
                break;
            case 1006:
                keepTogether = Boolean.valueOf( value ).booleanValue();
                break;
            case 1073:
                setBackColor( Integer.parseInt( value ) );
                break;
            default:
                break;
        }
    }

    /**
     * Routes to the public setters, so the formula passes attachFormula's checks and replaces any
     * formula already set. Unknown codes are ignored.
     */
    void setPropertyFormula( int propertyId, FormulaField formulaField )
    {
        switch( propertyId )
        {
            case 1092:
                setSuppressOnDrillDownFormula( formulaField );
                break;
            case 1001:
                setSuppressFormula( formulaField );
                break;
            case 1091:
                setAtBottomOfPageFormula( formulaField );
                break;
            case 1088:
                setNewPageBeforeFormula( formulaField );
                break;
            case 1089:
                setNewPageAfterFormula( formulaField );
                break;
            case 1090:
                setResetPageNumberFormula( formulaField );
                break;
            case 1006:
                setKeepTogetherFormula( formulaField );
                break;
            case 1073:
                setBackColorFormula( formulaField );
                break;
            default:
                break;
        }
    }

    void parseAttribute( Area.AreaAttribute attribute, Attributes atts )
    {
        // A missing value attribute leaves the current value unchanged. In setPropertyValue, by
        // contrast, any text other than "true" resets a flag to false.
        String value = atts.getValue( "value" );
        if( value == null )
        {
            return;
        }
        switch( attribute )
        {
            case DrillDown:
                suppressOnDrillDown = Boolean.parseBoolean( value );
                break;
            case Suppress:
                suppress = Boolean.valueOf( value ).booleanValue();
                break;
            case PrintAtBottomOfPage:
                atBottomOfPage = Boolean.valueOf( value ).booleanValue();
                break;
            case NewPageBefore:
                newPageBefore = Boolean.valueOf( value ).booleanValue();
                break;
            case NewPageAfter:
                newPageAfter = Boolean.valueOf( value ).booleanValue();
                break;
            case ResetPageNumberAfter:
                resetPageNumber = Boolean.valueOf( value ).booleanValue();
                break;
            case KeepTogether:
                keepTogether = Boolean.valueOf( value ).booleanValue();
                break;
            case BackgroundColor:
                setBackColor( Integer.parseInt( value ) );
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FormulaField> getPropertyFormulas()
    {
        // The base list ignores null in add, so each getter's result can be added unchecked.
        List<FormulaField> list = super.getPropertyFormulas();
        list.add( getAtBottomOfPageFormula() );
        list.add( getNewPageAfterFormula() );
        list.add( getNewPageBeforeFormula() );
        list.add( getSuppressOnDrillDownFormula() );
        list.add( getResetPageNumberFormula() );
        return list;
    }

    /**
     * Returns the type of the Area as a String.
     *
     * @return the type as String
     */
    public String getTypeAsString()
    {
        // Unlike getType, this also names code 23, and it returns "unknown" for anything
        // unrecognised.
        switch( type )
        {
            case 28:
                return "ReportHeader";
            case 25:
                return "PageHeader";
            case 34:
                return "Detail";
            case 29:
                return "ReportFooter";
            case 26:
                return "PageFooter";
            case 31:
                return "GroupHeader";
            case 32:
                return "GroupFooter";
            case 23:
                return "Area";
            default:
                return "unknown";
        }
    }

    /**
     * Detects if this {@link Region} is a header.
     *
     * @return true, if this {@link Region} is a header, false otherwise
     */
    public boolean isHeader()
    {
        // Only the footer codes 26, 29 and 32 give false. Every other code counts as a header,
        // including the detail code 34.
        switch( type )
        {
            case 25:
                //$FALL-THROUGH$
            case 28:
                //$FALL-THROUGH$
            case 31:
                return true;
            case 26:
                //$FALL-THROUGH$
            case 29:
                //$FALL-THROUGH$
            case 32:
                return false;
                //$CASES-OMITTED$
            default:
                return true;
        }
    }

    /**
     * Clears the cached suppress and drill down results.
     */
    void resetSuppressCache()
    {
        suppressCached = false;
        drillDownCached = false;
    }

    @Override
    void setFormulaField( FormulaField f )
    {
        // Goes through setPropertyFormula rather than the base assignment. This way region codes
        // 1088 to 1092 are recognised and the old formula is cleared first. The base codes 1001,
        // 1006 and 1073 are handled there too.
        setPropertyFormula( f.propertyToken, f );
    }

    boolean isSuppressed( @SuppressWarnings("unused") ReportContext context )
    {
        // The context is not used. The result is computed once per cache cycle from
        // suppressFormula, with suppress as the plain value.
        if( !suppressCached )
        {
            suppressCached = true;
            suppressResult = FormulaEvaluator.evaluateBoolean( suppressFormula, suppress, null );
        }
        return suppressResult;
    }

    /**
     * Detects whether this {@link Region} is suppressed on a drill down.
     *
     * @return true, if drill down is suppressed, false otherwise
     */
    boolean isDrillDownSuppressed( @SuppressWarnings("unused") ReportContext context )
    {
        if( !drillDownCached )
        {
            drillDownCached = true;
            drillDownResult =
                FormulaEvaluator.evaluateBoolean( suppressOnDrillDownFormula, suppressOnDrillDown, null );
        }
        return drillDownResult;
    }

    void initDrillDownDefault( boolean isLastArea, @SuppressWarnings("unused") boolean isFirstArea )
    {
        // By default, page and report headers and footers (25, 26, 28, 29) and the last area are
        // suppressed on drill down. isFirstArea has no effect.
        suppressOnDrillDown =
            isLastArea || type == 25 || type == 26
                || type == 29 || type == 28;
    }

    void initSuppressDefault( boolean isGroupfield, boolean isDetailfield )
    {
        // The region is suppressed by default when either flag is set. The non-short-circuit |
        // gives the same result as || for booleans.
        suppress = isGroupfield | isDetailfield;
    }

    @Override
    public NodeParser parseElement( XMLTag parent, String name, Attributes atts,
                                    @SuppressWarnings("unused") Map<String, Object> map ) throws FatalParserException
    {
        Area.AreaAttribute attribute;
        try
        {
            // Names that are not a known AreaAttribute fall back to DefaultAttribute and are
            // handed to the superclass.
            attribute = Area.AreaAttribute.fromName( name );
        }
        catch( IllegalArgumentException ex )
        {
            attribute = Area.AreaAttribute.DefaultAttribute;
        }
        switch( attribute )
        {
            case PropertyFormula:
                try
                {
                    return parsePropertyFormula( atts );
                }
                catch( Exception e )
                {
                    // an unreadable property formula is skipped
                }
                break;

            default:
                return super.parseElement( parent, name, atts, map );
        }
        return null;
    }

    private FormulaField parsePropertyFormula( Attributes atts ) throws ReportException
    {
        // Builds a property formula (type 3, which attachFormula requires). Its property code
        // comes from the propertyType attribute; without that attribute it keeps 3, the code given
        // to attachFormula here.
        FormulaField formula = new FormulaField( renderer );
        formula.setFormulaType( 3 );
        // attachFormula returns null without binding when the formula text is blank. So non-blank
        // text is set for the call and emptied right after it.
        formula.setFormulaText( "0" );
        attachFormula( formula, 3, "" );
        formula.setFormulaText( "" );
        String propType = atts.getValue( "propertyType" );
        if( propType != null )
        {
            formula.propertyToken = PropertyConstants.toToken( propType );
        }
        return formula;
    }

}
