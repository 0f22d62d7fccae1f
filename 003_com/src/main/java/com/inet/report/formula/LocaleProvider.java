package com.inet.report.formula;

import java.util.Locale;

/**
 * 
 * Kapselt alle noetigen Informationen die zur Auswertung von Formeln benoetigt werden
 */
public interface LocaleProvider
{

    /**
     * @return Locale des Benutzers
     */
    public Locale getUserLocale();

    /**
     * @return Locale fuer Formeln
     */
    public Locale getFormulaLocale();

    /**
     * @return Locale fuer die Datenbank
     */
    public Locale getDatabaseLocale();

    /**
     * In FormulaTypeNames this returns one shared context that is created lazily.
     */
    public EvalContext getEvalContext();
}
