/*
 * Translates report elements in place with one ResourceBundle: each handler reads the current
 * text, looks it up through Utils.getString with the bundle, and writes the result back into the
 * element. The useParagraph flag works as in ListHandler, so either each TextPart or each whole
 * Paragraph is translated, never both. Paragraphs go through ParagraphTranslator, which rebuilds
 * the parts from the translated id. Prompt fields and formulas are left unchanged by this handler.
 * A chart summary field that cannot be renamed is logged and skipped, so the remaining elements
 * are still translated.
 */
package com.inet.report.translation;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.Paragraph;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.SummaryField;
import com.inet.report.SummaryInfo;
import com.inet.report.TextPart;
import com.inet.report.Utils;
import com.inet.report.chart.ChartTitle;
import com.inet.report.formula.Formula;

import java.util.List;
import java.util.ResourceBundle;

/**
 * Translates all report elements which have to be translated
 *
 */
class TranslateHandler extends BaseHandler {

    /**
     * The bundle through which every lookup of this handler goes.
     */
    private final ResourceBundle languageResource;

    private final boolean useParagraph;

    /**
     * @param languageResource the language resource
     * @param useParagraph translate full paragraphs instead of single parts
     */
    TranslateHandler( ResourceBundle languageResource, boolean useParagraph ) {
        this.languageResource = languageResource;
        this.useParagraph = useParagraph;
    }

    @Override
    void handleTextPart( TextPart t ) {
        // Mirrors the exclusion in handleParagraph: with paragraph mode on, the whole paragraph is
        // translated there instead.
        if( !useParagraph ) {
            t.setText( Utils.getString( languageResource, t.getText() ) );
        }
    }

    @Override
    void handleChartTitle( ChartTitle c ) {
        c.setTitle( Utils.getString( languageResource, c.getTitle() ) );
    }

    @Override
    void handleSummaryInfo( Engine engine ) throws ReportException {
        final SummaryInfo summaryInfo = engine.getSummaryInfo();
        // All five summary fields are translated, the title included, even for subreports whose
        // title ListHandler does not collect.
        summaryInfo.setReportTitle( Utils.getString( languageResource, summaryInfo.getReportTitle() ) );
        summaryInfo.setComments( Utils.getString( languageResource, summaryInfo.getComments() ) );
        summaryInfo.setSubject( Utils.getString( languageResource, summaryInfo.getSubject() ) );
        summaryInfo.setKeywords( Utils.getString( languageResource, summaryInfo.getKeywords() ) );
        summaryInfo.setAuthor( Utils.getString( languageResource, summaryInfo.getAuthor() ) );
    }

    @Override
    public String toString() {
        return "TranslateHandler:" + languageResource;
    }

    @Override
    void handlePromptField( PromptField p ) {
    }

    @Override
    void handleParagraph( Paragraph p ) {
        if( useParagraph ) {
            // getTranslateID must run before translate, because it records the distinct text
            // formats that translate needs to map <fN> tags back to formatting; with a single
            // format that record stays unset, and tags are then not parsed.
            ParagraphTranslator pc = new ParagraphTranslator( p );
            String id = pc.getTranslateID();
            pc.translate( Utils.getString( languageResource, id ) );
        }
    }

    @Override
    void handleFormula( Formula f ) {
    }

    @Override
    void handleList( List<String> list ) {
        // The caller's list is rewritten by index, so it must support set; unmodifiable lists
        // throw UnsupportedOperationException.
        for( int i = 0; i < list.size(); i++ ) {
            String value = list.get( i );
            list.set( i, Utils.getString( languageResource, value ) );
        }
    }

    @Override
    public void handleChartSumField( SummaryField chartField ) {
        String newName = Utils.getString( languageResource, chartField.getName() );
        // Renaming can fail with ReportException; the error is logged and the field keeps its old
        // name.
        try {
            chartField.rename( newName );
        } catch( ReportException e ) {
            BaseUtils.error( "Cannot rename field " + chartField + " to '" + newName + "'" );
        }
    }
}
