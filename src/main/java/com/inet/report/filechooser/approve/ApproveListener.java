package com.inet.report.filechooser.approve;

/**
 * Interface for approve actions.
 *
 */
public interface ApproveListener {

   /**
    * Is called if the default action is triggered (Open, Save).
    */
   public void onApprove();
   
   /**
    * Is called if the cancel action is triggered.
    */
   public void onCancel();
}
