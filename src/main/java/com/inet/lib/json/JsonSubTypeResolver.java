package com.inet.lib.json;

import java.util.HashMap;
import java.util.Map;

/**
 * Interface to get a sub class by a json data
 * 
 * @param <T> the super class of the data
 * 
 * @see Json#registerTypeResolver(Class, JsonSubTypeResolver)
 */
public interface JsonSubTypeResolver<T> {

  /**
   * @param jsonData the original Json data
   * @param properties the mapping of the Json fields to the java fields
   * @return the class type of the java object
   */
  public Class<? extends T> getTypeFor( Map<String, Object> jsonData, HashMap<String, Object> properties );

}
