package com.inet.report;

/**
 * RuntimeException that is thrown when a error on parsing a SelectionFormula occurs.
 */
public class SelectionFormulaException extends RuntimeException
{

    private final String formula;

    /**
     * Constructor
     * 
     * @param formula the selection formula
     * @param cause the cause
     */
    public SelectionFormulaException( String formula, Throwable cause )
    {
        // With only a cause, RuntimeException takes cause.toString() as its message, or null when
        // the cause is null.
        super( cause );
        this.formula = formula;
    }

    /**
     * @param formula the selection formula
     * @param msg the message
     */
    public SelectionFormulaException( String formula, String msg )
    {
        super( msg );
        this.formula = formula;
    }

    /**
     * @param formula the selection formula
     * @param msg the message
     * @param cause the cause
     */
    public SelectionFormulaException( String formula, String msg, Throwable cause )
    {
        super( msg, cause );
        this.formula = formula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalizedMessage()
    {
        // Both message methods wrap the base text with a header and the formula. A null formula or
        // base message is shown as "null".
        return "Selection Formula problem:\n" + super.getLocalizedMessage() + "\nFormula: " + formula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage()
    {
        return "Selection Formula problem:\n" + super.getMessage() + "\nFormula: " + formula;
    }
}
