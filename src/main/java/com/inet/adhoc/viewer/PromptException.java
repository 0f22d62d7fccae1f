package com.inet.adhoc.viewer;

import com.inet.viewer.PromptData;
import com.inet.viewer.ViewerException;

/**
 * Prompt exception for ad hoc reports
 */
public class PromptException extends ViewerException {

    /**
     * Only read back through WrapException.getPromptPage to tell the client which page to load.
     */
    private final String gwtPage;

    /**
     * Create a new instance
     * @param infos data for the prompt
     * @param gwtPage the GWT page to load on the client side
     */
    public PromptException( PromptData[] infos, String gwtPage ) {
        super(infos);
        this.gwtPage = gwtPage;
    }

    /**
     * The GWT page to load on the client side
     * @return the GWT page
     */
    public String getGwtPage() {
        return gwtPage;
    }
}
