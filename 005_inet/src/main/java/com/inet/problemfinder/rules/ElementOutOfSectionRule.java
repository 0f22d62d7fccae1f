package com.inet.problemfinder.rules;

import com.inet.problemfinder.DefaultProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.i18n.ProblemFinderMessages;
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
 * This class checks if any ReportComponent is out of bounds.
 * 
 */
public class ElementOutOfSectionRule extends AbstractRuleElement {

    @Override
    protected ProblemFinderWarning checkElement(final Engine engine, final Element element) {
        int sectionWidth = 0;
        // The parent of every checked element is assumed to be a Section.
        Section section = (Section)element.getParent();
        try {
            ReportProperties props = engine.getReportProperties();
            // A subreport that is not on demand is limited by the width of its subreport element,
            // anything else by paper width minus left and right margins.
            if (engine.isSubEngine() && !engine.getSubReportElement().isOnDemand()) {
                sectionWidth = engine.getSubReportElement().getWidth(); // width of the subreport element
            } else {
                sectionWidth = props.getPaperWidth() - props.getMarginLeft() - props.getMarginRight(); // page width without margins
            }
            // In multi-column format the label width replaces both limits for the detail section
            // only.
            if (props.isFormatWithMultipleColumns() && section.getType() == Section.DETAIL) {
                // column mode -> label width
                sectionWidth = props.getLabelWidth();
            }
            // An element whose right edge lands exactly on the limit is accepted.
            if (element.getX() + element.getWidth() <= sectionWidth) {
                return null;
            }
            if (element instanceof CrossTab || element.isInCrossTab()) { // cross tabs are not analysed
                return null;
            }
            final AbstractAction action = new WidthAutofixAction(element, sectionWidth);
            ProblemFinderWarning.Severity severity = ProblemFinderWarning.Severity.WARNING;
            if (section.isSuppress()) {
                severity = ProblemFinderWarning.Severity.INFO;
            }
            final String elementDescription = ProblemFinderMessages.describeElement(element);
            final String warnMessage =
                    ProblemFinderMessages.formatMessage("ProblemFinder.Rule.ElementOutOfSection.warn", elementDescription);
            return new DefaultProblemFinderWarning(element, severity, this, warnMessage, elementDescription, action);
        } catch (ReportException e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(e);
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String getRuleLabel() {
        return ProblemFinderMessages.getMessage("ProblemFinder.Rule.ElementOutOfSection.label");
    }

    /**
     * A width autofix.
     */
    class WidthAutofixAction extends AbstractAction {

        private Element element;

        private int width;

        /**
         * Create an action which moves the element into the section bounds and to a width that is possible.
         * 
         * @param element the element with the warning
         * @param widthIn14400th the sections maximum width
         */
        public WidthAutofixAction(final Element element, final int widthIn14400th) {
            super(ProblemFinderMessages.getMessage("ProblemFinder.Rule.ElementOutOfSection.AutofixDetail"));
            this.element = element;
            this.width = widthIn14400th;
        }

        /** {@inheritDoc} */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Only elements wider than the limit are shrunk; a picture keeps its aspect ratio by
            // scaling its height by the same factor, rounded down, e.g. width 2000 to 1500 scales
            // height 800 to 600.
            if (width - element.getWidth() < 0) {
                // we have to shorten the element
                if (element instanceof Picture) {
                    Picture picture = (Picture)element;
                    double ratio = (double)width / element.getWidth();
                    picture.setHeight((int)Math.floor(picture.getHeight() * ratio)); //shorten the picture together with its width
                }
                if (element instanceof AbstractLineElement) {
                    int x2 = ((AbstractLineElement)element).getX2();
                    ((AbstractLineElement)element).setX2(x2 - (element.getWidth() - width));
                } else {
                    element.setWidth(width); // shrink the element to the section width
                }
            }
            // put the element into the right bounds
            element.setX(width - element.getWidth());
            if (element instanceof AbstractLineElement) {
                ((AbstractLineElement)element).setX2(width);
            }
        }
    }
}
