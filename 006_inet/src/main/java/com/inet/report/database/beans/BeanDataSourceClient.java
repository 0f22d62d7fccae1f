package com.inet.report.database.beans;

import com.inet.classloader.LoaderUtils;
import com.inet.classloader.ObjectStreams;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.Encryption;
import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A client class for the datasource connection beans. This class builds the requests to the servlet
 * and reads the results. Use this class to receive the data from the beans.
 */
public class BeanDataSourceClient
{


    private final String managerClassName;
    private final String servletPath;
    private BeanDataSourceManager manager = null;
    private final String user;
    private final String password;


    /**
     * Create a new beans client that loads data from the beans with the server access objects including the servlet.
     * @param servletPath the servlet path from the remote server
     * @param managerClassName the name of the manager class. It must implement the BeanDataSourceManager interface.
     * @param user the user added to all requests to the server objects.
     * @param password the password added to all requests to the server objects.
     */
    public BeanDataSourceClient( String servletPath, String managerClassName, String user, String password )
    {
        if( servletPath == null )
        {
            throw new IllegalArgumentException( "The argument servletPath cannot be null." );
        }
        if( managerClassName == null )
        {
            throw new IllegalArgumentException( "The argument manager cannot be null" );
        }
        this.servletPath = servletPath;
        this.managerClassName = managerClassName;
        this.user = user;
        this.password = password;
        try
        {
            Class<?> mn = LoaderUtils.classForName( managerClassName, this );
            if( !BeanDataSourceManager.class.isAssignableFrom( mn ) )
            {
                throw new IllegalArgumentException(
                    "The BeanDataSourceManager implementation does not implement the " + "interface BeanDataSourceManager." );
            }
            manager = (BeanDataSourceManager)mn.newInstance();
        }
        catch( ClassNotFoundException e )
        {
            // nothing to do
        }
        catch( InstantiationException e )
        {
            // nothing to do
        }
        catch( IllegalAccessException e )
        {
            // nothing to do
        }
    }


    /**
     * Returns an array of all class names of the beans to be loaded. The object is provided by the manager.
     * This array contains the names of the classes of the beans to be loaded.
     * @return An array with the class names.
     * @throws IOException if an error on sending or receiving the data happens.
     * @throws ClassNotFoundException if the beans classes cannot be deserialized
     * @throws TransferServletException if the server side reported an error
     */
    public String[] getBeanClassNames() throws IOException, ClassNotFoundException, TransferServletException
    {
        if( manager != null )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[BeanDataSource] requesting bean class names directly from " + manager.getClass().getName() );
            }
            String[] strings = manager.getAllBeanClassNames( user, password );
            if( strings != null )
            {
                strings = strings.clone();
            }
            return strings;
        }

        URL url = buildClassNamesUrl();
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[BeanDataSource] requesting bean class names via TransferServlet from " + url );
        }
        return (String[])readResponse( url );
    }


    /**
     * Gets the bean instances themselves, either directly from the manager or from the server-side.
     * @param className The name of the bean class.
     * @return A list of the beans with the data. Each beans holds one row of the database table.
     * @throws IOException if an error on sending or receiving the data happens.
     * @throws ClassNotFoundException if the bean cannot be deserialized.
     * @throws TransferServletException if the server side reported an error
     */
    public List getBeanData( String className ) throws IOException, ClassNotFoundException, TransferServletException
    {
        if( manager != null )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[BeanDataSource] requesting bean data (w/o parameter) for \"" + className
                    + "\" names directly from " + manager.getClass().getName() );
            }
            return manager.getBeanData( className, user, password );
        }
        return getBeanDataWithParameter( className, null );
    }


    /**
     * Gets the bean instances themselves for a bean that has a parameter, either directly from the manager or from
     * the server-side.
     * @param className The name of the bean class.
     * @param parameter the "replacement value" of the parameter
     * @return A list of the beans with the data. Each bean holds one row of the database table.
     * @throws IOException if an error on sending or receiving the data happens.
     * @throws ClassNotFoundException if the bean cannot be deserialized.
     * @throws TransferServletException if the server side reported an error
     */
    public List getBeanDataWithParameter( String className, String parameter )
        throws IOException, ClassNotFoundException, TransferServletException
    {
        if( manager != null )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[BeanDataSource] requesting bean data (with parameter \"" + parameter + "\") for \""
                    + className + "\" names directly from " + manager.getClass().getName() );
            }
            return manager.getBeanData( className, parameter, user, password );
        }
        URL url = buildBeanDataUrl( className, parameter );
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[BeanDataSource] requesting bean data via TransferServlet from " + url );
        }
        return (List)readResponse( url );
    }


    /**
     * Send the call to the servlet and receive the result. The result is either a String[] if it was a call to
     * getBeanClassNames() or a List if it was a call to getBeanData().
     * @param url servlet take parameters formed in the URL.
     * @return The result of the call.
     * @throws IOException if any sending or receiving error occurs
     * @throws ClassNotFoundException if the bean class cannot be deserialized
     * @throws TransferServletException if the server side reported an error
     */
    private Object readResponse( URL url ) throws IOException, ClassNotFoundException, TransferServletException
    {
        InputStream st = url.openConnection().getInputStream();
        ObjectInputStream ois;
        ois = new ObjectStreams.CacheObjectInputStream( st );
        Object object = ois.readObject();
        ois.close();
        if( object instanceof TransferServletException )
        {
            throw ( (TransferServletException)object );
        }
        return object;
    }


    /**
     * @return the url for reading class names.
     * @throws IOException
     *             if any sending or receiving error occurs
     */
    private URL buildClassNamesUrl() throws IOException
    {
        Map properties = new HashMap();
        properties.put( "manager_classname", managerClassName );
        properties.put( "method_name", "all_classnames" );
        properties.put( "bean_user", user );
        properties.put( "bean_password", Encryption.encrypt( password ) );
        return buildUrl( properties );
    }


    /**
     * @param className
     *            the name of the bean class.
     * @param parameter
     *            the "replacement value" of the parameter
     * @return the url for reading the bean class.
     * @throws IOException
     *             if any sending or receiving error occurs
     */
    private URL buildBeanDataUrl( String className, String parameter ) throws IOException
    {
        Map properties = new HashMap();
        properties.put( "manager_classname", managerClassName );
        properties.put( "method_name", "bean_data" );
        properties.put( "bean_classname", className );
        properties.put( "bean_user", user );
        properties.put( "bean_password", Encryption.encrypt( password ) );
        if( parameter != null )
        {
            properties.put( "bean_parameter", parameter );
        }
        return buildUrl( properties );
    }


    private URL buildUrl( Map properties ) throws IOException
    {
        StringBuilder buffer = new StringBuilder( servletPath );
        int count = 0;
        for( Iterator it = properties.entrySet().iterator(); it.hasNext(); )
        {
            buffer.append( count++ == 0 ? '?' : '&' );
            Map.Entry next = (Map.Entry)it.next();
            String name = (String)next.getKey();
            String value = (String)next.getValue();
            buffer.append( EncodingFunctions.encodeUrlParameter( name ) );
            buffer.append( '=' );
            buffer.append( EncodingFunctions.encodeUrlParameter( value ) );
        }
        URL url = new URL( buffer.toString() );
        return url;
    }
}
