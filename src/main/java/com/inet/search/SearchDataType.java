/*
 * Value kinds a search tag can hold, marked for JSON data exchange.
 */
package com.inet.search;

import com.inet.annotations.JsonData;

@JsonData
public enum SearchDataType
{
    String,
    Integer,
    Long,
    Double,
    Date,
    ID,
    IntegerMap,
    StringMap,
    Api
}
