package com.inet.report.renderer.html.cssstyles;

/**
 * Base class for all CSS style builder.
 */
public abstract class CssStyleBase {

    /**
     * Size is counting the total number inserted styles, for all calls of {@link #reset()}.
     * This is only be used as extra distinctive count for distinct style names.
     */
    private int size;


    final int getSize() {
        return size;
    }

    /**
     * reset() calls this before clearing, so the next name index continues past every index
     * already handed out.
     */
    final void addSize(int added) {
        size += added;
    }

    /**
     * Should discard any data and prepare the objects internal state for a new
     * action.
     */
    public abstract void reset();

}
