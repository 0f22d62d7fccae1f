/*
 * Abstract base for objects that perform one action through execute().
 */
package com.inet.plugin;

import com.inet.annotations.InternalApi;

@InternalApi
public abstract class Executable
{

    /**
     * Execute this object
     */
    public abstract void execute();

}
