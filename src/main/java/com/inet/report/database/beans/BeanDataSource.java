/*
 * Client side of the bean data transfer. The constructor tries to create the named
 * BeanDataSourceManager locally; when that works, every request calls the manager directly. When
 * the class cannot be found or created, each request is sent as a URL to TransferServlet at
 * servletPath, and the reply is read back as one serialized object. Both paths use the same user
 * and password, and the remote path encrypts the password into the URL. A TransferServletException
 * sent by the servlet is rethrown, so both paths report errors the same way.
 */
package com.inet.report.database.beans;

import com.inet.classloader.LoaderUtils;

import com.inet.report.BaseUtils;
import com.inet.report.util.ClassResolvingObjectInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BeanDataSource implements BeanProtocol
{
    /**
     * Base URL of TransferServlet; buildUrl appends the query string to it.
     */
    private final String servletPath;

    private final String managerClassName;

    // if null, the requests go through the TransferServlet
    private BeanDataSourceManager manager = null;

    /**
     * Passed unchanged to a local manager; the password is encrypted only when it is placed in a
     * URL.
     */
    private final String user, password;

    public BeanDataSource( String servletPath, String managerClassName, String user, String password )
    {
        if( servletPath == null )
            throw new IllegalArgumentException( "The argument servletPath cannot be null." );
        if( managerClassName == null )
            throw new IllegalArgumentException( "The argument manager cannot be null" );

        this.servletPath = servletPath;
        this.managerClassName = managerClassName;
        this.user = user;
        this.password = password;

        try
        {
            Class c = LoaderUtils.classForName( managerClassName );
            // A class that exists but has the wrong type is rejected with an exception, with no
            // fallback to the servlet.
            if( !BeanDataSourceManager.class.isAssignableFrom( c ) )
                throw new IllegalArgumentException( "The BeanDataSourceManager implementation does not implement the interface BeanDataSourceManager." );

            manager = (BeanDataSourceManager)c.newInstance();
        }
        catch( ClassNotFoundException cnf )
        {
            // manager stays null, the servlet is used instead
        }
        catch( InstantiationException ie )
        {
            // manager stays null, the servlet is used instead
        }
        catch( IllegalAccessException iae )
        {
            // manager stays null, the servlet is used instead
        }
    }

    public String[] getAllBeanClassNames() throws java.io.IOException, java.lang.ClassNotFoundException, TransferServletException
    {
        if( manager != null )
        {
            if( BaseUtils.isDebug() )
                BaseUtils.debug( "[BeanDataSource] requesting bean class names directly from " + manager.getClass().getName() );

            // A copy is returned, so the caller cannot change an array the manager may keep.
            String[] all = manager.getAllBeanClassNames( user, password );
            if( all != null )
                all = all.clone();

            return all;
        }

        URL url = buildAllClassNamesUrl();
        Object o;

        if( BaseUtils.isDebug() )
            BaseUtils.debug( "[BeanDataSource] requesting bean class names via TransferServlet from " + servletPath );

        o = readRemoteObject( url );
        // The reply must be a String[]; any other object fails the cast.
        return (String[])o;
    }

    public List getBeanData( String classname ) throws java.io.IOException, java.lang.ClassNotFoundException, TransferServletException
    {
        if( manager != null )
        {
            if( BaseUtils.isDebug() )
                BaseUtils.debug( "[BeanDataSource] requesting bean data (w/o parameter) for \"" + classname + "\" names directly from " + manager.getClass().getName() );

            return manager.getBeanData( classname, user, password );
        }

        // Without a local manager the request goes out without a parameter, which the servlet maps
        // to the three-argument getBeanData.
        return getBeanDataWithParameter( classname, null );
    }

    public List getBeanDataWithParameter( String classname, String parameterstring ) throws java.io.IOException, java.lang.ClassNotFoundException, TransferServletException
    {
        if( manager != null )
        {
            if( BaseUtils.isDebug() )
                BaseUtils.debug( "[BeanDataSource] requesting bean data (with parameter \"" + parameterstring + "\") for \"" + classname + "\" names directly from " + manager.getClass().getName() );

            return manager.getBeanData( classname, parameterstring, user, password );
        }

        URL url = buildBeanDataUrl( classname, parameterstring );
        Object o;

        if( BaseUtils.isDebug() )
            BaseUtils.debug( "[BeanDataSource] requesting bean data via TransferServlet from " + servletPath );

        o = readRemoteObject( url );
        return (List)o;
    }

    /**
     * Reads exactly one object from the response. Classes are resolved through the updateable
     * class loader, so types from added libraries can be found.
     */
    private Object readRemoteObject( URL url ) throws IOException, ClassNotFoundException, TransferServletException
    {
        Object os = null;
        InputStream in = url.openConnection().getInputStream();
        ObjectInputStream ois = new ClassResolvingObjectInputStream( in, BaseUtils.getUpdateableClassLoader() );
        Object inO = null;
        inO = ois.readObject();
        ois.close();
        // The servlet reports errors by sending the exception object itself, so it is rethrown
        // here instead of returned as data.
        if( inO instanceof TransferServletException )
        {
            throw (TransferServletException)inO;
        }
        os = inO;
        return os;
    }

    private URL buildAllClassNamesUrl() throws IOException
    {
        Map p = new HashMap();
        p.put( PROTOCOL_MANAGER_CLASSNAME, managerClassName );
        p.put( PROTOCOL_METHOD_NAME, PROTOCOL_METHOD_ALLCLASSNAMES );
        p.put( PROTOCOL_BEAN_USER, user );
        // Encrypted here and decrypted by TransferServlet before it reaches the manager.
        p.put( PROTOCOL_BEAN_PASSWORD, BaseUtils.encrypt( password ) );

        return buildUrl( p );
    }

    private URL buildBeanDataUrl( String classname, String parameterstring ) throws IOException
    {
        Map p = new HashMap();
        p.put( PROTOCOL_MANAGER_CLASSNAME, managerClassName );
        p.put( PROTOCOL_METHOD_NAME, PROTOCOL_METHOD_BEANDATA );
        p.put( PROTOCOL_BEAN_CLASSNAME, classname );
        p.put( PROTOCOL_BEAN_USER, user );
        p.put( PROTOCOL_BEAN_PASSWORD, BaseUtils.encrypt( password ) );

        // Left out when null, so the servlet sees no parameter and picks the form without one.
        if( parameterstring != null )
            p.put( PROTOCOL_BEAN_PARAMETER, parameterstring );

        return buildUrl( p );
    }

    private URL buildUrl( Map params ) throws IOException
    {
        StringBuffer sb = new StringBuffer( servletPath );

        // add parameters
        int i = 0;
        for( Iterator it = params.entrySet().iterator(); it.hasNext(); )
        {
            // The first entry gets '?' and later ones '&', e.g. two entries give "S?a=x&b=y" for
            // servletPath S. The order follows HashMap iteration and is unspecified; the servlet
            // reads parameters by name.
            sb.append( i++ == 0 ? '?' : '&' );
            Map.Entry kv = (Map.Entry)it.next();
            String key = (String)kv.getKey();
            String value = (String)kv.getValue();
            // Keys are the fixed BeanProtocol names and are appended as they are; only the values
            // are URL-encoded as UTF-8.
            sb.append( key );
            sb.append( '=' );

            // content, encoded so it is not garbled
            sb.append( URLEncoder.encode( value, "UTF-8" ) );
        }

        return new URL( sb.toString() );
    }

}
