package com.inet.report.repository.filechooser;

/**
 * Allows for clicks using the buttons on the ButtonPanel.
 * 
 */
public interface DialogButtonListener {

    /**
     * Clicks the approve button.
     */
    void clickApprove();

    /**
     * Clicks the cancel button.
     */
    void clickCancel();
}
