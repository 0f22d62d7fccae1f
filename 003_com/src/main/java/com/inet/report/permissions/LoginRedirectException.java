package com.inet.report.permissions;

import com.inet.report.BaseUtils;
import com.inet.report.servlet.ProxyHttpServletRequest;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Save the html code and send the forms a place to go.
 * <p>
 * The password form should look like &lt;form id="ctl02" action="" method="post"&gt;
 */
class LoginRedirectException extends Exception
{
    private static Pattern PASSWORD_PATTERN = Pattern.compile( "type\\s*=\\s*\"password\"", Pattern.CASE_INSENSITIVE );

    private static Pattern FORM_PATTERN = Pattern.compile( "\\<\\s*form[\\s\\>]", Pattern.CASE_INSENSITIVE );

    private static Pattern ACTION_PATTERN = Pattern.compile( "action\\s*=\\s*\"(.*?)\"", Pattern.CASE_INSENSITIVE );

    private static Pattern VIEWSTATE_PATTERN = Pattern.compile( "<input\\s+([^>]*?)name=\"(__VIEWSTATE)\"\\s+([^>]*?)/>", Pattern.CASE_INSENSITIVE );

    private final String html;

    private final int actionStart;

    private final int actionEnd;

    private LoginRedirectException( String html, int actionStart, int actionEnd )
    {
        this.html = html;
        this.actionStart = actionStart;
        this.actionEnd = actionEnd;
    }

    /**
     * Checks if a login redirect exception should be created.
     *
     * @param bytes the html string data
     * @throws LoginRedirectException if the html contains a form with a password field
     */
    static void checkForPasswordForm( byte[] bytes ) throws LoginRedirectException
    {
        String html = new String( bytes, 0 );
        Matcher matcher = PASSWORD_PATTERN.matcher( html );
        boolean hasPasswordField = matcher.find( 0 );
        if( !hasPasswordField )
        {
            return;
        }
        matcher = FORM_PATTERN.matcher( html );
        boolean hasForm = matcher.find( 0 );
        if( !hasForm )
        {
            return;
        }
        int bodyStart = matcher.end() - 1;
        int bodyEnd = html.indexOf( '>', bodyStart );
        Matcher actionMather = ACTION_PATTERN.matcher( html );
        actionMather.region( bodyStart, bodyEnd );
        boolean hasAction = actionMather.find();
        int actionEnd = -1;
        int actionStart = bodyEnd;
        if( hasAction )
        {
            actionStart = actionMather.start( 1 );
            actionEnd = actionMather.end( 1 );
        }
        throw new LoginRedirectException( html, actionStart, actionEnd );
    }

    /**
     * Write the login form with its action pointing to the form login servlet.
     *
     * @param loginUserInfo WebUserInfo that will be used to call the form.
     * @param request from the servlet.
     * @param response the response to write the form to.
     * @throws IOException if writing the response fails
     */
    void writeFormLogin( RemoteWebLogin loginUserInfo, HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        // generate login form post to /formularlogin
        String uri = request.getRequestURI();
        String contextPath = ProxyHttpServletRequest.getContextPath( request );
        String refURL = contextPath + "/formularlogin?RequestPage=" + contextPath + uri; //$NON-NLS-1$
        String temp;
        if( actionEnd > 0 )
        {
            loginUserInfo.setLoginPath( html.substring( actionStart, actionEnd ) );
            temp = html.substring( 0, actionStart ) + refURL + html.substring( actionEnd );
        }
        else
        {
            temp = html.substring( 0, actionStart ) + " action=\"" + refURL + '"' + html.substring( actionStart );
        }
        // rename __VIEWSTATE
        Matcher matcher = VIEWSTATE_PATTERN.matcher( temp );
        if( matcher.find() )
        {
            temp = temp.substring( 0, matcher.start( 2 ) ) + "cc" + temp.substring( matcher.start( 2 ) );
        }
        ServletOutputStream sos = response.getOutputStream();
        sos.write( BaseUtils.getBytes( temp ) );
    }

}
