/*
 * Implements the map/JSON conversion with the Json library. It serializes the map into a builder
 * and parses text into a StringIntMap.
 */
package com.inet.report.config.structure.model.properties.json;

import com.inet.lib.json.Json;

import java.util.HashMap;

public class JsonConverterServer implements JsonConverter {

    @Override
    public String modelToString( HashMap model ) {
        StringBuilder b = new StringBuilder();
        new Json().toJson( model, b );
        return b.toString();
    }

    @Override
    public HashMap stringToModel( String innerString ) {
        try {
            return new Json().fromJson( innerString, StringIntMap.class );
        } catch( Exception ex ) {
            // Any parse failure, including malformed text, yields an empty map instead of an
            // exception.
            return new HashMap();
        }
    }
}
