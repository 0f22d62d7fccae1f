package com.inet.report.translation;

import com.inet.report.Engine;
import com.inet.report.Paragraph;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.SummaryField;
import com.inet.report.TextPart;
import com.inet.report.chart.ChartTitle;
import com.inet.report.formula.Formula;

import java.util.List;

/**
 * Interface for all collector for report elements which have to be translated
 *
 */
abstract class BaseHandler {

    /**
     * Called only when paragraphs are not translated as a whole; otherwise each paragraph goes
     * through handleParagraph instead.
     */
    abstract void handleTextPart( TextPart b );

    abstract void handleChartTitle( ChartTitle c );

    abstract void handleSummaryInfo( Engine engine ) throws ReportException;

    abstract void handlePromptField( PromptField p );

    abstract void handleParagraph( Paragraph p );

    abstract void handleFormula( Formula f );

    /**
     * TranslateHandler replaces the entries in place, so the list passed here must support set.
     */
    abstract void handleList( final List<String> list );

    /**
     * All summary fields from the chart are stored in the chart element.
     */
    public abstract void handleChartSumField( SummaryField chartField );
}
