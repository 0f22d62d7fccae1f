package com.inet.adhoc.base.model.diff;

import com.inet.adhoc.base.model.VO;

/**
 * A value object that can tell whether another value object stands for the same thing, even if some of their
 * settings differ.
 */
public interface IMatchable {

    /**
     * Checks whether the other value object stands for the same thing as this one.
     *
     * @param other the other value object
     * @return true if they match
     */
    boolean matches( VO other );
}
