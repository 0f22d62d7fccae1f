package com.inet.report.config.structure.model.action;

/**
 * Represents a {@link ActionResult}, which is returning a boolean.
 */
public class BooleanActionResult extends ActionResult
{

    /**
     * used to store the result
     */
    private boolean valid;

    /**
     * constructor called on error
     * 
     * @param e the error which occured
     */
    public BooleanActionResult( Throwable e )
    {
        super( e );
    }

    /**
     * construct the {@link BooleanActionResult}
     * 
     * @param valid {@link #isValid()}
     */
    public BooleanActionResult( boolean valid )
    {
        // A null Throwable marks this result as a successful one carrying a value.
        super( null );
        this.valid = valid;
    }

    /**
     * the stored result
     * 
     * @return the result
     */
    public boolean isValid()
    {
        return valid;
    }
}
