package com.inet.report.formula.parser;

import com.inet.report.formula.Evaluable;

/**
 * The result of a parsing rule.
 */
public class ParseResult {

  /**
   * May be null; buildExpression treats a null value as no expression.
   */
  private Evaluable value;

  private int valueType;

  /**
   * Create the result.
   *
   * @param valueType the value type of the parsed Evaluable
   * @param value the parsed Evaluable
   */
  public ParseResult(int valueType, Evaluable value) {
    this.valueType = valueType;
    this.value = value;
  }

  /**
   * @return parsed Evaluable
   */
  public Evaluable getValue() {
    return value;
  }

  /**
   * @return The determined value type for the parsed Evaluable
   */
  public int getValueType() {
    return valueType;
  }

  /**
   * Set the result.
   *
   * @param valueType the value type of the result
   * @param value the parsed Evaluable
   */
  public void set(int valueType, Evaluable value) {
    // Overwrites both fields, so one result can be reused across rule attempts.
    this.valueType = valueType;
    this.value = value;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Prints an empty string for a null value.
    return value != null ? value.toString() : "";
  }

}
