package com.inet.viewer;

/**
 * Interface for getting a parameter for one of the rows in a prompt panel.
 */
interface PromptValueSource {

    /**
     * @return A Java object
     * @throws Exception if the value is invalid
     */
    PromptValue getPromptValue() throws Exception;

}
