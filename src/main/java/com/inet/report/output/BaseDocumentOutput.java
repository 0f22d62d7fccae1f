package com.inet.report.output;

/**
 * The base implementation of a {@link DocumentOutput} that implements several rare optional method.
 */
public abstract class BaseDocumentOutput implements DocumentOutput {

    /**
     * Once set, this flag is never reset in this class.
     */
    private boolean pageLimitExceeded;

    /**
     * Default does nothing; subclasses that hold resources override stop.
     */
    @Override
    public void stop(String problem) {
    }

    /**
     * Mark the document to have exceeded pagelimit.
     */
    @Override
    public void setPageLimitExceeded() {
        pageLimitExceeded = true;
    }

    /**
     * Is the document pagelimit exceeded?
     *
     * @return pagelimit was exceeded
     */
    @Override
    public boolean isPageLimitExceeded() {
        return pageLimitExceeded;
    }

    /**
     * Inform the report that the document will use the total page information.
     */
    @Override
    public void setUsingTotalPage() {
    }
}
