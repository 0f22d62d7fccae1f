package com.inet.report;

import java.io.Serializable;
import java.util.Date;

/**
 * A value with a description that can be offered for a field of a given value type.
 */
public class DefaultValue implements Serializable {

  private Object value;
  private String description;
  private final int type;

  /**
   * @param value the value, may be a {@link FormulaRange}
   * @param description descriptive name of the value
   * @param type value type, one of the value type constants of {@link Field}
   */
  public DefaultValue(Object value, String description, int type) {
    this.value = value;
    this.description = description;
    // Field.UNKNOWN is -1 and is kept as is; other types are reduced modulo 128, so flag bits
    // above 127 are dropped before validation (a type of 128 + Field.NUMBER, 134, becomes 6).
    if (type != Field.UNKNOWN) {
      type = (type % 128);
    }
    this.type = type;
    // Only value types that a default value can hold are accepted here; CURSOR and 1024, which
    // Field.setValueType allows, are rejected.
    if (type != Field.STRING && type != Field.NUMBER && type != Field.CURRENCY && type != Field.DATETIME
        && type != Field.DATE && type != Field.TIME && type != Field.BOOLEAN && type != Field.BINARY
        && type != Field.UNKNOWN) {
      throw new IllegalArgumentException(
          "field type must be one of the valid Field types, but it is:" + type);
    }
    // This check must follow the assignment of this.type, because isValidValue switches on the
    // field and not on the parameter.
    if (!isValidValue(value)) {
      throw new IllegalArgumentException("illegal value for given value type, value="
          + value.toString() + ", type =" + type);
    }
  }

  /**
   * Creates a default value of unknown value type.
   * @param value the value
   * @param description descriptive name of the value
   */
  public DefaultValue(Object value, String description) {
    this(value, description, Field.UNKNOWN);
  }

  /**
   * Creates a default value from the result of the given formula.
   * @param formula the formula to evaluate
   * @param description descriptive name of the value
   * @param engine the engine that evaluates the formula
   */
  public static DefaultValue createDefaultValueFromFormula(String formula, String description,
                                                           Engine engine) throws ReportException {
    // The result is untyped, so the default value gets Field.UNKNOWN and any non-null result
    // passes the value check.
    Object evaluate = engine.reportState.formulaEvaluator.evaluate(formula, false, null, null);
    return new DefaultValue(evaluate, description);
  }

  /**
   * Creates a default value of the given type from the result of the given formula.
   * @param formula the formula to evaluate
   * @param description descriptive name of the value
   * @param type value type
   * @param engine the engine that evaluates the formula
   */
  public static DefaultValue createDefaultValueFromFormula(String formula, String description,
                                                           int type,
                                                           Engine engine) throws ReportException {
    Object evaluate = engine.reportState.formulaEvaluator.evaluate(formula, false, null, null);
    return new DefaultValue(evaluate, description, type);
  }


  /**
   * Converts the given String value to a byte array and creates a binary {@link DefaultValue} from it.
   * @param involvedValue the String representation of the binary value
   * @param description descriptive name of the value
   */
  static public DefaultValue createBinaryDefaultValue( String involvedValue, String description ) {
    byte[] binary = ByteConverter.toBytes( involvedValue );
    return new DefaultValue( binary, description, Field.BINARY );
  }


  /**
   * @return - true if the given value is a valid instance of the value type this DefaultValue has been initialized with
   */
  private boolean isValidValue(Object value) {
    // A null value is valid for every type, so a default value may be empty.
    if (value == null) {
      return true;
    }
    // A range is valid when both of its bounds are valid for the type; each bound may be null.
    if (value instanceof FormulaRange) {
      if (!isValidValue(((FormulaRange) value).getFrom()) || !isValidValue( ((FormulaRange) value).getTo() )) {
        return false;
      }
      return true;
    }

    switch (type) {
      case Field.STRING: //string
        return value instanceof  String;
      case Field.NUMBER: //decimal
        return value instanceof Number;
      // Currency values share the NUMBER rule, so any Number is accepted.
      case Field.CURRENCY:
        return value instanceof Number;
      case Field.DATETIME: //datetime
      case Field.TIME: //time
      case Field.DATE: //date
        // DATETIME, TIME and DATE all accept any java.util.Date, so the time part is not checked.
        return value instanceof Date;
      case Field.BOOLEAN:
        return value instanceof Boolean;
    }
    // BINARY and UNKNOWN accept any object, which includes the byte array from
    // createBinaryDefaultValue.
    return true;
  }

  /**
   * @return Object - default value instance (Number, Boolean, Date, String ...)
   */
  public Object getValue() {
    return value;
  }

  public void setValue(Object object) {
    // No type check is done here, unlike in the constructor, so this can store a value that does
    // not match getType().
    value = object;
  }

  /**
   * @return String - descriptive name of this DefaultValue instance
   */
  public String getDescription() {
    return description;
  }

  public void setDescription(String string) {
    description = string;
  }

  /**
   * Get the value typ of this {@link DefaultValue}
   * @return the value typ of this {@link DefaultValue}
   */
  public int getType() {
    return type;
  }
}
