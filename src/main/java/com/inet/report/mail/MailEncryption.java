package com.inet.report.mail;

/**
 * Encryption methods of the mail transport.
 */
public enum MailEncryption
{
    /**
     * Transport is not encrypted.
     */
    NONE,
    /**
     * Transport is encrypted using the TLS protocol.
     */
    STARTTLS,
    /**
     * Transport is encrypted using the SSL protocol.
     */
    SSL;

    /**
     * @return Gets the value by its name. If the name can not be matched NONE is returned.
     * @see Enum#valueOf(Class, String)
     */
    public static MailEncryption valueOfImpl( String name )
    {
        try
        {
            // Matching is case-sensitive, and a null name would not be caught here.
            return valueOf( name );
        }
        catch( IllegalArgumentException e )
        {
            return NONE;
        }
    }
}
