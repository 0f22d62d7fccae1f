package com.inet.viewer;

/**
 * Checks the cache guard flag of a server response. If it is not set, the
 * report has been removed from the server cache.
 */
public class ReportCacheGuard extends ResponseTask {
    
    @Override
    protected boolean handleBlock(int id) {
        switch (id) {
            case 120:
                // A false flag aborts parsing with a ViewerException. A true flag passes the block
                // on to the base class.
                if (readBoolean() == false) {
                    throw new ViewerException("The report has been removed from the server cache. This message should not be visible.");
                }
                return super.handleBlock(id);
            default:
                return super.handleBlock(id);
        }
    }
    
}
