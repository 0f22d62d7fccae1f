package com.inet.remote.gui;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.UserInstance;
import nextapp.echo2.webrender.WebRenderServlet;

/**
 * Helper class for session
 */
public class SessionUtil {

    /**
     * @param instance the application instance
     * @return the HTTP session
     */
    public static HttpSession getSession2(ApplicationInstance instance) {
        // The container context is expected under this property; a missing context would fail on
        // the next line.
        ContainerContext containerContext = (ContainerContext)instance.getContextProperty(
                                                                                          ContainerContext.CONTEXT_PROPERTY_NAME);
        HttpSession session = containerContext.getSession();
        if (session == null) {
            // no session in the container context yet: create it from the active connection
            // and bind the user instance to it
            Connection activeConnection = WebRenderServlet.getActiveConnection();
            // getSession() creates a new HTTP session when the request has none, so this branch
            // never returns null.
            session = activeConnection.getRequest().getSession();
            UserInstance userInstance = activeConnection.getUserInstance();
            if (userInstance != null) {
                // Notifies the user instance as if it had just been bound under the name
                // "usersession".
                userInstance.valueBound(new HttpSessionBindingEvent(session, "usersession"));
            }
        }
        return session;
    }
}
