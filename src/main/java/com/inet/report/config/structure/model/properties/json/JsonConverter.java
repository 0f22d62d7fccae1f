/*
 * Converts in both directions between a JSON string and a map model.
 */
package com.inet.report.config.structure.model.properties.json;

import java.util.HashMap;

public interface JsonConverter {

    public String modelToString( HashMap model );

    public HashMap stringToModel( String innerString );
}
