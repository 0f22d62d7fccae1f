package com.inet.lib.swing.control;

import javax.swing.JPanel;

/**
 * A panel with a title whose content is built lazily: the first call of {@link #init()} builds the GUI, so that a
 * container can create all its panels at once and build only the ones that are shown.
 */
public abstract class InitializableControlPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final String title;

    private boolean initDone;

    /**
     * Create the panel.
     *
     * @param title the title of the panel, e.g. for a tab or a dialog
     */
    protected InitializableControlPanel( String title ) {
        this.title = title;
    }

    /**
     * @return the title of the panel
     */
    public String getTitle() {
        return title;
    }

    /**
     * Build the content of the panel if it is not built yet. Implementations check {@link #isInit()} and call
     * {@link #setInit()} before they build the content.
     */
    public abstract void init();

    /**
     * @return true if the content is built
     */
    protected boolean isInit() {
        return initDone;
    }

    /**
     * Mark the content as built.
     */
    protected void setInit() {
        initDone = true;
    }
}
