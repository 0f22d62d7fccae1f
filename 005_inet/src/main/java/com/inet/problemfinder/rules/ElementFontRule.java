/*
 * Flags fixed-height elements whose font needs more vertical room than the element provides, and
 * offers autofixes. The base class walks every element of every section and calls checkElement,
 * which measures the needed height with AWT font metrics. It passes that height to createWarning,
 * which compares it with the element height. If the font is taller, createWarning builds a warning
 * with one or two actions that change the element only when run.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.DefaultProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.i18n.ProblemFinderMessages;
import com.inet.report.AbstractFontElement;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Paragraph;
import com.inet.report.Section;
import com.inet.report.Subreport;
import com.inet.report.Text;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * This rule checks if the height of the element is high enough to display the height of the contained font and provides
 * an auto-fix.
 */
public class ElementFontRule extends AbstractRuleElement {

    @Override
    protected ProblemFinderWarning checkElement(final Engine engine, final Element element) {
        // Elements that may grow, by flag or by a non-empty can-grow formula, can expand at run
        // time, so they are never reported.
        if (element.isCanGrow() || element.getCanGrowFormula() != null && !element.getCanGrowFormula().isEmpty()) {
            return null;
        }
        if (element instanceof AbstractFontElement && !(element instanceof Subreport)) {
            final AbstractFontElement abst = (AbstractFontElement)element;
            // The needed height is the font's ascent plus descent, taken from a Font built with
            // the element's font name, style and twips size value; Subreport elements are excluded
            // by the check above.
            FontMetrics fm = Toolkit.getDefaultToolkit()
                    .getFontMetrics(new Font(abst.getFontName(), abst.getFontStyle(), abst.getFontSizeTwips()));
            return createWarning(element, fm.getAscent() + fm.getDescent());
        } else if (element instanceof Text) {
            Text txt = (Text)element;
            // For text elements the tallest part across all paragraphs decides. An empty text
            // keeps 0, so createWarning returns null for any element height of 0 or more.
            int mostHeight = 0;
            for (int t = 0; t < txt.getParagraphCount(); t++) {
                Paragraph paragraph = txt.getParagraph(t);
                for (int o = 0; o < paragraph.getPartCount(); o++) {
                    AbstractFontElement part = (AbstractFontElement)paragraph.getPart(o);
                    FontMetrics fm =
                            Toolkit.getDefaultToolkit().getFontMetrics(new Font(part.getFontName(), part.getFontStyle(), part.getFontSizeTwips()));
                    int height = fm.getAscent() + fm.getDescent();
                    if (height > mostHeight) {
                        mostHeight = height;
                    }
                }
            }
            return createWarning(element, mostHeight);
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String getRuleLabel() {
        return ProblemFinderMessages.getMessage("ProblemFinder.Rule.ElementFont.Label");
    }

    private ProblemFinderWarning createWarning(Element element, int height) {
        // Only a measured height strictly above the element's current height produces a warning;
        // an equal or lower height returns null.
        if (height > element.getHeight()) {
            Section section = (Section)element.getParent();
            // Both actions capture element and height and modify the element only when invoked:
            // this one sets the height to the measured value, the next one enables can-grow.
            final AbstractAction autofixHeight =
                    new AbstractAction(ProblemFinderMessages.getMessage("ProblemFinder.Rule.ElementFont.AutofixDetail")) {

                        @Override
                        public void actionPerformed(ActionEvent arg0) {
                            element.setHeight(height);
                        }
                    };
            final AbstractAction autofixGrow =
                    new AbstractAction(ProblemFinderMessages.getMessage("ProblemFinder.Rule.ElementFont.AutofixDetail2")) {

                        @Override
                        public void actionPerformed(ActionEvent even) {
                            element.setCanGrow(true);
                        }
                    };
            ProblemFinderWarning.Severity severity = ProblemFinderWarning.Severity.WARNING;
            // Elements in a section whose isSuppress is true are reported as INFO instead of
            // WARNING.
            if (section.isSuppress()) {
                severity = ProblemFinderWarning.Severity.INFO;
            }
            final String message = ProblemFinderMessages.describeElement(element);
            final String warnMessage = ProblemFinderMessages.formatMessage("ProblemFinder.Rule.ElementFont.warn", message);
            // Page footer sections are offered only the height autofix; every other section type
            // also gets the can-grow action.
            if (section.getType() != Section.PAGE_FOOTER) {
                return new DefaultProblemFinderWarning(element, severity, this, warnMessage, message, autofixHeight, autofixGrow);
            } else {
                return new DefaultProblemFinderWarning(element, severity, this, warnMessage, message, autofixHeight);
            }
        }
        return null;
    }
}
