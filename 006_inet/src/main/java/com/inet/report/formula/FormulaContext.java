package com.inet.report.formula;

import java.util.Currency;
import java.util.Locale;

/**
 * Provides the locale, currency and date context for the evaluation of formulas.
 */
public interface FormulaContext
{

    /**
     * Returns the currency to use within the formula.
     * 
     * @return The currency to use.
     */
    Currency getCurrency();

    /**
     * Returns the locale to use.
     * 
     * @return The locale.
     */
    Locale getLocale();

    /**
     * Returns the locale to use for number formatting.
     * 
     * @return The number locale.
     */
    Locale getNumberLocale();

    /**
     * Returns the {@link EvalContext} from a {@link FormulaContext}.
     * 
     * @return return the {@link EvalContext}.
     */
    EvalContext getDateContext();

}
