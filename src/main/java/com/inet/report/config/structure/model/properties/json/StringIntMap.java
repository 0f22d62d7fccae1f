package com.inet.report.config.structure.model.properties.json;

import java.util.HashMap;

/**
 * A simpler version of a generic json hash map.
 *
 */
public class StringIntMap extends HashMap<String, Integer> {

}
