/*
 * Unchecked exception that keeps the selection formula text and reports it with every message,
 * placing a fixed header before the cause or message text and the formula after it.
 */
package com.inet.report;

public class SelectionFormulaException extends RuntimeException {

    private final String formula;

    public SelectionFormulaException(String formula, Throwable cause) {
        super(cause);
        this.formula = formula;
    }

    public SelectionFormulaException(String formula, String message) {
        super(message);
        this.formula = formula;
    }

    public SelectionFormulaException(String formula, String message, Throwable cause ) {
        super(message, cause);
        this.formula = formula;
    }


    @Override
    public String getLocalizedMessage() {
        return "Selection Formula problem:\n" + super.getLocalizedMessage() + "\nFormula: "+formula;
    }

    @Override
    public String getMessage() {
        // With message "bad" and formula "a=1" this returns "Selection Formula
        // problem:\nbad\nFormula: a=1".
        return "Selection Formula problem:\n"+ super.getMessage() + "\nFormula: "+formula;
    }
}
