/*
 * Reports elements whose right edge reaches past the usable width of their section, and offers a
 * fix that pulls them back inside. check derives that width from the subreport element, from the
 * paper and margins, or from the label width of multi-column detail sections, and it skips cross
 * tabs and their contents. AutoFixAction, built with that width, shrinks an element that is too
 * wide and then aligns its right edge with the limit.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.AbstractLineElement;
import com.inet.report.BaseUtils;
import com.inet.report.CrossTab;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Picture;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.Section;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Check every elements if he is fully in the area. This does't work for cross tabs!
 */
public class RuleElementOutOfSection extends AbstractRuleElement {

    @Override
    protected ProblemFinderWarning check(Engine e, Element element) {
        Section section = (Section)element.getParent();
        try {
            ReportProperties rp = e.getReportProperties();
            int areaWidth;
            // A subreport that is not on demand is bounded by its own element width; otherwise the
            // limit is paper width minus both margins, e.g. 12000 - 1000 - 1000 = 10000.
            if (e.isSubEngine() && e.getSubReportElement().isOnDemand() == false) {
                areaWidth = e.getSubReportElement().getWidth();
            } else {
                areaWidth = rp.getPaperWidth() - rp.getMarginLeft() - rp.getMarginRight();
            }
            // multiple columns in the detail area
            if (rp.isFormatWithMultipleColumns() && section.getType() == 2) {
                areaWidth = rp.getLabelWidth();
            }

            int elementX = element.getX();
            int elementWidth = element.getWidth();
            // Example: with a limit of 10000, an element at x 9000 with width 2000 ends at 11000
            // and is reported; the fix moves it to x 8000.
            if (elementX + elementWidth <= areaWidth || element instanceof CrossTab || element.isInCrossTab()) {
                return null;
            }
            AutoFixAction autofix = new AutoFixAction(element, areaWidth);

            ProblemFinderWarning.Type t = ProblemFinderWarning.Type.WARNING;
            if (section.isSuppress()) {
                t = ProblemFinderWarning.Type.INFO;
            }
            String type = Msg.getElementDisplayName(element);
            return new ProblemFinderWarningImpl(element, t, this, Msg.getMsg(
                    "ProblemFinder.Rule.ElementOutOfSection.warn", type), type, autofix);
        } catch (ReportException e1) {
            // If the report properties or the subreport element cannot be read, the result is no
            // warning rather than an error.
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(e1);
            }
            return null; // no error can be detected
        }
    }

    @Override
    public String getRuleLabel() {
        return Msg.getMsg("ProblemFinder.Rule.ElementOutOfSection.label");
    }

    /**
     * This action moves and, if needed, resizes the element so that it fits into the section width.
     */
    class AutoFixAction extends AbstractAction {
        private Element element;

        /**
         * Holds the usable width computed in check, which is not necessarily the paper width.
         */
        private int pageWidth;

        public AutoFixAction(Element element, int pageWidth) {
            super(Msg.getMsg("ProblemFinder.Rule.ElementOutOfSection.AutofixDetail"));
            this.element = element;
            this.pageWidth = pageWidth;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // resize element if the sections width smaller then the element
            if (pageWidth - element.getWidth() < 0) {
                // A picture's height is scaled by the same factor as its width so its proportions
                // stay, e.g. 12000 x 6000 fitted into 10000 gives a factor of 0.833 and a height
                // of 5000.
                if (element instanceof Picture) {
                    Picture picture = (Picture)element;
                    double factor = (double)pageWidth / element.getWidth();
                    picture.setHeight((int)Math.floor(picture.getHeight() * factor));
                }

                if (element instanceof AbstractLineElement) {
                    AbstractLineElement line = (AbstractLineElement)element;
                    // A line is narrowed by moving its end point X2 left by the overflow instead
                    // of setting a width.
                    line.setX2(line.getX2() - (element.getWidth() - pageWidth));
                } else {
                    element.setWidth(pageWidth);
                }
            }

            // Runs after any resize so the right edge lands on the limit; an element as wide as
            // the area ends up at x 0.
            element.setX(pageWidth - element.getWidth());

            if (element instanceof AbstractLineElement) {
                AbstractLineElement line = (AbstractLineElement)element;
                line.setX2(pageWidth);
            }
        }
    }

}
