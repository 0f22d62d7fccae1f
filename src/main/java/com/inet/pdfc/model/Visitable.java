package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

/**
 * Classes that could be used the pattern visitor implement Vistable.
 */
@InternalApi
public interface Visitable {

    /**
     * Will be called the visitor with this object as parameter.
     * 
     * @param visitor the visitor to visit this object
     */
    public void accept( Visitor visitor );
}
