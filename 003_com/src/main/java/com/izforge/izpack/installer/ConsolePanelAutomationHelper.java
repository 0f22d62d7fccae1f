package com.izforge.izpack.installer;

/**
 * Panel automation helper for console installations.
 */
public class ConsolePanelAutomationHelper extends PanelAutomationHelper
{
    public ConsolePanelAutomationHelper()
    {
    }

    @Override
    public void emitNotification(String title, String message)
    {
        // no need to notify on the terminal
    }
}
