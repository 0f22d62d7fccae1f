package com.inet.report.config.gui.swing;

/**
 * Holds a selected index and a label. The class is a singleton, so access to an instance only via getInstance() method.
 * 
 */
class ConfigSelectState {

    /**
     * -1 means no configuration entry is selected yet.
     */
    private int index = -1; // selected index

    private String label = ""; // label text

    /**
     * Lazily created without synchronization, so getInstance should be called from a single thread
     * such as the Swing event thread.
     */
    private static ConfigSelectState instance = null;

    // private constructor for singleton
    private ConfigSelectState()
    {
    }

    /**
     * Return an instance of this object
     * 
     * @return the instance
     */
    public static ConfigSelectState getInstance()
    {
        if( instance == null )
            instance = new ConfigSelectState();
        return instance;
    }

    /**
     * return the label
     * 
     * @return label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * return the selected index
     * 
     * @return index
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * set the label
     * 
     * @param label The label
     */
    public void setLabel( String label )
    {
        this.label = label;
    }

    /**
     * set the index of selected configuration entry
     * 
     * @param index The selected index
     */
    public void setIndex( int index )
    {
        this.index = index;
    }
}
