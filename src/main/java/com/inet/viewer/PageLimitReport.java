package com.inet.viewer;

/**
 * Reads the page limit exceeded flag from a server response.
 */
public class PageLimitReport extends ResponseTask {
    
    /**
     * Stays false until a block 121 is read.
     */
    private boolean pageLimitExceeded;
    
    @Override
    protected boolean handleBlock(int id) {
        // Block 121 holds a single boolean. Every other id goes to the base class.
        switch (id) {
            case 121:
                pageLimitExceeded = readBoolean();
                return true;
            default:
                return super.handleBlock(id);
        }
    }
    
    /**
     * Returns True when the page limit has been exceeded.
     * 
     * @return boolean
     */
    boolean isPageLimitExceeded() {
        return pageLimitExceeded;
    }
    
}
