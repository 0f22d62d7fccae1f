package com.inet.permissions;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.error.BaseErrorCode;
import com.inet.error.ErrorCode;
import com.inet.error.HasErrorCode;
import com.inet.http.servlet.ClientLocale;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;

/**
 * Is thrown if the current access is supposed to be denied and there is no more
 * specific exception available.
 */
@InternalApi
public class AccessDeniedException extends SecurityException implements HasErrorCode
{

    private static final long serialVersionUID = 1L;

    private URL url;

    /**
     * Default only reached through the message-only constructor; the other constructors set their
     * own code.
     */
    private ErrorCode errorCode = BaseErrorCode.UserNotLoggedIn;

    /**
     * Creates a new {@link AccessDeniedException} with an empty message.
     */
    public AccessDeniedException()
    {
        // An empty message is passed as a format parameter, so the text comes from the error code.
        this( BaseErrorCode.UserLoginRequired, "" );
    }

    /**
     * Creates a new {@link AccessDeniedException} with the given detail message.
     *
     * @param message the detail message
     */
    public AccessDeniedException( String message )
    {
        super( message );
    }

    /**
     * Creates a new {@link AccessDeniedException} with the given detail message and a given error code.
     *
     * @param message the detail message
     * @param errorCode the errorCode
     */
    public AccessDeniedException( String message, ErrorCode errorCode )
    {
        super( message );
        this.errorCode = errorCode;
    }

    /**
     * Creates a new {@link AccessDeniedException} with the given URL used in case of HTML response.
     *
     * @param redirectURL the URL redirected to if there is html response
     */
    public AccessDeniedException( URL redirectURL )
    {
        // The URL becomes a message parameter as well and is kept as the redirect URL.
        this( BaseErrorCode.UserNotLoggedIn, redirectURL );
        this.url = redirectURL;
    }

    /**
     * Creates a new {@link AccessDeniedException} with a standard detail message and the specified Permission
     *
     * @param permission the required Permission which was not granted.
     */
    public AccessDeniedException( @Nonnull Permission permission )
    {
        super( buildMessage( permission ) );
        // A missing permission is reported as forbidden, not as "not logged in".
        errorCode = BaseErrorCode.forbidden;
    }

    /**
     * Creates a new {@link AccessDeniedException} with the given detail message and the specified error code
     *
     * @param errorCode errorCode of this Exception
     * @param params the message and/or exception parameter to be formatted in the message
     */
    public AccessDeniedException( @Nonnull ErrorCode errorCode, Object... params )
    {
        super( errorCode.getMsg( params ) );
        this.errorCode = errorCode;
    }

    /**
     * Builds the translated message; any failure leaves the message empty or unformatted instead
     * of throwing from the exception constructor.
     */
    private static String buildMessage( Permission permission )
    {
        String msgKey = "AccessDeniedException.msg";
        String packageName = AccessDeniedException.class.getName();
        // Cuts the class name at the last dot to get the package, so the bundle lives in the
        // "i18n" subpackage beside this class.
        packageName = packageName.substring( 0, packageName.lastIndexOf( '.' ) );
        String message = "";
        try
        {
            ResourceBundle rb = LoaderUtils.getBundle( packageName + ".i18n.Translations", ClientLocale.getThreadLocale(),
                                                       AccessDeniedException.class );
            message = rb.getString( msgKey );
        }
        catch( Exception e )
        {
            // ignore
        }
        try
        {
            // The display name fills placeholder {0}; if the bundle text is missing the result is
            // an empty string.
            message = MessageFormat.format( message, permission.getDisplayName() );
        }
        catch( Exception e )
        {
            // ignore
        }
        return message;
    }

    /**
     * Set the URl where the user should be redirected in case of a html response.
     *
     * @param url the url
     */
    public void setUrl( URL url )
    {
        this.url = url;
    }

    /**
     * Get the set URl
     *
     * @return the url, can be null
     */
    public URL getUrl()
    {
        return url;
    }

    @Override
    public int getErrorCode()
    {
        // Reports the number of the stored error code, not the code object.
        return errorCode.getErrorCodeNumber();
    }
}
