package com.inet.xmlrpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives the name under which a method is called, e.g. "server.getVersion".
 * The servlet's API reference page (GET on the XML-RPC servlet) shows it.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.METHOD )
public @interface XmlRpcName {

    /**
     * @return the name under which a method is called, e.g. "server.getVersion"
     */
    String value();
}
