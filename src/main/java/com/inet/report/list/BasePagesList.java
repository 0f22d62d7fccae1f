package com.inet.report.list;

/**
 * Implements same features for all pageLists
 */
public abstract class BasePagesList implements PagesList {

    /**
     * flag is set if there are more pages than limited
     */
    private boolean pageLimit = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageLimitExceeded() {
        // Once set the flag is never reset here; clear() in subclasses leaves it set, so a reused
        // list still reports the limit as exceeded.
        pageLimit = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPageLimitExceeded() {
        return pageLimit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUsingTotalPage() {
        // default: do nothing
    }
}
