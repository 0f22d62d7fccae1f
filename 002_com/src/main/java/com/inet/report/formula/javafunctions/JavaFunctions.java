package com.inet.report.formula.javafunctions;

import com.inet.report.Engine;
import com.inet.report.FormulaEngineSupport;

/**
 * Class to help report creator to register a Java Methods Provider.
 *
 */
public class JavaFunctions
{

    /**
     * Register a providers which delivers methods and fields that a exists in Java and could be
     * used in a formula.
     *
     * @param engine       The Engine
     * @param methodProvider The methodProvider that will be available for the engine.
     */
    public static void setMethodProvider( Engine engine, MethodProvider methodProvider )
    {
        // The provider is stored per engine, so each report can expose a different set of Java
        // functions.
        FormulaEngineSupport.forEngine( engine ).setMethodProvider( methodProvider );
    }

    /**
     * Returns the currently used {@link MethodProvider}.
     *
     * @param engine The Engine
     * @return the methonProvider or null
     * @see #setMethodProvider(Engine, MethodProvider)
     */
    public static MethodProvider getMethodProvider( Engine engine )
    {
        // This returns whatever provider was last set for this engine, or null.
        return FormulaEngineSupport.forEngine( engine ).getMethodProvider();
    }
}
