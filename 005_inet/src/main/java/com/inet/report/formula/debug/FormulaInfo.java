package com.inet.report.formula.debug;

import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.formula.FormulaRuntimeException;
import com.inet.report.formula.userfunctions.UserFunction;

/**
 * This class gives further information about a certain function.
 */
public class FormulaInfo {

  /**
   * Values are copied at construction. Only getSyntax and getName query the function later.
   */
  private Object                    context;

  private Field                     currentField;

  private String                    formulaText;

  private int                       formulaType;

  private int                       nullBehavior;

  private FormulaRuntimeException   function;

  /**
   * Creates a new instance.
   * 
   * @param function the function to get information for
   * @param context the context of the formula
   * @param currentField the current field in which the formula is evaluated
   */
  public FormulaInfo( FormulaField function, Object context, Field currentField ) {
    formulaText = function.getFormula();
    if( formulaText != null ) {
      // CRLF is turned into LF so the text has single-character line breaks.
      formulaText = formulaText.replace( "\r\n", "\n" );
    }
    this.formulaType = function.getFormulaType();
    this.nullBehavior = function.getNullBehavior();
    this.context = context;
    this.currentField = currentField;
    this.function = function;
  }

  /**
   * Creates a new instance.
   * 
   * @param function the function to get information for
   */
  public FormulaInfo( UserFunction function ) {
    // User functions carry no formula type, null behavior, context or field. These stay 0 and
    // null, and line breaks are not normalized.
    formulaText = function.getFormula();
    this.formulaType = 0;
    this.nullBehavior = 0;
    this.context = null;
    this.currentField = null;
    this.function = function;
  }

  /**
   * Gets the text of the formula.
   * 
   * @return the text of the formula
   */
  public String getFormula() {
    return formulaText;
  }

  /**
   * True if the function uses the syntax with the id 1002.
   * 
   * @return true if the function uses the syntax with the id 1002
   */
  public boolean isSpecialSyntax() {
    return function.getSyntax() == 1002;
  }

  /**
   * Returns the formula type as defined in {@link FormulaField}.
   * 
   * @return Formula type as defined in {@link FormulaField}
   */
  public int getFormulaType() {
    return formulaType;
  }

  /**
   * Returns the behavior of the formula regarding null values as defined in
   * {@link FormulaField}.
   * 
   * @return the behavior of the formula regarding null values
   */
  public int getNullBehavior() {
    return nullBehavior;
  }

  /**
   * Returns the context in which the formula is evaluated.
   * 
   * @return the context in which the formula is evaluated
   */
  public Object getContext() {
    return context;
  }

  /**
   * Returns the field in which the formula is evaluated.
   * 
   * @return the field in which the formula is evaluated
   */
  public Field getCurrentField() {
    return currentField;
  }

  /**
   * Returns the function.
   * 
   * @return the function
   */
  public FormulaRuntimeException getFunction() {
    return function;
  }

  /**
   * @return the name of the function
   */
  public String getName() {
    return function.getName();
  }
}
