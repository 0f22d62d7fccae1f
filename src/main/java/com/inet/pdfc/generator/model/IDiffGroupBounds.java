package com.inet.pdfc.generator.model;

import com.inet.pdfc.model.PagedElement;

/**
 * The elements directly before and after a difference group in both documents.
 */
public interface IDiffGroupBounds
{

    /**
     * @return Last element in the first document before our modification
     */
    public abstract PagedElement getBeforeFirst();

    /**
     * @return last element in the second document before our modification
     */
    public abstract PagedElement getBeforeSecond();

    /**
     * @return next element after our modification in the first document
     */
    public abstract PagedElement getAfterFirst();

    /**
     * @return next element after our modification in the second document
     */
    public abstract PagedElement getAfterSecond();

}
