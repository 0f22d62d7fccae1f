package com.inet.report.renderer.html.cssstyles;

import com.inet.report.util.MemoryStream;

/**
 * This class manages the bounds, the styles problems.
 * At the end the styles list was transmit to the logic.
 */
public abstract class StylesDepot {

    /**
     * Running count of styles, only ever raised by incrementLastSize; subclasses reset it through
     * their own state.
     */
    private int size;

    /**
     * return the size of current rendered styles.
     *
     * @return  number of styles.
     */
    final int getLastSize() {
        return size;
    }

    /**
     * increment the block styles size.
     *
     * @param increment  number of new styles.
     */
    final void incrementLastSize(int increment) {
        size += increment;
    }

    /**
     * reset the styles list and the size.
     */
    public abstract void resetStyles();

    /**
     * write the styles in the buffer.
     *
     * @param buffer  out stream, where the styles must be written.
     */
    public abstract void writeStyles(MemoryStream buffer);

}
