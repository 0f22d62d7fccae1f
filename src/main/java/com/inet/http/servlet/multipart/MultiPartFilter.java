package com.inet.http.servlet.multipart;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

import org.eclipse.jetty.util.MultiPartInputStreamParser;

/**
 * Decodes requests with the content type multipart/form-data, so that the form fields are available as request
 * parameters and the uploaded files as request attributes. The decoding is done by the multipart filter of Jetty. The
 * temporary files of the uploads are deleted after the request unless the init parameter "deleteFiles" is "false".
 * The decoded parts are also answered by {@link HttpServletRequest#getParts()} and {@link HttpServletRequest#getPart(String)},
 * because the filter has consumed the body that the web container would read for them.
 */
public class MultiPartFilter extends org.eclipse.jetty.servlets.MultiPartFilter
{

    private static final String         TEMP_DIR         = "javax.servlet.context.tempdir";

    /** the request attribute in which the multipart filter of Jetty holds its parser */
    private static final String         MULTIPART        = "org.eclipse.jetty.servlet.MultiPartFile.multiPartInputStream";

    /**
     * Used if the filter runs without a servlet context: it has only the temporary directory of the Java VM, where
     * the uploads are stored; all other methods answer nothing.
     */
    private static final ServletContext TEMP_DIR_CONTEXT = (ServletContext)Proxy.newProxyInstance(
                        MultiPartFilter.class.getClassLoader(), new Class<?>[] { ServletContext.class },
                        ( proxy, method, args ) -> {
                            if( "getAttribute".equals( method.getName() ) && TEMP_DIR.equals( args[0] ) )
                            {
                                return new File( System.getProperty( "java.io.tmpdir" ) );
                            }
                            switch( method.getName() )
                            {
                                case "hashCode":
                                    return System.identityHashCode( proxy );
                                case "equals":
                                    return proxy == args[0];
                                case "toString":
                                    return "ServletContext of the multipart filter";
                                default:
                                    Class<?> type = method.getReturnType();
                                    return type == int.class ? Integer.valueOf( 0 ) : type == boolean.class ? Boolean.FALSE : null;
                            }
                        } );

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( FilterConfig filterConfig ) throws ServletException
    {
        super.init( new FilterConfig()
        {
            @Override
            public String getFilterName()
            {
                return filterConfig.getFilterName();
            }

            @Override
            public ServletContext getServletContext()
            {
                ServletContext context = filterConfig.getServletContext();
                return context != null ? context : TEMP_DIR_CONTEXT;
            }

            @Override
            public String getInitParameter( String name )
            {
                String value = filterConfig.getInitParameter( name );
                if( value == null && "deleteFiles".equals( name ) )
                {
                    return "true";
                }
                return value;
            }

            @Override
            public Enumeration<String> getInitParameterNames()
            {
                return filterConfig.getInitParameterNames();
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException
    {
        super.doFilter( request, response, ( req, res ) -> {
            Object parser = req.getAttribute( MULTIPART );
            if( parser instanceof MultiPartInputStreamParser && req instanceof HttpServletRequest )
            {
                req = new HttpServletRequestWrapper( (HttpServletRequest)req )
                {
                    @Override
                    public Collection<Part> getParts() throws IOException, ServletException
                    {
                        return ((MultiPartInputStreamParser)parser).getParts();
                    }

                    @Override
                    public Part getPart( String name ) throws IOException, ServletException
                    {
                        return ((MultiPartInputStreamParser)parser).getPart( name );
                    }
                };
            }
            chain.doFilter( req, res );
        } );
    }
}
