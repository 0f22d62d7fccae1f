package com.inet.report.formula;

import java.util.Locale;

/**
 * The interface FormulaContext2 provides access to the context infos.
 */
public interface FormulaContext2
{

    /**
     * returns the message based Locale
     * @return Locale
     */
    Locale getMessageLocale();

    /**
     * returns the display Locale
     * @return Locale
     */
    public Locale getDisplayLocale();

    /**
     * returns the format based Locale
     * @return Locale
     */
    Locale getFormatLocale();

    /**
     * Get the formula context
     * @return context FormulaContext.
     */
    FormulaContext getSettings();
}
