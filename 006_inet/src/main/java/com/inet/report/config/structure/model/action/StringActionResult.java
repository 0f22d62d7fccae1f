package com.inet.report.config.structure.model.action;

/**
 * Represents a {@link ActionResult}, which is returning a {@link String}.
 */
public class StringActionResult extends ActionResult
{

    /**
     * used to store the result
     */
    private String result;

    /**
     * gwt requires an serializeable object (that have an empty constructor)
     */
    @SuppressWarnings("unused")
    private StringActionResult()
    {
        // The error stays null and the result stays null until the serializer fills the fields.
        super( null );
    }

    /**
     * constructor called on error
     * 
     * @param e the error which occured
     */
    public StringActionResult( Throwable e )
    {
        super( e );
    }

    /**
     * construct the {@link StringActionResult}
     * 
     * @param result {@link #getResult()}
     */
    public StringActionResult( String result )
    {
        super( null );
        // A null result is stored as is; it cannot be told apart from the default result after
        // deserialization.
        this.result = result;
    }

    /**
     * the stored result
     * 
     * @return the result
     */
    public String getResult()
    {
        return result;
    }

}
