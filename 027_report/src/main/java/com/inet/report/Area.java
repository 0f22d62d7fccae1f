package com.inet.report;

import com.inet.report.list.AttributeList;
import com.inet.report.list.SectionList;

import java.io.PrintWriter;
import java.util.List;

public class Area extends ReportComponent {

    /**
     * Page should have a New page before.
     */
    boolean newPageBefore;

    /**
     * Page should have a New page before.
     */
    FormulaField newPageBeforeFormula;

    /**
     * Page should have a New page after.
     */
    boolean newPageAfter;

    /**
     * Page should have a New page after.
     */
    FormulaField newPageAfterFormula;

    /**
     * Page should have a Reset page Number after.
     */
    boolean resetPageNumber;

    /**
     * Page should have a Reset page Number after.
     */
    FormulaField resetPageNumberFormula;

    /**
     * Page should be viewed at bottom of page.
     */
    boolean atBottomOfPage;

    /**
     * Page should be viewed at bottom of page.
     */
    FormulaField atBottomOfPageFormula;

    /**
     * Page should suppress an empty section.
     */
    boolean suppressEmptySection;

    /**
     * Page should suppress an empty section.
     */
    FormulaField suppressEmptySectionFormula;

    /**
     * Page should be underlay the following section.
     */
    boolean underlayFollowingSection;

    /**
     * Page should be underlay the following section.
     */
    FormulaField underlayFollowingSectionFormula;

    /**
     * Hold minimal page footer free.
     */
    int holdMinimalPageFooterFree;

    /**
     * This specifies whether a report section is visible when a report-viewer can show Drill-Down details.
     * <p>
     * This value is only significant when the section is not suppressed.
     * <p>
     * Remark: This value is only exported if it is different with the default value.
     */
    boolean suppressOnDrillDown;

    /**
     * This specifies whether a report section is visible when a report-viewer can show Drill-Down details.
     */
    FormulaField suppressOnDrillDownFormula;

    /** section of this area */
    Section[] sections;

    /**
     * List of default area properties. Only values that differ from these defaults are exported.
     */
    static final AttributeList propertyDefaults;

    static {
        propertyDefaults = new AttributeList();
        propertyDefaults.put(1073, new Integer(-1)); // background color
        propertyDefaults.put(1092, Boolean.FALSE); // drill down
    }

    /**
     * Area type of the page header.
     */
    public static final int PAGE_HEADER = 1;

    /**
     * Area type of the page footer.
     */
    public static final int PAGE_FOOTER = 4;

    /**
     * Area type of the report header.
     */
    public static final int REPORT_HEADER = 0;

    /**
     * Area type of the report footer.
     */
    public static final int REPORT_FOOTER = 3;

    /**
     * Area type of a group header.
     */
    public static final int GROUP_HEADER = 5;

    /**
     * Area type of a group footer.
     */
    public static final int GROUP_FOOTER = 6;

    /**
     * Area type of the detail area.
     */
    public static final int DETAIL = 2;

    /**
     * This specifies a group based on a daily condition.
     */
    public static final int DAILY = 0;

    /**
     * This specifies a group based on a weekly condition.
     */
    public static final int WEEKLY = 1;

    /**
     * This specifies a group based on a two week condition.
     */
    public static final int BI_WEEKLY = 2;

    /**
     * This specifies a group based on a semi monthly condition.
     */
    public static final int SEMI_MONTHLY = 3;

    /**
     * This specifies a group based on a monthly condition.
     */
    public static final int MONTHLY = 4;

    /**
     * This specifies a group based on a quarterly condition.
     */
    public static final int QUARTERLY = 5;

    /**
     * This specifies a group based on a semi annual condition.
     */
    public static final int SEMI_ANNUALLY = 6;

    /**
     * This specifies a group based on a anually condition.
     */
    public static final int ANNUALLY = 7;

    public static final int TO_NO = 8;

    public static final int EVERY_YES = 10;

    public static final int EVERY_NO = 11;

    public static final int NEXT_IS_YES = 12;

    public static final int NEXT_IS_NO = 13;

    public static final int ANY_VALUE = 14;

    /**
     * This specifies a group based on seconds.
     */
    public static final int BY_SECOND = 15;

    /**
     * This specifies a group based on minutes.
     */
    public static final int BY_MINUTE = 16;

    /**
     * This specifies a group based on hours.
     */
    public static final int BY_HOUR = 17;

    /**
     * This specifies a group based on am/pm.
     */
    public static final int BY_AM_PM = 18;

    /**
     * Creates a new <code>Area</code> instance.
     * 
     * @param type the constant of section type.
     * @param report going to maintain that <code>Area</code>.
     */
    Area( int type, ReportContext report ) {
        super( type, report );
        // A detail area, code 34 as in getTypeAsString, starts with drill-down suppression off.
        if( type == 34 ) { // detail
            suppressOnDrillDown = false;
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @return the group of this area or null
     */
    public Object getParent() {
        return findGroup();
    }

    /**
     * Returns the position of this area from ordered area list. If the area contained headers (like PAGE_HEADER, GROUP
     * HEADER 1, ...) then the value represent the position in that order.
     * 
     * @return the index
     * @throws ReportException the exception
     */
    public int indexOf() throws ReportException {
        // Headers, footers and detail below GROUP_HEADER return their own type. Group areas are
        // counted from GROUP_HEADER upward, with two slots per group: header, then footer. For
        // example, if the first group is not skipped, group 1 header gives 5, its footer 6, and
        // group 2 header gives 7.
        if( report != null ) {
            int tp;
            if( ( tp = getType() ) < GROUP_HEADER ) {
                return tp;
            }
            int out = GROUP_HEADER;
            int f;
            // The scan starts at group index 2 when the report skips its first group, otherwise at
            // index 1. The counter still starts at GROUP_HEADER, so the first scanned group always
            // gets 5 and 6.
            for( f = report.skipsFirstGroup() ? DETAIL : PAGE_HEADER; f < report.groups.length; f++ ) {
                if( report.groups[f].header == this ) {
                    return out;
                }
                out++;

                if( report.groups[f].footer == this ) {
                    return out;
                }
                out++;
            }
        } else {
            throw ReportExceptionFactory.createReportException( report.getErrorContext(), "parent engine of area not found" );
        }
        // This is reached when the area is a group header or footer type but no scanned group
        // holds it.
        throw ReportExceptionFactory.createReportException( report.getErrorContext(), "area not found in parent engine" );
    }

    /**
     * Returns the background color, evaluated with its formula for the given report context.
     * 
     * @param report the report context or null
     * @return the background color
     */
    final int resolveBackColor( ReportContext report ) {
        // The formula, if set, decides the color. Otherwise the plain value is used, which for an
        // area is always -1.
        return Element.evaluateInt( report, backColorFormula, getBackColor(), null );
    }

    /**
     * Returns the background color. An area has none.
     * 
     * @return always -1
     */
    public int getBackColor() {
        return -1;
    }

    /**
     * Returns the background color formula. An area has none.
     * 
     * @return always null
     */
    public FormulaField getBackColorFormula() {
        return null;
    }

    public void setBackColor( int c ) {
        // do nothing
    }

    public void setBackColorFormula( FormulaField ff ) {
        // do nothing
    }

    /**
     * Returns, whether an empty section is suppressed, evaluated with its formula for the given report context.
     * 
     * @return true, if suppress
     */
    final boolean isSuppressEmptySectionSet( ReportContext report ) {
        // Like the other resolve methods, a set formula takes precedence over the stored boolean
        // for the given context.
        return Element.evaluateBoolean( report, suppressEmptySectionFormula, suppressEmptySection, null );
    }

    /**
     * Returns, whether the AtBottomOfPage is active.
     * 
     * @return true, if active
     */
    final boolean isAtBottomOfPageSet( ReportContext report ) {
        return Element.evaluateBoolean( report, atBottomOfPageFormula, atBottomOfPage, null );
    }

    /**
     * Returns, whether the {@link #resetPageNumber} is active.
     * 
     * @return true, if active
     */
    final boolean isResetPageNumberSet( ReportContext report ) {
        return Element.evaluateBoolean( report, resetPageNumberFormula, resetPageNumber, null );
    }

    /**
     * Returns, whether the {@link #newPageAfter} is active.
     * 
     * @return true, if active
     */
    final boolean isNewPageAfterSet( ReportContext report ) {
        return Element.evaluateBoolean( report, newPageAfterFormula, newPageAfter, null );
    }

    /**
     * Returns, whether the {@link #newPageBefore} is active.
     * 
     * @return true, if active
     */
    final boolean isNewPageBeforeSet( ReportContext report ) {
        return Element.evaluateBoolean( report, newPageBeforeFormula, newPageBefore, null );
    }

    /**
     * <code>paramString</code> returns a string that is used for toString() method.
     * 
     * @return the <code>String</code> that is related to this area
     */
    public String paramString() {
        StringBuffer buf = new StringBuffer();
        buf.append( "Area type:" ).append( getTypeAsString() ).append( '(' ).append( type ).append( ") sections=(" );
        boolean first = true;
        for( int i = 0; i < sections.length; i++ ) {
            if( first ) {
                first = false;
            } else {
                buf.append( ", " );
            }
            buf.append( sections[i] );
        }
        buf.append( ")" );
        // If the area cannot be located in the report, the text is built without its index rather
        // than failing.
        try {
            buf.append( "[index=" ).append( indexOf() ).append( "]" );
        } catch( ReportException e ) {
            // output without index
        }
        return buf.toString();
    }

    /**
     * Instructs the Engine give the section a New Page before the section is printed.
     * 
     * @param newPageBefore Should have a New page before.
     */
    public void setNewPageBefore( boolean newPageBefore ) {
        this.newPageBefore = newPageBefore;
    }

    /**
     * Returns, whether the {@link #newPageBefore} is active.
     * 
     * @return true, if a new page is started before this area
     */
    public boolean getNewPageBefore() {
        return isNewPageBefore();
    }

    /**
     * Returns, whether the {@link #newPageBefore} is active.
     * 
     * @return true, if a new page is started before this area
     */
    public boolean isNewPageBefore() {
        return newPageBefore;
    }

    /**
     * Sets the formula that decides whether a new page is started before this area.
     * 
     * @param ff the formula or null
     * @see Area#setNewPageBefore(boolean)
     */
    public void setNewPageBeforeFormula( FormulaField ff ) {
        // The old formula's references are released before the new formula is attached, so the
        // replaced formula no longer holds references.
        FormulaField.clearReferences( newPageBeforeFormula );
        newPageBeforeFormula = attachFormula( ff, 1088, "new page before" );
    }

    /**
     * @return the formulafield that evaluates whether a new page is started before this Area. Returns null if there is
     *         no such formula.
     * @see #setNewPageBeforeFormula(FormulaField)
     */
    public FormulaField getNewPageBeforeFormula() {
        return newPageBeforeFormula;
    }

    /**
     * Gives instructions to the engine to start a new page after the section is printed.
     * 
     * @param newPageAfter Should have a New page after.
     */
    public void setNewPageAfter( boolean newPageAfter ) {
        this.newPageAfter = newPageAfter;
    }

    /**
     * Returns, whether the {@link #newPageAfter} is active.
     * 
     * @return true, if a new page is started after this area
     */
    public boolean getNewPageAfter() {
        return isNewPageAfter();
    }

    /**
     * Returns, whether the {@link #newPageAfter} is active.
     * 
     * @return true, if a new page is started after this area
     */
    public boolean isNewPageAfter() {
        return newPageAfter;
    }

    /**
     * Sets the formula that decides whether a new page is started after this area.
     * 
     * @param ff the formula or null
     * @see Area#setNewPageAfter(boolean)
     */
    public void setNewPageAfterFormula( FormulaField ff ) {
        FormulaField.clearReferences( newPageAfterFormula );
        newPageAfterFormula = attachFormula( ff, 1089, "new page after" );
    }

    /**
     * @return the formulafield that evaluates whether a new page is started after this Area. Returns null if there is
     *         no such formula.
     * @see #setNewPageAfterFormula(FormulaField)
     */
    public FormulaField getNewPageAfterFormula() {
        return newPageAfterFormula;
    }

    /**
     * This specifies whether a section is visible when a report-viewer can show Drill-Down details.
     * <p>
     * This value is only significant when the section is not suppressed.
     * 
     * @param value true or false
     */
    public void setSuppressOnDrillDown( boolean value ) {
        suppressOnDrillDown = value;
    }

    /**
     * This specifies whether a section is visible when a report-viewer can show Drill-Down details.
     * <p>
     * This value is only significant when the section is not suppressed.
     * 
     * @return true if this section should not show details in drill down mode
     */
    public boolean getSuppressOnDrillDown() {
        return isSuppressOnDrillDown();
    }

    /**
     * This specifies whether a section is visible when a report-viewer can show Drill-Down details.
     * <p>
     * This value is only significant when the section is not suppressed.
     * 
     * @return true if this section should not show details in drill down mode
     */
    public boolean isSuppressOnDrillDown() {
        return suppressOnDrillDown;
    }

    /**
     * Sets the formula that decides whether this area is suppressed in drill down mode.
     * 
     * @param ff the {@link FormulaField} or null
     * @see #setSuppressOnDrillDown(boolean)
     */
    public void setSuppressOnDrillDownFormula( FormulaField ff ) {
        FormulaField.clearReferences( suppressOnDrillDownFormula );
        suppressOnDrillDownFormula = attachFormula( ff, 1092, "drill down" );
    }

    /**
     * <p>
     * Returns the actual {@link FormulaField} or null.</p>
     * 
     * @return the formula
     * @see #setSuppressOnDrillDownFormula(FormulaField)
     */
    public FormulaField getSuppressOnDrillDownFormula() {
        return suppressOnDrillDownFormula;
    }

    /**
     * Instructs the engine to keep groups together.
     * 
     * @param keepTogether Keep the group together.
     */
    public void setKeepGroupTogether( boolean keepTogether ) {
        Group group = findGroup();
        // Keep-together is passed to the group as an int: -1 for true and 0 for false. An area
        // that is not the header or footer of any group ignores the call.
        int value = keepTogether ? -1 : 0;
        if( group != null ) {
            group.setKeepTogether( value );
        }
    }

    /**
     * Returns the group, to which <code>this</code> <code>Area</code> belongs.
     * 
     * @return the group, to which <code>this</code> <code>Area</code> belongs. <code>null</code> if there's no such
     *         group.
     */
    final Group findGroup() {
        Group group;
        // This finds the group whose header or footer is this area. It returns null for page,
        // report and detail areas.
        for( int f = 0; f < report.groups.length; f++ ) {
            group = report.groups[f];
            if( group.header == this || group.footer == this ) {
                return group;
            }
        }
        return null;
    }

    /**
     * Returns the type of this area, for example, header, detail or footer
     * 
     * @return The different types are: REPORT_HEADER, PAGE_HEADER, DETAIL, PAGE_FOOTER AND REPORT_FOOTER.
     */
    public int getType() {
        // This maps the internal type codes to the public area constants, as named in
        // getTypeAsString. Any other code gives -1.
        return ( this.type == 25 ? PAGE_HEADER
                : this.type == 26 ? PAGE_FOOTER
                : this.type == 28 ? REPORT_HEADER
                : this.type == 29 ? REPORT_FOOTER
                : this.type == 34 ? DETAIL
                : this.type == 31 ? GROUP_HEADER
                : this.type == 32 ? GROUP_FOOTER
                : -1 );
    }

    /**
     * Returns, whether the {@link #atBottomOfPage} is active.
     * 
     * @return true, if this area is printed at the bottom of the page
     */
    public boolean getAtBottomOfPage() {
        return isAtBottomOfPage();
    }

    /**
     * Returns, whether the AtBottomOfPage is active.
     * 
     * @return true, if this area is printed at the bottom of the page
     */
    public boolean isAtBottomOfPage() {
        return atBottomOfPage;
    }

    /**
     * Instructs the Engine to print this section at the bottom of the page.
     * 
     * @param v whether to print at the bottom of the page.
     */
    public void setAtBottomOfPage( boolean v ) {
        atBottomOfPage = v;
    }

    /**
     * Sets the formula that decides whether this area is printed at the bottom of the page.
     * 
     * @param ff the formula or null
     * @see Area#setAtBottomOfPage(boolean)
     */
    public void setAtBottomOfPageFormula( FormulaField ff ) {
        FormulaField.clearReferences( atBottomOfPageFormula );
        atBottomOfPageFormula = attachFormula( ff, 1091, "print at bottom of page" );
    }

    /**
     * @return the formulafield that evaluates whether this Area is printed at the bottom of the page. Returns null if
     *         there is no such formula.
     * @see #setAtBottomOfPageFormula(FormulaField)
     */
    public FormulaField getAtBottomOfPageFormula() {
        return atBottomOfPageFormula;
    }

    /**
     * Returns, whether the {@link #resetPageNumber} is active.
     * 
     * @return true, if the page number is reset after this area
     */
    public boolean getResetPageNumber() {
        return isResetPageNumber();
    }

    /**
     * Returns, whether the {@link #resetPageNumber} is active.
     * 
     * @return true, if the page number is reset after this area
     */
    public boolean isResetPageNumber() {
        return resetPageNumber;
    }

    /**
     * Instructs the engine to reset the page number after this section.
     * 
     * @param reset Whether to reset the page number after printing the section.
     */
    public void setResetPageNumber( boolean reset ) {
        resetPageNumber = reset;
    }

    /**
     * Sets the formula that decides whether the page number is reset after this area.
     * 
     * @param ff the formula or null
     * @see Area#setResetPageNumber(boolean)
     */
    public void setResetPageNumberFormula( FormulaField ff ) {
        FormulaField.clearReferences( resetPageNumberFormula );
        resetPageNumberFormula = attachFormula( ff, 1090, "reset pagenumber after" );
    }

    /**
     * @return the formulafield that evaluates whether this Area resets the pagenumber after. Returns null if there is no
     *         such formula.
     * @see #setResetPageNumberFormula(FormulaField)
     */
    public FormulaField getResetPageNumberFormula() {
        return resetPageNumberFormula;
    }

    /**
     * Not available for areas.
     * 
     * @param sectionWillbePrinted ignored
     * @throws ReportException always
     */
    public void setSectionWillbePrinted( int sectionWillbePrinted ) throws ReportException {
        throw ReportExceptionFactory.createReportException( report.getErrorContext(), "propNoAvailable" );
    }

    /**
     * Not available for areas.
     * 
     * @return never returns
     * @throws ReportException always
     */
    public int getSectionWillBePrinted() throws ReportException {
        throw ReportExceptionFactory.createReportException( report.getErrorContext(), "propNoAvailable" );
    }

    //
    // Sections
    //

    /**
     * Returns the index of the specified section.
     * 
     * @param section The Section for witch the index is requested.
     * @return The index of the section.
     * @throws ReportException The exception.
     */
    final int indexOfSection( Section section ) throws ReportException {
        for( int f = 0; f < sections.length; f++ ) {
            if( sections[f] == section ) {
                return f;
            }
        }
        // Sections are compared by identity, not by equality.
        throw ReportExceptionFactory.createReportException( report.getErrorContext(), "sectionNotFound" );
    }

    /**
     * <code>getSection</code> returns a section that is indicated with index.
     * 
     * @param index the position of required section
     * @return a section that is indicated with index
     */
    public Section getSection( int index ) {
        // Only indices from 0 to count minus 1 are valid.
        if( index < 0 || index >= sections.length ) {
            throw new IndexOutOfBoundsException();
        }
        return sections[index];
    }

    /**
     * <code>getSectionCount</code> returns a sections count.
     * 
     * @return the count of sections
     */
    public int getSectionCount() {
        // A null section array counts as no sections.
        return ( sections != null ) ? sections.length : 0;
    }

    /**
     * <code>addSection</code> adds a new Section to this area.
     * <p>
     * The section is also inserted into the section list of the report.
     * 
     * @return the new added Section
     * @throws ReportException If problem occurs when adding a section
     */
    public Section addSection() throws ReportException {
        // Sections share this class hierarchy, but only real areas may own sections.
        if( this instanceof Section ) {
            throw ReportExceptionFactory.createReportException( report.getErrorContext(), "this is an instance of a Section, addSection() is only allowed on Areas" );
        }
        Section sc = new Section( type, report );
        // A new section spans the printable page width, which is the page width minus both
        // margins. For example, 12000 minus 720 minus 720 gives 10560. It starts with a height of
        // 375.
        sc.width = report.pageWidth - report.rightMargin - report.leftMargin;
        sc.height = 375;
        // The first section of an area has no neighbour to follow in the report's section list.
        // Instead it is placed before the first section of any type that comes later in the fixed
        // order: page header, page footer, report header, report footer, group header, group
        // footer, detail.
        if( sections == null || sections.length == 0 ) {
            sections = new Section[1];
            sections[0] = sc;

            if( report.sectionList == null ) {
                report.sectionList = new SectionList();
                report.sectionList.add( sc );
            } else {
                for( int f = 0; f < report.sectionList.size(); f++ ) {
                    // first position of each section type in the report's section list
                    int pageFoot, reportHead, reportFoot, groupHead, groupFoot, sec;
                    pageFoot = reportHead = reportFoot = groupHead = groupFoot = sec = -1;
                    // This records only the first position of each type in the report list,
                    // because the new section is inserted directly before the first section of a
                    // later type.
                    for( f = 0; f < report.sectionList.size(); f++ ) {
                        if( pageFoot == -1 && report.sectionList.get( f ).type == 26 ) {
                            pageFoot = f;
                        }
                        if( reportHead == -1 && report.sectionList.get( f ).type == 28 ) {
                            reportHead = f;
                        }
                        if( reportFoot == -1 && report.sectionList.get( f ).type == 29 ) {
                            reportFoot = f;
                        }
                        if( groupHead == -1 && report.sectionList.get( f ).type == 31 ) {
                            groupHead = f;
                        }
                        if( groupFoot == -1 && report.sectionList.get( f ).type == 32 ) {
                            groupFoot = f;
                        }
                        if( sec == -1 && report.sectionList.get( f ).type == 34 ) {
                            sec = f;
                        }
                    }
                    // A page header goes before any page footer, report header, report footer,
                    // group, or detail section. If none of these exist, it is appended at the end.
                    if( sc.type == 25 ) {
                        if( pageFoot != -1 ) {
                            report.sectionList.insert( sc, pageFoot );
                        } else if( reportHead != -1 ) {
                            report.sectionList.insert( sc, reportHead );
                        } else if( reportFoot != -1 ) {
                            report.sectionList.insert( sc, reportFoot );
                        } else if( groupHead != -1 ) {
                            report.sectionList.insert( sc, groupHead );
                        } else if( groupFoot != -1 ) {
                            report.sectionList.insert( sc, groupFoot );
                        } else if( sec != -1 ) {
                            report.sectionList.insert( sc, sec );
                        } else {
                            report.sectionList.add( sc );
                        }
                    } else if( sc.type == 26 ) {
                        if( reportHead != -1 ) {
                            report.sectionList.insert( sc, reportHead );
                        } else if( reportFoot != -1 ) {
                            report.sectionList.insert( sc, reportFoot );
                        } else if( groupHead != -1 ) {
                            report.sectionList.insert( sc, groupHead );
                        } else if( groupFoot != -1 ) {
                            report.sectionList.insert( sc, groupFoot );
                        } else if( sec != -1 ) {
                            report.sectionList.insert( sc, sec );
                        } else {
                            report.sectionList.add( sc );
                        }
                    } else if( sc.type == 28 ) {
                        if( reportFoot != -1 ) {
                            report.sectionList.insert( sc, reportFoot );
                        } else if( groupHead != -1 ) {
                            report.sectionList.insert( sc, groupHead );
                        } else if( groupFoot != -1 ) {
                            report.sectionList.insert( sc, groupFoot );
                        } else if( sec != -1 ) {
                            report.sectionList.insert( sc, sec );
                        } else {
                            report.sectionList.add( sc );
                        }
                    } else if( sc.type == 29 ) {
                        if( groupHead != -1 ) {
                            report.sectionList.insert( sc, groupHead );
                        } else if( groupFoot != -1 ) {
                            report.sectionList.insert( sc, groupFoot );
                        } else if( sec != -1 ) {
                            report.sectionList.insert( sc, sec );
                        } else {
                            report.sectionList.add( sc );
                        }
                    } else if( sc.type == 31 ) {
                        if( groupFoot != -1 ) {
                            report.sectionList.insert( sc, groupFoot );
                        } else if( sec != -1 ) {
                            report.sectionList.insert( sc, sec );
                        } else {
                            report.sectionList.add( sc );
                        }
                    } else if( sc.type == 32 ) {
                        if( sec != -1 ) {
                            report.sectionList.insert( sc, sec );
                        } else {
                            report.sectionList.add( sc );
                        }
                    } else if( sc.type == 34 ) {
                        report.sectionList.add( sc );
                    } else {
                        // Types outside the seven area kinds cannot be placed in the report list.
                        throw ReportExceptionFactory.createReportException( report.getErrorContext(), "unknownSectionType" );
                    }
                }
            }

        } else {
            // When the area already has sections, the new one is appended to the array. In the
            // report list it is inserted right after the area's previous last section, so the
            // area's sections stay contiguous there.
            int len = sections.length;
            Section[] secs = new Section[len + 1];
            int i;
            for( i = 0; i < len; i++ ) {
                secs[i] = sections[i];
            }
            secs[i] = sc;
            sections = secs;
            Section last = sections[i - 1];

            for( int f = 0; f < report.sectionList.size(); f++ ) {
                if( report.sectionList.get( f ) == last ) {
                    report.sectionList.insert( sc, f + 1 );
                    break;
                }
            }

        }
        return sc;
    }

    /**
     * <p>
     * Remove the section from the list. Line elements of the group areas which end in the removed section are removed
     * as well.
     * <p>
     * Please take in account <i>this</i> method do not change any position or size of any element.
     * 
     * @param index section index
     * @return the removed section.
     * @throws ReportException If problem occurs when removing the section
     */
    public Section removeSection( int index ) throws ReportException {
        Section section = null;
        if( sections != null && report.sectionList != null ) {
            // An area always keeps at least one section, so removing the only remaining one fails.
            if( sections.length == 1 ) {
                throw ReportExceptionFactory.createReportException( report.getErrorContext(), "lastSectionNotRamoveable" );
            }
            if( sections.length > index ) {
                section = getSection( index );
                Section[] secs = new Section[sections.length - 1];
                for( int i = 0; i < index; i++ ) {
                    secs[i] = sections[i];
                }
                for( int i = index; i < secs.length; i++ ) {
                    secs[i] = sections[i + 1];
                }
                sections = secs;
                // The section leaves both this area's array and the report-wide section list, and
                // is then finished.
                report.sectionList.remove( section );
                section.finishSections();
            }

            // Every group header and footer drops the line elements whose end section was the
            // removed one, so no line points at a section that no longer exists.
            Area head;
            Area foot;
            for( int f = 0; f < report.groups.length; f++ ) {
                if( ( head = report.groups[f].header ) != null ) {
                    head.removeLineElements( section );
                }
                if( ( foot = report.groups[f].footer ) != null ) {
                    foot.removeLineElements( section );
                }
            }
            // The formula references of the removed section are released after it has been
            // detached from everything.
            section.resetReferences();
        } else {
            throw ReportExceptionFactory.createReportException( report.getErrorContext(), "emptySectionSet" );
        }
        return section;
    }

    /**
     * <p>
     * Remove all line elements which has a given section as its end section. It's called if a section was removed, to
     * fix all line end points.
     * 
     * @param section section
     * @throws ReportException if parsing,... of formulas failse.
     */
    private void removeLineElements( Section section ) throws ReportException {
        Section sec;
        for( int f = 0; f < sections.length; f++ ) {
            sec = sections[f];
            if( sec.elementList != null ) {
                for( int i = 0; i < sec.elementList.size(); i++ ) {
                    Element el = sec.elementList.get( i );
                    if( el instanceof AbstractLineElement ) {
                        AbstractLineElement line = (AbstractLineElement)el;
                        if( section == line.endSection ) {
                            sec.remove( line );
                            // The removal shifts later elements down by one, so the index is
                            // stepped back so the next element is not skipped.
                            i--;
                        }
                    }
                }
            }
        }
    }

    /**
     * <p>
     * Retarget all line elements which have an given old target section to the new given section. It's called if a
     * section was merged with an other section.
     * 
     * @param newTarget new target section
     * @param oldTarget old target section
     * @throws ReportException if parsing,... of formulas failse.
     */
    private void retargetLineElements( Section newTarget, Section oldTarget ) throws ReportException {
        Section sec;
        for( int f = 0; f < sections.length; f++ ) {
            sec = sections[f];
            if( sec.elementList != null ) {
                for( int i = 0; i < sec.elementList.size(); i++ ) {
                    Element el = sec.elementList.get( i );
                    if( el instanceof AbstractLineElement ) {
                        AbstractLineElement line = (AbstractLineElement)el;
                        if( oldTarget == line.endSection ) {
                            line.setEndSection( null );
                            // The end section is cleared before y2 is changed and set again
                            // afterwards. This way the new y2, shifted by the new target's height,
                            // is interpreted against the merged section.
                            line.setY2( line.y2 + newTarget.height );
                            line.setEndSection( newTarget );
                        }
                    }
                }
            }
        }
    }

    /**
     * <p>
     * This method merge the lower section with the upper section. All elements of the lower section will be moved to
     * the upper and set the y/y2 = y / y2 + height of the upper section.
     * 
     * @param index upper sections index.
     * @throws ReportException if copy the elements fails or if the given index is not correct or more then size-1.
     */
    public void mergeSectionBelow( int index ) throws ReportException {
        if( this instanceof Section ) {
            throw ReportExceptionFactory.createReportException( report.getErrorContext(), "this is an instance of Section, must be an instance of Area" );
        }
        if( sections == null ) {
            throw ReportExceptionFactory.createReportException( report.getErrorContext(), "empty section set" );
        }
        if( index < 0 || index >= sections.length - 1 ) {
            throw ReportExceptionFactory.createReportException( report.getErrorContext(), new StringBuffer().append( "Invalid argument. " ).append( index ).append( " is the last section in set." ).toString() );
        }
        // The lower section is merged into dest. Element positions are shifted by dest.height
        // before dest grows, because the target's coordinates start at dest's old bottom. For
        // example, with dest 375 high, an element at y 100 in the target moves to y 475.
        Section dest = sections[index];
        Section target = sections[index + 1];
        Element[] list = target.getElements();
        for( int f = 0; f < list.length; f++ ) {
            list[f].yPosition += dest.height;
            if( list[f] instanceof AbstractLineElement ) {
                AbstractLineElement line = (AbstractLineElement)list[f];
                // The end point of a line moves by the same amount as its start, so the line keeps
                // its length after the move.
                line.y2 += dest.height;
            }
            dest.addElement( list[f] );
        }
        
        // Lines that started in dest or target and ended in target now end inside dest. Their end
        // section is cleared, and their height grows by the old dest height to reach the same
        // point.
        Element[] list2 = dest.getElements();
        for( int f = 0; f < list2.length; f++ ) {
            if( list2[f] instanceof AbstractLineElement ) {
                AbstractLineElement line = (AbstractLineElement)list2[f];
                if( line.getEndSection() == target ) {
                    line.setEndSection( null );
                    line.setHeight( line.getHeight() + dest.height );
                }
            }
        }

        // Lines in group areas that end in the target are moved to end in dest before the target
        // is removed. Otherwise removeSection would delete them as lines ending in a removed
        // section.
        Area head;
        Area foot;
        for( int f = 0; f < report.groups.length; f++ ) {
            if( ( head = report.groups[f].header ) != null ) {
                head.retargetLineElements( dest, target );
            }
            if( ( foot = report.groups[f].footer ) != null ) {
                foot.retargetLineElements( dest, target );
            }
        }
        // The height is added only after retargeting, because retargetLineElements adds dest's old
        // height to each y2.
        dest.height += target.height;
        // The target is removed last, once no line refers to it any more. removeSection also
        // removes it from the report's section list.
        removeSection( index + 1 );
    }

    /**
     * <p>
     * Moves the {@link Section} at the first index to the second index.
     * 
     * @param index1 The first index.
     * @param index2 The second index.
     * @throws ReportException if the list is empty.
     */
    public void moveSection( int index1, int index2 ) throws ReportException {
        Section[] newSections;
        if( this instanceof Section ) {
            throw ReportExceptionFactory.createReportException( report.getErrorContext(), "this is an instance of Section, must be an instance of Area" );
        }
        if( sections == null ) {
            throw ReportExceptionFactory.createReportException( report.getErrorContext(), "empty section set" );
        }
        // Only indices greater than the section count are rejected here.
        if( index1 > sections.length ) {
            throw new IndexOutOfBoundsException( new StringBuffer().append( "indizes greater then section count: " ).append( index1 ).toString() );
        }
        if( index2 > sections.length ) {
            throw new IndexOutOfBoundsException( new StringBuffer().append( "indizes greater then section count: " ).append( index2 ).toString() );
        }
        // A new array of the same length is built, and the section at index1 is placed at index2.
        // The sections in between shift one step towards index1. For example, with [A,B,C,D,E],
        // moving 1 to 3 gives [A,C,D,B,E], and moving 3 to 1 gives [A,D,B,C,E]. Equal indices
        // leave the array unchanged.
        newSections = new Section[sections.length];

        if( index1 < index2 ) {
            for( int f = 0; f < index1; f++ ) {
                newSections[f] = sections[f];
            }
            newSections[index2] = sections[index1];
            for( int f = index1 + 1; f < index2 + 1; f++ ) {
                newSections[f - 1] = sections[f];
            }
            for( int f = index2 + 1; f < sections.length; f++ ) {
                newSections[f] = sections[f];
            }
            sections = newSections;
        } else if( index1 > index2 ) {
            for( int f = 0; f < index2; f++ ) {
                newSections[f] = sections[f];
            }
            newSections[index2] = sections[index1];
            for( int f = index2; f < index1; f++ ) {
                newSections[f + 1] = sections[f];
            }
            for( int f = index1 + 1; f < sections.length; f++ ) {
                newSections[f] = sections[f];
            }
            sections = newSections;
        }
    }

    /**
     * <code>writeAreaProperties</code> writes the area properties as XML.
     * 
     * @param os the <code>PrintWriter</code> to be written
     * @param level the deep of xml tree
     */
    final void writeAreaProperties( PrintWriter os, int level ) {
        final String intend = XmlWriter.getIndent( level );
        level++;
        StringBuffer sb = new StringBuffer();
        appendProperties( sb, level );
        // The AreaProperties element is written only when at least one property or formula was
        // appended, so an area left at its defaults writes no element at all.
        if( sb.length() > 0 ) {
            os.println( new StringBuffer().append( intend ).append( "<" ).append( "AreaProperties" ).append( ">" ).toString() );
            os.print( sb.toString() );
            os.println( new StringBuffer().append( intend ).append( "<" ).append( "/" ).append( "AreaProperties" ).append( ">" ).toString() );
        }
    }

    /**
     * <code>appendProperties</code> appends properties for specified level. Values equal to the defaults are skipped.
     * 
     * @param sb the string builder to append properties
     * @param intendation the intendation for specified properties
     */
    final void appendProperties( StringBuffer sb, int intendation ) {
        // Each plain value is written only if it differs from its entry in propertyDefaults. A set
        // formula is always written, whatever the plain value is.
        if( !propertyDefaults.equalsBoolean( 1092, isSuppressOnDrillDown() ) ) {
            XmlWriter.appendProperty( sb, intendation, "drill down", XmlWriter.formatBoolean( isSuppressOnDrillDown() ) );
        }

        if( !propertyDefaults.equalsBoolean( 1001, suppress ) ) {
            XmlWriter.appendProperty( sb, intendation, "suppress", XmlWriter.formatBoolean( suppress ) );
        }

        if( !propertyDefaults.equalsBoolean( 1091, atBottomOfPage ) ) {
            XmlWriter.appendProperty( sb, intendation, "print at bottom of page", XmlWriter.formatBoolean( atBottomOfPage ) );
        }

        if( !propertyDefaults.equalsBoolean( 1088, newPageBefore ) ) {
            XmlWriter.appendProperty( sb, intendation, "new page before", XmlWriter.formatBoolean( newPageBefore ) );
        }

        if( !propertyDefaults.equalsBoolean( 1089, newPageAfter ) ) {
            XmlWriter.appendProperty( sb, intendation, "new page after", XmlWriter.formatBoolean( newPageAfter ) );
        }

        if( !propertyDefaults.equalsBoolean( 1090, resetPageNumber ) ) {
            XmlWriter.appendProperty( sb, intendation, "reset pagenumber after", XmlWriter.formatBoolean( resetPageNumber ) );
        }

        if( !propertyDefaults.equalsBoolean( 1006, keepTogether ) ) {
            XmlWriter.appendProperty( sb, intendation, "keep together", XmlWriter.formatBoolean( keepTogether ) );
        }

        if( !propertyDefaults.equalsBoolean( 1087, suppressEmptySection ) ) {
            XmlWriter.appendProperty( sb, intendation, "suppress empty section", XmlWriter.formatBoolean( this.suppressEmptySection ) );
        }

        if( !propertyDefaults.equalsBoolean( 1086, underlayFollowingSection ) ) {
            XmlWriter.appendProperty( sb, intendation, "underlay following section", XmlWriter.formatBoolean( this.underlayFollowingSection ) );
        }

        if( !propertyDefaults.equalsInt( 1093, this.holdMinimalPageFooterFree ) ) {
            XmlWriter.appendProperty( sb, intendation, "hold minimal pagefooter free", XmlWriter.formatInt( this.holdMinimalPageFooterFree ) );
        }

        // getBackColor always returns -1 here, which equals the default stored under 1073. So no
        // background color value is written for an area.
        if( !propertyDefaults.equalsInt( 1073, getBackColor() ) ) {
            XmlWriter.appendProperty( sb, intendation, "background color", XmlWriter.formatInt( getBackColor() ) );
        }

        if( newPageBeforeFormula != null ) {
            newPageBeforeFormula.appendXml( sb, intendation, "new page before" );
        }

        if( newPageAfterFormula != null ) {
            newPageAfterFormula.appendXml( sb, intendation, "new page after" );
        }

        if( resetPageNumberFormula != null ) {
            resetPageNumberFormula.appendXml( sb, intendation, "reset pagenumber after" );
        }

        if( atBottomOfPageFormula != null ) {
            atBottomOfPageFormula.appendXml( sb, intendation, "print at bottom of page" );
        }

        if( suppressEmptySectionFormula != null ) {
            suppressEmptySectionFormula.appendXml( sb, intendation, "suppress empty section" );
        }

        if( underlayFollowingSectionFormula != null ) {
            underlayFollowingSectionFormula.appendXml( sb, intendation, "underlay following section" );
        }

        if( backColorFormula != null ) {
            backColorFormula.appendXml( sb, intendation, "background color" );
        }

        if( suppressOnDrillDownFormula != null ) {
            suppressOnDrillDownFormula.appendXml( sb, intendation, "drill down" );
        }

        if( suppressFormula != null ) {
            suppressFormula.appendXml( sb, intendation, "suppress" );
        }

        if( keepTogetherFormula != null ) {
            keepTogetherFormula.appendXml( sb, intendation, "keep together" );
        }
    }

    /**
     * <code>writeXml</code> writes this area with its properties and sections to XML aware <code>PrintWriter</code>.
     * 
     * @param os the <code>PrintWriter</code> to be written
     * @param level the deep of xml tree
     * @throws ReportException if writing a section fails
     */
    void writeXml( PrintWriter os, int level ) throws ReportException {
        final String intend = XmlWriter.getIndent( level );
        // The count attribute gives the number of sections that follow as child elements.
        os.println( new StringBuffer().append( intend ).append( "<" ).append( "Area" ).append( XmlWriter.attribute( "type", getTypeAsString() ) ).append( XmlWriter.attribute( "count", XmlWriter.formatInt( sections.length ) ) ).append( ">" ).toString() );

        // The properties element is written before the sections, one level deeper than the Area
        // tag.
        writeAreaProperties( os, level + 1 );

        for( int f = 0; f < sections.length; f++ ) {
            ( sections[f] ).writeXml( os, level + 1 );
        }

        os.println( new StringBuffer().append( intend ).append( "<" ).append( "/" ).append( "Area" ).append( ">" ).toString() );
    }

    /**
     * <code>getTypeAsString</code> translates the type of this area to <code>java.lang.String</code>
     * representation which is needed for XML format.
     * 
     * @return the <code>java.lang.String</code> that contains the XML representation of the area type.
     */
    public String getTypeAsString() {
        String result = "unknown";
        switch( type ) {
            case 25:
                result = "PageHeader";
                break;
            case 26:
                result = "PageFooter";
                break;
            case 28:
                result = "ReportHeader";
                break;
            case 29:
                result = "ReportFooter";
                break;
            case 31:
                result = "GroupHeader";
                break;
            case 32:
                result = "GroupFooter";
                break;
            case 34:
                result = "Detail";
                break;
            case 23:
                result = "Area";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * <code>isHeader</code> determines if the type of this area is header.
     * 
     * @return <code>false</code> for footers, <code>true</code> for headers and all other types.
     */
    public boolean isHeader() {
        // Only footer types return false. Detail, plain "Area" and unknown types are treated as
        // headers.
        switch( type ) {
            case 25:
            case 28:
            case 31:
                return true;
            case 26:
            case 29:
            case 32:
                return false;
        }
        return true;
    }

    /**
     * <code>applyStringProperty</code> sets the String value for specified property of Area.
     * 
     * @param name the name of property
     * @param value the String representation of value for the property
     */
    final void applyStringProperty( int name, String value ) {
        switch( name ) {
            case 1087:
                suppressEmptySection = Boolean.valueOf( value ).booleanValue();
                break;
            case 1091:
                this.atBottomOfPage = Boolean.valueOf( value ).booleanValue();
                break;
            case 1090:
                this.resetPageNumber = Boolean.valueOf( value ).booleanValue();
                break;
            case 1089:
                this.newPageAfter = Boolean.valueOf( value ).booleanValue();
                break;
            case 1088:
                this.newPageBefore = Boolean.valueOf( value ).booleanValue();
                break;
            case 1092:
                setSuppressOnDrillDown( Boolean.valueOf( value ).booleanValue() );
                break;
            case 1093:
                // Integer.parseInt throws NumberFormatException for text that is not a number.
                // Boolean.valueOf yields false for anything other than "true", ignoring case.
                this.holdMinimalPageFooterFree = Integer.parseInt( value );
                break;
            case 1006:
                this.keepTogether = Boolean.valueOf( value ).booleanValue();
                break;
            case 1086:
                this.underlayFollowingSection = Boolean.valueOf( value ).booleanValue();
                break;
            case 1001:
                this.suppress = Boolean.valueOf( value ).booleanValue();
                break;
            case 1073:
                // Areas ignore the background color, so both the value and the formula setters
                // have no effect.
                setBackColor( Integer.parseInt( value ) );
                break;
        }
    }

    /**
     * <code>applyFormulaProperty</code> sets the <code>FormulaField</code> value for specified property of Area.
     * 
     * @param name the name of property
     * @param value the <code>FormulaField</code> representation of value for the property
     */
    final void applyFormulaProperty( int name, FormulaField value ) {
        switch( name ) {
            case 1001:
                setSuppressFormula( value );
                break;
            case 1073:
                setBackColorFormula( value );
                break;
            case 1006:
                setKeepTogetherFormula( value );
                break;
            case 1088:
                setNewPageBeforeFormula( value );
                break;
            case 1089:
                setNewPageAfterFormula( value );
                break;
            case 1090:
                setResetPageNumberFormula( value );
                break;
            case 1091:
                setAtBottomOfPageFormula( value );
                break;
            case 1087:
                // The suppress-empty-section and underlay formulas are stored directly, without
                // going through attachFormula.
                suppressEmptySectionFormula = value;
                break;
            case 1086:
                underlayFollowingSectionFormula = value;
                break;
            case 1092:
                setSuppressOnDrillDownFormula( value );
                break;
        }
    }

    /**
     * Returns, whether the {@link #suppressOnDrillDown} is active.
     * 
     * @return true, if this area is suppressed in drill down mode
     */
    final boolean isSuppressOnDrillDownSet( ReportContext c ) {
        return Element.evaluateBoolean( c, suppressOnDrillDownFormula, suppressOnDrillDown, null );
    }

    /**
     * <code>initSuppressOnDrillDown</code> sets if the section should be suppressed in drill down mode. Page and report
     * headers and footers are always suppressed.
     * 
     * @param drillDownenabled the new suppressOnDrillDown
     */
    final void initSuppressOnDrillDown( boolean drillDownenabled ) {
        // Page header, page footer, report header and report footer are always suppressed in
        // drill-down mode, whatever the flag is. Other areas follow the flag.
        suppressOnDrillDown = ( drillDownenabled || type == 25 || type == 26 || type == 29 || type == 28 );
    }

    /**
     * Sets the suppress flag of the <code>Area</code> if either value is true.
     * 
     * @param anySelected first flag
     * @param allSelected second flag
     */
    void setSuppressFlags( boolean anySelected, boolean allSelected ) {
        // The area is suppressed if either flag is set.
        suppress = ( anySelected | allSelected );
    }

    /**
     * <code>assignFormula</code> assigns <code>FormulaField</code> to its supported property.
     * 
     * @param field the <code>FormulaField</code> to be assigned
     */
    final void assignFormula( FormulaField field ) {
        // The formula is routed by its own property id. Ids that are not listed are ignored.
        applyFormulaProperty( field.property, field );
    }

    /**
     * Applies the datasource change to this area and all of its sections.
     * 
     * @param node first value passed on
     * @param data second value passed on
     * @param dr the datasource
     * @throws ReportException if applying fails
     */
    void applyDatasource( String node, String data, Datasource dr ) throws ReportException {
        super.applyDatasource( node, data, dr );
        // iterate sub elements
        if( sections != null && sections.length > 0 ) {
            for( int f = 0; f < sections.length; f++ ) {
                ( sections[f] ).applyDatasource( node, data, dr );
            }
        }
    }
    
    /**
     * Finishes all sections of this area.
     * 
     * @throws ReportException if finishing a section fails
     */
    void finishSections() throws ReportException {
        if( sections != null && sections.length > 0 ) {
            for( int f = 0; f < sections.length; f++ ) {
                ( sections[f] ).finishSections();
            }
        }
    }

    /**
     * Sets all formula references in all elements of this {@link Area}.
     * <p>
     * <b>FOR INTERNAL USE ONLY</b>
     * 
     * @see com.inet.report.ReportComponent#setReferences()
     */
    @Override
    public void setReferences() {
        super.setReferences();
        if( sections != null ) {
            for( int f = 0; f < sections.length; f++ ) {
                sections[f].setReferences();
            }
        }
    }

    /**
     * Returns the property formulas of this area. The formulas of the sections of this area are not included.
     * @see com.inet.report.ReportComponent#getPropertyFormulas()
     */
    @Override
    public List getPropertyFormulas() {
        // Only this area's own formulas are added to the inherited list. Section formulas are
        // collected by the sections themselves.
        List list = super.getPropertyFormulas();
        if( atBottomOfPageFormula != null )
            list.add( atBottomOfPageFormula );
        if( newPageAfterFormula != null )
            list.add( newPageAfterFormula );
        if( newPageBeforeFormula != null )
            list.add( newPageBeforeFormula );
        if( suppressEmptySectionFormula != null )
            list.add( suppressEmptySectionFormula );
        if( underlayFollowingSectionFormula != null )
            list.add( underlayFollowingSectionFormula );
        if( suppressOnDrillDownFormula != null )
            list.add( suppressOnDrillDownFormula );
        if( resetPageNumberFormula != null )
            list.add( resetPageNumberFormula );
        return list;
    }

    /**
     * Resets all formula references in this {@link Area} and all of its sections.
     * <p>
     * <b>FOR INTERNAL USE ONLY</b>
     * 
     * @see com.inet.report.ReportComponent#resetReferences()
     */
    public void resetReferences() {
        // The area's own references are reset first, then those of each section.
        super.resetReferences();
        Section section;
        for( int f = 0; f < getSectionCount(); f++ ) {
            section = getSection( f );
            section.resetReferences();
        }
    }
}
