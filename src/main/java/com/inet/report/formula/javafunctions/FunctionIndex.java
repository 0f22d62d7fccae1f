package com.inet.report.formula.javafunctions;

import java.io.Serializable;
import java.util.List;

/**
 * Index of the Java functions and fields available in formulas.
 */
public interface FunctionIndex extends Serializable
{

  /**
   * @param lowerName the method name in lower case
   * @return the functions for the name or null
   */
  public List<FunctionSignature> findMethods( String lowerName );

  /**
   * @param lowerName the field name in lower case
   * @return the fields found for the name or null
   */
  public List<FunctionSignature> findFields( String lowerName );

}
