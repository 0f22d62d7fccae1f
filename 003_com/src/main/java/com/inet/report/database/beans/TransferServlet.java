/*
 * Serves bean data to remote clients: each request names a BeanDataSourceManager class, a method
 * and credentials, and the reply is one Java-serialized object. getManager loads, checks and
 * caches one manager per class name in a table shared by all requests. service dispatches to the
 * manager's getAllBeanClassNames or getBeanData and passes each result or TransferServletException
 * to writeObject, so errors go back as serialized objects rather than HTTP status codes. A request
 * without a manager class name gets a small HTML confirmation page instead. destroy shuts down
 * every cached manager.
 */
package com.inet.report.database.beans;

import com.inet.report.BaseUtils;
import com.inet.report.CrossTabColorUtil;
import com.inet.report.i18n.LocalizedMessages;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TransferServlet extends HttpServlet implements BeanProtocol
{

    /**
     * Maps a manager class name to its one shared instance; entries stay until destroy.
     */
    private Hashtable managers = new Hashtable();

    /**
     * Returns the cached manager, or loads, type-checks and instantiates it on first use. A
     * missing class becomes "Class ... not found". Any other failure becomes "Exception by Manager
     * Class", including the ClassCastException thrown for a class that does not implement
     * BeanDataSourceManager.
     */
    private BeanDataSourceManager getManager( String className ) throws TransferServletException
    {
        try
        {
            CrossTabColorUtil.initialize();
            BeanDataSourceManager manager = (BeanDataSourceManager)managers.get( className );
            if( manager == null )
            {
                Class<?> managerClass = BaseUtils.classForName( className );
                // only instantiate implementations of BeanDataSourceManager
                if( !BeanDataSourceManager.class.isAssignableFrom( managerClass ) )
                {
                    throw new ClassCastException( className );
                }
                manager = (BeanDataSourceManager)managerClass.newInstance();
                managers.put( className, manager );
            }
            return manager;
        }
        catch( ClassNotFoundException cnfe )
        {
            log( cnfe.getMessage(), cnfe );
            throw new TransferServletException( "Class " + className + " not found", cnfe );
        }
        catch( Exception e )
        {
            log( e.getMessage(), e );
            throw new TransferServletException( "Exception by Manager Class :" + className, e );
        }
    }

    /**
     * Synchronized, so this servlet instance handles one request at a time and requests share the
     * managers table one after another.
     */
    public synchronized void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        LocalizedMessages.setLocaleFromRequest( request );
        String className = request.getParameter( PROTOCOL_MANAGER_CLASSNAME );
        String method = request.getParameter( PROTOCOL_METHOD_NAME );
        String login = request.getParameter( PROTOCOL_BEAN_USER );
        String password = request.getParameter( PROTOCOL_BEAN_PASSWORD );
        // The client sends the password encrypted with BaseUtils.encrypt; it is decrypted here
        // before it is passed to the manager.
        password = BaseUtils.decrypt( password );

        //If no manager name : only dump OK string.
        if( className == null )
        {
            writeOkPage( request, response );
            return;
        }

        //get specified manager
        BeanDataSourceManager manager;
        try
        {
            manager = getManager( className );
        }
        catch( TransferServletException tse )
        {
            writeObject( request, response, tse );
            return;
        }

        // equalsIgnoreCase returns false for null, so a missing method name falls through to the
        // unknown-method reply, e.g. "Unknown method \"null\"".
        if( PROTOCOL_METHOD_ALLCLASSNAMES.equalsIgnoreCase( method ) )
        {
            try
            {
                //got method = get all classnames
                writeObject( request, response, manager.getAllBeanClassNames( login, password ) );

            }
            catch( TransferServletException tse )
            {
                writeObject( request, response, tse );
            }
        }
        else if( PROTOCOL_METHOD_BEANDATA.equalsIgnoreCase( method ) )
        {
            //got method = get data stream for class
            String classname = request.getParameter( PROTOCOL_BEAN_CLASSNAME );
            String parameter = request.getParameter( PROTOCOL_BEAN_PARAMETER );

            // Without a bean class name there is no bean to read, so an error object is returned
            // instead.
            if( classname == null )
            {
                writeObject( request, response, new TransferServletException( "No Java Bean class name specified for getBeanData()", null ) );
                return;
            }
            try
            {
                Object result = null;
                // With a parameter the four-argument getBeanData is called; without one the
                // three-argument form is used.
                if( parameter == null )
                    result = manager.getBeanData( classname, login, password );
                else
                    result = manager.getBeanData( classname, parameter, login, password );

                writeObject( request, response, result );
            }
            catch( TransferServletException tse )
            {
                writeObject( request, response, tse );
            }
        }
        else
        {
            //Unknown method
            writeObject( request, response, new TransferServletException( "Unknown method \"" + method + "\"", null ) );
        }
    }

    private void writeOkPage( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        // A plain HTML page, sent as a reachability check when no manager is named.
        response.setContentType( "text/html" );
        PrintWriter out = response.getWriter();
        out.print( "<HTML><BODY><H3>Request OK !</H3></BODY></HTML>\n" );
    }

    private void writeObject( HttpServletRequest request, HttpServletResponse response, Object obj ) throws IOException
    {
        // The content type marks the body as a serialized Java object, which BeanDataSource reads
        // back through an ObjectInputStream.
        response.setContentType( "application/x-java-serialized-object" );
        ServletOutputStream out = response.getOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream( out );
        try
        {
            oos.writeObject( obj );
        }
        catch( NotSerializableException nse )
        {
            // A result that cannot be serialized is replaced by a TransferServletException that
            // wraps the cause.
            writeObject( request, response, new TransferServletException( "Not serializable", nse ) );
            return;
        }
        oos.flush();
        oos.close();
    }

    @Override
    public void destroy()
    {
        super.destroy();
        // The table is locked while each manager is destroyed and the cache is emptied, so later
        // lookups create fresh instances.
        synchronized( managers )
        {
            for( Enumeration e = managers.elements(); e.hasMoreElements(); )
            {
                BeanDataSourceManager m = (BeanDataSourceManager)e.nextElement();
                m.destroy();
            }
            managers.clear();
        }
    }

}
