package com.inet.report.renderer.xlsx;

/**
 * Boolean flags of a cell.
 */
public class CellFlags {

    private boolean enabled;

    private boolean visible;

    private boolean locked;

    /**
     * Whether the cell is enabled.
     *
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Set whether the cell is enabled.
     *
     * @param enabled the enabled to set
     */
    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }

    /**
     * Whether the cell should be visible.
     *
     * @return the visible
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Set whether the cell should be visible.
     *
     * @param visible the visible to set
     */
    public void setVisible( boolean visible ) {
        this.visible = visible;
    }

    /**
     * Whether the cell should be locked.
     *
     * @return the locked
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Set whether the cell should be locked.
     *
     * @param locked the locked to set
     */
    public void setLocked( boolean locked ) {
        this.locked = locked;
    }

}
