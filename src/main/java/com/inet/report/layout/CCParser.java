package com.inet.report.layout;

import com.inet.lib.list.IntStack;
import com.inet.report.RendererBase;
import com.inet.report.ReportException;

/**
 * Lays out a text through a LineCreator. The list and bullet stack methods are no-ops by default.
 */
public abstract class CCParser {

    /**
     * Init with the text string.
     * 
     * @param text
     * @param shrinkFontMode
     * @param vertAlign
     * @param verticalAlignment
     * @param wrapText
     * @param realLineHeight
     */
    public abstract void init(String text, String shrinkFontMode, int vertAlign, int verticalAlignment, int wrapText,
                              int realLineHeight);

    /**
     * Main processing method.
     * 
     * @param lineCreator
     * @param renderer
     * @throws LineLayoutPageFullException
     * @throws ReportException
     */
    public abstract void process(LineCreator lineCreator, RendererBase renderer) throws LineLayoutPageFullException,
                                                                                 ReportException;

    /**
     * True when the current text is finished.
     * 
     * @return finished.
     */
    public abstract boolean isFinished();

    /**
     * Formats the given text and prints it with formatting in the current parsed object.
     * 
     * @param lineCreator
     * @param textObject the Object for the text.
     * @param text Rest of the current textitem.
     */
    public abstract void processHangingText(LineCreator lineCreator, RendererBase textObject, String text)
                                                                                                          throws LineLayoutPageFullException,
                                                                                                          ReportException;

    /**
     * Store the state of the list indexes in an IntStack and return it.
     * 
     * @return stack with list indexes
     */
    public IntStack storeListStack() {
        // Null means this parser keeps no list state; a subclass that tracks lists overrides this
        // together with restoreListStack and resetListStack.
        return null;
    }

    /**
     * Restore the state of the list indexes from an IntStack.
     * 
     * @param newListStack stack with list indexes
     */
    public void restoreListStack(IntStack newListStack) {
        // nothing to do by default
    }

    /**
     * Reset the list indexes.
     */
    public void resetListStack() {
        // nothing to do by default
    }

    /**
     * Store the state of the bullet value stack in a IntStack and return
     * it.
     * 
     * @return stack with bullet values.
     */
    public IntStack storeBulletValueStack() {
        // Null means there are no bullet values. The default restoreBulletValueStack ignores
        // whatever it is given, including null.
        return null;
    }

    /**
     * Restore the bullet value stack.
     * 
     * @param newBulletValueStack stack with bullet values.
     */
    public void restoreBulletValueStack(IntStack newBulletValueStack) {
        // nothing to do by default
    }

    /**
     * Reset the bullet value stack.
     */
    public void resetBulletValueStack() {
        // nothing to do by default
    }

}
