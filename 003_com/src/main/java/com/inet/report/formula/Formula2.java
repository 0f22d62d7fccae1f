package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.ReportException;
import com.inet.report.formula.debug.DebugHook;

/**
 * Wird verwendet
 * <ul>
 * <li>zur Auswertung von SelectionFormulas, Conditional Formattings, Chart Optionen und
 * Datenbankabfragen</li>
 * </ul>
 * 
 */
public interface Formula2
{

    /**
     * Parst den Formelstring.
     * 
     * @throws ReportException
     */
    public void parse() throws ReportException;

    /**
     * @return the result of the formula
     * @throws ReportException
     */
    public Object getResult() throws ReportException;

    /**
     * liefert die Konstante des Typs, den die Formel evaluiert.
     * 
     * @return Konstant des Types dessen Wert die Formel evaluiert
     * @throws ReportException
     */
    public int getValueType(boolean includeParameterFields) throws ReportException;

    /**
     * prueft, ob die Formel in der jeweiligen Evaluationstime verwendet werden darf
     * 
     * @throws ReportException
     */
    public void checkContext() throws ReportException;

    /**
     * gitb zurueck, wird eine Formel in einem Stikten Modus ausgewertet
     * 
     * @return
     */
    public boolean isStrictMode();

    /**
     * @param ignoreNull
     */
    public void setIgnoreNull(boolean ignoreNull);

    /**
     * Konvertiert den Formelstring in ein SQL kompatiblen Stringausdruck.
     * 
     * @return the SQL result
     * @throws ReportException
     */
    public ToSQLResult toSql(Database database, boolean asConstraint, boolean allowArray) throws ReportException;

    /**
     * @throws ReportException
     */
    public void optimize() throws ReportException;

    /**
     * @return true if that Formula returns a constant
     */
    public boolean isConstant();

    /**
     * @return true if that Formula returns null
     * @throws ReportException
     */
    public boolean isEmpty() throws ReportException;

    /**
     * @return the evaluate time
     * @throws ReportException
     */
    public int getEvaluateTime() throws ReportException;

    /**
     * Instances from FormulaTypeNames.createFormula are not parsed yet; parse() must run before
     * getResult(), as createAndParseFormula and evaluate do.
     */
    public void setDebugger(DebugHook debugger);

    /**
     * Setzt neue Formel
     * 
     * @param newFormula
     */
    public void setFormulaText(String newFormula);
}
