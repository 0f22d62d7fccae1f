/*
 * Collects, in a sorted set with no duplicates, every string a report would look up when
 * translated: chart titles, summary info fields, prompt names, prompt texts and default value
 * descriptions, formula translation keys, list entries and chart summary field names. Text parts
 * and paragraphs are exclusive: the useParagraph flag picks either each part's text or a
 * whole-paragraph id built by ParagraphTranslator. A caller feeds elements through the handle
 * methods, then reads the result through getSet. Only the private add filters out null and empty
 * strings; the formula, list and chart field handlers add directly.
 */
package com.inet.report.translation;

import com.inet.report.Engine;
import com.inet.report.Paragraph;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.SummaryField;
import com.inet.report.SummaryInfo;
import com.inet.report.TextPart;
import com.inet.report.chart.ChartTitle;
import com.inet.report.formula.Formula;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Lists all report elements which have to be translated
 *
 */
class ListHandler extends BaseHandler {

    /**
     * The natural String ordering keeps keys sorted, and a text that occurs in several elements is
     * stored once.
     */
    private final TreeSet<String> list = new TreeSet<String>();

    private final boolean useParagraph;

    /**
     * @param useParagraph translate full paragraphs instead of single parts
     */
    ListHandler( boolean useParagraph ) {
        this.useParagraph = useParagraph;
    }

    /**
     * Returns the internal set itself, so entries added by later handle calls show up in it, and
     * changes made by the caller change this handler's result.
     */
    Set<String> getSet() {
        return list;
    }

    @Override
    void handleTextPart( TextPart t ) {
        // In paragraph mode single parts are skipped, because handleParagraph emits one id for the
        // whole paragraph instead.
        if( !useParagraph ) {
            add( t.getText() );
        }
    }

    @Override
    void handleChartTitle( ChartTitle c ) {
        add( c.getTitle() );
    }

    @Override
    void handleSummaryInfo( Engine engine ) throws ReportException {
        final SummaryInfo summaryInfo = engine.getSummaryInfo();

        // The report title is gathered only for a main report or an on-demand subreport; for other
        // subreports it is left out.
        if( !engine.isSubEngine() || engine.getSubReportElement().isOnDemand() ) {
            add( summaryInfo.getReportTitle() );
        }

        add( summaryInfo.getComments() );

        add( summaryInfo.getAuthor() );

        add( summaryInfo.getKeywords() );

        add( summaryInfo.getSubject() );
    }

    @Override
    public String toString() {
        return "ListHandler:" + list;
    }

    @Override
    void handlePromptField( PromptField p ) {
        add( p.getName() );

        final String promptText = p.getPromptText();
        if( promptText != null ) {
            add( promptText );
        }

        // Each default value may carry a description; each non-null one becomes its own key.
        for( int i = 0; i < p.getDefaultValueCount(); i++ ) {
            final String description = p.getDefaultValue( i ).getDescription();
            if( description != null ) {
                add( description );
            }
        }
    }

    @Override
    void handleParagraph( Paragraph p ) {
        if( useParagraph ) {
            // For example, a paragraph made of the text part "Total: " and one field part, both in
            // one format, gives the id "Total: {0}".
            add( new ParagraphTranslator( p ).getTranslateID() );
        }
    }

    @Override
    void handleFormula( Formula f ) {
        final Set translationKeys = f.getTranslationKeys();
        if( translationKeys != null ) {
            list.addAll( translationKeys );
        }
    }

    /**
     * This is the single place where null and empty strings are dropped, so callers of add need no
     * checks of their own.
     */
    private void add( final String t ) {
        if( t == null || t.length() == 0 ) {
            return;
        }

        list.add( t );
    }

    @Override
    void handleList( List<String> list ) {
        // Entries are copied as they are, without the empty-string filter of add.
        this.list.addAll( list );
    }

    @Override
    public void handleChartSumField( SummaryField chartField ) {
        list.add( chartField.getName() );
    }
}
