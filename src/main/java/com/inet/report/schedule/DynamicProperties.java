/*
 * Interface of four operations: start, finish, a boolean next, and getProperties.
 */
package com.inet.report.schedule;

import java.util.Properties;

public interface DynamicProperties
{
    void start();
    
    void finish();
    
    boolean next();
    
    Properties getProperties();
}
