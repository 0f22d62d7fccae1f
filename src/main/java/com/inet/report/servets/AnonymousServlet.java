package com.inet.report.servets;

import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.config.ConfigValue;
import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;
import com.inet.config.ConfigKey;
import com.inet.report.permissions.AnonymousWebUserInfo;
import com.inet.report.util.ServerUtils;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This Servlet is responsible to authorize users as guest if the permission management allows this. <br>
 * There is no public view, so this will be done in two steps <br>
 * it will create a user session with the Anonymous User <br>
 * forward this session to the select report page <br>
 * if the user wants to explore the defined reports, he will be redirect to the View servlet which will ask for the password.
 * 
 */
public class AnonymousServlet extends HttpServlet implements PluginServlet
{

    private static final String PUBLIC = "/public";

    private static final int PUBLIC_LENGTH = PUBLIC.length();

    private static final ConfigValue<Boolean> PERMISSION_GUEST_ACTIVATED =
            new ConfigValue<Boolean>( ConfigKey.PERMISSION_GUEST_ACTIVATED );

    private static final ConfigValue<String> USERNAME = new ConfigValue<String>( ConfigKey.PERMISSION_GUEST_USERNAME );

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getPathSpec()
    {
        return PUBLIC;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void service( final HttpServletRequest request, HttpServletResponse response )
                    throws ServletException,
                        IOException
    {
        // The flag and name are read on every request, so a configuration change takes effect
        // without restarting the servlet.
        final boolean anonymousAllowed = PERMISSION_GUEST_ACTIVATED.get();
        final String anonymousUsername = USERNAME.get();

        HttpSession session = request.getSession( true );
        final Object webUserInfo = session.getAttribute( "WebUserInfo" );
        // An empty guest name disables the guest login even when the flag is set; a session that
        // already holds a named, non-anonymous user is never replaced.
        if( anonymousAllowed && anonymousUsername.length() != 0 && !isValidWebUserInfo( webUserInfo ) )
        {
            // if no valid WebUserInfo exist we assume the user has not logged in and
            // the permission for anonymously browsing the software is given.
            // Then define the WebUserInfo we will get in future for this session.
            AnonymousWebUserInfo anonymousWebUserInfo = new AnonymousWebUserInfo( anonymousUsername );
            // The anonymous user is stored before the listeners run, so a listener that reads the
            // session already sees it.
            session.setAttribute( "WebUserInfo", anonymousWebUserInfo );
            List<WebUserInfoFactory.LoginListener> listeners =
                                                             ServerPluginManager.getInstance()
                                                                                .get( WebUserInfoFactory.LoginListener.class );
            for( WebUserInfoFactory.LoginListener listener : listeners )
            {
                listener.userLoggedIn( anonymousWebUserInfo, session );
            }
            // redirect to the select report page, this is possible via a direct forward call.
            // use the special context parameter context and redirect the send page to the start view
            String context = request.getPathInfo();
            // A request to exactly "/public" has no path info; it is forwarded to the root so the
            // forward target is never null.
            if( context == null )
            {
                context = "/";
            }
            final String finalContext = context;
            // The wrapper hides the "/public" prefix from the forwarded target: path info becomes
            // null and the servlet path becomes the remainder, e.g. "/public/a/b" is seen as
            // servlet path "/a/b".
            HttpServletRequest newRequest = new HttpServletRequestWrapper( request )
            {
                @Override
                public String getPathInfo()
                {
                    return null;
                }

                @Override
                public String getServletPath()
                {
                    return finalContext;
                }

                @Override
                public String getParameter( String parameterName )
                {
                    // The "context" and "application_context" parameters are always answered by
                    // this wrapper, even if the client sent its own values.
                    if( "context".equals( parameterName ) )
                    {
                        // add the context for future redirects
                        return finalContext;
                    }
                    else if( "application_context".equals( parameterName ) )
                    {
                        // add the application_context for future redirects
                        String applicationContext = super.getParameter( "application_context" );
                        if( applicationContext != null )
                        {
                            // The suffix keeps later links under "/public", e.g. "/app" becomes
                            // "/app/public", so follow-up requests come back through this servlet.
                            return applicationContext + PUBLIC;
                        }
                        // fall back to the context path if the parameter is not set
                        return super.getContextPath() + PUBLIC;
                    }
                    return super.getParameter( parameterName );

                }

                @Override
                public Enumeration getParameterNames()
                {
                    // The cast depends on Collections.list returning an ArrayList, which the JDK
                    // does.
                    ArrayList<String> parameterNames =
                                                     (ArrayList<String>)Collections.list( super.getParameterNames() );
                    // The two synthetic names are listed even if the client also sent them, so
                    // they can appear twice in the enumeration.
                    parameterNames.add( "context" );
                    parameterNames.add( "application_context" );
                    return Collections.enumeration( parameterNames );
                }
            };
            // A server-side forward keeps the session just created; a redirect would cost another
            // round trip.
            newRequest.getRequestDispatcher( context ).forward( newRequest, response );
        }
        else
        {
            // the Servlet was registered for the uri but is not allowed to be used by permission
            // redirect to standard view servlet
            HttpServletRequest proxyRequest = ProxyHttpServletRequest.wrapRequestIfNeeded( request );
            String currentUrl = proxyRequest.getRequestURL().toString();
            String pathInfo = proxyRequest.getPathInfo();
            final String destinationUrl;
            if( pathInfo != null )
            {
                pathInfo = request.getRequestURI().substring( request.getContextPath().length() + request.getServletPath().length() );
                int pos = currentUrl.length() - pathInfo.length();
                destinationUrl = currentUrl.substring( 0, pos - PUBLIC_LENGTH ) + pathInfo;
            }
            else
            {
                // With no path info the URL is expected to end in "/public", so only that suffix
                // is removed.
                destinationUrl = currentUrl.substring( 0, currentUrl.length() - PUBLIC_LENGTH );
            }
            response.sendRedirect( ServerUtils.createRedirectURL( proxyRequest, destinationUrl ) );
        }
    }

    /**
     * Checks whether the session attribute is a non anonymous WebUserInfo with a user name.
     * 
     * @param webUserInfo the session attribute
     * @return boolean true if the WebUserInfo can be used
     */
    private boolean isValidWebUserInfo( final Object webUserInfo )
    {
        // An anonymous user never counts as valid, so a guest session is set up again on each call
        // to this servlet.
        if( webUserInfo instanceof WebUserInfo && !( webUserInfo instanceof AnonymousWebUserInfo ) )
        {
            String webUserName = ( (WebUserInfo)webUserInfo ).getWebUserName();
            // A user with a null or empty name is treated as not logged in.
            return webUserName != null && webUserName.length() > 0;
        }
        return false;
    }

}
