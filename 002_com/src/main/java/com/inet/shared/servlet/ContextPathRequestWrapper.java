package com.inet.shared.servlet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Wrapper for HttpServletRequest to support configurable context paths.
 */
public class ContextPathRequestWrapper extends HttpServletRequestWrapper {

    /**
     * Create a new instance.
     *
     * @param request original request.
     */
    public ContextPathRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRequestURI() {
        String context = getParameter("context");
        String appContext = getApplicationContext(this);
        if (context != null && appContext != null) {
            if (context.length() > 0 && !context.startsWith("/")) {
                context = "/" + context;
            }
            return appContext + ServletCodec.encode(context, "UTF8");
        } else if (appContext != null) {
            return appContext + super.getRequestURI();
        } else {
            return super.getRequestURI();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContextPath() {
        String appContext = getApplicationContext(this);
        if (appContext == null) {
            return super.getContextPath();
        }
        return appContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuffer getRequestURL() {
        StringBuffer url = getServerBaseUrl(this);
        url.append(getRequestURI());
        return url;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHeader(String name) {
        if (name.equalsIgnoreCase("host")) {
            String serverPort = getParameter("http_server_port");
            if (serverPort != null) {
                int index = serverPort.indexOf("://");
                if (index > 0) {
                    return serverPort.substring(index + 3);
                }
            }
        }
        return super.getHeader(name);
    }

    /**
     * Extract the context form an request. This avoid that it must be set as servlet context.
     * @param request the request to extract the data from.
     * @return the context, or null if none is set
     */
    public static String getApplicationContext(HttpServletRequest request) {
        String context = request.getParameter("application_context");
        if (context == null) {
            context = request.getHeader("X-Forwarded-Context");
        }
        if (context != null) {
            if (context.endsWith("/")) {
                context = context.substring(0, context.length() - 1);
            }
            if (context.length() > 0 && !context.startsWith("/")) {
                context = "/" + context;
            }
        }
        return context;
    }

    /**
     * Get the context path of the request. In contrast to {@link HttpServletRequest#getContextPath()} this will resolve a
     * application_context parameter as context path.
     *
     * @param request the request
     * @return the context path, never null but maybe empty.
     */
    public static String getEffectiveContextPath(HttpServletRequest request) {
        String appContext = getApplicationContext(request);
        if (appContext == null) {
            return request.getContextPath();
        }
        return appContext;
    }

    /**
     * Return the URL to the root path of the application without context.
     *
     * @param request the request
     * @return the base URL to the application without context, not null.
     */
    public static StringBuffer getServerBaseUrl(HttpServletRequest request) {
        String url = request.getParameter("http_server_port");
        if (url != null) {
            return new StringBuffer(url);
        }
        String scheme = "http://";
        try {
            scheme = request.getScheme() + "://";
        } catch (Exception ex) {
            // keep the default scheme
        }
        String server = request.getServerName();
        String port = String.valueOf(request.getServerPort());
        if (request.getHeader("X-Forwarded-Proto") != null) {
            scheme = request.getHeader("X-Forwarded-Proto") + "://";
        }
        if (request.getHeader("X-Forwarded-Host") != null) {
            server = request.getHeader("X-Forwarded-Host");
            port = "";
        } else if (request.getHeader("X-Forwarded-Server") != null) {
            server = request.getHeader("X-Forwarded-Server");
        }
        boolean portIsIncluded = server.indexOf(']') >= 0;
        boolean hasMoreThen1Port = server.indexOf(':') != server.lastIndexOf(':');
        if (hasMoreThen1Port && !portIsIncluded) {
            server = '[' + server + ']';
        }
        int startIndex = server.indexOf(']');
        if (startIndex < 0) {
            startIndex = server.lastIndexOf(':');
        } else {
            startIndex = server.indexOf(':', startIndex);
        }
        if (startIndex != -1) {
            port = server.substring(startIndex + 1);
            server = server.substring(0, startIndex);
        }
        if (server != null) {
            server = server.trim();
        }

        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(scheme).append(server);
        if (port.length() > 0) {
            urlBuffer.append(':').append(port);
        }
        return urlBuffer;
    }

    /**
     * Add a JSESSIONID cookie for the effective context path to the response if it differs from the request's context
     * path and the request has no matching session cookie yet.
     *
     * @param session existing session
     * @param request request
     * @param response the response
     */
    public void syncSessionCookie(HttpSession session, HttpServletRequest request, HttpServletResponse response) {
        String context = getContextPath();
        if (!request.getContextPath().equals(context)) {
            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    String path = cookie.getPath();
                    if ("JSESSIONID".equals(cookie.getName()) && (path == null || context.startsWith(path))
                            && session.getId().equals(cookie.getValue())) {
                        return;
                    }
                }
            }
            Cookie cookie = new Cookie("JSESSIONID", session.getId());
            cookie.setPath(context);
            response.addCookie(cookie);
        }
    }
}
