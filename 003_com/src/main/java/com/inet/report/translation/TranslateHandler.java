package com.inet.report.translation;

import com.inet.report.CrossTabColorUtil;
import com.inet.report.Paragraph;
import com.inet.report.PromptField;
import com.inet.report.SummaryInfo;
import com.inet.report.TextPart;
import com.inet.report.chart.ChartTitle;
import com.inet.report.formula.FormulaTypeNames;

import java.util.ResourceBundle;

/**
 * Translate all texts of a report with the given resourcebundle.
 */
class TranslateHandler extends ReportTextHandler {

    /**
     * The bundle is used for every translated text; the handler only ever reads it.
     */
    private final ResourceBundle resourceBundle;

    /**
     * Chooses the granularity: true translates whole paragraphs, false translates the single text
     * parts, never both for the same text.
     */
    private final boolean paragraphMode;

    /**
     * Create a new handler for the given settings
     * 
     * @param resourceBundle the resource bundle used for translations
     * @param paragraphMode if true translate paragraphs otherwise textparts
     */
    TranslateHandler( ResourceBundle resourceBundle, boolean paragraphMode )
    {
        this.resourceBundle = resourceBundle;
        this.paragraphMode = paragraphMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void translateFormula( FormulaTypeNames formula )
    {
        // do not translate formulas
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void translateParagraph( Paragraph paragraph )
    {
        // Only in paragraph mode, so a paragraph's text is never translated twice by this method
        // and by translatePart.
        if( paragraphMode )
        {
            // The paragraph's text is read and written back as one string, so a key spanning
            // several text parts can be matched.
            ParagraphText paragraphText = new ParagraphText( paragraph );
            String value = paragraphText.getText();
            paragraphText.setText( CrossTabColorUtil.translate( resourceBundle, value ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void translatePart( TextPart part )
    {
        // Only outside paragraph mode, so each part is translated on its own and paragraphs are
        // left to translateParagraph.
        if( !paragraphMode )
        {
            String text = part.getText();
            part.setText( CrossTabColorUtil.translate( resourceBundle, text ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void translatePromptField( PromptField field )
    {
        // do not translate headers and messages
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void translateChartTitle( ChartTitle title )
    {
        // Chart titles are translated in both modes.
        String txt = title.getTitle();
        title.setTitle( CrossTabColorUtil.translate( resourceBundle, txt ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void translateSummaryInfo( SummaryInfo info )
    {
        // Report title and comments are translated independently; each value is replaced by the
        // result of translate.
        String oldValue = info.getReportTitle();
        info.setReportTitle( CrossTabColorUtil.translate( resourceBundle, oldValue ) );
        oldValue = info.getComments();
        info.setComments( CrossTabColorUtil.translate( resourceBundle, oldValue ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Includes the bundle so handlers with different bundles can be told apart.
        return "TranslateHandler:" + resourceBundle;
    }
}
