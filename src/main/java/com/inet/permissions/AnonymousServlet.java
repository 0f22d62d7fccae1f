package com.inet.permissions;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.http.PluginDispatcherServlet;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.EncodingFunctions;
import com.inet.shared.servlet.ServletUtils;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet for the "/public" url path.
 */
@InternalApi
public class AnonymousServlet extends HttpServlet implements PluginServlet
{
    /** The URL path for requests of the guest account */
    public final static String PUBLIC = "/public";

    /**
     * Length of "/public", 7, used to strip that segment from request URLs.
     */
    private final static int PUBLIC_LENGTH = PUBLIC.length();

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return PUBLIC;
    }

    @Override
    @SuppressFBWarnings( value="UNVALIDATED_REDIRECT", justification="Validation occur in ServletUtils.createRedirectURL")
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        // Without guest access the request goes to the same URL minus the "/public" prefix.
        if( !LoginManager.isGuestAccount() )
        {
            // redirect to the same URL without the /public path
            String url = request.getRequestURL().toString();
            String pathInfo = request.getPathInfo();
            if( pathInfo != null )
            {
                // The path info is encoded so its length matches the encoded request URL it is cut
                // from.
                String path = EncodingFunctions.encodeUrlPath( pathInfo );
                // Example: ".../ctx/public/a%20b" with path "/a%20b" cuts 6 + 7 chars, giving
                // ".../ctx" plus "/a%20b".
                url = url.substring( 0, url.length() - path.length() - PUBLIC_LENGTH ) + path;
            }
            else
            {
                url = url.substring( 0, url.length() - PUBLIC_LENGTH );
            }
            response.sendRedirect( ServletUtils.createRedirectURL( request, url ) );
            return;
        }

        LoginProcessor loginProcessor = LoginProcessor.getCurrent();
        if( loginProcessor != null )
        {
            // the LoginProcessor may be wrapped
            loginProcessor = loginProcessor.unwrap( AnonymousLoginProcessor.class );
        }
        // A new guest login is only set up when the current one, unwrapped, is not already a guest
        // login, so it is not re-created on every request.
        if( !( loginProcessor instanceof AnonymousLoginProcessor ) )
        {
            // initialize the user login before processing the request.
            LoginManager.setCurrentLoginProcessor( request, new AnonymousLoginProcessor() );
            LoginManager.initUserAccount( request.getSession() );
        }
        String path = request.getPathInfo();
        if( path == null )
        {
            // A request to "/public" alone is treated as the root path.
            path = "/";
        }

        // force a context path that contains the /public path
        request = new HttpServletRequestWrapper( request )
        {
            @Override
            public String getContextPath()
            {
                // Links built from the context path then stay inside "/public".
                return super.getContextPath() + PUBLIC;
            }
        };
        // Stores the wrapped request so later code sees the changed context path.
        SessionStore.setHttpServletRequest( request );
        switch( path )
        {
            case "/favicon.ico":
                PluginDispatcherServlet.sendFavicon( request, response, false );
                break;
            case "/favicon.icns":
                PluginDispatcherServlet.sendFavicon( request, response, true );
                break;
            default:
                forward( path, request, response );
        }
    }

    /**
     * Forward the given call to the given path.
     * <br>
     * <b>CAUTION: by overwriting you can fulfill any server side client call</b>
     *
     * @param path the path in the client url, starting with "/"
     * @param req the current {@link HttpServletRequest}
     * @param resp the current {@link HttpServletResponse}
     * @throws ServletException is thrown server side issues
     * @throws IOException is thrown in network issues
     */
    protected void forward( String path, HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        PluginDispatcherServlet.forward( path, req, resp );
    }
}
