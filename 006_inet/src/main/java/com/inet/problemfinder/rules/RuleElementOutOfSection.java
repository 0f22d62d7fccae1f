/*
 * Warns when an element's right edge, x plus width, goes past the usable width. That width is the
 * subreport element's width for an embedded subreport that is not on demand, otherwise the paper
 * width minus both margins. The label width replaces it when multiple columns are formatted in
 * that section type. Cross-tabs and elements inside them are never flagged. The autofix shrinks an
 * element that is wider than the limit and then moves it so its right edge sits on the limit.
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
 * This Class checks if an <code>Element</code> is completely inside of the parent <code>Section</code>
 *
 */
public class RuleElementOutOfSection extends AbstractRuleElement
{

	@Override
	protected ProblemFinderWarning check( final Engine rpt, final Element element )
	{
		Section parent = (Section) element.getParent();
		try
		{
			ReportProperties rProperties = rpt.getReportProperties();
			int width;
			if (rpt.isSubEngine() && !rpt.getSubReportElement().isOnDemand()) 
			{
				width = rpt.getSubReportElement().getWidth();
			}else 
			{
				// Example: paper 12000 with margins 1000 and 1000 gives 10000.
				width = rProperties.getPaperWidth()-rProperties.getMarginLeft() -rProperties.getMarginRight();
			}
			// multiple columns in the detail section
			if(rProperties.isFormatWithMultipleColumns() && parent.getType() == 2)
			{
				width = rProperties.getLabelWidth();
			}

			/*
			 * Check if the width of the Element + the start point is larger than the width of the Section
			 */
			if( element.getX() + element.getWidth() > width )
			{
				if(element instanceof CrossTab || element.isInCrossTab()){
					return null;
				}
				// The limit is captured now; the fix uses this value even if the report properties
				// change before it runs.
				final OutOfSectionFixAction autoFix = new OutOfSectionFixAction(element, width);

				ProblemFinderWarning.Type type = ProblemFinderWarning.Type.WARNING;
				if(parent.isSuppress()){
					type  = ProblemFinderWarning.Type.INFO;
				}

				final String elementName = Msg.getElementDisplayName(element);
				final String msg = Msg.getMsg("ProblemFinder.Rule.ElementOutOfSection.warn",
						elementName);

				final ProblemFinderWarning warning = new ProblemFinderWarningImpl(element , type, this, msg,
						elementName, autoFix);
				return warning;
			}
		}
		catch( ReportException e )
		{
			if(BaseUtils.isDebug())
			{
				BaseUtils.debug(e);
			}
		}
		return null;
	}

	@Override
	public String getRuleLabel()
	{
		return Msg.getMsg("ProblemFinder.Rule.ElementOutOfSection.label");
	}

	class OutOfSectionFixAction extends AbstractAction
	{

		private Element element;
		private int sectionWidth;

		/**
		 * c'tor
		 */
		public OutOfSectionFixAction( Element element, int sectionWidth)
		{
			super(Msg.getMsg("ProblemFinder.Rule.ElementOutOfSection.AutofixDetail"));
			this.element = element;
			this.sectionWidth = sectionWidth;
		}

		@Override
		public void actionPerformed( final ActionEvent e )
		{

			// Only an element wider than the limit is shrunk; a narrower one is just moved.
			if(sectionWidth - element.getWidth() < 0)
			{
				if(element instanceof Picture)
				{
					Picture pic = (Picture)element;

					// A picture keeps its aspect ratio: limit 5000 and width 10000 give 0.5, so a
					// height of 4000 becomes 2000.
					double proportion = (double)sectionWidth / (double)element.getWidth();
					pic.setHeight((int)Math.floor(pic.getHeight() * proportion));
				}
				if(element instanceof AbstractLineElement)
				{
							// A line is shortened by moving its X2 left by the overhang instead of
							// by setting its width.
							int lineX2 = ((AbstractLineElement)element).getX2();
							((AbstractLineElement)element).setX2(lineX2 - (element.getWidth() -sectionWidth));
				}
				else
				{
					element.setWidth( sectionWidth );
				}
			}
			// Places the right edge exactly on the limit: width 2000 and limit 10000 give x 8000.
			element.setX(sectionWidth - element.getWidth());
			if(element instanceof AbstractLineElement)
			{
				((AbstractLineElement)element).setX2(sectionWidth);
			}
		}
	}

}
