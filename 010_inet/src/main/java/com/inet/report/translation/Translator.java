/*
 * Walks a report engine's contents and hands each translatable item to a LabelVisitor, so one
 * traversal serves both listing labels and translating them. walkEngine goes through the areas'
 * sections, then engine metadata, used prompt fields and the formula context. walkElements
 * dispatches on element type code and recurses into subreport engines and crosstab description
 * sections. walkText feeds paragraphs and their text parts to the visitor. The visitor passed in
 * is the only shared state and collects or applies results as the walk proceeds.
 */
package com.inet.report.translation;

import com.inet.annotations.PublicApi;
import com.inet.report.Area;
import com.inet.report.ChartHelper;
import com.inet.report.Chart2;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.DChartUtilities;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Fields;
import com.inet.report.FormFieldElement;
import com.inet.report.Paragraph;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportStartup;
import com.inet.report.Subreport;
import com.inet.report.SummaryField;
import com.inet.report.Text;
import com.inet.report.TextPart;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.CombinedPlot;
import com.inet.report.formula.FormulaTypes;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Helper class for Translation support in OEM's.
 */
@PublicApi
public class Translator
{

    /**
     * Root engine for both public operations; subreport engines found during the walk are passed
     * as parameters and never stored here.
     */
    private final Engine engine;

    /**
     * Create a translator for the given report engine.
     *
     * @param engine is the report Engine
     */
    public Translator( Engine engine )
    {
        this.engine = engine;
    }

    /**
     * Returns a set of translatable labels of the report. Also all prompt field texts are included here.
     *
     * @param useParagraph if true, whole paragraphs of text elements are listed instead of the single text parts.
     * @return Set of keys
     * @throws ReportException on any errors
     */
    public Set<String> listLabels( boolean useParagraph ) throws ReportException
    {
        // LabelListHandler collects into a TreeSet, so the returned labels come out sorted with
        // duplicates and empty strings dropped.
        LabelListHandler handler = new LabelListHandler( useParagraph );
        walkEngine( handler, engine );
        // The set returned is the handler's own collection, filled by the walk just finished.
        return handler.getLabels();
    }

    /**
     * Translates the report elements using the given resource bundle.
     *
     * @param languageResource the resource bundle with the translated labels
     * @param useParagraph if true, the paragraph is translated too
     * @throws ReportException on any errors
     */
    public void translate( ResourceBundle languageResource, boolean useParagraph ) throws ReportException
    {
        // A null bundle leaves the report untouched and no traversal happens.
        if( languageResource == null )
        {
            return;
        }
        walkEngine( new TranslateHandler( languageResource, useParagraph ), engine );
    }

    /**
     * Walks an Engine.
     *
     * @param lh LabelsHandler to handle found items
     * @param engine is the report Engine
     * @throws ReportException on any errors
     */
    private void walkEngine( LabelVisitor lh, Engine engine ) throws ReportException
    {
        try
        {
            // For an engine with a parent, the loop runs two indexes past getAreaCount(); areas
            // that come back null are skipped below.
            int length = engine.getParent() == null ? engine.getAreaCount() : engine.getAreaCount() + 2;
            for( int index = 0; index < length; index++ )
            {
                Area area = engine.getArea( index );
                if( area == null )
                {
                    continue;
                }
                for( int i = 0; i < area.getSectionCount(); i++ )
                {
                    walkElements( lh, area.getSection( i ).getElements() );
                }
            }

            // Engine metadata is visited only after every element in every section, including
            // nested subreports, has been walked.
            lh.visitEngine( engine );

            Fields fields = engine.getFields();
            // Prompt fields that are subreport links or not in use are skipped, so only used,
            // non-link prompts reach the visitor.
            for( int i = 0; i < fields.getPromptFieldsCount(); i++ )
            {
                PromptField field = fields.getPromptField( i );
                if( !field.isSubreportLink() && field.isUsed() )
                {
                    lh.visitPromptField( field );
                }
            }
            // Formula translation keys come from the engine's formula context and are visited
            // last, once per walked engine.
            FormulaTypes types = ReportStartup.getEngineFormulaContext( engine );
            lh.visitFormula( types );
        }
        catch( StackOverflowError e )
        {
            // walkEngine and walkElements recurse through subreports and crosstab descriptions, so
            // very deep nesting can overflow the stack; it is turned into a ReportException that
            // carries the visitor.
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.translationStackOverflow,
                                                                         new Object[]
                                                                         {
                                                                                 lh
                                                                         } );
        }
    }

    /**
     * Walk the elements in the section.
     *
     * @param lh the handler for the found text
     * @param elements the elements of the section
     * @throws ReportException on any errors
     */
    private void walkElements( LabelVisitor lh, Element[] elements ) throws ReportException
    {
        for( int index = 0; index < elements.length; index++ )
        {
            Element element = elements[index];
            switch( element.getType() )
            {
                case 35: // text
                    walkText( lh, (Text)element );
                    continue;

                case 39: // subreport
                    Engine subEngine = ( (Subreport)element ).getEngine();
                    // Recursion into the subreport's own engine; its labels end up in the same
                    // visitor as the parent's.
                    walkEngine( lh, subEngine );
                    continue;

                case 42: // chart
                    // Elements with this type code that are not Chart2 instances are skipped
                    // entirely.
                    if( element instanceof Chart2 )
                    {
                        Chart2 chart = (Chart2)element;

                        // Chart Title & Description
                        lh.visitChartTitle( chart.getHeaderTitle() );
                        // Header title, subtitle and footnote are each passed to visitChartTitle.
                        lh.visitChartTitle( chart.getSubtitle() );
                        lh.visitChartTitle( chart.getFootnote() );

                        // axes captions
                        if( chart.getPlot() instanceof AbstractPlot )
                        {
                            // For a single plot, every axis title of that plot is visited.
                            List<BaseAxis> axess = ChartHelper.getPlotAxes( (AbstractPlot)chart.getPlot() );
                            for( int i = 0; i < axess.size(); i++ )
                            {
                                BaseAxis axis = axess.get( i );
                                lh.visitChartTitle( axis.getTitle() );
                            }
                        }
                        else if( chart.getPlot() instanceof CombinedPlot )
                        {
                            // For a combined plot, axis titles of each sub-plot are visited in
                            // order.
                            CombinedPlot combPlot = (CombinedPlot)chart.getPlot();
                            for( int i = 0; i < combPlot.size(); i++ )
                            {
                                List<BaseAxis> axess = ChartHelper.getPlotAxes( combPlot.getPlot( i ) );
                                for( int j = 0; j < axess.size(); j++ )
                                {
                                    BaseAxis axis = axess.get( j );
                                    lh.visitChartTitle( axis.getTitle() );
                                }
                            }
                        }

                        // Summary fields
                        List<SummaryField> summaryFields;
                        // Data fields are gathered from every sub-plot's dataset when the plot is
                        // combined, otherwise from the single plot's dataset.
                        if( chart.getPlot() instanceof CombinedPlot )
                        {
                            CombinedPlot combPlot = (CombinedPlot)chart.getPlot();
                            summaryFields = new ArrayList<SummaryField>();
                            for( int i = 0; i < combPlot.size(); i++ )
                            {
                                summaryFields.addAll( combPlot.getPlot( i ).getDataset().getDataFields() );
                            }
                        }
                        else
                        {
                            summaryFields = chart.getPlot().getDataset().getDataFields();
                        }
                        for( SummaryField s : summaryFields )
                        {
                            // Null entries in a dataset's field list are ignored.
                            if( s != null )
                            {
                                String generatedName =
                                                     DChartUtilities.generateLocalizedSummaryFieldName( chart,
                                                                                                        s.getField(),
                                                                                                        s.getSummaryOperation(),
                                                                                                        s.getSummaryNth(),
                                                                                                        0,
                                                                                                        s.getShowPercentVal() );
                                // Only summary fields whose name differs from the name
                                // DChartUtilities would generate are visited, so names that match
                                // the generated form are not listed or translated.
                                if( !s.getName().equals( generatedName ) )
                                {
                                    lh.visitSummaryField( s );
                                }
                            }
                        }

                    }
                    continue;
                case 49: // crosstab
                    CrossTab crosstab = (CrossTab)element;
                    // Row header texts, then column header texts, are walked like ordinary text
                    // elements; headers without a Text are skipped.
                    CrossTabHeaderList rows = crosstab.getRows();
                    for( int i = 0; i < rows.size(); i++ )
                    {
                        Text text = rows.get( i ).getText();
                        if( text != null )
                        {
                            walkText( lh, text );
                        }
                    }
                    CrossTabHeaderList columns = crosstab.getColumns();
                    for( int i = 0; i < columns.size(); i++ )
                    {
                        Text text = columns.get( i ).getText();
                        if( text != null )
                        {
                            walkText( lh, text );
                        }
                    }
                    // The crosstab's description section is walked recursively with the same
                    // visitor.
                    walkElements( lh, crosstab.getDescriptionSection().getElements() );
                    continue;
                case 71: // form field
                    FormFieldElement control = (FormFieldElement)element;
                    // A form field without item labels contributes nothing.
                    List<String> labels = control.getItemLabels();
                    if( labels != null )
                    {
                        lh.visitItemLabels( labels );
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Walks a Text element.
     *
     * @param lh LabelsHandler to handle found items
     * @param text Text to walk
     */
    private void walkText( LabelVisitor lh, Text text )
    {
        for( int p = 0; p < text.getParagraphCount(); p++ )
        {
            Paragraph paragraph = text.getParagraph( p );
            // normalize(false) runs before either visitor call, so visitParagraph and the text
            // part loop both see the paragraph as normalize leaves it.
            paragraph.normalize( false );
            // Every paragraph goes to visitParagraph; LabelListHandler only records it when
            // useParagraph is true and otherwise relies on the text parts below.
            lh.visitParagraph( paragraph );
            for( int i = 0; i < paragraph.getPartCount(); i++ )
            {
                Element textPart = paragraph.getPart( i );
                switch( textPart.getType() )
                {
                    // Only parts with this type code reach visitTextPart; every other part of the
                    // paragraph is passed over.
                    case 59: // text part
                        lh.visitTextPart( (TextPart)textPart );
                        continue;
                    default:
                        break;
                }
            }
        }
    }
}
