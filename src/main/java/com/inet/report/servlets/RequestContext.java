package com.inet.report.servlets;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Allows access to current request and session.
 */
public class RequestContext
{
    /**
     * Holds a separate value per thread. The getters return null on threads without a bound
     * request.
     */
    private static final ThreadLocal<RequestState> current = new ThreadLocal<>();

    /**
     * Gets current session
     * 
     * @return current session
     */
    public static HttpSession getHttpSession()
    {
        RequestState requestState = current.get();
        return requestState != null ? requestState.session : null;
    }

    /**
     * Gets current request
     * 
     * @return current request
     */
    @Nullable
    public static HttpServletRequest getHttpServletRequest()
    {
        RequestState requestState = current.get();
        return requestState != null ? requestState.request : null;
    }

    /**
     * Affiliates current thread with request and its session.
     * 
     * @param request request of the current thread
     * @see #reset
     */
    public static void bind(HttpServletRequest request)
    {
        RequestState state = new RequestState();
        state.request = request;
        // getSession() creates a session when the request has none, so binding always stores a
        // session.
        state.session = request.getSession();
        current.set(state);
    }

    /**
     * Set {@link #current} to null
     * 
     * @see #bind(HttpServletRequest)
     */
    public static void reset()
    {
        current.set(null);
    }

    /**
     * Gets {@link #current} state
     * 
     * @return current state
     */
    @Nullable
    public static Object snapshot()
    {
        // Opaque state for handing the binding to another thread. Pass it to restore on that
        // thread.
        return current.get();
    }

    /**
     * Sets {@link #current} state
     * 
     * @param restoreObject previous state
     */
    public static void restore(@Nullable Object restoreObject)
    {
        // Accepts only a value from snapshot or null. Anything else throws ClassCastException.
        current.set((RequestState)restoreObject);
    }

    private static class RequestState
    {
        private HttpServletRequest request;

        private HttpSession session;
    }
}
