package com.inet.report.permissions;

import com.inet.http.PluginServlet;

import java.io.IOException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Tells a remote login which user the servlet container has authenticated. The answer is a properties XML with the
 * key "username" for the name of the user and, for each role that the request names as a parameter, the key of the
 * role with "true" or "false". If the container protects this servlet, it requests the login before.
 */
public class LoginServlet extends HttpServlet implements PluginServlet {

    private static final long serialVersionUID = 1L;

    @Nonnull
    @Override
    public String getPathSpec() {
        return "/LoginServlet";
    }

    @Override
    public void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException {
        Properties loginData = new Properties();
        Principal principal = req.getUserPrincipal();
        String user = principal != null ? principal.getName() : req.getRemoteUser();
        if( user != null ) {
            loginData.setProperty( "username", user );
            Enumeration<String> roles = req.getParameterNames();
            while( roles.hasMoreElements() ) {
                String role = roles.nextElement();
                if( !"username".equals( role ) ) {
                    loginData.setProperty( role, String.valueOf( req.isUserInRole( role ) ) );
                }
            }
        }
        res.setContentType( "text/xml; charset=UTF-8" );
        res.setHeader( "Cache-Control", "no-cache, no-store" );
        ServletOutputStream out = res.getOutputStream();
        loginData.storeToXML( out, null, "UTF-8" );
        out.flush();
    }
}
