package com.inet.lib.json;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Resolves different type for fields. <br>
 * <br>
 * A simple example for a generic collections:
 * 
 * <pre><code>
 * public class MyBean {
 *   public List&lt;MmBean&gt;; list;
 * }
 *    
 *    
 * class MyResolver extends JsonTypeResolver {
 *   protected Type getCollectionValueType( Collection&lt;Object&gt; data, Type generic ) {
 *     if( data.size()
 *       &lt; 2 )
 *     return YourBean.class;
 *     return YouBeanImpl.class;
 *   }
 * }
 * </code></pre>
 */
public class JsonTypeResolver {

  /**
   * Default version without a Type mapping.
   */
  final static JsonTypeResolver DEFAULT = new JsonTypeResolver();

  /**
   * Called when a value need to be deserialized or serialized.
   * 
   * @param obj the new object that will be read or write
   * @param field the field that will loaded
   * @return the generic type
   */
  protected Type getGenericType( Object obj, Field field) {
    // Override to replace a field's declared type for a particular instance.
    return field.getGenericType();
  }

  /**
   * Called for each class type of the value class type of a map.
   * 
   * @param key the key of the map entry
   * @param generic the generic type that is actually used as value in the map
   * @return the actual class type
   */
  protected Type getMapValueType( Object key, Type generic) {
    // Called per entry, so the value type can depend on the key.
    return generic;
  }

  /**
   * Called for each class type of the value class type of a collection.
   * 
   * @param list the collection
   * @param generic the generic type that is actually used as value in the collection
   * @return the actual class type
   */
  protected Type getCollectionValueType( Collection<Object> list, Type generic) {
    return generic;
  }

}
