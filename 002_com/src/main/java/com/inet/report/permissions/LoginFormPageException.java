/*
 * Detects a login page and rewrites it so that its form posts to this web application's formular
 * login. checkLoginForm scans raw page bytes for a password input and then for the first form tag.
 * When it finds both, it throws an instance holding the page text and either the span of the
 * form's action value or the spot where an action must be inserted. writeLoginForm uses those
 * positions to splice in the new action, renames the __VIEWSTATE input and writes the page to the
 * response.
 */
package com.inet.report.permissions;

import com.inet.report.BaseUtils;
import com.inet.shared.servlet.ContextPathRequestWrapper;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Thrown if a page contains a login form. Holds the page content and the position of the form action.
 */
class LoginFormPageException extends Exception
{

    /**
     * Case-insensitive, and spaces around the equals sign are allowed; only a double-quoted value
     * matches, so type='password' or type=password does not trigger detection.
     */
    private static Pattern passwordInputPattern = Pattern.compile( "type\\s*=\\s*\"password\"", Pattern.CASE_INSENSITIVE );

    /**
     * The trailing whitespace-or-'>' class stops tags such as <formset from matching.
     * checkLoginForm steps back one character from the match end so that it lands on that
     * character.
     */
    private static Pattern formTagPattern = Pattern.compile( "\\<\\s*form[\\s\\>]", Pattern.CASE_INSENSITIVE );

    /**
     * Group 1 is the quoted value, matched lazily so it ends at the first closing quote.
     */
    private static Pattern actionPattern = Pattern.compile( "action\\s*=\\s*\"(.*?)\"", Pattern.CASE_INSENSITIVE );

    /**
     * Group 2 is the name value itself; only self-closing input tags written with name before
     * other attributes match.
     */
    private static Pattern viewStatePattern = Pattern.compile(
        "<input\\s+([^>]*?)name=\"(__VIEWSTATE)\"\\s+([^>]*?)/>", Pattern.CASE_INSENSITIVE );

    private final String content;

    /**
     * When formActionEnd is -1, this is instead the index of the '>' closing the form tag, where a
     * new action attribute is inserted.
     */
    private final int formActionStart;

    /**
     * Set to -1 when the form tag has no action attribute; writeLoginForm chooses between
     * replacing and inserting by testing it for > 0.
     */
    private final int formActionEnd;

    private LoginFormPageException( String content, int formActionStart, int formActionEnd )
    {
        this.content = content;
        this.formActionStart = formActionStart;
        this.formActionEnd = formActionEnd;
    }

    static void checkLoginForm( byte[] buffer ) throws LoginFormPageException
    {
        // The hibyte constructor turns each byte into one char with high byte 0, so every index
        // into content equals a byte offset and no charset decoding takes place.
        String content = new String( buffer, 0 );
        if( passwordInputPattern.matcher( content ).find() )
        {
            // Input password found. Searching for <form>
            Matcher formTag = formTagPattern.matcher( content );
            if( formTag.find() )
            {
                // For "<form>" the match ends just after '>', so startTag is the '>' and endTag
                // equals startTag. For "<form method=...>" startTag is the space and endTag is the
                // later '>'.
                int startTag = formTag.end() - 1;
                int endTag = content.indexOf( '>', startTag );
                Matcher action = actionPattern.matcher( content );
                // Search the form action
                action.region( startTag, endTag );
                if( action.find() )
                {
                    int start = action.start( 1 );
                    int end = action.end( 1 );

                    throw new LoginFormPageException( content, start, end ); // NOSONAR
                }
                else
                {
                    // no action at all, insert it
                    throw new LoginFormPageException( content, endTag, -1 );
                }
            }
        }
    }

    /**
     * Writes the page with the form action redirected to the formular login.
     */
    void writeLoginForm( UrlWebUserInfo webUserInfo, HttpServletRequest request, HttpServletResponse response )
        throws IOException
    {
        String servletName = request.getRequestURI();
        String contextPath = ContextPathRequestWrapper.getEffectiveContextPath( request );
        StringBuilder replacement = new StringBuilder();
        replacement.append( contextPath );
        replacement.append( "/formularlogin?RequestPage=" );
        replacement.append( contextPath );
        replacement.append( servletName );
        String queryString = request.getQueryString();
        if( queryString != null )
        {
            replacement.append( '&' ).append( queryString );
        }
        String newContent;
        if( formActionEnd > 0 )
        {
            // replace the current action
            if( webUserInfo != null )
            {
                webUserInfo.setFormularUrl( content.substring( formActionStart, formActionEnd ) );
            }
            // Only the text between the quotes is replaced, so the quotes stay. For context path
            // "/ctx", request URI "/x" and query "q=1", action="login" becomes
            // action="/ctx/formularlogin?RequestPage=/ctx/x&q=1".
            newContent = content.substring( 0, formActionStart ) + replacement
                + content.substring( formActionEnd );
        }
        else
        {
            // insert a new action
            newContent = content.substring( 0, formActionStart ) + " action=\"" + replacement + '"'
                + content.substring( formActionStart );
        }

        // Now rename the __VIEWSTATE input
        Matcher viewStateTag = viewStatePattern.matcher( newContent );
        if( viewStateTag.find() )
        {
            // Inserting at the start of group 2 prefixes the value, turning name="__VIEWSTATE"
            // into name="cc__VIEWSTATE". Only the first matching tag is changed.
            newContent = newContent.substring( 0, viewStateTag.start( 2 ) ) + "cc"
                + newContent.substring( viewStateTag.start( 2 ) );
        }

        // write the new page
        response.getOutputStream().write( BaseUtils.getBytes( newContent ) );
    }
}
