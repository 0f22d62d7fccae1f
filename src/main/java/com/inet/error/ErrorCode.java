package com.inet.error;

import com.inet.annotations.InternalApi;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Error code to allow mapping a non error message to support.
 */
@InternalApi
public interface ErrorCode
{
    /**
     * Create the error message text
     * 
     * @param params the parameters of the message
     * @return the error message text
     */
    default String getMsg( Object... params )
    {
        // The bundle is looked up in the package of the implementing class, e.g.
        // com.inet.error.LanguageResources for BaseErrorCode.
        String pkg = getClass().getName();
        ResourceBundle rc = ErrorCodeHelper.getResourceBundle( pkg.substring( 0, pkg.lastIndexOf( '.' ) ) + ".LanguageResources", getClass() );
        String msg = name();
        try
        {
            // A missing bundle or key leaves the constant name as message, e.g. "IllegalPath".
            msg = rc.getString( msg );
        }
        catch( Exception e )
        {
            // simple the normal String
        }
        try
        {
            // Formatting errors are swallowed so that a bad pattern or parameter still yields a
            // message.
            msg = MessageFormat.format( msg, params );
        }
        catch( Exception e )
        {
            // no formating
        }

        return msg;
    }

    /**
     * Get the {@link ErrorCode} for the given code
     * 
     * @param errorCode the given code
     * @return the {@link ErrorCode} or null
     */
    static ErrorCode valueOf( int errorCode )
    {
        return ErrorCodeHelper.registry.get( errorCode );
    }

    /**
     * Get the error code number
     * 
     * @return the error number
     */
    int getErrorCodeNumber();

    /**
     * Get the name of Enum
     * 
     * @return the name
     */
    String name();

    /**
     * Allows to re throw checked exceptions without declaring it.<br>
     * {@code throw ErrorCode.throwAny(ex);}
     * 
     * @param throwable the throwable
     * @param <T> the generic exception type
     * @return nothing is returns. This method only throws the require type.
     * @throws T the thrown generic type
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> T throwAny( Throwable throwable ) throws T
    {
        // The unchecked cast lets the caller rethrow a checked exception without declaring it; the
        // declared return value is never produced.
        throw (T)throwable;
    }

}
