package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;

/**
 * Object typed {@link PDFCProperty}, but without the access of the specific objects. Both directions conversion are
 * needed.
 * 
 * @param <T> type of the object
 */
@PublicApi
public interface ObjectSetting<T> extends VisibilitySetting {

    /**
     * Converting from string to specific object.
     * 
     * @param value the string to interpret
     * @return the specific object
     */
    public T getObject( String value );

    /**
     * Converting from specific object to string.
     * 
     * @param value object to serialize
     * @return the representation as string
     */
    public String getAsString( T value );

}
