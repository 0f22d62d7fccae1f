package com.inet.report;

import com.inet.report.i18n.Msg;

/**
 * Static helpers to get a formula value back to the report engine
 * after evaluating the formula.
 */
public class FormulaEvaluator {
    
    /** Conversion of formula to a string */
    public static String evaluateString( FormulaField formula, String defaultValue, Field field ) {
        try {
            // A null formula, null text or empty text returns the default without evaluating
            // anything.
            if( formula == null || formula.getFormula() == null || formula.getFormula().length() <= 0 ) 
                return defaultValue;
            // now we have a formula
            Object evaluated = formula.evaluate( field, defaultValue  );
            // Checked after evaluate, so a result is thrown away when evaluation leaves no formula
            // tree.
            if( formula.getFormulaTree() == null )
                return defaultValue;
            // the objects must be a string
            if( evaluated instanceof String )
            	return (String)evaluated;
            // A result that is not a String, including null, is logged and replaced by the
            // default.
            BaseUtils.info( Msg.getMsg( "InvalidFormString", formula, evaluated ) );
            return defaultValue;
        } catch( Exception ex ) {
            BaseUtils.printStackTrace( ex );
        }
        // anyway, if there was an unexpected exception, return the default value back
        // and let the report run in a 'partial' manner
        return defaultValue;
    }
    
    /** Conversion of formula to an integer */
    public static int evaluateInt( FormulaField formula, int defaultValue, Field field ) {
        try {
            if( formula == null || formula.getFormula() == null || formula.getFormula().length() <= 0 ) 
                return defaultValue;
            // now we have a formula
            Object evaluated = formula.evaluate( field, new Integer( defaultValue )  );
            if( formula.getFormulaTree() == null )
                return defaultValue;
            // the objects can be an int or long thus we check for Number
            if( evaluated == null )
                return defaultValue;
            if( evaluated instanceof Number )
                return ((Number)evaluated).intValue();
            BaseUtils.info( Msg.getMsg( "InvalidFormInteger", formula, evaluated ) );
            return defaultValue;
        } catch( Exception ex ) {
            BaseUtils.printStackTrace( ex );
        }
        // anyway, if there was an unexpected exception, return the default value back
        // and let the report run in a 'partial' manner
        return defaultValue;
    }
    
    /** Conversion of formula to a double */
    public static double evaluateDouble( FormulaField formula, double defaultValue, Field field ) {
        try {
            if( formula == null || formula.getFormula() == null || formula.getFormula().length() <= 0 ) 
                return defaultValue;
            // now we have a formula
            Object evaluated = formula.evaluate( field, new Double( defaultValue )  );
            if( formula.getFormulaTree() == null )
                return defaultValue;
            // the objects can be an int or double thus we check for Number
            if( evaluated == null )
                return defaultValue;
            if( evaluated instanceof Number )
                return ((Number)evaluated).doubleValue();
            BaseUtils.info( Msg.getMsg( "InvalidFormDouble", formula, evaluated ) );
            return defaultValue;
        } catch( Exception ex ) {
            BaseUtils.printStackTrace( ex );
        }
        // anyway, if there was an unexpected exception, return the default value back
        // and let the report run in a 'partial' manner
        return defaultValue;
    }
    
    /** Conversion of formula to a boolean */
    public static boolean evaluateBoolean( FormulaField formula, boolean defaultValue, Field field ) {
        try {
            if( formula == null || formula.getFormula() == null || formula.getFormula().length() <= 0 ) 
                return defaultValue;
            // now we have a formula
            Object evaluated = formula.evaluate( field, (defaultValue)?Boolean.TRUE:Boolean.FALSE  );
            if( formula.getFormulaTree() == null )
                return defaultValue;
            // the objects can be a Boolean or a Number
            if( evaluated == null )
                return false;
            if( evaluated instanceof Boolean )
                return ((Boolean)evaluated).booleanValue();
            if( evaluated instanceof Number )
                return ((Number)evaluated).intValue() != 0;
            BaseUtils.info( Msg.getMsg( "InvalidFormBoolean", formula, evaluated ) );
            return defaultValue;
        } catch( Exception ex ) {
            BaseUtils.printStackTrace( ex );
        }
        // anyway, if there was an unexpected exception, return the default value back
        // and let the report run in a 'partial' manner
        return defaultValue;
    }

    /** the method to evaluate any generic object */
    public static Object evaluateObject( FormulaField formula, Object defaultValue, Field field ) 
    {
        try {
            if( formula == null || formula.getFormula() == null || formula.getFormula().length() <= 0 ) 
                return defaultValue;
            // now we have a formula, evaluate it
            Object evaluated = formula.evaluate( field, defaultValue  );
            if( formula.getFormulaTree() == null )
               return defaultValue;
            // Unlike evaluateWithDefault, a null result is replaced by the default.
            return (evaluated!=null)?evaluated:defaultValue;
        } catch( Exception ex ) {
            BaseUtils.printStackTrace( ex );
        }
        // anyway, if there was an unexpected exception, return the default value back
        // and let the report run in a 'partial' manner
        return defaultValue;
    }

    /**
     * Returns the default value on an empty formula; otherwise the result
     * of the formula is returned even if it is null.
     */
    public static Object evaluateWithDefault( FormulaField formula, Object defaultValue, Field field ) 
    {
        try {
            // Emptiness is decided by isEmpty here, not by the length of the formula text.
            if( formula == null || formula.isEmpty() ) 
                return defaultValue;
            // now we have a formula, evaluate it
            Object evaluated = formula.evaluate( field, defaultValue  );
            if( formula.getFormulaTree() == null )
               return defaultValue;
            // A null result is passed on as null.
            return evaluated;
        } catch( Exception ex ) {
            BaseUtils.printStackTrace( ex );
        }
        // anyway, if there was an unexpected exception, return the default value back
        // and let the report run in a 'partial' manner
        return defaultValue;
    }

    /**
     * This variant throws an exception, which must be caught by the caller. Any
     * syntax errors should be reported to the caller.
     */
    public static Object evaluateRaw( FormulaField formula, Field field, Object defaultvalue  ) throws ReportException {
        // No checks and no catch: a null formula and every evaluation exception reach the caller.
        return formula.evaluate( field, defaultvalue );
    }
}
