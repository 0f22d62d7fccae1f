package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * The Data of the view options. The data is managed by the client code.
 * 
 * the Object has to be a map, because the serialization and deserialization has to match the storage format in the
 * properties or ini and there is no other
 * 
 */
@JsonData
public class ViewOptionsData extends HashMap<String, String> {

    /**
     * Required because HashMap is Serializable.
     */
    private static final long serialVersionUID = 1; // java serialization identifier
}
