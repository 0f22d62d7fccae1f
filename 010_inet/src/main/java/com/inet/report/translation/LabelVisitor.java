package com.inet.report.translation;

import com.inet.report.Engine;
import com.inet.report.Paragraph;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.SummaryField;
import com.inet.report.TextPart;
import com.inet.report.chart.ChartTitle;
import com.inet.report.formula.FormulaTypes;

import java.util.List;

/**
 * Visitor class for the internal walkEngine.
 */
abstract class LabelVisitor
{
    /**
     * Visitor for a text part.
     *
     * @param tp is the TextPart to be visited
     */
    abstract void visitTextPart( TextPart tp );

    /**
     * Handle Chart title and subtitle.
     *
     * @param title is the ChartTitle to work on
     */
    abstract void visitChartTitle( ChartTitle title );

    /**
     * Visitor for all the engine's items and metadata.
     *
     * @param engine is the report engine for further analysis
     * @throws ReportException on any errors
     */
    abstract void visitEngine( Engine engine ) throws ReportException;

    /**
     * visitor for all field prompts, the default values and the default texts.
     *
     * @param pf is the PromptField be visited
     */
    abstract void visitPromptField( PromptField pf );

    /**
     * Visitor for the paragraph in a text.
     *
     * @param paragraph is the paragraph to visit
     */
    abstract void visitParagraph( Paragraph paragraph );

    /**
     * Visitor for the formulas in the formula section.
     *
     * @param formulaTypes to be visit
     */
    abstract void visitFormula( FormulaTypes formulaTypes );

    /**
     * Visit the labels in a formfield control.
     *
     * @param labels the labels in the control
     */
    abstract void visitItemLabels( List<String> labels );

    /**
     * Visit the texts in a summary field.
     *
     * @param summaryField the summary field
     */
    abstract public void visitSummaryField( SummaryField summaryField );
}
