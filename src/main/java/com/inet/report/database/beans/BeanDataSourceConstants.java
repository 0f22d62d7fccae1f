package com.inet.report.database.beans;

/**
 *  This interface contains the constants definition for the serverbased part
 *  of the JavaBeans datasource. The strings are for definition of the protocols
 *  which is used between client and server. 
 *  <p>
 *    Each var has a String value as counterpart.
 *  </p>
 */
public interface BeanDataSourceConstants
{
    /** Manager class Name text value */
    String PROTOCOL_MANAGER_CLASSNAME = "manager_classname";

    /** Method name value */
    String PROTOCOL_METHOD_NAME = "method_name";

    /** Method: get a array of all class names */
    String PROTOCOL_METHOD_ALLCLASSNAMES = "all_classnames";

    /** Method: get the bean data */
    String PROTOCOL_METHOD_BEANDATA = "bean_data";

    /** parameter: the class name */
    String PROTOCOL_BEAN_CLASSNAME = "bean_classname";

    /** parameter: the bean information */
    String PROTOCOL_BEAN_PARAMETER = "bean_parameter";

    /** parameter: the user name */
    String PROTOCOL_BEAN_USER = "bean_user";
    /** parameter: the password */
    String PROTOCOL_BEAN_PASSWORD = "bean_password";
}
