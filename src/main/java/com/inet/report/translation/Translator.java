package com.inet.report.translation;

import com.inet.report.Area;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.CrossTab;
import com.inet.report.DChartUtilities;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Fields;
import com.inet.report.FormFieldElement;
import com.inet.report.Paragraph;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.Subreport;
import com.inet.report.SummaryField;
import com.inet.report.Text;
import com.inet.report.TextPart;
import com.inet.report.Utils;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.CombinedPlot;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.util.CCConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * This class contains methods for listing and translation of all labels in formulas, report and documentProperties.
 */
public class Translator {

    private final Engine engine;

    public Translator(Engine engine) {
        this.engine = engine;
    }

    /**
     * Get a list of all labels which occurred in the engine.
     *
     * @param all if <code>true</code> we search for all labels and not only label with document locale.
     * @return {@link Set} of label names.
     * @throws ReportException thrown if a label error occurred
     */
    public Set<String> listLabels(boolean all) throws ReportException {
        ListHandler handler = new ListHandler(all);
        checkEngine(handler, engine);
        return handler.getSet();
    }

    /**
     * This method set the translation bundle and translates all labels. It do nothing if catalog is <code>null</code>.
     * Translation can also translate from document locale into the same document locale. Example:
     * <pre>{@code
     * // translate OK button in German and English report
     * Engine engineEnglish = new Engine("english.rpt");
     * Engine engineGerman = new Engine("deutsch.rpt");
     *
     * ResourceBundle bundle = ResourceBundle.getBundle("TranslationOKButton"); // contains the text "OK=Ok"
     * new {@link Translator#Translator(Engine) Translator(engineEnglish)}.{@link #translate(ResourceBundle, boolean)}(bundle, false);
     * new {@link Translator#Translator(Engine) Translator(engineGerman)}.{@link #translate(ResourceBundle, boolean)}(bundle, false);
     *
     * // translate all OK button in French, German and English report
     * Engine engineEnglish = new Engine("english.rpt");
     * Engine engineGerman = new Engine("deutsch.rpt");
     * Engine engineFrench = new Engine("french.rpt");
     *
     * ResourceBundle bundle = ResourceBundle.getBundle("TranslationOKButton"); // contains the text "OK=Ok"
     * ResourceBundle bundleFrench = ResourceBundle.getBundle("TranslationOKButton.fr"); // contains the text "OK=D'Acord"
     *
     * new {@link Translator#Translator(Engine) Translator(engineEnglish)}.{@link #translate(ResourceBundle, boolean)}(bundle, true);
     * new {@link Translator#Translator(Engine) Translator(engineGerman)}.{@link #translate(ResourceBundle, boolean)}(bundle, true);
     * new {@link Translator#Translator(Engine) Translator(engineFrench)}.{@link #translate(ResourceBundle, boolean)}(bundleFrench, true);
     * }</pre>
     *
     * @param catalog       is the loaded translation, that to be set
     * @param translateFrom if <code>true</code> we translate from current document locale into a translation.
     * @throws ReportException thrown if a label error occurred
     */
    public void translate(ResourceBundle catalog, boolean translateFrom) throws ReportException {
        if (catalog == null) {
            return;
        }
        checkEngine(new TranslateHandler(catalog, translateFrom), engine);
    }

    /**
     * Walks one engine and, through subreport elements, every nested engine; the same handler sees
     * all labels. A StackOverflowError from deeply nested subreports is turned into a
     * ReportException that carries the handler.
     */
    private void checkEngine(BaseHandler handler, Engine engine) throws ReportException {
        try {
            // A subreport engine (one with a parent) is scanned over two more area indexes than
            // getAreaCount reports, so areas past the counted range are also visited; indexes that
            // yield no area are skipped below.
            int size = engine.getParent() == null ? engine.getAreaCount() : engine.getAreaCount() + 2;
            for (int a = 0; a < size; a++) {
                Area area = engine.getArea(a);
                if (area == null) {
                    continue;
                }
                for (int s = 0; s < area.getSectionCount(); s++) {
                    checkElements(handler, area.getSection(s).getElements());
                }
            }

            // Summary info, prompt fields and formulas are handled after all elements of this
            // engine, so a subreport's labels reach the handler before its parent's summary info.
            handler.handleSummaryInfo(engine);

            Fields fields = engine.getFields();
            for (int p = 0; p < fields.getPromptFieldsCount(); p++) {
                PromptField pf = fields.getPromptField(p);
                // Prompts that only link a subreport to its parent are skipped, as are unused
                // prompts, so neither is listed nor translated.
                if (!pf.isSubreportLink() && pf.isUsed()) {
                    handler.handlePromptField(pf);
                }
            }

            // All formulas of the engine are passed in one call; the handler decides which labels
            // inside them apply.
            handler.handleFormula(Utils.getFormula(engine));
        } catch (StackOverflowError e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e, ErrorCode.translationStackOverflow, new Object[] { handler });
        }
    }

    /**
     * Dispatches on the element type; types without a case here (fields, lines, boxes and so on)
     * hold no translatable labels and are ignored.
     */
    private void checkElements(BaseHandler handler, Element[] elements) throws ReportException {
        for (int e = 0; e < elements.length; e++) {
            Element element = elements[e];
            switch (element.getType()) {
                case CCConstants.RD_TEXT_OBJECT:
                    checkTextElement(handler, (Text)element);
                    break;
                case CCConstants.RD_SUBREPORT_OBJECT:
                    // Recursion into the subreport engine; this is the path that can end in the
                    // StackOverflowError caught in checkEngine.
                    checkEngine(handler, ((Subreport)element).getEngine());
                    break;
                case CCConstants.RD_CHART_OBJECT:
                    // Only Chart2 charts are visited; other chart elements of this type pass
                    // without any handler call.
                    if (element instanceof Chart2) {
                        Chart2 chart = (Chart2)element;
                        handler.handleChartTitle(chart.getHeaderTitle());
                        handler.handleChartTitle(chart.getSubtitle());
                        handler.handleChartTitle(chart.getFootnote());
                        if (chart.getPlot() instanceof AbstractPlot) {
                            List<BaseAxis> axisList = ChartUtils.getAxis((AbstractPlot)chart.getPlot());
                            for (int a = 0; a < axisList.size(); a++) {
                                handler.handleChartTitle(axisList.get(a).getTitle());
                            }
                        } else if (chart.getPlot() instanceof CombinedPlot) {
                            CombinedPlot combinedPlot = (CombinedPlot)chart.getPlot();
                            for (int i = 0; i < combinedPlot.size(); i++) {
                                List<BaseAxis> axisList = ChartUtils.getAxis(combinedPlot.getPlot(i));
                                for (int a = 0; a < axisList.size(); a++) {
                                    handler.handleChartTitle(axisList.get(a).getTitle());
                                }
                            }
                        }

                        List<SummaryField> summaryField;
                        // A combined plot has no single dataset, so the data fields of all its sub
                        // plots are gathered into one list.
                        if (chart.getPlot() instanceof CombinedPlot) {
                            CombinedPlot combinedPlot = (CombinedPlot)chart.getPlot();
                            summaryField = new ArrayList<SummaryField>();
                            for (int i = 0; i < combinedPlot.size(); i++) {
                                summaryField.addAll(combinedPlot.getPlot(i).getDataset().getDataFields());
                            }
                        } else {
                            summaryField = chart.getPlot().getDataset().getDataFields();
                        }
                        for (SummaryField field : summaryField) {
                            if (field == null) {
                                continue;
                            }
                            String name = DChartUtilities.generateLocalizedSummaryFieldName(chart, field.getField(),
                                field.getSummaryOperation(), field.getSummaryNth(), 0, field.getShowPercentVal());
                            // A summary field whose name still equals the generated localized
                            // default is not treated as a label; only a custom name is passed to
                            // the handler.
                            if (!field.getName().equals(name)) {
                                handler.handleChartSumField(field);
                            }
                        }
                    }
                    break;
                case CCConstants.RD_CROSS_TAB_OBJECT:
                    CrossTab crossTab = (CrossTab)element;
                    for (int i = 0; i < crossTab.getRowCount(); i++) {
                        Text textElement = crossTab.getRow(i).getTextElement();
                        if (textElement != null) {
                            checkTextElement(handler, textElement);
                        }
                    }

                    for (int i = 0; i < crossTab.getColumnCount(); i++) {
                        Text textElement = crossTab.getColumn(i).getTextElement();
                        if (textElement != null) {
                            checkTextElement(handler, textElement);
                        }
                    }
                    // The cross tab's description section holds ordinary elements, so it goes back
                    // through checkElements and may itself contain subreports or charts.
                    checkElements(handler, crossTab.getDescriptionSection().getElements());
                    break;
                case CCConstants.RD_FORMFIELD:
                    List<String> list = ((FormFieldElement)element).getItemLabels();
                    // Form fields without item labels return null here and are skipped.
                    if (list != null) {
                        handler.handleList(list);
                    }
                    break;
            }
        }
    }

    /**
     * Each paragraph is handled as a whole first and then part by part; only plain text parts are
     * passed on, field parts are not.
     */
    private void checkTextElement(BaseHandler handler, Text text) {
        for (int p = 0; p < text.getParagraphCount(); p++) {
            Paragraph paragraph = text.getParagraph(p);
            // The paragraph is normalized before it is read, so the handler sees its parts in
            // normalized form, which may differ from how they were stored.
            paragraph.normalize(false);

            handler.handleParagraph(paragraph);
            for (int t = 0; t < paragraph.getPartCount(); t++) {
                Element part = paragraph.getPart(t);
                switch (part.getType()) {
                    case CCConstants.RD_TEXT_ELEMENT:
                        handler.handleTextPart((TextPart)part);
                        break;
                }
            }
        }
    }
}
