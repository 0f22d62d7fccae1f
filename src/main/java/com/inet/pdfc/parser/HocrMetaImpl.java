/*
 * Stores meta entries by name; a repeated name replaces the earlier content.
 */
package com.inet.pdfc.parser;

import java.util.HashMap;

public class HocrMetaImpl implements HocrMeta {

    private HashMap<String, String> metaMap = new HashMap<>();

    @Override
    public HashMap<String, String> getMetaMap() {
        // Returns the live map, not a copy.
        return metaMap;
    }


    void putMeta(String key, String value) {
        metaMap.put(key, value);
    }

}
