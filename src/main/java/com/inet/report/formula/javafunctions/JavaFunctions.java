package com.inet.report.formula.javafunctions;

import com.inet.report.Engine;
import com.inet.report.Report;

/**
 * Access the Java formula functions.
 * 
 *
 */

public class JavaFunctions
{
    /**
     * Sets the provider of Java methods.
     * 
    * @param engine an {@link Engine} object. 
     * @param provider the provider of Java methods
     */
    public static void setMethodProvider( Engine engine, MethodProvider provider )
    {
        Report.getFormula( engine ).setMethodProvider( provider );
    }

    /**
     * Get the provider of Java methods.
     * 
    * @param engine an {@link Engine} object. 
     * @return the provider of Java methods
     */
    public static MethodProvider getMethodProvider( Engine engine )
    {
        return Report.getFormula( engine ).getJavaFunctionsProvider();
    }

}
