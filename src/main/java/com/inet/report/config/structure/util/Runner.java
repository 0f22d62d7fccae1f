package com.inet.report.config.structure.util;

import com.inet.report.config.structure.model.properties.ConfigProperty;

/**
 * Something to run against {@link ConfigProperty}s
 */
public interface Runner {

    /**
     * This is called for each visited property
     * 
     * @param property to test/process
     */
    void run( ConfigProperty<?> property );

}
