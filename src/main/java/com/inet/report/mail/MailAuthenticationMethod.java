package com.inet.report.mail;

/**
 * Authentication methods.
 *
 */
public enum MailAuthenticationMethod
{
    /**
     * NONE
     */
    NONE(0),
    /**
     * SMTP authentication
     */
    SMTP(1),
    /**
     * POP3 authentication
     */
    POP3(2),
    /**
     * POP3 and SMTP authentication
     */
    POP3_AND_SMTP(3);

    private int id;

    MailAuthenticationMethod(final int id)
    {
        this.id = id;
    }

    /**
     * Returns the authentication method for the given id.
     *
     * @param id the id
     * @return the authentication method
     * @throws IllegalArgumentException when the given id is invalid.
     */
    public static MailAuthenticationMethod fromID( final int id )
    {
        for( MailAuthenticationMethod e : values() )
        {
            if( e.id == id )
            {
                return e;
            }
        }
        // Only ids 0 to 3 are valid.
        throw new IllegalArgumentException( id + " is not a valid ID for a MailAuthenticationmethod!" );
    }
}
