package com.inet.adhoc.base.model.diff;

import com.inet.adhoc.base.model.VO;

import java.util.List;

/**
 * A value object that depends on other value objects and must drop its parts when some of them are removed on
 * another page.
 */
public interface IDiffConsumer {

    /**
     * Notifies this value object that the given value objects were removed.
     *
     * @param removed the removed value objects
     * @return the value objects that this one removed in turn, or null if none
     */
    List<VO> notifyRemoval( List<? extends VO> removed );
}
