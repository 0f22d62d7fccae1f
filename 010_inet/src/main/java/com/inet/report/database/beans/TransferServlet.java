/*
 * Serves bean data over HTTP. Each request names a manager class, a method and credentials, and
 * the answer is a single Java-serialized object. service obtains the manager through loadManager,
 * which caches one instance per class name. It then dispatches on method_name to
 * getAllBeanClassNames or one of the two getBeanData overloads and writes the result with
 * writeSerialized. Errors are also written as TransferServletException objects rather than HTTP
 * error statuses, so the client can deserialize and rethrow them. Cached managers live until
 * destroy calls destroy on each one and empties the cache.
 */
package com.inet.report.database.beans;

import com.inet.classloader.LoaderUtils;
import com.inet.http.PluginServlet;
import com.inet.lib.util.Encryption;
import com.inet.report.ReportStartup;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet to get the Java Beans classes or a BeanCollection from the servlet in a normal web-context.
 *
 */
public class TransferServlet extends HttpServlet implements PluginServlet
{
    /**
     * Maps manager class name to its shared instance. Writes happen inside the synchronized
     * service method, and destroy locks the table itself while iterating.
     */
    private Hashtable beanManagerCache = new Hashtable();

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/TransferServlet";
    }

    private BeanDataSourceManager loadManager( String classname ) throws TransferServletException
    {
        try
        {
            // Runs on every request that names a manager, including cache hits.
            ReportStartup.reinitialize();

            BeanDataSourceManager bdsm = (BeanDataSourceManager)beanManagerCache.get( classname );
            if( bdsm == null )
            {
                Class clazz = LoaderUtils.classForName( classname, this );
                // only instantiate classes that are really managers
                if( clazz != null && !BeanDataSourceManager.class.isAssignableFrom( clazz ) )
                {
                    throw new ClassCastException( classname );
                }
                bdsm = (BeanDataSourceManager)clazz.newInstance();
                // After this, later requests for the same class name reuse this instance and
                // construct no new one.
                beanManagerCache.put( classname, bdsm );
            }
            return bdsm;
        }
        catch( ClassNotFoundException e )
        {
            log( e.getMessage(), e );
            // A missing class gets its own message; every other failure, including a rejected
            // type, gets the generic one below.
            throw new TransferServletException( "Class " + classname + " not found", e );
        }
        catch( Exception e )
        {
            log( e.getMessage(), e );
            throw new TransferServletException( "Exception by Manager Class :" + classname, e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void service( HttpServletRequest request, HttpServletResponse response )
            throws ServletException, IOException
    {
        // the classname of the BeanDataSourceManager
        String manager = request.getParameter( "manager_classname" );

        // which method to call on the BeanDataSourceManager
        String methodname = request.getParameter( "method_name" );
        String bean_user = request.getParameter( "bean_user" );
        // The password arrives encrypted in the query string and is decrypted here before it
        // reaches the manager.
        String bean_password = Encryption.decrypt( request.getParameter( "bean_password" ) );

        if( manager == null )
        {
            // A request without a manager name receives a small HTML page instead of serialized
            // data.
            writeStatusPage( request, response );
            return;
        }

        // check the BeanDataSourceManager
        BeanDataSourceManager bdsm;
        try
        {
            bdsm = loadManager( manager );
        }
        catch( TransferServletException e )
        {
            // The load failure itself becomes the response object, and the client rethrows it on
            // reading.
            writeSerialized( request, response, e );
            return;
        }

        // selecting the method
        if( "all_classnames".equalsIgnoreCase( methodname ) )
        {

            try
            {
                String[] allNames = bdsm.getAllBeanClassNames( bean_user, bean_password );
                writeSerialized( request, response, allNames );
            }
            catch( TransferServletException e )
            {
                writeSerialized( request, response, e );
            }
            return;
        }
        else if( "bean_data".equalsIgnoreCase( methodname ) )
        {
            String bean_classname = request.getParameter( "bean_classname" );
            String bean_parameter = request.getParameter( "bean_parameter" );
            if( bean_classname == null )
            {
                writeSerialized( request, response,
                        new TransferServletException( "No Java Bean class name specified for getBeanData()", null ) );
                return;
            }
            try
            {
                Object data = null;
                // An absent bean_parameter selects the three-argument overload. A present but
                // empty value still selects the four-argument one.
                if( bean_parameter == null )
                {
                    data = bdsm.getBeanData( bean_classname, bean_user, bean_password );
                }
                else
                {
                    data = bdsm.getBeanData( bean_classname, bean_parameter, bean_user, bean_password );
                }
                writeSerialized( request, response, data );
            }
            catch( TransferServletException e )
            {
                writeSerialized( request, response, e );
            }
            return;
        }
        else
        {
            // Covers both unknown and missing method names; a missing one produces the message
            // Unknown method "null".
            writeSerialized( request, response,
                    new TransferServletException( "Unknown method \"" + methodname + "\"", null ) );
            return;
        }
    }

    private void writeStatusPage( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        response.setContentType( "text/html" );
        PrintWriter out = response.getWriter();
        out.print( "<HTML><BODY><H3>Request OK !</H3></BODY></HTML>\n" );
    }

    private void writeSerialized( HttpServletRequest request, HttpServletResponse response, Object o )
            throws IOException
    {
        response.setContentType( "application/x-java-serialized-object" );
        ServletOutputStream os = response.getOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream( os );
        try
        {
            // A result that cannot be serialized is replaced below by a TransferServletException
            // that wraps the cause, written through a second call.
            oos.writeObject( o );
        }
        catch( NotSerializableException e )
        {
            writeSerialized( request, response, new TransferServletException( "Not serializable", e ) );
            return;
        }
        oos.flush();
        oos.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
        super.destroy();
        synchronized( beanManagerCache )
        {
            Enumeration enu = beanManagerCache.elements();
            while( enu.hasMoreElements() )
            {
                BeanDataSourceManager bdsm = (BeanDataSourceManager)enu.nextElement();
                // Each cached manager is told to release its resources before the table is
                // emptied, so a later request would create and cache a new instance.
                bdsm.destroy();
            }
            beanManagerCache.clear();
        }
    }

}
