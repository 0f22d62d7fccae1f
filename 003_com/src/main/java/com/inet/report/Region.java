package com.inet.report;

import com.inet.report.list.PropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Base class for all band areas.
 */
public abstract class Region extends ReportComponent {

    /**
     * Page header region type identification.
     *
     * @see #getType()
     */
    public static final int PAGE_HEADER = 1;

    /**
     * Page footer region type identification.
     *
     * @see #getType()
     */
    public static final int PAGE_FOOTER = 4;

    /**
     * Report header region type identification.
     *
     * @see #getType()
     */
    public static final int REPORT_HEADER = 0;

    /**
     * Report footer region type identification.
     *
     * @see #getType()
     */
    public static final int REPORT_FOOTER = 3;

    /**
     * Group header region type identification.
     *
     * @see #getType()
     */
    public static final int GROUP_HEADER = 5;

    /**
     * Group footer region type identification.
     *
     * @see #getType()
     */
    public static final int GROUP_FOOTER = 6;

    /**
     * Detail region type identification.
     *
     * @see #getType()
     */
    public static final int DETAIL = 2;

    /**
     * Each flag below is paired with an optional formula. A non-null formula is saved separately
     * from the plain value in writeAttributes.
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
     * Only values that differ from these defaults are written by writeAttributes. Token 1073 is
     * the background color, with default -1, which matches the initial backColor. Token 1092 is
     * suppress on drill down, with default false.
     */
    private static final PropertyMap defaultValues = new PropertyMap();

    static {
        defaultValues.put(1073, new Integer(-1));
        defaultValues.put(1092, Boolean.FALSE);
    }

    /**
     * Results of evaluateSuppress and evaluateDrillDown are kept until resetFlags is called.
     * Because these fields are transient, a deserialized region starts with nothing cached.
     */
    private transient boolean suppressCached;

    private transient boolean suppressCachedValue;

    private transient boolean drillDownCached;

    private transient boolean drillDownCachedValue;

    /**
     * creates a new Region object.
     *
     * @param type the new type of this region
     * @param source the reportsource
     */
    Region(int type, ReportRenderer source) {
        super(type, source);
    }

    /**
     * Sets whether a new page is needed for the gap before this region.
     *
     * @param newPageBefore true if a new page is needed
     */
    public void setNewPageBefore(boolean newPageBefore) {
        this.newPageBefore = newPageBefore;
    }

    /**
     * Gets whether a new page is needed for the gap before this region.
     *
     * @return true if a new page is needed for the gap before this region
     */
    public boolean isNewPageBefore() {
        return newPageBefore;
    }

    /**
     * Sets the newPageBefore formula.
     *
     * @param newPageBeforeFormula formula mapped to the property isNewPageBefore,
     *            <code>null</code> for a normal property
     */
    public void setNewPageBeforeFormula(FormulaField newPageBeforeFormula) {
        // The old formula is cleared before the new one is attached. A null or blank argument
        // leaves the property with no formula.
        FormulaField.clearFormula(this.newPageBeforeFormula);
        this.newPageBeforeFormula = attachFormula(newPageBeforeFormula, 1088, "new page before");
    }

    /**
     * Gets the newPageBeforeFormula.
     *
     * @return the formula field mapped to the property isNewPageBefore, <code>null</code> for a normal property
     */
    public FormulaField getNewPageBeforeFormula() {
        return newPageBeforeFormula;
    }

    /**
     * Sets whether a new page is needed for the gap after this region.
     *
     * @param newPageAfter true if a new page is needed
     */
    public void setNewPageAfter(boolean newPageAfter) {
        this.newPageAfter = newPageAfter;
    }

    /**
     * Gets whether a new page is needed for the gap after this region.
     *
     * @return true if a new page is needed for the gap after this region
     */
    public boolean isNewPageAfter() {
        return newPageAfter;
    }

    /**
     * Sets the newPageAfter formula.
     *
     * @param newPageAfterFormula formula mapped to the property isNewPageAfter,
     *            <code>null</code> for a normal property
     */
    public void setNewPageAfterFormula(FormulaField newPageAfterFormula) {
        FormulaField.clearFormula(this.newPageAfterFormula);
        this.newPageAfterFormula = attachFormula(newPageAfterFormula, 1089, "new page after");
    }

    /**
     * Gets the newPageAfterFormula.
     *
     * @return the formula field mapped to the property isNewPageAfter, <code>null</code> for a normal property
     */
    public FormulaField getNewPageAfterFormula() {
        return newPageAfterFormula;
    }

    /**
     * Gets whether this area is printed at the bottom of the page or not.
     *
     * @return boolean whether this area is printed at the bottom of the page or not
     */
    public boolean isAtBottomOfPage() {
        return atBottomOfPage;
    }

    /**
     * Sets whether this area is printed at the bottom of the page or not.
     *
     * @param atBottomOfPage whether this area is printed at the bottom of the page or not
     */
    public void setAtBottomOfPage(boolean atBottomOfPage) {
        this.atBottomOfPage = atBottomOfPage;
    }

    /**
     * Sets the atBottomOfPageFormula.
     *
     * @param atBottomOfPageFormula formula mapped to the property isAtBottomOfPage,
     *            <code>null</code> for a normal property
     */
    public void setAtBottomOfPageFormula(FormulaField atBottomOfPageFormula) {
        FormulaField.clearFormula(this.atBottomOfPageFormula);
        this.atBottomOfPageFormula = attachFormula(atBottomOfPageFormula, 1091, "print at bottom of page");
    }

    /**
     * Gets the atBottomOfPageFormula.
     *
     * @return the formula field mapped to the property isAtBottomOfPage, <code>null</code> for a normal property
     */
    public FormulaField getAtBottomOfPageFormula() {
        return atBottomOfPageFormula;
    }

    /**
     * Gets whether the page number should be reset after this datafield is printed.
     *
     * @return boolean true if the page number should be reset after this datafield is printed.
     */
    public boolean isResetPageNumber() {
        return resetPageNumber;
    }

    /**
     * Sets whether the page number should be reset after this datafield is printed.
     *
     * @param resetPageNumber true if the page number should be reset after this datafield is printed.
     */
    public void setResetPageNumber(boolean resetPageNumber) {
        this.resetPageNumber = resetPageNumber;
    }

    /**
     * Sets a formula to decide whether the page number should be reset after this datafield is printed.
     *
     * @param resetPageNumberFormula formula field to retrieve the flag whether the page number should be reset after
     *            this datafield is printed.
     */
    public void setResetPageNumberFormula(FormulaField resetPageNumberFormula) {
        FormulaField.clearFormula(this.resetPageNumberFormula);
        this.resetPageNumberFormula = attachFormula(resetPageNumberFormula, 1090, "reset pagenumber after");
    }

    /**
     * Gets the resetPageNumberFormula.
     *
     * @return the formula field mapped to the property isResetPageNumber, <code>null</code> for a normal property
     */
    public FormulaField getResetPageNumberFormula() {
        return resetPageNumberFormula;
    }

    /**
     * Do not print this area when the report is drilled down.
     *
     * @param suppressOnDrillDown true the area is not printed when drill down
     * @see #setSuppressOnDrillDownFormula(FormulaField)
     */
    public void setSuppressOnDrillDown(boolean suppressOnDrillDown) {
        this.suppressOnDrillDown = suppressOnDrillDown;
    }

    /**
     * Whether the area is not printed while drill down.
     *
     * @return boolean true the area is not printed when drill down
     */
    public boolean isSuppressOnDrillDown() {
        return suppressOnDrillDown;
    }

    /**
     * Sets a formula for this area to compute the suppress state while drill down. If it evaluates to true, the area is
     * not printed.
     *
     * @param suppressOnDrillDownFormula the suppress formula or null for a normal property
     * @see #setSuppressOnDrillDown(boolean)
     * @see #setSuppressFormula(FormulaField)
     */
    public void setSuppressOnDrillDownFormula(FormulaField suppressOnDrillDownFormula) {
        FormulaField.clearFormula(this.suppressOnDrillDownFormula);
        this.suppressOnDrillDownFormula = attachFormula(suppressOnDrillDownFormula, 1092, "drill down");
    }

    /**
     * @see #setSuppressOnDrillDownFormula(FormulaField)
     * @return the suppress drill down formula or null for a normal property
     */
    public FormulaField getSuppressOnDrillDownFormula() {
        return suppressOnDrillDownFormula;
    }

    /**
     * Type of region. Identifies the region as one of the known region types or -1 for an unknown region
     * identifier.
     *
     * @return the region type
     */
    @Override
    public int getType() {
        // Maps the internal type code to the public constants, e.g. 34 gives DETAIL (2). Every
        // other code gives -1, including 23, which getTypeAsString names "Area".
        if (type == 25) {
            return PAGE_HEADER;
        } else if (type == 26) {
            return PAGE_FOOTER;
        } else if (type == 28) {
            return REPORT_HEADER;
        } else if (type == 29) {
            return REPORT_FOOTER;
        } else if (type == 34) {
            return DETAIL;
        } else if (type == 31) {
            return GROUP_HEADER;
        } else if (type == 32) {
            return GROUP_FOOTER;
        }
        return -1;
    }

    /**
     * writes all needed xml-properties of this area to the buffer.
     *
     * @param xmlProps StringBuffer used to save the information.
     * @param indentation the number of blanks to indent for codeview of generated rpl
     */
    void writeAttributes(StringBuffer xmlProps, int indentation) {
        // Each flag is written only when it differs from its default, so a region with all
        // defaults adds no value elements here.
        if (!defaultValues.matchesBoolean(1092, suppressOnDrillDown)) {
            XmlWriter.appendValueElement(xmlProps, indentation, Area.AreaAttribute.DrillDown.name(), XmlWriter.booleanToString(suppressOnDrillDown));
        }

        if (!defaultValues.matchesBoolean(1001, suppress)) {
            XmlWriter.appendValueElement(xmlProps, indentation, Area.AreaAttribute.Suppress.name(), XmlWriter.booleanToString(suppress));
        }
        if (!defaultValues.matchesBoolean(1091, atBottomOfPage)) {
            XmlWriter.appendValueElement(xmlProps, indentation, Area.AreaAttribute.PrintAtBottomOfPage.name(), XmlWriter.booleanToString(atBottomOfPage));
        }
        if (!defaultValues.matchesBoolean(1088, newPageBefore)) {
            XmlWriter.appendValueElement(xmlProps, indentation, Area.AreaAttribute.NewPageBefore.name(), XmlWriter.booleanToString(newPageBefore));
        }
        if (!defaultValues.matchesBoolean(1089, newPageAfter)) {
            XmlWriter.appendValueElement(xmlProps, indentation, Area.AreaAttribute.NewPageAfter.name(), XmlWriter.booleanToString(newPageAfter));
        }
        if (!defaultValues.matchesBoolean(1090, resetPageNumber)) {
            XmlWriter.appendValueElement(xmlProps, indentation, Area.AreaAttribute.ResetPageNumberAfter.name(), XmlWriter.booleanToString(resetPageNumber));
        }
        if (!defaultValues.matchesBoolean(1006, keepTogether)) {
            XmlWriter.appendValueElement(xmlProps, indentation, Area.AreaAttribute.KeepTogether.name(), XmlWriter.booleanToString(keepTogether));
        }
        if (!defaultValues.matchesInt(1073, getBackColor())) {
            XmlWriter.appendValueElement(xmlProps, indentation, Area.AreaAttribute.BackgroundColor.name(), XmlWriter.intToString(getBackColor()));
        }
        // Formulas
        if (newPageBeforeFormula != null) {
            newPageBeforeFormula.saveProperty(xmlProps, indentation, "new page before");
        }
        if (newPageAfterFormula != null) {
            newPageAfterFormula.saveProperty(xmlProps, indentation, "new page after");
        }
        if (resetPageNumberFormula != null) {
            resetPageNumberFormula.saveProperty(xmlProps, indentation, "reset pagenumber after");
        }
        if (atBottomOfPageFormula != null) {
            atBottomOfPageFormula.saveProperty(xmlProps, indentation, "print at bottom of page");
        }
        if (backColorFormula != null) {
            backColorFormula.saveProperty(xmlProps, indentation, "background color");
        }
        if (suppressOnDrillDownFormula != null) {
            suppressOnDrillDownFormula.saveProperty(xmlProps, indentation, "drill down");
        }
        if (suppressFormula != null) {
            suppressFormula.saveProperty(xmlProps, indentation, "suppress");
        }
        if (keepTogetherFormula != null) {
            keepTogetherFormula.saveProperty(xmlProps, indentation, "keep together");
        }
    }

    void setPropertyValue(int propToken, String propVal) {
        // Property tokens not listed here are ignored. Boolean.valueOf yields true only for "true"
        // in any letter case, so any other text sets the flag to false. A non-numeric background
        // color throws NumberFormatException.
        switch (propToken) {
            case 1006:
                this.keepTogether = Boolean.valueOf(propVal);
                break;
            case 1001:
                this.suppress = Boolean.valueOf(propVal);
                break;
            case 1073:
                this.setBackColor(Integer.parseInt(propVal));
                break;
            case 1088:
                this.newPageBefore = Boolean.valueOf(propVal);
                break;
            case 1089:
                this.newPageAfter = Boolean.valueOf(propVal);
                break;
            case 1090:
                this.resetPageNumber = Boolean.valueOf(propVal);
                break;
            case 1091:
                this.atBottomOfPage = Boolean.valueOf(propVal);
                break;
            case 1092:
                this.suppressOnDrillDown = Boolean.valueOf(propVal);
                break;
            default:
                break;
        }
    }

    void setPropertyFormula(int propToken, FormulaField formula) {
        // Going through the setters validates the formula, binds it to the token and clears the
        // previous one. Formulas for unknown tokens are dropped.
        switch (propToken) {
            case 1006:
                this.setKeepTogetherFormula(formula);
                break;
            case 1001:
                this.setSuppressFormula(formula);
                break;
            case 1073:
                this.setBackColorFormula(formula);
                break;
            case 1088:
                this.setNewPageBeforeFormula(formula);
                break;
            case 1089:
                this.setNewPageAfterFormula(formula);
                break;
            case 1090:
                this.setResetPageNumberFormula(formula);
                break;
            case 1091:
                this.setAtBottomOfPageFormula(formula);
                break;
            case 1092:
                this.setSuppressOnDrillDownFormula(formula);
                break;
            default:
                break;
        }
    }

    void readAttribute(Area.AreaAttribute type, Attributes attr) {
        // An element without a value attribute leaves the property unchanged.
        String value = attr.getValue("value");
        if (value == null) {
            return;
        }
        switch (type) {
            case DrillDown:
                suppressOnDrillDown = Boolean.parseBoolean(value);
                break;
            case Suppress:
                suppress = Boolean.valueOf(value);
                break;
            case PrintAtBottomOfPage:
                atBottomOfPage = Boolean.valueOf(value);
                break;
            case NewPageBefore:
                newPageBefore = Boolean.valueOf(value);
                break;
            case NewPageAfter:
                newPageAfter = Boolean.valueOf(value);
                break;
            case ResetPageNumberAfter:
                resetPageNumber = Boolean.valueOf(value);
                break;
            case KeepTogether:
                keepTogether = Boolean.valueOf(value);
                break;
            case BackgroundColor:
                this.setBackColor(Integer.parseInt(value));
                break;
            default:
                break;
        }
    }

    /**
     * get a list of all formulas witch are active for properties or the same as suppress
     *
     * @return a non null list list
     */
    @Override
    public List getPropertyFormulas() {
        // Extends the base list (suppress, keep together, background color) with the region's own
        // formulas. setReferencesFromFormulas and resetReferencesFromFormulas walk this list, so a
        // new formula property has to be added here as well.
        List formulas = super.getPropertyFormulas();
        if (atBottomOfPageFormula != null) {
            formulas.add(atBottomOfPageFormula);
        }
        if (newPageAfterFormula != null) {
            formulas.add(newPageAfterFormula);
        }
        if (newPageBeforeFormula != null) {
            formulas.add(newPageBeforeFormula);
        }
        if (suppressOnDrillDownFormula != null) {
            formulas.add(suppressOnDrillDownFormula);
        }
        if (resetPageNumberFormula != null) {
            formulas.add(resetPageNumberFormula);
        }
        return formulas;
    }

    /**
     * Provides a string representation of this region
     *
     * @return the object's ID.
     */
    public String getTypeAsString() {
        switch (type) {
            case 25:
                return "PageHeader";
            case 26:
                return "PageFooter";
            case 28:
                return "ReportHeader";
            case 29:
                return "ReportFooter";
            case 34:
                return "Detail";
            case 31:
                return "GroupHeader";
            case 32:
                return "GroupFooter";
            case 23:
                return "Area";
        }
        return "unknown";
    }

    /**
     * Gets whether this region is a header region.
     *
     * @return boolean true if it is a header
     */
    public boolean isHeader() {
        // Every type except the footer codes 26, 29 and 32 counts as a header, including detail
        // (34).
        switch (type) {
            case 25:
                return true;
            case 26:
                return false;
            case 28:
                return true;
            case 29:
                return false;
            case 31:
                return true;
            case 32:
                return false;
            default:
                return true;
        }
    }

    /**
     * reset the caches
     */
    void resetFlags() {
        // Without this call, both evaluate methods keep returning their first result even after
        // the flags or formulas change.
        suppressCached = false;
        drillDownCached = false;
    }

    /**
     * add a formula to this collection
     *
     * @param formula return value
     */
    @Override
    void addFormula(FormulaField formula) {
        // Unlike the base version, which only stores the formula in a field, this goes through the
        // setters, so the formula is bound to its propertyToken and any previous formula is
        // cleared.
        setPropertyFormula(formula.propertyToken, formula);
    }

    /**
     * evaluates this area to suppressed or not.
     *
     * @param reportSource reportSource to get group informations
     * @return boolean true if it is suppressed.
     */
    @Override
    boolean evaluateSuppress(ReportRenderer reportSource) {
        // Evaluated only once per reset. Later calls return the cached value even if the suppress
        // flag or formula has changed in the meantime.
        if (!suppressCached) {
            suppressCached = true;
            suppressCachedValue = super.evaluateSuppress(reportSource);
        }
        return suppressCachedValue;
    }

    /**
     * evaluates whether this area is suppressed on drill down.
     *
     * @param reportSource reportSource to get group informations
     * @return boolean true if it is suppressed on drill down.
     */
    boolean evaluateDrillDown(ReportRenderer reportSource) {
        if (!drillDownCached) {
            drillDownCached = true;
            // reportSource plays no part in this evaluation.
            drillDownCachedValue = FormulaEvaluator.evaluateBoolean(suppressOnDrillDownFormula, suppressOnDrillDown, null);
        }
        return drillDownCachedValue;
    }

    /**
     * initialize the suppress on drill down properties with default values
     *
     * @param isGroup1 true to suppress this area on drill down regardless of its type
     * @param isFirst not used
     */
    void setDrillDownDefaults(boolean isGroup1, boolean isFirst) {
        // Page header (25), page footer (26), report footer (29) and report header (28) are always
        // suppressed on drill down; other regions are suppressed only when isGroup1 is true. Any
        // earlier value is overwritten.
        this.suppressOnDrillDown = isGroup1 || type == 25 || type == 26 || type == 29
            || type == 28;
    }

    void setSuppressFlags(boolean summaryExists, boolean subGroupExists) {
        // The non-short-circuit | on booleans gives the same result as ||: the region is
        // suppressed if a summary or a sub group exists. Any earlier suppress value is
        // overwritten.
        suppress = summaryExists | subGroupExists;
    }

    @Override
    public NodeParser parseElement(
            ReportElementType type,
            String tagName,
            Attributes atts,
            Map<String, Object> parameters) throws FatalParserException {
        // Tag names that are not AreaAttribute names fall back to DefaultAttribute and are passed
        // on to the base parser.
        Area.AreaAttribute attType;
        try {
            attType = Area.AreaAttribute.fromName(tagName);
        } catch (IllegalArgumentException e) {
            attType = Area.AreaAttribute.DefaultAttribute;
        }
        switch (attType) {
            case PropertyFormula:
                // A failure while creating the property formula returns null instead of
                // propagating the exception.
                try {
                    return createPropertyFormula(atts);
                } catch (Exception e) {
                    // failed to create PropertyFormula
                    return null;
                }
            default:
                break;
        }
        return super.parseElement(type, tagName, atts, parameters);
    }

    /**
     * create a PropertyFormula for the property
     *
     * @param atts the attributes of the element, may contain the property type
     * @return the saved <code>FormulaField</code>
     * @throws ReportException if the formula can not be created
     */
    private FormulaField createPropertyFormula(Attributes atts) throws ReportException {
        // attachFormula rejects formulas whose type is not 3 and returns null for blank text. So
        // the type is set to 3 and the text to "0" before attaching, and the text is emptied again
        // afterwards. The empty but non-null name passes the name check in bindFormula.
        FormulaField field = new FormulaField(context);
        field.setFormulaType(3);
        field.setFormulaText("0");
        attachFormula(field, 3, "");
        field.setFormulaText("");

        String propertyType = atts.getValue("propertyType");
        // Without a propertyType attribute the field keeps token 3, which bindFormula assigned
        // during the attach above.
        if (propertyType != null) {
            field.propertyToken = PropertyConstants.toToken(propertyType);
        }
        return field;
    }
}
