/*
 * Answers HTTP requests from BeanDataSourceClient by finding a BeanDataSourceManager from the
 * manager_classname parameter, calling it, and sending back the result or a
 * TransferServletException as one Java-serialized object. getManager loads each manager class once
 * and keeps the instance in managerCache, so later requests reuse it. Requests without
 * manager_classname get a small HTML status page instead. service is synchronized, so one servlet
 * instance handles one request at a time. destroy calls destroy on every cached manager and then
 * empties the cache.
 */
package com.inet.report.database.beans;

import com.inet.classloader.LoaderUtils;
import com.inet.http.PluginServlet;
import com.inet.lib.util.Encryption;
import com.inet.report.ReportServerSetup;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The host application has to deploy this servlet
 * Create a inheriting class in its WebContent/WEB-INF/classes folder.
 * Then register this class in WebContent/WEB-INF/web.xml: see example below.
 * <p>
 * Note: Class runs in web container
 * <p>
 * Example in web.xml:<BR>
 * <UL>
 * <PRE>
 * {@code
 * <servlet>
 * 		<servlet-name>TransferServlet</servlet-name>
 * 		<servlet-class>yourpackage.MyTransferServlet</servlet-class>
 * 	</servlet>
 * 	<servlet-mapping>
 * 		<servlet-name>TransferServlet</servlet-name>
 * 		<url-pattern>/TransferServlet</url-pattern>
 * 	</servlet-mapping>
 * }
 * </PRE>
 * </UL>
 */
public class TransferServlet extends HttpServlet implements PluginServlet
{

    /**
     * Maps a manager class name to its single shared manager instance. getManager fills it and
     * destroy empties it.
     */
    private Hashtable managerCache = new Hashtable();

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
	public String getPathSpec() {
		return "/TransferServlet";
	}


    /**
     * Get Manager for specified class or create new.
     *
     * @param className Class name
     * @return Manager object for specified class
     * @throws TransferServletException Throw TransferServletException if Class is not found or if any other Exception occurs to wrap Base Exception.
     */
    private BeanDataSourceManager getManager( String className ) throws TransferServletException {
        try 
        {
            ReportServerSetup.initServer();
            // On a cache hit, the same instance is returned for every later request that names
            // this class.
            BeanDataSourceManager beanDataSourceManager = (BeanDataSourceManager)managerCache.get(className);
            if (beanDataSourceManager == null) {
                Class<?> managerClass = LoaderUtils.classForName(className,this);
                // The type check runs before newInstance, so a class that is not a manager is
                // rejected without being instantiated.
                if (!BeanDataSourceManager.class.isAssignableFrom(managerClass)) {
                    throw new TransferServletException( "Class " + className + " does not implement BeanDataSourceManager", null);
                }
                beanDataSourceManager = (BeanDataSourceManager) managerClass.newInstance();
                managerCache.put(className, beanDataSourceManager);
            }
            return beanDataSourceManager;
        } catch (ClassNotFoundException cex) {
            log (cex.getMessage(),cex);
            throw new TransferServletException( "Class " + className + " not found", cex);
        } catch (Exception ex) {
            log (ex.getMessage(),ex);
            throw new TransferServletException( "Exception by Manager Class :" + className, ex);
        }
    }


    /**
     * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
	public synchronized void service (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String managerCls = request.getParameter( "manager_classname" );
        String method_name = request.getParameter( "method_name" );
        String bean_user = request.getParameter( "bean_user" );
        // Reverses the Encryption.encrypt that BeanDataSourceClient applies to bean_password
        // before building the URL.
        String bean_pwd = Encryption.decrypt( request.getParameter( "bean_password" ) );

        // A plain request to the servlet path with no parameters ends here, which shows that the
        // servlet is reachable.
        if (managerCls == null) {
            writeStatus (request,response);
            return ;
        }

        BeanDataSourceManager manager = null;
        try {
            manager = getManager( managerCls );
        } catch (TransferServletException e) {
            writeObject (request,response, e);
            return ;
        }

        // The method names are compared ignoring case and match the values that
        // BeanDataSourceClient puts into method_name.
        if ("all_classnames".equalsIgnoreCase(method_name)) {
        	try {
                String[] allBeanClassNames = manager.getAllBeanClassNames(bean_user, bean_pwd);
                writeObject (request,response, allBeanClassNames);
			} catch (TransferServletException e) {
	            writeObject (request,response, e);
			}
            return ;
        }
        // Any other value, including a missing method_name, is sent back as an "Unknown method"
        // exception.
        if (!"bean_data".equalsIgnoreCase(method_name)) {
            writeObject (request,response, new TransferServletException( "Unknown method \"" + method_name + "\"", null));
            return ;
        }

        String classname = request.getParameter("bean_classname");
        String parameter = request.getParameter("bean_parameter");
        if (classname == null) {
            writeObject (request,response, new TransferServletException( "No Java Bean class name specified for getBeanData()", null));
            return ;
        }
        try {
        	List beanData = null;
        	// The client adds bean_parameter only when its parameter is non-null. So a missing
        	// parameter selects the three-argument getBeanData overload, and any value selects the
        	// four-argument one.
        	if ( parameter == null ) { 
        		beanData = manager.getBeanData(classname, bean_user, bean_pwd);
        	} else {
        		beanData = manager.getBeanData(classname, parameter, bean_user, bean_pwd );
        	}
        	writeObject (request,response, beanData);
		} catch (TransferServletException e) {
            writeObject (request,response, e);
		}
    }

    private void writeStatus (HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/html");
        response.getWriter().print( "<HTML><BODY><H3>Request OK !</H3></BODY></HTML>\n" );
    }

    @SuppressWarnings("resource")
	private void writeObject(HttpServletRequest request, HttpServletResponse response, Object o ) throws IOException {
        // The client reads the body with an ObjectInputStream and rethrows the object if it is a
        // TransferServletException.
        response.setContentType("application/x-java-serialized-object");
        ServletOutputStream st = response.getOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(st);
        try {
            os.writeObject( o  );
        } catch (NotSerializableException e) {
            writeObject (request,response, new TransferServletException( "Not serializable", e));
            return ;
        }
        os.flush();
        os.close();
    }

    @Override
	public void destroy () {
        super.destroy ();
        // The cache is locked while it is emptied, and every manager is destroyed before clear
        // drops the references.
        synchronized (managerCache) {
	        for (Enumeration e = managerCache.elements();e.hasMoreElements();) {
	            BeanDataSourceManager m = (BeanDataSourceManager) e.nextElement();
	            m.destroy ();
	        }
	        managerCache.clear ();
        }
    }

}
