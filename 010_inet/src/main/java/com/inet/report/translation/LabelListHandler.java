package com.inet.report.translation;

import com.inet.report.Engine;
import com.inet.report.Paragraph;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.SummaryField;
import com.inet.report.SummaryInfo;
import com.inet.report.TextPart;
import com.inet.report.chart.ChartTitle;
import com.inet.report.formula.FormulaTypes;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helper class for searching all labels that are translatable. It also include all text in the metadata and the
 * prompters.
 */
class LabelListHandler extends LabelVisitor
{

    /**
     * A sorted set, so duplicates from different places collapse into one entry. visitFormula,
     * visitItemLabels and visitSummaryField add directly and bypass the empty-string filter in
     * add().
     */
    private final TreeSet<String> labels = new TreeSet<String>();

    private final boolean useParagraph;

    /**
     * Create a handler for creating a list of all labels.
     *
     * @param useParagraph set true if whole paragraphs should be listed instead of the single text parts
     */
    LabelListHandler( boolean useParagraph )
    {
        this.useParagraph = useParagraph;
    }

    /**
     * Get the found labels or what ever the final visitor has created.
     *
     * @return the found result
     */
    Set<String> getLabels()
    {
        return labels;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void visitTextPart( TextPart tp )
    {
        // In paragraph mode text parts are ignored and visitParagraph lists the whole paragraph
        // instead. Exactly one of the two applies.
        if( !useParagraph )
        {
            add( tp.getText() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void visitChartTitle( ChartTitle title )
    {
        add( title.getTitle() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void visitEngine( Engine engine ) throws ReportException
    {
        SummaryInfo summary = engine.getSummaryInfo();
        // The report title is listed only for the main report or an on-demand subreport.
        if( !engine.isSubEngine() || engine.getSubReportElement().isOnDemand() )
        {
            add( summary.getReportTitle() );
        }
        add( summary.getComments() );
        add( summary.getAuthor() );
        add( summary.getKeywords() );
        add( summary.getSubject() );
    }

    @Override
    public String toString()
    {
        return "ListHandler:" + labels;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void visitPromptField( PromptField field )
    {
        // The prompt field's name is listed as well as its prompt text and default value
        // descriptions.
        add( field.getName() );
        String promptText = field.getPromptText();
        if( promptText != null )
        {
            add( promptText );
        }
        for( int i = 0; i < field.getDefaultValueCount(); i++ )
        {
            String desc = field.getDefaultValue( i ).getDescription();
            if( desc != null )
            {
                add( desc );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void visitParagraph( Paragraph paragraph )
    {
        if( useParagraph )
        {
            final ParagraphMarkup paragraphMarkup = new ParagraphMarkup( paragraph );
            add( paragraphMarkup.getTranslatableText() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void visitFormula( FormulaTypes formulaTypes )
    {
        Set<String> translationKeys = formulaTypes.getTranslationKeys();
        if( translationKeys != null )
            this.labels.addAll( translationKeys );
    }

    /* add any translatable String */
    private void add( String sVal )
    {
        // Null and empty strings are never listed.
        if( sVal == null || sVal.length() == 0 )
        {
            return;
        }
        labels.add( sVal );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void visitItemLabels( List<String> labels )
    {
        this.labels.addAll( labels );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void visitSummaryField( SummaryField summaryField )
    {
        labels.add(summaryField.getName());
    }
}
