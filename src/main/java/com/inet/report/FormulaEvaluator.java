package com.inet.report;

import com.inet.report.i18n.LocalizedMessages;

/**
 * Evaluator for formula evaluation during rendering. Catches all exceptions
 * and return the passed default value.
 */
public class FormulaEvaluator
{

    /**
     * Returns the String value from the passed Formula. If a problem occurs
     * or the formula is empty, the default value is returned.
     * 
     * @param formula Formula to evaluate
     * @param defaultValue Default value to return if formula is <code>null</code> or has no content.
     * @param field Field to evaluate the formula on.
     * @return the evaluated result or the given default value. 
     */
    public static String evaluateString( FormulaField formula, String defaultValue, Field field)
    {
        try
        {
            if( formula != null && formula.getFormula() != null && formula.getFormula().length() > 0)
            {
                Object obj = formula.eval( field, defaultValue);
                // A null formula tree after evaluation yields the default even when evaluate
                // returned a value.
                if( formula.getFormulaTree() == null)
                    return defaultValue;
                // A null result is not a String, so it also yields the default and logs a message.
                if( !(obj instanceof String))
                {
                    BaseUtils.info( LocalizedMessages.getMsg( "InvalidFormString", formula, obj));
                    return defaultValue;
                }
                return (String)obj;
            }
        }
        catch( Exception e)
        {
            BaseUtils.printStackTrace( e);
        }
        return defaultValue;
    }
    

    /**
     * Returns the int value from the passed Formula. If a problem occurs
     * or the formula is empty, the default value is returned.
     * 
     * @param formula Formula to evaluate
     * @param defaultValue Default value to return if formula is <code>null</code> or has no content.
     * @param field Field to evaluate the formula on.
     * @return the evaluated result or the given default value. 
     */
    public static int evaluateInt( FormulaField formula, int defaultValue, Field field)
    {
        try
        {
            if( formula != null && formula.getFormula() != null && formula.getFormula().length() > 0)
            {
                Object obj = formula.eval( field, new Integer( defaultValue));
                if( formula.getFormulaTree() == null)
                    return defaultValue;
                if( obj == null)
                    return defaultValue;
                if( !(obj instanceof Number))
                {
                    BaseUtils.info( LocalizedMessages.getMsg( "InvalidFormInteger", formula, obj));
                    return defaultValue;
                }
                // Non-integer numbers are truncated by intValue, e.g. 2.9 gives 2, and large longs
                // wrap.
                return ((Number)obj).intValue();
            }
        }
        catch (Exception e)
        {
            BaseUtils.printStackTrace( e);
        }
        return defaultValue;
    }

    /**
     * Returns the double value from the passed Formula. If a problem occurs
     * or the formula is empty, the default value is returned.
     * 
     * @param formula Formula to evaluate
     * @param defaultValue Default value to return if formula is <code>null</code> or has no content.
     * @param field Field to evaluate the formula on.
     * @return the evaluated result or the given default value. 
     */
    public static double evaluateDouble( FormulaField formula, double defaultValue, Field field)
    {
        try
        {
            if( formula != null && formula.getFormula() != null && formula.getFormula().length() > 0)
            {
                Object obj = formula.eval( field, new Double( defaultValue));
                if( formula.getFormulaTree() == null)
                    return defaultValue;
                if( obj == null)
                    return defaultValue;
                if( !(obj instanceof Number))
                {
                    BaseUtils.info( LocalizedMessages.getMsg( "InvalidFormDouble", formula, obj));
                    return defaultValue;
                }
                return ((Number)obj).doubleValue();
            }
            
        }
        catch (Exception e)
        {
            BaseUtils.printStackTrace( e);
        }
        return defaultValue;
    }
    
    
    /**
     * Returns the boolean value from the passed Formula. If a problem occurs
     * or the formula is empty, the default value is returned.
     * 
     * @param formula Formula to evaluate
     * @param defaultValue Default value to return if formula is <code>null</code> or has no content.
     * @param field Field to evaluate the formula on.
     * @return the evaluated result or the given default value. 
     */
    public static boolean evaluateBoolean( FormulaField formula, boolean defaultValue, Field field)
    {
        try
        {
            if( formula != null && formula.getFormula() != null && formula.getFormula().length() > 0)
            {
                Object obj = formula.eval( field, defaultValue ? Boolean.TRUE : Boolean.FALSE);
                if( formula.getFormulaTree() == null)
                    return defaultValue;
                // A null result gives false, not the default value, unlike the other typed
                // evaluators.
                if( obj == null)
                    return false;
                if( obj instanceof Boolean)
                {
                    return ((Boolean) obj).booleanValue();
                }
                if( !(obj instanceof Number))
                {
                    BaseUtils.info( LocalizedMessages.getMsg( "InvalidFormBoolean", formula, obj));
                    return defaultValue;
                }
                // Numbers are truncated first, so 0.5 counts as false and 1.5 as true.
                return ((Number)obj).intValue() != 0;
            }
        }
        catch (Exception e)
        {
            BaseUtils.printStackTrace( e);
        }
        return defaultValue;
    }
    
    /**
     * Returns the evaluated object value from the passed Formula. If a problem occurs,
     * the formula is empty or the result is <code>null</code>, the default value is returned.
     * 
     * @param formula Formula to evaluate
     * @param defaultValue Default value to return if formula is <code>null</code> or has no content.
     * @param field Field to evaluate the formula on.
     * @return the evaluated result or the given default value. 
     */
    public static Object evaluateObject( FormulaField formula, Object defaultValue, Field field)
    {
        try
        {
            if( formula != null && formula.getFormula() != null && formula.getFormula().length() > 0)
            {
                // A null result falls through to the default; evaluateObjectStrict returns null
                // instead.
                Object obj = formula.eval( field, defaultValue);
                if( formula.getFormulaTree() == null)
                    return defaultValue;
                if( obj != null)
                    return obj;
            }
        }
        catch (Exception e)
        {
            BaseUtils.printStackTrace( e);
        }
        return defaultValue;
    }

    /**
     * Returns the evaluated object value from the passed Formula, also if it is
     * <code>null</code>. If a problem occurs or the formula is empty, the default
     * value is returned.
     * 
     * @param formula Formula to evaluate
     * @param defaultValue Default value to return if formula is <code>null</code> or has no content.
     * @param field Field to evaluate the formula on.
     * @return the evaluated result or the given default value. 
     */
    public static Object evaluateObjectStrict( FormulaField formula, Object defaultValue, Field field)
    {
        try
        {
            if( formula != null && formula.getFormula() != null && formula.getFormula().length() > 0)
            {
                Object obj = formula.eval( field, defaultValue);
                if( formula.getFormulaTree() == null)
                    return defaultValue;
                // Null results are passed on unchanged; only an empty formula, a missing tree or
                // an exception give the default.
                return obj;
            }
        }
        catch (Exception e)
        {
            BaseUtils.printStackTrace( e);
        }
        return defaultValue;
    }

}
