package com.inet.http.servlet;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.http.servlet.multipart.MultiPartFilter;
import com.inet.logging.LogManager;
import com.inet.plugin.DynamicExtensionManager;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.Nullable;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Handle the filter logic for requests.<br>
 *
 * The loaded filters should only be {@link Filter} subclasses, because in {@link #doFilter(ServletRequest, ServletResponse)} only
 * the {@link Filter#doFilter(ServletRequest, ServletResponse, FilterChain)} method is called. This should be enough for most cases, as at this
 * point in the pipeline only servlet and filter based code is available.
 *
 */
public class FilterLoader
{

    /**
     * The filter-chain to call for normal {@link ServletContainer} processing.
     */
    private final FilterChain rootChain;

    /**
     * {@code true} if {@link #initFilters()} was called. {@code false} if {@link #initFilters()} needs to be called (or recalled).
     */
    private volatile boolean initialized;

    /**
     * The filters that were checked by {@link #doFilter(ServletRequest, ServletResponse)} with initialized != {@code true}. Only used to clear on
     * initialized = false.
     */
    private List<Filter> filters;

    /**
     * Filter that checks the size of the {@link ServletRequest} body.
     */
    private Filter firstFilter;

    /**
     * First filter in the chain to call.
     */
    private FilterChain chain;

    private static EmptyFilterConfig filterConfig = new EmptyFilterConfig();

    private final ConfigValue<String> servletFilterConfig = new ConfigValue<String>( ConfigKey.SERVLET_FILTER )
    {
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            initialized = false;// init again in case of something changed in configuration
        }
    };

    /**
     * Creates a new FilterLoader for the different filters. If any {@link Filter} is added, moved or removed in {@link DynamicExtensionManager} the filter
     * chain is reconfigured.
     *
     * @param servlet end of the chain
     */
    public FilterLoader( FilterChain servlet )
    {
        this.rootChain = servlet;

        DynamicExtensionManager.getInstance().registerListener( Filter.class, filters -> {
            if( initialized )
            {
                initialized = false;
                initFilters();
            }

        } );
    }

    /**
     * Apply the filters on the request and response.
     *
     *
     * @param request the request
     * @param response the response
     * @throws IOException if any occurs
     * @throws ServletException if any occurs
     */
    public void doFilter( ServletRequest request, ServletResponse response ) throws IOException, ServletException
    {
        Filter first;
        FilterChain next;
        synchronized( this )
        {
            if( !initialized )
            {
                initFilters();
            }
            first = firstFilter;
            next = chain;
        }
        first.doFilter( request, response, next );
    }

    /**
     * Destroy all filters. The filters needs to be reinitialized, to use again.
     */
    public synchronized void destroy()
    {
        if( filters != null )
        {
            for( int i = 0; i < filters.size(); i++ )
            {
                filters.get( i ).destroy();
            }
        }
        filters = null;
        initialized = false;
    }

    private synchronized void initFilters()
    {
        if( initialized )
        {
            return;
        }
        destroy();

        List<Filter> list = DynamicExtensionManager.getInstance().get( Filter.class );
        try
        {
            firstFilter = new UploadLimitFilter();
            chain = rootChain;
            list.add( 0, new MultiPartFilter() );
            list.add( 0, firstFilter );

            String filters = servletFilterConfig.get();
            if( filters != null && !filters.isEmpty() )
            {
                try
                {
                    list.addAll( LoaderUtils.objectsForNames( filters, Filter.class ) );
                }
                catch( Throwable t )
                {
                    LogManager.getConfigLogger().error( t );
                }
            }

            for( int i = 0; i < list.size(); i++ )
            {
                try
                {
                    list.get( i ).init( filterConfig );
                }
                catch( Throwable t )
                {
                    LogManager.getConfigLogger().error( t );
                }
            }

            // Create the chain from the back, so that the last item calls the servlet
            for( int i = list.size() - 1; i > 0; i-- )
            {
                Filter f = list.get( i );
                chain = new FilterChainLink( f, chain );
            }
        }
        catch( Throwable t )
        {
            // catch every Exception to avoid that a filter avoid the rest of the chain
            LogManager.getConfigLogger().error( t );
        }
        finally
        {
            this.filters = list;
        }
        initialized = true;
    }

    /**
     * Link of the chain.
     *
     */
    static class FilterChainLink implements FilterChain
    {
        private final Filter filter;

        private final FilterChain next;

        FilterChainLink( Filter f, FilterChain next )
        {
            filter = f;
            this.next = next;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void doFilter( ServletRequest request, ServletResponse response ) throws IOException, ServletException
        {
            filter.doFilter( request, response, next );
        }
    }

    /**
     * Configuration for filters. Returns no parameter.
     *
     */
    static class EmptyFilterConfig implements FilterConfig
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public ServletContext getServletContext()
        {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings( "rawtypes" )
        @Override
        public Enumeration getInitParameterNames()
        {
            return Collections.enumeration( Collections.EMPTY_LIST );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getInitParameter( String name )
        {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getFilterName()
        {
            return "";
        }
    }
}
