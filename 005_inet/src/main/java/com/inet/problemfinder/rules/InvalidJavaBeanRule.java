/*
 * Warns about JavaBean elements whose bean class is ErrorJavaBean, naming in the message the class
 * recorded under "ErrorJavaBean.originalClassName". Every other element, and every bean of a
 * different class, gives null. A ReportException while reading the bean is logged at error level
 * and also yields no warning.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.DefaultProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning.Severity;
import com.inet.problemfinder.i18n.ProblemFinderMessages;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.JavaBean;
import com.inet.report.ReportException;
import com.inet.report.beans.ErrorJavaBean;

import java.util.Properties;

/**
 * Checks if there are buggy JavaBean objects on the report.
 * 
 *
 */
public class InvalidJavaBeanRule extends AbstractRuleElement
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return ProblemFinderMessages.getMessage( "ProblemFinder.Rule.InvalidJavaBean.label" ); //$NON-NLS-1$
    }

    @Override
    protected ProblemFinderWarning checkElement( Engine report, Element element )
    {
        if( element instanceof JavaBean )
        {
            JavaBean bean = (JavaBean)element;
            try
            {
                // The comparison is an exact match on the fully qualified name of ErrorJavaBean.
                if( !bean.getBeanClassName().equals( ErrorJavaBean.class.getName() ) )
                {
                    return null;
                }
                // The bean property "properties" is cast to Properties. The original class name
                // read from it is passed to the message as is, and may be null if the key is
                // absent.
                String originalClassName = ((Properties)bean.getBeanPropertyValue( "properties" ))
                        .getProperty( "ErrorJavaBean.originalClassName" ); //$NON-NLS-1$ //$NON-NLS-2$
                return new DefaultProblemFinderWarning( element, Severity.WARNING, this, ProblemFinderMessages
                        .formatMessage( "ProblemFinder.Rule.InvalidJavaBean.warn", originalClassName ), //$NON-NLS-1$
                                                        ProblemFinderMessages.describeElement( element ) );

            }
            catch( ReportException e )
            {
                if( BaseUtils.isError() )
                {
                    BaseUtils.error( e );
                }
                return null;
            }

        }
        return null;
    }

}
