/*
 * Keeps approval listeners in an ArrayList in the order they were added, without removing
 * duplicates. fireApprove calls onApprove on each listener in that order, and fireReject notifies
 * them in the same order.
 */
package com.inet.report.filechooser.approve;

import java.util.ArrayList;
import java.util.List;

public class ApproveHandler
{
    private List<ApproveListener> listeners = new ArrayList<ApproveListener>();

    /**
     * Add a Listener
     * 
     * @param listener the new listener
     */
    public void addListener( final ApproveListener listener )
    {
        listeners.add( listener );
    }

    public void fireApprove()
    {
        for( ApproveListener l : listeners )
        {
            l.onApprove();
        }
    }

    public void fireReject()
    {
        for( ApproveListener l : listeners )
        {
            l.onCancel();
        }
    }
}
