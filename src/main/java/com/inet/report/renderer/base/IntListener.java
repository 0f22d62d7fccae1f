package com.inet.report.renderer.base;

/**
 * A listener that takes an int as parameter.
 */
public interface IntListener
{
    /**
     * hand over the integer.
     * 
     * @param i value
     */
    void handle( int i );
}
