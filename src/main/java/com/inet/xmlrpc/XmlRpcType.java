package com.inet.xmlrpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives the XML-RPC type name of the value that a method returns, e.g. "string".
 * The servlet's API reference page (GET on the XML-RPC servlet) shows it.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.METHOD )
public @interface XmlRpcType {

    /**
     * @return the XML-RPC type name of the value that a method returns, e.g. "string"
     */
    String value();
}
