package com.inet.adhoc.base.model.diff;

import com.inet.adhoc.base.model.VO;

import java.util.List;

/**
 * A value object that can tell which of its elements an updated version of it no longer has.
 *
 * @param <T> the type of the elements
 */
public interface IDiffCreator<T extends VO> {

    /**
     * Returns the elements of this value object that the updated value object no longer has.
     *
     * @param updateVO the updated value object
     * @return the removed elements, never null
     */
    List<T> getRemovedElements( VO updateVO );
}
