/*
 * Decides whether a text or field element shows anything by passing its strings through a line
 * writer, and returns the element's height plus extra height, or 0 when nothing would be shown.
 * The static factory builds the builder around a fresh element list. For a text element each
 * paragraph part becomes one run. For a field element the value is formatted, checked for
 * duplicate suppression and laid out either as plain text or through a handler chosen by text
 * mode. Layout exceptions are logged only when detail logging is enabled and never stop the
 * method.
 */
package com.inet.report;

import com.inet.report.formula.FormulaErrors;
import com.inet.report.layout.LayoutRule;
import com.inet.report.layout.RtfHandler;
import com.inet.report.layout.TextRun;

/** You are not authorized to create instances on this class. */
public final class TextLayoutBuilder
 extends LayoutHelper
{
    /**
     * One shared run style, so every run started below carries the same empty styling.
     */
    private static final com.inet.report.layout.RunStyle emptyLayout = new com.inet.report.layout.RunStyle();

    /** Creates a layouter for the given context. */
    static final TextLayoutBuilder create(RenderContext ra)
    {
        ElementList elems = new ElementList();
        // The same ElementList is both the element list argument and the only extra layout rule.
        LayoutRule[] extraLayouters = new LayoutRule[ ]{elems};
        return new TextLayoutBuilder(ra, elems, extraLayouters);
    }

    /** Create layouter. */
    private TextLayoutBuilder(ReportContext ra, ElementList elems, LayoutRule[] extraLayouters)
    {
        super(ra, null, elems, new ChildrenLayout(), extraLayouters);
    }

    /** Measure a text or field element. */
    final public int layoutElement(Element element, ReportContext ra, boolean isField)
    {
        com.inet.report.layout.LineWriter layouter = new com.inet.report.layout.LineWriter(Integer.MAX_VALUE, layouters);
        // begin must come before any startRun or append, and finish below closes the writer on
        // both paths.
        layouter.begin();
        if (!isField)
        {
            Text text = (Text) element;

            boolean empty = true;

            Paragraph[] paragraphs = text.paragraphs;

            // A null paragraphs array skips the loop, leaves empty true and returns 0.
            for (int p = 0; paragraphs != null && p < paragraphs.length; p++)
            {

                AbstractFontElement[] elms = paragraphs[p].elements;

                for (int i = 0, ln = elms.length; i < ln; i++)
                {

                    String s = null;

                    AbstractFontElement elm = elms[i];

                    switch (elms[i].elementType)
                    {
                        case 59: // text part

                            s = elm.label;

                            break;
                        case 60: // field part

                            try
                            {
                                FieldPart field = (FieldPart) elm;
                                s = field.formatText(ra, ra.getFieldValue(false, elm.dataField));
                            }
                            catch (ReportException e)
                            {
                                // A formatting failure lays out the exception message instead; a
                                // null message is then skipped by the blank check.
                                s = e.getMessage();
                            }

                            break;
                        default:
                            // This error text is not blank, so it counts as content and clears
                            // empty.
                            s = "Error - neither text nor field";
                            break;
                    }

                    // Null or whitespace-only parts neither start a run nor clear empty; a text of
                    // only "  " parts returns 0.
                    if ((s == null) || (s.trim().length() == 0))
                    {
                        continue;
                    }

                    empty = false;
                    layouter.startRun(new TextRun(emptyLayout, 0, 0));
                    try
                    {
                        // A failed append is swallowed and the loop moves on to the next part,
                        // with empty already false.
                        layouter.append(s);
                    }
                    catch (com.inet.report.layout.LayoutException e)
                    {
                        if (ReportViewerSupport.isDetailEnabled())
                        {
                            ReportViewerSupport.logDebug(e.toString());
                        }
                    }

                }

            }

            if (empty)
            {
                return 0;
            }

        }
        else
        {
            FieldElement fieldElement = (FieldElement) element;
            String s = null;
            Object o = null;
            try
            {
                Field field = fieldElement.dataField;
                // Cross-tab elements use their stored label instead of reading a field value.
                if (!fieldElement.inCrossTab)
                {
                    o = ra.getFieldValue(false, field);
                    if (o == null)
                    {
                        s = null;
                    }
                    else
                    {
                        s = fieldElement.formatValue(ra, o);
                    }
                }
                else
                {
                    s = fieldElement.label;
                }

                // For type 12 the formatted string replaces the raw value, so the duplicate check
                // below compares text.
                if (field != null && field.type == 12)
                {
                    o = s;
                }
            }
            catch (Throwable th)
            {
                ReportViewerSupport.logTrace(th);
                // String.valueOf turns a null message into "null", so an error still yields
                // non-empty text that gets laid out.
                s = String.valueOf(th.getMessage());
                ra.getErrorSink().setErrorMsg(s);
            }
            if (s == null || s.length() == 0)
            {
                // Returning here skips the duplicate check, so previewValue is not updated for
                // empty values.
                return 0;
            }
            // With values A, A, B the second call returns 0; the third moves A into defaultValue
            // and stores B as previewValue.
            if (fieldElement.evalSuppressIfDuplicated(ra))
            {
                if (0 == FormulaErrors.compareValues(fieldElement.previewValue, o))
                {
                    return 0;
                }
                fieldElement.defaultValue = fieldElement.previewValue;
                fieldElement.previewValue = o;
            }

            try
            {
                int textMode = fieldElement.getTextMode(ra);
                // Modes 1 and 2 go through an RtfHandler with the evaluated font and alignment;
                // every other mode appends the plain string.
                switch (textMode)
                {
                    default:
                        layouter.startRun(new TextRun(emptyLayout, 0, 0));
                        layouter.append(s);
                        break;
                    case 1:
                    case 2:
                        // formatted text is handed to a dedicated layouter
                        RtfHandler sink = LayoutHelper.createLayouter(textMode);
                        sink.emitField(s,
                                       fieldElement.evalFontName(ra),
                                       fieldElement.evalFontSize(ra),
                                       fieldElement.evalFontStyle(ra),
                                       fieldElement.evalFontColor(ra),
                                       fieldElement.evalHorAlign(ra));

                        sink.process(layouter, ra);
                        break;
                }

            }
            catch (com.inet.report.layout.LayoutException e)
            {
                if (ReportViewerSupport.isDetailEnabled())
                {
                    ReportViewerSupport.logDebug(e.toString());
                }
            }
        }

        try
        {
            // finish runs even when an earlier append failed.
            layouter.finish();
        }
        catch (com.inet.report.layout.LayoutException e)
        {
            if (ReportViewerSupport.isDetailEnabled())
            {
                ReportViewerSupport.logDebug(e.toString());
            }
        }

        // The result does not depend on the laid-out text; only the earlier returns of 0 depend on
        // content.
        return element.height + element.extraHeight;
    }

}
