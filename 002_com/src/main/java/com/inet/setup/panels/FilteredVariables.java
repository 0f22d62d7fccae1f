/*
 * Limits reads and writes of installer variables to the keys of a filter map, with filter values
 * taking precedence over the shared Properties. Construction copies the non-null filter values
 * into the Properties, and setVariable writes to both, so the two agree for every allowed key.
 */
package com.inet.setup.panels;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class FilteredVariables {
    private final Map<String,String> filter;
    private final Properties properties;

    FilteredVariables(Properties properties, Map<String,String> filter) {
        this.filter = filter;
        this.properties = properties;
        // The passed Properties object itself is modified, and a null filter value leaves any
        // existing property for that key unchanged.
        Set<String> keySet = filter.keySet();
        for (String key : keySet) {
            String value = filter.get(key);
            if (value != null) {
                this.properties.put(key, value);
            }
        }
    }

    public String getVariable(String key) {
        if (filter.containsKey(key)) {
            return filter(properties.getProperty(key),filter.get(key));
        } else {
            throw new IllegalStateException("The key \"" + key + "\" is not allowed!");
        }
    }
    /**
     * Example: filter value "" and property "8080" returns "8080", while null or empty in both
     * returns "".
     */
    private String filter(String normalResult, String filterResult) {
        if (filterResult != null && filterResult.length() > 0) {
            return filterResult;
        }else if (normalResult != null && normalResult.length() > 0) {
            return normalResult;
        }
        return "";
    }
    public void setVariable(String key, String value){
        if (filter.containsKey(key)) {
            properties.put(key, value);
            filter.put(key, value);
        } else {
            throw new IllegalStateException("The key \"" + key + "\" is not allowed!");
        }
    }
    public Set<String> keySet(){
        return filter.keySet();
    }
}
