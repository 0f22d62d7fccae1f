package com.inet.report;

/**
 * A Exception that tells where the problem is found.<br>
 * In context of the complete formula this is often difficult to find the source of the problem.
 *
 */
@SuppressWarnings( "serial" )
public class SelectionFormulaException extends RuntimeException
{
    /**
     * Kept beside the message so the failing formula appears in the text; a null formula is
     * printed as null.
     */
    private final String formula;

    /**
     * Constructs a new RuntimeException with the specified detail message. The cause is not initialized.
     *
     * @param forumula formula
     * @param message the detail message. The detail message is saved for later retrieval by the {@link #getMessage()} method.
     */
    public SelectionFormulaException( String forumula, String message)
    {
        super( message );
        this.formula=forumula;
    }

    /**
     * Constructs a new RuntimeException with the specified detail message and cause.
     * <p>
     * Note that the detail message associated with {@code cause} is <i>not</i> automatically incorporated in this runtime
     * exception's detail message.
     *
     * @param message the detail message (which is saved for later retrieval by the {@link #getMessage()} method).
     * @param cause the cause (which is saved for later retrieval by the {@link #getCause()} method). (A <tt>null</tt>
     *            value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public SelectionFormulaException( String forumula,  String message, Throwable cause)
    {
        super( message, cause );
        this.formula=forumula;
    }
    /**
     * Constructs a new RuntimeException with the specified detail message and cause.
     * <p>
     * Note that the detail message associated with {@code cause} is <i>not</i> automatically incorporated in this runtime
     * exception's detail message.
     *
     * @param cause the cause (which is saved for later retrieval by the {@link #getCause()} method). (A <tt>null</tt>
     *            value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public SelectionFormulaException( String forumula, Throwable cause)
    {
        // With only a cause, the base message is the cause's toString, or null when there is no
        // cause.
        super( cause );
        this.formula=forumula;
    }

    @Override
    public String getLocalizedMessage()
    {
        return "Selection Formula problem:\n" + super.getLocalizedMessage()+"\n"+"Formula: "+formula;
    }

    @Override
    public String getMessage()
    {
        // Produces a header line, then the message, then a line starting with Formula: followed by
        // the formula text.
        return "Selection Formula problem:\n" + super.getMessage()+"\n"+"Formula: "+formula;
    }

}
