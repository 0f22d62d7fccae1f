package com.inet.adhoc.base.model;

/**
 * The IEmptyCheck performs check for empty values on the current object.
 *
 * @see VO
 */
public interface IEmptyCheck {

    /**
     * check if the object is empty.
     *
     * @return true if the object is empty.
     */
    public boolean isEmpty();
}
