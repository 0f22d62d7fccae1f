/*
 * Scans the areas of a report in rendering order and returns true as soon as it finds a type 70
 * element. The order is report header, page header, group headers, details, group footers, report
 * footer and page footer. The element, its section and its area must each not be always
 * suppressed. Something counts as always suppressed only when its suppress flag is set and it has
 * no suppress formula, since a formula may lift the suppression at run time. In drill-down mode
 * the drill-down flag and formula are checked instead.
 */
package com.inet.report;

/**
 * Suppression checks for the areas of a report.
 */
public class SuppressionChecker
{
    /**
     * Checks if an area of the context that is not always suppressed contains
     * an element of type 70 that is not always suppressed.
     * @param context the context to check
     * @return <code>true</code> if such an element was found.
     */
    static boolean isSuppressed( PdfFormatContext context)
    {
        // Checking report header
        if( context.reportHeaderArea != null)
        {
            if( isAreaSuppressed( context.reportHeaderArea, context) )
                return true;
        }
        // Checking page header
        if( context.pageHeaderArea != null)
        {
            if( isAreaSuppressed( context.pageHeaderArea, context) )
                return true;
        }
        // Checking groups header
        for( int i = 0; i < context.getGroups().length; ++i)
        {
            Group grp = context.getGroups()[i];
            // Groups without a group field are skipped, as are groups without a header area.
            if( grp.getField() != null && grp.groupHeader != null)
            {
                if( isAreaSuppressed( grp.groupHeader, context) )
                    return true;
            }
        }
        // Checking details
        if( isAreaSuppressed( context.detailArea, context))
            return true;

        // Checking group footers
        int lastGroup = context.getGroups().length;
        // Footers are visited from the innermost group outwards. lastGroup holds the lowest index
        // already checked, so the inner loop covers only the groups between the previous footer
        // group and this one. For three groups that all have footers, i=2 checks 2, i=1 checks 1
        // and i=0 checks 0, so each footer is checked once.
        for( int i = context.getGroups().length-1; i >= 0; --i)
        {
            Group grp = context.getGroups()[i];
            if( grp.getField() != null && grp.groupFooter != null)
            {
                for( int j = lastGroup-1; j >= i; --j)
                {
                    Group g = context.getGroups()[j];
                    if( g.getField() != null && g.groupFooter != null)
                    {
                        if( isAreaSuppressed( g.groupFooter, context) )
                            return true;
                    }
                }
                lastGroup = i;
            }
        }
        // Checking reportfooter
        if( context.reportFooterArea != null)
        {
            if( isAreaSuppressed( context.reportFooterArea, context) )
                return true;
        }
        // Checking page footer
        if( context.pageFooterArea != null)
        {
            if( isAreaSuppressed( context.pageFooterArea, context) )
                return true;
        }
        
        return false;
    }

    private static boolean isAreaSuppressed( Area area, ReportRenderer engine)
    {
        boolean isSuppressEnabled;
        // The context passed in acts as the renderer here, and its engine decides which set of
        // suppression settings applies.
        if( engine.getEngine().isDrillDown() )
            isSuppressEnabled = area.isSuppressOnDrillDown() && area.getSuppressOnDrillDownFormula() == null;
        else
            isSuppressEnabled = area.isSuppress() && area.getSuppressFormula() == null;
        if( !isSuppressEnabled)
        {
            for( int i = 0; i < area.sections.length; ++i)
            {
                if( isSectionSuppressed( area.sections[i]))
                    return true;
            }
        }
        return false;
    }

    private static boolean isSectionSuppressed( Section sect)
    {
        boolean isSuppressEnabled;
        if( sect.renderer.getEngine().isDrillDown() )
            isSuppressEnabled = sect.isSuppressOnDrillDown() && sect.getSuppressOnDrillDownFormula() == null;
        else
            isSuppressEnabled = sect.isSuppress() && sect.getSuppressFormula() == null;
        if( isSuppressEnabled)
            return false;
        Element[] elems = sect.getElements();
        for( int i = 0; i < elems.length; ++i)
        {
            // only elements that are not always suppressed
            if( !elems[i].suppress || elems[i].getSuppressFormula() != null)
            {
                // Only the element type decides the result; any other type continues the scan with
                // the next element.
                switch( elems[i].type)
                {
                    case 70:
                        return true;
                    default:
                }
            }
        }
        return false;
    }
}
