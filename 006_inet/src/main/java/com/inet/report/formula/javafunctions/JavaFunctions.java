package com.inet.report.formula.javafunctions;

import com.inet.report.Engine;
import com.inet.report.GroupContainer;
import com.inet.report.formula.FormulaEvaluator;

/**
 * Methods of this class can be used to register a {@link MethodProvider} to the API.
 */
public class JavaFunctions
{
    /**
     * Sets an implementation of the interface {@link MethodProvider} for the report API.
     * 
     * @param engine the engine to set the provider for
     * @param provider an implementation of the interface {@link MethodProvider}
     * @see ConfigBasedMethodProvider
     */
    public static void setMethodProvider( Engine engine, MethodProvider provider )
    {
        GroupContainer.getInstance( engine ).setMethodProvider( provider );
    }

    /**
     * Returns the current implementation of the interface {@link MethodProvider} for the specific engine instance.
     * 
     * @param  engine the engine to get the provider for
     * @return the methodProvider
     * @see    #setMethodProvider(Engine, MethodProvider)
     */
    public static MethodProvider getMethodProvider( Engine engine )
    {
        return GroupContainer.getInstance( engine ).getMethodProvider();
    }

    /**
     * Get the default {@link MethodProvider}.
     * 
     * @return This is also a predefined {@link MethodProvider}
     * @see com.inet.report.formula.javafunctions.MethodProvider
     */
    public static MethodProvider createDefaultMethodProvider()
    {
        return FormulaEvaluator.createDefaultMethodProvider();
    }

}
