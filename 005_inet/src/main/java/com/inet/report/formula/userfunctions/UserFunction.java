package com.inet.report.formula.userfunctions;

import com.inet.report.Validatable;
import com.inet.report.formula.FormulaRuntimeException;

/**
 * Represents a user defined function in a formula.
 *
 */
public interface UserFunction extends Validatable, FormulaRuntimeException
{

  /**
   * Information about a parameter of a user function.
   */
  public interface ParameterInfo
  {

    /**
     * Get the value type of the parameter.
     * @return value type
     */
    public int getValueType();

    /**
     * Check if the parameter has a default value
     * @return true if the parameter has a default value
     */
    public boolean hasDefaultValue();
  }

  /**
   * Get the result value type of the function.
   * @return the value type of the result
   */
  public int getValueType();

  /**
   * Get the text for the function body.
   * @return function body
   */
  @Override
  public String getFormula();

  /**
   * Get the text for the description of the function.
   * @return description of the function
   */
  public String getDescription();

  /**
   * @return Returns the name.
   */
  @Override
  public String getName();

  /**
   * Returns the function syntax.
   * @return function syntax.
   */
  @Override
  public int getSyntax();

  /**
   * Sets the function body.
   * @param formula the formula
   */
  @Override
  public void setFormula( String formula );

}
