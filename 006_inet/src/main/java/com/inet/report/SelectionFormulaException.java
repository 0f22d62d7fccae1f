package com.inet.report;

/**
 * Exception thrown, when a selection formula fails.
 */
public class SelectionFormulaException extends RuntimeException {

    private final String formula;

    /**
     * Constructs a SelectionFormulaException with the specified Cause.
     *
     * @param formula the formula text.
     * @param cause the Cause
     */
    public SelectionFormulaException( String formula, Throwable cause ) {
        super( cause );
        this.formula = formula;
    }

    /**
     * Constructs a SelectionFormulaException with the specified detail message.
     *
     * @param formula the formula text.
     * @param message the detail message
     */
    public SelectionFormulaException( String formula, String message ) {
        super( message );
        this.formula = formula;
    }

    /**
     * Constructs a SelectionFormulaException with the specified detail message and Cause.
     *
     * @param formula the formula text.
     * @param message An futher description, can be null.
     * @param cause the Cause. A null value is permitted, and indicates that the cause is nonexistent or unknown.
     */
    public SelectionFormulaException( String formula, String message, Throwable cause ) {
        super( message, cause );
        this.formula = formula;
    }

    @Override
    public String getLocalizedMessage() {
        // Null values for the message or the formula appear as "null" in the text.
        return "Selection Formula problem:\n" + super.getLocalizedMessage() + "\nFormula: " + formula;
    }

    @Override
    public String getMessage() {
        return "Selection Formula problem:\n" + super.getMessage() + "\nFormula: " + formula;
    }
}
