/*
 * Flags elements whose font height is greater than the element height. The font height is the
 * ascent plus descent taken from AWT font metrics. Elements that can grow, by flag or by a
 * non-empty formula, are skipped. Single-font elements use their own font, and a Text element uses
 * the tallest part of any of its paragraphs. createWarning compares the two heights, picks WARNING
 * or INFO from the parent section's suppression, and attaches autofix actions that either set the
 * height to the measured font height or switch can-grow on.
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
import com.inet.report.Subreport;
import com.inet.report.Text;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Check whether the font of the element is higher than the element itself. Elements which can grow are not
 * checked.
 *
 */
public class RuleElementFont extends AbstractRuleElement
{
	@Override
	protected ProblemFinderWarning check( final Engine rpt, final Element element )
	{
		// A growing element expands when rendered, so its designed height cannot cut off the text;
		// an empty formula string counts as no formula.
		if( element.isCanGrow() || ( element.getCanGrowFormula() != null && !element.getCanGrowFormula().isEmpty() ) )
		{
			return null;
		}
		// Subreport elements are kept out of the single-font measurement even when they are font
		// elements.
		if(element instanceof AbstractFontElement && !(element instanceof Subreport))
		{
			AbstractFontElement fontElement = (AbstractFontElement)element;
			Font font = new Font(fontElement.getFontName(), fontElement.getFontStyle(), fontElement.getFontSizeTwips());
			FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
			// This height is compared directly with element.getHeight() in createWarning, so both
			// are treated as the same unit.
			int fontHeight = fontMetrics.getAscent()+fontMetrics.getDescent();
			//this could be a Text or Field element
			return createWarning( element, fontHeight );
		}
		else if(element instanceof Text)
		{
			Text text = (Text)element;
			// Starts at 0, so a Text with no paragraphs or parts never warns as long as its height
			// is not negative.
			int maxFontHeight = 0;
			// one or more paragraphs
			for (int cnt = 0; cnt < text.getParagraphCount(); cnt++)
			{
				Paragraph par = text.getParagraph(cnt);
				for (int partsCnt = 0; partsCnt < par.getPartCount(); partsCnt++)
				{
					// The cast requires every paragraph part to be an AbstractFontElement.
					AbstractFontElement part = (AbstractFontElement) par.getPart(partsCnt);
					java.awt.Font awtFont =
						new java.awt.Font( part.getFontName(), part.getFontStyle(), part.getFontSizeTwips() );
					FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(awtFont);
					int fontHeight = fontMetrics.getAscent()+fontMetrics.getDescent();
					// Only the tallest part counts: parts measuring 200 and 260 give 260.
					if (fontHeight > maxFontHeight)
					{
						maxFontHeight =fontHeight;
					}
				}
			}
			return createWarning(element, maxFontHeight);
		}
		return null;
	}

	@Override
	public String getRuleLabel()
	{
		return Msg.getMsg( "ProblemFinder.Rule.ElementFont.Label" );
	}

	private ProblemFinderWarning createWarning(final Element element, final int fontHeight)
	{
		// Only a strictly taller font warns: font 240 against height 200 warns, while 240 against
		// 240 does not.
		if( fontHeight > element.getHeight() )
		{
			// The cast requires the element's parent to be a Section.
			Section parent = (Section)element.getParent();
			final AbstractAction autofixDetail = new AbstractAction(
					Msg.getMsg( "ProblemFinder.Rule.ElementFont.AutofixDetail" ) )
			{

				@Override
				public void actionPerformed( ActionEvent e )
				{
					// Sets the height to exactly the measured value, so a later run no longer
					// warns because fontHeight is no longer greater than the height.
					element.setHeight( fontHeight );
				}
			};
			final AbstractAction autofixDetail2 = new AbstractAction(
					Msg.getMsg( "ProblemFinder.Rule.ElementFont.AutofixDetail2" ) )
			{

				@Override
				public void actionPerformed( ActionEvent e )
				{
					element.setCanGrow( true );
				}
			};

			ProblemFinderWarning.Type type = ProblemFinderWarning.Type.WARNING;
			// Content of a suppressed section is not printed, so the problem is only reported as
			// information.
			if(parent.isSuppress())
			{
				type = ProblemFinderWarning.Type.INFO;
			}
			String elementName = Msg.getElementDisplayName(element);
			String warnMsg = Msg.getMsg("ProblemFinder.Rule.ElementFont.warn",elementName);
			ProblemFinderWarningImpl warning;
			// sections of type 4 (page footer) get no can-grow fix
			if(parent.getType() != 4)
			{
				 warning = new ProblemFinderWarningImpl(element ,type, this, warnMsg,
						elementName, autofixDetail, autofixDetail2);
			}
			else
			{
				 warning = new ProblemFinderWarningImpl(element ,type, this, warnMsg,
						elementName, autofixDetail);
			}
			return warning;
		}
		return null;
	}
}
