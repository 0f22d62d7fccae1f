package com.inet.report.config.gui.swing;

/**
 * Process-wide holder of the last selected index and name. Its initial values are -1 and an empty
 * string.
 */
class SelectionState
{
    private int selectedIndex = -1;
    private String selectedName = "";

    private static SelectionState instance = null;

    /**
     * Lazy creation here has no synchronization, so it is intended for use from a single thread.
     */
    public static SelectionState getInstance()
    {
        if (instance == null)
        {
            instance = new SelectionState();
        }
        return instance;
    }

    private SelectionState()
    {
        // do not instantiate from outside
    }

    /**
     * @return Returns the selectedName.
     */
    public String getSelectedName()
    {
        return selectedName;
    }

    /**
     * @return Returns the selectedIndex.
     */
    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * @param selectedName The selectedName to set.
     */
    public void setSelectedName(String selectedName)
    {
        this.selectedName = selectedName;
    }

    /**
     * @param selectedIndex The selectedIndex to set.
     */
    public void setSelectedIndex(int selectedIndex)
    {
        this.selectedIndex = selectedIndex;
    }

}
