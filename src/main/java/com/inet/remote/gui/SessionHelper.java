package com.inet.remote.gui;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.UserInstance;
import nextapp.echo2.webrender.WebRenderServlet;

/**
 * Helper methods for retrieving the user session and creating icon references.
 */
public class SessionHelper
{

    /**
     * Wrapper method for retrieving user session from application instance.
     * 
     * @param instance the application instance
     * @return the HttpSession
     */
    public static HttpSession getHttpSession(ApplicationInstance instance)
    {
        // Uses the container's stored session when there is one; otherwise falls back to the
        // request on the active connection.
        ContainerContext context = (ContainerContext)instance.getContextProperty(ContainerContext.CONTEXT_PROPERTY_NAME);
        HttpSession session = context.getSession();

        if (session == null)
        {

            Connection connection = WebRenderServlet.getActiveConnection();
            HttpServletRequest req = connection.getRequest();
            // getSession() creates a session when none exists, so a non-null session is returned
            // whenever the request is on the active connection.
            session = req.getSession();

            UserInstance userInstance = connection.getUserInstance();
            if (userInstance != null)
            {
                // The user instance is told it is bound under "usersession", as the container
                // would do when storing it.
                userInstance.valueBound(new HttpSessionBindingEvent(session, "usersession"));
            }
        }
        return session;
    }

    /**
     * Wrapper method for instantiating image.
     * 
     * @param icon the icon name
     * @return the reference
     */
    public static ResourceImageReference getIconReference(String icon)
    {
        // The icon name is appended unchanged; its render id is derived from this full path by
        // StaticImageReference.
        return new StaticImageReference("/com/inet/report/config/icons/" + icon);
    }

}
