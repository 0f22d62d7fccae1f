/*
 * Turns a key string into its resolved string through one method.
 */
package com.inet.report.configuration.util;

public interface StringResolver {
    public String resolve(String key);
}
