package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.Area.AreaAttribute;
import com.inet.report.list.PropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * The class Region holds part report generation informations of the different
 * region parts of the report.
 */
@PublicApi
public abstract class Region extends ReportComponent {

    /** Use to identify Page header region */
    public static final int PAGE_HEADER = 1;

    /** Use to identify Page footer region */
    public static final int PAGE_FOOTER = 4;

    /** Use to identify Report header region */
    public static final int REPORT_HEADER = 0;

    /** Use to identify Report footer region */
    public static final int REPORT_FOOTER = 3;

    /** Use to identify Group header region */
    public static final int GROUP_HEADER = 5;

    /** Use to identify Group footer region */
    public static final int GROUP_FOOTER = 6;

    /** Use to identify Detail region */
    public static final int DETAIL = 2;

    /**
     * Each flag below is paired with a formula field. The flag is what readAttributes and
     * setPropertyFromString fill in and what writeAttributes writes as a value. The formula is
     * saved separately as a property formula.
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
     * Defaults consulted by writeAttributes, which writes a property only when its value differs
     * from them. Background color defaults to -1, the same value ReportComponent gives backColor
     * initially. Drill-down suppression defaults to false.
     */
    private static final PropertyMap propertyDefaults = new PropertyMap();

    static {
        // Keep this in step with the backColor initializer in ReportComponent, so that a region
        // whose color was never set writes no BackgroundColor element.
        propertyDefaults.put( 1073, new Integer( -1 ) );
        propertyDefaults.put( 1092, Boolean.FALSE );
    }

    /**
     * Package-private, so regions are created only within this package. type is the internal
     * component code that getType translates.
     */
    Region( final int type, final ReportContext2 renderer ) {
        super( type, renderer );
    }

    /**
     * Set whether there should be a new page <b>before</b> this bottom-level report section is
     * printed.
     */
    public void setNewPageBefore( final boolean newValue ) {
        newPageBefore = newValue;
    }

    /**
     * Returns true if there should be a new page <b>before</b> this bottom-level report section is
     * printed.
     */
    public boolean isNewPageBefore() {
        return newPageBefore;
    }

    /**
     * Set field formula that determines whether there should be a new page <b>before</b> this bottom-level
     * report section is printed.
     */
    public void setNewPageBeforeFormula( final FormulaField newFormula ) {
        // The previous formula is reset before the new one is bound. A null or blank formula makes
        // applyPropertyFormula return null, which clears the property. A formula already bound to
        // a different property makes it throw IllegalArgumentException. The other formula setters
        // follow the same pattern with their own property code.
        FormulaField.resetField( newPageBeforeFormula );
        newPageBeforeFormula = applyPropertyFormula( newFormula, 1088, "new page before" );
    }

    /**
     * Returns field formula that determines whether there should be a new page <b>before</b> this bottom-level
     * report section is printed.
     */
    public FormulaField getNewPageBeforeFormula() {
        // The formula is passed through ReportSymbols.setBooleanValue together with the static
        // flag instead of being returned directly. The other formula getters do the same.
        return ReportSymbols.setBooleanValue( newPageBeforeFormula, newPageBefore );
    }

    /**
     * Set whether there should be a new page <b>after</b> this report section is printed.
     */
    public void setNewPageAfter( final boolean newValue ) {
        newPageAfter = newValue;
    }

    /**
     * Returns whether there should be a new page <b>after</b> this report section is printed.
     */
    public boolean isNewPageAfter() {
        return newPageAfter;
    }

    /**
     * Set formula field that determines whether there should be a new page <b>after</b> this report section is
     * printed.
     */
    public void setNewPageAfterFormula( final FormulaField newFormula ) {
        FormulaField.resetField( newPageAfterFormula );
        newPageAfterFormula = applyPropertyFormula( newFormula, 1089, "new page after" );
    }

    /**
     * Returns formula field that determines whether there should be a new page <b>after</b> this report section is
     * printed.
     */
    public FormulaField getNewPageAfterFormula() {
        return ReportSymbols.setBooleanValue( newPageAfterFormula, newPageAfter );
    }

    /**
     * Returns true if the report section should be printed at the bottom of the page.
     */
    public boolean isAtBottomOfPage() {
        return atBottomOfPage;
    }

    /**
     * Set whether the report section should be printed at the bottom of the page.
     */
    public void setAtBottomOfPage( final boolean atBottomOfPage ) {
        this.atBottomOfPage = atBottomOfPage;
    }

    /**
     * Set the formula field that determines whether the report section should be printed at the bottom of the page.
     */
    public void setAtBottomOfPageFormula( final FormulaField newFormula ) {
        FormulaField.resetField( atBottomOfPageFormula );
        atBottomOfPageFormula = applyPropertyFormula( newFormula, 1091,
                "print at bottom of page" );
    }

    /**
     * Returns the formula field that determines whether the report section should be printed at the bottom of
     * the page.
     */
    public FormulaField getAtBottomOfPageFormula() {
        return ReportSymbols.setBooleanValue( atBottomOfPageFormula, atBottomOfPage );
    }

    /**
     * Returns true if the pagenumber should be reset after this report section is printed.
     */
    public boolean isResetPageNumber() {
        return resetPageNumber;
    }

    /**
     * Set if the pagenumber should be reset after this report section is printed.
     */
    public void setResetPageNumber( final boolean resetPageNumber ) {
        this.resetPageNumber = resetPageNumber;
    }

    /**
     * Set formula field that determines if the pagenumber should be reset after this report section is printed.
     */
    public void setResetPageNumberFormula( final FormulaField newFormula ) {
        FormulaField.resetField( resetPageNumberFormula );
        resetPageNumberFormula = applyPropertyFormula( newFormula, 1090,
                "reset pagenumber after" );
    }

    /**
     * Returns formula field that determines if the pagenumber should be reset after this report section is printed.
     */
    public FormulaField getResetPageNumberFormula() {
        return ReportSymbols.setBooleanValue( resetPageNumberFormula, resetPageNumber );
    }

    /**
     * Defines whether the report section is suppressed on drill down.
     */
    public void setSuppressOnDrillDown( final boolean newValue ) {
        suppressOnDrillDown = newValue;
    }

    /**
     * Returns whether the report section is suppressed on drill down.
     */
    public boolean isSuppressOnDrillDown() {
        return suppressOnDrillDown;
    }

    /**
     * Set formula field that determines whether the report section is suppressed on drill down.
     */
    public void setSuppressOnDrillDownFormula( final FormulaField newFormula ) {
        FormulaField.resetField( suppressOnDrillDownFormula );
        suppressOnDrillDownFormula = applyPropertyFormula( newFormula, 1092, "drill down" );
    }

    /**
     * Returns formula field that determines whether the report section is suppressed on drill down.
     */
    public FormulaField getSuppressOnDrillDownFormula() {
        return ReportSymbols.setBooleanValue( suppressOnDrillDownFormula, suppressOnDrillDown );
    }

    /**
     * {@inheritDoc}
     * @see com.inet.report.ReportComponent#getType()
     */
    @Override
    public int getType() {
        // Translates the internal component code into the public constants above. For example,
        // internal 31 becomes GROUP_HEADER (5). Any other code yields -1, including 23, which
        // getTypeAsString names Area.
        if( type == 25 ) {
            return PAGE_HEADER;
        } else if( type == 26 ) {
            return PAGE_FOOTER;
        } else if( type == 28 ) {
            return REPORT_HEADER;
        } else if( type == 29 ) {
            return REPORT_FOOTER;
        } else if( type == 34 ) {
            return DETAIL;
        } else if( type == 31 ) {
            return GROUP_HEADER;
        } else if( type == 32 ) {
            return GROUP_FOOTER;
        }
        return -1;
    }

    /**
     * Writes the non default attributes and the property formulas of this region.
     */
    void writeAttributes( final StringBuilder out, final int ident ) {
        // Only values that differ from propertyDefaults are written, so a region left at its
        // defaults writes few or no value elements. All plain values are written before any
        // property formula.
        if( !propertyDefaults.isDefaultBoolean( 1092, suppressOnDrillDown ) ) {
            XmlUtils.writeValueElement( out, ident, AreaAttribute.DrillDown.name(), XmlUtils.booleanToString( suppressOnDrillDown ) );
        }
        if( !propertyDefaults.isDefaultBoolean( 1001, suppress ) ) {
            XmlUtils.writeValueElement( out, ident, AreaAttribute.Suppress.name(), XmlUtils.booleanToString( suppress ) );
        }
        if( !propertyDefaults.isDefaultBoolean( 1091, atBottomOfPage ) ) {
            XmlUtils.writeValueElement( out, ident, AreaAttribute.PrintAtBottomOfPage.name(), XmlUtils.booleanToString( atBottomOfPage ) );
        }
        if( !propertyDefaults.isDefaultBoolean( 1088, newPageBefore ) ) {
            XmlUtils.writeValueElement( out, ident, AreaAttribute.NewPageBefore.name(), XmlUtils.booleanToString( newPageBefore ) );
        }
        if( !propertyDefaults.isDefaultBoolean( 1089, newPageAfter ) ) {
            XmlUtils.writeValueElement( out, ident, AreaAttribute.NewPageAfter.name(), XmlUtils.booleanToString( newPageAfter ) );
        }
        if( !propertyDefaults.isDefaultBoolean( 1090, resetPageNumber ) ) {
            XmlUtils.writeValueElement( out, ident, AreaAttribute.ResetPageNumberAfter.name(), XmlUtils.booleanToString( resetPageNumber ) );
        }
        if( !propertyDefaults.isDefaultBoolean( 1006, keepTogether ) ) {
            XmlUtils.writeValueElement( out, ident, AreaAttribute.KeepTogether.name(), XmlUtils.booleanToString( keepTogether ) );
        }
        // Example: a region whose color was never set still holds -1, which equals the default for
        // 1073, so no BackgroundColor element is written.
        if( !propertyDefaults.isDefaultInt( 1073, getBackColor() ) ) {
            XmlUtils.writeValueElement( out, ident, AreaAttribute.BackgroundColor.name(), XmlUtils.colorToString( getBackColor() ) );
        }

        // Each formula is saved under the same name its setter binds it with. A name changed here
        // must also change in the matching setter.
        if( newPageBeforeFormula != null ) {
            newPageBeforeFormula.saveProperty( out, ident, "new page before" );
        }
        if( newPageAfterFormula != null ) {
            newPageAfterFormula.saveProperty( out, ident, "new page after" );
        }
        if( resetPageNumberFormula != null ) {
            resetPageNumberFormula.saveProperty( out, ident, "reset pagenumber after" );
        }
        if( atBottomOfPageFormula != null ) {
            atBottomOfPageFormula.saveProperty( out, ident, "print at bottom of page" );
        }
        if( backColorFormula != null ) {
            backColorFormula.saveProperty( out, ident, "background color" );
        }
        if( suppressOnDrillDownFormula != null ) {
            suppressOnDrillDownFormula.saveProperty( out, ident, "drill down" );
        }
        if( suppressFormula != null ) {
            suppressFormula.saveProperty( out, ident, "suppress" );
        }
        if( keepTogetherFormula != null ) {
            keepTogetherFormula.saveProperty( out, ident, "keep together" );
        }
    }

    /**
     * Sets the property with the given type code from its string value.
     */
    void setPropertyFromString( final int propertyTypeCode, final String value ) {
        // The case list must stay in step with setPropertyFormulaByCode and writeAttributes.
        // Booleans follow Boolean.valueOf, so any text other than "true" (in any case) becomes
        // false. A non-numeric color makes Integer.parseInt throw NumberFormatException. Unknown
        // codes are ignored.
        switch( propertyTypeCode ) {
            case 1088:
                newPageBefore = Boolean.valueOf( value );
                break;

            case 1089:
                newPageAfter = Boolean.valueOf( value );
                break;

            case 1090:
                resetPageNumber = Boolean.valueOf( value );
                break;

            case 1091:
                atBottomOfPage = Boolean.valueOf( value );
                break;

            case 1073:
                setBackColor( Integer.parseInt( value ) );
                break;

            case 1092:
                suppressOnDrillDown = Boolean.valueOf( value );
                break;

            case 1001:
                suppress = Boolean.valueOf( value );
                break;

            case 1006:
                keepTogether = Boolean.valueOf( value );
                break;

            default:
                break;
        }
    }

    /**
     * Sets the formula of the property with the given type code.
     */
    void setPropertyFormulaByCode( final int propertyTypeCode, final FormulaField field ) {
        // Dispatches to the public setters, so each formula is reset, validated and bound exactly
        // as those setters do it. Unknown codes are ignored, and the field stays unbound.
        switch( propertyTypeCode ) {
            case 1088:
                setNewPageBeforeFormula( field );
                break;

            case 1089:
                setNewPageAfterFormula( field );
                break;

            case 1090:
                setResetPageNumberFormula( field );
                break;

            case 1091:
                setAtBottomOfPageFormula( field );
                break;

            case 1073:
                setBackColorFormula( field );
                break;

            case 1092:
                setSuppressOnDrillDownFormula( field );
                break;

            case 1001:
                setSuppressFormula( field );
                break;

            case 1006:
                setKeepTogetherFormula( field );
                break;

            default:
                break;
        }
    }

    /**
     * Reads the value of the given attribute element.
     */
    void readAttributes( final AreaAttribute elementType, final Attributes atts ) {
        // A missing value attribute leaves the property as it was instead of resetting it.
        final String v = atts.getValue( "value" );
        if( v == null ) {
            return;
        }
        switch( elementType ) {
            case DrillDown:
                suppressOnDrillDown = Boolean.parseBoolean( v );
                break;
            case Suppress:
                suppress = Boolean.valueOf( v );
                break;
            case PrintAtBottomOfPage:
                atBottomOfPage = Boolean.valueOf( v );
                break;
            case NewPageBefore:
                newPageBefore = Boolean.valueOf( v );
                break;
            case NewPageAfter:
                newPageAfter = Boolean.valueOf( v );
                break;
            case ResetPageNumberAfter:
                resetPageNumber = Boolean.valueOf( v );
                break;
            case KeepTogether:
                keepTogether = Boolean.valueOf( v );
                break;
            case BackgroundColor:
                // A non-numeric color value throws NumberFormatException out of this method.
                setBackColor( Integer.parseInt( v ) );
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FormulaField> getPropertyFormulas() {
        // The list from the superclass overrides add to drop nulls. Formulas that are not bound
        // are therefore left out here as well.
        final List<FormulaField> formulas = super.getPropertyFormulas();
        formulas.add( getAtBottomOfPageFormula() );
        formulas.add( getNewPageAfterFormula() );
        formulas.add( getNewPageBeforeFormula() );
        formulas.add( getSuppressOnDrillDownFormula() );
        formulas.add( getResetPageNumberFormula() );
        return formulas;
    }

    /**
     * Returns a string representation of the Region type.
     * @return string representation of the Region type.
     */
    public String getTypeAsString() {
        // Internal code 23 has a name here, but getType does not translate it.
        switch( type ) {
            case 28:
                return "ReportHeader";
            case 25:
                return "PageHeader";
            case 31:
                return "GroupHeader";
            case 34:
                return "Detail";
            case 32:
                return "GroupFooter";
            case 29:
                return "ReportFooter";
            case 26:
                return "PageFooter";
            case 23:
                return "Area";
            default:
                return "unknown";
        }
    }

    /**
     * checks if the current region is a header or footer
     * @return true if it is a region that is a "header"
     */
    public boolean isHeader() {
        // Only the three footer codes return false. Detail and any unknown code count as headers.
        switch( type ) {
            case 28:
            case 25:
            case 31:
                return true;
            case 26:
            case 29:
            case 32:
                return false;
            default:
                return true;
        }
    }

    /**
     * Resets the cached evaluation results.
     */
    void resetCache() {
        // Until this is called, both evaluate methods keep returning their first result.
        suppressCached = false;
        drillDownCached = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void setPropertyFormula( final FormulaField field ) {
        // Goes through setPropertyFormulaByCode instead of the base version, which assigns fields
        // directly. Region properties are therefore reset and bound by their setters.
        setPropertyFormulaByCode( field.propertyTypeCode, field );
    }

    /**
     * The cache fields are transient, so a deserialized region starts uncached and evaluates
     * again.
     */
    private transient boolean suppressCached;

    private transient boolean suppressValue;

    private transient boolean drillDownCached;

    private transient boolean drillDownValue;

    /**
     * Evaluate this region for print in the view or not.
     * @param renderer the Rendering Context
     * @return true if suppress by this condition
     */
    boolean evaluateSuppress( final ReportContext2 renderer ) {
        // The formula is evaluated once and the result kept until resetCache clears the flag.
        if( !suppressCached ) {
            suppressCached = true;
            suppressValue = FormulaEvaluator.evaluateBoolean( suppressFormula, suppress, null );
        }
        return suppressValue;
    }

    /**
     * Evaluate is the report section is part of the drilldown section and could be suppressed.
     * @param renderer
     * @return true if suppress is activated
     */
    boolean evaluateSuppressOnDrillDown( final ReportContext2 renderer ) {
        if( !drillDownCached ) {
            drillDownCached = true;
            drillDownValue = FormulaEvaluator.evaluateBoolean( suppressOnDrillDownFormula, suppressOnDrillDown, null );
        }
        return drillDownValue;
    }

    /**
     * Init method for internal building part. Don't use it from outside.
     * @param suppressEmptyGroups the suppressEmptyGroups
     * @param suppressEmptyDetail the suppressEmptyDetail
     */
    void initSuppressOnDrillDown( final boolean suppressEmptyGroups, final boolean suppressEmptyDetail ) {
        // page and report headers and footers are always suppressed on drill down
        suppressOnDrillDown = suppressEmptyGroups || type == 25 || type == 26 || type == 29 || type == 28;
    }

    /**
     * Init method for internal building part. Don't use it from outside.
     * @param suppressEmptyGroups the suppressEmptyGroups
     * @param suppressEmptyDetail the suppressEmptyDetail
     */
    void initSuppress( final boolean suppressEmptyGroups, final boolean suppressEmptyDetail ) {
        // Overwrites any earlier suppress value. The region is suppressed when either flag is set;
        // for example, false and true gives true.
        suppress = suppressEmptyGroups | suppressEmptyDetail;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( final ReportElementType rootType, final String elementType, final Attributes atts,
            final Map<String, Object> context ) throws FatalParserException {
        // Element names unknown to AreaAttribute fall back to DefaultAttribute and are handed to
        // the superclass.
        AreaAttribute type;
        try {
            type = AreaAttribute.fromName( elementType );
        } catch( final IllegalArgumentException ex ) {
            type = AreaAttribute.DefaultAttribute;
        }
        switch( type ) {
            case PropertyFormula:
                // Any failure while building the property formula yields null, so that element is
                // skipped instead of aborting the parse.
                try {
                    return parsePropertyFormula( atts );
                } catch( final Exception e ) {
                    return null;
                }
            default:
                return super.parseElement( rootType, elementType, atts, context );
        }
    }

    private FormulaField parsePropertyFormula( final Attributes atts ) throws ReportException {
        final FormulaField ff = new FormulaField( renderer );
        // Type 3 is the only formula type applyPropertyFormula accepts.
        ff.setFormulaType( 3 );
        // Temporary non-blank text, so that applyPropertyFormula does not return early for a blank
        // formula. It is cleared again once the element and name have been bound.
        ff.setFormulaTextRaw( "0" );
        // The code 3 and the empty name are provisional. propertyTypeCode is replaced below when a
        // propertyType attribute is present; otherwise it stays 3.
        applyPropertyFormula( ff, 3, "" );
        ff.setFormulaTextRaw( "" );
        final String ptype = atts.getValue( "propertyType" );
        if( ptype != null ) {
            // Maps the symbolic property name to the code that setPropertyFormula later dispatches
            // on.
            ff.propertyTypeCode = ReportSymbols.getSymbolCode( ptype );
        }
        return ff;
    }

}
