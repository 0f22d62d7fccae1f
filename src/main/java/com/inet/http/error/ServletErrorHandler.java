package com.inet.http.error;

import com.inet.annotations.InternalApi;
import com.inet.authentication.base.LoginManager;
import com.inet.error.ErrorCodeHelper;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Error handler for servlet that finds the right provider to send a error page.
 *
 */
@InternalApi
public class ServletErrorHandler
{

    /**
     * Send an error page with the provider of the highest priority or, if none matches, a generic html page.
     *
     * @param request http request
     * @param response http response
     * @param th error to send
     */
    public static void sendErrorPage( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull Throwable th )
    {
        List<ProviderPriority> list = new ArrayList<>();
        List<ServletErrorHandlerProvider> providers = ServerPluginManager.getInstance().get( ServletErrorHandlerProvider.class );
        if( providers.size() > 0 )
        {
            for( ServletErrorHandlerProvider prov : providers )
            {
                int priority = prov.priority( request, response, th );
                list.add( new ProviderPriority( priority, prov ) );
            }
            // The list is sorted with the highest priority first. Only that provider is asked, and
            // only when its priority is not negative. Otherwise the generic page is used.
            Collections.sort( list );
            ProviderPriority priorityPar = list.get( 0 );
            if( priorityPar.priority >= 0 )
            {
                priorityPar.getProvider().sendErrorPage( request, response, th );
                return;
            }
        }
        // send generic error
        try
        {
            int statusCode = ErrorCodeHelper.getHttpStatusCode( th );
            response.setStatus( statusCode );

            ServletOutputStream writer = response.getOutputStream();
            StringWriter sw = new StringWriter();
            sw.append( "<html><head><meta http-equiv='Content-Type' content='text/html;charset=UTF-8'/><title>Error " + statusCode + "</title></head>" );
            sw.append( "<body><h2>HTTP ERROR: " + statusCode + "</h2><p>Problem accessing " );
            sw.append( escapeHtml( request.getRequestURI() ) );
            sw.append( ". Reason:<pre>    " );
            // When the stack trace is hidden, only the exception's toString is shown. In both
            // cases the text is escaped before it is put into the HTML.
            if( ErrorCodeHelper.isHideStackTraceToUser( th, request ) )
            {
                sw.append( escapeHtml( th.toString() ) );
            }
            else
            {
                StringWriter trace = new StringWriter();
                th.printStackTrace( new PrintWriter( trace ) );
                sw.append( escapeHtml( trace.toString() ) );
            }
            sw.append( "</pre></p><hr /><i><small>Powered by " );
            sw.append( ApplicationDescription.get().getApplicationName() );
            sw.append( "</small></i>" );
            writer.write( sw.toString().getBytes( StandardCharsets.UTF_8 ) );
        }
        catch( IOException ex )
        {
            LogManager.getConfigLogger().error( ex );
        }
    }

    /**
     * Escape the html special characters of a text.
     *
     * @param text the text, can be null
     * @return the escaped text or null
     */
    private static String escapeHtml( String text )
    {
        if( text == null )
        {
            return null;
        }
        StringBuilder builder = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ )
        {
            char ch = text.charAt( i );
            switch( ch )
            {
                case '<':
                    builder.append( "&lt;" );
                    break;
                case '>':
                    builder.append( "&gt;" );
                    break;
                case '&':
                    builder.append( "&amp;" );
                    break;
                case '"':
                    builder.append( "&quot;" );
                    break;
                case '\'':
                    builder.append( "&#39;" );
                    break;
                default:
                    builder.append( ch );
            }
        }
        return builder.toString();
    }

    /**
     * The client abort an request. This exception should be ignored, because nothing can be send from the server
     * without a exception.
     *
     * @param error exception to check
     * @return true, if the error is known
     */
    public static boolean isClientAbort( @Nonnull Throwable error )
    {
        // The class names are compared as strings, so neither Jetty nor Tomcat is needed on the
        // classpath. Subclasses of these exceptions do not match.
        switch( error.getClass().getName() )
        {
            case "org.eclipse.jetty.io.EofException":
            case "org.apache.catalina.connector.ClientAbortException":
                return true;
            default:
                return false;
        }
    }

    /**
     * If a plugin return the error code unauthorized, try to login.
     *
     * @param request current request
     * @param response current response
     * @return true if no content was written to the response
     * @throws IOException if redirect fail
     */
    @SuppressFBWarnings( value = "UNVALIDATED_REDIRECT", justification = "Validation occur in ServletUtils.createRedirectURL" )
    public static boolean handleUnautorized( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        // The response is marked 401 before any login handler runs. The wrapper below drops
        // further 401 sendError calls, so the status is not sent a second time.
        response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
        // A one-element array lets the anonymous wrapper record whether the output stream was ever
        // requested.
        final boolean[] written = new boolean[1];
        response = new HttpServletResponseWrapper( response )
        {

            @Override
            public ServletOutputStream getOutputStream() throws IOException
            {
                written[0] = true;
                return super.getOutputStream();
            }

            @Override
            public void sendError( int sc ) throws IOException
            {
                if( sc != HttpServletResponse.SC_UNAUTHORIZED )
                {
                    super.sendError( sc );
                }
            }

            @Override
            public void flushBuffer() throws IOException
            {
                // Flushing is skipped until content is written, so the status and headers stay
                // changeable.
                if( written[0] )
                {
                    super.flushBuffer();
                }
            }

        };
        GUID user = UserManager.getInstance().getCurrentUserAccountID();
        if( LoginManager.forceLogin( request, response ) )
        {
            GUID newUser = UserManager.getInstance().getCurrentUserAccountID();
            // A successful login as a different user redirects back to the requested page, and the
            // method returns false.
            if( newUser != null && !Objects.equals( user, newUser ) )
            {
                String redirectURL = ServletUtils.getRequestPage( request );
                if( redirectURL != null )
                {
                    response.sendRedirect( ServletUtils.createRedirectURL( request, redirectURL ) );
                    return false;
                }
            }
        }
        return !written[0];
    }

    private static class ProviderPriority implements Comparable
    {

        private int priority;

        private ServletErrorHandlerProvider provider;

        /**
         * Create a new instance.
         *
         * @param priority priority
         * @param provider provider with the priority
         */
        ProviderPriority( int priority, ServletErrorHandlerProvider provider )
        {
            this.priority = priority;
            this.provider = provider;
        }

        public int comparePriority( ProviderPriority pp )
        {
            // The arguments are reversed, so the highest priority sorts first.
            return Integer.compare( pp.priority, priority ); // higher priority first
        }

        /**
         * @return the provider
         */
        ServletErrorHandlerProvider getProvider()
        {
            return provider;
        }

        @SuppressWarnings( "unchecked" )
        @Override
        public int compareTo( Object o )
        {
            return comparePriority( (ProviderPriority)o );
        }

    }
}
