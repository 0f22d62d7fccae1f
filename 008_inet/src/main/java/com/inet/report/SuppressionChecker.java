/*
 * Walks a report's areas in print order: report header, page header, group headers, detail, group
 * footers, report footer and page footer. It returns true at the first section that is not always
 * suppressed and holds an element of type 70 that is not always suppressed either. A flag set
 * without a formula counts as always suppressed, using the drill-down flags when the settings ask
 * for drill-down. Type 39 elements are followed into the subreport document with the same reportId
 * and checked recursively.
 */
package com.inet.report;

/**
 * Checks whether a document contains sections that are not always suppressed and hold an element of type 70,
 * also within the documents of its subreports.
 */
public class SuppressionChecker
{
    static boolean hasSuppressedContent( PdfDocument doc )
    {
        if( doc.reportHeader != null && areaHasSuppressed( doc.reportHeader, doc ) )
        {
            return true;
        }
        if( doc.pageHeader != null && areaHasSuppressed( doc.pageHeader, doc ) )
        {
            return true;
        }
        // Group headers count only for groups with a group field, checked from index 0 upward.
        for( int i = 0; i < doc.groups.length; i++ )
        {
            Group g = doc.groups[i];
            if( g.groupField != null && g.header != null )
            {
                if( areaHasSuppressed( g.header, doc ) )
                {
                    return true;
                }
            }
        }
        if( areaHasSuppressed( doc.detail, doc ) )
        {
            return true;
        }
        // Footers are visited from the highest index down. Each qualifying footer is checked once,
        // because the inner loop only reaches down from the previous qualifying index. For
        // example, with three groups and footers at 0 and 2, footer 2 is checked, index 1 fails
        // the test, then footer 0 is checked.
        int last = doc.groups.length;
        for( int i = doc.groups.length - 1; i >= 0; i-- )
        {
            Group g = doc.groups[i];
            if( g.groupField != null && g.footer != null )
            {
                for( int j = last - 1; j >= i; j-- )
                {
                    Group g2 = doc.groups[j];
                    if( g2.groupField != null && g2.footer != null )
                    {
                        if( areaHasSuppressed( g2.footer, doc ) )
                        {
                            return true;
                        }
                    }
                }
                last = i;
            }
        }
        if( doc.reportFooter != null && areaHasSuppressed( doc.reportFooter, doc ) )
        {
            return true;
        }
        if( doc.pageFooter != null && areaHasSuppressed( doc.pageFooter, doc ) )
        {
            return true;
        }
        return false;
    }

    private static boolean areaHasSuppressed( Area a, ReportContext2 context )
    {
        // An always suppressed area skips all its sections. With a suppress formula the area may
        // still show, so its sections are checked.
        if( context.getSettings().drillDown ? a.isSuppressOnDrillDown() && a.getSuppressOnDrillDownFormula() == null
            : a.isSuppress() && a.getSuppressFormula() == null )
        {
            return false;
        }
        for( int j = 0; j < a.sections.length; j++ )
        {
            if( sectionHasSuppressed( a.sections[j] ) )
            {
                return true;
            }
        }
        return false;
    }

    private static boolean sectionHasSuppressed( Section s )
    {
        ReportContext2 context = s.context;
        boolean suppressed = context.getSettings().drillDown ? s.isSuppressOnDrillDown() && s.getSuppressOnDrillDownFormula() == null
            : s.isSuppress() && s.getSuppressFormula() == null;
        if( suppressed )
        {
            return false;
        }
        Element[] elements = s.getElements();
        for( int j = 0; j < elements.length; j++ )
        {
            Element el = elements[j];
            // Elements suppressed without a formula are skipped.
            if( el.suppress && el.getSuppressFormula() == null )
            {
                continue;
            }
            switch( el.type )
            {
                case 39:
                    // A missing subreport document is logged in findSubreport and skipped here.
                    PdfDocument mergeDoc = findSubreport( (Subreport)el, context );
                    if( mergeDoc != null && hasSuppressedContent( mergeDoc ) )
                    {
                        return true;
                    }
                    break;
                case 70:
                    return true;
                default:
                    break;
            }
        }

        return false;
    }

    /**
     * Linear search of the context's subreport documents; the first with an equal reportId is
     * used.
     */
    private static PdfDocument findSubreport( Subreport r, ReportContext2 context )
    {
        PdfDocument mergeDoc = null;
        for( int k = 0; k < context.subreportDocuments.size(); k++ )
        {
            PdfDocument doc = (PdfDocument)context.subreportDocuments.get( k );
            if( doc.reportId == r.reportId )
            {
                mergeDoc = doc;
                break;
            }
        }
        if( mergeDoc == null )
        {
            BaseUtils.logError( "pdf export: subreport not found" );
        }
        return mergeDoc;
    }

}
