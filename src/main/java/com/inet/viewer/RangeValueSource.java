package com.inet.viewer;

/**
 * Interface for getting a range parameter for one of the rows in a prompt panel.
 */
interface RangeValueSource {

    /**
     * @return Java object holding values for start and end boundaries of a range
     * @throws Exception if the value is invalid
     */
    RangePromptValue getRangeValue() throws Exception;
}
