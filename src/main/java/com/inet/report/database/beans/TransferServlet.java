/*
 * Serves bean data over HTTP. service reads the manager class, method, user and encrypted password
 * from request parameters, gets a cached manager by class name, calls it for all bean class names
 * or for bean data, and writes the result or a TransferServletException back as one serialized
 * Java object. A request with no manager class name gets a plain HTML confirmation page instead.
 * Managers are created on first use and kept in managerMap until destroy calls destroy on each one
 * and clears the map. service is synchronized, so requests share the map one at a time.
 */
package com.inet.report.database.beans;

import com.inet.classloader.LoaderUtils;
import com.inet.http.PluginServlet;
import com.inet.report.BaseUtils;
import com.inet.report.Utils;
import com.inet.report.i18n.Msg;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class for Servlet: TransferServlet
 * 
 */
public class TransferServlet extends HttpServlet implements BeanDataSourceConstants, PluginServlet {

    /** a hash table with BeandataSourceManager instances bound to a classname */
    private Hashtable managerMap = new Hashtable();

    @Nonnull
    @Override
    public String getPathSpec() {
        return "/TransferServlet";
    }

    /**
     * Creates and caches the manager on its first request. Every failure, including a class that
     * does not implement the interface, is logged and wrapped in a TransferServletException so
     * that service can send it back to the client.
     */
    private BeanDataSourceManager getBeanDataSourceManager( String managerClassName ) throws TransferServletException {
        try {
            Utils.initClearReports();
            BeanDataSourceManager manager = (BeanDataSourceManager)managerMap.get(managerClassName);
            if( manager == null ) {
                Class managerClass = LoaderUtils.classForName(managerClassName);
                // only instantiate implementations of the manager interface
                if( !BeanDataSourceManager.class.isAssignableFrom(managerClass) ) {
                    // The generic handler below catches this, so the client receives "Exception by
                    // Manager Class" rather than a cast error.
                    throw new ClassCastException(managerClassName);
                }
                manager = (BeanDataSourceManager)managerClass.newInstance();
                managerMap.put(managerClassName, manager);
            }
            return manager;
        } catch( ClassNotFoundException e ) {
            log(e.getMessage(), e);
            throw new TransferServletException("Class " + managerClassName + " not found", e);
        } catch( Exception e ) {
            log(e.getMessage(), e);
            throw new TransferServletException("Exception by Manager Class :" + managerClassName, e);
        }
    }

    /**
     * @param request
     *            The servlet request we are processing
     * @param response
     *            The servlet response we are creating
     */
    public synchronized void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        Msg.setThreadLocale(request);
        String managerClassName = request.getParameter(PROTOCOL_MANAGER_CLASSNAME);
        String method = request.getParameter(PROTOCOL_METHOD_NAME);
        String user = request.getParameter(PROTOCOL_BEAN_USER);
        String pass = request.getParameter(PROTOCOL_BEAN_PASSWORD);
        // The client passes the password through BaseUtils.encrypt, so it is reversed here before
        // it reaches the manager.
        pass = BaseUtils.decrypt(pass);
        BeanDataSourceManager manager;
        // A request without a manager name works as a reachability check and returns HTML rather
        // than a serialized object.
        if( managerClassName == null ) {
            sendRequestOK(request, response);
            return;
        } else {
            try {
                manager = getBeanDataSourceManager(managerClassName);
            } catch( TransferServletException e ) {
                sendJavaObject(request, response, e);
                return;
            }
        }

        // Method names are compared ignoring case. A missing or unknown method reaches the final
        // branch and is answered with an error object.
        if( PROTOCOL_METHOD_ALLCLASSNAMES.equalsIgnoreCase(method) ) {
            try {
                String[] allBeanClassNames = manager.getAllBeanClassNames(user, pass);
                sendJavaObject(request, response, allBeanClassNames);
            } catch( TransferServletException e ) {
                sendJavaObject(request, response, e);
                return;
            }
        } else if( PROTOCOL_METHOD_BEANDATA.equalsIgnoreCase(method) ) {
            String beanName = request.getParameter(PROTOCOL_BEAN_CLASSNAME);
            String parameter = request.getParameter(PROTOCOL_BEAN_PARAMETER);
            if( beanName == null ) {
                sendJavaObject(request, response, new TransferServletException("No Java Bean class name specified for getBeanData()", null));
                return;
            }
            try {
                Object result = null;
                // An absent parameter selects the three-argument overload, which matches the
                // client's two getBeanData variants.
                if( parameter == null ) {
                    result = manager.getBeanData(beanName, user, pass);
                } else {
                    result = manager.getBeanData(beanName, parameter, user, pass);
                }
                sendJavaObject(request, response, result);
            } catch( TransferServletException e ) {
                sendJavaObject(request, response, e);
                return;
            }
        } else {
            sendJavaObject(request, response, new TransferServletException("Unknown method \"" + method + "\"", null));
        }
    }

    private void sendRequestOK( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        response.setContentType("text/html");
        java.io.PrintWriter out = response.getWriter();
        out.print("<HTML><BODY><H3>Request OK !</H3></BODY></HTML>\n");
    }

    /**
     * Exceptions are sent as ordinary objects, and the client's receiveJavaObject rethrows any
     * TransferServletException it reads.
     */
    private void sendJavaObject( HttpServletRequest request, HttpServletResponse response, Object obj ) throws IOException {
        response.setContentType("application/x-java-serialized-object");
        ServletOutputStream os = response.getOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(os);
        try {
            oos.writeObject(obj);
        } catch( NotSerializableException e ) {
            // A result that cannot be serialized is replaced by an error object wrapping the
            // cause, sent through a new call.
            sendJavaObject(request, response, new TransferServletException("Not serializable", e));
            return;
        }
        oos.flush();
        oos.close();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Holds the map's lock while each cached manager is destroyed, then empties the map so
        // that no destroyed instance is handed out again.
        synchronized( managerMap ) {
            final Enumeration managers = managerMap.elements();
            while( managers.hasMoreElements() ) {
                final BeanDataSourceManager manager = (BeanDataSourceManager)managers.nextElement();
                manager.destroy();
            }
            managerMap.clear();
        }
    }

}
