/*
 * Contract: try to fix one character mapping, reporting success.
 */
package com.inet.pdfc.filter.cmappatch;

import java.util.LinkedHashMap;

public interface MappingResolver {

  boolean resolve(LinkedHashMap<String, String> pairs, CharactersMapping mapping, TextSimilarity similarity);
}
