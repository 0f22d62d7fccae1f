/*
 * Flags elements whose height or width is at most 30, skipping cross-tabs and their contents, and
 * offers an autofix that enlarges the failing dimension. Elements of type 37, which
 * getElementTypeName labels "Line", are flagged only when both dimensions are at most 30. Other
 * elements get the height test first, unless they can grow, and then the width test. The warning
 * is INFO when the element or its parent section is suppressed. ToSmallFixAction sets the width to
 * 300, shifting a Line left if that puts it past the printable width, or sets the height to the
 * font height for font elements and to 300 otherwise.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.AbstractFontElement;
import com.inet.report.AbstractLineElement;
import com.inet.report.CrossTab;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Line;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.Section;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;

public class RuleElementToSmall extends AbstractRuleElement
{

	/**
	 * Check if a the <code>Element</code> is to small, which means that it hast
	 * a width or height not larger than 30
	 */
	@Override
	protected ProblemFinderWarning check( final Engine engine, final Element element)
	{
		ProblemFinderWarning warning = null;
		// Returns null here, since warning has not been assigned.
		if(element instanceof CrossTab || element.isInCrossTab())
		{
			return warning;
		}
		boolean toSmall = false;

		// a line ending in another section is not checked for its height
		if(element instanceof AbstractLineElement)
		{
			Section end = ((AbstractLineElement)element).getEndSection();
			if(end != null && end != element.getParent())
			{
				// A line element ending in another section skips both the type 37 test and the
				// height test; the width test still applies to non-type-37 line elements.
				toSmall = true;
			}
		}

		ProblemFinderWarning.Type problemType = ProblemFinderWarning.Type.WARNING;

		String warn;
		final String elementName = Msg.getElementDisplayName(element);
		ProblemFinderWarningImpl problem;

		Object parent = element.getParent();

		// The element's own flag wins; the section is consulted only when the element is not
		// suppressed and its parent is a Section.
		boolean suppress = element.isSuppress();
		if(!suppress && parent instanceof Section)
		{
			suppress = ((Section)parent).isSuppress();
		}
		if(suppress)
		{
			problemType = ProblemFinderWarning.Type.INFO;
		}

		if(element.getType() == 37)
		{
			// Both dimensions must be small: 20 by 10 warns, while 20 by 500 does not. The fix
			// then widens the element.
			if(!toSmall && element.getHeight()<= 30 && element.getWidth() <= 30)
			{
				ToSmallFixAction autoFix =new ToSmallFixAction( engine,element, true );
				warn = Msg.getMsg( "ProblemFinder.Rule.ElementToSmall.warnLine", elementName );
				problem = new ProblemFinderWarningImpl( element, problemType, this, warn, elementName, autoFix );
				return problem;
			}
		}else{
			boolean hasHeightGrow = false;
			// A growing element is not judged by its designed height.
			if (element.isCanGrow() || (element.getCanGrowFormula() != null && !element.getCanGrowFormula().isEmpty()))
			{
				hasHeightGrow = true;
			}
			if(!toSmall && !hasHeightGrow && element.getHeight()<= 30)
			{
				ToSmallFixAction autoFix =new ToSmallFixAction( engine,element, false );
				warn = Msg.getMsg( "ProblemFinder.Rule.ElementToSmall.warnHeight", elementName );
				problem = new ProblemFinderWarningImpl( element, problemType, this, warn, elementName, autoFix );
				return problem;
			}
			else if(element.getWidth() <= 30)
			{
				ToSmallFixAction autoFix =new ToSmallFixAction( engine,element, true );
				warn = Msg.getMsg( "ProblemFinder.Rule.ElementToSmall.warnWidth", elementName );
				problem = new ProblemFinderWarningImpl( element, problemType, this, warn, elementName, autoFix );
				return problem;
			}
		}
		return warning;
	}

	private class ToSmallFixAction extends AbstractAction
	{

		private Element element;
		private boolean fixWidth;
		private Engine engine;

		public ToSmallFixAction(final Engine engine, final Element element, final boolean fixWidth){
			super(Msg.getMsg("ProblemFinder.Rule.ElementToSmall.AutofixDetail"));
			this.engine = engine;
			this.element = element;
			this.fixWidth = fixWidth;
		}

		@Override
		public void actionPerformed( ActionEvent e )
		{
			if(fixWidth)
			{
				try
				{
					// The new width is always 300, whatever it was before.
					element.setWidth( 300 );
					ReportProperties rProperties = engine.getReportProperties();
					/*
					* Check for the width of section.
					* If the right side of a line is now outside of the section,
					* move the line to the left
					*/
					int section_width =
						rProperties.getPaperWidth() -
						rProperties.getMarginLeft() -
						rProperties.getMarginRight();


					// Only a Line is moved: x 9800 with width 300 passes a limit of 10000, so x
					// becomes 9500 and X2 moves left by the same 300.
					if(element.getX() + element.getWidth()>section_width&& element instanceof Line){
						element.setX(element.getX()-300);
						((Line)element).setX2(((Line) element).getX2()-300);
					}
				}
				catch( ReportException e1 )
				{

				}
			}
			else
			{
				// Elements without a font fall back to 300.
				int newHeight = 300;
				if( element instanceof AbstractFontElement )
				{
					Font f =
						new Font(
							((AbstractFontElement)element).getFontName(), ((AbstractFontElement)element).getFontStyle(),
							((AbstractFontElement)element).getFontSizeTwips() );
					final JLabel label = new JLabel();
					// A JLabel supplies the font metrics, and ascent plus descent gives the height
					// needed for one line of that font.
					FontMetrics metrics = label.getFontMetrics( f );
					newHeight = metrics.getAscent() + metrics.getDescent();
				}
				element.setHeight( newHeight );
			}
		}
	}

	@Override
	public String getRuleLabel()
	{
		return Msg.getMsg( "ProblemFinder.Rule.ElementToSmall.label" );
	}


}
