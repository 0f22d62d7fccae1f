/*
 * Reports signature fields that break the rule of one signature per main report and none in a
 * subreport. findErrors walks the elements of every section in order, and check keeps the first
 * SignatureForm it sees in firstSignature. Any later signature, or any signature in a sub engine,
 * becomes an ERROR. The scan stops at the first warning, so at most one is returned, and null is
 * returned if the thread is interrupted.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SignatureForm;

import java.util.LinkedList;
import java.util.List;

/**
 * only one signature should be placed in a report, and none in a subreport.
 */
public class RuleElementSignature extends AbstractRuleElement
{
	/**
	 * Shared between check calls within one scan; it decides whether a signature is the first one.
	 */
	private SignatureForm firstSignature;

	/**
	 * c'tor
	 */
	public RuleElementSignature( )
	{
		firstSignature = null;
	}

	@Override
	public List<ProblemFinderWarning> findErrors( Engine engine )
	{
		List<ProblemFinderWarning> result = new LinkedList<ProblemFinderWarning>();
		if(engine == null)
		{
			return result;
		}
		// Reset so that a signature found in an earlier run is not taken as this report's first.
		firstSignature = null;
		try
		{
			List<Section> sections = engine.getSections();
			if( sections != null )
			{
				for( final Section section : sections )
				{
					for( final Element element : section.getElements() )
					{
						ProblemFinderWarning warning = check( engine, element );
						if( warning != null )
						{
							result.add( warning );
							// One warning is enough; no further elements are checked.
							return result;
						}
						// if the check/thread is canceld
						if( Thread.currentThread().isInterrupted() )
						{
							// Null tells the caller the scan was cancelled, which is distinct from
							// an empty list meaning no problems.
							return null;
						}
					}
				}
			}
		}
		catch( ReportException e )
		{
			if( BaseUtils.isDebug() )
			{
				BaseUtils.debug( e );
			}
		}
		return result;
	}

	@Override
	public String getRuleLabel()
	{
		return Msg.getMsg( "ProblemFinder.Rule.Signatures.label" );
	}

	/**
	 * @param rpt rpt
	 * @param element element
	 * @return the warning or null
	 */
	@Override
	public ProblemFinderWarning check( final Engine rpt, final Element element )
	{
		try
		{
			if( !( element instanceof SignatureForm ) )
			{
				return null;
			}
			// Checked before first-signature tracking, so inside a subreport every signature is an
			// error, including the first.
			if( rpt.isSubEngine() )
			{
				final String msg = Msg.getMsg( "ProblemFinder.Rule.SignatureInSubEngine.warn" );
				// The same text serves as both the message and the name argument.
				return new ProblemFinderWarningImpl( element, ProblemFinderWarning.Type.ERROR, this, msg, msg );
			}
			if( firstSignature == null )
			{
				firstSignature = (SignatureForm)element;
				return null;
			}
			else
			{
				final String msg = Msg.getMsg( "ProblemFinder.Rule.Signatures.warn" );
				return new ProblemFinderWarningImpl( element, ProblemFinderWarning.Type.ERROR, this, msg, msg );
			}
		}
		catch( ReportException e )
		{
		}
		// Also reached when isSubEngine throws a ReportException, which produces no warning.
		return null;
	}

}
