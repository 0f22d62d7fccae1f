package com.inet.xmlrpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives a short description of a method for the API reference page.
 * The servlet's API reference page (GET on the XML-RPC servlet) shows it.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.METHOD )
public @interface XmlRpcDescription {

    /**
     * @return a short description of a method for the API reference page
     */
    String value();
}
