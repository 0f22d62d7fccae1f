package com.inet.report;

/**
 * Unchecked wrapper that carries the text of the failing selection formula so both message methods
 * can append it.
 */
public final class SelectionFormulaException extends RuntimeException {

  private final String formula;

  /**
   * Creates a new <code>SelectionFormulaException</code> instance.
   *
   * @param formula a <code>String</code> value
   * @param cause a <code>Throwable</code> value
   */
  public SelectionFormulaException(String formula, Throwable cause) {
    // Throwable then uses the cause's toString as the detail message.
    super(cause);
    this.formula = formula;
  }

  /**
   * Creates a new <code>SelectionFormulaException</code> instance.
   *
   * @param formula a <code>String</code> value
   * @param detail a <code>String</code> value
   */
  public SelectionFormulaException(String formula, String detail) {
    super(detail);
    this.formula = formula;
  }

  /**
   * A null formula or detail is printed as "null".
   */
  public final String getLocalizedMessage() {
    return new StringBuffer("Selection Formula problem:\n")
            .append(super.getLocalizedMessage()).append("\nFormula: ")
            .append(this.formula).toString();
  }

  public final String getMessage() {
    return new StringBuffer("Selection Formula problem:\n")
            .append(super.getMessage()).append("\nFormula: ").append(this.formula)
            .toString();
  }
}
