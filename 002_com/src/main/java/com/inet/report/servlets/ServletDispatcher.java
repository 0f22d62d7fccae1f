/*
 * Runs every request through the servlet filters named in the configuration before the servlet's
 * own handling, and binds the request to the thread's RequestContext while it runs. One shared
 * instance loads and initializes the filters on the first request after startup, after destroy, or
 * after a configuration change, since its listener clears the initialized flag. The filters are
 * chained so the first configured filter runs first and the supplied chain runs last.
 */
package com.inet.report.servlets;

import com.inet.report.BaseUtils;
import com.inet.report.config.ConfigurationChangeEvent;
import com.inet.report.config.ConfigurationChangeListener;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.structure.model.ConfigKey;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet dispatcher that specially handles filters initialization.
 */
public class ServletDispatcher
{
    private volatile boolean initialized;

    private volatile boolean changed;

    private volatile List<Filter> filters;

    private static ServletDispatcher instance = new ServletDispatcher();

    private static EmptyFilterConfig filterConfig = new EmptyFilterConfig();

    private ServletDispatcher()
    {
        ConfigurationChangeListener listener = new ConfigurationChangeListener()
        {
            @Override
            public void configurationChanged(ConfigurationChangeEvent event)
            {
                // Setting both flags means a load already running in initFilters sees changed and
                // leaves initialized false, so the next request loads again.
                changed = true;
                initialized = false;
            }
        };
        ConfigurationManager.getInstance().addConfigurationChangeListener(listener);
    }

    /**
     * Runs all filters from configuration and in case of success runs impl.<br>
     * Filters are called in order in which they are defined in {@link ConfigKey#SERVLET_FILTER}.
     * 
     * @param request
     * @param response
     * @param impl the impl of servlet.service
     * @throws IOException
     * @throws ServletException
     */
    public static void doFilter(ServletRequest request, ServletResponse response, FilterChain impl)
            throws IOException, ServletException
    {
        instance.doFilterInternal(request, response, impl);
    }

    private void doFilterInternal(ServletRequest request, ServletResponse response, FilterChain lastFilterChain)
            throws IOException, ServletException
    {
        // This check reads the volatile flag without locking, so the usual path takes no lock.
        // initFilters checks the flag again under the lock, so concurrent first requests load only
        // once.
        if (!initialized)
        {
            initFilters();
        }
        RequestContext.bind((HttpServletRequest)request);
        try
        {
            // The volatile field is read once, so a destroy or reload running at the same time
            // cannot swap the list partway through this request.
            List<Filter> filters = this.filters;
            if (filters != null && filters.size() != 0)
            {
                FilterChain filterChain = lastFilterChain;
                // The chain is built from the back. With filters A, B and C, C wraps impl and B
                // wraps that link, and A is then called directly, so the order is A, B, C, impl.
                // The loop stops above index 0 because that filter is invoked directly.
                for( int i = filters.size() - 1; i > 0; i-- )
                {
                    Filter currentFilter = filters.get(i);
                    filterChain = new FilterChainLink(currentFilter, filterChain);
                }
                filters.get(0).doFilter(request, response, filterChain);
            }
            else
            {
                lastFilterChain.doFilter(request, response);
            }
        }
        finally
        {
            // Clearing this in finally stops a pooled thread from carrying this request's state
            // into a later one.
            RequestContext.reset();
        }
    }

    /**
     * Destroy all filters.
     */
    public static void destroy()
    {
        instance.destroyFilters();
        // The next request reloads the filters from the configuration.
        instance.initialized = false;
    }

    private synchronized void destroyFilters()
    {
        if (filters != null)
        {
            for( int i = 0; i < filters.size(); i++ )
            {
                filters.get(i).destroy();
            }
        }
        filters = null;
    }

    private synchronized void initFilters()
    {
        if (initialized)
        {
            return;
        }
        // Set after loading, also on failure, so a failing configuration is not retried on every
        // request. Only a configuration change or destroy triggers another attempt; a change
        // while loading leaves it unset.
        changed = false;
        String filterClassNames = ConfigurationManager.getInstance().getCurrent()
                .get(ConfigKey.SERVLET_FILTER.getKey());
        if (filterClassNames == null || filterClassNames.isEmpty())
        {
            // A missing or empty setting destroys any loaded filters, so requests go straight to
            // impl.
            destroyFilters();
        }
        else
        {
            try
            {
                // If loading or any init throws, the error is logged and the previous filter list
                // stays in place.
                List<Filter> instances = BaseUtils.loadInstances(filterClassNames, Filter.class);
                for( int i = 0; i < instances.size(); i++ )
                {
                    instances.get(i).init(filterConfig);
                }
                filters = instances;
            }
            catch( Throwable e )
            {
                BaseUtils.error(e);
            }
        }
        initialized = true;
        // A configuration change during the load makes the next request retry.
        if (changed)
        {
            initialized = false;
        }
    }

    static class FilterChainLink implements FilterChain
    {
        private final Filter filter;

        private final FilterChain next;

        FilterChainLink(Filter filter, FilterChain next)
        {
            this.filter = filter;
            this.next = next;
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException
        {
            // Each link passes on the next link as the chain, so a filter that never calls
            // chain.doFilter ends the request at that filter.
            filter.doFilter(request, response, next);
        }
    }

    /**
     * Every filter is initialized with this config, which has no servlet context, no init
     * parameters and an empty name.
     */
    static class EmptyFilterConfig implements FilterConfig
    {
        @Override
        public ServletContext getServletContext()
        {
            return null;
        }

        @Override
        public Enumeration getInitParameterNames()
        {
            return Collections.enumeration(Collections.EMPTY_LIST);
        }

        @Override
        public String getInitParameter(String name)
        {
            return null;
        }

        @Override
        public String getFilterName()
        {
            return "";
        }
    }
}
