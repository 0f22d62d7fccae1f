/*
 * Reports each JavaBean element whose bean class name is the name of ErrorJavaBean, and names in
 * the warning the class stored under a fixed key of the bean's "properties" value. check works on
 * one element at a time and gives null for every other element.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.JavaBean;
import com.inet.report.ReportException;
import com.inet.report.beans.ErrorJavaBean;

import java.util.Properties;

/**
 * Checks if there are JavaBean elements whose bean class could not be loaded.
 */
public class RuleInvalidJavaBean extends AbstractRuleElement {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel() {
        return Msg.getMsg( "ProblemFinder.Rule.InvalidJavaBean.label" );
    }

    /**
     * A bean that failed to load is replaced by an {@link ErrorJavaBean}; its original class name is reported.
     */
    @Override
    protected ProblemFinderWarning check( Engine engine, Element element ) {
        if( element instanceof JavaBean ) {
            JavaBean bean = (JavaBean)element;
            try {
                // Any other bean class name, including that of a bean that loaded, gives no
                // warning.
                if( !ErrorJavaBean.class.getName().equals( bean.getBeanClassName() ) ) {
                    return null;
                }
                Object props = bean.getBeanPropertyValue( "properties" );
                // If "properties" is not a Properties object or lacks the key, originalClassName
                // is null and null is passed to the message.
                String originalClassName = props instanceof Properties ? ((Properties)props).getProperty( "ErrorJavaBean.originalClassName" ) : null;
                return new ProblemFinderWarningImpl( element, ProblemFinderWarning.Type.WARNING, this,
                                                     Msg.getMsg( "ProblemFinder.Rule.InvalidJavaBean.warn", originalClassName ),
                                                     Msg.getElementDisplayName( element ) );
            } catch( ReportException e ) {
                // A ReportException while reading the bean is logged only when error logging is
                // on, and the element then gets no warning.
                if( BaseUtils.isError() ) {
                    BaseUtils.error( e );
                }
            }
        }
        return null;
    }
}
