package com.inet.report.repository.filechooser;

/**
 * Interface for buttons.
 */
public interface ButtonActions
{

    /**
     * Execute similar to a button click.
     */
    public void clickOk();

    /**
     * Execute similar to a button click.
     */
    public void clickCancel();
}
