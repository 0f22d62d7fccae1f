package com.inet.report.database.beans;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.util.EncodingFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.util.ClassLoaderObjectInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * Client implementation of the BeanDataSourceManager. If there is a direct access to the
 * manager instance it will be used. If not TransferServletProtocol is used to get the data.
 * 
 */
public class BeanDataSourceClient implements BeanDataSourceConstants {
    private final String servletPath;
    private final String manager;
    private BeanDataSourceManager instance = null;

    private final String user;
    private final String password;
    
    /**
     * Create a BeanDataSourceClient instance. Only configurations are shared with BeanDataSourceManager
     * implementations so URL of the servlet, the class of the manager and a username and password for
     * authentication.
     * 
     * @param servletPath
     *            the url to access the transferservlet
     * @param manager
     *            the classname of BeanDataSourceManager implementation
     * @param user
     *            the user to authenticate for login or null
     * @param password
     *            the password to authenticate for login or null
     */
    public BeanDataSourceClient( String servletPath, String manager, String user, String password ){
        if( servletPath == null ) {
            throw new IllegalArgumentException("The argument servletPath cannot be null.");
        }
        if( manager == null ) {
            throw new IllegalArgumentException("The argument manager cannot be null");
        }

        this.servletPath = servletPath;
        this.manager = manager;
        this.user = user;
        this.password = password;

        // If it is possible to create an instance of the given bean manager
        // class direct access to the function is possible. Otherwise use the
        // servlet.
        try {
            Class managerClass = LoaderUtils.classForName(manager);
            if( !BeanDataSourceManager.class.isAssignableFrom(managerClass) ) {
                throw new IllegalArgumentException("The BeanDataSourceManager implementation does not implement the interface BeanDataSourceManager.");
            }
            // create an instance of the BeanDataSourceManager
            instance = (BeanDataSourceManager)managerClass.newInstance();
        } catch( ClassNotFoundException e ) {
            // is ok. In this case the servlet is used
        } catch( InstantiationException e ) {
            // is ok. In this case the servlet is used
        } catch( IllegalAccessException e ) {
            // is ok. In this case the servlet is used
        }
    }

    /**
     * Returns the java bean class names of all java beans for that the specified
     * BeanDataSourceManager is responsible.
     *
     * @return a String list of java bean class names.
     * @throws IOException
     *            if access to server is not possible
     * @throws ClassNotFoundException
     *            if a class on server side could not be resolved
     * @throws TransferServletException
     *            if a server exception has occurd
     */
    public String[] getAllBeanClassNames() throws IOException, ClassNotFoundException, TransferServletException {
        if( instance != null ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug("[BeanDataSource] requesting bean class names directly from " + instance.getClass().getName());
            }
            String[] names = instance.getAllBeanClassNames(user, password);
            if( names != null ) {
                names = names.clone();
            }
            return names;
        }
        URL url = getURLAllBeanClassNames();
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug("[BeanDataSource] requesting bean class names via TransferServlet from " + url);
        }
        return (String[])receiveJavaObject(url);
    }

    /**
     * Returns the bean data for the given command. The data is given back as
     * a list of instances of the given java bean class.
     * 
     * @param beanClassName
     *            the java bean classname
     * 
     * @return a List of java bean class objects
     * @throws IOException
     *            if access to server is not possible
     * @throws ClassNotFoundException
     *            if a class on server side could not be resolved
     * @throws TransferServletException
     *            if a server exception has occurd
     */
    public List getBeanData(String beanClassName) throws IOException, ClassNotFoundException, TransferServletException {
        if( instance != null ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug("[BeanDataSource] requesting bean data (w/o parameter) for \"" + beanClassName + "\" names directly from " + instance.getClass().getName());
            }
            return instance.getBeanData(beanClassName, user, password);
        }
        return getBeanData(beanClassName, null);
    }

    /**
     * Returns the bean data for the given command. The data is given back as
     * a list of instances of the given java bean class.
     * 
     * @param beanClassName
     *            the java bean classname
     * @param beanParameter
     *            the java bean parameter
     * @throws IOException
     *            if access to server is not possible
     * @throws ClassNotFoundException
     *            if a class on server side could not be resolved
     * @throws TransferServletException
     *            if a server exception has occurd
     * @return a List of java bean class objects
     */
    public List getBeanData(String beanClassName, String beanParameter) throws IOException, ClassNotFoundException, TransferServletException {
        if( instance != null ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug("[BeanDataSource] requesting bean data (with parameter \"" + beanParameter + "\") for \"" + beanClassName + "\" names directly from " + instance.getClass().getName());
            }
            return instance.getBeanData(beanClassName, beanParameter, user, password);
        }
        URL url = getURLBeanData(beanClassName, beanParameter);
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug("[BeanDataSource] requesting bean data via TransferServlet from " + url);
        }
        return (List)receiveJavaObject(url);
    }

    private Object receiveJavaObject( URL url ) throws IOException, ClassNotFoundException, TransferServletException {
        // open a connection to url
        URLConnection connection = url.openConnection();
        InputStream is = connection.getInputStream();
        ObjectInputStream ois = new ClassLoaderObjectInputStream(is, LoaderUtils.getUpdateableClassLoader());
        Object o = ois.readObject();
        ois.close();
        if( o instanceof TransferServletException ) {
            throw (TransferServletException)o;
        } else {
            return o;
        }
    }

    private URL getURLAllBeanClassNames() throws IOException {
        Map params = new HashMap<String, String>();
        params.put(PROTOCOL_MANAGER_CLASSNAME, manager);
        params.put(PROTOCOL_METHOD_NAME, PROTOCOL_METHOD_ALLCLASSNAMES);
        params.put(PROTOCOL_BEAN_USER, user);
        params.put(PROTOCOL_BEAN_PASSWORD, BaseUtils.encrypt(password));
        return createURL(params);
    }

    private URL getURLBeanData( String beanClassName, String beanParameter ) throws IOException {
        Map params = new HashMap<String, String>();
        params.put(PROTOCOL_MANAGER_CLASSNAME, manager);
        params.put(PROTOCOL_METHOD_NAME, PROTOCOL_METHOD_BEANDATA);
        params.put(PROTOCOL_BEAN_CLASSNAME, beanClassName);
        params.put(PROTOCOL_BEAN_USER, user);
        params.put(PROTOCOL_BEAN_PASSWORD, BaseUtils.encrypt(password));
        if( beanParameter != null ) {
            params.put(PROTOCOL_BEAN_PARAMETER, beanParameter);
        }
        return createURL(params);
    }

    private URL createURL( Map params ) throws IOException {
        StringBuilder sb = new StringBuilder(servletPath);

        int count = 0;
        for( Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
            if( count++ == 0 ) {
                sb.append('?'); // first variable
            } else {
                sb.append('&'); // other variables
            }

            Map.Entry entry = (Map.Entry)it.next();
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            sb.append(EncodingFunctions.encodeUrlParameter(key)).append('=').append(EncodingFunctions.encodeUrlParameter(value));
        }
        return new URL(sb.toString());
    }
}
