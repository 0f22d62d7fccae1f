package com.inet.report.config.structure.model.properties;

/**
 * All properties implementing this interface will be treated as plus-properties for both client AND server-side! Also simple childs with
 * plus-properties will be ignored!
 *
 */
public interface HasPlusSettings {

}
