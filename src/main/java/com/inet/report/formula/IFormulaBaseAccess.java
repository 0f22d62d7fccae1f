package com.inet.report.formula;

import java.util.Locale;

/**
 * Basic locale and runner access shared by the formula interfaces.
 */
public interface IFormulaBaseAccess {

    /**
     * Returns the locale used for resources, e.g. as default when requesting a language
     * resource bundle.
     *
     * @return The ressource locale.
     */
    Locale getRessourceLocale();

    /**
     * Returns the current client Locale.
     *
     * @return The current client Locale.
     */
    Locale getClientLocale();

    /**
     * Returns the runner for static unbound formulas.
     *
     * @return The runner for expressions without field context.
     */
    IFormulaRunner getStaticUnboundRunner();

    /**
     * Returns the server locale, used as default format locale for formula functions.
     *
     * @return The server locale.
     */
    Locale getServerLocale();

}
