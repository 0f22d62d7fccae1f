package com.inet.report;

import com.inet.report.i18n.MessageBundle;

/**
 * Die Klasse  vereinfacht es Formeln auszuwerten, wenn diese nicht aus eigentlichen Formelfeldern stammen.
 *
 * 
 */
public class FormulaEvaluator {

  /**
   * Liefert den String-Wert des FormulaFields, oder wenn dies nicht möglich ist den default-Wert.
   * @param p_fld        das FormulaFeld
   * @param p_default    der Default Wert
   * @param p_context    der Feld-Kontext
   * @return der Ergebnisstring, oder den default-Wert
   */
  public static String evaluateString( FormulaField p_fld, String p_default, Field p_context) {
    // Every method below returns p_default on a null field, an empty formula, a failed parse (a
    // null formula tree after evaluate) or any exception, so callers never see an error from them.
    try{
      if (p_fld==null){
        return p_default;
      }
      if (p_fld.getFormula() == null ||p_fld.getFormula().length()<=0) {
        return p_default;
      }
      Object val = p_fld.evaluate( p_context, p_default);
      // The tree is checked after evaluate because only evaluation shows whether the formula could
      // be parsed; the result of an unparsable formula is thrown away.
      if (p_fld.getFormulaTree()==null) {
        //Fehlerhaft
        return p_default;
      }
      if (val instanceof String) {
        return (String)val;
      } else {
        BaseUtils.info(MessageBundle.getMessage( "InvalidFormString", p_fld, val));
        return p_default;
      }
    } catch( Exception e) {
      BaseUtils.printStackTrace( e);
      return p_default;
    }
  }

  /**
   * Liefert den Integer-Wert des FormulaFields, oder wenn dies nicht möglich ist den default-Wert.
   * @param p_fld        das FormulaFeld
   * @param p_default    der Default Wert
   * @param p_context    der Feld-Kontext
   * @return der Ergebniswert, oder den default-Wert
   */
  public static int evaluateInt( FormulaField p_fld, int p_default, Field p_context) {
    try{
      if (p_fld==null){
        return p_default;
      }
      if (p_fld.getFormula() == null ||p_fld.getFormula().length()<=0) {
        return p_default;
      }
      // The default is boxed so that evaluate can return it typed as a number.
      Object val = p_fld.evaluate( p_context, new Integer( p_default));
      if (p_fld.getFormulaTree()==null) {
        //Fehlerhaft
        return p_default;
      }
      if (val==null) {
        return p_default;
      } else if (val instanceof Number) {
        // Fractions are cut off toward zero, e.g. 2.9 becomes 2 and -2.9 becomes -2.
        return ((Number)val).intValue();
      } else {
        BaseUtils.info(MessageBundle.getMessage( "InvalidFormInteger", p_fld, val));
        return p_default;
      }
    } catch( Exception e) {
      BaseUtils.printStackTrace( e);
      return p_default;
    }
  }

  /**
   * Liefert den Double-Wert des FormulaFields, oder wenn dies nicht möglich ist den default-Wert.
   * @param p_fld        das FormulaFeld
   * @param p_default    der Default Wert
   * @param p_context    der Feld-Kontext
   * @return der Ergebniswert, oder den default-Wert
   */
  public static double evaluateDouble( FormulaField p_fld, double p_default, Field p_context) {
    try{
      if (p_fld==null){
        return p_default;
      }
      if (p_fld.getFormula() == null ||p_fld.getFormula().length()<=0) {
        return p_default;
      }
      Object val = p_fld.evaluate( p_context, new Double( p_default));
      if (p_fld.getFormulaTree()==null) {
        //Fehlerhaft
        return p_default;
      }
      if (val==null) {
        return p_default;
      } else if (val instanceof Number) {
        return ((Number)val).doubleValue();
      } else {
        BaseUtils.info(MessageBundle.getMessage( "InvalidFormDouble", p_fld, val));
        return p_default;
      }
    } catch( Exception e) {
      BaseUtils.printStackTrace( e);
      return p_default;
    }
  }

  /**
   * Liefert den boolean-Wert des FormulaFields, oder wenn dies nicht möglich ist den default-Wert.
   * @param p_fld        das FormulaFeld
   * @param p_default    der Default Wert
   * @param p_context    der Feld-Kontext
   * @return der Ergebniswert, oder den default-Wert
   */
  public static boolean evaluateBoolean( FormulaField p_fld, boolean p_default, Field p_context) {
    try{
      if( p_fld==null )
         return p_default;
      if( p_fld.getFormula()==null || p_fld.getFormula().length()<=0 )
         return p_default;
      Object val = p_fld.evaluate( p_context, p_default ? Boolean.TRUE : Boolean.FALSE);
      if( p_fld.getFormulaTree()==null ) {
         return p_default; //Fehlerhaft
      }
      // Unlike the other typed variants, a null result gives false, not p_default. A number counts
      // as true when its int part is non-zero, so 0.5 gives false.
      if( val==null )
         return false;
      else if( val instanceof Boolean )
         return ((Boolean)val).booleanValue();
      else if( val instanceof Number )  //0 ist false, jeder andere Wert true
         return ((Number)val).intValue()!=0;
      BaseUtils.info( MessageBundle.getMessage( "InvalidFormBoolean", p_fld, val));
      return p_default;
    } catch( Exception e) {
      BaseUtils.printStackTrace( e);
      return p_default;
    }
  }

  /**
   * Liefert den Object-Wert des FormulaFields, oder wenn dies nicht möglich ist den default-Wert.
   * @param p_fld        das FormulaFeld
   * @param p_default    der Default Wert
   * @param p_context    der Feld-Kontext
   * @return der Object-Wert, oder den default-Wert
   */
  public static Object evaluateObject( FormulaField p_fld, Object p_default, Field p_context) {
    try{
      if (p_fld==null){
        return p_default;
      }
      if (p_fld.getFormula() == null ||p_fld.getFormula().length()<=0) {
        return p_default;
      }
      Object val = p_fld.evaluate( p_context, p_default);
      if (p_fld.getFormulaTree()==null) {
        //Fehlerhaft
        return p_default;
      }
      if (val!=null) {
        return val;
      } else {
        return p_default;
      }
    } catch( Exception e) {
      BaseUtils.printStackTrace( e);
      return p_default;
    }
  }


  /**
   * Liefert den Object-Wert des FormulaFields, oder wenn dies nicht möglich ist den default-Wert. Sollte das formalfield null bzw. leer sein wird default zurückgegeben.
   * @param p_fld        das FormulaFeld
   * @param p_default    der Default Wert
   * @param p_context    der Feld-Kontext
   * @return der Object-Wert, oder den default-Wert
   */
  public static Object evaluateIfNotEmpty( FormulaField p_fld, Object p_default, Field p_context) {
    try{
      // Emptiness is decided by isEmpty rather than by the formula text; a null result is returned
      // as it is and not replaced by p_default.
      if (p_fld==null||p_fld.isEmpty()){
        return p_default;
      }
      Object val = p_fld.evaluate( p_context, p_default);
      if (p_fld.getFormulaTree()==null) {
        //Fehlerhaft
        return p_default;
      }
      return val;
    } catch( Exception e) {
      BaseUtils.printStackTrace( e);
      return p_default;
    }
  }

  /**
   * Wertet die Formel ohne Fehlerbehandlung aus. Es ist ein Wrapper um FormulaField.evaluate.
   *
   * @param p_fld        das FormulaFeld
   * @param context      der Feld-Kontext
   * @param p_default    der Default Wert
   * @return das Ergebnis der Formel
   * @throws ReportException wenn die Auswertung fehlschlägt
   */
  public static Object evaluateFormula(FormulaField p_fld, Field context, Object p_default) throws ReportException {
    // Exceptions pass through and a null field gives a NullPointerException.
    return p_fld.evaluate(context, p_default);
  }



}
