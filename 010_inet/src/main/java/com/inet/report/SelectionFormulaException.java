package com.inet.report;

/**
 * The exception thrown while report filling when error occurred in selection
 * formula
 *
 */
public class SelectionFormulaException extends RuntimeException {

    /**
     * formula string
     */
    private final String formula;

    /**
     *
     * @param formula formula string
     * @param cause   the exception caused
     */
    public SelectionFormulaException( String formula, Throwable cause ) {
        // With only a cause, the inner message is derived from the cause, or null if there is
        // none.
        super( cause );
        this.formula = formula;
    }

    /**
     *
     * @param __formula formula string
     * @param message   error message
     */
    public SelectionFormulaException( String __formula, String message ) {
        super( message );
        formula = __formula;
    }

    /**
     *
     * @param formula formula string
     * @param message error message
     * @param cause   the exception caused
     */
    public SelectionFormulaException( String formula, String message,
            Throwable cause ) {
        super( message, cause );
        this.formula = formula;
    }

    @Override
    public String getLocalizedMessage() {
        // Both message methods add the same prefix and the formula. A null formula prints as
        // "null".
        return "Selection Formula problem:\n" + super.getLocalizedMessage() + "\nFormula: " + formula;
    }

    @Override
    public String getMessage() {
        return "Selection Formula problem:\n" + super.getMessage() + "\nFormula: " + formula;
    }
}
