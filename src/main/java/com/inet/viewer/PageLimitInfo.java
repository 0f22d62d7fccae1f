/*
 * Reads the page-limit flag from token 121 into pageLimitExceeded and hands every other token to
 * TokenData's loader; isPageLimitExceeded reports the stored flag.
 */
package com.inet.viewer;

/**
 * Class to hold information about page limits.
 *
 */
public class PageLimitInfo extends TokenData
{

    private boolean pageLimitExceeded;

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean load( int token )
    {
        if( token == 121 )
        {
            pageLimitExceeded = readBoolean();
            return true;
        }
        else
        {
            return super.load( token );
        }
    }

    boolean isPageLimitExceeded()
    {
        return pageLimitExceeded;
    }
}
