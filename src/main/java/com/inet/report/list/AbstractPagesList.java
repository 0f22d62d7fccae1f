package com.inet.report.list;

/**
 * Implements an empty abstract class for PageList
 *
 */
public abstract class AbstractPagesList implements PagesList
{

    /**
     * Only ever set to true. Nothing in this class resets it, so the flag stays set for the life
     * of the list.
     */
    private boolean pageLimitExceeded = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop()
    {
        // not need to stop
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageLimitExceeded()
    {
        pageLimitExceeded = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPageLimitExceeded()
    {
        return pageLimitExceeded;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUsingTotalPage()
    {
        // override if neccessary
    }
}
