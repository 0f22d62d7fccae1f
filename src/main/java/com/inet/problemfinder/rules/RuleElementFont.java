/*
 * Flags elements that cannot grow and whose font is taller than the element. The line height is
 * measured with AWT font metrics: directly for single-font elements, and as the tallest part for
 * text objects. checkSize builds the warning with two fix actions, one that enlarges the element
 * to the measured height and one that lets it grow. It leaves out the grow action in page footer
 * sections.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.AbstractFontElement;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Paragraph;
import com.inet.report.Section;
import com.inet.report.Text;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Checks whether the font height fits into elements that are not allowed to grow.
 */
public class RuleElementFont extends AbstractRuleElement {

    @Override
    protected ProblemFinderWarning check(Engine e, Element element) {
        // An element that may grow, either by its flag or through a non-empty formula, is not
        // checked.
        if (element.isCanGrow() || (element.getCanGrowFormula() != null && !element.getCanGrowFormula().isEmpty())) {
            return null;
        }
        if (element instanceof AbstractFontElement) {
            AbstractFontElement fontElement = (AbstractFontElement)element;
            // The AWT font is created with the value of getFontSizeTwips as its size; ascent plus
            // descent gives the height of one line.
            FontMetrics fm =
                    Toolkit
                            .getDefaultToolkit()
                            .getFontMetrics(
                                            new Font(fontElement.getFontName(), fontElement.getFontStyle(),
                                                    fontElement.getFontSizeTwips()));
            int fontHeight = fm.getAscent() + fm.getDescent();
            return checkSize(element, fontHeight);
        } else if (element instanceof Text) {
            Text t = (Text)element;
            // The tallest part across all paragraphs decides the result; a text with no parts
            // keeps max at 0, which checkSize never reports for a non-negative element height.
            int max = 0;
            for (int i = 0; i < t.getParagraphCount(); i++) {
                Paragraph p = t.getParagraph(i);
                for (int j = 0; j < p.getPartCount(); j++) {
                    AbstractFontElement fontElement = (AbstractFontElement)p.getPart(j);
                    FontMetrics fm =
                            Toolkit
                                    .getDefaultToolkit()
                                    .getFontMetrics(
                                            new Font(fontElement.getFontName(), fontElement.getFontStyle(),
                                                    fontElement.getFontSizeTwips()));
                    int fontHeight = fm.getAscent() + fm.getDescent();
                    if (fontHeight > max) {
                        max = fontHeight;
                    }
                }
            }
            return checkSize(element, max);
        } else {
            // Any other element type produces no warning.
            return null;
        }
    }

    @Override
    public String getRuleLabel() {
        return Msg.getMsg("ProblemFinder.Rule.ElementFont.Label");
    }

    private ProblemFinderWarning checkSize(final Element element, final int height) {
        // Example: a measured height of 300 against an element height of 240 gives a warning whose
        // first fix sets the height to 300.
        if ((double)height > element.getHeight()) {
            Section section = (Section)element.getParent();
            // Both actions capture the element and the height, and they change the report only
            // when invoked from the warning.
            AbstractAction autofix = new AbstractAction(Msg.getMsg("ProblemFinder.Rule.ElementFont.AutofixDetail")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    element.setHeight(height);
                }
            };
            AbstractAction autofix2 = new AbstractAction(Msg.getMsg("ProblemFinder.Rule.ElementFont.AutofixDetail2")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    element.setCanGrow(true);
                }
            };

            ProblemFinderWarning.Type t = ProblemFinderWarning.Type.WARNING;
            // A suppressed parent section downgrades the warning to INFO.
            if (section.isSuppress()) {
                t = ProblemFinderWarning.Type.INFO;
            }

            String str = Msg.getElementDisplayName(element);
            String msg = Msg.getMsg("ProblemFinder.Rule.ElementFont.warn", str);
            // no "can grow" fix in the page footer
            if (section.getType() != 4) {
                return new ProblemFinderWarningImpl(element, t, this, msg, str, autofix, autofix2);
            } else {
                return new ProblemFinderWarningImpl(element, t, this, msg, str, autofix);
            }
        } else {
            return null; // no error detected
        }
    }
}
