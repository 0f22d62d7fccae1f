package com.inet.report.translation;

import com.inet.report.BaseUtils;
import com.inet.report.DataTypes;
import com.inet.report.Paragraph;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.SummaryField;
import com.inet.report.SummaryInfo;
import com.inet.report.TextPart;
import com.inet.report.chart.ChartTitle;
import com.inet.report.formula.ValueTypes;

import java.util.List;
import java.util.ResourceBundle;

/**
 * Translator of Report-Parts
 */
class TranslateHandler extends ReportPartHandler
{

    private final ResourceBundle bundle;
    private final boolean markupMode;

    /**
     * Create new {@link TranslateHandler}
     *
     * @param bundle the resource-bundle with the translations
     * @param markupMode true if whole paragraphs are translated with markups for fonts and fields, false if every
     *            text part is translated on its own
     */
    TranslateHandler( ResourceBundle bundle, boolean markupMode )
    {
        // Looked up once per translated value.
        this.bundle = bundle;
        this.markupMode = markupMode;
    }

    @Override
    void handlePromptField( PromptField promptField )
    {
        // prompt fields are not translated
    }

    @Override
    void translateChartTitle( ChartTitle title )
    {
        title.setTitle( DataTypes.a( bundle, title.getTitle() ) );
    }

    @Override
    void translateText( TextPart textPart )
    {
        // In markup mode translateParagraph already sets the texts, so translating the parts again
        // would apply the bundle a second time.
        if( markupMode )
        {
            //when marked-up translation is executed the text will already be updated by translateParagraph(Paragraph)
            return;
        }
        textPart.setText( DataTypes.a( bundle, textPart.getText() ) );
    }

    @Override
    void translateParagraph( Paragraph paragraph )
    {
        if( !markupMode )
        {
            //when not marked-up translation the text parts are translated one by one
            return;
        }
        ParagraphTranslator paragraphTranslator = new ParagraphTranslator( paragraph );
        // toTaggedText must run before applyTaggedText, because it records the fonts the tags
        // refer to.
        String text = paragraphTranslator.toTaggedText();
        paragraphTranslator.applyTaggedText( DataTypes.a( bundle, text ) );
    }

    @Override
    void translateSummaryInfo( SummaryInfo summaryInfo )
    {
        summaryInfo.setReportTitle( DataTypes.a( bundle, summaryInfo.getReportTitle() ) );
        summaryInfo.setComments( DataTypes.a( bundle, summaryInfo.getComments() ) );
        summaryInfo.setSubject( DataTypes.a( bundle, summaryInfo.getSubject() ) );
        summaryInfo.setKeywords( DataTypes.a( bundle, summaryInfo.getKeywords() ) );
        summaryInfo.setAuthor( DataTypes.a( bundle, summaryInfo.getAuthor() ) );
    }

    @Override
    void handleFormula( ValueTypes formula )
    {
        // formulas are not translated
    }

    @Override
    void translateList( List<String> list )
    {
        for( int i = 0; i < list.size(); i++ )
        {
            // Replaces the entries in place, so the list must support set.
            list.set( i, DataTypes.a( bundle, list.get( i ) ) );
        }
    }

    @Override
    public String toString()
    {
        return "TranslateHandler:" + bundle;
    }

    @Override
    public void translateSummaryField( SummaryField summaryField )
    {
        String newName = DataTypes.a( bundle, summaryField.getName() );
        try
        {
            // A failed rename is logged, and translation of the other parts continues.
            summaryField.rename( newName );
        }
        catch( ReportException e )
        {
            BaseUtils.error( "Cannot rename field " + summaryField + " to '" + newName + "'" );
        }
    }
}
