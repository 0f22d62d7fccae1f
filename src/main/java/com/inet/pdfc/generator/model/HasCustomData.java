/*
 * Declares a contract for objects that carry an optional string-to-string map.
 */
package com.inet.pdfc.generator.model;

import java.util.Map;

import javax.annotation.Nullable;

public interface HasCustomData {

    /**
     * Callers must handle a null result.
     */
    @Nullable
    Map<String, String> getCustomData();

}
