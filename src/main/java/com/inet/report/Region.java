package com.inet.report;

import com.inet.report.list.IntPropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Class which describes a rectangular region in the document. This class is
 * base class for all document components which select a subpart of a report
 * page. In common rectangular areas self, report header, page footer a.s.o.
 * are regions.
 * <p>
 * This class is abstract.
 * 
 */
public abstract class Region extends ReportComponent {
    /**
     * Constant for page header in {@link #getType}
     */
    public final static int PAGE_HEADER = 1;

    /**
     * Constant for page footer in {@link #getType}
     */
    public final static int PAGE_FOOTER = 4;

    /**
     * Constant for report header in {@link #getType}
     */
    public final static int REPORT_HEADER = 0;

    /**
     * Constant for report footer in {@link #getType}
     */
    public final static int REPORT_FOOTER = 3;

    /**
     * Constant for group header in {@link #getType}
     */
    public final static int GROUP_HEADER = 5;

    /**
     * Constant for group footer in {@link #getType}
     */
    public final static int GROUP_FOOTER = 6;

    /**
     * Constant for detail section in {@link #getType}
     */
    public final static int DETAIL = 2;

    /**
     * Whether the area is printed on a new page.
     */
    private boolean newPageBefore;

    /**
     * This formula returns an boolean that determines if a page break is
     * inserted before a section is printed.
     */
    private FormulaField newPageBeforeFormula;

    /**
     * Whether the area is printed on a new page.
     */
    private boolean newPageAfter;

    /**
     * This formula returns an boolean that determines if a page break is
     * inserted after a section is printed.
     */
    private FormulaField newPageAfterFormula;

    /**
     * Whether the page number is reseted.
     */
    private boolean resetPageNumber;

    /**
     * This formula returns an boolean that determines if the page number is
     * reseted.
     */
    private FormulaField resetPageNumberFormula;

    /**
     * Whether the area is printed at the bottom of the page.
     */
    private boolean atBottomOfPage;

    /**
     * This formula returns an boolean that determines if the section is printed
     * at the bottom of the page or directly following the section content.
     */
    private FormulaField atBottomOfPageFormula;

    /**
     * Whether the area is suppressed in the drill down.
     */
    private boolean suppressOnDrillDown;

    /**
     * This formula returns an boolean that determines if the section is
     * suppressed in the drill down.
     */
    private FormulaField suppressOnDrillDownFormula;

    /**
     * default properties of a attributed section.
     */
    private final static IntPropertyMap DEFAULT_ATTRIBUTED_AREA_SECTION = new IntPropertyMap();

    // cached results of the conditional suppress properties
    private transient boolean isSuppressCache;
    private transient boolean suppressCache;
    private transient boolean isSuppressOnDrillDownCache;
    private transient boolean suppressOnDrillDownCache;

    static {
        DEFAULT_ATTRIBUTED_AREA_SECTION.put( 1073, new Integer(-1));
        DEFAULT_ATTRIBUTED_AREA_SECTION.put( 1092, Boolean.FALSE);
    }

    /**
     * Creates a new instance of Region.
     * 
     * @param type
     *            The type of the Region.
     */
    Region( final int type, RendererBase renderer ) {
        super( type, renderer );
    }

    /**
     * Whether the area is printed on a new page.
     * 
     * @param newPageBefore
     *            the new page before flag
     */
    public void setNewPageBefore( final boolean newPageBefore ) {
        this.newPageBefore = newPageBefore;
    }

    /**
     * @return Whether the area is printed on a new page.
     */
    public boolean isNewPageBefore() {
        return newPageBefore;
    }

    /**
     * This formula returns an boolean that determines if a page break is
     * inserted before a section is printed.
     * To remove this formula call this method and use null as parameter.
     * 
     * @param newPageBeforeFormula
     *            the updated Formula
     */
    public void setNewPageBeforeFormula( final FormulaField newPageBeforeFormula ) {
        FormulaField.resetOldFormulaReferences(this.newPageBeforeFormula);
        this.newPageBeforeFormula = setPropertyFormulaType( newPageBeforeFormula, 1088,
                "new page before" );
    }

    /**
     * This formula returns an boolean that determines if a page break is
     * inserted before a section is printed.
     * 
     * @return the formula
     */
    public FormulaField getNewPageBeforeFormula() {
        return PropertyConstants.setPropertyDefault( newPageBeforeFormula, newPageBefore );
    }

    /**
     * Whether the area is printed on a new page.
     * 
     * @param newPageAfter
     *            the new page after flag
     */
    public void setNewPageAfter( final boolean newPageAfter ) {
        this.newPageAfter = newPageAfter;
    }

    /**
     * @return Whether the area is printed on a new page after.
     */
    public boolean isNewPageAfter() {
        return newPageAfter;
    }

    /**
     * This formula returns an boolean that determines if a page break is
     * inserted after a section is printed.
     * To remove this formula call this method and use null as parameter.
     * 
     * @param newPageAfterFormula
     *            the updated Formula
     */
    public void setNewPageAfterFormula( final FormulaField newPageAfterFormula ) {
        FormulaField.resetOldFormulaReferences(this.newPageAfterFormula);
        this.newPageAfterFormula = setPropertyFormulaType( newPageAfterFormula, 1089,
                "new page after" );
    }

    /**
     * This formula returns an boolean that determines if a page break is
     * inserted after a section is printed.
     * 
     * @return the formula
     */
    public FormulaField getNewPageAfterFormula() {
        return PropertyConstants.setPropertyDefault( newPageAfterFormula, newPageAfter );
    }

    /**
     * Whether the area is printed at the bottom of the page.
     * 
     * @return true if this section is printed always at the bottom of the page; false otherwise
     */
    public boolean isAtBottomOfPage() {
        return atBottomOfPage;
    }

    /**
     * Whether the area is printed at the bottom of the page.
     * 
     * @param atBottomOfPage
     *            true if this section is printed always at the bottom of the page; false otherwise
     */
    public void setAtBottomOfPage( boolean atBottomOfPage ) {
        this.atBottomOfPage = atBottomOfPage;
    }

    /**
     * This formula returns an boolean that determines if the section is printed
     * at the bottom of the page or directly following the section content.
     * To remove this formula call this method and use null as parameter.
     * 
     * @param atBottomOfPageFormula
     *            the update formula
     */
    public void setAtBottomOfPageFormula( FormulaField atBottomOfPageFormula ) {
        FormulaField.resetOldFormulaReferences(this.atBottomOfPageFormula);
        this.atBottomOfPageFormula = setPropertyFormulaType( atBottomOfPageFormula, 1091,
                "print at bottom of page" );
    }

    /**
     * This formula returns an boolean that determines if the section is printed
     * at the bottom of the page or directly following the section content.
     * 
     * @return the formula
     */
    public FormulaField getAtBottomOfPageFormula() {
        return PropertyConstants.setPropertyDefault( atBottomOfPageFormula, atBottomOfPage );
    }

    /**
     * @return true if the page number is reseted; false else
     */
    public boolean isResetPageNumber() {
        return resetPageNumber;
    }

    /**
     * @param resetPageNumber
     *            true if the page number should be reseted; false else
     */
    public void setResetPageNumber( boolean resetPageNumber ) {
        this.resetPageNumber = resetPageNumber;
    }

    /**
     * This formula returns an boolean that determines if the page number is
     * reseted.
     * To remove this formula call this method and use null as parameter.
     * 
     * @param resetPageNumberFormula
     *            the updated Formula
     */
    public void setResetPageNumberFormula( FormulaField resetPageNumberFormula ) {
        FormulaField.resetOldFormulaReferences(this.resetPageNumberFormula);
        this.resetPageNumberFormula = setPropertyFormulaType( resetPageNumberFormula, 1090,
                "reset pagenumber after" );
    }

    /**
     * This formula returns an boolean that determines if the page number is
     * reseted.
     * 
     * @return the formula
     */
    public FormulaField getResetPageNumberFormula() {
        return PropertyConstants.setPropertyDefault( resetPageNumberFormula, resetPageNumber );
    }

    /**
     * @param suppress
     *            true if the section is suppressed in the drill down; false else
     */
    public void setSuppressOnDrillDown( boolean suppress ) {
        this.suppressOnDrillDown = suppress;
    }

    /**
     * @return true if the section is suppressed in the drill down; false else
     */
    public boolean isSuppressOnDrillDown() {
        return suppressOnDrillDown;
    }

    /**
     * This formula returns an boolean that determines if the section is
     * suppressed in the drill down.
     * To remove this formula call this method and use null as parameter.
     * 
     * @param suppressFormula
     *            the new suppress formula
     */
    public void setSuppressOnDrillDownFormula( FormulaField suppressFormula ) {
        FormulaField.resetOldFormulaReferences(this.suppressOnDrillDownFormula);
        this.suppressOnDrillDownFormula = setPropertyFormulaType( suppressFormula, 1092, "drill down" );
    }

    /**
     * This formula returns an boolean that determines if the section is
     * suppressed in the drill down.
     * 
     * @return the formula
     */
    public FormulaField getSuppressOnDrillDownFormula() {
        return PropertyConstants.setPropertyDefault( suppressOnDrillDownFormula, suppressOnDrillDown );
    }

    /**
     * @see ReportComponent#getType()
     */
    @Override
    public int getType() {
        if( type == 25 ) {
            return PAGE_HEADER;
        }
        if( type == 26 ) {
            return PAGE_FOOTER;
        }
        if( type == 28 ) {
            return REPORT_HEADER;
        }
        if( type == 29 ) {
            return REPORT_FOOTER;
        }
        if( type == 34 ) {
            return DETAIL;
        }
        if( type == 31 ) {
            return GROUP_HEADER;
        }
        if( type == 32 ) {
            return GROUP_FOOTER;
        }
        return -1;
    }

    /**
     * Print all properties of this object in XML2 format.
     * 
     * @param buffer
     *            the buffer for the result.
     * @param level
     *            the current level to indent the XML properties.
     */
    void printPropertiesXML2( final StringBuilder buffer, final int level ) {
        if( !DEFAULT_ATTRIBUTED_AREA_SECTION.checkBoolean( 1092, suppressOnDrillDown ) ) {
            CoderXML.printAttributeXML2( buffer, level, Area.AttributeTag.DrillDown.name(),
                    CoderXML.printBoolean( this.suppressOnDrillDown ) );
        }
        // Only tokens 1073 and 1092 are put into the default map by this class. Whether 1001
        // (suppress), 1091, 1088, 1089, 1090 and 1006 count as default depends on how
        // IntPropertyMap.checkBoolean treats a token it holds no entry for.
        if( !DEFAULT_ATTRIBUTED_AREA_SECTION.checkBoolean( 1001, suppress ) ) {
            CoderXML.printAttributeXML2( buffer, level, Area.AttributeTag.Suppress.name(), CoderXML.printBoolean( suppress ) );
        }
        if( !DEFAULT_ATTRIBUTED_AREA_SECTION.checkBoolean( 1091, atBottomOfPage ) ) {
            CoderXML.printAttributeXML2( buffer, level, Area.AttributeTag.PrintAtBottomOfPage.name(),
                    CoderXML.printBoolean( atBottomOfPage ) );
        }
        if( !DEFAULT_ATTRIBUTED_AREA_SECTION.checkBoolean( 1088, newPageBefore ) ) {
            CoderXML.printAttributeXML2( buffer, level, Area.AttributeTag.NewPageBefore.name(),
                    CoderXML.printBoolean( newPageBefore ) );
        }
        if( !DEFAULT_ATTRIBUTED_AREA_SECTION.checkBoolean( 1089, newPageAfter ) ) {
            CoderXML.printAttributeXML2( buffer, level, Area.AttributeTag.NewPageAfter.name(),
                    CoderXML.printBoolean( newPageAfter ) );
        }
        if( !DEFAULT_ATTRIBUTED_AREA_SECTION.checkBoolean( 1090, resetPageNumber ) ) {
            CoderXML.printAttributeXML2( buffer, level, Area.AttributeTag.ResetPageNumberAfter.name(),
                    CoderXML.printBoolean( resetPageNumber ) );
        }
        if( !DEFAULT_ATTRIBUTED_AREA_SECTION.checkBoolean( 1006, this.keepTogether ) ) {
            CoderXML.printAttributeXML2( buffer, level, Area.AttributeTag.KeepTogether.name(),
                    CoderXML.printBoolean( this.keepTogether ) );
        }
        if( !DEFAULT_ATTRIBUTED_AREA_SECTION.checkInteger( 1073, getBackColor() ) ) {
            CoderXML.printAttributeXML2( buffer, level, Area.AttributeTag.BackgroundColor.name(),
                    CoderXML.printInteger( getBackColor() ) );
        }
        // Property formulas are written after all plain attributes and only when set. Each is
        // tagged with the same label that its setter passes to setPropertyFormulaType, so the
        // label text must stay identical on both sides.
        if( newPageBeforeFormula != null ) {
            newPageBeforeFormula.savePropertyFormulaXML2( buffer, level, "new page before" );
        }
        if( newPageAfterFormula != null ) {
            newPageAfterFormula.savePropertyFormulaXML2( buffer, level, "new page after" );
        }
        if( resetPageNumberFormula != null ) {
            resetPageNumberFormula.savePropertyFormulaXML2( buffer, level, "reset pagenumber after" );
        }
        if( atBottomOfPageFormula != null ) {
            atBottomOfPageFormula.savePropertyFormulaXML2( buffer, level, "print at bottom of page" );
        }
        if( backColorFormula != null ) {
            backColorFormula.savePropertyFormulaXML2( buffer, level, "background color" );
        }
        if( suppressOnDrillDownFormula != null ) {
            suppressOnDrillDownFormula.savePropertyFormulaXML2( buffer, level, "drill down" );
        }
        if( suppressFormula != null ) {
            suppressFormula.savePropertyFormulaXML2( buffer, level, "suppress" );
        }
        if( keepTogetherFormula != null ) {
            keepTogetherFormula.savePropertyFormulaXML2( buffer, level, "keep together" );
        }
    }

    /**
     * Reads a Region property from its property token and string value. The values are directly taken over to the fields.
     * 
     * @param props
     *            the property token
     * @param value
     *            the property value
     */
    void readSectionProps( final int props, final String value ) {
        switch( props ) {
            case 1092: {
                suppressOnDrillDown = Boolean.valueOf( value ).booleanValue();
                break;
            }
            case 1088: {
                this.newPageBefore = Boolean.valueOf( value ).booleanValue();
                break;
            }
            case 1089: {
                this.newPageAfter = Boolean.valueOf( value ).booleanValue();
                break;
            }
            case 1090: {
                this.resetPageNumber = Boolean.valueOf( value ).booleanValue();
                break;
            }
            case 1091: {
                this.atBottomOfPage = Boolean.valueOf( value ).booleanValue();
                break;
            }
            case 1001: {
                suppress = Boolean.valueOf( value ).booleanValue();
                break;
            }
            case 1006: {
                this.keepTogether = Boolean.valueOf( value ).booleanValue();
                break;
            }
            case 1073: {
                setBackColor( Integer.parseInt( value ) );
                break;
            }
        }
    }

    /**
     * Sets the property formula of this section that belongs to the given property token.
     * 
     * @param props
     *            the property type of the formula
     * @param field
     *            the formula field
     */
    void readAreaFormulas( final int props, final FormulaField field ) {
        switch( props ) {
            case 1092: {
                setSuppressOnDrillDownFormula( field );
                break;
            }
            case 1088: {
                setNewPageBeforeFormula( field );
                break;
            }
            case 1089: {
                setNewPageAfterFormula( field );
                break;
            }
            case 1090: {
                setResetPageNumberFormula( field );
                break;
            }
            case 1091: {
                setAtBottomOfPageFormula( field );
                break;
            }
            case 1001: {
                setSuppressFormula( field );
                break;
            }
            case 1006: {
                setKeepTogetherFormula( field );
                break;
            }
            case 1073: {
                setBackColorFormula( field );
                break;
            }
        }
    }

    /**
     * Reads a simple Section property from the "value" attribute of an XML
     * attribute node. The values are directly taken over to the fields.
     *
     * @param item
     *            the attribute identifier token of the current section subnode.
     * @param attr
     *            the XML attributes if available
     */
    void readSectionProps( final Area.AttributeTag item, final Attributes attr ) {
        // A node without a "value" attribute leaves every field unchanged, so the existing value
        // or default stays in place.
        String value = attr.getValue( "value" );
        if( value == null ) {
            return;
        }
        switch( item ) {
            case DrillDown: {
                suppressOnDrillDown = Boolean.parseBoolean( value );
                break;
            }
            case Suppress: {
                this.suppress = Boolean.valueOf( value ).booleanValue();
                break;
            }
            case PrintAtBottomOfPage: {
                this.atBottomOfPage = Boolean.valueOf( value ).booleanValue();
                break;
            }
            case NewPageBefore: {
                this.newPageBefore = Boolean.valueOf( value ).booleanValue();
                break;
            }
            case NewPageAfter: {
                this.newPageAfter = Boolean.valueOf( value ).booleanValue();
                break;
            }
            case ResetPageNumberAfter: {
                this.resetPageNumber = Boolean.valueOf( value ).booleanValue();
                break;
            }
            case KeepTogether: {
                this.keepTogether = Boolean.valueOf( value ).booleanValue();
                break;
            }
            // A background color that is not numeric throws NumberFormatException to the caller.
            // Nothing is caught here.
            case BackgroundColor: {
                setBackColor( Integer.parseInt( value ) );
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns all property formulas of this section.
     * 
     * @return the list of formulas
     */
    @Override
    public List<FormulaField> getPropertyFormulas() {
        List<FormulaField> obj = super.getPropertyFormulas();
        obj.add( getAtBottomOfPageFormula() );
        obj.add( getNewPageAfterFormula() );
        obj.add( getNewPageBeforeFormula() );
        obj.add( getSuppressOnDrillDownFormula() );
        obj.add( getResetPageNumberFormula() );
        return obj;
    }

    /**
     * @return the name of the type of this region
     */
    public String getTypeAsString() {
        switch( type ) {
            case 23:
                return "Area";
            case 34:
                return "Detail";
            case 32:
                return "GroupFooter";
            case 31:
                return "GroupHeader";
            case 26:
                return "PageFooter";
            case 25:
                return "PageHeader";
            case 29:
                return "ReportFooter";
            case 28:
                return "ReportHeader";
            default:
                return "unknown";
        }
    }

    /**
     * @return true if the region is an header; false else
     */
    public boolean isHeader() {
        switch( type ) {
            case 25:
            case 28:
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
     * if anychange to properties or conditional properties was done then
     * force to reset all cached results of conditional properties
     */
    void resetPropertyFormulaCache() {
        isSuppressCache = false;
        isSuppressOnDrillDownCache = false;
    }

    /**
     * Read a property formula object with powerful parser with subobjects.
     * 
     * @param field
     *            the field object
     */
    @Override
    void setPropertyFormulaNew( final FormulaField field ) {
        readAreaFormulas( field.propertyType, field );
    }

    /**
     * @return true if the section is suppressed; false else
     */
    boolean getSuppress( RendererBase context ) {
        if( !isSuppressCache ) {
            isSuppressCache = true;
            suppressCache = PropertiesUtils.evalBooleanProperty( suppressFormula, suppress, null );
        }
        return suppressCache;
    }

    /**
     * Whether the section is suppressed in the drill down.
     * 
     * @param context
     *            current execution context
     * @return true, if the section is suppressed in the drill down.
     */
    boolean getSuppressOnDrillDown( RendererBase context ) {
        if( !isSuppressOnDrillDownCache ) {
            isSuppressOnDrillDownCache = true;
            suppressOnDrillDownCache = PropertiesUtils.evalBooleanProperty( suppressOnDrillDownFormula, suppressOnDrillDown, null );
        }
        return suppressOnDrillDownCache;
    }

    /**
     * Page and report headers and footers are always suppressed on drill down.
     */
    void setDrillDownCR( final boolean readDetails, final boolean readGroups ) {
        suppressOnDrillDown = readDetails
                || ( ( ( type == 26 ) || ( type == 25 )
                        || ( type == 29 ) || ( type == 28 ) ) );
    }

    /**
     * The section is suppressed if either flag is set. The non-short-circuit operator is harmless
     * here because both operands are plain booleans.
     */
    void setSuppressCR( final boolean readDetails, final boolean readRecords ) {
        suppress = readDetails | readRecords;
    }

    @Override
    public NodeParser parseElement( XMLTag tag, String name, Attributes attributes, Map<String, Object> nodeProperties )
            throws FatalParserException {
        Area.AttributeTag at;
        try {
            at = Area.AttributeTag.getValueOf( name );
        } catch( IllegalArgumentException iae ) {
            at = Area.AttributeTag.DefaultAttribute;
        }
        switch( at ) {
            case PropertyFormula:
                // Any failure while building the property formula is swallowed, and null is
                // returned for this element.
                try {
                    return extractPropertyFormulaField( attributes );
                } catch( Exception e ) {
                    return null;
                }
            default:
                return super.parseElement( tag, name, attributes, nodeProperties );
        }
    }

    /**
     * Formula type 3 is set and parsing is skipped. The text is "0" while setPropertyFormulaType
     * runs with type 3, then cleared to an empty string, presumably for the parser to fill in from
     * the element's content.
     */
    private FormulaField extractPropertyFormulaField( org.xml.sax.Attributes properties ) throws ReportException {
        FormulaField f = new FormulaField( renderer );
        f.setFormulaType( 3 );
        f.setFormulaWithoutParsing( "0" );
        setPropertyFormulaType( f, 3, "" );
        f.setFormulaWithoutParsing( "" );

        String value = properties.getValue( "propertyType" );
        if( value != null ) {
            f.propertyType = PropertyConstants.toToken( value );
        }

        return f;
    }
}
