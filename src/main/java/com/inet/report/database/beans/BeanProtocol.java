/*
 * Fixes the request parameter names and method values shared by BeanDataSource, which builds URLs
 * from them, and TransferServlet, which reads them.
 */
package com.inet.report.database.beans;

/**
* Request parameter names used between BeanDataSource and TransferServlet.
*/
public interface BeanProtocol
{
    public static final String PROTOCOL_MANAGER_CLASSNAME = "manager_classname";

    public final static String PROTOCOL_METHOD_NAME = "method_name";

    /**
     * Values of the method_name parameter; TransferServlet compares them ignoring case.
     */
    public final static String PROTOCOL_METHOD_ALLCLASSNAMES = "all_classnames";

    public final static String PROTOCOL_METHOD_BEANDATA = "bean_data";

    public final static String PROTOCOL_BEAN_CLASSNAME = "bean_classname";

    public final static String PROTOCOL_BEAN_PARAMETER = "bean_parameter";

    public final static String PROTOCOL_BEAN_USER = "bean_user";

    /**
     * Carries the password encrypted with BaseUtils.encrypt; TransferServlet decrypts it.
     */
    public final static String PROTOCOL_BEAN_PASSWORD = "bean_password";

}
