package com.inet.report.filechooser;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;

/**
 * modifies the position and size of the dialog
 * <br>
 */
public class DialogRepositioner implements PropertyChangeListener
{
    /**
     * the parent
     */
    private final JDialog dialog;

    /**
     * creates an instance of {@link DialogRepositioner}
     * @param dialog the relative parent
     */
    public DialogRepositioner( JDialog dialog )
    {
        this.dialog = dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange( PropertyChangeEvent event )
    {
        // The size before packing is needed to recentre horizontally by half the growth.
        Dimension oldSize = dialog.getSize();
        dialog.pack();
        
        // Without a showing parent the dialog is only packed, not moved.
        if( dialog.getParent() == null || !dialog.getParent().isShowing() )
        {
            return; // no center required
        }

        Rectangle parentScreen = dialog.getGraphicsConfiguration().getBounds();
        Rectangle resizeRectangle = (Rectangle)parentScreen.clone();
        // Insets exclude areas such as taskbars from the usable rectangle.
        Insets insets = getScreenInsets2();
        resizeRectangle.x += insets.left;
        resizeRectangle.y += insets.top;
        resizeRectangle.width = resizeRectangle.width - insets.left - insets.right;
        resizeRectangle.height = resizeRectangle.height - insets.top - insets.bottom;

        // this is the new size
        Dimension dialogSize = dialog.getSize();

        // this is the position, which we want to place
        Point dialogNewPos = dialog.getLocationOnScreen();
        // Shifts left by half the width change so the dialog grows about its centre, e.g. growing
        // from 400 to 600 moves x left by 100.
        dialogNewPos = new Point( dialogNewPos.x - ( dialogSize.width - oldSize.width ) / 2, dialogNewPos.y );

        // Right and bottom overflow are corrected only while the dialog still starts on this
        // screen; left and top clamps below always apply.
        if( dialogNewPos.x + dialogSize.width > resizeRectangle.x + resizeRectangle.width )
        {
            // move to the left
            if( dialogNewPos.x < parentScreen.x + parentScreen.width )
            { // we will move only if the dialog still starts on this screen
                dialogNewPos.x = ( resizeRectangle.x + resizeRectangle.width ) - dialogSize.width;
            }
        }
        if( dialogNewPos.y + dialogSize.height > resizeRectangle.y + resizeRectangle.height )
        {
            if( dialogNewPos.y < parentScreen.y + parentScreen.height )
            { // we will move only if the dialog still starts on this screen
                dialogNewPos.y = ( resizeRectangle.y + resizeRectangle.height ) - dialogSize.height;
            }
        }
        if( dialogNewPos.x < resizeRectangle.x )
        {
            dialogNewPos.x = resizeRectangle.x;
        }
        if( dialogNewPos.y < resizeRectangle.y )
        {
            dialogNewPos.y = resizeRectangle.y;
        }

        dialog.setLocation( dialogNewPos );
    }

    /**
     * Gets the screen insets
     *
     * @return class Insets
     */
    protected Insets getScreenInsets2() {
        return Toolkit.getDefaultToolkit().getScreenInsets( dialog.getGraphicsConfiguration() );
    }
}
