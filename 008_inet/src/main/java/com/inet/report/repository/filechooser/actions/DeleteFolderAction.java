/*
 * Deletes the ChooserState's current folder after a yes/no confirmation, then tells the chooser
 * about the folder's parent so the views can follow. The tooltip and icon are produced on demand
 * in getValue instead of being stored with putValue.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.i18n.Messages;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Delete the current folder after a confirmation dialog.
 */
public class DeleteFolderAction extends AbstractAction {

    private final ChooserState chooser;

    /**
     * Init action
     * 
     * @param chooser The { @link ChooserState }
     */
    public DeleteFolderAction( ChooserState chooser )
    {
        this.chooser = chooser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( String key )
    {
        // Each call builds a fresh text or ImageIcon; other keys fall back to the values stored in
        // the action.
        if( Action.SHORT_DESCRIPTION.equals( key ) )
        {
            return Messages.getText( "delete.dir.tooltip" );
        }
        if( Action.SMALL_ICON.equals( key ) )
        {
            return new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/delete_16.gif" ) );
        }
        return super.getValue( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        DavFolder folder = chooser.getCurrentFolder();
        // Without a current folder the action does nothing, not even a dialog.
        if( folder == null )
        {
            return;
        }
        Object source = e.getSource();
        Component comp = null;
        // When triggered from a popup menu item, the dialogs are anchored to the component the
        // menu was opened on rather than to the menu item.
        if( ( (Component)source ).getParent() instanceof JPopupMenu )
        {
            JPopupMenu menue = (JPopupMenu)( (Component)source ).getParent();
            comp = menue.getInvoker();

        }
        else
        {
            comp = (Component)source;
        }
        if( JOptionPane.showConfirmDialog( comp, Messages.getText( "delete.dir.dialog.text" ), Messages.getText( "delete.dir.dialog.head" ),
            JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
        {
            // The parent is read before deleting so it is at hand for the notification below.
            DavFolder parentFolder = folder.getParent();
            boolean success = folder.delete();
            if( !success )
            {
                // error
                JOptionPane.showMessageDialog( comp, Messages.getText( "error.notdelete.folder" ), Messages.getText( "gui.label.error" ),
                    JOptionPane.ERROR_MESSAGE );
            }
            // This runs whether or not the delete succeeded, and passes the parent as both
            // arguments.
            chooser.notifyFolderAction( parentFolder, parentFolder );
        }
    }
}
