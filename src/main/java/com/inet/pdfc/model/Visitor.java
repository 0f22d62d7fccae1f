package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

/**
 * Visitor interface for DrawableElements.
 */
@InternalApi
public interface Visitor {
    
    /**
     * May be called by the accept of visitable when visit this object.
     * 
     * @param visitable The visited object
     */
     public void visit( DrawableElement visitable );

}
