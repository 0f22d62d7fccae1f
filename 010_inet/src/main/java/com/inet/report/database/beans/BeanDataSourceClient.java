package com.inet.report.database.beans;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.Encryption;
import com.inet.report.BaseUtils;
import com.inet.report.util.ClassLoaderObjectInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The client class for BeanDataSources
 *
 */
public class BeanDataSourceClient
{

    private final String servletPath;

    private final String managerClassName;

    private BeanDataSourceManager manager = null;

    private final String user;

    private final String password;

    /**
     * The constructor gets the servletPath parameter.
     *
     * @param servletPath The path to be used for the transfer servlet.
     * @param managerClassName The class name of the BeanDataSourceManager.
     * @param user The user name.
     * @param password The password.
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

        // check if the manager is directly instantiable: => get bean class names & bean data directly
        try
        {
            Class managerClass = LoaderUtils.classForName( managerClassName, this );
            if( !BeanDataSourceManager.class.isAssignableFrom( managerClass ) )
            {
                throw new IllegalArgumentException(
                        "The BeanDataSourceManager implementation does not implement the interface BeanDataSourceManager." );
            }
            manager = (BeanDataSourceManager)managerClass.newInstance();
        }
        catch( ClassNotFoundException e )
        {
        }
        catch( InstantiationException e )
        {
        }
        catch( IllegalAccessException e )
        {
        }
    }

    /**
     * Gives the names of Java Beans classes.
     *
     * @return all bean class names or <code>null</code>.
     * @throws IOException thrown by connection.
     * @throws ClassNotFoundException cannot find the class.
     * @throws TransferServletException thrown by servlet.
     */
    public String[] fetchBeanClassNames() throws IOException, ClassNotFoundException, TransferServletException
    {
        if( manager != null )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[BeanDataSource] requesting bean class names directly from "
                        + manager.getClass().getName() );
            }
            // directly
            String[] allBeanClassNames = manager.getAllBeanClassNames( user, password );
            if( allBeanClassNames != null )
            {
                allBeanClassNames = allBeanClassNames.clone();
            }
            return allBeanClassNames;
        }
        else
        {
            // Construct the URL query string to fetch allClassNames
            URL allClassNamesUrl = buildAllClassNamesUrl();

            if( BaseUtils.isDebug() )
            {
                // the query string holds the password, so only the servlet path is logged
                BaseUtils.debug( "[BeanDataSource] requesting bean class names via TransferServlet from "
                        + servletPath );
            }

            // Call the server and read the class names from the response.
            return (String[])readResponse( allClassNamesUrl );
        }
    }

    /**
     * Gives the records from the server. The paramater is a class name.
     *
     * @param className The class to fetch records from
     * @return the given data transferred back via servlet
     * @throws IOException Thrown by connection
     * @throws ClassNotFoundException thrown by class analysis
     * @throws TransferServletException thrown by servlet.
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
            // directly
            return manager.getBeanData( className, user, password );
        }
        else
        {

            return getBeanData( className, null );
        }
    }

    /**
     * Get records from the server and tranfers the parameter to get a certain record set that is depending on the
     * parameter.
     *
     * @param className The class to fetch records from.
     * @param parameter A parameter whose def­nition and use are dependent on the class.
     * @return the transfered records.
     * @throws IOException The records could not be transfered.
     * @throws ClassNotFoundException No class could be found.
     * @throws TransferServletException The data could not be transferred by the servlet.
     */
    public List getBeanData( String className, String parameter )
            throws IOException, ClassNotFoundException, TransferServletException
    {

        if( manager != null )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[BeanDataSource] requesting bean data (with parameter \"" + parameter
                        + "\") for \"" + className + "\" names directly from " + manager.getClass().getName() );
            }
            // directly
            return manager.getBeanData( className, parameter, user, password );
        }
        else
        {

            // Construct the URL query string to fetch BeanData with the given classname
            URL beanDataUrl = buildBeanDataUrl( className, parameter );
            if( BaseUtils.isDebug() )
            {
                // the query string holds the password, so only the servlet path is logged
                BaseUtils.debug( "[BeanDataSource] requesting bean data via TransferServlet from " + servletPath );
            }
            // Call the server and read the List of object from the response.
            return (List)readResponse( beanDataUrl );
        }
    }

    /**
     * Reads the response from a Servlet, and detects an Exception returned by the Servlet.
     *
     * @param url The URL set for the servlet.
     * @return the transferred data.
     * @throws IOException No connection to the URL
     * @throws ClassNotFoundException The object is not serializable.
     * @throws TransferServletException The data could not be transferred by the servlet.
     */
    private Object readResponse( URL url ) throws IOException, ClassNotFoundException, TransferServletException
    {
        URLConnection connection = url.openConnection();

        // Read the response from the Servlet through a Data Stream
        InputStream inStream = connection.getInputStream();
        ObjectInputStream objectStream = new ClassLoaderObjectInputStream( inStream,
                LoaderUtils.getUpdateableClassLoader() );
        Object response = objectStream.readObject();
        objectStream.close();

        // Check whether the Servlet returned an exception
        if( response instanceof TransferServletException )
        {
            throw ( TransferServletException )response;
        }

        return response;
    }

    private URL buildAllClassNamesUrl() throws IOException
    {
        // build the query parameter
        Map params = new HashMap();
        params.put( "manager_classname", managerClassName );
        params.put( "method_name", "all_classnames" );
        params.put( "bean_user", user );
        params.put( "bean_password", Encryption.encrypt( password ) );
        return buildUrl( params );
    }

    private URL buildBeanDataUrl( String className, String parameter ) throws IOException
    {
        // build the query parameter
        Map params = new HashMap();
        params.put( "manager_classname", managerClassName );
        params.put( "method_name", "bean_data" );
        params.put( "bean_classname", className );
        params.put( "bean_user", user );
        params.put( "bean_password", Encryption.encrypt( password ) );

        if( parameter != null )
        {
            params.put( "bean_parameter", parameter );
        }
        return buildUrl( params );
    }

    private URL buildUrl( Map params ) throws IOException
    {
        StringBuilder urlSB = new StringBuilder( servletPath );
        int pos = 0;
        Set<Map.Entry<String, String>> paramEntrySet = params.entrySet();
        for( Map.Entry<String, String> entry : paramEntrySet )
        {
            urlSB.append( pos++ == 0 ? '?' : '&' );
            String key = entry.getKey();
            String value = entry.getValue();
            urlSB.append( EncodingFunctions.encodeUrlParameter( key ) );
            urlSB.append( '=' );
            urlSB.append( EncodingFunctions.encodeUrlParameter( value ) );
        }
        return new URL( urlSB.toString() );
    }

}
