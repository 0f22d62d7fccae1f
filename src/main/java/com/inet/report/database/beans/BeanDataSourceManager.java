package com.inet.report.database.beans;

import com.inet.annotations.PublicApi;

import java.util.List;

/**
 * A Manager Class for Java Beans DataSource Objects.
 *
 */
@PublicApi
public interface BeanDataSourceManager
{
    /**
     * Configuration property name used to configure the controlling class (a class implementing this interface) for a
     * concrete BeanDataSource.
     */
    String PROPERTY_MANAGERCLASS = "beanDataSourceManager";

    /**
     * Configuration property name used to configure the database class name for a concrete BeanDataSource.
     */
    String PROPERTY_DATABASECLASS = "databaseClassName";

    /**
     * Configuration property name to configure the path the report src can use to contact with a corresponding
     * Transferservlet if a client is receiving report data through the BeanDataSource.
     */
    String PROPERTY_SERVLETPATH = "servletPath";

    /**
     * Returns a list of all Java Beans class names provided.
     *
     * @param user The username to login.
     * @param password The password to login.
     * @return all class names.
     * @throws TransferServletException if an exception occurred during retrieval.
     */
    String[] getAllBeanClassNames( String user, String password ) throws TransferServletException;

    /**
     * Returns a collection of instances of a class identified by argument.
     *
     * @param className The class name.
     * @param user The user name.
     * @param password the password
     * @return beans collection of beans.
     * @throws TransferServletException if an exception occurred during retrieval.
     */
    List getBeanData( String className, String user, String password ) throws TransferServletException;

    /**
     * Returns a list of instances of a class identified by argument.
     *
     * @param className The name of the class for which to return the instances.
     * @param parameter A parameter passed from the driver to deliver class instances conditionally.
     * @param user The user name.
     * @param password The password.
     * @return beans collection of beans.
     * @throws TransferServletException If an exception occurred during retrieval.
     */
    List getBeanData( String className, String parameter, String user, String password ) throws TransferServletException;

    /**
     * Gets called when the instance is about to be destroyed.
     */
    void destroy();
}
