/*
 * Receives a callback when a choice is approved or rejected.
 */
package com.inet.report.filechooser.approve;

public interface ApproveListener
{
    void onApprove();

    void onReject();
}
