/*
 * Access to the name and content pairs from hOCR meta elements.
 */
package com.inet.pdfc.parser;

import com.inet.annotations.InternalApi;

import java.util.HashMap;

@InternalApi
public interface HocrMeta {

    HashMap<String, String> getMetaMap();
}
